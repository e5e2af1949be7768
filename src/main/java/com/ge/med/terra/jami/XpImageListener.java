package com.ge.med.terra.jami;

/**
 * A component placed in an XpImage2DVc that is told when the image shown
 * there changes.
 */
public interface XpImageListener {

    /**
     * @param source the image view
     * @param image  the image now shown, or null
     */
    public void imageChanged(Object source, XpImage image);
}
