/*
 * A draggable marker tied to one anchor point of an XpAnchorable. It stores a location in its own
 * coordinate system, paints a small shape at that location transformed to display coordinates, and
 * forwards press, release and drag events to the anchorable. paintHandle caches the display point
 * that contains later hit-tests against, so painting must come before hit testing. handlePressed
 * records the mouse position, handleDragged turns it into a drag vector through XpGeomUtils, and
 * handleReleased clears it.
 */
package com.ge.med.terra.jami;

import com.ge.med.terra.jami.capable.CTransformCapable;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** A manipulator handle that is generally rendered as a small box or a cross hair glyph and is used by the 
 * underlying visual component interpretation to perform distance, length, angle or region of interest [ROI] 
 * measurements.
 * 
 * The drawing shape and the shape used for hit testing are set with the <CODE>setShape</CODE> method.
 */
public class XpHandle implements Serializable
{
    private transient Shape shape = HANDLE_BOX;
    private transient Shape containmentShape = DEFAULT_SHAPE;
    
    // Location of the handle in its coordinate system.
    private CPoint location = new CPoint((byte) 0);
    /**
     * Button mask of the events this handle reacts to; by default any of the three mouse buttons.
     */
    private int mModifier = InputEvent.BUTTON1_MASK | InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK;
    private boolean filled = true;
    private int anchorPtIndex = -1;
    private XpAnchorable anchorable = null;
    private boolean visable = true;
    /**
     * Static and shared, so setHandleColor changes the color every handle paints with.
     */
    private static Color handleColor = Color.red;
    private static final Cursor SELECTION_CURSOR = new Cursor(Cursor.CROSSHAIR_CURSOR);
    private Cursor cursor = SELECTION_CURSOR;

    // Temporary holders.
    private transient XpGeomUtils gu = new XpGeomUtils();
    private transient Point2D dispPoint = new Point2D.Double();
    private CPoint tmpPoint = new CPoint();
    public static Shape HANDLE_BOX;
    public static Shape HANDLE_CROSSHAIR;
    public static Shape DEFAULT_SHAPE;

    static
    {
        // The default box is a 7x7 rectangle starting at (-3, -3), centered on the handle location
        // to within one pixel.
        int odd = 3;
        int handleSize = 4;
        GeneralPath handleShape = new GeneralPath();
        // The crosshair is two 8-pixel strokes crossing at the origin.
        handleShape.moveTo(0, -handleSize );
        handleShape.lineTo(0, handleSize );
        handleShape.moveTo(-handleSize, 0);
        handleShape.lineTo(handleSize, 0);
        HANDLE_CROSSHAIR = handleShape;
        
        final String handlePropString = XpPropertiesManager.getProperty("jami.handlesize");
        int handleSizeValues[] = new int[] { -odd, -odd, 2*odd+1, 2*odd+1 };
        if ( handlePropString != null )
        {
            // The jami.handlesize property overrides the box as x, y, width, height; a null result
            // or fewer than four values keeps the default.
            final int values[] = XpPropertiesManager.parseIntList(handlePropString, ", ");
            if ( values != null && values.length >= 4 )
            {
                handleSizeValues = values;
            }
        }
        
        DEFAULT_SHAPE = new Rectangle(
                handleSizeValues[0], 
                handleSizeValues[1], 
                handleSizeValues[2], 
                handleSizeValues[3]);
        // HANDLE_BOX and DEFAULT_SHAPE refer to the same Rectangle object.
        HANDLE_BOX = DEFAULT_SHAPE;
        
    }
    
    public double getX() 
    {
        return this.location.x;
    }
    
    public double getY() 
    {
        return this.location.y;
    }

    public void setLocation(double dx, double dy) 
    {
        this.location.setLocation(dx, dy, 0);
    }

    public void setLocation(Point2D point2D) 
    {
        this.setLocation( point2D.getX(), point2D.getY() );
    }

    public void setLocation(Point awtPoint) 
    {
        this.setLocation( awtPoint.x, awtPoint.y );
    }

    public void setLocation(double dx, double dy, double dz) 
    {
        this.location.setLocation(dx, dy, dz);
    }
    
