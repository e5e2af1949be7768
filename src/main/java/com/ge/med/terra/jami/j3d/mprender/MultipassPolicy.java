package com.ge.med.terra.jami.j3d.mprender;

import com.ge.med.idc.IterativeRenderer;
import com.ge.med.terra.jami.ParallelTaskManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Rules that choose a multipass algorithm, read from a policy stream such as local_mpass.xml:
 * <pre>
 * &lt;MultipassPolicy&gt;
 *   &lt;rule style="VOLUME" maxPixels="65536" maxSteps="0" algorithm="class name"/&gt; ...
 * &lt;/MultipassPolicy&gt;
 * </pre>
 * The first rule whose style (absent: any), maxPixels (buffer width*height, absent: any) and
 * maxSteps (samples per ray, absent or 0: any) fit gives the algorithm.
 */
public class MultipassPolicy {
	static class Rule {
		String style;
		long maxPixels;
		double maxSteps;
		String algorithm;

		boolean matches(String rstyle, long pixels, double nsteps) {
			return (style == null || style.equals(rstyle)) && (maxPixels <= 0 || pixels <= maxPixels)
					&& (maxSteps <= 0 || nsteps <= maxSteps);
		}
	}

	private List rules = new ArrayList();

	public MultipassPolicy(InputStream is) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			NodeList nodes = db.parse(is).getElementsByTagName("rule");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				Rule r = new Rule();
				r.style = e.hasAttribute("style") ? e.getAttribute("style") : null;
				r.maxPixels = e.hasAttribute("maxPixels") ? Long.parseLong(e.getAttribute("maxPixels")) : 0;
				r.maxSteps = e.hasAttribute("maxSteps") ? Double.parseDouble(e.getAttribute("maxSteps")) : 0;
				r.algorithm = e.getAttribute("algorithm");
				rules.add(r);
			}
		} catch (Exception e) {
			System.err.println("MultipassPolicy: cannot read policy: " + e);
		}
	}

	public MultipassMap createMultipassMap(IterativeRenderer renderer, ParallelTaskManager ptm) {
		return new DefaultMultipassMap(renderer, ptm, rules);
	}
}
