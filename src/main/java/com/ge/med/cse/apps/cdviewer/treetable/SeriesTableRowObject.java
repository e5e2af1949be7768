package com.ge.med.cse.apps.cdviewer.treetable;

import com.ge.med.cse.apps.cdviewer.MVUtils;
import com.ge.med.cse.cvf.util.CvImageFusionUtils;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;

import java.util.Vector;

/**
 * SeriesTableRowObject represents a DMSeries object as a line in the 
 * TreeTable that describes them 
 *
 */
public class SeriesTableRowObject implements TableRowObject {
	private DMObject seriesObject;
	private boolean hasChildren = false;
	private boolean expanded = false;
	private Vector<PhaseTableRowObject> children = null;
	
	/**
	 * Constructs a SeriesTableRowObject using a DMSeries object 
	 * @param dmObject the series that this node represents
	 */
	public SeriesTableRowObject(DMObject dmObject) {
		seriesObject = dmObject;
		// Checks to determine if hasChildren
		try {
			// The exception is caught below, so a null or non-series object yields a row with no
			// children rather than a failure.
			if(seriesObject == null || !seriesObject.getType().equalsIgnoreCase("series"))
				throw new IllegalArgumentException("Invalid Series Node");

			// PET Dynamic, Gated or Whole Body series are expandable
			if(CvImageFusionUtils.isPETSeries(seriesObject) &&
					(CvImageFusionUtils.isPETSeriesTypeDYNAMIC(seriesObject)||
							CvImageFusionUtils.isPETSeriesTypeGATED(seriesObject)||
							CvImageFusionUtils.isPETSeriesTypeWHOLEBODY(seriesObject))) {
				hasChildren = true;
			}
			// A presentation series with more than one image is expandable. This can set
			// hasChildren even when the PET check did not.
			if(MVUtils.isPRSeries(seriesObject)){
				int imgCt = dmObject.getNumberOfRelated("image");
				// A presentation series is expandable only with more than one image
				if(imgCt > 1){
					hasChildren = true;
				}
			}
		} catch (Exception e) {
			// On failure the default values are kept
		}
	}

	/**
	 * Does this node have children?
	 */
	public boolean hasChild() {
		return hasChildren;
	}

	/**
	 * Children are or are not shown?
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Series cannot be a child
	 */
	public boolean isChild() {
		return false;
	}

	/**
	 * Relays to the underlying DMSeries object's getValue
	 */
	public Object getValue(DMTag dmTag) {
		return seriesObject.getValue(dmTag);
    }

	/**
	 * Toggles whether the children are shown or not
	 */
	public void toggleExpanded() {
		expanded = !expanded;	
	}

	/**
	 * Returns a vector of phase objects that are related to this series
	 */
	public Vector getChildren() {
		// Children are built once and cached, so collapsing removes the same instances that
		// expanding inserted. Returns null when the series has no children.
		if(hasChildren && children == null) {
			DMObject[][] imgs = null;

			// hasChildren is only set for PET or presentation series, so one of these branches
			// assigns imgs.
			if(CvImageFusionUtils.isPETSeries(seriesObject)) {
				imgs = CvImageFusionUtils.sortPETseries(seriesObject);
			}else if(MVUtils.isPRSeries(seriesObject)){
				imgs = MVUtils.sortPRseries(seriesObject);
			}
			children = new Vector<PhaseTableRowObject> ();
			for(int i =0; i < imgs.length; i++) {
				children.add(i, new PhaseTableRowObject(imgs[i], seriesObject));
			}			
		}

		return children;
	}

	/**
	 * Returns the ID for this node, or the string representing it
	 */
	public Object getID() {
		// The ID column shows the series object's toString.
		return seriesObject.toString();
	}
	
	/**
	 * Returns the series DMObject that this class models
	 */
	public DMObject getDMObject() {
		return this.seriesObject;
	}
}
