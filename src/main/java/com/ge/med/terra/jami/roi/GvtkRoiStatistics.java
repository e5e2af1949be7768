/*
 * Computes region-of-interest measurements over one image slice by rasterising the shape into a
 * one-bit mask the size of the slice, then collecting pixel statistics, area and a histogram over
 * the pixels whose mask bit is set. setImage must run first; it records the slice size and rescale
 * values and sizes the mask, and without an image the measuring calls skip their work. drawBitmap
 * picks the fill by shape type. Rectangles and ellipses are tested analytically after undoing the
 * rotation, with whole 128-pixel blocks filled at once. General paths are flattened to a polygon,
 * outlined, and flood-filled from outside, and other shapes are drawn with Java2D. Scratch points,
 * transforms and the statistics object belong to each instance and are reused across calls, while
 * the polygon fill buffers are static and shared by all instances.
 */
package com.ge.med.terra.jami.roi;

import com.ge.med.jnu.statistics.JnHistogram;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpPixelStatistics;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.Arrays;

/**
 * Holds one mask per instance, sized to the last image set; each measurement call overwrites it,
 * so the image returned by getPixels reflects only the latest shape drawn.
 */
public class GvtkRoiStatistics implements RoiStatistics {
	/**
	 * Masks for the 8 pixels packed into each mask byte, indexed by x % 8: index 0 is the high
	 * bit, so pixel x = 0 is bit 7 and x = 7 is bit 0, the packing TYPE_BYTE_BINARY uses.
	 */
	public static final byte bitmasks[] = { (byte) 0x80, 0x40, 0x20, 0x10,
			0x08, 0x04, 0x02, 0x01 };
	/**
	 * Side of the square blocks tested by the rectangle and ellipse fills; block mode is used only
	 * when both sides of the shape exceed it.
	 */
	private static final int BLOCK_DIM = 128;
	/**
	 * Per-cell states of the static polygon buffer: every cell starts UNDEF, outline cells become
	 * EDGE, and the flood fill turns cells reachable from the bounding-box border EMPTY; any cell
	 * not EMPTY ends up in the mask.
	 */
	public static final byte EDGE = 2;
	public static final byte UNDEF = 1;
	public static final byte EMPTY = 0;
	// instance vars
	private XpImage img = null;
	/**
	 * Single statistics object, filled by calcStats and returned by getPixelStatistics; callers
	 * get the same instance each time, so its values change with the next call.
	 */
	private XpPixelStatistics ps = new XpPixelStatistics();
	/**
	 * One-bit mask whose rows are ceil(width / 8) bytes long; it is recreated only when the slice
	 * size changes.
	 */
	private BufferedImage bitimg = null;
	private int width = 0;
	private int height = 0;
	/**
	 * Pixel count from the last statistics run; -1 until getPixelStatistics has run with an image
	 * set.
	 */
	private int numPixels = -1;
	/**
	 * Linear map from stored to output values: value = stored * rescaleSlope + rescaleIntercept.
	 */
	private double rescaleSlope = 1;
	private double rescaleIntercept = 0;
	/**
	 * Reusable polygon vertices for general paths, allocated lazily with 2048 entries and enlarged
	 * by configurePath.
	 */
	private Point2D pts[] = null;
	/**
	 * Rotation by rotang that drawBitmap uses to derive dirx and diry, the per-column and per-row
	 * steps of the incremental marking loops.
	 */
	private AffineTransform rot = new AffineTransform();
	private Point2D tmpPoint1 = new Point2D.Double();
	private Point2D dirx = new Point2D.Double();
	private Point2D diry = new Point2D.Double();
	private Point2D tempPt1 = new Point2D.Double();
	private Point2D tempPt2 = new Point2D.Double();
	/**
	 * Scratch transform shared by the rectangle and ellipse fills: it first rotates the box
	 * corners, then is reset to the inverse rotation used for the inside tests.
	 */
	private AffineTransform tempAT = new AffineTransform();
	private Point2D rectSrc = new Point2D.Double();
	private Point2D rectDst = new Point2D.Double();
	private Point2D ellipseSrc = new Point2D.Double();
	private Point2D ellipseDst = new Point2D.Double();
	// incremental rectangle/ellipse marking internal variables
	private Point2D ept = new Point2D.Double();
	private Point2D rpt = new Point2D.Double();
	// PolyLineFill internal variables
	private static byte[] internalBuffer = null;
	private static int stack[] = null;
	private static int len = 0;
	private static double _reg[] = new double[6];

	/**
	 * A new image of the same slice size keeps the existing mask; a null image only clears img and
	 * leaves the previous size and rescale values.
	 */
	public void setImage(final XpImage img) {
		this.img = img;
		if (img != null) {
			width = img.getSlice().width;
			height = img.getSlice().height;
			rescaleSlope = img.getRescaleSlope();
			rescaleIntercept = img.getRescaleIntercept();
			if (bitimg == null || width != bitimg.getWidth()
					|| height != bitimg.getHeight()) {
				bitimg = new BufferedImage(width, height,
						BufferedImage.TYPE_BYTE_BINARY);
			}
		}
	}

	/**
	 * Area is the mask pixel count times the pixel width times the pixel height; for example, 200
	 * pixels at 0.5 x 0.5 give 50. Returns -1 without an image.
	 */
	public double getArea(final Shape rect, final double angle) {
		if (img != null) {
			final double cfX = img.getPixelDimensionX();
			final double cfY = img.getPixelDimensionY();
			getPixelStatistics(rect, angle);
			return (numPixels * cfX * cfY);
		}
		return -1;
	}

	/**
	 * Length comes from the shape and the pixel dimensions alone; angle is not used and no mask is
	 * drawn.
	 */
	public double getLength(final Shape rect, final double angle) {
		if (img != null) {
			return XpImageUtils.calcShapeLength(rect,
					img.getPixelDimensionX(), img.getPixelDimensionY());
		}
		return -1;
	}

