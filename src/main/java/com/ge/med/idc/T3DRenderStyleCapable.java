package com.ge.med.idc;

/**
 * The T3DRenderStyleCapable interface contains messages to control the style of volume
 * rendering being performed in some 3D graphics environment such as opengl, Java3D,
 * or a software rendering context.
 * In addition to the actual rendering styles there is also a capability to describe the
 * set of rendering styles being offered. The individual renderstyles are accessed by
 * simple string property name such that new rendering modes can be added rapidly without
 * having to change the entire architecture.
 */

public interface T3DRenderStyleCapable extends Capable {


	/**
 	 * property message from which to hook this behavior
	 */
	 public static final String RENDER_STYLE_PROPERTY = "renderStyle";

	 /**
	  * Straight max intensity volume projection
	  */
	  public static final String MAJOR_AXIS_MIP = "MAJOR_AXIS_MIP";
	 
 	 /**
  	  * Use for major axis projection rendering only
  	  */ 
 	  public static final String MAJOR_AXIS_MINIP = "MAJOR_AXIS_MINIP";

     /**
      * for major axis projection rendering only
	  */
	  public static final String MAJOR_AXIS_AVERAGE = "MAJOR_AXIS_AVERAGE";

 	 /**
  	  * maximum intensity projection
  	  */
 	  public static final String MIP = "MIP";
 	 
 	 /**
  	  * minimum intensity projection
  	  */
 	  public static final String MINMIP = "MINIP";
 	 
 	 /**
  	  * average slice values
  	  */
 	  public static final String AVERAGE = "AVERAGE";
 	 
 	 /**
  	  * volume rendering mode
  	  */
 	  public static final String VOLUME = "VOLUME";
 	 
 	 /**
  	  * Flythrough mode
  	  */
 	  public static final String FLYTHROUGH = "FLYTHROUGH";
 	 
 	 /**
  	  * reformat here will typically mean number of orthogonal and/or arbitrarily oriented planes represented in the output
  	  */
 	  public static final String REFORMAT = "REFORMAT";
 	 
 	 /**
  	  * reformatNN
  	  */
 	  public static final String REFORMATNN = "REFORMAT.NN";
 	 
 	 /**
  	  * reformatTC
  	  */
 	  public static final String REFORMAT_TC = "REFORMAT.TC";
 	 
 	 /**
  	  * Full body maximum intensity projection
  	  */
 	  public static final String FULLBODY_MIP = "FULLBODY_MIP";
 	 
 	 /**
  	  * FULLBODY_MINIP
  	  */
 	  public static final String FULLBODY_MINIP = "FULLBODY_MINIP";
 	 
 	 /**
  	  * FULLBODY_AVERAGE
  	  */
 	  public static final String FULLBODY_AVERAGE = "FULLBODY_AVERAGE";
 	
 	 /**
  	  * Fused reformat mode
  	  */
 	  public static final String FUSED_REFORMAT = "FUSED_REFORMAT";
 	 
 	 /**
  	  * Curved Reformat mode
  	  */
 	  public static final String CURVED_REFORMAT = "CURVED_REFORMAT";
 	  
 	 /**
 	  * Lumen Reformat mode;
 	  */
     public static final String LUMEN_REFORMAT = "LUMEN_REFORMAT";

 	 /**
 	  * Reformats multiple volume
 	  */
 	  public static final String MULTIVOLUME_REFORMAT = "MULTIVOLUME_REFORMAT";

 	 /**
 	  * Max intensity projection of multiple volumes
 	  */
 	  public static final String MULTIVOLUME_MIP = "MULTIVOLUME_MIP";

 	 /**
 	  * Min intensity projection of multiple volumes
 	  */
 	  public static final String MULTIVOLUME_MINIP = "MULTIVOLUME_MINIP";

 	 /**
 	  * Average projection of multiple volumes
 	  */
      public static final String MULTIVOLUME_AVG = "MULTIVOLUME_AVG";

 	 /**
 	  * getSupportedRenderStyles
 	  * @return String[] of all supported renderstyles
 	  */
 	  String[] getSupportedRenderStyles();
 	 
 	 /**
  	  * Set the render style. Any render style can be implemented as a method bound to the string key and thereby
 	  * viewed and executed as a peer to the other renderstyles supported by the implementation.
  	  * @param rendStyle String Key for whatever style wants to be output via the renderer
 	  */
 	  void setRenderStyle(String rendStyle);
 	 
 	 /**
  	  * getRenderStyle
  	  * @return String key referring to current renderstyle in use
  	  */
 	  String getRenderStyle();
 }
