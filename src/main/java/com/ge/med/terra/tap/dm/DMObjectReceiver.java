package com.ge.med.terra.tap.dm;

import java.util.Hashtable;

/**
 * Receives the objects of an asynchronous query: one at a time through receive, or in batches
 * through reply (which hands each object to receive); abort ends the query with an error.
 */
public abstract class DMObjectReceiver {

    public void receive(DMObject object) {
    }

    public void reply(DMObject[] objects, Hashtable response) {
        for (int i = 0; i < objects.length; i++)
            receive(objects[i]);
    }

    public void abort(Hashtable response) {
    }
}
