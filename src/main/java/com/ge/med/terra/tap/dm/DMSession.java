/*
 * Wraps a pluggable DMiSession peer chosen by type name and turns its results into DMObject,
 * DMComposite and DMJob wrappers bound to this session. A static factory table maps short type
 * names to peer class names. A second static map caches DMSession instances keyed by their
 * argument list, so equal argument arrays share one session. Construction stores type,
 * representation and extra arguments as properties, then loads the peer by reflection and calls
 * its init. Query, save, listener and install calls delegate to the peer, and close shuts the peer
 * and drops this instance from the cache.
 */
package com.ge.med.terra.tap.dm;

import com.ge.med.idc.XjLoader;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiJob;
import com.ge.med.terra.tap.dm.peer.DMiMessageHash;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.dm.peer.DMiSession;
import com.ge.med.terra.tap.dm.sessionNull.nullSession;
import com.ge.med.terra.tap.util.SimpleUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

public class DMSession
{
	/**
	 * Runs before the factory block below, so the trace flag starts from the Tap log level; the
	 * later system property check can only turn it on, never off.
	 */
	static
	{
		XjLoader.initialize();
        TAP_TRACE_FLAG = (Tap.logLevel == Tap.LEVEL_FINEST);		
	}

	DMiSession peer;
	
	public static boolean TAP_TRACE_FLAG;
	
	/**
	 * A later call with the same type replaces the earlier class name, so a built-in mapping can
	 * be overridden.
	 */
	public static void insertSession(String type, String className)
	{
		factory.put(type, className);
	}
	
	/**
	 * This initializer must stay above the static block that fills it: static initializers run in
	 * textual order, and insertSession would otherwise meet a null map.
	 */
	private static HashMap<String, String> factory = new HashMap<String, String>(13);
	/**
	 * Keys are Arrays.asList views of the argument arrays, so lookups compare element values, not
	 * array identity.
	 */
	private static HashMap<List<String>, DMSession> factorymap = new HashMap<List<String>, DMSession>();
	
	static
	{
		insertSession("default", "com.ge.med.terra.tap.dm.sessionNull.nullSession");
		insertSession("file", "com.ge.med.terra.tap.dm.sessionFile.fileSession");
		insertSession("terra", "com.ge.med.xjplugins.tap.dm.terra.terraSession");
		insertSession("archive", "com.ge.med.terra.tap.dm.archive.ArchiveSession");
		insertSession("remote", "com.ge.med.terra.tap.dm.rm.RmSession");
		insertSession("network", "com.ge.med.terra.tap.dm.network.networkSession");
		insertSession("aw", "com.ge.med.terra.tap.dm.aw.AWSession");
		insertSession("pesi", "com.ge.med.terra.tap.dm.pesi.PesiSession");
		insertSession("umai", "com.ge.med.xjplugins.tap.dm.umai.UMAISession");
		insertSession("sql", "com.ge.med.terra.tap.dm.sql.SqlSession");
		insertSession("list", "com.ge.med.terra.tap.dm.list.ListSession");
		insertSession("hyper", "com.ge.med.terra.tap.dm.hyperpesi.HyperPesiSession");
		insertSession("mwl", "com.ge.med.terra.tap.dm.mwl.MwlSession");

		try
	    {
	       // Any exception while reading the property is ignored, leaving the flag as the log
	       // level set it.
	       if (System.getProperty("TAP_TRACE_FLAG", "false").equals("true"))
                   TAP_TRACE_FLAG = true;
	    }
	    catch (Exception e)
	    {}
	}
	
		/**
	   * Creates a DMView Session of type "session"
	   * @param session The type of session to be created
	   */
	  private static DMiSession getSession(String session)
	  {
		  try
		  {
			  // A known short name maps to a class name; any other string is taken as a fully
			  // qualified class name, so callers can name a peer class directly.
			  String sessionFactoryEntry = (String) factory.get(session);
			  if(sessionFactoryEntry == null) { sessionFactoryEntry = session; }
			  Class sessionClass = Class.forName(sessionFactoryEntry);
			  if (sessionClass == null)
			  {
				  Tap.log.log(Level.WARNING,
	                            "Error: Unable to find session of type: " + session + ". Using \"null\" session.");
	              return (new nullSession());
	          }
			  return (DMiSession) sessionClass.newInstance();
		  }
		  catch (Exception e)
	      {
			  // An unknown class, a failed instantiation or a class that is not a DMiSession all
			  // end here and fall back to nullSession instead of propagating.
			  Tap.log.log(Level.WARNING,
                          "Error: Unable to create session of type: " + session + ". Using \"null\" session. ", e);
			  return (new nullSession());
	      }
	  }

