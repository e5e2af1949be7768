package com.ge.med.terra.jami.marker;

import com.ge.med.idc.ComponentCapable;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpComponentCreator;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImage2DVc;
import com.ge.med.terra.jami.XpImageUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeListener;

/**
 * Marker showing a single image point and reporting the pixel value found there.
 */
public class XpPointMarker extends XpMarker {

  /**
   * Property Name when firing the Property Change for the Image Value
   */
  public static final String VALUE_PROPERTY = "VALUE_PROP";

  /**
   * Property Name when firing the Property Change for a new Image location.
   * The old and new values will be instances of Point2D.
   */
  public static final String IMAGECOORD_PROPERTY = "IMAGECOORD_PROPERTY";
  /**
   * Cross arms reach DIM pixels each way, giving a 10x10 default hit box.
   */
  private static final int DIM = 5; // half size of the default cross hairs

  // member variables
  private Raster r = null; // raster of image (needed to get data)

  /**
   * width and height stay 0 until a non-null image is set, so setPoint rejects every point before
   * then.
   */
  private int width = 0;

  private int height = 0;

  /**
   * Holds the stored pixel value; the rescale is applied only to the fired property value.
   */
  private double value = 0.0;

  private boolean firstDraw = true; // was the marker drawn for the first time?

  /**
   * Identity rescale until an image supplies its own.
   */
  private double rescaleSlope = 1.0;

  private double rescaleIntercept = 0.0;

  private CPoint tempImgPt = new CPoint((byte) 0); // temporary image
                                                   // point to store
                                                   // input points (in
                                                   // image coords)

  private CPoint dragPt = new CPoint(); // point to the drag point

  // the following points are configured to remember the position, in the
  // reference specified.
  private CPoint img_pt = new CPoint((byte) 0);

  /**
   * Updated only in paintComponent, so contains uses the position from the last paint.
   */
  private CPoint disp_pt = new CPoint((byte) 1);

  // CPoint gets automatically updated when setPoint() is called
  private CPoint ras_pt = new CPoint((byte) 2);

  /**
   * The hotspot is drawn and tested in coordinates relative to the marker point.
   */
  private Shape hotspot = null; // shape representing where hotspot is
                                // (can be null), center of hotspot is (x,y)

  private Rectangle bounds = new Rectangle();

  /**
   * Nonzero reads unsigned short data as signed; refreshed from the image in getRaster.
   */
  private int pixelRepresentation = 1;

  // stores the most recently updated coordinates
  private Point2D prevCoordinate = null;

  // ----------------------------------------------------------------------
  // Constructors
  // ----------------------------------------------------------------------

  public XpPointMarker() {
    this(0.0, 0.0);
  }

  /**
   * Constructs a Point Marker specified at Image Coordinates (x,y) with a hotspot (hotspot)
   */
  public XpPointMarker(double x, double y, Shape hotspot) {
    // hotspot must be non-null; its bounds replace the default hit box.
    this(x, y);
    this.hotspot = hotspot;
    bounds.setBounds(hotspot.getBounds());
  }

  /**
   * constructs a Default Point Marker, specified at Image Coordinates (x,y)
   */
  public XpPointMarker(double x, double y) {
    setForeground(Color.green);

    addMouseListener(this);
    addMouseMotionListener(this);

    // the reference from which the point was given is an image coordinates
    img_pt.setPoint(x, y, 0.0, (byte) 0);
    // Bounds are relative to disp_pt: (-5,-5) with size 10x10.
    bounds.setBounds(-DIM, -DIM, 2 * DIM, 2 * DIM); // set default bounds the
                                                    // size of the point marker
  }

  // ----------------------------------------------------------------------
  // Public/Protected methods
  // ----------------------------------------------------------------------

  /**
   * returns true if point (x,y) is in bounds of marker
   */
  @Override
  public boolean contains(int x, int y) {

    // Converts the pointer to an offset from the marker point before testing the bounds.
    double dx = x - disp_pt.x;
    double dy = y - disp_pt.y;
    return bounds.contains(dx, dy);
  }

