/*
 * Resamples images under a 2D affine transform with a 4x4 cubic convolution kernel (A = -0.5),
 * working backward: each destination pixel is mapped through the inverse matrix into the source
 * and filtered from its 16 neighbours. Two unsigned 16-bit paths, a single-slice one and one whose
 * rows step through a volume by srcX * srcZ, use 14-bit fixed-point arithmetic driven by the
 * shared weight table ctable, then pass their window and drawn-grid bounds to a border routine.
 * Two 8-bit gray ARGB paths, one in double and one in fixed point, back the nested renderer
 * pipelines. BicubicPipeline keeps an ARGB cache the size of the visible area, refills it through
 * affineMap when the render is marked changed and the hint is bicubic, and draws it, while main
 * times the single-slice path on a loaded image.
 */
package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpImageViewport;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.image.XpBufferedImage;
import com.ge.med.terra.jami.platform.dm.XpDMSessionProvider;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.Arrays;

import javax.swing.JFrame;

/**
 * Instances hold no state of their own; the weight table and the XpGeomUtils helper are static and
 * shared by every instance and pipeline.
 */
public class Bicubic {
	/**
	 * Fixed-point format: coordinates and weights carry 14 fractional bits, so SCALE (16384)
	 * stands for 1.0 and MASK (16383) extracts the fraction; e.g. 5.25 is stored as 86016, whose
	 * >> SHIFT is 5 and whose & MASK is 4096.
	 */
	public static final int SHIFT = 14;
	public static final int SCALE = 1 << SHIFT;
	public static final int MASK = SCALE - 1;
	/**
	 * Kernel parameter of the cubic convolution; the kernel's four weights for any fraction sum to
	 * 1, e.g. 0.5625, 0.5625, -0.0625 and -0.0625 at a fraction of 0.5.
	 */
	private static final double A = -0.5d;
	/**
	 * Coefficients of the inner piece (A + 2)x^3 - (A + 3)x^2 + 1, here 1.5 and 2.5.
	 */
	private static final double A_PLUS2 = (A + 2d);
	private static final double A_PLUS3 = (A + 3d);
	/**
	 * Shared geometry helper; BicubicPipeline calls its calcInverse on every render.
	 */
	private static XpGeomUtils gu = new XpGeomUtils();
	/**
	 * Kernel weights in fixed point for distances 0..2 in steps of 1/16384: entry i holds cubic(i
	 * / 16384) * 16384, truncated toward zero. The 32769 entries let index tlondx + SCALE reach 2
	 * * SCALE when the fraction is 0; ctable[0] is 16384, and ctable[16384] and ctable[32768] are
	 * 0.
	 */
	public static int[] ctable = null;
	static {
		// Filled once when the class loads, before any resampling method can read it.
		ctable = new int[SCALE * 2 + 1];
		buildTable(ctable);
	}

	/**
	 * Evaluates the cubic convolution kernel for a distance x: the inner polynomial on [0, 1), the
	 * outer one A(x^3 - 5x^2 + 8x - 4) on [1, 2), and 0 anywhere else. E.g. cubic(0.5) = 0.1875 -
	 * 0.625 + 1 = 0.5625, and cubic(1.5) = -1.6875 + 5.625 - 6 + 2 = -0.0625.
	 */
	public static double cubic(double x) {
		double x_squared = x * x;
		double x_cubed = x_squared * x;
		double result = 0.0;
		// Negative x and x >= 2 match neither branch and give 0; x = 1 falls into the outer
		// branch, which is 0 there, so the two pieces meet at 0.
		if (x >= 0.0 && x < 1.0) {
			result = A_PLUS2 * x_cubed - A_PLUS3 * x_squared + 1;
		} else if (x >= 1.0 && x < 2.0) {
			result = A * x_cubed - 5 * A * x_squared + 8 * A * x - 4 * A;
		}
		return result;
	}

	/**
	 * Samples cubic at i / SCALE for every entry; the (int) cast truncates toward zero, so entry
	 * 8192 (distance 0.5) gets 9216 and entry 24576 (distance 1.5) gets -1024.
	 */
	private static void buildTable(int table[]) {
		for (int i = 0; i < table.length; i++) {
			table[i] = (int) (cubic((double) i / (double) SCALE) * SCALE);
		}
	}

