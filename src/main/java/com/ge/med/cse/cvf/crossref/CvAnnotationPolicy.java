package com.ge.med.cse.cvf.crossref;

import com.ge.med.terra.jami.annotation.XpAnnotationModel;
import com.ge.med.terra.jami.annotation.XpAnnotationPolicy;

import java.awt.Font;

/**
 * Annotation policy that picks the priority level from the viewport size
 * and delegates font sizing to the default annotation policy.
 */
public class CvAnnotationPolicy implements XpAnnotationPolicy{

	// wrapping the behavior in the default policy
	private XpAnnotationPolicy ap = null;

	public CvAnnotationPolicy() {
		ap = new XpAnnotationModel.DefaultAnnotationPolicy();
	}
    
	/**
	 * return the priority level based on the viewport dimensions. This policy will
	 * return the priority of 0 for viewports larger than 350 x 350 and 9 otherwise
	 * @param vp_width width of the view port
	 * @param vp_height height of the view port
	 * @return the annotation priority level
	 */
	public int getAnnotationPriority(int vp_width, int vp_height) {
		// Only a viewport larger than 350 in both width and height gets priority 0; every other
		// size, including one in range 126 to 350, gets 9.
		if (vp_width > 350 && vp_height > 350) {
			return 0;
		} else if (vp_width > 125 && vp_height > 125) {
			return 9;
		} else {
			return 9;
		}
	}

	/**
	 * Use the default font sizing (which is the same policy). 
	 */
	public Font getAnnotationFont(int vp_width, int vp_height) {
		// Font size comes from the default policy created in the constructor, so it never depends
		// on the priority chosen here.
		return ap.getAnnotationFont(vp_width, vp_height);
	}

    
}
