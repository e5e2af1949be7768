package com.ge.med.terra.tap.util.dicom;

import com.archimed.dicom.DDictBase;
import com.archimed.dicom.DDictEntry;

import java.util.Iterator;

/**
 * Link between the Tap dictionary and the DICOM toolkit: VR codes and dictionary entries.
 */
public class JdtExtension {

    /**
     * The toolkit's VR name for a Tap VR code, e.g. vr.us gives "US"; an unknown code gives "UN".
     */
    public static String tapToJdtVr(int tapVr) {
        return vr.isValid(tapVr) ? vr.toString(tapVr) : "UN";
    }

    /**
     * Adds every tag of the Tap dictionary that the toolkit's dictionary lacks, so the toolkit
     * knows the VR of the tags Tap knows.
     */
    public static synchronized void updateJDT() {
        jdbDicomDict dict = dicomParser.getDictionary();
        for (Iterator it = dict.FieldMap.values().iterator(); it.hasNext();) {
            jdbDictElement de = (jdbDictElement) it.next();
            int group = de.dTag.group & 0xffff;
            int element = de.dTag.element & 0xffff;
            if (0 != de.vr && Integer.MAX_VALUE == DDictBase.lookupDDict(group, element)) {
                DDictBase.addEntry(new DDictEntry(group, element, tapToJdtVr(de.vr),
                        de.tagName, de.vm));
            }
        }
    }
}
