package com.ge.med.terra.jami.autoviewer;

import java.util.HashMap;
import java.util.Map;

/**
 * A real time image provider. The provider type names the XpiRTImageProvider peer that does the
 * work, e.g. "tap" for the images that arrive in a DM session.
 */
public class XpRTImageProvider {

    private static Map factory = new HashMap();

    static {
        factory.put("tap", "com.ge.med.terra.jami.platform.dm.XpDMRTImageProvider");
    }

    private XpiRTImageProvider peer = null;

    /**
     * @param type a registered provider type, or else the class name of an XpiRTImageProvider
     * @param initArgs the arguments of the peer's init
     */
    public XpRTImageProvider(String type, String[] initArgs) {
        String className = (String) factory.get(type);
        if (className == null) {
            className = type;
        }
        try {
            peer = (XpiRTImageProvider) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to create image provider of type: " + type, e);
        }
        peer.init(initArgs);
    }

    public void addMedicalImageListener(XpMedicalImageListener l) {
        peer.addMedicalImageListener(l);
    }

    /**
     * Returns the number of images the provider has received.
     */
    public long getEventCount() {
        return peer.getEventCount();
    }
}
