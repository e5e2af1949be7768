/*
 * Draws an oblique-plane overlay on top of a 3D view and turns mouse gestures on it into camera
 * changes for a list of other 3D viewers. The overlay is a line through a shared 3D cursor point
 * at angle angle_, with a centre handle, two green rotation handles and, when a slab has
 * thickness, two dashed lines offset by the first viewer's view clip. mouseMoved picks a mode by
 * hit-testing these parts, and mousePressed starts a drag. mouseDragged then rotates the plane,
 * changes the slab thickness or moves the cursor, and mouseReleased ends the drag. Rotations pass
 * through getLPSxform, findRotationRx and rotationToCamera, which build obliqueRotation_ and the
 * eye, look and up pushed to each registered viewer. A camera listener on the controller repeats
 * that push when the controller's view changes, and a cursor listener repaints when the cursor
 * moves.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.T3DDepthCapable;
import com.ge.med.jnu.JnMatrix3d;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.XpMouseController.CustomCursor;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

/**
 * Acts as the overlay and as its own mouse listener, so painting, hit tests and drag handling all
 * read the same centre, angle and mode fields.
 */
public class DefaultObliqueController extends XpVisualComponent implements MouseInputListener, ObliqueController
{

	//
   //  --------------
   //    CONSTANTS
   //  --------------
   //

	private static final Color AXIS_COLOR = Color.YELLOW;
	/**
	 * Radius in pixels within which the pointer counts as over the centre handle or either
	 * rotation handle.
	 */
	private static final int HANDLE_SENSITIVITY = 8;	//pixels
   /**
    * Tolerance in pixels between the pointer's perpendicular distance from the line and the slab
    * half-thickness.
    */
   private static final int LINE_SENSITIVITY = 3;		//pixels


