package com.ge.med.terra.jami.annotation;

import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpPropertiesManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * <code>XpAnnotationModel</code> is abstract class that provides a means for drawing annotations on an image.  Implementation
 * classes handle the configuration logic of which annotation is to be displayed and what the contents of that annotation.  
 */
public abstract class XpAnnotationModel
{
	public final static String ACTIVE_ANNOT_MAP ="ACTIVE_ANNOT_MAP";

	private XpDicomObject dicomObject=null;

	private int margin = 3;
	
	private Color foreground=Color.white;
	private Color activeForeground=Color.orange;
	
	//the default annotation policy manager 
	private static XpAnnotationPolicy defPolicy=new DefaultAnnotationPolicy();
	/**
	 * The policy is shared by every model. It is chosen once, when the class is initialised, and
	 * can later be replaced through setAnnotationPolicy.
	 */
	private static XpAnnotationPolicy policy=null;
	
	//shadowed makes the annotation item draw in black under the same text, offset by one pixel.  It keeps the 
	//annotation from blending in to a white background
	private static boolean shadowed=true;
	
	private XpAnnotationConfig aConfig=null;
	private boolean tagsLoaded = false;
	/**
	 * One-character buffer reused by lineVertical for each character it draws, so no array is
	 * allocated per character.
	 */
	private char[] onechar = new char[1];

	/**
	 * Reads the policy class name from "jami.annotationpolicy". If the property is absent, or
	 * creating the class yields null, the default policy is used. The policy is therefore never
	 * null after this block.
	 */
	static 
	{
		String aPolicy=XpPropertiesManager.getProperty("jami.annotationpolicy",(String)null);
		if (aPolicy!=null)
		{
			policy=(XpAnnotationPolicy)XpPropertiesManager.create(aPolicy);
		}
		else
		{
			XpLog.logger().warning("Could not load jami.annotationpolicy, going to default");
		}
		if (policy ==null)
		{
			policy=defPolicy;
		}
		XpLog.logger().config("Using annotation policy="+policy.getClass());		
	}
	
	/**
	 * creates an annotationModel for the specified dicom object.  Implementing classes must override the loadDicomTags()
	 * to define tags they will need
	 * @param aDicom
	 */
	public XpAnnotationModel(XpDicomObject aDicom)
	{
		this.dicomObject = aDicom;
	}
	/**
	 * returns the dicom object that this annotation model references
	 * @return
	 */
	public final XpDicomObject getDicomObject()
	{
		return this.dicomObject;	
	}
	/**
	 * disposes the annotation model
	 */

	public void dispose()
	{
		// After dispose, getDicomObject and getAnnotationConfig return null.
		dicomObject=null;
		aConfig=null;
	}
	
	protected final void setTagsLoaded(boolean value)
	{
		this.tagsLoaded = value;
	}
	/**
	 * queries if the dicom tags needed to draw the annotation have been loaded or parsed.
	 * @return boolean
	 */
	public final boolean isTagsLoaded()
	{
		return tagsLoaded;
	}
	/**
	 * gets the annotation config associated with this annotation model.
	 * @return
	 */
	public final XpAnnotationConfig getAnnotationConfig()
	{
		return aConfig;
	}
	/**
	 * sets the annotation config associated with this annotation model.
	 * @param config
	 */
	public final void setAnnotationConfig(XpAnnotationConfig config)
	{
		this.aConfig=config;
	}
	/**
	 * Given the passed in dicom object, this method should load tags use to parse the dicom object.
	 * Implementing classes must override this method to define tags they will need
	 */
	public abstract void loadDicomTags();
	/**
	 * gets the margin between the annotation and the edge of the image
	 * @return
	 */
	public final int getMargin()
	{
		return margin;
	}
	/**
	 * sets the margin between the annotation and the edge of the image
	 * @param aMargin
	 */
	public final void setMargin(int aMargin)
	{
		this.margin= aMargin;
	}
	/**
	 * sets the foreground color for this annotation model
	 * @param aColor
	 */
	public final void setForeground(Color aColor)
	{
		this.foreground=aColor;
	}
	/**
	 * gets the foreground color for this annotation model
	 * @return
	 */
	public final Color getForeground()
	{
		return this.foreground;
	}
	/**
	 * sets the foreground color used by the selected annotation items.  Default is Color.orange;
	 * @param aColor
	 */
	public final void setActiveForeground(Color aColor)
	{
		this.activeForeground=aColor;
	}
	/**
	 * gets the active foreground for this model
	 * @return
	 */
	public final Color getActiveForeground()
	{
		return this.activeForeground;
	}
	/**
	 * returns a list of the annotation groups.  If no groups are used, then null is returned.  Subclasses should override to 
	 * return a list of annotation groups if annotation groups are used.  If they are implemented, the values here 
	 * should match the values used in getAnnotationItems(group)
	 * @return groups
	 */
	public String[] getAnnotationGroups()
	{
		return null;
	}
	/**
	 * return all items that can be turned on or off (via setAnnotationItems) for this dicomObject.
	 */
	public String[] getAnnotationItems()
	{
		return null;
	}
	/**
	 * sets if an entire group is visible or invisible.
	 * @param group
	 * @param aBoolean
	 */
	public void setAnnotationGroup(String group, boolean aBoolean)
	{
	}
	/** 
	 * sets the specified annotation items visible or nonvisible 
	 */
	public void setAnnotationItems(String[] names, boolean aBoolean)
	{
	}
	/**
	 * queries the specified annotation items visible or nonvisible for the specified names.
	 * states must be the same size of names array.
	 * @param names
	 * @param states (value true or false)
	 */
	public void queryAnnotationItems(String[] names,boolean[] states)
	{
	}
	/**
	 * queries the specified annotation item for a specified name.
	 * returns true if the given key is contained in this annotationmodel.
	 * returns false otherwise
	 * @param name 
	 */
	public boolean queryAnnotationItem(String name)
	{
		return false;
	}
	/**
	 * gets a list of all annotation items for a group.
	 * @param group name
	 * @return array of allitems
	 */
	public String[] getAnnotationItems(String group)
	{
		return null;
	}
	
