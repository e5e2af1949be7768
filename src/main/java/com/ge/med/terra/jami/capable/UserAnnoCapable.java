package com.ge.med.terra.jami.capable;

import com.ge.med.idc.ComponentCapable;
import com.ge.med.terra.jami.XpUserAnnotationModel;

import java.util.List;

/**
 * Implemented by views that hold user text annotations over their images.
 */
public interface UserAnnoCapable extends ComponentCapable {

    public void add(XpUserAnnotationModel anno);

    public boolean remove(XpUserAnnotationModel anno);

    public List getUserAnnos();
}
