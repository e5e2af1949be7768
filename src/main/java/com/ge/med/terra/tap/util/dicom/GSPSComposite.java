/*
 * Builds a Grayscale Softcopy Presentation State template. The constructor sets the fixed SOP
 * class, fresh SOP and Series Instance UIDs, the charset, creation dates and times, modality PR,
 * labels, an instance number from a static counter and the generating system name. fill then
 * copies a fixed list of patient, study, equipment and other tags from an object in the series. It
 * also sets the template's series number to the mate's number plus 100000.
 */
package com.ge.med.terra.tap.util.dicom;

import com.ge.med.idc.XjDicomObject;
import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.version;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Works with DMObject and XjDicomObject. 
 * Template for a Grayscale Softcopy Presentation State filled from a series' data.
 */

public class GSPSComposite extends DicomComposite {

    /**
     * Shared by all instances; each construction uses the current value and then adds one, so the
     * first template gets instance number "23".
     */
    private static int instanceUID = 23;

    /**
     * One timestamp feeds both date and time pairs, so they describe the same moment.
     */
    private final Date creationDate = Calendar.getInstance().getTime();

    /**
     * Tags that fill copies from the series mate; the constructor sorts this per-instance array
     * before any use.
     */
    private final XjTagValue[] tagsToFill = { new XjTagValue(0x0008, 0x0005),
            new XjTagValue(0x0010, 0x0010), new XjTagValue(0x0010, 0x0020),
            new XjTagValue(0x0010, 0x0030), new XjTagValue(0x0010, 0x0040),
            new XjTagValue(0x0010, 0x0032), new XjTagValue(0x0010, 0x1000),
            new XjTagValue(0x0010, 0x1001), new XjTagValue(0x0010, 0x2160),
            new XjTagValue(0x0010, 0x4000), new XjTagValue(0x0012, 0x0010),
            new XjTagValue(0x0012, 0x0020), new XjTagValue(0x0012, 0x0021),
            new XjTagValue(0x0012, 0x0030), new XjTagValue(0x0012, 0x0031),
            new XjTagValue(0x0012, 0x0040), new XjTagValue(0x0012, 0x0042),
            new XjTagValue(0x0020, 0x000D),
            new XjTagValue(0x0008, 0x0020), new XjTagValue(0x0008, 0x0030),
            new XjTagValue(0x0008, 0x0090), new XjTagValue(0x0020, 0x0010),
            new XjTagValue(0x0008, 0x0050), new XjTagValue(0x0008, 0x1080),
            new XjTagValue(0x0012, 0x0050), new XjTagValue(0x0012, 0x0051),
            new XjTagValue(0x0040, 0x1001), new XjTagValue(0x0040, 0x0009),
            new XjTagValue(0x0012, 0x0060), new XjTagValue(0x0008, 0x0070),
            new XjTagValue(0x0008, 0x0080), new XjTagValue(0x0008, 0x0081),
            new XjTagValue(0x0008, 0x1010), new XjTagValue(0x0008, 0x1040),
            new XjTagValue(0x0008, 0x1090), new XjTagValue(0x0018, 0x1000),
            new XjTagValue(0x0018, 0x1020), new XjTagValue(0x0018, 0x1050),
            new XjTagValue(0x0018, 0x1200), new XjTagValue(0x0018, 0x1201),
            new XjTagValue(0x0028, 0x1052), new XjTagValue(0x0028, 0x1053),
            new XjTagValue(0x0028, 0x1054) };

    public GSPSComposite() {
        Arrays.sort(tagsToFill);
        // Standard GSPS template tags
        setValue(0x0008, 0x0016, "1.2.840.10008.5.1.4.1.1.11.1");

        // No file meta information exists yet, so this SOP Instance UID is not copied into group
        // 2.
        setValue(0x0008, 0x0018, UidGenerator.newInstanceUID());

        setValue(0x0008, 0x0005, DicomCharSet.ISO_IR_100.getDefinedTerm()
                );

        setDateValue(0x0008, 0x0012, creationDate);

        setTimeValue(0x0008, 0x0013, creationDate);

        setValue(0x0008, 0x0060, "PR");

        setValue(0x0020, 0x000e, UidGenerator.newInstanceUID());

        setValue(0x0008, 0x103e, "Presentation Series");

        setDateValue(0x0070, 0x0082, creationDate);

        setTimeValue(0x0070, 0x0083, creationDate);

        // The counter is stored as its decimal string.
        setValue(0x0020, 0x0013, "" + instanceUID);
        instanceUID++;

        setValue( 0x0070, 0x0080, "GEHC_GSPS");
        setValue( 0x0070, 0x0081, "Template GSPS");

        // Build "generating system"
        String generationSystem;
        try {
            generationSystem = InetAddress.getLocalHost().getHostName();
            // Only the part before the first dot is kept: "host.domain" gives "host". When the
            // host name cannot be found, the version string is used instead.
            if (generationSystem.indexOf(".") != -1) {
                generationSystem = generationSystem.substring(0,
                        generationSystem.indexOf("."));
            }
        } catch (UnknownHostException e) {
            generationSystem = (new version()).getVersionString();
        }

        setValue(0x0070, 0x0084, generationSystem);
    }

    /**
     * Fill in series-dependent tags from a series-mate.
     */
    public void fill(XjDicomObject seriesMate) {
        // seriesMate.getValues fills each entry's value in place. A null value then removes that
        // tag from the template, so absent tags are not left over from an earlier fill.
        seriesMate.getValues(tagsToFill);
        setValues(tagsToFill);
        // The series number is stored as an int through the generic value branch.
        setValue(0x0020, 0x0011, getGSPSSeriesNo(seriesMate));
    }

    /**
     * Fill in series-dependent tags from a series-mate.
     */
    public void fill(DMObject seriesMate) {
        // A DMObject is adapted through GSPSDicomObject so both overloads share one copy path.
        fill(new GSPSDicomObject(seriesMate));
    }

    private void setValues(XjTagValue[] values) {
        for (XjTagValue value : values) {
            setValue(value);
        }
    }

    private void setValue(XjTagValue value) {
        if (null == value.value) {
            removeTag(value.group, value.element);
        } else {
            setValue(value.group, value.element, value.value);
        }
    }

    public static int getGSPSSeriesNo(DMObject seriesMobile) {
        return getGSPSSeriesNo((String) seriesMobile.getValue(0x0020, 0x0011));
    }

    public static int getGSPSSeriesNo(XjDicomObject seriesMobile) {
        return getGSPSSeriesNo((String) seriesMobile.getValue(0x0020, 0x0011));
    }

    /**
     * For example, "5" gives 100005, and " 12 " gives 100012 after trimming.
     */
    public static int getGSPSSeriesNo(String seriesNo) {
        // A null or empty series number counts as 0; a non-numeric one throws NumberFormatException.
        String trimmed = (seriesNo == null) ? "" : seriesNo.trim();
        return (trimmed.length() == 0 ? 0 : Integer.parseInt(trimmed)) + 100000;
    }

    public static void main(String[] args) {
        try {
            GSPSComposite template = new GSPSComposite();
            System.out.println("\nBasic GSPS Template\n");
            template.printDebugInfo(System.out);

            // The session is opened from the arguments, or from a default source when there are
            // none, and its first child serves as the series mate.
            DMObject series = new DMSession(
                    (args.length == 0) ? new String[] { "file",
                            "D:/data/test/i18n/Japanese2" } : args)
                    .getChildren()[0];

            template.fill(series); // Fill in series-dependent tags

            System.out.println("\nAfter fill()\n");
            template.printDebugInfo(System.out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