	/**
	 * Resamples a 16-bit single-slice source into a 16-bit destination with the fixed-point
	 * bicubic filter, only on the sampling grid that starts at (dst_init_x, dst_init_y) and steps
	 * by (xInc, yInc) inside the dst_width by dst_height window. matrix maps source to destination
	 * and inverse maps back, each read so that x' = m[0]*x + m[2]*y + m[4] and y' = m[1]*x +
	 * m[3]*y + m[5]. Source pixels sit at srcOffset + y * srcWidth + x and are read as unsigned.
	 */
	public final void shortToshort(
			double[] matrix,
			double[] inverse,
			short[] src_img,
			int srcOffset,
			int srcWidth,
			int srcHeight,
			short[] dst_img,
			int dstWidth,
			int dstHeight,
			final int dst_init_x, final int dst_init_y,
			final int dst_width, final int dst_height,
            final int xInc, final int yInc) {
		int inverseM00, inverseM01, inverseM10, inverseM11, inverseM02, inverseM12;
		// Inverse coefficients in 14-bit fixed point, truncated toward zero, e.g. a factor of 1/3
		// becomes 5461. Source x is built from inverse[0], inverse[2] and inverse[4] (held in
		// inverseM00, inverseM10, inverseM02), and source y from inverse[1], inverse[3] and
		// inverse[5].
		inverseM00 = (int) (inverse[0] * (double) SCALE);
		inverseM01 = (int) (inverse[1] * (double) SCALE);
		inverseM10 = (int) (inverse[2] * (double) SCALE);
		inverseM11 = (int) (inverse[3] * (double) SCALE);
		inverseM02 = (int) (inverse[4] * (double) SCALE);
		inverseM12 = (int) (inverse[5] * (double) SCALE);

		double dx, dy;
		// Source displacement for one destination pixel step in x: the inverse applied to the
		// vector (1, 0), so only inverse[0] and inverse[1] contribute.
		dx = inverse[0] * 1 + inverse[2]*0;
		dy = inverse[1] * 1 + inverse[3]*0;

		// Fixed-point increments for one grid step of xInc destination pixels; both use xInc
		// because the inner loop moves only along x. E.g. inverse[0] = 0.5 and xInc = 2 give idx =
		// 16384, one whole source pixel per step.
		int idx = (int) (xInc * dx * SCALE);
		int idy = (int) (xInc * dy * SCALE);
		
		double minx = 0;
		double maxx = 0;
		double miny = 0;
		double maxy = 0;
		// Forward-maps four corners of the source inset by 1 on the top and left and by 3 on the
		// bottom and right, so for a point in that inset area the taps tx - 1 .. tx + 2 and ty - 1
		// .. ty + 2 lie in the image; the destination box around the four mapped corners bounds
		// where the bicubic loop runs.
		Point2D src = new Point2D.Double();
		src.setLocation(1, 1);
		double temp_x = matrix[0] * src.getX() + matrix[2] * src.getY() + matrix[4];
		double temp_y = matrix[1] * src.getX() + matrix[3] * src.getY() + matrix[5];
		minx = maxx = temp_x;
		miny = maxy = temp_y;
		src.setLocation(1, srcHeight - 1 -3);
		temp_x = matrix[0] * src.getX() + matrix[2] * src.getY() + matrix[4];
		temp_y = matrix[1] * src.getX() + matrix[3] * src.getY() + matrix[5];

		minx = Math.min(minx, temp_x);
		maxx = Math.max(maxx, temp_x);
		miny = Math.min(miny, temp_y);
		maxy = Math.max(maxy, temp_y);
		src.setLocation(srcWidth - 1 -3, 1);
		temp_x = matrix[0] * src.getX() + matrix[2] * src.getY() + matrix[4];
		temp_y = matrix[1] * src.getX() + matrix[3] * src.getY() + matrix[5];

		minx = Math.min(minx, temp_x);
		maxx = Math.max(maxx, temp_x);
		miny = Math.min(miny, temp_y);
		maxy = Math.max(maxy, temp_y);
		src.setLocation(srcWidth - 1 -3, srcHeight - 1 -3);
		temp_x = matrix[0] * src.getX() + matrix[2] * src.getY() + matrix[4];
		temp_y = matrix[1] * src.getX() + matrix[3] * src.getY() + matrix[5];

		minx = Math.min(minx, temp_x);
		maxx = Math.max(maxx, temp_x);
		miny = Math.min(miny, temp_y);
		maxy = Math.max(maxy, temp_y);
		// END Findind rectangle in destination space
		int start_x = (int) Math.max(Math.ceil(minx), 0);
		// ceil and floor keep whole destination pixels inside the mapped box, clamped to 0 and to
		// dstWidth - 2 or dstHeight - 2; e.g. minx = 3.2 and maxx = 2000.7 with dstWidth 1024 give
		// start_x 4 and end_x 1022.
		int end_x = (int) Math.min(Math.floor(maxx), dstWidth - 2);
		int start_y = (int) Math.max(Math.ceil(miny), 0);
		int end_y = (int) Math.min(Math.floor(maxy), dstHeight - 2);

		// When the box misses the destination, nothing is drawn and the border routine is not
		// called either.
		if (end_y < 0 || end_x < 0 || start_x >= dstWidth || start_y >= dstHeight) {
			return;
		}
		// align the generated area to the sampling grid of the destination
		int first_y;
		// Advances from the window origin by yInc to the first grid row at or past start_y, so
		// drawn rows stay on the caller's sampling grid; e.g. dst_init_y 0, yInc 3 and start_y 7
		// give 9. A dst_init_y already at or past start_y is kept, and a zero or negative yInc
		// would never end here while dst_init_y is below start_y.
		for (first_y = dst_init_y; first_y < start_y; first_y+=yInc) {
		}
		int first_x;
		// Same alignment for columns, stepping by xInc from dst_init_x.
		for (first_x = dst_init_x; first_x < start_x; first_x+=xInc) {
		}

		// Exclusive far edges of the requested window, clipped to the destination size; e.g.
		// dst_init_y 0 and dst_height 1023 with dstHeight 1024 give 1023.
		int _out_min_y = Math.min(dst_init_y + dst_height, dstHeight);
		int _out_min_x = Math.min(dst_init_x + dst_width, dstWidth);
		int _out_max_y;
		// Steps back from the window edge by yInc until at or below end_y; bicubic rows stop
		// before this exclusive limit. With yInc 1 it equals end_y, so row end_y itself is not
		// drawn here; e.g. an edge of 1023 and end_y 900 stop at 900.
		for (_out_max_y = _out_min_y; _out_max_y > end_y; _out_max_y-=yInc) {
		}
		int _out_max_x;
		// Same for columns: bicubic columns end before _out_max_x.
		for (_out_max_x = _out_min_x; _out_max_x > end_x; _out_max_x-=xInc) {
		}

		// Last grid column and row actually drawn, handed to the border routine; they stay 0 when
		// no pixel is drawn. fillBorderLinearXZ starts its bottom and right sweeps one step past
		// such values.
		int last_x=0;
                int last_y=0;
		for (int y = first_y; y < _out_max_y;y+=yInc) {
			int out_y = y * dstWidth;
			// Fixed-point source position of the row's first grid pixel, computed directly once
			// per row; along the row it is advanced by idx and idy, so rounding of the increments
			// builds up only within one row.
			int _simd_byinverseM10_plus_inverseM12 = inverseM01 * first_x + inverseM11 * y + inverseM12;
			int _simd_byinverseM00_plus_inverseM02 = inverseM00 * first_x + inverseM10 * y + inverseM02;
                        last_y = y;
			for (int x = first_x; x < _out_max_x ; x+=xInc) {
				// The arithmetic shift floors, giving the source column and row at or before the
				// point, and the masks below give the 14-bit fractions.
				int tx = _simd_byinverseM00_plus_inverseM02 >> SHIFT;
				int ty = _simd_byinverseM10_plus_inverseM12 >> SHIFT;
				// Start indices of the four source rows ty - 1 .. ty + 2.
				int out_p_base = srcOffset + ty * srcWidth;
				int out_p_base_m1 = out_p_base - srcWidth;
				int out_p_base_p0 = out_p_base;
				int out_p_base_p1 = out_p_base + srcWidth;
				int out_p_base_p2 = out_p_base_p1 + srcWidth;
				int londx = _simd_byinverseM00_plus_inverseM02 & MASK;
				int londy = _simd_byinverseM10_plus_inverseM12 & MASK;
				// Distances to the next column and row in fixed point, 1..16384.
				int tlondy = SCALE - londy;
				int tlondx = SCALE - londx;

				// The 4x4 neighbourhood: pRxC is row ty - 1 + R, column tx - 1 + C. Nothing here
				// checks bounds; the indices rely on the box computed above.
				short p0x0 = src_img[out_p_base_m1 + tx - 1];
				short p0x1 = src_img[out_p_base_m1 + tx];
				short p0x2 = src_img[out_p_base_m1 + tx + 1];
				short p0x3 = src_img[out_p_base_m1 + tx + 2];

				short p1x0 = src_img[out_p_base_p0 + tx - 1];
				short p1x1 = src_img[out_p_base_p0 + tx];
				short p1x2 = src_img[out_p_base_p0 + tx + 1];
				short p1x3 = src_img[out_p_base_p0 + tx + 2];

				short p2x0 = src_img[out_p_base_p1 + tx - 1];
				short p2x1 = src_img[out_p_base_p1 + tx];
				short p2x2 = src_img[out_p_base_p1 + tx + 1];
				short p2x3 = src_img[out_p_base_p1 + tx + 2];

				short p3x0 = src_img[out_p_base_p2 + tx - 1];
				short p3x1 = src_img[out_p_base_p2 + tx];
				short p3x2 = src_img[out_p_base_p2 + tx + 1];
				short p3x3 = src_img[out_p_base_p2 + tx + 2];

				// Horizontal weights by distance: ctx0 for column tx (fraction f), ctx1 for tx - 1
				// (1 + f), ctx2 for tx + 1 (1 - f) and ctx3 for tx + 2 (2 - f). At f = 0.5 (londx
				// 8192) they are 9216, -1024, 9216 and -1024, summing to 16384.
				int ctx0 = ctable[londx];
				int ctx1 = ctable[londx + SCALE];
				int ctx2 = ctable[tlondx];
				int ctx3 = ctable[tlondx + SCALE];
				// Horizontal pass per row: z0 is row ty and z1 row ty-1, and the vertical weights
				// pair with them the same way. The largest positive weight sum is 18432, at a
				// fraction of 0.5, and 65535 * 18432 is about 1.2e9, inside int.
				int z0 = (p1x0 & 0xFFFF) * ctx1 + (p1x1 & 0xFFFF) * ctx0 + (p1x2 & 0xFFFF) * ctx2 + (p1x3 & 0xFFFF) * ctx3;
				int z1 = (p0x0 & 0xFFFF) * ctx1 + (p0x1 & 0xFFFF) * ctx0 + (p0x2 & 0xFFFF) * ctx2 + (p0x3 & 0xFFFF) * ctx3;
				int z2 = (p2x0 & 0xFFFF) * ctx1 + (p2x1 & 0xFFFF) * ctx0 + (p2x2 & 0xFFFF) * ctx2 + (p2x3 & 0xFFFF) * ctx3;
				int z3 = (p3x0 & 0xFFFF) * ctx1 + (p3x1 & 0xFFFF) * ctx0 + (p3x2 & 0xFFFF) * ctx2 + (p3x3 & 0xFFFF) * ctx3;
				// Drops the 14 weight bits so the vertical products stay in int; a flat area of
				// value 1000 gives z0 = 1000 * 16384 and zz1 = 1000. zz reaches at most 73727, and
				// the negative lobes can make it negative.
				int zz1 = z0 >> SHIFT;
				int zz2 = z1 >> SHIFT;
				int zz3 = z2 >> SHIFT;
				int zz4 = z3 >> SHIFT;
				// Vertical pass. The >> 14 removes the weight scale, and the result is clamped to
				// 0..65535 before the cast.
				int r = ((((zz1 * ctable[londy]) + (zz2 * ctable[londy + SCALE]) + (zz3 * ctable[tlondy]) + (zz4 * ctable[tlondy + SCALE])) >> 14));
				short v = (short) (r < 0 ? 0 : (r > 0xFFFF ? 0xFFFF : r));
				// Only the grid point (x, y) is written; destination pixels between grid points
				// are not touched.
				dst_img[out_y + x] = v;
				// Moves to the next grid column's source position.
				_simd_byinverseM00_plus_inverseM02 += idx;
				_simd_byinverseM10_plus_inverseM12 += idy;
                                last_x=x;
			}
		}
		
		// Passes the source step dx, dy, the window edges, the grid limits of the bicubic area and
		// the last drawn pixel, the same set of values fillBorderLinearXZ takes below. This runs
		// even when the loops above drew nothing, with last_x and last_y still 0.
		XpImage2DRenderer.fillBorderLinear(inverse, src_img, srcOffset, srcWidth, srcHeight, 
							   dst_img, dstWidth, dstHeight, dx, dy, xInc, yInc, 
							   dst_init_x, dst_init_y, _out_min_x, _out_min_y, 
							   first_x, _out_max_x, first_y, _out_max_y, last_x, last_y);
	}
    
