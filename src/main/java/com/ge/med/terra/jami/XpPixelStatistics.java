/*
 * Holds summary statistics of pixel values (count, min, max, sum, sum of squares, mean, variance)
 * plus a map of extra named statistics. The image constructors first run the default constructor,
 * which zeroes the numeric fields. They then pass the image's pixel data, rescale slope and
 * intercept, and pixel representation to XpImageUtils.calcStats along with this object, which
 * receives the results. The short-array constructor computes the figures itself, and results are
 * read through the getters or the public fields.
 */
package com.ge.med.terra.jami;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class XpPixelStatistics
{
	// CONSTRUCTORS

	/**
	 * Creates a new XpPixelStatistics object.
	 */
	public XpPixelStatistics()
	{
		super();
		resetStatistics();
	}

	/**
	 * Creates a new XpPixelStatistics object.
	 */
	public XpPixelStatistics(XpImage image)
	{
		this();
		int pixelRep = XpImageUtils.getPixelRepresentation(image);
		XpImageUtils.calcStats(image.getPixelData(), image.getRescaleSlope(),
							image.getRescaleIntercept(), pixelRep, 1, this);
	}

	/**
	 * Creates a new XpPixelStatistics object.
	 */
	public XpPixelStatistics(XpImage image, BufferedImage img)
	{
		this();
		int w = image.getSlice().width;
		int h = image.getSlice().height;
		RenderedImage tmpImg = image.getPixelData();
		int pixRep = XpImageUtils.getPixelRepresentation(image);
		// The region passed is the whole slice, from corner (0,0) to (w-1,h-1) inclusive, together
		// with img.
		XpImageUtils.calcStats(tmpImg, img, image.getRescaleSlope(),
							 image.getRescaleIntercept(), pixRep, 0, 0, w - 1,
							 h - 1, this);
	}

	/**
	 * Creates a new XpPixelStatistics object.
	 */
	public XpPixelStatistics(XpImage image, int step)
	{
		this();
		int pixRep = XpImageUtils.getPixelRepresentation(image);
		XpImageUtils.calcStats(image.getPixelData(), image.getRescaleSlope(),
							 image.getRescaleIntercept(), pixRep, step, this);
	}

	/**
	 * Works over pixels[startIndex..endIndex] inclusive; for {2,4,6} the sum is 12, the mean 4,
	 * the squared deviations 4+0+4=8, the variance 8/(3-1)=4 and the std dev 2.
	 */
	public XpPixelStatistics(short[] pixels, int startIndex, int endIndex)
	{
		int i;
		sum = 0;
		npixels = 0;
		// Seeding min and max from the first pixel rather than zero keeps them right for data that
		// is all negative or all positive.
		min = max = pixels[startIndex];
		for(i = startIndex; i <= endIndex; i++)
		{
			sum += (double) pixels[i];
			sumSq += (double) (pixels[i] * pixels[i]);
			npixels++;
			min = (min > pixels[i]) ? (double) pixels[i] : min;
			max = (max < pixels[i]) ? (double) pixels[i] : max;
		}
		mean = sum / npixels;
		for(i = startIndex; i <= endIndex; i++)
		{
			diffsumSq += (mean - pixels[i])*(mean-pixels[i]);
		}
		// Dividing by n-1 gives the sample variance; a one-pixel range divides 0.0 by 0, which
		// yields NaN.
		variance = diffsumSq/(npixels-1);
	}

	// PUBLIC METHODS

	public final Object getStatistic(String key)
	{
		return stats.get(key);
	}

	/**
	 * The backing Hashtable rejects null keys and null values with a NullPointerException.
	 */
	public final void setStatistic(String key, Object statisticValue)
	{
		stats.put(key, statisticValue);
	}

	public final void printStatistics()
	{
		System.out.println("  #Pixels  = " + npixels);
		System.out.println("  Max      = " + max);
		System.out.println("  Min      = " + min);
		System.out.println("  Sum      = " + sum);
		System.out.println("  Mean     = " + mean);
		System.out.println("  Std. Dev = " + getStdDev());

		for(Iterator it = stats.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry me = (Map.Entry) it.next();
			System.out.println("  " + me.getKey() + "  :  " + me.getValue() +
							   "  :  " + me.getValue().getClass());
		}
		System.out.println("------------------------------------------");
	}

	public final void resetStatistics()
	{
		min = 0;
		max = 0;
		mean = 0;
		variance = 0;
		sum = 0;
		sumSq = 0;
		npixels = 0;
		diffsumSq = 0;
	}

	public double getMin()
	{
		return min;
	}

	public double getMax()
	{
		return max;
	}

	public double getMean()
	{
		return mean;
	}

	public double getVariance()
	{
		return variance;
	}

	/**
	 * Derived on each call from the stored variance, so it follows any direct change to the public
	 * field.
	 */
	public final double getStdDev()
	{
		return Math.sqrt(variance);
	}

	public double getSum()
	{
		return sum;
	}

	public double getSumSq()
	{
		return sumSq;
	}

	public int getNumPixels()
	{
		return npixels;
	}

	// PUBLIC ATTRIBUTES

	public double min = 0;

	public double max = 0;

	public double sum = 0;

	public double sumSq = 0;

	public double diffsumSq = 0;

	public double mean = 0;

	public double variance = 0;

	public int npixels = -1;

	public Rectangle bounds = new Rectangle();

	// PRIVATE ATTRIBUTES

	private Map stats = new Hashtable();

	/**
	 * bitmasks[i] isolates bit 7-i of a byte, so index 0 selects the most significant bit.
	 */
	public final static byte[] bitmasks =
		{
		(byte)0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01
	};
}
