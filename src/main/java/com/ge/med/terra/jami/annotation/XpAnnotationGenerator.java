package com.ge.med.terra.jami.annotation;

import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;

import java.util.Properties;

/**
 * Creates the annotation model of an image.
 */
public interface XpAnnotationGenerator {
	/**
	 * configures the generator, e.g. the ApStyle class per image type key.
	 */
	public void setProperties(Properties props);

	/**
	 * gets the annotation model of an image and its DICOM object.
	 */
	public XpAnnotationModel getAnnotation(XpImage image, XpDicomObject obj);

	/**
	 * gets the DICOM tags ("group,element" in decimal) that the annotation of this kind of image
	 * reads.
	 */
	public String[] getNeededTags(String modality, String imageType);

	/**
	 * drops the cached annotation models.
	 */
	public void reset();
}
