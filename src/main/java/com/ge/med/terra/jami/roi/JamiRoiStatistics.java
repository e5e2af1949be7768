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
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * ROI statistics computed on a 1-bit bitmap of the ROI shape.
 * 
**/

public class JamiRoiStatistics implements RoiStatistics {
	
	//==================================================
	// Publics

	public final static double ZERO = 0.0001;
	
	//==================================================
	// Privates

	private static final int BLOCK_DIM = 32;
	
	// -- member fields
	private XpImage img = null;
	private XpPixelStatistics ps = new XpPixelStatistics();
	/**
	 * Shared 1-bit ROI mask, one bit per image pixel, reused by every ROI. Each sync clears it, so
	 * its contents are valid only until the next sync.
	 */
	private BufferedImage bitimg = null;
	private int width = 0;
	private int height = 0;
	private double rescaleSlope = 1.0;
	private double rescaleIntercept = 0.0;

	// generic points
	private Point2D pts[] = null;

	// bounding box
	private Point2D bbox_p0 = new Point2D.Double();
	private Point2D bbox_p1 = new Point2D.Double();

	/**
	 * Padded byte length of one bitmap row, set together with bitimg.
	 */
	private int ROWLEN_BITMAP = 0;	// byte length of one row in the bitmap
	
	// recycled reusables (performance optimization) 
	private Point2D temp_pt = new Point2D.Double();
	private Point2D bbpt = new Point2D.Double();
	private AffineTransform rotMatrix = new AffineTransform();
	private Point2D temppt = new Point2D.Double();
	private Point2D dirx = new Point2D.Double();
	private Point2D diry = new Point2D.Double();
	private Point2D rowstart = new Point2D.Double();	
	private double[] _reg = new double[6];
	/**
	 * Queue storage for the flood fill. readpos and writepos wrap at the array length.
	 */
	private int[] xpos = null, ypos = null;	// circular buffers
	private int readpos = 0, writepos = 0;

	
	// bit masks performance optimization
	private final static byte bitmasks[] = {(byte)0x80, (byte)0x40, (byte)0x20, (byte)0x10, (byte)0x08, (byte)0x04, (byte)0x02, (byte)0x01};

	// fill area variables
	private final static byte EDGE = 2;
	private final static byte UNDEF = 1;
	private final static byte EMPTY = 0;
	/**
	 * These static buffers are shared by all instances, so polyLineFill and FillArea calls must
	 * not overlap.
	 */
	private static byte internalBuffer[] = null;
	private static int stack[] = null;
	private static int stackLen = 0;

	//==================================================
	// Publics Methods

	public void setImage(XpImage img) {
		this.img = img;
		
		// do all stuff we can 'early'
		if (img != null)
			syncBitmap2Image();
	}
	
	protected XpImage getImage() {
		return img;
	}

	
	/**
	 * Reads the size and rescale values from the current image. The bitmap is reallocated only
	 * when the image size changes.
	 */
	private void syncBitmap2Image() {
		
		width = img.getSlice().width;
		height = img.getSlice().height;
		rescaleSlope = img.getRescaleSlope();
		rescaleIntercept = img.getRescaleIntercept();
		
		// do we need to allocated new image or is the bitimg was reused from other source image?
		if ( bitimg == null ||
				width != bitimg.getWidth() || 
				height != bitimg.getHeight() ) {

			// create bit image 1 bit per pixel, to be used will all ROIs 
			// it will be allocated only once for a given image size
			bitimg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
			
			// prepare the constant used while loop through the bitmap
			ROWLEN_BITMAP = width / 8;
			// TYPE_BYTE_BINARY pads each row to a whole byte. For example, width 513 gives 64+1 =
			// 65 bytes, and pixel (x,y) lives in byte y*ROWLEN_BITMAP + (x>>3).
			if ( (width & (0x07)) != 0 )
				ROWLEN_BITMAP++;
		}
		
	}
	
	/**
	 * @param img
	 */
	private static Raster getRaster(RenderedImage img) {
		Raster ras = null;
		// get the buffered image
		if (img != null) {
			// A BufferedImage gives its own raster. Otherwise getData returns a copy of the whole
			// image as one raster.
			if (img instanceof BufferedImage)
				ras = ((BufferedImage)img).getRaster();
			else
				ras = img.getData();
		}
		
		return ras;
	}

	
	protected void calculateStatistics(int x0, int y0, int x1, int y1, XpPixelStatistics ps) {
		if (img != null) {
			int rep = XpImageUtils.getPixelRepresentation(img);
			XpImageUtils.calcStats(img.getPixelData(), bitimg, rescaleSlope, rescaleIntercept, rep, x0, y0, x1, y1, ps);
		}
	}

