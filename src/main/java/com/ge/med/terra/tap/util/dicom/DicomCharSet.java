package com.ge.med.terra.tap.util.dicom;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.util.SimpleUtilities;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * The different character sets that DICOM can utilize. These values
 * correspond directly to the "Defined Terms" in DICOM Attribute
 * (0008,0005) Specific Character Set, each with its escape sequences
 * and the matching Java character set.
 * <p>
 * The default character set is read from the "tap.dicom.charset.default"
 * property; aliases for the defined terms can be configured with
 * "tap.dicom.charset.alias.&lt;constant name&gt;" properties.
 */
public enum DicomCharSet {

    /**
     * Declaration order matters: get(byte[]) returns the first constant whose escape sequence
     * matches. A G0_DEFAULT escape therefore always resolves to ISO_2022_IR_6, never to a later
     * code extension that shares it.
     */
    DEFAULT("", "Default repertoire",
            null, null,
            "US-ASCII"),

    // ISO 8859 ISO 8859 Latin Alphabet 1
    ISO_IR_100("ISO_IR 100", "Latin alphabet No. 1",
               null, null,
               "ISO-8859-1"),

    // ISO 8859 ISO 8859 Latin Alphabet 2
    ISO_IR_101("ISO_IR 101", "Latin alphabet No. 2",
               null, null,
               "ISO-8859-2"),

    // ISO 8859 ISO 8859 Latin Alphabet 3
    ISO_IR_109("ISO_IR 109", "Latin alphabet No. 3",
               null, null,
               "ISO-8859-3"),

    // ISO 8859 ISO 8859 Latin Alphabet 4
    ISO_IR_110("ISO_IR 110", "Latin alphabet No. 4",
               null, null,
               "ISO-8859-4"),

    // ISO 8859 ISO 8859 CYRILLIC
    ISO_IR_144("ISO_IR 144", "Cyrillic",
               null, null,
               "ISO-8859-5"),

    // ISO 8859 ISO 8859 ARABIC
    ISO_IR_127("ISO_IR 127", "Arabic",
               null, null,
               "ISO-8859-6"),

    // ISO 8859 ISO 8859 GREEK
    ISO_IR_126("ISO_IR 126", "Greek",
               null, null,
               "ISO-8859-7"),

    // ISO 8859 ISO 8859 HEBREW
    ISO_IR_138("ISO_IR 138", "Hebrew",
               null, null,
               "ISO-8859-8"),

    // ISO 8859 ISO 8859 Latin Alphabet 5 (Turkish)
    ISO_IR_148("ISO_IR 148", "Latin alphabet No. 5",
               null, null,
               "ISO-8859-9"),

    // Japanase (jis x 201-1976)
    ISO_IR_13("ISO_IR 13", "Japanese",
               null, null,
              "JIS_X0201"),

    // ISO 8859 ISO 8859 THAI
    ISO_IR_166("ISO_IR 166", "Thai",
               null, null,
               "TIS-620"),

    // Default repertoire (ASCII)
    ISO_2022_IR_6("ISO 2022 IR 6", "Default repertoire (Code Extensions)",
                  null, Entity.G0_DEFAULT,
                  "US-ASCII"),

    /**
     * Code extension sets carry a G1 escape for their own set and a G0 escape back to the default
     * repertoire.
     */
    ISO_2022_IR_100("ISO 2022 IR 100", "Latin alphabet No. 1 (Code Extensions)",
                    Entity.G1_1_BYTE, Entity.G0_DEFAULT,
                    "ISO-8859-1"),

    // ISO 8859 ISO 8859 Latin Alphabet 2
    ISO_2022_IR_101("ISO 2022 IR 101", "Latin alphabet No. 2 (Code Extensions)",
                    Entity.G1_2_BYTE, Entity.G0_DEFAULT,
                    "ISO-8859-2"),

    // ISO 8859 ISO 8859 Latin Alphabet 3
    ISO_2022_IR_109("ISO 2022 IR 109", "Latin alphabet No. 3 (Code Extensions)",
                    Entity.G1_3_BYTE, Entity.G0_DEFAULT,
                    "ISO-8859-3"),

    // ISO 8859 ISO 8859 Latin Alphabet 4
    ISO_2022_IR_110("ISO 2022 IR 110", "Latin alphabet No. 4 (Code Extensions)",
                    Entity.G1_4_BYTE, Entity.G0_DEFAULT,
                    "ISO-8859-4"),

