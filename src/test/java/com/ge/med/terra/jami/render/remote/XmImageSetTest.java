/*
 * Tests XmImageSet against a TestServer started on a local port. Its main is run on a three-image
 * folder and the listing it prints to System.err must hold the image count and the first image's
 * path, size, pixel offset and two tags. An empty folder must give a set of no images.
 */
package com.ge.med.terra.jami.render.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.idc.XjImage;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.util.clientServer.XmSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;
import testutil.TestServer;

public class XmImageSetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** main lists a folder of the server: image count, then path, size, pixel offset and tags of the first. */
    @Test(timeout = 30000)
    public void mainPrintsFirstImageOfServerFolder() throws Exception {
        File dir = tmp.newFolder("ct");
        // 3 images of 8 rows by 6 columns.
        File[] files = TestDicom.writeSeries(dir, "CT", 8, 6, 3);
        String port = "" + TestServer.start();
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // main prints its listing to System.err, which is captured here and restored in finally.
        System.setErr(new PrintStream(out, true));
        try {
            XmImageSet.main(new String[] {TestServer.HOST, dir.getPath(), port});
        }
        finally {
            System.setErr(err);
        }
        String printed = out.toString();
        long offset = -1;
        // The expected pixel offset is looked up separately through a local "file" session, by
        // matching the first file's path.
        for (XjImage image : new DMSession(new String[] {"file", dir.getPath()}).getRelated("series")[0].getImages(null))
            if (image.getFilePath().equals(files[0].getPath()))
                offset = image.getPixelOffset();
        // Each line must be followed by the line separator, so "Height=8" cannot match a longer
        // value such as "Height=80".
        for (String line : new String[] {"#Images=3", "FilePath=" + files[0].getPath(), "Height=8", "Width=6",
                "PixelOffset=" + offset, "(0x28,0x10)=8", "(0x10,0x10)=Test^Patient"})
            assertTrue(line + " in:\n" + printed, printed.contains(line + System.lineSeparator()));
    }

    /** A folder the server holds no series in gives a set of no images. */
    @Test(timeout = 30000)
    public void folderWithoutSeriesGivesNoImages() throws Exception {
        XmSession session = new XmSession(TestServer.HOST, TestServer.start());
        // A folder without series must give an empty array, not null.
        assertEquals(0, new XmImageSet(session, tmp.newFolder("empty").getPath()).getImages().length);
        session.close();
    }
}
