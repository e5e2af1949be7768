package com.ge.med.terra.jami.j3d.vr;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Editable description of a volume rendering preset: opacity and colour control points over raw
 * voxel values, sampled into tables of size entries from start in steps of incr. Its XML form is
 * the VRPresets element, which is also the form of the .vrp preset files.
 */
public class Preset {
	public String modality = "CT";
	public double start = 0.0d;
	public double incr = 16.0d;
	public int size = 256;

	/** Opacity control points: value, opacity (0..1), sorted by value. */
	public double[][] opacity = { { 0, 0 }, { 1100, 0 }, { 1300, 0.25 }, { 1600, 0.85 }, { 4095, 0.9 } };

	/** Colour control points: value, red, green, blue (0..1), sorted by value. */
	public double[][] color = { { 0, 0, 0, 0 }, { 1100, 0.6, 0.1, 0.05 }, { 1300, 0.9, 0.5, 0.3 },
			{ 1600, 1, 1, 0.9 }, { 4095, 1, 1, 1 } };

	public Preset() {
	}

	public double getDelta() {
		return incr;
	}

	public double getStartX() {
		return start;
	}

	/** Samples the opacity curve: entry n for value start + n*incr. */
	public double[] fillOpacity() {
		double[] out = new double[size];
		for (int n = 0; n < size; n++)
			out[n] = interpolate(opacity, start + n * incr, 1);
		return out;
	}

	/** Samples the colour curves, three interleaved values per entry. */
	public double[] fillRGB() {
		double[] out = new double[3 * size];
		for (int n = 0; n < size; n++) {
			double x = start + n * incr;
			for (int c = 0; c < 3; c++)
				out[3 * n + c] = interpolate(color, x, c + 1);
		}
		return out;
	}

	/** Linear interpolation of column col of the control points at x, constant beyond the ends. */
	private static double interpolate(double[][] pts, double x, int col) {
		if (pts.length == 0)
			return 0.0d;
		if (x <= pts[0][0])
			return pts[0][col];
		for (int i = 1; i < pts.length; i++) {
			if (x <= pts[i][0]) {
				double x0 = pts[i - 1][0], x1 = pts[i][0];
				double t = (x1 > x0) ? (x - x0) / (x1 - x0) : 1.0d;
				return pts[i - 1][col] + t * (pts[i][col] - pts[i - 1][col]);
			}
		}
		return pts[pts.length - 1][col];
	}

	/** Reads the preset from a VRPresets element. */
	public void load(Element el) {
		if (el.hasAttribute("modality"))
			modality = el.getAttribute("modality");
		start = Double.parseDouble(el.getAttribute("start"));
		incr = Double.parseDouble(el.getAttribute("incr"));
		size = Integer.parseInt(el.getAttribute("size"));
		opacity = points(el.getElementsByTagName("opacity"), new String[] { "x", "a" });
		color = points(el.getElementsByTagName("color"), new String[] { "x", "r", "g", "b" });
	}

	private static double[][] points(NodeList nodes, String[] names) {
		double[][] pts = new double[nodes.getLength()][names.length];
		for (int i = 0; i < pts.length; i++) {
			Element e = (Element) nodes.item(i);
			for (int j = 0; j < names.length; j++)
				pts[i][j] = Double.parseDouble(e.getAttribute(names[j]));
		}
		return pts;
	}

	/** Returns the VRPresets element that load reads back. */
	public String getXMLelement() {
		StringBuffer w = new StringBuffer();
		w.append("<VRPresets modality=\"" + modality + "\" start=\"" + start + "\" incr=\"" + incr
				+ "\" size=\"" + size + "\">\n");
		for (int i = 0; i < opacity.length; i++)
			w.append("<opacity x=\"" + opacity[i][0] + "\" a=\"" + opacity[i][1] + "\"/>\n");
		for (int i = 0; i < color.length; i++)
			w.append("<color x=\"" + color[i][0] + "\" r=\"" + color[i][1] + "\" g=\"" + color[i][2]
					+ "\" b=\"" + color[i][3] + "\"/>\n");
		w.append("</VRPresets>\n");
		return w.toString();
	}
}
