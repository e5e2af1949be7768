/*
 * Tests ROI statistics over 32x32 images that hold 100 left of a column and a higher value from it
 * on. Rectangle and ellipse ROIs are checked for pixel counts, means, rescaled ranges, area and
 * the info label. The Gvtk, Jami and Java2D statistics classes are checked for histogram totals,
 * area and bucket counts. Further tests drive freehand ROI drags, a shutter's vertex drag and
 * painting, and serialization and cloning of mattes, round rectangles and shape models.
 */
package com.ge.med.terra.jami.roi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.med.jnu.statistics.JnHistogram;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpImageRoiVc;
import com.ge.med.terra.jami.XpPixelStatistics;
import com.ge.med.terra.jami.image.XpBufferedImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

import javax.swing.JPanel;

import org.junit.Test;

public class XpStatisticsRoiTest {

    /** 32x32 pixels of the given type: 100 left of the column, high from there on. */
    private static BufferedImage pixels(int type, int column, int high) {
        // A new image on each call, so no test sees another's pixels.
        BufferedImage bi = new BufferedImage(32, 32, type);
        WritableRaster r = bi.getRaster();
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                r.setSample(x, y, 0, x < column ? 100 : high);
            }
        }
        return bi;
    }

    /** 32x32 pixels: 100 left of column 16, 300 from there on. */
    private static XpBufferedImage image(double intercept, double slope) {
        // Values are read as raw * slope + intercept, as meanAcrossTwoRegionsIsRescaled shows.
        return new XpBufferedImage(pixels(BufferedImage.TYPE_USHORT_GRAY, 16, 300), intercept, slope);
    }

    @Test
    public void rectangleMeanAndAreaOverKnownPixels() {
        // An 8x8 shape at (4,4), wholly left of column 16.
        XpRectangularRoi roi = new XpRectangularRoi.Rectangle(new Rectangle2D.Double(4, 4, 8, 8));
        roi.setImage(image(0.0, 1.0));

        XpPixelStatistics ps = roi.getPixelStatistics();
        // a pixel counts when a corner of it touches the shape: columns and rows 3 to 12
        assertEquals(100, ps.npixels, 0.0);
        assertEquals(100.0, ps.mean, 1e-9);
        assertEquals(100.0, roi.getArea(), 1e-9);
        // the label shown beside the ROI
        assertTrue(roi.getInfoLabel(), roi.getInfoLabel().endsWith(": m 100.00, sd 0.00, a 100.00 mm2"));
    }

    @Test
    public void meanAcrossTwoRegionsIsRescaled() {
        // columns 11 to 20 of rows 3 to 12: half at 100, half at 300, then raw * 2 - 1000
        XpRectangularRoi roi = new XpRectangularRoi.Rectangle(new Rectangle2D.Double(12, 4, 8, 8));
        roi.setImage(image(-1000.0, 2.0));

        XpPixelStatistics ps = roi.getPixelStatistics();
        // Columns 11 to 15 hold 100 and 16 to 20 hold 300, five columns each; rescaled these are
        // 100 * 2 - 1000 = -800 and 300 * 2 - 1000 = -400, with a mean of -600.
        assertEquals(-600.0, ps.mean, 1e-9);
        assertEquals(-800.0, ps.min, 1e-9);
        assertEquals(-400.0, ps.max, 1e-9);
    }

    @Test
    public void ellipseCoversFewerPixelsThanItsBox() {
        XpRectangularRoi box = new XpRectangularRoi.Rectangle(new Rectangle2D.Double(18, 4, 10, 10));
        XpRectangularRoi ell = new XpRectangularRoi.Ellipse(new Ellipse2D.Double(18, 4, 10, 10));
        box.setImage(image(0.0, 1.0));
        ell.setImage(image(0.0, 1.0));

        // Both shapes lie right of column 16, so every pixel counted is 300.
        double e = ell.getPixelStatistics().npixels;
        double b = box.getPixelStatistics().npixels;
        assertEquals(300.0, ell.getPixelStatistics().mean, 1e-9);
        // about pi/4 of the box
        assertEquals(Math.PI / 4, e / b, 0.1);
    }

    /**
     * Sums the bucket counts of the histogram.
     */
    private static int total(JnHistogram h) {
        int n = 0;
        for (int c : h.histogram) {
            n += c;
        }
        return n;
    }

    @Test
    public void gvtkHistogramCountsEveryPixelOfAnEightBitImage() {
        // 8-bit pixels: 100 left of column 8, 200 from it on.
        BufferedImage bi = pixels(BufferedImage.TYPE_BYTE_GRAY, 8, 200);
        GvtkRoiStatistics rs = new GvtkRoiStatistics();
        rs.setImage(new XpBufferedImage(bi, 0.0, 1.0));
        Rectangle2D box = new Rectangle2D.Double(4, 4, 8, 8);

        JnHistogram h = rs.calcHistogram(box, 0, null);
        // Every pixel the statistics count for the box must land in some bucket.
        assertEquals(rs.getPixelStatistics(box, 0).npixels, total(h));
    }

    @Test
    public void jamiHistogramCountsUnsignedValuesAbove32767() {
        // 40000 is above 32767, so read as a signed short it would be negative.
        BufferedImage bi = pixels(BufferedImage.TYPE_USHORT_GRAY, 8, 40000);
        JamiRoiStatistics rs = new JamiRoiStatistics();
        // pixel representation (0028,0103) 0: unsigned
        rs.setImage(new XpBufferedImage(bi, Collections.singletonMap("40,259", "0")));
        Rectangle2D box = new Rectangle2D.Double(4, 4, 8, 8);

        JnHistogram h = rs.calcHistogram(box, 0, null);
        assertEquals(rs.getPixelStatistics(box, 0).npixels, total(h));
    }

    @Test
    public void java2DAreaFollowsTheShapeGiven() {
        Java2DRoiStatistics rs = new Java2DRoiStatistics();
        rs.setImage(image(0.0, 1.0));

        // A first call on a larger shape; the second call must still follow its own 4x4 shape,
        // giving 16.
        rs.getArea(new Rectangle2D.Double(4, 4, 8, 8), 0);
        assertEquals(16.0, rs.getArea(new Rectangle2D.Double(4, 4, 4, 4), 0), 1e-9);
    }

    @Test
    public void java2DHistogramBinsRescaledValues() {
        // -800 in columns 12 to 15, -400 in columns 16 to 19: first and last of 80 buckets
        Java2DRoiStatistics rs = new Java2DRoiStatistics();
        rs.setImage(image(-1000.0, 2.0));

        JnHistogram h = rs.calcHistogram(new Rectangle2D.Double(12, 4, 8, 8), 0, null);
        // Rescaled values span -800 to -400 in 80 buckets of 5, so -800 falls in the first bucket
        // and -400 in the last, each with 4 columns * 8 rows = 32 pixels.
        assertEquals(32, h.histogram[0]);
        assertEquals(32, h.histogram[79]);
    }

    @Test
    public void freeHandDragAfterPressOutsideImageStartsThePath() {
        // The ROI starts at (-5,-5), outside the image.
        XpFreeHandRoi roi = new XpFreeHandRoi(-5, -5);
        roi.setImage(image(0.0, 1.0));
        roi.addPoint(-5, -5); // the press lies outside the image and is ignored
        XpImageRoiVc vc = new XpImageRoiVc(roi);
        // The drag lands inside the image at (3,4) and must become the first point of the path.
        roi.anchorDragged(new MouseEvent(vc, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, 3, 4, 0, false),
                new CPoint(CPoint.IMAGE), roi.get(0));
        assertEquals(1, roi.gspsDescription().getPoints().length);
    }

    @Test
    public void freeHandExportFollowsTheDraggedRoi() {
        XpFreeHandRoi roi = new XpFreeHandRoi(10, 10);
        roi.setImage(image(0.0, 1.0));
        roi.addPoint(10, 10);
        roi.addPoint(12, 12);
        XpImageRoiVc vc = new XpImageRoiVc(roi);
        // The ROI is painted once before the press, as a shown view would do.
        roi.paintShape(vc, new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB).createGraphics());
        roi.setSelected(true);
        // The press lands on the first point at (10,10) and the drag moves it to (13,14).
        roi.roiPressed(new MouseEvent(vc, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 10, 10, 1, false));
        roi.roiDragged(new MouseEvent(vc, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, 13, 14, 0, false));
        // moved by (3,4), as shown
        assertEquals(new Point2D.Double(13, 14), roi.gspsDescription().getPoints()[0]);
    }

    /**
     * Writes the object to memory with Java serialization and reads back a separate copy.
     */
    private static Object roundTrip(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void matteKeepsItsCornerArcsThroughSerialization() throws Exception {
        // corner arcs 100 wide and 20 high
        XpImageMatte matte = (XpImageMatte) roundTrip(new XpImageMatte(new RoundRectangle2D.Double(0, 0, 100, 100, 100, 20)));
        XpImageRoiVc vc = new XpImageRoiVc(matte);
        new JPanel().add(vc);
        vc.setSize(32, 32);
        Graphics2D g = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB).createGraphics();
        // The view is put in a panel and sized before the matte is painted into a 32x32 clip.
        g.setClip(0, 0, 32, 32);
        matte.paintShape(vc, g);
        // (1,10) lies inside the shape, so not on the matte
        assertFalse(matte.containsROI(vc, 1, 10));
    }

    private static XpImageShutter triangleShutter() {
        // A triangle with corners (2,2), (20,2) and (10,20).
        return new XpImageShutter(null, new Point2D[] {
            new Point2D.Double(2, 2), new Point2D.Double(20, 2), new Point2D.Double(10, 20)});
    }

    @Test
    public void clonedShutterPaintsItsOutline() {
        XpImageShutter copy = (XpImageShutter) triangleShutter().clone();
        BufferedImage shown = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        copy.paintShape(new XpImageRoiVc(copy), shown.createGraphics());
        // (10,2) lies on the edge from (2,2) to (20,2), where the copy must paint its orange
        // outline.
        assertEquals(Color.orange.getRGB(), shown.getRGB(10, 2));
    }

    @Test
    public void shutterKeepsADraggedVertexThroughSerialization() throws Exception {
        XpImageShutter shutter = triangleShutter();
        XpImageRoiVc vc = new XpImageRoiVc(shutter);
        // The mouse position is (0,0), but the third corner, at (10,20), is moved by the (0,5) of
        // the point given, to y 25.
        shutter.anchorDragged(new MouseEvent(vc, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, 0, 0, 0, false),
                new CPoint(0, 5, 0, CPoint.IMAGE), shutter.get(2));
        XpImageShutter back = (XpImageShutter) roundTrip(shutter);
        // The moved vertex must survive serialization at 20 + 5 = 25.
        assertEquals(25.0, back.get(2).getY(), 0.0);
    }

    @Test
    public void roundRectangleKeepsItsCornerArcsThroughSerialization() throws Exception {
        XpRectangularRoi back = (XpRectangularRoi) roundTrip(
                new XpRectangularRoi.RoundRectangle(new RoundRectangle2D.Double(4, 4, 20, 20, 12, 4)));
        // The arc width given was 12 and must come back unchanged.
        assertEquals(12.0, ((RoundRectangle2D) back.getModelShape()).getArcWidth(), 0.0);
    }

    @Test
    public void shapeModelKeepsItsShapeThroughSerialization() throws Exception {
        RoiShapeModel back = (RoiShapeModel) roundTrip(new RoiShapeModel(new Rectangle2D.Double(4, 4, 8, 8)));
        // (6,6) lies inside the 8x8 rectangle at (4,4).
        assertTrue(back.contains(6, 6));
    }

    @Test
    public void roiReadBackFromAStreamCanBeCopied() throws Exception {
        Object roi = roundTrip(new XpRectangularRoi.Rectangle(new Rectangle2D.Double(4, 4, 8, 8)));

        // A copy of the read-back ROI must keep the Rectangle subclass.
        assertTrue(((XpRectangularRoi) roi).clone() instanceof XpRectangularRoi.Rectangle);
    }
}
