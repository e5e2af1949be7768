package com.ge.med.cse.cvf.util;

import static org.junit.Assert.*;

import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.terra.jami.XpMedicalImage;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.CvTestViewer;

public class ScreenSaveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void dispose() throws Exception {
        CvTestViewer.disposeWindows();
    }

    /** A screen save of a monochrome port is a 16-bit gray picture of the port's image. */
    @Test(timeout = 30000)
    public void screenSaveOfTheDisplayedImage() throws Exception {
        final XpMedicalImage[] images = CvTestViewer.loadSeries(tmp.newFolder(), "CT", 16, 16, 2);
        final CvSeriesDisplayer sd = new CvSeriesDisplayer();
        CvTestViewer.show(sd);
        BufferedImage saved = CvTestViewer.onEdt(new Callable<BufferedImage>() {
            public BufferedImage call() {
                sd.setImages(images);
                sd.setRowCol(1, 1);
                return new ScreenSave(64, 64).generate(sd.getPort(0));
            }
        });
        assertEquals(64, saved.getWidth());
        assertEquals(64, saved.getHeight());
        assertEquals(BufferedImage.TYPE_USHORT_GRAY, saved.getType());
        int lit = 0;
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                if (saved.getRaster().getSample(x, y, 0) != 0)
                    lit++;
        assertTrue(lit > 0);
    }
}
