package com.ge.med.terra.jami.roi.j3d;

import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpSlice;

/**
 * The image a ROI drawn on a 3D view is measured on. The reference slice is the view plane
 * the ROI was drawn on.
 */
public interface Roi3DStatImage extends XpImage {
	public XpSlice getReferenceSlice();
}
