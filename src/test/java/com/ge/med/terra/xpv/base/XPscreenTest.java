/*
 * Checks two things about XPscreen: printing offers no page at index 1, and a screen added as a
 * port of another screen passes its port selection up to the outer screen's selected port number.
 */
package com.ge.med.terra.xpv.base;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import org.junit.Test;

public class XPscreenTest {

    @Test
    public void printHasOnlyOnePage() {
        XPscreen screen = new XPscreen();
        screen.setSize(200, 100);
        BufferedImage im = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        // Page indices start at 0, so NO_SUCH_PAGE for index 1 means print offers at most one
        // page; the image only supplies a Graphics to print into.
        assertEquals(Printable.NO_SUCH_PAGE, screen.print(im.getGraphics(), new PageFormat(), 1));
    }

    /** A screen placed as a port of another screen reports its selection to it. */
    @Test
    public void nestedScreenTakesPartInTheSelection() {
        XPscreen outer = new XPscreen();
        XPscreen nested = new XPscreen();
        outer.addPort(nested, 1);
        outer.selectionChangeOnChild(outer.getPort(0));
        assertEquals(0, outer.getSelectedPortNumber());
        // The nested screen was added as port 1 of the outer one, so selecting inside it moves the
        // outer screen's selected port number from 0 to 1.
        nested.selectionChangeOnChild(nested.getPort(1));
        assertEquals(1, outer.getSelectedPortNumber());
    }
}
