package com.ge.med.idc;

/**
 * Viewports that carry on-port controls: small panels laid over the image.
 */
public interface OnPortCapable extends Capable {

    public void addPortControl(Class controlClass, Object constraints);

    public void removePortControl(Class controlClass);

    public void setOnPortLayoutManager(Class layoutClass);
}
