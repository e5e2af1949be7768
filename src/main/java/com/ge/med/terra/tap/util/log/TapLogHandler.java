package com.ge.med.terra.tap.util.log;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;

/** Console log handler whose level and formatter are read from the LogManager properties.
*/
public class TapLogHandler extends ConsoleHandler {
	
	/**
	 * Used when the level property is absent or Level.parse rejects its value, so the handler then
	 * publishes every record.
	 */
	private static final Level DEF_LEVEL = Level.ALL; // default in case where property cannot be read

	/**
	 * Sole constructor, obtains various properties to set up handler.
	 */
	public TapLogHandler() {	
		System.err.println("Creating TapLogHandler");
		// A SecurityException from configure leaves the handler with the ConsoleHandler defaults
		// instead of failing construction.
		try { configure(); } catch (SecurityException se) { }
	}
	
	private void configure()
	{	
		Level l = null;
		Formatter f = null;
		
		LogManager logMgr = LogManager.getLogManager();
		String cn = getClass().getName();
		
		// Keys are built from the runtime class name, so a subclass reads its own ".level" and
		// ".formatter" entries.
		String temp = logMgr.getProperty(cn + ".level");
		if (temp == null)
			l = DEF_LEVEL;
		else
		{
			try { l= Level.parse(temp.trim()); }
			catch (Exception e) {l= DEF_LEVEL; } // use default if problem
		}
		setLevel(l);
		
		temp = logMgr.getProperty(cn + ".formatter");

		if (temp != null)
		{
			try
			{ 
				// The class is loaded through the system class loader. If loading, instantiation
				// or the cast fails, f stays null and TapLogFormatter is used.
				Class clazz = ClassLoader.getSystemClassLoader().loadClass(temp);
				f = (Formatter) clazz.newInstance();	
			}
			catch (Exception e) { }
		}
		
			if (null == f)  f = new TapLogFormatter();
		setFormatter(f);
		
	}
}
