/*
 * Serves tag values, pixel data and images for one file of an archive session. Values are read on
 * demand by a parser shared by all instances and kept per instance in elemCache, keyed by DMTag.
 * getValue and getValues both look in the cache first and open the file only for misses, and each
 * parse runs setFile, then fill or getTags, then clearFile. Pixel data, images and the raw stream
 * are taken straight from the file path, and delete removes the file.
 */
package com.ge.med.terra.tap.dm.archive;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.sessionFile.dicomImageGen;
import com.ge.med.terra.tap.dm.sessionFile.fileImage;
import com.ge.med.terra.tap.dm.sessionFile.fileImageManager;
import com.ge.med.terra.tap.dm.sessionFile.fileSequence;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;
import com.ge.med.terra.tap.util.dicom.vr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ArchiveComposite implements DMiComposite
{
  File path;
  ArchiveSession session = null;

  /**
   * Static, so every instance reuses this one parser; each read sets its file, reads, and clears
   * it again.
   */
  static dicomParser parser = new dicomParser();

  //dcmComposite
  protected HashMap elemCache = new HashMap(7);


  public ArchiveComposite(File p, ArchiveSession sess)
  {
     super();
     path = p;
     session = sess;
  }

  /**
   * Returns the cached value, wrapping an SQ entry whose value is an Object[] in a fileSequence;
   * on a miss it parses the file for this one tag. A missing file gives null and caches nothing.
   */
  public Object getValue(DMTag tag)
  {
     tagValue tv[]=new tagValue[1];

     Object value = null;

     //look in the cache first
     if (elemCache!=null && elemCache.containsKey(tag))
     {
     	tagValue ctv = (tagValue)elemCache.get(tag);
     	if (ctv.vrep == vr.sq && ctv.value instanceof Object[])
     	    return new fileSequence(ctv);
     	value = ctv.value;
        return value;
     }
     else //if not there; look it up in the file
     {
          try
          {
                parser.setFile(getFilePath());

        		tv[0] = new tagValue(tag.getGroup(), tag.getElement());
        		parser.fill(tv);
                parser.clearFile();

		        value = tv[0].value;
		        if (tv[0].vrep == 21329) // VR "SQ"
		            value = new fileSequence(tv[0]);
		        else
		            value = tv[0].value;

                //cache the raw tag value
                if (elemCache==null)
                   elemCache = new HashMap();
		        // Tags with groups of 200 and above are therefore parsed from the file again on
		        // every call.
		        if (tag.getGroup()<200) // only tags with a group below 200 are cached
	                    elemCache.put(new DMTag(tag.getGroup(), tag.getElement()), tv[0]);
           }
           catch (FileNotFoundException fex)
           {
               value = null;
           }
           return value;
     }
  }


  /**
   * Fills each entry of elems in place: hits are copied from the cache, and misses are filled in
   * one parse, after which each distinct (group, element) among them is cached once. Unlike
   * getValue, this caches every group, and a missing file becomes a DMException.
   */
  public void getValues(DMElement[] elems)
  {
     DMTag tag = null;
     boolean cacheHit[] = new boolean[elems.length];
     ArrayList cacheMiss = new ArrayList();
     //look in the cache for all elements
     for (int i=0; i<elems.length; i++)
     {
        tag = new DMTag(elems[i].group, elems[i].element);
        if (elemCache.containsKey(tag))
        {
                tagValue.copyFillData((tagValue)elemCache.get(tag), elems[i]);
                cacheHit[i] = true;
        }
        else
        {
                cacheHit[i] = false;
                cacheMiss.add(elems[i]);
        }
     }
     if (!cacheMiss.isEmpty())
     {
        try
        {
           parser.setFile(getFilePath());

           //look up any elements that werent in the cache
           DMElement[] a = (DMElement[])cacheMiss.toArray(new DMElement[0]);
           // Sorting puts duplicate requests next to each other, so the last check below caches
           // each tag once; for example, misses (8,24), (8,24) and (16,16) give two cache entries.
           Arrays.sort(a);
           parser.fill(a);
           parser.clearFile();

           DMTag last = null;
           for (int i=0; i<a.length; i++)
           {
            if (last==null ||
                (last!=null &&
                 (last.getGroup()!=a[i].group || last.getElement()!=a[i].element)))
            {
                tag = new DMTag(a[i].group, a[i].element);
                elemCache.put(tag, new tagValue(a[i]));
            }
                last=new DMTag(a[i].group, a[i].element);
           }
        }
        catch (FileNotFoundException fex)
        {
           throw new DMException(fex);
        }

     }
  }

  public void setValues(DMElement[] elems)
  {
    if (session.readOnlyArchive)
        throw new RuntimeException("Can't update: READ-ONLY MEDIA");

    throw new UnsupportedOperationException("Method setValues() not yet implemented.");
  }

  public String getType() { return "composite"; }

  /**
   * Lists every tag the parser reports for the file with its VR string; any failure while opening
   * the file becomes a DMException.
   */
  public DMTag[] getTags()
  {
        //todo: return a list of sequences too
        tagValue[] tv = null;
        try
        {
                parser.setFile(getFilePath());
        }
        catch (Exception ex)
        {
           throw new DMException(ex);
        }
        tv = parser.getTags();
        parser.clearFile();

        DMTag[] tags = new DMTag[tv.length];
        for (int i=0; i<tags.length; i++)
                tags[i] = new DMTag(tv[i].group, tv[i].element, tv[i].vrString());
        return tags;
    }

  public void delete() { path.delete(); }

  public BufferedImage[] getPixelData(DMTag[] extra_tags)
  {
        return dicomImageGen.getImages(getFilePath(), extra_tags);
  }

  /**
   * The ID is the absolute path, while getFilePath returns path.toString(), which keeps a relative
   * path as given.
   */
  public String getID()
  {
        return path.getAbsolutePath();
  }

  public InputStream getInputStream()
  {
        try { return new FileInputStream(path); }
        catch (IOException e) { throw new DMException(e); }
  }

  /**
   * Progress in fileImageManager is paused while fileImage.getImages builds the images and resumed
   * once they are built.
   */
  public DMiImage[] getImages(DMTag[] extra_tags)
  {
      //turn off progress
      fileImageManager.getInstance().setPause(true);

      fileImage[] images = fileImage.getImages(this, extra_tags);

      //turn back on progress
      fileImageManager.getInstance().setPause(false);

      return images;
  }

  public String getFilePath()
  {
    return path.toString();
  }
}
