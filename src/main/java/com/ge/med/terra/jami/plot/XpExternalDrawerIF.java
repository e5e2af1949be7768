package com.ge.med.terra.jami.plot;

import java.awt.Graphics2D;

/**
 * Draws on an XpPlotter, with the graphics context in plot area coordinates.
 */
public interface XpExternalDrawerIF {

    public void draw(Graphics2D g);
}
