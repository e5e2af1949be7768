/*
 * Stand-in for the third-party DICOM toolkit (com.archimed.dicom), written for this project:
 * a character set named by a defined term of Specific Character Set (0008,0005), with the Java
 * charset that decodes and encodes its values.
 */
package com.archimed.dicom.charset;

import java.nio.charset.Charset;

public class DicomCharset {

    private static final String[][] JAVA_NAMES = { { "", "US-ASCII" },
            { "ISO_IR 6", "US-ASCII" }, { "ISO 2022 IR 6", "US-ASCII" },
            { "ISO_IR 100", "ISO-8859-1" }, { "ISO 2022 IR 100", "ISO-8859-1" },
            { "ISO_IR 101", "ISO-8859-2" }, { "ISO 2022 IR 101", "ISO-8859-2" },
            { "ISO_IR 109", "ISO-8859-3" }, { "ISO 2022 IR 109", "ISO-8859-3" },
            { "ISO_IR 110", "ISO-8859-4" }, { "ISO 2022 IR 110", "ISO-8859-4" },
            { "ISO_IR 144", "ISO-8859-5" }, { "ISO 2022 IR 144", "ISO-8859-5" },
            { "ISO_IR 127", "ISO-8859-6" }, { "ISO 2022 IR 127", "ISO-8859-6" },
            { "ISO_IR 126", "ISO-8859-7" }, { "ISO 2022 IR 126", "ISO-8859-7" },
            { "ISO_IR 138", "ISO-8859-8" }, { "ISO 2022 IR 138", "ISO-8859-8" },
            { "ISO_IR 148", "ISO-8859-9" }, { "ISO 2022 IR 148", "ISO-8859-9" },
            { "ISO_IR 13", "JIS_X0201" }, { "ISO 2022 IR 13", "JIS_X0201" },
            { "ISO_IR 166", "TIS-620" }, { "ISO 2022 IR 166", "TIS-620" },
            { "ISO 2022 IR 87", "ISO-2022-JP" }, { "ISO 2022 IR 159", "ISO-2022-JP-2" },
            { "ISO 2022 IR 149", "ISO-2022-KR" }, { "ISO_IR 192", "UTF-8" },
            { "GB18030", "GB18030" } };

    private final String definedTerm;
    private final Charset charset;

    DicomCharset(String definedTerm) {
        this.definedTerm = definedTerm;
        Charset cs = null;
        for (String[] n : JAVA_NAMES)
            if (n[0].equals(definedTerm) && Charset.isSupported(n[1]))
                cs = Charset.forName(n[1]);
        this.charset = cs == null ? Charset.forName("ISO-8859-1") : cs;
    }

    /** The character sets of a (0008,0005) value; an empty value gives the default repertoire. */
    public static DicomCharset[] forTerms(String[] terms) {
        if (terms == null || terms.length == 0)
            return new DicomCharset[] { new DicomCharset("") };
        DicomCharset[] cs = new DicomCharset[terms.length];
        for (int i = 0; i < terms.length; i++)
            cs[i] = new DicomCharset(terms[i] == null ? "" : terms[i].trim());
        return cs;
    }

    public String getDefinedTerm() {
        return definedTerm;
    }

    public Charset getCharset() {
        return charset;
    }
}