	/**
	 * Draws the mask, then runs the statistics over a window around the shape. The window must
	 * hold every set bit, so with rotation it uses the square around the circle through the box
	 * corners, which covers the box at any angle.
	 */
	public XpPixelStatistics getPixelStatistics(final Shape shape,
			final double rotang) {
		if (img != null) {
			drawBitmap(shape, rotang);
			Rectangle2D rect = shape.getBounds2D();
			double mdw = rect.getWidth();
			double mdh = rect.getHeight();
			double mx = rect.getX();
			double my = rect.getY();
			// Example: a 60 x 80 box has a half-diagonal of 50, so the window is a 100 x 100
			// square centred on the box.
			if (rotang != 0) {
				double w2 = rect.getWidth() * .5;
				double h2 = rect.getHeight() * .5;
				double radius = Math.sqrt(w2 * w2 + h2 * h2);
				double mcx = rect.getX() + w2;
				double mcy = rect.getY() + h2;
				mdw = 2d * radius;
				mdh = 2d * radius;
				mx = mcx - radius;
				my = mcy - radius;
			}
			int x1 = (int) mx;
			int y1 = (int) my;
			int x2 = (int) (mx + mdw);
			int y2 = (int) (my + mdh);
			// Two pixels of padding absorb the rounding from the int casts above.
			x1 -= 2;
			y1 -= 2;
			x2 += 2;
			y2 += 2;
			calcStats(x1, y1, x2, y2);
			// Copied so that getArea can scale it by the pixel dimensions.
			numPixels = ps.getNumPixels();
		}
		return ps;
	}

	/**
	 * A BufferedImage exposes its own raster; any other RenderedImage is read through getData.
	 */
	private static Raster getRaster(RenderedImage ri) {
		Raster raster = null;
		if (ri != null) {
			if (ri instanceof BufferedImage) {
				raster = ((BufferedImage) ri).getRaster();
			} else {
				raster = ri.getData();
			}
		}
		return raster;
	}

	/**
	 * Hands the stored pixels, the mask and the rescale values to XpImageUtils, which fills ps for
	 * the window x1, y1 to x2, y2.
	 */
	protected void calcStats(int x1, int y1, int x2, int y2) {
		if (img != null) {
			int representation = XpImageUtils.getPixelRepresentation(img);
			XpImageUtils.calcStats(img.getPixelData(), bitimg, rescaleSlope,
					rescaleIntercept, representation, x1, y1, x2, y2, ps);
		}
	}

	public RenderedImage getPixelData() {
		if (img != null)
			return img.getPixelData();
		return null;
	}

	protected BufferedImage getBitImage() {
		return bitimg;
	}

	public double getRescaleSlope() {
		return rescaleSlope;
	}

	public double getRescaleIntercept() {
		return rescaleIntercept;
	}

	/**
	 * Returns the shared mask itself after drawing; the next draw overwrites it.
	 */
	public BufferedImage getPixels(final Shape shape, final double rotang) {
		if (img != null) {
			drawBitmap(shape, rotang);
			return bitimg;
		}
		return null;
	}

	/**
	 * Fills hg, or a new 80-bucket histogram when hg is null, with the rescaled values of the
	 * pixels under the shape; without an image, hg is returned untouched.
	 */
	public JnHistogram calcHistogram(final Shape shape, final double rotang,
			final JnHistogram hg) {
		JnHistogram histogram = hg;
		if (img != null) {
			if (histogram == null)
				histogram = new JnHistogram(80);
			int totals[] = histogram.histogram;
			Point maximumPt = histogram.maximumPt;
			Arrays.fill(totals, 0);
			XpPixelStatistics ps = getPixelStatistics(shape, rotang);
			int nBuckets = totals.length;
			// Buckets split min to max evenly; for example, min 0, max 400 and 80 buckets give a
			// bucketSize of 5.
			double bucketSize = (ps.max - ps.min) / nBuckets;
			// Bytes per mask row, ceil(width / 8); for example, a width of 513 gives 65.
			int scanlineStride = width / 8;
			if ((width % 8) != 0) {
				++scanlineStride;
			}
			// Only the four buffer types below are read; for any other type all three arrays stay
			// null and pval stays 0.
			DataBuffer db = getRaster(img.getPixelData()).getDataBuffer();
			short ushort[] = null;
			byte byteArr[] = null;
			int intArr[] = null;
			if (db instanceof DataBufferUShort) {
				ushort = ((DataBufferUShort) db).getData();
			} else if (db instanceof DataBufferShort) {
				ushort = ((DataBufferShort) db).getData();
			} else if (db instanceof DataBufferByte) {
				byteArr = ((DataBufferByte) db).getData();
			} else if (db instanceof DataBufferInt) {
				intArr = ((DataBufferInt) db).getData();
			}
			// Representation 0 reads short samples as unsigned, and any other value reads them as
			// signed.
			int representation = XpImageUtils.getPixelRepresentation(img);
			int pval = 0;
			int histogramPeakVal = 0;
			int histogramPeakX = 0;
			byte data[] = ((DataBufferByte) bitimg.getRaster().getDataBuffer())
					.getData();
			int sx = ps.bounds.x;
			int sy = ps.bounds.y;
			int ex = ps.bounds.x + ps.bounds.width;
			int ey = ps.bounds.y + ps.bounds.height;
			// ps.bounds is max - min wide, so ex and ey are the last set column and row (inclusive).
			for (int y = sy; y <= ey; ++y) {
				// Mask row start in bytes; the image samples are indexed as y * width + x instead.
				int y2 = y * scanlineStride;
				for (int x = sx; x <= ex; ++x) {
					int index = y2 + x / 8;
					int remainder = x % 8;
					// Only pixels whose mask bit is set are counted.
					if ((XpPixelStatistics.bitmasks[remainder] & data[index]) != 0) {
						if (ushort != null) {
							pval = representation == 0 ? ushort[y * width + x] & 0xffff
									: ushort[y * width + x];
						} else if (byteArr != null) {
							pval = byteArr[y * width + x] & 0xff;
						} else if (intArr != null) {
							pval = intArr[y * width + x];
						}
						// Bucket = (rescaled - min) / bucketSize; in the example above, a value of
						// 400 gives 80, which the clamp moves to 79, the last bucket.
						int bs = (int) ((pval * rescaleSlope + rescaleIntercept - ps.min)
								/ bucketSize);
						if (bs >= nBuckets)
							bs = nBuckets - 1;
						// A negative bucket throws ArrayIndexOutOfBoundsException, which is logged
						// and the pixel skipped; values between -1 and 0 truncate to bucket 0
						// instead.
						try {
							++totals[bs];
							// Strict comparison keeps the first bucket that reaches the highest
							// count; a later tie does not move the peak.
							if (totals[bs] > histogramPeakVal) {
								histogramPeakVal = totals[bs];
								histogramPeakX = bs;
							}
						} catch (Exception ex2) {
							XpLog.logger().warning(
									"Histogram Array Indexing problem: " + bs
											+ " min=" + ps.min + " pval="
											+ pval + " bSize=" + bucketSize);
						}
					}
				}
			}
			// maximumPt receives (peak bucket index, peak count).
			histogram.bucketSize = bucketSize;
			histogram.startX = ps.min;
			histogram.endX = ps.max;
			maximumPt.setLocation(histogramPeakX, histogramPeakVal);
		}
		return histogram;
	}

