/*
 * Marks one image point and reports the rescaled pixel value under it, firing VALUE_PROPERTY when
 * that value changes. The point is kept in coordinate system 0 (img_pt) and transformed to system
 * 1 (disp_pt) for drawing and hit testing, and to system 2 for getRAS. With showMarker on, a cross
 * or hotspot shape is painted and dragging moves it. With it off, nothing is drawn, and the
 * ancestor listener hooks the parent view's mouse motion so the point follows the cursor.
 * PointMarkerCreator places a new reporter where the user clicks.
 */
package com.ge.med.cse.cvf.roi;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.ComponentCapable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpComponentCreator;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImage2DVc;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.marker.XpMarker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Displays the value of the point over which the mouse is currently hovering 
 *
 * 
 */
public class CvContinuousReporter extends XpMarker implements Replicable {
	
	
    public static final String VALUE_PROPERTY     = "VALUE_PROP" ;
    public static final String IMAGECOORD_PROPERTY  = "IMAGECOORD_PROPERTY" ;

    /**
     * Half size in pixels of the default cross and hit box, which together span 16 by 16 around
     * the point.
     */
    private final static int DIM = 8 ;

	/**
	 * Cached raster, filled by getRaster and set back to null on mouse release and on a new image,
	 * so that the next read fetches the current pixels.
	 */
	private Raster r         = null ;
	private int width      = 0 ;
    private int height     = 0 ;
    private double value = 0 ;

	private boolean firstDraw = true  ;

    
    private double rescaleSlope = 1 ;
    private double rescaleIntercept = 0 ;
    
    private CPoint tempImgPt = new CPoint((byte) 0);


	private CPoint _cp0 = new CPoint() ;
	
    private CPoint img_pt  = new CPoint((byte) 0) ;    
    /**
     * Display position, recomputed from img_pt on each paint and used by contains for hit testing.
     */
    private CPoint disp_pt = new CPoint((byte) 1) ;
    
    private CPoint ras_pt   = new CPoint((byte) 2) ;
    private Shape hotspot = null ;
    
    
    private Rectangle bounds = new Rectangle() ;
    
    //flag on whether marker should be shown or not
    private boolean showMarker = CvPropertiesManager.getBoolean("cvf.reportcursor.showMarker", true);
    
	/** creates a 0,0 Marker */
	public CvContinuousReporter(){
	    this(0,0) ;
	}

	public CvContinuousReporter(double x, double y, Shape s){
	    this(x,y) ;
	    hotspot = s ;
	    bounds.setBounds(s.getBounds()) ;
	}
	
    public CvContinuousReporter(double x, double y){
        setForeground(Color.CYAN) ;
        img_pt.setPoint(x,y,0, (byte) 0);
        bounds.setBounds(-DIM, -DIM, 2 * DIM, 2 * DIM) ;
        addMouseListener(this);
        addMouseMotionListener(this) ;
        
        // A hidden marker must follow the cursor, so it waits to be added to a view and then hooks
        // that view's mouse motion.
        if(!showMarker){
        	addAncestorListener(listener);
    }
    }
	public boolean isMarkerShown(){
		return showMarker;
	}

	/**
	 * Showing the marker unhooks the parent's motion events at once, and hiding it hooks them at
	 * once, because the marker may already be inside its view. The listener ignores its event
	 * argument, so null is passed.
	 */
	public void showMarker(boolean flag){
		if(flag == showMarker)
			return;
		
			showMarker = flag;
			
			if(showMarker){
			removeAncestorListener(listener);
			listener.ancestorRemoved(null);}
			else{
			addAncestorListener(listener);
			listener.ancestorAdded(null);
			}
	}
    
    /**
     * Hit test relative to the last painted display point, against the 16 by 16 box or the hotspot
     * bounds. A hidden marker, or one with no image, never claims the mouse.
     */
    public boolean contains(int x, int y){
		
		if(!showMarker || getImage() == null){
			return false;
		}
		double posX = x - disp_pt.x;
		double posY = y - disp_pt.y;
		
		return bounds.contains(posX, posY);		
    }
    
    /**
     * Converts pt from its own system to image coordinates and accepts it only within 0..width-1
     * and 0..height-1, so a drag off the image leaves the point and value unchanged.
     */
    public void setPoint(CPoint pt){
        CTransform tx = getTransform(pt.csystem,(byte) 0);
        
        //Convert the point to image coordinates and only accept it inside the image
        tx.transform(pt, tempImgPt);
        
        if( tempImgPt.x >= 0 && tempImgPt.x < width && tempImgPt.y >= 0 && tempImgPt.y < height){
          
        	img_pt.setPoint(tempImgPt);
	    calcRasPoint();
        updateValue(img_pt.x, img_pt.y) ;
    }
    }
    
    