	public static DMSession getSession(String[] args)
	{
		List los = Arrays.asList(args);
		// Example: two calls with separate arrays {"file","/data"} return the same DMSession
		// because their list keys are equal; only the first call builds and initialises it.
		if(!factorymap.containsKey(los)) { factorymap.put(los, new DMSession(args)); }
		return((DMSession)factorymap.get(los));
	}

  public static void removeSession(DMSession s){
    // Matching is by identity, and only the first key found for s is removed.
    if(!factorymap.containsValue(s)) return;
    List val = null;
    Set keyset = factorymap.keySet();
    Iterator it = keyset.iterator();
    while(it.hasNext()){
      List key = (List)it.next();
      DMSession value = (DMSession)factorymap.get(key);
      if(value == s){
        val = key;
        break;
      }
    }
    if(val!=null){
      factorymap.remove(val);
    }
  }

  public static void removeSession(DMiSession s){
    List val = null;
    Set keyset = factorymap.keySet();
    Iterator it = keyset.iterator();
    while(it.hasNext()){
      List key = (List)it.next();
      DMSession value = (DMSession)factorymap.get(key);
      // Matches on the wrapped peer, for callers that hold only the DMiSession.
      if(value.peer == s){
        val = key;
        break;
      }
    }
    if(val!=null){
      factorymap.remove(val);
    }
  }



	/**
	 * Holds type, representation and args as stored by setup, plus any caller properties;
	 * Hashtable rejects null keys and values.
	 */
	private Hashtable properties = new Hashtable();

	public DMSession()
	{
		// No init is called and no session properties are stored, so getSessionArgs reports null
		// type and rep for such a session.
		peer = getSession("default");
	}

  public DMSession(DMiSession p)
  {
	 // The given peer is used as is, without init.
	 peer=p;
  }

    public DMSession(String[] args)
  {
	String type = null, rep = null;
	String[] session_args = null;

        // Layout is type, rep, then extra args; e.g. {"file","/data","a","b"} gives type "file",
        // rep "/data" and args {"a","b"}, and missing positions stay null.
        if (args.length > 0)
            type = args[0];

        if (args.length > 1)
            rep = args[1];

        if (args.length > 2)
        {
            session_args = new String[args.length-2];
            for (int i=2; i<args.length; i++)
                session_args[i-2] = args[i];
        }

        setup(type, rep, session_args);
  }

  public DMSession(String type, String rep, String[] args)
  {
        setup(type, rep, args);
  }

  public DMSession(String type, String rep, String first, String[] others)
  {
    String[] args = null;

    // When first is null, others is ignored and args stays null.
    if (first != null)
    {
      if (others == null)
         args = new String[] { first };
      else
      {
         args = new String[1+others.length];
         args[0] = first;
         System.arraycopy(others, 0, args, 1, others.length);
      }
    }

    setup(type, rep, args);
  }

    private void setup(String type, String rep, String[] args)
    {
	// The null checks matter because Hashtable.put throws on a null value.
	if (type != null)
            setProperty(DMUtils.PROPERTY_SESSION_TYPE, type);

        if (rep != null)
            setProperty(DMUtils.PROPERTY_SESSION_REP, rep);

        if (args != null)
            setProperty(DMUtils.PROPERTY_SESSION_ARGS, args);

	// A null or unknown type still yields a nullSession, which receives the same init call.
	peer = getSession(type);
        peer.init(rep, args);
    }

	public  DMComposite[]  getComposites()
	{
		DMiComposite[] peers = peer.getComposites();

	DMComposite[] dmcs = new DMComposite[peers.length];
	// Each peer composite is wrapped together with this session.
	for(int i=0;i<dmcs.length;i++){ dmcs[i] = new DMComposite(peers[i], this); }
		return(dmcs);
  }

	public  DMComposite            getComposite(String composite)
	{
	DMiComposite peerComposite = peer.getComposite(composite);
		if(peerComposite==null) { return(null); }
		return(new DMComposite(peerComposite, this));
	}

	  public  int                    getNumberOfComposites()
	{
		return(peer.getNumberOfComposites());
	}

public  DMObject[]             getChildren()
{
return(getChildren(null));
}