	/**
	 * Clears and redraws the mask for shape; it does nothing before setImage, since bitimg is
	 * null. Rectangles and ellipses get -rotang, and GeneralPaths are filled from their flattened
	 * vertices without rotation. Any other shape is drawn by Java2D, rotated by -rotang about its
	 * box centre.
	 */
	private final void drawBitmap(final Shape shape, final double rotang) {
		if (bitimg != null) {
			getCenter(shape, tmpPoint1);
			// Get the center coordinates of the shape's bounding box
			double cx = tmpPoint1.getX();
			double cy = tmpPoint1.getY();
			// Direction vectors of the unit axes rotated by rotang
			rot.setToIdentity();
			rot.setToRotation(rotang);
			tmpPoint1.setLocation(1, 0);
			rot.transform(tmpPoint1, dirx);
			tmpPoint1.setLocation(0, 1);
			rot.transform(tmpPoint1, diry);
			// dirx and diry are set before the fills, because their incremental loops step by
			// them.
			if (shape instanceof Rectangle2D) {
				Rectangle2D r2 = (Rectangle2D) shape;
				rectangleFill(bitimg, r2, -rotang);
			} else if (shape instanceof Ellipse2D) {
				Ellipse2D r2 = (Ellipse2D) shape;
				ellipseFill(bitimg, r2, -rotang);
			} else if (shape instanceof GeneralPath) {
				GeneralPath p2 = (GeneralPath) shape;
				if (pts == null)
					initPts();
				int nPoints = configurePath(p2, pts);
				polyLineFill(bitimg, nPoints, pts);
			} else {
				// Fallback path: the buffer is cleared by hand, then the outline stroke and the
				// interior are both drawn.
				Graphics2D g2 = (Graphics2D) bitimg.getGraphics();
				byte data[] = ((DataBufferByte) bitimg.getRaster()
						.getDataBuffer()).getData();
				Arrays.fill(data, (byte) 0);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				g2.rotate(-rotang, cx, cy);
				g2.draw(shape);
				g2.fill(shape);
				g2.dispose();
			}
		}
	}

	private static void getCenter(final Shape shape, final Point2D pt) {
		Rectangle2D rect = shape.getBounds2D();
		double cx = rect.getX() + rect.getWidth() / 2;
		double cy = rect.getY() + rect.getHeight() / 2;
		pt.setLocation(cx, cy);
	}

