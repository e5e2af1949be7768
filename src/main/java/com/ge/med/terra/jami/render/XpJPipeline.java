package com.ge.med.terra.jami.render;

import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.terra.jami.Draw2DUtils;
import com.ge.med.terra.jami.XpGeomUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.util.Arrays;

/**
 * Base class of the 2D image rendering pipelines. <b>doRender</b> is the main method used from the outer world.
 */
public abstract class XpJPipeline
{

	/**
	 * Fixed-point layout for every resampling loop. A position carries 12 fraction bits, so 2.75
	 * becomes 2.75 * 4096 = 11264. Its integer part is 11264 >> 12 = 2 and its fraction is 11264 &
	 * MASK = 3072, which is 0.75. Scaled positions and products such as m00 * x must stay within
	 * about ±524288 (2^31 / 4096), or the int arithmetic wraps.
	 */
	private final static int	SHIFT	= 12;

	private final static int	SCALE	= 1 << SHIFT;

	private final static int	MASK	= SCALE - 1;

	private final static int	ALPHA	= 0xFF << 24;

	private boolean				changeRender	= false;

	private boolean				changeAffine	= false;

	private XpGeomUtils			geomUtils		= new XpGeomUtils();

	/**
	 * Combiner used for the current fusedImage, compared by identity on each fuseIt call.
	 */
	protected XjFusionPixelCombiner	cfpc	= null;

	protected BufferedImage		fusedImage		= null;

	private static long			cnt				= 0L;

	private static long			sum				= 0L;

	/**
	 * Renders the image and resets the change flags.
	 *
	 * @param g Graphics device
	 */
	public final void doRender(Graphics2D g, Rectangle area, XpJImage2DRenderer renderer, AffineTransform tx)
	{
		// Flags are cleared only after renderImage returns, so during a render subclasses see
		// every change set since the previous one.
		renderImage(g, area, renderer, tx);
		changeRender = false;
		changeAffine = false;
	}

	public void dispose()
	{

	}

	protected abstract void renderImage(Graphics2D g, Rectangle r, XpJImage2DRenderer renderer, AffineTransform tx);

	public final boolean isChangeRender()
	{
		return changeRender;
	}

	public final void setChangeRender(boolean changeFromShortcut)
	{
		changeRender = changeFromShortcut;
	}

	public final boolean isChangeAffine()
	{
		return changeAffine;
	}

	public final void setChangeAffine(boolean xformChange)
	{
		changeAffine = xformChange;
	}

	protected final void calcInverse(AffineTransform src, AffineTransform dst)
	{
		geomUtils.calcInverse(src, dst);
	}

	protected final BufferedImage fuseIt(BufferedImage img, XpJImage2DRenderer renderer, boolean computePixelsChange)
	{
		BufferedImage retVal = img;
		XjFusionPixelCombiner curcfpc = renderer.getPixelCombiner();
		// Fusion only runs with a pixel combiner and more than one layer. Otherwise the input
		// image is returned unchanged.
		if (curcfpc != null && renderer.getNumImageLayers() > 1)
		{
			boolean layerRemapChange = renderer.isImageLayerRenderChange();

			// The fused buffer is recomputed only when the combiner object changed, pixels were
			// recomputed, or a layer's rendering changed. Otherwise the previous fused result is
			// returned as is.
			if (cfpc != curcfpc || computePixelsChange || layerRemapChange)
			{
				int w = img.getWidth();
				int h = img.getHeight();
				// The buffer is reused while its size matches. It takes the input's type, and the
				// blend writes its int data, so that type must be int-backed.
				if (fusedImage == null || w != fusedImage.getWidth() || h != fusedImage.getHeight())
				{
					fusedImage = new BufferedImage(w, h, img.getType());
				}
				int[] fullData = ((DataBufferInt) fusedImage.getRaster().getDataBuffer()).getData();
				renderer.blendImageLayers(img, fullData);
			}
			retVal = fusedImage;
			// Remembered so the next call can detect a swapped combiner.
			cfpc = curcfpc;
		}
		return (retVal);
	}

	/**
	 * Rendering helpers for output as BYTE
	 *
	 * @param tx
	 *            [in] scale + offset
	 * @param src
	 *            [in] uncurated source image we assume to be INT_RGB
	 * @param src_w
	 *            [in] source width
	 * @param src_h
	 *            [in] source height
	 * @param dst
	 *            [inout] Destination cache image
	 * @param dc_w
	 *            [in] dispCache image width
	 * @param dc_h
	 *            [in] dispCache image height
	 */
	public static void doBilinearToBYTE(double[] tx, int[] src, int src_w, int src_h, byte[] dst, int dc_w,
			int dc_h, int xMin, int xMax, int yMin, int yMax, byte bgval)
	{

		// Compute fixed point values of the GPU Affine params
		int m00 = (int) (tx[0] * SCALE);
		int m10 = (int) (tx[1] * SCALE);
		int m01 = (int) (tx[2] * SCALE);
		int m11 = (int) (tx[3] * SCALE);
		int m02 = (int) (tx[4] * SCALE);
		int m12 = (int) (tx[5] * SCALE);

		byte bgValue = bgval;
		int dc_lineStride = (dc_w * 1);
		xMin *= 1;
		xMax *= 1;

		if (yMin > 0)
		{
			Arrays.fill(dst, 0, yMin * dc_lineStride, bgval);
		}

		// tx maps output to source in getMatrix order. Each row starts at (m01*y + m02, m11*y +
		// m12) and each column adds (m00, m10). Pixels outside [xMin, xMax] x [yMin, yMax] get
		// bgval.
		for (int y = yMin; y <= yMax; y++)
		{
			int dc_curScanLine = y * dc_lineStride;
			int _x = m01 * y + m02;
			int _y = m11 * y + m12;

			if (xMin > 0)
			{
				Arrays.fill(dst, dc_curScanLine, dc_curScanLine + xMin, bgval);
			}

			for (int x = xMin; x <= xMax; x++)
			{
				// Setup default out of bounds value
				int sixel = 0; // will be bytes in source
				byte outPixel = bgValue;

				// Current x/y position
				int xy_x = _x + x * m00;
				int xy_y = _y + x * m10;

				// Keep fractions of x/y
				int xfrac = xy_x & MASK;
				int yfrac = xy_y & MASK;

				// Fully shift to get corner x/y
				xy_x = (xy_x >> SHIFT);
				xy_y = (xy_y >> SHIFT);

				// Range check the results
				boolean inbound = true;
				// The neighbors at x + 1 and y + 1 must exist, so the last source column and row
				// also count as outside and get the background. Because >> rounds toward negative
				// infinity, a position such as -0.25 becomes -1 and is rejected rather than
				// landing on column 0.
				if (xy_x < 0)
					inbound = false;
				else if (xy_x >= src_w - 1)
					inbound = false;
				if (xy_y < 0)
					inbound = false;
				else if (xy_y >= src_h - 1)
					inbound = false;

				if (inbound)
				{
					// If we aren't on the edge, then do the interpolation
					int x0 = xy_x;
					int x1 = xy_x + 1;
					int y0 = xy_y;
					int y1 = xy_y + 1;

					// Compute the 4 pixels for src image
					int pi00 = y0 * src_w + x0;
					int pi01 = y0 * src_w + x1;
					int pi10 = y1 * src_w + x0;
					int pi11 = y1 * src_w + x1;

					// get source pixel values
					int c00 = src[pi00] & 0xFF;
					int c01 = src[pi01] & 0xFF;
					int c10 = src[pi10] & 0xFF;
					int c11 = src[pi11] & 0xFF;

					// interpolate vert/horiz in fixed point
					int c0 = (c00 << SHIFT) + (c10 - c00) * yfrac;
					int c1 = (c01 << SHIFT) + (c11 - c01) * yfrac;
					c0 >>= SHIFT;
					c1 >>= SHIFT;
					sixel = c0 + (((c1 - c0) * xfrac) >> SHIFT);
					sixel = sixel & 0xFF;

					// update output Panel if we are interior pixel.
					outPixel = (byte) sixel;
				}
				dst[dc_curScanLine + x] = outPixel;
			}

			if (xMax + 1 < dc_lineStride)
			{
				Arrays.fill(dst, dc_curScanLine + (xMax + 1), dc_curScanLine + dc_lineStride, bgval);
			}

		}

		if (yMax < dc_h - 1)
		{
			Arrays.fill(dst, (yMax + 1) * dc_lineStride, dst.length, bgval);
		}

	} /* end of doBilinearToBYTE */

