/*
 * Draws a small shaded cube with a letter on each face that mirrors the camera orientation of a
 * T3DCapable target, and can turn mouse drags over the cube into camera rotations sent back to
 * that target. The camera (eye, look, up) is copied from the target at construction or in
 * setTarget, and "camera" property-change events keep it current. paintComponent builds a rotation
 * from that camera plus a tilt matrix, rotates the eight unit-cube corners and projects them
 * orthographically. It then skips back-facing faces and maps a fill and a label onto each front
 * face with an affine transform. computeScale and computeCenter set the cube's size and anchor for
 * painting, hit testing and the trackball, and the class itself requests repaints only while
 * autoRepaint is true.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.jnu.JnMatrix3d;
import com.ge.med.jnu.JnMatrix4d;
import com.ge.med.jnu.JnQuaternion;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

/**
 * Anchor constants come from SwingConstants; the component listens to its own mouse events and to
 * the target's property changes.
 */
public class OrientationCubeVc extends JComponent implements PropertyChangeListener, MouseInputListener, SwingConstants {

    /**
     * One of the eight compass constants or CENTER; selects where the cube is anchored, both in
     * paintComponent and in computeCenter.
     */
    protected int             position_       = SOUTH_EAST;
    
    private static final Color         EDGE_COLOR = Color.RED;
    /**
     * Cube scale in pixels per 512 pixels of the smaller component side; for example, 60 on a
     * 256-pixel side gives 30.
     */
    private float normalScale = 60f;
    /**
     * Upper bound on that scale when size-to-fit is off.
     */
    private float maxScale = 70f;

    private static final Stroke EDGE_STROKE = new BasicStroke (1.0f);
    /**
     * Unit square centred on the origin; paintPolygon maps it onto each visible face.
     */
    private static final Shape  CUBE_FACE = new Rectangle2D.Double (-0.5, -0.5, 1.0, 1.0);
    /**
     * Corners of a unit cube centred on the origin, stored as x, y, z triples; the trailing
     * numbers are the vertex indices used by the face arrays.
     */
    private static final double[] VERTICES = {
        -0.5, -0.5, -0.5,  // 0
        -0.5, -0.5,  0.5,  // 1
         0.5, -0.5,  0.5,  // 2
         0.5, -0.5, -0.5,  // 3
        -0.5,  0.5, -0.5,  // 4
        -0.5,  0.5,  0.5,  // 5
         0.5,  0.5,  0.5,  // 6
         0.5,  0.5, -0.5   // 7
    };
    /**
     * x components of VERTICES, taken with stride 3 so the vertex loop can read one array per
     * axis.
     */
    private static final double[] VERTICESX = {
        VERTICES[0],
        VERTICES[3],
        VERTICES[6],
        VERTICES[9],
        VERTICES[12],
        VERTICES[15],
        VERTICES[18],
        VERTICES[21]
    };
    /**
     * y components, at offset 1 of each triple.
     */
    private static final double[] VERTICESY = {
        VERTICES[1],
        VERTICES[4],
        VERTICES[7],
        VERTICES[10],
        VERTICES[13],
        VERTICES[16],
        VERTICES[19],
        VERTICES[22]
    };
    /**
     * z components, at offset 2 of each triple.
     */
    private static final double[] VERTICESZ = {
        VERTICES[2],
        VERTICES[5],
        VERTICES[8],
        VERTICES[11],
        VERTICES[14],
        VERTICES[17],
        VERTICES[20],
        VERTICES[23]
    };
    /**
     * Each face lists four vertex indices. The order sets the winding that backCull tests, and the
     * first three fix the corners solveAffine maps. This face lies in the plane y = -0.5.
     */
    private static final int[] A_POLYGON = {
        3, 2, 1, 0
    };
    /**
     * Face in the plane y = +0.5.
     */
    private static final int[] P_POLYGON = {
        4, 5, 6, 7
    };
    /**
     * Face in the plane z = +0.5.
     */
    private static final int[] S_POLYGON = {
        5, 1, 2, 6
    };
    /**
     * Face in the plane z = -0.5.
     */
    private static final int[] I_POLYGON = {
        7, 3, 0, 4
    };
    /**
     * Face in the plane x = +0.5.
     */
    private static final int[] L_POLYGON = {
        7, 6, 2, 3
    };
    /**
     * Face in the plane x = -0.5.
     */
    private static final int[] R_POLYGON = {
        0, 1, 5, 4
    };
    /**
     * Order must match LABEL_LIST, because paintPolygon picks a face's label by the same index.
     */
    private static final int[][] POLYGONS = {
        A_POLYGON,
        P_POLYGON,
        S_POLYGON,
        I_POLYGON,
        L_POLYGON,
        R_POLYGON
    };
    /**
     * Camera rotation times the tilt matrix, rebuilt on each paint.
     */
    private JnMatrix4d rotation_          = new JnMatrix4d ();
    /**
     * Per-vertex scratch filled by transformPoints and read by projectPoints; the constructor
     * allocates each element.
     */
    private JnVector3d[] transformed_     = new JnVector3d [VERTICESX.length];
    private Point2D[]     projected_       = new Point2D [VERTICESX.length];

