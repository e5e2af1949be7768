/*
 * Draws a draggable 3D cursor over a rendered view and keeps it in step with a shared cursor
 * model. The cursor's screen center comes from projecting the model's RAS point through the engine
 * camera in compute. A drag turns the mouse position back into an RAS point, through the engine's
 * depth capability when it has one or a plain display-to-RAS projection otherwise, and writes it
 * to the model on every move or only on release. Model changes that this view did not cause reach
 * it through a change listener and, when auto-paging, move the camera so the cursor stays in view.
 * The static activeVc and the driving_ flag record which view is dragging, and this decides
 * out-of-object painting and hit-testing.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.T3DDepthCapable;
import com.ge.med.idc.T3DRenderStyleCapable;
import com.ge.med.idc.T3DRenderedState;
import com.ge.med.idc.XjVolume;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.jnu.geom.GeomUtils;
import com.ge.med.jnu.geom.VolumeUtils;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

public class Cursor3DVc extends XpVisualComponent
	implements MouseInputListener
{
	/**
	 * Shared by all instances and set by mousePressed to the view that most recently started a
	 * drag; no shown code clears it. paintComponent and contains compare it with this, so only
	 * that view paints the out-of-object colour while the other views blank themselves.
	 */
	static Cursor3DVc activeVc = null;
	
	protected Cursor3DModel cursorModel_;

	private static final Color ON_PLANE_COLOR = Color.CYAN;
	private static final Color PROJECTION_COLOR = Color.RED;

	protected boolean enabled_;

	/** Outer cursor stroke */
	private static final Stroke STROKE_OUTER = new BasicStroke(3.0f);
	/** Inner cursor stroke */
	private static final Stroke STROKE_INNER = new BasicStroke(1.5f);

	/**
	 * Pixel margin for recentering: if the projected center falls within 5 pixels of an edge, or
	 * beyond it, updateCursor recenters the camera on the cursor. For a width of 400, a centerx of
	 * 3 or 396 triggers it.
	 */
	private static final int CURSOR_JUMP_TOL = 5;

	private ChangeListener cursorListener_ ;
	protected T3DCapable engine_ ;
	protected CPoint cursorPositionScreen = new CPoint ((byte) 1);
	
	private boolean paintBounds_ ;
	/**
	 * True by default, checks final RAS coord of an x/y screen coordinate 
	 * to see if it is in the volume bounds.
	 */
	boolean checkWorldBounds_ = true;
	/**
	 * Distance from the press point to the cursor center, recorded in mousePressed and subtracted
	 * during drags so the cursor keeps its grab point instead of jumping to the mouse. A press at
	 * (105, 98) with the center at (100, 100) gives an offset of (5, -2).
	 */
	int offsetX_ ;
	int offsetY_ ;
	/**
	 * True from mousePressed to the end of mouseReleased. While it is set, model events do not
	 * move the camera and paintComponent does not re-derive the center from the model.
	 */
	boolean driving_ = false ;
	
	static final Color SHADOW_COLOR = Color.BLACK ;
	
	static final Color OOO_COLOR = new Color (255,128,64) ;


	/**
	 * Constructor.
	 * Adds a component listener, to recompute if component is resized
	 * Creates mouse event listeners.
	 * @param cursorModel
	 * @param engine
	 */
    public Cursor3DVc(Cursor3DModel cursorModel, T3DCapable engine) {
    	super();
    	cursorModel_ = cursorModel ;
    	engine_ = engine;
    	this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The listener is registered through getCursorChangeListener so that setCursorModel later
        // removes this same instance.
        cursorModel_.addChangeListener(getCursorChangeListener());
        this.addComponentListener(new ComponentAdapter() {
        	public void componentResized(ComponentEvent e) {
        		// A resize changes the projection, so the center is projected again before
        		// repainting.
        		compute (getWidth(), getHeight() ) ;
        		repaint();
        	}
        	
        });
        enableMouse();
    }

    /**
     * Created lazily as a single instance so that each add and remove pair up on the same object.
     */
    protected ChangeListener getCursorChangeListener() {
    	if (cursorListener_ == null ) {
    		cursorListener_ = new CursorChangeListener();
    	}
    	return cursorListener_ ;
    }
    /**
     * Runs only when auto-paging is on and an engine exists. Both branches project the cursor with
     * the camera as it stands before any setCamera call here.
     */
    private void updateCursor() {
		if (isAutoPage()) {
			if (engine_ != null) {
				if (engine_ instanceof T3DRenderStyleCapable &&
					"VOLUME".equals (((T3DRenderStyleCapable) engine_).getRenderStyle() ) ) {
					  compute (getWidth(), getHeight() ) ;

					// In volume style the camera moves only when the cursor nears an edge. It is
					// then translated so that the look point becomes the cursor point while the
					// eye-to-look offset is kept. With lp (0,0,0), ep (0,0,-100) and the cursor at
					// (10,5,0), voffset is (0,0,100), the new ep is (10,5,-100) and the new lp is
					// (10,5,0).
					if (centerx_<CURSOR_JUMP_TOL || centerx_>=getWidth()-CURSOR_JUMP_TOL ||
							centery_<CURSOR_JUMP_TOL || centery_>=getHeight()-CURSOR_JUMP_TOL ) {
						
						double[] rasCenter = cursorModel_.getPoint(null).generateArray() ;
						double[] lp = engine_.getLookPoint(null) ;
						double[] ep = engine_.getEyePoint(null) ;
						
						double[] voffset = new double[] {
								lp[0]-ep[0],
								lp[1]-ep[1],
								lp[2]-ep[2],									
						} ;
						
						ep[0] = rasCenter[0]-voffset[0] ;
						ep[1] = rasCenter[1]-voffset[1] ;
						ep[2] = rasCenter[2]-voffset[2] ;
						
						lp = rasCenter ;
						
						engine_.setCamera(ep, lp, engine_.getUp(null) ) ;
					}
				}
				else {
					// ptRAS becomes the vector from the look point to the cursor, and look2eye the
					// unit vector from the eye toward the look point.
					JnVector3d ptRAS = new JnVector3d() ;
					ptRAS.set (cursorModel_.getPoint(null));
					JnVector3d lookPt = new JnVector3d (engine_.getLookPoint(new double[3])) ;
					ptRAS.sub (lookPt) ;
	
					JnVector3d look2eye = new JnVector3d () ;
					look2eye.set (lookPt);
					JnVector3d eyep = new JnVector3d (engine_.getEyePoint(new double[3]));
					look2eye.sub (eyep);
					look2eye.normalize() ;
					
					// Signed distance of the cursor from the look plane along the view direction.
					// Shifting both eye and look by it moves the viewing plane through the cursor
					// and keeps the direction. With eye (0,0,-100), look (0,0,0) and the cursor at
					// (3,4,20), dist is 20, look becomes (0,0,20) and eye becomes (0,0,-80).
					double dist = ptRAS.dot (look2eye);
					// Project cursor along view direction onto the lookpoint/viewing plane.
					lookPt.scaleAdd(dist, look2eye);
					eyep.scaleAdd(dist, look2eye);
					double[] up = engine_.getUp(new double[3]) ;
					
					compute (getWidth(), getHeight() ) ;

					if (centerx_<CURSOR_JUMP_TOL || centerx_>=getWidth()-CURSOR_JUMP_TOL ||
						centery_<CURSOR_JUMP_TOL || centery_>=getHeight()-CURSOR_JUMP_TOL ) {
						
						// Near an edge, the look point becomes the cursor itself and the eye sits
						// one unit back along the unit view direction. For a cursor at (3,4,20)
						// and direction (0,0,1), the eye is (3,4,19).
						lookPt.set (cursorModel_.getPoint(null));
						eyep.set (lookPt);
						JnVector3d scalingVect = new JnVector3d () ;
						scalingVect.set (look2eye);
						eyep.scaleAdd(-1.0D, scalingVect);
					}

					// In this branch the camera is set on every call, shifted plane or recentered,
					// with the up vector unchanged.
					engine_.setCamera(eyep.generateArray(), lookPt.generateArray(), up) ;
				}
			}
		}
    }

    /** 
     * Disable mouse events in the Vc display. 
     */
	public final void disableMouse() {
		// Clearing the flag also makes contains return false, so the component stops claiming
		// pointer positions.
		enabled_ = false ;
		removeMouseListener(this);
		removeMouseMotionListener(this);

	}
	/** 
	 * Enable mouse events in the Vc display. 
	 */
	public final void enableMouse() {
		addMouseListener (this);
		addMouseMotionListener (this);
		enabled_ = true ;
	}

	public void mouseClicked (MouseEvent event) {
	}
	
	/**
	 * Converts a screen position to an RAS cursor point, using the depth
	 * capability of the engine when available.
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @return the new point, or null if no depth information exists at x/y
	 */
	protected CPoint computeNewCursorPosition (
		int x,
		int y,
		int width,
		int height
	) {
		T3DDepthCapable dc = 
			(T3DDepthCapable) engine_.getCapable ("com.ge.med.idc.T3DDepthCapable");

		CPoint next ;
		// With the depth capability, the point is the RAS coordinate the engine reports under x/y,
		// and a null from getRASCoords gives a null result. Without it, the display point at z 0
		// is projected through the current camera and is never null.
		if (dc != null) {
			double[] pt = new double[3] ;
			if (dc.getRASCoords (x, y, pt ) == null) {
				next = null ;
	
			} else {
				next = new CPoint (pt[0], pt[1], pt[2], (byte) 2) ;
			}
		} else {
			double[] temp = GeomUtils.DisplayToRAS( 
				new int[] {x, y, 0 }, 
				engine_.getEyePoint(null), engine_.getLookPoint(null),
				engine_.getUp(null),
				engine_.getViewHeight(),
				width, height,
				new double[3]
			);
			next = new CPoint (temp, (byte) 2) ; 
		}
		
	
		return next ;
	}
	
	public void mouseDragged(MouseEvent event) {
		// Subtracting the grab offset keeps the cursor center at the same spot relative to the
		// mouse as at the press.
		int nexty = event.getY() - offsetY_;
		int nextx = event.getX() - offsetX_;
		
		// A move that would put the center outside the component is ignored entirely.
		if ((nextx < 0) || (nextx >= getWidth()) || (nexty < 0) || (nexty >= getHeight()))
			return;
		
		// When bounds checking is on, the candidate center is projected to RAS and the move is
		// dropped if it lies outside the world bounds box, which is given by a corner and three
		// side vectors.
		if (engine_ != null && isCheckingWorldBounds() ) {
			double[] temp = GeomUtils.DisplayToRAS( 
					new int[] {nextx, nexty, 0 }, 
					engine_.getEyePoint(null), engine_.getLookPoint(null),
					engine_.getUp(null),
					engine_.getViewHeight(),
					getWidth(), getHeight(),
					new double[3]
				) ;

			double[] v1 = new double[3] ;
			double[] v2 = new double[3] ;
			double[] v3 = new double[3] ;
			double[] v4 = new double[3] ;
			engine_.getWorldBounds (v1, v2, v3, v4) ;
			
			if (! VolumeUtils.isInVolume(temp, v1, v2, v3, v4, new int[] {1, 1, 1}) ) {
				return ;
			}
		}
		

		CPoint next = computeNewCursorPosition(nextx, nexty, event.getComponent().getWidth(), event.getComponent().getHeight());
		// In continuous mode each drag position is written to the model, which is still adjusting
		// from mousePressed because setPoint(pt) keeps the flag. A null point only marks the model
		// out of object. In the other mode the model stays untouched until release.
		if (isContinuousUpdateEnabled()) {			
				if (next == null ) {
					System.err.println("Out of Object!!!!!!!!!!!");
					cursorModel_.setOutOfObject(true);
				} else {
					cursorModel_.setOutOfObject(false);
					cursorModel_.setPoint ( new CPoint (next.generateArray(), (byte) 2) ) ;
				}
		}

		// The center follows the mouse even when the model was not written, because paintComponent
		// skips compute while driving_ is set.
		centerx_ = nextx ;
		centery_ = nexty ;
		
		repaint ();
	}
	/**
	 * If true, dragging is restricted to positions inside the world bounds.
	 * @return
	 */
	public boolean isCheckingWorldBounds() {
		return checkWorldBounds_;
	}
	/**
	 * If true, dragging is restricted to positions inside the world bounds.
	 * @param checkWorldBounds_
	 */
	public void setCheckingWorldBounds(boolean checkWorldBounds_) {
		this.checkWorldBounds_ = checkWorldBounds_;
	}	
    public void mousePressed(MouseEvent event) {
        offsetX_ = event.getX() - centerx_ ;
        offsetY_ = event.getY() - centery_ ;
        // driving_ is set before the model is marked adjusting, so the change event that follows
        // is ignored by this view's own listener.
        driving_ = true ;
        cursorModel_.setValueIsAdjusting (true);
        activeVc = Cursor3DVc.this ;
        repaint();
	}
	/**
	 * @param cursorModel The cursorModel_ to set.
	 */
	public void setCursorModel(Cursor3DModel cursorModel) {
		// Moves the single listener from the old model to the new one; a null model is left
		// without a listener.
		if (cursorModel_ != null)
			cursorModel_.removeChangeListener(getCursorChangeListener());
		cursorModel_ = cursorModel ;
		if (cursorModel_ != null)
			cursorModel_.addChangeListener(getCursorChangeListener());
	}
	/**
	 * @return Returns the cursorModel_.
	 */
	public Cursor3DModel getCursorModel() {
		return cursorModel_ ;
	}	
	public void mouseReleased (MouseEvent event) {
		// Without continuous update, the final point is computed from the last center and
		// committed with adjusting false in a single setPoint, which gives one change event. If
		// nothing lies under the point, only the adjusting flag is cleared.
		if (! isContinuousUpdateEnabled() ) {
			CPoint next = computeNewCursorPosition (centerx_, centery_, event.getComponent().getWidth(), event.getComponent().getHeight());
			if (next != null)
				cursorModel_.setPoint(new CPoint(next.x,next.y,next.z, (byte) 2) ,
						false /* not adjusting */) ;
			else
				cursorModel_.setValueIsAdjusting (false);
			repaint() ;

		}
		else {
			// With continuous update the point is already in the model, so only the flag is
			// cleared and the center snaps to the model point's projection.
			cursorModel_.setValueIsAdjusting (false);
			compute (getWidth(), getHeight() ) ;
			repaint() ;

		}

		// Cleared last, so the events fired above still leave this view's camera alone.
		driving_ = false ;
	}

    private Shape cursorShape_ = APERTURE_SHAPE;
    private Color color_ = ON_PLANE_COLOR ;

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        
	        // When not dragging and inside the object, the center is re-derived from the model on
	        // every paint.
	        if (! driving_ && ! cursorModel_.isOutOfObject() )
	        	compute (getWidth(), getHeight()) ;
    	// When not dragging and out of object, every view except the active one fills itself with
    	// blue instead of drawing the cursor.
    	if (! driving_ && cursorModel_.isOutOfObject() && activeVc != this) {
    		if (activeVc != this) {
    			g.setColor(Color.BLUE) ;
    			g.fillRect(0, 0, getWidth(), getHeight()) ;
    		}
    	}
    	else {
            g2.translate(centerx_, centery_);
            float scale = computeScale();
    		g2.scale(scale, scale);
            if (true) {
            	g.setColor(SHADOW_COLOR) ;
    			g2.setStroke (new BasicStroke(3.0f/scale));
				g2.draw (cursorShape_);
            }
        	// The off-plane colour is used when the projected depth squared exceeds 0.1, so a z of
        	// 0.5 gives 0.25, or while driving with continuous update off. Otherwise the cursor
        	// colour is used.
        	if (Math.abs(delta_.z*delta_.z) > .1 || !(isContinuousUpdateEnabled() || !driving_)) {
        		g2.setColor(offPlaneCursorColor_) ; 
        	}
        	else {
        		g2.setColor(getCursorColor()) ;
        	}
			// In volume style the cursor colour always wins over the depth test.
			if (engine_ instanceof T3DRenderStyleCapable && 
				"VOLUME".equals (((T3DRenderStyleCapable) engine_).getRenderStyle() ) ) {
        		g2.setColor(getCursorColor()) ;

			}
			if (cursorModel_.isOutOfObject() && activeVc == this ) {
				g.setColor(OOO_COLOR) ;
			}
			g2.setStroke (new BasicStroke(1.5f/scale));
	        g2.draw(cursorShape_);
	        // Undoes the scale and translation so later painting on the same Graphics is
	        // unaffected.
	        g2.scale(1/scale, 1/scale);
            g2.translate(-centerx_,-centery_);
    	}
    }	
	/**
	 * The smaller of width/512 and height/512, clamped to [0.7, 1.0]. A 400x600 view gives 0.78,
	 * 256x600 gives 0.7 and 1024x1024 gives 1.0.
	 */
	protected float computeScale () {
		return Math.min ( Math.max (
			Math.min (this.getWidth()/512f,  this.getHeight()/512f ), 
			0.7f),
			1.0f
		) ;
	}
    /**
     * Hit-tests against the shape's bounding box in unscaled cursor coordinates, so the component
     * claims only points near the cursor. The aperture's 40x40 box at scale 0.7 covers 14 pixels
     * each way.
     */
    public boolean contains(int x, int y) {
        if (!enabled_) return false;
        float scale = computeScale();
        if (cursorModel_ == null || activeVc != this && cursorModel_.isOutOfObject()) {
        	return false ;
        }
        return cursorShape_.getBounds2D().contains((x - centerx_)/ scale, (y - centery_) / scale);
    }

	/**
	 * Display coordinates from the last compute, with depth in z; getDelta returns this same
	 * object.
	 */
	CPoint delta_ = new CPoint() ;

	public JnVector3d getDelta () {
		return delta_ ;
	}
	  protected int centerx_, centery_ ;
	
	  protected boolean fastPaint_ ;
	  
	  /** The color to use for painting the cursor when it is off the current plane */
	  protected Color offPlaneCursorColor_ = PROJECTION_COLOR;

	  
	/**
	 * The model point is projected to display coordinates and truncated to int pixels for the
	 * center, while the full result goes into delta_.
	 */
	protected void compute(int w, int h) {
		
		// Find the display coords of the active model point
		
		CPoint pt = (CPoint) cursorModel_.getPoint(null);
		
		// The next code allows certain components to have more current information
		// about the rendered eyepoint/lookpoint vs. camera or world bounds.

		T3DCapable t3d = engine_ ;
		double[] ep = t3d.getEyePoint(null) ;
		double[] lp = t3d.getLookPoint(null) ;
		double[] up = t3d.getUp(null) ;

		// If the engine offers a rendered state, the camera that was actually rendered replaces
		// the current camera settings.
		T3DRenderedState trs = (T3DRenderedState) t3d.getCapable(T3DRenderedState.class.getCanonicalName() );
		
		if (trs != null) {
			ep = trs.getRenderedEyePoint(null);
			lp = trs.getRenderedLookPoint(null);
			up = trs.getRenderedUp(null);
		}
		
		// Get x/y screen display
		double[] dpt = GeomUtils.RAStoDisplay(pt.generateArray(), 
				ep, 
				lp, 
				up, 
				engine_.getViewHeight(), w, h,
				new double[3]);
		
		  centerx_ = (int) dpt[0] ;
		  centery_ = (int) dpt[1] ;
		  delta_.set ( dpt ) ;
	}
	
	public void mouseEntered (MouseEvent event) {	}
	public void mouseExited (MouseEvent event) {	}
	
	public void mouseMoved (MouseEvent event) {	}
	  public void setVolume(XjVolume volume) {		}

	/**
	 * False by default, so the model is written only on release.
	 */
	private boolean continuousUpdateEnabled_ ;
					  
	public void setContinuousUpdateEnabled(boolean continuous) {
		continuousUpdateEnabled_ = continuous ;
	}

	/**
	 * False by default, which makes updateCursor do nothing.
	 */
	protected boolean autoPage_ ;
	
	  public void setAutoPage(boolean doit) {
	  	autoPage_ = doit ;
	  }

	  public boolean isAutoPage() {
		  return autoPage_ ;
	  }

	  public boolean isContinuousUpdateEnabled() {
		  return continuousUpdateEnabled_ ;
	  }

	  public void setCursorShape(Shape shape) {
		  cursorShape_ = shape ;
		  repaint() ;
	  }

	  public boolean isDriving() {
		  return driving_ ;
	  }

	  public Shape getCursorShape() {
		  return cursorShape_ ;
	  }

	  public void setCursorColor(Color color) {
		  color_ = color ;
		  repaint() ;
	  }

	  public Color getCursorColor() {
		  return color_ ;
	  }

	  public void setOffPlaneCursorColor(Color color) {
		  offPlaneCursorColor_ = color ;
		  repaint() ;
	  }

	  public Color getOffPlaneCursorColor() {
		  return offPlaneCursorColor_ ;
	  }
	
	/** 
	 *  Four diagonal strokes forming an X around the center.
	 */
    private static final GeneralPath CROSS_SHAPE = new GeneralPath() ;
    public static final Shape X_SHAPE ; 
    static {
	    // Each row is one segment on a diagonal from ±12 to ±3, which leaves a gap of 3 units on
	    // each axis around the center.
	    float[][] lines = {
	        { -12f, -12f,  -3f,  -3f},
	        {  12f,  12f,   3f,   3f},
	        {  12f, -12f,   3f,  -3f},
	        { -12f,  12f,  -3f,   3f}
	    };
	    int i;
	    for (i=0; i<lines.length; i++) {
	        CROSS_SHAPE.moveTo(lines[i][0], lines[i][1]);
	        CROSS_SHAPE.lineTo(lines[i][2], lines[i][3]);
	    }
	    X_SHAPE = CROSS_SHAPE ;
    }
    /** 
     * This makes a cursor which resembles a camera aperture with holes. 
     */
    private static final GeneralPath APERTURE = new GeneralPath();
    public static final Shape APERTURE_SHAPE = APERTURE; 
    static {
        // On each half-axis there are two dashes, from 4 to 8 and from 14 to 19 units out, inside
        // a circle of radius 20. Appending with false keeps the circle as its own subpath.
        APERTURE.moveTo(-4f,0);
        APERTURE.lineTo(-8f,0);
        APERTURE.moveTo(-14f,0);
        APERTURE.lineTo(-19f,0);
        APERTURE.moveTo(4f,0);
        APERTURE.lineTo(8f,0);
        APERTURE.moveTo(14f,0);
        APERTURE.lineTo(19f,0);
        APERTURE.moveTo(0,-4f);
        APERTURE.lineTo(0,-8f);
        APERTURE.moveTo(0,-14f);
        APERTURE.lineTo(0,-19f);
        APERTURE.moveTo(0,4f);
        APERTURE.lineTo(0,8f);
        APERTURE.moveTo(0,14f);
        APERTURE.lineTo(0,19f);
        
        // Add a hole
        APERTURE.append(new Ellipse2D.Float(-20f, -20f, 40f, 40f), false);
    }

    /** How big is the outer circle of the cursor */
    private static final int OUTER_RADIUS = 20 ;
   /**  How fat is the outer circles border stroke */
    private static final int OUTER_STROKE = 6 ;
    /** How fat is the inner circles border stroke */
    private static final int INNER_STROKE = 4 ;
    /** How big is the little circles at the end of the lines of the cursor */
    private static final int INNER_HOLE = 4 ;
    
    /** Cross hairs around a small rounded square. */
    private static final GeneralPath BULLS_EYE  ;
    public static final Shape TARGET_SHAPE ;
	static {
	    BULLS_EYE = new GeneralPath();
	    TARGET_SHAPE = BULLS_EYE ; 
	    
        // Four ticks from ±8 to ±2.5 on the axes, around a 10x10 square with rounded corners.
        BULLS_EYE.moveTo(-8f,0);
        BULLS_EYE.lineTo(-2.5f,0);
        BULLS_EYE.moveTo(2.5f,0);
        BULLS_EYE.lineTo(8f,0);
        BULLS_EYE.moveTo(0,-8f);
        BULLS_EYE.lineTo(0,-2.5f);
        BULLS_EYE.moveTo(0,2.5f);
        BULLS_EYE.lineTo(0,8f);
        
        //Add a hole
        BULLS_EYE.append(new RoundRectangle2D.Float(-5f, -5f, 10f, 10f, 8f, 8f), false);
    }

	private static final int EYE_DIM = 8 ;
	private static final float HOLE_SIZE = 2.5f ;
    private static final int EYE_RADIUS1 = 5 ;
    private static final int DOT_RADIUS = 2 ;
    
    private static final int DOT_DIM = 3 ;
    /** Small rounded dot. */
	public static final Shape DOT_SHAPE = new RoundRectangle2D.Float(
			-(DOT_RADIUS), 
			-(DOT_RADIUS), 
			(DOT_RADIUS<<1), 
			(DOT_RADIUS<<1), 
			DOT_DIM, DOT_DIM) ;

	/** Moves the camera with the cursor unless this view is driving the change. */
	protected class CursorChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			// Events caused by this view's own drag are skipped, so dragging never moves its
			// camera.
			if (! Cursor3DVc.this.driving_) {
				Cursor3DVc.this.updateCursor() ;
			}
		}
	}
		
}
