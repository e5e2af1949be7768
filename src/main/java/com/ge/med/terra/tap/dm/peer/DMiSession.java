package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.DMQuery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A data-manager session peer, created by DMSession from its type name. It holds the
 * patient/study/series/image objects of its repository and the composites (files) behind them.
 */
public interface DMiSession {

    /**
     * @param rep the repository, e.g. a folder
     * @param args further session arguments, may be null
     */
    public void init(String rep, String[] args);

    public DMiComposite[] getComposites();

    public DMiComposite getComposite(String composite);

    public int getNumberOfComposites();

    /** @return the top-level (patient) objects */
    public DMiObject[] getChildren(DMQuery query);

    public void getChildren(DMQuery query, DMiObjectReceiver receiver);

    /** @return every object of the given level ("patient", "study", "series", "image") */
    public DMiObject[] getRelated(String relation, DMQuery query);

    public void getRelated(String relation, DMQuery query, DMiObjectReceiver receiver);

    public void save(DMiObject object, Hashtable details);

    public void save(DMiObject[] objects, Hashtable details);

    public void save(DMiComposite composite, Hashtable details);

    public void addDMEventListener(int event, int mode, DMEventListener l);

    public void removeDMEventListener(DMEventListener l);

    public void ClearCache();

    public void install(InputStream in) throws IOException;

    public void installFiles(File[] files, boolean save) throws FileNotFoundException, IOException;

    public DMiObject getDMiObject(String uid, String className);

    public String[] send(String request);

    public DMiJob asynSend(String request);

    public DMiJob[] getJobs();

    public void close();
}
