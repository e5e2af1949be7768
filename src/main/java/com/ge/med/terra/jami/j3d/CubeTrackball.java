package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.jnu.JnMatrix3d;
import com.ge.med.jnu.JnMatrix4d;
import com.ge.med.jnu.JnQuaternion;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.event.MouseInputListener;

/**
 * A trackball component that uses a cube as its interface (to help the user view global orientation perspective of the image volume.
 */
public class CubeTrackball extends XpVisualComponent implements MouseInputListener, PropertyChangeListener {
    /**
     * False until init() has built the handles; any camera property change resets it, so the next
     * paint or hit test rebuilds them from the camera.
     */
    protected boolean initialized = false;

    /**
     * Pixel offsets from (cx, cy), with +z toward the viewer after load(). 0-7 are cube corners on
     * radius r. 8-11 are midpoints of edges parallel to 0-3, 12-15 of edges parallel to 0-1, and
     * 16-19 of edges parallel to 0-4.
     */
    protected JnVector3d[] handles = new JnVector3d[20];
    protected boolean[] handlesVisible = new boolean[20];
    protected double r;
    /**
     * |edge midpoint| = r*sqrt(2/3). For example, r = 80 gives inner_r ≈ 65.3.
     */
    protected double inner_r; /* Inner activation sphere for trackball */
    protected double outer_size;
    protected int cx;
    protected int cy;
    /**
     * Rounded z of the deepest handle. Corners whose rounded z is not above it are hidden.
     */
    protected int deepZ = 0;
    /**
     * Set as a side effect of contains(), not by mousePressed().
     */
    protected int selectedHandle = 0; /* Index of selected handle */

    protected JnVector3d newVect = new JnVector3d();
    protected JnVector3d rotVect = new JnVector3d();

    // Fill out the quaternion object and build the temporary rotation matrix object for move acquisition.
    protected JnQuaternion quat = new JnQuaternion();

    protected JnMatrix4d rotMat = new JnMatrix4d();
    protected JnMatrix3d prevCam = new JnMatrix3d();
    protected JnVector3d lookPoint = new JnVector3d();
    protected JnVector3d upVector = new JnVector3d();
    protected JnVector3d rightVector = new JnVector3d();
    protected JnVector3d eyeVector = new JnVector3d();
    protected double[] a_up = new double[3];
    protected double[] a_la = new double[3];
    protected double[] a_ep = new double[3];

    protected BufferedImage cornerImg = null; /* holds img for corners */
    protected BufferedImage vertImg = null; /* holds img for edges that lie on screen x axis */
    protected BufferedImage horizImg = null; /* holds img for edges that lie on screen y axis */
    protected Color color = Color.red; /* Color that trackball will be drawn in */

    protected boolean[] edgesVertical = new boolean[3]; /* TRUE if edges 0-3, 0-1, and 0-4 are vertical onscreen */
    protected boolean handleVertical = false; /* Is the edge that is selected vertical in the cube's current orientation? */

