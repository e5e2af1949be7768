/*
 * Stand-in for the third-party DICOM toolkit (com.archimed.dicom), written for this project:
 * the error raised by the toolkit's data set operations.
 */
package com.archimed.dicom;

public class DicomException extends Exception {

    public DicomException(String message) {
        super(message);
    }
}
