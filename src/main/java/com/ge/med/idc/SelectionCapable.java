package com.ge.med.idc;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * SelectionCapable is a specialized extension to the Capable interface. It is used by
 * container objects that hold multiple components in a user-selectable set. It allows
 * other objects to be added to that set and then selects one or all of those objects
 * for focus/activation.
 *
 */

public interface SelectionCapable extends Capable {

    /**
     * Property name associate with the componentselection property
     */
    String COMPONENT_SELECTION = "ComponentSelection";

    /**
     * Returns the number of components contained in the selectioncapable object.
     * 
     * @return number of selection components
     */
    int getNumComponents();

    /**
     * Returns the integer index of the current selected component. It is an integer because
     * that allows views to arrayed then selected in a simple listlike container.
     * 
     * @return index of component to receive focus
     */
    int getComponentSelection();

    /**
     * setComponentSelection
     * 
     * @param selection int
     */
    void setComponentSelection(int selection);

    /**
     * getViewportComponent
     * 
     * @param i int
     * @return JComponent
     */
    JComponent getViewportComponent(int i);

    /**
     * Registers a listener for one property, such as COMPONENT_SELECTION.
     *
     * @param propertyName String
     * @param listener PropertyChangeListener
     */
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

}
