package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMTag;

import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * This is the interface for accessing and dealing with DICOM object which
 * represents an image.
 * 
 */
public interface DMiImage extends Icon
{  
  /**
   * A image representation of the image. Useful to create a swing <br>
   * If the ImageComposite was hold to a State, to create a Image from this, ImageIO will be the most
   * important package.
   * <br>
   * <br>
   * If the ImageContent Type currently supported and returned from the DMSystem is <br>
   * <il>image-dicom, image-signa-4, image-signa-5, image-signa-8, image-siemens, image-acr-nema, image-acr-nema-1, image-hrpt,
   * image-gif, image-tga, image-jpeg, image-pki.png</il>
   *  then BufferedImage can be constructed.
   */
  public BufferedImage getPixelData() ;
  
  
  /** There are specific properties related to this image. The names of properties are available in <code>DMTag</code> class in TAP. */
  public Object getProperty(Object key) ;
  
  /** 
   * preLoad means that this <code>DMiImage</code> may be used by the client. Implementations 
   * should ensure that its accessable to client for get/paint.
   * <br><br>In implementation this image may not have been used by the client yet, or might have been 
   * used. The implementor can assume to start maintaining counters, but not to set up resources.
   */
  public void preLoad() ; 
  
  /** preUnload requests for releasing the data of the image as its no more been used. However, saved states of this object, if any,
   * should be preserved. Also it is not useful to have any threads operating immediately on objects of which preUnload is requested. 
   * <br><br>In implementation this image may not be handed over to the client yet, or has been handed over and used 
   * also. The implementor can assume to start releasing counters or else to release up resources. */
  public void preUnload() ;
  /**
   * refresh will be called when there is a state saving. In this state, implementor is expected to really preload all
   * resources (which preLoad may not have done), so that getPixelData can then fetch from the locally allodcated resources.
   */
  public void refresh(); 
  /**
   * This is the interface for accessing and dealing a DICOM object, which can
   * represent one or more of the following. <il>a series [which may be Study or
   * Patient]-objects with only one child</il> Note: A DICOM image which is not
   * a MOHO (multi frame) will give getTag() of patient/study/series.
   * 
   * @return the value associated with the specified tag. The createed user interface must define
   * the data type, with which its operating. VR of AS, AT, CS, DA, DS, IS, LO, LT, PN, SH, ST, TM, UI, UT => String. Assuming String, if unknown.
   * 
   */
  public Object getValue(DMTag tag);
  
  /**
   * Get a <code>DMiComposite</code> to which this image belong.
   * <br>
   * One <code>DMiImage</code> should have a <code>DMiComposite</code> reference.
   * 
   */

  public DMiComposite getComposite();
  
  /**
   * sets the state for the object in memory. This should be preserved so that the object can reach only the least common denominator of 
   * met states, viz. alive; open=P,U; dead; closing=P; closed. The first stated of is by default initialized alive; open=unshared.
   * @param state final state will be set by OR-ing the passed state
   */
  public void setState(int state);
  
  /**
   * returns the current state of the object in memory
   * @see setState
   * @return the current state
   */
  public int getState();
  
  /**
   * sets the required access to the user. It is possible that the service acceptor is exclusively used now for some other purpose and the client may sleep[blocking] until overall condition turns unshared[temp abort], or until the state changes [failure - as not all threads get access to the same level], or until the client needs some other unshared state [not wanting the same exclusive anymore]. i.e., client could slow down the system. But rather than using the blocking system, use the 'refresh' method to explicitly get the state back.  by default, nothing is set.
   * @param access: UnSpecified, Unshared, Exclusive.
   */
  public void setAccess(int access);
  
  /**
   * gets the current access type of the user which he has now. 
   * @see #setAccess
   */
  public int getAccess();
  
  
  /**
   * memory size that the <code>DMiImage</code> will have. 
   */
  public int memorySize();
  
  /**
   * returns the frame number of this image
   */
  public int getFrameNumber();
  
  /**
   * loads the image to the program. Can be loading to memory, if limited resource [unknown at this level] is available,
   * OR, simply recreating an object (from the parents in memory). It is possible that state may be set accordingly after
   * this call.
   */
  public void loadImage();
  
  /**
   * opposite of loadImage. If the current preservable state is finished, this call can actually happen. In general, setState will be able to unload is earlier values.
   */
  public void unloadImage();
  
}
