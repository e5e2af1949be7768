/*
 * Checks three ways of writing DICOM: replacing the pixels of a base file, writing one file per
 * slice, and writing a single multi-frame file. Each test writes synthetic CT slices with
 * TestDicom into its own temporary folder and builds its output from them. It then reopens the
 * output folder through onlySeries and checks the pixels and tags it reads back. The two creators
 * take their frames from a JVolume.LinearShort array, one addFrame call per slice in slice order,
 * and the multi-frame creator also needs close before its file is read.
 */
package com.ge.med.terra.jami.platform.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.terra.jami.JVolume;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

/**
 * XpDMDicomSave, DmVolumeCreator and DmMultiFrameCreator write DICOM files that a "file" session
 * reads back.
 */
public class DmCreatorsTest {

    /**
     * JUnit gives each test a fresh root folder and deletes it afterwards, so folder names such as
     * "src" or "out" are reused across tests without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fails the test unless the folder holds exactly one series, so a stray second series or an
     * empty folder is caught before any pixel check.
     */
    private static DMObject onlySeries(File dir) {
        DMObject[] series = new DMSession("file", dir.getPath(), null).getRelated("series");
        assertEquals(1, series.length);
        return series[0];
    }

    /**
     * Writes 4 slices of 6 rows by 5 columns into "src" and wraps the series as a
     * "DMObjectVolume"; newFolder("src") fails if the folder exists, so a test can call this only
     * once.
     */
    private DMVolume sourceVolume() throws IOException {
        File src = tmp.newFolder("src");
        TestDicom.writeSeries(src, "CT", 6, 5, 4);
        return DMVolume.buildVolume("DMObjectVolume", new Object[] { onlySeries(src) });
    }

    @Test
    public void dicomSaveReplacesThePixelsOfABaseFile() throws Exception {
        // A single 16x16 slice whose header the replaced file keeps; only its pixels are swapped.
        File base = TestDicom.writeSeries(tmp.newFolder("base"), "CT", 16, 16, 1)[0];
        BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_USHORT_GRAY);
        // replacePixels writes the pixels high byte first (its base images were GE big endian
        // ones), so the value is one whose two bytes are equal
        bi.getRaster().setSample(3, 2, 0, 0x2121);

        // The stream is the base file with new pixel data, and saveInputStream must put it on disk
        // so the "file" session can find it.
        InputStream in = XpDMDicomSave.replacePixels(base.getPath(), bi);
        File outDir = tmp.newFolder("out");
        XpDMDicomSave.saveInputStream(in, new File(outDir, "pattern.dcm").getPath());

