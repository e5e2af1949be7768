package com.ge.med.terra.tap.dm.peerutils;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMSystem;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;

import javax.print.PrintService;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This class provides generic ways of servicing the DMSystem.
 */
public abstract class CommonSystem extends DMSystem
{
  /** Set when the event dispatch thread has run the watchdog task since the last check. */
  static volatile boolean change = false;
  
  public static final String OPEN_FILM_COMPOSER = "open_filmComposer";
  
  public static final String LogOpenMode = "LOG_APPEND";

  /** returns the Process ID for the current java [or TAP] program. */
  public static int getPid() {
    int returningPid=-1;
    try{
      // /proc/self resolves to the directory named after this process's id, so its canonical file
      // name parses as the pid.
      returningPid=
        Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
    }catch(Exception e){
      // Where /proc is unavailable or the name is not a number, -1 is returned.
      Tap.log.log(java.util.logging.Level.WARNING, "Could not get the application process id", e);
    }
    return returningPid;
  }

  /**
   * returns whether this system is supported.
   * 
   * @return true if supported
   */
  public abstract boolean isSupportedSystem();
  protected DMSession dmss = null;

  protected String appname=null;
  protected DMObject dmo = null;
  protected Properties systemProperty = null;



  public void init(String appname, Properties sysprops, String[] uitxt) {
    // A null application name is rejected, and null properties become an empty set, so
    // getDMSystemProperties is non-null after init.
    if(appname==null) {
      String err = "Application name should be supplied";
      throw new RuntimeException(err);
    }
    this.appname=appname;
    if(sysprops == null) {
      systemProperty = new Properties();
    }
    else  systemProperty = sysprops;
  }
    
  public void setRepresentativeDMObjet(DMObject dmo) {
    this.dmo = dmo;
  }
  public DMObject getRepresentativeDMObjet() {
    return(dmo);
  }
  public abstract PrintService getPrintService();

  public abstract void spaceRelease(int x);

  public abstract void setControlAndDisplayAreaBounds(JPanel controlPanel, JPanel[] displayPanels);

  public abstract DMObject[] getSelection();

  public abstract String send(String content);


  public abstract void setSelection(DMObject dmo[]);

  /** returns the name of this system. */
  public abstract String getSystemName();

  /**
   * Spawns a daemon thread that periodically checks whether the event dispatch
   * thread is still responsive; if not, it runs the kill message program and
   * exits when that program succeeds.
   */
  public void installWatchDog(int min) {
    Thread watchDogThread = new Thread() {
      // Used directly as the sleep interval, so it is in milliseconds.
      long time=min;
      public void run() {

        while(true) {
          // The flag is set only once the event dispatch thread gets to run this task.
          SwingUtilities.invokeLater(new Thread(new Runnable() {
            public void run() {
              change = true;
            }
          }));
          try {
            // now wait for some time
            sleep(time);
            // Still false after a full interval means the event thread is treated as stalled.
            if(!change) {
              String javafullpath = System.getProperty("java.class.path");
              String javahome = System.getProperty("java.home");
              javahome = javahome + File.separator+"bin"+File.separator+"java";
              // A separate JVM on this classpath runs the kill message class, which the
              // tap.killMessage property can override.
              String killMessage = System.getProperty("tap.killMessage",
                  "com.ge.med.terra.tap.dm.KillMessage");
              String cmd[] = {
                  javahome, "-cp", javafullpath,
                  killMessage,
              };

              try {
                Process p = Runtime.getRuntime().exec(cmd);
                p.waitFor();
                // The application exits only when that program returns 0; otherwise watching
                // continues.
                if(p.exitValue()==0) {
                  System.exit(0);
                }
              }catch(Exception e) {
                Tap.log.log(java.util.logging.Level.WARNING,"",e);
                e.printStackTrace();
              }
            }
            // Reset so each interval needs a fresh run of the posted task.
            change=false;
          }
          catch(InterruptedException ie) {
            // An interrupt is only logged, and the loop keeps running.
            Tap.log.log(Level.WARNING,"", ie);
          }
        }
      }
    };
    // Daemon, so this endless loop does not keep the JVM alive.
    watchDogThread.setDaemon(true);// system thread
    watchDogThread.setName("WatchDog");
    watchDogThread.start();
  }

  public abstract int spaceReserve(long space);

  public abstract DMObject getNextInBrowser(DMObject dmo, boolean b);

  public DMSession getLocalDB() {
    return dmss;
  }

  public Properties getDMSystemProperties() {
    return systemProperty;
  }
}