    // ISO 8859 ISO 8859 CYRILLIC
    ISO_2022_IR_144("ISO 2022 IR 144", "Cyrillic (Code Extensions)",
                    Entity.G1_5_BYTE, Entity.G0_DEFAULT,
                    "ISO-8859-5"),

    // ISO 8859 ISO 8859 ARABIC
    ISO_2022_IR_127("ISO 2022 IR 127", "Arabic (Code Extensions)",
                    Entity.G1_6_BYTE, Entity.G0_DEFAULT,
                    "ISO-8859-6"),

    // ISO 8859 ISO 8859 GREEK
    ISO_2022_IR_126("ISO 2022 IR 126", "Greek (Code Extensions)",
                    Entity.G1_7_BYTE, Entity.G0_DEFAULT,
                    "ISO-8859-7"),

    // ISO 8859 ISO 8859 HEBREW
    ISO_2022_IR_138("ISO 2022 IR 138", "Hebrew (Code Extensions)",
                    Entity.G1_8_BYTE, Entity.G0_DEFAULT,
                    "ISO-8859-8"),

    // ISO 8859 ISO 8859 Latin Alphabet 5
    ISO_2022_IR_148("ISO 2022 IR 148", "Latin alphabet No. 5 (Code Extensions)",
                    Entity.G1_9_BYTE, Entity.G0_DEFAULT,
                    "ISO-8859-9"),

    // Japanese (JIS X 0201) with its own G1 and G0 escape sequences
    ISO_2022_IR_13("ISO 2022 IR 13", "Japanese (Code Extensions)",
                   Entity.G1_JIS_X0201, Entity.G0_JIS_X0201,
                   "JIS_X0201"),

    // Thai
    ISO_2022_IR_166("ISO 2022 IR 166", "Thai (Code Extensions)",
                    Entity.G1_10_BYTE, Entity.G0_DEFAULT,
                    "TIS-620"),

    // Japanase (JIS X 0208)
    ISO_2022_IR_87("ISO 2022 IR 87", "Japanese (JIS X 0208)",
                   Entity.G1_JIS_X0208, null,
                   "x-JIS0208"),

    // Japanese (JIS X 0212-1990), which DICOM refers to as JIS X 0212
    ISO_2022_IR_159("ISO 2022 IR 159", "Japanese (JIS X 0212)",
                    Entity.G1_JIS_X0212, null,
                    "JIS_X0212-1990"),

    // Korean (KS X 1001)
    ISO_2022_IR_149("ISO 2022 IR 149", "Korean (KS X 1001)",
                    Entity.G1_KS_X1001, null,
                    "EUC-KR"),

    // UTF-8
    ISO_IR_192("ISO_IR 192", "Unicode in UTF-8",
               null, null,
               "UTF-8"),

    // Chinese, PRC (GB18030)
    GB18030("GB18030", "Simplified Chinese, PRC standard",
            null, null,
            "GB18030");


    // Instance member variables

    /** Human readable description */
    private String description;

    /** DICOM defined term */
    private String definedTerm;

    /** Escape sequence bytes */
    private byte[] escapeSequenceG1;
    /**
     * Null when the set has no such escape; get(byte[]) never matches a null entry.
     */
    private byte[] escapeSequenceG0;

    /** Matching Java character set name. */
    private String javaCharsetName;

    /** The configured default character set. */
    private static DicomCharSet[] DEFAULT_CHARSET = new DicomCharSet[1];

    // Static members

    /** Lookup Map of character sets by defined term or alias. */
    private static final Map<String, DicomCharSet> lookup = new HashMap<String, DicomCharSet>();


    static {
        // Now configure system default from the system property
        String chars = Tap.getProperty("tap.dicom.charset.default");
        // Runs after all constants exist. The default is set before lookup is filled, but it is
        // found by constant name through valueOf, so it needs no lookup.
        setDefaultCharSet(chars);

        // Add aliases from system properties of the form
        //   tap.dicom.charset.alias.ISO_IR_13=Japanese,Japan,JP
        for (DicomCharSet charset : DicomCharSet.values()) {
            // Later puts win: an alias replaces a defined term registered earlier in this loop,
            // and is itself replaced by a defined term registered later.
            lookup.put(charset.getDefinedTerm(), charset);
            // Property keys use the constant name, e.g. tap.dicom.charset.alias.ISO_IR_100, not
            // the defined term.
            charset.setDefinedTermAlias(Tap.getProperty("tap.dicom.charset.alias." + charset.name()));
        }
    }

