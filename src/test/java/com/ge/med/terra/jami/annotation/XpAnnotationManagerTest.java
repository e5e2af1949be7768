package com.ge.med.terra.jami.annotation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XpAnnotationManagerTest {

    /** Each call gives the tags of its own modality: MR adds its style's tags, OT has only the defaults. */
    @Test
    public void neededTagsFollowTheModalityOfEachCall() {
        String[] mr = XpAnnotationManager.getNeededTags("MR", "");
        String[] ot = XpAnnotationManager.getNeededTags("OT", "");
        assertArrayEquals(XpAnnotationManager.getDefaultTags(), ot);
        assertTrue(mr.length > ot.length);
    }
}
