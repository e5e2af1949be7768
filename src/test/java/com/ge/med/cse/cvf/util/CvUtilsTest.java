/*
 * Tests CvUtils sorting, tag and window helpers, and the self-test of the series number
 * comparator. The sorting cases write small DICOM series into a temporary folder, read them
 * through a file DMSession, and compare the group 0020 numbers that number() parses. Studies get
 * distinct IDs by patching the written files in place. The remaining cases set properties and
 * check what the helpers read from them, or capture System.err while the comparator's main runs.
 */
package com.ge.med.cse.cvf.util;

import static org.junit.Assert.*;

import com.ge.med.cse.cvf.comparators.SeriesNumberComparator;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.util.dicom.UidGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

public class CvUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int number(DMObject o, int element) {
        // The value is trimmed of padding before parsing, and parseInt throws
        // NumberFormatException if the text is not a whole number.
        return Integer.parseInt(o.getValue(0x0020, element).toString().trim());
    }

    /** Series sort by the buckets of SeriesNumberComparator: 4, 400, 10400, 5. */
    @Test(timeout = 30000)
    public void sortSeriesOrdersBySeriesNumberBuckets() throws Exception {
        File dir = tmp.newFolder("series");
        String study = UidGenerator.newInstanceUID();
        int[] numbers = {5, 10400, 4, 400};
        for (int n : numbers)
            TestDicom.writeSeries(dir, study, n, "CT", 4, 4, 1, TestDicom.EXPLICIT_LE);
        DMSession session = new DMSession("file", dir.getPath(), null);
        DMObject[] series = session.getRelated("series");
        assertEquals(4, series.length);
        CvUtils.sortSeries(series);
        int[] sorted = new int[series.length];
        for (int i = 0; i < series.length; i++)
            sorted[i] = number(series[i], 0x0011);
        // 5 sorts after 10400, so the order follows the comparator's buckets rather than numeric
        // value.
        assertArrayEquals(new int[] {4, 400, 10400, 5}, sorted);
    }

    /** Studies sort by study ID. */
    @Test(timeout = 30000)
    public void sortExamOrdersByStudyId() throws Exception {
        File dir = tmp.newFolder("exams");
        char[] ids = {'3', '1', '2'};
        for (char id : ids) {
            // Each study is written to its own subfolder in the order 3, 1, 2, so the sort has to
            // reorder them. With one slice, f[0] is the only file written.
            File[] f = TestDicom.writeSeries(new File(dir, "s" + id), "MR", 2, 2, 1);
            setStudyId(f[0], id);
        }
        DMSession session = new DMSession("file", dir.getPath(), null);
        DMObject[] studies = session.getRelated("study");
        assertEquals(3, studies.length);
        CvUtils.sortExam(studies);
        for (int i = 0; i < studies.length; i++)
            assertEquals(i + 1, number(studies[i], 0x0010));
    }

    /** Replaces the one-character Study ID (0020,0010) that TestDicom writes ("1"). */
    private static void setStudyId(File f, char id) throws Exception {
        byte[] b = Files.readAllBytes(f.toPath());
        // The scan looks for tag (0020,0010) in explicit VR little-endian form: group bytes,
        // element bytes, VR SH, two length bytes, then a first value byte of '1'. That value byte
        // is overwritten in place, and the bound i + 9 < b.length keeps every offset read, up to i
        // + 8, inside the array.
        for (int i = 0; i + 9 < b.length; i++) {
            if (b[i] == 0x20 && b[i + 1] == 0 && b[i + 2] == 0x10 && b[i + 3] == 0
                    && b[i + 4] == 'S' && b[i + 5] == 'H' && b[i + 8] == '1') {
                RandomAccessFile raf = new RandomAccessFile(f, "rw");
                raf.seek(i + 8);
                raf.write(id);
                raf.close();
                return;
            }
        }
        // This is reached only if no such element was found in the file.
        fail("no study ID in " + f);
    }

    @Test(timeout = 30000)
    public void seriesNumberComparatorMainPassesItsTable() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // main prints its verdict to System.err, so the stream is redirected to a buffer. The
        // original stream is restored in finally even if main throws.
        System.setErr(new PrintStream(out, true));
        try {
            SeriesNumberComparator.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("Test Passed"));
    }

    @Test(timeout = 30000)
    public void neededTagsAreReadFromTheModalityProperty() {
        // The value mixes ';', a tab, spaces and parentheses as separators. Three tags must come
        // out in order, with (0020,0013) second.
        CvPropertiesManager.setProperty("TAGS_TO_LOAD_XA", "0008,0060; (0020,0013)\t0028,1050");
        DMTag[] tags = CvUtils.getNeededTags("XA", "");
        assertEquals(3, tags.length);
        assertEquals(new DMTag(0x0020, 0x0013), tags[1]);
        // With the suffix _NONE, the lookup yields null rather than an empty array.
        assertNull(CvUtils.getNeededTags("XA", "_NONE"));
    }

    @Test(timeout = 30000)
    public void windowBoundsFollowModalityThenGeneralProperties() {
        CvPropertiesManager.setProperty("cvf.wwwl.maxWW", "4000");
        CvPropertiesManager.setProperty("cvf.wwwl.maxWW.ct", "3000");
        CvPropertiesManager.setProperty("cvf.wwwl.minWL", "not a number");
        // The CT-specific maxWW of 3000 wins for CT, while MR has no setting of its own and falls
        // back to the general 4000. An unparsable minWL gives -32767.
        assertEquals(3000, CvUtils.getMaxWW("CT"), 0);
        assertEquals(4000, CvUtils.getMaxWW("MR"), 0);
        assertEquals(-32767, CvUtils.getMinWL("CT"), 0);
    }
}
