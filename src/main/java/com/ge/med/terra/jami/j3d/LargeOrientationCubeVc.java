package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.jnu.JnMatrix3d;
import com.ge.med.jnu.JnQuaternion;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.XpMouseController.CustomCursor;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

/**
 * Orientation cube labelled with the patient directions, optionally used as a
 * trackball to drive the camera of a T3DCapable.
 */

public class LargeOrientationCubeVc
  extends XpVisualComponent implements PropertyChangeListener, MouseInputListener, SwingConstants
{

  /**
   * Validated against the eight compass constants in the constructor and in setLocation(int); any
   * other value is rejected there.
   */
  protected int position_ = SwingConstants.SOUTH_EAST;

  private static final Color EDGE_COLOR = Color.RED;
  private static final float SCALE = 200;
  private static final float MAX_SCALE = 200;
  private static final Stroke EDGE_STROKE = new BasicStroke(1f);
  private static final Shape CUBE_FACE = new Rectangle2D.Double(-0.5, -0.5, 1.0, 1.0);
  /**
   * Corners of a unit cube centred on the origin, stored as x, y, z triples; vertex i starts at
   * index 3 * i.
   */
  private static final double[] VERTICES = {
      -0.5, -0.5, -0.5,  // 0
      -0.5, -0.5, 0.5,   // 1
      0.5, -0.5, 0.5,    // 2
      0.5, -0.5, -0.5,   // 3
      -0.5, 0.5, -0.5,   // 4
      -0.5, 0.5, 0.5,    // 5
      0.5, 0.5, 0.5,     // 6
      0.5, 0.5, -0.5     // 7
  };

  /**
   * Every third entry from offset 0 is the x of vertex i; VERTICESY and VERTICESZ take offsets 1
   * and 2 the same way.
   */
  private static final double[] VERTICESX = {
      VERTICES[0], VERTICES[3], VERTICES[6], VERTICES[9], VERTICES[12],
      VERTICES[15], VERTICES[18], VERTICES[21]
  };
  private static final double[] VERTICESY = {
      VERTICES[1], VERTICES[4], VERTICES[7], VERTICES[10], VERTICES[13],
      VERTICES[16], VERTICES[19], VERTICES[22]
  };
  private static final double[] VERTICESZ = {
      VERTICES[2], VERTICES[5], VERTICES[8], VERTICES[11], VERTICES[14],
      VERTICES[17], VERTICES[20], VERTICES[23]
  };

  /**
   * Each face lists the four vertices that share one coordinate, e.g. A is y = -0.5 and L is x =
   * +0.5. The vertex order sets the winding that backCull tests, and the first three vertices are
   * the corners solveAffine maps.
   */
  private static final int A_POLYGON[] = {3, 2, 1, 0};
  private static final int P_POLYGON[] = {4, 5, 6, 7};
  private static final int S_POLYGON[] = {2, 6, 5, 1};
  private static final int I_POLYGON[] = {7, 3, 0, 4};
  private static final int L_POLYGON[] = {7, 6, 2, 3};
  private static final int R_POLYGON[] = {0, 1, 5, 4};
  /**
   * Order must match LABEL_LIST, because paintPolygon picks the label by the same index.
   */
  private static final int POLYGONS[][] = {
      A_POLYGON, P_POLYGON, S_POLYGON, I_POLYGON, L_POLYGON, R_POLYGON
  };

  private JnMatrix3d rotation_ = new JnMatrix3d();
  private JnVector3d[] transformed_ = new JnVector3d[VERTICESX.length];
  private Point2D[] projected_ = new Point2D[VERTICESX.length];


  private static final int MIN_SIZE = 128;  // minimum size for depiction

  private double realScale_ = 1;  //  1 implies  unscaled
  private JnVector3d v0 = new JnVector3d();
  private JnVector3d v1 = new JnVector3d();
  private JnVector3d v2 = new JnVector3d();
  private double[] MM = new double[6]; // homogeneous 2d affine transform
  private double[] PP = new double[6]; // projected points

  /**
   * Canonical face corners (0.5, 0.5), (0.5, -0.5), (-0.5, -0.5), which map to verts[0], verts[1]
   * and verts[2]. Only the first two values are read.
   */
  private static final double[] THREE_CORNERS =
      new double[]{0.5, 0.5, 0.5, -0.5, -0.5, -0.5};
  private static final String[] LABEL_LIST = {
      "a", "p", "s", "i", "l", "r"
  };
  /**
   * Size 1 makes the glyphs about one cube unit tall, so the face affine sizes them to the face.
   */
  private static Font ORIENTATION_FONT = new Font("Serif", Font.PLAIN, 1);


  // initialize camera variables

  protected JnVector3d lookPoint_ = new JnVector3d(0, 0, 0);
  protected JnVector3d eyePoint_ = new JnVector3d(0, 0, -1);
  protected JnVector3d upVector_ = new JnVector3d(0, 1, 0);

  /**
   * Stores the state of trackball control, which is enabled via setTrackballEnabled().
   * If false, pointer device events in this viewport are ignored.
   */
  private boolean trackEnabled_ = false;

  /**
   * t3dCapable_ ia an interface to something whose camera matrix
   * can be updated by this and whose current state can determine the
   * cube orientation.
   */
  private T3DCapable t3dCapable_;

  /**
   * Current previous mouse event
   */
  MouseEvent ePrev_;

  /**
   * 3D oriented cursor:  The views about which we are controlling the camera pose
   */
  private Cursor3DModel cursor_; // 3d reference cursor


  public LargeOrientationCubeVc (T3DCapable t3dCapable, int position) {

    super();

    setCursor(CustomCursor.ROTATION_3D_CURSOR);

    if (t3dCapable != null) {
      // initialize camera variables
      lookPoint_.set(t3dCapable.getLookPoint(null));
      eyePoint_.set(t3dCapable.getEyePoint(null));
      upVector_.set(t3dCapable.getUp(null));

      t3dCapable.addPropertyChangeListener(this);
      t3dCapable_ = t3dCapable;
    }

    switch (position) {
      case SwingConstants.NORTH :
      case SwingConstants.NORTH_EAST :
      case SwingConstants.EAST :
      case SwingConstants.SOUTH_EAST :
      case SwingConstants.SOUTH :
      case SwingConstants.SOUTH_WEST :
      case SwingConstants.WEST :
      case SwingConstants.NORTH_WEST :
        break;
      default :
        throw new IllegalArgumentException("cube location must be one of the eight NWSE directions");
    }
    position_ = position;
    for (int i = 0; i < transformed_.length; i++) {
      transformed_[i] = new JnVector3d();
      projected_[i] = new Point2D.Double();
    }
    addMouseListener(this);
    addMouseMotionListener(this);
  }

  public LargeOrientationCubeVc(T3DCapable t3dc) {
    this(t3dc, SwingConstants.SOUTH_EAST);
  }

  public LargeOrientationCubeVc() {
    this(null);
  }

  public void paintComponent (Graphics g) {
    super.paintComponent(g);

    if (t3dCapable_ == null) {
      return;
    }

    int w = getWidth();
    int h = getHeight();
    if (w < MIN_SIZE || h < MIN_SIZE) {
      return;
    }

    // Pixels per cube unit. For example, a 256x256 component gives 200 * 256 / 512 = 100, the 128
    // minimum gives 50, and the cap of 200 is reached at 512.
    realScale_ = 
        Math.min(SCALE * Math.min(getWidth(), getHeight()) / (MIN_SIZE * 4F), MAX_SCALE);

    // viewing direction

    JnVector3d view = new JnVector3d();
    // The x and y of view and the z of up are flipped. mouseDragged applies the same flips and
    // undoes them, so the two places must change together.
    view.sub(lookPoint_, eyePoint_);
    view.normalize();
    view.x = -view.x;
    view.y = -view.y;

    JnVector3d up = new JnVector3d();
    up.set(upVector_);
    up.normalize();
    up.z = -up.z;
    // With rows side, up and view, rotation_ takes cube coordinates into the camera frame.
    JnVector3d side = JnVector3d.cross(up, view);

    rotation_.set(side.x, side.y, side.z,
                  up.x, up.y, up.z,
                  view.x, view.y, view.z);

    // transformPoints must run before projectPoints, and both before backCull reads projected_.
    transformPoints();
    projectPoints();

    // Paint the cube
    Graphics2D g2 = (Graphics2D)g;
    g2.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(
        RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    g2.setColor(EDGE_COLOR);
    // Puts the cube centre at the component centre. paintPolygon then adds the pixel scale on top
    // of this.
    g2.translate(getWidth() / 2, getHeight() /2);
    g2.setStroke(EDGE_STROKE);

    for (int i = 0; i < POLYGONS.length; i++) {
      // The cube is convex, so drawing only front-facing faces needs no depth sorting.
      if (!backCull(POLYGONS[i])) {
        paintPolygon(POLYGONS[i], g2, i);
      }
    }
  }

  private void transformPoints() {
    for (int i = 0; i < transformed_.length; i++) {
      transformed_[i].set(VERTICESX[i], VERTICESY[i], VERTICESZ[i]);
      rotation_.transform(transformed_[i]);
    }
  }

  private void projectPoints() {
    // Orthogonal projection Just set x,y equal to the projection
    for (int i = 0; i < projected_.length; i++) {
      projected_[i].setLocation(transformed_[i].x, transformed_[i].y);
    }
  }

  /**
   * z is dropped, so the cross product holds only the signed 2D area of the first two edges. Faces
   * with z >= 0 are culled, including edge-on ones. The scratch field v0 is overwritten with the
   * result.
   */
  private boolean backCull(int[] verts) {
    v0.set(projected_[verts[0]].getX(), projected_[verts[0]].getY(), 0.0);
    v1.set(projected_[verts[1]].getX(), projected_[verts[1]].getY(), 0.0);
    v2.set(projected_[verts[2]].getX(), projected_[verts[2]].getY(), 0.0);
    v1.sub(v0);
    v2.sub(v0);
    JnVector3d.cross(v1, v2, v0);
    return (v0.z >= 0);
  }

  private void paintPolygon(int verts[], Graphics2D g2, int index) {
    Color saveColor_ = g2.getColor();
    Stroke saveStroke = g2.getStroke();
    
    //Calculate the affine transform that would map the ( (+-) , (+- 0.5))
    //plane to the projected vertices of the face.  (The Z=+- 0.5 coords are
    // ignored in the planar projection) This will map a Label instance to the
    // string instance.  The image of the string you get this way should
    // coincide with the projected face.
    //

    // for simplicity,  just take three corners of canonical face
    PP[0] = projected_[verts[0]].getX();
    // Parallel projection keeps a square face a parallelogram, so three corners fix the fourth.
    PP[1] = projected_[verts[0]].getY();
    PP[2] = projected_[verts[1]].getX();
    PP[3] = projected_[verts[1]].getY();
    PP[4] = projected_[verts[2]].getX();
    PP[5] = projected_[verts[2]].getY();
    solveAffine(PP, MM);

    // set the affine transform
    AffineTransform savedTransform = g2.getTransform();
    // The array order is m00, m10, m01, m11, m02, m12, matching what solveAffine fills.
    AffineTransform affine = new AffineTransform(MM);
    // get adjustment transform that centers the label on the face
    AffineTransform faceMatrix = new AffineTransform(affine);
    TextLayout text = new TextLayout(LABEL_LIST[index], ORIENTATION_FONT, g2.getFontRenderContext());
    Rectangle2D bounds = text.getBounds();
    // This shift is applied in font units before the face mapping, so the label's centre lands on
    // the face centre.
    faceMatrix.translate( - bounds.getCenterX(), -bounds.getCenterY());
    Shape letters = text.getOutline(faceMatrix);

    // Shapes are built in cube units and the scale is applied last. Stroke widths are divided by
    // realScale_ so they stay 2.5 and 1 pixels, e.g. 0.025 units at scale 100.
    g2.scale(realScale_, realScale_);
    Shape face = affine.createTransformedShape(CUBE_FACE);
    g2.setColor(new Color(128, 128, 180, 100));
    g2.fill(face);
    g2.setColor(Color.black);
    g2.setStroke(new BasicStroke((float)(2.5 / realScale_)));
    // The black stroke is drawn before the white fill, so the fill covers the inner half and
    // leaves an outline.
    g2.draw(letters);
    g2.setColor(Color.white);
    g2.fill(letters);
    g2.setStroke(new BasicStroke((float)(1.0 / realScale_), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    g2.draw(face);


    // Restoring the state keeps the next face from inheriting this face's scale.
    g2.setTransform(savedTransform);
    g2.setColor(saveColor_);
    g2.setStroke(saveStroke);
  }

  /**
   * Solves the 2D affine transform that maps the canonical face corners from
   * THREE_CORNERS onto the three projected corners of a cube face.
   *
   * @param p    double[] projected points
   * @param M    double[] transform matrix
   *
   */
  private final static void solveAffine(double[] p, double[] M) {
    // x' = M0*x + M2*y + M4 and y' = M1*x + M3*y + M5. For example, corners (1,1), (1,0) and (0,0)
    // give M = {1, 0, 0, 1, 0.5, 0.5}, which maps (0.5, 0.5) to (1, 1).
    M[0] = -(p[0] - p[2]) + (p[0] - p[4]);
    M[1] = -(p[1] - p[3]) + (p[1] - p[5]);
    M[2] = p[0] - p[2];
    M[3] = p[1] - p[3];
    M[4] = p[0] - M[0] * THREE_CORNERS[0] - M[2] * THREE_CORNERS[1];
    M[5] = p[1] - M[1] * THREE_CORNERS[0] - M[3] * THREE_CORNERS[1];
  }

  /**
   * propertyChange
   * only care to hear if the camera matrix changes at the moment
   * <BR><BR>ArgDoc:
   * @param pe PropertyChangeEvent
   */

  public void propertyChange(PropertyChangeEvent pe) {
    // New values must be double[] or the cast throws. No repaint is requested here, so the cube
    // shows the change on the next paint.
    if ("eyePoint".equals(pe.getPropertyName())) {
      eyePoint_.set((double[])pe.getNewValue());
    }
    else
    if ("lookPoint".equals(pe.getPropertyName())) {
      lookPoint_.set((double[])pe.getNewValue());
    }
    else
    if ("up".equals(pe.getPropertyName())) {
      upVector_.set((double[])pe.getNewValue());
    }
  }
  
  public void setLocation(int j) {
    switch (j) {
      case SwingConstants.NORTH :
      case SwingConstants.NORTH_EAST :
      case SwingConstants.EAST :
      case SwingConstants.SOUTH_EAST :
      case SwingConstants.SOUTH :
      case SwingConstants.SOUTH_WEST :
      case SwingConstants.WEST :
      case SwingConstants.NORTH_WEST :
        break;
      default :
        throw new IllegalArgumentException("cube location must be one of the eight NWSE directions");
    }
    position_ = j;
    position_ = j;
    repaint();
  }

  /**
   * Enables or disables use of a trackball paradigm for using this control.
   * When enabled, we call t3dCapable.setCamera() to control the camera.
   * Events dispatched to this component are sent here, which processes them and sends
   * explicit commands for the pose of the camera.
   */

  public void setTrackballEnabled(boolean b) {
    trackEnabled_ = b;
  }

  /**
   * isTrackballEnabled
   *
   */
  public boolean isTrackballEnabled() {
    return trackEnabled_;
  }

  /**
   * Swing uses contains() to choose the mouse target, so when tracking is disabled, events pass to
   * the component beneath. The hit area is a square of side s around the centre, e.g. x in (78,
   * 178) for a 256-wide component.
   */
  public boolean contains (int x, int y) {
    if (!isTrackballEnabled()) {
      return false;
    }
    Point pt = computeCenter();
    int s = (int)Math.min(SCALE * Math.min(getWidth(), getHeight()) / (MIN_SIZE * 4f), MAX_SCALE);
    return (x > pt.getX() - s / 2 && x < pt.getX() + s / 2 && y > (pt.getY() - s / 2) && y < (pt.getY() + s / 2));
  }

  private Point computeCenter() {
    int x = 0;
    int y = 0;
    int w = getWidth();
    int h = getHeight();
    int s = (int)Math.min(SCALE * Math.min(w,h) / (MIN_SIZE * 4f), MAX_SCALE);
    x = w / 2;
    y = h / 2;
    return new Point(x, y);
  }

  /**
   * Demo setup. The cube has no target, and so paints nothing, until the button calls setTarget.
   */
  public static void main (String[] args) {
    JFrame f = new JFrame();
    DMSession s = new DMSession("file",
        (args != null && args.length != 0) ? args[0] : "/thesource/images/ThinClient/direct3d", null);
    final DMVolume v = DMVolume.buildVolume("DMObjectVolume", new Object[]{s.getRelated("series")[0]});
    final T3DViewport vp = new T3DViewport();
    vp.setVolume(v);
    f.getContentPane().add(vp);
    vp.setPreferredSize(new Dimension(512, 512));
    JPanel butPanel = new JPanel();
    butPanel.add(new JLabel("zoom:"));
    JSlider sl = new JSlider();
    butPanel.add(sl);

    final double vh = vp.getT3DComponent().getViewHeight(); // initial viewheight
    sl.addChangeListener(new ChangeListener() {
          public void stateChanged(ChangeEvent e) {
            JSlider sl = (JSlider)e.getSource();
            // The +1 avoids division by zero. A slider value of 0 gives vh * 50, and 100 gives vh
            // / 2.02.
            vp.getT3DComponent().setViewHeight(vh / ((sl.getValue() + 1d) / 50));
            vp.getT3DComponent().repaint();
          }
        });
    T3DTrackball trackball_ = new T3DTrackball();
    trackball_.setInertiaEnabled(true);
    vp.setMouseController(trackball_);

    final LargeOrientationCubeVc cube = new LargeOrientationCubeVc();
    vp.getT3DComponent().add(cube);
    final JButton b = new JButton("Engage Target");
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cube.setTarget(vp.getT3DComponent());
      }
    });
    butPanel.add(b);
    f.getContentPane().add(butPanel, BorderLayout.SOUTH);

    f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    f.pack();
    f.setVisible(true);
  }

  public void mouseClicked(MouseEvent e) {}

  /**
   * Remembers the pressed position as the start of a trackball drag.
   */
  public void mousePressed(MouseEvent e) {
    // mouseDragged reads ePrev_, so a drag relies on a press having set it first.
    ePrev_ = e;
  }


  /**
   *
   * <BR><BR>ArgDoc:
   * @param c T3DCapable
   */
  public void setTarget(T3DCapable c) {
    // Detaches from the old target before attaching to the new one, so only one source updates the
    // camera fields. null clears the target, and painting then stops.
    if (t3dCapable_ != null) {
      t3dCapable_.removePropertyChangeListener(this);
    }
    t3dCapable_ = c;
    if (t3dCapable_ != null) {
      // initialize camera variables
      lookPoint_.set(t3dCapable_.getLookPoint(null));
      eyePoint_.set(t3dCapable_.getEyePoint(null));
      upVector_.set(t3dCapable_.getUp(null));
      t3dCapable_.addPropertyChangeListener(this);
    }
    repaint();
  }

  /**
   * Sets the 3d reference cursor whose point is used as the look point
   * while dragging.
   */

  public void setReferenceCursor(Cursor3DModel c) {
    cursor_ = c;
  }

  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}

  /**
   *
   * Rotates the camera of t3dCapable_ with trackball operations.
   * <BR>
   * ArgDoc:
   * @param e MouseEvent
   */
  public void mouseDragged(MouseEvent e) {
    if (t3dCapable_ == null) {
      return;
    }

    int w = getWidth();
    int h = getHeight();
    Point pt = computeCenter();

    // Used as the trackball sphere radius, in pixels.
    int s = (int)Math.min(SCALE * Math.min(w, h) / (MIN_SIZE * 4f), MAX_SCALE);

    JnQuaternion q = simpleTrackBall(pt, e.getPoint(),
        ePrev_.getPoint(), s);

    if (q == null) {
      return;
    }

    // va and vb are unit vectors, so q has unit length.
    JnMatrix3d rotationMatrix = q.build3dRotationMatrix();

    // viewing direction
    JnVector3d view = new JnVector3d();
    view.sub(lookPoint_, eyePoint_);
    view.normalize();
    view.x = -view.x;
    view.y = -view.y;

    JnVector3d up = new JnVector3d();
    up.set(upVector_);
    up.normalize();
    up.z = -up.z;

    JnVector3d side = JnVector3d.cross(up, view);
    // Same basis as in paintComponent, but listed side.x, up.x, view.x, i.e. transposed relative
    // to the rotation_.set call there.
    JnMatrix3d m2 = new JnMatrix3d(new double[]{side.x, up.x, view.x, side.y, up.y, view.y,
                                   side.z, up.z, view.z});

    rotationMatrix.mul(m2);


    // The cursor point, when set, becomes the pivot of the rotation.
    if (cursor_ != null) {
      lookPoint_.set(cursor_.getPoint(null));
    }
    // The sign changes undo the flips applied to view and up above.
    upVector_.set(rotationMatrix.m01, rotationMatrix.m11, -rotationMatrix.m21);
    eyePoint_.set(lookPoint_);
    eyePoint_.scaleAdd(-1, new JnVector3d( -rotationMatrix.m02, -rotationMatrix.m12, rotationMatrix.m22));

    t3dCapable_.setCamera(eyePoint_.generateArray(), lookPoint_.generateArray(), upVector_.generateArray());

    // Updated only after a step is applied. A rejected step keeps the old point, so the next move
    // is measured from the last applied position.
    ePrev_ = e;
    repaint();
  }

  /**
   * Simple track ball. Places points on the surface of a sphere of radius r and builds
   * a rotation quarternion corresponding to the movement of the point on the
   * surface of the sphere.
   *
   * Returns null if either point falls outside of the sphere.
   *
   * @param center center of the sphere
   * @param p1 current point
   * @param p0 previous point
   * @param r radius of the sphere
   * @return rotation quaternion, or null
   */
  private static final JnQuaternion simpleTrackBall(Point center,
                                                                Point p1,
                                                                Point p0,
                                                                double r) {
    //
    // map from canvas to hemisphere
    Point pa = new Point(center.x - p0.x, center.y - p0.y);
    Point pb = new Point(center.x - p1.x, center.y - p1.y);

    // create vector (in hemisphere)
    JnVector3d va = new JnVector3d();
    JnVector3d vb = new JnVector3d();
    double rsq, dst = 0;

    va.x = pa.x / r;
    va.y = pa.y / r;
    rsq = va.x * va.x + va.y * va.y;
    // Points with rsq >= 1, including the rim, are rejected; the sqrt value computed there is
    // discarded. For example, r = 100 with offset (30, 40) gives rsq = 0.25 and z of about 0.866.
    va.z = Math.sqrt(1 - rsq);
    if (rsq >= 1.0) {
      return null; // doesn't lie on sphere
    }

    vb.x = pb.x / r;
    vb.y = pb.y / r;
    rsq = vb.x * vb.x + vb.y * vb.y;
    vb.z = Math.sqrt(1 - rsq);
    if (rsq >= 1.0) {
      return null; // doesn't lie on sphere
    }
    else {

      // the vectors va and vb define the rotation quarternion
      return twoVectorsToQuaternion(va, vb);
    }
  }

  /**
   * The vector part is va x vb and w is va . vb, without normalising. Parallel inputs give (0, 0,
   * 0, 1) and opposite inputs give (0, 0, 0, -1).
   */
  public static final JnQuaternion twoVectorsToQuaternion(JnVector3d va, JnVector3d vb) {
    JnQuaternion q = new JnQuaternion();
    q.x = va.y * vb.z - va.z * vb.y;
    q.y = va.z * vb.x - va.x * vb.z;
    q.z = va.x * vb.y - va.y * vb.x;
    q.w = va.x * vb.x + va.y * vb.y + va.z * vb.z;
    return q;
  }

  /**
   * ArgDoc:
   * @param c Cursor3DModel
   */

  public void setCursor3D(Cursor3DModel c) {
    // Same effect as setReferenceCursor.
    cursor_ = c;
  }

  public void mouseReleased(MouseEvent e) {}

  public void mouseMoved(MouseEvent e) {}

}
