package com.ge.med.terra.jami;

/**
 * An index prism maps the positions of an n-dimensional grid onto indices
 * (of scenes). A position is an array with one coordinate per dimension;
 * after loadIdentity the index of a position counts along dimension 0 first.
 */
public class XpIndexPrism implements Cloneable {

    private int[] dims;
    private int[] values;

    /**
     * @param dims the size of each dimension
     */
    public XpIndexPrism(int[] dims) {
        this.dims = dims.clone();
        int n = 1;
        for (int i = 0; i < dims.length; i++) {
            n *= dims[i];
        }
        values = new int[n];
    }

    /**
     * Maps each position to its own flat index.
     */
    public final void loadIdentity() {
        for (int i = 0; i < values.length; i++) {
            values[i] = i;
        }
    }

    /**
     * @return the number of dimensions
     */
    public final int getDimensions() {
        return dims.length;
    }

    public final int getSize(int dim) {
        return dims[dim];
    }

    /**
     * @return the index at the position, or -1 for a position outside the prism
     */
    public final int getIndex(int[] pos) {
        for (int d = 0; d < dims.length; d++) {
            if (pos[d] < 0 || pos[d] >= dims[d]) {
                return -1;
            }
        }
        return values[flat(pos)];
    }

    /**
     * Finds the position that holds the index and writes it into pos.
     * @return false if no position holds it
     */
    public final boolean findIndex(int index, int[] pos) {
        for (int f = 0; f < values.length; f++) {
            if (values[f] == index) {
                for (int d = 0; d < dims.length; d++) {
                    pos[d] = f % dims[d];
                    f /= dims[d];
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A copy with its own dimensions and indices.
     */
    public Object clone() {
        XpIndexPrism p = new XpIndexPrism(dims);
        p.values = values.clone();
        return p;
    }

    private int flat(int[] pos) {
        int f = 0;
        int stride = 1;
        for (int d = 0; d < dims.length; d++) {
            f += pos[d] * stride;
            stride *= dims[d];
        }
        return f;
    }
}
