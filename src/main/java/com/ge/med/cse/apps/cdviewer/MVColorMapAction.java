/*
 * Action that applies a named RGB color table to its color-map-capable view. setParams takes the
 * table name from the first parameter and loads "<name>.cm" from the com/ge/med/cse/cvf/util
 * resource folder to build a 40x10 preview icon. It takes the display name from the bundle key
 * "<name>_NAME". actionPerformed reloads the same file on every call, sets it on the view and
 * repaints.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.util.CvImageFusionUtils;
import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;

/**
 * MVColorMapAction class
 */
public class MVColorMapAction extends BaseAction {
	String nameToRet = "";
	Dimension dim = new Dimension(40,10);
	
	public void setParams(String[] params){
		super.setParams(params);
		if(params !=null && params.length >0){
			nameToRet = params[0];
			int[] map= null;
			try {
				InputStream stream =MVColorMapAction.class.getResourceAsStream("/com/ge/med/cse/cvf/util/"+ getParams()[0].trim() + ".cm");
				// If the resource is missing, the icon and localized name are left unset, and
				// getName still returns the raw parameter.
				if(stream != null){
					map = CvImageFusionUtils.loadRGBColorTable(stream);
					setIcon(CvImageFusionUtils.createColorMapIcon(map, dim));
					setName(CvUtils.getResourceBundle().getString(params[0] + "_NAME"));
				}
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		
			
		}
	}
	protected String getName() {
		return nameToRet;
	}	
	
	public void  actionPerformed(ActionEvent e) {
			try {
			    // Needs setParams to have received at least one parameter, since the table name is
			    // read again from getParams.
			    InputStream stream =MVColorMapAction.class.getResourceAsStream("/com/ge/med/cse/cvf/util/" + getParams()[0].trim() + ".cm");
				if(stream != null){
					int[] map = CvImageFusionUtils.loadRGBColorTable(stream);
					getColorMapCapable().setColorMap( map );
					getCapable().repaint();

				}
				
				
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}	

		
	}

	
	
}