	private static final Shape CENTER_HANDLE_SHAPE = new Ellipse2D.Float(-3, -3, 6, 6);
   private static final Shape ROTATION_HANDLE_SHAPE = new Ellipse2D.Float(-3, -3, 6, 6);
   private static final Stroke CENTER_OUTLINE_STROKE = new BasicStroke(2.5f);
   /**
    * Used twice: r = min(width, height) * 0.8 / 2, then the handles sit 0.8 * r from the centre;
    * for a 500 by 400 overlay r is 160 and each handle is 128 pixels out.
    */
   private static final double ROTATION_HANDLE_POSITION = 0.8; // as a fraction of radius
	/**
	 * Dash patterns tell the lines apart: 2/2 for the crosshair while dragging, 4/4 for the
	 * perpendicular direction line, 8/2 for the slab lines, and a solid stroke for the plane line.
	 */
	private static final Stroke AXIS_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
																				BasicStroke.JOIN_ROUND, 1.0f,
																				new float[] {2,2}, 0.0f);
	private static final Stroke DIRECTION_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
																				BasicStroke.JOIN_ROUND, 1.0f,
																				new float[] {4,4}, 0.0f);
	private static final Stroke THICKNESS_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
																				BasicStroke.JOIN_ROUND, 1.0f,
																				new float[] {8,2}, 0.0f);
	private static final Stroke POSITIVE_STROKE = new BasicStroke(1.0f);

	//
	//  --------------
	//    FIELDS
	//  ---------------
	//

	private int centerx_;
	/**
	 * Pixel position of the plane centre, set from the cursor by computeCenter or directly by a
	 * pan drag; painting and every hit test read it.
	 */
	private int centery_;
	/**
	 * Radians, from atan2 in screen coordinates where y grows downward; findRotationRx can add PI
	 * to it.
	 */
	private double angle_;

	/**
	 * Viewer whose camera gives the reference frame; its camera events drive
	 * ControllerChangeListener.
	 */
	private T3DCapable controller_;
	/**
	 * Its getTransform maps between the cursor's 3D point and this overlay's pixel positions.
	 */
	private XpVisualComponent geomVc_;
	/**
	 * Shared 3D point the plane passes through; when null, computeCenter falls back to the middle
	 * of the component.
	 */
	private Cursor3DModel cursor_;

	protected PropertyChangeListener controllerChangeListener_;
	private JnVector3d deltaTmp = new JnVector3d();
	JnMatrix3d rtTmp = new JnMatrix3d();
	Point prev;


	/**
	 * Signed perpendicular distance at which a thickness drag started; mouseDragged compares later
	 * distances against its sign.
	 */
	private double sign_;

	//
	//  Mouse variables
	//
	private static final int UNKNOWN_MODE = -1;
	/**
	 * Set by mouseMoved from the part under the pointer and read by mousePressed and mouseDragged;
	 * mouseDragged handles UNKNOWN_MODE the same way as PAN_MODE.
	 */
	private static final int ANGLE_MODE = 0;
	private static final int THICKNESS_MODE = 1;
	private static final int PAN_MODE = 2;

	private int mouseMode_ = UNKNOWN_MODE;
	/**
	 * True from mousePressed to mouseReleased; while set, contains accepts every point, mouseMoved
	 * keeps the mode, and painting shows the crosshair and keeps the dragged centre.
	 */
	private boolean interactive_;

	//these are used to compute the direction of the Cursor of Thickness manipulation handle
	private static final Point2D N_S_V  = new Point2D.Double( 0, 1);
	/**
	 * Unit vectors for the compass axes; mouseMoved dots the line direction with each to pick a
	 * resize cursor.
	 */
	private static final Point2D E_W_V  = new Point2D.Double ( 1, 0);

	private static final Point2D NE_SW_V = new Point2D.Double(Math.cos(Math.PI/4), -Math.sin(Math.PI/4));
	private static final Point2D NW_SE_V = new Point2D.Double(Math.cos(Math.PI/4), Math.sin(Math.PI/4));

	/**
	 * Last resize cursor shown, so mouseMoved calls setCursor only when the direction actually
	 * changes.
	 */
	private int thicknessDirectionCursor = Cursor.N_RESIZE_CURSOR;

	//
	// Member variables
	//
	private List obliqueViewerList_ = new ArrayList();
	/**
	 * Plane basis built by findRotationRx: columns 0 and 1 are the in-plane axes and column 2 the
	 * plane normal; getRotation hands out this same instance.
	 */
	private JnMatrix3d obliqueRotation_ = new JnMatrix3d();
	/**
	 * Scratch matrices for combining a rotZ(angle_) with the controller frame; tmpRotation1 is
	 * replaced by each getLPSxform result.
	 */
	private JnMatrix3d tmpRotation1 = new JnMatrix3d();
	private JnMatrix3d tmpRotation2 = new JnMatrix3d();

	/**
	 * Reference orientations for findRotationRx: the third column of each is a candidate normal
	 * and the first two give the preferred in-plane x and y.
	 */
	private static final JnMatrix3d AXIAL_TRANSFORM =
											new JnMatrix3d(new double[] { 1.0,  0.0, 0.0,
				    													0.0,  1.0, 0.0,
				    													0.0,  0.0, 1.0 });


	private static final JnMatrix3d CORONAL_TRANSFORM =
												new JnMatrix3d(new double[] { 1.0,  0.0,  0.0,
				     													  0.0,  0.0,  1.0,
				     													  0.0, -1.0,  0.0 });


	private static final JnMatrix3d SAGITTAL_TRANSFORM =
												new JnMatrix3d(new double[] { 0.0,  0.0, -1.0,
																				  1.0,  0.0,  0.0,
 													                           0.0, -1.0,  0.0 });

	/**
	 * Colour of the plane line when there is no thickness and of the slab lines when there is;
	 * setRxColor repaints.
	 */
	private Color rxColor_ = Color.CYAN;

	/**
	 * Aligns the controller's camera with the given viewer's plane: the viewer frame is snapped by
	 * findRotationRx, then the controller looks at its current look point from along the new
	 * normal, using the snapped column 1 for up.
	 */
	public void setRxByViewer(T3DCapable viewerVc)
  	{
  		if (viewerVc == null || controller_ == null)
  		{
  			return;
  		}
  		// Zeroed here; paintComponent recomputes the centre from the cursor whenever no drag is in
  		// progress.
  		centerx_ = 0;
  		centery_ = 0;
  		angle_ = 0.0;
  		JnMatrix3d lpsTmp = getLPSxform(viewerVc);

		// Writes obliqueRotation_ and may add PI to the angle_ that was just reset.
		findRotationRx(lpsTmp, obliqueRotation_);
		JnVector3d lookPoint_ = new JnVector3d();
		lookPoint_.set(controller_.getLookPoint(null));
		lookPoint_.scaleAdd(-1.0, new JnVector3d(-obliqueRotation_.m02, -obliqueRotation_.m12, +obliqueRotation_.m22));
		controller_.setCamera(new double[] { lookPoint_.x, lookPoint_.y, lookPoint_.z },
									  controller_.getLookPoint(null),
									  new double[] { obliqueRotation_.m01, 	obliqueRotation_.m11,	-obliqueRotation_.m21  });
  		// When the first columns of the controller's new frame and the viewer's old frame are
  		// nearly perpendicular (|dot| < 0.01), the line is set to PI/2, replacing any PI added
  		// above.
  		JnMatrix3d lpsNew = getLPSxform(controller_);
		JnVector3d upNew = new JnVector3d(lpsNew.m00, lpsNew.m10, lpsNew.m20);
		JnVector3d upOld = new JnVector3d(lpsTmp.m00, lpsTmp.m10, lpsTmp.m20);
		if (Math.abs(upNew.dot(upOld)) < 0.01)
		{
			angle_ = Math.PI / 2;
		}
  	}

  	/**
  	 * Builds a frame from a viewer camera and returns it with X, Y and Z as its columns, filled
  	 * row by row as X.x, Y.x, Z.x and so on. A camera at (0,0,10) looking at the origin with up
  	 * (0,1,0) gives Z = (0,0,-1), Y = (0,1,0) and X = Y x Z = (-1,0,0).
  	 */
  	private static final JnMatrix3d getLPSxform(T3DCapable viewerVc)
  	{
  		JnVector3d eye = new JnVector3d(viewerVc.getEyePoint(null));
  		JnVector3d look = new JnVector3d(viewerVc.getLookPoint(null));
  		JnVector3d up = new JnVector3d(viewerVc.getUp(null));
  		JnVector3d Z = new JnVector3d();
  		// Z starts as the unit direction from eye to look; X is not normalized, so the frame is
  		// orthonormal only when up is perpendicular to the view direction.
  		Z.sub(look, eye);
  		Z.normalize();
  		Z.x = -Z.x;
  		Z.y = -Z.y;
  		JnVector3d Y = new JnVector3d();
  		Y.set(up);
  		Y.normalize();
  		Y.z = -Y.z;
  		JnVector3d X = JnVector3d.cross(Y,Z);
  		JnMatrix3d lpsTransform = new JnMatrix3d(new double[] { X.x, Y.x, Z.x, X.y, Y.y, Z.y, X.z, Y.z, Z.z });
  		return lpsTransform;
  	}

   /**
    * Draws in order: the dashed crosshair while dragging, then the plane line, then both slab
    * lines once the thickness rounds to at least one pixel, and finally either the handles when
    * idle or the perpendicular direction line while dragging.
    */
   public void paintComponent(Graphics gc)
   {
   	super.paintComponent(gc);
   	//recompute the center from the cursor unless the user is dragging
   	if(!interactive_)
   	{
   		// While dragging, the centre follows the pointer and must not be overwritten by the cursor
   		// position.
   		computeCenter();
   	}
   	int x = centerx_;
      int y = centery_;
      Graphics2D g2 = (Graphics2D)gc;

      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      if(interactive_)
      {
      	g2.setStroke(AXIS_STROKE);
      	g2.setColor(AXIS_COLOR);
      	g2.drawLine(x, 0, x, getHeight()-1);
      	g2.drawLine(0, y, getWidth()-1, y);
      }
      double thickness = 0.0;
		// Slab half-thickness in pixels: the cursor point is moved along the controller's up
		// vector by the first viewer's near clip distance, mapped to pixels, and measured as its
		// height above the centre.
		if(controller_ != null && !obliqueViewerList_.isEmpty())
		{
	   	//get z cursor in g2's coordinates
	   	   double delta = Math.abs(
	   	   								((T3DCapable)obliqueViewerList_.get(0)).
	   	   								getViewClip(null)[0]);
	   	  JnVector3d normal =
							new JnVector3d(controller_.getUp(null));
	      CPoint p = cursor_.getPoint(null);
	      p.scaleAdd(delta, normal);
	      geomVc_.getTransform((byte)2, (byte)1).transform(p);
	      thickness = centery_-p.y;
      }

      // With a slab, the centre line turns yellow so it stands apart from the rxColor_ slab lines.
      gc.setColor((Math.round(thickness) > 0) ? AXIS_COLOR : rxColor_);
		g2.setStroke(POSITIVE_STROKE);
		Point p0 = new Point();
		Point p1 = new Point();
      lineAcrossPort(x, y, getWidth(), getHeight(), angle_, p0, p1);
      gc.drawLine(p0.x, p0.y, p1.x, p1.y);

     if(Math.round(thickness) > 0) // if not equal to 0.
      {
      	g2.setStroke(THICKNESS_STROKE);
      	g2.setColor(rxColor_);
      	// Offset along the line's normal (-sin, cos); at angle 0 with thickness 10 the slab lines
      	// run 10 pixels below and above the centre.
      	double dx = -Math.sin(angle_)*thickness;
      		    	double dy = Math.cos(angle_)*thickness;
      	lineAcrossPort((int)(x+dx), (int)(y+dy), getWidth(), getHeight(), angle_, p0, p1);
      	gc.drawLine(p0.x, p0.y, p1.x, p1.y);
      	lineAcrossPort((int)(x-dx), (int)(y-dy), getWidth(), getHeight(), angle_, p0, p1);
      	gc.drawLine(p0.x, p0.y, p1.x, p1.y);
      }

      if(!interactive_)
      {
      	// Centre handle: translate to the centre, outline in black, fill in white, then undo each
      	// transform so later drawing starts from the original origin.
      	g2.translate(x,y);
      	g2.setColor(Color.BLACK);
      	g2.setStroke(CENTER_OUTLINE_STROKE);
      	g2.draw(CENTER_HANDLE_SHAPE);
      	g2.rotate(angle_);
      	g2.setColor(Color.WHITE);
      	g2.fill(CENTER_HANDLE_SHAPE);
      	g2.rotate(-angle_);
      	g2.translate(-x,-y); //set back to original offset

      	double r = Math.min(getWidth(), getHeight()) * ROTATION_HANDLE_POSITION / 2.0;
      	double dxr = (ROTATION_HANDLE_POSITION * r) * Math.cos(angle_);
      	double dyr = (ROTATION_HANDLE_POSITION * r) * Math.sin(angle_);
      	g2.translate(x+dxr, y+dyr);
      	g2.setColor(Color.BLACK);
      	g2.setStroke(CENTER_OUTLINE_STROKE);
      	g2.draw(ROTATION_HANDLE_SHAPE);
      	g2.setColor(Color.GREEN);
      	g2.fill(ROTATION_HANDLE_SHAPE);

      	// Moves from the first rotation handle to its mirror through the centre, a shift of minus
      	// twice the offset.
      	g2.translate(-2*dxr, -2*dyr);
      	g2.setColor(Color.BLACK);
      	g2.setStroke(CENTER_OUTLINE_STROKE);
      	g2.draw(ROTATION_HANDLE_SHAPE);
      	g2.setColor(Color.GREEN);
      	g2.fill(ROTATION_HANDLE_SHAPE);
      	// The net translation at this point is (x - dxr, y - dyr), and this step cancels it.
      	g2.translate(dxr-x, dyr-y); //set back to original offset
      }
      else
      {
      	//draw direction line
   		g2.setColor(AXIS_COLOR);
   		g2.setStroke(DIRECTION_STROKE);
   		// While dragging, a dashed line at a right angle to the plane line passes through the
   		// centre.
   		lineAcrossPort(x, y, getWidth(), getHeight(), angle_+Math.PI/2, p0, p1);
   		g2.drawLine(p0.x, p0.y, p1.x, p1.y);
    		g2.translate(x,y);
    		g2.rotate(angle_+Math.PI/2);
    		double r = Math.min(getWidth(), getHeight()) * ROTATION_HANDLE_POSITION / 2.0;
    		g2.translate(r+1, 0);
    		g2.rotate(-Math.PI/2);
    		g2.setColor(Color.BLACK);
    		g2.setColor(Color.WHITE);
    		g2.rotate(Math.PI/2);
    		g2.translate(-r*2+18, 0);
    		g2.rotate(-Math.PI/2);
    		g2.setColor(Color.BLACK);
    		g2.setColor(Color.WHITE);
      }
   }

   /**
    * Swing uses contains to route mouse events, so when idle the overlay claims only points near
    * its handles or slab lines; during a drag it claims every point so the drag is not lost.
    */
   public boolean	contains(int x, int y)
   {
   	if(interactive_)
   	{
   		return true;
   	}
   	int cx = centerx_;
   	int cy = centery_;
   	return containsCenterHandle(x, y, cx, cy)  ||
   			containsRotationHandle(x, y, cx, cy) ||
   				containsThicknessLine(x, y, cx, cy);
   }

   /**
    * Squared distance against the squared radius, so a point exactly 8 pixels away is outside.
    */
   private boolean containsCenterHandle(int x, int y, int cx, int cy)
   {
   	int dx = x - cx;
   	int dy = y - cy;
   	int dsquared = Math.abs(dx*dx +dy*dy);
   	return dsquared < (HANDLE_SENSITIVITY * HANDLE_SENSITIVITY);
   }

   /**
    * Uses the same handle placement as paintComponent and accepts a point within
    * HANDLE_SENSITIVITY of either handle.
    */
   private boolean containsRotationHandle(int x, int y, int cx, int cy)
   {
   	double r = Math.min(getWidth(), getHeight()) * ROTATION_HANDLE_POSITION / 2.0;
  		double dxr = (ROTATION_HANDLE_POSITION * r) * Math.cos(angle_);
  		double dyr = (ROTATION_HANDLE_POSITION * r) * Math.sin(angle_);

  		Point2D.Double p1 = new Point2D.Double(
   		cx + dxr, cy + dyr);
  		Point2D.Double p2 = new Point2D.Double(
   		cx - dxr, cy - dyr);
  		double d1 = p1.distance(x,y);
  		double d2 = p2.distance(x, y);
   	return (d1 < HANDLE_SENSITIVITY) || (d2 < HANDLE_SENSITIVITY);
   }

   /**
    * Projects the pointer offset onto the line's normal and compares that distance with the slab
    * half-thickness, computed as in paintComponent; at angle 0 with thickness 10, a pointer 12
    * pixels below the centre is 2 pixels off and counts as a hit.
    */
   private boolean containsThicknessLine(int x, int y, int cx, int cy)
   {
   	if(controller_ == null)
   	{
   		return false;
   	}

   	//get z cursor in g2's coordinates
		CPoint p = cursor_.getPoint(null);
      // With no viewers the clip offset is taken as zero.
      double delta = obliqueViewerList_.isEmpty() ? 0.0 : Math.abs(((T3DCapable)obliqueViewerList_.get(0)).getViewClip(null)[0]);
		JnVector3d normal = new JnVector3d(controller_.getUp(null));
      p.scaleAdd(delta, normal);
      geomVc_.getTransform((byte)2, (byte)1).transform(p);
 		double thickness = centery_-p.y;

   	double dx = -Math.sin(angle_)*(x-cx);
   	double dy =  Math.cos(angle_)*(y-cy);

   	return ( Math.abs(Math.abs(dx+dy) - thickness) < LINE_SENSITIVITY);
   }

	/**
	 * Starts with the plane line horizontal.
	 */
	public DefaultObliqueController(T3DCapable controller, XpVisualComponent geomVc, Cursor3DModel cursor)
	{
		this(controller, 0.0, geomVc, cursor);
	}

	/**
	 * Registers for mouse input, subscribes to the controller's camera changes and to cursor
	 * changes, and places the centre from the cursor; the controller is dereferenced here and
	 * cannot be null.
	 */
	public DefaultObliqueController( T3DCapable controller, double angle, XpVisualComponent geomVc,
	                                	Cursor3DModel cursor)
	{
		 geomVc_ = geomVc;
      controller_ = controller;
      angle_ = angle;
      setCursor(  CustomCursor.ROTATION_2D_CURSOR );
      this.addMouseListener(this);
      this.addMouseMotionListener(this);

      cursor_ = cursor;
      controller_.addPropertyChangeListener(getControllerChangeListener());
      if(cursor_ != null)
      {
      	cursor_.addChangeListener(new CursorChangeListener());
      	computeCenter();
      }
	}
	/**
	 * Created once and cached, so every call returns the same listener instance; subclasses may
	 * override it to supply another.
	 */
	protected PropertyChangeListener getControllerChangeListener()
	{
		if (controllerChangeListener_ == null)
		{
			controllerChangeListener_ = new DefaultObliqueController.ControllerChangeListener();
		}
		return controllerChangeListener_;
	}

   /**
    * Prints a labelled array to standard error in the form name=[a,b,c,].
    */
   static void pvec(String name, double[] d)
   {
   	System.err.print(name+"=[");
   	for (int i=0; i<d.length; i++)
   	{
   		System.err.print(d[i]+",");
   	}
   	System.err.println("]");
   }

   /**
    * Turns a plane basis into camera values: up is column 1 and the eye is the cursor plus column
    * 2, each with its z component negated, as getLPSxform also negates z.
    */
   private static void rotationToCamera(JnMatrix3d rotation, double[] xyz, double[] cursor, double[] up)
   {
   	up[0]=rotation.m01;
		up[1]=rotation.m11;
		up[2]=-rotation.m21;
		xyz[0]=cursor[0]+rotation.m02;
		xyz[1]=cursor[1]+rotation.m12;
		xyz[2]=cursor[2]-rotation.m22;
   }

   /**
    * Maps the cursor point through geomVc_'s (2,1) transform and truncates it to whole pixels;
    * with no cursor the centre is the middle of the component, for example (256,256) on a 512 by
    * 512 overlay.
    */
   private void computeCenter()
   {
   	if(cursor_ != null)
   	{
	   	CPoint p = cursor_.getPoint(null);
	   	geomVc_.getTransform((byte)2, (byte)1).transform(p);
	   	centerx_ = (int) p.x;
	   	centery_ = (int) p.y;
   	}
   	else
   	{
   		centerx_ = getWidth()/2;
   		centery_ = getHeight()/2;
   	}
   }
	//
	//  --------------
	//    PUBLIC METHODS
	//  --------------
	//

	//===========================================
	//  java.awt.event.MouseListener methods
	//===========================================
   public void mouseClicked(MouseEvent e)
   {

   }

   public void mouseEntered(MouseEvent e)
   {

   }

   public void mouseExited(MouseEvent e)
   {

   }

   /**
    * In thickness mode the side of the press is recorded as -sin*dx + cos*dy, the same signed
    * distance mouseDragged computes.
    */
   public void mousePressed(MouseEvent e)
   {
   	interactive_ = true;
   	int cx = centerx_;
   	int cy = centery_;
   	prev = e.getPoint();
   	if(mouseMode_ == THICKNESS_MODE)
   	{
   		int dx = e.getX() - cx;
   		int dy = e.getY() - cy;
   		sign_ = -Math.sin(angle_)*dx + Math.cos(angle_)*dy;
   	}
   	for (Object viewer : obliqueViewerList_)
   	{
   	}

   }

   /**
    * Clearing interactive_ before repaint brings the handles back and lets the centre be
    * recomputed from the cursor.
    */
   public void mouseReleased(MouseEvent e)
   {
   	interactive_ = false;
   	for (Object viewer : obliqueViewerList_)
   	{
   	}
   	repaint();
   }

	//==================================
   //  MotionListener methods
	//==================================
   public void mouseDragged(MouseEvent e)
   {
   	// The branch depends on mouseMode_, which mouseMoved set before the press and which stays
   	// fixed during the drag.
   	Point point = e.getPoint();
   	if(mouseMode_ == ANGLE_MODE)
   	{
	   	int cx = centerx_;
	   	int cy = centery_;
			int tx = point.x- cx;
			// Screen y grows downward, so a pointer straight below the centre gives PI/2.
			angle_= Math.atan2(point.y-cy, tx);
			if( controller_!= null)
			{
				// Combines a rotation of angle_ about z with the controller's frame, snaps the
				// result into obliqueRotation_, and aims every viewer at the cursor, or at the
				// controller's look point when there is no cursor.
				tmpRotation2.rotZ(angle_);
				tmpRotation1 = getLPSxform(controller_);
				tmpRotation2.mul(tmpRotation1);
				findRotationRx(tmpRotation2, obliqueRotation_);
				double[] xyz = new double[3];
				double[] cursor = controller_.getLookPoint(null);
				if(cursor_ != null)
				{
		      	cursor = cursor_.getPoint(null).generateArray();
		      }
		      double[] up = new double[3];
		      rotationToCamera(obliqueRotation_, xyz, cursor, up);
		      for (Object item : obliqueViewerList_)
		      {
		      	T3DCapable viewer = (T3DCapable)item;

		      	viewer.setCamera(xyz, cursor, up);
		      }
			}
			repaint();
   	}
   	else if(mouseMode_ == THICKNESS_MODE && controller_ != null)
   	{

			int cx = centerx_;
			int cy = centery_;
			int dx = e.getX() - cx;
   		int dy = e.getY() - cy;
   		// Signed perpendicular distance of the pointer from the plane line.
   		double dt = -Math.sin(angle_)*dx + Math.cos(angle_)*dy;
   		// A press exactly on the line leaves sign_ at zero, so the first drag picks the side.
   		if(sign_ == 0.0)
   		{
   			sign_ = dt;
   		}
   		// On the starting side the slab follows the pointer; after crossing the line the clip
   		// collapses to {0, 0}.
   		if((dt*sign_) >= 0.0)
   		{
   			CPoint nuCursorPoint = cursor_.getPoint(null);
			   double delta = Math.abs(dt);
			   // Converts pixels to 3D distance: a point delta pixels above the centre is mapped
			   // back through the (1,2) transform, and its distance from the cursor becomes the
			   // clip half-width on both sides.
			   CPoint cursorPnt = new CPoint(centerx_, centery_-delta, 0.0, (byte)1);
			   geomVc_.getTransform((byte)1, (byte)2).transform(cursorPnt);
			   delta = cursorPnt.sub(nuCursorPoint).length();
				for (Object item : obliqueViewerList_)
		      {
		      	((T3DCapable)item).setViewClip(new double[] {-delta, delta});
		      }

   		}
   		else
   		{
				for (Object item : obliqueViewerList_)
		      {
		      	((T3DCapable)item).setViewClip(new double[] {0.0, 0.0});
		      }
   		}
			repaint();
   	}
   	else
   	{
   		// Pan, or a drag before any mode was chosen: the centre follows the pointer and the cursor
   		// moves to the matching 3D point.
   		centerx_ = e.getX();
   		centery_  = e.getY();

   		CPoint cursorPnt = new CPoint(centerx_, centery_, 0, (byte)1);
   		// Depth-capable controllers report the 3D point under the pixel directly; otherwise the
   		// pixel is mapped at depth 0 through geomVc_'s (1,2) transform.
   		if (controller_ instanceof T3DDepthCapable)
   		{
   			double[] coords = ((T3DDepthCapable)controller_).getRASCoords(centerx_,centery_,new double[3]);
   			cursorPnt.setPoint(coords[0],coords[1],coords[2],(byte)2);
   		}
   		else
   		{
   			geomVc_.getTransform((byte)1, (byte)2).transform(cursorPnt);
   		}
			// CursorChangeListener skips repaints while interactive_ is set, so the drag repaints
			// itself.
			cursor_.setPoint(
					new CPoint(cursorPnt.x, cursorPnt.y, cursorPnt.z, (byte)2 ));
			repaint();
   	}
   }

   /**
    * The negated column 1 of src becomes the normal in column 2 of result, flipped to agree in
    * sign with whichever standard normal it matches most closely. Columns 0 and 1 of src fill the
    * in-plane axes, ordered and signed to match that standard x and y. A flip adds PI to angle_, a
    * side effect every caller gets. When result is null, a new matrix is allocated and returned.
    */
   private JnMatrix3d findRotationRx(JnMatrix3d src, JnMatrix3d result)
	{
		if (result == null)
		{
			result = new JnMatrix3d();
		}

		JnVector3d goal = new JnVector3d(-src.m01, -src.m11, -src.m21);

		JnVector3d axialZVec = new JnVector3d();
		axialZVec.set(AXIAL_TRANSFORM.m02, AXIAL_TRANSFORM.m12, AXIAL_TRANSFORM.m22);
		JnVector3d coronalZVec = new JnVector3d();
		coronalZVec.set(CORONAL_TRANSFORM.m02, CORONAL_TRANSFORM.m12, CORONAL_TRANSFORM.m22);
		JnVector3d sagittalZVec = new JnVector3d();
		sagittalZVec.set(SAGITTAL_TRANSFORM.m02, SAGITTAL_TRANSFORM.m12, SAGITTAL_TRANSFORM.m22);

		double axialDot = goal.dot(axialZVec);
		double coronalDot = goal.dot(coronalZVec);
		double sagittalDot = goal.dot(sagittalZVec);

		// pick the standard orientation whose normal is closest to the goal
		JnMatrix3d goalTransform = SAGITTAL_TRANSFORM;
		double dotMax = sagittalDot;

		// Ties keep the earlier choice; with dots of sagittal -0.6, coronal 0.8 and axial 0,
		// coronal wins and, being positive, the normal keeps its sign.
		if ( Math.abs(coronalDot) > Math.abs(sagittalDot) )
		{
			goalTransform = CORONAL_TRANSFORM;
			dotMax = coronalDot;
		}

		if ( Math.abs(axialDot) > Math.abs(dotMax) )
		{
			goalTransform = AXIAL_TRANSFORM;
			dotMax = axialDot;
		}

 		// The normal points against the chosen standard normal, so it is negated and the overlay
 		// line is turned half a turn.
 		if (dotMax < 0.0)
		{
			result.m02 = -goal.x;
			result.m12 = -goal.y;
			result.m22 = -goal.z;
			angle_ += Math.PI;
  		}
		else
		{
			result.m02 =  goal.x;
			result.m12 =  goal.y;
			result.m22 =  goal.z;
		}

		JnVector3d goalXVec = new JnVector3d(goalTransform.m00, goalTransform.m10, goalTransform.m20);
		JnVector3d goalYVec = new JnVector3d(goalTransform.m01, goalTransform.m11, goalTransform.m21);

		JnVector3d srcXVec = new JnVector3d(src.m00, src.m10, src.m20);
		JnVector3d srcZVec = new JnVector3d(src.m02, src.m12, src.m22);

		// Whichever of src's x and z columns lines up better with the standard x becomes the new
		// x, ties going to src x, and the other becomes the new y; each is signed to agree with
		// the standard axes.
		double dx = goalXVec.dot(srcXVec);
		double dz = goalXVec.dot(srcZVec);

  		if (Math.abs(dx) >= Math.abs(dz))
  		{
  			// source x becomes the new x, source z the new y
  			if (dx > 0.0)
  			{
  				result.m00 = srcXVec.x;
  				result.m10 = srcXVec.y;
  				result.m20 = srcXVec.z;
  			}
  			else
  			{
  				result.m00 = -srcXVec.x;
  				result.m10 = -srcXVec.y;
  				result.m20 = -srcXVec.z;
  			}

  			if (srcZVec.dot(goalYVec) > 0.0)
  			{
  				result.m01 = srcZVec.x;
  				result.m11 = srcZVec.y;
  				result.m21 = srcZVec.z;
  			}
  			else
  			{
  				result.m01 = -srcZVec.x;
  				result.m11 = -srcZVec.y;
  				result.m21 = -srcZVec.z;
  			}
  		}
  		else
  		{
  			// source z becomes the new x, source x the new y
  			if (srcZVec.dot(goalXVec) > 0.0)
  			{
  				result.m00 = srcZVec.x;
  				result.m10 = srcZVec.y;
  				result.m20 = srcZVec.z;
  			}
  			else
  			{
  				result.m00 = -srcZVec.x;
  				result.m10 = -srcZVec.y;
  				result.m20 = -srcZVec.z;
  			}

  			if (srcXVec.dot(goalYVec) > 0.0)
  			{
  				result.m01 = srcXVec.x;
  				result.m11 = srcXVec.y;
  				result.m21 = srcXVec.z;
  			}
  			else
  			{
  				result.m01 = -srcXVec.x;
  				result.m11 = -srcXVec.y;
  				result.m21 = -srcXVec.z;
  			}
  		}

  		return result;
	}

 	//=========================================
	//  MotionListener methods
	//=========================================

	public void mouseMoved(MouseEvent e)
   {
   	// The mode and cursor shape stay fixed during a drag.
   	if(interactive_)
   	{
   		return;
   	}
		int cx = centerx_;
   	int cy = centery_;
		int x = e.getX();
   	int y = e.getY();
		// Parts are tested in priority order: rotation handles, then the centre handle, then the
		// slab lines; the cursor shape changes only when the mode changes.
		if(containsRotationHandle(x, y, cx, cy))
		{
			if(mouseMode_ != ANGLE_MODE)
			{
				setCursor(CustomCursor.ROTATION_2D_CURSOR);
				mouseMode_ = ANGLE_MODE;
			}
			return;
		}
		else if(containsCenterHandle(x, y, cx, cy))
		{
			if(mouseMode_ != PAN_MODE)
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				mouseMode_ = PAN_MODE;
			}
			return;
		}
		else if(containsThicknessLine(x, y, cx, cy))
		{
			// Picks the resize cursor whose arrow runs across the line by finding the compass axis
			// most parallel to the line direction (cos, sin); at angle 0, ewDot is 1 and the
			// cursor is N_RESIZE.
			double cos = Math.cos(angle_);
			double sin = Math.sin(angle_);
			double nsDot = Math.abs(cos*N_S_V.getX()+sin*N_S_V.getY());
			double ewDot = Math.abs(cos*E_W_V.getX()+sin*E_W_V.getY());
			double neDot = Math.abs(cos*NE_SW_V.getX()+sin*NE_SW_V.getY());
			double nwDot = Math.abs(cos*NW_SE_V.getX()+sin*NW_SE_V.getY());

			int direction = Cursor.E_RESIZE_CURSOR;
			double directionValue = nsDot;
			if(ewDot > directionValue)
			{				
				directionValue = ewDot;
				direction = Cursor.N_RESIZE_CURSOR;
			}
			if(neDot > directionValue)
			{
				directionValue = neDot;
				direction = Cursor.NW_RESIZE_CURSOR;
			}
			if(nwDot > directionValue) 
			{
				direction = Cursor.NE_RESIZE_CURSOR;
			}
			
			if((mouseMode_ != THICKNESS_MODE) ||
					(thicknessDirectionCursor != direction))
			{
				setCursor(Cursor.getPredefinedCursor(direction));
				mouseMode_ = THICKNESS_MODE;
				thicknessDirectionCursor = direction;
			}
			return;
		}
     	return;
   }

	//
	// -------------
	//   Inherited
	// -------------
   //

   public void addViewer(T3DCapable f3d)
   {
   	// Viewers get camera updates from drags, snapViewer and controller camera events, and the
   	// first viewer's clip also sets the drawn thickness; adding the same viewer twice keeps two
   	// entries.
   	obliqueViewerList_.add(f3d);
   }
   public void remove(T3DCapable f3d)
   {
   	// Removes the first entry equal to the argument.
   	obliqueViewerList_.remove(f3d);
   }
   public void removeAllViewers()
   {
   	obliqueViewerList_.clear();
   }

   public JnMatrix3d getRotation()
   {
   	// Returns the live matrix that later rotations overwrite in place.
   	return obliqueRotation_;
   }
   public double getThickness()
   {
   	return 0.0;
   }
   public boolean isObliqueInteractive()
   {
   	return interactive_;
   }
   /**
    * Resets the line to angle 0, snaps the controller's own frame into obliqueRotation_ and pushes
    * the resulting camera to every viewer.
    */
   public void snapViewer()
   {
   	angle_ = 0.0;
		if( controller_!= null)
		{
			tmpRotation1 = getLPSxform(controller_);
			findRotationRx(tmpRotation1, obliqueRotation_);
			double[] xyz = new double[3];
			double[] cursor = controller_.getLookPoint(null);
			if(cursor_ != null)
			{
	      	cursor = cursor_.getPoint(null).generateArray();
	      }
	      double[] up = new double[3];
	      rotationToCamera(obliqueRotation_, xyz, cursor, up);
	   	for (Object item : obliqueViewerList_)
	   	{
	   		T3DCapable viewer = (T3DCapable)item;
	   		viewer.setCamera(xyz, cursor, up);
	   	}

		}
		repaint();
   }
   /**
    * Returns a new array of the viewers, or null rather than an empty array when the list is
    * empty.
    */
   public T3DCapable[] getObliqueViewers()
   {
   	if(obliqueViewerList_.size()>0)
   	{
	   	T3DCapable[] viewerArr = new T3DCapable[obliqueViewerList_.size()];
	   	Object[] viewerArrPrime = obliqueViewerList_.toArray();
	   	for(int i=0; i<viewerArr.length; i++)
	   	{
	   		viewerArr[i] = (T3DCapable)viewerArrPrime[i];
	   	}
	   	return viewerArr;
   	}
   	return null;
   }
   public void setRxColor(Color c)
   {
   	rxColor_ = c;
   	this.repaint();
   }
   public Color getRxColor()
   {
   	return rxColor_;
   }
   /**
    * Finds where a line through (x, y) at the given angle crosses the edges of a dx by dy port,
    * testing left, right, top and bottom in that order and filling p0, then p1. For a 100 by 100
    * port, centre (50,50) and tangent 0.5, the left edge gives p0 = (0,25) and the right edge
    * gives p1 = (99,75).
    */
   private static void lineAcrossPort( int x, int y, int dx, int dy, double angle,
   											Point p0, Point p1)
   {
   	// A cosine or sine of exactly zero takes a shortcut, so the tangent divisions below never
   	// divide by zero.
   	if(Math.cos(angle) == 0.0) //vertical line through x
   	{
   		p0.x = x;
   		p0.y = 0;
   		p1.x = x;
   		p1.y = dy-1;
   		return;
   	}
   	else if(Math.sin(angle) == 0.0) //horizontal line through y
   	{
   		p0.x = 0;
   		p0.y = y;
   		p1.x = dx-1;
   		p1.y = y;
   		return;
   	}
   	int found = 0;
   	int xi;
   	int yi;
   	// prev is the output point to fill next and moves from p0 to p1 after the first hit.
   	Point prev = p0;
   	//Assumes 0,0 is upper left like java2D
   	yi = (int) (y - x*Math.tan(angle));
   	//on left
   	if( yi>=0 && yi<dy)
   	{
   		prev.x = 0;
   		prev.y = yi;
   		prev = p1;
   		found++;
   	}

   	yi = (int) (y + (dx-x)*Math.tan(angle));
   	//on right
   	if( yi>=0 && yi<dy)
   	{
   		prev.x = dx -1;
   		prev.y = yi;
   		found++;
   		if(found  == 2)
   		{
   			return;
   		}
   		prev = p1;
   	}

   	xi = (int)(x - y/Math.tan(angle));
   	// on top
   	if( xi>=0 && xi<dx)
   	{
   		prev.x = xi;
   		prev.y = 0;
   		found++;
   		if(found  == 2)
   		{
   			return;
   		}
   		prev = p1;
   	}
   	// Bottom edge is the last candidate, so no count check follows it.
   	xi = (int)(x + (dy-y)/Math.tan(angle));
   	// on bottom
   	if( xi>=0 && xi<dx)
   	{
   		prev.x = xi;
   		prev.y = dy -1;
   	}
   	return;
   }
	/**
	 * Clearing the list means viewers must be added again after the controller changes.
	 */
	public void setController(T3DCapable controller)
	{
		removeAllViewers();
		controller_ = controller;
	}
	/**
	 * Only the pixel mapping reference changes; the centre is remapped on the next idle paint.
	 */
	public void setReferenceVc(XpVisualComponent geomVc)
	{
		geomVc_ = geomVc;
	}
	/**
	 * Demo: one large viewport and two small ones share a volume model, each with an orientation
	 * cube. The overlay sits on the first small viewport, which serves as both controller and
	 * reference, and drives the other two; the first argument, when given, names the image source.
	 */
	public static void main(String[] args)
	{
		JFrame f = new JFrame();
		DMSession session = new DMSession("file",
				(args != null && args.length != 0) ? args[0] : "/thesource/images/ThinClient/direct3d", null);
		DMVolume volume = DMVolume.buildVolume("DMObjectVolume", new Object[] {session.getRelated("series")[0] });
		T3DViewport f0 = new T3DViewport();
		f0.setVolume(volume);

		JPanel p = new JPanel(new BorderLayout());
		f.setContentPane(p);
		Dimension d = new Dimension(512, 512);
		f0.setPreferredSize(d);
		p.add(f0);
  	JPanel side = new JPanel(new BorderLayout());
  	T3DViewport t3dViewport1 = new T3DViewport();

  	t3dViewport1.setVolumeModel(f0.getVolumeModel());
  	d = new Dimension(256,256);
  	t3dViewport1.setPreferredSize(d);
  	T3DViewport t3dViewport2 = new T3DViewport();
  	t3dViewport2.setVolumeModel(f0.getVolumeModel());
  	t3dViewport2.setPreferredSize(new Dimension(256,256));
  	side.add(t3dViewport1, BorderLayout.NORTH);
  	side.add(t3dViewport2, BorderLayout.SOUTH);
  	p.add(side, BorderLayout.BEFORE_LINE_BEGINS);

  	OrientationCubeVc ocvc = new OrientationCubeVc(f0.getT3DComponent());
  	f0.getT3DComponent().add(ocvc);

   OrientationCubeVc ocvc1 = new OrientationCubeVc(t3dViewport1.getT3DComponent());
   ocvc1.setTrackballEnabled(true);
   t3dViewport1.getT3DComponent().add(ocvc1);

   OrientationCubeVc ocvc2 = new OrientationCubeVc(t3dViewport2.getT3DComponent());
   t3dViewport2.getT3DComponent().add(ocvc2);

  	DefaultObliqueController oc =
  			new DefaultObliqueController( t3dViewport1.getT3DComponent(), t3dViewport1.getT3DComponent(),
  							new DefaultCursor3DModel(t3dViewport1.getT3DComponent()));
  	oc.addViewer(f0.getT3DComponent());
  	oc.addViewer(t3dViewport2.getT3DComponent());
  	t3dViewport1.getT3DComponent().add(oc);
  	// Aligns both driven viewers with the controller's frame once they are registered.
  	oc.snapViewer();
  	f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  	f.pack();
  	f.setVisible(true);
	}
   /**
    * Keeps viewers in step with the controller's camera, rebuilding the plane as a rotation drag
    * does while keeping the current angle_.
    */
   private class ControllerChangeListener implements PropertyChangeListener
   {
   	public void propertyChange(PropertyChangeEvent evt)
   	{
   		if (!"camera".equals(evt.getPropertyName() ) )
   		{
   			return;
   		}

   		// With no viewers there is nothing to update.
   		if(obliqueViewerList_.isEmpty() ||  controller_== null )
   		{
				return;
   		}
			tmpRotation2.rotZ(angle_);
			tmpRotation1 = getLPSxform(controller_);
			tmpRotation2.mul(tmpRotation1);
			findRotationRx(tmpRotation2, obliqueRotation_);
			double[] xyz = new double[3];
		   double[] cursor = cursor_.getPoint(null).generateArray();
		   double[] up = new double[3];
		   rotationToCamera(obliqueRotation_, xyz, cursor, up);
		   // me1 is the computed direction from eye to look, compared against each viewer's own
		   // direction.
		   double[]me1 = new double[] {cursor[0]-xyz[0],
			                             cursor[1]-xyz[1], cursor[2]-xyz[2]};
	   	for (Object item : obliqueViewerList_)
	   	{
	   		T3DCapable viewer = (T3DCapable)item;
	   		double[] eye1_test = viewer.getEyePoint(new double[3]);
				double[] cursor1_test = viewer.getLookPoint(new double[3]);
				double[] up1_test = viewer.getUp(new double[3]);
				double[] me1_test = new double[] {cursor1_test[0]-eye1_test[0],
		 														cursor1_test[1]-eye1_test[1],
		 														cursor1_test[2]-eye1_test[2]};
				// only update viewers whose camera differs from the computed one
				if(!isIdentical(up1_test, up) || !isIdentical(me1_test, me1))
					{
				      viewer.setCamera(xyz, cursor, up);
					}
	   	}
 		}
 		/**
 		 * Compares directions only: both vectors are normalized, so they match when the squared
 		 * distance between them is below 0.001, about 1.8 degrees apart or less.
 		 */
 		private boolean isIdentical(double[] v1, double[] v2)
 		{
 			JnVector3d me1_test = new JnVector3d(v1);
 			JnVector3d me2_test = new JnVector3d(v2);
 			me1_test.normalize();
 			me2_test.normalize();
 			return (me1_test.sub(me2_test).lengthSquared() < 1.0e-3);
 		}
   }
	/**
	 * Repaints on cursor changes only when idle; during a drag the drag code repaints itself.
	 */
	private class CursorChangeListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent evt)
   	{
   		if(!interactive_)
   		{
   			repaint();
   		}
   	}
	}

}