	/**
	 * Rendering helpers for output as INT_RGB Note: This is optimized for the case where the transform matrix defines
	 * an upright rectangle.
	 *
	 * @param txForward
	 *            [in] scale + offset using the forward transform matrix.
	 * @param txBack
	 *            [in] scale + offset using the inverse transform matrix.
	 * @param src
	 *            [in] uncurated source image we assume to be INT_RGB
	 * @param srcOffset
	 *            [in] offset of the first source pixel
	 * @param src_w
	 *            [in] source width
	 * @param src_h
	 *            [in] source height
	 * @param dst
	 *            [inout] Destination cache image
	 * @param dc_w
	 *            [in] dispCache image width
	 * @param dc_h
	 *            [in] dispCache image height
	 * @param dc_ul
	 *            [in] dispCache upper left corner
	 * @param dc_ur
	 *            [in] dispCache upper right corner
	 * @param dc_bl
	 *            [in] dispCache lower left corner
	 * @param dc_br
	 *            [in] dispCache lower right corner
	 * @param bgval
	 *            [in] background pixel value - in output domain...
	 */
	public static void doBilinearToINT_RGBUpright(double[] txForward, double[] txBack, int[] src, int srcOffset,
			int src_w, int src_h, int[] dst, int dc_w, int dc_h, Point2D dc_ul, Point2D dc_bl, Point2D dc_ur,
			Point2D dc_br, int bgval)
	{

		long tic = System.currentTimeMillis();

		// Initialize corners so we can compute minimum/maximum destination x/y
		dc_ul.setLocation(1, 1); // setup input img corners
		// The caller's four points are scratch. Their incoming values are overwritten with source
		// corners inset by one pixel.
		dc_bl.setLocation(1, src_h - 2);
		dc_ur.setLocation(src_w - 2, 1);
		dc_br.setLocation(src_w - 2, src_h - 2);

		// apply forward trans to input img corners
		double diX, diY, doX, doY;
		diX = dc_ul.getX();
		diY = dc_ul.getY();
		// Find min/max values
		doX = diX * txForward[0] + diY * txForward[2] + txForward[4];
		doY = diX * txForward[1] + diY * txForward[3] + txForward[5];
		double xMin, yMin, xMax, yMax;
		xMin = doX;
		yMin = doY;
		xMax = doX;
		yMax = doY;

		diX = dc_bl.getX();
		diY = dc_bl.getY();
		doX = diX * txForward[0] + diY * txForward[2] + txForward[4];
		doY = diX * txForward[1] + diY * txForward[3] + txForward[5];
		xMin = Math.min(xMin, doX);
		xMax = Math.max(xMax, doX);
		yMin = Math.min(yMin, doY);
		yMax = Math.max(yMax, doY);

		diX = dc_ur.getX();
		diY = dc_ur.getY();
		doX = diX * txForward[0] + diY * txForward[2] + txForward[4];
		doY = diX * txForward[1] + diY * txForward[3] + txForward[5];
		xMin = Math.min(xMin, doX);
		xMax = Math.max(xMax, doX);
		yMin = Math.min(yMin, doY);
		yMax = Math.max(yMax, doY);

		diX = dc_br.getX();
		diY = dc_br.getY();
		doX = diX * txForward[0] + diY * txForward[2] + txForward[4];
		doY = diX * txForward[1] + diY * txForward[3] + txForward[5];
		xMin = Math.min(xMin, doX);
		xMax = Math.max(xMax, doX);
		yMin = Math.min(yMin, doY);
		yMax = Math.max(yMax, doY);

		// Remap min/max values to output bounds.
		xMin = Math.max(xMin, 1);
		xMax = Math.min(xMax, dc_w - 2);
		yMin = Math.max(yMin, 1);
		yMax = Math.min(yMax, dc_h - 2);
		// Bounds are clamped one pixel inside the destination and then shrunk by two more on each
		// side. The inner loop below has no per-pixel range check and relies on these margins and
		// the one-pixel source inset to keep its four reads inside the source.
		int ixMin = (int) (Math.ceil(xMin) + 2);
		int iyMin = (int) (Math.ceil(yMin) + 2);
		int ixMax = (int) (Math.floor(xMax) - 2);
		int iyMax = (int) (Math.floor(yMax) - 2);

		// The source lands entirely outside the destination, so the whole buffer gets background.
		if (iyMax < 0 || ixMax < 0)
		{
			Arrays.fill(dst, 0, dst.length, bgval);
			return;
		}
		if (ixMin >= dc_w)
		{
			Arrays.fill(dst, 0, dst.length, bgval);
			return;
		}
		if (iyMin >= dc_h)
		{
			Arrays.fill(dst, 0, dst.length, bgval);
			return;
		}

		// Background Fill
		if (iyMin > 0)
		{
			int offset = iyMin * dc_w;
			if (offset > dst.length - 1)
				offset = dst.length - 1;
			Arrays.fill(dst, 0, offset, bgval);
		}

		// We have remapped the region.
		// Now, work backwards through inverse matrix to compute sample positions.
		double dot_drawX = ixMin; // destination start x/y
		// Source position of the first rendered pixel, mapped back through txBack. Later columns
		// and rows step from here in fixed point.
		double dot_drawY = iyMin;
		double dotX = dot_drawX * txBack[0] + dot_drawY * txBack[2] + txBack[4];
		double dotY = dot_drawX * txBack[1] + dot_drawY * txBack[3] + txBack[5];

		// Compute screen delta x/y in input image
		double xx = txBack[0] * 1 + txBack[2] * 0;
		double xy = txBack[1] * 1 + txBack[3] * 0;
		double yx = txBack[0] * 0 + txBack[2] * 1;
		double yy = txBack[1] * 0 + txBack[3] * 1;

		// Compute fixed point values of the INV GPU Affine params
		int m00 = (int) (xx * SCALE);
		int m10 = (int) (xy * SCALE);
		int m01 = (int) (yx * SCALE);
		int m11 = (int) (yy * SCALE);

		// Matrix position in input image of the current row start.
		int m02 = (int) (dotX * SCALE);
		int m12 = (int) (dotY * SCALE);

		// Rows stop before iyMax and columns stop before ixMax.
		for (int y = iyMin; y < iyMax; y++)
		{
			int dc_curScanLine = y * dc_w;
			int xy_x = m02;
			int xy_y = m12;

			if (ixMin > 0)
			{
				Arrays.fill(dst, dc_curScanLine, dc_curScanLine + ixMin, bgval);
			}

			for (int x = ixMin; x < ixMax; x++)
			{
				// Pull off the x/y integer portion
				int x0 = xy_x >> SHIFT;
				int y0 = xy_y >> SHIFT;
				// Keep fractions of x/y
				int fp_xf = xy_x & MASK;
				int fp_yf = xy_y & MASK;

				// Compute the 4 pixels for src image
				int x1 = x0 + 1;
				int y1 = y0 + 1;

				int pi00 = y0 * src_w + x0;
				int pi01 = y0 * src_w + x1;
				int pi10 = y1 * src_w + x0;
				int pi11 = y1 * src_w + x1;

				// Read source pixel values
				int c00 = src[srcOffset + pi00] & 0xFF;
				int c01 = src[srcOffset + pi01] & 0xFF;
				int c10 = src[srcOffset + pi10] & 0xFF;
				int c11 = src[srcOffset + pi11] & 0xFF;

				// Interpolate vert/horiz in fixed point
				int c0 = (c00 << SHIFT) + (c10 - c00) * fp_yf;
				int c1 = (c01 << SHIFT) + (c11 - c01) * fp_yf;
				c0 >>= SHIFT;
				c1 >>= SHIFT;
				int c = c0 + (((c1 - c0) * fp_xf) >> SHIFT);

				c &= 0xFF;

				// The gray value goes into all three channels with full alpha; c = 0x80 gives
				// 0xFF808080.
				dst[dc_curScanLine + x] = 0xFF000000 | c << 16 | c << 8 | c;
				xy_x += m00;
				xy_y += m10;

			}

			if (ixMax >= 0 && ixMax < dc_w - 1)
			{
				// Fill the rest of the row
				int storestart = dc_curScanLine + ixMax + 1;
				int storestop = dc_curScanLine + (dc_w - 1);
				if (storestop >= dst.length)
					storestop = dst.length - 1;
				if (storestart <= storestop)
					Arrays.fill(dst, storestart, storestop, bgval);
			}

			// Next row start in the source: one output row down maps to a step of (m01, m11) in
			// the source.
			m02 += m01;
			m12 += m11;
		}

		if (iyMax < dc_h - 1)
		{
			Arrays.fill(dst, (iyMax + 1) * dc_w, dst.length, bgval);
		}

	} /* end of doBilinearToINT_RGBUpright */

	/**
	 * Rendering helpers for output as INT_RGB.
	 *
	 * @param tx
	 *            [in] scale + offset
	 * @param src
	 *            [in] uncurated source image we assume to be INT_RGB
	 * @param src_w
	 *            [in] source width
	 * @param src_h
	 *            [in] source height
	 * @param dst
	 *            [inout] Destination cache image
	 * @param dc_w
	 *            [in] dispCache image width
	 * @param dc_h
	 *            [in] dispCache image height
	 */
	public static void doBilinearToINT_RGB(double[] tx, int[] src, int src_w, int src_h, int[] dst, int dc_w,
			int dc_h, int xMin, int xMax, int yMin, int yMax, int bgval)
	{

		int m00 = (int) (tx[0] * SCALE);
		int m10 = (int) (tx[1] * SCALE);
		int m01 = (int) (tx[2] * SCALE);
		int m11 = (int) (tx[3] * SCALE);
		int m02 = (int) (tx[4] * SCALE);
		int m12 = (int) (tx[5] * SCALE);

		if (yMin > 0)
		{
			Arrays.fill(dst, 0, yMin * dc_w, bgval);
		}

		// Same scan as the byte variant, but the gray result is replicated into R, G and B with
		// full alpha.
		for (int y = yMin; y <= yMax; y++)
		{
			int dc_curScanLine = y * dc_w;
			int _x = m01 * y + m02;
			int _y = m11 * y + m12;

			if (xMin > 0)
			{
				Arrays.fill(dst, dc_curScanLine, dc_curScanLine + xMin, bgval);
			}

			for (int x = xMin; x <= xMax; x++)
			{
				// Setup default out of bounds value
				int outPixel = bgval;

				// Current x/y position
				int xy_x = _x + x * m00;
				int xy_y = _y + x * m10;

				// Keep fractions of x/y
				int xfrac = xy_x & MASK;
				int yfrac = xy_y & MASK;

				// Fully shift to get corner x/y
				xy_x = (xy_x >> SHIFT);
				xy_y = (xy_y >> SHIFT);

				// Range check output
				boolean inbound = true;
				if (xy_x < 0)
					inbound = false;
				else if (xy_x >= src_w - 1)
					inbound = false;
				if (xy_y < 0)
					inbound = false;
				else if (xy_y >= src_h - 1)
					inbound = false;

				if (inbound)
				{
					// Compute the 4 pixels for src image
					int x0 = xy_x;
					int x1 = xy_x + 1;
					int y0 = xy_y;
					int y1 = xy_y + 1;

					int pi00 = y0 * src_w + x0;
					int pi01 = y0 * src_w + x1;
					int pi10 = y1 * src_w + x0;
					int pi11 = y1 * src_w + x1;

					// Luminance specific lookups
					int c00 = src[pi00] & 0xFF; // get source pixel values
					int c01 = src[pi01] & 0xFF;
					int c10 = src[pi10] & 0xFF;
					int c11 = src[pi11] & 0xFF;

					// interpolate vert/horiz in fixed point
					int c0 = (c00 << SHIFT) + (c10 - c00) * yfrac;
					int c1 = (c01 << SHIFT) + (c11 - c01) * yfrac;
					c0 >>= SHIFT;
					c1 >>= SHIFT;
					int sixel = c0 + (((c1 - c0) * xfrac) >> SHIFT);
					sixel = sixel & 0xFF;

					// Luminance specific
					outPixel = 0xFF000000 | sixel << 16 | sixel << 8 | sixel;
				}
				dst[dc_curScanLine + x] = outPixel;
			}

			if (xMax + 1 < dc_w)
			{
				Arrays.fill(dst, dc_curScanLine + (xMax + 1), dc_curScanLine + dc_w, bgval);
			}

		}

		if (yMax < dc_h - 1)
		{
			Arrays.fill(dst, (yMax + 1) * dc_w, dst.length, bgval);
		}

	} /* end of doBilinearToINT_RGB */

	public static void doNearestNeighborINT_RGB(double[] tx, int[] src, int src_w, int src_h, int[] dst, int dc_w,
			int dc_h, int xMin, int xMax, int yMin, int yMax, int bgval)
	{

		// Compute fixed point values of the GPU Affine params
		int m00 = (int) (tx[0] * SCALE);
		int m10 = (int) (tx[1] * SCALE);
		int m01 = (int) (tx[2] * SCALE);
		int m11 = (int) (tx[3] * SCALE);
		int m02 = (int) (tx[4] * SCALE);
		int m12 = (int) (tx[5] * SCALE);

		if (yMin > 0)
		{
			Arrays.fill(dst, 0, yMin * dc_w, bgval);
		}

		for (int y = yMin; y <= yMax; y++)
		{
			int dc_curScanLine = y * dc_w;
			int _x = m01 * y + m02;
			int _y = m11 * y + m12;

			if (xMin > 0)
			{
				Arrays.fill(dst, dc_curScanLine, dc_curScanLine + xMin, bgval);
			}

			// Nearest neighbor takes the floor of the mapped position, so 2.9 selects column 2. As
			// in the bilinear paths, the last source row and column count as outside.
			for (int x = xMin; x <= xMax; x++)
			{
				// Setup default out of bounds value
				int outPixel = bgval;

				// Current x/y position
				int xy_x = _x + x * m00;
				int xy_y = _y + x * m10;

				// Fully shift to get corner x/y
				xy_x = (xy_x >> SHIFT);
				xy_y = (xy_y >> SHIFT);

				// Range check output
				boolean inbound = true;
				if (xy_x < 0)
					inbound = false;
				else if (xy_x >= src_w - 1)
					inbound = false;
				if (xy_y < 0)
					inbound = false;
				else if (xy_y >= src_h - 1)
					inbound = false;

				if (inbound)
				{
					// Inv matrix returns in src image footprint
					int x0 = xy_x;
					int y0 = xy_y;
					int pi00 = y0 * src_w + x0;

					// Luminance specific lookups
					int c00 = src[pi00] & 0xFF; // get source pixel values

					// Luminance specific
					outPixel = 0xFF000000 | c00 << 16 | c00 << 8 | c00;
				}
				dst[dc_curScanLine + x] = outPixel;
			}

			if (xMax + 1 < dc_w)
			{
				Arrays.fill(dst, dc_curScanLine + (xMax + 1), dc_curScanLine + dc_w, bgval);
			}

		}

		if (yMax < dc_h - 1)
		{
			Arrays.fill(dst, (yMax + 1) * dc_w, dst.length, bgval);
		}

	} /* end of doNearestNeighborINT_RGB */

