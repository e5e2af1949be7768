package com.ge.med.terra.jami;

/**
 * A medical image: the pixel image data of an XpImage together with the
 * DICOM elements that describe it.
 */
public interface XpMedicalImage extends XpImage, XpDicomObject
{
}
