package com.ge.med.terra.jami.annotation;

import java.awt.Font;

/**
 * An annotation policy that also gives fonts per size step (0 small to 3 very large) and style (0
 * plain, else bold).
 */
public interface XpAnnotationPolicyManager extends XpAnnotationPolicy {
	public Font getAnnotationFont(int width, int height, int size, int style);
}