        DMImage[] images = onlySeries(outDir).getImages(null);
        assertEquals(1, images.length);
        Raster r = images[0].getPixelData().getRaster();
        assertEquals(0x2121, r.getSample(3, 2, 0));
        // The value was set at x 3, y 2, so a zero at x 2, y 3 shows the rows and columns were not
        // transposed.
        assertEquals(0, r.getSample(2, 3, 0));
        // The patient name is never set by the test, so it can only come from the base file's
        // header.
        assertEquals("JAMI Patient", "" + images[0].getValue(0x0010, 0x0010));
        // a base image of another size gives no stream
        assertEquals(null, XpDMDicomSave.replacePixels(base.getPath(), new BufferedImage(8, 16, BufferedImage.TYPE_USHORT_GRAY)));
    }

    @Test
    public void volumeCreatorWritesOneFilePerSlice() throws Exception {
        DMVolume vol = sourceVolume();
        File dest = tmp.newFolder("vol");
        // The last argument is the folder path followed by a "v" prefix, not the path of a single
        // file.
        DmVolumeCreator creator = new DmVolumeCreator(vol, null, true, dest.getPath() + File.separator + "v");
        // Slice k of lin.volume begins at PAD + k * dx * dy, so with 30 voxels per slice slice 2
        // begins at PAD + 60.
        JVolume.LinearShort lin = new JVolume.LinearShort(vol);
        for (int k = 0; k < lin.dz; k++) {
            creator.addFrame(lin.volume, lin.PAD + k * lin.dx * lin.dy);
        }

        // No close call is made here, so each slice's file must be readable as soon as its
        // addFrame returns.
        DMImage[] images = onlySeries(dest).getImages(null);
        assertEquals(4, images.length);
        assertEquals("GEHC volume", "" + images[0].getValue(0x0008, 0x103e));
        for (int i = 0; i < images.length; i++) {
            Raster r = images[i].getPixelData().getRaster();
            // The session may list the files in any order, so the slice index is taken from pixel
            // (0,0) divided by 1000 before pixel (3,4) is checked against TestDicom.pixel for row
            // 4, column 3.
            int slice = r.getSample(0, 0, 0) / 1000;
            assertEquals(TestDicom.pixel(slice, 4, 3), r.getSample(3, 4, 0));
        }
    }

    @Test
    public void multiFrameCreatorWritesOneFileOfAllFrames() throws Exception {
        DMVolume vol = sourceVolume();
        File dest = tmp.newFolder("mf");
        DmMultiFrameCreator creator = new DmMultiFrameCreator(vol, null, true, new File(dest, "mf.dcm").getPath());
        JVolume.LinearShort lin = new JVolume.LinearShort(vol);
        for (int k = 0; k < lin.dz; k++) {
            creator.addFrame(lin.volume, lin.PAD + k * lin.dx * lin.dy);
        }
        // The series is read only after close, which completes the single multi-frame file.
        creator.close();

        DMObject series = onlySeries(dest);
        assertEquals("GEHC Multiframe volume", "" + series.getValue(0x0008, 0x103e));
        // (0028,0008) is the DICOM number of frames; the value is trimmed because DICOM pads
        // strings to an even length.
        assertEquals("4", ("" + series.getImages(null)[0].getValue(0x0028, 0x0008)).trim());
    }

    @Test
    public void multiFrameCreatorWritesTheLengthOfTwelveBitShortFrames() throws Exception {
        // Final so the proxy's lambda can forward calls to it.
        final DMVolume vol = sourceVolume();
        // a volume of 12 bits per voxel, held in shorts
        XjVolumeInfo twelveBits = (XjVolumeInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { XjVolumeInfo.class }, (p, m, a) ->
                        m.getName().equals("getBitsPerVoxel") ? Integer.valueOf(12) : m.invoke(vol, a));
        File file = new File(tmp.getRoot(), "mf12.dcm");
        // The creator sees the proxy and so a 12-bit depth, while the frames below still come from
        // the real volume as shorts.
        DmMultiFrameCreator creator = new DmMultiFrameCreator(twelveBits, null, true, file.getPath());
        JVolume.LinearShort lin = new JVolume.LinearShort(vol);
        for (int k = 0; k < lin.dz; k++) {
            creator.addFrame(lin.volume, lin.PAD + k * lin.dx * lin.dy);
        }
        creator.close();

        // the pixel data element's length is that of the 4 frames of 2-byte voxels after its header
        tagValue px = new tagValue(0x7fe0, 0x0010);
        // The test uses only the element's position and length, read by fill below.
        px.fillValue = false;
        dicomParser dp = new dicomParser(file.getPath());
        dp.fill(new tagValue[] { px });
        dp.clearFile();
        // 6 rows * 5 columns * 4 frames * 2 bytes = 240 bytes, so 12-bit voxels are counted as two
        // bytes each and not as 1.5.
        assertEquals(6 * 5 * 4 * 2, px.len);
        // The element must end the file: offset plus a 12-byte header (tag, VR, two reserved bytes
        // and a 4-byte length) plus 240 bytes of value.
        assertEquals(file.length(), px.fileOffset + 12 + px.len);
    }

    @Test
    public void multiFrameCreatorRefusesTooFewFrames() throws Exception {
        DMVolume vol = sourceVolume();
        // The volume has 4 slices but only one frame is added, so the file cannot be completed.
        DmMultiFrameCreator creator = new DmMultiFrameCreator(vol, null, new File(tmp.getRoot(), "short.dcm").getPath());
        JVolume.LinearShort lin = new JVolume.LinearShort(vol);
        creator.addFrame(lin.volume, lin.PAD);
        try {
            // close must throw IOException when frames are missing; returning normally reaches
            // fail.
            creator.close();
            fail("3 frames missing");
        } catch (IOException expected) {
        }
    }
}
