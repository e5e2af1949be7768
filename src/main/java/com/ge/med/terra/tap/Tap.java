/*
 * Configures java.util.logging for the package tree once, when the class is first loaded, and
 * holds one process-wide Properties table. The static block picks a handler from system properties
 * and attaches it to the "com.ge.med.terra" logger in place of its parent handlers. It then
 * applies a level from system properties, loads a bundled resource into props, and copies every
 * "tap."-prefixed system property over it. setLogLevel keeps the logger's level and the public int
 * logLevel in step, and the property accessors all read and write the same shared props table.
 */
package com.ge.med.terra.tap;

import com.ge.med.terra.tap.util.SimpleUtilities;
import com.ge.med.terra.tap.util.log.TapLogHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Tap diagnostic logger.
 */
public class Tap
{
	public static Logger log = Logger.getLogger ("com.ge.med.terra.tap");

	/**
	 * Starts at WARNING's value while log's own level stays unset until setLogLevel runs, so the
	 * two can differ until a level property or call sets them.
	 */
	public static int logLevel = Level.WARNING.intValue ();

	public final static int LEVEL_SEVERE = Level.SEVERE.intValue ();
	public final static int LEVEL_WARNING = Level.WARNING.intValue ();
	public final static int LEVEL_INFO = Level.INFO.intValue ();
	public final static int LEVEL_CONFIG = Level.CONFIG.intValue ();
	public final static int LEVEL_FINE = Level.FINE.intValue ();
	public final static int LEVEL_FINER = Level.FINER.intValue ();
	public final static int LEVEL_FINEST = Level.FINEST.intValue ();

	static Properties props;

	static
	{
		// Install the log handler on the "com.ge.med.terra" logger.
		Handler log_handler = null;
		String loghandler = null;
		// Any exception from reading system properties is swallowed, leaving loghandler null so
		// the default TapLogHandler is installed.
		try
		{
			loghandler = System.getProperty ("tap.log.handler");
			if (null == loghandler)
			{
				// fall back to the alternate property name
				loghandler = System.getProperty ("loghandler");
			} // if
		}
		catch (Exception exc)
		{
		}

		// Three cases: no property gives the default handler; the word "null" in any case installs
		// nothing, so parent handlers stay in use; anything else is loaded as a class name and
		// needs a public no-argument constructor.
		if (loghandler == null)
		{
			log_handler = new TapLogHandler ();
		}
		else if (!loghandler.equalsIgnoreCase ("null"))
		{
			try
			{
				// On each caught failure below, log_handler stays null and no handler is
				// installed.
				log_handler = (Handler)Class.forName (loghandler).newInstance ();

			}
			catch (IllegalAccessException exc)
			{
				System.err.println ("Not allowed to create class name \"" + loghandler + "\": " + exc);
			}
			catch (InstantiationException exc)
			{
				System.err.println ("Could not create class name \"" + loghandler + "\": " + exc);
			}
			catch (ClassNotFoundException exc)
			{
				System.err.println ("Could not find class name \"" + loghandler + "\": " + exc);
			}
		}
		if (log_handler != null)
		{
			Logger dm_log = Logger.getLogger ("com.ge.med.terra");
			try
			{
				// Records from child loggers such as "com.ge.med.terra.tap" propagate here and are
				// then published only by the added handler, not also by the root logger's
				// handlers.
				dm_log.setUseParentHandlers (false);
				dm_log.addHandler (log_handler);
			}
			catch (SecurityException exc)
			{
				// do nothing - maybe we succeeded.
			}
		} // if
		try
		{
			String level = System.getProperty ("tap.log.level");
			if (null == level)
			{
				// fall back to the alternate property name
				level = System.getProperty ("LogLevel");
			} // if
			if (level != null)
			{
				// Level.parse accepts a name such as "FINE" or a number such as "500"; an
				// unparseable value is reported and the level stays unchanged.
				setLogLevel (Level.parse (level));
			}
		}
		catch (SecurityException exc)
		{
		}
		catch (IllegalArgumentException exc)
		{
			System.err.println ("Could not parse log level: " + exc);
		}

		// Do static properties.
		try
		{
			// The resource name is resolved relative to this class's package; the stream is closed
			// only if getProperties returns normally.
			InputStream in = Class.forName (Tap.class.getName ()).getResourceAsStream ("tap.properties");
			props = SimpleUtilities.getProperties (in, "TAP_CONFIG");
			if (in != null)
				in.close ();
		}
		catch (SecurityException exc)
		{
			// do nothing - maybe we succeeded.
		}
		catch (ClassNotFoundException exc)
		{
			exc.printStackTrace ();
		}
		catch (IOException exc)
		{
			exc.printStackTrace ();
		}

		// Do application properties.
		try
		{
			// props may still be null if the resource step threw, so after this point props is
			// never null and the getters below can use it.
			if (props == null)
				props = new Properties ();
			Properties sysProps = System.getProperties ();
			Enumeration keys = sysProps.keys ();
			while (keys.hasMoreElements ())
			{
				String key = (String)keys.nextElement ();
				// System properties win over the resource file and keep their prefix; for example
				// -Dtap.log.level=FINE both sets the level above and is stored under
				// "tap.log.level".
				if (key.startsWith ("tap."))
				{
					String val = System.getProperty (key);
					log.info ("Setting TAP property (" + key + ", " + val + ")");
					props.setProperty (key, val);
				}
			}
		}
		catch (SecurityException exc)
		{
			// Do nothing
		}
	}

	public static void setLogLevel (Level level)
	{
		log.setLevel (level);
		logLevel = level.intValue ();
	}
	/**
	 * The number goes through Level.parse, so 800 maps to INFO and an unnamed value such as 750
	 * becomes a new level with that value.
	 */
	public static void setLogLevel (int level)
	{
		logLevel = level;
		log.setLevel (Level.parse (Integer.toString (level)));
	}

	/**
	 * Loaded keys add to or overwrite existing ones; on failure a warning is logged and entries
	 * read before it remain.
	 */
	public static void loadProperties (InputStream props_stream)
	{
		try
		{
			props.load (props_stream);
		}
		catch (Exception exc)
		{
			log.log (Level.WARNING, "Cannot load TAP properties from input stream.", exc);
		}
	}
	public static Properties getProperties ()
	{
		return props;
	}
	public static String getProperty (String key)
	{
		return props.getProperty (key);
	}
	public static String getProperty (String key, String def)
	{
		return props.getProperty (key, def);
	}
	/**
	 * Returns the key's previous value, or null if the key was new.
	 */
	public static String setProperty (String key, String val)
	{
		return (String)props.setProperty (key, val);
	}
}