	/**
	 * Marks the pixels of the bit image that fall inside the ellipse rotated
	 * by rotang about its center. Inside tests are done in source (ellipse)
	 * space. Blocks of BLOCK_DIM x BLOCK_DIM pixels lying entirely inside the
	 * ellipse are filled at once; partially covered blocks are marked pixel by
	 * pixel.
	 * 
	 * @param bufferedImage
	 *            image buffer to mark with mask bit array
	 * @param ellipseS
	 *            source (high resolution) ellipse
	 */
	public void ellipseFill(final BufferedImage bufferedImage,
			final Ellipse2D ellipseS, final double rotang) {
		byte data[] = ((DataBufferByte) bufferedImage.getRaster()
				.getDataBuffer()).getData();
		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();
		int bounds = width * height;
		Arrays.fill(data, (byte) 0);
		// Mask row bytes; for example, a width of 100 gives 13.
		int scanlineStride = (int) Math.ceil(width / 8.0);
		int pix = 0;
		double rs[] = new double[2];
		rs[0] = ellipseS.getX();
		rs[1] = ellipseS.getY();
		double rs1x = ellipseS.getWidth();
		double rs1y = ellipseS.getHeight();
		double px = ellipseS.getCenterX();
		double py = ellipseS.getCenterY();
		// Get corner points
		tempAT.setToIdentity();
		tempAT.setToRotation(rotang, px, py);
		// upper-left
		tempPt1.setLocation(rs[0], rs[1]);
		tempAT.transform(tempPt1, tempPt2);
		double pt1x ,pt1y ,pt2x ,pt2y,pt3x,pt3y ,pt4x,pt4y;
		pt1x = tempPt2.getX();
		pt1y = tempPt2.getY();
		// upper-right
		tempPt1.setLocation(rs[0] + rs1x, rs[1]);
		tempAT.transform(tempPt1, tempPt2);
		pt2x =tempPt2.getX();
		pt2y= tempPt2.getY();
		// lower-right
		tempPt1.setLocation(rs[0] + rs1x, rs[1] + rs1y);
		tempAT.transform(tempPt1, tempPt2);
		pt3x = tempPt2.getX();
		pt3y =tempPt2.getY();
		// lower-left
		tempPt1.setLocation(rs[0], rs[1] + rs1y);
		tempAT.transform(tempPt1, tempPt2);
		pt4x= tempPt2.getX();
		pt4y=tempPt2.getY();
		// The axis-aligned box of the rotated corners bounds the rotated ellipse; it is truncated
		// and clipped to the image below.
		double minX = Math
				.min(Math.min(Math.min(pt1x, pt2x), pt3x), pt4x);
		double minY = Math
				.min(Math.min(Math.min(pt1y, pt2y), pt3y), pt4y);
		double maxX = Math
				.max(Math.max(Math.max(pt1x, pt2x), pt3x), pt4x);
		double maxY = Math
				.max(Math.max(Math.max(pt1y, pt2y), pt3y), pt4y);
		// Semi-axes; the test x^2/rx^2 + y^2/ry^2 < 1 uses their inverse squares, so a 20 x 10
		// ellipse gives c2x = 0.01 and c2y = 0.04.
		double r2x = rs1x / 2.;
		double r2y = rs1y / 2.;
		double c2x = 1 / (r2x * r2x); // solve for 1 on RHS to speed rendering
		double c2y = 1 / (r2y * r2y);
		// The inverse rotation is about the origin here, because the ellipse tests take
		// coordinates already made relative to the centre (px, py).
		tempAT.setToRotation(-rotang);
		int _bx1 = (int) minX;
		int _by1 = (int) minY;
		int _bx2 = (int) maxX;
		int _by2 = (int) maxY;
		// Clip bounds to image bounds
		int bx1 = _bx1 < 0 ? 0 : _bx1;
		bx1 = bx1 > width - 1 ? width - 1 : bx1;
		int by1 = _by1 < 0 ? 0 : _by1;
		by1 = by1 > height - 1 ? height - 1 : by1;
		int bx2 = _bx2 < 0 ? 0 : _bx2;
		bx2 = bx2 > width - 1 ? width - 1 : bx2;
		int by2 = _by2 < 0 ? 0 : _by2;
		by2 = by2 > height - 1 ? height - 1 : by2;
		// use block filling inside ellipse for speed.
		int blockDim = BLOCK_DIM;
		// these are the corners of all the filling blocks
		int bx, by, bx2p, by2p;
		// pixels inside all-corners check flags
		boolean pixel1Inside, pixel2Inside, pixel3Inside, pixel4Inside;
		// Blocks whose four corner samples all lie inside are filled whole, blocks with some
		// corners inside are marked pixel by pixel, and blocks with none are skipped. pix is used
		// only for the zero test below, and a full block adds blockDim squared even when clipped.
		if (rs1x > blockDim && rs1y > blockDim) {
			for (by = by1; by <= by2; by += blockDim) {
				by2p = Math.min(by + blockDim - 1, by2);
				for (bx = bx1; bx <= bx2; bx += blockDim) {
					bx2p = Math.min(bx + blockDim - 1, bx2);
					// Corner samples lie at the top-left pixel centre (+.5) and at the integer
					// positions of the far corners, all relative to the centre.
					pixel1Inside = isInsideEllipse(bx - px + .5, by - py + .5,
							c2x, c2y, tempAT);
					pixel2Inside = isInsideEllipse(bx2p - px, by - py + .5, c2x,
							c2y, tempAT);
					pixel3Inside = isInsideEllipse(bx2p - px, by2p - py, c2x,
							c2y, tempAT);
					pixel4Inside = isInsideEllipse(bx - px + .5, by2p - py,
							c2x, c2y, tempAT);
					if (pixel1Inside && pixel2Inside && pixel3Inside
							&& pixel4Inside) {
						fastFill(bx, by, bx2p, by2p, scanlineStride, data);
						pix += (blockDim * blockDim);
					} else if (pixel1Inside || pixel2Inside || pixel3Inside
							|| pixel4Inside) {
						pix += markEllipse(bx, by, bx2p, by2p, scanlineStride,
								px, py, c2x, c2y, data, dirx, diry);
					}
				}
			}
		} else {
			// Smaller ellipses are marked over the whole clipped box by the incremental overload,
			// whose h and k are the centre.
			pix = markEllipse(bx1, by1, bx2, by2, scanlineStride, px, py, c2x,
					c2y, data, dirx, diry);
		}
		// If nothing was marked for a non-empty ellipse, the box is marked again with the exact
		// per-pixel test at pixel centres (offset .5), without neighbour marking.
		if (pix == 0 && rs1x > 0 && rs1y > 0) {
			markEllipse(bx1, by1, bx2, by2, scanlineStride, .5, .5, px, py,
					c2x, c2y, data, tempAT);
		}
	}

