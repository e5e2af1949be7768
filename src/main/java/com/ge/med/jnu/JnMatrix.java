/*
 * Holds a dense matrix of doubles in one row-major array and does fills, scaling, identity tests
 * and vector transforms directly on that array. Products, inverse, determinant, trace, linear
 * solves and eigen decomposition are handed to Jama: getJamaMatrix copies the array into a Jama
 * Matrix, and setJamaMatrix copies the answer back. setJamaMatrix fills exactly the destination's
 * own rows×cols, so a destination must already have the shape of the result. JnVector values cross
 * over as single-column Jama matrices.
 */
package com.ge.med.jnu;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import java.io.PrintStream;
import java.util.Arrays;

public class JnMatrix {

  // elements stored row by row
  public double[] data = null;
  /**
   * After every constructor, rows*cols equals data.length.
   */
  public int rows = 0, cols = 0;
  
  public JnMatrix( int rows, int cols ) {
    initData( rows, cols );
  }
  
  public JnMatrix( int rows, int cols, double value ) {
    this( rows, cols );
    Arrays.fill(data,value);
  }
  
  public JnMatrix (double[] data, int width) {
    // The width argument becomes the row count and data.length/width the column count, e.g. 6
    // values with width 2 give 2 rows of 3. data.length must be a multiple of width, or the copy
    // overruns the allocated array.
    initData( width, data.length / width );
    System.arraycopy(data, 0, this.data, 0, data.length);
  }
  
  public JnMatrix( JnMatrix rt ) {
    initData( rt.rows, rt.cols );
    System.arraycopy( rt.data, 0, data, 0, data.length );
  }
  
  private final void initData( int rows, int cols ) {
    data = new double[rows*cols];
    this.rows = rows;
    this.cols = cols;
  }
  
  public final boolean set( double[] data ) {
    // Only the element count is checked, not the shape; on a mismatch nothing is copied.
    if ( this.data.length != data.length ) return false;
    System.arraycopy( data, 0, this.data, 0, data.length );
    return true;
  }
  
  public final int getNumRow() { return rows; }
  public final int getNumCol() { return cols; }
  public final int getNumElements() { return data.length; }
  
  public final boolean getData( double[] data ) {
    // The target may be longer than this matrix; its extra tail is left untouched.
    if ( getNumElements() > data.length ) return false;
    System.arraycopy( this.data, 0, data, 0, this.data.length );
    return true;
  }  
  
  public final void setIdentity() { setScale(1); }
  
  public final void setScale( double scale ) {
    // Writes scale on the diagonal, at index c*(cols+1); for a 3×3 matrix these are indices 0, 4
    // and 8.
    setZero();
    int cindex;
    for ( int c = 0; c < rows; c++ ) {
      cindex = c * cols + c;
      data[cindex] = scale;
    }
  }
  
  public final void setZero() {
    Arrays.fill( data, 0 );
  }
  
  public final void mul( double scale ) {
    for ( int c = 0; c < data.length; c++ )
      data[c] = scale * data[c];
  }
  
  public final void mul( double scale, JnMatrix m1 ) {
    for ( int c = 0; c < data.length; c++ )
      data[c] = scale * m1.data[c];
  }
  
  public final void mul( JnMatrix m1 ) {
      // The Jama product is written back over this matrix's own rows×cols, so m1 must make the
      // product at least that large; square matrices of equal size meet this.
      setJamaMatrix( this, getJamaMatrix(this).times( getJamaMatrix(m1) ) );
  }
  
  public final void mul( JnMatrix m1, JnMatrix m2 ) {
    setJamaMatrix( this, getJamaMatrix(m1).times( getJamaMatrix(m2) ) );
  }
  
  public final boolean isIdentity() {
    int cindex;
    for ( int r = 0; r < rows; r++ ) {
      cindex = r*cols;
      for ( int c = 0; c < cols; c++ ) {
        double val = data[cindex+c];
        if ( r == c ) {
          // JnUtils.one and JnUtils.zero decide closeness, so an entry need not be exactly 1 or 0.
          if ( !JnUtils.one( val ) ) return false;
        } else if ( !JnUtils.zero( val ) ) return false;
      }
    }
    return true;
  }
  
  final public boolean equals (Object o) {
    if ( null == o ) return false;
    if ( !(o instanceof JnMatrix) ) return false;
    JnMatrix m = (JnMatrix) o;
    // Shape is not compared: a 2×3 and a 3×2 matrix with the same values in order are equal.
    if ( m.data.length != data.length ) return false;
    for ( int index = 0; index < data.length; index++ )
      if ( !JnUtils.zero( Math.abs( data[index] - m.data[index] ) ) ) return false;
    return true;
  }
  
