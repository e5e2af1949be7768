package com.ge.med.cse.cvf.util;

import com.ge.med.cse.cvf.comparators.DefaultImComparator;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Helpers of the CT/PET fusion: the PET series types and their phases, the matching of
 * CT and PET slices, and the colour tables.
 */
public class CvImageFusionUtils
{
    public static final DMTag TRIGGER_TIME_DMTAG = new DMTag(0x0018, 0x1060);
    public static final DMTag FRAME_PHASE_PERCENT = new DMTag(0x0020, 0x9241);
    public static final DMTag FRAME_REFERENCE_TIME_DMTAG = new DMTag(0x0054, 0x1300);

    /** Framing types of a gated series, from Framing Type (0018,1064). */
    public static final int FRAMING_PERCENT = 1111;
    public static final int FRAMING_FORWARD = 1112;
    public static final int FRAMING_BACKWARD = 1113;

    private static final DMTag MODALITY = new DMTag(0x0008, 0x0060);
    private static final DMTag SERIES_TYPE = new DMTag(0x0054, 0x1000);
    private static final DMTag FRAMING_TYPE = new DMTag(0x0018, 0x1064);
    private static final DMTag FRAME_OF_REFERENCE = new DMTag(0x0020, 0x0052);
    private static final DMTag IMAGE_POSITION = new DMTag(0x0020, 0x0032);
    private static final DMTag SLICE_LOCATION = new DMTag(0x0020, 0x1041);

    public static Object getDMTagValue(DMObject obj, DMTag tag)
    {
        return (obj == null ? null : obj.getValue(tag));
    }

    private static String getString(DMObject obj, DMTag tag)
    {
        Object value = getDMTagValue(obj, tag);
        return (value == null ? null : value.toString().trim());
    }

    public static boolean isPETSeries(DMObject obj)
    {
        return "PT".equalsIgnoreCase(getString(obj, MODALITY));
    }

    /** The first value of Series Type (0054,1000). */
    private static boolean isSeriesType(DMObject obj, String type)
    {
        String value = getString(obj, SERIES_TYPE);
        return (value != null && value.split("\\\\")[0].trim().equalsIgnoreCase(type));
    }

    public static boolean isPETSeriesTypeGATED(DMObject obj)
    {
        return isSeriesType(obj, "GATED");
    }

    public static boolean isPETSeriesTypeDYNAMIC(DMObject obj)
    {
        return isSeriesType(obj, "DYNAMIC");
    }

    public static boolean isPETSeriesTypeWHOLEBODY(DMObject obj)
    {
        return isSeriesType(obj, "WHOLE BODY");
    }

    /** FRAMING_FORWARD, FRAMING_BACKWARD, FRAMING_PERCENT, or 0 when not given. */
    public static int getFramingType(DMObject obj)
    {
        String value = getString(obj, FRAMING_TYPE);
        if ("FORW".equalsIgnoreCase(value))
        {
            return FRAMING_FORWARD;
        }
        if ("BACK".equalsIgnoreCase(value))
        {
            return FRAMING_BACKWARD;
        }
        if ("PCNT".equalsIgnoreCase(value))
        {
            return FRAMING_PERCENT;
        }
        return 0;
    }

    /**
     * The images of a PET series grouped by phase: by trigger time or phase percentage
     * for a gated series, else by frame reference time. The groups are in the order of
     * their value, the images of a group in image order.
     */
    public static DMObject[][] sortPETseries(DMObject series)
    {
        DMObject[] images = series.getRelated("image");
        Map<String, List<DMObject>> groups = new LinkedHashMap<String, List<DMObject>>();
        for (int i = 0; i < images.length; i++)
        {
            DMTag tag = FRAME_REFERENCE_TIME_DMTAG;
            if (isPETSeriesTypeGATED(images[i]))
            {
                int framing = getFramingType(images[i]);
                tag = (framing == FRAMING_FORWARD || framing == FRAMING_BACKWARD) ? TRIGGER_TIME_DMTAG : FRAME_PHASE_PERCENT;
            }
            String key = getString(images[i], tag);
            List<DMObject> group = groups.get(key);
            if (group == null)
            {
                group = new ArrayList<DMObject>();
                groups.put(key, group);
            }
            group.add(images[i]);
        }
        List<String> keys = new ArrayList<String>(groups.keySet());
        Collections.sort(keys, new Comparator<String>()
        {
            public int compare(String a, String b)
            {
                return Double.compare(toDouble(a), toDouble(b));
            }
        });
        DMObject[][] result = new DMObject[keys.size()][];
        for (int i = 0; i < result.length; i++)
        {
            List<DMObject> group = groups.get(keys.get(i));
            result[i] = group.toArray(new DMObject[group.size()]);
            Arrays.sort(result[i], new DefaultImComparator());
        }
        return result;
    }

