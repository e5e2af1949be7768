package com.ge.med.terra.jami.j3d;

import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;

import javax.swing.BoundedRangeModel;

/**
 * Range of slab positions along a plane normal: value v places the slab v*stepSize from the
 * reference point along the normal, the range covering the volume.
 */
public interface SlabLocationRangeModel extends BoundedRangeModel {
	public CPoint getReferencePoint();

	public void setReferencePoint(CPoint referencePoint);

	public JnVector3d getPlaneNormal();

	public void setPlaneNormal(JnVector3d planeNormal);

	public double getStepSize();

	public void setStepSize(double stepSize);
}
