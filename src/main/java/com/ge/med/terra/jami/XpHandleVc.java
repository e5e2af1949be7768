package com.ge.med.terra.jami;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.event.MouseInputListener;

/**
 * A handle VC has basically a shape on the screen, which is associated with an anchor point. The
 * anchor point is in WC,QC, or DC. The anchor is a way to give the user feedback for operations on the
 * anchorable. The visual shape on the screen is really whatever decent shape the anchor point can 
 * be associated with. For example, a handle allows an ROI VOI clip polygon to be edited. 
 * The anchor shape can be moved, a ROI edit may therefore result from this.
 */
public class XpHandleVc extends XpVisualComponent implements MouseInputListener 
{
   private static Color handleColor = Color.red;

    private static final Cursor SELECTION_CURSOR = new Cursor(Cursor.CROSSHAIR_CURSOR);
  
  // default handle is 7x7 centered on anchor point
  private static Shape DEFAULT_SHAPE = null;
  /**
   * Runs once at class load. The property "jami.handlesize" must hold exactly four comma-separated
   * ints: x, y, width and height relative to the anchor. Any other count, or no property, keeps
   * the 7x7 square at -3,-3, which covers pixels -3..3 around the anchor.
   */
  static
  {
    String xpsize = XpPropertiesManager.getProperty("jami.handlesize");
    
    int x_start = -3;
    int y_start = -3;
    int width = 7;
    int height = 7;
    
    if(xpsize != null)
    {
      int size[] = XpPropertiesManager.parseIntList(xpsize,",");
      if(size != null && size.length == 4)
      {
        x_start  = size[0];
        y_start = size[1];
        width = size[2];
        height = size[3];
      }
    }
    
    DEFAULT_SHAPE = new Rectangle(x_start,y_start,width,height);
  }
  
  
  private CPoint tmpPoint = new CPoint(); 
  private CPoint dispPt = new CPoint((byte) 1);

  private CPoint _anchorPt = new CPoint();
  /**
   * Reused for every drag and handed to the anchorable. Its contents are overwritten on the next
   * drag event.
   */
  private CPoint _dragV = new CPoint();
  private Point pMouse = null;
  private XpAnchorable anchorable = null;
  private int anchorPtIndex = -1;
  private Shape shape = null;  // the default shape is make by using  Java2D classes   
  private Shape containmentShape = null;
  /**
   * By default the handle responds to any of the three mouse buttons.
   */
  private int mModifier = (InputEvent.BUTTON1_MASK |
                           InputEvent.BUTTON2_MASK |
                           InputEvent.BUTTON3_MASK);
  private boolean filled = true;
  private XpGeomUtils gu =  new  XpGeomUtils();
  private Point2D dispPoint = new Point2D.Double();
  private boolean drawLabel = false;
  private String label = "";

    /**
     * Create a handle associated with an anchorable point and anchor point index.
     * The position 0,0 is the anchor pt
     * @param a - The secificed anchorable that has the anchor point
     * @param ia - The index of the anchor point.
     */
  public XpHandleVc(XpAnchorable a,
                    int ia)
  {
    super();
    setForeground(getHandleColor());
    anchorable = a;
    anchorPtIndex = ia;
    initialize();
  }



    /**
     * Create a handle associated with an anchorable point and anchor point index.
     * The position 0,0 is the anchor pt
     * @param a - The secificed anchorable that has the anchor point
     * @param ia - The index of the anchor point.
     * @param modifier - specifies mouse buttons the handle responds to
     * e.g. Handles...
     * <pre>
     * XpHandleVc h1 = new XpHandleVc(a,ihandle,
     *                           InputEvent.BUTTON1_MASK);
     * XpHandleVc h2 = new XpHandleVc(a,ihandle,
     *                           InputEvent.BUTTON2_MASK);
     * XpHandleVc h3 = new XpHandleVc(a,ihandle,
     *                           InputEvent.BUTTON3_MASK);
     * </pre>
     */
  public XpHandleVc(XpAnchorable a,
                    int ia,
                    int modifier)
  {
    this(a,ia);
    mModifier = modifier;
  }


  private void initialize()
  {
    addMouseListener(this);
    addMouseMotionListener(this);
  }


  /**
   * Installs the default shape on first use. The containment shape is the bounding rectangle of
   * the shape, so hits on a non-rectangular shape are tested against its bounds.
   */
  public final Shape getContainmentShape()
  {
    //INSTEAD OF RETURNING shape itself
    if( containmentShape == null)
      setShape(DEFAULT_SHAPE);

    return containmentShape;
  }


  public final XpAnchorable getAnchorable()
  {
    return anchorable;
  }



  public final Shape getShape()
  {
    if(shape == null)
      setShape(DEFAULT_SHAPE);

    return shape;
  }

  
  
  /*
   * if user sets shape, and call getContainmentShape then 
   * containmentShape updated with shape 
   * This will take care of non Rectangle based containment shape.
   * e.g shape other than rectangle.
   */
  public final void setShape(Shape s)
  {
    shape = s;
    containmentShape = s.getBounds();
  }

  /*
   * Set loc for current anchor point
   */
  public final void setLocation(double x, double y)
  {
    // Only x and y are kept. z is always reset to 0.
    _anchorPt.setPoint(x,y,0,(byte) 0);
  }

    /** Set location using a Point2D
     * @param p The point to set the location from.
     */
  public final void setLocation(Point2D p)
  {
    setLocation(p.getX(), p.getY());
  }

    /** get point used for positioning, abstracted from component
     * @return Get the x location of the handle position shape
     */
  public final double getHandleX()
  {
    return _anchorPt.x;
  }