    public void setLocation(CPoint v3d) 
    {
        // A point in another coordinate system is ignored rather than converted, so callers must
        // first transform it into this handle's system.
        if ( v3d.csystem == this.location.csystem )
        {
            this.setLocation( v3d.x, v3d.y, v3d.z );
        }
    }
    
    public Color getForeground() 
    {
        return XpHandle.handleColor;
    }

    public void setShape(Shape drawShape, Shape containsShape) 
    {
        shape = drawShape;
        containmentShape = containsShape;
    }
    
    /** Return the drawing shape for the glyph to be drawn for this handle.
     * 
     * @return The target-relative shape to be drawn.
     */
    public Shape getDrawShape() 
    {
        return shape;
    }
    
    /**
     * Returns the bounding shape for this handle.
     * @return The target relative shape that can be used to determine if
     * the user has hit the handle with a mouse click, press or release.
     */    
    public Shape getContainsShape() 
    {
        return containmentShape;
    }
    
    public XpHandle(XpAnchorable movable, int anchorPt) 
    {
        anchorable = movable;
        anchorPtIndex = anchorPt;
    }

    public XpHandle(XpAnchorable movable, int anchorPt, int modifiers) 
    {
        this(movable, anchorPt);
        mModifier = modifiers;
    }

    public XpHandle(XpAnchorable movable, int anchorPt, byte coordSys) 
    {
        // Creating the location with coordSys fixes its system for the handle's lifetime; the
        // constructors without coordSys keep system 0.
        location = new CPoint(coordSys);
        anchorable = movable;
        anchorPtIndex = anchorPt;
    }
    
    public XpHandle(XpAnchorable movable, int anchorPt, int modifiers, byte coordSys) 
    {
        this(movable, anchorPt, coordSys);
        mModifier = modifiers;
    }
    
    public void paintHandle(XpVisualComponent imageRef, Graphics2D g2D) 
    {
        if ( !visable ) return;
        // Refreshes the cached dispPt that contains and the no-argument getDisplayLocation read.
        imageRef.transform(location, dispPt, (byte) 1);
        g2D.setColor(XpHandle.handleColor);
        // The shape is defined around the origin, so the graphics origin moves to the display
        // point and back afterwards, leaving g2D's transform as it was for later painting.
        g2D.translate(dispPt.x, dispPt.y);
        if (filled) 
            g2D.fill(shape);
        else 
            g2D.draw(shape);
        g2D.translate(-dispPt.x, -dispPt.y);
    }

    // hit testing against the display point from the last paint
    public boolean contains(XpVisualComponent imageRef, int x, int y) 
    {
        if ( !visable ) return false;
        // Tests against dispPt from the last paint instead of transforming the location now; a
        // handle never painted tests against the initial dispPt.
        dispPoint.setLocation(x - dispPt.x, y - dispPt.y);
        final boolean hit = containmentShape.contains(dispPoint);
        return hit;
    }

    public final void getDisplayLocation(XpVisualComponent imageRef, Point2D pt) 
    {
        // Transforms afresh into system 1 and does not update the cached dispPt.
        imageRef.transform(location, tmpPoint, (byte) 1);
        pt.setLocation(tmpPoint.x, tmpPoint.y);
    }

    /**
     * Returns the location of the handle in display coordinates.
     * @return A new point holding the transformed location.
     */
    public final Point2D getDisplayLocation( final XpVisualComponent imageRef ) 
    {
        Point2D pt = new Point2D.Double();
        getDisplayLocation(imageRef, pt);
        return pt;
    }
    
    /** Return the cached display coordinates in screen space (pixels).
     * 
     * @return A screen location with assumption that the display point is up to date.
     */
    public final Point2D getDisplayLocation() 
    {
        return new Point2D.Double(dispPt.x, dispPt.y);
    }
    
    private CPoint dispPt = new CPoint((byte) 1);

    public void handlePressed(MouseEvent e) 
    {
        if (buttonTrigger(e)) 
        {
            anchorable.anchorPressed(e, this);
        }
        // The position is recorded even when the button does not match, so a later drag measures
        // from the press point.
        pMouse = e.getPoint();
    }