    protected Cursor handleCursor = new Cursor(Cursor.HAND_CURSOR); /* Cursor to be displayed over handles */
    protected boolean mouseDown = false; /* True when mouse is down on handle */
    protected Stroke lineStroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND); /* Width to be used for lines onscreen */
    protected T3DCapable t3dCapable = null;

    protected boolean backsideHandleVisible = false; // Whether or not we show the rear facing handles.
    /**
     * In pixels of z, so handles just behind the silhouette stay shown until they pass -10.
     */
    private final int BACKSIDE_SENSITIVITY = -10; // Tilt things around the dividing line a little bit... don't snap immediately.

    /**
     * Identity by default. Only init() applies it, so a new tilt shows at the next init().
     */
    private JnMatrix4d tiltMat = new JnMatrix4d(); // Before rendering we may want to tilt things to make the cube fit better.

    public CubeTrackball() {
        // The cube's radius is 40% of the smaller side, e.g. 40 px in a 100 x 200 component.
        this(0.8);
    }

    public CubeTrackball(double outer_size) {
        setAutoRepaint(true);

        this.outer_size = outer_size;

        tiltMat.setIdentity();

        this.addMouseListener(this);
        this.addMouseMotionListener(this);

        // Changes to the camera properties on this component force a rebuild, as do those from
        // t3dCapable.
        this.addPropertyChangeListener("eyePoint", this);
        this.addPropertyChangeListener("lookPoint", this);
        this.addPropertyChangeListener("up", this);
    }

    /**
     * Rebuilds every handle from scratch, then tilts it and turns it to the camera. The reset
     * keeps repeated calls from stacking rotations.
     */
    protected void init() {
        cx = this.getWidth() / 2;
        cy = this.getHeight() / 2;

        int lower_dimension;

        if (this.getWidth() < this.getHeight())
            lower_dimension = this.getWidth();
        else
            lower_dimension = this.getHeight();

        // Example: 200 x 300 with outer_size 0.8 gives r = 80 and center (100, 150).
        r = lower_dimension * outer_size / 2.0;
        inner_r = r * Math.sqrt(2.0 / 3.0);

        if (handles[0] == null)
            handles[0] = new JnVector3d();

        // Each coordinate is r/sqrt(3), so |handles[0]| = r. With r = 80 that is about 46.19 per
        // axis.
        handles[0].x = r * Math.sqrt(3.0) / 3.0;
        handles[0].y = r * Math.sqrt(3.0) / 3.0;
        handles[0].z = Math.sqrt(r * r - handles[0].x * handles[0].x - handles[0].y * handles[0].y);

        // Corners start as copies of handle 0, then signs flip. x < 0 for 1,2,5,6; y < 0 for
        // 2,3,6,7; z < 0 for 4-7. Corner i+4 sits behind corner i.
        for (int i = 1; i < 8; i++) {
            if (handles[i] == null)
                handles[i] = new JnVector3d(handles[0].x, handles[0].y, handles[0].z);
            else
                handles[i].set(handles[0].x, handles[0].y, handles[0].z);
        }

        handles[1].x = -handles[0].x;
        handles[2].x = -handles[0].x;
        handles[5].x = -handles[0].x;
        handles[6].x = -handles[0].x;

        handles[2].y = -handles[0].y;
        handles[3].y = -handles[0].y;
        handles[6].y = -handles[0].y;
        handles[7].y = -handles[0].y;

        handles[4].z = -handles[0].z;
        handles[5].z = -handles[0].z;
        handles[6].z = -handles[0].z;
        handles[7].z = -handles[0].z;

        // One coordinate is zero and the others are ±r/sqrt(3). Each midpoint is the average of
        // its two corners, and it stays so under the rotations below.
        for (int i = 8; i < 20; i++) {
            if (handles[i] == null)
                handles[i] = new JnVector3d(0, 0, 0);
            else
                handles[i].set(0, 0, 0);
        }

        handles[8].x = handles[0].x;
        handles[11].x = handles[0].x;
        handles[16].x = handles[0].x;
        handles[19].x = handles[0].x;

        handles[9].x = -handles[0].x;
        handles[10].x = -handles[0].x;
        handles[17].x = -handles[0].x;
        handles[18].x = -handles[0].x;

        handles[12].y = handles[0].y;
        handles[15].y = handles[0].y;
        handles[16].y = handles[0].y;
        handles[17].y = handles[0].y;

        handles[13].y = -handles[0].y;
        handles[14].y = -handles[0].y;
        handles[18].y = -handles[0].y;
        handles[19].y = -handles[0].y;

        handles[8].z = handles[0].z;
        handles[9].z = handles[0].z;
        handles[12].z = handles[0].z;
        handles[13].z = handles[0].z;
        handles[10].z = -handles[0].z;
        handles[11].z = -handles[0].z;
        handles[14].z = -handles[0].z;
        handles[15].z = -handles[0].z;

        // Before I do anything else we might need to adjust the shape to match the global orientation the device support.  It
        // absolutely must be done in the init() method so that all of the internal code will carry through properly.
        applyTiltMatrix();

        // Tilt comes first, then load() turns the tilted cube into camera orientation. Both
        // transform handles in place.
        load();

        // Images are needed by paintComponent(), which may run right after this.
        loadHandles();

        if (isAutoRepaint())
            repaint();
    }

    /**
     * Moves this listener from the old source to the new one, then rebuilds the handles against
     * the new camera.
     */
    public void setT3DCapable(T3DCapable t3dCapable) {
        if (this.t3dCapable != null)
            this.t3dCapable.removePropertyChangeListener(this);

        this.t3dCapable = t3dCapable;

        if (this.t3dCapable != null)
            this.t3dCapable.addPropertyChangeListener(this);

        init();
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().compareTo("eyePoint") == 0) {
            // During a drag the handles are rotated step by step and the drag itself sets the
            // camera. A rebuild here would fight it.
            if (!mouseDown) {
                initialized = false;

                if (isAutoRepaint())
                    repaint();
            }
        } else if (e.getPropertyName().compareTo("lookPoint") == 0) {
            if (!mouseDown) {
                initialized = false;

                if (isAutoRepaint())
                    repaint();
            }
        } else if (e.getPropertyName().compareTo("up") == 0) {
            if (!mouseDown) {
                initialized = false;

                if (isAutoRepaint())
                    repaint();
            }
        }
    }

    @Override
    public boolean contains(int x, int y) {
        // Hit testing can come before the first paint, so handles must exist here too.
        if (!initialized) {
            init();
            initialized = true;
        }

        // Claims every point while the button is down, so drag events keep arriving after the
        // pointer leaves a hit box.
        if (mouseDown) /* This keeps the JavaWare from acquiring the first on screen frame's matrix */
            return true;

        // The first visible handle in index order wins, so corners beat edge handles where boxes
        // overlap. The box spans x -9..+7 and y -6..+10 around the handle.
        for (int i = 0; i < 20; i++) {
            double dy = handles[i].y + cy;
            double dx = handles[i].x + cx;

            // Attempting to be a touch forgiving in this value.
            if (x >= dx - 9 && x <= dx + 7 && y >= dy - 6 && y <= dy + 10) {
                if (handlesVisible[i] == true) {
                    selectedHandle = i;
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void paintComponent(Graphics gg) {
        if (!initialized) {
            init();

            initialized = true;
        }

        Graphics2D g = (Graphics2D) gg;
        g.setColor(color);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Only the deepest corner (or corners tied at deepZ) fails this test. The edge handles are
        // set below from the corners.
        for (int i = 0; i < 8; i++) {
            handlesVisible[i] = Math.round(handles[i].z) > deepZ;
        }

        g.setStroke(lineStroke);

        // An edge and its midpoint handle are shown only when both end corners are visible.
        if (handlesVisible[0]) {
            if (handlesVisible[1]) {
                g.drawLine((int) Math.round(handles[0].x + cx), (int) Math.round(handles[0].y + cy),
                           (int) Math.round(handles[1].x + cx), (int) Math.round(handles[1].y + cy));
                handlesVisible[12] = true;
            } else
                handlesVisible[12] = false;

            if (handlesVisible[3]) {
                g.drawLine((int) Math.round(handles[0].x + cx), (int) Math.round(handles[0].y + cy),
                           (int) Math.round(handles[3].x + cx), (int) Math.round(handles[3].y + cy));
                handlesVisible[8] = true;
            } else
                handlesVisible[8] = false;

            if (handlesVisible[4]) {
                g.drawLine((int) Math.round(handles[0].x + cx), (int) Math.round(handles[0].y + cy),
                           (int) Math.round(handles[4].x + cx), (int) Math.round(handles[4].y + cy));
                handlesVisible[16] = true;
            } else
                handlesVisible[16] = false;
        } else {
            handlesVisible[12] = false;
            handlesVisible[8] = false;
            handlesVisible[16] = false;
        }

        if (handlesVisible[2]) {
            if (handlesVisible[1]) {
                g.drawLine((int) Math.round(handles[2].x + cx), (int) Math.round(handles[2].y + cy),
                           (int) Math.round(handles[1].x + cx), (int) Math.round(handles[1].y + cy));
                handlesVisible[9] = true;
            } else
                handlesVisible[9] = false;

            if (handlesVisible[3]) {
                g.drawLine((int) Math.round(handles[2].x + cx), (int) Math.round(handles[2].y + cy),
                           (int) Math.round(handles[3].x + cx), (int) Math.round(handles[3].y + cy));
                handlesVisible[13] = true;
            } else
                handlesVisible[13] = false;

            if (handlesVisible[6]) {
                g.drawLine((int) Math.round(handles[2].x + cx), (int) Math.round(handles[2].y + cy),
                           (int) Math.round(handles[6].x + cx), (int) Math.round(handles[6].y + cy));
                handlesVisible[18] = true;
            } else
                handlesVisible[18] = false;
        } else {
            handlesVisible[9] = false;
            handlesVisible[13] = false;
            handlesVisible[18] = false;
        }

        if (handlesVisible[5]) {
            if (handlesVisible[1]) {
                g.drawLine((int) Math.round(handles[5].x + cx), (int) Math.round(handles[5].y + cy),
                           (int) Math.round(handles[1].x + cx), (int) Math.round(handles[1].y + cy));
                handlesVisible[17] = true;
            } else
                handlesVisible[17] = false;

            if (handlesVisible[4]) {
                g.drawLine((int) Math.round(handles[5].x + cx), (int) Math.round(handles[5].y + cy),
                           (int) Math.round(handles[4].x + cx), (int) Math.round(handles[4].y + cy));
                handlesVisible[15] = true;
            } else
                handlesVisible[15] = false;

            if (handlesVisible[6]) {
                g.drawLine((int) Math.round(handles[5].x + cx), (int) Math.round(handles[5].y + cy),
                           (int) Math.round(handles[6].x + cx), (int) Math.round(handles[6].y + cy));
                handlesVisible[10] = true;
            } else
                handlesVisible[10] = false;
        } else {
            handlesVisible[17] = false;
            handlesVisible[15] = false;
            handlesVisible[10] = false;
        }

        if (handlesVisible[7]) {
            if (handlesVisible[3]) {
                g.drawLine((int) Math.round(handles[7].x + cx), (int) Math.round(handles[7].y + cy),
                           (int) Math.round(handles[3].x + cx), (int) Math.round(handles[3].y + cy));
                handlesVisible[19] = true;
            } else
                handlesVisible[19] = false;

            if (handlesVisible[4]) {
                g.drawLine((int) Math.round(handles[7].x + cx), (int) Math.round(handles[7].y + cy),
                           (int) Math.round(handles[4].x + cx), (int) Math.round(handles[4].y + cy));
                handlesVisible[11] = true;
            } else
                handlesVisible[11] = false;

            if (handlesVisible[6]) {
                g.drawLine((int) Math.round(handles[7].x + cx), (int) Math.round(handles[7].y + cy),
                           (int) Math.round(handles[6].x + cx), (int) Math.round(handles[6].y + cy));
                handlesVisible[14] = true;
            } else
                handlesVisible[14] = false;
        } else {
            handlesVisible[19] = false;
            handlesVisible[11] = false;
            handlesVisible[14] = false;
        }

        // Get rid of any handles that face backward (Z values below the backside sensitivity) if we're not allowed to see them.
        // If we want to create some visual artifacts with things being shown behind, it might be in our best interests to allow
        // the backing handles to be seen.
        if (!backsideHandleVisible) {
            // Runs after the edge rules. It can hide corners and edges that the deepZ test let
            // through. handlesVisible and handles both have 20 entries.
            for (int i = 0; i < handlesVisible.length; i++)
                if (handles[i].z < BACKSIDE_SENSITIVITY)
                    handlesVisible[i] = false;
        }

        // Determine which edges are horizontal and which ones are vertical.  This is used to indicate the proper resizing icons for
        // the on screen handles.
        double delta = Math.abs(handles[0].x - handles[3].x);

        // An edge counts as vertical on screen when its x span is under 1 px or its y span exceeds
        // its x span.
        if (delta < 1)
            edgesVertical[0] = true;
        else if (Math.abs(handles[0].y - handles[3].y) > delta)
            edgesVertical[0] = true;
        else
            edgesVertical[0] = false;

        delta = Math.abs(handles[0].x - handles[1].x);

        if (delta < 1)
            edgesVertical[1] = true;
        else if (Math.abs(handles[0].y - handles[1].y) > delta)
            edgesVertical[1] = true;
        else
            edgesVertical[1] = false;

        delta = Math.abs(handles[0].x - handles[4].x);

        if (delta < 1)
            edgesVertical[2] = true;
        else if (Math.abs(handles[0].y - handles[4].y) > delta)
            edgesVertical[2] = true;
        else
            edgesVertical[2] = false;

        // Corners always use cornerImg. Each edge group uses horizImg when its direction is
        // vertical and vertImg otherwise, per the field comments.
        BufferedImage img = cornerImg;

        // Positions are truncated, not rounded. The (-6, -9) offset goes with the hit box in
        // contains().
        for (int i = 0; i < 8; i++) {
            if (handlesVisible[i] == true)
                g.drawImage(img, (int) handles[i].x + cx - 6, (int) handles[i].y + cy - 9, null);
        }

        if (edgesVertical[0])
            img = horizImg;
        else
            img = vertImg;

        for (int i = 8; i < 12; i++) {
            if (handlesVisible[i] == true)
                g.drawImage(img, (int) handles[i].x + cx - 6, (int) handles[i].y + cy - 9, null);
        }

        if (edgesVertical[1])
            img = horizImg;
        else
            img = vertImg;

        for (int i = 12; i < 16; i++) {
            if (handlesVisible[i] == true)
                g.drawImage(img, (int) handles[i].x + cx - 6, (int) handles[i].y + cy - 9, null);
        }

        if (edgesVertical[2])
            img = horizImg;
        else
            img = vertImg;

        for (int i = 16; i < 20; i++) {
            if (handlesVisible[i] == true)
                g.drawImage(img, (int) handles[i].x + cx - 6, (int) handles[i].y + cy - 9, null);
        }
    }

    /**
     * Turns cursor motion into a rotation on a virtual sphere. It rotates the handles at once and,
     * when a camera source exists, updates its camera.
     */
    public synchronized void mouseDragged(MouseEvent e) {
        Point p = e.getPoint();
        double x2 = p.getX();
        double y2 = p.getY();
        double dist;
        double newZ = 0; /* Z value that puts the new point on the activation sphere */
        double newMagnitude = 0; /* Magnitude of the new vector - used for calculating the rotation angle */
        double handleMagnitude = 0; /* Magnitude of the selected handle - used for calculating the rotation angle */
        double AdotB; /* Place to calculate dot product early in operation */
        double rad_angle; /* Angle that I want to rotate by in radians */
        double activation_sphere_radius;

        // Corners move on the outer sphere. Edge handles use inner_r and move along one screen
        // axis: a vertical edge keeps its handle's y, any other keeps its x.
        if (selectedHandle < 8)
            activation_sphere_radius = r;
        else {
            activation_sphere_radius = inner_r;

            if (isHandleVertical())
                y2 = handles[selectedHandle].y + cy;
            else
                x2 = handles[selectedHandle].x + cx;
        }

        // Distance of the cursor from the screen center, in pixels.
        dist = Math.sqrt((x2 - cx) * (x2 - cx) + (y2 - cy) * (y2 - cy));

        if (dist > activation_sphere_radius) /* If cursor is outside activation sphere, normalize it */ {
            // Corners are pulled in radially onto the circle. The clamps below catch rounding past
            // the edge.
            if (selectedHandle < 8) {
                x2 = (x2 - cx) * activation_sphere_radius / dist + cx;

                if (x2 > activation_sphere_radius + cx) {
                    System.out.println("BAD");
                    x2 = activation_sphere_radius + cx;
                } else if (x2 < cx - activation_sphere_radius) {
                    System.out.println("BAD");
                    x2 = cx - activation_sphere_radius;
                }

                y2 = (y2 - cy) * activation_sphere_radius / dist + cy;

                if (y2 > cy + activation_sphere_radius) {
                    System.out.println("BAD");
                    y2 = activation_sphere_radius + cy;
                } else if (y2 < cy - activation_sphere_radius) {
                    System.out.println("BAD");
                    y2 = cy - activation_sphere_radius;
                }
            } else {
                // Edge handles keep their fixed coordinate and solve the other one on the circle.
                // The sign follows the side the handle is on now, with 1 px of slack around zero.
                if (isHandleVertical()) {
                    y2 = handles[selectedHandle].y + cy;
                    x2 = Math.sqrt(activation_sphere_radius * activation_sphere_radius - (y2 - cy) * (y2 - cy));

                    if (handles[selectedHandle].x < -1)
                        x2 = -x2;

                    x2 = x2 + cx;
                } else {
                    x2 = handles[selectedHandle].x + cx;
                    y2 = Math.sqrt(activation_sphere_radius * activation_sphere_radius - (x2 - cx) * (x2 - cx));

                    if (handles[selectedHandle].y < -1)
                        y2 = -y2;

                    y2 = y2 + cy;
                }
            }
        }

        newVect.x = x2 - cx;
        newVect.y = y2 - cy;

        // Less than a pixel of change gives no rotation, so the event is dropped.
        if ((int) Math.round(newVect.x) == (int) Math.round(handles[selectedHandle].x) &&
            (int) Math.round(newVect.y) == (int) Math.round(handles[selectedHandle].y))
        /* Don't process any damned thing that won't mean nuthin */ {
            return;
        }

        /*
         * Now we need to find the Z coordinate that would need to exist for newVect to describe a point on the activation sphere.
         * a handy property of vector dot products adds a lot of speed for this guy.
         */
        newZ = activation_sphere_radius * activation_sphere_radius - newVect.x * newVect.x - newVect.y * newVect.y;

        // Tiny negatives come from rounding on the circle and count as zero.
        if (newZ < 0 && newZ > -0.000001)
            newZ = 0;
        else if (newZ < 0) {
            System.out.println("BAD");

            newZ = 0;
        } else
            newZ = Math.sqrt(newZ);

        // A handle behind the cube stays on the back hemisphere, so it does not jump to the front.
        if (handles[selectedHandle].z < BACKSIDE_SENSITIVITY)
            newZ = -newZ;

        newVect.z = newZ;

        /*
         * Now use the cosin formula to figure the angle between the new point and the old handle. Use that value in the radians
         * arc length formula s = r*theta. We got it all noe
         */
        newMagnitude = newVect.magnitude();
        handleMagnitude = handles[selectedHandle].magnitude();
        AdotB = newVect.dot(handles[selectedHandle]);
        // Angle between the handle and the cursor vector. Both lie on the same sphere.
        rad_angle = Math.acos(AdotB / (newMagnitude * handleMagnitude));

        // Rotation axis, perpendicular to both vectors.
        JnVector3d.cross(newVect, handles[selectedHandle], rotVect);

        // Edge drags rotate only about the screen y axis (vertical edge) or x axis, to match the
        // motion limit above.
        if (selectedHandle >= 8) {
            if (isHandleVertical())
                rotVect.set(0, rotVect.y, 0);
            else
                rotVect.set(rotVect.x, 0, 0);
        }

        quat.set(rotVect, rad_angle);
        // Built before the camera sign flips below, so the handles use the unflipped rotation.
        quat.build4dRotationMatrix(rotMat);

        // When manipulating the Z deep value, give some extra room in case things begin to move around a bit.
        deepZ = (int) r + 100;

        // Reset above every possible z (at most r), then lowered to the deepest rounded z. Edge
        // midpoints average two corners, so the minimum comes from a corner.
        for (int i = 0; i < 20; i++) {
            rotMat.transform(handles[i]);

            if ((int) Math.round(handles[i].z) < deepZ)
                deepZ = (int) Math.round(handles[i].z);
        }

        // Build out from within the code the 3D 4x4 matrix to just post over the entire codesspace and rotate it with the
        // quaternion.
        if (t3dCapable == null)
            return;

        // Convert over - and send the information out to the coordinate systems.
        quat.y = -quat.y;
        quat.w = -quat.w;

        // m comes from the sign-flipped quaternion. These flips and the negated up row in load()
        // must change together.
        JnMatrix3d m = quat.build3dRotationMatrix();

        // Bring the current orientation modifications into the import equation.
        upVector.set(t3dCapable.getUp(a_up));
        lookPoint.set(t3dCapable.getLookPoint(a_la));

        // Now I have to subtract off the pivot point so I can just rotate
        // and add the original pivot point translation back.
        eyeVector.set(t3dCapable.getEyePoint(a_ep));
        eyeVector.sub(lookPoint);

        // Grab the last saved rotation matrix - and peform the series of 3X3 Matrix to vector multiplications.  Start by making sure
        // that the up vector and the forward vectors are establishing a true righthand rotation system.
        JnVector3d.cross(upVector, eyeVector, rightVector);
        // right = up x eye, then up = eye x right. This makes up exactly perpendicular to the view
        // direction before normalizing.
        JnVector3d.cross(eyeVector, rightVector, upVector);

        // Normalize the vectors to make sure that they're safe to use as three independent unit vectors.
        double eyeDistance = eyeVector.magnitude();
        rightVector.normalize();
        upVector.normalize();
        eyeVector.normalize();

        // Build the 3D saved matrix into place again.
        prevCam.set(rightVector.x, upVector.x, eyeVector.x,
                    rightVector.y, upVector.y, eyeVector.y,
                    rightVector.z, upVector.z, eyeVector.z);

        // Multiply the rotation move onto the current camera matrix for manipulation.
        m.mul(prevCam);

        // Columns 1 and 2 of the product are the new up and view vectors. The view vector is
        // offset back from the look point.
        upVector.set(m.m01, m.m11, m.m21);
        eyeVector.set(m.m02 * eyeDistance, m.m12 * eyeDistance, m.m22 * eyeDistance);
        eyeVector.add(lookPoint);

        t3dCapable.setCamera(eyeVector.generateArray(), lookPoint.generateArray(), upVector.generateArray());

        if (isAutoRepaint()) {
            t3dCapable.repaint();
            repaint();
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Latches the edge direction before mouseDown is set, so paint-time changes to
        // edgesVertical cannot switch the drag axis mid-drag.
        isHandleVertical();

        mouseDown = true;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Camera property events rebuild the handles again from here on.
        mouseDown = false;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // contains() reports only handle boxes, so the hand cursor shows only over handles.
        setCursor(handleCursor);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Figures out if handle user has selected lies on a vertical edge or not.
     *
     * @return true if the handle is currently vertical
     */
    protected boolean isHandleVertical() {
        // Returns the latched value while dragging. Otherwise it refreshes from the group of
        // selectedHandle, and corners leave it unchanged.
        if (mouseDown == true)
            return handleVertical;
        else {
            if (selectedHandle >= 16)
                handleVertical = edgesVertical[2];
            else if (selectedHandle >= 12)
                handleVertical = edgesVertical[1];
            else if (selectedHandle >= 8)
                handleVertical = edgesVertical[0];

            return handleVertical;
        }
    }

    /**
     * Allows for the tilting of the Cube that will be used to rotate things during rendering.
     *
     * @param m A matrix4d that represents the rotation that we wish to perform.  This should be a 3D matrix, but may arrive back in the class as originally specified as a 4D
     *          matrix.
     */
    public void setTiltMatrix(JnMatrix4d m) {
        // Stored only. It takes effect at the next init().
        tiltMat.set(m);
    }

    /**
     * Applies the set of tilt matrix values to the handles - so that orientations may be adjusted according to application rendering specifics - ie: different devices will have different
     * orientations.
     */
    protected void applyTiltMatrix() {
        // The code needs to pick up any parent class components so that it can operate properly.
        if (t3dCapable == null && getXpVisualComponentParent() instanceof T3DCapable) {
            // Takes the parent as camera source when none was set. With no source, handles stay
            // untilted.
            t3dCapable = (T3DCapable) getXpVisualComponentParent();
            t3dCapable.addPropertyChangeListener(this);
        }

        // There's no place for the code to go without it - so just leave.
        if (t3dCapable == null)
            return;

        // Apply the rotation to every single handle in the list.
        for (int i = 0; i < handles.length; i++)
            tiltMat.transform(handles[i]);
    }

    /**
     * Turns the handles into camera space with rows right, -up, eye, where eye points from the
     * look point to the eye point. Positive z faces the viewer, and up is negated because AWT y
     * grows downward.
     */
    protected synchronized void load() {
        // The code needs to pick up any parent class components so that it can operate properly.
        if (t3dCapable == null && getXpVisualComponentParent() instanceof T3DCapable) {
            t3dCapable = (T3DCapable) getXpVisualComponentParent();
            t3dCapable.addPropertyChangeListener(this);
        }

        // There's no place for the code to go without it - so just leave.
        if (t3dCapable == null)
            return;

        // Bring the current orientation modifications into the import equation.
        upVector.set(t3dCapable.getUp(a_up));
        lookPoint.set(t3dCapable.getLookPoint(a_la));

        // Now I have to subtract off the pivot point so I can just rotate
        // and add the original pivot point translation back.
        eyeVector.set(t3dCapable.getEyePoint(a_ep));
        eyeVector.sub(lookPoint);

        // Make sure that the up vector and the forward vectors are establishing a true righthand rotation system.
        JnVector3d.cross(upVector, eyeVector, rightVector);
        JnVector3d.cross(eyeVector, rightVector, upVector);

        // Normalize the vectors to make sure that they're safe to use as three independent unit vectors.
        rightVector.normalize();
        upVector.normalize();
        eyeVector.normalize();

        // Form the first three elements from the right vector mixed with the readjusted up vector, and the between the eye and
        // look point, we want the light to look from the eye into the scene - so we flip the matrix values here.
        rotMat.set(rightVector.x, rightVector.y, rightVector.z, 0, //
                   -upVector.x, -upVector.y, -upVector.z, 0, //
                   eyeVector.x, eyeVector.y, eyeVector.z, 0, //
                   0, 0, 0, 1);

        // When manipulating the Z deep value, give some extra room in case things begin to move around a bit.
        deepZ = (int) r + 100;

        // Same deepZ rule as in mouseDragged(). With no camera source it returns early and deepZ
        // keeps its last value.
        for (int i = 0; i < 20; i++) {
            rotMat.transform(handles[i]);

            if ((int) Math.round(handles[i].z) < deepZ)
                deepZ = (int) Math.round(handles[i].z);
        }
    }

    protected void loadHandles() {
        // Each image is loaded once and kept across later init() calls.
        try {
            if (cornerImg == null)
                cornerImg = ImageIO.read(CubeTrackball.class.getResource("corner.gif"));

            if (vertImg == null)
                vertImg = ImageIO.read(CubeTrackball.class.getResource("vert.gif"));

            if (horizImg == null)
                horizImg = ImageIO.read(CubeTrackball.class.getResource("horiz.gif"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void componentResized(ComponentEvent e) {
        // Size changes move the center and radius, so the handles are rebuilt.
        init();

        if (!initialized)
            initialized = true;
    }

    /**
     * Sets whether or not this control will display handles that it feels are on the back of its drawn cube.
     *
     * @param backsideHandleVisible Draw the handles.
     */
    public void setBacksideHandleVisible(boolean backsideHandleVisible) {
        this.backsideHandleVisible = backsideHandleVisible;
    }

    public boolean isBacksideHandleVisible() {
        return backsideHandleVisible;
    }
}
