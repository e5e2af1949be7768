/*
 * Common base for image-view drag controllers. The first instance built reads window/level, window
 * width and zoom sensitivities and the drag interpolation setting from the properties manager into
 * static fields that all subclasses share. After that, the init flag makes every later constructor
 * skip the reading.
 */
package com.ge.med.terra.xpv.mouseController;

import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.XpPropertiesManager;

import java.awt.RenderingHints;

import javax.swing.event.MouseInputAdapter;

public abstract class Xp2DViewerMouseController extends MouseInputAdapter implements XpMouseController
{
    protected static boolean init = true;

    protected static double wlSensitivity = 1.0;
    protected static double wwSensitivity = 1.0;
    protected static double zoomSensitivity = 0.01;
    /**
     * Null means no drag interpolation was chosen. It is also null when the setting is "none" or
     * any text that is not recognised.
     */
    protected static Object dragInterpolation  = null;

    public Xp2DViewerMouseController()
    {
	if(init)
	{

	    String ls = XpPropertiesManager.getProperty("jami.wlSensitivity","1");
	    String ws = XpPropertiesManager.getProperty("jami.wwSensitivity","1");
	    String zs = XpPropertiesManager.getProperty("jami.zoomSensitivity","0.01");
	    String dragInter = XpPropertiesManager.getProperty("jami.draginterpolation","none");

	    // A non-numeric property throws NumberFormatException here before init is cleared, so the
	    // next constructor tries to read the properties again.
	    Double wl = new Double(ls);
	    Double ww = new Double(ws);
	    Double zoom = new Double(zs);

	    wlSensitivity = wl.doubleValue();
	    wwSensitivity = ww.doubleValue();
	    zoomSensitivity = zoom.doubleValue();

	    String lowerdragInterpolation = dragInter.toLowerCase();
	    XpLog.logger().info( "JAMI DRAG INTERPOLATION = " + lowerdragInterpolation );
	    XpLog.logger().config( "JAMI ww/wl mouse sensitivity = ["+wwSensitivity+"/"+wlSensitivity+"]"  );
	    XpLog.logger().config( "JAMI zoom mouse sensitivity  = ["+zoomSensitivity+"]"  );

	    // Matching ignores case. Both "nearest neighbor" and "nearestneighbor" select the
	    // nearest-neighbour hint.
	    if(lowerdragInterpolation.equals("nearest neighbor") ||
		    lowerdragInterpolation.equals("nearestneighbor") ) {
		dragInterpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
	    }
	    else if(lowerdragInterpolation.equals("bilinear")) {
		dragInterpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
	    }
	    else if(lowerdragInterpolation.equals("bicubic")) {
		dragInterpolation = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
	    }
	    else
		dragInterpolation = null;

	    init = false;
	}
    }
}
