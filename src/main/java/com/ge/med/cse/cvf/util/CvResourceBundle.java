package com.ge.med.cse.cvf.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The strings and icon names of the viewer framework. They come from the
 * application's bundle, named by the "cvf.resources" property (by default the bundle
 * that the "cuiPanel.resources" system property names).
 */
public class CvResourceBundle extends ResourceBundle
{
    private ResourceBundle bundle_;

    public CvResourceBundle()
    {
        String name = CvPropertiesManager.getProperty("cvf.resources", System.getProperty("cuiPanel.resources"));
        if (name != null)
        {
            try
            {
                bundle_ = ResourceBundle.getBundle(name);
            }
            catch (MissingResourceException e)
            {
                bundle_ = null;
            }
        }
    }

    protected Object handleGetObject(String key)
    {
        return (bundle_ != null && bundle_.containsKey(key) ? bundle_.getObject(key) : null);
    }

    public Enumeration<String> getKeys()
    {
        return (bundle_ != null ? bundle_.getKeys() : Collections.<String>emptyEnumeration());
    }
}
