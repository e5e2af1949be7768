package com.ge.med.StdAnno;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the annotation styles. A style holds a table of segments by quadrant, line and position
 * (filled by initLayout through setSeg), the groups that switch segments on and off, and the
 * run-time variables that the viewer sets (window, zoom, orientation, ...). On each paint, build
 * computes the text of the segments from the DICOM values and the run-time variables, and the
 * visible segments go to the text drawer.
 */
public abstract class ApStyle {
	private static final int NUM_QUADS = 9;

	/** per quadrant: line number -> segments of the line in position order */
	private Map[] quads = new Map[NUM_QUADS];
	private int currentPriority = 0;
	private ApTextDrawer textDrawer = null;
	private ArrayList topGroups = new ArrayList();
	private int nextTopGroup = 0;
	private Map groups = new HashMap();

	protected ApDicomAccessor valueAccessor = null;
	protected int nbGroups = 0;
	protected boolean[] groupOn = new boolean[0];
	protected String[] groupName = new String[0];
	/** run-time variable name -> its assigner */
	protected Map assigners = new HashMap();
	/** the DICOM elements the style reads, as "group,element" in decimal */
	protected String[] dicomElements = new String[0];

	public ApStyle() {
		for (int i = 0; i < NUM_QUADS; i++)
			quads[i] = new java.util.TreeMap();
	}

	/**
	 * clears the computed values, so the next build computes every segment again.
	 */
	public abstract void reset();

	/**
	 * computes the text of the segments.
	 */
	public abstract void build(ApStyle style);

	public abstract int getNumberOfLocations();

	/**
	 * description of an annotation key in a language.
	 */
	public abstract String getTooltip(int language, int key);

	public void setValueAccessor(ApDicomAccessor accessor) {
		valueAccessor = accessor;
	}

	public void setTextDrawer(ApTextDrawer drawer) {
		textDrawer = drawer;
	}

	public String[] getDicomTags() {
		return dicomElements;
	}

	public void setCurrentPriority(int priority) {
		currentPriority = priority;
	}

	public int getCurrentPriority() {
		return currentPriority;
	}

	// ---------------------------------------------------------------- segments

	protected void setSeg(ApSeg seg) {
		ArrayList line = (ArrayList) quads[seg.location.quadrant].get(new Integer(seg.location.line));
		if (line == null) {
			line = new ArrayList();
			quads[seg.location.quadrant].put(new Integer(seg.location.line), line);
		}
		int i = 0;
		while (i < line.size() && ((ApSeg) line.get(i)).location.position <= seg.location.position)
			i++;
		line.add(i, seg);
	}

	/**
	 * sets the text of the segment at a quadrant, line and position.
	 */
	protected void setSegStringAt(int quadrant, int line, int position, String text) {
		ArrayList segs = (ArrayList) quads[quadrant].get(new Integer(line));
		if (segs == null)
			return;
		for (int i = 0; i < segs.size(); i++) {
			ApSeg seg = (ApSeg) segs.get(i);
			if (seg.location.position == position) {
				seg.string.setLength(0);
				if (text != null)
					seg.string.append(text);
			}
		}
	}

	public int getNumQuads() {
		return NUM_QUADS;
	}

	/** first line of a quadrant; a quadrant without segments gives a last line below its start line */
	public int getStartLine(int quadrant) {
		return quads[quadrant].isEmpty() ? 0 : ((Integer) ((java.util.TreeMap) quads[quadrant]).firstKey()).intValue();
	}

	public int getLastLine(int quadrant) {
		return quads[quadrant].isEmpty() ? -1 : ((Integer) ((java.util.TreeMap) quads[quadrant]).lastKey()).intValue();
	}

	public int getNumSegments(int quadrant, int line) {
		ArrayList segs = (ArrayList) quads[quadrant].get(new Integer(line));
		return segs == null ? 0 : segs.size();
	}

	public ApSeg getSegAt(int quadrant, int line, int index) {
		ArrayList segs = (ArrayList) quads[quadrant].get(new Integer(line));
		return segs == null || index >= segs.size() ? null : (ApSeg) segs.get(index);
	}

	/**
	 * builds the segment texts and draws the segments whose group is on and whose priority is at
	 * least the current priority.
	 */
	public void paintAnnotation() {
		build(this);
		if (textDrawer == null)
			return;
		textDrawer.open();
		for (int q = 0; q < NUM_QUADS; q++) {
			for (int l = getStartLine(q); l <= getLastLine(q); l++) {
				int n = getNumSegments(q, l);
				for (int s = 0; s < n; s++) {
					ApSeg seg = getSegAt(q, l, s);
					if (groupOn[seg.groupNumber] && seg.priority >= currentPriority)
						textDrawer.draw(seg.string, seg.location, seg.appearance, seg.annotationKey);
				}
			}
		}
		textDrawer.close();
	}

	// ---------------------------------------------------------------- groups