	public static void doBilinearByteToByte(double[] tx, byte[] src, int src_off, int src_w, int src_h, byte[] dst,
			int dc_w, int dc_h, int xMin, int xMax, int yMin, int yMax, byte bgval)
	{

		// Compute fixed point values of the GPU Affine params
		int m00 = (int) (tx[0] * SCALE);
		int m10 = (int) (tx[1] * SCALE);
		int m01 = (int) (tx[2] * SCALE);
		int m11 = (int) (tx[3] * SCALE);
		int m02 = (int) (tx[4] * SCALE);
		int m12 = (int) (tx[5] * SCALE);

		int bgValue = bgval;
		int dc_lineStride = (dc_w * 1);
		xMin *= 1;
		xMax *= 1;

		if (yMin > 0)
		{
			Arrays.fill(dst, 0, yMin * dc_lineStride, bgval);
		}

		for (int y = yMin; y <= yMax; y++)
		{
			int dc_curScanLine = y * dc_lineStride;
			int _x = m01 * y + m02;
			int _y = m11 * y + m12;

			if (xMin > 0)
			{
				Arrays.fill(dst, dc_curScanLine, dc_curScanLine + xMin, bgval);
			}

			for (int x = xMin; x <= xMax; x++)
			{
				// Setup default out of bounds value
				int sixel = 0; // will be bytes in source
				int outPixel = bgValue;

				// Current x/y position
				int xy_x = _x + x * m00;
				int xy_y = _y + x * m10;

				// Keep fractions of x/y
				int xfrac = xy_x & MASK;
				int yfrac = xy_y & MASK;

				// Fully shift to get corner x/y
				xy_x = (xy_x >> SHIFT);
				xy_y = (xy_y >> SHIFT);

				// Range check the results
				boolean inbound = true;
				if (xy_x < 0)
					inbound = false;
				else if (xy_x >= src_w - 1)
					inbound = false;
				if (xy_y < 0)
					inbound = false;
				else if (xy_y >= src_h - 1)
					inbound = false;

				if (inbound)
				{
					// If we aren't on the edge, then do the interpolation
					int x0 = xy_x;
					int x1 = xy_x + 1;
					int y0 = xy_y;
					int y1 = xy_y + 1;

					// Compute the 4 pixels for src image
					int pi00 = y0 * src_w + x0;
					int pi01 = y0 * src_w + x1;
					int pi10 = y1 * src_w + x0;
					int pi11 = y1 * src_w + x1;

					// get source pixel values
					int c00 = src[src_off + pi00] & 0xFF;
					int c01 = src[src_off + pi01] & 0xFF;
					int c10 = src[src_off + pi10] & 0xFF;
					int c11 = src[src_off + pi11] & 0xFF;

					// interpolate vert/horiz in fixed point
					int c0 = (c00 << SHIFT) + (c10 - c00) * yfrac;
					int c1 = (c01 << SHIFT) + (c11 - c01) * yfrac;
					c0 >>= SHIFT;
					c1 >>= SHIFT;
					// No mask is needed: a blend of two 0..255 values stays in 0..255 before the
					// byte cast.
					sixel = c0 + (((c1 - c0) * xfrac) >> SHIFT);

					// update output Panel if we are interior pixel.
					outPixel = sixel;
				}
				dst[dc_curScanLine + x] = (byte) outPixel;
			}

			if (xMax < dc_lineStride - 1)
			{
				Arrays.fill(dst, dc_curScanLine + xMax + 1, dc_curScanLine + dc_lineStride - 1, bgval);
			}

		}

		if (yMax < dc_h - 1)
		{
			Arrays.fill(dst, (yMax + 1) * dc_lineStride, dst.length, bgval);
		}

	} /* end of doBilinearByteToByte */

	/**
	 * Rendering helpers for output as SHORT Note: This is optimized for the case where the transform matrix defines an
	 * upright rectangle.
	 *
	 * @param txForward
	 *            [in] scale + offset using the forward transform matrix.
	 * @param txBack
	 *            [in] scale + offset using the inverse transform matrix.
	 * @param src
	 *            [in] uncurated source image we assume to be short
	 * @param srcOffset
	 *            [in] offset of the first source pixel
	 * @param srcWidth
	 *            [in] source width
	 * @param srcHeight
	 *            [in] source height
	 * @param sampleMode
	 *            [in] 0 masks the samples to bpp bits, otherwise the signed samples are used
	 * @param bpp
	 *            [in] bits per pixel used for the mask
	 * @param dst
	 *            [inout] Destination cache image
	 * @param dst_w
	 *            [in] dispCache image width
	 * @param dst_h
	 *            [in] dispCache image height
	 * @param fill
	 *            [in] background pixel value - in output domain...
	 */
	public static void doBilinearShortToShortUpright(double[] txForward, double[] txBack, short[] src,
			int srcOffset, int srcWidth, int srcHeight, int sampleMode, int bpp, short[] dst, int dst_w, int dst_h,
			short fill)
	{

		long start = System.currentTimeMillis();

		double xMin, yMin, xMax, yMax;

		// apply forward trans to input img corners
		double dX, dY, doX, doY;
		dX = dY = 0;
		doX = dX * txForward[0] + dY * txForward[2] + txForward[4];
		doY = dX * txForward[1] + dY * txForward[3] + txForward[5];
		xMin = doX;
		xMax = doX;
		yMin = doY;
		yMax = doY;

		dX = 0;
		dY = srcHeight - 1;
		doX = dX * txForward[0] + dY * txForward[2] + txForward[4];
		doY = dX * txForward[1] + dY * txForward[3] + txForward[5];
		xMin = Math.min(xMin, doX);
		xMax = Math.max(xMax, doX);
		yMin = Math.min(yMin, doY);
		yMax = Math.max(yMax, doY);

		dX = srcWidth - 1;
		dY = 0;
		doX = dX * txForward[0] + dY * txForward[2] + txForward[4];
		doY = dX * txForward[1] + dY * txForward[3] + txForward[5];
		xMin = Math.min(xMin, doX);
		xMax = Math.max(xMax, doX);
		yMin = Math.min(yMin, doY);
		yMax = Math.max(yMax, doY);

		dX = srcWidth - 1;
		dY = srcHeight - 1;
		doX = dX * txForward[0] + dY * txForward[2] + txForward[4];
		doY = dX * txForward[1] + dY * txForward[3] + txForward[5];
		xMin = Math.min(xMin, doX);
		xMax = Math.max(xMax, doX);
		yMin = Math.min(yMin, doY);
		yMax = Math.max(yMax, doY);

		// Remap min/max values to output bounds.
		int ixMin, iyMin, ixMax, iyMax;
		// The 1e-10 nudge keeps rounding noise from costing a pixel. xMin = 3.0000000000001 gives
		// ceil 4 without it and 3 with it.
		ixMin = Math.max((int) (Math.ceil(xMin - 0.0000000001)), 0);
		ixMax = Math.min((int) (Math.floor(xMax + 0.0000000001)), dst_w - 1);
		iyMin = Math.max((int) (Math.ceil(yMin - 0.0000000001)), 0);
		iyMax = Math.min((int) (Math.floor(yMax + 0.0000000001)), dst_h - 1);

		Arrays.fill(dst, fill);

		boolean isEmpty = (iyMax < 0 || ixMax < 0 || ixMin >= dst_w || iyMin >= dst_h);

		if (isEmpty)
		{
			Arrays.fill(dst, fill);
			return;
		}

		// Background Fill
		if (iyMin > 0)
		{
			int offset = iyMin * dst_w;
			if (offset > dst.length - 1)
				offset = dst.length - 1;
			Arrays.fill(dst, 0, offset, fill);
		}

		double dv_drawX, dv_drawY, divX, divY;
		dv_drawX = ixMin;
		dv_drawY = iyMin;

		divX = dv_drawX * txBack[0] + dv_drawY * txBack[2] + txBack[4];
		divY = dv_drawX * txBack[1] + dv_drawY * txBack[3] + txBack[5];

		// Upright shortcut: below, u only advances per column by fxx and v only per row by fyy. xy
		// and yx are never stepped, so this method matches the transform only when txBack[1] and
		// txBack[2] are zero.
		double xx, xy, yx, yy;
		xx = txBack[0];
		xy = txBack[1];
		yx = txBack[2];
		yy = txBack[3];

		// Compute fixed point deltas
		int fxy_x, fxy_y, fxx, fxy, fyx, fyy;
		fxx = (int) (xx * SCALE);
		fxy = (int) (xy * SCALE);
		fyx = (int) (yx * SCALE);
		fyy = (int) (yy * SCALE);

		// Clamp the start position to the source bounds.
		if (divX < 0)
			divX = 0;
		if (divY < 0)
			divY = 0;
		if (divX > (srcWidth - 1))
			divX = srcWidth - 1;
		if (divY > (srcHeight - 1))
			divY = srcHeight - 1;

		fxy_x = (int) (divX * SCALE);
		fxy_y = (int) (divY * SCALE);

		// Mask to bpp bits for sampleMode 0; for example, bpp = 12 gives 0x0FFF. Samples up to
		// 0xFFFF shifted left by 12 stay below 2^31, so the fixed-point blend cannot overflow.
		int m16us = (1 << bpp) - 1;

		// Upright transform: the source row only advances between output rows.
		if (sampleMode == 0)
		{

			// Rows run up to but excluding iyMax. The last row is handled after the loop, since
			// its lower neighbors may lie past the source.
			for (int y = iyMin; y < iyMax; y++)
			{
				int dc_curScanLine = y * dst_w;
				int base_x = fxy_x;
				int base_y = fxy_y;

				if (ixMin > 0)
				{
					Arrays.fill(dst, dc_curScanLine, dc_curScanLine + ixMin, fill);
				}

				for (int x = ixMin; x < ixMax; x++)
				{
					// Full shift down to produce x/y indexes
					int x0 = base_x >> SHIFT;
					int y0 = base_y >> SHIFT;

					// Keep fractions of x/y
					int xfrac = base_x & MASK;
					int yfrac = base_y & MASK;

					int x1 = x0 + 1;
					int y1 = y0 + 1;

					int pi00 = y0 * srcWidth + x0;
					int pi01 = y0 * srcWidth + x1;
					int pi10 = y1 * srcWidth + x0;
					int pi11 = y1 * srcWidth + x1;

					int c00 = src[srcOffset + pi00] & m16us & 0xFFFF;
					int c01 = src[srcOffset + pi01] & m16us & 0xFFFF;
					int c10 = src[srcOffset + pi10] & m16us & 0xFFFF;
					int c11 = src[srcOffset + pi11] & m16us & 0xFFFF;

					// interpolate vert/horiz in fixed point
					int c0 = (c00 << SHIFT) + (c10 - c00) * yfrac;
					int c1 = (c01 << SHIFT) + (c11 - c01) * yfrac;
					c0 >>= SHIFT;
					c1 >>= SHIFT;
					dst[dc_curScanLine + x] = (short) (c0 + (((c1 - c0) * xfrac) >> SHIFT));

					base_x += fxx;
				}

				if (ixMax >= 0 && ixMax < dst_w - 1)
				{

					// Fill the rest of the row
					int storestart = dc_curScanLine + ixMax + 1;
					int storestop = dc_curScanLine + (dst_w - 1);
					if (storestop >= dst.length)
						storestop = dst.length - 1;
					if (storestart <= storestop)
						Arrays.fill(dst, storestart, storestop, fill);
				}

				fxy_y += fyy;

			}
		}
		else
		{
			for (int y = iyMin; y < iyMax; y++)
			{
				int dc_curScanLine = y * dst_w;
				int base_x = fxy_x;
				int base_y = fxy_y;

				if (ixMin > 0)
				{
					Arrays.fill(dst, dc_curScanLine, dc_curScanLine + ixMin, fill);
				}

				for (int x = ixMin; x < ixMax; x++)
				{
					// Full shift down to produce x/y indexes
					int x0 = base_x >> SHIFT;
					int y0 = base_y >> SHIFT;

					// Keep fractions of x/y
					int xfrac = base_x & MASK;
					int yfrac = base_y & MASK;

					int x1 = x0 + 1;
					int y1 = y0 + 1;

					// Collect the 4 pixels for src image
					int pi00 = y0 * srcWidth + x0;
					int pi01 = y0 * srcWidth + x1;
					int pi10 = y1 * srcWidth + x0;
					int pi11 = y1 * srcWidth + x1;

					// Signed mode: samples are sign-extended shorts and the blend runs on signed
					// values.
					int c00 = src[srcOffset + pi00];
					int c01 = src[srcOffset + pi01];
					int c10 = src[srcOffset + pi10];
					int c11 = src[srcOffset + pi11];

					// interpolate vert/horiz in fixed point
					int c0 = (c00 << SHIFT) + (c10 - c00) * yfrac;
					int c1 = (c01 << SHIFT) + (c11 - c01) * yfrac;
					c0 >>= SHIFT;
					c1 >>= SHIFT;
					dst[dc_curScanLine + x] = (short) (c0 + (((c1 - c0) * xfrac) >> SHIFT));

					base_x += fxx;
				}

				if (ixMax >= 0 && ixMax < dst_w - 1)
				{

					// Fill the rest of the row
					int storestart = dc_curScanLine + ixMax + 1;
					int storestop = dc_curScanLine + (dst_w - 1);
					if (storestop >= dst.length)
						storestop = dst.length - 1;
					if (storestart <= storestop)
						Arrays.fill(dst, storestart, storestop, fill);
				}

				fxy_y += fyy;
			}

		}

		// Compute the last output row, interpolating along x only, when we ran off
		// the bottom of the source image.
		if (fxy_y >> SHIFT < srcHeight && iyMax >= 0)
		{
			// The final row reads a single source row and blends along x only, so it needs no row
			// y + 1.
			int base_x = fxy_x;
			int index_y = fxy_y >> SHIFT;
			int scanline = iyMax * dst_w;

			if (ixMin > 0)
			{
				Arrays.fill(dst, scanline, scanline + (ixMin < dst_w - 1 ? ixMin : dst_w - 1), fill);
			}
			if (sampleMode == 0)
			{
				for (int index_x = ixMin; index_x < ixMax; index_x++)
				{
					int xx_i = base_x >> SHIFT;
					int xx_f = base_x & MASK;
					int srcLine = index_y * srcWidth;
					int px_xx_i = src[srcOffset + srcLine + xx_i] & m16us;
					int px_next = src[srcOffset + srcLine + xx_i + 1] & m16us;
					int px0 = px_xx_i & 0xFFFF;
					dst[scanline + index_x] = (short) (px0 + (((px_next & 0xFFFF) - px0) * xx_f >> SHIFT));
					base_x += fxx;
				}
			}
			else
			{
				for (int index_x = ixMin; index_x < ixMax; index_x++)
				{
					int xx_i = base_x >> SHIFT;
					int xx_f = base_x & MASK;
					int srcLine = index_y * srcWidth;
					short px_xx_i = src[srcOffset + srcLine + xx_i];
					dst[scanline + index_x] = (short) (px_xx_i
							+ ((src[srcOffset + srcLine + xx_i + 1] - px_xx_i) * xx_f >> SHIFT));
					base_x += fxx;
				}
			}

			if (ixMax < dst_w - 1)
			{
				int storestart = scanline + ixMax + 1;
				int storestop = scanline + (dst_w - 1);
				if (storestop >= dst.length)
					storestop = dst.length - 1;
				if (storestart <= storestop)
					Arrays.fill(dst, storestart, storestop, fill);
			}
		}
		else
		{
			// The final row was not rendered, so stepping iyMax back makes the bottom fill start
			// on it.
			iyMax--;
		}

		if (iyMax < dst_h - 1)
		{
			Arrays.fill(dst, (iyMax + 1) * dst_w, dst.length, fill);
		}

	} /* end of doBilinearShortToShortUpright */

