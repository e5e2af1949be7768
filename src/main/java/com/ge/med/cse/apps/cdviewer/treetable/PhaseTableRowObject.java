package com.ge.med.cse.apps.cdviewer.treetable;

import com.ge.med.cse.apps.cdviewer.DMPhaseObject;
import com.ge.med.cse.apps.cdviewer.MVUtils;
import com.ge.med.cse.cvf.util.CvImageFusionUtils;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * PhaseTableRowObject to be used as children in the PET phasing model
 *
 */
public class PhaseTableRowObject implements TableRowObject {

	private DMObject[] refImages;
	private DMObject phaseObject;
	private DMObject refSeriesObject;
	
	/**
	 * phaseDMObject holds the images of one phase. Its first element drives the label in getID, so
	 * it must not be empty.
	 */
	public PhaseTableRowObject(DMObject[] phaseDMObject, DMObject refSeries) {
		refSeriesObject = refSeries;
		refImages = phaseDMObject;
		phaseObject = new DMPhaseObject(phaseDMObject, refSeries);
	}

	/**
	 * Returns the value for the tag provided in the DMSeries 
	 * Series object this phase models
	 * @param dmTag the tag whose value is desired
	 */
	public Object getValue(DMTag dmTag) {
		// This relays to the parent series, so a phase row shows the series' values in the tag
		// columns.
		return refSeriesObject.getValue(dmTag);
    }

	/**
	 * Phases need not have children
	 */
	public boolean hasChild() {
		return false;
	}

	/**
	 * Phase node is a child
	 */
	public boolean isChild() {
		return true;
	}

	/**
	 * By definition, always false
	 */
	public boolean isExpanded() {
		return false;
	}

	/**
	 * There are no children
	 */
	public void toggleExpanded() {
	}

	/**
	 * By defintion, no children
	 */
	public Vector getChildren() {
		return null;
	}

	private String id = null;
	/**
	 * Gets the phase ID, e.g. Ref Time: 00:00:00 or Phase: 20%
	 */
	public Object getID() {
		// The label is built once and cached. Later changes to the images are not reflected.
		if(id == null) {
			String str = "";
			
			if(CvImageFusionUtils.isPETSeriesTypeGATED(refImages[0])) {				
				int framingType = CvImageFusionUtils.getFramingType(refImages[0]);
				if((framingType == 1113) || 
				        (framingType == 1112)) {
					str = "Trig Time: " + CvImageFusionUtils.getDMTagValue(refImages[0],
                            CvImageFusionUtils.TRIGGER_TIME_DMTAG) + "ms";
				} else {
					str = "Phase: " + CvImageFusionUtils.getDMTagValue(refImages[0],
                            CvImageFusionUtils.FRAME_PHASE_PERCENT) + "%";
				}
			}else if(MVUtils.isPRSeries(refImages[0])){
					Object obj = refSeriesObject.getValue(new DMTag(0x0020,0x0011));
					if(obj != null) {
						str = "Se: " + obj.toString();
					}else {
						str = "";
					}
			}else {
				// The reference time tag is parsed as a number and divided by 1000, and the elapsed
				// seconds are packed as hhmmss before formatting.
				double time = Double.parseDouble(CvImageFusionUtils.getDMTagValue(refImages[0],
						CvImageFusionUtils.FRAME_REFERENCE_TIME_DMTAG).toString());
				int secs = (int)(time/1000);
				str = "Ref Time: "+timeFormat("HH:mm:ss",(secs/3600)*10000 + (secs/60%60)*100 + secs%60);			
			} 
			id = str;
		}
		return id;
	}
	
	/** 
	 * Date/Time formatter helper
	 * @param format the SimpleDateFormat pattern of the returned string
	 * @param hhmmss the time encoded as hhmmss
	 * @return the formatted time
	 */
	protected String timeFormat(String format, double hhmmss) {
		//Examples of hhmmss input: 134528, 083205, 004102
		Date date; //java.util.Date.
		// Example: 134528 gives ss = 28, then 1345.28 gives mm = 45, then 13.4528 gives hh = 13,
		// so "HH:mm:ss" yields 13:45:28. The cast binds before %, so fractions are dropped first.
		int ss = (int)hhmmss%100;
		hhmmss = hhmmss / 100.0;
		int mm = (int)hhmmss%100;
		hhmmss = hhmmss / 100.0;
		int hh = (int)hhmmss;
		// Only hour, minute and second are set. The date and milliseconds come from the current
		// time, and the pattern used here does not show them.
		Calendar cal = Calendar.getInstance();
	    cal.set(Calendar.HOUR_OF_DAY,hh);
	    cal.set(Calendar.MINUTE,mm);
	    cal.set(Calendar.SECOND,ss);
	    date = new Date();
	    date = cal.getTime();		
		SimpleDateFormat dateFormatter = new SimpleDateFormat();
        dateFormatter.applyPattern(format); //set output to desired format
        String result = dateFormatter.format(date);	
		return result;
	}

	/**
	 * Returns the DMPhaseObject built in the constructor, not the series.
	 */
	public DMObject getDMObject() {
		return this.phaseObject;
	}
}
