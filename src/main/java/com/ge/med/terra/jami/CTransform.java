/*
 * Holds a 4x4 row-major matrix in m and applies it to points in homogeneous coordinates with w set
 * to 1. It builds inverses from the adjoint and the determinant, composes transforms, and converts
 * to and from java.awt AffineTransform. For that conversion, m[0], m[1], m[4] and m[5] are the
 * linear part and m[3] and m[7] the translation. The point methods copy their input into the
 * per-instance scratch arrays x and y, call transform(double[],double[]) or
 * itransform(double[],double[]), and copy the result back, so they are synchronized on the
 * instance.
 */
package com.ge.med.terra.jami;

import com.ge.med.jnu.JnMatrix3d;
import com.ge.med.jnu.JnMatrix4d;
import com.ge.med.jnu.JnVector3d;

import java.awt.geom.AffineTransform;
import java.io.Serializable;

public class CTransform implements Serializable
{
    /**
	The matrix in row major form. For example x`=m1*x in C is
	<pre>
		for (i<4) {
			x’[i] = 0.0;
			for (j<4) {
				x’[i] += m[4*i+j]*x[j];
			}
		}
	</pre>
    */
public double[] m = new double[16];

/**
 * Four-element homogeneous input and output buffers reused by every synchronized point method of
 * this instance.
 */
private double[] x = new double[4];
private double[] y = new double[4];
/**
 * Receives the six values AffineTransform.getMatrix writes, in the order m00, m10, m01, m11, m02,
 * m12.
 */
private double[] _mat= new double[6];

/**
 * Built by the no-argument constructor, so its matrix starts as the identity.
 */
public static final CTransform Identity= new CTransform();
	

    public CTransform() { loadIdentity(); }

    /**
     * The copy gets its own arrays with the same values, so changing one transform does not change
     * the other.
     */
    public final Object clone() {
		CTransform t = new CTransform();
		System.arraycopy(m,0,t.m,0,m.length);
		System.arraycopy(x,0,t.x,0,x.length);
		System.arraycopy(y,0,t.y,0,y.length);
		System.arraycopy(_mat,0,t._mat,0,_mat.length);
		return t;
    }

    /**
     * The field initializer has already allocated m, so load only copies values; other.m has 16
     * elements, so every entry is overwritten.
     */
    public CTransform(CTransform other) { load(other.m); }

    public final void loadIdentity() {
		for (int i=0; i<16; i++) m[i] = 0.0;
		for (int i=0; i<4; i++) m[4*i+i] = 1.0;
    }

    public final void load(double[] s) {
		// Copies only as many elements as the shorter array holds; a 12-element array replaces the
		// first three rows and leaves the bottom row as it was.
		int numofl = m.length <= s.length ? m.length : s.length;
		for (int i = 0; i < numofl; i++) m[i] = s[i];
    }

    public final void set(double m00, double m01, double m02, double m03,
						  double m10, double m11, double m12, double m13,
						  double m20, double m21, double m22, double m23,
						  double m30, double m31, double m32, double m33)
    {
		m[0] = m00; m[1] = m01; m[2] = m02; m[3] = m03;
		m[4] = m10; m[5] = m11; m[6] = m12; m[7] = m13;
		m[8] = m20; m[9] = m21; m[10] = m22; m[11] = m23;
		m[12] = m30; m[13] = m31; m[14] = m32; m[15] = m33;
    }

    public final void getVals(JnMatrix4d mat)
    {
		mat.m00 = m[0]; mat.m01 = m[1]; mat.m02 = m[2]; mat.m03 = m[3];
		mat.m10 = m[4]; mat.m11 = m[5]; mat.m12 = m[6]; mat.m13 = m[7];
		mat.m20 = m[8]; mat.m21 = m[9]; mat.m22 = m[10]; mat.m23 = m[11];
		mat.m30 = m[12]; mat.m31 = m[13]; mat.m32 = m[14]; mat.m33 = m[15];
    }

    public final void load(double m00, double m01, double m02, double m03,
						   double m10, double m11, double m12, double m13,
						   double m20, double m21, double m22, double m23,
						   double m30, double m31, double m32, double m33)
    {
		m[0] = m00; m[1] = m01; m[2] = m02; m[3] = m03;
		m[4] = m10; m[5] = m11; m[6] = m12; m[7] = m13;
		m[8] = m20; m[9] = m21; m[10] = m22; m[11] = m23;
		m[12] = m30; m[13] = m31; m[14] = m32; m[15] = m33;
    }

