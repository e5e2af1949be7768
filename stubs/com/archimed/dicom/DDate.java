/*
 * Stand-in for the third-party DICOM toolkit (com.archimed.dicom), written for this project:
 * a date (DA) value, kept in its DICOM form yyyyMMdd (a range keeps its '-').
 */
package com.archimed.dicom;

public class DDate {

    private final String date;

    DDate(String date) {
        // the old ACR-NEMA form yyyy.mm.dd is turned into yyyymmdd
        this.date = date.length() == 10 && date.charAt(4) == '.' ? date.replace(".", "") : date;
    }

    public String toDICOMString() {
        return date;
    }

    public String toString() {
        return date;
    }
}
