/*
 * Builds volumes from series written by the test helpers and checks the geometry, slice order and
 * pixel offsets they report. One test reads the summary that DMUtils.main prints. The others call
 * buildVolume on the first series of a file session, read the raw bytes at each slice's path and
 * offset, and compare them with the values the helper wrote. A multi-frame file is checked to give
 * one slice per frame.
 */
package com.ge.med.terra.tap.dm;

import static org.junit.Assert.*;

import com.ge.med.terra.tap.util.dicom.UidGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

public class DMVolumeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainPrintsTheGeometryTheTagsDescribe() throws Exception {
        // The arguments are rows, columns and slice count, so 4 rows of 3 columns over 5 slices
        // prints as dim=3,4,5, with columns first.
        TestDicom.writeSeries(tmp.getRoot(), "CT", 4, 3, 5);
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // main prints to standard output, which is autoflushed into buf and put back in finally
        // even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            DMUtils.main(new String[] { tmp.getRoot().getPath() });
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        assertTrue(out, out.contains("xjv.getBitsPerVoxel()=16"));
        assertTrue(out, out.contains("dim=3,4,5"));
        // LPS (-100,-120,10) is RAS (100,120,10); rows run along -R by 0.8, columns along -A by 0.5
        assertTrue(out, out.contains("xjv.getRASOfOrigin()=100.0,120.0,10.0"));
        // The expected text includes -0.0, which is how Java prints a negative zero, so the sign
        // of each component must match for contains to pass.
        assertTrue(out, out.contains("xjv.getXDirectionRAS()=-0.8,-0.0,0.0"));
        assertTrue(out, out.contains("xjv.getYDirectionRAS()=-0.0,-0.5,0.0"));
        assertTrue(out, out.contains("xjv.getZDirectionRAS()=0.0,0.0,2.0"));
    }

    @Test
    public void slicesAreSortedByPositionAndPointAtTheirVoxels() throws Exception {
        File dir = tmp.getRoot();
        // Series number 1, 2 rows by 3 columns, 3 slices, implicit little-endian.
        File[] files = TestDicom.writeSeries(dir, UidGenerator.newInstanceUID(), 1, "MR", 2, 3, 3,
                TestDicom.IMPLICIT_LE);
        // file order is now slice 1, slice 2, slice 0
        assertTrue(files[0].renameTo(new File(dir, "c.dcm")));
        assertTrue(files[2].renameTo(new File(dir, "a.dcm")));
        DMObject series = new DMSession("file", dir.getPath(), null).getRelated("series")[0];
        DMVolume v = DMVolume.buildVolume("DMObjectVolume", new Object[] { series });

        assertEquals(1, v.getNumChannels());
        assertEquals(3, v.getVolumeDimensions(null)[2]);
        assertArrayEquals(new double[] { 100, 120, 10 }, v.getRASOfOrigin(null), 1e-9);
        assertTrue(v.isVolumeLittleEndian());
        for (int k = 0; k < 3; k++) {
            // Instance numbers 1 to 3 in index order show that the slices were sorted by position
            // and not by the shuffled file names.
            assertEquals("" + (k + 1), v.getVSliceValue(k, 0x0020, 0x0013));
            RandomAccessFile f = new RandomAccessFile(v.getVSlicePath(k), "r");
            // Row 1, column 2 of a 3-column 16-bit slice is pixel 1*3+2 = 5, which lies 10 bytes
            // past the slice's pixel offset.
            f.seek(v.getVSliceOffset(k) + 2 * (1 * 3 + 2));
            int lo = f.read(), hi = f.read();
            f.close();
            // The two bytes are joined little-endian and cast to short, so signed sample values
            // compare equal.
            assertEquals(TestDicom.pixel(k, 1, 2), (short) (lo | hi << 8));
        }
    }

    @Test
    public void aSingleSliceTakesItsThicknessAlongTheNormal() throws Exception {
        TestDicom.writeSeries(tmp.getRoot(), "CT", 2, 2, 1);
        DMObject series = new DMSession("file", tmp.getRoot().getPath(), null).getRelated("series")[0];
        DMVolume v = DMVolume.buildVolume("DMObjectVolume", new Object[] { series });
        // With one slice there is no neighbour to measure spacing from, so the Z vector is
        // expected to be the normal scaled to length 2.
        assertArrayEquals(new double[] { 0, 0, 2 }, v.getZDirectionRAS(null), 1e-9);
        assertEquals(1, v.getVolumeDimensions(null)[2]);
    }

    @Test
    public void theFramesOfAMultiFrameFileAreItsSlices() throws Exception {
        com.ge.med.terra.tap.util.dicom.DicomComposite dc =
                new com.ge.med.terra.tap.util.dicom.DicomComposite();
        dc.setValue(0x0002, 0x0010, TestDicom.EXPLICIT_LE);
        dc.setValue(0x0008, 0x0018, UidGenerator.newInstanceUID());
        dc.setValue(0x0020, 0x000D, UidGenerator.newInstanceUID());
        dc.setValue(0x0020, 0x000E, UidGenerator.newInstanceUID());
        dc.setValue(0x0018, 0x0050, "3");
        dc.setValue(0x0020, 0x0032, "0\\0\\-5");
        dc.setValue(0x0020, 0x0037, "1\\0\\0\\0\\1\\0");
        dc.setValue(0x0028, 0x0004, "MONOCHROME2");
        // The file holds four frames of 2x2 16-bit samples, with one position and a slice
        // thickness of 3.
        dc.setValue(0x0028, 0x0008, "4");
        dc.setValue(0x0028, 0x0010, Integer.valueOf(2));
        dc.setValue(0x0028, 0x0011, Integer.valueOf(2));
        dc.setValue(0x0028, 0x0030, "1\\1");
        dc.setValue(0x0028, 0x0100, Integer.valueOf(16));
        short[] px = new short[16];
        for (int i = 0; i < px.length; i++)
            px[i] = (short) (100 * (i / 4) + i % 4);
        dc.setValue(0x7FE0, 0x0010, px);
        TestDicom.write(dc, tmp.newFile("mf.dcm"));

        DMObject series = new DMSession("file", tmp.getRoot().getPath(), null).getRelated("series")[0];
        assertEquals(4, series.getImages(null).length);
        DMVolume v = DMVolume.buildVolume("DMObjectVolume", new Object[] { series });
        assertArrayEquals(new int[] { 2, 2, 4 }, v.getVolumeDimensions(null));
        // The orientation puts rows along x and columns along y, so the normal is z, and the
        // thickness of 3 sets its length.
        assertArrayEquals(new double[] { 0, 0, 3 }, v.getZDirectionRAS(null), 1e-9);
        for (int k = 0; k < 4; k++) {
            RandomAccessFile f = new RandomAccessFile(v.getVSlicePath(k), "r");
            // Pixel 3 (row 1, column 1) sits 2*3 = 6 bytes into each frame and must read 100*k +
            // 3.
            f.seek(v.getVSliceOffset(k) + 2 * 3);
            int lo = f.read(), hi = f.read();
            f.close();
            assertEquals(100 * k + 3, lo | hi << 8);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownVolumeTypeIsRejected() {
        DMVolume.buildVolume("NoSuchVolume", new Object[0]);
    }
}