        /*
        * Simple floating point implementation of the bicubic filter.
        */
        public final void doBicubicARGBToARGB(
            double[] matrix,
            double[] inverse,
            int[] src_img,
            int srcOffset,
            int srcWidth,
            int srcHeight,
            int[] dst_img,
            int dstWidth,
            int dstHeight,
            int background) {
        
            System.currentTimeMillis();
            
            // find the bounding box 
            Point2D src = new Point2D.Double();
            // Box of the four mapped source corners, each coordinate truncated toward zero as it
            // is stored. Unlike shortToshort it uses the full corners (0, 0) to (w - 1, h - 1)
            // with no inset, and the interior test inside the loop decides where taps are read.
            Point2D.Double start = new Point2D.Double(); // start pt bounding box
            Point2D.Double end = new Point2D.Double(); // end pt bounding box 

            src.setLocation(0, 0);
            start.x = end.x = (int) (matrix[0] * src.getX() + matrix[2] * src.getY() + matrix[4]);
            start.y = end.y = (int) (matrix[1] * src.getX() + matrix[3] * src.getY() + matrix[5]);

            src.setLocation(0, srcHeight - 1);
            double x = matrix[0] * src.getX() + matrix[2] * src.getY() + matrix[4];
            double y =  matrix[1] * src.getX() + matrix[3] * src.getY() + matrix[5];

            start.x = Math.min(start.x, (int)x);
            end.x = Math.max(end.x, (int)x);
            start.y = Math.min(start.y, (int)y);
            end.y = Math.max(end.y, (int)y);
            
            src.setLocation(srcWidth - 1, 0);
            x = matrix[0] * src.getX() + matrix[2] * src.getY() + matrix[4];
            y =  matrix[1] * src.getX() + matrix[3] * src.getY() + matrix[5];

            start.x = Math.min(start.x, (int)x);
            end.x = Math.max(end.x, (int)x);
            start.y = Math.min(start.y, (int)y);
            end.y = Math.max(end.y, (int)y);
            
            src.setLocation(srcWidth - 1, srcHeight - 1);
            x = matrix[0] * src.getX() + matrix[2] * src.getY() + matrix[4];
            y = matrix[1] * src.getX() + matrix[3] * src.getY() + matrix[5];
                
            start.x = Math.min(start.x, (int)x);
            end.x = Math.max(end.x, (int)x);
            start.y = Math.min(start.y, (int)y);
            end.y = Math.max(end.y, (int)y);
            
            // Start clamped to 0 and end to dstWidth - 2 or dstHeight - 2; the loops below treat
            // the ends as exclusive, so row endy and column endx are not drawn.
            int startx = (int)Math.max((start.x),0);
            int starty = (int)Math.max((start.y),0);
            int endx = (int)Math.min((end.x), dstWidth-2);
            int endy = (int)Math.min((end.y), dstHeight-2);
            
            // clear the output with the background value
            Arrays.fill(dst_img, background);
            
            // The destination is already all background, so an empty box returns with a cleared
            // image.
            if (endy < 0 || endx < 0 || startx >= dstWidth || starty >= dstHeight) {
                // bounds are not correct
                return;
            }
            
            // step through the dst and apply inverse bicubic sample
            for( int i = starty; i < endy; i++ ) {
                int dstrow = i * dstWidth;
                for (int j = startx; j < endx; j++) {
                    // find the corresponding pixel on the src
                    double srcX = inverse[0] * j + inverse[2] * i + inverse[4];
                    // Source position of destination pixel (j, i) from the full inverse in double
                    // precision, with no incremental stepping.
                    double srcY = inverse[1] * j + inverse[3] * i + inverse[5];
                    
                    // get interger pixel location
                    int sx = (int)srcX;
                    // (int) truncates toward zero rather than down: a point at -0.3 gives 0 with a
                    // fraction of -0.3, but such points fail the interior test below.
                    int sy = (int)srcY;
                    
                    // step through the logical src neighborhood
                    int baseRow = (sy - 1) * srcWidth + srcOffset; 
                    // Row starts for sy - 1 .. sy + 2; they are only indexed after the interior
                    // test passes.
                    int baseRow1 = baseRow + srcWidth; 
                    int baseRow2 = baseRow1 + srcWidth; 
                    int baseRow3 = baseRow2 + srcWidth; 
                    
                    // Fractional offsets of the point inside its source pixel.
                    double xWeight = srcX - sx;
                    double yWeight = srcY - sy;

                    // distances from the sample point to the four neighbours
                    double xw0 = xWeight + 1.0d;
                    // E.g. f = 0.25 gives distances 1.25, 0.25, 0.75 and 1.75 and kernel weights
                    // of about -0.0703, 0.8672, 0.2266 and -0.0234.
                    double xw1 = xWeight;
                    double xw2 = 1.0d - xWeight;
                    double xw3 = xw2 + 1.0d;
                    double yw0 = yWeight + 1.0d;
                    double yw1 = yWeight;
                    double yw2 = 1.0d - yWeight;
                    double yw3 = yw2 + 1.0d;
                   
                   
                    // Samples default to 0, so a point outside the interior filters zeros and is
                    // written as opaque black (0xFF000000), overwriting the background inside the
                    // box.
                    int p00 = 0, p01 = 0, p02 = 0, p03 = 0;
                    int p10 = 0, p11 = 0, p12= 0, p13 = 0;
                    int p20 = 0, p21 = 0, p22 = 0, p23 = 0;
                    int p30 = 0, p31 = 0, p32 = 0, p33 = 0;
                    
                    // The taps sx - 1 .. sx + 2 and sy - 1 .. sy + 2 lie in the source only when 1
                    // <= sx < srcWidth - 2 and 1 <= sy < srcHeight - 2.
                    if(sx >= 1 && sx < srcWidth - 2 && sy >= 1 && sy < srcHeight - 2) {
                        // the point is inside so find the neighbors
                        {
                            // & 0xff keeps the lowest byte of each packed pixel, the blue channel
                            // in ARGB order, so the filter works on one 8-bit gray channel.
                            p00 = src_img[baseRow + sx - 1] & 0xff;
                            p01 = src_img[baseRow + sx] & 0xff;
                            p02 = src_img[baseRow + sx + 1] & 0xff;
                            p03 = src_img[baseRow + sx + 2] & 0xff;
                        }
                        {
                            p10 = src_img[baseRow1 + sx - 1] & 0xff;
                            p11 = src_img[baseRow1 + sx] & 0xff;
                            p12 = src_img[baseRow1 + sx + 1] & 0xff;
                            p13 = src_img[baseRow1 + sx + 2] & 0xff;
                        }
                        {
                            p20 = src_img[baseRow2 + sx - 1] & 0xff;
                            p21 = src_img[baseRow2 + sx] & 0xff;
                            p22 = src_img[baseRow2 + sx + 1] & 0xff;
                            p23 = src_img[baseRow2 + sx + 2] & 0xff;
                        }
                        {
                            p30 = src_img[baseRow3 + sx - 1] & 0xff;
                            p31 = src_img[baseRow3 + sx] & 0xff;
                            p32 = src_img[baseRow3 + sx + 1] & 0xff;
                            p33 = src_img[baseRow3 + sx + 2] & 0xff;
                        }
                    }
                    
                    // interpolate
                    double della0 = cubic(xw0), della1 = cubic(xw1), della2 = cubic(xw2), della3 = cubic(xw3);
                    
                    // Horizontal pass per source row: della1 weights column sx, della0 column sx -
                    // 1, della2 column sx + 1 and della3 column sx + 2, matching the distances
                    // above.
                    double px0 =  della1 * p01 + della0 * p00+ della2 * p02 + della3 * p03;
                    double px1 =  della1 * p11 + della0 * p10+ della2 * p12 + della3 * p13;
                    double px2 =  della1 * p21 + della0 * p20+ della2 * p22 + della3 * p23;
                    double px3 =  della1 * p31 + della0 * p30+ della2 * p32 + della3 * p33;
                                  
                    double delly0 = cubic(yw0), delly1 = cubic(yw1), delly2 = cubic(yw2), delly3 = cubic(yw3);
                    // Vertical pass with the same pairing by row, then clamped to 0..255 because
                    // the negative lobes can push the result out of range; the (int) cast drops
                    // the fraction.
                    double avg = delly1 * px1 + delly0 * px0 + delly2 * px2 + delly3 * px3; 
                    int ia = 0;
                    if(avg < 0) ia = 0;
                    else if(avg > 255) ia = 255;
                    else ia = (int)avg;
                    // The gray value goes into red, green and blue with full alpha; e.g. ia = 128
                    // gives 0xFF808080.
                    dst_img[dstrow + j] = 0xFF000000 | (ia << 16) | (ia << 8) | (ia); 
                    
                }
            }
        }
    
