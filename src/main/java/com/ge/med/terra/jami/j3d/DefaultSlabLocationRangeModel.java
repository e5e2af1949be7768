/*
 * Keeps a bounded integer range of slab positions along a plane normal through a reference point,
 * limited by where that line crosses the volume's extent. Each setter that changes the point,
 * normal, step size or volume calls updateModel. updateModel moves the point into a volume-aligned
 * frame scaled by voxel spacing, casts one ray toward it from each side of the box, and turns the
 * two hit distances into step counts. Each recompute resets the value to 0, which corresponds to
 * the reference point itself.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.jnu.JnMatrix3d;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.jnu.geom.VolumeUtils;
import com.ge.med.terra.jami.CPoint;

import javax.swing.DefaultBoundedRangeModel;

/**
 * This is the default implementation of SlabLocationRangeModel.
 * It builds on DefaultBoundedRangeModel, which holds the range values.
 */
public class DefaultSlabLocationRangeModel
                                extends DefaultBoundedRangeModel 
                                implements SlabLocationRangeModel
{
    private CPoint refPoint_ = new CPoint((byte) 2);
    private RayBox rayBox = new RayBox();
    private JnVector3d planeNormal_ = new JnVector3d( 0,0,1 );
    /**
     * Box corners for the ray tests, rewritten on each update to span 0 through the volume
     * dimensions times spacing.
     */
    private JnVector3d minPt_ = new JnVector3d();
    private JnVector3d maxPt_ = new JnVector3d();
    private double stepSize_ = 1;
    private XjVolumeGeometry volume_;  // does not have to be an XjVolumeModel, but must have volume dims and RAS info.
    
    /**
     * Returns a new CPoint built from the stored coordinates, so callers cannot move the stored
     * point in place.
     */
    public CPoint getReferencePoint() {
        return new CPoint( refPoint_.x, refPoint_.y, refPoint_.z, (byte) 2 );
    }

    public void setReferencePoint( CPoint referencePoint ) {
		// A null or equal point is ignored, so no recompute or change event happens.
		if ( referencePoint == null || refPoint_.equals(referencePoint) ) {
			return;
        }
        refPoint_.set( referencePoint );
        updateModel();
    }
    
    private void updateModel() {
		if( volume_ == null ) {
			return;
        }

        double[] xDirRAS = volume_.getXDirectionRAS( null );
        double[] yDirRAS = volume_.getYDirectionRAS( null );
        double[] zDirRAS = volume_.getZDirectionRAS( null );
        double[] rasOrigin = volume_.getRASOfOrigin( null );
        int[] dims = volume_.getVolumeDimensions( null );
        JnVector3d xDir = new JnVector3d( xDirRAS );
        JnVector3d yDir = new JnVector3d( yDirRAS );
        JnVector3d zDir = new JnVector3d( zDirRAS );
        // The length of each direction vector acts as the voxel spacing for that index; for
        // example, an x direction of (0.5,0,0) gives 0.5 per index.
        double xdx = xDir.length();
        double xdy = yDir.length();
        double xdz = zDir.length();
        
        // Voxel indices times spacing place the point in a frame with its origin at voxel 0 and
        // axes along the volume, in the same units as the box.
        double[] voxelCoord = VolumeUtils.RAStoVoxelIndex(refPoint_.generateArray(),xDirRAS,yDirRAS,zDirRAS,rasOrigin,null);
        voxelCoord[0] *= xdx;
        voxelCoord[1] *= xdy;
        voxelCoord[2] *= xdz;
        JnVector3d refPoint = new JnVector3d(voxelCoord);

        minPt_.set( 0,0,0 );
        maxPt_.set( dims[0]*xdx, dims[1]*xdy, dims[2]*xdz );
        // calculate intersection using actual volume bounds
        
        xDir.scale( 1/xdx );
        yDir.scale( 1/xdy );
        zDir.scale( 1/xdz );
        JnVector3d planeNormal = new JnVector3d(planeNormal_.generateArray());
        // With the unit axes as rows, this matrix maps the world normal into the volume frame, so
        // it matches the box and the point.
        JnMatrix3d toLocalCamera = new JnMatrix3d(new double[] {xDir.x, xDir.y, xDir.z, 
                                                          	yDir.x, yDir.y, yDir.z, 
                                                          	zDir.x, zDir.y, zDir.z});
        toLocalCamera.transform( planeNormal );

        // The sum of the box extents is at least the box diagonal, so from a reference point
        // inside the box both ray starts lie outside it.
        double dist = maxPt_.x - minPt_.x + maxPt_.y - minPt_.y + maxPt_.z - minPt_.z;
        JnVector3d rayFront = new JnVector3d();
        JnVector3d rayBack = new JnVector3d();
        JnVector3d n = new JnVector3d(refPoint.x,refPoint.y,refPoint.z);
        JnVector3d p = new JnVector3d(refPoint.x,refPoint.y,refPoint.z);
        n.scaleAdd( dist, planeNormal );
        p.scaleAdd( -dist, planeNormal );
        // rayFront is where a ray coming from the +normal side meets the box; rayBack is the same
        // for the -normal side.
        rayBox.hitBoundingBox( minPt_,maxPt_, n,new JnVector3d(-planeNormal.x,-planeNormal.y,-planeNormal.z), rayFront );
        rayBox.hitBoundingBox( minPt_,maxPt_, p,planeNormal, rayBack );
        
        rayFront.sub( refPoint );
        // Projecting onto the normal gives signed distances from the point, with maxVal on the
        // front side and minVal on the back side.
        double maxVal = rayFront.dot( planeNormal );
        rayBack.sub( refPoint );
        double minVal = rayBack.dot( planeNormal );

        // The cast truncates toward zero, then one step is taken inward; for example, minVal -10.3
        // with step 2 gives -5 + 1 = -4, and maxVal 7.9 gives 3 - 1 = 2, so the range is [-4, 2].
        // The clamps keep 0 inside the range.
        int maxStep = (int)(minVal/stepSize_) + 1;
        if ( maxStep > 0 ) {
            maxStep = 0;
        }
        int minStep = (int)(maxVal/stepSize_) - 1;
        if ( minStep < 0 ) {
            minStep = 0;
        }
        // The arguments are value, extent, minimum and maximum: the minimum comes from the back
        // hit and the maximum from the front hit.
        this.setRangeProperties( 0, 0, maxStep, minStep, getValueIsAdjusting() );
        // setRangeProperties notifies only when something changed, so this call fires even when
        // the new bounds match the old ones.
        fireStateChanged();
    }

    
    public JnVector3d getPlaneNormal() {
        return new JnVector3d( planeNormal_.x, planeNormal_.y, planeNormal_.z );
    }
    
    public void setPlaneNormal( JnVector3d planeNormal ) {
		if ( planeNormal == null ) {
			return;
        }
        // The input is compared before normalizing, against the stored unit normal. A squared
        // difference under .001 is ignored, so a vector in the same direction but of another
        // length still counts as new.
        JnVector3d n = new JnVector3d( planeNormal_.x, planeNormal_.y, planeNormal_.z );
        n.sub( planeNormal );        
        if ( n.lengthSquared() < .001 ) {
            return;
        }
        planeNormal_.set( planeNormal.x, planeNormal.y, planeNormal.z );
        planeNormal_.normalize();
        updateModel();
    }

    public double getStepSize() {
		return stepSize_;
    }
    
    /**
     * Only a different value triggers a recompute.
     */
    public void setStepSize( double stepSize ) {
		if ( stepSize == stepSize_ ) {
			return;
        }
        stepSize_ = stepSize;        
        updateModel();
    }
    
	
    /**
     * referencePoint and planeNormal must be non-null and stepSize positive. volume may be null,
     * which leaves the DefaultBoundedRangeModel default range in place until setVolume supplies
     * one.
     */
    public DefaultSlabLocationRangeModel( JnVector3d referencePoint, JnVector3d planeNormal,XjVolumeGeometry volume, double stepSize ) {
        super();
		if ( referencePoint == null || planeNormal == null || stepSize <= 0 ) 
		{
			throw new IllegalArgumentException("invalid individual parameters");
        }
        volume_ = volume;
        
        refPoint_.set( referencePoint.x,referencePoint.y,referencePoint.z );
        planeNormal_.set( planeNormal.x, planeNormal.y, planeNormal.z );
        planeNormal_.normalize();
        stepSize_ = stepSize;
        updateModel();
    }
    
    @Override
    public String toString() {
        return super.toString() + ", ref=" + refPoint_ + ", norm=" + planeNormal_ + ", step=" + stepSize_;
    }
  
    /**
     * Setting a null volume leaves the current range as it was, because updateModel returns early.
     */
    public void setVolume( XjVolumeGeometry volume ) {
        volume_ = volume;
        updateModel();
    }

    public XjVolumeGeometry getVolume() {
        return volume_;
    }
}