    // Private Classes
    /** Escape sequences of the code extensions */
    private static class Entity {

        /* G0 escape sequence of the default repertoire */

        private static final byte G0_DEFAULT[] = {0x28, 0x42};

        /* G1 escape sequences of the single-byte ISO 8859 code extensions */

        private static final byte G1_1_BYTE[] = {0x2D, 0x41};

        private static final byte G1_2_BYTE[] = {0x2D, 0x42};

        private static final byte G1_3_BYTE[] = {0x2D, 0x43};

        private static final byte G1_4_BYTE[] = {0x2D, 0x44};

        private static final byte G1_5_BYTE[] = {0x2D, 0x4C};

        private static final byte G1_6_BYTE[] = {0x2D, 0x47};

        private static final byte G1_7_BYTE[] = {0x2D, 0x46};

        private static final byte G1_8_BYTE[] = {0x2D, 0x48};

        private static final byte G1_9_BYTE[] = {0x2D, 0x4D};

        private static final byte G1_10_BYTE[] = {0x2D, 0x54};



        private static final byte G1_JIS_X0201[] = {0x29, 0x49};

        private static final byte G0_JIS_X0201[] = {0x28, 0x4A};


        /* Multibyte escape sequence (Japanese) */

        private static final byte G1_JIS_X0208[] = {0x24, 0x42};

        /* Multibyte escape sequence (Japanese) */

        private static final byte G1_JIS_X0212[] = {0x24, 0x28, 0x44};

        /* Multibyte escape sequence (Korean) */

        private static final byte G1_KS_X1001[] = {0x24, 0x29, 0x43};

    }

    /**
     * Typesafe enum constructor
     */
    private DicomCharSet(String definedTerm,
                         String description,
                         byte[] escapeSequenceG1,
                         byte[] escapeSequenceG0,
                         String javaCharsetName) {

        // Every constant passes a non-null term, so this can only fail while the class loads.
        if (null == definedTerm) {
            throw new IllegalArgumentException("DICOM defined term cannot be 'null'.");
        }

        this.description = description;
        this.definedTerm = definedTerm;
        this.escapeSequenceG1 = escapeSequenceG1;
        this.escapeSequenceG0 = escapeSequenceG0;
        this.javaCharsetName = javaCharsetName;

        // Dicom Character set is OK check if this is supported on the Java side
        try {
            // An unsupported Java charset is only logged. The constant stays usable, but
            // getJavaCharset() and decoding by its name throw later.
            if (!Charset.isSupported(javaCharsetName)) {
                Tap.log.log(Level.WARNING, "Charset " + definedTerm + " (" + javaCharsetName + ") not available, no decoding/encoding in this charset possible.");
            }
        } catch (IllegalCharsetNameException ce) {
            Tap.log.log(Level.WARNING, "Charset " + definedTerm + " (" + javaCharsetName + ") not available, no decoding/encoding in this charset possible. ", ce);
        }

    }

    /**
     * Get DICOM Character Set type's description.
     *
     * @return DICOM description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get DICOM Character Set type defined term.
     *
     * @return DICOM defined term
     */
    public String getDefinedTerm() {
        return definedTerm;
    }

    /**
     * Add aliases by which {@link #get(String)} finds this character set.
     *
     * @param aliases a single or comma separated list of aliases, may be null
     */
    public void setDefinedTermAlias( String aliases ) {
        if (null != aliases) {
            // "Japanese, Japan" gives the aliases "Japanese" and "Japan" after trimming.
            String[] aliasArray = aliases.split(",");
            for (String alias : aliasArray) {
                alias=alias.trim();
                Tap.log.log(Level.INFO, "Adding {0} alias to {1}", new Object[] {alias, this});
                // Aliases only accumulate in the static map; nothing here removes one.
                lookup.put(alias, this);
            }
        }
    }

    /**
     * Get escape sequence for G1 characters.  Note: this is not
     * necessarily a 2 character sequence.
     *
     * @return escape sequence for DICOM G1 characters
     */
    public byte[] getEscapeSequenceG1() {
        // Returns the internal array; changing it changes what get(byte[]) matches.
        return escapeSequenceG1;
    }

