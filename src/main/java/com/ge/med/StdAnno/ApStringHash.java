package com.ge.med.StdAnno;

import java.util.HashMap;

/**
 * A style's lookup table of text by key; an absent key gives an empty text.
 */
public class ApStringHash {
	private HashMap table = new HashMap();

	public void putValue(String key, String value) {
		table.put(key, value);
	}

	public String getValue(String key) {
		String value = (String) table.get(key);
		return value != null ? value : "";
	}

	public String getValue(int key) {
		return getValue(String.valueOf(key));
	}
}
