package com.ge.med.terra.jami.capable;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;

import java.awt.Color;
import java.util.Properties;

/**
 * Implemented by views that show annotation text over their images: the
 * annotation is made by an annotation generator and is shown by groups and
 * items that can be switched on and off.
 */
public interface AnnotCapable extends Capable {

    public String[] getAnnotationGroups();

    public String[] getAnnotationItems();

    public String[] getAnnotationItems(String group);

    public void setAnnotationGroup(String group, boolean visible);

    public void setAnnotationItems(String[] items, boolean visible);

    /**
     * Fills visibility with the visibility of each of the items.
     */
    public void queryAnnotationItems(String[] items, boolean[] visibility);

    public boolean queryAnnotationItem(String item);

    public void setAnnotationVisible(boolean visible);

    public boolean isAnnotationVisible();

    /**
     * Uses a new annotation generator of the given class, set up with the properties.
     */
    public void setAnnotationGenerator(Class generatorClass, Properties prop);

    public XpAnnotationGenerator getAnnotationGenerator();

    public void setAnnotationColor(Color c);

    public Color getAnnotationColor();

    public void setAnnotationLanguage(String language);
}