    /**
     * Painting is skipped when either side of the component is below this many pixels.
     */
    private static final int MIN_SIZE           = 128;
    /**
     * Pixel scale of the last paint. The unit cube is scaled by it, so stroke widths are divided
     * by it to stay in pixels.
     */
    private double           realScale_         = 1.0;
    /**
     * When true, face labels are drawn in upper case.
     */
    private boolean          upperCase          = false;
    /**
     * Applied after the camera rotation; identity until setTiltMatrix is called.
     */
    private JnMatrix4d       tiltMat            = new JnMatrix4d ();
    /**
     * Scratch vectors for backCull, reused for every face.
     */
    private JnVector3d       v0 = new JnVector3d (), v1 = new JnVector3d (), v2 = new JnVector3d ();
    /**
     * MM receives the six affine coefficients and PP the three projected corners as x,y pairs,
     * both for paintPolygon.
     */
    private double[]         MM                 = new double[6];
    private double[]         PP                 = new double[6];

    // only three corners of the cube are needed for affine mapping
    private static final double[] THREE_CORNERS = {
        0.5, 0.5, 0.5, -0.5, -0.5, -0.5
    };

    // labels used for display... maps directly to POLYGONS
    private static final String[] LABEL_LIST = {
        "a", "p", "s", "i", "l", "r"
    };
    /**
     * Font size 1, so the glyphs are about one unit tall and match the unit face they are mapped
     * onto.
     */
    private static Font           ORIENTATION_FONT = new Font ("Serif", Font.PLAIN, 1);

    /**
     * Local copy of the target camera; mouseDragged changes it and sends it back.
     */
    protected JnVector3d lookPoint_     = new JnVector3d (0.0, 0.0, 0.0);
    protected JnVector3d eyePoint_      = new JnVector3d (0.0, 0.0, -1.0);
    protected JnVector3d upVector_      = new JnVector3d (0.0, 1.0, 0.0);

    /**
     * Gates mouse dragging and contains; when false, contains returns false for every point.
     */
    private boolean trackEnabled_       = true;
    private T3DCapable t3dCapable_;

    /**
     * Previous mouse event, used as the trackball start; set on press and after each accepted
     * drag.
     */
    MouseEvent ePrev_;

    /**
     * Optional; when set, its point replaces the look point during drags.
     */
    private Cursor3DModel cursor_;
    /**
     * Can be true only with position CENTER; setLocation clears it for any other position.
     */
    private boolean sizeToFit_;
    /**
     * Defaults to false, so camera updates and setters do not repaint until it is enabled.
     */
    private boolean autoRepaint = false;
    


