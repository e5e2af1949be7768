/*
 * Holds a waveform name together with an x position and the value read there; the fields are set
 * only by the constructor.
 */
package com.ge.med.terra.jami.plot;

public class XpWaveformValuePair {

  private String waveformName = null;

  private double x = 0;

  private double value = 0;

  public XpWaveformValuePair(String waveformName, double x, double value) {
    this.waveformName = waveformName;
    this.x = x;
    this.value = value;
  }

  public String getName() {
    return waveformName;
  }

  public double getX() {
    return x;
  }

  public double getValue() {
    return value;
  }
}