  public final void negate() { mul( -1 ); }
  public final double determinant() { return getJamaMatrix(this).det(); }
  
  public final void invert() {
    setJamaMatrix( this, getJamaMatrix(this).inverse() );
  }
  
  public final void invert( JnMatrix m ) {
    setJamaMatrix( this, getJamaMatrix(m).inverse() );
  }
  
  public final JnMatrix transpose() {
    JnMatrix ret = new JnMatrix(cols,rows);
    
    for ( int r = 0, index = 0; r < rows; r++ ) {
      for ( int c = 0; c < cols; c++, index++ ) {
        // Element (r,c) goes to row c, column r of the cols×rows result; for a 2×3 source, element
        // (0,2) at index 2 lands at index 0+2*2=4, which is row 2, column 0 of the 3×2 result.
        ret.data[r+c*rows] = data[index];
      }
    }
    
    return ret;
  }
  
  public final boolean LUDSolve( JnVector b, JnVector x ) {
    
    Matrix Jm = getJamaMatrix(this);
    Matrix Jb = getJamaMatrix(b);
    
    Jm.lu();
    // Jama's solve picks LU for a square matrix and QR otherwise; the true result means solve
    // returned, and the answer is copied into x.
    setJamaMatrix( x, Jm.solve(Jb) );
    
    return true;
  }
  
  private static final Matrix getJamaMatrix( JnMatrix m ) {
    Matrix ret = new Matrix( m.rows, m.cols );
    for ( int r = 0; r < m.rows; r++ ) {
      int rindex = r * m.cols;
      for ( int c = 0; c < m.cols; c++ )
        ret.set( r, c, m.data[rindex+c] );
    }
    return ret;
  }
  
  public final boolean transform( JnVector v, JnVector dst ) {
    // When either length does not match, the method returns false and dst is not written.
    if ( v.data.length != cols ) return false;
    if ( dst.data.length != rows ) return false;
    
    for (int r = 0; r < rows; r++) {
      int rindex = r * cols;
      // Each row zeroes dst before it reads all of v, so dst must be a different vector from v.
      dst.data[r] = 0;
      for (int c = 0; c < cols; c++)
        dst.data[r] += v.data[c] * data[rindex + c];
    }
    return true;
  }
  
  final public double trace() { return getJamaMatrix(this).trace(); }
  final public JnEigenvalueDecomposition getEigenValueDecomposition() {
    Matrix temp = getJamaMatrix(this);
    return new EValueDecomposition(temp.eig());
  }
  
  private static final Matrix getJamaMatrix( JnVector v ) {
    // Jama packs the values by column into getSize() rows, which gives a single column.
    return new Matrix( v.data, v.getSize() );
  }
  
  private static void setJamaMatrix( JnMatrix m, Matrix Jm ) {
    double[][] array = Jm.getArray();
    for ( int r = 0; r < m.rows; r++ ) {
      int cindex = r * m.cols;
      for ( int c = 0; c < m.cols; c++ )
        m.data[cindex+c] = array[r][c];
    }
  }
  
  private static void setJamaMatrix( JnVector d, Matrix Jm ) {
    double[][] array = Jm.getArray();
    // Copies the first column of the Jama result, one entry per row.
    for ( int t = 0; t < array.length; t++ )
      d.data[t] = array[t][0];
  }
  
  public final void print() { print(System.out); }
  public final void print(PrintStream out) {
    for ( int row = 0, index = 0; row < rows; row++ ) {
      for ( int col = 0; col < cols; col++, index++ ) {
        String s = JnUtils.format(data[index]);
        out.print( s + " " );
      }
      out.println();
    }
  }

  public int hashCode() {
    // Equal matrices always have equal element counts, so this agrees with equals.
    return data.length;
  }
  
  private static class EValueDecomposition implements JnEigenvalueDecomposition {
    private EigenvalueDecomposition evd = null;
    private JnMatrix evector = null;
  
    public EValueDecomposition(EigenvalueDecomposition evd) { this.evd = evd; }
    public double[] getImagEigenValues() { return evd.getImagEigenvalues(); }
    public double[] getRealEigenValues() { return evd.getRealEigenvalues(); }
    public JnMatrix getEigenVectors() {
      // The eigenvector matrix is built on the first call and cached; later calls return the same
      // instance, so changes made by a caller are seen by every later caller.
      if ( evector == null ) {
        Matrix eV = evd.getV();
        evector = new JnMatrix(eV.getRowDimension(),eV.getColumnDimension());
        JnMatrix.setJamaMatrix(evector, eV);
      }
      return evector;
    }
  }
}
