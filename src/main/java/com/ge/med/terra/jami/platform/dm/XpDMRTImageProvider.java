package com.ge.med.terra.jami.platform.dm;

import com.ge.med.terra.jami.annotation.XpAnnotationManager;
import com.ge.med.terra.jami.autoviewer.XpMedicalImageEvent;
import com.ge.med.terra.jami.autoviewer.XpMedicalImageListener;
import com.ge.med.terra.jami.autoviewer.XpiRTImageProvider;
import com.ge.med.terra.jami.image.XpBufferedImage;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMEvent;
import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMTag;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An IMAGE provider that responds to real time data from the DicomMux server.
 * 
*/
public class XpDMRTImageProvider implements XpiRTImageProvider {

    // --- DM related objects
    private DMSession session = null;
    /**
     * This stays null when getNeededTags returns null, and is then passed as is to getPixelData.
     */
    private DMTag[] dmTags = null;

    // --- Imaging related objects
    private List miListeners = new Vector(); // list of image listeners
    private int eventCount = 0; // for test debugging only

    public void init(String[] DMInitArgs) {

        // Temp - build tag
        // @todo remove this hardcoded modality
        String modality = "MR";
        // The tags are built before the session starts, so the listener already has them when the
        // first event arrives.
        makeTags(modality);

        // --- Create the Session
        session = new DMSession(DMInitArgs);

        // --- Add a delegate to listen for new images (event type 1)
        session.addDMEventListener(1, new DMEventListener() {
            public void actionPerformed(DMEvent e) {
                XpMedicalImageEvent iEvent = null;
                eventCount++; // Used to debug

                // Get the composite object
                String uid = (String) e.getSource();
                DMComposite co = session.getComposite(uid);

                // Create the image
                // Please double check the use of composite.getPixelData(...)
                XpBufferedImage bimg = new XpBufferedImage(co.getPixelData(dmTags)[0]);

                // Create the miEvent, and notify
                iEvent = new XpMedicalImageEvent(e.getSource(), bimg);
                for (int k = 0; k < miListeners.size(); k++) {
                    ((XpMedicalImageListener) miListeners.get(k)).newImage(iEvent);
                }
            }
        });
    }

    public void addMedicalImageListener(XpMedicalImageListener miListener) {
        miListeners.add(miListener);
    }

    public void removeMedicalImageListener(XpMedicalImageListener miListener) {
        miListeners.remove(miListener);
    }

    /**
     * Each needed tag is a "group,element" string parsed as decimal, not hex. For example, "32,13"
     * gives group 32, element 13, and a value above 32767 makes Short.parseShort throw.
     */
    private void makeTags(String modality) {
        // Create tags if modality is provided. Empty imageType
        String neededTags[] = XpAnnotationManager.getNeededTags(modality, "");
        if (neededTags != null) {

            int tagNumber = neededTags.length;
            dmTags = new DMTag[tagNumber];
            for (int jj = 0; jj < tagNumber; jj++) {
                // Parse values
                StringTokenizer st = new StringTokenizer(neededTags[jj], ",");
                String grp = st.nextToken();
                String elem = st.nextToken();
                short group = Short.parseShort(grp);
                short element = Short.parseShort(elem);
                dmTags[jj] = new DMTag(group, element);
            }
        }
    }// made tags

    /**
     * The int counter is returned widened to long.
     */
    public long getEventCount() { // for test debugging only
        return eventCount;
    }

} // class
