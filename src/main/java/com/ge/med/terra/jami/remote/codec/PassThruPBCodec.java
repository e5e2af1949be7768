/*
 * Serializes a pixel buffer for the client without compression and rebuilds it on the other side.
 * encode writes a type byte chosen by pixelType, then ten geometry ints, then the packed pixels.
 * decode reads the same layout back in the same order, so the order of the header fields must
 * match in both methods.
 */
package com.ge.med.terra.jami.remote.codec;

import com.ge.med.terra.jami.CodecUtils;
import com.ge.med.terra.jami.remote.RmPixelBuffer;
import com.ge.med.terra.jami.remote.RmPixelBufferCodec;

/**
 * Sends the pixels uncompressed: a 41-byte header (pixel type and the geometry ints) followed by
 * 3 bytes per RGB pixel, 2 per 16 or 12 bit luminance pixel and 1 per 8 bit luminance pixel.
 */
public class PassThruPBCodec implements RmPixelBufferCodec {

  public int encode(RmPixelBuffer pb, byte[] buffer, int offset) {
    int n = pb.pixBufferWidth * pb.pixBufferHeight;
    int type = pixelType(pb);
    int pos = offset;
    buffer[pos++] = (byte) type;
    // Ten ints at 4 bytes each plus the type byte give the 41-byte header; a 4x2 RGB buffer
    // therefore encodes to 41 + 8*3 = 65 bytes.
    int[] header = {pb.pixBufferWidth, pb.pixBufferHeight, pb.x0, pb.y0, pb.xstep, pb.ystep,
                    pb.remainingPasses, pb.mpAlgorithmId, pb.bpp, pb.nchannels};
    for (int i = 0; i < header.length; i++, pos += 4)
      CodecUtils.putInt(buffer, pos, header[i]);
    // Pixels are read starting at pixBufferOffset, but decode always places them starting at index
    // 0.
    int src = pb.pixBufferOffset;
    if (type == RmPixelBuffer.PIXEL_TYPE_RGB) {
      int[] pix = (int[]) pb.pixBuffer;
      for (int i = 0; i < n; i++) {
        int p = pix[src + i];
        // Only the low 24 bits are sent, so any alpha byte is dropped and decode returns pixels
        // with a zero top byte.
        buffer[pos++] = (byte) (p >> 16);
        buffer[pos++] = (byte) (p >> 8);
        buffer[pos++] = (byte) p;
      }
    }
    else if (type == RmPixelBuffer.PIXEL_TYPE_LUMINANCE8) {
      short[] pix = (short[]) pb.pixBuffer;
      // Only the low byte of each short is kept.
      for (int i = 0; i < n; i++)
        buffer[pos++] = (byte) pix[src + i];
    }
    else {
      short[] pix = (short[]) pb.pixBuffer;
      for (int i = 0; i < n; i++, pos += 2)
        CodecUtils.putShort(buffer, pos, pix[src + i]);
    }
    return pos - offset;
  }

  public int decode(byte[] buffer, int offset, RmPixelBuffer pb) {
    int pos = offset;
    int type = buffer[pos++];
    int[] header = new int[10];
    for (int i = 0; i < header.length; i++, pos += 4)
      header[i] = CodecUtils.getInt(buffer, pos);
    pb.pixBufferWidth = header[0];
    pb.pixBufferHeight = header[1];
    pb.x0 = header[2];
    pb.y0 = header[3];
    pb.xstep = header[4];
    pb.ystep = header[5];
    pb.remainingPasses = header[6];
    pb.mpAlgorithmId = header[7];
    pb.bpp = header[8];
    pb.nchannels = header[9];
    int n = pb.pixBufferWidth * pb.pixBufferHeight;
    if (type == RmPixelBuffer.PIXEL_TYPE_RGB) {
      // The caller's int array is reused when it holds at least n pixels; otherwise a new array of
      // exactly n pixels is allocated. Either way, pb then points at the array that was filled.
      int[] pix = (pb.pixBuffer instanceof int[] && ((int[]) pb.pixBuffer).length >= n) ?
          (int[]) pb.pixBuffer : new int[n];
      for (int i = 0; i < n; i++, pos += 3)
        pix[i] = ((buffer[pos] & 0xFF) << 16) | ((buffer[pos + 1] & 0xFF) << 8) |
                 (buffer[pos + 2] & 0xFF);
      pb.setPixelBuffer(pix, 0);
    }
    else {
      short[] pix = (pb.pixBuffer instanceof short[] && ((short[]) pb.pixBuffer).length >= n) ?
          (short[]) pb.pixBuffer : new short[n];
      if (type == RmPixelBuffer.PIXEL_TYPE_LUMINANCE8) {
        for (int i = 0; i < n; i++)
          pix[i] = (short) (buffer[pos++] & 0xFF);
      }
      else {
        // Any type other than RGB and LUMINANCE8 is read as two bytes per pixel, which covers both
        // 12 and 16 bit.
        for (int i = 0; i < n; i++, pos += 2)
          pix[i] = CodecUtils.getShort(buffer, pos);
      }
      pb.setPixelBuffer(pix, 0);
    }
    return pos - offset;
  }

  private static int pixelType(RmPixelBuffer pb) {
    // An int array means RGB whatever bpp says; for short arrays any bpp other than 8 or 12 is
    // sent as 16 bit.
    if (pb.pixBuffer instanceof int[])
      return RmPixelBuffer.PIXEL_TYPE_RGB;
    if (pb.bpp == 8)
      return RmPixelBuffer.PIXEL_TYPE_LUMINANCE8;
    if (pb.bpp == 12)
      return RmPixelBuffer.PIXEL_TYPE_LUMINANCE12;
    return RmPixelBuffer.PIXEL_TYPE_LUMINANCE16;
  }
}
