package com.ge.med.StdAnno;

/**
 * Annotation style of CT localizer (scout) images.
 */
public class SCApStyle extends CTApStyle {
}
