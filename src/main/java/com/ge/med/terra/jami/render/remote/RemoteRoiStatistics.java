/*
 * Serves region-of-interest statistics for an image held remotely. encode and decode pack
 * rectangle and ellipse regions, with their slice location, into a byte array for transfer. The
 * measurement methods ask the image for a statistics array and pick entries from it. setImage must
 * be given an XpRemoteMedicalImage before measurements return data; without an image they return
 * defaults.
 */
package com.ge.med.terra.jami.render.remote;

import com.ge.med.jnu.statistics.JnHistogram;
import com.ge.med.terra.jami.CodecUtils;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpPixelStatistics;
import com.ge.med.terra.jami.remote.XpRemoteMedicalImage;
import com.ge.med.terra.jami.roi.RoiStatistics;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class RemoteRoiStatistics implements RoiStatistics {
		
	/**
	 * One-byte type tag that leads each encoded region.
	 */
	private static final byte ROI_RECTANGLE = 0;
	private static final byte ROI_ELLIPSE   = 1;
	private static final byte ROI_POLYGON   = 2;
	
	private XpImage           img      = null;
	/**
	 * A single instance is reused, so each getPixelStatistics call overwrites what earlier callers
	 * received.
	 */
	private XpPixelStatistics ps       = new XpPixelStatistics();
	private int               width    = 0;
	private int               height   = 0;

	private double slope     = 1.0;
	private double intercept = 0.0;


	public java.awt.image.BufferedImage getPixels(Shape shape, double sliceLocation) {
		return null;
	}
	public JnHistogram calcHistogram(Shape shape, double sliceLocation, JnHistogram hist) {
		return null;
	}

	/**
	 * Writes a type byte, then slice location, x, y, width and height as 8-byte doubles, 41 bytes
	 * in all, so off=0 returns 41; the buffer needs that room after off. Rectangle2D is tested
	 * first, and a shape of neither type writes nothing and returns off.
	 */
	public static int encode(Shape shape, double sliceLocation, byte [] buf, int off) {
		int pos = off;

		if (shape instanceof Rectangle2D) {
			Rectangle2D ret = (Rectangle2D)shape;
			buf[pos++] = ROI_RECTANGLE;
			CodecUtils.putDouble(buf, pos, sliceLocation); pos+=8;
			CodecUtils.putDouble(buf, pos, ret.getX());    pos+=8;
			CodecUtils.putDouble(buf, pos, ret.getY());    pos+=8;
			CodecUtils.putDouble(buf, pos, ret.getWidth());pos+=8;
			CodecUtils.putDouble(buf, pos, ret.getHeight());pos+=8;
		} else if (shape instanceof Ellipse2D) {
			Ellipse2D ret = (Ellipse2D)shape;
			buf[pos++] = ROI_ELLIPSE;
			CodecUtils.putDouble(buf, pos, sliceLocation); pos+=8;
			CodecUtils.putDouble(buf, pos, ret.getX());    pos+=8;
			CodecUtils.putDouble(buf, pos, ret.getY());    pos+=8;
			CodecUtils.putDouble(buf, pos, ret.getWidth());pos+=8;
			CodecUtils.putDouble(buf, pos, ret.getHeight());pos+=8;
		} else if (shape instanceof GeneralPath) {

		}

		return pos;
	}

	/**
	 * Reads the type byte and slice location for every tag (9 bytes), then four doubles for a
	 * rectangle or ellipse; an unknown tag leaves shapes[0] unset and returns off+9. shapes and
	 * sliceLoc are outputs that need at least one slot, and decoding encode's bytes from 0 returns
	 * 41 again.
	 */
	public static int decode(byte [] buf, int off, Shape [] shapes, double [] sliceLoc) {
		int pos = off;
		byte type = buf[pos++];

		sliceLoc[0] = CodecUtils.getDouble(buf, pos); pos += 8;

		switch (type) {
			case ROI_RECTANGLE :
			double x       = CodecUtils.getDouble(buf, pos); pos += 8;
			double y       = CodecUtils.getDouble(buf, pos); pos += 8;
			double width   = CodecUtils.getDouble(buf, pos); pos += 8;
			double height  = CodecUtils.getDouble(buf, pos); pos += 8;

			shapes[0] = new Rectangle2D.Double(x, y, width, height);
			break;			   

			case ROI_ELLIPSE :
			x       = CodecUtils.getDouble(buf, pos); pos += 8;
			y       = CodecUtils.getDouble(buf, pos); pos += 8;
			width   = CodecUtils.getDouble(buf, pos); pos += 8;
			height  = CodecUtils.getDouble(buf, pos); pos += 8;

			shapes[0] = new Ellipse2D.Double(x, y, width, height);
			break;			   
		}
		return pos;
	}

	/**
	 * Each call asks the image for a fresh statistics array. Index 7 is read as area here, index 8
	 * as length, and indices 0 to 6 as the pixel statistics.
	 */
	public double getArea(Shape shape, double sliceLocation) {
		if (img != null) {
			// An image of any class other than XpRemoteMedicalImage fails this cast with
			// ClassCastException.
			XpRemoteMedicalImage r_img = (XpRemoteMedicalImage)img;
			double [] stats = r_img.getStatistics(shape, sliceLocation);
			// area
			return stats[7];
		}	
		return 0;
	}

    public double getLength(Shape shape, double sliceLocation) {
		if (img != null) {
			XpRemoteMedicalImage r_img = (XpRemoteMedicalImage)img;
			double [] stats = r_img.getStatistics(shape, sliceLocation);
			// length
			return stats[8];
		}	
		// Returns -1.0 when no image is set, unlike the 0 that getArea returns.
		return -1.0;
	}

 
    public XpPixelStatistics getPixelStatistics(Shape shape, double sliceLocation) {
		if (img != null) {
			XpRemoteMedicalImage r_img = (XpRemoteMedicalImage)img;
			double [] stats = r_img.getStatistics(shape, sliceLocation);
			ps.min      = stats[0];
			ps.max      = stats[1];
			ps.sum      = stats[2];
			ps.sumSq    = stats[3];
			ps.mean     = stats[4];
			ps.variance = stats[5];
			// The pixel count arrives as a double and is truncated to int.
			ps.npixels  =(int)stats[6];
		}
		// With no image set, the previous values, or the defaults, come back unchanged.
		return ps;
	}

	public void setImage(XpImage img) {
		this.img = img;

		// Passing null clears the image but keeps the previous size and rescale values.
		if (img != null) {
			width      = img.getSlice().width;
			height     = img.getSlice().height;
			slope      = img.getRescaleSlope();
			intercept  = img.getRescaleIntercept();
		}
	}
}