    /**
     * Get escape sequence for G0 characters.  Note: this is not
     * necessarily a 2 character sequence.
     *
     * @return escape sequence for DICOM G0 characters
     */
    public byte[] getEscapeSequenceG0() {
        return escapeSequenceG0;
    }

    /**
     * Get name of matching Java character set. This may not be
     * supported on certain operating systems or Java platforms.
     *
     * @return a Java character set name
     */
    public String getJavaCharsetName() {
        return javaCharsetName;
    }

    /**
     * Get the matching Java character set.
     *
     * @return a Java character set
     */
    public Charset getJavaCharset() {
        // Throws UnsupportedCharsetException when the platform lacks the charset.
        return Charset.forName(javaCharsetName);
    }

    /**
     * Get the DICOM character set for a single defined term or a configured alias.
     *
     * @param stringVal the DICOM defined term, for example ISO_IR 100
     *
     * @return the associated DICOM character set, or null if it is unknown
     */
    public static DicomCharSet get(String stringVal) {
        // Exact, case- and space-sensitive match: "ISO_IR 100" is found, but "ISO_IR_100" is not
        // unless it is configured as an alias.
        return (DicomCharSet)lookup.get(stringVal);
    }

    /**
     * Get the character set with a particular G1 or G0 escape sequence.
     *
     * @param esc escape sequence
     *
     * @return the associated DICOM character set, or null if none matches
     */
    public static DicomCharSet get(byte[] esc) {
        // Linear scan in declaration order; the first match wins.
        DicomCharSet dicomCharSets[] = DicomCharSet.values();
        for (DicomCharSet dicomCharSet : dicomCharSets) {
            // check the G1 escape sequence
            if (Arrays.equals(esc, dicomCharSet.escapeSequenceG1)) {
                return dicomCharSet;
            }
            // check the G0 escape sequence
            if (Arrays.equals(esc, dicomCharSet.escapeSequenceG0)) {
                return dicomCharSet;
            }
        }

        return null;
    }

    /**
     * Get default character set.
     *
     * @return default DICOM character set
     */
    public static DicomCharSet[] getDefaultCharSet() {
        // Returns the shared array itself, not a copy; writing into it changes the default for
        // every caller.
        return DEFAULT_CHARSET;
    }

    /**
     * Set the default DICOM character repertoire by its constant name. The
     * property <code>tap.dicom.charset.default</code> is passed here when
     * this class is loaded.
     *
     * @param dfltCharSet constant name of the character set; if null or empty
     *                    {@link #DEFAULT} is used, if unknown the default is
     *                    not changed
     */
    public static void setDefaultCharSet(String dfltCharSet) {

        // if no name is given use the default repertoire
        if (null == dfltCharSet || "".equals(dfltCharSet)) {
            setDefaultCharSet((DicomCharSet) null);
            return;
        }

        // Some new default could be given
        try {
            // valueOf expects the constant name, such as ISO_IR_100, not the defined term "ISO_IR
            // 100".
            setDefaultCharSet(DicomCharSet.valueOf(dfltCharSet));

        } catch (IllegalArgumentException ex) {
            Tap.log.log(Level.WARNING, "Invalid DICOM defined term [{0}]. Default not changed.", dfltCharSet);
        }
    }

    /**
     * Set the default DICOM character repertoire.  If the DICOM character set
     * is <code>null</code>, then the default DICOM character set will be set
     * to {@link #DEFAULT}.
     *
     * @param dfltCharSet character set to be used by default
     */
    public static void setDefaultCharSet(DicomCharSet dfltCharSet) {

        // Check for default character set
        if (null == dfltCharSet) {
            Tap.log.log(Level.INFO, "Setting default DICOM character repertoire [{0}]",
                    (Object)DicomCharSet.DEFAULT);
            // Writes into the single shared array, so arrays already returned by
            // getDefaultCharSet() or getDicomCharSets() see the new default.
            DEFAULT_CHARSET[0] = DicomCharSet.DEFAULT;
            // Check for new character set
        } else {
            Tap.log.log(Level.INFO, "Changing default repertoire to [{0}]",
                    (Object)dfltCharSet);
            DEFAULT_CHARSET[0] = dfltCharSet;
        }

    }

