package com.ge.med.terra.tap.dm.peer;

/**
 * A sequence value as a session peer delivers it: its items.
 */
public interface DMiSequence {

    public int getNumberOfItems();

    public DMiSeqItem getItem(int i);
}
