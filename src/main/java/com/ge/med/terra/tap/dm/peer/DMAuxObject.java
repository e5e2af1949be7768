package com.ge.med.terra.tap.dm.peer;

import java.io.InputStream;
import java.util.Properties;

/**
 * Interface to represent a auxiliary object that was successfully retrieved and
 * the methods for retrieving the underlying data. Auxiliary object is a
 * DMObject, which is neither IMAGE/PATDOCUMENT/SERIES. The best examples would
 * be a presentation state object or a spectroscopy object.
 */
public interface DMAuxObject
{

  /**
   * gets the type of this dicom object.
   * 
   * @return the type
   */
  public String getType();

  /**
   * get the underlying file as an inputStream
   */
  public InputStream getInputStream();

  /**
   * gets the filename of the object, if present.
   * 
   * @return will be filled up if one or more of the series contributing to this
   *         object has retrieved it to a file.
   */
  public String getFileName();

  /**
   * sets the output file, if present
   * 
   * @param the absolute path to which the output need to be written.
   */
  public void putFile(String filename);

  /**
   * return the representative java object for this type. For
   * spectroscopy, this gives an array of points. Only useful for
   * contenttypes understood by TAP. Currently <il>CT-MR-ENHANCED-One-Frame
   * CT-MR-One Frame images can be converted to BufferedImage. Spectroscopy can
   * be converted to an array of double[] in system x, y (say in emission order
   * of the spectrogram). Please look at the OBJECT_TO_JAVA_CONVERTER property
   * to understand about inserting new converters.</il><p>
   * 
   * Object that will be returned by this method.<il>Spectro: double[]</il><br>
   * <il>Images: BufferedImage</il><br>
   * 
   * @return the actual java object of the DICOM object. Returned null if there
   *         is no converter registered for that object.
   */
  public Object getObject();

  /**
   * gets the converter class for the contents that we are dealing with. 
   */
  public Class getConverterClass();
  
  /**
   * gets a possible valid format of the underlying source file. If the return
   * value has a [HIPAA] string in it, then it means that this file is a HIPAA
   * file and is encrypted. Application should NOT use this file directly as it
   * is. It will become readable after successfull import into MedStore.
   */
  public Properties getProperties();
}
