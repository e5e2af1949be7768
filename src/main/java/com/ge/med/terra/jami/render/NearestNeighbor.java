package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpGeomUtils;

import java.awt.geom.Point2D;
import java.util.Arrays;

/**
 * Stand-alone Nearest Neighbor functions.
 */
public class NearestNeighbor
{
    /* Bit shift is the number bits in the fractional part. */
    private static final int SHIFT      = 12;
    /* Scale is 1 in the fixed point representation. */
    private static final int SCALE      = (1 << SHIFT);
    /* Mask isolates the fractional part when doing subsampling. */
    private static final int MASK       = (SCALE - 1);
    private static XpGeomUtils gu = new XpGeomUtils();
    /* Point objects for computing extreme values */
    private Point2D upperLeft     = new Point2D.Double();
    /**
     * The corner points belong to the instance, and every call overwrites them.
     */
    private Point2D lowerLeft     = new Point2D.Double();
    private Point2D upperRight    = new Point2D.Double();
    private Point2D lowerRight    = new Point2D.Double();
    /**
     * This is an implementation of the stand-alone nearest neighbor
     * interpolation function. The output is first filled with the fill
     * value, then every output pixel that maps inside the source is set.
     *
     * @param im_inv the inverse mapping.
     * @param im_fwd the forward mapping.
     * @param areImage the source data.
     * @param imageOffset the offset of the first source pixel in areImage.
     * @param inputWidth the width of a row in the source data.
     * @param inputHeight the height of the source data.
     * @param toimage the buffer into which the data is written.
     * @param outputWidth the width of the output.
     * @param outputHeight the height of the output.
     * @param fill the value to fill output image with
     */
    public final void
            doINNShortToShort(final double[] im_inv,
                              final double[] im_fwd,
                              final short[]  areImage,
                              final int imageOffset,
                              final int inputWidth,
                              final int inputHeight,
                              short[]  toimage,
                              final int outputWidth,
                              final int outputHeight,
                              final short fill)
    {
        System.currentTimeMillis();
        /*
         * Fixed point integer representation of the affine transform.
         */
        final int ma = (int)(im_fwd[0]*SCALE);
        // With 12 fractional bits, 1.0 is 4096, so a scale of 0.5 becomes 2048. The entries follow
        // the same order: [0] and [1] scale x, [2] and [3] scale y, [4] and [5] translate.
        final int mb = (int)(im_fwd[1]*SCALE);
        final int mc = (int)(im_fwd[2]*SCALE);
        final int md = (int)(im_fwd[3]*SCALE);
        final int me = (int)(im_fwd[4]*SCALE);
        final int mf = (int)(im_fwd[5]*SCALE);
        /* Source maximum X and Y components */
        final int smmaxx = inputWidth, smmaxy = inputHeight;
        /* Corners of the source, inset by 2 to adjust for JAI Tile Definitions */
        upperLeft.setLocation(2, 2);
        // The far corners sit 2 in from the width and height, not from the last index.
        lowerLeft.setLocation(2, inputHeight-2);
        upperRight.setLocation(inputWidth-2, 2);
        lowerRight.setLocation(inputWidth-2, inputHeight-2);
        /* Compute extremes */
        int extrMinX, extrMaxX, extrMinY, extrMaxY;
        double p, q;
        p=im_inv[0]*upperLeft.getX() +
          im_inv[2]*upperLeft.getY()+im_inv[4];
        q=im_inv[1]*upperLeft.getX() +
          im_inv[3]*upperLeft.getY()+im_inv[5];
        /* Initialize min and max x and y */
        extrMinX = (int)p;
        // The casts truncate toward zero, so a corner at -0.7 counts as 0 rather than -1.
        extrMaxX = (int)p;
        extrMinY = (int)q;
        extrMaxY = (int)q;
        p=im_inv[0]*lowerLeft.getX() +
          im_inv[2]*lowerLeft.getY()+im_inv[4];
        q=im_inv[1]*lowerLeft.getX() +
          im_inv[3]*lowerLeft.getY()+im_inv[5];
        /* Update min and max x and y */
        extrMinX = Math.min(extrMinX, (int)p);
        extrMaxX = Math.max(extrMaxX, (int)p);
        extrMinY = Math.min(extrMinY, (int)q);
        extrMaxY = Math.max(extrMaxY, (int)q);
        p=im_inv[0]*upperRight.getX() +
          im_inv[2]*upperRight.getY()+im_inv[4];
        q=im_inv[1]*upperRight.getX() +
          im_inv[3]*upperRight.getY()+im_inv[5];
        /* Update min and max x and y */
        extrMinX = Math.min(extrMinX, (int)p);
        extrMaxX = Math.max(extrMaxX, (int)p);
        extrMinY = Math.min(extrMinY, (int)q);
        extrMaxY = Math.max(extrMaxY, (int)q);
        p=im_inv[0]*lowerRight.getX() +
          im_inv[2]*lowerRight.getY()+im_inv[4];
        q=im_inv[1]*lowerRight.getX() +
          im_inv[3]*lowerRight.getY()+im_inv[5];
        /* Update min and max x and y */
        extrMinX = Math.min(extrMinX, (int)p);
        extrMaxX = Math.max(extrMaxX, (int)p);
        extrMinY = Math.min(extrMinY, (int)q);
        extrMaxY = Math.max(extrMaxY, (int)q);
        int xbegin, iend, ybegin, yend;
        xbegin = Math.max(extrMinX, 0);
        // The end indices are capped at the last output column and row.
        iend = Math.min(extrMaxX, outputWidth-1);
        ybegin = Math.max(extrMinY, 0);
        yend = Math.min(extrMaxY, outputHeight-1);
        // The fill runs before the visibility test, so the whole buffer holds the fill value even
        // when nothing maps onto it.
        Arrays.fill(toimage, fill);
        /*
         *  inside off screen there is nothing to draw
         *  ...right bottom point is off screen to left
         *  ...right top  point is off screen to left
         */
        if((yend < 0) ||
           (iend  < 0) ||
           (xbegin >= outputWidth) ||
           (ybegin >= outputHeight)) {
            return;
        }
        // Rows from ybegin up to and including yend are visited, and columns likewise up to
        // iend.
        for(int j= ybegin; j<= yend; ++j) {
            final int jcmin= j * outputWidth;
            // Row terms are computed once per row, and each pixel adds ma*i1 and mb*i1 directly,
            // so no rounding accumulates.
            final int fxl = mc * j + me;
            final int fyl = md * j + mf;
            for(int i1 = xbegin; i1 <= iend; ++i1) {
                int fx = ma * i1 + fxl;
                int fy = mb * i1 + fyl;
                // The shift floors, so small negative positions become -1 and fail the bounds test
                // below instead of reading column or row 0.
                final int moxl = (fx )>>SHIFT;
                final int moyl = (fy)>>SHIFT;
                /* Only copy pixels that map inside the source */
                if(moxl >= 0 && moxl < smmaxx && moyl >= 0 && moyl < smmaxy) {
                    // Pixels that fail the test keep the fill value. Source rows are smmaxx apart,
                    // counted from imageOffset.
                    toimage[jcmin+i1]= areImage[imageOffset + moyl*smmaxx + moxl];
                }
            }
        }
    }
}