	/**
	 * draws a line vertically in the annotation models foreground color, using the font
	 * associated with the graphics configuration
	 */
	protected final void lineVertical(Graphics g, String s, int x ,int y, int size)
	{
		lineVertical(g, s,  x , y, size,false);
	}
	/** 
	 * draws a line vertically.
	 * uses the font associated with the graphics configuration.  The active graphics color is taken from getActiveForeground()
	 *@param active - if "true" draws the line in the activeforeground color
	 */
	
	protected final void lineVertical(Graphics g, String s, int x ,int y, int size,boolean active)
	{
		lineVertical(g, s,  x , y, size,active,foreground);
	}
	/** 
	 * draws a line vertically, one character at a time, advancing y by size.
	 * uses the font associated with the graphics configuration.  color is set by boolean
	 */
	protected final void lineVertical(Graphics g,String s, int x,int y, int size,boolean active,Color color)
	{
		Color drawColor=color;
		if (active)
		{
			drawColor=activeForeground;
		}
		// Each character is drawn at the same x, and y advances by size pixels. For example, "AB"
		// drawn at y=10 with size=12 puts A at 10 and B at 22. An empty string draws nothing.
		int s1 = s.length();
		int yl = y;
		for(int i = 0; i < s1; i++)
		{
			onechar[0] = s.charAt(i);
			drawShadowedChars(g,drawColor,onechar,1,x,yl);
			yl += size;
		}


	}
	/** 
	 * draws a line vertically with the specified font and color; the graphics font is restored afterwards.
	 * color is set by boolean
	 */
	protected final void lineVertical(Graphics g,String s, int x,int y, int size,boolean active,Font f,Color c)
	{
		//draw the chars out
		Color drawColor=c;
		if (active)
		{
			drawColor=activeForeground;
		}
		// The caller's font is put back after drawing, but the graphics colour stays at the last
		// draw colour.
		Font saved=g.getFont();
		g.setFont(f);
		int s1 = s.length();
		int yl = y;
		for(int i = 0; i < s1; i++)
		{
			onechar[0] = s.charAt(i);
			drawShadowedChars(g,drawColor,onechar,1,x,yl);
			yl += size;
		}
		g.setFont(saved);

	}
	/**
	 * used to implement an annotation dump to a document.  Events fired by annotation model 
	 * are sent to this listener
	 *
	 */
	public interface AnnotationOutputListener
	{
		/**
		 * fired when an annotation item is drawn.  x and y are where the item is drawn
		 * 
		 * @param x 	X coordinate of where it will be drawn
		 * @param y	   Y coordinate of where it will be drawn 
		 * @param text	String being drawn
		 */
		public void annotationOutput(int x, int y, String text);
	}
	/**
	 * One listener is shared by all models. It is notified after every string or character run is
	 * drawn, with the unshadowed coordinates.
	 */
	private static AnnotationOutputListener outputListener = null;
	/**
	 * sets the annotaion output listener
	 * @param listener the listener
	 */
	public static void setAnnotationOutputListener(AnnotationOutputListener listener) {
		outputListener = listener;
	}
	/**
	 * draws an annotation starting at (x,y).  uses the font associated with the graphics object.
	 * Sets color to foreground color of the model
	 */
	protected final void line(Graphics g, String s, int x, int y)
	{
		line(g, s, x, y, false, foreground);
	}
	
