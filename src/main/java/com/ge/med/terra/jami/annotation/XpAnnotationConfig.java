package com.ge.med.terra.jami.annotation;

import com.ge.med.terra.jami.XpAnnotationVc;

import javax.swing.JComponent;

/**
 * Fills the run-time values of an annotation model (window, zoom, orientation, ROI results, ...)
 * from the viewport that shows it. Called by the annotation component before each paint.
 */
public interface XpAnnotationConfig {
	public void configAnnotation(XpAnnotationVc avc, JComponent vc);
}
