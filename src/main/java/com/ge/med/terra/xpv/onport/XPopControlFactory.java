package com.ge.med.terra.xpv.onport;

import java.util.Properties;

/**
 * The one factory of the on-port controls; it hands the application's properties to
 * the on-port panels.
 */
public class XPopControlFactory
{
    private static final XPopControlFactory factory_ = new XPopControlFactory();

    public static XPopControlFactory getFactory()
    {
        return factory_;
    }

    public void setProperties(Properties properties)
    {
        if (properties != null)
        {
            XPopPanel.setProperties(properties);
        }
    }
}