	/**
	 * Marks mask pixels inside aRectS rotated by rotang about its centre, using the same box,
	 * block and fallback scheme as ellipseFill.
	 */
	public void rectangleFill(final BufferedImage bufferedImage,
			final Rectangle2D aRectS, final double rotang) {
		byte data[] = ((DataBufferByte) bufferedImage.getRaster()
				.getDataBuffer()).getData();
		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();
		Arrays.fill(data, (byte) 0);
		int scanlineStride = (int) Math.ceil(width / 8.0);
		double rs[] = new double[2];
		rs[0] = aRectS.getX();
		rs[1] = aRectS.getY();
		double rs1x = aRectS.getWidth();
		double rs1y = aRectS.getHeight();
		double px = aRectS.getCenterX();
		double py = aRectS.getCenterY();
		// Get corner points
		tempAT.setToIdentity();
		tempAT.setToRotation(rotang, px, py);
		// upper-left
		tempPt1.setLocation(rs[0], rs[1]);
		tempAT.transform(tempPt1, tempPt2);
		double pt1x = tempPt2.getX();
		double pt1y = tempPt2.getY();
		tempPt1.setLocation(rs[0] + rs1x, rs[1]);
		tempAT.transform(tempPt1, tempPt2);
		// upper-right
		double pt2x = tempPt2.getX();
		double pt2y = tempPt2.getY();
		tempPt1.setLocation(rs[0] + rs1x, rs[1] + rs1y);
		tempAT.transform(tempPt1, tempPt2);
		// lower-right
		double pt3x = tempPt2.getX();
		double pt3y = tempPt2.getY();
		tempPt1.setLocation(rs[0], rs[1] + rs1y);
		tempAT.transform(tempPt1, tempPt2);
		// lower-left
		double pt4x = tempPt2.getX();
		double pt4y = tempPt2.getY();
		double minX = Math
				.min(Math.min(Math.min(pt1x, pt2x), pt3x), pt4x);
		double minY = Math
				.min(Math.min(Math.min(pt1y, pt2y), pt3y), pt4y);
		double maxX = Math
				.max(Math.max(Math.max(pt1x, pt2x), pt3x), pt4x);
		double maxY = Math
				.max(Math.max(Math.max(pt1y, pt2y), pt3y), pt4y);
		// The inverse rotation about the centre maps pixel positions into the frame of the
		// unrotated rectangle, so the tests compare against its original bounds.
		tempAT.setToRotation(-rotang, px, py);
		int _bx1 = (int) minX;
		int _by1 = (int) minY;
		int _bx2 = (int) maxX;
		int _by2 = (int) maxY;
		// Clip bounds to image bounds
		int bx1 = _bx1 < 0 ? 0 : _bx1;
		bx1 = bx1 > width - 1 ? width - 1 : bx1;
		int by1 = _by1 < 0 ? 0 : _by1;
		by1 = by1 > height - 1 ? height - 1 : by1;
		int bx2 = _bx2 < 0 ? 0 : _bx2;
		bx2 = bx2 > width - 1 ? width - 1 : bx2;
		int by2 = _by2 < 0 ? 0 : _by2;
		by2 = by2 > height - 1 ? height - 1 : by2;
		// use block filling inside rectangle for speed.
		int bs = BLOCK_DIM;
		// these are the corners of individual filling blocks
		int bx, by, bx2p, by2p;
		// pixels inside all-corners check flags
		boolean pixel1Inside, pixel2Inside, pixel3Inside, pixel4Inside;
		int pix = 0;
		if (rs1x > bs && rs1y > bs) {
			for (by = by1; by <= by2; by += bs) {
				by2p = Math.min(by + bs - 1, by2);
				for (bx = bx1; bx <= bx2; bx += bs) {
					bx2p = Math.min(bx + bs - 1, bx2);
					// isInsideRect uses strict bounds, so a corner on an edge does not count as
					// inside, while markRectangle counts edges as inside.
					pixel1Inside = isInsideRect(bx + .5, by + .5, rs[0], rs[1],
							rs[0] + rs1x, rs[1] + rs1y, tempAT);
					pixel2Inside = isInsideRect(bx2p, by + .5, rs[0], rs[1],
							rs[0] + rs1x, rs[1] + rs1y, tempAT);
					pixel3Inside = isInsideRect(bx2p, by2p, rs[0], rs[1],
							rs[0] + rs1x, rs[1] + rs1y, tempAT);
					pixel4Inside = isInsideRect(bx + .5, by2p, rs[0], rs[1],
							rs[0] + rs1x, rs[1] + rs1y, tempAT);
					if (pixel1Inside && pixel2Inside && pixel3Inside
							&& pixel4Inside) {
						fastFill(bx, by, bx2p, by2p, scanlineStride, data);
						pix += (bs * bs);
					} else if (pixel1Inside || pixel2Inside || pixel3Inside
							|| pixel4Inside) {
						pix += markRectangle(bx, by, bx2p, by2p,
								scanlineStride, rs[0], rs[1], rs[0] + rs1x,
								rs[1] + rs1y, data, tempAT, dirx, diry);
					}
				}
			}
		} else {
			pix = markRectangle(bx1, by1, bx2, by2, scanlineStride, rs[0],
					rs[1], rs[0] + rs1x, rs[1] + rs1y, data, tempAT, dirx,
					diry);
		}
		// Same exact-test fallback as in ellipseFill, here through the overload that takes h and
		// k.
		if (pix == 0 && rs1x > 0 && rs1y > 0) {
			markRectangle(bx1, by1, bx2, by2, scanlineStride, .5, .5, rs[0],
					rs[1], rs[0] + rs1x, rs[1] + rs1y, data, tempAT);
		}
	}

	/**
	 * Maps (xpx, xpy) through tempAT and tests whether it lies strictly inside the box xx1..xxxx2
	 * by xyy1..xyyy2.
	 */
	private boolean isInsideRect(final double xpx, final double xpy,
			final double xx1, final double xyy1, final double xxxx2,
			final double xyyy2, final AffineTransform tempAT) {
		rectSrc.setLocation(xpx, xpy);
		tempAT.transform(rectSrc, rectDst);
		double xx = rectDst.getX();
		double yy = rectDst.getY();
		if ((xx > xx1) && (yy > xyy1) && (xx < xxxx2) && (yy < xyyy2)) {
			return true;
		}
		return false;
	}

	/**
	 * Maps the centre-relative point through tempAT and tests x^2 * x2rr + y^2 * y2rr < 1, so
	 * boundary points count as outside; with x2rr = 0.01 and y2rr = 0.04, the point (5, 4) gives
	 * 0.25 + 0.64 = 0.89, which is inside.
	 */
	private boolean isInsideEllipse(final double xpx, final double xpy,
			final double x2rr, final double y2rr, final AffineTransform tempAT) {
		ellipseSrc.setLocation(xpx, xpy);
		tempAT.transform(ellipseSrc, ellipseDst);
		double px = ellipseDst.getX();
		double py = ellipseDst.getY();
		if ((px * px) * x2rr + (py * py) * y2rr < (1)) {
			return true;
		}
		return false;
	}

