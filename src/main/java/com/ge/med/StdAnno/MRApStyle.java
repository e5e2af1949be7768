package com.ge.med.StdAnno;

/**
 * Annotation style of MR images: the default style (field strength, flip angle, spectroscopy
 * lines) with the study date at the top left.
 */
public class MRApStyle extends DefaultApStyle {
	boolean iC_AStudyDate;
	String AStudyDate;

	public MRApStyle() {
		super();
		setSeg(CTApStyle.studyDateSeg());
		dicomElements = CTApStyle.withTag(dicomElements, "8,32");
	}

	public void reset() {
		super.reset();
		iC_AStudyDate = false;
	}

	public void build(ApStyle style) {
		super.build(style);
		if (!iC_AStudyDate) {
			AStudyDate = CTApStyle.studyDate(this, valueAccessor.getValue(8, 32, 0, 2));
			iC_AStudyDate = true;
			setSegStringAt(3, 4, 0, AStudyDate);
		}
	}
}
