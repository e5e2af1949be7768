/*
 * Measures the image pixels that fall inside a shape: area, outline length, pixel statistics and a
 * histogram. setImage stores the image, its size and its rescale slope and intercept, and makes a
 * one-bit mask image the same size. Each shape query clears that mask and fills the shape into it,
 * turned by -angle about its bounding-box centre. It then passes the mask and a padded bounding
 * box to XpImageUtils.calcStats, which fills the shared XpPixelStatistics. The mask, the
 * statistics object and numPixels are reused from call to call, so setImage must come first.
 * Without an image, queries return -1, null or the histogram passed in.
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

public class Java2DRoiStatistics implements RoiStatistics
{
    /**
     * Null until setImage is given an image; every public query checks it first.
     */
    private XpImage                 img = null;
    /**
     * One statistics object, refilled by each getPixelStatistics call and returned to callers
     * rather than copied.
     */
    private XpPixelStatistics       ps = new XpPixelStatistics();
    /**
     * One bit per image pixel, set where the most recent shape was filled; kept while the image
     * size stays the same.
     */
    private BufferedImage           bitimg = null;
    private int                     width = 0;
    private int                     height = 0;
    /**
     * Pixel count from the last getPixelStatistics call; getArea reads it right after calling that
     * method.
     */
    private int                     numPixels = -1;
    /**
     * A stored pixel value p is mapped to p * rescaleSlope + rescaleIntercept before it is put in
     * a histogram bucket.
     */
    private double                  rescaleSlope = 1.0;
    private double                  rescaleIntercept = 0.0;

    /**
     * Scratch point that drawBitmap uses to receive the shape centre.
     */
    private Point2D                 tmpPoint1 = new Point2D.Double();

    public Java2DRoiStatistics()
    {
    }

    public void setImage(XpImage img)
    {
        this.img = img;
        // A null image clears img, so every query returns its default. Width, height and the mask
        // are left as they were.
        if (img != null)
        {
            width = img.getSlice().width;
            height = img.getSlice().height;

            rescaleSlope = img.getRescaleSlope();
            rescaleIntercept = img.getRescaleIntercept();

            // create bitmask if null or if image size has changed
            if ((bitimg == null) ||
                (width != bitimg.getWidth()) ||
                (height != bitimg.getHeight()))
            {
                bitimg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
            }
        }
    }

    /**
     * Area is the number of pixels inside the shape times the pixel width and height. For example,
     * 200 pixels of 0.5 x 0.5 give 50.
     */
    public double getArea(Shape shape, double angle)
    {
        double retval = -1.0;
        if (img != null)
        {
            double xscale = img.getPixelDimensionX();
            double yscale = img.getPixelDimensionY();

            getPixelStatistics(shape, angle);

            retval = numPixels * xscale * yscale;
        }
        return retval;
    }

    /**
     * The angle is not used here. The length comes from the unrotated shape, scaled by the pixel
     * dimensions.
     */
    public double getLength(Shape shape, double angle)
    {
        double retval = -1.0;

        if (img != null)
        {
            retval = XpImageUtils.calcShapeLength(shape,
                                                  img.getPixelDimensionX(),
                                                  img.getPixelDimensionY());
        }
        return retval;
    }

    /**
     * Fills the mask first, because calcStats reads it, and then limits the statistics to a padded
     * box around the shape.
     */
    public XpPixelStatistics getPixelStatistics(Shape shape, double angle)
    {
        if (img != null)
        {
            drawBitmap(shape, angle);

            Rectangle2D r2d = shape.getBounds2D();
            double xmin_d = r2d.getWidth(), ymin_d = r2d.getHeight();
            double x_d = r2d.getX(), y_d = r2d.getY();

            // A turned shape can reach beyond its unrotated bounds, so a square whose half-side is
            // the half-diagonal is used instead. For example, bounds of 6 x 8 at (10,20) give z =
            // 5 and centre (13,24), so the box is 10 x 10 at (8,19).
            if (angle != 0)
            {
                // if we are at an angle to x or y axis then we calculate
                // the smallest square area from the center of the
                // shape that will completely contain it when rotated.
                double x1 = r2d.getWidth() * 0.5;
                double y1 = r2d.getHeight() * 0.5;
                double z = Math.sqrt(x1*x1+y1*y1);

                // calculate new centered bounds for the bitmask
                x1 = r2d.getX() + r2d.getWidth() * 0.5;
                y1 = r2d.getY() + r2d.getHeight() * 0.5;
                x_d = x1 - z;
                y_d = y1 - z;
                xmin_d = 2 * z;
                ymin_d = 2 * z;
            }

            // Casting truncates towards zero. With the 10 x 10 box at (8,19), x=8, y=19, xmax=18
            // and ymax=29, which become 6, 17, 20 and 31 after the 2-pixel border.
            int x = (int) x_d;
            int y = (int) y_d;
            int xmax = (int) (x_d + xmin_d);
            int ymax = (int) (y_d + ymin_d);

            final int YBORDER = 2;

            x -= YBORDER; y -= YBORDER;
            xmax += YBORDER; ymax += YBORDER;

            calcStats(x, y, xmax, ymax);

            numPixels = ps.getNumPixels();
        }

        return ps;
    }

    /**
     * A BufferedImage hands back its own raster. Other RenderedImages go through getData, which
     * returns a copy of the whole image.
     */
    private static Raster getRaster(RenderedImage pixelData)
    {
        Raster raster = null;

        if (pixelData != null)
        {
            if (pixelData instanceof BufferedImage)
                raster = ((BufferedImage)pixelData).getRaster();
            else
                raster = pixelData.getData();
        }

        return raster;
    }

    private void calcStats()
    {
        Raster raster = getRaster(img.getPixelData());
        if (raster != null)
        {
            int width = raster.getWidth();
            int height = raster.getHeight();
            int xmin = raster.getMinX();
            int ymin = raster.getMinY();
            int xmax = xmin + width;
            int ymax = ymin + height;
            calcStats(xmin, ymin, xmax, ymax);
        }
    }

    /**
     * The pixel representation is passed on so calcStats can choose between signed and unsigned
     * reading of the samples.
     */
    private void calcStats(int xmin, int ymin, int xmax, int ymax)
    {
        if (img != null)
        {
            int pixelRepr = XpImageUtils.getPixelRepresentation(img);
            XpImageUtils.calcStats(img.getPixelData(),
                                   bitimg,
                                   rescaleSlope,
                                   rescaleIntercept,
                                   pixelRepr,
                                   xmin, ymin,
                                   xmax, ymax,
                                   ps);
        }
    }

    /**
     * Returns the shared mask itself, so the next shape query overwrites what the caller holds.
     */
    public BufferedImage getPixels(Shape shape, double angle)
    {
        if (img != null)
        {
            drawBitmap(shape, angle);
            return bitimg;
        }
        return null;
    }

    /**
     * A caller-supplied histogram is cleared and refilled in place. Without one, an 80-bucket
     * histogram is made.
     */
    public JnHistogram calcHistogram(Shape shape, double angle, JnHistogram histogramIn)
    {
        if (img != null)
        {
            JnHistogram histogram = histogramIn;

            if (histogramIn == null)
                histogram = new JnHistogram(80);

            int hist[] = histogram.histogram;
            Point maximumPt = histogram.maximumPt;

            java.util.Arrays.fill(hist, 0);

            XpPixelStatistics stats = getPixelStatistics(shape, angle);

            int len = hist.length;
            // The buckets evenly divide the range between the statistics' min and max. For
            // example, min 0, max 800 and 80 buckets give a bucket size of 10.
            double valRange = stats.max - stats.min;
            double bucketSize = valRange / len;
            // Rows of a TYPE_BYTE_BINARY image are padded to whole bytes. A width of 513 therefore
            // takes 64 + 1 = 65 bytes per row.
            int bwidth = width / 8;
            if ((width % 8) != 0)
                bwidth++;
            int maxCount = 0;
            int maxBin = 0;

            Raster raster = getRaster(img.getPixelData());
            if (raster != null)
            {
                DataBuffer  dataBuf = raster.getDataBuffer();
                short[]     pixels_short = null;
                byte[]      pixels_byte = null;
                int[]       pixels_int = null;
                // A representation of 0 means unsigned, so short samples are masked with 0xffff.
                // Otherwise they keep their sign.
                boolean     unsigned_short = XpImageUtils.getPixelRepresentation(img) == 0;

                if (dataBuf instanceof DataBufferUShort)
                    pixels_short = ((DataBufferUShort)dataBuf).getData();
                else
                if (dataBuf instanceof DataBufferShort)
                    pixels_short = ((DataBufferShort)dataBuf).getData();
                else
                if (dataBuf instanceof DataBufferByte)
                    pixels_byte = ((DataBufferByte)dataBuf).getData();
                else
                if (dataBuf instanceof DataBufferInt)
                    pixels_int = ((DataBufferInt)dataBuf).getData();

                DataBuffer db = bitimg.getRaster().getDataBuffer();
                byte[] bitmask = ((DataBufferByte)db).getData();

                int x, y;

                // The loop runs over the bounds recorded by calcStats, with both the upper row and
                // the upper column included.
                int xmin = stats.bounds.x;
                int ymin = stats.bounds.y;
                int xmax = stats.bounds.x + stats.bounds.width;
                int ymax = stats.bounds.y + stats.bounds.height;

                // loop thru pixel data. For pixels inside the shape roi
                // create a histogram.
                for (y = ymin; y <= ymax; y++)
                {
                    // Mask row offset in bytes. Pixel samples, by contrast, are indexed as
                    // y*width+x using the width from setImage.
                    int rowOffset = y*bwidth;
                    for (x = xmin; x <= xmax; x++)
                    {
                        // Byte index and bit position of pixel x within its mask row. For example,
                        // x=10 is byte 1, bit offset 2, tested with XpPixelStatistics.bitmasks[2].
                        int index = rowOffset + (x / 8);
                        int offset = x % 8;
                        int mask = XpPixelStatistics.bitmasks[offset];
                        boolean isIn = ((mask & bitmask[index]) != 0);
                        if (isIn)
                        {
                            int pval = 0;
                            if (pixels_short != null)
                                pval = unsigned_short ? (pixels_short[y*width+x] & 0xffff) : pixels_short[y*width+x];
                            else
                            if (pixels_byte != null)
                                pval = pixels_byte[y*width+x] & 0xff;
                            else
                            if (pixels_int != null)
                                pval = pixels_int[y*width+x];

                            // Continuing the example, a value of 250 with slope 1 and intercept 0
                            // gives (250-0)/10 = bucket 25. A value equal to max gives 80, which
                            // the next step moves into the last bucket.
                            int bucketIx = (int) ((pval*rescaleSlope+rescaleIntercept-stats.min) / bucketSize);

                            if (bucketIx >= len)
                                bucketIx = len-1;

                            // Any index that is still out of range is logged and the pixel is
                            // skipped, so one bad value does not stop the histogram.
                            try
                            {
                                hist[bucketIx]++;
                                if (hist[bucketIx] > maxCount)
                                {
                                    maxCount = hist[bucketIx];
                                    maxBin = bucketIx;
                                }
                            }
                            catch (Exception ex)
                            {
                                XpLog.logger().warning("Histogram Array Indexing problem: " + bucketIx +
                                                        " min=" + stats.min +
                                                        " pval=" + pval +
                                                        " bSize=" + bucketSize);
                            }
                        }
                    }
                }

                histogram.bucketSize = bucketSize;
                histogram.startX = stats.min;
                histogram.endX = stats.max;
                
                // x holds the fullest bucket's index and y its count.
                maximumPt.setLocation(maxBin, maxCount);
            }

            return histogram;
        }

        return histogramIn;
    }

    /**
     * The mask is zeroed before drawing because filling only sets bits, so the previous shape
     * would otherwise remain. The graphics are turned by -angle about the bounding-box centre
     * before the fill.
     */
    private final void drawBitmap(Shape shape, double angle)
    {
        if (bitimg != null)
        {
            getCenter(shape, tmpPoint1);

            double centerX = tmpPoint1.getX();
            double centerY = tmpPoint1.getY();

            Graphics2D g2d = (Graphics2D) bitimg.getGraphics();

            DataBuffer db = bitimg.getRaster().getDataBuffer();
            java.util.Arrays.fill(((DataBufferByte)db).getData(), (byte)0);
            
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2d.rotate(-angle, centerX, centerY);

            g2d.fill(shape);
            g2d.dispose();
        }
    }

    private static void getCenter(Shape shape, Point2D pt)
    {
        Rectangle2D r2d = shape.getBounds2D();
        pt.setLocation(
                r2d.getX() + r2d.getWidth() / 2.0,
                r2d.getY() + r2d.getHeight() / 2.0);
    }
};