	/**
	 * Bilinear resampling of short data inside the given output bounds; the rest gets the background value.
	 */
	public static void doBilinearShortToShort(double[] tx, short[] src, int srcOffset, int src_w, int src_h,
			int sampleMode, int bpp, short[] dst, int dc_w, int dc_h, int xMin, int xMax, int yMin, int yMax, short bgval)
	{

		if (yMin > 0)
		{
			Arrays.fill(dst, 0, Math.min(yMin * dc_w, dst.length - 1), bgval);
		}

		int m16us = (1 << bpp) - 1;

		int m00 = (int) (tx[0] * SCALE);
		int m10 = (int) (tx[1] * SCALE);
		int m01 = (int) (tx[2] * SCALE);
		int m11 = (int) (tx[3] * SCALE);
		int m02 = (int) (tx[4] * SCALE);
		int m12 = (int) (tx[5] * SCALE);

		// sampleMode 0 treats samples as unsigned bpp-bit values, and any other mode keeps them
		// signed. The two loops differ only in how samples are read.
		if (sampleMode == 0)
		{

			for (int y = yMin; y <= yMax; y++)
			{
				int dc_curScanLine = y * dc_w;
				int _x = m01 * y + m02;
				int _y = m11 * y + m12;

				if (xMin > 0)
				{
					Arrays.fill(dst, dc_curScanLine, dc_curScanLine + xMin, bgval);
				}

				for (int x = xMin; x <= xMax; x++)
				{
					// Setup default out of bounds value
					int outPixel = bgval;

					// Current x/y position
					int xy_x = _x + x * m00;
					int xy_y = _y + x * m10;

					// Keep fractions of x/y
					int xfrac = xy_x & MASK;
					int yfrac = xy_y & MASK;

					// Fully shift to get corner x/y
					xy_x = (xy_x >> SHIFT);
					xy_y = (xy_y >> SHIFT);

					// Range check output
					boolean inbound = true;
					if (xy_x < 0)
						inbound = false;
					else if (xy_x >= src_w - 1)
						inbound = false;
					if (xy_y < 0)
						inbound = false;
					else if (xy_y >= src_h - 1)
						inbound = false;

					if (inbound)
					{
						// If we aren't on the edge, then do the interpolation
						int x0 = xy_x;
						int x1 = xy_x + 1;
						int y0 = xy_y;
						int y1 = xy_y + 1;

						// Compute the 4 pixels for src image
						int pi00 = y0 * src_w + x0;
						int pi01 = y0 * src_w + x1;
						int pi10 = y1 * src_w + x0;
						int pi11 = y1 * src_w + x1;

						int c00 = src[srcOffset + pi00] & m16us & 0xFFFF;
						int c01 = src[srcOffset + pi01] & m16us & 0xFFFF;
						int c10 = src[srcOffset + pi10] & m16us & 0xFFFF;
						int c11 = src[srcOffset + pi11] & m16us & 0xFFFF;

						// interpolate vert/horiz in fixed point
						int c0 = (c00 << SHIFT) + (c10 - c00) * yfrac;
						int c1 = (c01 << SHIFT) + (c11 - c01) * yfrac;
						c0 >>= SHIFT;
						c1 >>= SHIFT;
						outPixel = c0 + (((c1 - c0) * xfrac) >> SHIFT);
					}

					dst[dc_curScanLine + x] = (short) outPixel;
				}

				if (xMax < dc_w - 1 && dc_curScanLine + xMax + 1 <= Math.min(dc_curScanLine + dc_w - 1, dst.length - 1))
				{
					Arrays.fill(dst, dc_curScanLine + xMax + 1, dc_curScanLine + dc_w - 1, bgval);
				}

			}
		}
		else
		{
			for (int y = yMin; y <= yMax; y++)
			{
				int dc_curScanLine = y * dc_w;
				int _x = m01 * y + m02;
				int _y = m11 * y + m12;

				if (xMin > 0)
				{
					Arrays.fill(dst, dc_curScanLine, dc_curScanLine + xMin, bgval);
				}

				for (int x = xMin; x <= xMax; x++)
				{
					// Setup default out of bounds value
					int outPixel = bgval;

					// Current x/y position
					int xy_x = _x + x * m00;
					int xy_y = _y + x * m10;

					// Keep fractions of x/y
					int xfrac = xy_x & MASK;
					int yfrac = xy_y & MASK;

					// Fully shift to get corner x/y
					xy_x = (xy_x >> SHIFT);
					xy_y = (xy_y >> SHIFT);

					// Range check output
					boolean inbound = true;
					if (xy_x < 0)
						inbound = false;
					else if (xy_x >= src_w - 1)
						inbound = false;
					if (xy_y < 0)
						inbound = false;
					else if (xy_y >= src_h - 1)
						inbound = false;

					if (inbound)
					{
						// If we aren't on the edge, then do the interpolation
						int x0 = xy_x;
						int x1 = xy_x + 1;
						int y0 = xy_y;
						int y1 = xy_y + 1;

						// Compute the 4 pixels for src image
						int pi00 = y0 * src_w + x0;
						int pi01 = y0 * src_w + x1;
						int pi10 = y1 * src_w + x0;
						int pi11 = y1 * src_w + x1;

						int c00 = src[srcOffset + pi00];
						int c01 = src[srcOffset + pi01];
						int c10 = src[srcOffset + pi10];
						int c11 = src[srcOffset + pi11];

						// interpolate vert/horiz in fixed point
						int c0 = (c00 << SHIFT) + (c10 - c00) * yfrac;
						int c1 = (c01 << SHIFT) + (c11 - c01) * yfrac;
						c0 >>= SHIFT;
						c1 >>= SHIFT;
						outPixel = c0 + (((c1 - c0) * xfrac) >> SHIFT);
					}

					dst[dc_curScanLine + x] = (short) outPixel;
				}

				if (xMax < dc_w - 1 && dc_curScanLine + xMax + 1 <= Math.min(dc_curScanLine + dc_w - 1, dst.length - 1))
				{
					Arrays.fill(dst, dc_curScanLine + xMax + 1, dc_curScanLine + dc_w - 1, bgval);
				}

			}
		}

		if (yMax < dc_h - 1)
		{
			Arrays.fill(dst, (yMax + 1) * dc_w, dst.length, bgval);
		}

	} /* end of doBilinearShortToShort */

	/**
	 * Nearest neighbor resampling of short data inside the given output bounds; the rest gets the background value.
	 */
	public static void doNearestNeighborShortToShort(double[] tx, short[] src, int srcOffset, int src_w, int src_h,
			int sampleMode, int bpp, short[] dst, int dc_w, int dc_h, int xMin, int xMax, int yMin, int yMax, short bgval)
	{

		if (yMin > 0)
		{
			Arrays.fill(dst, 0, Math.min(yMin * dc_w, dst.length - 1), bgval);
		}

		int m16us = (1 << bpp) - 1;

		int m00 = (int) (tx[0] * SCALE);
		int m10 = (int) (tx[1] * SCALE);
		int m01 = (int) (tx[2] * SCALE);
		int m11 = (int) (tx[3] * SCALE);
		int m02 = (int) (tx[4] * SCALE);
		int m12 = (int) (tx[5] * SCALE);

		// Same split by sampleMode as the bilinear variant. A position picks the source pixel at
		// its floor with no blending.
		if (sampleMode == 0)
		{

			for (int y = yMin; y <= yMax; y++)
			{
				int dc_curScanLine = y * dc_w;
				int _x = m01 * y + m02;
				int _y = m11 * y + m12;

				if (xMin > 0)
				{
					Arrays.fill(dst, dc_curScanLine, dc_curScanLine + xMin, bgval);
				}

				for (int x = xMin; x <= xMax; x++)
				{
					// Setup default out of bounds value
					int outPixel = bgval;

					// Current x/y position
					int xy_x = _x + x * m00;
					int xy_y = _y + x * m10;

					// Fully shift to get corner x/y
					xy_x = (xy_x >> SHIFT);
					xy_y = (xy_y >> SHIFT);

					// Range check output
					boolean inbound = true;
					if (xy_x < 0)
						inbound = false;
					else if (xy_x >= src_w - 1)
						inbound = false;
					if (xy_y < 0)
						inbound = false;
					else if (xy_y >= src_h - 1)
						inbound = false;

					if (inbound)
					{
						int pi00 = xy_y * src_w + xy_x;
						int c00 = src[srcOffset + pi00] & m16us & 0xFFFF;

						outPixel = c00;

					}

					dst[dc_curScanLine + x] = (short) outPixel;
				}

				if (xMax < dc_w - 1 && dc_curScanLine + xMax + 1 <= Math.min(dc_curScanLine + dc_w - 1, dst.length - 1))
				{
					Arrays.fill(dst, dc_curScanLine + xMax + 1, dc_curScanLine + dc_w - 1, bgval);
				}

			}
		}
		else
		{
			for (int y = yMin; y <= yMax; y++)
			{
				int dc_curScanLine = y * dc_w;
				int _x = m01 * y + m02;
				int _y = m11 * y + m12;

				if (xMin > 0)
				{
					Arrays.fill(dst, dc_curScanLine, dc_curScanLine + xMin, bgval);
				}

				for (int x = xMin; x <= xMax; x++)
				{
					// Setup default out of bounds value
					short outPixel = bgval;

					// Current x/y position
					int xy_x = _x + x * m00;
					int xy_y = _y + x * m10;

					// Fully shift to get corner x/y
					xy_x = (xy_x >> SHIFT);
					xy_y = (xy_y >> SHIFT);

					// Range check output
					boolean inbound = true;
					if (xy_x < 0)
						inbound = false;
					else if (xy_x >= src_w - 1)
						inbound = false;
					if (xy_y < 0)
						inbound = false;
					else if (xy_y >= src_h - 1)
						inbound = false;

					if (inbound)
					{
						int pi00 = xy_y * src_w + xy_x;

						// update output Panel
						outPixel = src[srcOffset + pi00];

					}

					dst[dc_curScanLine + x] = (short) outPixel;
				}

				if (xMax < dc_w - 1 && dc_curScanLine + xMax + 1 <= Math.min(dc_curScanLine + dc_w - 1, dst.length - 1))
				{
					Arrays.fill(dst, dc_curScanLine + xMax + 1, dc_curScanLine + dc_w - 1, bgval);
				}

			}
		}
		if (yMax < dc_h - 1)
		{
			Arrays.fill(dst, (yMax + 1) * dc_w, dst.length, bgval);
		}

	} /* end of doNearestNeighborShortToShort */

