package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.Tap;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Level;

import javax.print.PrintService;
import javax.swing.JPanel;

/**
 * Registry of host systems. Entries are kept newest first, and the first match wins.
 */
public abstract class DMSystem
{
	private static class registeredSystem
	{
		public String systemName;
		public DMSystem dmsystem;
		public registeredSystem(String systemName, DMSystem dmsystem)
		{
			this.systemName = systemName;
			this.dmsystem = dmsystem;
		}
	}
	
	static LinkedList factory = new LinkedList();

	static
	{
		// Setting tap.dm.system.install to anything other than "true" skips the built-in
		// registrations.
		if (Tap.getProperty("tap.dm.system.install", "true").equalsIgnoreCase("true"))
		{
			//register all DMSystems here!
			insertSystem("default", "com.ge.med.terra.tap.dm.peerutils.DefaultSystem");
			insertSystem("ios", "com.ge.med.xjplugins.tap.dm.iosSystem.IOSSystem");
			insertSystem("aw", "com.ge.med.xjplugins.tap.dm.awSystem.AWSystem");
		}
	}
	
	public static void removeSystem(DMSystem s){
	  Iterator it = factory.iterator();
	  registeredSystem systemToRemove = null;
	  while(it.hasNext()){
		registeredSystem system = (registeredSystem)it.next();
	    // Scans the whole list and removes the last entry whose system is this instance, compared
	    // by identity.
	    if(system.dmsystem == s) systemToRemove = system;
	  }
	  if(systemToRemove!=null){
        factory.remove(systemToRemove);
	  }
	}

    public static void removeSystem(String name){
      Iterator it = factory.iterator();
      registeredSystem systemToRemove = null;
      while(it.hasNext()){
        registeredSystem system = (registeredSystem)it.next();
        if(system.systemName.equals(name)) systemToRemove = system;
      }
      if(systemToRemove!=null){
        factory.remove(systemToRemove);
      }
    }

	public static void insertSystem(String name, DMSystem s)
	{
          // Drops any earlier entry of the same name, so each name is registered at most once.
          removeSystem(name);
          // Added at the front, so a system inserted later is tried before earlier ones during
          // auto-detection.
          factory.addFirst(new registeredSystem(name, s));
	}
	
	public static void insertSystem(String name, String classname)
	{
		try
		{
			// Loaded through the thread's context class loader. Throwable is caught, so a missing
			// plugin class only logs a warning and does not fail class initialization.
			insertSystem(name, (DMSystem)Class.forName(classname, true, Thread.currentThread().getContextClassLoader()).newInstance());
		}
                catch (Throwable e)
		{
			Tap.log.log(Level.WARNING, "Failed to install DMSystem: name=" + name + ", className=" + classname + ", ", e);
		}
	}

   /**
    * Test if the system we are running at is IOS
    * @return true if it is IOS
    */
   protected static boolean isIOS()
   {
      boolean isIOS = false;

      //If the default installation directory exists, then this is IOS
      String home = System.getProperty("user.home");
      if (null != home)
      {
         String installDir = home + File.separator + "terra";
         File iosInstallDir = new File(installDir);
         // The system counts as IOS only if a "terra" directory exists under user.home. If
         // user.home is unset, the result is false.
         if (iosInstallDir.exists() && iosInstallDir.isDirectory())
            isIOS = true;
      }

      return isIOS;
   }
	
    public static DMSystem getDMSystem(String name)
   {
      try
      {
         DMSystem s = null;
         Iterator it = factory.iterator();
         // With a name, the lookup is an exact match. With null, the first system that reports
         // isSupportedSystem() is used.
         if (name != null)
         {
            while (it.hasNext())
            {
               registeredSystem system = (registeredSystem) it.next();
               System.out.println("check system = " + system.systemName);
               if (system.systemName.equals(name))
               {
                  s = system.dmsystem;
                  break;
               }
            }
         }
         else
         {
            while (it.hasNext())
            {
               registeredSystem system = (registeredSystem) it.next();
               System.out.print("tested system = " + system.systemName + " ... ");
               if (system.dmsystem.isSupportedSystem())
               {
                  System.out.println(" supported");
                  s = system.dmsystem;
                  break;
               }
               System.out.println(" not supported");
            }
         }

         if (s != null)
         {
            try
            {
               // Allow replacement singleton to override
               Method m = s.getClass().getMethod("getSystem");
               System.out.println(" invoking = " + s.getSystemName());
               // If getSystem exists, its result is returned in place of the registered instance.
               return (DMSystem) m.invoke(s);
            }
            catch (Exception e)
            {
               System.out.println(" no getSystem() method");
               // Any failure above, not only a missing method, falls back to a fresh instance made
               // with the no-argument constructor.
               return (DMSystem) s.getClass().newInstance();
            }
         }
      }
      catch (Exception e)
      {
         Tap.log.log(Level.WARNING, "Error: Unable to find DMSystem", e);
      }

      // Reached when nothing matched or the lookup failed. The caller never gets null.
      throw new RuntimeException("Error: Unable to find system"
                                 + (name == null ? "" : " \"" + name + "\""));
   }
	
	public abstract boolean isSupportedSystem();
	
	public abstract void init(String rep, Properties sslhash, String[] args);
	
    public abstract DMObject[] getSelection();
    public abstract void setSelection(DMObject[] selectionVector);
    public abstract DMObject getNextInBrowser(DMObject currentObject,boolean next);

    public abstract String getSystemName();
	    
    public abstract String send(String requestUrl);

    /**
     * Reserve a block of managed local space
     *
     * @param nbytes Number of bytes in the block.
     *
     * @return       Identifier associated with this spaceManager
     *               allocation; used to invoke spaceRelease() to
     *               release this block.
     */
    public abstract int spaceReserve(long nbytes);
    
    /**
     * Releases a local space reservation
     *
     * @param handle Space manager handle returned from
     *               the originating spaceReserve() call.
     */
    public abstract void spaceRelease(int handle);

    /**
     * Gets a reference to a managed session that
     * this host will use to search, insert, and 
     * destroy objects.
     *
     * @return Available Session
     */
    public abstract DMSession getLocalDB();
    
    public abstract void setRepresentativeDMObjet(DMObject dmobject);
    public abstract DMObject getRepresentativeDMObjet();

    public abstract PrintService getPrintService();
    
    /**
     * Get the session for a specified system name and representation.
     * <p>
     * No default implementation
     *
     * @param  name The system name
     * @param  rep  The system representation.
     *
     * @return The system session; null if none.
     */
    public DMSession getSystemSession(String name, String rep)
    {
	return null;
    }
    
    //GUI methods
    public abstract void setControlAndDisplayAreaBounds(JPanel navigation,JPanel[] displayAreas);
    public abstract void installWatchDog(int time);


/**
 * Gets the configured values for a system.
 * <p>
 * No default implementation
 *
 * @param system The system name
 * @return The configured values; null if none.
*/
public String[] getConfigured(String system)
    { return(null); }

/**
 * The generic hash table of DMSystem specific options 
 * @return The Hashtable of DMView properties
 */
public abstract Properties getDMSystemProperties();

 /**
  * Positions a startup splashscreen
  * @param splashscreen The splashscreen to position
  */
 public abstract void positionSplashScreen(Component splashscreen);

/**
 * Exits the system
 *
 * @param  errorCode The error code for system exit
 */
public void exit(int errorCode)
{
	// Subclasses can override this to shut down without ending the JVM.
	System.exit(errorCode);
}

}
