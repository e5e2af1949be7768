/*
 * Checks ScreenSave output for a displayer port. save shows one displayer, loads the images into a
 * single port and renders that port to a BufferedImage on the event thread. The first test checks
 * the 64x64 size, the 16-bit gray type and that some pixel is non-zero. The second rewrites a
 * generated CT series to bits stored 8 and high bit 7, loads it through a file DMSession, and
 * checks that the type is still 16-bit gray.
 */
package com.ge.med.cse.cvf.util;

import static org.junit.Assert.*;

import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.util.dicom.DicomComposite;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.CvTestViewer;
import testutil.TestDicom;

public class ScreenSaveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void dispose() throws Exception {
        CvTestViewer.disposeWindows();
    }

    /** The screen save, 64x64, of a port showing the images. */
    private static BufferedImage save(final XpMedicalImage[] images) throws Exception {
        final CvSeriesDisplayer sd = new CvSeriesDisplayer();
        CvTestViewer.show(sd);
        return CvTestViewer.onEdt(new Callable<BufferedImage>() {
            public BufferedImage call() {
                sd.setImages(images);
                sd.setRowCol(1, 1);
                // The test asserts that the result is 64x64, the size passed to the ScreenSave
                // constructor.
                return new ScreenSave(64, 64).generate(sd.getPort(0));
            }
        });
    }

    /** A screen save of a monochrome port is a 16-bit gray picture of the port's image. */
    @Test(timeout = 30000)
    public void screenSaveOfTheDisplayedImage() throws Exception {
        final XpMedicalImage[] images = CvTestViewer.loadSeries(tmp.newFolder(), "CT", 16, 16, 2);
        BufferedImage saved = save(images);
        assertEquals(64, saved.getWidth());
        assertEquals(64, saved.getHeight());
        assertEquals(BufferedImage.TYPE_USHORT_GRAY, saved.getType());
        // Counts pixels whose first band is non-zero; a single one shows the image was drawn
        // rather than left blank.
        int lit = 0;
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                if (saved.getRaster().getSample(x, y, 0) != 0)
                    lit++;
        assertTrue(lit > 0);
    }

    /** A 16-bit monochrome image with bits stored 8 is also saved as a 16-bit gray picture. */
    @Test(timeout = 30000)
    public void screenSaveOfAnImageWithEightBitsStored() throws Exception {
        File dir = tmp.newFolder();
        for (File f : TestDicom.writeSeries(dir, "CT", 16, 16, 2)) {
            DicomComposite dc = new DicomComposite();
            InputStream in = new FileInputStream(f);
            try {
                // Each file is parsed and the stream closed before the edited composite is written
                // back over the same file.
                dc.read(in);
            } finally {
                in.close();
            }
            // Bits Stored (0028,0101) becomes 8 and High Bit (0028,0102) becomes 7, while the
            // image stays 16-bit.
            dc.setValue(0x0028, 0x0101, Integer.valueOf(8));
            dc.setValue(0x0028, 0x0102, Integer.valueOf(7));
            TestDicom.write(dc, f);
        }
        // The edited series is read back, and its first two images are wrapped as XpMedicalDmImage
        // directly instead of through loadSeries.
        DMImage[] dmi = new DMSession("file", dir.getPath(), null).getRelated("series")[0].getImages(null);
        final XpMedicalImage[] images = { new XpMedicalDmImage(dmi[0]), new XpMedicalDmImage(dmi[1]) };
        BufferedImage saved = save(images);
        assertEquals(BufferedImage.TYPE_USHORT_GRAY, saved.getType());
    }
}
