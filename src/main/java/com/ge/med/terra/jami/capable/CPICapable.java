package com.ge.med.terra.jami.capable;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpCPI;

/**
 * Implemented by views whose presentation (window/level, zoom, pan, graphics)
 * can be set from and saved to a common presentation information object.
 */
public interface CPICapable extends Capable {

    public void setCPI(XpCPI cpi);

    public XpCPI getCPI();

    /**
     * Removes the graphic annotations (ROIs, text) of the view.
     */
    public void clearGraphics();
}