    /** get point used for positioning, abstracted from component
     * @return Get the y location of the handle position shape
     */
  public final double getHandleY()
  {
    return _anchorPt.y;
  }

    /*
    * This will be set by Anchorable interface during Vc creation
    */
  public final void setAnchorPointIndex(int index)
  {
    anchorPtIndex = index;
  }

    /*
    * This will be retrived by Anchorable interface during Vc creation
    */
  public final int getAnchorPointIndex()
  {
      return anchorPtIndex;
  }

  public void paintComponent(Graphics g)
  {
    Graphics2D g2 = (Graphics2D)g;
    transform(_anchorPt,dispPt,(byte) 1);


    g2.setColor(getForeground());
    // Drawing is relative to the anchor's display position. The translation is undone at the end
    // so later painting on the same Graphics is not offset.
    g2.translate(dispPt.x,dispPt.y);

    Shape shape = getShape();

    if(isFilled())
      g2.fill(shape);
    else
      g2.draw(shape);

    if(drawLabel)
    {
      // Draws the label 8 pixels right of the anchor and 8 pixels above it.
      g2.drawString(label,8,-8);
    }

    g2.translate(-dispPt.x,-dispPt.y);
  }



  /*
   * Anchor point given by anchorRef is mapped to
   * pixel coordinates
   */
  public final void getDisplayLocation(Point2D point)
  {
    transform(_anchorPt, tmpPoint, (byte) 1);
    point.setLocation( tmpPoint.x, tmpPoint.y);
  }



  /*
   * Anchor point given by anchorRef is mapped to
   * pixel coordinates and gets as Point2D
   */
  public final Point2D getDisplayLocation()
  {
    Point2D.Double point = new Point2D.Double();
    getDisplayLocation(point);
    return point;
  }


  public boolean contains(int x,int y)
  {
    boolean contains = false;
    // Turns a point in this component's coordinates into coordinates relative to the anchor.
    // Example: with dispPt at (100,50) and the default shape, (102,48) becomes (2,-2), which is
    // inside. dispPt is only refreshed by paintComponent, so hit testing uses the position from
    // the last paint.
    dispPoint.setLocation(x - dispPt.x, y - dispPt.y);
    Shape shape = getContainmentShape();
    if(shape != null)
      contains = shape.contains(dispPoint);

    return contains;
  }


  public void mousePressed(MouseEvent e)
  {
    // The press position is stored even when the button does not trigger, so a following drag
    // measures from it.
    if(buttonTrigger(e)) anchorable.anchorPressed(e,this);
    pMouse = e.getPoint();
  }


  public void mouseClicked(MouseEvent e)
  {
  
  }


  public void mouseExited(MouseEvent e)
  {
    setCursor(Cursor.getDefaultCursor());
  }


  public void mouseEntered(MouseEvent e)
  {
    setCursor(SELECTION_CURSOR);
  }


  public void mouseReleased(MouseEvent e)
  {
    if(buttonTrigger(e)) anchorable.anchorReleased(e,this);
    // After a release, a drag with no press only stores its position. The next drag event then
    // produces a vector.
    pMouse = null;
  }


  /*
   * checks mModifier, validates with MouseEvent
   */
  private boolean buttonTrigger(MouseEvent e)
  {
    boolean success = false;
    int modifiers = e.getModifiers();
    int b1 = mModifier&InputEvent.BUTTON1_MASK;
    int b2 = mModifier&InputEvent.BUTTON2_MASK;
    int b3 = mModifier&InputEvent.BUTTON3_MASK;
    int m1 = modifiers&InputEvent.BUTTON1_MASK;
    int m2 = modifiers&InputEvent.BUTTON2_MASK;
    int m3 = modifiers&InputEvent.BUTTON3_MASK;

    if(b1 != 0 && m1 != 0) success = true;
    if(b2 != 0 && m2 != 0) success = true;
    if(b3 != 0 && m3 != 0) success = true;
    return success;
  }


  public void mouseDragged(MouseEvent e)
  {
    if(pMouse != null && buttonTrigger(e))
    {
      gu.calcDragVector(e.getPoint(), pMouse, (byte) 0, this, _dragV);
      anchorable.anchorDragged(e, _dragV, this);
    }
    // pMouse is updated on every drag event, so _dragV is the step since the previous event, not
    // the total since the press.
    pMouse = e.getPoint();
  }


  public void mouseMoved(MouseEvent e)
  {

  }


  public void setFilled(boolean flag)
  {
    filled = flag;
  }


  public boolean isFilled()
  {
    return filled;
  }

    /**
     * This will be used to determine whether this handle will print its label text
     * this option is useful when you want to number the handles sequentially in the
     * case of a multi handle polygon
     * @return status of drawLabel flag
     */

  public final boolean isDrawLabel()
  {
      return drawLabel;
  }


    /**
     * Specifies whether this Handle object can print its label text
     * this option is useful when you want to number the handles sequentially in the
     * case of a multi handle polygon
     * @param drawLabel - will indicate whether to print label or not
     */
  public final void setDrawLabel(boolean drawLabel)
  {
      this.drawLabel = drawLabel;
  }

  
    /**
     * A label identifying this Handle object
     * @return the handle label
     */
  public final String getLabel()
  {
      return label;
  }

    /**
     * A label identifying this Handle object
     * @param lbl - assigned label
     */
  public final void setLabel(String lbl)
  {
      label = lbl;
  }

/**
 * Shared by all handles. The constructor copies it into the foreground, so a change affects only
 * handles created afterwards.
 */
public static Color getHandleColor() {
    return handleColor;
}

public static void setHandleColor(Color handleColor) {
    XpHandleVc.handleColor = handleColor;
}

}
