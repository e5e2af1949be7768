package com.ge.med.terra.jami.j3d;

import java.util.Arrays;

/**
 * A class that contains the intersection methods which are used to compute
 * the entry and exit points of the ray into the vol10 cube.
 * 
 */
public class RayVolume {
    /** threshold below which a direction component is treated as zero */
    private static final double EPSILON = 9.999999747378752e-05;

    /** table to compute the other dimensions from the main one */
    private static final int[][] OTHERDIM = { { 1, 2 }, { 0, 2 }, { 0, 1 } };

    /** the min bound of the vol10 cube */
    private int[] minB = new int[3];

    /** the max bound of the vol10 cube */
    private int[] maxB = new int[3];

    /**
     * Construct a RayVolum (cube) with the given bounds
     * 
     * @param width
     *            the vol10's width
     * @param height
     *            the vol10's height
     * @param depth
     *            the vol10's depth
     */
    public RayVolume(int width, int height, int depth) {
        // The box always starts at the origin, so it spans [0,width] x [0,height] x [0,depth] in
        // integer units.
        minB[0] = minB[1] = minB[2] = 0;
        maxB[0] = width;
        maxB[1] = height;
        maxB[2] = depth;
    }

    /**
     * Computes farpt = ro + scale * v1.
     * 
     * @param ro
     *            the start point
     * @param scale
     *            the scale factor applied to v1
     * @param v1
     *            the vector to scale and add
     * @param farpt
     *            receives the result
     */
    private void scaleAdd(double[] ro, double scale, double[] v1, double[] farpt) {
        farpt[0] = ro[0] + scale * v1[0];
        farpt[1] = ro[1] + scale * v1[1];
        farpt[2] = ro[2] + scale * v1[2];
    }

    public boolean intersect(double[] ro, double[] veccross2, double[] veccross1, double[] newRayDir,
            int jmin, int kmin, int jmax, int kmax, int jinc, int kinc, int mainDimSiz, int dim) {
        double[] varpg_v3 = new double[3];
        double[] newRayOrg = new double[3];
        double[] invDir = new double[3];
        double[] tHits = new double[2];
        // Components within EPSILON of zero get an inverse of 0, and ray_intersect then skips that
        // axis's pair of planes.
        invDir[0] = Math.abs(newRayDir[0]) > EPSILON ? 1 / newRayDir[0] : 0;
        invDir[1] = Math.abs(newRayDir[1]) > EPSILON ? 1 / newRayDir[1] : 0;
        invDir[2] = Math.abs(newRayDir[2]) > EPSILON ? 1 / newRayDir[2] : 0;

        int j, k;
        for (k = kmin; k < kmax; k += kinc) {
            // Offsets are centred on the grid, e.g. dim = 4 gives k - 2, so k = 0..3 maps to -2..1
            // along veccross1.
            scaleAdd(ro, (k - 0.5 * dim), veccross1, varpg_v3);
            for (j = jmin; j < jmax; j += jinc) {
                scaleAdd(varpg_v3, (j - 0.5 * mainDimSiz), veccross2, newRayOrg);
                this.ray_intersect(newRayOrg, newRayDir, invDir, tHits);
            }
        }
        // Always returns true, whatever ray_intersect reports.
        return true;
    }

    /**
     * ray Intersect
     * 
     * @param ro
     *            the ray origin
     * @param rd
     *            the ray direction
     * @param id
     *            the inverse ray direction
     * @param tHits
     *            receives the t values of the intersections
     * @return the number of intersections found.
     */
    public int ray_intersect(double[] ro, double[] rd, double[] id, double[] tHits) {
        boolean[] hit = { false, false, false };
        double[][] Tminmax = { new double[] { 0, 0, 0 }, new double[] { 0, 0, 0 } };

        // Only axes whose inverse direction is non-zero contribute face planes; zeroed components
        // are never tested.
        for (int w = 0; w < 3; w++) {
            if (id[w] != 0.0) {
                Tminmax[0][w] = (minB[w] - ro[w]) * id[w];
                Tminmax[1][w] = (maxB[w] - ro[w]) * id[w];
                hit[w] = true;
            }
        }
        // Slots left unfilled keep this large value; only the first i entries are valid.
        tHits[1] = tHits[0] = 9.999999E06;
        int i = 0;
        for (int w = 0; w < 3 && i < 2; w++) {
            if (hit[w]) {
                for (int kw = 0; kw < 2; kw++) {
                    int z = 0;
                    int y = 0;
                    double tval = Tminmax[kw][w];
                    z = OTHERDIM[w][0];
                    y = OTHERDIM[w][1];
                    double pz = ro[z] + rd[z] * tval;
                    double py = ro[y] + rd[y] * tval;
                    // The bounds are inclusive, so a hit on an edge or corner passes for more than
                    // one face and can fill both slots with the same t.
                    if (pz >= minB[z] && pz <= maxB[z] && py >= minB[y] && py <= maxB[y]) {
                        tHits[i++] = tval;
                        // At most two hits are kept, and the outer loop stops once both are found.
                        if (i == 2) {
                            // be sure the t values are in increasing order
                            if (tHits[0] > tHits[1]) {
                                double temp = tHits[0];
                                tHits[0] = tHits[1];
                                tHits[1] = temp;
                            }
                            break;
                        }

                    }
                }
            }
        }
        return i;
    }

    public int ray_intersect(float[] ro, float[] rd, float[] id, ThreadData td, float[] tHits) {
        // These flags are only ever set here, so td.reset() must be called before each ray; a flag
        // left from an earlier ray would make this axis read stale Tminmax values.
        boolean[] hit = td.hit;
        float[][] Tminmax = td.Tminmax;

        for (int w = 0; w < 3; w++) {
            if (id[w] != 0.0F) {
                Tminmax[0][w] = (minB[w] - ro[w]) * id[w];
                Tminmax[1][w] = (maxB[w] - ro[w]) * id[w];
                hit[w] = true;
            }
        }
        tHits[1] = tHits[0] = 9.999999E06F;
        int i = 0;
        for (int w = 0; w < 3 && i < 2; w++) {
            if (hit[w]) {
                for (int kw = 0; kw < 2; kw++) {
                    int z = 0;
                    int y = 0;
                    float tval = Tminmax[kw][w];
                    z = OTHERDIM[w][0];
                    y = OTHERDIM[w][1];
                    float pz = ro[z] + rd[z] * tval;
                    float py = ro[y] + rd[y] * tval;
                    if (pz >= minB[z] && pz <= maxB[z] && py >= minB[y] && py <= maxB[y]) {
                        tHits[i++] = tval;
                        if (i == 2) {
                            // be sure the t values are in increasing order
                            if (tHits[0] > tHits[1]) {
                                float temp = tHits[0];
                                tHits[0] = tHits[1];
                                tHits[1] = temp;
                            }
                            break;
                        }

                    }
                }
            }
        }
        return i;
    }

    /**
     * A class to hold thread specific data, not required for single threaded applications
     * 
     */
    public static class ThreadData {
        // the forward side facing intersection boolean flags for all three axes
        public boolean[] hit = { false, false, false };

        // the max and min t values
        public float[][] Tminmax = new float[2][3];

        /**
         * Only the flags are cleared; Tminmax is read only for axes whose flag is set.
         */
        public final void reset() {
            Arrays.fill(hit, false);
        }
    }
}