	/**
	 * convert to integer math... use to produce output pixels quick
	 *
	 * @param tx
	 *            [in] transform
	 * @param tx_i
	 *            [out] transform in integer math format
	 */
	public static void toIntegerMath(double[] tx, int[] tx_i)
	{
		// tx_i must be at least as long as tx. Each entry is scaled by 4096 and truncated toward
		// zero, so -0.3 becomes -1228.
		for (int i = 0; i < tx.length; i++)
		{
			tx_i[i] = (int) (tx[i] * SCALE);
		}
	} /* end of toIntegerMath */

	/**
	 * Bilinear resampling of short data for an arbitrary transform. The outline of the transformed source image is
	 * scanned into the row buffer so that only covered output pixels are sampled; pixels on the source border are
	 * collected as edge points and sampled separately.
	 */
	public static void doBilinearShortToShortBox(double[] txForward, double[] txBack, short[] src, int srcOffset,
			int src_w, int src_h, int sampleMode, int bpp, short[] dst, int dst_w, int dst_h, RowBuffer buffer,
			short fill)
	{

		long start = System.currentTimeMillis();

		int src_area = src_w * src_h;
		int dc_area = dst.length;

		// Source corners sit at size minus one, the last pixel positions, before being mapped
		// forward.
		buffer.iul.setLocation(0, 0);
		buffer.ibl.setLocation(0, src_h - 1);
		buffer.iur.setLocation(src_w - 1, 0);
		buffer.ibr.setLocation(src_w - 1, src_h - 1);

		int ul_x, ul_y, bl_x, bl_y;
		int ur_x, ur_y, br_x, br_y;

		double xx = buffer.iul.getX() * txForward[0] + buffer.iul.getY() * txForward[2] + txForward[4];
		double yy = buffer.iul.getX() * txForward[1] + buffer.iul.getY() * txForward[3] + txForward[5];
		ul_x = (int) xx;
		ul_y = (int) yy;

		xx = buffer.ibl.getX() * txForward[0] + buffer.ibl.getY() * txForward[2] + txForward[4];
		yy = buffer.ibl.getX() * txForward[1] + buffer.ibl.getY() * txForward[3] + txForward[5];
		bl_x = (int) xx;
		bl_y = (int) yy;

		xx = buffer.iur.getX() * txForward[0] + buffer.iur.getY() * txForward[2] + txForward[4];
		yy = buffer.iur.getX() * txForward[1] + buffer.iur.getY() * txForward[3] + txForward[5];
		ur_x = (int) xx;
		ur_y = (int) yy;

		xx = buffer.ibr.getX() * txForward[0] + buffer.ibr.getY() * txForward[2] + txForward[4];
		yy = buffer.ibr.getX() * txForward[1] + buffer.ibr.getY() * txForward[3] + txForward[5];
		br_x = (int) xx;
		br_y = (int) yy;

		// The spans are min/max accumulations, so they must be cleared before the four outline
		// edges are drawn.
		buffer.clear();
		Draw2DUtils.lineBresenham(ul_x, ul_y, ur_x, ur_y, Color.RED, buffer);
		Draw2DUtils.lineBresenham(ul_x, ul_y, bl_x, bl_y, Color.RED, buffer);
		Draw2DUtils.lineBresenham(bl_x, bl_y, br_x, br_y, Color.RED, buffer);
		Draw2DUtils.lineBresenham(ur_x, ur_y, br_x, br_y, Color.RED, buffer);

		// Remap min/max values to output bounds.
		boolean isEmpty = buffer.Ymax < 0 || buffer.Ymin >= dst_h || buffer.xmin >= dst_w || buffer.xmax < 0;

		// The outline misses the output entirely, so everything gets the fill value.
		if (isEmpty)
		{
			Arrays.fill(dst, fill);
			return;
		}

		int txi0 = (int) (txBack[0] * SCALE);
		int txi1 = (int) (txBack[1] * SCALE);
		int txi2 = (int) (txBack[2] * SCALE);
		int txi3 = (int) (txBack[3] * SCALE);
		int txi4 = (int) (txBack[4] * SCALE);
		int txi5 = (int) (txBack[5] * SCALE);

		// Narrows each row's outline span so the main loop below only sees pixels whose four
		// bilinear neighbors lie inside the source. Pixels skipped from either end go to the edge
		// list when they map past the right or bottom border, with both integer parts above 0.
		// Pixels that map to zero or negative source coordinates stay background.
		buffer.nEdgePts = 0;

		for (int y = buffer.Ymin; y <= buffer.Ymax; y++)
		{
			int x = buffer.Xmin[y];
			while (true)
			{
				int txu = txi0 * x + txi2 * y + txi4;
				int txv = txi1 * x + txi3 * y + txi5;

				// Fully shift to get corner x/y
				txu >>= SHIFT;
				txv >>= SHIFT;

				// Range check newly transformed x/y
				boolean inbound = true;
				if (txu < 0)
					inbound = false;
				else if (txu >= src_w - 1)
					inbound = false;
				if (txv < 0)
					inbound = false;
				else if (txv >= src_h - 1)
					inbound = false;

				if (inbound)
				{
					break;
				}

				// Pixel on the source border: add it to the edge list.
				if (txu > 0 && txv > 0)
				{
					buffer.xedge[buffer.nEdgePts] = (short) x;
					buffer.yedge[buffer.nEdgePts] = (short) y;
					buffer.tx_xedge[buffer.nEdgePts] = txi0 * x + txi2 * y + txi4;
					buffer.tx_yedge[buffer.nEdgePts] = txi1 * x + txi3 * y + txi5;
					buffer.nEdgePts++;
				}
				x++;

				// Stops at the row's right end, so a row with no interior pixel cannot walk past
				// its own span.
				if (x >= buffer.Xmax[y])
				{
					break;
				}
			}

			buffer.Xmin[y] = (short) x;

			x = buffer.Xmax[y];
			while (true)
			{
				int txu = txi0 * x + txi2 * y + txi4;
				int txv = txi1 * x + txi3 * y + txi5;
				// Fully shift to get corner x/y
				txu >>= SHIFT;
				txv >>= SHIFT;

				// Range check newly transformed x/y
				boolean inbound = true;
				if (txu < 0)
					inbound = false;
				else if (txu >= src_w - 1)
					inbound = false;
				if (txv < 0)
					inbound = false;
				else if (txv >= src_h - 1)
					inbound = false;

				if (inbound)
				{
					break;
				}

				// Pixel on the source border: add it to the edge list.
				if (txu > 0 && txv > 0)
				{
					buffer.xedge[buffer.nEdgePts] = (short) x;
					buffer.yedge[buffer.nEdgePts] = (short) y;
					buffer.tx_xedge[buffer.nEdgePts] = txi0 * x + txi2 * y + txi4;
					buffer.tx_yedge[buffer.nEdgePts] = txi1 * x + txi3 * y + txi5;
					buffer.nEdgePts++;
				}
				x--;

				// Stops at the left end already narrowed above, so the two walks never cross.
				if (x <= buffer.Xmin[y])
				{
					break;
				}
			}

			// Set new x/y values
			buffer.Xmax[y] = (short) x;
		}

		int yMin = buffer.Ymin;
		int yMax = buffer.Ymax;
		short xlo[] = buffer.Xmin;
		short xhi[] = buffer.Xmax;

		if (yMin > 0)
		{
			Arrays.fill(dst, 0, Math.min(yMin * dst_w, dst.length - 1), fill);
		}

		int m16us = (1 << bpp) - 1;

		// sampleMode 0 masks samples to bpp bits as unsigned values, and other modes use them
		// signed.
		if (sampleMode == 0)
		{

			for (int y = yMin; y <= yMax; y++)
			{
				int dc_curScanLine = y * dst_w;
				// Row origin in fixed point. Each column then adds txi0 and txi1, giving u =
				// txi0*x + txi2*y + txi4 in AffineTransform.getMatrix order {m00, m10, m01, m11,
				// m02, m12}.
				int base_x = txi2 * y + txi4;
				int base_y = txi3 * y + txi5;

				// Mask off if we are greater or less than our min and max..
				if (xlo[y] > 0)
				{
					Arrays.fill(dst, dc_curScanLine, dc_curScanLine + xlo[y], fill);
				}

				short xStart = xlo[y];
				short xStop = xhi[y];
				int m02 = txi0 * xStart;
				int m12 = txi1 * xStart;
				for (int x = xStart; x <= xStop; x++)
				{
					short sixel = fill;
					int xx_i = m02 + base_x;
					int yy_i = m12 + base_y;
					m02 += txi0;
					m12 += txi1;

					// Keep fractions of x/y
					int xf = xx_i & MASK;
					int yf = yy_i & MASK;

					// Full shift down to produce x/y indexes
					xx_i >>= SHIFT;
					yy_i >>= SHIFT;

					int x0 = xx_i;
					int x1 = xx_i + 1;
					int y0 = yy_i;
					int y1 = yy_i + 1;

					// Collect the 4 pixels for src image
					int pi00 = y0 * src_w + x0;
					int pi01 = y0 * src_w + x1;
					int pi10 = y1 * src_w + x0;
					int pi11 = y1 * src_w + x1;

					int c00 = src[srcOffset + pi00] & m16us & 0xFFFF;
					int c01 = src[srcOffset + pi01] & m16us & 0xFFFF;
					int c10 = src[srcOffset + pi10] & m16us & 0xFFFF;
					int c11 = src[srcOffset + pi11] & m16us & 0xFFFF;

					// interpolate vert/horiz in fixed point
					int c0 = (c00 << SHIFT) + (c10 - c00) * yf;
					int c1 = (c01 << SHIFT) + (c11 - c01) * yf;
					c0 >>= SHIFT;
					c1 >>= SHIFT;
					sixel = (short) (c0 + (((c1 - c0) * xf) >> SHIFT));

					dst[dc_curScanLine + x] = sixel;
				}

				if (xhi[y] < dst_w - 1
						&& dc_curScanLine + xhi[y] + 1 <= Math.min(dc_curScanLine + dst_w - 1, dst.length - 1))
				{
					Arrays.fill(dst, dc_curScanLine + xhi[y] + 1, dc_curScanLine + dst_w - 1, fill);
				}

			}
		}
		else
		{

			for (int y = yMin; y <= yMax; y++)
			{
				int dc_curScanLine = y * dst_w;
				int base_x = txi2 * y + txi4;
				int base_y = txi3 * y + txi5;

				// Mask off if we are greater or less than our min and max..
				if (xlo[y] > 0)
				{
					Arrays.fill(dst, dc_curScanLine, dc_curScanLine + xlo[y], fill);
				}

				short xStart = xlo[y];
				short xStop = xhi[y];
				int m02 = txi0 * xStart;
				int m12 = txi1 * xStart;
				for (int x = xStart; x <= xStop; x++)
				{
					short sixel = fill;
					int xx_i = m02 + base_x;
					int yy_i = m12 + base_y;
					m02 += txi0;
					m12 += txi1;

					// Keep fractions of x/y
					int xf = xx_i & MASK;
					int yf = yy_i & MASK;

					// Full shift down to produce x/y indexes
					xx_i = (xx_i >> SHIFT);
					yy_i = (yy_i >> SHIFT);

					int x0 = xx_i;
					int x1 = xx_i + 1;
					int y0 = yy_i;
					int y1 = yy_i + 1;

					// Collect the 4 pixels for src image
					int pi00 = y0 * src_w + x0;
					int pi01 = y0 * src_w + x1;
					int pi10 = y1 * src_w + x0;
					int pi11 = y1 * src_w + x1;

					int c00 = src[srcOffset + pi00];
					int c01 = src[srcOffset + pi01];
					int c10 = src[srcOffset + pi10];
					int c11 = src[srcOffset + pi11];

					// interpolate vert/horiz in fixed point
					int c0 = (c00 << SHIFT) + (c10 - c00) * yf;
					int c1 = (c01 << SHIFT) + (c11 - c01) * yf;
					c0 >>= SHIFT;
					c1 >>= SHIFT;
					sixel = (short) (c0 + (((c1 - c0) * xf) >> SHIFT));

					dst[dc_curScanLine + x] = sixel;
				}

				if (xhi[y] < dst_w - 1
						&& dc_curScanLine + xhi[y] + 1 <= Math.min(dc_curScanLine + dst_w - 1, dst.length - 1))
				{
					Arrays.fill(dst, dc_curScanLine + xhi[y] + 1, dc_curScanLine + dst_w - 1, fill);
				}

			}
		}

		if (yMax < dst_h - 1)
		{
			Arrays.fill(dst, (yMax + 1) * dst_w, dst.length, fill);
		}

		// Update Edge Points
		if (sampleMode == 0)
		{
			// Edge pixels are written last, after every background fill. They lie outside the
			// narrowed span, so the side fills covered them with background first. Neighbor
			// indices at or past src_w * src_h read as 0 instead of indexing past the source.
			for (int i = 0; i < buffer.nEdgePts; i++)
			{
				int x = buffer.xedge[i];
				int y = buffer.yedge[i];

				int txu = buffer.tx_xedge[i];
				int txv = buffer.tx_yedge[i];

				// Keep fractions of x/y
				int xf = txu & MASK;
				int yf = txv & MASK;

				// Full shift down to produce x/y indexes
				txu >>= SHIFT;
				txv >>= SHIFT;

				int x0 = txu;
				int x1 = txu + 1;
				int y0 = txv;
				int y1 = txv + 1;

				// Collect the 4 pixels for src image
				int pi00 = y0 * src_w + x0;
				int pi01 = y0 * src_w + x1;
				int pi10 = y1 * src_w + x0;
				int pi11 = y1 * src_w + x1;

				int c00 = pi00 < src_area ? src[srcOffset + pi00] & m16us & 0xFFFF : 0;
				int c01 = pi01 < src_area ? src[srcOffset + pi01] & m16us & 0xFFFF : 0;
				int c10 = pi10 < src_area ? src[srcOffset + pi10] & m16us & 0xFFFF : 0;
				int c11 = pi11 < src_area ? src[srcOffset + pi11] & m16us & 0xFFFF : 0;

				// interpolate vert/horiz in fixed point
				int c0 = (c00 << SHIFT) + (c10 - c00) * yf;
				int c1 = (c01 << SHIFT) + (c11 - c01) * yf;
				c0 >>= SHIFT;
				c1 >>= SHIFT;
				int sixel = c0 + (((c1 - c0) * xf) >> SHIFT);
				dst[y * dst_w + x] = (short) sixel;
			}
		}
		else
		{
			for (int i = 0; i < buffer.nEdgePts; i++)
			{
				int x = buffer.xedge[i];
				int y = buffer.yedge[i];

				int txu = buffer.tx_xedge[i];
				int txv = buffer.tx_yedge[i];

				// Keep fractions of x/y
				int xf = txu & MASK;
				int yf = txv & MASK;

				// Full shift down to produce x/y indexes
				txu >>= SHIFT;
				txv >>= SHIFT;

				int x0 = txu;
				int x1 = txu + 1;
				int y0 = txv;
				int y1 = txv + 1;

				// Collect the 4 pixels for src image
				int pi00 = y0 * src_w + x0;
				int pi01 = y0 * src_w + x1;
				int pi10 = y1 * src_w + x0;
				int pi11 = y1 * src_w + x1;

				int c00 = pi00 < src_area ? src[srcOffset + pi00] : 0;
				int c01 = pi01 < src_area ? src[srcOffset + pi01] : 0;
				int c10 = pi10 < src_area ? src[srcOffset + pi10] : 0;
				int c11 = pi11 < src_area ? src[srcOffset + pi11] : 0;

				// interpolate vert/horiz in fixed point
				int c0 = (c00 << SHIFT) + (c10 - c00) * yf;
				int c1 = (c01 << SHIFT) + (c11 - c01) * yf;
				c0 >>= SHIFT;
				c1 >>= SHIFT;
				int sixel = c0 + (((c1 - c0) * xf) >> SHIFT);
				dst[y * dst_w + x] = (short) sixel;
			}
		}

	} /* end of doBilinearShortToShortBox */

