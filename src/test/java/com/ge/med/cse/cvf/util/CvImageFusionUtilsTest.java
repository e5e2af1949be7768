/*
 * Tests colour-table loading and PET/CT slice matching. The colour-table cases read the bundled
 * hot map and a malformed stream. The matching case writes a five-slice CT and a three-slice PT
 * series into separate folders and reads each back through a file DMSession. It then checks the
 * pairs by image position and checks the empty-PET case.
 */
package com.ge.med.cse.cvf.util;

import static org.junit.Assert.*;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

public class CvImageFusionUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void hotColourTableRunsFromBlackToWhite() throws Exception {
        int[] map = CvImageFusionUtils.loadRGBColorTable(
                CvImageFusionUtils.class.getResourceAsStream("/com/ge/med/cse/cvf/util/hot.cm"));
        assertEquals(256, map.length);
        // Entries come back as packed ints with full alpha. Index 0 is black, 255 is white, and
        // index 85, with alpha masked off, is 0xff0000.
        assertEquals(0xff000000, map[0]);
        assertEquals(0xffffffff, map[255]);
        assertEquals(0xff0000, map[85] & 0xffffff);
    }

    @Test(expected = NumberFormatException.class)
    public void entryWithoutThreeValuesIsRejected() throws Exception {
        // The second data line has only two values, which makes the loader throw
        // NumberFormatException.
        CvImageFusionUtils.loadRGBColorTable(new ByteArrayInputStream("# map\n1 2 3\n4 5\n".getBytes("US-ASCII")));
    }

    private static DMObject[] images(File dir, String modality, int slices) throws Exception {
        TestDicom.writeSeries(dir, modality, 4, 4, slices);
        // Takes the first series of the folder and returns its image objects.
        return new DMSession("file", dir.getPath(), null).getRelated("series")[0].getRelated("image");
    }

    /** Each PET slice is paired with the CT slice at its position; without PET slices nothing matches. */
    @Test(timeout = 30000)
    public void petSlicesArePairedWithCtSlicesAtTheirPosition() throws Exception {
        DMObject[] ct = images(tmp.newFolder("ct"), "CT", 5);
        DMObject[] pt = images(tmp.newFolder("pt"), "PT", 3);
        DMObject[][] pairs = CvImageFusionUtils.filterOutMatchingSlices(ct, pt);
        assertEquals(3, pairs[0].length);
        assertEquals(3, pairs[1].length);
        for (int i = 0; i < 3; i++)
            assertEquals(pairs[1][i].getValue(0x0020, 0x0032).toString(),
                    pairs[0][i].getValue(0x0020, 0x0032).toString());
        // An empty PET array gives null, not two empty rows.
        assertNull(CvImageFusionUtils.filterOutMatchingSlices(ct, new DMObject[0]));
    }
}
