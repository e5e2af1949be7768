package com.ge.med.cse.apps.cdviewer;

import com.ge.med.StdAnno.ApAppearance;
import com.ge.med.StdAnno.ApLocation;
import com.ge.med.StdAnno.ApSeg;
import com.ge.med.StdAnno.ApStyle;
import com.ge.med.StdAnno.DefaultApStyle;

/**
 * Annotation style of digital X-ray (DX, XR) images: the default style with room for the five
 * ROI results that MVApdXRayAnnotConfig gives; the fourth and fifth stand at the bottom left.
 */
public class DXDisplayApStyle extends DefaultApStyle {

	String roiResult4 = "";
	String roiResult5 = "";

	public DXDisplayApStyle() {
		super();
		addRoiSeg("ARoiResult4", 31, -3);
		addRoiSeg("ARoiResult5", 32, -2);
		assigners.put("roiResult4", new ApStyle.StringAssigner() {
			public void setValue(String value) {
				roiResult4 = value;
			}

			public String getStringValue() {
				return roiResult4;
			}
		});
		assigners.put("roiResult5", new ApStyle.StringAssigner() {
			public void setValue(String value) {
				roiResult5 = value;
			}

			public String getStringValue() {
				return roiResult5;
			}
		});
	}

	private void addRoiSeg(String name, int key, int line) {
		ApSeg seg = new ApSeg();
		seg.location = new ApLocation(line, 5, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = key;
		seg.priority = 9;
		seg.name = name;
		// Graphic_Results, the group of the other ROI results
		seg.groupNumber = 21;
		setSeg(seg);
	}

	public void build(ApStyle style) {
		super.build(style);
		setSegStringAt(5, -3, 0, roiResult4);
		setSegStringAt(5, -2, 0, roiResult5);
	}
}