	/**
	 * Bilinear resampling of luminance int data to INT_RGB output for an arbitrary transform, using the row buffer
	 * outline like doBilinearShortToShortBox.
	 */
	public static void doBilinearIntToIntBox(double[] txForward, double[] txBack, int[] src, int srcOffset,
			int src_w, int src_h, int[] dst, int dst_w, int dst_h, RowBuffer buffer, short fill)
	{

		long start = System.currentTimeMillis();

		int src_area = src_w * src_h;
		int dc_area = dst.length;

		buffer.iul.setLocation(0, 0);
		buffer.ibl.setLocation(0, src_h - 1);
		buffer.iur.setLocation(src_w - 1, 0);
		buffer.ibr.setLocation(src_w - 1, src_h - 1);

		int ul_x, ul_y, bl_x, bl_y;
		int ur_x, ur_y, br_x, br_y;

		double xx = buffer.iul.getX() * txForward[0] + buffer.iul.getY() * txForward[2] + txForward[4];
		double yy = buffer.iul.getX() * txForward[1] + buffer.iul.getY() * txForward[3] + txForward[5];
		ul_x = (int) xx;
		ul_y = (int) yy;

		xx = buffer.ibl.getX() * txForward[0] + buffer.ibl.getY() * txForward[2] + txForward[4];
		yy = buffer.ibl.getX() * txForward[1] + buffer.ibl.getY() * txForward[3] + txForward[5];
		bl_x = (int) xx;
		bl_y = (int) yy;

		xx = buffer.iur.getX() * txForward[0] + buffer.iur.getY() * txForward[2] + txForward[4];
		yy = buffer.iur.getX() * txForward[1] + buffer.iur.getY() * txForward[3] + txForward[5];
		ur_x = (int) xx;
		ur_y = (int) yy;

		xx = buffer.ibr.getX() * txForward[0] + buffer.ibr.getY() * txForward[2] + txForward[4];
		yy = buffer.ibr.getX() * txForward[1] + buffer.ibr.getY() * txForward[3] + txForward[5];
		br_x = (int) xx;
		br_y = (int) yy;

		buffer.clear();
		Draw2DUtils.lineBresenham(ul_x, ul_y, ur_x, ur_y, Color.RED, buffer);
		Draw2DUtils.lineBresenham(ul_x, ul_y, bl_x, bl_y, Color.RED, buffer);
		Draw2DUtils.lineBresenham(bl_x, bl_y, br_x, br_y, Color.RED, buffer);
		Draw2DUtils.lineBresenham(ur_x, ur_y, br_x, br_y, Color.RED, buffer);

		int txi0 = (int) (txBack[0] * SCALE);
		int txi1 = (int) (txBack[1] * SCALE);
		int txi2 = (int) (txBack[2] * SCALE);
		int txi3 = (int) (txBack[3] * SCALE);
		int txi4 = (int) (txBack[4] * SCALE);
		int txi5 = (int) (txBack[5] * SCALE);

		buffer.nEdgePts = 0;

		for (int y = buffer.Ymin; y <= buffer.Ymax; y++)
		{
			int x = buffer.Xmin[y];
			while (true)
			{
				int txu = txi0 * x + txi2 * y + txi4;
				int txv = txi1 * x + txi3 * y + txi5;

				// Fully shift to get corner x/y
				txu >>= SHIFT;
				txv >>= SHIFT;

				// Range check newly transformed x/y
				boolean inbound = true;
				if (txu < 0)
					inbound = false;
				else if (txu >= src_w - 1)
					inbound = false;
				if (txv < 0)
					inbound = false;
				else if (txv >= src_h - 1)
					inbound = false;

				if (inbound)
				{
					break;
				}

				// Pixel on the source border: add it to the edge list.
				if (txu > 0 && txv > 0)
				{
					buffer.xedge[buffer.nEdgePts] = (short) x;
					buffer.yedge[buffer.nEdgePts] = (short) y;
					buffer.tx_xedge[buffer.nEdgePts] = txi0 * x + txi2 * y + txi4;
					buffer.tx_yedge[buffer.nEdgePts] = txi1 * x + txi3 * y + txi5;
					buffer.nEdgePts++;
				}
				x++;

				if (x >= buffer.Xmax[y])
				{
					break;
				}
			}

			buffer.Xmin[y] = (short) x;

			x = buffer.Xmax[y];
			while (true)
			{
				int txu = txi0 * x + txi2 * y + txi4;
				int txv = txi1 * x + txi3 * y + txi5;

				// Fully shift to get corner x/y
				txu >>= SHIFT;
				txv >>= SHIFT;

				// Range check newly transformed x/y
				boolean inbound = true;
				if (txu < 0)
					inbound = false;
				else if (txu >= src_w - 1)
					inbound = false;
				if (txv < 0)
					inbound = false;
				else if (txv >= src_h - 1)
					inbound = false;

				if (inbound)
				{
					break;
				}

				// Pixel on the source border: add it to the edge list.
				if (txu > 0 && txv > 0)
				{
					buffer.xedge[buffer.nEdgePts] = (short) x;
					buffer.yedge[buffer.nEdgePts] = (short) y;
					buffer.tx_xedge[buffer.nEdgePts] = txi0 * x + txi2 * y + txi4;
					buffer.tx_yedge[buffer.nEdgePts] = txi1 * x + txi3 * y + txi5;
					buffer.nEdgePts++;
				}
				x--;

				if (x <= buffer.Xmin[y])
				{
					break;
				}
			}

			// Set new x/y values
			buffer.Xmax[y] = (short) x;
		}

		int yMin = buffer.Ymin;
		int yMax = buffer.Ymax;
		short xlo[] = buffer.Xmin;
		short xhi[] = buffer.Xmax;

		if (yMin > 0)
		{
			Arrays.fill(dst, 0, Math.min(yMin * dst_w, dst.length - 1), fill);
		}

		for (int y = yMin; y <= yMax; y++)
		{
			int dc_curScanLine = y * dst_w;
			int base_x = txi2 * y + txi4;
			int base_y = txi3 * y + txi5;

			// Mask off if we are > or < our min and max..
			if (xlo[y] > 0)
			{
				Arrays.fill(dst, dc_curScanLine, dc_curScanLine + xlo[y], fill);
			}

			short xStart = xlo[y];
			short xStop = xhi[y];
			int m02 = xStart * txi0;
			int m12 = xStart * txi1;
			for (int x = xStart; x <= xStop; x++)
			{
				int xx_i = m02 + base_x;
				int yy_i = m12 + base_y;
				m02 += txi0;
				m12 += txi1;

				// Keep fractions of x/y
				int xf = xx_i & MASK;
				int yf = yy_i & MASK;

				// Full shift down to produce x/y indexes
				xx_i >>= SHIFT;
				yy_i >>= SHIFT;

				int x0 = xx_i;
				int x1 = xx_i + 1;
				int y0 = yy_i;
				int y1 = yy_i + 1;

				// Collect the 4 pixels for src image
				int pi00 = y0 * src_w + x0;
				int pi01 = y0 * src_w + x1;
				int pi10 = y1 * src_w + x0;
				int pi11 = y1 * src_w + x1;

				int c00 = src[srcOffset + pi00] & 0xFF;
				int c01 = src[srcOffset + pi01] & 0xFF;
				int c10 = src[srcOffset + pi10] & 0xFF;
				int c11 = src[srcOffset + pi11] & 0xFF;

				// interpolate vert/horiz in fixed point
				int c0 = (c00 << SHIFT) + (c10 - c00) * yf;
				int c1 = (c01 << SHIFT) + (c11 - c01) * yf;
				c0 >>= SHIFT;
				c1 >>= SHIFT;
				int sixel = c0 + (((c1 - c0) * xf) >> SHIFT);

				// Only the low byte of the source is used, written as gray into R, G and B with
				// full alpha.
				dst[dc_curScanLine + x] = 0xFF000000 | (sixel << 16) | (sixel << 8) | sixel;
			}

			if (xhi[y] < dst_w - 1
					&& dc_curScanLine + xhi[y] + 1 <= Math.min(dc_curScanLine + dst_w - 1, dst.length - 1))
			{
				Arrays.fill(dst, dc_curScanLine + xhi[y] + 1, dc_curScanLine + dst_w - 1, fill);
			}

		}

		if (yMax < dst_h - 1)
		{
			Arrays.fill(dst, Math.max(yMax + 1, 0) * dst_w, dst.length, fill);
		}

		// Update Edge Points
		for (int i = 0; i < buffer.nEdgePts; i++)
		{
			int x = buffer.xedge[i];
			int y = buffer.yedge[i];

			int txu = buffer.tx_xedge[i];
			int txv = buffer.tx_yedge[i];

			// Keep fractions of x/y
			int xf = txu & MASK;
			int yf = txv & MASK;

			// Full shift down to produce x/y indexes
			txu >>= SHIFT;
			txv >>= SHIFT;

			int x0 = txu;
			int x1 = txu + 1;
			int y0 = txv;
			int y1 = txv + 1;

			// Collect the 4 pixels for src image
			int pi00 = y0 * src_w + x0;
			int pi01 = y0 * src_w + x1;
			int pi10 = y1 * src_w + x0;
			int pi11 = y1 * src_w + x1;

			int c00 = pi00 < src_area ? src[srcOffset + pi00] & 0xFF : 0;
			int c01 = pi01 < src_area ? src[srcOffset + pi01] & 0xFF : 0;
			int c10 = pi10 < src_area ? src[srcOffset + pi10] & 0xFF : 0;
			int c11 = pi11 < src_area ? src[srcOffset + pi11] & 0xFF : 0;

			// interpolate vert/horiz in fixed point
			int c0 = (c00 << SHIFT) + (c10 - c00) * yf;
			int c1 = (c01 << SHIFT) + (c11 - c01) * yf;
			c0 >>= SHIFT;
			c1 >>= SHIFT;
			int sixel = c0 + (((c1 - c0) * xf) >> SHIFT);

			dst[y * dst_w + x] = 0xFF000000 | (sixel << 16) | (sixel << 8) | sixel;
		}

	} /* end of doBilinearIntToIntBox */

