/*
 * Writes DICOM files to a disk folder through a writable archive session, then opens the folder
 * read-only and checks what comes back. The writer gets readonly=false, receives files through
 * installFiles and is finished by the endWrite command. A session opened with null arguments then
 * reads the DICOMDIR and the image files. Other tests exercise concurrent reads, JPEG storage, the
 * low-level tag writer and reader, and sequence values.
 */
package com.ge.med.terra.tap.dm.archive;

import static org.junit.Assert.*;

import com.archimed.dicom.DicomObject;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiSequence;
import com.ge.med.terra.tap.util.dicom.DicomComposite;
import com.ge.med.terra.tap.util.dicom.DicomData;
import com.ge.med.terra.tap.util.dicom.UidGenerator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

public class ArchiveSessionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsTheStudiesAndSeriesOfADicomdir() throws Exception {
        File src = tmp.newFolder("src");
        File disk = new File(tmp.getRoot(), "disk");
        String study = UidGenerator.newInstanceUID();
        // Two CT series in one study (3 and 2 slices) and a one-image MR study give 6 images, 2
        // studies and 3 series.
        TestDicom.writeSeries(src, study, 1, "CT", 4, 3, 3, TestDicom.EXPLICIT_LE);
        TestDicom.writeSeries(src, study, 2, "CT", 4, 3, 2, TestDicom.EXPLICIT_LE);
        TestDicom.writeSeries(src, UidGenerator.newInstanceUID(), 1, "MR", 2, 2, 1,
                TestDicom.EXPLICIT_LE);

