/*
 * Checks which strings getColor turns into colours: a colour name, an r,g,b triple with spaces
 * allowed around the numbers, and #rrggbb hex; any other text, and null, give null.
 */
package com.ge.med.terra.xpv.util;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

public class XpColorConverterTest {

    @Test
    public void namesTriplesAndHexAreColours() {
        assertEquals(Color.yellow, XpColorConverter.getColor("yellow"));
        assertEquals(new Color(10, 20, 30), XpColorConverter.getColor(" 10, 20,30 "));
        assertEquals(new Color(0x12, 0x34, 0x56), XpColorConverter.getColor("#123456"));
    }

    @Test
    public void otherTextIsNoColour() {
        assertNull(XpColorConverter.getColor("purple-ish"));
        // Two numbers are not a triple.
        assertNull(XpColorConverter.getColor("1,2"));
        // 300 lies outside the 0 to 255 range of a colour component.
        assertNull(XpColorConverter.getColor("300,0,0"));
        assertNull(XpColorConverter.getColor("getColor"));
        assertNull(XpColorConverter.getColor(null));
    }
}