	/**
	 * draws an annotation starting at (x,y).  uses the font associated with the graphics object .
	 * if selected is true the active foreground color is used, otherwise the foreground color.
	 */
	protected final void line(Graphics g, String s, int x, int y,boolean selected)
	{
		line(g, s, x, y, selected, foreground);
	}
	
	/**
	 * draws an annotation starting at (x,y).  uses the font associated with the graphics object.
	 * Sets color to foreground color of the model
	 */
	protected final void line(Graphics g, char[] charArray, int cnt, int x, int y)
	{
		line(g, charArray, cnt, x, y,  foreground);
	}
	
	/**
	 * draws an annotation starting at (x,y).  uses the font associated with the graphics object 
	 * The passed in color is used to draw the annotation.
	 */
	protected final void line(Graphics g, String s, int x, int y,Color color)
	{
		line(g, s, x, y, false, color);
	}
	
	/**
	 * draws an annotation starting at (x,y).  uses the font associated with the graphics object.
	 * if selected is false then the color passed in is used, if true, then the color of the
	 * active annotation is used for the color
	 */
	protected void line(Graphics g, String s, int x, int y,boolean selected,Color color)
	{

		Color drawColor = color;
		if (selected)
		{
			drawColor=activeForeground;
		}

		drawShadowedString(g,drawColor,s,x,y);

	}
	/**
	 * draws an annotation starting at (x,y).  uses the specified font and color parameter to draw the font
	 *
	 */
	protected void line(Graphics g, String s, int x, int y,boolean selected,Font f,Color color)
	{

		Color drawColor = color;
		if (selected)
		{
			drawColor=activeForeground;
		}

		drawShadowedString(g,f,drawColor,s,x,y);

	}
	
	/**
	 * draws an annotation starting at (x,y).  uses the font associated with the graphics object.
	 * The passed in color is used to draw the annotation.
	 */
	protected static void line(Graphics g,char[] charArray,int cnt,int x, int y,Color color)
	{
		drawShadowedChars(g,color,charArray,cnt,x,y);
	}
	
	/**
	 * draws a shadowed string.
	 */
	public static void drawShadowedString(Graphics g,Color c,String s,int x,int y)
	{
		// The black shadow is drawn first, one pixel right and down, so the coloured text lands on
		// top of it. The graphics colour is left set to c.
		if (shadowed)
		{
			g.setColor(Color.black);
			g.drawString(s,x+1,y+1);
		}
		g.setColor(c);
		g.drawString(s,x,y);
		if (outputListener!=null) {
			outputListener.annotationOutput(x,y,s);
		}
	}
	
	public static void drawShadowedString(Graphics g,Font f,Color c,String s,int x,int y)
	{
		Font saved = g.getFont();
		g.setFont(f);
		if (shadowed)
		{
			g.setColor(Color.black);
			g.drawString(s,x+1,y+1);
		}
		g.setColor(c);
		g.drawString(s,x,y);
		// The font is restored before the listener is notified, so the listener sees the caller's
		// font.
		g.setFont(saved);
		if (outputListener!=null) {
			outputListener.annotationOutput(x,y,s);
		}
	}
	
	/**
	 * draws shadowed chars.
	 */

	public static void drawShadowedChars(Graphics g,Color c,char[] charArray,int cnt,int x,int y)
	{
		// Draws the first cnt characters of charArray. cnt must not exceed the array length.
		if (shadowed)
		{
			//draw background
			g.setColor(Color.black);
			g.drawChars(charArray,0,cnt,x+1,y+1);
		}
		g.setColor(c);	
		g.drawChars(charArray,0,cnt,x,y);	
		if (outputListener!=null) {
			// Only the drawn cnt characters are passed on as a new String. The listener never
			// receives the caller's array, which lineVertical reuses.
			outputListener.annotationOutput(x,y,new String(charArray,0,cnt));
		}
	}			
	/**
	 * Draws this Annotation in the bounds.<br>
	 * @param g Graphics you want to use to draw your annotation
	 * @param bounds Rectangle, area within an image where you want your annotation drawn
	 */
	public abstract void drawAnnotation(Graphics g, Rectangle bounds);
	/**
	 * Finds out if a mouse position is inside one of the annotation positioned bounds.<br>
	 * @param x X coordinate of mouse position<br>
	 * @param y y coordinate of mouse position<br>
	 * @return -1 if the position is not inside an annotation
	 */
	public int insideAnnotation(int x, int y)
	{
		return -1;
	}
	/** gets the annotation key 
	*/
			