	public RenderedImage getPixelData() {
		if (img != null)
			return img.getPixelData();
		else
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
	 * Gets the BinaryImage from the ROI's shape.
	 * 
	 * @return
	 */
	public BufferedImage getPixels(Shape s, double theta) {
		// Returns the shared mask itself, which the next sync overwrites.
		BufferedImage bi = null;
		if (img != null) {
			syncBitmap(s, theta);
			bi = bitimg;
		}
		return bi;
	}


	private void calcBoundingBox(Rectangle2D raw_r, double theta) {
		
		double x0, y0, x1, y1;
		double w = raw_r.getWidth(), h = raw_r.getHeight();
		double x = x0 = raw_r.getX();
		double y = y0 = raw_r.getY();
		x1 = x0 + w;
		y1 = y0 + h;

		// apply the ROI rotation to the output rectangle if necessary
		if (theta != 0) {
			
			// initial min, max
			double x_min, y_min, x_max, y_max;
			
			// Rotates the four corners about the rectangle's centre and keeps their min and max.
			// For a 10x10 box at (0,0) turned by 45 degrees, x spans about -2.07 to 12.07, then
			// -3.07 to 13.07 with the margin, then it is clamped to 0..width-1.
			rotMatrix.setToRotation(theta, x + w * 0.5f, y + h * 0.5f);
			
			// set min/max from first point
			bbpt.setLocation(x, y);
			rotMatrix.transform(bbpt, temp_pt);
			x_min = temp_pt.getX();
			y_min = temp_pt.getY();
			x_max = temp_pt.getX();
			y_max = temp_pt.getY();
			
			// second point
			bbpt.setLocation(x + w, y);
			rotMatrix.transform(bbpt, temp_pt);
			x_min = Math.min(x_min, temp_pt.getX());
			y_min = Math.min(y_min, temp_pt.getY());
			x_max = Math.max(x_max, temp_pt.getX());
			y_max = Math.max(y_max, temp_pt.getY());

			// third point
			bbpt.setLocation(x, y + h);
			rotMatrix.transform(bbpt, temp_pt);
			x_min = Math.min(x_min, temp_pt.getX());
			y_min = Math.min(y_min, temp_pt.getY());
			x_max = Math.max(x_max, temp_pt.getX());
			y_max = Math.max(y_max, temp_pt.getY());

			// forth (last) point
			bbpt.setLocation(x + w, y + h);
			rotMatrix.transform(bbpt, temp_pt);
			x0 = Math.min(x_min, temp_pt.getX());
			y0 = Math.min(y_min, temp_pt.getY());
			x1 = Math.max(x_max, temp_pt.getX());
			y1 = Math.max(y_max, temp_pt.getY());
		}
		
		// a little margin
		x0 -= 1;
		y0 -= 1;
		x1 += 1;
		y1 += 1;

		// Clamping keeps the box inside the bitmap, so the fill loops never index past it. The int
		// casts done by callers truncate the remaining fractions.
		if (x0 < 0)
			x0 = 0;
		if (x1 > width-1)
			x1 = width-1;
		if (y0 < 0)
			y0 = 0;
		if (y1 > height-1)
			y1 = height-1;

		bbox_p0.setLocation(x0, y0);
		bbox_p1.setLocation(x1, y1);
	}
	
	private void syncBitmap(Shape s, double theta) {
		// need to sync in AWT's EDT
		if (SwingUtilities.isEventDispatchThread()) {
			sync(s, theta);
		} else {
			// invokeAndWait blocks until the EDT has drawn the mask. Exceptions are printed and
			// rethrown unchecked, so callers never read an incomplete bitmap.
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						sync(s, theta);
					}
				});
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				throw new RuntimeException(e.getCause());
			}
		}
		return;
	}
	
	private void sync(Shape s, double theta) {

		byte[] data = ((DataBufferByte) bitimg.getRaster().getDataBuffer())
				.getData();

		// set method variables according to shape
		calcBoundingBox(s.getBounds2D(), theta);
		// The bounding box must be computed before the fills, which touch only pixels inside it.
		// The whole bitmap is cleared anyway, so marks left by a previous ROI outside the box go
		// away.
		int minx = (int) bbox_p0.getX();
		int miny = (int) bbox_p0.getY();
		int maxx = (int) bbox_p1.getX();
		int maxy = (int) bbox_p1.getY();

		// zero bitmap
		Arrays.fill(data, (byte) 0);

		// depending on shape type fill bitmap
		// TODO: create Strategy for each shape
		if (s instanceof Ellipse2D) {
			Ellipse2D e = (Ellipse2D) s;
			fillEllipse(e.getCenterX(), e.getCenterY(), 0.5 * e.getWidth(),
					0.5 * e.getHeight(), theta, data, ROWLEN_BITMAP, minx, miny,
					maxx, maxy);
		} else if (s instanceof Rectangle2D) {
			Rectangle2D rect = (Rectangle2D) s;
			fillRectangle(rect.getCenterX(), rect.getCenterY(),
					0.5 * rect.getWidth(), 0.5 * rect.getHeight(), theta, data,
					ROWLEN_BITMAP, minx, miny, maxx, maxy);
		} else if (s instanceof GeneralPath) {
			if (pts == null) {
				initPts();
			}
			getPoints((GeneralPath) s, pts);
			// Drawing the outline and then filling it makes outline pixels count as part of the
			// ROI, not just the interior.
			Graphics2D g = (Graphics2D) bitimg.getGraphics();
			g.draw(s);
			g.fill(s);
			g.dispose();
		} else {
			// any other shape: render it rotated around its bounds' center
			Graphics2D g = (Graphics2D) bitimg.getGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			Rectangle2D r = s.getBounds2D();
			g.rotate(-theta, r.getCenterX(), r.getCenterY()); // rotate
			
			// outline
			g.draw(s);
			g.fill(s);
			g.dispose();
		}

		return;
	}


	public double getArea(Shape shape, double theta) {
		if (img != null) {
            double dx = img.getPixelDimensionX();
            double dy = img.getPixelDimensionY();
			getPixelStatistics(shape, theta);
            // Pixel count times pixel area. For example, 400 pixels at 0.5 x 0.5 gives 100.
            // Without an image the result is -1.
            double area = ps.npixels * dx * dy;
            return area;
		}
		
		return -1.0;
	}
	
	public double getLength(Shape s, double theta) {
		double len = -1.0;
		
		if (img != null) {
	        len = XpImageUtils.calcShapeLength(s, img.getPixelDimensionX(), img.getPixelDimensionY());
		}
		
		return len;
	}
	
	public XpPixelStatistics getPixelStatistics(Shape s, double theta) {
		if (img != null) {
			// The mask must be rebuilt before calculateStatistics, which reads bitimg within the
			// inclusive box just computed.
			syncBitmap2Image();
			syncBitmap(s, theta);
			calculateStatistics((int)bbox_p0.getX(), (int)bbox_p0.getY(), (int)bbox_p1.getX(), (int)bbox_p1.getY(), ps);
		}
		
		return ps;
	}
	
	public JnHistogram calcHistogram(Shape s, double theta, JnHistogram h) {
		if (img != null) {
			// allocate summary and reset if necessary
			if (h == null)
				h = new JnHistogram(128);

			int[] histogram = h.histogram;
			Point maximumPt = h.maximumPt;
			Arrays.fill(histogram, 0);
			
			// get pixel stats and bit map
			XpPixelStatistics pstat = getPixelStatistics(s, theta);
	
			// Converts the rescaled min and max back to stored pixel values, because pval is read
			// raw. With slope 1 and intercept -1024, a max of 1000 becomes 2024.
			double max  = (pstat.max - rescaleIntercept) / rescaleSlope;
			double min  = (pstat.min - rescaleIntercept) / rescaleSlope;
			// histogram will go from min(x) to max(x) over histogram.length entries
			double histBucketSize = (max - min) / histogram.length;
			
			// get the image's data raster
			Raster raster = getRaster(img.getPixelData());
            if (raster == null)
                throw new RuntimeException("No image raster to calculate histogram from");
            
            // get the raw data buffer
            DataBuffer rasterData = raster.getDataBuffer();
            short[] rasterDataShort = null;
            byte[] rasterDataByte = null;
            int[] rasterDataInt = null;
        	
        	// extract raw integer buffer
        	int pval = 0;
        	boolean unsignedShort = XpImageUtils.getPixelRepresentation(img) == 0;
        	if (rasterData instanceof java.awt.image.DataBufferUShort) {
        		rasterDataShort = ((DataBufferUShort)rasterData).getData();
        	} else if (rasterData instanceof java.awt.image.DataBufferShort) {
        		rasterDataShort = ((DataBufferShort)rasterData).getData();
        	} else if (rasterData instanceof java.awt.image.DataBufferByte) {
        		rasterDataByte = ((DataBufferByte)rasterData).getData();
        	} else if (rasterData instanceof java.awt.image.DataBufferInt) {
        		rasterDataInt = ((DataBufferInt)rasterData).getData();
         	}
        	
        	// loop over the bounding box while marking on maximum for later on searching the mode
        	int maxX = 0, maxCount = 0, bucket = 0, pidx = 0, width = this.width;
        	
        	// grab the bitmap buffer it will be used to verify if a pixel in ROI or not
	    	byte[] bd = ((DataBufferByte) bitimg.getRaster().getDataBuffer()).getData();
            
            // get bounds of bounding box for fast access
            int x0 = (int) pstat.bounds.x;
            int y0 = (int) pstat.bounds.y;
            int x1 = (int) (pstat.bounds.x + pstat.bounds.width);
            int y1 = (int) (pstat.bounds.y + pstat.bounds.height);
            
        	for (int y=y0; y<=y1; y++) {
        		int yoff = y * ROWLEN_BITMAP;
        		for (int x=x0; x<=x1; x++) {

        			// is pixel on in the ROI?
        			pidx = yoff + (x >> 3);
        			// The bitmap's pixel ordering: bit 0x80 holds the leftmost pixel of each byte.
        			if ( (XpPixelStatistics.bitmasks[x & 0x07] & bd[pidx]) == 0 )
        				continue;
        			
        			// get the pixel value
        			pval = 0;
        			if (rasterDataShort != null) {
        				// Indexing assumes the raster is exactly width pixels wide and starts at
        				// (0,0). Byte data is masked to stay unsigned.
        				pval = unsignedShort ? (rasterDataShort[y * width + x] & 0xFFFF) : rasterDataShort[y * width + x];
        			} else if (rasterDataByte != null) {
        				pval = (int)rasterDataByte[y * width + x] & 0xFF;
        			} else if (rasterDataInt != null) {
        				pval = rasterDataInt[y * width + x];
        			}
        			
					// find the right bucket for pixel value
					bucket = (int)((pval - min) / histBucketSize);
					// pval equal to max gives bucket == length. For example, a range of 0..2024
					// over 128 buckets gives a size of 15.8125, and 2024/15.8125 = 128, clamped to
					// 127. When min equals max the size is 0, and 0/0 is NaN, which casts to
					// bucket 0.
					if (bucket >= histogram.length)
						bucket = histogram.length - 1;
					// A value below min gives a negative bucket. The index exception is caught and
					// logged, and that pixel is left out of the histogram.
					try {
						histogram[bucket] += 1;
						
						// watch for maximum
						if (histogram[bucket] > maxCount) {
							maxCount = histogram[bucket];
							maxX = bucket;
						}
					} catch (Exception e) {
						XpLog.logger().warning("Histogram Array Indexing problem: bucket="+bucket+" | min="+pstat.min+" | pval="+pval+" | BucketSize="+histBucketSize);
					}
        		}
        	}

        	// conclude histogram
        	h.bucketSize = histBucketSize;
        	// bucketSize is in stored pixel units, while startX and endX keep the rescaled min and
        	// max.
        	h.startX = pstat.min;
        	h.endX = pstat.max;
        	// x holds the bucket index of the mode and y holds its count.
        	maximumPt.setLocation(maxX, maxCount);
		}

		return h;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// static bitmap functions
	// //////////////////////////////////////////////////////////////////////////////////////////////
	

	private static void markBits(byte[] bd, int rowLen, int x0, int y0, int x1, int y1) {
    	int byteIdx;
    	byte bitMask;

    	// fill byte array with bits starting from upper left
    	for (int y = y0; y <= y1; y++) {
        	int yoff = y * rowLen;
    		for (int x=x0; x<=x1; x++) {
    			byteIdx = yoff + (x >> 3);
    			bitMask = XpPixelStatistics.bitmasks[x & 0x07];
    			bd[byteIdx] |= bitMask;
    		}
    	}
    	
	}
	
	/**
	 * Sets an unset pixel when its right, lower-right or lower neighbour is set. Those neighbours
	 * are visited later in this scan, so every decision reads the unmodified mask. The ROI
	 * therefore grows by exactly one pixel up and left, with no cascade.
	 */
	private static void labelCorners(byte[] bd, int rowLen, int x0, int y0, int x1, int y1, int maxX, int maxY) {
    	int byteIdx;
    	int nextByteIdx;
    	int nextByteIdx2;
    	byte bitMask;
    	int nextMaxX, nextMaxY;	// next X,Y within image boundaries

    	// fill byte array with bits starting from upper left
    	for (int y = y0; y <= y1; y++) {
        	int yoff = y * rowLen;
        	nextMaxY = y + 1;
        	int yoff2 = nextMaxY * rowLen;	// next row

    		for (int x=x0; x<=x1; x++) {
    			byteIdx = x >> 3;
    			bitMask = XpPixelStatistics.bitmasks[x & 0x07];
    			
    			// only needed in case of empty
    			if ( (bd[yoff + byteIdx] & bitMask) != 0 ) {
    				continue;
    			}
    			
    			// verify neighbors
    			nextMaxX = x + 1;
    			nextByteIdx = nextMaxX >> 3;
    			nextByteIdx2 = nextMaxX & 0x07;
    			
    			if ( (nextMaxX < maxX) && ((bd[yoff + nextByteIdx] & XpPixelStatistics.bitmasks[nextByteIdx2]) != 0) ) {
    				bd[yoff + byteIdx] |= bitMask;
    			} else if ( (nextMaxX < maxX) && (nextMaxY < maxY) && 
    					((bd[yoff2 + nextByteIdx] & XpPixelStatistics.bitmasks[nextByteIdx2]) != 0) ) {
    				bd[yoff + byteIdx] |= bitMask;
    			} else if ( (nextMaxY < maxY) && (bd[yoff2 + byteIdx] & bitMask) != 0 ) {
    				bd[yoff + byteIdx] |= bitMask;
    			} 
    		}
    	}
    	
	}

	/**
	 * Fills the bitmap with the pixels inside a rotated ellipse.
	 * 
	 * Pixels on the image's right-most column and bottom-most row are also
	 * set when any of the 4 neighbor points lies inside the ellipse.
	 * 
	 * @param cx
	 * @param cy
	 * @param width half width of the ellipse
	 * @param height half height of the ellipse
	 * @param theta 
	 * @param bd
	 * @param rowLen
	 * @param x0
	 * @param y0
	 * @param x1
	 * @param y1
	 */
	protected void fillEllipse(double cx, double cy, double width, double height, double theta, byte[] bd, int rowLen, int x0, int y0, int x1, int y1) {
		
		double t = theta;
		// A point is inside when x*x/a^2 + y*y/b^2 <= 1. With a=10 and b=5, A=0.01 and B=0.04, so
		// the offset (6,4) gives 0.36+0.64 = 1.0 and counts as inside.
		double A = 1.0f / (width * width);
		double B = 1.0f / (height * height);
		double x, y;

		// initial coordinates
		rotMatrix.setToRotation(t, cx, cy);
		// For pixel (x, y) the sample point is (x, y) rotated by theta about the centre. rowstart
		// holds that sample for the first pixel of the current row.
		temppt.setLocation(x0, y0);
		rotMatrix.transform(temppt, rowstart);

		// recycled audit scanning
		rotMatrix.setToRotation(t);
		// dirx and diry are rotated unit vectors without translation. Adding them walks the
		// rotated grid one pixel at a time instead of transforming every pixel.
		temppt.setLocation(1, 0);
		rotMatrix.transform(temppt, dirx);
		temppt.setLocation(0, 1);
		rotMatrix.transform(temppt, diry);

		// fill byte array with bits starting from upper left
		int yoff;
		for (int y_idx=y0; y_idx<=y1; y_idx++) {
			yoff = y_idx * rowLen;
			temppt.setLocation(rowstart);
			for (int x_idx=x0; x_idx<=x1; x_idx++) {
				int byteIdx = x_idx >> 3;
				int bitMask = (x_idx & 0x07);

				// convert to centered coordinates
				x = temppt.getX() - cx;
				y = temppt.getY() - cy;

				// fill if in ellipse
				if (A * x * x + B * y * y <= 1.0) {
					bd[yoff + byteIdx] |= XpPixelStatistics.bitmasks[bitMask];
				}

				temppt.setLocation(temppt.getX() + dirx.getX(), temppt.getY() + dirx.getY());
			}
			rowstart.setLocation(rowstart.getX() + diry.getX(), rowstart.getY() + diry.getY());
		}

		// check the ROI corners for existence and label empty ones
		labelCorners(bd, rowLen, x0, y0, x1, y1, this.width, this.height);
		
		// right-most image column
		if (x1 == this.width - 1) {
			// In the right-most image column, the pixel is set if any of the four corners of its
			// cell lies in the ellipse.
			rotMatrix.setToRotation(t, cx, cy);
			temppt.setLocation(this.width-1, y0);
			rotMatrix.transform(temppt, rowstart);
			int bitMask = (this.width-1) & 0x07;
			for (int row=y0; row<=y1; row++) {
				yoff = row * rowLen;
				temppt.setLocation(rowstart);
				int byteIdx = yoff + ((this.width-1) >> 3);
	
				// convert to centered coordinates
				x = temppt.getX() - cx;
				y = temppt.getY() - cy;
	
				// fill if in ellipse
				if (A * x * x + B * y * y <= 1.0) {
					bd[byteIdx] |= XpPixelStatistics.bitmasks[bitMask];
				}
	
				// + xdir
				x = Math.abs(temppt.getX() + dirx.getX() - cx);
				y = Math.abs(temppt.getY() + dirx.getY() - cy);
				if (A * x * x + B * y * y <= 1.0) {
					bd[byteIdx] |= XpPixelStatistics.bitmasks[bitMask];
				}
	
				// + ydir
				x = Math.abs(temppt.getX() + diry.getX() - cx);
				y = Math.abs(temppt.getY() + diry.getY() - cy);
				if (A * x * x + B * y * y <= 1.0) {
					bd[byteIdx] |= XpPixelStatistics.bitmasks[bitMask];
				}
	
				// + xdir, + ydir
				x = Math.abs(temppt.getX() + dirx.getX() + diry.getX() - cx);
				y = Math.abs(temppt.getY() + dirx.getY() + diry.getY() - cy);
				if (A * x * x + B * y * y <= 1.0) {
					bd[byteIdx] |= XpPixelStatistics.bitmasks[bitMask];
				}
	
				rowstart.setLocation(rowstart.getX() + diry.getX(), rowstart.getY() + diry.getY());
			}
		}
		
		// bottom-most image row
		if (y1 == this.height - 1) {
			// Same four-corner test for the bottom image row. Here rowstart is the input and
			// temppt the running sample point.
			rotMatrix.setToRotation(t, cx, cy);
			rowstart.setLocation(x0, this.height-1);
			rotMatrix.transform(rowstart, temppt);

			yoff = (this.height-1) * rowLen;
			for (int col=x0; col<=x1; col++) {
				int bitMask = col & 0x07;
				int byteIdx = yoff + (col >> 3);

				// convert to centered coordinates
				x = temppt.getX() - cx;
				y = temppt.getY() - cy;

				// fill if in ellipse
				if (A * x * x + B * y * y <= 1.0) {
					bd[byteIdx] |= XpPixelStatistics.bitmasks[bitMask];
				}

				// + xdir
				x = Math.abs(temppt.getX() + dirx.getX() - cx);
				y = Math.abs(temppt.getY() + dirx.getY() - cy);
				if (A * x * x + B * y * y <= 1.0) {
					bd[byteIdx] |= XpPixelStatistics.bitmasks[bitMask];
				}

				// + ydir
				x = Math.abs(temppt.getX() + diry.getX() - cx);
				y = Math.abs(temppt.getY() + diry.getY() - cy);
				if (A * x * x + B * y * y <= 1.0) {
					bd[byteIdx] |= XpPixelStatistics.bitmasks[bitMask];
				}

				// + xdir, + ydir
				x = Math.abs(temppt.getX() + dirx.getX() + diry.getX() - cx);
				y = Math.abs(temppt.getY() + dirx.getY() + diry.getY() - cy);
				if (A * x * x + B * y * y <= 1.0) {
					bd[byteIdx] |= XpPixelStatistics.bitmasks[bitMask];
				}

				temppt.setLocation(temppt.getX() + dirx.getX(), temppt.getY() + dirx.getY());
			}
		}
	}

	protected void fillRectangle(double cx, double cy, double width, double height, double theta, byte[] bd, int rowLen, int x0, int y0, int x1, int y1) {
		
		double t = theta;

		// initial coordinate
		rotMatrix.setToRotation(t, cx, cy);
		temppt.setLocation(x0, y0);
		rotMatrix.transform(temppt, rowstart);

		// recycled audit scanning
		rotMatrix.setToRotation(t);
		temppt.setLocation(1, 0);
		rotMatrix.transform(temppt, dirx);
		temppt.setLocation(0, 1);
		rotMatrix.transform(temppt, diry);

		// fill byte array with bits starting from upper left
		double x,y;
		int yoff;
		for (int row=y0; row<=y1; row++) {
			yoff = row * rowLen;
			temppt.setLocation(rowstart);
			for (int col=x0; col<=x1; col++) {
				int byteIdx = col >> 3;
				int bitMask = col & 0x07;

				// base point
				x = Math.abs(temppt.getX() - cx);
				y = Math.abs(temppt.getY() - cy);
				// A pixel is set if any of its four cell corners lies within the half extents.
				// With centre 5, half width 2 and theta 0, columns 2 to 7 are set: column 2
				// qualifies through its +x corner at 3.
				if (x <= width && y <= height) {
					bd[yoff + byteIdx] |= XpPixelStatistics.bitmasks[bitMask];
				}

				// + xdir
				x = Math.abs(temppt.getX() + dirx.getX() - cx);
				y = Math.abs(temppt.getY() + dirx.getY() - cy);
				if (x <= width && y <= height) {
					bd[yoff + byteIdx] |= XpPixelStatistics.bitmasks[bitMask];
				}

				// + ydir
				x = Math.abs(temppt.getX() + diry.getX() - cx);
				y = Math.abs(temppt.getY() + diry.getY() - cy);
				if (x <= width && y <= height) {
					bd[yoff + byteIdx] |= XpPixelStatistics.bitmasks[bitMask];
				}

				// + xdir, + ydir
				x = Math.abs(temppt.getX() + dirx.getX() + diry.getX() - cx);
				y = Math.abs(temppt.getY() + dirx.getY() + diry.getY() - cy);
				if (x <= width && y <= height) {
					bd[yoff + byteIdx] |= XpPixelStatistics.bitmasks[bitMask];
				}

				temppt.setLocation(temppt.getX() + dirx.getX(), temppt.getY() + dirx.getY());
			}
			rowstart.setLocation(rowstart.getX() + diry.getX(), rowstart.getY() + diry.getY());
		}
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////////////
	// polygon
	// //////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * init points depnding on the number of points
	 * TODO: allocate dynamically
	 */
	private void initPts() {
		// Fixed capacity: at most 4096 move and line points of a path are recorded.
		int n = 4096;
		pts = new Point2D[n];
		for (int i=0; i<pts.length; i++)
			pts[i] = new Point2D.Double();
	}

	/**
	 * Get points from general path
	 * 
	 * @param gp the path
	 * 
	 * @return the number of points
	 */
	private int getPoints(GeneralPath gp, Point2D[] pts) {
		
		int idx = 0;
		// get the path iterator
		PathIterator pi = gp.getPathIterator(null, 1.0);
		while (!pi.isDone()) {
			
			int segType = pi.currentSegment(_reg);
			double x = _reg[0];
			double y = _reg[1];
			
			// SEG_CLOSE adds no point, so a closed path is recorded without repeating its first
			// point.
			switch (segType) {
			case PathIterator.SEG_LINETO:
				if (idx < pts.length)
					pts[idx++].setLocation(x, y);
				break;
			case PathIterator.SEG_MOVETO:
				if (idx < pts.length)
					pts[idx++].setLocation(x, y);
				break;
			}
			
			pi.next();
			if (pi.isDone())
				break;
		}
		
		return idx;
		
	}

	/**
	 * 
	 * @param pts
	 * @param npts
	 * @param bd
	 * @param rowLen
	 * @param maxX
	 * @param maxY
	 */
	protected void drawPolygon(Point2D[] pts, int npts, byte[] bd, int rowLen, int maxX, int maxY) {
		// npts must be at least 1, since pts[0] seeds the extent.
		double minX = pts[0].getX();
		double minY = pts[0].getY();
		double maxX2 = pts[0].getX();
		double maxY2 = pts[0].getY();

		// draw edges
		for (int i=0; i<npts-1; i++) {
			double x0 = pts[i].getX();
			double y0 = pts[i].getY();
			double x1 = pts[i+1].getX();
			double y1 = pts[i+1].getY();
			
			lineIdeal(x0, y0, x1, y1, bd, rowLen, maxX, maxY);

			// get min/max
			if (x1 < minX) minX = x1;
			if (y1 < minY) minY = y1;
			if (x1 > maxX2) maxX2 = x1;
			if (y1 > maxY2) maxY2 = y1;
		}
		
		// close path?
		int x0 = (int)pts[npts-1].getX();
		int y0 = (int)pts[npts-1].getY();
		int x1 = (int)pts[0].getX();
		int y1 = (int)pts[0].getY();
		// The fill runs only when the last point equals the first after truncating to int.
		// Otherwise only the edges are drawn.
		boolean close = (x0 == x1) && (y0 == y1);
		if (!close)
			return;
		
		// get min/max
		minX = Math.floor(minX);
		minY = Math.floor(minY);
		maxX2 = Math.ceil(maxX2);
		maxY2 = Math.ceil(maxY2);
		
		// reset to image boundaries
		if (minX < 0) minX = 0;
		else if (minX > maxX - 1) minX = maxX - 1;
		if (minY < 0) minY = 0;
		else if (minY > maxY - 1) minY = maxY - 1;

		if (maxX2 < 0) maxX2 = 0;
		else if (maxX2 > maxX - 1) maxX2 = maxX - 1;
		if (maxY2 < 0) maxY2 = 0;
		else if (maxY2 > maxY - 1) maxY2 = maxY - 1;

		// convert to int to be used in tha loop
		int LBB_X=(int)minX, LBB_Y=(int)minY, HBB_X=(int)maxX2, HBB_Y=(int)maxY2;
		
		// scan horizontal lines and find end of first filling sequence then seed fill
		int x = -1, y = -1;
		boolean fillDetected = false;
		// for every row in the bounding box check for first fill interval
		// then floodfill with seed being the end of this interval
		for(int yCtr = LBB_Y; yCtr <= HBB_Y; ++yCtr) {
			// scan from min to max for fill interval
			final int yCtrRow = yCtr*rowLen;
			boolean leavingFillSequence = false;
			// Seed search: within a row, the first unset pixel after a set run is taken as the
			// seed, but only if another set pixel follows later in that row. That gap is taken to
			// lie between two edges.
			for(int xCtr = LBB_X; xCtr < HBB_X; ++xCtr) {
				final boolean fill = (bd[yCtrRow + (xCtr >> 3)] & XpPixelStatistics.bitmasks[xCtr & 0x07]) != 0;
				if(fill && !leavingFillSequence) {
					final boolean nextSet = (bd[yCtrRow + ((xCtr+1) >> 3)] & XpPixelStatistics.bitmasks[(xCtr+1) & 0x07]) != 0;
					if(!nextSet) {
						// seed to use
						x = xCtr+1; y = yCtr;
						leavingFillSequence = true;
					}
				} else if(fill && leavingFillSequence) {
					// fill interval end detected
					fillDetected = true;
					break;
				} // else do nothing
			}
			
			// save time by not looping through the other rows
			if(fillDetected) break;
		}

		// floodfill
		if(fillDetected) {
			floodfill(bd, rowLen, x, y);
		}
		// else NOP
	}
	
	/**
	 * Breadth-first flood fill of unset pixels starting at the seed,
	 * using the circular buffers xpos/ypos as queue.
	 */
	private void floodfill(byte[] bd, int rowLen, int x0, int y0) {
		// required reset
		writepos = readpos = 0;
		if(xpos == null || ypos == null) {
			// Allocated once, from the width and height in effect on first use. For example,
			// 512x512 gives (512+512)<<1 = 2048 entries.
			xpos = new int[(width + height) << 1];	// reasonable space
			ypos = new int[(width + height) << 1];	// reasonable space
		}
		
		xpos[0] = x0;
		ypos[0] = y0;
		writepos++;
		
		int ctrRead = 0;
		int ctrWrite = 0;
	
		while(writepos - readpos != 0) {
			int n = xpos[readpos];
			int m = ypos[readpos];
			readpos = (readpos+1) % xpos.length;
			ctrRead++;
			
			final int numbits = 8;
			final int mask = 0x07;	// 3 bits
			final int rowPos = m*rowLen + n/numbits;
			final int bitPos = n & mask;
			bd[rowPos] |= XpPixelStatistics.bitmasks[bitPos];
			
			// neighbors above and below
			for(int id = -1; id <= 1; id = id+2) {
				int yCtr = m + id;
				if(yCtr >= 0 && yCtr < height) {
					final int rowPosN = yCtr*rowLen + n/numbits;
					if((bd[rowPosN] & XpPixelStatistics.bitmasks[bitPos]) == 0) {
						xpos[writepos] = n;
						ypos[writepos] = yCtr;
						writepos = (writepos+1) % xpos.length;
						// Pixels are marked when enqueued rather than when dequeued, so each pixel
						// enters the queue at most once.
						bd[rowPosN] |= XpPixelStatistics.bitmasks[bitPos];
						ctrWrite++;
					}
				}
			}
			
			// neighbors left and right
			for(int id = -1; id <= 1; id = id+2) {
				int xCtr = n + id;
				if(xCtr >= 0 && xCtr < width) {
					final int rowPosN = m*rowLen + xCtr/numbits;
					final int bitPosN = xCtr & mask;
					if((bd[rowPosN] & XpPixelStatistics.bitmasks[bitPosN]) == 0) {
						xpos[writepos] = xCtr;
						ypos[writepos] = m;
						writepos = (writepos+1) % xpos.length;
						bd[rowPosN] |= XpPixelStatistics.bitmasks[bitPosN];
						ctrWrite++;
					}
				}
			}
		}
		return;
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////
	// Line drawing
	// //////////////////////////////////////////////////////////////////////////////////////
	
	protected static void lineIdeal(double x0, double y0, double x1, double y1, byte[] bd, int rowLen, int maxX, int maxY) {

		// test if horizontal or vertical
		double v_min = Math.min(x0, x1);
		double v_max = Math.max(x0, x1);
		double h_min = Math.min(y0, y1);
		double h_max = Math.max(y0, y1);
		int idx, bit;
		// Truncation maps each coordinate to the pixel containing it.
		int col_min = (int)v_min, col_max = (int)v_max;
		int row_min = (int)h_min, row_max = (int)h_max;

		// handle vertical special case
		if (v_max - v_min < ZERO) {
			// The vertical and horizontal cases write without bounds checks, so their coordinates
			// must already lie inside the bitmap.
			bit = col_min & 0x07;
			for (int row=row_min; row<=row_max; row++) {
				idx = row * rowLen + (col_min >> 3);
				byte mask = XpPixelStatistics.bitmasks[bit];
				bd[idx] |= mask;
			}
		}
		
		// handle horizontal special case
		else if (h_max - h_min < ZERO) {
			for (int col=col_min; col<= col_max; col++) {
				idx = row_min * rowLen + (col >> 3);
				byte mask = XpPixelStatistics.bitmasks[col & 0x07];
				bd[idx] |= mask;
			}
		}
		
		// non-horizontal or vertical line
		else {
			// scan the longest dimension
			if (v_max - v_min > h_max-h_min) {

				// [scan loop] y = mx + b
				double m = (y1 - y0) / (x1 - x0);
				// Starts at 1 or more because column col-1 is also written.
				col_min = Math.max(col_min + 1, 1);
				col_max = Math.min(col_max, maxX - 1);
				for (int col=col_min; col<=col_max; col++) {
					int row = (int)(m * (col - x0) + y0);

					// set the neighbors
					if ((row >= 0) && (row < maxY)) {
						// Marks both the previous and the current column in this row. When the row
						// changes between two columns, the two marks stay 4-connected, so the
						// traced edge has no diagonal-only gaps for the flood fill to leak
						// through.
						bd[row * rowLen + ((col-1) >> 3)] |= XpPixelStatistics.bitmasks[(col - 1) & 0x07];
						bd[row * rowLen + (col >> 3)] |= XpPixelStatistics.bitmasks[col & 0x07];
					}
				}
			}

			// reverse the loop for the shortest dimension
			else {

				// [scan loop] y = m(x - x0) + y0
				double m = (x1 - x0) / (y1 - y0);
				// Starts at row 1 or more because row-1 is also written.
				row_min = Math.max(row_min + 1, 1);
				row_max = Math.min(row_max, maxY - 1);
				for (int row=row_min; row<=row_max; row++) {
					int col = (int)(m * (row - y0) + x0);

					// set the neighbors
					if ((col >= 0) && (col < maxX)) {
						// Same as the x-major branch: marking the row above keeps successive edge
						// pixels 4-connected.
						bd[(row - 1) * rowLen + (col >> 3)] |= XpPixelStatistics.bitmasks[col & 0x07];
						bd[row * rowLen + (col >> 3)] |= XpPixelStatistics.bitmasks[col & 0x07];
					}
				}
			}

			// fill end points
			int xc0 = (int)x0;
			int yc0 = (int)y0;
			int xc1 = (int)x1;
			int yc1 = (int)y1;
			if (xc0 >= 0 && xc0 < maxX && yc0 >= 0 && yc0 < maxY) {
				bd[yc0 * rowLen + (xc0 >> 3)] |= XpPixelStatistics.bitmasks[xc0 & 0x07];
			}
			if (xc1 >= 0 && xc1 < maxX && yc1 >= 0 && yc1 < maxY) {
				bd[yc1 * rowLen + (xc1 >> 3)] |= XpPixelStatistics.bitmasks[xc1 & 0x07];
			}
		}

		return;
	}
	
	/**
	 * Integer Bresenham; each pixel is clipped individually, so the visible part of a partly
	 * off-image line is still drawn. From (0,0) to (4,2) it sets (0,0), (1,1), (2,1), (3,2) and
	 * (4,2).
	 */
	protected static void lineBresenham(int x0, int y0, int x1, int y1, byte[] bd, int rowLen, int maxX, int maxY) {

		// declarations
		int 	Diff_Term1,		// error term while stepping along x
				Diff_Term2;		// error term while stepping along y
		int 	delta_x,
				delta_y;
		int 	step_x,			// -1 if right->left or 1 left->right
				step_y;			// -1 if bottom->top or 1 top->bottom
		int 	DeltaX2,		// 2*delta
				DeltaY2;		// 2*delta
		int		bit, idx;
		
		// find component distances
		delta_y = y1 - y0;
		delta_x = x1 - x0;
		if (delta_y < 0) {
			delta_y = -delta_y;
			step_y = -1;
		} else {
			step_y = 1;
		}
		if (delta_x < 0) {
			delta_x = -delta_x;
			step_x = -1;
		} else {
			step_x = 1;
		}
		DeltaY2 = delta_y << 1;
		DeltaX2 = delta_x << 1;
		
		// draw end points
		if (y0 >= 0 && y0 < maxY && x0 >= 0 && x0 < maxX) {
			idx = y0 * rowLen;
			bit = x0 / 8;
			byte mask = XpPixelStatistics.bitmasks[x0 & 0x07];
			bd[idx + bit] |= mask;
		}
		
		// line is mostly horizontal, we need Diff_Term1 to adjust vertical
		if (DeltaX2 > DeltaY2) {
			// The error starts at 2dy - dx and is checked before each x step. In the example above
			// it goes 0, -4, 0, -4, 0.
			Diff_Term1 = DeltaY2 - (DeltaX2 >> 1);

			while (x0 != x1) {

				// we crossed the diagonal
				if (Diff_Term1 >= 0) {
					y0 += step_y;
					Diff_Term1 -= DeltaX2;
				}
				x0 += step_x;
				Diff_Term1 += DeltaY2;
				
				// set line pixel
				if ((y0 >= 0) && (y0 < maxY) && (x0 >= 0) && (x0 < maxX)) {
					// Pixels outside 0..maxX-1 and 0..maxY-1 are skipped, not clamped.
					idx = y0 * rowLen;
					bit = x0 / 8;
					byte mask = XpPixelStatistics.bitmasks[x0 & 0x07];
					bd[idx + bit] |= mask;
				}
			}
		}

		// line is mostly vertical, we need Diff_Term2 to adjust horizontal
		else {
			Diff_Term2 = DeltaX2 - (DeltaY2 >> 1);

			while (y0 != y1) {
				if (Diff_Term2 >= 0) {
					x0 += step_x;
					Diff_Term2 -= DeltaY2;
				}
				
				y0 += step_y;
				Diff_Term2 += DeltaX2;
				
				// set line pixel
				if ((y0 >= 0) && (y0 < maxY) && (x0 >= 0) && (x0 < maxX)) {
					idx = y0 * rowLen;
					bit = x0 / 8;
					byte mask = XpPixelStatistics.bitmasks[x0 & 0x07];
					bd[idx + bit] |= mask;
				}
			}
		}
	}

	/**
	 * Displays an outlined polygon with a fuzzy line thik line with interior 
	 * filled.
	 * 
	 * @param image the image which must be 1-bit binary
	 * @param cnt point count
	 * @param pts the polygon points as Point2D
	 */
	private static void polyLineFill(BufferedImage image, int cnt, Point2D[] pts) {

		// get image attributes
		byte[] bd = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		int w = image.getWidth();
		int h = image.getHeight();
		int imagelen = w * h;

		// zero bitmap
		Arrays.fill(bd, (byte)0);

		// This equals the bitmap's padded row length, ceil(w/8).
		int bytesperline = (int) Math.ceil(w / 8.0);

		// sanity
		if ( cnt < 2 )
			return;

		// find stage bounding box a bit larger than area bounding box
		int LBB_X = (int) pts[0].getX(), HBB_X = LBB_X;
		int LBB_Y = (int) pts[0].getY(), HBB_Y = LBB_Y;
		for (int i = 1; i < cnt; i++) {

			// get bounding box for quicker drawing of lines and fills
			if (pts[i].getX() > HBB_X)
				HBB_X = (int) pts[i].getX();
			else if (pts[i].getX() < LBB_X)
				LBB_X = (int) pts[i].getX();
			if (pts[i].getY() > HBB_Y)
				HBB_Y = (int) pts[i].getY();
			else if (pts[i].getY() < LBB_Y)
				LBB_Y = (int) pts[i].getY();
		}
		int x0 = LBB_X;
		int y0 = LBB_Y;
		int width = HBB_X - LBB_X + 1;
		int height = HBB_Y - LBB_Y + 1;

		// alloc buffer (if different size)
		if ( internalBuffer == null || internalBuffer.length != imagelen ) {
			// One label byte per image pixel: EDGE, UNDEF or EMPTY.
			internalBuffer = new byte[imagelen];
		}
		
		// set all pixels to undefined
		Arrays.fill(internalBuffer, UNDEF);

		// skip line only or dot
		if ((width * height) > 1) {

			// draw all polygon lines in memory
			int a = 0;
			for (int b = 1; b < cnt; b++) {
				DrawLine(pts, a, b, bd, internalBuffer, w, h);
				a++;
			}
			DrawLine(pts, a, 0, bd, internalBuffer, w, h);

			// scan top and fill area
			int yw = LBB_Y * w;
			// The border flood marks every UNDEF pixel reachable from the bounding box border
			// without crossing an EDGE as EMPTY (outside). Whatever stays UNDEF is interior.
			for (int xw = x0; xw < x0 + width; xw++) {
				if (internalBuffer[xw + yw] != EDGE
						&& internalBuffer[xw + yw] != EMPTY)
					FillArea(xw, LBB_Y, internalBuffer, w, h, x0, y0, width,
							height);
			}

			// scan bottom and fill area
			yw = (height - 1) * w;
			for (int xw = x0; xw < x0 + width; xw++) {
				if (internalBuffer[xw + yw] != EDGE
						&& internalBuffer[xw + yw] != EMPTY)
					FillArea(xw, LBB_Y + height - 1, internalBuffer, w, h, x0,
							y0, width, height);
			}

			// scan right and fill area
			int xw = x0 + width - 1;
			for (int yy = y0; yy < y0 + height; yy++) {
				if (internalBuffer[(yy + 1) * w - 1] != EDGE
						&& internalBuffer[(yy + 1) * w - 1] != EMPTY)
					FillArea(xw, yy, internalBuffer, w, h, x0, y0,
							width, height);
			}

			// scan left and fill area
			xw = x0;
			for (int yy = y0; yy < y0 + height; yy++) {
				if (internalBuffer[yy * w] != EDGE
						&& internalBuffer[yy * w] != EMPTY)
					FillArea(xw, yy, internalBuffer, w, h, x0, y0,
							width, height);
			}
		}

		// update bitDraw
		int bit, mask;
		for (int bw, yy = y0; yy < y0 + height; yy++) {
			bw = yy * bytesperline;
			int yw = yy * w;
			for (int xx = x0; xx < x0 + width; xx++) {
				bit = bw + (xx / 8);
				// Interior (UNDEF) and EDGE pixels both become set bits; only pixels flooded from
				// the border stay clear.
				if (internalBuffer[xx + yw] != EMPTY) {
					mask = xx & 0x07;
					bd[bit] |= bitmasks[mask];
				}
			}
		}

		return;
	}

	/**
	 * Draw a line from two polygon points
	 * 
	 * @param pts the polygon points
	 * @param a point index 1
	 * @param b point index 2
	 * @param bd
	 * @param InternalBuffer
	 * @param w image width
	 * @param h image height
	 */
	private static void DrawLine(Point2D[] pts, int a, int b, byte[] bd, byte[] InternalBuffer, int w, int h) {
		int 	x,				// x pos in integer raster
				y,				// y pos in integer raster
				bit;			// bit mask
		int		bw;
		int		bytesperline = (int) Math.ceil(w / 8.0);

		// get points
		double x1 = (int) pts[a].getX();
		double y1 = (int) pts[a].getY();
		double x2 = (int) pts[b].getX();
		double y2 = (int) pts[b].getY();

		// find distance in "pixels"
		double deltax = x2 - x1;
		double deltay = y2 - y1;

		// find axis with bigger delta/distance
		double xr = Math.abs(deltax);
		double yr = Math.abs(deltay);
		double xupdt, yupdt;
		int loop_cnt;
		if (xr > yr) {
			xupdt = deltax / xr;
			yupdt = deltay / xr;
			// Using |delta|+1 steps draws both endpoints. From (0,0) to (3,1) the y values are 0,
			// 0.33, 0.67 and 1, which round to 0, 0, 1 and 1.
			loop_cnt = (int) Math.ceil(xr + 1);	// points to draw
		} else {
			if (yr>0.0) {
				// check if it is a dot instead of vertical line
				xupdt = deltax / yr;
				yupdt = deltay / yr;
				loop_cnt = (int) Math.ceil(yr + 1);	// points to draw
			} else {
				xupdt = 0.0;
				yupdt = 0.0;
				// Identical endpoints draw nothing.
				loop_cnt = 0;
			}
		}

		// update
		double xi = x1, yi = y1;
		for (int cnt = 0; cnt < loop_cnt; cnt++) {
			x = (int) (xi + 0.5);
			y = (int) (yi + 0.5);

			// Off-image points are clamped onto the border rather than skipped.
			if ( x < 0 ) x = 0; else if ( x >= w ) x = w-1; 
			if ( y < 0 ) y = 0; else if ( y >= h ) y = h-1; 
			
			InternalBuffer[x + y * w] = EDGE;
			bw = y * bytesperline;
			bit = x / 8;
			byte mask = bitmasks[x & 0x07];
			bd[bw + bit] |= mask;

			xi += xupdt;
			yi += yupdt;
		}

		return;
	}

	/**
	 * Stores x and y in two consecutive ints and returns the new entry count.
	 */
	private static int PUSH(int ctr, int x, int y) {
		stack[ctr * 2 + 0] = x;
		stack[ctr * 2 + 1] = y;
		return (ctr + 1);
	}

	/**
	 * Fill area inside polygon
	 * @param x
	 * @param y
	 * @param InternalBuffer
	 * @param w
	 * @param h
	 * @param windowx
	 * @param windowy
	 * @param windowwidth
	 * @param windowheight
	 */
	private static void FillArea(int x, int y, byte[] InternalBuffer, int w,
			int h, int windowx, int windowy, int windowwidth, int windowheight) {
		int stackstart, newcol;

		// alloc space on stack
		if (((w + 2) * (h + 2) * 4) > stackLen) {
			// Each cleared pixel pushes four neighbours, so (w+2)*(h+2)*4 entries bound the stack.
			// There are two ints per entry; for 512x512 that is 1,056,784 entries. The stack only
			// ever grows.
			stackLen = (w + 2) * (h + 2) * 4;
			stack = new int[stackLen * 2];
		}

		// 'push' start of area
		stackstart = 0;
		stackstart = PUSH(stackstart, x, y);

		// now work until complete
		while (stackstart > 0) {
			// 'pop' a pixel from stack
			stackstart = stackstart - 1;
			x = stack[stackstart * 2 + 0];
			y = stack[stackstart * 2 + 1];

			// outside window boundaries?
			if (x < windowx || x >= windowx + windowwidth || y < windowy
					|| y >= windowy + windowheight)
				continue;

			// touches pixel at this location?
			newcol = x + y * w;
			// Each pixel is set to EMPTY at most once, so the fill terminates. Popped pixels
			// outside the window are dropped, which keeps the fill inside the bounding box.
			if (InternalBuffer[newcol] == EMPTY || InternalBuffer[newcol] == EDGE)
				continue;

			// no then fill
			InternalBuffer[newcol] = EMPTY;

			// enlarge 'stack' and push the 4 neighbors
			stackstart = PUSH(stackstart, x + 1, y);
			stackstart = PUSH(stackstart, x - 1, y);
			stackstart = PUSH(stackstart, x, y + 1);
			stackstart = PUSH(stackstart, x, y - 1);
		}
	}
}
