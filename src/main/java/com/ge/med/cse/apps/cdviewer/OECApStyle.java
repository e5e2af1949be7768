package com.ge.med.cse.apps.cdviewer;

/**
 * Annotation style of X-ray angiography and fluoroscopy (XA, RF) images, which share the X-ray
 * annotation config and its five ROI results.
 */
public class OECApStyle extends DXDisplayApStyle {
}