    /*
        * Fixed point implementation of the bicubic filter.
        */
        public final void doIBicubicARGBToARGB(
            double[] matrix,
            double[] inverse,
            int[] src_img,
            int srcOffset,
            int srcWidth,
            int srcHeight,
            int[] dst_img,
            int dstWidth,
            int dstHeight,
            int background) {
        
            System.currentTimeMillis();

            // find the fixed point inverse matrix coefficients
           int inverseM00, inverseM01, inverseM10, inverseM11, inverseM02, inverseM12;
		// Same 14-bit conversion as in shortToshort: source x uses inverse[0], inverse[2] and
		// inverse[4], and source y uses inverse[1], inverse[3] and inverse[5].
		inverseM00 = (int) (inverse[0] * (double) SCALE);
		inverseM01 = (int) (inverse[1] * (double) SCALE);
		inverseM10 = (int) (inverse[2] * (double) SCALE);
		inverseM11 = (int) (inverse[3] * (double) SCALE);
		inverseM02 = (int) (inverse[4] * (double) SCALE);
		inverseM12 = (int) (inverse[5] * (double) SCALE);

            // find the bounding box 
            Point2D src = new Point2D.Double();
            // Same corner box as doBicubicARGBToARGB, but the loops below treat endx and endy as
            // inclusive.
            Point2D.Double start = new Point2D.Double(); // start pt bounding box
            Point2D.Double end = new Point2D.Double(); // end pt bounding box 

            src.setLocation(0, 0);
            start.x = end.x = (int) (matrix[0] * src.getX() + matrix[2] * src.getY() + matrix[4]);
            start.y = end.y = (int) (matrix[1] * src.getX() + matrix[3] * src.getY() + matrix[5]);

            src.setLocation(0, srcHeight - 1);
            double x = matrix[0] * src.getX() + matrix[2] * src.getY() + matrix[4];
            double y =  matrix[1] * src.getX() + matrix[3] * src.getY() + matrix[5];

            start.x = Math.min(start.x, (int)x);
            end.x = Math.max(end.x, (int)x);
            start.y = Math.min(start.y, (int)y);
            end.y = Math.max(end.y, (int)y);
            
            src.setLocation(srcWidth - 1, 0);
            x = matrix[0] * src.getX() + matrix[2] * src.getY() + matrix[4];
            y =  matrix[1] * src.getX() + matrix[3] * src.getY() + matrix[5];

            start.x = Math.min(start.x, (int)x);
            end.x = Math.max(end.x, (int)x);
            start.y = Math.min(start.y, (int)y);
            end.y = Math.max(end.y, (int)y);
            
            src.setLocation(srcWidth - 1, srcHeight - 1);
            x = matrix[0] * src.getX() + matrix[2] * src.getY() + matrix[4];
            y = matrix[1] * src.getX() + matrix[3] * src.getY() + matrix[5];
                
            start.x = Math.min(start.x, (int)x);
            end.x = Math.max(end.x, (int)x);
            start.y = Math.min(start.y, (int)y);
            end.y = Math.max(end.y, (int)y);
            
            int startx = (int)Math.max((start.x),0);
            int starty = (int)Math.max((start.y),0);
            int endx = (int)Math.min((end.x), dstWidth-2);
            int endy = (int)Math.min((end.y), dstHeight-2);

            // A row-major scan finds the first destination pixel whose 4x4 source neighbourhood
            // lies inside the source. The backward scan below finds the last one from the end.
            // Drawing covers the whole bounding box, and each pixel is tested on its own.
            int searchX = 0;
            int searchY;
            boolean foundin = false;
     
            // find the first starting oixel in the dst image
            for(searchY=starty; searchY<=endy; searchY++) {
                
                    for (searchX=startx; searchX<=endx; searchX++) {
                        
                       // compute the inverse values and see if there inside bounds

                       int normx = (inverseM00 * searchX + inverseM10 * searchY + inverseM02) >> SHIFT;
                       int normy = (inverseM01 * searchX + inverseM11 * searchY + inverseM12) >> SHIFT;

                      // Same interior test as in the drawing loop, applied to the floored
                      // fixed-point position.
                      if(normx >= 1 && normy >= 1 && normx < srcWidth-2 && normy < srcHeight-2) {
                            // found the first pixel inside our image
                            foundin = true;
                            break;
                      }
                      
                    }

                    if (foundin) break;
            }
            // When no pixel qualifies, firstInPixelY ends up above endingInPixelY. Every pixel
            // then fails the inset test and the output stays background.
            int firstInPixelX = searchX;
            int firstInPixelY = searchY;

            foundin = false;
            
            // find the endX,endY for the inverse transform
            for(searchY=endy; searchY>=firstInPixelY; searchY--) {
                
                    for (searchX=endx; searchX>=firstInPixelX; searchX--) {
                        
                       // compute the inverse values and see if there inside bounds
                        int normx = (inverseM00 * searchX + inverseM10 * searchY + inverseM02) >> SHIFT;
                        int normy = (inverseM01 * searchX + inverseM11 * searchY + inverseM12) >> SHIFT;

                      if(normx >= 1 && normy >= 1 && normx < srcWidth-2 && normy < srcHeight-2) {
                            // found the last pixel inside our image
                            foundin = true;
                            break;
                      }
                      
                    }

                    if (foundin) break;
            }
            int endingInPixelX = searchX;
            int endingInPixelY = searchY;
            // Cleared after the searches and before the early return, so every exit leaves
            // background wherever no interior pixel is written.
            Arrays.fill(dst_img, background);

            // The firstInPixel and endingInPixel values are used only in this test.
            if (endingInPixelY < 0 || endingInPixelX < 0 
                    || firstInPixelX >= dstWidth || firstInPixelY >= dstHeight) {
                    
                return;
            }
            
            // step through the dst and apply inverse bicubic sample
            for( int i = starty; i <= endy; i++ ) {
                
                int dstrow = i * dstWidth;
                // Row-constant parts of the fixed-point source position, so each pixel costs one
                // multiply per coordinate.
                int aux = inverseM11 * i + inverseM12;
                int aux1 = inverseM10 * i + inverseM02;
                
                for (int j = startx; j <= endx; j++) {

                    // find the corresponding pixel on the src

                    int normx = (inverseM00 * j + aux1);
                    int normy = (inverseM01 * j + aux);
                    
                    // get interger pixel location

                    int sx = normx >> SHIFT;
                    int sy = normy >> SHIFT;
                    
		    // Only interior points are written here; all others keep the background from the fill,
		    // unlike the double version, which writes black for them.
		    if(sx >= 1 && sx < srcWidth - 2 && sy >= 1 && sy < srcHeight - 2) {
                        // step through the logical src neighborhood
                        int baseRow = (sy - 1) * srcWidth + srcOffset; 
                        int baseRow1 = baseRow + srcWidth; 
                        int baseRow2 = baseRow1 + srcWidth; 
                        int baseRow3 = baseRow2 + srcWidth; 

                        // 14-bit fractions. The table indices below are distances in 1/16384
                        // units; a fraction of 4096 (0.25) gives 20480, 4096, 12288 and 28672,
                        // whose entries -1152, 14208, 3712 and -384 sum to 16384.
                        int xWeight = normx & MASK;
                        int yWeight = normy & MASK;

                        // table indices of the distances to the four neighbours
                        int xw0 = xWeight + SCALE;
                        int xw1 = xWeight;
                        int xw2 = SCALE - xWeight;
                        int xw3 = xw2 + SCALE;
                        int yw0 = yWeight + SCALE;
                        int yw1 = yWeight;
                        int yw2 = SCALE - yWeight;
                        int yw3 = yw2 + SCALE;


                        int p00 = 0, p01 = 0, p02 = 0, p03 = 0;
                        int p10 = 0, p11 = 0, p12= 0, p13 = 0;
                        int p20 = 0, p21 = 0, p22 = 0, p23 = 0;
                        int p30 = 0, p31 = 0, p32 = 0, p33 = 0;
                        // the point is inside so find the neighbors
                        {
                            // Same lowest-byte extraction as in the double version.
                            p00 = src_img[baseRow + sx - 1] & 0xff;
                            p01 = src_img[baseRow + sx] & 0xff;
                            p02 = src_img[baseRow + sx + 1] & 0xff;
                            p03 = src_img[baseRow + sx + 2] & 0xff;
                        }
                        {
                            p10 = src_img[baseRow1 + sx - 1] & 0xff;
                            p11 = src_img[baseRow1 + sx] & 0xff;
                            p12 = src_img[baseRow1 + sx + 1] & 0xff;
                            p13 = src_img[baseRow1 + sx + 2] & 0xff;
                        }
                        {
                            p20 = src_img[baseRow2 + sx - 1] & 0xff;
                            p21 = src_img[baseRow2 + sx] & 0xff;
                            p22 = src_img[baseRow2 + sx + 1] & 0xff;
                            p23 = src_img[baseRow2 + sx + 2] & 0xff;
                        }
                        {
                            p30 = src_img[baseRow3 + sx - 1] & 0xff;
                            p31 = src_img[baseRow3 + sx] & 0xff;
                            p32 = src_img[baseRow3 + sx + 1] & 0xff;
                            p33 = src_img[baseRow3 + sx + 2] & 0xff;
                        }

                        // interpolate. bicubic.
                        int della0 = ctable[xw0], della1 = ctable[xw1], della2 = ctable[xw2], della3 = ctable[xw3];

                        // Horizontal sums stay small: at most 255 * 18432 = 4700160.
                        int px0 =  della1 * p01 + della0 * p00+ della2 * p02 + della3 * p03;
                        int px1 =  della1 * p11 + della0 * p10+ della2 * p12 + della3 * p13;
                        int px2 =  della1 * p21 + della0 * p20+ della2 * p22 + della3 * p23;
                        int px3 =  della1 * p31 + della0 * p30+ della2 * p32 + della3 * p33;

                        int delly0 = ctable[yw0], delly1 = ctable[yw1], delly2 = ctable[yw2], delly3 = ctable[yw3];
                        // Each row sum is shifted back by SHIFT before the vertical weights and
                        // once more afterwards, so the result is in 0..255 units before the clamp;
                        // without the first shift, 4700160 * 18432 would overflow int.
                        int avg = (delly1 * (px1 >> SHIFT) + delly0 * (px0 >> SHIFT) + 
                                delly2 * (px2 >> SHIFT) + delly3 * (px3 >> SHIFT)) >> SHIFT; 
                        int ia = 0;
                        if(avg < 0) ia = 0;
                        else if(avg > 255) ia = 255;
                        else ia = avg;
                        // Gray value packed with full alpha, as in the double version.
                        dst_img[dstrow + j] = 0xFF000000 | (ia << 16) | (ia << 8) | (ia); 
                    }
                }
            }
        }
    
