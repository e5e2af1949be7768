/*
 * Round-trips two RmPixelBuffer objects through PassThruPBCodec: an RGB buffer of ints and a
 * 12-bit luminance buffer of shorts. Each is encoded into one shared byte array at an offset and
 * decoded into the same reused buffer, and the pixels and pass geometry that come back are
 * compared.
 */
package com.ge.med.terra.jami.remote.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ge.med.terra.jami.remote.RmPixelBuffer;

import org.junit.Test;

public class PassThruPBCodecTest {

    /** RGB and luminance buffers come back with their pixels and pass geometry. */
    @Test
    public void encodeDecodeRoundTrip() {
        PassThruPBCodec codec = new PassThruPBCodec();
        byte[] wire = new byte[256];

        RmPixelBuffer rgb = new RmPixelBuffer();
        // The expected output leaves out the leading 7, so the 1 passed here is the start of the
        // pixels in the array, leaving 4 pixels for the 2x2 buffer.
        rgb.setPixelBuffer(new int[] {7, 0x123456, 0xFFFFFF, 0x00FF00, 0xABCDEF}, 1);
        rgb.pixBufferWidth = 2;
        rgb.pixBufferHeight = 2;
        rgb.x0 = 1; rgb.y0 = 2; rgb.xstep = 4; rgb.ystep = 4; rgb.remainingPasses = 9; rgb.mpAlgorithmId = 1;
        rgb.bpp = 24; rgb.nchannels = 3;
        // Encoding starts at byte 3 of wire; decoding from the same offset must report the same
        // byte count that encode returned.
        int n = codec.encode(rgb, wire, 3);
        RmPixelBuffer back = new RmPixelBuffer();
        assertEquals(n, codec.decode(wire, 3, back));
        assertArrayEquals(new int[] {0x123456, 0xFFFFFF, 0x00FF00, 0xABCDEF}, (int[]) back.pixBuffer);
        assertEquals(1, back.x0);
        assertEquals(2, back.y0);
        assertEquals(4, back.xstep);
        assertEquals(9, back.remainingPasses);
        assertEquals(1, back.mpAlgorithmId);

        RmPixelBuffer lum = new RmPixelBuffer();
        // A negative value and 4095, the top of 12 bits, must both survive unchanged.
        lum.setPixelBuffer(new short[] {-3, 4095, 0}, 0);
        lum.pixBufferWidth = 3;
        lum.pixBufferHeight = 1;
        lum.bpp = 12; lum.nchannels = 1;
        codec.encode(lum, wire, 0);
        // back still holds the RGB data; decoding must replace its pixel array with a short array.
        codec.decode(wire, 0, back);
        assertArrayEquals(new short[] {-3, 4095, 0}, (short[]) back.pixBuffer);
    }
}