    /**
     * Format an array of DICOM character sets into a String using the "\"
     * character to concatenate the values.
     *
     * @param dicomCharSets array DICOM character set
     *
     * @return concantenated DICOM defined terms
     */
    public static String getTag85(DicomCharSet[] dicomCharSets) {

        // Inverse of getDicomCharSets for resolved values: {ISO_2022_IR_6, ISO_2022_IR_87} gives
        // "ISO 2022 IR 6\ISO 2022 IR 87".
        StringBuffer charSets = new StringBuffer();
        for (int i = 0; i < dicomCharSets.length; i++) {
            if (i > 0) {
                charSets.append("\\");
            }
            charSets.append(dicomCharSets[i].getDefinedTerm());
        }
        return charSets.toString();

    }

    /**
     * Parse the character sets of a DICOM (0008,0005) value.
     *
     * @param allCharSets the value for DICOM (0008,0005), may be null
     *
     * @return the character sets; if there are none or any value is
     * unknown, then the system default character set is returned
     */
    public static DicomCharSet[] getDicomCharSets(String allCharSets) {

        if (null == allCharSets || "".equals(allCharSets)) {
            Tap.log.log(Level.FINE, "No character repertoire provided.  Using default.");
            // The shared default array is returned, not a copy.
            return DEFAULT_CHARSET;
        }

        // The regex matches one literal backslash. "\ISO 2022 IR 87" gives ["", "ISO 2022 IR 87"].
        // String.split drops trailing empty strings, so "ISO_IR 100\" gives one value.
        String[] values = allCharSets.split("\\\\");
        if (values.length == 0) {
            Tap.log.log(Level.FINE, "No character repertoire provided.  Using default.");
            return DEFAULT_CHARSET;
        }

        // A multi-byte character set must be the only value;
        // only the first is used and the remaining ignored.
        DicomCharSet first = DicomCharSet.get(values[0]);
        // isMultiByte(null) is false, so an unknown first term falls through to the loop below.
        if( values.length > 1 && DicomCharSet.isMultiByte(first)) {
            // values[0] holds no backslash, so the split keeps only it: "ISO_IR 192\ISO_IR 100"
            // becomes just ["ISO_IR 192"].
            Tap.log.log(Level.WARNING, "DICOM defined term \"{0}\" must be the only value. Ignoring the rest.",
                    values[0]);
            // reset values array
            values = values[0].split("\\\\");
        }

        // A multi-byte character set cannot be the first value, assume ISO 2022 IR 6 is first and
        // remaining values are code extensions.
        if( DicomCharSet.isMultiByteCodeExt(first)) {
            // Prepending a backslash adds an empty first value: "ISO 2022 IR 87\ISO 2022 IR 127"
            // becomes ["", "ISO 2022 IR 87", "ISO 2022 IR 127"].
            Tap.log.log(Level.WARNING, "First value \"{0}\" cannot be a multi-byte character set. Using default for first value.",
                    values[0]);
            // reset values array
            values = ("\\" + allCharSets).split("\\\\");
        }

        DicomCharSet[] dicomCharSets = new DicomCharSet[values.length];

        Tap.log.log(Level.FINE, "Found {0} character repertorie(s) in string \"{1}\"",
                new Object[]{String.valueOf(dicomCharSets.length), allCharSets});

        // loop through the new lists
        for (int loop = 0; loop < values.length; loop++) {

            // Get the next character set
            if ("".equals(values[loop])) {
                // An empty value, from a leading backslash or the prefix added above, means
                // ISO_2022_IR_6, not DEFAULT.
                dicomCharSets[loop] = DicomCharSet.ISO_2022_IR_6;
               
            } else {
                dicomCharSets[loop] = DicomCharSet.get(values[loop]);
                // If the value is unknown
                if (null == dicomCharSets[loop]) {
                    Tap.log.log(Level.WARNING, "Unknown DICOM defined term \"{0}\". Using default.",
                                values[loop]);
                    // One unknown term discards all the others: "junkset\ISO_IR 100" yields the
                    // default.
                    return DEFAULT_CHARSET;
                }
            }
        }

        // return the new defined char sets
        return dicomCharSets;

    }

