/*
 * Paints an opaque matte over everything in a view except the inside of a rectangular-frame shape
 * (rectangle, ellipse or rounded rectangle), and lets the user move and resize that shape with two
 * handles. The shape rs lives in image coordinates. paintShape converts its outline into display
 * coordinates in gp, subtracts it from the clip and fills the rest; containsROI then tests hits
 * against that same display outline, so hit-testing reflects the last paint. anchorPressed seeds
 * dragPos from the pressed handle, and each anchorDragged adds the mouse delta and routes to drag
 * (handle 0) or resize (handle 1), which both go through setFrame to keep rs and the handles in
 * step and then fire ROI_MODEL. Serialization writes the shape as a type tag plus its doubles, and
 * on read rebuilds the transient path, points and handles.
 */
package com.ge.med.terra.jami.roi;

import com.ge.med.idc.Selectable;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.ClipRoiActor;
import com.ge.med.terra.jami.GSPSGraphic;
import com.ge.med.terra.jami.XpAppContext;
import com.ge.med.terra.jami.XpHandle;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.Replicable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.JComponent;

/*---------------------------------------------------------------------
 Class: XpImageMatte
 Description: Fills the image area outside a rectangular shape with
              the matte color.
*---------------------------------------------------------------------*/
public class XpImageMatte 
	extends XpRoiHandleContainer 
	implements ClipRoiActor,
	Selectable, Replicable, Serializable {

	// shape class for this ROI
	private transient RectangularShape rs	= null;
	// Outline of shape for hit-detection 
	private transient GeneralPath gp		= null;
	// Image associated with this ROI model
	private transient XpImage theImage = null; 
	// device-space and image-space working points
	private CPoint display_pt1 = new CPoint((byte) 1);
	private CPoint display_pt2 = new CPoint((byte) 1);
	/**
	 * Reused in paintShape as the image-space input for each path coordinate before it is
	 * transformed.
	 */
	private CPoint img_pt = new CPoint((byte) 0);
	// selection state.
	private boolean selected = true;
	// Point that was hit, and hence start dragging.
	private transient Point2D cp = new Point2D.Double();
	// border display
	private boolean displayborder = false;

    /**
     * Package-visible switch that turns on System.out traces in setSelected, setFrame,
     * anchorDragged and roiClicked.
     */
    boolean debug = false;
	// matte fill color
	private Color matteColor = Color.black;

	// start, current points in drag operation
	private transient Point2D startPos, dragPos;

	// minimum size for a rectangle
	private static int MIN_SIZE = 4; // display dependent
	/**
	 * Static, so one setHandleLimits call changes the margin for every matte. A dragged handle
	 * must sit strictly more than this many units inside each slice edge: with a 512-wide slice
	 * and the default 4, x must lie between 4 and 507, exclusive.
	 */
	private static int HANDLE_LIMITS = 4;
	
	// component insets and clip bounds
	private Insets is = new Insets(0,0,0,0);
	/**
	 * Scratch insets and clip rectangle that are refilled on every paint, so paintShape allocates
	 * neither.
	 */
	private Rectangle clipRectangle = new Rectangle();
	
	// more local variables ...
	private CPoint display_pta = new CPoint((byte) 1);
	/**
	 * Display-space results for up to three control points per path segment; cubic segments need
	 * all three.
	 */
	private CPoint display_ptb = new CPoint((byte) 1);
	private CPoint display_ptc = new CPoint((byte) 1);
	/**
	 * Receives the coordinates of each PathIterator segment; six floats is the most any segment
	 * type returns (SEG_CUBICTO).
	 */
	private float[] segment = new float[6];

 	/*-----------------------------------------------------------------
 	  Method: XpImageMatte (constructor)
 	  Arguments:
 	  	rs - shape for this ROI.
 	  Description: Creates shape using specified rectangular shape.
	-----------------------------------------------------------------*/
	public XpImageMatte(RectangularShape rs) {
		// The shape is kept by reference, so later setFrame calls modify the caller's shape
		// object.
		this.rs = rs;
		// gp starts empty and only gets an outline on the first paintShape, so until then
		// containsROI reports every point as outside.
		gp = new GeneralPath();
		startPos = (Point2D) new Point2D.Double();
		dragPos = (Point2D) new Point2D.Double();
		// Must follow the assignment of rs, because createHandles reads its frame to place the two
		// handles.
		createHandles();
	}// end constructor

	/*-----------------------------------------------------------------
	  Method: clone
	------------------------------------------------------------------*/
	public Object clone() {
        // The shape is cloned so the copy and the original can be dragged independently.
        RectangularShape rectShape = (RectangularShape) rs.clone();
		XpImageMatte clone =  new XpImageMatte(rectShape);
		// copyObject does not copy theImage, so the clone ignores drag and resize until setImage
		// is called on it.
		copyObject((Object) clone);
		return (Object) clone;	  
		  
	}

	/*-----------------------------------------------------------------
	  Method: copyObject
	------------------------------------------------------------------*/
	protected void copyObject(Object roi) {
		XpImageMatte roiModel = (XpImageMatte) roi;
		roiModel.selected = this.selected;
        roiModel.matteColor = this.matteColor;
		roiModel.display_pt1 = (CPoint) this.display_pt1.clone();
		roiModel.display_pt2 = (CPoint) this.display_pt2.clone();
		roiModel.img_pt = (CPoint) this.img_pt.clone();
		roiModel.displayborder = this.displayborder;
		roiModel.cp = (Point2D) this.cp.clone();
	}

	/*-----------------------------------------------------------------
	  Method: anchorDragged
	  Arguments:
	  Description: handles translation and resizing.
	-----------------------------------------------------------------*/
	//
	public void anchorDragged (MouseEvent e, CPoint pt, Object anchor) {
		if(debug) System.out.println("drag x: " + pt.x + " drag y: " + pt.y);
		cp = e.getPoint();
		// Index 0 is the filled top-left handle and index 1 the hollow bottom-right one, as
		// created in createHandles; any other index is ignored.
		int index = ((XpHandle) anchor).getAnchorPointIndex();
	  	//
	  	// DRAG OPERATION - for moving the rectangle...
	  	// 
	  	if (index == 0) {
			drag(pt);
	  	}

	  	//
	  	// RESIZE - for resizing the rectangle...
	  	// 
		
		if (index == 1) {
			resize(pt);
	  	}
	}// end anchorDragged method
	
  	//-----------------------------------------------------------------
	// Resize Method: resize
	//-----------------------------------------------------------------
	public void resize(CPoint pt) {
		// Without an image there are no slice bounds, so resize does nothing.
		if(theImage!=null) {
			int maxval = theImage.getSlice().width;
			int maxhgt = theImage.getSlice().height;
			
			double rsX = rs.getX();
			double rsY = rs.getY();
					
			// pt is a delta. Accumulating it into dragPos (seeded by anchorPressed) tracks the
			// pointer's intended position even when earlier steps were rejected.
			dragPos.setLocation(dragPos.getX()+pt.x,dragPos.getY()+pt.y);
			double x = (double) dragPos.getX();
			double y = (double) dragPos.getY();
					  		  
		  	// The new corner must lie strictly inside the slice by more than HANDLE_LIMITS on
		  	// every side; otherwise the step is dropped, but dragPos keeps the delta.
		  	if ( (x>HANDLE_LIMITS) && (x<maxval-1-HANDLE_LIMITS) && 
			     (y>HANDLE_LIMITS) && (y<maxhgt-1-HANDLE_LIMITS) ) {
				
				// The top-left corner stays fixed and the size is the distance to the dragged
				// corner. For example, with the frame at (100,100), dragPos moving from (150,150)
				// by (5,-3) to (155,147) gives width 55 and height 47.
				double width = (double) dragPos.getX() - rsX;
				double height = (double) dragPos.getY() - rsY;
				
				// Sizes below MIN_SIZE are rejected, including negative ones from dragging past
				// the top-left corner, so the frame never inverts.
				if(width >= MIN_SIZE && height >= MIN_SIZE) {
					setFrame(rsX, rsY, width, height);
					this.firePropertyChange("ROI_MODEL", (Object) this);
				}
			}
		}
	}
	
	/**
	 * Static setter, so it takes effect for every instance on its next drag or resize step.
	 */
	public static void setHandleLimits(int handlelimt) {
		HANDLE_LIMITS = handlelimt;
	}
	
	public static int getHandleLimits() {
		return HANDLE_LIMITS;
	}
	
	/**
	 * Also static and shared; resize reads it on every step.
	 */
	public static void setMinimumSize(int minsize) {
		MIN_SIZE = minsize;
	}
	
	public static int getMinimumSize() {
		return MIN_SIZE;
	}

	//-----------------------------------------------------------------
	// drag Method: drag
	//-----------------------------------------------------------------
	public void drag(CPoint pt) {
		if(theImage!=null) {
			int maxval = theImage.getSlice().width;
			int maxhgt = theImage.getSlice().height;
			
			// The size is kept and only the origin moves, so handle 0 carries the whole frame.
			double width = (double) rs.getWidth();
			double height = (double) rs.getHeight();
			   
			dragPos.setLocation(dragPos.getX()+pt.x,dragPos.getY()+pt.y);
			double x = (double) dragPos.getX();
			double y = (double) dragPos.getY();
					  		  
		  	// Same margin test as resize, applied to the new top-left position.
		  	if ( (x>HANDLE_LIMITS) && (x<maxval-1-HANDLE_LIMITS) && 
			     (y>HANDLE_LIMITS) && (y<maxhgt-1-HANDLE_LIMITS) ) {
				setFrame(x, y, width, height);
				this.firePropertyChange("ROI_MODEL", (Object) this);
			}
		}
	}
	
 	/*-----------------------------------------------------------------
 	  Method: anchorPressed
 	  Description: Records the coordinates of the current mouse press.
	------------------------------------------------------------------*/
	public void anchorPressed(MouseEvent mouseEvt, Object source) {
      	XpHandle handle = (XpHandle) source;
	  	// Seeds the accumulator with the pressed handle's current position. drag and resize add
	  	// each mouse delta to it, so a press must come before the drags it starts.
	  	dragPos.setLocation(handle.getX(), handle.getY());
		// Initialize the start position...
		startPos.setLocation(handle.getX(), handle.getY());
	}// end anchorPressed method
	
 	public void anchorReleased(MouseEvent mouseEvt, Object source) {}

 	/*-----------------------------------------------------------------
 	  Method: setFrame
 	  Arguments: x,y - location 
 	  			 w,h - width/height
 	  Description: Sets the modified rectangular shape.
	------------------------------------------------------------------*/
	private void setFrame(double x, double y, double w, double h) {
		if(debug) System.out.println("XpImageMatte setFrame");
		// Handles 0 and 1 are then moved to the new top-left and bottom-right corners so they stay
		// on the frame; createHandles must have added both first.
		rs.setFrame(x, y, w, h);
		get(0).setLocation(x, y);
		get(1).setLocation(x + w, y + h);
	}

 	/*-----------------------------------------------------------------
 	  Method: setDisplayBorder
 	------------------------------------------------------------------*/
	public void setDisplayBorder(boolean displaytext) {
		this.displayborder = displaytext;
	}

 	/*-----------------------------------------------------------------
 	  Method: getDisplayBorder
	-----------------------------------------------------------------*/
	public boolean getDisplayBorder() {
		return this.displayborder;
	}

 	/*-----------------------------------------------------------------
 	  Method:  isBorderDisplayed
 	  Decription: Returns the state of the flag indicating whether to 
 	  			  draw the border of the shape.
	-----------------------------------------------------------------*/
	public boolean isBorderDisplayed() { return displayborder; }

    /*-----------------------------------------------------------------
      Method:  setSelected
      Decription: Sets the selected state of the ROI.
      Arguments:
       s - a boolean specifies 'true' if this ROIs selected,
           or 'false' if this ROI is not selected.
    -----------------------------------------------------------------*/
	final public void setSelected(boolean s) {
        if(debug) System.out.println("setSelected: " + s);
		selected = s;
		// The event is fired only when selecting; clearing the selection just updates the flag.
		String method = (selected) ? "COMPONENT_SELECTED" : 
								             "COMPONENT_UNSELECTED";	
        if(selected)
          firePropertyChange(method, (Object) this);
	}// end setSelected method

 	/*-----------------------------------------------------------------
 		 Method:  isSelected
    -----------------------------------------------------------------*/
	public boolean isSelected() { return selected; }

 	/*-----------------------------------------------------------------
 	  Method:  paintShape (interface=ClipRoiActor)
 	  Arguments:
 	  m - instance of the visual component
 	  g2 - Graphics2D context
 	------------------------------------------------------------------*/
	public void paintShape(XpVisualComponent m, Graphics2D g2) {
        // Transform from image space (0) to display space (1), matching the byte tags used on
        // img_pt and the display points.
        CTransform ts = m.getTransform((byte) 0, (byte) 1);
        PathIterator pi = rs.getPathIterator(null);
        // gp is rebuilt from scratch on each paint so it always matches the current frame and view
        // transform; containsROI reuses it.
        gp.reset();
        while (!pi.isDone()) {
           	// Each segment's coordinates are mapped point by point, so curved shapes such as
           	// ellipses keep their curves after the transform.
           	int type = pi.currentSegment(segment);
          	switch(type) {
            	case PathIterator.SEG_MOVETO:
              		img_pt.set(segment[0], segment[1], 0.0);
		          	ts.transform(img_pt, display_pta);
              		gp.moveTo((float) display_pta.x, (float) display_pta.y);
              		break;
            	case PathIterator.SEG_LINETO:
              		img_pt.set(segment[0], segment[1], 0.0);
                	ts.transform(img_pt, display_pta);
                	gp.lineTo((float) display_pta.x, (float) display_pta.y);
                	break;
             	case PathIterator.SEG_QUADTO:
              		img_pt.set(segment[0], segment[1], 0.0);
              		ts.transform(img_pt, display_pta);
              		// Quad segments give a control point, then an end point.
              		img_pt.set(segment[2], segment[3], 0.0);
              		ts.transform(img_pt, display_ptb);
              		gp.quadTo((float) display_pta.x, (float) display_pta.y, 
                    			(float) display_ptb.x, (float) display_ptb.y);
              		break;
             	case PathIterator.SEG_CUBICTO:
              		img_pt.set(segment[0], segment[1], 0.0);
              		ts.transform(img_pt, display_pta);
              		img_pt.set(segment[2], segment[3], 0.0);
              		ts.transform(img_pt, display_ptb);
              		img_pt.set(segment[4], segment[5], 0.0);
              		ts.transform(img_pt, display_ptc);
              		gp.curveTo((float) display_pta.x, (float) display_pta.y, 
                       (float) display_ptb.x, (float) display_ptb.y, 
                       (float) display_ptc.x, (float) display_ptc.y);
              		break;
             	case PathIterator.SEG_CLOSE:
              		gp.closePath();
              		break;
          	}// end switch
          	pi.next();
        }// end while

        Graphics2D g = (Graphics2D) g2;
        g.setColor(matteColor);
        
        // Saved so it can be restored after the matte fill narrows the clip.
        Shape currentClip = g.getClip();
        Area area = new Area(currentClip);
        // Removing the shape leaves only the region outside it, which is the region that gets
        // filled.
        area.subtract(new Area(gp));
        // clip calcs ...
       	((JComponent) m.getParent()).getInsets(is);
		// For example, a 300x200 component with 2-pixel insets on every side gives a clip of
		// (2,2,296,196).
		clipRectangle.setBounds(is.left, is.top, 
				m.getWidth()-is.left-is.right,
				m.getHeight()-is.top-is.bottom);
		// user g here for all operations ...
		g.clip(clipRectangle);
		// Clips intersect, so the final fill region is inside the old clip, inside the inset
		// rectangle and outside the shape.
		g.clip(area);
		// Filling the whole component is enough because the clip limits the paint to the matte
		// region.
		g.fillRect(0,0,m.getWidth(), m.getHeight());
		g.setClip(currentClip);
		// The border color depends on selection; when the border is hidden, the color is set to
		// null and no outline is drawn below.
		if (selected) {
			if (isBorderDisplayed()) 
          				g2.setColor(XpAppContext.getSelectedColor());
			else 
          				g2.setColor(null);
		}// end if
		else {
			if (isBorderDisplayed()) 
          				g2.setColor(XpAppContext.getUnSelectedColor());
			else 
          				g2.setColor(null);
		}
		// The border is the display-space outline built above, drawn over the edge of the matte.
		if (isBorderDisplayed())
			g2.draw(gp);
    }// end paintShape method

 	/*-----------------------------------------------------------------
 	  Method: createHandles
 	  Description: Creates (2) handles for moving and resizing.
	-----------------------------------------------------------------*/
	public void createHandles() {
	  	// Index 0 moves the frame and index 1 resizes it. The order of the adds matters because
	  	// setFrame reads them back with get(0) and get(1).
	  	XpHandle handle1 = new XpHandle(this, 0, 16); 
		add(handle1);
	  	XpHandle handle2 = new XpHandle(this, 1, 16); 
		add(handle2);
		// set fill flag
		handle1.setFilled(true);
		handle2.setFilled(false);
		// location
		handle1.setLocation(rs.getX(),rs.getY());
		// Placed at the bottom-right corner: a frame at (10,20) of size 100x50 puts it at
		// (110,70).
		handle2.setLocation(rs.getX()+rs.getWidth(), rs.getY()+rs.getHeight());
	}// end createHandles method

 	/*-----------------------------------------------------------------
 	  Method: containsROI 
 	  Decription: Returns true if the position passed lies
 					outside this shape.
 	------------------------------------------------------------------*/
	public boolean containsROI(XpVisualComponent m, int x, int y) {
		// Inverted test: a point counts as part of the matte when it lies outside the last painted
		// outline, which is in display coordinates.
		return !gp.contains(x,y);
    }// end method

 	/*-----------------------------------------------------------------
 	  Method: gspsDescription 
 	  Decription: GSPS is not supported for mattes; returns null.
	------------------------------------------------------------------*/
	final public GSPSGraphic gspsDescription() {
		return null;
	}// end gspsDescription

	/*-----------------------------------------------------------------
	  Method: setImage (interface=Roi)
	  Decription: set this Roi's image link.
	------------------------------------------------------------------*/
	public void setImage(XpImage image) {
		// The image's slice size bounds drag and resize; until it is set, both do nothing.
		theImage = image;
	}

	/*-----------------------------------------------------------------
	  Method: getImage (interface=Roi)
	  Decription: get this Roi's image link.
	------------------------------------------------------------------*/
	public XpImage getImage() {
		return theImage;
	}

// Event ...
	/*-----------------------------------------------------------------
	  Method: roiClicked ( Clickable interface )
	------------------------------------------------------------------*/
	public void roiClicked(java.awt.event.MouseEvent e) {
         if(debug) System.out.println(" -- XpImageMatte roiClicked -- ");
         // Clicking always selects; nothing here toggles back to unselected.
         this.setSelected(true);
	}

	/*-----------------------------------------------------------------
	  Method: addRoiEventListener 
	------------------------------------------------------------------*/
	public void addRoiEventListener(XpRoiEventListener listener) { ; }

	/*-----------------------------------------------------------------
	  Method: removeRoiEventListener 
	------------------------------------------------------------------*/
	public void removeRoiEventListener(XpRoiEventListener listener) { ; }

	/*-----------------------------------------------------------------
	  Method: getMatteColor 
	------------------------------------------------------------------*/
	public Color getMatteColor() { return this.matteColor; }

	/*-----------------------------------------------------------------
	  Method: setMatteColor 
	------------------------------------------------------------------*/
	public void setMatteColor(Color c) { this.matteColor = c; }

	// serialization ...
	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			// Writes the non-transient fields first; readObject reads them back in the same order
			// before the shape data.
			out.defaultWriteObject();
			// rs is transient, so its type is written as a tag string followed by x, y, width and
			// height.
			if(rs instanceof Rectangle2D.Double) {
				out.writeObject(new String("Rectangle2D.Double"));
				out.writeDouble(rs.getX());
				out.writeDouble(rs.getY());
				out.writeDouble(rs.getWidth());
				out.writeDouble(rs.getHeight());
			}
			else if (rs instanceof Ellipse2D.Double) {
				out.writeObject(new String("Ellipse2D.Double"));
				out.writeDouble(rs.getX());
				out.writeDouble(rs.getY());
				out.writeDouble(rs.getWidth());
				out.writeDouble(rs.getHeight());
			}
			else if (rs instanceof RoundRectangle2D.Double) {
				// Rounded rectangles add two arc values after the frame, with arc height first.
				out.writeObject(new String("RoundRectangle2D.Double"));
				RoundRectangle2D.Double r = 
						(RoundRectangle2D.Double) rs;
				out.writeDouble(r.getX());
				out.writeDouble(r.getY());
				out.writeDouble(r.getWidth());
				out.writeDouble(r.getHeight());
				out.writeDouble(r.getArcHeight());
				out.writeDouble(r.getArcWidth());
			}
		} catch(IOException ioe) {
			ioe.printStackTrace();
			// The stack trace is printed, but the exception is still rethrown to the caller.
			throw ioe;
		}
	}

	private void readObject(ObjectInputStream in) throws IOException {
		try {
			in.defaultReadObject();	   
			// The tag decides how many doubles follow: four for the rectangle and the ellipse, six
			// for the rounded rectangle.
			String classType = ( String ) in.readObject();
			if((classType.compareTo("Rectangle2D.Double")) == 0){
				Rectangle2D.Double r = null;
				rs = 
					new Rectangle2D.Double(in.readDouble(),
										   in.readDouble(),
										   in.readDouble(),
										   in.readDouble());
			}
			else if(classType.compareTo("Ellipse2D.Double") == 0) {
				Ellipse2D.Double r = null;
				rs = 
					new Ellipse2D.Double(in.readDouble(),
										   in.readDouble(),
										   in.readDouble(),
									   	   in.readDouble());
			}
			else if(classType.compareTo("RoundRectangle2D.Double") == 0) {
				RoundRectangle2D.Double r = null;
				r = 
					new RoundRectangle2D.Double(in.readDouble(),
												in.readDouble(),
												in.readDouble(),
									   	   		in.readDouble(),
									   	   		in.readDouble(),
									   	   		in.readDouble());
				// The arc height is stored before the arc width.
				r.setRoundRect(r.x, r.y, r.width, r.height, r.archeight, r.arcwidth);
				// After setRoundRect swaps them back, the arcs match what writeObject wrote. For
				// example, a written arc height 8 and arc width 12 first become arcwidth 8 and
				// archeight 12, then arcwidth 12 and archeight 8.
				rs = r;
			}
			// be sure and build these as we dont write them out ...
			this.gp = new GeneralPath();
			this.cp = new Point2D.Double();			
			dragPos = (Point2D) new Point2D.Double();
			startPos = (Point2D) new Point2D.Double();
			// Handles are rebuilt from the restored rs, so this must run after the shape has been
			// read.
			createHandles();
		  } catch(ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			// Reading the tag object can throw ClassNotFoundException, which is wrapped so that
			// the method only throws IOException.
			throw new IOException(cnfe.getMessage(), cnfe);
		  } catch(IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		  }
	}
}// end class XpImageMatte
