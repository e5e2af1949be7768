package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMTag;

import java.awt.image.BufferedImage;
import java.io.InputStream;

/**
 * This is the interface for accessing and dealing a study or series.
 * <code>DMiComposite</code> is more generic way of looking at an aggregation of DICOM objects.
 * 
 */
public interface DMiComposite
{
  /**
   * Accesses a value, corresponding to a particular DMTag held in Composite.
   * <br>
   * For any specific tag, the specific datatype, to which it will be
   * converted is given below.<br>
   * <ul>
   * <li>VR of FL, FD, OB, OD, OF, OL, OW, UN => byte[]</li>
   * <li>VR of AS, AT, CS, DA, DS, IS, LO, LT, PN, SH, ST, TM, UI, UT => String</li>
   * <li>VR of SS, US => short or int</li>
   * <li>VR of SL, UL => int or long.</li>
   * <br><br>
   */
  public Object getValue(DMTag tag);

  /**
   * Sequentially accesses a set of values, given thru DMElement array. Should
   * fill the DMElement arrays as shown below. <li>ContentType to String</li>
   * <li>DMSystem to String</li> All other values will be null.<br>
   * For other tags, look at  {@link com.ge.med.terra.tap.dm.peer.DMiComposite#getValue(DMTag)}.
   *  
   */
  public void getValues(DMElement[] elem);

  /**
   * Modifies the series.
   */
  public void setValues(DMElement[] elem);

  /**
   * returns the TAP content type of all the elements of this series.
   */
  public String getType();

  /**
   * returns all the non-title tags that are present in all the children
   * under this composite.
   */
  public DMTag[] getTags();

  /**
   * Request the system deletes the curent series.
   */
  public void delete();
  
  /**
   * returns the pixel data as BufferedImages.
   * BufferedImage is loaded into memory. (RAM/Virtual memory). Getting too much of BufferedImage may
   * paralyse system. If the system can reload the images that are in memory. 
   * Even if this method is called on a <code> DMiObject </code> representing a Patient or
   * Study or a Series of MOHO images, this will be applied to the first image only.
   * <br><br> For NON-image objects, will return an array with single BufferedImage
   * null datastructure.
   */
  public BufferedImage[] getPixelData(DMTag[] elems);
  

  /**
   * returns the ID which is valid in the current session to uniquely
   * identify the object.
   */
  public String getID();
  
  /**
   * return the stream for this series. Applicable for which objects that are
   * not images.  Will be null for the objects, which are images or collection
   * of images
   */
  public InputStream getInputStream();
  
  /**
   * returns a set of <code>DMiImages</code> which represents
   * whatever is requested using tags param. Please look at 
   * {@link com.ge.med.terra.tap.dm.peer.DMiObject#getImages(DMTag[] elems)} for more info.
   * The elems should have children tags of DMObject atleast. 
   * @param elems
   */
  public DMiImage[] getImages(DMTag[] elems); 
  
  /**
   * return the local file system based absolute file path, if the data pointed
   * by this object is stored in one or more files in local file system.
   */
  public String getFilePath();
  

}
