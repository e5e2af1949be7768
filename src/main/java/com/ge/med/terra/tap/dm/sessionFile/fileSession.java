/*
 * Builds a patient/study/series/image tree from the DICOM files under a folder, keyed by values
 * read from each file, and serves queries, saves and installs over it. init registers the session
 * in a static table of open sessions per folder, then adds each file in sorted path order through
 * addFile. An installed file is written into the folder and handed to every live session on that
 * folder, and each session adds it and notifies its own listeners. Sessions are held weakly in
 * that table, and close unregisters the session and empties its maps.
 */
package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMEvent;
import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiJob;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.dm.peer.DMiSession;
import com.ge.med.terra.tap.util.SimpleUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

/**
 * The "file" session: the DICOM files of a folder (and its sub-folders), or a single file, as a
 * patient/study/series/image hierarchy. Files that are not DICOM images are left out.
 */
public class fileSession implements DMiSession {

    /** the folder new files are installed into */
    private File root;
    /**
     * Top-level patient nodes keyed by patient key, in the order their first file was added.
     */
    private final LinkedHashMap patients = new LinkedHashMap();
    /**
     * Maps each absolute file path to its composite; addFile and remove update it alongside the
     * image nodes.
     */
    private final LinkedHashMap composites = new LinkedHashMap();
    /**
     * Maps an event ID to a Vector of listeners; the int key is boxed to an Integer.
     */
    private final Hashtable listeners = new Hashtable();

    /** the open sessions of each folder, which all hear the files installed into it */
    private static final Hashtable openSessions = new Hashtable();