	/**
	 * Slope, intercept and size are taken before setPoint, so the current point is checked against
	 * the new image's bounds and its value is read from the new pixels.
	 */
	public final void setImage(XpImage img) {
        super.setImage(img);
        if(img != null){
            rescaleSlope = img.getRescaleSlope();
            rescaleIntercept = img.getRescaleIntercept();
            width = img.getSlice().width;
	    	height = img.getSlice().height;
	    	r = null;
	    	setPoint(img_pt);
	    }
	}
	
	
	
	private Point2D prevCoordinate = null;

	/**
	 * Reads the pixel at (int)x, (int)y straight from the data buffer at iy*width+ix+offset; for
	 * example, width 512 and point (10,3) read element 1546 plus the buffer offset.
	 */
	private void updateValue(double x, double y) {
	    Raster raster = r;
	    if (raster == null) raster = getRaster();
	    if (raster != null) {
            double old = value ;
            try{
                int ix = (int)x;
                int iy = (int)y;
               // Take into account the data buffer offset.
                DataBuffer db = raster.getDataBuffer();
                int offset = db.getOffset();
                if(db instanceof DataBufferUShort){
                        short data[] = ((DataBufferUShort)db).getData();
            	// Unsigned 16-bit samples are masked into 0..65535, short and byte buffers keep
            	// their signed values, and int buffers keep only the low 8 bits.
            	int val = data[iy * width + ix + offset] & 0xFFFF;
                    value = val;
            
                }else if(db instanceof DataBufferShort){
                	short data[] = ((DataBufferShort)db).getData();
                	value = (data[iy * width + ix + offset]);
                
                }else if(db instanceof DataBufferByte){
                byte data[] = ((DataBufferByte)db).getData(); 
                value =(data[iy * width + ix + offset]);
                
                }else if(db instanceof DataBufferInt){
	        int data[] = ((DataBufferInt)db).getData(); 
	        value = (data[iy * width + ix + offset]) & 0xFF;
                }
             
             
        }catch(ArrayIndexOutOfBoundsException aie){
                value = 0 ;
        }
            // With raw 1000, slope 1 and intercept -1024, the reported value is -24.
            double modValue = value*rescaleSlope+rescaleIntercept; //apply rescale slope and intercept
            if(modValue != value){
         	 value = modValue;   	  
            }
          
	        if (old != value) 
				firePropertyChange(VALUE_PROPERTY,old,value);
        
	    }
	}
	

	/**
	 * Takes the BufferedImage raster when there is one, and otherwise the Raster from getData,
	 * storing the result in r. With no image it returns r as it was.
	 */
	private Raster getRaster() {
		XpImage mi = getImage();
	    if (mi != null ) {
	    	RenderedImage ri = mi.getPixelData();
	    	if (ri instanceof BufferedImage) {
	    	    r = ((BufferedImage)ri).getRaster();
	    	}
	    	else {
                r = ri.getData();
	    	}
                    
	    	
	    }
	    return r ;
	}


	//////INPUT EVENTS    
    public void mousePressed(MouseEvent me) {
    	// The raster is cached for the drag that follows. The enclosing viewport is then selected
    	// by finding its index in the SelectionCapable ancestor.
    	r = getRaster();
		 XpFrameVisualizer fv = (XpFrameVisualizer) SwingUtilities.getAncestorOfClass(XpFrameVisualizer.class,this);
		 SelectionCapable sel = (SelectionCapable) SwingUtilities.getAncestorOfClass(SelectionCapable.class,fv);
		 int numberofSel = sel.getNumComponents();
		 for(int i=0;i<numberofSel;i++){
			 Object vpobject = sel.getViewportComponent(i);
			 if(vpobject.equals(fv)){
				 sel.setComponentSelection(i);
				 break;
			 }
		 }
    }
    
    public void mouseReleased(MouseEvent me) {
		r = null;
	}

	/**
	 * Drag positions are treated as coordinate system 1 and passed through setPoint, which rejects
	 * points off the image.
	 */
	public void mouseDragged(MouseEvent me) {
	    Point p = me.getPoint() ;
		_cp0.setPoint(p.x, p.y, 0, (byte) 1) ;
		setPoint(_cp0);
	    repaint() ;
	}

	/**
	 * Only a hidden marker follows plain mouse movement; a shown one moves by dragging.
	 */
	public void mouseMoved(MouseEvent me) {
		if(showMarker){
			return;
		}
	    Point p = me.getPoint() ;
		_cp0.setPoint(p.x, p.y, 0, (byte) 1) ;
		setPoint(_cp0);
        repaint() ;
	}

	private void calcRasPoint() {
		CTransform ctc = getTransform((byte) 0, (byte) 2);
		ctc.transform(img_pt, ras_pt);
	}

	public final  CPoint getRAS(){
	    return ras_pt ;
	}
	
	public final CPoint getImagePoint(){
	    return img_pt ;
	}
	
	public final double getValue(){
		return value ;
	}
	