	/**
	 * marks the bits of the pixels x1, y1 - x2, y2 whose location, offset by
	 * h, k and mapped through tempAT into source coordinates, lies inside the
	 * source rectangle minX, minY - maxX, maxY.
	 * 
	 * @param rowStride
	 *            stride of the bit array
	 * @param data
	 *            byte [] bit array
	 * @param tempAT
	 *            affine transform from bit array coordinates to source rect
	 *            coordinates
	 * @return number of pixels marked
	 */
	private int markRectangle(final int x1, final int y1, final int x2,
			final int y2, final int rowStride, final double h, final double k,
			final double minX, final double minY, final double maxX,
			final double maxY, final byte data[], final AffineTransform tempAT) {
		int temp = 0;
		int pix = 0;
		int index = 0;
		for (int y = y1; y <= y2; ++y) {
			index = y * rowStride;
			for (int x = x1; x <= x2; ++x) {
				tempPt1.setLocation(x + h, y + k);
				tempAT.transform(tempPt1, tempPt2);
				double r2x = tempPt2.getX(), r2y = tempPt2.getY();
				// Bounds are inclusive, so a pixel whose mapped point lies exactly on an edge is
				// kept.
				if (!(r2x >= minX && r2y >= minY && r2x <= maxX && r2y <= maxY)) {
					// out of bounds
					continue;
				}
				// Byte x / 8 of the row, bit x % 8 counted from the high end; for example, x = 10
				// sets 0x20 in byte 1.
				temp = index + (x / 8);
				data[temp] |= bitmasks[x % 8];
				++pix;
			}
		}
		return pix;
	}

	/**
	 * marks the pixels x1+1, y1+1 - x2, y2 whose source location lies inside
	 * the rectangle minX, minY - maxX, maxY. The source location is stepped
	 * incrementally by dirx along a row and by diry between rows; each hit
	 * also marks the neighbours to the left and above.
	 * 
	 * @return number of pixels marked
	 */
	private int markRectangle(final int x1, final int y1, final int x2,
			final int y2, final int rowStride, final double minX,
			final double minY, final double maxX, final double maxY,
			final byte data[], final AffineTransform tempAT,
			final Point2D dirx, final Point2D diry) {
		int pix = 0;
		// Only the start point is transformed; later points are reached by adding dirx per column
		// and diry per row, instead of transforming each pixel.
		tempPt1.setLocation(x1 + 1, y1 + 1);
		tempAT.transform(tempPt1, rpt);
		// Loops start one past x1 and y1, so the left and upper neighbours marked on each hit stay
		// within the range.
		for (int y = y1 + 1; y <= y2; ++y) {
			ept.setLocation(rpt);
			int index = y * rowStride;
			int prevIndex = (y - 1) * rowStride;
			for (int x = x1 + 1; x <= x2; ++x) {
				int branch = index + x / 8;
				byte mask = bitmasks[x % 8];
				double px = rpt.getX();
				double py = rpt.getY();
				if (px >= minX && py >= minY && px <= maxX && py <= maxY) {
					data[branch] |= mask;
					byte prevMask = bitmasks[(x - 1) % 8];
					int prevCol = (x - 1) / 8;
					data[prevIndex + x / 8] |= mask;
					data[index + prevCol] |= prevMask;
					data[prevIndex + prevCol] |= prevMask;
					++pix;
				}
				rpt.setLocation(px + dirx.getX(), py + dirx.getY());
			}
			// Each row restarts from the saved row start plus diry, so rounding drift from the
			// column steps does not build up across rows.
			rpt.setLocation(ept.getX() + diry.getX(), ept.getY() + diry.getY());
		}
		return pix;
	}

	/**
	 * marks bitmasks corresponding to x,y values whose location, offset by
	 * h, k and taken relative to the ellipse center, lies inside the ellipse
	 * after mapping through tempAT.
	 * 
	 * @param x1
	 *            x-location of left edge of bounding box
	 * @param y1
	 *            y-location of top edge of bounding box
	 * @param x2
	 *            x location of right edge of bounding box
	 * @param y2
	 *            y location of bottom edge of bounding box
	 * @param rowStride
	 *            rowStride of the bitmask byte[] array
	 * @param h
	 *            x offset added to each pixel location
	 * @param k
	 *            y offset added to each pixel location
	 * @param cx
	 *            X value of the ellipse center
	 * @param cy
	 *            Y value of the ellipse center
	 * @param c2x
	 *            1 / (x radius squared)
	 * @param c2y
	 *            1 / (y radius squared)
	 * @param data
	 *            bitmask byte[] array
	 * @param tempAT
	 *            AffineTransform
	 * @return count of pixels marked
	 */
	private int markEllipse(final int x1, final int y1, final int x2,
			final int y2, final int rowStride, final double h, final double k,
			final double cx, final double cy, final double c2x,
			final double c2y, final byte data[], final AffineTransform tempAT) {
		int temp = 0;
		int pix = 0;
		int index = 0;
		for (int y = y1; y <= y2; ++y) {
			index = y * rowStride; // bit row startIdx index
			for (int x = x1; x <= x2; ++x) {
				// transform the coords to source geometry and test there
				tempPt1.setLocation(x - cx + h, y - cy + k);
				tempAT.transform(tempPt1, tempPt2);
				double rrx = tempPt2.getX(), rry = tempPt2.getY();
				if ((rrx * rrx * c2x + rry * rry * c2y) < 1) {
					// inside source ellipse
					temp = index + (x / 8);
					data[temp] |= bitmasks[x % 8];
					++pix;
				}
			}
		}
		return pix;
	}

