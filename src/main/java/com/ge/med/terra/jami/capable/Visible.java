package com.ge.med.terra.jami.capable;

/**
 * Implemented by graphics that can be hidden.
 */
public interface Visible {

    public void setVisible(boolean visible);

    public boolean isVisible();
}
