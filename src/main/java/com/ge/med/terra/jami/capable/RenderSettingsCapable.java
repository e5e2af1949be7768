package com.ge.med.terra.jami.capable;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.render.XpImageRenderSettings;

/**
 * Implemented by views whose frames can be given per frame render settings.
 */
public interface RenderSettingsCapable extends Capable {

    public void setImageRenderSettings(XpImageRenderSettings settings);
}
