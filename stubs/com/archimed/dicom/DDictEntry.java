/*
 * Stand-in for the third-party DICOM toolkit (com.archimed.dicom), written for this project:
 * one entry of the toolkit's data dictionary (tag, VR name, description, value multiplicity).
 */
package com.archimed.dicom;

public class DDictEntry {

    final int group;
    final int element;
    final int type;
    final String description;
    final String vm;

    public DDictEntry(int group, int element, String vr, String description, String vm) {
        this.group = group;
        this.element = element;
        this.type = DDictBase.getType(vr);
        this.description = description;
        this.vm = vm;
    }
}
