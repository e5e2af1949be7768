package com.ge.med.terra.jami.annotation;

import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpPropertiesManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * The XpAnnotationManager allows you to control how DICOM image annotations are done. 
 * The "jami.annotation" property may be used to configure your XpAnnotationGenerator
 */
public class XpAnnotationManager
{
	private static String[] tags = null;
	private static XpAnnotationGenerator loadGenerator = null;
	private static String annotationType;
	private static String defaultGenerator = "com.ge.med.terra.jami.annotation.XpApdAnnotationGenerator";
	
	/**
	 * Builds the fixed table of 28 default tags that every annotation generator can rely on. Each
	 * entry is a "group,element" pair written as decimal numbers.
	 */
	private static void createDefaultTags()
	{
		tags = new String[28];
		tags[0] = "8,22";
		tags[1] = "8,24";
		tags[2] = "32,14";
		tags[3] = "32,17";
		tags[4] = "32,19";
		tags[5] = "32,50";
		tags[6] = "32,55";
		tags[7] = "40,48";
		tags[8] = "40,16";
		tags[9] = "40,17";
		tags[10] = "40,4176";
		tags[11] = "40,4177";
		tags[12] = "40,4178";
		tags[13] = "40,4179";
		tags[14] = "16,4144";
		tags[15] = "16,4112";
		tags[16] = "16,64";
		tags[17] = "8,96";
		tags[18] = "8,50";
		tags[19] = "8,48";
		tags[20] = "8,4144";
		tags[21] = "8,4112";
		tags[22] = "8,4240";
		tags[23] = "8,32";
		tags[24] = "8,34";
		tags[25] = "8,8";
		tags[26] = "25,4134";
		tags[27] = "40,12288";
	}
	/**
	 * The table is built on the first call only. Every caller gets the same array instance, so a
	 * change made to an element is seen by all later callers.
	 */
	public static String[] getDefaultTags()
	{
		if (tags==null) {
			createDefaultTags();
		}
		return tags;
	}
	/**
	 * Loads a generator by fully qualified class name through its public no-argument constructor.
	 * Any reflection failure is logged and null is returned. A class that loads but does not
	 * implement XpAnnotationGenerator fails with ClassCastException at the cast below.
	 */
	public static XpAnnotationGenerator create(String name)
	{
		Constructor constructor;
		Object obj = null;
		Class clazz = null;
		try
		{
			clazz = Class.forName(name);
			
			if (clazz!=null)
			{
				try
				{
					// A null parameter-type array selects the no-argument constructor.
					constructor = clazz.getConstructor((Class[])null);
					if (constructor!=null) {
						obj = constructor.newInstance((Object[])null);
					}
				}
				catch (NoSuchMethodException e)
				{
					e.printStackTrace();
					XpLog.logger().warning(e.getMessage());
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
					XpLog.logger().warning(e.getMessage());
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
					XpLog.logger().warning(e.getMessage());
				}
				catch (InstantiationException e)
				{
					e.printStackTrace();
					XpLog.logger().warning(e.getMessage());
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			XpLog.logger().warning(e.getMessage());
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			XpLog.logger().warning(e.getMessage());
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			XpLog.logger().warning(e.getMessage());
		}

		if (obj == null) {
			XpLog.logger().warning("Error loading annotation generator "+name);
			return null;
		}
		return (XpAnnotationGenerator)obj;
	}
    /**
     * gets the default annotation generator 
     * @return
     */
	public static XpAnnotationGenerator getDefaultGenerator()
	{
		XpAnnotationGenerator generator = null;
		String gstr = XpPropertiesManager.getProperty("jami.annotation", defaultGenerator);
		generator = create(gstr);
		String gname = "null";
		if (generator != null) {
			gname = generator.getClass().toString();
		}
		XpLog.logger().config("Using annotation generator="+gname);
		
		return generator;
	}
	/**
	 * gets a list of all the tags needed to perfom annotation for the modality and notes.  The
	 * generator made by the first call is kept and asked by later calls.
	 * @param modality
	 * @param notes
	 * @return
	 */
	public static String[] getNeededTags(String modality, String notes)
	{
		// The generator is kept only when it was created, so a failed load is retried on the next
		// call.
		if (loadGenerator == null) {
			loadGenerator = getDefaultGenerator();
		}
		return loadGenerator != null ? loadGenerator.getNeededTags(modality, notes) : null;
	}
}
