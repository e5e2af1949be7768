package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiSeqItem;
import com.ge.med.terra.tap.util.dicom.tagValue;

/**
 * Within File Session Implementation of DMiSeqItem
 */
public class fileSeqItem implements DMiSeqItem {

    /**
     * Each element is a tagValue. clearData() sets this to null, after which every method here
     * throws NullPointerException.
     */
    public Object[] tvArray;

    public fileSeqItem(Object[] tvArray) {
        this.tvArray = tvArray;
    }

    /**
     * Returns the first matching tag's value, a fileSequence for an SQ value ('S' * 256 + 'Q' =
     * 21329), or null when the tag is absent.
     */
    public Object getValue(DMTag tag) {
        for (int i = 0; i < tvArray.length; i++) {

            // Get the Next TagValue
            tagValue tv = (tagValue)tvArray[i];

            // if this is the tag requested
            if (tv.group == tag.getGroup() && tv.element == tag.getElement()) {

                // Check for a nested sequence
                if (tv.vrep == 'S' * 256 + 'Q') {
                    return (new fileSequence(tv));
                }

                // return the tag value
                return (tv.value);

            }// if tag given

        }// for all tags

        // Tag not found so return null
        return (null);

    }

    public int getNumberOfTags() {
        return (this.tvArray.length);
    }

    public DMTag[] getTags() {
        DMTag dmtags[] = new DMTag[tvArray.length];
        for (int i = 0; i < dmtags.length; i++) {
            tagValue tv = (tagValue)tvArray[i];
            dmtags[i] = new DMTag(tv.group, tv.element, tv.vrString());
        }
        return (dmtags);
    }

    public String getType() {
        return null;
    }

    public void clearData() {
        for (int i = 0; i < tvArray.length; i++) {
            ((tagValue)tvArray[i]).clearData();
            tvArray[i] = null;
        }
        tvArray = null;
    }
}