    /**
     * Same fixed-point bicubic resampling as shortToshort, but the source rows of the sampled
     * plane are srcX * srcZ samples apart: in-plane column x of row y is read at srcOffset + y *
     * srcX * srcZ + x, and srcOffset shifts every read. The plane is srcX by srcYfull, the
     * destination is dstX by dstY, and the rest of the window goes to fillBorderLinearXZ.
     */
    public final void shortToshortXZ(
         double[] matrix,
         double[] inverse,
         short[] src_img,
         int srcOffset,
         int srcX,
         int srcZ,
         int srcYfull,
         short[] dst_img,
         int dstX,
         int dstY,
         final int dst_init_x, final int dst_init_y,
         final int dst_width, final int dst_height,
         final int xInc, final int yInc) {
        // Array distance between consecutive rows of the sampled plane.
        int xzSize = srcX * srcZ;
        
        int inverseM00, inverseM01, inverseM10, inverseM11, inverseM02, inverseM12;
        inverseM00 = (int) (inverse[0] * (double) SCALE);
        inverseM01 = (int) (inverse[1] * (double) SCALE);
        inverseM10 = (int) (inverse[2] * (double) SCALE);
        inverseM11 = (int) (inverse[3] * (double) SCALE);
        inverseM02 = (int) (inverse[4] * (double) SCALE);
        inverseM12 = (int) (inverse[5] * (double) SCALE);

        // One destination step in x moves the source by the inverse applied to (1, 0).
        double dx = inverse[0]*1 + inverse[2]*0;
        double dy = inverse[1]*1 + inverse[3]*0;

        int idx = (int) (xInc*dx*SCALE);  // increments in the source
        int idy = (int) (xInc*dy*SCALE);

        double minx = 0;
        double maxx = 0;
        double miny = 0;
        double maxy = 0;
        Point2D src = new Point2D.Double();
        // Inset of 2 on all four sides of the srcX by srcYfull plane, so for a point in that area
        // every tap tx - 1 .. tx + 2 and ty - 1 .. ty + 2 falls inside the plane.
        src.setLocation(2,2);
        double temp_x = matrix[0] * src.getX() + matrix[2] * src.getY() + matrix[4];
        double temp_y = matrix[1] * src.getX() + matrix[3] * src.getY() + matrix[5];
        minx = maxx = temp_x;
        miny = maxy = temp_y;
        src.setLocation(2,srcYfull-1-2);
        temp_x = matrix[0] * src.getX() + matrix[2] * src.getY() + matrix[4];
        temp_y = matrix[1] * src.getX() + matrix[3] * src.getY() + matrix[5];

        minx = Math.min(minx, temp_x);
        maxx = Math.max(maxx, temp_x);
        miny = Math.min(miny, temp_y);
        maxy = Math.max(maxy, temp_y);
        src.setLocation(srcX -1 -2,2);
        temp_x = matrix[0] * src.getX() + matrix[2] * src.getY() + matrix[4];
        temp_y = matrix[1] * src.getX() + matrix[3] * src.getY() + matrix[5];

        minx = Math.min(minx, temp_x);
        maxx = Math.max(maxx, temp_x);
        miny = Math.min(miny, temp_y);
        maxy = Math.max(maxy, temp_y);
        src.setLocation(srcX -1 -2,srcYfull -1 -2);
        temp_x = matrix[0] * src.getX() + matrix[2] * src.getY() + matrix[4];
        temp_y = matrix[1] * src.getX() + matrix[3] * src.getY() + matrix[5];

        minx = Math.min(minx, temp_x);
        maxx = Math.max(maxx, temp_x);
        miny = Math.min(miny, temp_y);
        maxy = Math.max(maxy, temp_y);

        // Same whole-pixel clamping as shortToshort, against dstX - 2 and dstY - 2.
        int start_x = (int) Math.max(Math.ceil(minx), 0);
        int end_x = (int) Math.min(Math.floor(maxx), dstX - 2);
        int start_y = (int) Math.max(Math.ceil(miny),0);
        int end_y = (int)Math.min(Math.floor(maxy), dstY - 2);

        // When the box misses the destination, the border sweep is skipped as well.
        if (end_y < 0 || end_x < 0 || start_x >= dstX || start_y >= dstY) {
            return;
        }
        // align the generated area to the sampling grid of the destination
        int first_y;
        // Grid alignment and window edges work as in shortToshort; a zero or negative step would
        // never end here while the origin is below the box.
        for (first_y = dst_init_y; first_y < start_y; first_y+=yInc) {
        }
        int first_x;
        for (first_x = dst_init_x; first_x < start_x; first_x+=xInc) {
        }

        int _out_min_y = Math.min(dst_init_y + dst_height, dstY);
        int _out_min_x = Math.min(dst_init_x + dst_width, dstX);
        int _out_max_y;
        for (_out_max_y = _out_min_y; _out_max_y > end_y; _out_max_y-=yInc){
        }

        int _out_max_x;
        for (_out_max_x = _out_min_x; _out_max_x > end_x; _out_max_x-=xInc) {
        }

        int last_x=0;
        int last_y=0;

        for( int y = first_y; y < _out_max_y; y+=yInc) {

            final int out_y = y * dstX;
            // Fixed-point source position of the row's first grid pixel; normx and normy then
            // advance by idx and idy along the row.
            int normx = inverseM00 * first_x + inverseM10 * y + inverseM02;
            int normy = inverseM01 * first_x + inverseM11 * y + inverseM12;
            last_y = y;

            for( int x = first_x; x < _out_max_x; x+=xInc ) {

                    final int tx = normx >> SHIFT;
                    final int ty = normy >> SHIFT;
                    // Plane rows are xzSize apart, so the four tap rows ty - 1 .. ty + 2 are taken
                    // at that stride.
                    final int out_p_base =  srcOffset+ ty * xzSize;
                    final int out_p_base_m1 = out_p_base - xzSize;
                    final int out_p_base_p0 = out_p_base;
                    final int out_p_base_p1 = out_p_base + xzSize;
                    final int out_p_base_p2 = out_p_base_p1 + xzSize;
                    final int londx = normx & MASK;
                    final int tlondx = SCALE - londx;
                    final int londy = normy & MASK;
                    final int tlondy = SCALE - londy;
                    // Wt Z=0
                    short p0x0 = src_img[ out_p_base_m1 + tx-1 ];
                    short p0x1 = src_img[ out_p_base_m1 + tx];
                    short p0x2 = src_img[ out_p_base_m1 + tx+1];
                    short p0x3 = src_img[ out_p_base_m1 + tx+2];

                    // Wt Z=Zstep
                    short p1x0 = src_img[ out_p_base_p0 + tx-1 ];
                    short p1x1 = src_img[ out_p_base_p0 + tx];
                    short p1x2 = src_img[ out_p_base_p0 + tx+1];
                    short p1x3 = src_img[ out_p_base_p0 + tx+2];

                    // Wt Z=2*Zstep
                    short p2x0 = src_img[ out_p_base_p1 + tx-1 ];
                    short p2x1 = src_img[ out_p_base_p1 + tx];
                    short p2x2 = src_img[ out_p_base_p1 + tx+1];
                    short p2x3 = src_img[ out_p_base_p1 + tx+2];

                    // Wt Z=3*Zstep
                    short p3x0 = src_img[ out_p_base_p2 + tx-1 ];
                    short p3x1 = src_img[ out_p_base_p2 + tx];
                    short p3x2 = src_img[ out_p_base_p2 + tx+1];
                    short p3x3 = src_img[ out_p_base_p2 + tx+2];
                    // Same distance-to-weight pairing as ctx0..ctx3 in shortToshort.
                    int della0 = ctable[londx], della1 = ctable[londx + SCALE], della2 = ctable[tlondx], della3 = ctable[tlondx + SCALE];
                    // z0 is row ty and z1 row ty-1, and the vertical weights pair the same way.
                    // Samples are read as unsigned 16-bit values, as in shortToshort.
                    int z0 = (p1x0 & 0xFFFF) * della1 + (p1x1 & 0xFFFF) * della0 + (p1x2 & 0xFFFF) * della2 + (p1x3 & 0xFFFF) * della3;
                    int z1 = (p0x0 & 0xFFFF) * della1 + (p0x1 & 0xFFFF) * della0 + (p0x2 & 0xFFFF) * della2 + (p0x3 & 0xFFFF) * della3;
                    int z2 = (p2x0 & 0xFFFF) * della1 + (p2x1 & 0xFFFF) * della0 + (p2x2 & 0xFFFF) * della2 + (p2x3 & 0xFFFF) * della3;
                    int z3 = (p3x0 & 0xFFFF) * della1 + (p3x1 & 0xFFFF) * della0 + (p3x2 & 0xFFFF) * della2 + (p3x3 & 0xFFFF) * della3;
                    int zz1 = z0 >> SHIFT;
                    int zz2 = z1 >> SHIFT;
                    int zz3 = z2 >> SHIFT;
                    int zz4 = z3 >> SHIFT;
                    // Clamped to 0..65535 before the cast, as in shortToshort.
                    int r = (( zz1 * ctable[londy] + zz2 * ctable[londy + SCALE] + zz3 * ctable[tlondy] + zz4 * ctable[tlondy + SCALE]) >> 14);
                    short v = (short) (r < 0 ? 0 : (r > 0xFFFF ? 0xFFFF : r));
                    // Only grid points get written; fillBorderLinearXZ fills the window around
                    // them.
                    dst_img[out_y + x] = v;
                    normx += idx;
                    normy += idy;
                    last_x=x;
            }
        }

        // Runs after the bicubic loops; last_x and last_y make the bottom and right sweeps start
        // one grid step past the last drawn pixel.
        fillBorderLinearXZ(inverse, src_img, srcOffset, srcX, srcZ, srcYfull, dst_img, dstX, dstY,
                           dx, dy, xInc, yInc, dst_init_x, dst_init_y, _out_min_x, _out_min_y,
                           first_x, _out_max_x, first_y, _out_max_y, last_x, last_y );
    }

