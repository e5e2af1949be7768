package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DDepthCapable;
import com.ge.med.jnu.geom.ParametricCurve3D;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.MouseInputListener;

/**
 *
 * This class implements the visual component for the NU JNU Parametric Curve class.
 * It has the ability to create and shape the poly line curve based on mouse interaction.
 *
 */
public class PolyLine3DVc
    extends XpVisualComponent
    implements MouseInputListener, PropertyChangeListener
{
    //-----------------------------------------------------------------------
    //---------------------------- Constants --------------------------------
    //-----------------------------------------------------------------------

    /** Flag for the selected point to signal no selected point */
    private static final int NOT_SELECTED = -1;

    /** Flag to signal that the curve itself is selected */
    private static final int CURVE_SELECTED = -2;

    //-----------------------------------------------------------------------
    //------------------------- Instance Fields -----------------------------
    //-----------------------------------------------------------------------

    /** The parametric curve that this VC is drawing */
    private ParametricCurve3D curve = null;

    /** The coordinates in screen space of the control points of the curve. */
    private CPoint[] controlPoints = null;

    /** The index of the control point being moved, if one is selected. */
    private int selectedPoint = NOT_SELECTED;

    /** Keeps track of the selected point for the popup menu to delete */
    private int selectedPointPopup = NOT_SELECTED;

    /** Dirty flag indicates that a forced update is required. */
    private boolean updateDirty = true;

    /** Indicates that the mouse button is pushed down. */
    private boolean mouseDown = false;

    /** Indicates whether the mouse is on the curve. */
    private boolean onCurve = false;

    /** The cursor to use when the mouse is over the curve. */
    private Cursor handCursor = new Cursor( Cursor.HAND_CURSOR );

    /** Size of rectangle to draw control point */
    private static final int pointSize = 6;

    /** The radius of a point. */
    private static final int pointRadius = 3;

    /** The radius of the bounding rectangle to select a control point. */
    private static final int pointSelectRadius = 4;

    /** The popup menu to display on the right click */
    private JPopupMenu curvePopup = new JPopupMenu();

    /** The adjusted control list, a temp variable to hold the updated control points */
    private List adjustedControlList = null;

    /** The previous point in screen space of the mouse  */
    private Point previousPoint = null;

    private String deleteControlPointStr = "Delete control Point";
    private String deleteCurveStr = "Delete curve";

    //-----------------------------------------------------------------------
    //-------------------------- Constructor --------------------------------
    //-----------------------------------------------------------------------

    /**
     * Creates a <code>PolyLine3DVc</code> with mouse interaction and its
     * popup menu enabled.
     */
    public PolyLine3DVc() {
        super();
        enableMouse();
        initPopUpMenu();
    }

    /**
     * Method to initialize the PopUpMenu for the poly line
     */
    protected void initPopUpMenu()
    {
        JMenuItem deleteItem = null;
        JMenuItem deleteCurve = null;

        curvePopup.add(deleteItem = new JMenuItem(deleteControlPointStr));

        curvePopup.add(deleteCurve = new JMenuItem(deleteCurveStr));

        deleteCurve.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                deleteAllControlPoints();
            }
        });
        deleteItem.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                deleteControlPoint();
            }
        });
    }
    /**
     * enables mouse operations on this VC
     *
     */
    protected void enableMouse() {
        addMouseListener( this );
        addMouseMotionListener( this );
    }

    //-----------------------------------------------------------------------
    //-----------------------------  Methods ---------------------------------
    //-----------------------------------------------------------------------


    /**
     * sets the ParametricCurve that this VC is describing.
     *
     * @param a_curve the ParametricCurve3D to describe
     */
    public void setCurve( ParametricCurve3D a_curve )
    {
        // Setting the same curve again does nothing. The listener moves from the old curve to the
        // new one, and a_curve must not be null because it is registered straight away.
        if (curve != a_curve) {
            if (curve != null) {
                curve.removePropertyChangeListener(this);
            }
            curve = a_curve;
            curve.addPropertyChangeListener( "CURVE_PROPERTY", this);
            updateDirty = true;
        }
    }
    //-----------------------------------------------------------------------
    //------------------------------ Internal Methods -----------------------
    //-----------------------------------------------------------------------

    /**
     * Updates the <code>PolyLine3DVc</code> based on the paramteric curve.
     */
    protected void update()
    {
        updateDirty = false;

        updateDirty = false;
        // Without a curve the screen points become empty. If the curve's control list is null, the
        // previous screen points are kept unchanged.
        if( curve == null ) {
            controlPoints = new CPoint[0];
        } else if( curve.getControlPoints() != null ) {
            List cp = curve.getControlPoints();
            controlPoints = new CPoint[cp.size()];
            CPoint c1 = new CPoint( (byte) 2 );
            for( int j = 0; j < cp.size(); j++ ) {
                // The array is sized to the whole list, so stopping here leaves the remaining
                // slots null. contains() logs and stops at the first such slot.
                if( (double[])cp.get(j)== null)
                    break; // stop at the first missing control point
                c1.set( (double[])cp.get(j) );
                controlPoints[j] = transform(c1,(byte) 1);
            }
        }
    }

    /**
     * Determines if the container contains an existing planar curve for display.
     *
     * @param    x          an  <code>int</code> value
     * @param    y          an <code>int</code> value
     * @return   an  <code>boolean</code> value
     */
    public boolean contains(int x, int y)
    {
        // While a button is held, the whole component counts as a hit and the selection made at
        // press time is left untouched during the drag.
        if ( mouseDown )
        {
            return true;
        }

        // Check control points
        if ( controlPoints != null )
        {
            for( int k = 0; k < controlPoints.length; k++ )
            {
                if ( controlPoints[k] == null )
                {
                    XpLog.logger().warning( "PolyLine3DVc: Null in contains while checking controlPoints[" + k + "]" );
                    break;
                }

                // The hit box is a half-open 8-pixel square. A point at x = 100 is hit for x from
                // 96 to 103. When points overlap, the lowest index wins.
                if( ( x >=  controlPoints[k].x - pointSelectRadius ) &&
                    ( x <   controlPoints[k].x + pointSelectRadius ) &&
                    ( y >=  controlPoints[k].y - pointSelectRadius ) &&
                    ( y <   controlPoints[k].y + pointSelectRadius ) )
                {
                    // This hit test also records the selection that mousePressed() and
                    // mouseDragged() act on. The popup takes selectedPoint when it opens.
                    selectedPoint = k;
                    selectedPointPopup = selectedPoint;
                    onCurve = false;
                    return true;
                }
            }
        }
        // Check the curve if we have at least two control points
        if( ( curve.getControlPoints() != null ) &&
            ( curve.getControlPoints().size() > 1 ) &&
            ( controlPoints != null ) )
        {
            // Get the four corners of a bounding rectangle surrounding the
            // point in question.
            int left = x - 2;
            int top = y - 2;
            int right = x + 2;
            int bottom = y + 2;

            // Step through line segments of the curve.
            CPoint p1 = controlPoints[0];
            CPoint p2;

            // The cursor's 5x5 pixel box around (x, y) is tested against each segment between
            // consecutive screen points. Endpoints are truncated to int.
            for( int k = 1; k < controlPoints.length; k++ )
            {
                if ( controlPoints[k] == null )
                {
                    XpLog.logger().warning( "PolyLine3DVc: Null in contains while checking controlPoints[" + k + "]" );
                    break;
                }

                p2 = controlPoints[k];

                if ( XpGeomUtils.intersects( left, top, right, bottom,
                                           (int)p1.x, (int)p1.y,
                                           (int)p2.x, (int)p2.y ) )
                {
                    onCurve = true;
                    selectedPoint = NOT_SELECTED;
                    return true;
                }
                onCurve = false;
                p1 = p2; // last point segment endpoint is next segment's point
            }
        }

        // nothing selected, must have missing the curve entirely
        selectedPoint = NOT_SELECTED;
        onCurve = false;
        return false;
    }



    /**
     * <code>paintComponent</code> paints the curve image after it has been
     * converted to the screen space.
     */
    protected void paintComponent(Graphics g)
    {
        // A curve must be set before painting. The screen points are rebuilt on every paint, so
        // they follow the current transform and the curve's latest control points.
        if( curve.getControlPoints() != null )
        {
            update();

            if( controlPoints.length > 1 )
            {
                // Draw the curve as a set of line segments.
                g.setColor( Color.yellow );
                CPoint p1 = controlPoints[0];
                CPoint p2;

                for( int i = 1; i < controlPoints.length; i++ )
                {
                    if( controlPoints[i] == null )
                        break;
                    p2 = controlPoints[i];
                    g.drawLine( (int)p1.x, (int)p1.y, (int)p2.x, (int)p2.y );
                    p1 = p2;
                }
            }

            // Draw the rectangles around control points.
            for( int i = 0; i < controlPoints.length; i++ )
            {
                // Control points are drawn after the segments so their squares sit on top. With
                // radius 3 and size 6, a point at x = 100 covers x from 97 to 102.
                if( controlPoints[i] == null )
                    break;
                g.setColor( Color.red );
                g.fillRect( (int)controlPoints[i].x - pointRadius,
                            (int)controlPoints[i].y - pointRadius,
                            pointSize, pointSize );

            }
        }
    }

    //-----------------------------------------------------------------------
    //--------------- MouseInputListener Events Methods ---------------------
    //-----------------------------------------------------------------------

    /**
     * set the hand cursor if the mouse is down or no button is pushed
     *
     * @param e the <code>MouseEvent</code>
     */
    public void mouseEntered(MouseEvent e) {
        int modifiers = e.getModifiers();
        boolean button1Pushed = ( 0 != (modifiers & e.BUTTON1_MASK ) );
        boolean button2Pushed = ( 0 != (modifiers & e.BUTTON2_MASK ) );
        boolean button3Pushed = ( 0 != (modifiers & e.BUTTON3_MASK ) );
        // The hand cursor is shown when no button is held on entry, or when a drag begun here is
        // still in progress.
        if(  (mouseDown) || ( (! button1Pushed ) && (! button2Pushed ) &&
              ( ! button3Pushed  ) ) ) {
            this.setCursor( handCursor );
        }
    }

    /**
     * set cursor to default value
     *
     * @param e the <code>MouseEvent</code>
     */
    public void mouseExited(MouseEvent e) {
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * mouse pressed. Remembers the mouse position and the curve's control points.
     *
     * @param e the <code>MouseEvent</code>
     */
    public void mousePressed(MouseEvent e) {
        mouseDown = true;
        previousPoint = e.getPoint();
        // Drag edits are written into this list and then handed back through setControlPoints().
        adjustedControlList = curve.getControlPoints();
    }

    /**
     * mouse released. Clears the mouse down flag.
     *
     * @param e the <code>MouseEvent</code>
     */
    public void mouseReleased(MouseEvent e) {
        mouseDown = false;
    }

    /**
     * When the user clicks with the right button the popup menu is shown
     *
     * @param e the MouseEvent
     */
    public void mouseClicked(MouseEvent e) {
        int modifiers = e.getModifiers();
        boolean button3Pushed = ( 0 != (modifiers & e.BUTTON3_MASK ) );
        if( button3Pushed )
        {
             selectedPointPopup = selectedPoint;
             curvePopup.show( this, e.getX(), e.getY() );
        }
    }

    /**
     * mouse dragged. Adjust the selected point, or the whole curve, based
     * on the mouse's new location.
     *
     * @param e the <code>MouseEvent</code>
     */
    public void mouseDragged(MouseEvent e)
    {
        CPoint a_point, a_control_point = null;
        double[] realXYZ = null;
        int dx = 0;
        int dy = 0;

        // The parent must be a T3DComponent. Its size sets the range in which drags are accepted.
        T3DComponent t3dParent = ((T3DComponent) this.getParent());
        Point a_2d_point = e.getPoint();
        int compWidth = t3dParent.getWidth();
        int compHeight = t3dParent.getHeight();
        if( onCurve && ( selectedPoint == NOT_SELECTED ))//mouse on the curve
        {
            // Outside the parent's area the drag is ignored and previousPoint is not advanced. The
            // next accepted event therefore moves the curve by the whole distance since the last
            // accepted position.
            if( ( a_2d_point.x < 0) || (a_2d_point.y <0) ||
            ( a_2d_point.x > compWidth -1) || ( a_2d_point.y > compHeight-1) )

                return;//the selected point location is beyond the accessable range

            // mouse movement since the last drag event
            dx = a_2d_point.x - previousPoint.x;
            dy = a_2d_point.y - previousPoint.y;

            a_point = new CPoint();

            // loop through all control points
            for( int k = 0; k < controlPoints.length; k++ )
            {
                // The cached screen points are shifted in place by the mouse delta and then mapped
                // back to 3D.
                a_point = controlPoints[k];
                //update control point
                a_point.x = a_point.x + dx * 1.0;
                a_point.y = a_point.y + dy * 1.0;

                // convert to java3d coordinates
                realXYZ = transform( a_point, (byte) 2 ).generateArray();

                if ( realXYZ == null )
                {
                    XpLog.logger().warning( "PolyLine3DVc: BAD CURVE TRANSFORM" );
                }
                // update the list from the curve
                adjustedControlList.set( k, realXYZ );
            }
            // remember the mouse position for the next drag event
            previousPoint.y = a_2d_point.y;
            previousPoint.x = a_2d_point.x;
            curve.setControlPoints( adjustedControlList );
        }
        else
        {
            if ( selectedPoint == NOT_SELECTED )
            {
                // do nothing because we don't have a point selected.
                return;
            }

            // The cached screen point moves even when the bounds check below returns. The next
            // update() in paint rebuilds it from the curve.
            a_control_point = controlPoints[selectedPoint];

            //update control point
            a_control_point.x = a_2d_point.x;
            a_control_point.y = a_2d_point.y;
            if( ( a_2d_point.x < 0) || ( a_2d_point.y <0 ) ||
                (a_2d_point.x > compWidth-1 ) || ( a_2d_point.y >compHeight-1) )
                return;//the selected point location is beyond the accessable range

            // When the parent offers depth, the 3D position under the cursor is taken from it. The
            // plane transform is used when there is no depth capability or it returns null.
            if( t3dParent.getCapable(T3DDepthCapable.class.getCanonicalName()) != null )
            {
                realXYZ = ( ( T3DDepthCapable ) t3dParent.getCapable(
                            T3DDepthCapable.class.getCanonicalName() ) ).getRASCoords(
                            ( int ) a_control_point.x,
                            ( int ) a_control_point.y,
                            null );
            }

            if( realXYZ == null )
            {
                realXYZ = transform( a_control_point, (byte) 2 ).generateArray();

                if ( realXYZ == null )
                {
                    XpLog.logger().warning( "PolyLine3DVc: BAD POINT TRANSFORM" );
                }
            }

            // update list of points and set the curve.
            adjustedControlList.set( selectedPoint, realXYZ );
            curve.setControlPoints( adjustedControlList );
        }

        repaint();
    }

    /**
     * Hover needs no handling because contains() already tracks whether the pointer is on a point
     * or the curve.
     */
    public void mouseMoved(MouseEvent e) {}


    //-----------------------------------------------------------------------
    //--------------------- PropertyChangeListener Events -------------------
    //-----------------------------------------------------------------------
    /**
     * Repaints when the curve changes.
     */
    public void propertyChange( PropertyChangeEvent pce )
    {
        // Only CURVE_PROPERTY events arrive here. The repaint calls update(), which refreshes the
        // screen points.
        repaint();
    }

    /**
     * check if the curve is within the bound (image coordinate) based on
     * the x and y change
     *
     * @param dx the change in x
     * @param dy the change in y
     * @param top the upper limit for y
     * @param right the upper limit for x
     *
     * @return   a  <code>boolean</code> value
     */
    public boolean checkCurveBound(double dx, double dy,double top,double right)
    {
        double bottom, left;
        bottom = left = 0;
        CPoint a_point = new CPoint();

        // now step through all the control points
        for( int i = 0; i < controlPoints.length; i++ )
        {

                a_point = controlPoints[i];
                //update control point
                left = a_point.x + dx * 1;
                bottom = a_point.y + dy * 1;
                // The accepted range is 0 to right-1 in x and 0 to top-1 in y. For example, with
                // right = 512, a point at x = 500 moved by dx = 20 reaches 520, which is past 511,
                // so the method returns false.
                if( ( left < 0 ) || ( bottom < 0 ) ||
                    ( left > right-1 ) || (  bottom > top-1 ) )
                    //return false if one of the control point move beyond the bound.
                    return false;

        }
        return true;
    }

    /**
     * Method to delete the control point that was associated to
     * the pop up menu
     */
    public void deleteControlPoint()
    {
        ArrayList controlPoints =new ArrayList();
        // The deletion is made on a clone, and the result is passed back through
        // setControlPoints(). The curve's list must be an ArrayList. selectedPointPopup is an int,
        // so remove(int) deletes by position; nothing is deleted when it is not a valid index.
        ArrayList myCurveCP = (ArrayList)((ArrayList)curve.getControlPoints()).clone();
        if( selectedPointPopup < 0 || selectedPointPopup >= myCurveCP.size() )
            return;
        // Remove the selected point from a copy of the curve's control points
        // and set the new list to the ParametricCurve
        myCurveCP.remove(selectedPointPopup);
        selectedPointPopup = NOT_SELECTED;
        curve.setControlPoints(myCurveCP);

        // Refresh the screen points and repaint
        update();
        repaint();
    }

    /**
     * Deletes all control points. By this the PolyLine3DVc which is also
     * connected to the ParametricCurve object is removed.
     */
    public void deleteAllControlPoints()
    {
        // Setting an empty list makes update() produce a zero-length array. Nothing is then drawn,
        // and contains() reports a hit only while a button is down.
        ArrayList controlPoints =new ArrayList();

        // store all the Control point for the curve
        curve.setControlPoints(controlPoints);

        // Refresh the screen points and repaint
        update();
        repaint();
    }



}
