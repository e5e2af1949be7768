/*
 * Wraps a DMiSequence peer and exposes its items, by index, as DMSeqItem objects.
 */
package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.dm.peer.DMiSequence;

import java.io.Serializable;

public class DMSequence implements Serializable {
    private DMiSequence peer;
    
    public DMSequence( DMiSequence seq ) {
        peer = seq;
    }
    
    public DMiSequence getPeer( ) {
        return peer;
    }
    
    public Object getValue( int id, DMTag tag ) {
        return getItem( id ).getValue( tag );
    }
    
    public int getNumberOfItems( ) {
        return peer.getNumberOfItems( );
    }
    
    /**
     * Builds a new DMSeqItem around the peer item on every call; no wrapper is cached.
     */
    public DMSeqItem getItem( int id ) {
        return new DMSeqItem( peer.getItem( id ) );
    }
}
