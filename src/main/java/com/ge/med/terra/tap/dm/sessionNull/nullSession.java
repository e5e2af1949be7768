/*
 * Implements the session interface with nothing in it, and init ignores its arguments. Queries
 * return empty arrays or null, while saves, installs and listener calls do nothing. The receiver
 * forms of getChildren and getRelated call back once, through reply, with an empty array.
 */
package com.ge.med.terra.tap.dm.sessionNull;

import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiJob;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.dm.peer.DMiSession;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The "default" session, and the one used when a session type can't be created: it holds
 * nothing and stores nothing.
 */
public class nullSession implements DMiSession {

    public void init(String rep, String[] args) {
    }

    public DMiComposite[] getComposites() {
        return new DMiComposite[0];
    }

    public DMiComposite getComposite(String composite) {
        return null;
    }

    public int getNumberOfComposites() {
        return 0;
    }

    public DMiObject[] getChildren(DMQuery query) {
        return new DMiObject[0];
    }

    public void getChildren(DMQuery query, DMiObjectReceiver receiver) {
        // reply is called with an empty array and null, in place of the per-object gotOne calls
        // the file session makes.
        receiver.reply(new DMiObject[0], null);
    }

    public DMiObject[] getRelated(String relation, DMQuery query) {
        return new DMiObject[0];
    }

    public void getRelated(String relation, DMQuery query, DMiObjectReceiver receiver) {
        receiver.reply(new DMiObject[0], null);
    }

    public void save(DMiObject object, Hashtable details) {
    }

    public void save(DMiObject[] objects, Hashtable details) {
    }

    public void save(DMiComposite composite, Hashtable details) {
    }

    public void addDMEventListener(int event, int mode, DMEventListener l) {
    }

    public void removeDMEventListener(DMEventListener l) {
    }

    public void ClearCache() {
    }

    /**
     * The stream is left as it is.
     */
    public void install(InputStream in) {
    }

    public void installFiles(File[] files, boolean save) {
    }

    public DMiObject getDMiObject(String uid, String className) {
        return null;
    }

    public String[] send(String request) {
        return null;
    }

    /**
     * Returns null, where the file session throws UnsupportedOperationException.
     */
    public DMiJob asynSend(String request) {
        return null;
    }

    public DMiJob[] getJobs() {
        return null;
    }

    public void close() {
    }
}
