/*
 * Mutable three-component int vector with in-place arithmetic, length, dot and cross products, and
 * conversions to AWT points and int arrays. Unlike the double vector, its mutators return void, so
 * calls cannot be chained. Sums and products use int arithmetic, which wraps silently on overflow.
 * Only length, distance and angle convert to double, at the final square root or division.
 */
package com.ge.med.jnu;

import java.awt.Point;
import java.awt.geom.Point2D;

public class JnVector3i implements Cloneable {
	public int x = 0;
	public int y = 0;
	public int z = 0;

	public JnVector3i() {}

	public JnVector3i(int x, int y, int z){
		set(x,y,z);
	}

	public JnVector3i(int[] xyz){
		set(xyz);
	}

	public final void get(int[] xyz) {
		xyz[0]=x;
		xyz[1]=y;
		xyz[2]=z;
	}

	public final void set(JnVector3i v) {
		x=v.x;
		y=v.y;
		z=v.z;
	}

	public final void set(int x, int y, int z) {
		this.x=x;
		this.y=y;
		this.z=z;
	}

	public final void set(int[] m) {
		x=m[0];
		y=m[1];
		z=m[2];
	    }

	/**
	 * Adds in place; the two-argument overload below overwrites this with v1+v2, reading each
	 * component separately, so this may be an operand.
	 */
	public final void add(JnVector3i v1) {
		x += v1.x;
		y += v1.y;
		z += v1.z;
	}

	public final void add(JnVector3i v1, JnVector3i v2) {
		x = v1.x + v2.x;
		y = v1.y + v2.y;
		z = v1.z + v2.z;
	}

	public final void sub(JnVector3i t1) {
		x -= t1.x;
		y -= t1.y;
		z -= t1.z;
	}
	public final void sub(JnVector3i v1, JnVector3i v2) {
		x = v1.x - v2.x;
		y = v1.y - v2.y;
		z = v1.z - v2.z;
	}

	public final void scale(int s) {
		x *= s;
		y *= s;
		z *= s;
	}

	public final void scaleAdd(int s, JnVector3i v1){
		x += s*v1.x;
		y += s*v1.y;
		z += s*v1.z;
	}

	/**
	 * s scales v1 only; s=3, v1=(1,0,2), v2=(1,1,1) gives (4,1,7).
	 */
	public final void scaleAdd(int s, JnVector3i v1, JnVector3i v2){
		x = s*v1.x + v2.x;
		y = s*v1.y + v2.y;
		z = s*v1.z + v2.z;
	}

	/**
	 * Computed in int, so it wraps once the sum passes Integer.MAX_VALUE. Components below 26,755
	 * in magnitude keep it in range, since 3*26754² = 2,147,329,548.
	 */
	public final int lengthSquared() {
		return (x*x + y*y + z*z);
	}

	public final double length() {
		return Math.sqrt(lengthSquared());
	}

	/**
	 * Also int arithmetic, so large components carry the same wrap risk.
	 */
	public final int dot(JnVector3i v1) {
		return x*v1.x + y*v1.y + z*v1.z;
	}

	//************************************************************
	//*  Statics
	//************************************************************
	public static JnVector3i cross(JnVector3i v1, JnVector3i v2){
		JnVector3i v = new JnVector3i();
		cross(v1,v2,v);
		return v;
	}

	/**
	 * result.x is written before later lines read v1.x and v2.x, so result must not be v1 or v2.
	 */
	public static void cross(JnVector3i v1, JnVector3i v2, JnVector3i result) {

		result.x = ( v1.y * v2.z - v1.z * v2.y );
		result.y = ( v1.z * v2.x - v1.x * v2.z );
		result.z = ( v1.x * v2.y - v1.y * v2.x );

	}

	public static JnVector3i cross(int[] t1, int[] t2){
		JnVector3i v = new JnVector3i();
		v.x = ( t1[1] * t2[2] - t1[2] * t2[1] );
		v.y = ( t1[2] * t2[0] - t1[0] * t2[2] );
		v.z = ( t1[0] * t2[1] - t1[1] * t2[0] );
		return v;
	}

	public final boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (!(obj instanceof JnVector3i)) return false;
		JnVector3i r = (JnVector3i) obj;
		return( x == r.x && y == r.y && z == r.z );
	}
	/**
	 * dot returns an int but length() a double, so the division is floating-point. (1,0,0) and
	 * (0,1,0) give pi/2, and a zero vector gives NaN.
	 */
	public final double angle(JnVector3i v1) {
		double vDot = dot(v1) / (length()*v1.length());
		return((double) Math.acos (vDot));
	}
	public final int[] generateArray()
	{
		int[] result;
		result = new int[3];
	    result[0] = x;
	    result[1] = y;
	    result[2] = z;
	    return(result);
	}
	public final String toString(){
	    return ("["+this.x+","+this.y+","+this.z+"]");
	}
	public final void setLocation(int x, int y, int z){
		this.x=x;
		this.y=y;
		this.z=z;
	}

	public final void setLocation(JnVector3i l){
		setLocation(l.x,l.y,l.z);
	}

	/**
	 * Both point conversions drop z; point2D widens x and y to double.
	 */
	public final Point2D point2D() {
	    return (new Point2D.Double(x, y));
	}
	public final Point point() {
	    return (new Point(x, y));
	}

	public final int magnitudeSq() {
	    return lengthSquared();
	}

	public final double magnitude() {
	    return length();
	}
	public final void subtract(JnVector3i v) {
	    sub(v);
	}

	public final void multiplyBy(int k) {
	    scale(k);
	}
	
	public final double distance(JnVector3i l) {
	    return Math.sqrt(sqDistance(l));
    }

	/**
	 * Differences and squares stay in int, so points far apart can wrap; distance takes the square
	 * root of this value.
	 */
	public final int sqDistance(JnVector3i l) {
	    int d = l.x - x;
	    int result = d*d;
	    d = l.y - y;
	    result += d*d;
	    d = l.z - z;
	    result += d*d;
	    return result;
    }

	/**
	 * The two-argument overload passes stride 1 for packed triples, writing offset, offset+1 and
	 * offset+2.
	 */
	public final void fillArray(int[]array,int offset, int stride){
		array[offset]=x;
		array[offset+stride]=y;
		array[offset+2*stride]=z;
	}
	
	public final void fillArray(int[]array,int offset){
		fillArray(array,offset,1);
	}

	/**
	 * Object.clone copies the three ints, so the copy is independent of this vector.
	 */
	public final Object clone(){
	    Object obj = null;
	    try {
		obj = super.clone();
	    } catch (CloneNotSupportedException e) {}
	    return obj;
	}

	/**
	 * Components that are equal always give the same hash, computed as ((31+x)*31+y)*31+z with int
	 * wraparound.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + x;
		result = prime * result + y;
		result = prime * result + z;
		return result;
	}
}
