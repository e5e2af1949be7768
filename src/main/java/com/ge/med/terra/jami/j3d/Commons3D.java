/*
 * Static helpers for 3D rendering: a fill value per modality, a test for axis-aligned
 * orientations, reflective creation of a render engine and a lookup from render style name to
 * numeric code.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DRenderEngine;
import com.ge.med.jnu.JnVector3d;

import java.lang.reflect.InvocationTargetException;

public class Commons3D{
	/**
	 * Tolerance below which a vector component counts as zero in isMajorVector.
	 */
	final public static double ZERO = 0.0000001;
	final public static short NO_CONTENT_STEP = (short)0xe000;
	final public static double THICK_STEP_THRESH = 1.5;

	/**
	 * Matches the modality case-insensitively, so "ct" and "CT" give the same value; modalities
	 * other than CT and PT give 0, and a null modality throws NullPointerException.
	 */
	public static short noContentPixel(String modality){
	    short ret = 0;
	    modality = modality.toUpperCase();
	    if( modality.equals("CT"))
		ret = (short)0xF830;
	    else if( modality.equals("PT") )
		ret = (short)0xE000;
	    return ret;
	}

	/**
	 * True when at least two of the three components are within ZERO of zero: (0, 0, -1) counts 2
	 * and passes, (0.7, 0.7, 0) counts 1 and fails.
	 */
	private static boolean isMajorVector(double[] vi){
		double x = Math.abs(vi[0]);
		double y = Math.abs(vi[1]);
		double z = Math.abs(vi[2]);
		boolean ret = false;

		int c = 0;
		if( x < ZERO ) c++;
		if( y < ZERO ) c++;
		if( z < ZERO ) c++;

		if( c >= 2 )
			ret = true;

		return ret;
	}
	
	/**
	 * Checks z first, then requires every pair of the three vectors to have an absolute dot
	 * product of at most 0.0001, then checks x and y; each step runs only if the previous one
	 * passed.
	 */
	public static boolean isMajorAxis(double[] x, double[] y, double[] z){
		boolean ret = isMajorVector(z);

		if( ret ){
			final double THRESH = 0.0001;
			final double xy = Math.abs(JnVector3d.dot(x, y));
			final double xz = Math.abs(JnVector3d.dot(x, z));
			final double yz = Math.abs(JnVector3d.dot(y, z));

			if( xy > THRESH || xz > THRESH || yz > THRESH )
				ret = false;

			if(ret){
				if( !isMajorVector(x) )
					ret = false;

				if(ret){
					if( !isMajorVector(y) )
						ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * Calls the public no-argument constructor of the named class; any reflective failure prints a
	 * stack trace and returns null, while a class that is not a T3DRenderEngine throws
	 * ClassCastException.
	 */
	public static T3DRenderEngine createRenderEngine(String className){
		T3DRenderEngine retEngine = null;
	    try {
			retEngine = (T3DRenderEngine)Class.forName(className).getConstructor((Class[])null).newInstance((Object[])null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return retEngine;
	}

	/**
	 * Exact, case-sensitive match; an unrecognized name returns -1.
	 */
	public static int getRenderStyleCode(String rs){
		int ret = -1;
		if (rs.equals("REFORMAT"))
			ret = 0;
		else if (rs.equals("FUSED_REFORMAT"))
			ret = 10;
		else if (rs.equals("REFORMAT.NN"))
			ret = 1;
		else if (rs.equals("MIP"))
			ret = 2;
		else if (rs.equals("MAJOR_AXIS_MIP"))
			ret = 11;
		else if (rs.equals("MAJOR_AXIS_MINIP"))
			ret = 12;
		else if (rs.equals("MAJOR_AXIS_AVERAGE"))
			ret = 13;
		else if (rs.equals("MINIP"))
			ret = 3;
		else if (rs.equals("AVERAGE"))
			ret = 4;
		else if (rs.equals("VOLUME"))
			ret = 8;
		else if (rs.equals("FULLBODY_MIP"))
			ret = 5;
		else if (rs.equals("FULLBODY_MINIP"))
			ret = 6;
		else if (rs.equals("FULLBODY_AVERAGE"))
			ret = 7;
		else if (rs.equals("REFORMAT.TC"))
			ret = 9;
		else if (rs.equals("CURVED_REFORMAT"))
			ret = 14;
		else if (rs.equals("LUMEN_REFORMAT"))
			ret = 15;
		else if (rs.equals("MULTIVOLUME_REFORMAT"))
			ret = 16;
		else if (rs.equals("MULTIVOLUME_MINIP"))
			ret = 18;
		else if (rs.equals("MULTIVOLUME_MIP"))
			ret = 17;
		else if (rs.equals("MULTIVOLUME_AVG"))
			ret = 19;
		else if (rs.equals("IMAGE_2D_RENDER"))
			ret = 60001;
		else if (rs.equals("LARGE_IMAGE_2D_RENDER"))
			ret = 60002;
		return ret;
	}
}