    public final void load(JnMatrix4d mat)
    {
		m[0] = mat.m00; m[1] = mat.m01; m[2] = mat.m02; m[3] = mat.m03;
		m[4] = mat.m10; m[5] = mat.m11; m[6] = mat.m12; m[7] = mat.m13;
		m[8] = mat.m20; m[9] = mat.m21; m[10] = mat.m22; m[11] = mat.m23;
		m[12] = mat.m30; m[13] = mat.m31; m[14] = mat.m32; m[15] = mat.m33;
    }

    public final void load(JnMatrix3d mat)
    {
		m[0] = mat.m00; m[1] = mat.m01; m[2] = mat.m02; m[3] = 0.0;
		m[4] = mat.m10; m[5] = mat.m11; m[6] = mat.m12; m[7] = 0.0;
		m[8] = mat.m20; m[9] = mat.m21; m[10] = mat.m22; m[11] = 0.0;
		m[12] = 0.0; m[13] = 0.0; m[14] = 0.0; m[15] = 1.0;
    }

    public final void load(CTransform other) {
		System.arraycopy(other.m,0,m,0,m.length);
    }

	/**
	 * Load from an AffineTransform.
	 */
	public final void load(AffineTransform other) {
		// Resets to identity first, because AffineTransform supplies only six values; the z row,
		// the z column and the bottom row stay at identity.
		loadIdentity();
		other.getMatrix(_mat);
		/*
		The affine transform has been represented by a 3 by 3 matrix.
		[m00 m01 m02]                [ a  b  e]
		[m10 m11 m12]  translated to [ c  d  f]
		[ 0   0   1]                [ 0  0  1]
        */
		m[0]=_mat[0];
		// Column-major source goes into the row-major matrix: with scale 2, _mat is {2,0,0,2,0,0},
		// so m[0] and m[5] become 2.
		m[4]=_mat[1];
		
		m[1]=_mat[2];
		m[5]=_mat[3];
		
		// Translation goes into the fourth column of the x and y rows; m[11] keeps its identity
		// value 0.
		m[3]=_mat[4];
		m[7]=_mat[5];
	}

	public final AffineTransform getTransform2D() {
		// The constructor takes (m00, m10, m01, m11, m02, m12), the reverse of
		// load(AffineTransform); z components are dropped.
		return new AffineTransform(m[0],m[4],m[1],m[5],m[3],m[7]);
	}
	
	public final void getTransform2D(AffineTransform at) {
		at.setTransform(m[0],m[4],m[1],m[5],m[3],m[7]);
	}
	
	/**
	 * Inverts only the 2D part: the upper-left 2x2 block plus the translation m[3] and m[7]. det
	 * holds the reciprocal of the 2x2 determinant.
	 */
	public final void getInvTransform2D(AffineTransform at) {
		//cramer's rule

		double det = 1.0 / (m[0]*m[5] - m[1]*m[4]);

		double m00 = m[5] * det;
		double m01 = -m[1] * det;
		double m10 = -m[4] * det;
		double m11 = m[0] * det;
		
		// The inverse translation is -A⁻¹t; with scale 2 and tx 4, m00 is 0.5 and tx becomes -2.
		double tx = -(m00*m[3] + m01*m[7]);
		double ty = -(m10*m[3] + m11*m[7]);
		
		at.setTransform(m00,m10,m01,m11,tx,ty);
	}

    public final double[] getElements()         { return m; }

    /**
     * The arguments are row then column, despite their names.
     */
    public final double getElement(int x, int y) { return m[4*x+y]; }

    public final void setElement(int x, int y, double val) { m[4*x+y] = val; }

    static final double det2x2(double a,double b,double c,double d) { return a*d - b*c; }

    static final double det3x3(double a1,double a2,double a3,
							   double b1,double b2,double b3,
							   double c1,double c2,double c3)
    {
		// Cofactor expansion along the first column, treating (a1,a2,a3), (b1,b2,b3) and
		// (c1,c2,c3) as rows.
		return a1*det2x2( b2,b3,c2,c3 )
			- b1*det2x2( a2,a3,c2,c3 )
			+ c1*det2x2( a2,a3,b2,b3 );
    }

    public final double determinant() {
		double a1 = getElement(0,0), b1 = getElement(0,1);
		double c1 = getElement(0,2), d1 = getElement(0,3);

		double a2 = getElement(1,0), b2 = getElement(1,1);
		double c2 = getElement(1,2), d2 = getElement(1,3);

		double a3 = getElement(2,0), b3 = getElement(2,1);
		double c3 = getElement(2,2), d3 = getElement(2,3);

		double a4 = getElement(3,0), b4 = getElement(3,1);
		double c4 = getElement(3,2), d4 = getElement(3,3);

		// Expands along row 0 (letter = column, digit = row); each minor is passed transposed,
		// which leaves its determinant unchanged.
		return	  a1*det3x3( b2,b3,b4, c2,c3,c4, d2,d3,d4)
			- b1*det3x3( a2,a3,a4, c2,c3,c4, d2,d3,d4)
			+ c1*det3x3( a2,a3,a4, b2,b3,b4, d2,d3,d4)
			- d1*det3x3( a2,a3,a4, b2,b3,b4, c2,c3,c4);
    }