    /**
     * Get the DICOM defined terms from the character set value.
     *
     * @param allCharSets value of the DICOMCharSet (0008,0005) can be null
     *
     * @return an array of String if any of the character sets
     * are invalid, then only the default character set is returned
     */
    public static String[] getDefinedTerms(String allCharSets) {

        // Get the character representations
        DicomCharSet[] dicomCharSets = getDicomCharSets(allCharSets);

        // Same length and order as the parsed sets. If any term is unknown, this holds only the
        // default's term.
        String[] dfnTerms = new String[dicomCharSets.length];
        for (int i = 0; i < dicomCharSets.length; i++) {
            dfnTerms[i] = dicomCharSets[i].getDefinedTerm();
        }
        return dfnTerms;

    }

    /**
     * Check if a character set is multi-byte extension. These multi-byte character
     * sets cannot be the first in the list.
     *
     * @param  dicomCharSet code element subsequent to header
     *
     * @return <code>true</code> if this is a multi-byte character encoding code
     *  extension
     */
    public static boolean isMultiByteCodeExt(DicomCharSet dicomCharSet) {
        // These three are the sets with a G1 escape but no G0 escape.
        return DicomCharSet.ISO_2022_IR_87 == dicomCharSet ||
               DicomCharSet.ISO_2022_IR_159 == dicomCharSet ||
               DicomCharSet.ISO_2022_IR_149 == dicomCharSet;
    }

    /**
     * @param  dicomCharSet code element subsequent to header
     *
     * @return <code>true</code> if this is a multi-byte character encoding.
     */
    public static boolean isMultiByte(DicomCharSet dicomCharSet) {
        // These two have no escape sequences at all, so they cannot be switched to or from.
        return DicomCharSet.ISO_IR_192 == dicomCharSet ||
               DicomCharSet.GB18030 == dicomCharSet;
    }

    /**
     * Format an escape sequence for display.
     *
     * @param esc escape sequence, may be null
     *
     * @return String
     */
    public static String escToString(byte[] esc) {
        String escStr = "";
        escStr += "ESC (";
        if (null == esc) {
            escStr += "none";
        } else {
            for (int s = 0; s < esc.length; s++) {
                if (s > 0) {
                    escStr += " ";
                }
                escStr += Integer.toHexString(esc[s]);
            }
        }
        return escStr + ")";
    }

    /**
     * String containing DICOM character sets. For debug use.
     *
     * @param dcs DICOM char sets
     *
     * @return char sets in String
     */
    public static String dicomCharSetsToString(DicomCharSet[] dcs) {
        // Lists each set by its constant name; toLongString() gives the escape details.
        final String lineSeparator = SimpleUtilities.getLineSeparator();

        StringBuffer strCharSets = new StringBuffer();
        for (int i = 0; i < dcs.length; i++) {
            if (i > 0) {
                strCharSets.append(lineSeparator);
            }
            strCharSets.append("DICOM Character Set #");
            strCharSets.append(i);
            strCharSets.append(": ");
            strCharSets.append(dcs[i]);
        }
        return strCharSets.toString();
    }


    /**
     * Describe this character set with its escape sequences and Java character set.
     */
    public String toLongString() {
        // A missing escape sequence prints as "ESC (none)".
        return this.description +
                ": DICOM (" + definedTerm + "), G1 " +
                escToString(escapeSequenceG1) + ", G0 " +
                escToString(escapeSequenceG0) + ", Java (" + javaCharsetName + ")";
    }

    public static void main(String[] args) {

        try {

            System.out.println("--- begin DICOM charset list ---");

            DicomCharSet dcharsets[] = DicomCharSet.values();
            for( DicomCharSet s : dcharsets ) {
                System.out.println(s);
            }

            System.out.println("--- end DICOM charset list ---");

            // Expected results: null, "", "\junkset", "junkset\ISO_IR 100" and "ISO 2022 IR
            // 87\junk" give the default. "ISO 2022 IR 87" gives ISO_2022_IR_6 then ISO_2022_IR_87.
            // The last case gives ISO_2022_IR_6, ISO_2022_IR_87 and ISO_2022_IR_127.
            String sets[] = {
              null,
              "",
              "\\junkset",
              "junkset\\ISO_IR 100",
              "ISO 2022 IR 87",
              "ISO 2022 IR 87\\junk",
              "ISO 2022 IR 87\\ISO 2022 IR 127"
            };

            for( int s = 0; s < sets.length; s++ ) {
                System.out.println ("Parsing tag (0008,0005): \"" + sets[s] + "\"");
                System.out.println (DicomCharSet.dicomCharSetsToString(DicomCharSet.getDicomCharSets(sets[s])));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