  public  DMObject[]             getChildren(DMQuery query)
  {

          if (TAP_TRACE_FLAG)
                Tap.log.fine("getChildren(" + query + ")");

	  DMiObject[] peers = peer.getChildren(query);
	  DMObject[] dmos = new DMObject[peers.length];
	  for(int i=0;i<dmos.length;i++) { dmos[i] = new DMObject(peers[i], this); }
	  return(dmos);
  }

	public  void                           getChildren(DMQuery query,
								                               DMObjectReceiver cb)
  {

    if (TAP_TRACE_FLAG)
		Tap.log.fine("getChildren(" + query + ",cb)");

	   peer.getChildren(query, new DMiObjectReceiver()
  {
    public void reply(DMiObject[] x_dmos, DMiMessageHash hash)
    {
        if (TAP_TRACE_FLAG)
                Tap.log.fine("getChildren(" + query + ".cb.reply(dmos, hash)");
        
      // A null result array becomes an empty array, so cb always receives an array.
      DMObject[] stuff = new DMObject[(x_dmos == null) ? 0 : x_dmos.length];
      for(int i=0;i<stuff.length;i++) { stuff[i] = new DMObject(x_dmos[i], DMSession.this); }
      cb.reply(stuff, DMUtils.dmToTapResponseHash(DMUtils.getDMSSLHashtable(), DMSession.this, hash));
    }

    public void abort(DMiMessageHash hash)
    {
        if (TAP_TRACE_FLAG)
                Tap.log.fine("getChildren(" + query + ",cb).abort(hash)");
            
      cb.abort(DMUtils.dmToTapResponseHash(DMUtils.getDMSSLHashtable(), DMSession.this, hash));
    }
  });
	}
 public  DMObject[]             getRelated(String field)
{
return(getRelated(field,null));
}
 public  DMObject[]             getRelated(String field, DMQuery query)
{
        if (TAP_TRACE_FLAG)
                Tap.log.fine("getRelated(" + field + "," + query + ")");
        
        DMiObject[] peers = peer.getRelated(field, query);
	DMObject[] dmos = new DMObject[peers.length];
	for(int i=0;i<dmos.length;i++){ dmos[i] = new DMObject(peers[i], this); }
	return(dmos);
}


	public  void                           getRelated(String field, DMQuery query, DMObjectReceiver cb)
  {

      if (TAP_TRACE_FLAG)
                Tap.log.fine("getRelated(" + field + "," + query + ",cb)");
      
	  // Same adapter as the asynchronous getChildren: results are wrapped and the response hash
	  // converted before cb is called.
	  peer.getRelated(field, query, new DMiObjectReceiver()
  {
      public void reply(DMiObject[] x_dmos, DMiMessageHash hash)
      {
          if (TAP_TRACE_FLAG)
                Tap.log.fine("getRelated(" + field + "," + query + ",cb.reply(" + x_dmos + ", hash)");

              DMObject[] stuff = new DMObject[(x_dmos == null) ? 0 : x_dmos.length];
          for(int i=0;i<stuff.length;i++) { stuff[i] = new DMObject(x_dmos[i], DMSession.this); }
          cb.reply(stuff, DMUtils.dmToTapResponseHash(DMUtils.getDMSSLHashtable(), DMSession.this, hash));
      }

          public void abort(DMiMessageHash hash)
      {
          if (TAP_TRACE_FLAG)
                Tap.log.fine("getRelated(" + field + "," + query + ",cb).abort(" + hash + ")");
          
              cb.abort(DMUtils.dmToTapResponseHash(DMUtils.getDMSSLHashtable(), DMSession.this, hash));
      }
  });
	}

  public void save(DMObject dmobj)
  {
      if (TAP_TRACE_FLAG)
                Tap.log.fine("save(dmo)");
      
	  // The metadata keys To, From, Date and Object travel with the save; From is the object's own
	  // session, which may differ from this one.
	  Hashtable h = new Hashtable();
	  h.put("To",     this);
	  h.put("From",   dmobj.getSession());
    	  h.put("Date",   new Date());
    	  h.put("Object", dmobj);
	  peer.save(dmobj.peer, h);
  }

  public void save(DMObject[] dmobjs)
  {
      if (TAP_TRACE_FLAG)
          Tap.log.fine("save([]dmo)");

      Hashtable h = new Hashtable();
      h.put("To",     this);
      // Requires at least one element: an empty array throws ArrayIndexOutOfBoundsException here,
      // and From reflects only the first object's session.
      h.put("From",   dmobjs[0].getSession());    
      h.put("Date",   new Date());
      h.put("Object", dmobjs);

      DMiObject[] peerobjs = new DMiObject[dmobjs.length];
      for (int i=0; i<dmobjs.length; i++)
          peerobjs[i] = dmobjs[i].getPeer();
      
      peer.save(peerobjs, h);
  }