    /**
     * Fills the sampling grid around the bicubic area with bilinear samples in double precision,
     * in four sweeps: rows above yGenMin and rows after yStop across the window width up to
     * xEdgeMin, then, only on rows yGenMin..yGenMax, the columns before xGenMin and those after
     * xStop. Each point is mapped through the inverse, and points whose source falls off the srcX
     * by srcFullY plane are skipped, leaving dst as it was.
     */
    public static void fillBorderLinearXZ(
        double[] inverse, short[] src, int sOffset, int srcX, int srcZ, int srcFullY,
        short[] dst, int dstX, int dstY,
        double dx, double dy, int xInc, int yInc,
        int dst_init_x, int dst_init_y,
        int xEdgeMin, int yEdgeMin,
        int xGenMin, int xGenMax,
        int yGenMin, int yGenMax,
        int xStop, int yStop ) {

        // Stride between plane rows, as in shortToshortXZ.
        int srcXstep = srcX*srcZ;
        double inverseM00,inverseM01,inverseM10,inverseM11,inverseM02,inverseM12;
        inverseM00 = inverse[0];
        inverseM01 = inverse[1];
        inverseM10 = inverse[2];
        inverseM11 = inverse[3];
        inverseM02 = inverse[4];
        inverseM12 = inverse[5];

        // Source step for one grid step in x.
        final double xdx = dx*xInc;
        final double xdy = dy*xInc;

        // Allocated once and reused for every pixel; indexed [row offset][column offset].
        final double[][] weights = new double[2][2];

        //
        // Sweep the top border
        //
        for( int y = yGenMin - yInc; y >= dst_init_y; y-=yInc ) {

                // Walks upward from the row one step above the first bicubic row back to
                // dst_init_y, so these rows stay on the same yInc grid.
                int out_y = y * dstX;
                // Row start at dst_init_x, then advanced by xdx and xdy per grid column.
                double idx = inverseM00 * dst_init_x + inverseM10 * y + inverseM02;
                double idy = inverseM01 * dst_init_x + inverseM11 * y + inverseM12;
                for( int x = dst_init_x; x < xEdgeMin; x+=xInc ) {

                        double px = idx;
                        double py = idy;
                        idx += xdx;
                        idy += xdy;

                        // Points whose source lies outside [0, srcX) x [0, srcFullY) are skipped
                        // and their pixel is left unchanged.
                        if( !(px >= 0.0 && px < srcX && py >= 0.0 && py < srcFullY) ) continue;

                        double sX = Math.abs(px);
                        double sY = Math.abs(py);

                        // (int) on a non-negative value floors it, giving the base pixel; the
                        // remainders are the bilinear fractions.
                        int sx = (int)sX;   // base pixel location
                        int sy = (int)sY;

                        double xWeight = (sX - sx);   // get delta components
                        double yWeight = (sY - sy);

                        double f00 = 1.0 - xWeight - yWeight + xWeight * yWeight;  // === (1-dx)(1-dy)
                        double f10 = xWeight - (xWeight * yWeight);  // === (dx)(1-dy)
                        double f01 = yWeight - (xWeight * yWeight);  // === (1-dx)(dy)
                        double f11 = xWeight * yWeight;  // === (dx)(dy)

                        // weights[yi][xi]: the first index is the row offset and the second the
                        // column offset, matching the tap loops below.
                        weights[0][0] = f00;
                        weights[0][1] = f10;
                        weights[1][0] = f01;
                        weights[1][1] = f11;

                        double val = 0;

                        // Neighbours outside the plane are left out of the sum.
                        for (int yi = 0; yi < 2; yi++) {

                                final int yc = sy + yi;
                                if (yc < 0 || yc >= srcFullY) continue;
                                final int row = sOffset + yc * srcXstep;

                                for (int xi = 0; xi < 2; xi++) {

                                        final int xc = sx + xi;
                                        if (xc < 0 || xc >= srcX) continue;
                                        val += src[row + xc]* weights[yi][xi];
                                }
                        }
                        // (short) truncates the double toward zero.
                        final short v = (short)val;
                        dst[out_y + x] = v;
                }
        }

        //
        // Sweep the bottom border
        //
        for( int y = yStop + yInc; y < yEdgeMin; y+=yInc ) {

                // Walks down from the row after the last drawn one (yStop + yInc) to the window's
                // far edge yEdgeMin.
                final int out_y = y * dstX;
                double idx = inverseM00 * dst_init_x + inverseM10 * y + inverseM02;
                double idy = inverseM01 * dst_init_x + inverseM11 * y + inverseM12;
                for( int x = dst_init_x; x < xEdgeMin; x+=xInc ) {

                        final double px = idx;
                        final double py = idy;
                        idx += xdx;
                        idy += xdy;

                        if( !(px > -1.0 && px < srcX && py > -1.0 && py < srcFullY) ) continue;

                        final double sX = Math.abs(px);
                        final double sY = Math.abs(py);

                        int sx = (int)sX;   // base pixel location
                        int sy = (int)sY;

                        double xWeight = (sX - sx);   // get delta components
                        double yWeight = (sY - sy);

                        double f00 = 1.0 - xWeight - yWeight + xWeight * yWeight;  // === (1-dx)(1-dy)
                        double f10 = xWeight - (xWeight * yWeight);  // === (dx)(1-dy)
                        double f01 = yWeight - (xWeight * yWeight);  // === (1-dx)(dy)
                        double f11 = xWeight * yWeight;  // === (dx)(dy)

                        weights[0][0] = f00;
                        weights[0][1] = f10;
                        weights[1][0] = f01;
                        weights[1][1] = f11;

                        double val = 0;

                        for (int yi = 0; yi < 2; yi++) {

                                int yc = sy + yi;
                                if (yc < 0 || yc >= srcFullY) continue;
                                int row = sOffset + yc * srcXstep;

                                for (int xi = 0; xi < 2; xi++) {

                                        int xc = sx + xi;
                                        if (xc < 0 || xc >= srcX) continue;
                                        val += src[row + xc]* weights[yi][xi];
                                }
                        }
                        final short v = (short)val;
                        dst[out_y + x] = v;
                }
        }

        //
        // Sweep the left border.
        //
        for( int y = yGenMin; y < yGenMax; y+=yInc ) {

                final int out_y = y * dstX;
                // Only the bicubic rows; walks left from one grid step before xGenMin down to
                // dst_init_x, so the source position is stepped backward by xdx and xdy.
                final int xStart = xGenMin - xInc;
                double idx = inverseM00 * xStart + inverseM10 * y + inverseM02;
                double idy = inverseM01 * xStart + inverseM11 * y + inverseM12;
                for( int x = xStart; x >= dst_init_x; x-=xInc ) {

                        final double px = idx;
                        final double py = idy;
                        idx -= xdx;
                        idy -= xdy;

                        if( !(px >= 0.0 && px < srcX && py >= 0.0 && py < srcFullY) ) continue;

                        final double sX = Math.abs(px);
                        final double sY = Math.abs(py);

                        int sx = (int)sX;   // base pixel location
                        int sy = (int)sY;

                        double xWeight = (sX - sx);   // get delta components
                        double yWeight = (sY - sy);

                        double f00 = 1.0 - xWeight - yWeight + xWeight * yWeight;  // === (1-dx)(1-dy)
                        double f10 = xWeight - (xWeight * yWeight);  // === (dx)(1-dy)
                        double f01 = yWeight - (xWeight * yWeight);  // === (1-dx)(dy)
                        double f11 = xWeight * yWeight;  // === (dx)(dy)

                        weights[0][0] = f00;
                        weights[0][1] = f10;
                        weights[1][0] = f01;
                        weights[1][1] = f11;

                        double val = 0;

                        for (int yi = 0; yi < 2; yi++) {

                                int yc = sy + yi;
                                if (yc < 0 || yc >= srcFullY) continue;
                                int row = sOffset + yc * srcXstep;

                                for (int xi = 0; xi < 2; xi++) {

                                        int xc = sx + xi;
                                        if (xc < 0 || xc >= srcX) continue;
                                        val += src[row + xc]* weights[yi][xi];
                                }
                        }
                        final short v = (short)val;
                        dst[out_y + x] = v;
                }
        }

        //
        // Sweep the right border.
        //
        for( int y = yGenMin; y < yGenMax; y+=yInc ) {

                final int out_y = y * dstX;
                // Starts one grid step after the last drawn column and runs to the window edge
                // xEdgeMin.
                final int xStart = xStop + xInc;
                double px = inverseM00 * xStart + inverseM10 * y + inverseM02;
                double py = inverseM01 * xStart + inverseM11 * y + inverseM12;
                for( int x = xStart; x < xEdgeMin; x+=xInc ) {

                        // Math.floor gives -1 for a point in (-1, 0), so the test below rejects
                        // it.
                        int sx = (int)Math.floor(px);   // base pixel location
                        int sy = (int)Math.floor(py);

                        double xWeight = (px - sx);   // get delta components
                        double yWeight = (py - sy);

                        double f00 = 1.0 - xWeight - yWeight + xWeight * yWeight;  // === (1-dx)(1-dy)
                        double f10 = xWeight - (xWeight * yWeight);  // === (dx)(1-dy)
                        double f01 = yWeight - (xWeight * yWeight);  // === (1-dx)(dy)
                        double f11 = xWeight * yWeight;  // === (dx)(dy)

                        weights[0][0] = f00;
                        weights[0][1] = f10;
                        weights[1][0] = f01;
                        weights[1][1] = f11;

                        // Only base pixels inside the plane are sampled; the position is still
                        // advanced for skipped pixels.
                        if (sx >= 0 && sx < srcX && sy >= 0 && sy < srcFullY) {
                                double val = 0;

                                for (int yi = 0; yi < 2; yi++) {

                                        int yc = sy + yi;
                                        if (yc < 0 || yc >= srcFullY) continue;
                                        int row = sOffset + yc * srcXstep;

                                        for (int xi = 0; xi < 2; xi++) {

                                                int xc = sx + xi;
                                                if (xc < 0 || xc >= srcX) continue;
                                                val += src[row + xc]* weights[yi][xi];
                                        }
                                }
                                final short v = (short)val;
                                dst[out_y + x] = v;
                        }

                        px += xdx;
                        py += xdy;
                }
        }
    }