	/**
	 * Raster target for the Bresenham outline of the transformed source. For each output row it
	 * keeps the leftmost and rightmost outline x. It also carries the edge-point list that the Box
	 * resamplers fill and then consume.
	 */
	public static class RowBuffer implements Draw2DUtils.Raster2D
	{
		private int width = 0;

		private int height = 0;

		public short[] Xmin = null;

		public short[] Xmax = null;

		public short xedge[] = null;

		public short yedge[] = null;

		public int tx_xedge[] = null;

		public int tx_yedge[] = null;

		public int nEdgePts = 0;

		public int Ymin = Integer.MAX_VALUE;

		public int Ymax = Integer.MIN_VALUE;

		public int xmin = Integer.MAX_VALUE;

		public int xmax = Integer.MIN_VALUE;

		public Point2D iul = new Point2D.Double(0, 0);

		public Point2D ibl = new Point2D.Double(0, 0);

		public Point2D iur = new Point2D.Double(0, 0);

		public Point2D ibr = new Point2D.Double(0, 0);

		/**
		 * Xmin and Xmax hold one span per output row. The edge arrays hold up to 3 * max(w, h)
		 * border pixels.
		 */
		public RowBuffer(int w, int h)
		{
			width = w;
			height = h;
			Xmin = new short[height];
			Xmax = new short[height];
			nEdgePts = 0;
			int dim = width > height ? width : height;
			xedge = new short[3 * dim];
			yedge = new short[3 * dim];
			tx_xedge = new int[3 * dim];
			tx_yedge = new int[3 * dim];
		}

		public final int getWidth()
		{
			return width;
		}

		public final int getHeight()
		{
			return height;
		}

		/**
		 * Spans start as an impossible range, with min above max, so the first setPixel on a row
		 * or on the image wins.
		 */
		public final void clear()
		{
			Arrays.fill(Xmin, (short) Short.MAX_VALUE);
			Arrays.fill(Xmax, (short) Short.MIN_VALUE);
			Ymin = Short.MAX_VALUE;
			Ymax = Short.MIN_VALUE;
		}

		/**
		 * A point above the output only pins Ymin to 0, and a point below only pins Ymax to the
		 * last row, so an outline that leaves the image still covers the visible rows. x is
		 * clamped instead, so every visible row it crosses gets a span.
		 */
		public final void setPixel(int x, int y)
		{
			// clip
			if (y < 0)
			{
				Ymin = 0;
				return;
			}
			else if (y >= height)
			{
				Ymax = height - 1;
				return;
			}

			if (x < 0)
			{
				x = 0;
			}
			else if (x >= width)
			{
				x = width - 1;
			}

			if (y < Ymin)
				Ymin = y;
			if (y > Ymax)
				Ymax = y;
			if (x < Xmin[y])
				Xmin[y] = (short) x;
			if (x > Xmax[y])
				Xmax[y] = (short) x;

			// Image wide domains
			if (x < xmin)
				xmin = x;
			if (x > xmax)
				xmax = x;

		}

	} /* end of static class RowBuffer */

	public static class LuminanceI2Pipeline extends XpJPipeline
	{

		private int outWidth, outHeight;

		private int inWidth, inHeight;

		private BufferedImage cacheImage = null;

		// Method level variables for memory efficiency
		private AffineTransform inverse = new AffineTransform();

		private double[] tx = new double[6];

		private double[] itx = new double[6];

		private Point2D iul = new Point2D.Double(0, 0);

		private Point2D ibl = new Point2D.Double(0, 0);

		private Point2D iur = new Point2D.Double(0, 0);

		private Point2D ibr = new Point2D.Double(0, 0);

		private Point2D tx_iul = new Point2D.Double();

		private Point2D tx_ibl = new Point2D.Double();

		private Point2D tx_iur = new Point2D.Double();

		private Point2D tx_ibr = new Point2D.Double();

		// Render Timers
		private long totalTime = 0;

		private int nRender = 0;

		private int outputType = BufferedImage.TYPE_INT_RGB;

		public LuminanceI2Pipeline()
		{
			outHeight = 0;
			outWidth = 0;
		}

		protected void renderImage(Graphics2D g2d, Rectangle r, XpJImage2DRenderer ir2d, AffineTransform current_tx)
		{
			double xMin = 0;
			double xMax = 0;
			double yMin = 0;
			double yMax = 0;

			int ixMin = 0;
			int ixMax = 0;
			int iyMin = 0;
			int iyMax = 0;

			// Source image pull
			XpImageDrawable dr = ir2d.getDrawable();
			if (dr == null)
			{
				return;
			}

			// Check the cache image for bounds change
			if (outWidth != r.width || outHeight != r.height)
			{
				// If so - update it and notify that it changed
				outWidth = r.width;
				outHeight = r.height;
				// outputType starts as TYPE_INT_RGB, so the byte gray cache is used only when
				// outputType is 0. A new cache forces a full re-render.
				int cacheType = ((this.outputType == 0) ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
				cacheImage = new BufferedImage(outWidth, outHeight, cacheType);
				setChangeRender(true);
			}

			/*
			 * Handle updates on the input image.
			 */
			BufferedImage img = dr.getBufferedImage();
			int srcWidth = img.getWidth();
			int srcHeight = img.getHeight();
			if (inWidth != srcWidth || inHeight != srcHeight)
			{
				inWidth = srcWidth;
				inHeight = srcHeight;
			}

			boolean computeSuccess = false;
			if (ir2d.isComputePixelTransfer())
			{
				ir2d.computePixelTransfer();

				// tell the ir2d that the pixel transfer is complete
				ir2d.setComputePixelTransfer(false);

				computeSuccess = true;
			}

			// Fuse the image layers if needed
			BufferedImage pc = img;
			pc = fuseIt(pc, ir2d, computeSuccess);
			if (pc != img)
			{
				setChangeRender(true);
			}

			current_tx.getMatrix(tx);

			// Identity scale with equal sizes: the source is drawn directly at the int-truncated
			// translation and the cache is not touched.
			if (srcWidth == outWidth && srcHeight == outHeight && tx[0] == 1 && tx[1] == 0 && tx[2] == 0 && tx[3] == 1)
			{
				g2d.drawImage(pc, (int) tx[4], (int) tx[5], null);
				return;
			}

			// Only re-render the cache image when something changed
			if (isChangeRender())
			{

				calcInverse(current_tx, inverse);
				inverse.getMatrix(itx);

				// First column of the inverse: where one output step in x lands in the source.
				double dimx = itx[0] * 1 + itx[2] * 0;
				double dimy = itx[1] * 1 + itx[3] * 0;

				// Compute rows/column orthogonality
				double ortho = dimx * (itx[0] * 0 + itx[2] * 1) + dimy * (itx[1] * 0 + itx[3] * 1);
				// Absolute dot product of the inverse's two columns; near 0 means its axes are
				// perpendicular.
				ortho = Math.abs(ortho);

				// Flag for rotations by a multiple of 90 degrees
				boolean is90rot = (int) (Math.toDegrees(Math.acos((dimx * 1 + dimy * 0)
						/ Math.sqrt(dimx * dimx + dimy * dimy))) * 10000.0)
						% 900000 == 0;

				// The angle of the first column to the x axis, in degrees times 10000 and
				// truncated, must be a multiple of 900000 (90 degrees). 90.0 degrees gives 900000
				// % 900000 = 0, while 45 degrees gives 450000. Together with a near-zero ortho
				// this selects the upright resampler.
				if (is90rot && ortho < 0.0001)
				{
					// Get pointer for buffered image data.
					DataBuffer db = pc.getRaster().getDataBuffer();
					int srcOffset = db.getOffset();
					int[] src = ((DataBufferInt) db).getData();

					// And also for the cache image
					db = cacheImage.getRaster().getDataBuffer();
					int[] dst = ((DataBufferInt) db).getData();

					// tx is the forward matrix and itx its inverse; the upright resampler needs
					// both.
					doBilinearToINT_RGBUpright(tx, itx, src, srcOffset, srcWidth, srcHeight, dst, outWidth, outHeight,
							iul, ibl, iur, ibr, 0x00);

				}
				else
				{

					int destBlank = 0x00;

					// Corners here use the full source size rather than size minus one.
					ibl.setLocation(0, srcHeight);
					iur.setLocation(srcWidth, 0);
					ibr.setLocation(srcWidth, srcHeight);

					/* Initial values for Top Left Corner */
					current_tx.transform(iul, tx_iul);
					double xx = tx_iul.getX();
					double yy = tx_iul.getY();
					xMin = xx;
					xMax = xx;
					yMin = yy;
					yMax = yy;

					/* Compute Bottom Left Corner */
					current_tx.transform(ibl, tx_ibl);
					xx = tx_ibl.getX();
					yy = tx_ibl.getY();
					yMin = Math.min(yMin, yy);
					yMax = Math.max(yMax, yy);
					xMin = Math.min(xMin, xx);
					xMax = Math.max(xMax, xx);

					/* Compute Top Right Corner */
					current_tx.transform(iur, tx_iur);
					xx = tx_iur.getX();
					yy = tx_iur.getY();
					yMin = Math.min(yMin, yy);
					yMax = Math.max(yMax, yy);
					xMin = Math.min(xMin, xx);
					xMax = Math.max(xMax, xx);

					/* Compute Bottom Right Corner */
					current_tx.transform(ibr, tx_ibr);
					xx = tx_ibr.getX();
					yy = tx_ibr.getY();
					yMin = Math.min(yMin, yy);
					yMax = Math.max(yMax, yy);
					xMin = Math.min(xMin, xx);
					xMax = Math.max(xMax, xx);

					// Bounds are truncated to int and clamped to the output before the general
					// resampler runs.
					iyMin = (int) Math.max(yMin, 0);
					iyMax = (int) Math.min(yMax, outHeight - 1);
					ixMin = (int) Math.max(xMin, 0);
					ixMax = (int) Math.min(xMax, outWidth - 1);

					/* Get pointer for buffered image data. */
					int[] src = ((DataBufferInt) pc.getRaster().getDataBuffer()).getData();

					/* And also for the cache image */
					DataBuffer db;
					if (outputType == 0)
					{
						db = cacheImage.getRaster().getDataBuffer();
						byte[] dst = ((DataBufferByte) db).getData();
						doBilinearToBYTE(itx, src, inWidth, inHeight, dst, outWidth, outHeight, ixMin, ixMax, iyMin,
								iyMax, (byte) 0x00);
					}
					else
					{
						db = cacheImage.getRaster().getDataBuffer();
						int[] dst = ((DataBufferInt) db).getData();
						doBilinearToINT_RGB(itx, src, inWidth, inHeight, dst, outWidth, outHeight, ixMin, ixMax, iyMin,
								iyMax, 0x00);
					}

				}

			}

			g2d.drawImage(cacheImage, 0, 0, null);
		}

	} /* end of static class LuminanceI2Pipeline */

