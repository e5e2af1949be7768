/*
 * Mutable three-component double vector, usable as an object or through static helpers that treat
 * a double[] of at least three elements as a vector. Instance methods change this vector in place,
 * and those that return a JnVector3d return this, so calls chain, e.g.
 * v.set(a).sub(b).normalize(). Two-operand forms overwrite all three fields from their arguments,
 * while one-operand forms combine with the current value. Static array helpers read only indices 0
 * to 2 and write into a caller-supplied array or a new one.
 */
package com.ge.med.jnu;

import java.awt.geom.Point2D;

public class JnVector3d implements Cloneable {
	/**
	 * Public and freely mutated; equals and hashCode read these fields directly, so changing a
	 * vector held as a hash key changes its hash.
	 */
	public double x = 0;
	public double y = 0;
	public double z = 0;

	public JnVector3d() {
	}
	public JnVector3d(double x, double y, double z){
		set(x,y,z);
	}

	public JnVector3d(double[] xyz){
		set(xyz);
	}

	/**
	 * Returns a new array on each call, so writes to it never reach this vector; generateArray
	 * builds the same copy.
	 */
	public final double[] toArray() {
		double[] xyz = new double[3];
		xyz[0]=x;
		xyz[1]=y;
		xyz[2]=z;
		return xyz;
	}

	/**
	 * The caller's array must hold at least three elements; only indices 0 to 2 are written.
	 */
	public final void get(double[] xyz) {
		xyz[0]=x;
		xyz[1]=y;
		xyz[2]=z;
	}

	public final JnVector3d set(JnVector3d v) {
		x=v.x;
		y=v.y;
		z=v.z;
		return(this);
	}

	public final JnVector3d set(double x, double y, double z) {
		this.x=x;
		this.y=y;
		this.z=z;
		return(this);
	}

	/**
	 * Reads m[0] to m[2]; extra elements are ignored, and a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final JnVector3d set(double[] m) {
		x=m[0];
		y=m[1];
		z=m[2];
		return(this);
	    }

	/**
	 * Overwrites this with t1+t2 rather than adding to it. Each field reads only the matching
	 * index, so the current contents do not affect the result.
	 */
	public final JnVector3d add(double[] t1, double[] t2) {
		x = t1[0] + t2[0];
		y = t1[1] + t2[1];
		z = t1[2] + t2[2];
		return(this);
	}

	public final JnVector3d sub(double[] t1) {
		x -= t1[0];
	    y -= t1[1];
	    z -= t1[2];
	    return (this);
	}

	public final JnVector3d sub(double[] t1, double[] t2) {
		x = t1[0] - t2[0];
		y = t1[1] - t2[1];
		z = t1[2] - t2[2];
		return(this);
	}

	public final JnVector3d add(double[] t1) {
		x += t1[0];
		y += t1[1];
		z += t1[2];
		return(this);
	}

	public final JnVector3d add(JnVector3d v1, JnVector3d v2) {
		x = v1.x + v2.x;
		y = v1.y + v2.y;
		z = v1.z + v2.z;
		return(this);
	}

	public final JnVector3d add(JnVector3d t1) {
		x+= t1.x;
		y += t1.y;
		z += t1.z;
		return(this);
	}

	public final JnVector3d sub(JnVector3d t1) {
		x -= t1.x;
		y -= t1.y;
		z -= t1.z;
		return(this);
	}
	/**
	 * Each line reads only its own component, so this may also be v1 or v2: v.sub(v, w) gives the
	 * same result as v.sub(w).
	 */
	public final JnVector3d sub(JnVector3d v1, JnVector3d v2) {
		x = v1.x - v2.x;
		y = v1.y - v2.y;
		z = v1.z - v2.z;
		return(this);
	}

	public final JnVector3d scale(double s) {
		x *= s;
		y *= s;
		z *= s;
		return(this);
	}

	/**
	 * Accumulates s*v1 into this; (1,1,1).scaleAdd(2, (1,0,0)) gives (3,1,1).
	 */
	public final JnVector3d scaleAdd(double s, JnVector3d v1){
		x += s*v1.x;
		y += s*v1.y;
		z += s*v1.z;
		return(this);
	}

	/**
	 * s scales v1 only, then v2 is added unscaled and the sum overwrites this; s=2, v1=(1,2,3),
	 * v2=(1,1,1) gives (3,5,7).
	 */
	public final JnVector3d scaleAdd(double s, JnVector3d v1, JnVector3d v2){
		x = s*v1.x+v2.x;
		y = s*v1.y+v2.y;
		z = s*v1.z+v2.z;
		return(this);
	}

	public final JnVector3d scaleAdd(double s, double[] t1){
		x += s*t1[0];
		y += s*t1[1];
		z += s*t1[2];
		return(this);
	}

