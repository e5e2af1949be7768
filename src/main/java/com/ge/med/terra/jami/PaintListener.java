package com.ge.med.terra.jami;

import javax.swing.JComponent;

/**
 * Told by a viewport each time it has finished painting.
 */
public interface PaintListener {

    public void paintComplete(JComponent source);
}