  /**
   * Set point coordinates. Coordinate system of CPoint specified is used.
   * 
   * @param point
   *            location where the point marker should be updated to
   */
  public void setPoint(CPoint point) {
    // convert input points to image coordinates, and verify it's in image bounds
    getTransform(point.csystem, (byte) 0).transform(point, tempImgPt);
    // Points outside the image are ignored silently, with no value update. For a width of 512, x
    // 511.9 is accepted and 512 is rejected.
    if (tempImgPt.x >= 0 && tempImgPt.x < width && tempImgPt.y >= 0 && tempImgPt.y < height) {
      img_pt.setPoint(tempImgPt);
      calcRasPoint(); // update ras_pt to reflect the new img_pt configuration
      updateValue(img_pt.x, img_pt.y);
    }
  }

  @Override
  public final void setImage(XpImage image) {
    // The superclass stores the image first; a null image keeps the previous size and rescale.
    super.setImage(image);
    if (image != null) {
      rescaleSlope = image.getRescaleSlope();
      rescaleIntercept = image.getRescaleIntercept();
      width = image.getSlice().width;
      height = image.getSlice().height;
    }
  }

  // updates the values of the point marker
  private void updateValue(double x, double y) {
    double newVal = 0.0;
    // The old value is never the previous reading. It is picked to differ from newVal, because
    // firePropertyChange drops events whose old and new values are equal and non-null.
    double oldVal = Double.MAX_VALUE;
    // Uses the raster cached for a drag, otherwise loads it.
    Raster ras = r;
    if (ras == null) {
      ras = getRaster();
    }
    if (ras != null) {
      try {
        // Truncated to a pixel index. The element index is y*width + x + offset, e.g. width 512 at
        // (10,3) gives 1546 plus offset, which assumes the row length equals the slice width.
        int xPos = (int) x;
        int yPos = (int) y;

        DataBuffer db = ras.getDataBuffer();
        int offset = db.getOffset();
        if (db instanceof DataBufferUShort) {
            short[] ub = ((DataBufferUShort) db).getData();
            // A nonzero pixelRepresentation keeps the sign, otherwise the value is read unsigned:
            // stored 0xFFFF reads -1 or 65535.
            value = (pixelRepresentation != 0) ?  (int)ub[yPos * width + xPos + offset]: ub[yPos * width + xPos + offset] & 0xFFFF;
        } else if (db instanceof DataBufferShort ) {
            short[] ub = ((DataBufferShort) db).getData();
            value = ub[yPos * width + xPos + offset];
        } else if (db instanceof DataBufferByte) {
          byte[] ub = ((DataBufferByte) db).getData();
          value = ub[yPos * width + xPos + offset] & 0xFF;
        } else if (db instanceof DataBufferInt) {
            int[] ub = ((DataBufferInt) db).getData();
            value = ub[yPos * width + xPos + offset];
          }

      } catch (ArrayIndexOutOfBoundsException aioobe) {
        // An index outside the buffer reports 0.
        value = 0.0;
      }
      // For example, slope 2, intercept -1024 and raw 1500 give 1976.
      newVal = value * rescaleSlope + rescaleIntercept;
      if (newVal != value)
        oldVal = value;
      Point2D.Double coord = new Point2D.Double(x,y);
      this.firePropertyChange(VALUE_PROPERTY, oldVal, newVal);
      // The old coordinate is null on the first report.
      this.firePropertyChange(IMAGECOORD_PROPERTY, prevCoordinate, coord);
      prevCoordinate = coord;
    }
  }

  /**
   * Also caches the result in r and refreshes pixelRepresentation. A BufferedImage raster is used
   * directly; other images yield a copy from getData.
   */
  private Raster getRaster() {
    XpImage image = getImage();
    if (image != null) {
      pixelRepresentation = XpImageUtils.getPixelRepresentation(image);
      RenderedImage ras = image.getPixelData();
      if (ras instanceof BufferedImage) {
        r = ((BufferedImage) ras).getRaster();
      } else {
        r = ras.getData();
      }
    }

    return r;
  }

  @Override
  public void mousePressed(MouseEvent e) {
    // The raster is fetched once per drag instead of on every move.
    r = getRaster();
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    // Cleared so the next read reloads current pixel data.
    r = null;
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    boolean enabled = true;
    Point p = e.getPoint(); // get mouse position

    if (enabled) {
      // convert p to image coords
      dragPt.setPoint(p.x, p.y, 0.0, (byte) 1);

      // The drag point is in display coordinates; setPoint converts it and applies the bounds
      // check.
      setPoint(dragPt);
    }
    repaint();
  }
  private void calcRasPoint() {
    getTransform((byte) 0, (byte) 2).transform(img_pt, ras_pt);
  }

