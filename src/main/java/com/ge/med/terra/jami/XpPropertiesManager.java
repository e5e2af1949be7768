/*
 * Keeps one static Properties table for the library and creates objects by class name. The static
 * block fills the table in a fixed order, so later sources override earlier keys: first the
 * jami.properties resource, then every system property, then the user file whose path the
 * jami.properties key names, if any. It then dumps the table to standard output when
 * jami.printproperties is true. Readers go through getProperty, which falls back to the live
 * system properties. create uses getClass to load a class and calls its public no-argument
 * constructor.
 */
package com.ge.med.terra.jami;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * XpPropertiesManager holds the JAMI properties and can create objects of
 * classes which have a parameterless constructor.
 *
 * @see     java.util.Properties
 * @see     XpLog
 */

public class XpPropertiesManager {

    // ATTRIBUTES

    private static Properties prop = null;

    // STATIC INITIALIZATION

    /**
     * Loads the bundled properties, the system properties and an optional
     * user property file.
     */
    static {
        prop = new Properties();
        // Runs first so that the system properties and the user file, loaded after it, can
        // override bundled values.
        loadPropertyValues();
        try {
            // Copying the system properties means a key given on the command line wins over the
            // bundled file.
            Set entrySet = System.getProperties().entrySet();
            Iterator i = entrySet.iterator();
            while (i.hasNext()) {
                Map.Entry me = (Map.Entry) i.next();
                String key   = (String) me.getKey();
                String value = (String) me.getValue();
                prop.setProperty(key, value);
            }
        }
        catch (Exception e) {
            // Any exception while copying ends the copy but not the initializer, so the user file
            // and print steps still run.
            ;
        }
        // If a user property file is named, load it:
        String val = getProperty("jami.properties");
        // The path may come from the bundled file or a system property, since both are loaded by
        // now; a missing or unreadable file only logs a warning.
        if (val != null) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(val);
                try {
                    // Loading into the same table overrides keys already present and keeps the
                    // rest.
                    prop.load(fis);
                }
                    catch (IOException e) {
                    XpLog.warning("Cannot read user property file: " + val);
                }
            }
                catch (FileNotFoundException e) {
                XpLog.warning("Cannot find user property file: " + val);
            }
            finally {
                if (null != fis) {
                    try {
                        fis.close();
                    }
                        catch (IOException e) {
                        XpLog.warning("Cannot close user property file: " + val);
                    }
                }
            }
        }
        // If printProperties is true
        String print = getProperty("jami.printproperties");
        if (print != null) {
            // The test ignores case, so true or True also trigger the dump.
            if (print.toUpperCase().equals("TRUE")) {
                try {
                    prop.store(System.out, "JAMI System Properties");
                }
                    catch (IOException e) {
                }
            }
        }
    }

    private XpPropertiesManager() { }

    public static void loadPropertyValues(String f) {
		// A name without a leading slash resolves relative to this class's package; an absent
		// resource gives null, which the load below turns into a logged warning.
		InputStream is = XpPropertiesManager.class.getResourceAsStream(f);
		try {
			loadPropertyValues(is);
		}
		finally {
			if (null != is) {
				try {
					is.close();
				}
				catch (IOException e) {
					XpLog.warning("Cannot close property resource: " + f);
				}
			}
		}
    }

    /**
     * Any failure, including a null stream, is printed and logged rather than thrown, so callers
     * continue with whatever was loaded before.
     */
    public static void loadPropertyValues(InputStream is) {
        try {
            // load a properties file
            prop.load(is);
        }
            catch (Exception ex) {
            ex.printStackTrace();
            XpLog.logger().warning("Cannot load property file...");
        }
    }

    private static void loadPropertyValues() {
        loadPropertyValues("jami.properties");
    }

    /**
     * Gets the property attribute of the XpPropertiesManager class.
     *
     * @return  The property value
     */
    public static String getProperty(String key)
    {
        return getProperty(key, null);
    }

    /**
     * Right-pads with spaces to len characters; "jami.a" (6 chars) padded to 34 gets 28 spaces,
     * and longer strings come back unchanged.
     */
    private static String pad(String s, int len)
    {
        int slen = s.length();
        if ( slen < len )
        {
            char[] padding = new char[len-slen];
            Arrays.fill(padding,' ');
            String ending = new String (padding);
            return s + ending;
        }
        return s;
    }
    
    // Print out the jami.* properties.
    public static void printProperties()
    {
        // Only keys starting with "jami." are printed, to standard error, aligned by padding each
        // key to 34 characters.
        for (Iterator iter = prop.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry element = (Map.Entry) iter.next();
            String key = ""+element.getKey();
            String value = ""+element.getValue();
            if ( key.startsWith("jami.") )
                System.err.println ( pad( key, 34) + ": " + value);
        }
    }
    
    public static void setProperty(String key, String value)
    {
        prop.setProperty(key, value);
        XpLog.logger().finer("Setting Key=" + key + "  Value=" + value);

    }

    /**
     * Gets the property attribute of the XpPropertiesManager class.
     *
     * @return  The property value
     */
    public static String getProperty(String key, String defValue) {
        // if the property is not defined, try looking in system properties:
        String value = prop.getProperty(key, defValue);
        // Null here means the key is missing and no default was given; the system lookup then
        // finds properties set after the static copy was made.
        if (value == null) {
            try {
                // Errors from the system lookup, such as a security refusal, leave the value null.
                value = System.getProperty(key, defValue);
            }
                catch (Exception ex) { }
        }
        XpLog.logger().finer("Key=" + key + "  Value=" + value);
        return value;
    }

    /**
     * Creates an instance of the named class through its parameterless
     * constructor; returns null if that fails.
     *
     * @see     #getClass(String)
     */
    public static Object create(String className)
    {
        Class         theClass = null;
        Constructor   aParlessCons = null;
        Object        outObject = null;

        theClass = getClass(className);
        if (theClass != null) {
            try {
                // The null argument means an empty parameter list, so only a public no-argument
                // constructor qualifies.
                aParlessCons = theClass.getConstructor(null);
                if (aParlessCons != null) {
                    outObject = aParlessCons.newInstance(null);

                }
            }
                catch(NoSuchMethodException x) {
                // Each reflection failure prints its stack trace and leaves the result null.
                x.printStackTrace();
            }
                catch(InvocationTargetException y) {
                y.printStackTrace();
            }
                catch(IllegalAccessException z) {
                z.printStackTrace();
            }
                catch(InstantiationException p) {
                p.printStackTrace();
            }
        }
            else
            XpLog.logger().warning(
                "JAMI: Error looking implementation " + className);

        return (outObject);
    }

    /**
     * Loads the named class; returns null if it cannot be found.
     */
    public static Class getClass(String className)
    {
        String theClassName = null;
        Class  theClass = null;

        theClassName = className;

        try {
            // On any exception theClass stays null, and that null is what the catch block returns.
            theClass = Class.forName(theClassName);

            if (theClass == null)
                return null;

            XpLog.logger().config(
                "Created object of type: [" + theClassName + "].");
        }
            catch(Exception exc) {
            exc.printStackTrace();
            XpLog.logger().severe("Class not found: " + theClassName);

            XpLog.logger().severe(exc.getMessage());

            return theClass;
        }

        return theClass;
    }

    public static int[] parseIntList(String source, String delim)
    {
        List           arrayList = new ArrayList();
        StringTokenizer tokenizer;
        // StringTokenizer skips empty tokens, so "1,,2" with "," yields {1, 2} and an empty source
        // gives an empty array; Integer.parseInt does not trim, so "1, 2" throws
        // NumberFormatException.
        tokenizer = new StringTokenizer(source, delim);
        while (tokenizer.hasMoreTokens())
            arrayList.add(tokenizer.nextToken());
        int  rI[] = new int[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++)
            rI[i] = Integer.parseInt((String) arrayList.get(i));

        return rI;
    }
    
    public static double[] parseDoubleList(String source, String delim)
    {
        List           arrayList = new ArrayList();
        StringTokenizer tokenizer;
        tokenizer = new StringTokenizer(source, delim);
        while (tokenizer.hasMoreTokens())
            arrayList.add(tokenizer.nextToken());
        double  rD[] = new double[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++)
            rD[i] = Double.parseDouble((String) arrayList.get(i));

        return rD;
    }


}
