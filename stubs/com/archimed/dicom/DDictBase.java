/*
 * Stand-in for the third-party DICOM toolkit (com.archimed.dicom), written for this project:
 * the toolkit's data dictionary. It knows the VR codes and the tags the toolkit itself needs
 * (file meta information, directory records, items, character set); applications add the rest
 * with addEntry.
 */
package com.archimed.dicom;

import java.util.HashMap;
import java.util.Map;

public class DDictBase {

    /** VR names; a VR's type code is its index here. */
    static final String[] TYPE_NAMES = { "UN", "AE", "AS", "AT", "CS", "DA", "DS", "DT", "FL",
            "FD", "IS", "LO", "LT", "OB", "OF", "OW", "PN", "SH", "SL", "SQ", "SS", "ST", "TM",
            "UI", "UL", "US", "UT" };

    static final int tUN = 0;

    private static final Map<Integer, DDictEntry> entries = new HashMap<Integer, DDictEntry>();

    static {
        String[][] base = {
                { "00020000", "UL", "File Meta Information Group Length" },
                { "00020001", "OB", "File Meta Information Version" },
                { "00020002", "UI", "Media Storage SOP Class UID" },
                { "00020003", "UI", "Media Storage SOP Instance UID" },
                { "00020010", "UI", "Transfer Syntax UID" },
                { "00020012", "UI", "Implementation Class UID" },
                { "00020013", "SH", "Implementation Version Name" },
                { "00020016", "AE", "Source Application Entity Title" },
                { "00041130", "CS", "File-set ID" },
                { "00041200", "UL", "Offset of the First Directory Record" },
                { "00041202", "UL", "Offset of the Last Directory Record" },
                { "00041212", "US", "File-set Consistency Flag" },
                { "00041220", "SQ", "Directory Record Sequence" },
                { "00041400", "UL", "Offset of the Next Directory Record" },
                { "00041410", "US", "Record In-use Flag" },
                { "00041420", "UL", "Offset of Referenced Lower-Level Directory Entity" },
                { "00041430", "CS", "Directory Record Type" },
                { "00041500", "CS", "Referenced File ID" },
                { "00041510", "UI", "Referenced SOP Class UID in File" },
                { "00041511", "UI", "Referenced SOP Instance UID in File" },
                { "00041512", "UI", "Referenced Transfer Syntax UID in File" },
                { "00080005", "CS", "Specific Character Set" },
                { "00080016", "UI", "SOP Class UID" },
                { "00080018", "UI", "SOP Instance UID" },
                { "7FE00010", "OW", "Pixel Data" } };
        for (String[] b : base) {
            int tag = (int) Long.parseLong(b[0], 16);
            addEntry(new DDictEntry(tag >>> 16, tag & 0xffff, b[1], b[2], "1"));
        }
    }

    static int getType(String vr) {
        for (int i = 0; i < TYPE_NAMES.length; i++)
            if (TYPE_NAMES[i].equals(vr))
                return i;
        return tUN;
    }

    static DDictEntry getEntry(int group, int element) {
        return entries.get((group << 16) | (element & 0xffff));
    }

    /** Name of a type code, e.g. "US". */
    public static String getTypeName(int type) {
        return (type >= 0 && type < TYPE_NAMES.length) ? TYPE_NAMES[type] : "UN";
    }

    /** The type code of a tag, or Integer.MAX_VALUE when the dictionary lacks it. */
    public static int lookupDDict(int group, int element) {
        DDictEntry e = getEntry(group, element);
        return e == null ? Integer.MAX_VALUE : e.type;
    }

    public static void addEntry(DDictEntry entry) {
        entries.put((entry.group << 16) | (entry.element & 0xffff), entry);
    }
}
