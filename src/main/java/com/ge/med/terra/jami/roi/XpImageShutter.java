package com.ge.med.terra.jami.roi;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.GSPSGraphic;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpHandle;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpMedicalImage2DVc;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*---------------------------------------------------------------------
 Class: XpImageShutter
 Description: Polygonal shutter that clips the image once burned.
*---------------------------------------------------------------------*/
public class XpImageShutter 
	extends XpRoiHandleContainer implements Cloneable, Serializable {
	// device-space and image-space working points
	private CPoint display_pt = new CPoint((byte) 1);
	private CPoint img_pt = new CPoint((byte) 0);
	// cliping/shutter shape
	private transient GeneralPath polygon = null;
	private transient GeneralPath clipPolygon = null;
	// image associated with this annotation
	private transient XpImage myImage = null; 
	private boolean selected = true;
	private boolean burned = false;
	//
	// local ref ...
	//
	private transient XpMedicalImage2DVc mivc = null;
	//
	// utilities ...
	//
	private transient XpGeomUtils gu = new XpGeomUtils();
	// local pts for caluculations
	private transient Point2D Pi = new Point2D.Double();
	private transient Point2D Pj = new Point2D.Double();
	private transient Point2D Ptmp = new Point2D.Double();
	// output for intersect calculations ...
	private transient Point2D I0 = new Point2D.Double();
	private transient Point2D I1 = new Point2D.Double();
	// segments for intersections ...
	private transient Line2D S1 = new Line2D.Double();
	private transient Line2D S2 = new Line2D.Double();
	// checking must know how many pts. have been created
	private transient Point2D[] pts = null;

 	/*-----------------------------------------------------------------
 	  Method: XpImageShutter (constructor)
 	  Arguments:
	    vc      - XpMedicalImage2DVC for this ROI.
	    points - array of points to use to create polygon
 		  Description: Creates shape using specified points.
	------------------------------------------------------------------*/
	public XpImageShutter(XpMedicalImage2DVc vc, Point2D[] points) {
		// One hollow handle is created per point; a handle's index is its vertex position in
		// polygon order.
		mivc = vc;
		// create handles
		int len = points.length;	
		// cache locally
		pts = new Point2D[len];
	  	for(int i=0; i<len; i++) {
      		XpHandle handle = new XpHandle(this, i, 16);
			// cannot be filled; but is still colored
			handle.setFilled(false);
			add(handle);
			// set point location
			handle.setLocation(points[i]);
			// cache point
			pts[i] = new Point2D.Double(points[i].getX(),points[i].getY());
		}
		// start new polygon(s)
      	polygon = new GeneralPath();
      	clipPolygon = new GeneralPath();
	}// end constructor

	/*-----------------------------------------------------------------
	  Method: clone
	------------------------------------------------------------------*/
	public Object clone() {
		// Built from the current handle positions on the same view; copyObject then copies
		// the paths and flags.
		Point2D[] cur = new Point2D[getNumHandles()];
		for(int i=0; i<cur.length; i++)
			cur[i] = new Point2D.Double(get(i).getX(), get(i).getY());
		XpImageShutter clone =  
									new XpImageShutter(this.mivc,
													   cur);
		copyObject((Object) clone);
		return (Object) clone;	  
		  
	}

	/*-----------------------------------------------------------------
	  Method: copyObject
	------------------------------------------------------------------*/
	protected void copyObject(Object roi) {	
		XpImageShutter roiModel = (XpImageShutter) roi;
		roiModel.display_pt = (CPoint) this.display_pt.clone();
		roiModel.img_pt = (CPoint) this.img_pt.clone();
		roiModel.polygon = (GeneralPath)this.polygon.clone();
		roiModel.clipPolygon = (GeneralPath)this.clipPolygon.clone();
		roiModel.myImage = this.myImage;
		roiModel.selected = this.selected;
		if(this.burned) {
			roiModel.burned = true;
		}
		else {
			roiModel.burned = false;
		}
		roiModel.gu = new XpGeomUtils();
		roiModel.Pi = (Point2D) this.Pi.clone();
		roiModel.Pj = (Point2D) this.Pj.clone();
		roiModel.Ptmp = (Point2D) this.Ptmp.clone();
		roiModel.I0 = (Point2D) this.I0.clone();
		roiModel.I1 = (Point2D) this.I1.clone();
		roiModel.S1 = (Line2D) this.S1.clone();
		roiModel.S2 = (Line2D) this.S2.clone();
	}

 	//----------------------------------------------------------------------
 	// method: burn
 	//----------------------------------------------------------------------
	public void burn() {
		// set flag ...
		this.burned = true;
		// clip it ...
		mivc.setImageClip((Shape) this.clipPolygon.clone());
		// be sure and drop handles ...
		clearHandles();
	}

 	//----------------------------------------------------------------------
 	// method: syncPts
 	// discription: updates polygon between all pts ...
 	//----------------------------------------------------------------------
	private void syncPts(XpVisualComponent source) {
		// At least one handle is required, because vertex 0 starts both paths.
		int num = getNumHandles();
		// reset
  		polygon.reset();
  		clipPolygon.reset();
  		// shortcut ...
  		CTransform ts = source.getTransform((byte) 0, (byte) 1);
  		// move after ...
  		img_pt.setLocation(get(0).getX(),get(0).getY(),0.0);
  		ts.transform(img_pt,display_pt);
  		polygon.moveTo((float)display_pt.x,(float)display_pt.y);
  		// The drawn outline is in display space, while the clip path stays in image space so the
  		// clip still fits when the view changes.
  		clipPolygon.moveTo((float)get(0).getX(),(float)get(0).getY());
  		// iterate 1-end (0 has been used)
  		for(int i=1; i<num; i++) {
			// transform in V space
			img_pt.setLocation(get(i).getX(),get(i).getY(),0.0);
  			ts.transform(img_pt,display_pt);
			// draw to handle ...
  			polygon.lineTo((float)display_pt.x,(float)display_pt.y);
			// keep points in image space (full image area - no flip) ...
  			clipPolygon.lineTo((float)get(i).getX(),(float)get(i).getY());	
		}
		// close start/end points ...
		polygon.closePath();
		clipPolygon.closePath();
	}

 	/*-----------------------------------------------------------------
 	  Method: paintShape
 	  Arguments:
 	  m - instance of the visual component
 	  g2 - Graphics2D context
 	------------------------------------------------------------------*/
	public void paintShape(XpVisualComponent m, Graphics2D g2) {
		// Once burned, the shape is carried by the image clip and no outline is drawn.
		if(!burned) {
			Graphics2D g = (Graphics2D)g2;
  			syncPts(m);
  			// shortcut ...
  			Color original = g.getColor();
  			g.setColor(Color.orange);
  			g.draw(polygon);
	  		// restore original
  			g.setColor(original);
		}
    }// end paintShape method
    
	//
	// method: containsROI 
	// Decription: Never reports a hit on this shape.
	//
	public boolean containsROI(XpVisualComponent m, int x, int y) {
		return false;
    }// end method

	//
	// method: setImage  
	// description: sets the image associated with this ROI
	//
	public void setImage(XpImage image) { myImage = image; }
	//
	// method: getImage
	// description: returns the image associated with this shape
	//
	final public XpImage getImage() { return myImage; };
	//
	// method: setSelected
	// description: set the selection state
	//
	public void setSelected(boolean s) { selected = s; }
	//
	// method: isSelected 
	// description: returns the selection state
	//
	public boolean isSelected() { return selected; }
	//
	// method: legalMove
	// description: returns a boolean indicating if the current handle
	//				positions form a legal (ie. non-selfcrossing) poly.
	//
	private boolean legalMove() {
		boolean legal = true;
		// assumed point has already moved!
		int num = getNumHandles();
		// With two or fewer vertices no edges can cross, and with three every pair of edges shares
		// a vertex, so a triangle always passes.
		if (num <=2) 
			return true;
		int i,pi,ni,j,pj,nj;
		XpHandle handle;
		// Every edge from vertex i to i+1, wrapping to 0, is tested against every other edge.
		// Edges that share a vertex with it are skipped, so touching at a shared corner is not a
		// crossing. For a square 0-1-2-3, edge 0-1 is tested only against edge 2-3.
		for(i=0; i<num; i++) {
			pi = i; ni = i;
			pj = i; nj = i;
			// get handle ...
			handle = get(i);
			// cache
			Pi.setLocation(handle.getX(),handle.getY());
			// assign neighbors to current point
			if(i==0) pi = (num-1); else (pi)=(pi-1);
			if(i < (num-1)) {
				handle = get(i+1);
				(ni)=(ni+1);
			}
			else {
				handle = get(0);
				ni=0;	
			}
			// set line
			S1.setLine(Pi.getX(), Pi.getY(), 
					   handle.getX(), handle.getY());
			// iterate to check lines
			for(j=0; j<num; j++) {
				// skip three points around current line
				if((j != i) && (j != ni) && (j != pi)) {
					// cache point for faster access
					handle = get(j);
 					Pj.setLocation(handle.getX(),handle.getY());
					// assign neighbors to current point
					if(j < (num-1)) {
						handle = get(j+1);
					}
					else {
						handle = get(0);
					}
					// set line
					S2.setLine(Pj.getX(), Pj.getY(), 
							   handle.getX(), handle.getY());
					// check for intersect; non-zero means the segments meet
					int gWhat = gu.intersect2DSegments(S1, S2, I0, I1);
					if(gWhat != 0) {
						return false;	
					}// end if (check each argument)
				}// end if
			}// end for (j)
		}// end for (i)
		return legal;
	}

	/*-----------------------------------------------------------------
	  Method: anchorDragged
	  Arguments:
	  Description: moves the dragged handle unless the polygon
	               would cross itself.
	-----------------------------------------------------------------*/
	public void anchorDragged (MouseEvent e, CPoint pt, Object anchor) {
	  	// get the handle to reset
	  	XpHandle handle = (XpHandle) anchor;
	  	// set
	  	double newx = handle.getX() + pt.x;
		  	double newy = handle.getY() + pt.y;
	  	// backup in case point violates non self-crossing policy
	  	double oldx = handle.getX();
		  	double oldy = handle.getY();
	  	// relocate
		  	handle.setLocation(newx,newy);
			if(legalMove()) {
		  		// get Source
		  		XpVisualComponent source = (XpVisualComponent)e.getSource();
		  		// sync polygons
		  		syncPts(source);
		  		// keep cached points in step with the handles
		  		for(int i=0; i<pts.length; i++)
		  			pts[i].setLocation(get(i).getX(), get(i).getY());
		  		// repaint
		  		source.repaint();
			} else {
			  handle.setLocation(oldx, oldy);
			}
	}// end anchorDragged method

	public void anchorPressed(MouseEvent mouseEvt, Object source) {
		// nothing
	}

	public void anchorReleased(MouseEvent mouseEvt, Object source) {
		// nothing
	}

	// GSPS not supported
	final public GSPSGraphic gspsDescription() {return null;}


// Clickable interface not applicable ...	
	/*-----------------------------------------------------------------
	  Method: addRoiEventListener 
	------------------------------------------------------------------*/
	public void addRoiEventListener(XpRoiEventListener listener) { ; }

	/*-----------------------------------------------------------------
	  Method: removeRoiEventListener 
	------------------------------------------------------------------*/
	public void removeRoiEventListener(XpRoiEventListener listener) { ; }

	// serialization ...
	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			out.defaultWriteObject();
			out.writeInt(pts.length);
			for(int i=0; i<pts.length; i++) {
				out.writeDouble(pts[i].getX());
				out.writeDouble(pts[i].getY());		
			}
		} catch(IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		}
	}

	private void readObject(ObjectInputStream in) throws IOException {
		try {
			in.defaultReadObject();	   
			int len = in.readInt();
			pts = new Point2D[len];
			for(int i=0; i<len; i++) {
				// Handles are recreated in saved order, so their indices again match vertex
				// positions. The visual component link is not restored here.
				XpHandle h = new XpHandle(this,i,16);
				h.setFilled(false);
				this.add(h);
				pts[i] = new Point2D.Double(in.readDouble(),in.readDouble());
				h.setLocation(pts[i]);
			}
			// new global pathways ...
		  	polygon = new GeneralPath();
		  	clipPolygon = new GeneralPath();
			// utils ...
			gu = new XpGeomUtils();
			// local pts for caluculations
			Pi = new Point2D.Double();
			Pj = new Point2D.Double();
			Ptmp = new Point2D.Double();
			// output for intersect calculations ...
			I0 = new Point2D.Double();
			I1 = new Point2D.Double();
			// segments for intersections ...
			S1 = new Line2D.Double();
			S2 = new Line2D.Double();
		  } catch(ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			throw new IOException(cnfe.getMessage(), cnfe);
		  } catch(IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		  }
	}
}// end class XpImageShutter
