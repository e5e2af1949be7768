package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.Capable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.XpResponseCurve;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

public class WLMouseController extends MouseInputAdapter implements XpMouseController
{
	Point prev_pt = new Point();
	Point start_pt = new Point();

	private WindowLevelCapable wlCapable = null;
	
	// initial values (set during mouse pressed event)
	private double startWW = 0.0;
	private double startWL = 0.0;
	private double startMin = 0.0;
	private double startMax = 0.0;
	
	private static final double wlSensitivity = 0.7; // sensitivity to mouse drags
	private static final double wwSensitivity = 0.7; // sensitivity to mouse drags

	/**
	 * Static, so every controller shares one response curve.
	 */
	private static XpResponseCurve wlResponse = new XpResponseCurve();

	private T3DViewport vp;

	public void mouseDragged(MouseEvent ev)
	{
		Point pt = ev.getPoint();

		// Offsets are taken from the press point, not the previous point, so each drag step starts
		// again from the values captured at press.
		wwwl(pt.x - start_pt.x, pt.y - start_pt.y);
		prev_pt.setLocation(pt);
	}

	public void mousePressed(MouseEvent ev)
	{
		Point pt = ev.getPoint();
		prev_pt.setLocation(pt);
		start_pt = pt;
	
		// capture initial values
		startMin = wlCapable.getWinMin();
		startMax = wlCapable.getWinMax();
		// Width and center from the range: min 0 and max 400 give WW 400 and WL 200.
		startWW = startMax - startMin;
		startWL = (startMax + startMin) / 2.0;
	}

	public void mouseReleased(MouseEvent ev)
	{

	}

	protected void wwwl(double dw, double dh)
	{
		XjVolumeInfo model = null;
        if (vp != null) {
            model = vp.getT3DComponent().getVolume();
        }

        // Stays empty when there is no viewport or volume, so the general branch runs.
        String modal = "";

        if (model != null) {
            // modality tag (0008,0060)
            modal = "" + model.getValue(8, 96);
        }

		// Two different behaviors
		if(modal.equals("PT")){
			// PET case: only the max is moved, by vertical drags
			dh = -dh;
			// After the flip, an upward drag (negative screen y) gives a positive delta and raises
			// the maximum.
			dh = wlSensitivity * dh;
			// The current minimum is kept; the second argument to setWinMinMax is the new maximum
			// derived from startMax.
			double newMin = wlCapable.getWinMin();//Min
			
			// apply response curve
			double newWidth = wlResponse.response(startMax, dh);

			wlCapable.setWinMinMax(newMin, newWidth);
					
		}else{
			// All other cases
			// scale the mouse action...
			dw = wwSensitivity * dw;
			dh = wlSensitivity * dh;
	
			// apply response curve
			double newWidth = wlResponse.response(startWW, dw);
			// Converts the center to a minimum: with WW 400 and WL 200 left unchanged, the range
			// is 0 to 400.
			double newLevel = wlResponse.response(startWL, dh) - newWidth / 2;
	
			wlCapable.setWinMinMax(newLevel, newLevel + newWidth);
		}
		wlCapable.repaint();
	}

	public void setTarget(JComponent p)
	{
		if (p instanceof Capable)
			wlCapable = (WindowLevelCapable) ((Capable) p).getCapable(WindowLevelCapable.class.getName());
		else
			wlCapable = null;

		// vp is cleared when p is not a T3DViewport.
		if (p instanceof T3DViewport)
			vp = (T3DViewport) p;
		else
			vp = null;
	}
}