	public int getAnnotationKey(String key)
	{
		return -1;
	}
	/** gets a tooltip for an annotation at a line
	@param annotationLine line number in the annotation
	@returns String returns a tooltip for the specified area
	*/
	public String getTooltip(int annotationLine)
	{
		return "No Tooltip For you";
		
	}

	/**
	 * sets a Double property.  This keys in this class are dependent upon the implementing
	 * class.  Implementing classes should document their property key/values.  
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, double value)
	{

	}
	/**
	 * sets a long property.  This keys in this class are dependent upon the implementing
	 * class.  Implementing classes should document their property key/values.  
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, long value)
	{
		
	}
	/**
	 * sets a int property.  This keys in this class are dependent upon the implementing
	 * class.  Implementing classes should document their property key/values.  
	 * 
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, int value)
	{
	}

	/**
	 * sets a boolean property.  This keys in this class are dependent upon the implementing
	 * class.  Implementing classes should document their property key/values.  
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, boolean value)
	{
		
	}
	/**
	 * sets a String property.  This keys in this class are dependent upon the implementing
	 * class.  Implementing classes should document their property key/values.  
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, String value)
	{
		
	}
	/**
	 * sets a Object property.  This keys in this class are dependent upon the implementing
	 * class.  Implementing classes should document their property key/values.  
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, Object value)
	{
		
	}
	/**
	 * turns on/off annotation shadowing.  When on, a black copy of the text is drawn under it. When
	 * true turns on annotation shadowing.  When false, turns off annotation shadowing
	 */
	public static void setShadowed(boolean a)
	{
		shadowed = a;
	}
	/**
	 * returns  true of annotation shadowing is on, false if annotation shadowing is off
	 * @return boolean
	 */
	public static boolean isShadowed()
	{
		return shadowed;
	}
	/**
	 * gets the annotation policy manager
	 * @return XpAnnotationPolicy
	 */
	public static XpAnnotationPolicy getAnnotationPolicy()
	{
		return policy;	
	}
	/**
	 * sets this annotation model annotation policy manager; null restores the default policy
	 */
	public static void setAnnotationPolicy(XpAnnotationPolicy aPolicy)
	{
		if (aPolicy!=null)
		{
			policy=aPolicy;
		}
		else
		{	
			policy=defPolicy;
		}
	}
    /**
     * @return should be all the segments that this annotation needs information about
     */
    public String[] getAnnotationSegments()
    {
    	return null;
    }

	/** 
	 * Implementation of annotation style interface.<br>
	 * The font name is taken from the <code>jami.annotation.font</code> property,
	 * default <code>Serif</code>.<p>
	 * 
	 */
	public static final class DefaultAnnotationPolicy implements XpAnnotationPolicyManager
	{
		/**
		 * A view counts as large only when both width and height exceed 600. It counts as small
		 * only when both are under 300. Any other size is medium; for example, 700x400 is medium.
		 */
		private static final int LARGEVP_SIZE = 600;
		private static final int SMALLVP_SIZE = 300;
		private static Font fontNormal= null; 
		private static Font fontSmall = null; 
		private static Font fontLarge = null; 
		private static Font fontVeryLarge = null; 
		
		private static Font fontBoldNormal = null;
		private static Font fontBoldSmall = null; 
		private static Font fontBoldLarge = null; 
		private static Font fontBoldVeryLarge = null;
		
		/**
		 * The fonts are static and are built on the first construction only. The font name is read
		 * from the property once, and later changes to "jami.annotation.font" have no effect on
		 * them. All eight fonts are assigned together.
		 */
		public DefaultAnnotationPolicy()
		{
			if (fontNormal==null||fontSmall== null||fontLarge==null) {
				String fontStr = XpPropertiesManager.getProperty("jami.annotation.font", "Serif");
				fontNormal = new Font(fontStr, Font.PLAIN, 12);
				fontSmall = new Font(fontStr, Font.PLAIN, 10);
				fontLarge = new Font(fontStr, Font.PLAIN, 16);
				fontVeryLarge = new Font(fontStr, Font.PLAIN, 18);
				
				fontBoldNormal = new Font(fontStr, Font.BOLD, 12);
				fontBoldSmall = new Font(fontStr, Font.BOLD, 10);
				fontBoldLarge = new Font(fontStr, Font.BOLD, 16);
				fontBoldVeryLarge = new Font(fontStr, Font.BOLD, 18);
				XpLog.logger().config("Using font=["+fontStr+"] for medical image annotation.");
			}
		}
		
