package com.ge.med.terra.jami.autoviewer;

import com.ge.med.terra.jami.XpImageViewport;
import com.ge.med.terra.jami.XpMedicalImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * An image viewport that collects the images of a real time provider as they arrive. It keeps the
 * latest maxImages of them and shows those that pass its filter; forward and backward step
 * through them.
 */
public class XpAutoViewport extends XpImageViewport implements XpMedicalImageListener {

    private int maxImages = 0;

    /** The images received, in display order, filtered or not */
    private List received = new ArrayList();

    /** The images received, oldest first */
    private List arrived = new ArrayList();

    private XpMedicalImageFilter filter = null;

    private boolean autoWWWL = false;

    /**
     * @param maxImages the number of images kept; older ones are dropped
     */
    public XpAutoViewport(int maxImages) {
        this.maxImages = maxImages;
    }

    /**
     * Takes in a new image. Listeners may be called on any thread; the viewport is changed on
     * the event dispatch thread.
     */
    public void newImage(XpMedicalImageEvent e) {
        final XpMedicalImage image = e.getMedicalImage();
        if (SwingUtilities.isEventDispatchThread()) {
            receive(image);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    receive(image);
                }
            });
        }
    }

    private void receive(XpMedicalImage image) {
        received.add(image);
        arrived.add(image);
        if (arrived.size() > maxImages) {
            XpMedicalImage oldest = (XpMedicalImage) arrived.remove(0);
            received.remove(oldest);
            for (int i = 0; i < getNumFrames(); i++) {
                if (getImages()[i] == oldest) {
                    removeImage(i);
                    break;
                }
            }
        }
        if (filter == null || filter.filter(image)) {
            addImage(image);
            if (getNumFrames() == 1) {
                show(0);
            }
        }
    }

    /**
     * Shows the next image, after the last one the first.
     */
    public void forward() {
        int n = getNumFrames();
        if (n > 0) {
            show((getFrameIndex() + 1) % n);
        }
    }

    /**
     * Shows the previous image, before the first one the last.
     */
    public void backward() {
        int n = getNumFrames();
        if (n > 0) {
            show((getFrameIndex() - 1 + n) % n);
        }
    }

    /**
     * When on, every image shown takes its own default window width and level.
     */
    public void enableAutoWWWL(boolean enable) {
        autoWWWL = enable;
    }

    /**
     * Sorts the images received so far.
     */
    public void sortImages(Comparator c) {
        Collections.sort(received, c);
        reload();
    }

    /**
     * Shows only the images, received before or after, that pass the filter.
     */
    public void enableFilter(XpMedicalImageFilter f) {
        filter = f;
        reload();
    }

    public void disableFilter() {
        filter = null;
        reload();
    }

    private void reload() {
        List shown = new ArrayList();
        for (int i = 0; i < received.size(); i++) {
            XpMedicalImage image = (XpMedicalImage) received.get(i);
            if (filter == null || filter.filter(image)) {
                shown.add(image);
            }
        }
        setImages((XpMedicalImage[]) shown.toArray(new XpMedicalImage[shown.size()]));
        if (!shown.isEmpty()) {
            show(0);
        }
    }

    private void show(int index) {
        setFrame(index);
        if (autoWWWL) {
            resetWindowing();
        }
    }
}