	/**
	 * Incremental counterpart of the exact markEllipse, using the tempAT field as ellipseFill left
	 * it. h and k are the ellipse centre, so the start point is already centre-relative. Each
	 * column adds dirx, each row restarts from the saved row point plus diry, and each hit also
	 * marks the pixels to the left, above and above-left.
	 */
	private int markEllipse(final int x1, final int y1, final int x2,
			final int y2, final int rowStride, final double h, final double k,
			final double c2x, final double c2y, final byte data[],
			final Point2D dirx, final Point2D diry) {
		int pix = 0;
		tempPt1.setLocation(x1 + 1 - h, y1 + 1 - k);
		tempAT.transform(tempPt1, ept);
		for (int y = y1 + 1; y <= y2; ++y) {
			rpt.setLocation(ept);
			int index = y * rowStride;
			int prevIndex = (y - 1) * rowStride;
			for (int x = x1 + 1; x <= x2; ++x) {
				int col = x / 8;
				int branch = index + col;
				byte mask = bitmasks[x % 8];
				double px = ept.getX();
				double py = ept.getY();
				// check if the mapped point is inside the ellipse
				if ((px * px * c2x + py * py * c2y) < 1) {
					data[branch] |= mask;
					byte prevMask = bitmasks[(x - 1) % 8];
					int prevCol = (x - 1) / 8;
					data[prevIndex + col] |= mask;
					data[index + prevCol] |= prevMask;
					data[prevIndex + prevCol] |= prevMask;
					++pix;
				}
				ept.setLocation(px + dirx.getX(), py + dirx.getY());
			}
			ept.setLocation(rpt.getX() + diry.getX(), rpt.getY() + diry.getY());
		}
		return pix;
	}

	// methods to do fast fill
	private void fastFill(final int x1, final int y1, final int x2,
			final int y2, final int rowStride, final byte data[]) {
		// Sets every bit of the inclusive block one pixel at a time; callers pass block corners
		// already clipped to the image.
		for (int i, y = y1; y <= y2; ++y) {
			for (int x = x1; x <= x2; ++x) {
				i = y * rowStride + x / 8;
				data[i] |= bitmasks[x % 8];
			}
		}
	}

	/**
	 * Fills the closed polygon ds[0..nPoints-1] into the mask. The outline goes into both the mask
	 * and the static state buffer, cells outside are flooded to EMPTY from the bounding-box
	 * border, and every cell of the box that is not EMPTY is then set in the mask.
	 */
	private static void polyLineFill(BufferedImage bufferedImage, int nPoints,
			Point2D ds[]) {
		byte data[] = ((DataBufferByte) bufferedImage.getRaster()
				.getDataBuffer()).getData();
		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();
		int bounds = width * height;
		Arrays.fill(data, (byte) 0);
		int scanlineStride = (int) Math.ceil(width / 8.0);
		// With fewer than two points, the mask is left cleared.
		if (nPoints < 2)
			return;
		int _bx1 = (int) ds[0].getX();
		int _bx2 = (int) ds[0].getX();
		int _by1 = (int) ds[0].getY();
		int _by2 = (int) ds[0].getY();
		// Vertices are truncated to int; a vertex that raises the max cannot also lower the min,
		// because both start at vertex 0.
		for (int p = 1; p < nPoints; ++p) {
			if (ds[p].getX() > _bx2) {
				_bx2 = (int) ds[p].getX();
			} else if (ds[p].getX() < _bx1) {
				_bx1 = (int) ds[p].getX();
			}
			if (ds[p].getY() > _by2) {
				_by2 = (int) ds[p].getY();
			} else if (ds[p].getY() < _by1) {
				_by1 = (int) ds[p].getY();
			}
		}
		// Only the lower edges are clamped at 0; for example, x from -5 to 20 gives bx = 0 and bw
		// = 21.
		int bx = _bx1 < 0 ? 0 : _bx1;
		int by = _by1 < 0 ? 0 : _by1;
		int bw = _bx2 - bx + 1;
		int bh = _by2 - by + 1;
		// The buffer is reused across calls and instances, and reset to UNDEF in full each time,
		// so no state carries over.
		if ((internalBuffer == null) || (internalBuffer.length != bounds))
			internalBuffer = new byte[bounds];
		Arrays.fill(internalBuffer, UNDEF);
		// A one-pixel box skips the outlining and flooding, so its single UNDEF cell gets marked.
		if ((bw * bh) > 1) {
			int p1 = 0;
			int p2 = 1;
			for (; p2 < nPoints; p2++) {
				DrawLine(ds, p1, p2, data, internalBuffer, width, height);
				++p1;
			}
			// Closing edge from the last vertex back to vertex 0.
			DrawLine(ds, p1, 0, data, internalBuffer, width, height);
			// scan along bounding box edges to clear the area outside the
			// polygon
			int x, y, k;
			// Top row of the box: any cell not yet EDGE or EMPTY is treated as outside and seeds a
			// flood.
			k = by * width;
			int e = bx + bw;
			for (x = bx; x < e; ++x) {
				if ((internalBuffer[k + x] != EDGE)
						&& (internalBuffer[k + x] != EMPTY)) {
					FillArea(x, by, internalBuffer, width, height, bx, by, bw,
							bh);
				}
			}
			k = (by + bh - 1) * width;
			e = bx + bw;
			for (x = bx; x < e; ++x) {
				if ((internalBuffer[k + x] != EDGE)
						&& (internalBuffer[k + x] != EMPTY)) {
					FillArea(x, by + bh - 1, internalBuffer, width, height, bx,
							by, bw, bh);
				}
			}
			// Right and left sides: the test reads column width - 1 or column 0 of the image row,
			// while the flood starts from the right or left column of the box.
			e = by + bh;
			for (y = by; y < e; ++y) {
				if ((internalBuffer[(y + 1) * width - 1] != EDGE)
						&& (internalBuffer[(y + 1) * width - 1] != EMPTY)) {
					FillArea(bx + bw - 1, y, internalBuffer, width, height, bx,
							by, bw, bh);
				}
			}
			e = by + bh;
			for (y = by; y < e; ++y) {
				if ((internalBuffer[y * width] != EDGE)
						&& (internalBuffer[y * width] != EMPTY)) {
					FillArea(bx, y, internalBuffer, width, height, bx, by, bw,
							bh);
				}
			}
		}
		// transfer from internalBuffer to the bitmask image
		int si = -1;
		int i = 0;
		int pix = 0;
		for (int y = by, yend = by + bh; y < yend; ++y) {
			i = y * scanlineStride;
			si = y * width;
			for (int x = bx, xend = bx + bw; x < xend; ++x) {
				pix = i + x / 8;
				if (internalBuffer[x + si] != EMPTY) {
					data[pix] |= bitmasks[x % 8];
				}
			}
		}
	}