    private static double toDouble(String s)
    {
        try
        {
            return (s == null ? 0 : Double.parseDouble(s));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /** A CT and a PET series of the same frame of reference can be fused. */
    public static boolean isValidFusionCombination(DMObject ct, DMObject pt)
    {
        if (!"CT".equalsIgnoreCase(getString(ct, MODALITY)) || !isPETSeries(pt))
        {
            return false;
        }
        String forCT = getString(ct, FRAME_OF_REFERENCE);
        return (forCT != null && forCT.equals(getString(pt, FRAME_OF_REFERENCE)));
    }

    /** The position of a slice along the patient axis, or NaN. */
    private static double getSliceZ(DMObject image)
    {
        String pos = getString(image, IMAGE_POSITION);
        if (pos != null)
        {
            String[] xyz = pos.split("\\\\");
            if (xyz.length == 3)
            {
                return toDouble(xyz[2].trim());
            }
        }
        String loc = getString(image, SLICE_LOCATION);
        return (loc == null ? Double.NaN : toDouble(loc));
    }

    /**
     * Pairs each PET slice with the CT slice nearest to it, when that is within the
     * "cvf.fusion.sliceTolerance" property (in mm, 1 by default). Returns {CT slices,
     * PET slices} in the order of the PET slices' positions, or null when no pair matches.
     */
    public static DMObject[][] filterOutMatchingSlices(DMObject[] ctImages, DMObject[] ptImages)
    {
        double tolerance = toDouble(CvPropertiesManager.getProperty("cvf.fusion.sliceTolerance", "1"));
        final double[] ptZ = new double[ptImages.length];
        Integer[] order = new Integer[ptImages.length];
        for (int i = 0; i < ptImages.length; i++)
        {
            ptZ[i] = getSliceZ(ptImages[i]);
            order[i] = Integer.valueOf(i);
        }
        Arrays.sort(order, new Comparator<Integer>()
        {
            public int compare(Integer a, Integer b)
            {
                return Double.compare(ptZ[a.intValue()], ptZ[b.intValue()]);
            }
        });
        double[] ctZ = new double[ctImages.length];
        for (int i = 0; i < ctImages.length; i++)
        {
            ctZ[i] = getSliceZ(ctImages[i]);
        }

        List<DMObject> ct = new ArrayList<DMObject>();
        List<DMObject> pt = new ArrayList<DMObject>();
        for (int k = 0; k < order.length; k++)
        {
            int i = order[k].intValue();
            int best = -1;
            for (int j = 0; j < ctZ.length; j++)
            {
                if (!Double.isNaN(ctZ[j]) && (best < 0 || Math.abs(ctZ[j] - ptZ[i]) < Math.abs(ctZ[best] - ptZ[i])))
                {
                    best = j;
                }
            }
            if (best >= 0 && !Double.isNaN(ptZ[i]) && Math.abs(ctZ[best] - ptZ[i]) <= tolerance)
            {
                ct.add(ctImages[best]);
                pt.add(ptImages[i]);
            }
        }
        if (pt.isEmpty())
        {
            return null;
        }
        return new DMObject[][] {ct.toArray(new DMObject[ct.size()]), pt.toArray(new DMObject[pt.size()])};
    }

    /**
     * Reads a colour table: a text of "red green blue" lines (0 to 255), one per entry;
     * blank lines and lines starting with '#' are skipped. Returns packed RGB values.
     */
    public static int[] loadRGBColorTable(InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
        List<Integer> entries = new ArrayList<Integer>();
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                {
                    continue;
                }
                String[] rgb = line.split("[\\s,]+");
                if (rgb.length != 3)
                {
                    throw new NumberFormatException("not an RGB entry: " + line);
                }
                int r = Integer.parseInt(rgb[0]) & 0xff;
                int g = Integer.parseInt(rgb[1]) & 0xff;
                int b = Integer.parseInt(rgb[2]) & 0xff;
                entries.add(Integer.valueOf(0xff000000 | (r << 16) | (g << 8) | b));
            }
        }
        finally
        {
            reader.close();
        }
        int[] map = new int[entries.size()];
        for (int i = 0; i < map.length; i++)
        {
            map[i] = entries.get(i).intValue();
        }
        return map;
    }

    /** A strip of the given size showing the colour table from left to right. */
    public static Icon createColorMapIcon(int[] map, Dimension dim)
    {
        BufferedImage image = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < dim.width; x++)
        {
            int rgb = map[(int) ((long) x * map.length / dim.width)];
            for (int y = 0; y < dim.height; y++)
            {
                image.setRGB(x, y, rgb);
            }
        }
        return new ImageIcon(image);
    }
}
