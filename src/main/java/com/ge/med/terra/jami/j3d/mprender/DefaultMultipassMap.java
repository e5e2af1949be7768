/*
 * Chooses the multipass algorithm for a render by walking the rules in order and returning the
 * first whose algorithm can be built, with the one-pass algorithm as the fallback. Each algorithm
 * is made by reflection on first use and kept, one per class name. Each one is tied to the
 * renderer given at construction, so later lookups return the same instance.
 */
package com.ge.med.terra.jami.j3d.mprender;

import com.ge.med.idc.IterativeRenderer;
import com.ge.med.idc.MultipassAlgorithm;
import com.ge.med.terra.jami.ParallelTaskManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the algorithm of the first rule that fits the render style, the buffer size and the
 * samples per ray. Without rules every buffer is rendered in one pass.
 */
public class DefaultMultipassMap implements MultipassMap {
	private IterativeRenderer renderer;
	private ParallelTaskManager ptm;
	private List rules;
	private List algorithms = new ArrayList();
	private String style = "";

	public DefaultMultipassMap(IterativeRenderer renderer, ParallelTaskManager ptm) {
		this(renderer, ptm, new ArrayList());
	}

	/**
	 * Package-private so that MultipassPolicy can hand over its parsed rule list, which is kept as
	 * given.
	 */
	DefaultMultipassMap(IterativeRenderer renderer, ParallelTaskManager ptm, List rules) {
		this.renderer = renderer;
		this.ptm = ptm;
		this.rules = rules;
	}

	public void setRenderStyle(String style) {
		this.style = (style == null) ? "" : style;
	}

	public MultipassAlgorithm getMultipassAlgorithm(int w, int h, double nsteps) {
		for (int i = 0; i < rules.size(); i++) {
			MultipassPolicy.Rule r = (MultipassPolicy.Rule) rules.get(i);
			// The pixel count is taken as a long so that a buffer such as 65536 x 65536 does not
			// overflow int before the comparison.
			if (r.matches(style, (long) w * h, nsteps)) {
				MultipassAlgorithm a = algorithm(r.algorithm);
				// A rule whose class cannot be made yields null, and the search goes on to the
				// next rule.
				if (a != null)
					return a;
			}
		}
		return algorithm(OnepassAlgorithm.class.getName());
	}

	public MultipassAlgorithm[] getSupportedMultipassAlgorithms() {
		for (int i = 0; i < rules.size(); i++)
			algorithm(((MultipassPolicy.Rule) rules.get(i)).algorithm);
		algorithm(OnepassAlgorithm.class.getName());
		return (MultipassAlgorithm[]) algorithms.toArray(new MultipassAlgorithm[algorithms.size()]);
	}

	/** The one instance of the named class, made with the (ParallelTaskManager) or no-arg constructor. */
	private MultipassAlgorithm algorithm(String className) {
		for (int i = 0; i < algorithms.size(); i++)
			if (algorithms.get(i).getClass().getName().equals(className))
				return (MultipassAlgorithm) algorithms.get(i);
		// A failure is not recorded, so the class is tried again on each later lookup.
		MultipassAlgorithm a = null;
		try {
			Class c = Class.forName(className);
			try {
				a = (MultipassAlgorithm) c.getConstructor(new Class[] { ParallelTaskManager.class }).newInstance(new Object[] { ptm });
			} catch (NoSuchMethodException e) {
				a = (MultipassAlgorithm) c.getConstructor((Class[]) null).newInstance((Object[]) null);
			}
		} catch (Exception e) {
			System.err.println("DefaultMultipassMap: cannot create " + className + ": " + e);
			return null;
		}
		a.setT3DIRenderer(renderer);
		algorithms.add(a);
		return a;
	}
}