        // the archive session writes the disk: image files and their DICOMDIR
        DMSession writer = new DMSession("archive", disk.getPath(), new String[] { "readonly=false" });
        // DMSession hands the files of the folder to the archive one by one
        writer.installFiles(new File[] { src }, true);
        // The DICOMDIR is checked right after endWrite, so this command is what the test relies on
        // to finish the disk.
        writer.send("endWrite");
        assertTrue(new File(disk, "DICOMDIR").isFile());
        // each record's lower-level offset points at the start of a record; image records hold 0
        byte[] bytes = Files.readAllBytes(new File(disk, "DICOMDIR").toPath());
        DicomObject dicomdir = new DicomObject();
        dicomdir.read(new FileInputStream(new File(disk, "DICOMDIR")));
        // Walks each record of the directory record sequence (0004,1220), reading its lower-level
        // offset (0004,1420) and its type (0004,1430).
        for (int i = 0; i < dicomdir.getSize_ge(4, 0x1220); i++) {
            DicomObject record = (DicomObject) dicomdir.get_ge(4, 0x1220, i);
            int child = ((Number) record.get_ge(4, 0x1420)).intValue();
            // An item begins with tag (FFFE,E000), stored as the bytes FE FF 00 E0, which read as
            // a little-endian int give 0xE000FFFE.
            if ("IMAGE".equals(record.get_ge(4, 0x1430).toString().trim()))
                assertEquals(0, child);
            else
                assertEquals(0xE000FFFE, ByteBuffer.wrap(bytes, child, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        }

        DMSession disc = new DMSession("archive", disk.getPath(), null);
        // The two studies sit under a single top-level child.
        assertEquals(1, disc.getChildren().length);
        DMObject[] studies = disc.getRelated("study");
        assertEquals(2, studies.length);
        DMObject[] series = disc.getRelated("series");
        assertEquals(3, series.length);

        Set<String> found = new HashSet<String>();
        int images = 0;
        for (DMObject s : series) {
            // Each key joins modality and series number, so "CT" and 1 give "CT1".
            found.add(s.getValue(0x0008, 0x0060) + "" + s.getValue(0x0020, 0x0011));
            DMImage[] im = s.getImages(null);
            images += im.length;
            // The decoded image width must equal the columns tag (0028,0011) of the same image.
            assertEquals(((Integer) im[0].getValue(0x0028, 0x0011)).intValue(),
                    im[0].getPixelData().getWidth());
        }
        assertEquals(new HashSet<String>(java.util.Arrays.asList("CT1", "CT2", "MR1")), found);
        assertEquals(6, images);
        for (DMObject st : studies)
            assertEquals(st.getValue(0x0008, 0x0060).equals("MR") ? 1 : 2, st.getRelated("series").length);
        // an object is found again by its id and level
        assertEquals(series[0].getValue(0x0020, 0x000e),
                disc.getDMObject(series[0].getID(), "series").getValue(0x0020, 0x000e));
        // Ids are matched per level, so a series id asked for as a study gives null.
        assertNull(disc.getDMObject(series[0].getID(), "study"));
    }

    /**
     * The timeout makes a deadlock between the two readers fail the test instead of hanging it.
     */
    @Test(timeout = 30000)
    public void twoThreadsReadOneDiskAtOnce() throws Exception {
        File src = tmp.newFolder("src");
        File disk = new File(tmp.getRoot(), "disk");
        TestDicom.writeSeries(src, "CT", 2, 2, 4);
        DMSession writer = new DMSession("archive", disk.getPath(), new String[] { "readonly=false" });
        writer.installFiles(new File[] { src });
        writer.send("endWrite");

        final DMObject series = new DMSession("archive", disk.getPath(), null).getRelated("series")[0];
        // A failed assertion in the reader thread does not fail the test by itself, so it is
        // stored here and checked after join.
        final Throwable[] failure = new Throwable[1];
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 100; i++)
                        assertEquals("1", series.getRelated("image")[i % 4].getValue(0x0020, 0x0011));
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        };
        reader.start();
        for (int i = 0; i < 100; i++)
            assertEquals(4, series.getImages(null).length);
        reader.join();
        assertNull(failure[0]);
    }

    @Test
    public void storesJpegLosslessWhenAskedAndReadsBackTheSamePixels() throws Exception {
        File src = tmp.newFolder("src");
        File disk = new File(tmp.getRoot(), "disk");
        TestDicom.writeSeries(src, "CT", 5, 4, 2);
        DMSession writer = new DMSession("archive", disk.getPath(),
                new String[] { "readonly=false", "encoding=JPEG" });
        writer.installFiles(new File[] { src });
        writer.send("endWrite");

        DMImage[] im = new DMSession("archive", disk.getPath(), null).getRelated("series")[0].getImages(null);
        assertEquals(2, im.length);
        for (DMImage image : im) {
            DicomObject stored = new DicomObject();
            stored.read(new FileInputStream(image.getFilePath()));
            // The transfer syntax (0002,0010) in each stored file's meta information must be the
            // one expected for JPEG lossless.
            assertEquals("1.2.840.10008.1.2.4.70", stored.getFileMetaInformation().get_ge(2, 0x10));
            // The instance number minus one gives the slice index the helper used to generate its
            // pixels.
            int slice = Integer.parseInt(image.getValue(0x0020, 0x0013).toString()) - 1;
            BufferedImage bi = image.getPixelData();
            for (int r = 0; r < 5; r++)
                for (int c = 0; c < 4; c++)
                    assertEquals(TestDicom.pixel(slice, r, c), bi.getRaster().getSample(c, r, 0));
        }
    }

    @Test
    public void aNewDiskHasNoComposites() {
        DMSession disk = new DMSession("archive", new File(tmp.getRoot(), "disk").getPath(),
                new String[] { "readonly=false" });
        // A writable session on a folder without a DICOMDIR starts empty, while a read-only one
        // throws, as the last test shows.
        assertEquals(0, disk.getComposites().length);
        assertEquals(0, disk.getNumberOfComposites());
    }

    @Test
    public void readsBackTheSequenceAndTextTagsItWrites() throws Exception {
        RandomAccessFile raf = new RandomAccessFile(tmp.newFile(), "rw");
        // Tags are written to and read back from a 64-byte little-endian mapped region of a
        // temporary file.
        MappedByteBuffer mb = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, 64);
        mb.order(ByteOrder.LITTLE_ENDIAN);
        new ArchiveTagValue(0x0004, 0x1220, "SQ").write(mb);
        new ArchiveTagValue(0x0020, 0x4000, "UT", "a comment").write(mb);
        // The reading constructors expect the buffer just past the 4-byte tag, so position 4 skips
        // the sequence's group and element.
        mb.position(4);
        new ArchiveTagValue(0x0004, 0x1220, mb);
        // Reading the sequence header must leave the position on the tag of the next element,
        // (0020,4000).
        assertEquals(0x0020, mb.getShort());
        assertEquals(0x4000, mb.getShort());
        // The 9-character text must come back exactly, so any padding written to reach an even
        // length cannot be part of value.
        assertEquals("a comment", new ArchiveTagValue(0x0020, 0x4000, mb).value);
        raf.close();
    }

    @Test
    public void aSequenceReadTwiceIsASequenceBothTimes() throws Exception {
        DicomComposite dc = new DicomComposite();
        dc.setValue(2, 0x10, TestDicom.EXPLICIT_LE);
        DicomData item = new DicomData();
        item.setValue(8, 0x1155, "1.2.3.4");
        dc.setValue(8, 0x1140, 0, item);
        File f = TestDicom.write(dc, tmp.newFile("seq.dcm"));

        ArchiveComposite c = new ArchiveComposite(f, null);
        assertTrue(c.getValue(new DMTag(8, 0x1140)) instanceof DMiSequence);
        // Both calls must yield a DMiSequence, so whatever the first read keeps must not change
        // what the second one returns.
        assertTrue(c.getValue(new DMTag(8, 0x1140)) instanceof DMiSequence);
    }

    @Test(expected = IllegalStateException.class)
    public void aReadOnlySessionNeedsAnExistingDicomdir() {
        // A read-only session on a folder with no DICOMDIR is expected to throw
        // IllegalStateException when first asked for its children.
        new DMSession("archive", new File(tmp.getRoot(), "empty").getPath(), null).getChildren();
    }
}
