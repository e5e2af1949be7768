/*
 * Declares access to one sequence item's tags, their count and the value stored under each tag.
 */
package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

public interface DMiSeqItem extends DMTagValueInterface {
  public Object getValue(DMTag tag);
  public int getNumberOfTags();
  public DMTag[] getTags();
}
