/*
 * Stand-in for the third-party DICOM toolkit (com.archimed.dicom), written for this project:
 * a person name (PN) value.
 */
package com.archimed.dicom;

public class Person {

    private final String name;

    Person(String name) {
        this.name = name;
    }

    public String toDICOMString() {
        return name;
    }

    public String toString() {
        return name;
    }
}
