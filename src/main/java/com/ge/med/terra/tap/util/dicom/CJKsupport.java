package com.ge.med.terra.tap.util.dicom;

import com.ge.med.terra.tap.Tap;

import java.util.logging.Level;

/**
 *	Class that supports DICOM decoding in one or more
 *  character sets.
 *
 *  @see com.ge.med.terra.tap.util.dicom.DicomCharSet
 */
public final class CJKsupport
{
    /** Escape character that starts a character set switch */
    public static final int ESC = 27;

    private CJKsupport() {
    }

    @Deprecated
    public static String getUnicode(byte[] b, int offset, int size,
                                    boolean cjkNotA, String CharSets) {
        // cjkNotA is ignored.
        return getUnicode(b, offset, size, CharSets);
    }

    /**
     * Decode an array of bytes to a Unicode string using the specified
     * character sets (see DICOM Part 5, Annex D).
     *
     * @param b bytes to be decoded
     * @param offset number of bytes to skip before starting to decode
     * @param size number of bytes to decode
     * @param charSets value of the data element (0008,0005); if it is
     *                 null or empty the default character set is used
     */
    public static String getUnicode(byte[] b, int offset, int size, String charSets) {
        // A null, empty or unknown (0008,0005) value resolves to the configured default character
        // set.
        return getUnicode(b, offset, size, DicomCharSet.getDicomCharSets(charSets));
    }

    /**
     * Decode an array of bytes to a Unicode string using the specified
     * character sets (see DICOM Part 5, Annex D).
     *
     * @param b bytes to be decoded
     * @param offset number of bytes to skip before starting to decode
     * @param byteLen number of bytes to decode
     * @param charSets character sets, the first one is used until an escape sequence switches it
     *
     * @return Unicode String, or "(ERROR)" if decoding failed
     */
    public static String getUnicode(byte[] b, int offset, int byteLen, DicomCharSet[] charSets) {

        StringBuffer unis = new StringBuffer();
        try {
            int iStart = offset;
            // Trailing zero bytes are treated as padding: with size 4 and bytes 'A', 'B', 0, 0,
            // only two bytes are decoded.
            int iEnd = offset + byteLen;

            // Remove trailing nulls
            while ((iEnd - iStart) > 0 && b[iEnd - 1] == 0) {
                iEnd--;
            }

            // The first set applies until the first escape sequence.
            String javaName = charSets[0].getJavaCharsetName();

            // if there is more than one character set used
            if (charSets.length > 1) {
                // Escape bytes are scanned only when several sets are given. With one set, an ESC
                // byte is passed to that set's decoder.
                byte[] esc1 = new byte[2];
                byte[] esc2 = new byte[3];

                // Scan for escape sequences
                for (int i = iStart; i < iEnd; i++) {
                    // if this is a new code element controll character start of escape sequence
                    if (ESC == b[i]) {
                        // Get the current string piece
                        unis.append(new String(b, iStart, i - iStart, javaName));

                        // Set the start of escape sequence
                        i++;
                        esc1[0] = b[i];
                        i++;
                        // If the array ends inside an escape sequence, the index exception is
                        // caught below and the result is "(ERROR)".
                        esc1[1] = b[i];

                        // Get the next block char set
                        DicomCharSet dicomCharSet = DicomCharSet.get(esc1);
                        if (null == dicomCharSet) {
                            esc2[0] = esc1[0];
                            esc2[1] = esc1[1];

                            // Check for three byte escape sequence
                            i++;
                            esc2[2] = b[i];
                            // Two-byte sequences are tried first. DicomCharSet.get compares whole
                            // arrays, so the length must match exactly.
                            dicomCharSet = DicomCharSet.get(esc2);

                            if (null == dicomCharSet) {
                                throw new IllegalArgumentException("Unknown escape sequence encountered: " + DicomCharSet.escToString(esc2));
                            }
                        }// 3 byte escape sequence

                        // Change the currently used character set
                        javaName = dicomCharSet.getJavaCharsetName();
                        // The next segment starts after the escape bytes, so they never reach a
                        // decoder.
                        iStart = i + 1;
                    }// Escape character ESC

                }// for all the 8 bit sequances
            }// if there is more than one Character set

            // if there is a remaining chunk of text to use
            if (iStart < iEnd) {
                unis.append(new String(b, iStart, iEnd - iStart, javaName));
            }

        } catch (Exception e) {
            // Text decoded before the failure is kept and "(ERROR)" is appended. The log decodes
            // the raw bytes with the platform default charset.
            Tap.log.log(Level.SEVERE, "Decoding \"" + new String(b, offset, byteLen)
                        + "\" using specified character repertoire " +
                        charSets[0].getDefinedTerm() + " failed: " + e);
            unis.append("(ERROR)");
        }

        // trim() also drops leading and trailing spaces and control characters.
        return (unis.toString()).trim();
    }

    /**
     * Get a byte as hex followed by a space, or nothing for the escape character.
     */
    private static String getChar(byte b) {
        // The mask (octal 0377, 0xFF) turns a signed byte into 0 to 255, so byte -1 prints "ff"
        // rather than "ffffffff".
        return (ESC == b) ? "" : Integer.toHexString(b & 0377) + " ";
    }

    private static String escSequenceToString(byte[] esc) {
        StringBuffer buff = new StringBuffer();
        buff.append("ESC (");
        for (int i = 0; i < esc.length; i++) {
            if (i > 0) {
                buff.append(" ");
            }
            buff.append(Integer.toHexString(esc[i] & 0377));
        }
        buff.append(") ");
        return buff.toString();
    }


    private static String getDecodeMsg(int is1, int is2, int is3, String unis) {
        StringBuffer buff = new StringBuffer();
        buff.append("decode ");
        buff.append(is1 - is2);
        buff.append("-");
        buff.append(is3 - is1);
        buff.append(" using \"");
        buff.append(unis);
        buff.append('\"');
        return buff.toString();
    }


    private static String getNewCharsetMsg(int i, String unis) {
        StringBuffer buff = new StringBuffer();
        buff.append("(");
        buff.append(i);
        buff.append(") will use \"");
        buff.append(unis);
        buff.append('\"');
        return buff.toString();
    }
}
