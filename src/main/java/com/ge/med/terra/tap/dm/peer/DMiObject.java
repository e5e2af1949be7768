package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.awt.image.BufferedImage;

/**
 * This is the interface for accessing and dealing a DICOM object,
 * which can represent one or more of the following.
 * il>one or more studies corresponding to a patient</il>
 * <il>one or more series corresponding to a patient</il>
 * <il>one or more series corresponding to a study</il>
 * <il>one or more images corresponding to series/study/patient </il>
 * 
 */
public interface DMiObject extends DMTagValueInterface
{

  /**
       * gets the type of this dicom object.
       * @return the type
       */
  public String getType();

  
  /**
   * Accesses a value, associated with a particular DMTag held in DMiObject.
   * @param tag which uniquely identifies the information to be accessed.
   * setTag[VR,VM]  returns invalid
   *
   * <br><br>
   * For any specific tag, the specific datatype, to which it will be
   * converted is given below.<br>
   * <ul>
   *   <li> VR of FL, FD, OB, OD, OF, OL, OW, UN    => byte[]</li>
   *   <li> VR of AS, AT, CS, DA, DS, IS, LO, LT, PN, SH, ST, TM, UI, UT => String</li>
   *   <li> VR of SS, US    => short or int</li>
   *   <li> VR of SL, UL    => int or long. </li>
   * <br><br>
   *   <li> getTag[VR,VM]            =>  Object[].</li> 
   * <br><br>
   *   <li> getTag[postDigested]     =>  returns Object which can be cast to BufferedImage.</li>
   *   <li> getTag[postDigested,ohtFilePath]     =>  File name for local OHT file storage.</li>
   *   <li> getTag[rawPixelData]     =>  returns Object which can be cast to InputStream from which raw pixeldata can 
   *        be read.
   * </ul>
   *
   * <br><br>
   * The object which gets retrieved is NOT A COPY, but a REFERENCE OBJECT. Therefore, if
   * a modification is done, it WILL be reflected in DMSession, and the DMSystem.
   *
   */
  public Object getValue(DMTag tag);

   /*
   *  Sequentially, all the 'key' values need to be entered. But
   * values may be updated randomly (some are not assigned), and
   * for all the 'key' tags, values can be taken (done like this):
   * For keys: if only values have to be considered, then the key's SEQUENCE does not matter.
   *
   * Temporarily: Series Number is a key.
   */
  public void getValues(DMElement[] e);

  
       /**
        * Modifies the values of this object.
        * @param e
        */
  public void setValues(DMElement[] e);

  
       /**
        * return composites of the documents satisfying the specified query condition.
        * @param query DMQuery object with query criteria.
        * @return  the array of the <code>DMiComposite</code> objects 
        */
  public DMiComposite[] getComposites(DMQuery query); //[] of SERIES or STUDY objects.

  /**
   * Number of composites that <code>getComposites</code> would have retrieved. This is supported to
   * see the size that would be downloaded, BEFORE proceeding with actual querying.
   */
  public int getNumberOfComposites(DMQuery query); // number of SERIES/STUDY objects.

  
  /** return the set of related documents of a particular type.
   *  if there are no related documents it returns null.
   *  @param relatedType type of the related document.
   *  @param query  query conditions for retrieving the related documents.
   *  @return DMiObject[] related object array
   */ 
  public DMiObject[] getRelated(String relatedType, DMQuery query);

  /** return the set of related documents of a particular type.
   *  if there are no related documents it returns null.
   *  @param relatedType type of the related document
   *  @param query query conditions for retrieving the objects
   *  @param receiver is the DMiObjectReceiver which
   *         will be notified when related object arrives.
   */ 
  public void getRelated(String relatedType,DMQuery query,DMiObjectReceiver receiver);

  /** return the number of related objects of a particular type.
   *  @param relatedType 
   *  @param query  query conditions for retrieving the related documents
   *  @return int number of related object.
   */ 
  public int getNumberOfRelated(String relatedType,DMQuery query);

 
  /**
   *  The Instance will request for the system deletes the current instance.
   */
  public void delete();

  /** 
   * returns the current object lock details [re-entrant].
   * @return lock int in decimal combine of DMLock possible locks viz. <b>READ_LOCK, WRITE_LOCK</b>.
   */
  public int getLock();

    /**
     * sets the lock on the object. lock==0 , or else combine can happen of any of the 
     * possible values in <b>DMLock</b>.
     * @param lock deals with the int value of lock details.
     */
  public void setLock(int lock);

  /**
   * Return the supported tags contained in the DMiObject. Getting/setting these will work in general.
   * If there are no tags, then it will give a null array.
   */
  public DMTag[] getTags();

  /**
   * returns the pixel data selected by the given tags as BufferedImages.
   */
  public BufferedImage[] getPixelData(DMTag[] elems);
  

  /**
   * attach to this object. No exception is raised, if the object is already in memory.
   * If in live environment, it is reattached (if semantics allow) 
   */
  public void attach();


  /**
   * detach from the object. No exception is raised, if the object already in memory. Only
   * persistent objects related to this session can be detached. All locks may be dropped, and
   * the underlying object may be moved to lower memory.
   */
  public void detach();

      /**
       * returns the ID which is valid in the current session to uniquely identify the object.
       */
  public String getID();
  
  /**
   * returns a set of <code>DMiImages</code> which represents
   * whatever is requested using tags param. Expected that 
   * if tags are empty, then will return all MOHO images.
   * if tags has the DMiObject representation of one particular MOHO image
   * then only those are returned. If tag has a DMiObject representation of a 
   * particular image series, then it should return images in that series. If the 
   * tag has a non-image parameter, then populate with the default information on
   * what image needs to be returned from this object.
   * @param tags set of tags that can be used to identify set of
   *        images that need to be returned
   */ 
  public DMiImage[] getImages(DMTag[] tags);

}
