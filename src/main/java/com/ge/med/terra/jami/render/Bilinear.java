package com.ge.med.terra.jami.render;

import java.awt.geom.Point2D;

/**
 * This is an implementation of the stand-alone bilinear
 * interpolation functions.
 */
public class Bilinear
{
    /* Bit shift is the number bits in the fractional part. */
    private static final int SHIFT      = 16;
    /* Scale is 1 in the fixed point representation. */
    private static final int SCALE      = (1 << SHIFT);
    /* Mask isolates the fractional part when doing subsampling. */
    private static final int MASK       = (SCALE - 1);
    
    /**
    * Renders a short image into a short output buffer using bilinear
    * interpolation, then fills the border of the rendered area.
    * <P>
    * The forward affine transform is  f(x) = Mx + b and the inverse
    * affine transform is f^-1(x) = M^-1x + b^-1
    *
    * @param im_inv  The inverse affine transform.
    * @param im_fwd  The forward affine transform.
    * @param areImage the source image data.
    * @param imageOffset the offset of the first source pixel in areImage.
    * @param inputWidth the width of the image.
    * @param inputHeight the height of the image.
    * @param areAlphas the output buffer the render is written into.
    * @param outputWidth the width of the output buffer.
    * @param outputHeight the height of the output buffer.
    * @param outputX the x component of the render.
    * @param outputY the y component of the render.
    * @param w the width of the requested render.
    * @param h the height of the requested render.
    * @param xzoom the X zoom to be applied, positive values only.
    * @param yzoom the Y zoom to be applied, positive values only.
    */
    public final void
        shortToshort(final double[] im_inv, final double[] im_fwd,
                     short[]        areImage,
                     final int      imageOffset,
                     final int      inputWidth,
                     final int      inputHeight,
                     final short[]  areAlphas,
                     final int      outputWidth,
                     final int      outputHeight,
                     final int      outputX,
                     final int      outputY,
                     final int      w,
                     final int      h,
                     final int      xzoom,
                     final int      yzoom)
    {
        int ifx1, ify1, ifx2, ify2;
        int cfx2, cfy2;
        /* Fixed point integer representation of the affine transform. */
        final int ma = (int)(im_fwd[0]*SCALE);
        // The transform is read as fwd[0] and fwd[1] scaling x, fwd[2] and fwd[3] scaling y, and
        // fwd[4] and fwd[5] as the translation. With 16 fractional bits, 0.5 becomes 0x8000 and
        // one source pixel becomes 0x10000.
        final int mb = (int)(im_fwd[1]*SCALE);
        final int mc = (int)(im_fwd[2]*SCALE);
        final int md = (int)(im_fwd[3]*SCALE);
        final int me = (int)(im_fwd[4]*SCALE);
        final int mf = (int)(im_fwd[5]*SCALE);
        /* Transformed x and y components of a unit step in x */
        final double szi = im_fwd[0]*(double)(1) +
                           im_fwd[2]*(double)(0);
        final double szj = im_fwd[1]*(double)(1) +
                           im_fwd[3]*(double)(0);
        /* Fixed point increments per zoomed x step */
        final int mai = (int)(xzoom*szi*SCALE);
        // Together with mai, these increments move the source position by xzoom unit steps,
        // because only every xzoom-th output column is visited. For example, fwd[0] = 0.5 with
        // xzoom 2 gives mai = 0x10000, which is exactly one source column per step.
        final int mbi = (int)(xzoom*szj*SCALE);
        /* Initialize the beginning and end of the drawn area */
        int xBegin = -1,
            xEnd   = -1,
            yBegin = -1,
            yEnd   = -1;
        /* Destination X and Y maximum components */
        final int dmaxx = outputWidth,
                  dmaxy = outputHeight;
        /* Create a place to do transformation computations. */
        final Point2D z = new Point2D.Double();
        /* Compute extremes */
        double extrMinX     = 1.0e20;
        // The sentinels lie far outside any real coordinate, so the first corner always replaces
        // them.
        double extrMaxX     = -1.0e20;
        double extrMinY     = 1.0e20;
        double extrMaxY     = -1.0e20;
        /* Transform the upper left corner */
        z.setLocation(2, 2);
        // The inverse transform maps a source corner into output coordinates, and the four mapped
        // corners bound the output area that the source can cover.
        double p = im_inv[0]*z.getX() + im_inv[2]*z.getY()+im_inv[4];
        double q = im_inv[1]*z.getX() + im_inv[3]*z.getY()+im_inv[5];
        /* Update min and max x and y */
        extrMinX = Math.min(extrMinX, p);
        extrMaxX = Math.max(extrMaxX, p);
        extrMinY = Math.min(extrMinY, q);
        extrMaxY = Math.max(extrMaxY, q);
        /* Transform the corner while subtracting 2
           to adjust for JAI Tile Definitions */
        z.setLocation(2, inputHeight-1-2);
        // Pulling the far corners in stops rendering short of the last source row and column,
        // which the interpolation still reads at mox+1 and in the row below.
        p = im_inv[0]*z.getX() + im_inv[2]*z.getY()+im_inv[4];
        q = im_inv[1]*z.getX() + im_inv[3]*z.getY()+im_inv[5];
        /* Update min and max x and y */
        extrMinX = Math.min(extrMinX, p);
        extrMaxX = Math.max(extrMaxX, p);
        extrMinY = Math.min(extrMinY, q);
        extrMaxY = Math.max(extrMaxY, q);
        /* Transform the corner while subtracting 2
           to adjust for JAI Tile Definitions */
        z.setLocation(inputWidth-1-2, 2);
        p = im_inv[0]*z.getX() + im_inv[2]*z.getY()+im_inv[4];
        q = im_inv[1]*z.getX() + im_inv[3]*z.getY()+im_inv[5];
        /* Update min and max x and y */
        extrMinX = Math.min(extrMinX, p);
        extrMaxX = Math.max(extrMaxX, p);
        extrMinY = Math.min(extrMinY, q);
        extrMaxY = Math.max(extrMaxY, q);
        /* Transform the corner while subtracting 2
           to adjust for JAI Tile Definitions */
        z.setLocation(inputWidth-1-2, inputHeight-1-2);
        p = im_inv[0]*z.getX() + im_inv[2]*z.getY()+im_inv[4];
        q = im_inv[1]*z.getX() + im_inv[3]*z.getY()+im_inv[5];
        /* Update min and max x and y */
        extrMinX = Math.min(extrMinX, p);
        extrMaxX = Math.max(extrMaxX, p);
        extrMinY = Math.min(extrMinY, q);
        extrMaxY = Math.max(extrMaxY, q);
        // The start is rounded up and the end rounded down, so only output pixels inside the
        // mapped area remain. The end is also capped at dmaxx-2 and dmaxy-2.
        xBegin = (int)Math.max(Math.ceil(extrMinX),   0);
        xEnd   = (int)Math.min(Math.floor(extrMaxX),  dmaxx-2);
        yBegin = (int)Math.max(Math.ceil(extrMinY),   0);
        yEnd   = (int)Math.min(Math.floor(extrMaxY),  dmaxy-2);
        /*
        *  inside off screen there is nothing to draw
        *  ...right bottom point is off screen to left
        *  ...right top  point is off screen to left
        */
        if((yEnd < 0) ||
           (xEnd < 0) ||
           (xBegin >= dmaxx) ||
           (yBegin >= dmaxy)) {
            // Nothing is drawn here, and the border fill is skipped as well.
            return;
        }
        /* Initialize start points on the zoom grid */
        int sj = outputY;
        // Start points stay on the grid outputY + k*yzoom and outputX + k*xzoom. For example,
        // outputY 3, yzoom 4 and yBegin 10 give sj 11.
        while(sj < yBegin) {
            sj += yzoom;
        }
        int si = outputX;
        while(si < xBegin) {
            si += xzoom;
        }
        /* Clip the requested region to the output */
        final int yLimit = Math.min(outputY + h, dmaxy);
        final int xLimit = Math.min(outputX + w, dmaxx);
        /* Initialize stop points on the zoom grid */
        int ej = yLimit;
        // Stop points step down from the clipped limit by whole zoom steps until they are at or
        // below the end. The loops run only while below them, so the stop row is not drawn. For
        // example, yLimit 100, yzoom 4 and yEnd 90 give ej 88.
        while(ej > yEnd) {
            ej -= yzoom;
        }
        int ei = xLimit;
        while(ei > xEnd) {
            ei -= xzoom;
        }
        /* Last rendered x and y, used by the border fill */
        int lastX = 0;
        // Both stay 0 when no pixel is rendered.
        int lastY = 0;
        for(int sjc = sj; sjc < ej; sjc += yzoom) {
            final int pointerOffset = sjc * outputWidth;
            // Each row start is recomputed from the transform rather than accumulated, so the
            // truncation in mai and mbi builds up along one row only.
            int fxl = ma * si + mc * sjc + me;
            int fyl = mb * si + md * sjc + mf;
            lastY = sjc;
            for(int i1 = si; i1 < ei; i1 += xzoom) {
                // The right shift floors negative fixed point values, so a position of -0.5 gives
                // index -1.
                final int mox    = fxl >> SHIFT;
                final int moy    = fyl >> SHIFT;
                // This is the source index of the top-left pixel of the 2x2 neighbourhood, and
                // xcofst1 is the same column one row below.
                final int xcofst = imageOffset + moy * inputWidth;
                final int xcofst1 = xcofst+inputWidth;
                // mval is the vertical fraction and nval the horizontal one. Both lie in 0..65535.
                final int mval = fyl & MASK;
                final int nval = fxl & MASK;
                ifx2 = areImage[xcofst+mox];
                ify2 = areImage[xcofst+mox+1];
                cfx2 = areImage[xcofst1+mox];
                cfy2 = areImage[xcofst1+mox+1];
                // Each row is interpolated horizontally, then the two results are blended
                // vertically. For example, 100 and 200 with nval 0x8000 give 100 + ((0x8000*100)
                // >> 16) = 150.
                ifx1 = ifx2+((nval*(ify2-ifx2))>>SHIFT);
                ify1 = cfx2+((nval*(cfy2-cfx2))>>SHIFT);
                // The cast keeps only the low 16 bits of the result.
                areAlphas[pointerOffset+i1] =
                    (short)(ifx1+((mval*(ify1-ifx1))>>SHIFT));
                // Only columns si, si+xzoom and so on are written. The pixels between them are not
                // touched by this loop.
                fxl += mai;
                fyl += mbi;
                lastX = i1;
            }
        }
        /* Fill the border around the rendered area. */
        XpImage2DRenderer.fillBorderLinear(im_fwd, areImage, imageOffset, inputWidth,
                                           inputHeight, areAlphas, outputWidth, outputHeight,
                                           szi, szj, xzoom, yzoom, outputX, outputY,
                                           xLimit, yLimit, si, ei, sj, ej, lastX, lastY);
    }
    
