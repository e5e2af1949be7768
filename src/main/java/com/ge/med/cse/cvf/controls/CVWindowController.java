/*
 * Mouse drag handler that changes an image's display window according to how far the pointer has
 * moved since the button was pressed. setTarget must run first to look up the WindowLevelCapable,
 * because mousePressed reads the starting window bounds from it. Each drag recomputes the window
 * from that starting snapshot rather than adding small steps. PET frames move the min and max
 * bounds separately through the response curve. Other modalities move width and level, clamp them
 * to per-modality limits, and convert them back to min/max.
 */
package com.ge.med.cse.cvf.controls;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpResponseCurve;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.j3d.WLMouseController;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class CVWindowController extends WLMouseController  {
	private WindowLevelCapable wlCapable = null;
    private double startWW = 0,startWL = 0,startMin = 0, startMax = 0;
    private static final double wlSensitivity = 0.7;
    private static final double wwSensitivity = 0.7;
    private static XpResponseCurve wlResponse = new XpResponseCurve();
    
    /**
     * These defaults are overwritten from CvUtils for the current modality on every drag, so they
     * never reach the clamping.
     */
    private double MAX_WW = 65535;
    private double MIN_WW = 0;
    private double MAX_WL = 32767;
    private double MIN_WL = -32767;
    
    Point prev_pt = new Point();
    Point start_pt = new Point();
        
    public void mousePressed(MouseEvent me) {
        Point p = me.getPoint();
        prev_pt.setLocation(p);
        start_pt = p;

        startMin = wlCapable.getWinMin();
        startMax = wlCapable.getWinMax();

        // Converts bounds to width and level; for example, min 100 and max 300 give width 200 and
        // level 200.
        startWW = startMax - startMin;        
        startWL = (startMax + startMin) / 2;
    }
    
    public void mouseDragged(MouseEvent me) {
    	Point p = me.getPoint();
    	// Offsets are measured from the press point, not the previous event, so the result depends
    	// only on the total drag.
    	double dx = p.x - start_pt.x;
    	double dy = p.y - start_pt.y;
    	wwwl(dx, dy);
    	prev_pt.setLocation(p);
    }
    
	public void setTarget(JComponent vc) {
		super.setTarget(vc);
		if (vc instanceof Capable)
			wlCapable =
					(WindowLevelCapable)((Capable)vc).getCapable(WindowLevelCapable.class.getName());
		else
			wlCapable = null;

	}
	
    protected void wwwl(double dx, double dy) {
    	
    	String modality = "";
		// Modality stays empty when the capable has no frame, and the limits are then looked up
		// for the empty string.
		if (wlCapable instanceof FrameOwner) {
	        if (((FrameOwner)wlCapable).getFrame() != null) 
        		modality = DicomUtils.getModality((XpDicomObject)((FrameOwner)wlCapable).getFrame());
		}
		
		MAX_WW = CvUtils.getMaxWW(modality);
		MIN_WW = CvUtils.getMinWW(modality);
		MAX_WL = CvUtils.getMaxWL(modality);
		MIN_WL = CvUtils.getMinWL(modality);

		if(modality.equals("PT"))
		{
			// Horizontal drag drives the lower bound and vertical drag the upper bound, both with
			// the sign inverted.
			double mxdelta = wlSensitivity * -dx;
			double mydelta = wlSensitivity * -dy;
			//PET WL Changes
			
			double min = wlResponse.response(startMin, mxdelta);
			double max = wlResponse.response(startMax, mydelta);
			
			wlCapable.setWinMinMax(min, max);
		}
        else
        {
        	//NonPET WWWL Changes
        	double wwdelta = wwSensitivity * dx;
            double wldelta = wlSensitivity * dy;
            // Reverse for CT
            if (modality.equalsIgnoreCase("CT")) {
            	// CT reverses both directions, so the same gesture changes width and level the
            	// opposite way.
            	wwdelta = -wwdelta;
            	wldelta = -wldelta;
            }
          double ww = wlResponse.response(startWW, wwdelta);
            double wl = wlResponse.response(startWL, wldelta);
            
            if(ww > MAX_WW)
            	ww = MAX_WW;
            
            if(wl > MAX_WL)
            	wl = MAX_WL;
            if(wl < MIN_WL)
            	wl = MIN_WL;
            if(ww < MIN_WW)
            	ww = MIN_WW;
        
            // For example, width 400 and level 40 give min -160 and max 240.
            double min = wl - (ww / 2);
            double max = min + ww;

        	wlCapable.setWinMinMax(min, max);
        }
		
        
        wlCapable.repaint();
    }

}
