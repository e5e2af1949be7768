package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.dm.peer.DMiMessageHash;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;

/**
 * Peer receiver that hands every peer object to receive, for a DMObjectReceiver; an abort is
 * passed on to that receiver.
 */
public abstract class DMRecDelegate extends DMiObjectReceiver {

    protected DMObjectReceiver rec;

    public DMRecDelegate(DMObjectReceiver rec) {
        this.rec = rec;
    }

    public abstract void receive(DMiObject obj);

    public boolean gotOne(DMiObject obj) {
        receive(obj);
        return true;
    }

    public void reply(DMiObject[] objs, DMiMessageHash hash) {
        for (int i = 0; null != objs && i < objs.length; i++)
            receive(objs[i]);
    }

    public void abort(DMiMessageHash hash) {
        rec.abort(null == hash ? new DMiMessageHash() : hash);
    }
}
