/*
 * Tests XPscreenLayout on four points: parsing a string of bracketed port rectangles, placing a
 * container's children in those ports, the predefined layouts and their names, and merges made
 * with derive.
 */
package com.ge.med.terra.xpv.base;

import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Rectangle;

import org.junit.Test;

public class XPscreenLayoutTest {

  @Test
  public void bracketedStringPlacesThePorts() {
    // Each bracket holds x, y, width and height on a 0 to 10000 scale. On a 1000 by 800 screen,
    // [0,5000,5000,5000] becomes (0, 400, 500, 400).
    XPscreenLayout layout = new XPscreenLayout("[0,0,5000,5000][0,5000,5000,5000]");
    assertEquals(2, layout.getNoOfPorts());
    assertEquals("Custom", layout.toString());

    Container screen = new Container();
    screen.setSize(1000, 800);
    Canvas first = new Canvas(), second = new Canvas(), third = new Canvas();
    screen.add(first);
    screen.add(second);
    screen.add(third);
    layout.layoutContainer(screen);
    assertEquals(new Rectangle(0, 0, 500, 400), first.getBounds());
    assertEquals(new Rectangle(0, 400, 500, 400), second.getBounds());
    // Children beyond the number of ports are hidden.
    assertFalse(third.isVisible());
  }

  @Test
  public void predefinedLayoutsKeepTheirNames() {
    assertEquals("2x1", XPscreenLayout.layout2x1().toString());
    assertEquals(4, XPscreenLayout.layout2x2().getNoOfPorts());
    assertEquals("1x1", XPscreenLayout.getLayoutName(XPscreenLayout._1X1LAYOUT));
  }

  /** The first neighbour in port order is the lower (or right) one; the merge still fills the screen. */
  @Test
  public void mergeWithTwoNeighboursCoversThePortAndBoth() {
    XPscreenLayout left = new XPscreenLayout("[0,5000,5000,5000][0,0,5000,5000][5000,0,5000,10000]");
    // Port 2 is the right half. Merging it left takes in both ports on the left, which leaves one
    // port covering the whole screen.
    assertEquals("[0,0,10000,10000]", left.derive(XPscreenLayout.MERGE_LEFT, 2).getLayoutString());
    XPscreenLayout up = new XPscreenLayout("[5000,0,5000,5000][0,0,5000,5000][0,5000,10000,5000]");
    // Port 2 is the bottom half. Merging it up takes in both upper ports.
    assertEquals("[0,0,10000,10000]", up.derive(XPscreenLayout.MERGE_UP, 2).getLayoutString());
  }
}