	public final JnVector3d scaleAdd(double s, double[] t1, double[] t2){
		x = s*t1[0]+t2[0];
		y = s*t1[1]+t2[1];
		z = s*t1[2]+t2[2];
		return(this);
	}

	public final double lengthSquared() {
		return (x*x + y*y + z*z);
	}

	public final double length() {
		return Math.sqrt(lengthSquared());
	}

	public final double dot(JnVector3d v1) {
		return x*v1.x + y*v1.y + z*v1.z;
	}

	public final double dot(double[] t1) {
		return x*t1[0] + y*t1[1] + z*t1[2];
	}

	public static JnVector3d cross(JnVector3d v1, JnVector3d v2){
		JnVector3d v = new JnVector3d();
		cross(v1,v2,v);
		return v;
	}

	/**
	 * result.x is written before later lines read v1.x and v2.x, so result must be a different
	 * object from v1 and v2. For (1,0,0) x (0,1,0) the result is (0,0,1).
	 */
	public static void cross(JnVector3d v1, JnVector3d v2, JnVector3d result) {

		result.x = ( v1.y * v2.z - v1.z * v2.y );
		result.y = ( v1.z * v2.x - v1.x * v2.z );
		result.z = ( v1.x * v2.y - v1.y * v2.x );

	}

	public static JnVector3d cross(double[] t1, double[] t2){
		JnVector3d v = new JnVector3d();
		v.x = ( t1[1] * t2[2] - t1[2] * t2[1] );
		v.y = ( t1[2] * t2[0] - t1[0] * t2[2] );
		v.z = ( t1[0] * t2[1] - t1[1] * t2[0] );
		return v;

	}

	/**
	 * Same rule as the object form: result must not be the same array as t1 or t2.
	 */
	public static void cross(double[] t1, double[] t2, double[] result) {

		result[0] = ( t1[1] * t2[2] - t1[2] * t2[1] );
		result[1] = ( t1[2] * t2[0] - t1[0] * t2[2] );
		result[2] = ( t1[0] * t2[1] - t1[1] * t2[0] );

	}

