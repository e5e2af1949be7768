/*
 * Checks that a failed binary PNM read through XpPNMReaderWriter returns null rather than an image
 * kept from an earlier successful read.
 */
package com.ge.med.terra.jami;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XpPNMReaderWriterTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void failedBinaryReadDoesNotReturnTheEarlierImage() throws Exception {
        XpPNMReaderWriter rw = new XpPNMReaderWriter();
        String good = new File(dir.getRoot(), "good.pnm").getPath();
        // A 2 × 2 RGB image written so that the first read has something to return.
        rw.writePNM(good, new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB));
        assertNotNull(rw.getRenderImage_P6(good));

        // The same reader object must not hand back the good image for a file that does not exist.
        assertNull(rw.getRenderImage_P6(new File(dir.getRoot(), "missing.pnm").getPath()));
    }
}