        /**
         * Renderer whose pipeline class is LuminanceIBicubic; the bicubic hint set here is what
         * lets BicubicPipeline.renderImage take its resampling path.
         */
        public static class IRenderer extends XpJImage2DRenderer {
        
        public IRenderer() {
            super(LuminanceIBicubic.class);
            this.setInterpolationHint(RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        }
        
    }

    /**
     * Pipeline that resamples with the fixed-point doIBicubicARGBToARGB.
     */
    public static class LuminanceIBicubic extends BicubicPipeline {

        public void affineMap(double[] matrix, double inverse[], int[] srcImg, int offset, int w, int h, int[] dstImg, int dstW, int dstH, int background) {
            bc.doIBicubicARGBToARGB(matrix, inverse, srcImg, offset, w, h, dstImg, dstW, dstH, background);
        }
    }

    /**
     * Same as IRenderer, but with the double-precision LuminanceBicubic pipeline.
     */
    public static class Renderer extends XpJImage2DRenderer {
        
        public Renderer() {
            super(LuminanceBicubic.class);
            this.setInterpolationHint(java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        }
        
    }
    
    /**
     * Pipeline backed by doBicubicARGBToARGB.
     */
    public static class LuminanceBicubic extends BicubicPipeline {

        public void affineMap(double[] matrix, double inverse[], int[] srcImg, int offset, int w, int h, int[] dstImg, int dstW, int dstH, int background) {
            bc.doBicubicARGBToARGB(matrix, inverse, srcImg, offset, w, h, dstImg, dstW, dstH, background);
        }
    }
    