		public void paintComponent(Graphics graphics){
		
		if(showMarker){
		    
			Graphics2D g = (Graphics2D) graphics;
			
			// disp_pt is updated before drawing so that contains matches what is on screen.
			CTransform ctc = getTransform((byte) 0,(byte) 1);
			ctc.transform(img_pt, disp_pt);
		    
			//If this is the first draw in current viewport, then we need to re-calculate values.
			if(firstDraw == true){
				calcRasPoint();
				updateValue(img_pt.x, img_pt.y) ;
				firstDraw = false;
			}
			
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(getForeground());

			// The hotspot shape is relative to the point, so the graphics are shifted to disp_pt
			// and then shifted back.
			if(hotspot != null){
			    g.translate(disp_pt.x, disp_pt.y) ;
			    g.draw(hotspot);
			    g.translate(-disp_pt.x, -disp_pt.y) ;
			} 
			else{
			    // The default marker is an X made of two lines, from (x-8,y-8) to (x+8,y+8) and
			    // from (x-8,y+8) to (x+8,y-8), drawn with a 2-pixel stroke.
			    int x1 = (int)(disp_pt.x-DIM), x2 = (int)(disp_pt.x+DIM) ;
			    int y1 = (int)(disp_pt.y-DIM), y2 = (int)(disp_pt.y+DIM) ;
			    g.setStroke(new BasicStroke(2));
			    g.drawLine(x1,y1,x2,y2);
			    g.drawLine(x1,y2,x2,y1);
			}
		}
	}
	 /**
	  * Adds or removes this marker as a mouse motion listener on the parent XpImage2DVc and on
	  * each of its non-null children, so that moves over the image or its other overlays reach
	  * mouseMoved.
	  */
	 private AncestorListener listener = new AncestorListener(){
			
			public void ancestorAdded(AncestorEvent event) {
				if (getParent() instanceof XpImage2DVc ){
					((XpImage2DVc)getParent()).addMouseMotionListener(CvContinuousReporter.this);
					Component [] comp = ((XpImage2DVc)getParent()).getComponents(); 
					for(int j=0;j<comp.length;j++)
						if (comp[j] != null)
							comp[j].addMouseMotionListener(CvContinuousReporter.this);
				}
			}

			public void ancestorMoved(AncestorEvent event) {}

			public void ancestorRemoved(AncestorEvent event) {
				if (getParent() instanceof XpImage2DVc ){
					((XpImage2DVc)getParent()).removeMouseMotionListener(CvContinuousReporter.this);
					Component [] comp = ((XpImage2DVc)getParent()).getComponents(); 
					for(int j=0;j<comp.length;j++)
						if (comp[j] != null)
							comp[j].removeMouseMotionListener(CvContinuousReporter.this);
				}
			}	
		};
		

public static PointMarkerCreator getComponentCreator(int ccid) {
		if (ccid == 0) return new PointMarkerCreator();
		else return null;
	}

	public static class PointMarkerCreator extends XpComponentCreator {

		private PropertyChangeListener pcl = null ;
		
	    /**
	     * Converts the click to image coordinates, truncated to whole pixels, and creates a
	     * reporter there with the listener given to setValueChangeListener. The view is then laid
	     * out and repainted. Unless the creator is perpetual, it reports completion and removes
	     * itself after this one marker.
	     */
	    public void mousePressed(MouseEvent me) {
			XpImage2DVc ivc = (XpImage2DVc) me.getSource() ;
			int x = me.getX(), y = me.getY() ;

			ComponentCapable cc = getComponentCapable(ivc);

			if (cc != null) {
			    CPoint img_pt = getImgPt(ivc, x, y) ;
			    int xx = (int) img_pt.x, yy = (int) img_pt.y ;
			    XpVisualComponent ra = null ;

			    
		   	    ra= new CvContinuousReporter(xx,yy);
		   	    if(pcl != null){
					ra.addPropertyChangeListener(VALUE_PROPERTY, pcl) ;
			    }
		   	    ivc.add(ra);
		   	    ivc.invalidate();
		   	    ivc.validate();
		   	    notifyAdditionListeners(cc) ;
 			    ivc.repaint() ;
			}
			
			if(!isPerpetual()){
			    notifyCreationListeners(cc) ;                
			    removeFromAll() ;
			}
		}

	    public void setValueChangeListener(PropertyChangeListener pcl){
	    	this.pcl = pcl ;
	    }
	}

    /**
     * Supports just a simple clone
     */
    public Object clone(){
      // A shown marker is copied at the same image point and shares its bounds rectangle and
      // hotspot objects with the original; a hidden marker gives null.
      if(showMarker){
         CPoint imgPt = getImagePoint();
         CvContinuousReporter newCntsRprtr = new CvContinuousReporter(imgPt.x , imgPt.y);
           newCntsRprtr.showMarker = showMarker;
         newCntsRprtr.bounds = bounds;
         newCntsRprtr.hotspot = hotspot;
         return newCntsRprtr;
      }
      return null;
    }
}