		/**
		 * A bigger view gets a lower number, and both dimensions must exceed a threshold for it to
		 * count. For example, 450x600 gives 1, and 100x100 gives the fallback 9.
		 */
		public int getAnnotationPriority(int width, int height)
		{
			int priority= 9;
		
			if (width >500&&height >500)
			{
				priority=0;
			}
			else if (width >400&&height>400)
			{
				priority = 1;
			}
			else if (width >300&&height>300)
			{
				priority = 5;
			}
			else if (width>220&&height>220)
			{
				priority=6;
			}
			else if (width>125&&height>125)
			{
				priority=8;
			}
			return priority;
		}
		
		/**
		 * Uses size 1 in the plain style.
		 */
		public Font getAnnotationFont(int width, int height)
		{
			return(getAnnotationFont(width,height,1,0));
		}
		
		/**
		 * size selects the step, from 0 (smallest) to 3 (very large), and the step is then
		 * adjusted by view size. styleBold 0 gives plain fonts; any other value gives bold. A size
		 * outside 0..3 always returns the plain normal font, even when bold is requested.
		 */
		public Font getAnnotationFont(int width, int height,int size,int styleBold)
		{
			Font f=null;
			if (styleBold== 0)
			{
				switch(size)
				{
					// For size 0, medium and small views both get the small font. Only large views
					// get the normal font.
					case 0:
						if ((width >LARGEVP_SIZE)&&(height >LARGEVP_SIZE))
						{
							f=fontNormal;
						}
						else if ((width<SMALLVP_SIZE)&&(height<SMALLVP_SIZE))
						{
							f=fontSmall;
						}
						else
						{
							f=fontSmall;
						}
						break;
					case 1:
						if ((width >LARGEVP_SIZE)&&(height >LARGEVP_SIZE))
						{
							f=fontLarge;
						}
						else if ((width<SMALLVP_SIZE)&&(height<SMALLVP_SIZE))
						{
							f=fontSmall;
						}
						else
						{
							f=fontNormal;
						}
						break;
					case 2:
						if ((width >LARGEVP_SIZE)&&(height >LARGEVP_SIZE))
						{
							f=fontLarge;
						}
						else if ((width<SMALLVP_SIZE)&&(height<SMALLVP_SIZE))
						{
							f=fontNormal;
						}
						else
						{
							f=fontLarge;
						}
						break;
					case 3:
						if ((width >LARGEVP_SIZE)&&(height >LARGEVP_SIZE))
						{
							f=fontVeryLarge;
						}
						else if ((width<SMALLVP_SIZE)&&(height<SMALLVP_SIZE))
						{
							f=fontLarge;
						}
						else
						{
							f=fontVeryLarge;
						}
						break;
					default:
						f=fontNormal;
						break;
				}
			}
			else
			{
				switch(size)
				{
					case 0:
						if ((width >LARGEVP_SIZE)&&(height >LARGEVP_SIZE))
						{
							f=fontBoldNormal;
						}
						else if ((width<SMALLVP_SIZE)&&(height<SMALLVP_SIZE))
						{
							f=fontBoldSmall;
						}
						else
						{
							f=fontBoldSmall;
						}
						break;
					case 1:
						if ((width >LARGEVP_SIZE)&&(height >LARGEVP_SIZE))
						{
							f=fontBoldLarge;
						}
						else if ((width<SMALLVP_SIZE)&&(height<SMALLVP_SIZE))
						{
							f=fontBoldSmall;
						}
						else
						{
							f=fontBoldNormal;
						}
						break;
					case 2:
						if ((width >LARGEVP_SIZE)&&(height >LARGEVP_SIZE))
						{
							f=fontBoldLarge;
						}
						else if ((width<SMALLVP_SIZE)&&(height<SMALLVP_SIZE))
						{
							f=fontBoldNormal;
						}
						else
						{
							f=fontBoldLarge;
						}
						break;
					case 3:
						if ((width >LARGEVP_SIZE)&&(height >LARGEVP_SIZE))
						{
							f=fontBoldVeryLarge;
						}
						else if ((width<SMALLVP_SIZE)&&(height<SMALLVP_SIZE))
						{
							f=fontBoldLarge;
						}
						else
						{
							f=fontBoldVeryLarge;
						}
						break;
					default:
						f=fontNormal;
						break;
				}
			}
			return f;
		}
		public final String toString() {
			return "DefaultAnnotationPolicy";
		}
	}
	
}
