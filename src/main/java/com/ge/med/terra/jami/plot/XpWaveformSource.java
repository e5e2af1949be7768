/*
 * Abstract base for a plotted waveform: subclasses supply the shape, value lookup, bounds, stroke
 * and color, while this class holds a name and the property-change listeners.
 */
package com.ge.med.terra.jami.plot;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class XpWaveformSource {

  private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

  /**
   * Default name, replaced by the constructor argument even when that is null.
   */
  private String waveformName = "Waveform";

  public abstract Shape getWaveform();

  public abstract float getValue(float xv);

  public abstract float getMinX();

  public abstract float getMaxX();

  public abstract float getMinY();

  public abstract float getMaxY();

  public abstract Stroke getStroke();

  public abstract void setStroke(Stroke newStroke);

  public abstract Color getColor();

  public abstract void setColor(Color newColor);

  public XpWaveformSource(String waveformName) {
    this.setWaveformName(waveformName);
  }

  /**
   * Fires "WaveformProperty" with a null old value and the source as the new value, so
   * PropertyChangeSupport always delivers it to every registered listener.
   */
  protected void notifyListeners() {
    pcs.firePropertyChange(new PropertyChangeEvent(this,
            "WaveformProperty", null, this));
  }

  public void setWaveformName(String waveformName) {
    this.waveformName = waveformName;
  }

  public String getWaveformName() {
    return waveformName;
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(listener);
  }
}
