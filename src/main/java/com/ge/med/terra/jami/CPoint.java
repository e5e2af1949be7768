package com.ge.med.terra.jami;

import com.ge.med.jnu.JnVector3d;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * CPoint is a 3d point
 */
public class CPoint extends JnVector3d implements Cloneable, Serializable
{
/** coordinate system image -- pixel coordinates */
public final static byte IMAGE = 0;
    /** coordinate system */
public final static byte DISPLAY = 1;
/** coordinate system */
public final static byte RAS = 2;
/** coordinate system with range -1.0 to 1.0 */
public final static byte NORMALIZED = 3;
/** coordinate system with left possitive and posterior possitive */
public final static byte LPS = 4;
    /** coordinate system of voxel indices */
	public final static byte VOXEL = 5;
    // end of coordinate systems

private static String[] csysname = {
    "IMAGE", "DISPLAY", "RAS", "NORMALIZED", "LPS", "VOXEL"
};
    /** the coordinate system of the 3d point */
public byte csystem = RAS;

	/**
	 * Coordinates start at 0.0 and the coordinate system defaults to RAS.
	 */
	public CPoint() { } //x=y=z=0.0, csystem=ras

	public CPoint(byte cs) { csystem = cs; } //x=y=z=0.0

	public CPoint(double[] x, byte cs) { setPoint(x[0], x[1], x[2], cs); }

    public CPoint(double x, double y, double z, byte cs) { setPoint(x, y, z, cs); }

    public CPoint(Point2D p, byte cs)	{this(p.getX(), p.getY(),0.0,cs);}

    public CPoint(int x, int y, int z, byte cs) {
		this.x=x;this.y=y;this.z=z;csystem=cs;
    }

    public CPoint(CPoint other) {
		x=other.x;y=other.y;z=other.z;csystem=other.csystem;
    }

    /**
     * This is the vector to - from. It keeps the coordinate system of to, and the coordinate
     * system of from is never compared with it.
     */
    public CPoint(CPoint from,CPoint to) {
		this(to);
		subtract(from);
    }
	
	/**
	 * Screen points have no depth, so the difference has z = 0 and is tagged DISPLAY.
	 */
	public CPoint(Point from,Point to) {
		x=to.getX()-from.getX(); y=to.getY()-from.getY(); z=0.0;
		csystem=DISPLAY;
	}
	
	public CPoint(Point p) {
		x=p.getX(); y=p.getY(); z=0.0; csystem=DISPLAY;
    }	

    public Object clone() { return new CPoint(this); }

    // same point and coordinate system
    public final boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof CPoint) {
	    	CPoint p = (CPoint)o;
	    	// Points with equal coordinates in different coordinate systems are never equal. The
	    	// base class compares the coordinates.
	    	if (p.csystem != csystem) return false;
	    	return super.equals(o);
		}
		else  return false;
    }

    /**
	result = this x b
	the result is returned in r
	@param b the other point
	@param r the returned point. Pass the point to be reset to avoid gc.
    */
    public final CPoint cross(CPoint b, CPoint r) {
		// r must not be this or b: r.x is written before x is read again for r.y and r.z.
		r.csystem = csystem;
		r.x = y*b.z-b.y*z;
		r.y = -x*b.z+z*b.x;
		r.z = x*b.y-y*b.x;
		return r;
    }
    
    /**
	result = this x b
	the result is returned in a new point
	@param b the other point
	@return result = this x b
    */
    public final CPoint cross(CPoint b) {
		return cross(b, new CPoint(csystem));
    }    


    /**
     * csys must be 0..5, or the array lookup throws ArrayIndexOutOfBoundsException. toString has
     * the same limit.
     */
    public static String getCSystem(byte csys) { return csysname[csys];}

    public String toString() {
		return "("+x+","+y+","+z+")_"+csysname[csystem];
    }

    public final void setPoint(CPoint p) {setPoint(p.x, p.y, p.z, p.csystem); }

    public final void setPoint(double x, double y, double z, byte cs) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.csystem = cs;
    }

    public final void setPoint(Point from,Point to) {
		x=to.getX()-from.getX(); y=to.getY()-from.getY(); z=0.0; csystem=DISPLAY;
    }

    /**
     * The result takes the coordinate system of to; that of from is ignored.
     */
    public final void setPoint(CPoint from,CPoint to) {
		x=to.x-from.x; y=to.y-from.y; z=to.z-from.z;
		csystem=to.csystem;
    }
}
