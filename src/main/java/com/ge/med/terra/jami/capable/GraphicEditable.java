package com.ge.med.terra.jami.capable;

/**
 * Implemented by graphics that the user can be allowed or prevented to edit.
 */
public interface GraphicEditable {

    public void setEditable(boolean editable);
}
