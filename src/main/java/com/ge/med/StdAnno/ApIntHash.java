package com.ge.med.StdAnno;

import java.util.HashMap;

/**
 * A style's lookup table of numbers by key.
 */
public class ApIntHash {
	private HashMap table = new HashMap();

	public void putValue(String key, Integer value) {
		table.put(key, value);
	}
}