    /**
     * Renders a plane of a short volume, whose rows are a slice apart,
     * into a short output buffer using bilinear interpolation, then fills
     * the border of the rendered area.
     * <P>
     * The forward affine transform is  f(x) = Mx + b and the inverse
     * affine transform is f^-1(x) = M^-1x + b^-1
     *
     * @param inv The inverse affine transform.
     * @param fwd The forward affine transform.
     * @param areImage the source volume data.
     * @param imageOffset the offset of the first source pixel in areImage.
     * @param inputWidth the width of a slice.
     * @param inputHeight the height of a slice.
     * @param depth the number of slices.
     * @param areAlphas the output buffer the render is written into.
     * @param outputWidth the width of the output buffer.
     * @param outputHeight the height of the output buffer.
     * @param outputX the x component of the render.
     * @param outputY the y component of the render.
     * @param w the width of the requested render.
     * @param h the height of the requested render.
     * @param xzoom the X zoom to be applied, positive values only.
     * @param yzoom the Y zoom to be applied, positive values only.
     */
    public final void
        shortToshortXZ(final double[] inv, final double[] fwd,
                       short[]        areImage,
                       final int      imageOffset,
                       final int      inputWidth,
                       final int      inputHeight,
                       final int      depth,
                       final short[]  areAlphas,
                       final int      outputWidth,
                       final int      outputHeight,
                       final int      outputX,
                       final int      outputY,
                       final int      w,
                       final int      h,
                       final int      xzoom,
                       final int      yzoom)
    {
        int ifx1, ify1, ifx2, ify2;
        int cfy2;
        /* Distance between consecutive rows of the plane */
        final int sliceSize = inputWidth * inputHeight;
        /* Fixed point integer representation of the affine transform. */
        /* e.g. 0.5 => 0x8000 */
        final int ma = (int)(fwd[0]*SCALE);
        final int mb = (int)(fwd[1]*SCALE);
        final int mc = (int)(fwd[2]*SCALE);
        final int md = (int)(fwd[3]*SCALE);
        final int me = (int)(fwd[4]*SCALE);
        final int mf = (int)(fwd[5]*SCALE);
        /* Transformed x and y components of a unit step in x */
        final double szi = fwd[0]*(double)(1) +
                           fwd[2]*(double)(0);
        final double szj = fwd[1]*(double)(1) +
                           fwd[3]*(double)(0);
        /* Fixed point increments per zoomed x step */
        final int mai = (int)(xzoom*szi*SCALE);
        final int mbi = (int)(xzoom*szj*SCALE);
        /* Initialize the beginning and end of the drawn area */
        int ybegin = -1,
            iend= -1,
            xbegin=-1,
            yend= -1;
        /* Destination X and Y maximum components */
        final int dmaxx = outputWidth,
                  dmaxy = outputHeight;
        /* Create a place to do transformation computations. */
        final Point2D z=new Point2D.Double();
        /* Compute extremes */
        double extrMinX=1.0e20;
        double extrMinY=1.0e20;
        double extrMaxX=-1.0e20;
        double extrMaxY=-1.0e20;
        /* Transform the corner inset by 2
         *  to adjust for JAI Tile Definitions */
        z.setLocation(2, 2);
        // Here the corners span inputWidth by depth, because the vertical axis of this plane runs
        // through the slices. All four corners are inset by 2.
        double p=inv[0]*z.getX() + inv[2]*z.getY()+inv[4];
        double q=inv[1]*z.getX() + inv[3]*z.getY()+inv[5];
        /* Update min and max x and y */
        extrMinX=Math.min(extrMinX, p);
        extrMinY=Math.min(extrMinY, q);
        extrMaxX=Math.max(extrMaxX, p);
        extrMaxY=Math.max(extrMaxY, q);
        /* Transform the corner inset by 2
         *  to adjust for JAI Tile Definitions */
        z.setLocation(2, depth-1-2);
        p=inv[0]*z.getX() + inv[2]*z.getY()+inv[4];
        q=inv[1]*z.getX() + inv[3]*z.getY()+inv[5];
        /* Update min and max x and y */
        extrMinX=Math.min(extrMinX, p);
        extrMinY=Math.min(extrMinY, q);
        extrMaxX=Math.max(extrMaxX, p);
        extrMaxY=Math.max(extrMaxY, q);
        /* Transform the corner inset by 2
         *  to adjust for JAI Tile Definitions */
        z.setLocation(inputWidth-1-2, 2);
        p=inv[0]*z.getX() + inv[2]*z.getY()+inv[4];
        q=inv[1]*z.getX() + inv[3]*z.getY()+inv[5];
        /* Update min and max x and y */
        extrMinX=Math.min(extrMinX, p);
        extrMinY=Math.min(extrMinY, q);
        extrMaxX=Math.max(extrMaxX, p);
        extrMaxY=Math.max(extrMaxY, q);
        /* Transform the corner inset by 2
         *  to adjust for JAI Tile Definitions */
        z.setLocation(inputWidth-1-2, depth-1-2);
        p=inv[0]*z.getX() + inv[2]*z.getY()+inv[4];
        q=inv[1]*z.getX() + inv[3]*z.getY()+inv[5];
        /* Update min and max x and y */
        extrMinX=Math.min(extrMinX, p);
        extrMinY=Math.min(extrMinY, q);
        extrMaxX=Math.max(extrMaxX, p);
        extrMaxY=Math.max(extrMaxY, q);
        xbegin=(int)Math.max(Math.ceil(extrMinX),   0);
        // As in shortToshort, the end is rounded down and capped two short of the output size.
        iend=(int)Math.min(Math.floor(extrMaxX),  dmaxx-2);
        ybegin=(int)Math.max(Math.ceil(extrMinY),   0);
        yend=(int)Math.min(Math.floor(extrMaxY),  dmaxy-2);
        /*
         *  inside off screen there is nothing to draw
         *  ...right bottom point is off screen to left
         *  ...right top  point is off screen to left
         */
        if(!(yend < 0 || iend < 0 ||
             xbegin >= dmaxx || ybegin >= dmaxy)) {
            /* Initialize start points on the zoom grid */
            int j = outputY;
            // Start points stay on the grid anchored at outputX and outputY, stepping by whole
            // zoom steps.
            while(j < ybegin) {
                j += yzoom;
            }
            int i = outputX;
            while(i < xbegin) {
                i += xzoom;
            }
            /* Clip the requested region to the output */
            final int yLimit = Math.min(outputY + h, dmaxy);
            final int xLimit = Math.min(outputX + w, dmaxx);
            /* Initialize stop points on the zoom grid */
            int end = yLimit;
            // The stop point steps down from the clipped limit until it is at or below yend. Row
            // end itself is never drawn.
            while(end > yend) {
                end -= yzoom;
            }
            int xmax = xLimit;
            while(xmax > iend) {
                xmax -= xzoom;
            }
            /* Last rendered x and y, used by the border fill */
            int lastX = 0;
            int lastY = 0;
            int cfx2;
            for(int tc=j; tc<end; tc += yzoom) {
                final int pointerOffsetY = tc*outputWidth;
                // Each row start is recomputed from the transform, so truncation in mai and mbi
                // accumulates only within a row.
                int fxl = ma*i + mc*tc + me;
                int fyl = mb*i + md*tc + mf;
                lastY = tc;
                for(int ic=i; ic<xmax; ic += xzoom) {
                    final int mox  = fxl>>SHIFT;
                    final int moy  = fyl>>SHIFT;
                    // Consecutive rows of this plane are a whole slice apart, so moy selects the
                    // slice and the row below is sliceSize further on.
                    final int xcofst = imageOffset + moy*sliceSize;
                    final int xcofst1 = xcofst+sliceSize;
                    // Both fractions are 16-bit fixed point values in 0..65535.
                    final int vertFrac=fyl&MASK;
                    final int horzFrac=fxl&MASK;
                    /* create vertical interpolation results */
                    ifx2   = areImage[xcofst+mox];
                    ify2   = areImage[xcofst+mox+1];
                    cfx2   = areImage[xcofst1+mox];
                    cfy2   = areImage[xcofst1+mox+1];
                    ifx1=ifx2+((horzFrac*(ify2-ifx2))>>SHIFT);
                    ify1=cfx2+((horzFrac*(cfy2-cfx2))>>SHIFT);
                    // The vertical blend is truncated to 16 bits by the cast.
                    areAlphas[pointerOffsetY+ic]=(short)(ifx1+((vertFrac*(ify1-ifx1))>>SHIFT));
                    fxl += mai;
                    fyl += mbi;
                    lastX = ic;
                }
            }
            /* Fill the border around the rendered area. */
            Bicubic.fillBorderLinearXZ(fwd, areImage, imageOffset, inputWidth,
                                   inputHeight, depth, areAlphas, outputWidth,
                                   outputHeight, szi, szj, xzoom, yzoom,
                                   outputX, outputY, xLimit,
                                   yLimit, i, xmax, j, end,
                                   lastX, lastY);
        }
    }
}
