/*
 * Process-wide store that files objects under increasing int ids; the single instance is created
 * lazily and every access is synchronized.
 */
package com.ge.med.terra.jami.remote;

import java.util.HashMap;

/**
 * Class for Server-side data sharing
 */
public class RmServerDataManager {

  private static RmServerDataManager instance = null;

  private HashMap map = new HashMap();

  private int id = 0;

  private RmServerDataManager() {
  }

  public static synchronized RmServerDataManager instance() {
    if (instance == null)
      instance = new RmServerDataManager();
    return instance;
  }

  public synchronized int addDataObject(Object dataObj) {
    // Ids start at 0 and are never reused after removal.
    int newId = id++;
    map.put(new Integer(newId), dataObj);
    return newId;
  }

  public synchronized Object getDataObject(int id) {
    return map.get(new Integer(id));
  }

  public synchronized void removeDataObject(int id) {
    map.remove(new Integer(id));
  }
}
