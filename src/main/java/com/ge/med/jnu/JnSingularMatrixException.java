/*
 * Unchecked exception signalling a singular matrix, with a fixed default message or one from the
 * caller.
 */
package com.ge.med.jnu;

public class JnSingularMatrixException extends RuntimeException {
  
  public JnSingularMatrixException() {
    super("Singular Matrix Exception.");
  }

  public JnSingularMatrixException(String message) {
    super(message);
  }

}