    public void init(String rep, String[] args) {
        // With no repository the session stays empty and has no root, so a later install fails.
        if (rep == null)
            return;
        File f = new File(rep);
        // For a single file the root is its parent folder, so files installed later land beside
        // it.
        root = f.isDirectory() ? f.getAbsoluteFile() : f.getAbsoluteFile().getParentFile();
        synchronized (openSessions) {
            Vector v = (Vector) openSessions.get(root);
            if (v == null)
                openSessions.put(root, v = new Vector());
            // Cleared weak references of collected sessions are pruned before this one is added.
            for (int i = v.size() - 1; i >= 0; i--)
                if (((WeakReference) v.get(i)).get() == null)
                    v.remove(i);
            v.add(new WeakReference(this));
        }
        File[] files = f.isDirectory() ? SimpleUtilities.getFilesRecursively(f) : new File[] { f };
        // Sorting fixes the path order, which the insertion-ordered maps then keep for patients,
        // studies, series and images.
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++)
            addFile(files[i]);
    }

    /**
     * Adds a file to the hierarchy under its patient, study and series.
     *
     * @return the file's composite, or null if the file is not a DICOM image
     */
    fileComposite addFile(File f) {
        if (!f.isFile())
            return null;
        String path = f.getAbsolutePath();
        // A path already known returns its existing composite, so callers still see the file as
        // present and no duplicate node is made.
        if (composites.containsKey(path))
            return (fileComposite) composites.get(path);
        fileComposite fc = new fileComposite(f.getAbsoluteFile());
        DMElement[] keys = { new DMElement(0x0010, 0x0010), new DMElement(0x0010, 0x0020),
                new DMElement(0x0020, 0x000D), new DMElement(0x0020, 0x000E) };
        try {
            // These four values place the file: the second and first form the patient key, the
            // third names the study, and the fourth names the series.
            fc.getValues(keys);
        } catch (RuntimeException ex) {
            Tap.log.log(Level.FINE, "Not a DICOM file: " + path);
            return null;
        }
        // Without the fourth value the file has no series and is left out.
        if (keys[3].value == null)
            return null;
        // Missing name or ID parts become empty strings, e.g. ID "123" with no name gives "123^";
        // a missing study value becomes the text "null".
        String patientId = "" + (keys[1].value == null ? "" : keys[1].value) + "^"
                + (keys[0].value == null ? "" : keys[0].value);
        fileObject patient = child(null, 0, patientId);
        fileObject study = child(patient, 1, "" + keys[2].value);
        fileObject series = child(study, 2, "" + keys[3].value);
        // The image node is keyed by path, the same key as the composite map, which remove depends
        // on.
        fileObject image = child(series, 3, path);
        image.composite = fc;
        composites.put(path, fc);
        return fc;
    }

    private fileObject child(fileObject parent, int level, String id) {
        // Get-or-create: a second file of the same study and series reuses both nodes.
        LinkedHashMap map = parent == null ? patients : parent.children;
        fileObject o = (fileObject) map.get(id);
        if (o == null) {
            o = new fileObject(this, level, id, parent);
            map.put(id, o);
        }
        return o;
    }

    /** drops an object, and the ancestors it leaves empty */
    void remove(fileObject o) {
        List images = new ArrayList();
        // The composite map loses every image below the node, found by its path ID.
        o.collect(3, images);
        for (Object image : images)
            composites.remove(((fileObject) image).id);
        // Unlinks the node, then walks up while the parent it was removed from is left empty; e.g.
        // deleting the only image of a series, in a study with two series, removes the image and
        // the series but keeps the study.
        for (; o != null; o = o.parent) {
            (o.parent == null ? patients : o.parent.children).remove(o.id);
            if (o.parent != null && !o.parent.children.isEmpty())
                break;
        }
    }

    public DMiComposite[] getComposites() {
        return (DMiComposite[]) composites.values().toArray(new DMiComposite[composites.size()]);
    }

    /**
     * @param composite a file path or the SOP instance UID of a file of the session
     */
    public DMiComposite getComposite(String composite) {
        File f = new File(composite);
        DMiComposite c = (DMiComposite) composites.get(f.getAbsolutePath());
        // A file not in the session still yields a fresh composite of its own, which is not added
        // to the tree.
        if (c == null && f.isFile())
            c = new fileComposite(f.getAbsoluteFile());
        // Only when neither path step matched, each known file's (0008,0018) value is compared
        // with the argument, read through that file's cache.
        for (Iterator it = composites.values().iterator(); c == null && it.hasNext();) {
            fileComposite fc = (fileComposite) it.next();
            if (composite.equals(fc.getValue(new DMTag(0x0008, 0x0018))))
                c = fc;
        }
        return c;
    }

    public int getNumberOfComposites() {
        return composites.size();
    }

    public DMiObject[] getChildren(DMQuery query) {
        return getRelated("patient", query);
    }

    public void getChildren(DMQuery query, DMiObjectReceiver receiver) {
        getRelated("patient", query, receiver);
    }

    public DMiObject[] getRelated(String relation, DMQuery query) {
        final List list = new ArrayList();
        getRelated(relation, query, new DMiObjectReceiver() {
            public boolean gotOne(DMiObject obj) {
                list.add(obj);
                return true;
            }
        });
        return (DMiObject[]) list.toArray(new DMiObject[list.size()]);
    }

    /**
     * Delivers every object of the level that the query accepts, in file order.
     */
    public void getRelated(String relation, DMQuery query, DMiObjectReceiver receiver) {
        int level = fileObject.getLevelNumber(relation);
        if (level < 0)
            return;
        List found = new ArrayList();
        // Each patient is walked in turn, so results follow the insertion order of the patients
        // and their descendants.
        for (Object patient : patients.values())
            ((fileObject) patient).collect(level, found);
        for (Object o : found)
            if (query == null || query.valid((DMiObject) o))
                if (!receiver.gotOne((DMiObject) o))
                    return;
    }

    public void save(DMiObject object, Hashtable details) {
        // Saving an object copies each of its files into the folder as a new file through install;
        // details are not consulted.
        DMiComposite[] c = object.getComposites(null);
        for (int i = 0; i < c.length; i++)
            save(c[i], details);
    }

    public void save(DMiObject[] objects, Hashtable details) {
        for (int i = 0; i < objects.length; i++)
            save(objects[i], details);
    }

    public void save(DMiComposite composite, Hashtable details) {
        try {
            // install closes the composite's stream in every case.
            install(composite.getInputStream());
        } catch (IOException ex) {
            throw new com.ge.med.terra.tap.dm.DMException(ex);
        }
    }

    public void addDMEventListener(int event, int mode, DMEventListener l) {
        Vector v = (Vector) listeners.get(event);
        if (v == null)
            listeners.put(event, v = new Vector());
        // The same listener may be registered more than once and then hears an event once per
        // registration; mode is not stored.
        v.add(l);
    }

    public void removeDMEventListener(DMEventListener l) {
        for (Iterator it = listeners.values().iterator(); it.hasNext();)
            ((Vector) it.next()).remove(l);
    }

    private void fireEvent(DMEvent ev) {
        Vector v = (Vector) listeners.get(ev.getID());
        if (v == null)
            return;
        // Dispatch works on a copy, so a listener may add or remove listeners during the event.
        Object[] ls = v.toArray();
        for (int i = 0; i < ls.length; i++)
            ((DMEventListener) ls[i]).actionPerformed(ev);
    }

    public void ClearCache() {
        for (Iterator it = composites.values().iterator(); it.hasNext();)
            ((fileComposite) it.next()).clearCache();
    }

    /**
     * Stores the stream as a new file of the session's folder, adds it and fires event 1 with
     * the file's path.
     */
    public void install(InputStream in) throws IOException {
        File f;
        OutputStream out;
        try {
            // Throwing inside the try lets the catch close the input before rethrowing.
            if (root == null)
                throw new IOException("Session has no folder to install into");
            // createTempFile picks a name not yet used in the folder, with prefix tap and suffix
            // .dcm.
            f = File.createTempFile("tap", ".dcm", root);
            out = new FileOutputStream(f);
        } catch (IOException ex) {
            in.close();
            throw ex;
        }
        try {
            // Both streams are closed in finally, even when the copy fails.
            in.transferTo(out);
        } finally {
            out.close();
            in.close();
        }
        // Only the stored copy is added, never the source of the stream.
        added(f);
    }

    /**
     * Adds a new file to every session open on this folder; each fires event 1 with the file's
     * path to its listeners.
     */
    private void added(File f) {
        Object[] sessions;
        synchronized (openSessions) {
            Vector v = (Vector) openSessions.get(root);
            // The list is copied under the lock and used after it, so addFile and listeners run
            // without holding the shared table.
            sessions = v == null ? new Object[0] : v.toArray();
        }
        boolean self = false;
        for (int i = 0; i < sessions.length; i++) {
            fileSession s = (fileSession) ((WeakReference) sessions[i]).get();
            self |= s == this;
            // A session whose reference was cleared is skipped; one that already knew the path
            // still fires, since addFile returns the existing composite.
            if (s != null && s.addFile(f) != null)
                s.fireEvent(new DMEvent(1, f.getAbsolutePath(), f.getAbsolutePath()));
        }
        // When this session is not in the table, e.g. after close removed it, it still adds the
        // file and fires for itself.
        if (!self && addFile(f) != null)
            fireEvent(new DMEvent(1, f.getAbsolutePath(), f.getAbsolutePath()));
    }

    /**
     * Adds the files (folders with all their files); with save they are copied into the
     * session's folder first.
     */
    public void installFiles(File[] files, boolean save) throws FileNotFoundException, IOException {
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                // Folders are flattened to their files, and each file is installed with the same
                // save flag.
                installFiles(SimpleUtilities.getFilesRecursively(files[i]), save);
            } else if (save) {
                install(new FileInputStream(files[i]));
            } else {
                // Without save the file stays where it is and is added in place, to this session
                // and every session on the folder.
                added(files[i]);
            }
        }
    }

    /**
     * @return the object of the given ID, of the given type when className is not null
     */
    public DMiObject getDMiObject(String uid, String className) {
        // Levels are searched top down and the first ID match wins; className limits the search to
        // one level, compared case-insensitively.
        for (int level = 0; level < fileObject.LEVELS.length; level++) {
            if (className != null && !fileObject.LEVELS[level].equalsIgnoreCase(className))
                continue;
            DMiObject[] objs = getRelated(fileObject.LEVELS[level], null);
            for (int i = 0; i < objs.length; i++)
                if (objs[i].getID().equals(uid))
                    return objs[i];
        }
        return null;
    }

    /**
     * "GetFilePath" followed by a composite ID gives that composite's file.
     */
    public String[] send(String request) {
        if (request.startsWith("GetFilePath")) {
            // The ID follows the prefix directly, e.g. "GetFilePath/data/a.dcm" looks up
            // "/data/a.dcm"; an unknown path or any other request gives null.
            DMiComposite c = (DMiComposite) composites.get(request.substring("GetFilePath".length()));
            return c == null ? null : new String[] { c.getFilePath() };
        }
        return null;
    }

    public DMiJob asynSend(String request) {
        throw new UnsupportedOperationException("Method asynSend() not supported by the file session.");
    }

    public DMiJob[] getJobs() {
        return null;
    }

    public void close() {
        synchronized (openSessions) {
            Vector v = (Vector) openSessions.get(root);
            // i-- rechecks the index after a removal, since later entries shift down.
            for (int i = 0; v != null && i < v.size(); i++)
                if (((WeakReference) v.get(i)).get() == this)
                    v.remove(i--);
        }
        patients.clear();
        composites.clear();
        listeners.clear();
    }
}
