/*
 * Forms one node of the patient/study/series/image tree the file session builds, with levels 0 to
 * 3 indexing LEVELS. Children sit in an insertion-ordered map keyed by ID, so walks yield them in
 * the order the session added files. Reads go to one representative file, reached by following
 * first children down to an image. Writes, deletes and pixel requests go to every image below.
 * Deletion also asks the session to unlink the node and any ancestors left empty.
 */
package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A patient, study, series or image of the file session. Values are read from the first
 * composite (file) below the object.
 */
public class fileObject implements DMiObject {

    /**
     * A name's index here is the level number used throughout; 3 is the image level, the only one
     * given a composite.
     */
    static final String[] LEVELS = { "patient", "study", "series", "image" };

    final fileSession session;
    final int level;
    final String id;
    final fileObject parent;
    /**
     * Keyed by child ID: the patient key, the study value, the series value or, for images, the
     * absolute file path.
     */
    final LinkedHashMap children = new LinkedHashMap();
    /** the file of an image */
    fileComposite composite;
    /**
     * Only stored and returned; nothing else here reads it.
     */
    private int lock;

    fileObject(fileSession session, int level, String id, fileObject parent) {
        this.session = session;
        this.level = level;
        this.id = id;
        this.parent = parent;
    }

    /**
     * Case-insensitive; e.g. "Series" gives 2, and an unknown name gives -1, which the getRelated
     * methods treat as nothing to deliver.
     */
    static int getLevelNumber(String level) {
        for (int i = 0; i < LEVELS.length; i++)
            if (LEVELS[i].equalsIgnoreCase(level))
                return i;
        return -1;
    }

    public String getType() {
        return LEVELS[level];
    }

    fileComposite getRepComposite() {
        fileObject o = this;
        // Follows the first child at each level, e.g. from a study through its first series to
        // that series' first image; ends with null if a node has neither a composite nor children.
        while (o.composite == null && !o.children.isEmpty())
            o = (fileObject) o.children.values().iterator().next();
        return o.composite;
    }

    public Object getValue(DMTag tag) {
        fileComposite c = getRepComposite();
        return c == null ? null : c.getValue(tag);
    }

    public void getValues(DMElement[] e) {
        fileComposite c = getRepComposite();
        if (c != null)
            c.getValues(e);
    }

    /**
     * Writes the values into every file below this object.
     */
    public void setValues(DMElement[] e) {
        // Every image-level descendant gets the same elements, and each file is rewritten in turn.
        DMiComposite[] c = getComposites(null);
        for (int i = 0; i < c.length; i++)
            c[i].setValues(e);
    }

    /** the objects of a level below this one, in file order */
    void collect(int lvl, List out) {
        // Stops at the wanted level, so asking a node for its own level yields just itself, and a
        // level above it yields nothing.
        if (level == lvl) {
            out.add(this);
            return;
        }
        for (Object child : children.values())
            ((fileObject) child).collect(lvl, out);
    }

    public DMiComposite[] getComposites(DMQuery query) {
        List images = new ArrayList();
        // Level 3 collects the image nodes; the query argument plays no part in which composites
        // are returned.
        collect(3, images);
        DMiComposite[] c = new DMiComposite[images.size()];
        for (int i = 0; i < c.length; i++)
            c[i] = ((fileObject) images.get(i)).composite;
        return c;
    }

    public int getNumberOfComposites(DMQuery query) {
        return getComposites(query).length;
    }

    public DMiObject[] getRelated(String relatedType, DMQuery query) {
        final List list = new ArrayList();
        // The array form gathers through the receiver form with a receiver that accepts
        // everything, so both share one filter.
        getRelated(relatedType, query, new DMiObjectReceiver() {
            public boolean gotOne(DMiObject obj) {
                list.add(obj);
                return true;
            }
        });
        return (DMiObject[]) list.toArray(new DMiObject[list.size()]);
    }

    /**
     * The same level gives this object, a lower level its descendants of that level, a higher
     * level its ancestor; only the objects the query accepts are delivered.
     */
    public void getRelated(String relatedType, DMQuery query, DMiObjectReceiver receiver) {
        int lvl = getLevelNumber(relatedType);
        if (lvl < 0)
            return;
        List found = new ArrayList();
        // Example: on a series (2), "image" collects its images, "series" gives the series itself,
        // and "patient" walks up two parents.
        if (lvl >= level) {
            collect(lvl, found);
        } else {
            fileObject o = this;
            while (o != null && o.level > lvl)
                o = o.parent;
            if (o != null)
                found.add(o);
        }
        // The query filters only after the objects are gathered; a receiver returning false ends
        // the delivery.
        for (Object o : found) {
            if (query == null || query.valid((DMiObject) o))
                if (!receiver.gotOne((DMiObject) o))
                    return;
        }
    }

    public int getNumberOfRelated(String relatedType, DMQuery query) {
        return getRelated(relatedType, query).length;
    }

    /**
     * Deletes the files below this object and drops it from the session.
     */
    public void delete() {
        // Files are deleted first and the node is unlinked afterwards; remove then drops their
        // paths from the session's composite map.
        DMiComposite[] c = getComposites(null);
        for (int i = 0; i < c.length; i++)
            c[i].delete();
        session.remove(this);
    }

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public DMTag[] getTags() {
        fileComposite c = getRepComposite();
        return c == null ? null : c.getTags();
    }

    public BufferedImage[] getPixelData(DMTag[] elems) {
        // The images of each composite are appended in composite order; a composite returning null
        // adds nothing.
        DMiComposite[] comps = getComposites(null);
        ArrayList a = new ArrayList(comps.length);
        for (int i = 0; i < comps.length; i++) {
            BufferedImage[] b = comps[i].getPixelData(elems);
            for (int j = 0; null != b && j < b.length; j++)
                a.add(b[j]);
        }
        return (BufferedImage[]) a.toArray(new BufferedImage[a.size()]);
    }

    public void attach() {
    }

    public void detach() {
    }

    public String getID() {
        return id;
    }

    public DMiImage[] getImages(DMTag[] tags) {
        // As in fileComposite, the pause is lifted in finally.
        fileImageManager.getInstance().setPause(true);
        try {
            DMiComposite[] comps = getComposites(null);
            ArrayList a = new ArrayList(comps.length);
            for (int i = 0; i < comps.length; i++) {
                fileImage[] b = fileImage.getImages(comps[i], tags);
                for (int j = 0; null != b && j < b.length; j++)
                    a.add(b[j]);
            }
            return (DMiImage[]) a.toArray(new DMiImage[a.size()]);
        } finally {
            fileImageManager.getInstance().setPause(false);
        }
    }
}
