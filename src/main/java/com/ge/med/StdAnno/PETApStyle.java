package com.ge.med.StdAnno;

/**
 * Annotation style of PET images: the window is shown by its minimum and maximum (the run-time
 * variables windowMin and windowMax), and the study date at the top left.
 */
public class PETApStyle extends CTApStyle {
	double windowMin;
	double windowMax;

	public PETApStyle() {
		super();
		assigners.put("windowMin", new varwindowMin());
		assigners.put("windowMax", new varwindowMax());
	}

	public void build(ApStyle style) {
		super.build(style);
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