	public static double length(double[] v){
		return Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]);
	}
	/**
	 * Measures a temporary difference array; from (0,0,0) to (3,4,0) gives 5.
	 */
	public static double distance(double[] v1, double[] v2){
		double vd[] = new double[3];
		vd[0]=v1[0]-v2[0];
		vd[1]=v1[1]-v2[1];
		vd[2]=v1[2]-v2[2];
		return length(vd);
	}

	public static void scale(double[] v, double s){
		v[0]*=s;
		v[1]*=s;
		v[2]*=s;
	}

	/**
	 * Unlike the instance scaleAdd, the scale applies to the second array: t3 = t1 + s*t2. The sum
	 * is written index by index, so t3 may be t1 or t2.
	 */
	public static void scaleAdd(double[] t1, double[] t2, double s, double[] t3){
		t3[0] = t1[0] + s*t2[0];
		t3[1] = t1[1] + s*t2[1];
		t3[2] = t1[2] + s*t2[2];

	}

	/**
	 * The same pattern with two scaled terms; the next overload adds a third.
	 */
	public static void scaleAdd(double[] t1, double[] t2, double s1, double[] t3,
			double s2, double[] t4){
		t4[0] = t1[0] + s1*t2[0]+ s2*t3[0];
		t4[1] = t1[1] + s1*t2[1]+ s2*t3[1];
		t4[2] = t1[2] + s1*t2[2]+ s2*t3[2];
	}

	public static void scaleAdd(double[] t1, double[] t2, double s1, double[] t3,
			double s2, double[] t4, double s3, double[] t5){
		t5[0] = t1[0] + s1*t2[0]+ s2*t3[0] + s3*t4[0];
		t5[1] = t1[1] + s1*t2[1]+ s2*t3[1] + s3*t4[1];
		t5[2] = t1[2] + s1*t2[2]+ s2*t3[2] + s3*t4[2];
	}

	/**
	 * Averages the first three elements of every row; rows (0,0,0) and (2,4,6) give (1,2,3). An
	 * empty t divides zero by zero and returns NaN components.
	 */
	public static double[] center(double t[][]){
		double center[]=new double[3];
		center[0]=center[1]=center[2]=0.0d;

		for(int i=0;i<t.length;i++){
			center[0]+=t[i][0];
			center[1]+=t[i][1];
			center[2]+=t[i][2];
		}
		center[0]/=t.length;
		center[1]/=t.length;
		center[2]/=t.length;
		return center;
	}

	/**
	 * Divides in place by the length; a zero vector gives NaN in all three elements.
	 */
	public static void normalize(double[] v){
		double norm;
		norm = length(v);
	    v[0] /= norm;
	    v[1] /= norm;
	    v[2] /= norm;
	}

	public static void sub(double[] v1, double[] v2, double[] result){
		result[0]=v1[0]-v2[0];
	    result[1]=v1[1]-v2[1];
	    result[2]=v1[2]-v2[2];
	}

	public static double dot(double[] t1, double[] t2){
		return (t1[0] * t2[0] + t1[1] * t2[1] + t1[2] * t2[2]);
	}

	public static void add(double[] t1, double[] t2, double[] t3){
	    t3[0] = t1[0] + t2[0];
	    t3[1] = t1[1] + t2[1];
	    t3[2] = t1[2] + t2[2];
	}

	public static void vprint(double[] v){
		System.err.println("["+v[0]+","+v[1]+","+v[2]+"]");
	}

	public static void vprint(String str, double[] v){
		System.err.println(str + " : "+"["+v[0]+","+v[1]+","+v[2]+"]");
	}

	/**
	 * Components are compared with exact ==, so 0.0 equals -0.0, but values that differ only by
	 * rounding are unequal.
	 */
	public boolean equals(Object v1)
	{
		if (this == v1) return true;
		if (!(v1 instanceof JnVector3d)) return false;
		JnVector3d r = (JnVector3d) v1;

		return( x == r.x && y == r.y && z == r.z );
	}
	/**
	 * Returns radians in 0 to pi from the cosine formula; a zero-length operand makes the division
	 * by zero yield NaN.
	 */
	public final double angle(JnVector3d v1) {
		double vDot = dot(v1) / (length()*v1.length());
		return((double) Math.acos (vDot));
	}
	/**
	 * Multiplies by the reciprocal so that one division serves all three fields, then returns
	 * this; (3,0,4) becomes (0.6,0,0.8).
	 */
	public final JnVector3d normalize() {
		double norm;

		norm = 1/length();

	    x *= norm;
	    y *= norm;
	    z *= norm;
	    return(this);
	}

	public final double[] generateArray()
	{
		double[] result;

		result = new double[3];

	    result[0] = x;
	    result[1] = y;
	    result[2] = z;

	    return(result);
	}
	
	public String toString(){
	    return ("["+this.x+","+this.y+","+this.z+"]");
	}
	
	public final JnVector3d setLocation(double x, double y, double z){
		this.x=x;
		this.y=y;
		this.z=z;
		return (this);
	}

	public final void setLocation(JnVector3d l){
		setLocation(l.x,l.y,l.z);
	}
	
	public final void setLocation(double[] l){
		setLocation(l[0],l[1],l[2]);
	}

	/**
	 * Copies only x, y and z; the 4d vector's w is ignored.
	 */
	public final void setLocation(JnVector4d l){
		setLocation(l.x,l.y,l.z);
	}

	/**
	 * Drops z and returns a new point.
	 */
	public final Point2D point2D() {
	    return (new Point2D.Double(x, y));
	}

	public final double magnitudeSq() {
	    return lengthSquared();
	}

	public final double magnitude() {
	    return length();
	}
	
	public final JnVector3d subtract(JnVector3d v) {
	    return sub(v);
	}

	public final JnVector3d multiplyBy(double k) {
	    return scale(k);
	}
	
	public final double distance(JnVector3d l) {
	    return Math.sqrt(sqDistance(l));
    }

	public final double sqDistance(JnVector3d l) {
	    double d = l.x - x;
	    double result = d*d;
	    d = l.y - y;
	    result += d*d;
	    d = l.z - z;
	    result += d*d;
	    return result;
    }

	/**
	 * Returns |normal·(this-pt)|, which is the true distance only when normal has unit length;
	 * otherwise it is scaled by that length. For example, normal (0,0,2), pt at the origin and
	 * this at (0,0,3) give 6.
	 */
	public final double distanceToPlane(JnVector3d normal, JnVector3d pt){
	    double a_b = normal.x*(x-pt.x) + normal.y*(y-pt.y) + normal.z*(z-pt.z);
	    return Math.abs (a_b);
	}
	public final void fillArray(double[]array){
		array[0]=x;
		array[1]=y;
		array[2]=z;
	}
	/**
	 * Writes to offset, offset+stride and offset+2*stride; offset 1 and stride 4 fill indices 1, 5
	 * and 9 of an interleaved buffer.
	 */
	public final void fillArray(double[]array,int offset, int stride){
		array[offset]=x;
		array[offset+stride]=y;
		array[offset+2*stride]=z;
	}
	
	public final void fillArray(double[]array,int offset){
		fillArray(array,offset,1);
	}
	/**
	 * Object.clone copies the three primitive fields, so the copy is independent. The class
	 * implements Cloneable, so the empty catch is not reached for it.
	 */
	public Object clone(){
	    Object obj = null;
	    try {
		obj = super.clone();
	    } catch (CloneNotSupportedException e) {}
	    return obj;
	}

	/**
	 * Adding 0.0 turns -0.0 into +0.0 before the JnUtils conversion, so both zeros, which equals
	 * treats as equal, hash alike. Each 64-bit value is folded to 32 bits by XOR-ing its halves.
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
		return result;
	}
}
