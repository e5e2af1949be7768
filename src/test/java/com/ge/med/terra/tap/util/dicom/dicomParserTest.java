/*
 * Tests dicomParser on files written by TestDicom and DicomComposite. The cases cover main's
 * printout, explicit and implicit little endian, sequences, float and large unsigned values,
 * skipping a large value during fill, and rejecting a file that is not DICOM. readAll reads tags
 * until hasMoreTags is false and then calls clearFile. find returns the first tag with the given
 * group and element, or null.
 */
package com.ge.med.terra.tap.util.dicom;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

public class dicomParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static List<tagValue> readAll(File f) throws FileNotFoundException {
        dicomParser p = new dicomParser(f.getPath());
        List<tagValue> tags = new ArrayList<tagValue>();
        while (p.hasMoreTags())
            tags.add(p.readNext());
        p.clearFile();
        return tags;
    }

    private static tagValue find(List<tagValue> tags, int g, int e) {
        for (tagValue t : tags)
            if (t.is(g, e))
                return t;
        return null;
    }

    @Test
    public void mainPrintsEveryElementOfAWrittenFile() throws Exception {
        // With these arguments the pixel data holds 12 two-byte values, which matches the len=24
        // checked below.
        File f = TestDicom.writeSeries(tmp.getRoot(), "CT", 4, 3, 1)[0];
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            dicomParser.main(new String[] { f.getPath() });
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        // Each tag's toString must appear in main's output, so the printout covers every element
        // that readAll returns.
        for (tagValue t : readAll(f))
            assertTrue("printed " + t, out.contains(t.toString()));
        assertTrue(out.contains("(0x0028,0x0010)[US][len=2]"));
        assertTrue(out.contains("(0x0020,0x0032)[DS][len=12]"));
        // The image position "-100\-120\10" is 4+1+4+1+2 = 12 characters, which matches len=12.
        assertTrue(out.contains("=-100\\-120\\10"));
        assertTrue(out.contains("(0x7fe0,0x0010)[OW][len=24]"));
    }

    @Test
    public void readsExplicitAndImplicitFilesAlike() throws Exception {
        // The two files differ only in transfer syntax, so the same checks must pass for both.
        File ex = TestDicom.writeSeries(tmp.newFolder("ex"), UidGenerator.newInstanceUID(), 1, "MR",
                2, 3, 1, TestDicom.EXPLICIT_LE)[0];
        File im = TestDicom.writeSeries(tmp.newFolder("im"), UidGenerator.newInstanceUID(), 1, "MR",
                2, 3, 1, TestDicom.IMPLICIT_LE)[0];
        for (File f : new File[] { ex, im }) {
            List<tagValue> tags = readAll(f);
            // Both encodings yield the same 36 elements.
            assertEquals(36, tags.size());
            assertEquals(Integer.valueOf(2), find(tags, 0x28, 0x10).value);
            assertEquals(vr.us, find(tags, 0x28, 0x10).vrep);
            assertEquals("0.5\\0.8", find(tags, 0x28, 0x30).value);
            assertEquals("Test^Patient", find(tags, 0x10, 0x10).value);
            // With these arguments the pixel data comes back as a short[] of six values. px[5] is
            // the last of them.
            short[] px = (short[]) find(tags, 0x7fe0, 0x10).value;
            assertEquals(6, px.length);
            assertEquals(TestDicom.pixel(0, 1, 2), px[5]);
        }
        dicomParser p = new dicomParser(im.getPath());
        // isFileLittleEndian is asked after one readNext.
        p.readNext();
        assertTrue(p.isFileLittleEndian());
        p.clearFile();
    }

    @Test
    public void readsSequencesAndFloatData() throws Exception {
        DicomComposite dc = new DicomComposite();
        dc.setValue(2, 0x10, TestDicom.EXPLICIT_LE);
        DicomData item = new DicomData();
        item.setValue(8, 0x1150, "1.2.840.10008.5.1.4.1.1.2");
        item.setValue(8, 0x1155, "1.2.3.4");
        // Storing the same item at indexes 0 and 1 gives a sequence of two items.
        dc.setValue(8, 0x1140, 0, item);
        dc.setValue(8, 0x1140, 1, item);
        dc.setValue(0x10, 0x10, "Doe^John");
        dc.setValue(0x0009, 0x1010, new float[] { 1.5f, -2.25f });
        File f = TestDicom.write(dc, tmp.newFile("seq.dcm"));

        List<tagValue> tags = readAll(f);
        tagValue seq = find(tags, 8, 0x1140);
        assertEquals(vr.sq, seq.vrep);
        Object[] items = (Object[]) seq.value;
        assertEquals(2, items.length);
        // getFromSequence takes an item index in brackets, followed by a tag inside that item.
        assertEquals("1.2.3.4", dicomParser.getFromSequence(seq, "[1](0x0008,0x1155)"));
        assertEquals("Doe^John", find(tags, 0x10, 0x10).value);
        tagValue floats = find(tags, 0x0009, 0x1010);
        // A float[] value is written with VR OF and read back as a float[]. A delta of 0 demands
        // exact equality.
        assertEquals(vr.of, floats.vrep);
        assertArrayEquals(new float[] { 1.5f, -2.25f }, (float[]) floats.value, 0f);
    }

    @Test
    public void readsALargeUnsignedLongAsPositive() throws Exception {
        DicomComposite dc = new DicomComposite();
        dc.setValue(2, 0x10, TestDicom.EXPLICIT_LE);
        // 3000000000 is above 2147483647, the largest int, so only a Long result passes this
        // check.
        dc.setValue(0x0009, 0x1012, Long.valueOf(3000000000L));
        File f = TestDicom.write(dc, tmp.newFile("ul.dcm"));
        assertEquals(Long.valueOf(3000000000L), find(readAll(f), 0x0009, 0x1012).value);
    }

    @Test
    public void fillSkipsALargeValueReadThroughABufferedStream() throws Exception {
        DicomComposite dc = new DicomComposite();
        dc.setValue(2, 0x10, TestDicom.EXPLICIT_LE);
        dc.setValue(0x0009, 0x1010, new byte[20000]);
        dc.setValue(0x10, 0x10, "Doe^John");
        File f = TestDicom.write(dc, tmp.newFile("big.dcm"));
        dicomParser p = new dicomParser();
        // The stream is set through setFile rather than a path, so the large value is read through
        // a BufferedInputStream.
        p.setFile(new BufferedInputStream(new FileInputStream(f)));
        tagValue[] tv = { new tagValue(0x0009, 0x1010), new tagValue(0x10, 0x10) };
        // With fill value off for (0009,1010), fill must pass over its 20000 bytes and still read
        // the patient name that follows.
        tv[0].setFillValue(false);
        p.fill(tv);
        p.clearFile();
        assertEquals("Doe^John", tv[1].value);
    }

    @Test
    public void rejectsAFileThatIsNotDicom() throws Exception {
        File f = tmp.newFile("plain.txt");
        FileOutputStream out = new FileOutputStream(f);
        // The file has content but no DICOM structure, so the constructor must throw.
        out.write("this is not a DICOM file at all, just some text to fill a block".getBytes());
        out.close();
        try {
            new dicomParser(f.getPath());
            fail("parsed a text file");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Not a valid DICOM file/stream"));
        }
    }
}