  public void save(DMComposite dmcomp)
  {
      if (TAP_TRACE_FLAG)
                Tap.log.fine("save(DMComposite dmc)");
      
      Hashtable h = new Hashtable();
      h.put("To",        this);
      h.put("From",      dmcomp.getSession());
      h.put("Date",      new Date());
      // Composites use the key Composite where objects use Object.
      h.put("Composite", dmcomp);
      peer.save(dmcomp.peer, h);
  }

    public void addDMEventListener(int event, DMEventListener l)
    {
	// Mode 0 is used when none is given.
	addDMEventListener(event, 0, l);
    }

    public void addDMEventListener(int event, int mode, DMEventListener l)
    {
      if (TAP_TRACE_FLAG)
                Tap.log.fine("addDMEventListener(" + event + "," + mode + ",listener)");
      
	peer.addDMEventListener(event, mode, l);
    }

    public void removeDMEventListener(DMEventListener l)
    {
      if (TAP_TRACE_FLAG)
                Tap.log.fine("removeDMEventListener(listener)");
      
	peer.removeDMEventListener(l);
    }

    public DMiSession getPeer()
    {
        return peer;
    }

    public void ClearCache()
    {
	peer.ClearCache();
    }

    public void install(InputStream i) throws IOException
    {
	peer.install(i);
    }

    public void installFiles(File[] f) throws FileNotFoundException, IOException
    {
	// Unlike the two-argument form, directories reach the peer unexpanded and save is false.
	peer.installFiles(f, false);
    }

    public void installFiles(File[] f, boolean save) throws FileNotFoundException, IOException
    {
      if (TAP_TRACE_FLAG)
                Tap.log.fine("installFiles([" + ((f.length > 0) ? f[0] + "..." + f.length : "") + "]," + save);
      
        Vector v = new Vector();
        for (int i=0; i<f.length; i++)
        {
            // Each directory is replaced by the files found under it, and input order is kept.
            if (f[i].isDirectory())
                v.addAll(Arrays.asList(SimpleUtilities.getFilesRecursively(f[i])));
            else
                v.add(f[i]);
        }

        File[] fs = new File[v.size()];
        for (int i=0; i<fs.length; i++)
            fs[i] = (File) v.get(i);
        
	peer.installFiles(fs, save);
    }

    //SESSION property methods
    public Object getProperty(String key)
    {
	return(properties.get(key));
    }

    public void setProperty(String key, Object property)
    {
	properties.put(key, property);
    }

    /**
     * Rebuilds the layout the String[] constructor accepts, e.g. type "file", rep "/data" and args
     * {"a"} give {"file","/data","a"}, so the result can be passed back to getSession(String[]).
     */
    public String[] getSessionArgs()
    {
	String type = (String)getProperty(DMUtils.PROPERTY_SESSION_TYPE);
	String rep = (String)getProperty(DMUtils.PROPERTY_SESSION_REP);
	String[] args = (String[])getProperty(DMUtils.PROPERTY_SESSION_ARGS);

	// A session without args yields an array of length two.
	if (args == null)
	    args = new String[0];

	String[] all = new String[2+args.length];
	all[0] = type;
	all[1] = rep;
	System.arraycopy(args, 0, all, 2, args.length);

	return(all);
    }

    public DMObject getDMObject(String uid, String className)
    {
      DMiObject peerObj = peer.getDMiObject(uid, className);
        // Returns null when the peer has no matching object instead of wrapping null.
        if (peerObj == null)
        {
            return null;
        }
        else
        {
            return new DMObject(peerObj,this);
        }
    }
    
    public String[] send(String request)
    {
	return(peer.send(request));
    }
    
    public DMJob asyncSend(String request)
    {
        return new DMJob(peer.asynSend(request));
    }

    public DMJob[] getJobs()
    {
        DMiJob[] peerJobs = peer.getJobs();
        // A null job array from the peer is passed through as null.
        if (peerJobs != null)
        {
            DMJob[] jobs = new DMJob[peerJobs.length];
            
            for (int i=0; i<jobs.length; i++)
                jobs[i] = new DMJob(peerJobs[i]);
            
            return jobs;
        }
        else
            return null;
    }

    public void close()
    {
      peer.close();
      // Removing the cache entry after closing lets a later getSession with the same args build a
      // fresh peer.
      removeSession(this);
    }
}
