/*
 * Checks that plus and dollar signs in a pattern match themselves rather than acting as
 * regular-expression operators.
 */
package com.ge.med.terra.tap.dm;

import static org.junit.Assert.*;

import org.junit.Test;

public class DMQueryUtilTest {

    @Test
    public void plusAndDollarSignsMatchLiterally() {
        assertTrue(DMQueryUtil.matchString("T1+C", "T1+C", true));
        assertTrue(DMQueryUtil.matchString("Cost $5", "Cost $5", true));
    }
}
