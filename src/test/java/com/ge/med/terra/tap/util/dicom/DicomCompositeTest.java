/*
 * Tests DicomComposite in three ways: the sequence printout of its main, round trips of values of
 * several types through its own input stream, and removing tags. It also checks the DMException
 * messages for bad values. print gathers printDebugInfo output into a string so it can be checked
 * as text.
 */
package com.ge.med.terra.tap.util.dicom;

import static org.junit.Assert.*;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import testutil.TestDicom;

public class DicomCompositeTest {

    private static String print(DicomData d) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        d.printDebugInfo(new PrintStream(buf, true));
        return buf.toString();
    }

    @Test
    public void mainSetsRemovesAndPrintsASequence() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // main's output holds the sequence both with two items and with one, and both lines
            // are checked below.
            DicomComposite.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        assertTrue(out, out.contains("(0008,1110) SQ [2]"));
        assertTrue(out, out.contains("(0008,1110) SQ [1]"));
        // Splitting on a UID and subtracting one counts how often it appears: the first UID must
        // appear twice and the second once.
        assertEquals(2, out.split("1.113654.3.13.1081").length - 1);
        assertEquals(1, out.split("1.113654.3.13.1079").length - 1);
    }

    @Test
    public void valuesSurviveWritingAndReading() throws Exception {
        DicomComposite dc = new DicomComposite();
        dc.setValue(2, 0x10, TestDicom.EXPLICIT_LE);
        dc.setValue(8, 0x18, "1.2.3.4.5");
        dc.setValue(0x20, 0x37, "1\\0\\0\\0\\1\\0");
        dc.setValue(0x28, 0x10, Integer.valueOf(7));
        dc.setValue("(0x0008,0x1140)[0](0x0008,0x1155)", "9.8.7");
        // gone is built here with no value, and is passed to setValues later to remove
        // (0020,0037).
        DMElement gone = new DMElement(0x20, 0x37);
        dc.setValue(0x10, 0x10, "Doe^John");
        dc.setValue(0x20, 0x13, "12");

        // Reading the bytes back into a fresh composite tests the encoding, not just the values
        // held in memory.
        DicomComposite back = new DicomComposite();
        back.read(dc.getInputStream());
        // (0002,0003) was never set. It is expected to equal the (0008,0018) value, so writing
        // fills it in.
        assertEquals("1.2.3.4.5", back.getString(2, 3));
        assertEquals(TestDicom.EXPLICIT_LE, back.getString(2, 0x10));
        assertEquals("1\\0\\0\\0\\1\\0", back.getString(0x20, 0x37));
        // getSize counts the six values separated by backslashes.
        assertEquals(6, back.getSize(0x20, 0x37));
        assertEquals(7, ((Number) back.getValue(0x28, 0x10)).intValue());
        assertEquals("Doe^John", back.getValue(0x10, 0x10));
        // integer strings come back as numbers, as the toolkit gives them
        assertEquals(Integer.valueOf(12), back.getValue(0x20, 0x13));
        // The path names item 0 of sequence (0008,1140) and tag (0008,1155) inside that item.
        assertEquals("9.8.7", back.getValue("(0x0008,0x1140)[0](0x0008,0x1155)"));
        assertEquals(vr.us, back.getVR(0x28, 0x10));

        // a null value removes the tag
        back.setValues(new DMElement[] { gone });
        assertNull(back.getValue(0x20, 0x37));
        back.removeTag(0x10, 0x10);
        String printed = print(back);
        assertFalse(printed.contains("(0010,0010)"));
        // printDebugInfo lines give the tag, the VR, the value count in brackets, and then the
        // value.
        assertTrue(printed, printed.contains("(0028,0010) US [1] 7"));
        assertTrue(printed, printed.contains("(0002,0010) UI [1] " + TestDicom.EXPLICIT_LE));
    }

    @Test
    public void badValuesAreReportedWithTheirTag() {
        DicomComposite dc = new DicomComposite();
        try {
            // Text that cannot be stored as US raises a DMException whose message starts with the
            // tag in hex.
            dc.setValue(0x28, 0x10, "many rows");
            fail("stored a text as US");
        } catch (DMException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("(0x0028,0x0010)"));
        }
        try {
            // Storing several values from a start index above zero is refused.
            dc.setValue(0x20, 0x37, 1, new Object[] { "1", "0" });
            fail("stored several values from index 1");
        } catch (DMException e) {
            assertTrue(e.getMessage().contains("index > 0"));
        }
    }
}
