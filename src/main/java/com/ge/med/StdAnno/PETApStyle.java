package com.ge.med.StdAnno;

/**
 * Annotation style of PET images: the window is shown by its minimum and maximum (the run-time
 * variables windowMin and windowMax), and the study date at the top left.
 */
public class PETApStyle extends DefaultApStyle {
	boolean iC_AStudyDate;
	String AStudyDate;
	double windowMin;
	double windowMax;

	public PETApStyle() {
		super();
		setSeg(CTApStyle.studyDateSeg());
		dicomElements = CTApStyle.withTag(dicomElements, "8,32");
		assigners.put("windowMin", new varwindowMin());
		assigners.put("windowMax", new varwindowMax());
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
		// the W and L segments carry the window bounds
		setSegStringAt(7, 0, 0, "Min = " + decimalFormat("###0.0#", windowMin) + " ");
		setSegStringAt(7, 0, 1, "Max = " + decimalFormat("###0.0#", windowMax));
	}

	class varwindowMin extends ApStyle.doubleAssigner {
		public void setValue(double value) {
			windowMin = value;
		}

		public double getDoubleValue() {
			return windowMin;
		}
	}

	class varwindowMax extends ApStyle.doubleAssigner {
		public void setValue(double value) {
			windowMax = value;
		}

		public double getDoubleValue() {
			return windowMax;
		}
	}
}
