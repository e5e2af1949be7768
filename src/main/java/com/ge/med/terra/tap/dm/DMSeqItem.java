package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.dm.peer.DMiSeqItem;
import com.ge.med.terra.tap.dm.peer.DMiSequence;

/**
 * One item of a sequence, wrapping the peer item; nested sequences come back as DMSequence.
 */
public class DMSeqItem implements DMTagValueInterface {

    private DMiSeqItem peer;

    public DMSeqItem(DMiSeqItem peer) {
        this.peer = peer;
    }

    public Object getValue(DMTag tag) {
        Object value = peer.getValue(tag);
        if (value instanceof DMiSequence)
            return new DMSequence((DMiSequence) value);
        return value;
    }

    public int getNumberOfTags() {
        return peer.getNumberOfTags();
    }

    public DMTag[] getTags() {
        return peer.getTags();
    }

    public String getType() {
        return peer.getType();
    }
}
