package com.ge.med.cse.cvf.idc;

import com.ge.med.terra.jami.ClipRoiActor;

import java.awt.Shape;

/**
 * A clipping ROI whose clip region, in image coordinates, becomes the display shutter
 * of the presentation state.
 */
public interface XpClipRoiActor extends ClipRoiActor {

	Shape getImageClip();
}
