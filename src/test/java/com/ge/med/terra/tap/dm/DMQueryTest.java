/*
 * Evaluates text queries against a stub that answers only tag (0020,0011), with "10", checking the
 * != and > relations.
 */
package com.ge.med.terra.tap.dm;

import static org.junit.Assert.*;

import com.ge.med.terra.tap.Tap;

import org.junit.Test;

public class DMQueryTest {

    @Test
    public void notEqualAndOrderingRelationsApplyToStringValues() {
        DMTagValueInterface series10 = new DMTagValueInterface() {
            public Object getValue(DMTag tag) {
                return tag.equals(new DMTag(0x0020, 0x0011)) ? "10" : null;
            }
            public String getType() {
                return "series";
            }
        };
        // The property is switched on only for these two queries and set back to false in finally,
        // so later tests see it off.
        Tap.setProperty("tap.dm.query.nondicom", "true");
        try {
            assertFalse(new DMQuery("(0x0020,0x0011) != 10").valid(series10));
            // The value is the string "10", which sorts before "9" as text, so the expected true
            // needs a numeric comparison.
            assertTrue(new DMQuery("(0x0020,0x0011) > 9").valid(series10));
        } finally {
            Tap.setProperty("tap.dm.query.nondicom", "false");
        }
    }
}
