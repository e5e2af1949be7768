package com.ge.med.cse.cvf.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Holds the properties of the viewer framework: the application loads its property
 * file here, and the framework classes read their settings from it. The user's own
 * settings (presets, display preferences) are kept in the user preferences.
 */
public class CvPropertiesManager
{
    private static final Logger logger_ = Logger.getLogger(CvPropertiesManager.class.getName());

    private static Properties prop = new Properties();

    /**
     * Adds the properties read from the stream, which is closed; later loads override
     * earlier keys. A null stream (a missing resource) is logged and ignored.
     */
    public static void loadPropertyValues(InputStream in)
    {
        if (in == null)
        {
            logger_.log(Level.WARNING, "no property stream to load");
            return;
        }
        try
        {
            prop.load(in);
        }
        catch (IOException e)
        {
            logger_.log(Level.WARNING, "cannot read properties", e);
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    public static String getProperty(String key)
    {
        return prop.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue)
    {
        return prop.getProperty(key, defaultValue);
    }

    public static void setProperty(String key, String value)
    {
        prop.setProperty(key, value);
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        String val = prop.getProperty(key);
        return (val == null ? defaultValue : Boolean.valueOf(val.trim()).booleanValue());
    }

    /** The properties themselves, not a copy. */
    public static Properties getProperties()
    {
        return prop;
    }

    public static Preferences getUserPreferences()
    {
        return Preferences.userNodeForPackage(CvPropertiesManager.class);
    }
}
