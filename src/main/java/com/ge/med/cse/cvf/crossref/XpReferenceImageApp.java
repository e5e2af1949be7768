package com.ge.med.cse.cvf.crossref;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpViewport;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the reference ports of the viewports: a viewport whose reference port is on
 * shows a reference image in one of its ports, which may be the selected one.
 */
public class XpReferenceImageApp
{
    /** viewport -> index of its selected reference port, -1 when none is selected */
    private static final Map<XpViewport, Integer> refPorts_ = new WeakHashMap<XpViewport, Integer>();

    public static synchronized boolean isRefPortOn(XpViewport vp)
    {
        return refPorts_.containsKey(vp);
    }

    public static synchronized int getSelectedRefPortIndex(XpViewport vp)
    {
        Integer index = refPorts_.get(vp);
        return (index == null ? -1 : index.intValue());
    }

    public static boolean isRefPortSelected(XpViewport vp)
    {
        return getSelectedRefPortIndex(vp) >= 0;
    }

    /** Selects a reference port of the viewport; -1 deselects. */
    public static synchronized void setRefPortSelection(XpViewport vp, int index)
    {
        if (refPorts_.containsKey(vp))
        {
            refPorts_.put(vp, Integer.valueOf(index));
        }
    }

    /** The capability of the selected reference port, or null. */
    public static Capable getCapable(XpViewport vp, String className)
    {
        int index = getSelectedRefPortIndex(vp);
        if (index < 0 || !(vp instanceof XpCompositePort))
        {
            return null;
        }
        Capable port = ((XpCompositePort) vp).getPort(index);
        return (port == null ? null : port.getCapable(className));
    }

    public static synchronized void removeReferenceImage(XpViewport vp, boolean repaint)
    {
        refPorts_.remove(vp);
        if (repaint)
        {
            vp.repaint();
        }
    }

    /** Gives the copy of a viewport's port the reference state of the viewport. */
    public static synchronized void copyRefPort(XpViewport from, XpViewport to, int index)
    {
        if (to != null && refPorts_.containsKey(from))
        {
            refPorts_.put(to, Integer.valueOf(getSelectedRefPortIndex(from) == index ? 0 : -1));
        }
    }
}
