/*
 * Viewport callback that adds a fixed tick-mark ruler to each visualizer's image view.
 */
package com.ge.med.terra.jami;

public class XpDfViewportManager implements XpViewportManager
{

  public void createViewportCB(XpFrameVisualizer eventSource)
  {
    eventSource.getMedicalImageVc().getImageVc().add(new XpTickMarkRuler(0,5,5,10,30));
  }

}
