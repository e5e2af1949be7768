package com.ge.med.cse.apps.cdviewer;

import com.ge.med.terra.tap.dm.DMObject;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Helpers of the media viewer for presentation state (PR) series.
 */
public class MVUtils {

	private MVUtils() {
	}

	/**
	 * true when the object's modality (0008,0060) is PR.
	 */
	public static boolean isPRSeries(DMObject dmo) {
		Object modality = (dmo == null) ? null : dmo.getValue(8, 0x0060);
		return modality != null && modality.toString().trim().equalsIgnoreCase("PR");
	}

	/**
	 * The presentation states of a PR series, one group per object, in instance number order.
	 */
	public static DMObject[][] sortPRseries(DMObject series) {
		DMObject[] images = series.getRelated("image");
		Arrays.sort(images, new Comparator<DMObject>() {
			public int compare(DMObject o1, DMObject o2) {
				return instanceNumber(o1) - instanceNumber(o2);
			}
		});
		DMObject[][] groups = new DMObject[images.length][];
		for (int i = 0; i < images.length; i++) {
			groups[i] = new DMObject[] { images[i] };
		}
		return groups;
	}

	private static int instanceNumber(DMObject dmo) {
		Object n = dmo.getValue(0x20, 0x13);
		try {
			return n == null ? 0 : Integer.parseInt(n.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