    /**
     * When t3dc is not null, copies its camera and registers for its property changes. Then checks
     * location against the nine anchor values, allocates the per-vertex buffers and adds itself as
     * its own mouse and motion listener.
     */
    public OrientationCubeVc (T3DCapable t3dc, int location) {
        if (t3dc != null) {
            lookPoint_.set (t3dc.getLookPoint (null));
            eyePoint_.set (t3dc.getEyePoint (null));
            upVector_.set (t3dc.getUp (null));
            t3dc.addPropertyChangeListener (this);
            t3dCapable_ = t3dc;
        }
        tiltMat.setIdentity ();
        if (location != SOUTH && location != WEST && 
            location != NORTH && location != EAST && 
            location != NORTH_WEST && location != NORTH_EAST && 
            location != SOUTH_WEST && location != SOUTH_EAST && 
            location != CENTER) {
            throw new IllegalArgumentException ("cube location must be one of the eight NWSE directions");
        }
        this.position_ = location;
        for (int i = 0 ; i < transformed_.length ; i++) {
           transformed_ [i] = new JnVector3d ();
           projected_ [i] = new Point2D.Double ();
        }
        addMouseListener (this);
        addMouseMotionListener (this);
    }

    public OrientationCubeVc (T3DCapable t3dc) {
        this (t3dc, SOUTH_EAST);
    }

    public OrientationCubeVc () {
        this (null);
    }

    /**
     * Takes effect on the next paint; no repaint is requested here.
     */
    public void setTiltMatrix (JnMatrix4d tiltMatrix) {
        tiltMat.set (tiltMatrix);
    }

    public void paintComponent (Graphics g) {
        super.paintComponent (g);
        // Nothing is drawn until a target is set.
        if (t3dCapable_ == null)
            return;

        if ((getWidth () < MIN_SIZE) || (getHeight () < MIN_SIZE)) {
            return;
        }

        // Stored for paintPolygon, which scales the graphics by it.
        realScale_ = computeScale ();

        // The view axis is the normalized look-minus-eye direction with x and y negated, and up
        // has its z negated; mouseDragged undoes the same flips when it rebuilds the camera.
        JnVector3d view = new JnVector3d ();
        view.sub (lookPoint_, eyePoint_);
        view.normalize ();
        view.x = -view.x;
        view.y = -view.y;
        
        JnVector3d up = new JnVector3d ();
        up.set (upVector_);
        up.normalize ();
        up.z = -up.z;
        
        // right = up × view completes the basis; the three vectors become the rows of rotation_.
        JnVector3d right = JnVector3d.cross (up, view);
        
        rotation_.set (right.x, right.y, right.z, 0.0,
                       up.x, up.y, up.z, 0.0,
                       view.x, view.y, view.z, 0.0,
                       0.0, 0.0, 0.0, 1.0);

        // append rotation with vertical tilt matrix
        rotation_.mul (rotation_, tiltMat);

        // Vertices are rotated first, then projected by dropping z.
        transformPoints ();

        projectPoints ();

        Graphics2D g2 = (Graphics2D)g;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                            RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);


        g2.setColor (EDGE_COLOR);

        // Moves the origin to the cube centre. Edge anchors sit realScale_ pixels in from the
        // border; for example, SOUTH_EAST in a 400x300 component with scale 35 puts the origin at
        // (365, 265).
        switch (position_) {
            case CENTER:
                g2.translate (getWidth ()/2,
                              getHeight ()/2);
                break;
            case NORTH:
                g2.translate (getWidth ()/2,
                              realScale_);
                break;
            case WEST:
                g2.translate (realScale_,
                              getHeight ()/2);
                break;
            case SOUTH:
                g2.translate (getWidth ()/2,
                              getHeight () - realScale_);
                break;
            case EAST:
                g2.translate (getWidth ()-realScale_,
                              getHeight ()/2);
                break;
            case NORTH_WEST:
                g2.translate (realScale_,
                              realScale_);
                break;
            case SOUTH_WEST:
                g2.translate (realScale_,
                              getHeight ()-realScale_);
                break;
            case NORTH_EAST:
                g2.translate (getWidth ()-realScale_,
                              realScale_);
                break;
            case SOUTH_EAST:
                g2.translate (getWidth ()-realScale_,
                              getHeight ()-realScale_);
                break;
            default:
        }

        g2.setStroke (EDGE_STROKE);