	public static class LuminanceIPipeline extends XpJPipeline
	{
		private int outWidth, outHeight;

		private int inWidth, inHeight;

		private BufferedImage cacheImage = null;

		// Method level variables for memory efficiency
		private AffineTransform inverse = new AffineTransform();

		private double md[] = new double[6];

		private double imd[] = new double[6];

		private XpJPipeline.RowBuffer rb = null;

		private int outputType = BufferedImage.TYPE_INT_RGB;

		public short BG_VAL = 0x0000;

		public LuminanceIPipeline()
		{
			outHeight = 0;
			outWidth = 0;

		}

		protected void renderImage(Graphics2D g2d, Rectangle r, XpJImage2DRenderer ir2d, AffineTransform current_tx)
		{

			// Source image pull
			XpImageDrawable dr = ir2d.getDrawable();
			if (dr == null)
			{
				return;
			}

			// Check the cache image for bounds change
			if (outWidth != r.width || outHeight != r.height)
			{
				// If so - update it and notify that it changed
				outWidth = r.width;
				outHeight = r.height;
				int cacheType = ((this.outputType == 0) ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
				cacheImage = new BufferedImage(outWidth, outHeight, cacheType);
				// The row buffer is sized to the output, so it is rebuilt together with the cache.
				rb = new XpJPipeline.RowBuffer(outWidth, outHeight);
				setChangeRender(true);
			}

			/*
			 * Handle updates on the input image.
			 */
			BufferedImage img = dr.getBufferedImage();
			int srcWidth = img.getWidth();
			int srcHeight = img.getHeight();
			if (inWidth != srcWidth || inHeight != srcHeight)
			{
				inWidth = srcWidth;
				inHeight = srcHeight;
			}

			boolean computeSuccess = false;
			if (ir2d.isComputePixelTransfer())
			{
				ir2d.computePixelTransfer();

				// tell the ir2d that the pixel transfer is complete
				ir2d.setComputePixelTransfer(false);

				computeSuccess = true;
			}

			// Fuse the image layers if needed
			BufferedImage pc = img;
			pc = fuseIt(pc, ir2d, computeSuccess);
			if (pc != img)
			{
				setChangeRender(true);
			}

			current_tx.getMatrix(md);

			if (srcWidth == outWidth && srcHeight == outHeight && md[0] == 1 && md[1] == 0 && md[2] == 0 && md[3] == 1)
			{
				g2d.drawImage(pc, (int) md[4], (int) md[5], null);
				return;
			}

			// Only re-render the cache image when something changed
			if (isChangeRender())
			{

				calcInverse(current_tx, inverse);
				inverse.getMatrix(imd);

				// compute local tx matrix local copy
				current_tx.getMatrix(md);

				// Get pointer for buffered image data.
				DataBuffer db = pc.getRaster().getDataBuffer();
				int[] src = ((DataBufferInt) db).getData();

				// And also for the cache image
				if (outputType != 0)
				{
					// Only the INT_RGB cache is resampled, through the outline-based Box path.
					int[] dst = ((DataBufferInt) cacheImage.getRaster().getDataBuffer()).getData();
					doBilinearIntToIntBox(md, imd, src, db.getOffset(), srcWidth, srcHeight, dst, outWidth, outHeight,
							rb, BG_VAL);
				}

			}

			g2d.drawImage(cacheImage, 0, 0, null);
		}

	} /* end of static class LuminanceIPipeline */

	public static class LuminanceCachePipeline extends XpJPipeline
	{
		private int outWidth, outHeight;

		private BufferedImage cacheImage = null;

		private boolean cacheRender = false;

		private int noChangeRun = 0;

		// Method level variables for memory efficiency
		private AffineTransform inverse = new AffineTransform();

		public LuminanceCachePipeline()
		{
			outHeight = 0;
			outWidth = 0;
			noChangeRun = 0;
		}

		/**
		 * Zeroing the size forces a new cache and a fresh render on the next call.
		 */
		public final void dispose()
		{
			outHeight = 0;
			outWidth = 0;
			cacheImage = null;
			cacheRender = false;
		}

		protected void renderImage(Graphics2D g2d, Rectangle r, XpJImage2DRenderer ir2d, AffineTransform current_tx)
		{
			XpImageDrawable dr = ir2d.getDrawable();
			if (dr == null)
			{
				return;
			}

			// Check the cache image for bounds change
			if (outWidth != r.width || outHeight != r.height)
			{
				// If so - update it and notify that it changed
				outWidth = r.width;
				outHeight = r.height;
				int cacheType = dr.getBufferedImageType();
				cacheImage = new BufferedImage(outWidth, outHeight, cacheType);

				setChangeRender(true);
			}

			if (isChangeRender())
			{
				// A change drops the cache, so direct drawing resumes until two quiet renders pass
				// again.
				noChangeRun = 0;
				cacheRender = false;
			}
			else
			{
				noChangeRun++;
			}

			boolean computeSuccess = false;
			if (ir2d.isComputePixelTransfer())
			{
				ir2d.computePixelTransfer();

				// tell the ir2d that the pixel transfer is complete
				ir2d.setComputePixelTransfer(false);

				computeSuccess = true;
				// New pixel data restarts the quiet count without dropping an already filled
				// cache.
				noChangeRun = 0;
			}

			BufferedImage img = dr.getBufferedImage();
			// Fuse the image layers if needed
			BufferedImage pc = fuseIt(img, ir2d, computeSuccess);
			if (pc != img)
			{
				cacheRender = false;
				noChangeRun = 0;
			}

			// If we have 2 runs without any changes - (re)populate
			// the cache buffer.
			if (noChangeRun == 2)
			{
				// After exactly two quiet renders, the cache is filled once through Java2D with
				// the current background, interpolation hint, clip and transform. Later quiet
				// renders skip the refill and only draw the cache.
				Graphics2D c2d = (Graphics2D) cacheImage.getGraphics();
				c2d.setBackground(ir2d.getBackground());
				c2d.clearRect(0, 0, outWidth, outHeight);
				Object interp = ir2d.getInterpolationHint();
				// The hint is only set for other interpolation modes. For nearest neighbor the
				// graphics default is left in place.
				if (interp != RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
				{
					c2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interp);
				}
				ir2d.applyClip(c2d);
				c2d.drawRenderedImage(pc, current_tx);
				ir2d.clearClip(c2d);
				c2d.dispose();
				cacheRender = true;
			}

			if (cacheRender)
			{
				g2d.drawImage(cacheImage, 0, 0, null);
			}
			else
			{
				g2d.drawRenderedImage(pc, current_tx);
			}

		}

	} /* end of static class LuminanceCachePipeline */

	public static class LuminancePipeline extends XpJPipeline
	{
		// Method level variables for memory efficiency
		private AffineTransform inverse = new AffineTransform();

		public LuminancePipeline()
		{
			super();
		}

		protected void renderImage(Graphics2D g2d, Rectangle r, XpJImage2DRenderer ir2d, AffineTransform current_tx)
		{
			boolean computeSuccess = false;
			if (ir2d.isComputePixelTransfer())
			{
				ir2d.computePixelTransfer();

				// tell the ir2d that the pixel transfer is complete
				ir2d.setComputePixelTransfer(false);

				computeSuccess = true;
			}

			BufferedImage pc = ir2d.getDrawable().getBufferedImage();

			// Fuse the image layers if needed
			pc = fuseIt(pc, ir2d, computeSuccess);

			calcInverse(current_tx, inverse);

			// Multiplying by the inverse after drawing puts g2d back to its incoming transform for
			// later drawing.
			g2d.transform(current_tx);
			g2d.drawImage(pc, 0, 0, null);
			g2d.transform(inverse);
		}

	} /* end of static class LuminancePipeline */

	public static class GenericPipeline extends XpJPipeline
	{
		private BufferedImage cacheImage = null;

		public GenericPipeline()
		{
			super();
		}

		protected void renderImage(Graphics2D g2d, Rectangle r, XpJImage2DRenderer ir2d, AffineTransform current_tx)
		{
			boolean computeSuccess = false;
			RenderedImage img = ir2d.getImage();

			// Drain Updates, but we make private cache when we have
			// source.
			if (ir2d.isComputePixelTransfer())
			{

				// tell the ir2d that the pixel transfer is complete
				ir2d.setComputePixelTransfer(false);

				computeSuccess = true;
				if (img instanceof BufferedImage)
				{
					BufferedImage bimg = (BufferedImage) img;
					int w = bimg.getWidth();
					int h = bimg.getHeight();
					int type = bimg.getType();
					// Only TYPE_CUSTOM byte images are repacked into an INT_RGB copy. Other types
					// drop the copy and draw the source as is.
					if (type == BufferedImage.TYPE_CUSTOM)
					{

						// Init cacheImage
						if (cacheImage == null || cacheImage.getWidth() != w || cacheImage.getHeight() != h)
						{
							cacheImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
						}

						// pointers for input / out
						DataBuffer db = bimg.getRaster().getDataBuffer();
						if (db instanceof DataBufferByte)
						{
							byte[] bpixels = ((DataBufferByte) db).getData();
							DataBuffer db2 = cacheImage.getRaster().getDataBuffer();
							int[] ipixels = ((DataBufferInt) db2).getData();

							// sample model stuff follows.
							int[] bandOffsets = { 0, 1, 2 };
							// The defaults assume three interleaved bytes in R, G, B order. A
							// ComponentSampleModel supplies the real offsets and stride.
							int pixelStride = 3;

							final SampleModel sampleModel = bimg.getRaster().getSampleModel();
							if (sampleModel instanceof ComponentSampleModel)
							{
								bandOffsets = ((ComponentSampleModel) sampleModel).getBandOffsets();
								pixelStride = ((ComponentSampleModel) sampleModel).getPixelStride();
							}

							// loop through pixels and pack them as RGB
							for (int i = 0, index = 0; i < ipixels.length; i++, index += pixelStride)
							{
								// One output pixel is read per pixelStride bytes. With stride 3
								// and offsets {2, 1, 0}, red comes from byte index + 2.
								int red = (bpixels[bandOffsets[0] + index] & 0xFF) << 16;
								int green = (bpixels[bandOffsets[1] + index] & 0xFF) << 8;
								int blue = bpixels[bandOffsets[2] + index] & 0xFF;
								int rgba = 0xFF000000 | red | green | blue;
								ipixels[i] = rgba;
							}
							img = cacheImage;
						}
						else
						{
							// release the cache image
							cacheImage = null;
						}
					}
					else
					{
						// release the cache image
						cacheImage = null;
					}
				}

			}
			else
			{
				// Without a new pixel transfer, the copy repacked on an earlier call is reused.
				if (cacheImage != null)
				{
					img = cacheImage;
				}

			}

			// Fusion needs a BufferedImage; any other RenderedImage is drawn unfused.
			if (img instanceof BufferedImage)
			{
				img = fuseIt((BufferedImage) img, ir2d, computeSuccess);
			}
			g2d.drawRenderedImage(img, current_tx);
		}

	} /* end of static class GenericPipeline */

} /* end of class XpJPipeline */
