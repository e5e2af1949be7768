package com.ge.med.idc;

/**
 * Defines a tag object that can be used to hold a {key,value} pair as member data. These are used
 * to maintain data as it is extracted from DICOM tags in the file. Key values
 * will be tag values. Note: These objects have a natural ordering: first group, then element.
 * This means that iteration over tags will be in natural DICOM tag order.
 * 
 */

public class XjTagValue implements Comparable {

    /**
     * Tag group number extracted from the DICOM tag
     */
    public int group;

    /**
     * Tag element number extracted from the DICOM tag
     */
    public int element;

    /**
     * Tag value encoded in the DICOM tag data field.
     */
    public Object value;

    /**
     * The offset in the file where this tag value was found. Useful for diagnostic purposes.
     */
    public long offset;

    /**
     * Value representation of the tag.
     */
    public int vr;

    /**
     * An entry that encodes the fact that this tag is known to exist in a stream, but has no value.
     */
    public boolean noValue;

    /**
     * true if the tag value is encoded little endian
     */
    public boolean littleEndian;	

	 /**
 	 * constructor
 	 */
 	 public XjTagValue() {

	 }

  /**
   * Creates a tag for the given group and element.
   *
   * @param group The group component of this tag
   * @param element the element component of this tag
   */
  public XjTagValue(int group, int element) {

    this.group = group;
    this.element = element;
  }

	 /**
	  * Comparison operator used by utilities that wish to sort tags.
	  * @param obj Another TagValue we are being compared to
 	  * @return 0 for equality, negative if this is ordered first, positive if its ordered second
 	  */ 
	  public int compareTo( Object obj ) {

  		// Throws ClassCastException when compared with anything that is not an XjTagValue.
  		XjTagValue tv = (XjTagValue)obj;

 		// Orders tags by group first and then by element. Example: (0x0008,0x0020) against
 		// (0x0010,0x0010) gives 8 - 16 = -8, so the 0x0008 tag sorts first. DICOM group and
 		// element numbers are 16-bit, so the subtraction cannot overflow.
 		if (this.group != tv.group) {
            return (this.group - tv.group);
        }
        if (this.element != tv.element) {
            return (this.element - tv.element);
        }

        // Equality looks only at the tag number. Two entries with the same group and element
        // compare equal even when value, vr or offset differ, so a sorted set keeps only one of
        // them.
        return 0;
    }
}