	protected void addTopGroup(ApGroup group) {
		topGroups.add(group);
	}

	protected void addGroup(ApGroup group) {
		groups.put(group.getGroupName(), group);
	}

	public ApGroup getGroup(String name) {
		return (ApGroup) groups.get(name);
	}

	public ApGroup getFirstGroup() {
		nextTopGroup = 0;
		return getNextGroup();
	}

	public ApGroup getNextGroup() {
		return nextTopGroup < topGroups.size() ? (ApGroup) topGroups.get(nextTopGroup++) : null;
	}

	public void setAllGroupsOn() {
		java.util.Arrays.fill(groupOn, true);
	}

	public void setAllGroupsOff() {
		java.util.Arrays.fill(groupOn, false);
	}

	// ---------------------------------------------------------------- run-time variables

	public void setRTVar(String name, String value) {
		AssignerVar v = (AssignerVar) assigners.get(name);
		if (v != null)
			v.setValue(value);
	}

	public void setRTVar(String name, int value) {
		AssignerVar v = (AssignerVar) assigners.get(name);
		if (v != null)
			v.setValue(value);
	}

	public void setRTVar(String name, double value) {
		AssignerVar v = (AssignerVar) assigners.get(name);
		if (v != null)
			v.setValue(value);
	}

	public void setRTVar(String name, boolean value) {
		setRTVar(name, String.valueOf(value));
	}

	/**
	 * Sets one run-time variable of a style; each kind takes the other kinds of value converted.
	 */
	public abstract static class AssignerVar {
		public abstract void setValue(String value);

		public abstract void setValue(int value);

		public abstract void setValue(double value);
	}

	public abstract static class StringAssigner extends AssignerVar {
		public abstract String getStringValue();

		public void setValue(int value) {
			setValue(String.valueOf(value));
		}

		public void setValue(double value) {
			setValue(String.valueOf(value));
		}
	}

	public abstract static class intAssigner extends AssignerVar {
		public abstract int getIntValue();

		public void setValue(String value) {
			setValue(toInt(value));
		}

		public void setValue(double value) {
			setValue((int) value);
		}
	}

	public abstract static class doubleAssigner extends AssignerVar {
		public abstract double getDoubleValue();

		public void setValue(String value) {
			setValue(toFloat(value));
		}

		public void setValue(int value) {
			setValue((double) value);
		}
	}

	// ---------------------------------------------------------------- text functions of the styles

	/** the text without leading and trailing blanks and NULs; null gives "" */
	protected static String clean(String s) {
		if (s == null)
			return "";
		int b = 0, e = s.length();
		while (b < e && s.charAt(b) <= ' ')
			b++;
		while (e > b && s.charAt(e - 1) <= ' ')
			e--;
		return s.substring(b, e);
	}

	protected static boolean isBlank(String s) {
		return clean(s).length() == 0;
	}

	protected static int strlen(String s) {
		return s == null ? 0 : s.length();
	}

	/** index of sub in s, or -1 */
	protected static int strindex(String s, String sub) {
		return s == null ? -1 : s.indexOf(sub);
	}

	/** the characters from start up to end (exclusive), within the text */
	protected static String midstr(String s, int start, int end) {
		if (s == null)
			return "";
		end = Math.min(end, s.length());
		start = Math.max(0, start);
		return start >= end ? "" : s.substring(start, end);
	}

	protected static String replace(String s, String from, String to) {
		return s == null ? "" : s.replace(from, to);
	}

	/** the value at index of a backslash-separated DICOM multi-value, or "" */
	protected static String split(String s, int index) {
		if (s == null)
			return "";
		String[] values = s.split("\\\\", -1);
		return index >= 0 && index < values.length ? values[index] : "";
	}

	/** number of values of s separated by sep */
	protected static int splitCount(String s, String sep) {
		if (s == null || s.length() == 0)
			return 0;
		int n = 1;
		for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, i + sep.length()))
			n++;
		return n;
	}

	/** the leading number of the text as an integer ("045" gives 45, "12.7" 12); else 0 */
	protected static int toInt(String s) {
		return (int) toFloat(s);
	}

	/** the leading number of the text; else 0 */
	protected static double toFloat(String s) {
		s = clean(s);
		int e = 0;
		while (e < s.length() && "+-.0123456789eE".indexOf(s.charAt(e)) >= 0)
			e++;
		for (; e > 0; e--) {
			try {
				return Double.parseDouble(s.substring(0, e));
			} catch (NumberFormatException ex) {
			}
		}
		return 0.0;
	}

	protected static String decimalFormat(String pattern, double value) {
		return new DecimalFormat(pattern).format(value);
	}

	/** formatted and padded with leading blanks to width */
	protected static String decimalFormat(String pattern, int width, double value) {
		StringBuffer sb = new StringBuffer(decimalFormat(pattern, value));
		while (sb.length() < width)
			sb.insert(0, ' ');
		return sb.toString();
	}
}
