/*
 * Tests how DicomCharSet turns a Specific Character Set value (0008,0005) into an array of
 * character sets, and what its main prints. It also checks that names written under a given set
 * read back unchanged through DicomComposite, TestDicom and dicomParser.
 */
package com.ge.med.terra.tap.util.dicom;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

public class DicomCharSetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void resolvesTheCharacterSetStringsOfMain() {
        // Null, empty, and values with an unknown part in any position all fall back to the
        // default array.
        String[] defaults = { null, "", "\\junkset", "junkset\\ISO_IR 100", "ISO 2022 IR 87\\junk" };
        for (String s : defaults)
            assertArrayEquals(s, DicomCharSet.getDefaultCharSet(), DicomCharSet.getDicomCharSets(s));
        // A single ISO 2022 value comes back preceded by ISO_2022_IR_6. A second ISO 2022 value is
        // appended, which gives three entries.
        assertArrayEquals(new DicomCharSet[] { DicomCharSet.ISO_2022_IR_6, DicomCharSet.ISO_2022_IR_87 },
                DicomCharSet.getDicomCharSets("ISO 2022 IR 87"));
        assertArrayEquals(new DicomCharSet[] { DicomCharSet.ISO_2022_IR_6, DicomCharSet.ISO_2022_IR_87,
                DicomCharSet.ISO_2022_IR_127 }, DicomCharSet.getDicomCharSets("ISO 2022 IR 87\\ISO 2022 IR 127"));
        // When ISO_IR 192 is the first value it is returned alone, and the value after it is
        // ignored.
        assertArrayEquals(new DicomCharSet[] { DicomCharSet.ISO_IR_192 },
                DicomCharSet.getDicomCharSets("ISO_IR 192\\ISO_IR 100"));

        // main writes to System.out, so its output is captured here, and the old stream is
        // restored in finally even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            DicomCharSet.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        assertTrue(out.contains("--- end DICOM charset list ---"));
        assertTrue(out.contains("DICOM Character Set #2: ISO_2022_IR_127"));
    }

    @Test
    public void aValueOfOnlyBackslashesGivesTheDefault() {
        assertArrayEquals(DicomCharSet.getDefaultCharSet(), DicomCharSet.getDicomCharSets("\\"));
    }

    /**
     * Writes a file with explicit little endian transfer syntax, the given character set and a
     * patient name at (0010,0010), then parses back only that one tag. clearFile runs before the
     * value is returned.
     */
    private String writeAndParse(String charsets, String name) throws Exception {
        DicomComposite dc = new DicomComposite();
        dc.setValue(2, 0x10, TestDicom.EXPLICIT_LE);
        dc.setValue(8, 5, charsets);
        dc.setValue(0x10, 0x10, name);
        File f = TestDicom.write(dc, tmp.newFile());
        dicomParser p = new dicomParser(f.getPath());
        tagValue[] tv = { new tagValue(0x10, 0x10) };
        p.fill(tv);
        p.clearFile();
        return (String) tv[0].value;
    }

    @Test
    public void valuesKeepTheirCharactersThroughFiles() throws Exception {
        assertEquals("M\u00fcller^J\u00fcrgen", writeAndParse("ISO_IR 100", "M\u00fcller^J\u00fcrgen"));
        String jp = "Yamada^Tarou=\u5c71\u7530^\u592a\u90ce";
        // The leading backslash leaves the first value empty, followed by ISO 2022 IR 87. This is
        // the form used for names whose part after '=' holds kanji.
        assertEquals(jp, writeAndParse("\\ISO 2022 IR 87", jp));
    }
}
