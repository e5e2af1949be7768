package com.ge.med.jnu;

/**
 * Eigenvalues and eigenvectors of a square matrix. Eigenvalue k is
 * getRealEigenValues()[k] + i*getImagEigenValues()[k], and column k of getEigenVectors() is its
 * eigenvector.
 */
public interface JnEigenvalueDecomposition {

  public double[] getRealEigenValues();

  public double[] getImagEigenValues();

  public JnMatrix getEigenVectors();
}
