package com.ge.med.cse.cvf.util;

import com.ge.med.cse.cvf.comparators.CVDefaultExamComparator;
import com.ge.med.cse.cvf.comparators.DefaultImComparator;
import com.ge.med.cse.cvf.comparators.SeriesNumberComparator;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSystem;
import com.ge.med.terra.tap.dm.DMTag;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Utilities of the viewer framework: its resource bundle and icons, the DM system, the
 * tags to load, the sort orders of exams, series and images, and the window/level and
 * zoom bounds.
 */
public class CvUtils
{
    private static final Logger logger_ = Logger.getLogger(CvUtils.class.getName());

    private static ResourceBundle bundle_ = null;
    private static DMSystem dmSystem_ = null;

    public static synchronized ResourceBundle getResourceBundle()
    {
        if (bundle_ == null)
        {
            bundle_ = new CvResourceBundle();
        }
        return bundle_;
    }

    /**
     * The icon whose resource path the bundle gives for the key, or null when the key or
     * the resource is missing.
     */
    public static Icon getIcon(String key)
    {
        String path;
        try
        {
            path = getResourceBundle().getString(key);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
        URL url = CvUtils.class.getResource(path.startsWith("/") ? path : "/" + path);
        if (url == null)
        {
            logger_.log(Level.FINE, "icon not found: " + path);
            return null;
        }
        return new ImageIcon(url);
    }

    /**
     * The DM system named by the "DMSystem" property, written "name#className"; the
     * class is registered under the name when it is given. Without the property, the
     * "default" system.
     */
    public static synchronized DMSystem getDMSystem()
    {
        if (dmSystem_ == null)
        {
            String val = CvPropertiesManager.getProperty("DMSystem");
            String name = "default";
            if (val != null)
            {
                int index = val.indexOf('#');
                name = (index < 0 ? val : val.substring(0, index));
                if (index >= 0)
                {
                    DMSystem.insertSystem(name, val.substring(index + 1));
                }
            }
            dmSystem_ = DMSystem.getDMSystem(name);
        }
        return dmSystem_;
    }

    /**
     * The tags listed by the "TAGS_TO_LOAD_" + modality + suffix property, as hexadecimal
     * "group,element" pairs separated by ';' or blanks, e.g. "0008,0060;0020,0013".
     * Returns null when the property is absent.
     */
    public static DMTag[] getNeededTags(String modality, String suffix)
    {
        String val = CvPropertiesManager.getProperty("TAGS_TO_LOAD_" + modality + suffix);
        if (val == null)
        {
            return null;
        }
        List<DMTag> tags = new ArrayList<DMTag>();
        String[] pairs = val.trim().split("[;\\s]+");
        for (int i = 0; i < pairs.length; i++)
        {
            String pair = pairs[i].replace("(", "").replace(")", "");
            if (pair.length() == 0)
            {
                continue;
            }
            String[] ge = pair.split(",");
            tags.add(new DMTag(Integer.parseInt(ge[0].trim(), 16), Integer.parseInt(ge[1].trim(), 16)));
        }
        return tags.toArray(new DMTag[tags.size()]);
    }

    /** Orders studies by study ID, as CVDefaultExamComparator does. */
    public static void sortExam(DMObject[] exams)
    {
        Arrays.sort(exams, new CVDefaultExamComparator());
    }

    /** Orders series by series number, as SeriesNumberComparator does. */
    public static void sortSeries(DMObject[] series)
    {
        Arrays.sort(series, new SeriesNumberComparator());
    }

    /** Orders images as DefaultImComparator does. */
    public static void sortImages(Object[] images)
    {
        Arrays.sort(images, new DefaultImComparator());
    }

    public static double getMaxWW(String modality)
    {
        return getBound("cvf.wwwl.maxWW", modality, 65535);
    }

    public static double getMinWW(String modality)
    {
        return getBound("cvf.wwwl.minWW", modality, 1);
    }

    public static double getMaxWL(String modality)
    {
        return getBound("cvf.wwwl.maxWL", modality, 32767);
    }

    public static double getMinWL(String modality)
    {
        return getBound("cvf.wwwl.minWL", modality, -32767);
    }

    public static double getMinZoom()
    {
        return getBound("cvf.zoom.min", null, 0.1);
    }

    public static double getMaxZoom()
    {
        return getBound("cvf.zoom.max", null, 20);
    }

    /** key.modality, then key, then the default. */
    private static double getBound(String key, String modality, double defaultValue)
    {
        String val = null;
        if (modality != null)
        {
            val = CvPropertiesManager.getProperty(key + "." + modality.trim().toLowerCase());
        }
        if (val == null)
        {
            val = CvPropertiesManager.getProperty(key);
        }
        try
        {
            return (val == null ? defaultValue : Double.parseDouble(val.trim()));
        }
        catch (NumberFormatException e)
        {
            logger_.log(Level.WARNING, "bad value of " + key + ": " + val);
            return defaultValue;
        }
    }

    /**
     * Whether the pixel values of the image can be measured: not for a missing image nor
     * for a screen save, whose pixels are a picture of a screen.
     */
    public static boolean measurementsValid(XpImage image)
    {
        if (image == null)
        {
            return false;
        }
        if (image instanceof XpMedicalImage)
        {
            return !"SSAVE".equals(DicomUtils.getImageType((XpMedicalImage) image, false));
        }
        return true;
    }

    /** Releases a port made for off-screen use. */
    public static void dispose(XpViewport vp)
    {
        if (vp != null)
        {
            vp.dispose();
        }
    }
}
