package com.ge.med.terra.jami;

import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * A scene is what a port renders for one frame: the image, its render
 * attributes, the image layers fused over it, and the ROIs and user
 * annotations placed on it.
 * <P>
 * Listeners are told of "COMPONENT_ADDED" and "COMPONENT_REMOVED" (the ROI or
 * annotation as new value) and of "IRA_PROP" (the render attributes as new
 * value).
 */
public class XpImageScene implements Cloneable {

    private XpImage frame = null;
    private XpImageRenderAttributes ira = null;

    /**
     * True until the render attributes are first read: they then get the
     * default window of the frame.
     */
    private boolean initScene = false;

    /** null while the scene has no image layers */
    private List imageLayers = null;
    private List rois = new ArrayList();
    private List userAnnos = new ArrayList();

    /**
     * 0: not selected, 1: primary selection, 2: secondary selection.
     */
    private int selectedState = 0;

    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * A scene with render attributes of its own, set to the default window of
     * the image when first read.
     */
    public XpImageScene(XpImage image) {
        this(image, new XpImageRenderAttributes());
        initScene = true;
    }

    /**
     * A scene using the given render attributes, which may be shared with other scenes.
     */
    public XpImageScene(XpImage image, XpImageRenderAttributes ira) {
        this.frame = image;
        this.ira = ira;
    }

    public final XpImage getFrame() {
        return frame;
    }

    public final XpImageRenderAttributes getImageRenderAttributes() {
        if (initScene) {
            initScene = false;
            if (frame != null) {
                ira.resetPixel(frame.getDefaultWindowWidth(), frame.getDefaultWindowLevel());
            }
        }
        return ira;
    }

    /**
     * Sets the render attributes (kept by reference) and fires "IRA_PROP".
     */
    public final void setImageRenderAttributes(XpImageRenderAttributes ira) {
        initScene = false;
        this.ira = ira;
        pcs.firePropertyChange("IRA_PROP", null, ira);
    }

    /**
     * Resets the geometry, clips and colors of the render attributes.
     */
    public final void resetIRA() {
        getImageRenderAttributes().reset();
        pcs.firePropertyChange("IRA_PROP", null, ira);
    }

    public final int getSelectedState() {
        return selectedState;
    }

    public final void setSelectedState(int state) {
        selectedState = state;
    }

    // image layers (layer 0 is the frame itself)

    /**
     * @return the image layers, or null if there are none
     */
    public final List getImageLayers() {
        return imageLayers;
    }

    public final int getNumLayers() {
        return (imageLayers == null) ? 0 : imageLayers.size();
    }

    public final void addImageLayer(XpImageLayer layer) {
        if (imageLayers == null) {
            imageLayers = new ArrayList();
        }
        imageLayers.add(layer);
    }

    /**
     * Removes the image layer with the given number (1 for the first layer over the frame).
     * @return the layer number, or -1 if there is no such layer
     */
    public final int removeImageLayer(int layer) {
        if (layer < 1 || layer > getNumLayers()) {
            return -1;
        }
        imageLayers.remove(layer - 1);
        return layer;
    }

    // ROIs

    public final void add(RoiActor roi) {
        rois.add(roi);
        pcs.firePropertyChange("COMPONENT_ADDED", null, roi);
    }

    public final boolean remove(RoiActor roi) {
        boolean removed = rois.remove(roi);
        if (removed) {
            pcs.firePropertyChange("COMPONENT_REMOVED", null, roi);
        }
        return removed;
    }

    public final List getRois() {
        return rois;
    }

    /**
     * @return the ROI added last, or null
     */
    public final RoiActor getRoi() {
        int n = rois.size();
        return (n > 0) ? (RoiActor) rois.get(n - 1) : null;
    }

    // user annotations

    public final void add(XpUserAnnotationModel anno) {
        userAnnos.add(anno);
        pcs.firePropertyChange("COMPONENT_ADDED", null, anno);
    }

    public final boolean remove(XpUserAnnotationModel anno) {
        boolean removed = userAnnos.remove(anno);
        if (removed) {
            pcs.firePropertyChange("COMPONENT_REMOVED", null, anno);
        }
        return removed;
    }

    public final List getUserAnnos() {
        return userAnnos;
    }

    // listeners

    public final void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    public final void removePropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(property, l);
    }

    /**
     * A copy with the same frame, a copy of the render attributes, and the same
     * layers, ROIs and annotations. It has no listeners.
     */
    public Object clone() {
        XpImageScene s = new XpImageScene(frame,
                new XpImageRenderAttributes(getImageRenderAttributes()));
        s.copyContents(this);
        return s;
    }

    private void copyContents(XpImageScene src) {
        selectedState = src.selectedState;
        imageLayers = (src.imageLayers != null) ? new ArrayList(src.imageLayers) : null;
        List srcRois = new ArrayList(src.rois);
        List srcAnnos = new ArrayList(src.userAnnos);
        rois.clear();
        rois.addAll(srcRois);
        userAnnos.clear();
        userAnnos.addAll(srcAnnos);
    }

    /**
     * Copies the state of each scene of src onto the scene at the same index in
     * dst: the render attribute values (into dst's own attributes, so shared
     * attributes stay shared), the selection, layers, ROIs and annotations.
     */
    public static void copyScenes(List src, List dst) {
        int n = Math.min(src.size(), dst.size());
        for (int i = 0; i < n; i++) {
            XpImageScene s = (XpImageScene) src.get(i);
            XpImageScene d = (XpImageScene) dst.get(i);
            if (s == null || d == null) {
                continue;
            }
            d.getImageRenderAttributes().set(s.getImageRenderAttributes());
            d.copyContents(s);
        }
    }
}
