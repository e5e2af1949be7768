package com.ge.med.cse.cvf.roi;

import com.ge.med.cse.cvf.idc.XpClipRoiActor;
import com.ge.med.terra.jami.roi.XpImageMatte;

import java.awt.Shape;
import java.awt.geom.RectangularShape;

/**
 * The image matte of the viewer framework; its shape is the clip region of the
 * display shutter.
 */
public class CvImageMatte extends XpImageMatte implements XpClipRoiActor {

	/** The matte's shape, in image coordinates; the matte moves and resizes it in place. */
	private RectangularShape shape_;

	public CvImageMatte(RectangularShape rs) {
		super(rs);
		shape_ = rs;
	}

	public Object clone() {
		CvImageMatte clone = new CvImageMatte((RectangularShape) shape_.clone());
		copyObject(clone);
		return clone;
	}

	public Shape getImageClip() {
		return shape_;
	}
}