  /**
   * returns RAS coordinates
   */
  public final CPoint getRAS() {
    // Returns the internal point itself, not a copy.
    return ras_pt;
  }

  /**
   * returns the image point of the point marker
   */
  public final CPoint getImagePoint() {
    // Returns the internal point itself, not a copy.
    return img_pt;
  }

  /**
   * get the value stored at this point coordinate
   */
  public final double getValue() {
    // The stored value, without the rescale.
    return value;
  }

  @Override
  public void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;

    // image to display coordinates
    getTransform((byte) 0, (byte) 1).transform(img_pt, disp_pt);

    // The constructor never reads a value, so the first paint reports it, once an image may have
    // been set.
    if (firstDraw) {
      updateValue(img_pt.x, img_pt.y); // report the initial value once
      firstDraw = false;
    }

    // draw marker
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // this is where *this* components' color is set (not [destination] parent
    // comp's color)
    // sets the painter to the foreground color
    g2.setColor(getForeground());

    if (hotspot != null) { // if hotspot exists, draw it
      // Moves the origin to the marker so the hotspot is drawn around it, then restores it.
      g2.translate(disp_pt.x, disp_pt.y);
      g2.draw(hotspot);
      g2.translate(-disp_pt.x, -disp_pt.y);

    } else { // hotspot doesn't exist, draw default cross hairs
      int x1 = (int) (disp_pt.x - DIM);
      int x2 = (int) (disp_pt.x + DIM);
      int y1 = (int) (disp_pt.y - DIM);
      int y2 = (int) (disp_pt.y + DIM);

      g2.drawLine(x1, y1, x2, y2);
      g2.drawLine(x1, y2, x2, y1);
    }
  }

  /**
   * Returns a creator for point markers when type is 0, otherwise null.
   */
  public static PointMarkerCreator getComponentCreator(int type) {
    // Any other type returns null.
    if (type == 0) {
      return new PointMarkerCreator();
    }
    return null;
  }

  //----------------------------------------------------------------------
  // static inner classes
  //----------------------------------------------------------------------
  /**
   * Creator that adds an {@link XpPointMarker} where the mouse is pressed.
   */
  public static class PointMarkerCreator extends XpComponentCreator {

    private PropertyChangeListener pcl = null;

    /**
     * Creates a Point marker at the location of the mouse press.
     * Will fire an addition listener.
     */
    @Override
    public void mousePressed(MouseEvent e) {
      // The event source must be an XpImage2DVc, or the cast throws.
      XpImage2DVc dest = (XpImage2DVc) e.getSource();
      int x = e.getX();
      int y = e.getY();

      // find the owner of the destination component
      ComponentCapable owner = getComponentCapable(dest);

      if (owner != null) {
        // add PointMarker
        CPoint imgPt = getImgPt(dest, x, y);
        // The new marker sits on whole image coordinates.
        int x0 = (int) imgPt.x;
        int y0 = (int) imgPt.y;
        XpPointMarker pm = null;
        pm = new XpPointMarker(x0, y0);

        // The listener is attached to value changes only.
        if (this.pcl != null) {
          pm.addPropertyChangeListener(XpPointMarker.VALUE_PROPERTY, pcl);
        }

        // The marker is added and laid out before listeners hear of it.
        dest.add(pm);
        dest.invalidate();
        dest.validate();
        // notify everyone that addition has occurred
        notifyAdditionListeners(owner);
        dest.repaint();
      }

      // unless this creator is in perpetual mode, notify listeners of
      // creation and reset everything
      if (!isPerpetual()) {
        // Runs even when owner is null.
        notifyCreationListeners(owner);
        removeFromAll();
      }
    }

    /**
     * Set the property change listener that will be added to the
     * XpPointMarker components created by this creator.
     * 
     * @param pcl
     *          <tt>PropertyChangeListener</tt> to add
     */
    public void setValueChangeListener(PropertyChangeListener pcl) {
      this.pcl = pcl;
    }
  }
}
