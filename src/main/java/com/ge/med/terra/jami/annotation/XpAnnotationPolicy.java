package com.ge.med.terra.jami.annotation;

import java.awt.Font;

/**
 * Chooses the annotation font and priority level from the size of the view.
 */
public interface XpAnnotationPolicy {
	/**
	 * priority level for a view of this size; annotation items of a lower priority are not drawn.
	 */
	public int getAnnotationPriority(int width, int height);

	public Font getAnnotationFont(int width, int height);
}
