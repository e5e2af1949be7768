package com.ge.med.terra.jami.capable;

/**
 * Implemented by graphics that give a tool tip text for their view.
 */
public interface TooltipCapable {

    public String getToolTipText();
}
