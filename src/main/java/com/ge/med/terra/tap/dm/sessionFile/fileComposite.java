/*
 * Wraps one file as a composite whose tag values are read on demand through a private parser and
 * kept in a per-tag cache. getValue and getValues both go through the cache, and only tags not yet
 * cached cost a parser pass. That pass opens the file, fills the sorted requests and releases the
 * file again. setValues rewrites the whole file and empties the cache, so later reads see the new
 * values. The methods that use the parser are synchronized on the composite, since the parser
 * holds one open file at a time.
 */
package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.util.dicom.DicomComposite;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;
import com.ge.med.terra.tap.util.dicom.vr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Composite of the file session: one DICOM file. Tag values are read through the parser and
 * cached.
 */
public class fileComposite implements DMiComposite {

    /**
     * The file is the composite's identity: getFileName, getID and getFilePath all return its
     * absolute path.
     */
    File file;

    /** one parser per composite, so sessions read their files side by side */
    private final dicomParser parser = new dicomParser();

    /**
     * Keyed by DMTag, valued by tagValue copies of filled elements; emptied by setValues, delete
     * and the session's ClearCache.
     */
    protected HashMap elemCache = new HashMap(31);

    public fileComposite(File file) {
        this.file = file;
    }

    public String getFileName() {
        return file.getAbsolutePath();
    }

    public Object getValue(DMTag tag) {
        // A single-element request runs through getValues, so the value is cached like any other;
        // a DMException while reading gives null instead of an exception.
        DMElement[] e = { new DMElement(tag.getGroup(), tag.getElement()) };
        try {
            getValues(e);
        } catch (DMException ex) {
            return null;
        }
        // A sequence whose items arrived as an Object array is wrapped in fileSequence so callers
        // can walk its items; every other value is returned as filled.
        if (e[0].vrep == vr.sq && e[0].value instanceof Object[])
            return new fileSequence(e[0]);
        return e[0].value;
    }

    /**
     * Fills the elements in place, from the cache or in one parser pass over the file.
     */
    public synchronized void getValues(DMElement[] elems) {
        ArrayList misses = new ArrayList();
        for (int i = 0; i < elems.length; i++) {
            DMTag tag = new DMTag(elems[i].group, elems[i].element);
            tagValue cached = (tagValue) elemCache.get(tag);
            // A cached entry serves the request when it holds a value, when the request is not a
            // fill-value request, or when the entry itself came from one; so a null cached by a
            // plain request is not reused for a later fill-value request.
            if (cached != null && (cached.value != null || !elems[i].isFillValue() || cached.isFillValue()))
                tagValue.copyFillData(cached, elems[i]);
            else
                misses.add(elems[i]);
        }
        if (misses.isEmpty())
            return;
        DMElement[] a = (DMElement[]) misses.toArray(new DMElement[misses.size()]);
        // Sorting puts the misses in tag order and places equal tags side by side, which the loop
        // after the parse relies on.
        Arrays.sort(a);
        try {
            // setFile and clearFile bracket every parse; the finally releases the file even when
            // fill throws.
            parser.setFile(getFileName());
        } catch (FileNotFoundException ex) {
            throw new DMException(ex);
        }
        try {
            parser.fill(a);
        } finally {
            parser.clearFile();
        }
        // Example: requests for (0010,0010), (0020,000E), (0010,0010) sort so the two (0010,0010)
        // are adjacent; the first is filled and cached, the second gets its data copied from the
        // first.
        for (int i = 0; i < a.length; i++) {
            // the parser fills only the first of equal tags; pixel data is not kept
            if (a[i].group < 0x7fe0 && (i == 0 || a[i].compareTo(a[i - 1]) != 0))
                elemCache.put(new DMTag(a[i].group, a[i].element), new tagValue(a[i]));
            else if (i > 0 && a[i].compareTo(a[i - 1]) == 0)
                tagValue.copyFillData(a[i - 1], a[i]);
        }
    }

    /**
     * Writes the values into the file.
     */
    public synchronized void setValues(DMElement[] elems) {
        DicomComposite data = new DicomComposite();
        try {
            InputStream in = new FileInputStream(file);
            try {
                data.read(in);
            } finally {
                in.close();
            }
            // The whole file is read into memory, changed, and written back over the same path.
            data.setValues(elems);
            OutputStream out = new FileOutputStream(file);
            try {
                data.write(out, true);
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            throw new DMException(ex);
        }
        // Cleared only after a successful write, because the cached values no longer match the
        // file.
        elemCache.clear();
    }

    public String getType() {
        return "composite";
    }

    public synchronized DMTag[] getTags() {
        try {
            parser.setFile(getFileName());
        } catch (FileNotFoundException ex) {
            throw new DMException(ex);
        }
        tagValue[] tv;
        try {
            tv = parser.getTags();
        } finally {
            parser.clearFile();
        }
        DMTag[] tags = new DMTag[tv.length];
        for (int i = 0; i < tags.length; i++)
            tags[i] = new DMTag(tv[i].group, tv[i].element, tv[i].vrString());
        return tags;
    }

    public void delete() {
        // The cache is dropped whether or not the file could be deleted.
        file.delete();
        elemCache.clear();
    }

    public BufferedImage[] getPixelData(DMTag[] tags) {
        return dicomImageGen.getImages(getFileName(), tags);
    }

    /**
     * The absolute file path serves as the identifier.
     */
    public String getID() {
        return getFileName();
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new DMException(e);
        }
    }

    public DMiImage[] getImages(DMTag[] tags) {
        // The pause on the image manager is lifted in finally, so an exception does not leave it
        // paused.
        fileImageManager.getInstance().setPause(true);
        try {
            return fileImage.getImages(this, tags);
        } finally {
            fileImageManager.getInstance().setPause(false);
        }
    }

    public String getFilePath() {
        return getFileName();
    }

    void clearCache() {
        elemCache.clear();
    }
}
