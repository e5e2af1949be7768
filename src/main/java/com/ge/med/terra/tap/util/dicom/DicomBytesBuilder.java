package com.ge.med.terra.tap.util.dicom;

import java.io.ByteArrayOutputStream;

/**
 * Builds the bytes of a DICOM text value that mixes character sets, with the ISO 2022 escape
 * sequences between the runs of each set (DICOM Part 5, 6.1.2.5).
 */
public class DicomBytesBuilder {

    /** ESC ( B: designates ASCII to G0, the way back to the default repertoire */
    private static final byte[] TO_ASCII = { CJKsupport.ESC, 0x28, 0x42 };

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private DicomCharSet current;

    /**
     * Appends a run of text in character set cs, preceded by the escape sequence into cs when the
     * previous run was in another set.
     */
    public void append(String chunk, DicomCharSet cs, DicomCharSet defaultCS, DicomCharSet otherCS) {
        if (null == current)
            current = defaultCS;
        if (cs != current) {
            append(getEscapeSequence(current, cs));
            current = cs;
        }
        append(chunk.getBytes(cs.getJavaCharset()));
    }

    public void append(byte[] b) {
        bytes.write(b, 0, b.length);
    }

    public int length() {
        return bytes.size();
    }

    public byte[] array() {
        return bytes.toByteArray();
    }

    /**
     * True for a code extension set, after whose text the value must switch back to the default
     * repertoire.
     */
    public static boolean isSwitchToDefault(DicomCharSet cs) {
        return null != cs && (null != cs.getEscapeSequenceG1() || null != cs.getEscapeSequenceG0());
    }

    /**
     * The escape sequence that switches from one set to another: the G1 designation of the target,
     * else its G0 designation, else (back to a set without escapes) ESC ( B.
     */
    public static byte[] getEscapeSequence(DicomCharSet from, DicomCharSet to) {
        byte[] esc = to.getEscapeSequenceG1();
        if (null == esc)
            esc = to.getEscapeSequenceG0();
        if (null == esc)
            return isSwitchToDefault(from) ? TO_ASCII : new byte[0];
        byte[] seq = new byte[esc.length + 1];
        seq[0] = CJKsupport.ESC;
        System.arraycopy(esc, 0, seq, 1, esc.length);
        return seq;
    }

    /**
     * True when the value cannot be written in the first character set alone, so escape
     * sequences into the code extensions that follow it are needed.
     */
    public static boolean hasEscapeSequence(String value, DicomCharSet[] charSets) {
        return null != value && null != charSets && charSets.length > 1
                && !charSets[0].getJavaCharset().newEncoder().canEncode(value);
    }

    /**
     * The bytes of a value: each character in the first of the sets that can encode it, with the
     * escape sequences between the runs and back to the first set at the end.
     */
    public static byte[] getDicomBytes(String value, DicomCharSet[] charSets) {
        DicomBytesBuilder result = new DicomBytesBuilder();
        DicomCharSet defaultCS = charSets[0];
        DicomCharSet lastCS = defaultCS;
        int begin = 0;
        int i = 0;
        for (; i < value.length(); i++) {
            char c = value.charAt(i);
            DicomCharSet thisCS = charSets[charSets.length - 1];
            for (DicomCharSet cs : charSets) {
                if (cs.getJavaCharset().newEncoder().canEncode(c)) {
                    thisCS = cs;
                    break;
                }
            }
            if (0 < i && thisCS != lastCS) {
                result.append(value.substring(begin, i), lastCS, defaultCS, thisCS);
                begin = i;
            }
            lastCS = thisCS;
        }
        result.append(value.substring(begin, i), lastCS, defaultCS, lastCS);
        if (lastCS != defaultCS && isSwitchToDefault(lastCS))
            result.append(getEscapeSequence(lastCS, defaultCS));
        return result.array();
    }
}