    public final CTransform adjoint() { CTransform t = new CTransform(); adjoint(t); return t; }

    /**
     * Writes the transpose of the cofactor matrix, so t(j,i) is the cofactor of element (i,j).
     * Every element is read into locals before any write, so t may be this.
     */
    public final void adjoint(CTransform t) {
		double a1 = getElement(0,0), b1 = getElement(0,1);
		double c1 = getElement(0,2), d1 = getElement(0,3);

		double a2 = getElement(1,0), b2 = getElement(1,1);
		double c2 = getElement(1,2), d2 = getElement(1,3);

		double a3 = getElement(2,0), b3 = getElement(2,1);
		double c3 = getElement(2,2), d3 = getElement(2,3);

		double a4 = getElement(3,0), b4 = getElement(3,1);
		double c4 = getElement(3,2), d4 = getElement(3,3);

		t.setElement(0,0,  det3x3( b2,b3,b4, c2,c3,c4, d2,d3,d4));
		t.setElement(1,0, -det3x3( a2,a3,a4, c2,c3,c4, d2,d3,d4));
		t.setElement(2,0,  det3x3( a2,a3,a4, b2,b3,b4, d2,d3,d4));
		t.setElement(3,0, -det3x3( a2,a3,a4, b2,b3,b4, c2,c3,c4));

		t.setElement(0,1, -det3x3( b1,b3,b4, c1,c3,c4, d1,d3,d4));
		t.setElement(1,1,  det3x3( a1,a3,a4, c1,c3,c4, d1,d3,d4));
		t.setElement(2,1, -det3x3( a1,a3,a4, b1,b3,b4, d1,d3,d4));
		t.setElement(3,1,  det3x3( a1,a3,a4, b1,b3,b4, c1,c3,c4));

		t.setElement(0,2,  det3x3( b1,b2,b4, c1,c2,c4, d1,d2,d4));
		t.setElement(1,2, -det3x3( a1,a2,a4, c1,c2,c4, d1,d2,d4));
		t.setElement(2,2,  det3x3( a1,a2,a4, b1,b2,b4, d1,d2,d4));
		t.setElement(3,2, -det3x3( a1,a2,a4, b1,b2,b4, c1,c2,c4));

		t.setElement(0,3, -det3x3( b1,b2,b3, c1,c2,c3, d1,d2,d3));
		t.setElement(1,3,  det3x3( a1,a2,a3, c1,c2,c3, d1,d2,d3));
		t.setElement(2,3, -det3x3( a1,a2,a3, b1,b2,b3, d1,d2,d3));
		t.setElement(3,3,  det3x3( a1,a2,a3, b1,b2,b3, c1,c2,c3));
    }

    public final CTransform inverse() {
		CTransform t = new CTransform();
		inverse(t);
		return t;
    }

    public final void inverse(CTransform t) {
		double det = determinant();
		// Determinants within 1e-100 of zero are treated as singular.
		if ((-1.0e-100<det) && (det<1.0e-100)) throw new ArithmeticException("matrix determinant "+det);
		adjoint(t);
		det = 1.0/det;
		// Inverse is adjugate divided by determinant: diag(2,2,2,1) has determinant 8 and adjugate
		// diag(4,4,4,8), giving diag(0.5,0.5,0.5,1).
		for (int i=0; i<16; i++) t.m[i] *= det;
    }

    /**
     * The output w in y[3] is discarded without dividing by it.
     */
    public final synchronized void transform(JnVector3d v) {
		x[0] = v.x; x[1] = v.y; x[2] = v.z; x[3] = 1.0;
		transform(x, y);
		v.x = y[0]; v.y = y[1]; v.z = y[2];
    }

    public final synchronized void transform(double[] v) {
		x[0] = v[0]; x[1] = v[1]; x[2] = v[2];
		// A 3-element array is treated as a point with w = 1; a longer array supplies its own w
		// and receives the transformed w.
		x[3] = v.length > 3 ? v[3] : 1.0;
		transform(x, y);
		v[0] = y[0]; v[1] = y[1]; v[2] = y[2];
		if (v.length > 3) v[3] = y[3];
    }

    public final synchronized void transform(CPoint p) {
		x[0] = p.x; x[1] = p.y; x[2] = p.z; x[3] = 1.0;
		transform(x, y);
		p.x = y[0]; p.y = y[1]; p.z = y[2];
    }