	/**
	 * Draws the segment between the truncated vertices p1 and p2 with a DDA. It steps one pixel
	 * along the longer axis and a fraction along the other, rounds each sample, and marks it EDGE
	 * in internalData and set in data. For example, (0,0) to (3,1) takes 4 steps with dy = 1/3,
	 * giving (0,0), (1,0), (2,1) and (3,1). Equal endpoints draw nothing, and samples off the
	 * image are clamped to its border.
	 */
	private static void DrawLine(Point2D ps[], int p1, int p2, byte data[],
			byte internalData[], int width, int height) {
		int scanlineStride = (int) Math.ceil(width / 8.0);
		double ax = (int) ps[p1].getX(); // point1
		double ay = (int) ps[p1].getY();
		double bx = (int) ps[p2].getX(); // point2
		double by = (int) ps[p2].getY();
		double dy = 0.0, dx = bx - ax;
		double ex = ax, ey = ay;
		int i, steps, temp, px, py;
		double dxa = Math.abs(dx);
		double dya = Math.abs(dy = by - ay);
		if (dxa > dya) { // >x
			dx = dx / dxa;
			dy = dy / dxa;
			// Steps equal the length plus one, so both endpoints are drawn.
			steps = (int) Math.ceil(dxa + 1);
		} else if (dya > 0) { // y>x
			dx = dx / dya;
			dy = dy / dya;
			steps = (int) Math.ceil(dya + 1);
		} else {
			steps = 0; // no line to draw
			dx = dy = 0.0;
		}
		for (i = 0; i < steps; ++i) {
			px = (int) (ex + 0.5);
			py = (int) (ey + 0.5);
			if (px < 0)
				px = 0;
			else if (px >= width) {
				px = width - 1;
			}
			if (py < 0)
				py = 0;
			else if (py >= height) {
				py = height - 1;
			}
			internalData[px + py * width] = EDGE;
			temp = py * scanlineStride + px / 8;
			data[temp] |= bitmasks[px % 8];
			ex += dx;
			ey += dy;
		}
	}

	/**
	 * Stores (i, j) as the pair at ptr and returns the next free slot; there is no bounds check,
	 * so the capacity comes from the sizing in FillArea.
	 */
	private static int PUSH(int ptr, int i, int j) {
		stack[ptr * 2 + 0] = i;
		stack[ptr * 2 + 1] = j;
		return ptr + 1;
	}

	/**
	 * Iterative 4-neighbour flood fill from (x0, y0): it turns the UNDEF cells inside the box bx,
	 * by, bw, bh into EMPTY and stops at EDGE and EMPTY cells.
	 */
	private static void FillArea(int x0, int y0, byte buffer[], int width,
			int height, int bx, int by, int bw, int bh) {
		int p_xy;
		int x, y;
		int ptr = 0;
		int width2 = width + 2;
		int height2 = height + 2;
		int nBytes = width2 * height2 * 4;
		// Stack capacity is len pairs and only ever grows. Each cell is set EMPTY before its four
		// neighbours are pushed, so it expands at most once, and the pushes total at most 1 + 4 *
		// width * height, which is below (width + 2) * (height + 2) * 4.
		if (nBytes > len) {
			len = nBytes;
			stack = new int[len * 2];
		}
		ptr = PUSH(ptr, x0, y0);
		while (ptr > 0) {
			--ptr;
			x = stack[ptr * 2];
			y = stack[ptr * 2 + 1];
			// Cells outside the box or already settled are popped and dropped, so neighbours can
			// be pushed without range checks.
			if (x < bx || x >= bx + bw || y < by || y >= by + bh)
				continue;
			p_xy = (x + (y * width));
			if (buffer[p_xy] == EMPTY || buffer[p_xy] == EDGE)
				continue;
			buffer[p_xy] = EMPTY;
			ptr = PUSH(ptr, x + 1, y);
			ptr = PUSH(ptr, x - 1, y);
			ptr = PUSH(ptr, x, y + 1);
			ptr = PUSH(ptr, x, y - 1);
		}
	}
	// POLYLINE DRAW CODE
	private void initPts() {
		// Point objects are created once and refilled by configurePath, so drawing a path
		// allocates no new points.
		pts = new Point2D[2048];
		for (int p = 0; p < pts.length; p++) {
			pts[p] = new Point2D.Double();
		}
	}

	private int configurePath(GeneralPath shape, Point2D ds[]) {
		// Flattened with flatness 1.0, so curves become line segments. Only the first coordinate
		// pair of each segment is kept. A close segment writes no coordinates, so it repeats the
		// previous point, and DrawLine treats that as a zero-length line. pts is doubled when the
		// flattened path has more segments than it holds.
		PathIterator pi = shape.getPathIterator(null, 1.0);
		int winding_rule;
		double x, y;
		int n = 0;
		while (!pi.isDone()) {
			pi.currentSegment(_reg);
			x = _reg[0];
			y = _reg[1];
			winding_rule = pi.getWindingRule();
			// PathIterator defines only these two winding rules, so the point of every segment is
			// stored.
			switch (winding_rule) {
			case PathIterator.WIND_NON_ZERO:
			case PathIterator.WIND_EVEN_ODD:
				if (n == ds.length) {
					// Assigning to pts keeps the enlarged array for later calls.
					ds = pts = Arrays.copyOf(ds, 2 * n);
					for (int p = n; p < ds.length; p++)
						ds[p] = new Point2D.Double();
				}
				ds[n++].setLocation(x, y);
				break;
			}
			pi.next();
			if (pi.isDone())
				break;
		}
		return n;
	}
}
