package com.ge.med.StdAnno;

/**
 * Annotation style of MR images: the default style (field strength, flip angle, spectroscopy
 * lines) with the study date at the top left, as the CT style shows it.
 */
public class MRApStyle extends CTApStyle {
}