	/**
	 * Render step shared by both luminance pipelines: keeps an ARGB cache the size of the visible
	 * area and refills it with the subclass's affineMap.
	 */
	private abstract static class BicubicPipeline extends XpJPipeline {

		/**
		 * Each pipeline holds its own resampler; Bicubic keeps no per-instance state.
		 */
		protected Bicubic bc = new Bicubic();
		private int outWidth;
		private int outHeight;
		private int inWidth;
		private int inHeight;
		/**
		 * Destination for affineMap, recreated whenever the visible size changes.
		 */
		private BufferedImage cacheImage = null;
		/**
		 * Reused inverse transform and flat coefficient arrays, overwritten on every render.
		 */
		private AffineTransform inverse = new AffineTransform();
		private double[] matrix = new double[6];
		private double[] inverseMatrix = new double[6];
        /**
         * Fill value for destination pixels the resampler leaves alone: opaque black.
         */
        public int BG_VAL = 0xFF000000;

        /**
         * The output size starts at 0, so the first render with a non-empty visible area allocates
         * the cache and marks the render changed.
         */
        public BicubicPipeline() {
			outHeight = outWidth = 0;
		}

		protected void renderImage(Graphics2D g, Rectangle visible, XpJImage2DRenderer renderer, AffineTransform transform) {

			// Nothing is drawn without a drawable.
			XpImageDrawable imgdraw = renderer.getDrawable();
			if (imgdraw == null) {
				return;
			}

			// A new size needs a new cache and a fresh resample, flagged through
			// setChangeRender(true).
			if ((this.outWidth != visible.width) || (this.outHeight != visible.height)) {
				this.outWidth = visible.width;
				this.outHeight = visible.height;
				this.cacheImage = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_ARGB);
				setChangeRender(true);
			}
			// The loaded image; its width and height are the source size handed to affineMap.
			final BufferedImage dmImage = imgdraw.getBufferedImage();
			int w = dmImage.getWidth();
			int h = dmImage.getHeight();
			if ((inWidth != w) || (inHeight != h)) {
				inWidth = w;
				inHeight = h;
			}
			// The pixel transfer is recomputed only when the renderer asks for it, then the flag
			// is cleared so later renders reuse it.
			if (renderer.isComputePixelTransfer()) {
				// compute the pixel transfer
				renderer.computePixelTransfer();
				renderer.setComputePixelTransfer(false);
			}

			// Flattened forward and inverse matrices in AffineTransform.getMatrix order (m00, m10,
			// m01, m11, m02, m12).
			transform.getMatrix(this.matrix);
			gu.calcInverse(transform, inverse);
			inverse.getMatrix(this.inverseMatrix);
            // Same size and an identity linear part leave only a translation, so the image is
            // drawn directly at that offset, truncated to whole pixels, with no resampling, cache
            // or clip.
            if ((w == this.outWidth) && (h == this.outHeight) && ((this.matrix[0] == 1.0) && (this.matrix[1] == 0.0)  && (this.matrix[2] == 0.0) && (this.matrix[3] == 1.0))) {
				g.drawImage(dmImage, (int) this.matrix[4], (int) this.matrix[5], null);
				return;
            }

			final Object o = renderer.getInterpolationHint();
			// Resampling runs only when the render is marked changed and the hint is bicubic; with
			// the bicubic hint and no change, the cache from an earlier render is drawn again.
			if (isChangeRender() && (o == RenderingHints.VALUE_INTERPOLATION_BICUBIC)) {


				calcInverse(transform, inverse);
				inverse.getMatrix(this.inverseMatrix);
				transform.getMatrix(this.matrix);
				// Both images must be backed by DataBufferInt, or the cast throws
				// ClassCastException; the cache is TYPE_INT_ARGB, so the output side always
				// matches.
				final int[] inImg = ((DataBufferInt) dmImage.getRaster().getDataBuffer()).getData();
				final int[] outImg = ((DataBufferInt) cacheImage.getRaster().getDataBuffer()).getData();

				// Source offset 0 and the full image size; affineMap writes straight into the
				// cache's backing array, so no copy back is needed.
				affineMap(matrix, inverseMatrix, inImg, 0, (int) w, (int) h, outImg, (int) outWidth, (int) outHeight,BG_VAL);


			}

			// The clip applies only to the final draw and is cleared right after it.
			renderer.applyClip(g);

			// With any other hint the source is drawn through Graphics2D with the transform, and
			// the cache is not used.
			if (o == RenderingHints.VALUE_INTERPOLATION_BICUBIC) {
				// The cache already holds the transformed pixels, so it is drawn at (0, 0) with no
				// further transform.
				g.drawImage(this.cacheImage, 0, 0, null);
			} else {
				g.drawRenderedImage(dmImage, transform);
			}
			renderer.clearClip(g);
		}

		/**
		 * Fills dst, dstWidth by dstHeight packed ARGB, from the source through the given
		 * matrices, with background as the fill value.
		 */
		public abstract void affineMap(double matrix[], double inverse[], int data[], int srcOffset, int srcWidth, int srcHeight, int[] dst, int dstWidth, int dstHeight, int background);
	}

	/**
	 * Loads images from the path in args[0], resamples the middle one into a 1024 by 1024 16-bit
	 * gray image 128 times with shortToshort, prints the mean time per call in milliseconds to
	 * standard error, and shows the result in a frame.
	 */
	public static void main(String args[]) {
		Bicubic bc = new Bicubic();
		String urlpath = args[0];
		XpDMSessionProvider session = new XpDMSessionProvider(new String[]{"file", urlpath});

		JFrame frame = new JFrame("Bicubic");
		XpImageViewport vp = new XpImageViewport();
		XpMedicalImage[] images = session.getImages();
		// Middle image of the series; e.g. 7 images give index 3.
		int sz = images.length >> 1;
		BufferedImage img = (BufferedImage) images[sz].getPixelData();
		int w = img.getWidth();
		int h = img.getHeight();
		// The cast needs a DataBufferUShort raster, that is, unsigned 16-bit pixels.
		short input[] = (short[]) ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
		int ow = 1024;
		int oh = 1024;
		BufferedImage result = new BufferedImage(ow, oh, BufferedImage.TYPE_USHORT_GRAY);
		short output[] = (short[]) ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
		XpMedicalImage xpi = new XpBufferedImage(result, -1024, 1);
		vp.setImages(new XpMedicalImage[]{xpi});
		AffineTransform trans = new AffineTransform();
		trans.setToIdentity();

		// Centres the source at (512, 512) and scales it to 1536 pixels across; with w = 512 the
		// scale is 3 and source x = 0 maps to 512 - 768 = -256, so the image overflows the 1024
		// output and the bounding box clips it.
		trans.translate(512d, 512d);
		trans.scale(1536.0 / w, 1536.0 / h);
		trans.translate(-w * 0.5d, -h * 0.5d);
		double matrix[] = new double[6];
		double inverseMatrix[] = new double[6];
		trans.getMatrix(matrix);
		AffineTransform inverse = null;
		// If the transform cannot be inverted, the trace is printed and inverseMatrix keeps its
		// zero initial values.
		try {
			inverse = trans.createInverse();
			inverse.getMatrix(inverseMatrix);
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
		System.err.println(">>>> " + w + " " + h + " " + ow + " " + oh);
		final int n = 128;
		long elapsed = System.currentTimeMillis();
		for (int i = 0; i < n; i++) {
			// Window at (0, 0) of 1023 by 1023 with unit steps; every pass writes the same pixels,
			// and the time is averaged over n.
			bc.shortToshort(matrix, inverseMatrix, input, 0, w, h, output, ow, oh, 0, 0, 1023, 1023, 1, 1);
		}
		elapsed = System.currentTimeMillis() - elapsed;
		// Mean milliseconds per call.
		System.err.println(">>> time = " + (((double) elapsed) / ((double) n)));
		vp.setWindowing(750d, 150d);
		frame.setContentPane(vp);
		vp.setPreferredSize(new Dimension(784, 784));
		frame.pack();
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
}
