/*
 * Mutable four-component double vector whose w field acts as a fourth coordinate in every length,
 * dot, angle and normalize. Several methods that read a double[] accept three-element arrays and
 * then use 1 in place of w. set and the two-array add and sub overwrite w with 1, and the
 * one-array sub subtracts 1 from w. The one-array add and both array forms of scaleAdd read index
 * 3 unconditionally, so they need four elements.
 */
package com.ge.med.jnu;

public class JnVector4d implements Cloneable {
	public double x = 0;
	public double y = 0;
	public double z = 0;
	public double w = 0;

	public JnVector4d() {
	}

	public JnVector4d(double x, double y, double z, double w){
		set(x,y,z,w);
	}

	public final double[] toArray() {
		double[] xyzw = new double[4];
		xyzw[0]=x;
		xyzw[1]=y;
		xyzw[2]=z;
		xyzw[3]=w;
		return xyzw;
	}

	/**
	 * Writes w only when the array has a fourth slot, so a three-element array receives just x, y
	 * and z.
	 */
	public final void get(double[] xyzw) {
		xyzw[0]=x;
		xyzw[1]=y;
		xyzw[2]=z;
		if(xyzw.length>3)xyzw[3]=w;
	}

	public final void set(JnVector4d v) {
		x=v.x;
		y=v.y;
		z=v.z;
		w=v.w;
	}

	/**
	 * A three-element array sets w to 1; index 3 is used only when it is present.
	 */
	public final void set(double[] m) {
		x=m[0];
		y=m[1];
		z=m[2];
		w=(m.length>3? m[3]:1.f);
	}

	public final void set(double x, double y, double z,double w) {
		this.x=x;
		this.y=y;
		this.z=z;
		this.w=w;
	}



	public final void add(JnVector4d t1) {
		x+= t1.x;
		y += t1.y;
		z += t1.z;
		w += t1.w;
	}

	public final void add(JnVector4d v1, JnVector4d v2) {
		x = v1.x + v2.x;
		y = v1.y + v2.y;
		z = v1.z + v2.z;
		w = v1.w + v2.w;
	}

	public final void sub(JnVector4d t1) {
		x -= t1.x;
		y -= t1.y;
		z -= t1.z;
		w -= t1.w;
	}
	public final void sub(JnVector4d v1, JnVector4d v2) {
		x = v1.x - v2.x;
		y = v1.y - v2.y;
		z = v1.z - v2.z;
		w = v1.w - v2.w;
	}

	public final void add(double[] t1) {
		x += t1[0];
		y += t1[1];
		z += t1[2];
		w += t1[3];
	}

	public final void add(double[] v1, double[] v2) {
		x = v1[0] + v2[0];
		y = v1[1] + v2[1];
		z = v1[2] + v2[2];
		// Only v1's length is checked, so v2 needs four elements whenever v1 has them.
		w = (v1.length>3?v1[3] + v2[3]: 1f);
	}

	public final void sub(double[] t1) {
		x -= t1[0];
		y -= t1[1];
		z -= t1[2];
		// With a three-element t1, this subtracts 1 from w: w=1 becomes 0.
		w -= (t1.length>3?t1[3]: 1f);
	}
	public final void sub(double[] v1, double[] v2) {
		x = v1[0] - v2[0];
		y = v1[1] - v2[1];
		z = v1[2] - v2[2];
		w = (v1.length>3? v1[3] - v2[3]: 1f);
	}

	public final void scale(double s) {
		x *= s;
		y *= s;
		z *= s;
		w *= s;
	}

	public final void scaleAdd(double s, JnVector4d v1){
		x += s*v1.x;
		y += s*v1.y;
		z += s*v1.z;
		w += s*v1.w;
	}

	public final void scaleAdd(double s, JnVector4d v1, JnVector4d v2){
		x = s*v1.x+v2.x;
		y = s*v1.y+v2.y;
		z = s*v1.z+v2.z;
		w = s*v1.w+v2.w;
	}

	public final void scaleAdd(double s, double[] t1){
		x += s*t1[0];
		y += s*t1[1];
		z += s*t1[2];
		w += s*t1[3];
	}

	/**
	 * s scales t1 only, then t2 is added; both arrays need index 3.
	 */
	public final void scaleAdd(double s, double[] t1, double[] t2){
		x = s*t1[0]+t2[0];
		y = s*t1[1]+t2[1];
		z = s*t1[2]+t2[2];
		w = s*t1[3]+t2[3];
	}

	public final double lengthSquared() {
		return (x*x + y*y + z*z + w*w);
	}

	public final double length() {
		return Math.sqrt(lengthSquared());
	}

	public final double dot(JnVector4d v1) {
		return x*v1.x + y*v1.y + z*v1.z + w*v1.w;
	}

	public final double angle(JnVector4d v1) {
		double vDot = dot(v1) / (length()*v1.length());
		return((double) Math.acos(vDot));
	}

	/**
	 * Divides all four fields, including w, by the four-component length; a zero vector gives NaN
	 * in every field.
	 */
	public final void normalize() {
		double norm = length();
	    x /= norm;
	    y /= norm;
	    z /= norm;
	    w /= norm;
	}

	/**
	 * Exact == on all four fields, so vectors that differ only in w are unequal.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (!(obj instanceof JnVector4d)) return false;
		JnVector4d t1 = (JnVector4d) obj;
		return( x == t1.x && y == t1.y && z == t1.z && w == t1.w);
	}

	public final String toString(){
	    return ("["+this.x+","+this.y+","+this.z+","+this.w+"]");
	}

	public Object clone(){
	    Object obj = null;
	    try {
		obj = super.clone();
	    } catch (CloneNotSupportedException e) {}
	    return obj;
	}

	/**
	 * Adding 0.0 makes -0.0 and 0.0 reach the conversion as the same value, matching equals. The
	 * four folded values are then combined with prime 31.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = JnUtils.doubleToLongBits(x + 0.0d);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = JnUtils.doubleToLongBits(y + 0.0d);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = JnUtils.doubleToLongBits(z + 0.0d);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = JnUtils.doubleToLongBits(w + 0.0d);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
}
