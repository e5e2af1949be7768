/*
 * Tests lookups in jdbDicomDict and the string and integer conversions of vr and tag.
 */
package com.ge.med.terra.tap.util.dicom;

import static org.junit.Assert.*;

import org.junit.Test;

public class DicomDictTest {

  @Test
  public void looksUpTagsFromTheShippedDictionary() {
    jdbDicomDict dict = new jdbDicomDict();
    jdbDictElement groupLength = dict.getField(new tag((short) 0x0008, (short) 0x0000));
    assertEquals("Group Length", groupLength.tagName);
    assertEquals(vr.ul, groupLength.vr);
    assertEquals("Modality", dict.getDescription(0x0008, 0x0060));
    assertEquals(vr.cs, dict.getVR(0x0008, 0x0060));
    assertEquals("2", dict.getVM(0x0028, 0x0030));
    assertEquals("Pixel Data", dict.getDescription(0x7FE0, 0x0010));
    // A tag missing from the dictionary gives a null description and VR 0.
    assertNull(dict.getDescription(0x0009, 0x1234));
    assertEquals(0, dict.getVR(0x0009, 0x1234));
  }

  @Test
  public void vrAndTagRoundTrip() {
    for (String s : vr.vrStrings) {
      assertEquals(s, vr.toString(vr.StringVRint(s)));
    }
    assertFalse(vr.isValid("XX"));
    // A number that has no VR string prints between dashes.
    assertEquals("-6178-", new vr(6178).toString());
    tag high = new tag((short) 0x0018, (short) 0x9346);
    assertEquals(new tag((short) 0x18, (short) 0x9346), high);
    // A tag's hashCode equals toInt, and toString shows group and element in hex without leading
    // zeros.
    assertEquals(high.hashCode(), high.toInt());
    assertEquals("(0x18, 0x9346)", high.toString());
  }
}
