package com.ge.med.terra.jami;

/**
 * An object that serves DICOM element values.
 * <P>
 * @see XpDicomElement
 * @see XpDicomPeer
 */
public interface XpDicomObject
{
  /**
   * Fills in the value of the element.
   * @return 0 when the element was found, 1 when it is absent
   */
  public int getValue(XpDicomElement element);

  /**
   * Fills in the values of the elements.
   */
  public int getValues(XpDicomElement[] elements);
}
