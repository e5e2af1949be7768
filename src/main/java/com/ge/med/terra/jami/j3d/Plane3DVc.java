package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The <code>Plane3DVc</code> class renders an intersection plane created
 * for the passed in T3DCapable object. Emulating a java3D plane in 2D
 * Render mode indicates how you would like the plane displayed.
 */
public class Plane3DVc extends XpVisualComponent
        implements PropertyChangeListener
{
    //-----------------------------------------------------------------------
    //-------------------- Constants and enums ------------------------------
    //-----------------------------------------------------------------------

    /** Used for render mode, to display only the plane */
    public static final int PLANE_MODE = 0;

    /** Used for render mode, to display only the intersection plane */
    public static final int INTERSECTION_MODE = 1;

    /**
     * Used for render mode, to display both the plane
     * and the intersection plane.
     */
    public static final int PLANE_AND_INTERSECTION_MODE = 2;

    //-----------------------------------------------------------------------
    //------------------------- Internal classes ----------------------------
    //-----------------------------------------------------------------------

    /**
     * The <code>T3DPlane</code> represents a plane that this component will
     * render. It knows how to update itself and it can return the four corners
     * of the plane and/or the intersection with another plane.
     */
    private class T3DPlane
    {
        //-----------------------------------------------------------------------
        //------------------------ Instance Fields ------------------------------
        //-----------------------------------------------------------------------

        /** This is the point that the camera is looking at. */
        protected JnVector3d lookPoint = null;

        /** This is the eye point of the camera. */
        protected JnVector3d eyePoint = null;

        /** This is the up vector of the camera. */
        protected JnVector3d upVector = null;

        /** This is the view height of the camera. */
        protected double viewHeight;

        /** This is the aspectRatio of the camera. */
        protected double aspectRatio;

        /** The <code>T3DCapable</code> for this plane. */
        protected T3DCapable t3d = null;

        /** Cached <code>CPoint</code>s for the four corners of the plane. */
        protected CPoint[] corners = new CPoint[4];

        /** Places to store the value of the eyePoint, look point etc */
        private double[] look = new double[3];
        private double[] eye  = new double[3];
        private double[] up   = new double[3];

        private JnVector3d normal = new JnVector3d();
        private JnVector3d v0 = new JnVector3d();
        private JnVector3d v1 = new JnVector3d();
        private JnVector3d res = new JnVector3d();
        private boolean[] pos = new boolean[5];

        //-----------------------------------------------------------------------
        //-------------------------- Constructor --------------------------------
        //-----------------------------------------------------------------------

        /**
         * Constructor, creates a new <code>T3DPlane</code> that the component
         * will render.
         *
         * @param    t3d                a  <code>T3DCapable</code> value
         */
        public T3DPlane( T3DCapable t3d )
        {
            // Cache interesting points
            this.t3d = t3d;
            // The camera values are read once here. After that, only the reload methods, driven by
            // propertyChange(), refresh them.
            lookPoint = new JnVector3d( this.t3d.getLookPoint( look ) );
            eyePoint = new JnVector3d( this.t3d.getEyePoint( eye ) );
            upVector = new JnVector3d( this.t3d.getUp( up ) );
            viewHeight = this.t3d.getViewHeight();
            aspectRatio = this.t3d.getAspectRatio();

            // The four corner objects are allocated once. Every loadCorners() call overwrites them
            // through set(), so the array slots keep the same objects for the life of the plane.
            for ( int i = 0; i < 4; i++ )
            {
                corners[i] = new CPoint( (byte) 2 );
            }
            // Build the corners from the initial camera data.
            loadCorners();
        }

        //-----------------------------------------------------------------------
        //------------------------------ Public Methods -------------------------
        //-----------------------------------------------------------------------

        /**
         * Recaches the corners based on the direction of the camera. This
         * method must be called if the camera data is updated.
         */
        private void loadCorners()
        {
            // The plane is a rectangle centred on the look point and facing the eye. For example,
            // viewHeight 100 and aspectRatio 1.5 give a width of 150, which puts each corner 75
            // along the horizontal axis and 50 along the up axis from the look point.
            double biggerAspect;
            // This is eye minus look, so the vector points from the look point back toward the
            // eye, along the plane's normal.
            JnVector3d viewVector = new JnVector3d();
            JnVector3d cross;

            // Width of the plane.
            biggerAspect = viewHeight * aspectRatio;

            // Create view vector
            viewVector.sub(eyePoint,lookPoint);

            // Calculate horizontal axis vector
            cross = JnVector3d.cross( upVector, viewVector );

            // Calculate vertical axis vector (the result is not used)
            JnVector3d.cross( viewVector, cross );

            // Scale the axis vectors to half the width and half the height
            // of the plane.
            cross.scale( (biggerAspect/2) / cross.magnitude() );
            // upVector is rescaled in place, so after the first call its stored length is
            // viewHeight/2 rather than the camera's value. Dividing by the current magnitude keeps
            // repeated calls correct whatever length is stored. A zero up vector, or one parallel
            // to the view vector (which makes the cross product zero), divides by a zero
            // magnitude.
            upVector.scale( ( viewHeight/2 ) / upVector.magnitude() );

            // Calculate the corners of the plane, going around its edge.
            corners[0].set( lookPoint.x - cross.x + upVector.x,
                            lookPoint.y - cross.y + upVector.y,
                            lookPoint.z - cross.z + upVector.z );

            // Corners run -cross+up, +cross+up, +cross-up, -cross-up, so consecutive indices,
            // wrapping from 3 back to 0, share an edge. getIntersection() and the outline drawing
            // both step edges as (i, (i+1) % 4) and depend on this order.
            corners[1].set( lookPoint.x + cross.x + upVector.x,
                            lookPoint.y + cross.y + upVector.y,
                            lookPoint.z + cross.z + upVector.z );

            corners[2].set( lookPoint.x + cross.x - upVector.x,
                            lookPoint.y + cross.y - upVector.y,
                            lookPoint.z + cross.z - upVector.z );

            corners[3].set( lookPoint.x - cross.x - upVector.x,
                            lookPoint.y - cross.y - upVector.y,
                            lookPoint.z - cross.z - upVector.z );
        }

        /**
         * Finds the intersection point pRes of the line (lp0, lp1) with the
         * plane A * x + B * y + C * z = D.
         *
         * @param    A                a  <code>double</code> value
         * @param    B                a <code>double</code> value
         * @param    C                a <code>double</code> value
         * @param    D                a <code>double</code> value
         */
        private void rayPlane ( double A, double B, double C, double D,
                                JnVector3d lp0, JnVector3d lp1,
                                JnVector3d pRes )
        {
            // The line is parameterised as lp0 + t * (lp1 - lp0), so t = 0 at lp0 and t = 1 at
            // lp1.
            double dx = lp1.x - lp0.x;
            double dy = lp1.y - lp0.y;
            double dz = lp1.z - lp0.z;
            double t;

            // The denominator is the change in A*x+B*y+C*z along the edge. Callers pass only edges
            // whose ends fall on different sides, so it is never zero. For example, if D - n.lp0 =
            // 2 and n.(lp1 - lp0) = 4, then t = 0.5 and the result is the edge midpoint.
            t = ( D - A * lp0.x - B * lp0.y - C * lp0.z ) /
                  ( A * dx + B * dy + C * dz );

            pRes.set( lp0.x + t * dx,
                      lp0.y + t * dy,
                      lp0.z + t * dz );
        }

        /**
         * Gets an array of <code>CPoint</code>s that represents the intersection
         * with the rectangle of this plane and the specified plane.
         */
        public CPoint[] getIntersection( JnVector3d v0, JnVector3d v1, JnVector3d v2,
                                         CPoint[] intersection )
        {
            // The caller's array and its points are reused when they are present, so paint can
            // call this without allocating. A missing or too-short array is replaced.
            if ( null == intersection || intersection.length < 2 )
            {
                intersection = new CPoint[2];
            }

            if ( null == intersection[0] )
            {
                intersection[0] = new CPoint();
            }

            if ( null == intersection[1] )
            {
                intersection[1] = new CPoint();
            }

            // On a miss, the two points have already been set to (-1, -1, -1) and null is
            // returned. The caller's array is still modified.
            if ( !getIntersection( v0, v1, v2, intersection[0], intersection[1] ) )
            {
                return null;
            }
            else
            {
                return intersection;
            }
        }

        /**
         * Gets the intersection points (if they exist) of the specified plane
         * and this plane. Returns true if the intersection occurred and false
         * if they do not intersect.
         *
         * @param    vertex0          a  <code>JnVector3d</code> value
         * @param    vertex1          a  <code>JnVector3d</code> value
         * @param    vertex2          a  <code>JnVector3d</code> value
         * @param    intersection1    a  <code>CPoint</code> that will represent
         *                            the first point of intersection
         * @param    intersection2    a  <code>CPoint</code> that will represent
         *                            the second point of intersection
         * @return   a  <code>boolean</code> indicating if the intersection occurred
         */
        public boolean getIntersection( JnVector3d vertex0,
                                        JnVector3d vertex1,
                                        JnVector3d vertex2,
                                        CPoint intersection1,
                                        CPoint intersection2 )
        {
            // Calculate plane
            v0.sub(vertex1,vertex0);
            // The other plane passes through the three vertices. They must not be collinear, or
            // the cross product used as the normal is zero.
            v1.sub(vertex2,vertex0);

            JnVector3d.cross( v0, v1, normal );
            normal.normalize();

            double A = normal.x;
            double B = normal.y;
            double C = normal.z;
            // With a unit normal, D is the plane's signed offset from the origin, so D - n.p is
            // the signed distance of p from the plane.
            double D = A * vertex0.x + B * vertex0.y + C * vertex0.z;

            // Compute intersection. First, calculate the distance of each corner
            // from a potential plane. If positive, it is on the front side of the
            // plane, otherwise it is on the back side of the plane.
            int i;
            int frontCount = 0;
            int backCount = 0;

            for ( i = 0; i < 4; i++ )
            {
                // A corner lying exactly on the plane gives zero and is counted with the back
                // side.
                pos[i] = ( ( D - A * corners[i].x - B * corners[i].y - C * corners[i].z ) > 0 );

                if ( pos[i] )
                {
                    frontCount++;
                }
                else
                {
                    backCount++;
                }
            }

            int intCount = 0;

            // Only when both sides hold at least one corner can the plane cross the rectangle.
            // All-front or all-back means no intersection.
            if (frontCount != 4 && backCount != 4)
            {
                // We have an intersection of the plane with the parameter lines.
                // Find out which ones and where.
                for ( i = 0; i < 4; i++ )
                {
                    // An edge is crossed where its two ends lie on different sides. Around a
                    // planar rectangle that the line cuts, the side flags change exactly twice, so
                    // one crossing lands in each output point.
                    if ( ( pos[i % 4] && ( ! pos[( i + 1 ) % 4] ) ) ||
                         ( ( ! pos[i % 4] ) && pos[( i + 1 ) %4] ) )
                    {
                        rayPlane ( A, B, C, D,
                                   corners[i % 4],
                                   corners[( i + 1 ) % 4],
                                   res );

                        // The first crossing found, in corner order, goes to intersection1 and the
                        // second to intersection2.
                        if ( intCount == 0 )
                        {
                            intersection1.setPoint( res.x, res.y, res.z,
                                                    (byte) 2 );
                        }
                        else
                        {
                            intersection2.setPoint( res.x, res.y, res.z,
                                                    (byte) 2 );
                        }
                        intCount++;
                    }
                }
            }

            // intCount stays 0 only when every corner lies on one side.
            if ( 0 == intCount )
            {
                intersection1.set( -1, -1, -1 );
                intersection2.set( -1, -1, -1 );
                return false;
            }

            return true;
        }

        /**
         * Gets the cached four corners of this plane
         *
         * @return   a  <code>CPoint[]</code> four corners of this plane
         */
        public CPoint[] getCorners( CPoint[] corners )
        {
            if ( null == corners )
            {
                corners = new CPoint[4];
            }

            for ( int i = 0; i < 4; i++ )
            {
                // Fresh CPoint objects are created on every call, so any entries already in the
                // caller's array are replaced and the cached corners are never handed out.
                corners[i] = new CPoint( this.corners[i] );
            }

            return corners;
        }

        /**
         * Reloads the eye location if it changes
         *
         */
        public void reloadEyePoint()
        {
            // Each reload reads the new value from the T3DCapable first and then rebuilds the
            // corners. Skipping loadCorners() would leave the drawn rectangle stale.
            t3d.getEyePoint( eye );
            eyePoint.set( eye );
            loadCorners();
        }

        /**
         * Reloads the look point if it changes
         *
         */
        public void reloadLookPoint()
        {
            t3d.getLookPoint( look );
            lookPoint.set( look );
            loadCorners();
        }

        /**
         * Reloads the up vector if it changes
         *
         */
        public void reloadUpVector()
        {
            // The raw up vector replaces the rescaled one. loadCorners() then scales it back to
            // half the view height.
            t3d.getUp( up );
            upVector.set( up );
            loadCorners();
        }

        /**
         * Reloads the view height if it changes
         *
         */
        public void reloadViewHeight()
        {
            viewHeight = t3d.getViewHeight();
            loadCorners();
        }

        /**
         * Reloads the aspect ratio if it changes
         *
         */
        public void reloadAspectRatio()
        {
            aspectRatio = t3d.getAspectRatio();
            loadCorners();
        }
    }

    //-----------------------------------------------------------------------
    //------------------------- Instance Fields -----------------------------
    //-----------------------------------------------------------------------

    /** The <code>T3DPlane</code> to be rendered by this component. */
    protected T3DPlane t3dPlane = null;

    /** The <code>T3DCapable</code> object whose view will be rendered by this component. */
    protected T3DCapable t3dCapable = null;

    /** Render mode: PLANE_MODE, INTERSECTION_MODE or PLANE_AND_INTERSECTION_MODE. */
    protected int renderMode = INTERSECTION_MODE;

    /** Intersecting points of this plane with another plane */
    private CPoint[] pts = new CPoint[4];

    /** The same points as above but 2d points */
    private Point2D[] pts2d = new Point2D[4];

    //-----------------------------------------------------------------------
    //--------------------------- Constructor -------------------------------
    //-----------------------------------------------------------------------

    /**
     * Constructor, creates a new <code>Plane3DVc</code> component that is able
     * to render the passed in <code>T3DCapable</code>.
     *
     * @param    t3dCapable       a  <code>T3DCapable</code> whose view will be
     *                            rendered.
     */
    public Plane3DVc( T3DCapable t3dCapable )
    {
        this.t3dCapable = t3dCapable;
        // The plane is built before this component registers as a listener, so propertyChange()
        // never sees a null t3dPlane.
        t3dPlane = new T3DPlane( t3dCapable );

        // Assing this class to prop change so it can reload on updates.
        this.t3dCapable.addPropertyChangeListener( this);
        setForeground( Color.green); //Default

        // Create cached points
        for ( int i = 0; i < 4; i++ )
        {
            pts[i] = new CPoint();
            pts2d[i] = new Point2D.Double();
        }
    }

    //-----------------------------------------------------------------------
    //------------------------------ Public Methods -------------------------
    //-----------------------------------------------------------------------

    /**
     * Method that determines how the plane is rendered. It may be set to
     * PLANE_MODE, INTERSECTION_MODE or PLANE_AND_INTERSECTION_MODE. By
     * default it is set to INTERSECTION_MODE.
     *
     * @see Plane3DVc#PLANE_MODE
     * @see Plane3DVc#INTERSECTION_MODE
     * @see Plane3DVc#PLANE_AND_INTERSECTION_MODE
     */
    public void setRenderMode( int mode )
    {
        renderMode = mode;
    }

    //-----------------------------------------------------------------------
    //------------------------------ Internal Methods -----------------------
    //-----------------------------------------------------------------------

    /**
     * <code>paintComponent</code> render the view of the <code>T3DCapable</code>
     * the developer has passed to this class.
     *
     * @param g a <code>Graphics</code> graphics context
     */
    public void paintComponent(Graphics g)
    {
        CPoint p2d = new CPoint( (byte) 1 );
        Line2D line = new Line2D.Double();
        Graphics2D g2 = ( Graphics2D ) g;
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                             RenderingHints.VALUE_ANTIALIAS_ON );
        g2.setColor( this.getForeground() );

        // Get the intersection line for this particular plane
        // based on the other componentes t3d
        if ( ( INTERSECTION_MODE == renderMode ) ||
             ( PLANE_AND_INTERSECTION_MODE == renderMode ) )
        {
            // Get three corners of this component (upper left, upper
            // right and lower left) in java3d coordinates; they define
            // this component's plane.
            CPoint c0 = new CPoint( (byte) 2 );
            // The screen's top-left, top-right and bottom-left corners are mapped with the same
            // (byte) 2 tag as the plane's corners. These three points define this component's
            // plane. A zero width or height makes them collinear.
            transform( new CPoint( 0, 0, 0, (byte) 1 ),
                       c0,
                       (byte) 2 );

            CPoint c1 = new CPoint( (byte) 2 );
            transform( new CPoint( getWidth(), 0, 0,
                                   (byte) 1),
                       c1,
                       (byte) 2 );

            CPoint c2 = new CPoint( (byte) 2 );
            transform( new CPoint( 0, getHeight(), 0,
                                   (byte) 1 ),
                      c2,
                      (byte) 2 );

            // Ask the plane to intersect with this other component's
            // plane
            if ( t3dPlane.getIntersection( c0, c1, c2,
                                           pts[0],
                                           pts[1] ) )
            {
                for ( int i = 0; i < 2; i++ )
                {
                    // Only the two intersection endpoints are mapped back to screen space. The
                    // remaining pts slots are used for the plane outline.
                    transform( pts[i], p2d, (byte) 1 );
                    pts2d[i].setLocation( p2d.x, p2d.y );
                }
                line.setLine( pts2d[0], pts2d[1] );
                g2.draw( line );
            }
        }

        // Draw this plane if the plane mode is set.
        if ( ( PLANE_MODE == renderMode ) ||
             ( PLANE_AND_INTERSECTION_MODE == renderMode ) )
        {
            // The four corners are drawn as a closed outline, with the last edge joining corner 3
            // back to corner 0. Any renderMode other than the three constants draws nothing.
            t3dPlane.getCorners( pts ); // Get this plane's coordinates
            for ( int i = 0; i < 4; i++ )
            {
                transform( pts[i], p2d, (byte) 1 );
                pts2d[i] = new Point2D.Double( p2d.x, p2d.y );
            }
            for ( int i = 0; i < 4; i++ )
            {
                int nextPt = ( i + 1 ) % 4;
                line.setLine( pts2d[i], pts2d[nextPt] );
                g2.draw( line );

            }
        }
    }

    //-----------------------------------------------------------------------
    //--------------- PropertyChangeListener Interface ---------------------
    //-----------------------------------------------------------------------

    /**
     * Implementation of the PropertyChangeListener interface handles
     * changes of the camera of the <code>T3DCapable</code>.
     *
     * @param    pce              a  <code>PropertyChangeEvent</code> value
     */
    public void propertyChange(PropertyChangeEvent pce)
    {
        String propName = pce.getPropertyName();

        // Unrecognised property names are ignored. In each branch the reload runs before
        // repaint(), so the next paint uses the recomputed corners.
        if ( 0 == propName.compareTo( "eyePoint" ) )
        {
            t3dPlane.reloadEyePoint();
            repaint();
        }
        else if ( 0 == propName.compareTo( "lookPoint" ) )
        {
            t3dPlane.reloadLookPoint();
            repaint();
        }
        else if ( 0 == propName.compareTo( "up" ) )
        {
            t3dPlane.reloadUpVector();
            repaint();
        }
        else if ( 0 == propName.compareTo( "viewHeight" ) )
        {
            t3dPlane.reloadViewHeight();
            repaint();
        }
        else if ( 0 == propName.compareTo( "aspectRatio" ) )
        {
            t3dPlane.reloadAspectRatio();
            repaint();
        }
    }
}
