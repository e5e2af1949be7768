package com.ge.med.idc;

import java.awt.print.Printable;

/**
 * A Printable of a DICOM image view that also names the image it shows.
 */
public interface DicomPrintable extends Printable {

    public String getESIString();

    public String getOriginalImagePath();
}