        // Faces are drawn in POLYGONS order. Front faces of a convex cube never overlap under
        // orthographic projection, so no depth sort is needed.
        for (int i = 0 ; i < POLYGONS.length ; i++) {
            if (!backCull (POLYGONS[i]))
                paintPolygon (POLYGONS[i], g2, i);
        }
        return;
    }

    /**
     * Loads each unit-cube corner and rotates it with rotation_, which must already be built.
     */
    private void transformPoints () {
        for (int i = 0 ; i < transformed_.length ; i++) {
            transformed_[i].set (VERTICESX[i],
                                 VERTICESY[i],
                                 VERTICESZ[i]);
            rotation_.transform (transformed_[i]);
        }
    }
    /**
     * Orthographic projection that keeps x and y of each rotated vertex, still in cube units
     * before scaling.
     */
    private void projectPoints () {
        for (int i = 0 ; i < projected_.length ; i++)
            projected_[i].setLocation (transformed_[i].x, transformed_[i].y);
    }
    /**
     * Returns true for faces to skip. The z of the cross product of the first two projected edges
     * gives the face's winding, and the result is read from v0. A non-negative z, including a face
     * seen edge-on, marks the face as back-facing.
     */
    private boolean backCull (int[] polygon) {
        v0.set (projected_[polygon[0]].getX (),
                projected_[polygon[0]].getY (),
                0.0);
        v1.set (projected_[polygon[1]].getX (),
                projected_[polygon[1]].getY (),
                0.0);
        v2.set (projected_[polygon[2]].getX (),
                projected_[polygon[2]].getY (),
                0.0);
        
        v1.sub (v0);
        v2.sub (v0);
        JnVector3d.cross (v1, v2, v0);

        return (v0.z >= 0.0);
    }
    /**
     * Maps the unit square and the face label onto the projected face, then draws in cube units
     * with the graphics scaled by realScale_. Transform, colour and stroke are restored at the
     * end, so each face starts from the translated origin.
     */
    private void paintPolygon (int[] polygon, Graphics2D g, int polygonIndex) {
        Color oldColor = g.getColor ();
        Stroke oldStroke = g.getStroke ();

        PP[0] = projected_[polygon[0]].getX ();
        PP[1] = projected_[polygon[0]].getY ();
        PP[2] = projected_[polygon[1]].getX ();
        PP[3] = projected_[polygon[1]].getY ();
        PP[4] = projected_[polygon[2]].getX ();
        PP[5] = projected_[polygon[2]].getY ();

        // MM now maps the square's corner (0.5,0.5) to the first face corner, (0.5,-0.5) to the
        // second and (-0.5,-0.5) to the third.
        solveAffine (PP, MM);

        AffineTransform oldAffine = g.getTransform ();
        AffineTransform fontAffine;
        AffineTransform faceAffine;

        faceAffine = new AffineTransform (MM);

        // The label gets its own copy, which is then shifted so the centre of its bounds lands on
        // the face centre.
        fontAffine = new AffineTransform (faceAffine);

        String outString;
        outString = upperCase ? LABEL_LIST[polygonIndex].toUpperCase ():LABEL_LIST[polygonIndex];

        TextLayout tl = new TextLayout (outString,
                                        ORIENTATION_FONT,
                                        g.getFontRenderContext ());



        Rectangle2D tlBounds = tl.getBounds ();

        fontAffine.translate (-tlBounds.getCenterX (), -tlBounds.getCenterY ());

        Shape outline = tl.getOutline (fontAffine) ;

        // Scaling after both transforms are built keeps face and label coordinates in unit-cube
        // space.
        g.scale (realScale_, realScale_);


        Shape outlaw = faceAffine.createTransformedShape (CUBE_FACE);

        // Draws a translucent face fill, then the label outline stroked black under a white fill,
        // then the face edges.
        g.setColor (new Color (128, 128, 180, 100));
        g.fill (outlaw);

        g.setColor (Color.BLACK);

        // Dividing by realScale_ keeps the stroke 2.5 pixels wide after scaling; scale 35 gives
        // about 0.071 units.
        g.setStroke (new BasicStroke ((float)(2.5 / realScale_)));
        g.draw (outline);

        g.setColor (Color.WHITE);
        g.fill (outline);

        g.setStroke (new BasicStroke ((float)(1.0 / realScale_), 
                            BasicStroke.CAP_ROUND, 
                            BasicStroke.JOIN_ROUND));


        g.draw (outlaw);


        g.setTransform (oldAffine);
        g.setColor (oldColor);
        g.setStroke (oldStroke);
    }

    /**
     * Fills matrix in AffineTransform flat order (m00, m10, m01, m11, m02, m12), so (0.5,0.5) maps
     * to point 0, (0.5,-0.5) to point 1 and (-0.5,-0.5) to point 2. The columns are point1 minus
     * point2 and point0 minus point1, and the translation follows from point 0. Example: points
     * (1,1), (1,0) and (0,0) give columns (1,0) and (0,1) and translation (0.5,0.5), so the square
     * maps to [0,1]x[0,1].
     */
    private static final void solveAffine (double[] inPoints,
                                           double[] matrix) {

        // Reduces to inPoints[2] minus inPoints[4], the x step from point 2 to point 1.
        matrix[0] = -(inPoints[0] - inPoints[2]) +
               (inPoints[0] - inPoints[4]);
        matrix[1] = -(inPoints[1] - inPoints[3]) +
               (inPoints[1] - inPoints[5]);


        matrix[2] = inPoints[0] - inPoints[2];
        matrix[3] = inPoints[1] - inPoints[3];

        matrix[4] = inPoints[0] - 
                    matrix[0] * THREE_CORNERS[0] -
                    matrix[2] * THREE_CORNERS[1];
        matrix[5] = inPoints[1] - 
                    matrix[1] * THREE_CORNERS[0] -
                    matrix[3] * THREE_CORNERS[1];

    }

    /**
     * Expects a double[9] value with eye in 0-2, look in 3-5 and up in 6-8; other property names
     * are ignored.
     */
    public void propertyChange (PropertyChangeEvent evt) {
        if ("camera".equals (evt.getPropertyName ())) {
            double[] camera = (double[])evt.getNewValue ();
            eyePoint_.set (new double[] {camera[0], camera[1], camera[2]});
            lookPoint_.set (new double[] {camera[3], camera[4], camera[5]});
            upVector_.set (new double[] {camera[6], camera[7], camera[8]});

            if (isAutoRepaint ())
                repaint ();
        }
    }
    /**
     * Accepts the same nine values as the constructor. Any location other than CENTER turns
     * size-to-fit off, since setSizeToFit allows it only at CENTER.
     */
    public void setLocation (int location) {
       if (location != SOUTH && location != WEST && 
           location != NORTH && location != EAST && 
           location != NORTH_WEST && location != NORTH_EAST && 
           location != SOUTH_WEST && location != SOUTH_EAST && 
           location != CENTER) {
            throw new IllegalArgumentException ("cube location must be one of the eight NWSE directions");
        }

       this.position_ = location;
       position_ = location;

       if (position_ != CENTER)
          sizeToFit_ = false;

       if (isAutoRepaint ())
           repaint ();
    }
    public void setTrackballEnabled (boolean enabled) {
        trackEnabled_ = enabled;
    }
    public boolean isTrackballEnabled () {
        return trackEnabled_;
    }
    public void setToUpperCase (boolean upperCase) {
        this.upperCase = upperCase;
    }

    /**
     * Takes effect on the next paint or hit test; no repaint is requested.
     */
    public void setNormalScale (float scale) {
        normalScale = scale;
    }


    public void setMaxScale (float scale) {
        maxScale = scale;
    }

    /**
     * Swing hit test: a square of side m centred on computeCenter, with strict bounds. m/2 is
     * integer division, so scale 35 gives a half-width of 17.
     */
    public boolean contains (int x, int y) {
        if (!isTrackballEnabled ())
            return false;
        Point c = computeCenter ();
        int m = computeScale ();
        return x > c.getX ()-m/2 && 
               x < c.getX ()+m/2 &&
               y > c.getY ()-m/2 &&
               y < c.getY ()+m/2 ? true:false;

    }
    /**
     * Size-to-fit uses half the smaller side. Otherwise the scale is normalScale per 512 pixels of
     * the smaller side, capped at maxScale and truncated to int. With the defaults, a 1024-pixel
     * side gives 120, capped to 70, and a 300-pixel side gives 35.15, truncated to 35.
     */
    private int computeScale () {
        return sizeToFit_ ? Math.min (getWidth (), getHeight ()) / 2 : 
              (int)Math.min (
                             normalScale * Math.min (getWidth (), getHeight ()) / 512f, 
                             maxScale);
        
    }

    /**
     * Uses the same anchors as the translation in paintComponent, but always with the
     * non-size-to-fit scale. The two agree because size-to-fit applies only at CENTER, which does
     * not use the scale.
     */
    private Point computeCenter () {
        int x = 0, y = 0;
        int w = getWidth ();
        int h = getHeight ();
        int m = (int)Math.min (
                          normalScale * Math.min (w, h) / 512f, 
                          maxScale);
        switch (position_) {
            case CENTER:
                x = w/2;
                y = h/2;
                break;
            case NORTH:
                x = w/2;
                y = m;
                break;
            case WEST:
                x = m;
                y = h/2;
                break;
            case SOUTH:
                x = w/2;
                y = h - m;
                break;
            case EAST:
                x = w - m;
                y = h/2;
                break;
            case NORTH_WEST:
                x = m;
                y = m;
                break;
            case SOUTH_WEST:
                x = m;
                y = h-m;
                break;
            case NORTH_EAST:
                x = w - m;
                y = m;
                break;
            case SOUTH_EAST:
                x = w-m;
                y = h-m;
                break;
            default:


        }

        return new Point (x, y);
    }

    // Code to test OrientationCube

    public static void main (String[] args) {
        // Demo that opens a file-based session, shows the first series volume in a viewport and
        // overlays a trackball and an orientation cube on its 3D component. The cube starts
        // without a target and paints nothing until the button calls setTarget. The check box
        // toggles the trackball, and the combo moves the cube to any anchor except CENTER.
        final JFrame frame = new JFrame ();

        // Uses the first program argument as the source path when one is given.
        DMSession session = new DMSession ("file",
            (args != null && args.length != 0) ? args[0] : "/thesource/images/ThinClient/direct3d",null);
    
        DMVolume volume = DMVolume.buildVolume ("DMObjectVolume", 
                                                  new Object[] {session.getRelated ("series")[0]});


        final T3DViewport port = new T3DViewport ();
        port.setVolume (volume);

        frame.getContentPane ().add (port);

        port.setPreferredSize (new Dimension (512, 512));

        JPanel p = new JPanel ();

        p.add (new JLabel ("location:"));
        final JComboBox locationCombo = new JComboBox ();


        p.add (locationCombo);
        locationCombo.addItem ("SOUTHEAST");
        locationCombo.addItem ("SOUTHWEST");
        locationCombo.addItem ("NORTHWEST");
        locationCombo.addItem ("NORTHEAST");
        locationCombo.addItem ("EAST");
        locationCombo.addItem ("WEST");
        locationCombo.addItem ("NORTH");
        locationCombo.addItem ("SOUTH");
        CubeTrackball cb = new CubeTrackball ();
        port.getT3DComponent ().add (cb);


        final OrientationCubeVc cube = new OrientationCubeVc ();

        port.getT3DComponent ().add (cube);

        JButton button = new JButton ("Engage Target");
        button.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent evt) {
                cube.setTarget (port.getT3DComponent ());
            }
        });

        p.add (button);
      
        final JCheckBox enableTrackball = new JCheckBox ("Enable Trackball", false);
        enableTrackball.addChangeListener (new ChangeListener () {
            public void stateChanged (ChangeEvent e) {
                JCheckBox cb = (JCheckBox)e.getSource ();
                cube.setTrackballEnabled (cb.isSelected ());
            }
        });

        p.add (enableTrackball);

        frame.getContentPane ().add (p, BorderLayout.SOUTH);
        locationCombo.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent ae) {
                String locationStr = (String)locationCombo.getSelectedItem ();

                if ("SOUTHEAST".equals (locationStr)) {
                    cube.setLocation (SOUTH_EAST);
                } else if ("SOUTHWEST".equals (locationStr)) {
                    cube.setLocation (SOUTH_WEST);
                } else if ("NORTHWEST".equals (locationStr)) {
                    cube.setLocation (NORTH_WEST);
                } else if ("NORTHEAST".equals (locationStr)) {
                    cube.setLocation (NORTH_EAST);
                } else if ("NORTH".equals (locationStr)) {
                    cube.setLocation (NORTH);
                } else if ("SOUTH".equals (locationStr)) {
                    cube.setLocation (SOUTH);
                } else if ("WEST".equals (locationStr)) {
                    cube.setLocation (WEST);
                } else if ("EAST".equals (locationStr)) {
                    cube.setLocation (EAST);
                }
            }
        });
        frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
        frame.pack ();
        frame.setVisible (true);
    }



    public void mouseClicked (MouseEvent e) {
        if (!trackEnabled_)
            return;
    }
   
    protected int locateFace (int x, int y) {
        return 0;
    }

    /**
     * mouseDragged uses this as the previous point, so a press must come before any drag.
     */
    public void mousePressed (MouseEvent e) {
        ePrev_ = e;
    }

    /**
     * Detaches from the old target before attaching to the new one, so only one target feeds
     * camera events. Passing null detaches and keeps the last camera values.
     */
    public void setTarget (T3DCapable t3dc) {
        if (t3dCapable_ != null) {
            t3dCapable_.removePropertyChangeListener (this);
        }

        t3dCapable_ = t3dc;


        if (t3dCapable_ != null) {
            lookPoint_.set (t3dCapable_.getLookPoint (null));
            eyePoint_.set (t3dCapable_.getEyePoint (null));
            upVector_.set (t3dCapable_.getUp (null));

            t3dCapable_.addPropertyChangeListener (this);
        }
        if (isAutoRepaint ())
            repaint ();
    }

    /**
     * Same effect as setCursor3D.
     */
    public void setReferenceCursor (Cursor3DModel model) {
        this.cursor_ = model;
    }
    
    public void mouseReleased (MouseEvent e) {
    }
    public void mouseEntered (MouseEvent e) {
    }
    public void mouseExited (MouseEvent e) {
    }

    /**
     * Enabling throws unless the location is CENTER; disabling is always accepted.
     */
    public void setSizeToFit (boolean sizeToFit) {
        if (position_ != CENTER && sizeToFit) {
            throw new IllegalArgumentException ("location has to be at center for sizeToFit to be true");
        }
        sizeToFit_ = sizeToFit;

        if (isAutoRepaint ())
            repaint ();
    }

    public boolean isSizeToFit () {
        return sizeToFit_;
    }


    // rotates the target's camera with a trackball centred on the cube
    public void mouseDragged (MouseEvent e) {
        if (!isTrackballEnabled ())
            return;
        if (t3dCapable_ == null)
            return;

        // The ball radius is the full cube scale, while contains uses a box of half that width. A
        // drag that starts on the cube therefore starts inside the ball.
        Point center = computeCenter ();
        int m = computeScale ();
        
        JnQuaternion trackVal =
            simpleTrackBall (center, e.getPoint (), ePrev_.getPoint (), m);

        // Off the ball the drag is ignored and ePrev_ is not advanced, so the next accepted drag
        // measures from the last accepted point.
        if (trackVal == null)
            return;

        JnMatrix3d rotation3d = trackVal.build3dRotationMatrix ();

        // Rebuilds the same flipped basis as paintComponent. dist, the eye-to-look distance, is
        // kept so the rotation changes only orientation.
        JnVector3d view = new JnVector3d ();
        view.sub (lookPoint_, eyePoint_);
        double dist = Math.sqrt (view.x * view.x + view.y * view.y + view.z * view.z);
        view.normalize ();
        view.x = -view.x;
        view.y = -view.y;
        
        JnVector3d up = new JnVector3d ();
        up.set (upVector_);
        up.normalize ();
        up.z = -up.z;

        JnVector3d right = JnVector3d.cross (up, view);

        // Composes the trackball rotation with the current camera basis; columns 1 and 2 of the
        // result give the new up and view axes.
        rotation3d.mul (
            new JnMatrix3d (
                new double[] {
                    right.x,  up.x,  view.x,
                    right.y,  up.y,  view.y,
                    right.z,  up.z,  view.z
                }
            )
        );
        
        // With a cursor set, the camera orbits the cursor point instead of the old look point.
        if (cursor_ != null)
            lookPoint_.set (cursor_.getPoint (null));

        // Negates the z component again, undoing the flip applied to up.
        upVector_.set (rotation3d.m01, rotation3d.m11, -rotation3d.m21);

        eyePoint_.set (lookPoint_);

        // Rebuilds the eye from the look point, dist and the rotated view column, with signs
        // flipped back to match the flips made when view was built.
        eyePoint_.scaleAdd (-dist, new JnVector3d (-rotation3d.m02, -rotation3d.m12, rotation3d.m22));

        t3dCapable_.setCamera (eyePoint_.generateArray (),
                               lookPoint_.generateArray (),
                               upVector_.generateArray ());
        
        // Advancing the start point makes each drag step a small incremental rotation.
        ePrev_ = e;
        if (isAutoRepaint ())
            repaint ();
    }
    
    public void mouseMoved (MouseEvent e) {
    }

    /**
     * returns null if either point lies outside the trackball
     **/

    private static final JnQuaternion simpleTrackBall (Point center, Point p0, Point p1, double radius) {
        // Offsets are centre minus point, so x and y are negated relative to screen axes. p0, the
        // current point, becomes from, and p1, the previous point, becomes to.
        Point midPoint0 = new Point (center.x-p1.x, center.y-p1.y);
        Point midPoint1 = new Point (center.x-p0.x, center.y-p0.y);

        JnVector3d from = new JnVector3d ();
        JnVector3d to   = new JnVector3d ();

        double angle = 0.0;

        // Points are scaled by radius onto the unit disc and lifted to the unit sphere with z =
        // sqrt(1 - r²); an offset of (20, 0) with radius 40 gives (0.5, 0, 0.866).
        from.x = midPoint1.x / radius;
        from.y = midPoint1.y / radius;

        angle  = (from.x * from.x) + (from.y * from.y);
        
        from.z = Math.sqrt (1.0 - angle);

        // An r² of 1 or more is off the ball; the NaN z computed just before is not used in that
        // case.
        if (angle >= 1.0) {
            return null;
        }
        
        to.x = midPoint0.x / radius;
        to.y = midPoint0.y / radius;

        angle  = (to.x * to.x) + (to.y * to.y);        
        to.z = Math.sqrt (1.0 - angle);

        

        if (angle >= 1.0) {
            return null;
        }


        return twoVectorsToQuaternion (from, to);
    }
    
    /**
     * Builds a quaternion whose vector part is from × to and whose scalar part is from · to. For
     * two unit vectors its length is 1, and it rotates about from × to by twice the angle between
     * them. Example: from (1,0,0) to (0,1,0) gives (0,0,1,0), a half turn about z.
     */
    public static final JnQuaternion twoVectorsToQuaternion (JnVector3d from,
                                                              JnVector3d to) {
        // cross product of incoming vectors in x/y/z, dot product in w
        JnQuaternion quaternion = new JnQuaternion ();

        quaternion.x = (from.y * to.z) - (from.z * to.y);
        quaternion.y = (from.z * to.x) - (from.x * to.z);
        quaternion.z = (from.x * to.y) - (from.y * to.x);
        quaternion.w = (from.x * to.x) + (from.y * to.y) + (from.z * to.z);

        return quaternion;
    }

    /**
     * Sets the 3D Cursor Model whose point becomes the look point while dragging
     */
    public void setCursor3D(Cursor3DModel cursorModel) {
        cursor_ = cursorModel;
    }


	/**
	 * When false, camera events and setters only update state, and the caller must repaint.
	 */
	public boolean isAutoRepaint() {
		return autoRepaint;
	}

	public void setAutoRepaint(boolean autoRepaint) {
		this.autoRepaint = autoRepaint;
	}
}
