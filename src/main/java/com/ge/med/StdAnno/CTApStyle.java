package com.ge.med.StdAnno;

/**
 * Annotation style of CT images: the default style with the study date at the top left.
 */
public class CTApStyle extends DefaultApStyle {
	boolean iC_AStudyDate;
	String AStudyDate;

	public CTApStyle() {
		super();
		setSeg(studyDateSeg());
		dicomElements = withTag(dicomElements, "8,32");
	}

	/** the study date segment (group Scan_Date), below "Im:" at the top left */
	static ApSeg studyDateSeg() {
		ApSeg seg = new ApSeg();
		seg.location = new ApLocation(4, 3, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 31;
		seg.priority = 7;
		seg.name = "AStudyDate";
		seg.groupNumber = 6;
		return seg;
	}

	static String[] withTag(String[] tags, String tag) {
		String[] all = new String[tags.length + 1];
		System.arraycopy(tags, 0, all, 0, tags.length);
		all[tags.length] = tag;
		return all;
	}

	/** a DICOM date (yyyymmdd) as "dd Mon yyyy" */
	static String studyDate(DefaultApStyle style, ApDicomElement date) {
		String d = clean(date.apdString);
		if (!date.isValued || d.length() < 8)
			return date.isValued ? d : "";
		return midstr(d, 6, 8) + " " + style.MonthTable.getValue(midstr(d, 4, 6)) + " " + midstr(d, 0, 4);
	}

	public void reset() {
		super.reset();
		iC_AStudyDate = false;
	}

	public void build(ApStyle style) {
		super.build(style);
		if (!iC_AStudyDate) {
			// (0008,0020) Study Date
			AStudyDate = studyDate(this, valueAccessor.getValue(8, 32, 0, 2));
			iC_AStudyDate = true;
			setSegStringAt(3, 4, 0, AStudyDate);
		}
	}
}
