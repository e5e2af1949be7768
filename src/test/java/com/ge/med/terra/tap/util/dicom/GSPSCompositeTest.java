/*
 * Tests GSPSComposite, a template whose fill copies tags from a series. The series is opened
 * through a file-based DMSession over a test series written to a temporary folder.
 */
package com.ge.med.terra.tap.util.dicom;

import static org.junit.Assert.*;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

public class GSPSCompositeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fillTakesTheSeriesTagsIntoTheTemplate() throws Exception {
        TestDicom.writeSeries(tmp.getRoot(), "CT", 2, 2, 1);
        DMObject series = new DMSession("file", tmp.getRoot().getPath(), null).getRelated("series")[0];

        GSPSComposite gsps = new GSPSComposite();
        assertEquals("PR", gsps.getValue(8, 0x60));
        assertEquals("ISO_IR 100", gsps.getValue(8, 5));
        // The template's own series UID is saved so the test can check that fill keeps it.
        String ownSeries = (String) gsps.getValue(0x20, 0x0E);

        gsps.fill(series);
        assertEquals("Test^Patient", gsps.getValue(0x10, 0x10));
        assertEquals("TP001", gsps.getValue(0x10, 0x20));
        assertEquals(series.getValue(0x20, 0x0D), gsps.getValue(0x20, 0x0D));
        // getGSPSSeriesNo derives the series number; as tested below, an empty or null source
        // number gives 100000.
        assertEquals(Integer.valueOf(100001), gsps.getValue(0x20, 0x11));
        assertEquals(ownSeries, gsps.getValue(0x20, 0x0E));
        // tags the series lacks are removed from the template
        assertNull(gsps.getValue(8, 5));
        // fill leaves the SOP class UID set by the template.
        assertEquals("1.2.840.10008.5.1.4.1.1.11.1", gsps.getValue(8, 0x16));
    }

    @Test
    public void anEmptyOrAbsentSeriesNumberCountsAsZero() {
        assertEquals(100000, GSPSComposite.getGSPSSeriesNo(""));
        assertEquals(100000, GSPSComposite.getGSPSSeriesNo((String) null));
    }
}
