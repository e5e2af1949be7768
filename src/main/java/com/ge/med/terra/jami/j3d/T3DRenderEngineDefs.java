/*
 * Integer codes for the J3D render engine's modes, from 0 for plain reformat to 19 for
 * multi-volume averaging, covering slab MIP, MinIP and average, full-body and major-axis
 * projections, volume rendering, and fused, curved, lumen and multi-volume reformats.
 */
package com.ge.med.terra.jami.j3d;

/******************************************************************************
 * DESCRIPTION:
 * Render mode constants for the J3D render engine.
 ******************************************************************************/

public interface T3DRenderEngineDefs {

  public final static int T3D_REFORMAT = 0;
  public final static int T3D_REFORMAT_NN = 1;
  public final static int T3D_THICK_MIP = 2;
  public final static int T3D_THICK_MINIP = 3;
  public final static int T3D_THICK_AVG = 4;
  public final static int T3D_FULLBODY_MIP = 5;
  public final static int T3D_FULLBODY_MINIP = 6;
  public final static int T3D_FULLBODY_AVG = 7;
  /**
   * Values 0 through 19 are all distinct and leave no gaps.
   */
  public final static int T3D_VOLUME_RENDERING = 8;
  public final static int T3D_REFORMAT_TC = 9;
  public final static int T3D_FUSED_REFORMAT = 10;
  public final static int T3D_MAJOR_AXIS_MIP = 11;
  public final static int T3D_MAJOR_AXIS_MINIP = 12;
  public final static int T3D_MAJOR_AXIS_AVERAGE = 13;
  public final static int T3D_CURVED_REFORMAT = 14;
  public final static int T3D_LUMEN_REFORMAT = 15;
  public final static int T3D_MULTIVOLUME_REFORMAT = 16;
  public final static int T3D_MULTIVOLUME_MIP = 17;
  public final static int T3D_MULTIVOLUME_MINIP = 18;
  public final static int T3D_MULTIVOLUME_AVG = 19;

}
