package com.ge.med.idc;

import java.beans.PropertyChangeListener;

/**
 * Base of the capability interfaces. An object hands out the capability that a named Capable
 * interface describes (often itself), or null when it has none. Capable objects repaint
 * themselves after a change while auto repaint is on, and report their changes as property
 * change events.
 */
public interface Capable {

    /**
     * @param className fully qualified name of a Capable interface
     * @return the object that implements that interface for this one, or null
     */
    public Capable getCapable(String className);

    public boolean isAutoRepaint();

    public void setAutoRepaint(boolean autoRepaint);

    public void repaint();

    public void addPropertyChangeListener(PropertyChangeListener listener);

    public void removePropertyChangeListener(PropertyChangeListener listener);
}