    /**
     * x is filled before top is written, so frp and top may be the same point.
     */
    public final synchronized void transform(CPoint frp, CPoint top) {
		x[0] = frp.x; x[1] = frp.y; x[2] = frp.z; x[3] = 1.0;
		transform(x, y);
		top.x = y[0]; top.y = y[1]; top.z = y[2];
    }

	/**
	 * Each call goes through itransform(double[],double[]), which computes a new inverse and
	 * throws ArithmeticException for a singular matrix.
	 */
	public synchronized void itransform(CPoint p) {
		x[0] = p.x; x[1] = p.y; x[2] = p.z; x[3] = 1.0;
		itransform(x, y);
		p.x = y[0]; p.y = y[1]; p.z = y[2];
	}
    
    public synchronized void itransform(CPoint frp, CPoint top) {
		x[0] = frp.x; x[1] = frp.y; x[2] = frp.z; x[3] = 1.0;
		itransform(x, y);
		top.x = y[0]; top.y = y[1]; top.z = y[2];
    }
    
    /**
     * in and out must be different arrays: out[i] is zeroed and accumulated while in is still
     * being read, so passing the same array would corrupt the later rows.
     */
    public final void transform(double[] in, double[] out) {
		for (int i=0; i<4; i++) {
			out[i] = 0.0;
			int offset = 4*i;
			for (int j=0; j<4; j++) { out[i] += m[offset+j] * in[j]; }
		}
    }

    public final void itransform(double[] in, double[] out) {
		// The inverse is recomputed on every call.
		CTransform t1 = inverse();
		for (int i=0; i<4; i++) {
			out[i] = 0.0;
			int offset = 4*i;
			for (int j=0; j<4; j++) { out[i] += t1.m[offset+j] * in[j]; }
		}
    }

    public String toString() {
		String s = getClass().getName() + "{";
		for (int i=0; i<4; i++) {
	    	s += "\n";
	    	for (int j=0; j<4; j++) { s += "  " + m[j+4*i]; }
		}
		return s + "\n}";
    }

    /**
	Consecutive multiplication of two transforms
	this is left multiplied with the other
	result = other * this.
	The result transform is returned in r. <br>
	Note: this * other != other * this
    */
    public final void leftMultiply(CTransform other, CTransform r) {
		// Computes r(j,i) = sum over h of other(j,h)*this(h,i), so r is other*this. r must not be
		// this or other, since r's entries are zeroed while the inputs are still being read.
		for (int i=0; i<4; i++) {
			for (int j=0; j<4; j++) {
				r.m[j*4+i] = 0.0;
				int offset = 4*j;
				for (int h=0; h<4; h++) {
					r.m[offset+i] += m[h*4+i] * other.m[offset+h];
				}
			}
		}
    }

    /**
     * Returns other*this, i.e. applying this transform first and then other; translating by
     * (1,0,0) and then scaling by 2 gives tx = 2.
     */
    public final CTransform multiplyBy(CTransform other) {
		CTransform r = new CTransform();
		leftMultiply(other, r);
		return r;
    }

    public final void translate(CPoint t) {
		// Adds to the fourth column, so the shift is applied after the existing linear part; the
		// point's csystem is ignored.
		m[3] += t.x; m[7] += t.y; m[11] += t.z;
    }

    public final void scale(double sx, double sy, double sz) {
		// Only the diagonal entries m[0], m[5] and m[10] are multiplied; off-diagonal and
		// translation entries keep their values.
		m[0] *=sx; m[5]*=sy; m[10]*=sz;
    }

	final boolean ze(double value)
	{
		// Values within 1e-10 of zero count as zero, and eq compares with the same tolerance.
		if ((-1.0e-10<value) && (value<1.0e-10)) return true;
		return false;
	}
	
	final boolean eq(double v1,double v2) {return ze(v1-v2);}

	public final boolean isTransform2D()
	{
		// Planar when z neither feeds nor receives x and y (m[2], m[6], m[8] and m[9] are zero),
		// m[10] and m[15] are 1 and m[11] is zero; m[3], m[7] and m[12] to m[14] are not checked.
		if (ze(m[2]) && ze(m[6]) && ze(m[8]) &&
			ze(m[9]) && eq(m[10],1.0) && ze(m[11]) && eq(m[15],1.0) 
			 ){
				return true;
	   }else return false;
	}
    
    // for testing
    public static void main(String[] args)
    {
		CTransform t = new CTransform();
		System.out.println("unit = " + t);
		AffineTransform at = new AffineTransform();
		at.scale(2.0, 2.0);
		t.load(at);
		System.out.println("scaled 2 = " + t);
		// rotate concatenates onto the existing scale, so the last print shows the scale and the
		// rotation combined.
		at.rotate(0.1);
		t.load(at);
		System.out.println("scaled 2 and rotated = " + t);

    }//end of main
    
	
}
