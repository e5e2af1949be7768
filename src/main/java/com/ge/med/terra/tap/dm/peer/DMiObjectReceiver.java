package com.ge.med.terra.tap.dm.peer;

/**
 * Receives the objects a session peer finds. A peer delivers them one at a time through gotOne
 * (returning false stops the search) or in batches through reply; abort ends a failed search. By
 * default each single object is passed on as a one-object reply.
 */
public abstract class DMiObjectReceiver {

    public boolean gotOne(DMiObject obj) {
        reply(new DMiObject[] { obj }, null);
        return true;
    }

    public void reply(DMiObject[] objs, DMiMessageHash hash) {
    }

    public void abort(DMiMessageHash hash) {
    }
}
