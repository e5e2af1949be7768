/*
 * Orders DMObject series by the integer value of DICOM element (0020,0011) using a two-level key.
 * getValToCompare maps each number to a primary key, and when the keys tie, the raw numbers
 * decide. compare reads both numbers and passes them, with the public ascending flag, to the
 * static compareObject; main also calls compareObject directly to check a sort of fixed numeric
 * strings against an expected order. Other pairs, a first object whose type is not "series", and
 * exceptions all give 0.
 */
package com.ge.med.cse.cvf.comparators;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.tap.dm.DMObject;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The Class SeriesNumberComparator
 */
public class SeriesNumberComparator implements Comparator {
    /** The name_. */
    public String name_ = null;

    /** The ascending. */
    public boolean ascending = true;

    /**
     * Instantiates a new series number comparator.
     */
    public SeriesNumberComparator() {
        name_ = "base_series_number";
    }

    /**
     * Compare.
     * 
     * @param o1
     *            the o1
     * @param o2
     *            the o2
     * 
     * @return int
     */
    public int compare(Object o1, Object o2) {
        try {
            if (o1 instanceof DMObject && o2 instanceof DMObject) {
                DMObject obj1 = (DMObject) o1;
                DMObject obj2 = (DMObject) o2;
                if (obj1 == null) {
                    return -1;
                } else if (obj2 == null) {
                    return 1;
                } else {
                    int sn1 = 0;
                    int sn2 = 0;
                    // Only obj1's type is tested. When it is not "series", the pair counts as
                    // equal.
                    if (!obj1.getType().equalsIgnoreCase("series")) {
                        return 0;
                    } else {
                        XpDicomElement dicomElem = new XpDicomElement(0x0020, 0x0011);
                        // One element serves both reads, so sn1 is captured before value is
                        // replaced with obj2's.
                        dicomElem.value = obj1.getValue(dicomElem.group,
                                dicomElem.element);
                        sn1 = dicomElem.getIntValue();
                        dicomElem.value = obj2.getValue(dicomElem.group,
                                dicomElem.element);
                        sn2 = dicomElem.getIntValue();
                    }
                    return compareObject(sn1, sn2, this.ascending);
                }
            }
        } catch (Exception ex) {
            return 0;
        }
        return 0;
    }

    /**
     * Compare object.
     * 
     * @param sn1
     *            the first series number
     * @param sn2
     *            the second series number
     * 
     * @return int
     */
    private static int compareObject(int sn1, int sn2, boolean ascending) {
        // Example: 201 and 2 both map to 2, so the raw 201 and 2 decide and 2 comes first. 100
        // maps to 1, so it sorts after 1 and before 2.
        int s1 = getValToCompare(sn1);
        int s2 = getValToCompare(sn2);

        // Without this fallback, numbers sharing a key, such as 400, 401 and 499 (all key 4),
        // would compare as equal.
        if (s1 == s2) {
            s1 = sn1;
            s2 = sn2;
        }

        if (ascending) {
            if (s1 < s2) {
                return -1;
            } else if (s1 > s2) {
                return 1;
            } else {
                return 0;
            }
        } else {
            // Descending flips both levels: the larger key comes first, and within a tie the
            // larger raw number leads.
            if (s1 > s2) {
                return -1;
            } else if (s1 < s2) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /*
     * Returns the value used for the primary comparison of a series number.
     * Numbers from 0 to 99 are used as they are, numbers from 100 to 9999 are
     * divided by 100, and larger numbers are first reduced below 10000 by
     * repeatedly subtracting 10000. Negative numbers give -1.
     */
    private static int getValToCompare(int val) {
        // Initial decade
        if (val >= 0 && val < 100) {
            // Example: 49 keeps the key 49, the same key as 4999. The raw tie-break then puts 49
            // first.
            return val;
        }
        // Double digit decades
        else if (val > 99 && val < 10000) {
            // Example: 4999 gives floor(49.99) = 49, and 10400 reaches here as 400, giving 4.
            return (int) Math.floor(val / 100.0);
        }
        // 4 digit decades
        else if (val >= 10000) {
            // Example: 190499 loses 10000 nineteen times, leaving 499. The loop stops once val is
            // below 10000, so the recursive call lands in one of the two branches above and 499
            // maps to 4.
            while (val >= 10000) {
                val = val - 10000;
            }
            return getValToCompare(val);
        } else {
            // Only negative input reaches here, so all negatives share key -1 and are then ordered
            // by their raw values.
            return -1;
        }
    }

    /**
     * Runs as a program to check the ordering: it sorts the input strings ascending with
     * compareObject and compares each position with the expected array, reporting on standard
     * error.
     */
    public static void main(String[] args) {
        String[] inputArray = new String[] { "4999", "1", "2", "90499", "3", "4", "100", "499", "190499", "5", "10003", "99", "99999", "98", "201", "50499", "400", "199999", "14999", "6", "10400", "401", "9999", "10499", "49", "29999", "10049", "511", "19999" };
        String[] expectedOutputArray = new String[] { "1", "100", "2", "201", "3", "10003", "4", "400", "401", "499", "10400", "10499", "50499", "90499", "190499", "5", "511", "6", "49", "4999", "10049", "14999", "98", "99", "9999", "19999", "29999", "99999", "199999" };
        Arrays.sort(inputArray, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                int sn1 = 0;
                int sn2 = 0;
                // Integer.parseInt throws on a non-numeric entry, so every string in inputArray
                // must hold an int.
                sn1 = Integer.parseInt(o1);
                sn2 = Integer.parseInt(o2);

                return compareObject(sn1, sn2, true);
            }
        });
        // All pairs are printed before checking. The first mismatch prints the failure and returns
        // without checking the rest.
        System.err.println("------------- Input vs Expected Output -----------");
        for (int i = 0; i < inputArray.length; i++) {
            System.err.println(inputArray[i] + " - " + expectedOutputArray[i]);
        }
        for (int i = 0; i < inputArray.length; i++) {
            if (!inputArray[i].equals(expectedOutputArray[i])) {
                System.err.println("----------- Test Failed ---------");
                return;
            }
        }
        System.err.println("----------- Test Passed ---------");
    }
}