    public void handleClicked(MouseEvent e) 
    {

    }

    public void handleExited(MouseEvent e) 
    {
        e.getComponent().setCursor(Cursor.getDefaultCursor());
    }

    public void handleEntered(MouseEvent e) 
    {
        e.getComponent().setCursor(cursor);
    }

    public void handleReleased(MouseEvent e) 
    {
        if (buttonTrigger(e)) 
        {
            anchorable.anchorReleased(e, this);
        }
        // With pMouse null, drag events before the next press only record the position.
        pMouse = null;
    }

    public boolean buttonTrigger(MouseEvent e) 
    {
        boolean trigger = false;
        
        // Masks specified at construction.
        final int mask = this.mModifier;
        final int opt1 = mask & InputEvent.BUTTON1_MASK;
        final int opt2 = mask & InputEvent.BUTTON2_MASK;
        final int opt3 = mask & InputEvent.BUTTON3_MASK;
        
        // Modifiers from UI
        final int modifiers = e.getModifiers();
        final int m1 = modifiers & InputEvent.BUTTON1_MASK;
        final int m2 = modifiers & InputEvent.BUTTON2_MASK;
        final int m3 = modifiers & InputEvent.BUTTON3_MASK;
        
        // Fires when any button in the event is also in the mask; for example, mask BUTTON1 |
        // BUTTON3 with a middle-button event gives false.
        if (opt1 != 0 && m1 != 0) 
        {
            trigger = true;
        }
        if (opt2 != 0 && m2 != 0) 
        {
            trigger = true;
        }
        if (opt3 != 0 && m3 != 0) 
        {
            trigger = true;
        }
        return trigger;
    }

    private transient Point pMouse = null;
    private CPoint _dragV = new CPoint();
    
    public void handleDragged(MouseEvent e) 
    {
        if (pMouse != null) 
        {
            if (buttonTrigger(e)) 
            {
                // The event's component must implement CTransformCapable or the cast throws. The
                // vector is measured from the previous press or drag point, so each call delivers
                // only the movement since then.
                gu.calcDragVector(e.getPoint(), pMouse, location.csystem, (CTransformCapable)e.getComponent(), _dragV);
                anchorable.anchorDragged(e, _dragV, this);
            }
        }
        pMouse = e.getPoint();
    }
    
    public void handleMove(MouseEvent e) 
    {
        
    }
    
    public void setFilled(boolean filled) 
    {
        this.filled = filled;
    }
    
    public boolean isFilled() 
    {
        return this.filled;
    }
    
    public static Color getHandleColor() 
    {
        return XpHandle.handleColor;
    }
    
    public static void setHandleColor(Color handleColor) 
    {
        XpHandle.handleColor = handleColor;
    }
    
    public int getAnchorPointIndex() 
    {
        return anchorPtIndex;
    }
    
    public void setVisible(boolean visible) 
    {
        this.visable = visible;
    }
    
    public boolean isVisible()
    {
        return this.visable;
    }
    
    public Cursor getCursor() 
    {
        return cursor;
    }

    public void setCursor(Cursor cursor) 
    {
        this.cursor = cursor;
    }
    
    private void writeObject(ObjectOutputStream stream) throws IOException
    {
        try 
        {
            stream.defaultWriteObject();
         } 
        catch (IOException e) 
        {
            throw e;
        }
    }

    private void readObject(ObjectInputStream stream) throws IOException
    {
        try 
        {
            stream.defaultReadObject();
        } 
        catch (ClassNotFoundException e) 
        {
            // ClassNotFoundException is wrapped in an IOException so the method keeps its declared
            // signature.
            throw new IOException(e.getMessage(), e);
        } 
        catch (IOException e) 
        {
            throw e;
        }
        // Transient helpers are rebuilt and both shapes return to the static defaults, so shapes
        // set with setShape do not survive serialization; pMouse stays null until the next press.
        gu = new XpGeomUtils();
        dispPoint = new Point2D.Double();
        shape = HANDLE_BOX;
        containmentShape = DEFAULT_SHAPE;
    }
}
