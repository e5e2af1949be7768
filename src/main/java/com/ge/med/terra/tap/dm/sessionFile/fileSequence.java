package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiSeqItem;
import com.ge.med.terra.tap.dm.peer.DMiSequence;
import com.ge.med.terra.tap.util.dicom.tagValue;

/**
 * Within File Session Implementation of DMiSequence
 */
public class fileSequence implements DMiSequence {

    /**
     * Each item is an Object[] of tagValue, the layout fileSeqItem expects.
     */
    public Object[] items;

    /**
     * Constructor
     */
    public fileSequence(tagValue tv) {

        // the value of a sequence tag is its array of items
        this.items = (Object[])tv.value;
    }

    public fileSequence(Object[] items) {
        this.items = items;
    }

    /**
     * itemNumber is zero-based; an out-of-range number throws ArrayIndexOutOfBoundsException.
     */
    public Object getValue(int itemNumber, DMTag tag) {
        Object[] tvArray = (Object[])items[itemNumber];
        for (int i = 0; i < tvArray.length; i++) {
            tagValue tv = (tagValue)tvArray[i];
            if (tv.group == tag.getGroup() && tv.element == tag.getElement()) {
                if (tv.vrep == 'S' * 256 + 'Q') {
                    return (new fileSequence(tv));
                }
                return (tv.value);
            }// if tag given
        }// for all tags

        // Tag not found so return null
        return (null);
    }

    public int getNumberOfItems() {
        return items.length;
    }

    public DMiSeqItem getItem(int i) {
        // Each call wraps the same item array, so clearData() on the result also clears that item
        // in this sequence.
        return (new fileSeqItem((Object[])items[i]));
    }
}// fileSequence Class
