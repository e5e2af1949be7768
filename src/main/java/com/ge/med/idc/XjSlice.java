package com.ge.med.idc;

/**
 * Where an image slice lies in RAS world space: pixel (column c, row r) sits at
 * origin + c*xDirection + r*yDirection; the direction vectors are scaled by the pixel spacing.
 * Each getter fills the given array, or a new one when it is null, and returns it.
 */
public interface XjSlice {

    public int getSliceColumns();

    public int getSliceRows();

    public double[] getRASOfOrigin(double[] origin);

    public double[] getXDirectionRAS(double[] xDirection);

    public double[] getYDirectionRAS(double[] yDirection);

    public double[] getNormalRAS(double[] normal);
}
