package com.ge.med.idc;

/**
 * Containers that lay their viewports out in rows and columns.
 */
public interface RowColCapable extends Capable {

    public void setRowCol(int rows, int cols);

    public void setRows(int rows);

    public int getRows();

    public void setCols(int cols);

    public int getCols();
}
