package com.ge.med.terra.jami.render;

/**
 * This class represents an overlay to be applied to a grayscale image.
 */
public class XpColorOverlay
{
   /**
    * This holds either a byte[] or a short[], depending on the constructor used.
    */
   private Object colorOverlay = null;
   private int[] colorMap = null;
   private int width = 0;
   private int height = 0;
   private int length = 0;
   private int offset = 0;
   private int theState = 0;
   /**
    * The filter is set only by the constructors that take one, and those accept short data only.
    * Otherwise it stays null.
    */
   private XpOverlayFilter overlay_filter = null;

	/**
	 * Constructs a new XpColorOverlay object. 
	 * @param i_overlay the overlay data to be used
	 * @param i_colormap the color map to be used to generate the RGB overlay
	 * @param i_length the width of the overlay
	 * @param i_width the height of the overlay
	 */
    public XpColorOverlay(byte[] i_overlay, int[] i_colormap, int i_length, int i_width)
   	{
		// The offset defaults to 0.
		this(i_overlay, i_colormap, i_length, i_width, 0);
   	}

   /**
	 * Constructs a new XpColorOverlay object. 
	 * @param i_overlay the overlay data to be used
	 * @param i_colormap the color map to be used to generate the RGB overlay
	 * @param i_length the width of the overlay
	 * @param i_width the height of the overlay
	 * @param overlayOffset the overlay offset
	 */
    public XpColorOverlay(byte[] i_overlay, int[] i_colormap, int i_length, int i_width, int overlayOffset)
   {
   		colorOverlay = i_overlay;
   		colorMap = i_colormap;
   		// i_length becomes the width and i_width the height.
   		width = i_length;
   		height = i_width;
   		// The length is fixed at construction as width*height. For example, 512 by 256 gives
   		// 131072.
   		length = width*height;
   		offset = overlayOffset;
   }

   /**
	 * Constructs a new XpColorOverlay object. 
	 * @param i_overlay the overlay data to be used
	 * @param i_colormap the color map to be used to generate the RGB overlay
	 * @param i_length the width of the overlay
	 * @param i_width the height of the overlay
	 */
    public XpColorOverlay(short[] i_overlay, int[] i_colormap, int i_length, int i_width)
   {
		// The offset defaults to 0.
		this(i_overlay, i_colormap, i_length, i_width, 0);
   }

   /**
	 * Constructs a new XpColorOverlay object. 
	 * @param i_overlay the overlay data to be used
	 * @param i_colormap the color map to be used to generate the RGB overlay
	 * @param i_length the width of the overlay
	 * @param i_width the height of the overlay
	 * @param overlayOffset the overlay offset
	 */
    public XpColorOverlay(short[] i_overlay, int[] i_colormap, int i_length, int i_width, int overlayOffset)
   {
   		colorOverlay = i_overlay;
   		colorMap = i_colormap;
   		// As with byte data, i_length is the width and i_width the height.
   		width = i_length;
   		height = i_width;
   		length = width*height;
   		offset = overlayOffset;
   }

   /**
	 * Constructs a new XpColorOverlay object. 
	 * @param i_overlay the overlay data to be used
	 * @param i_colormap the color map to be used to generate the RGB overlay
	 * @param i_overlay_filter the overlay filter
	 * @param i_length the width of the overlay
	 * @param i_width the height of the overlay
	 */
    public XpColorOverlay(short[] i_overlay, int[] i_colormap, XpOverlayFilter i_overlay_filter, int i_length, int i_width)
   {
		this(i_overlay, i_colormap, i_overlay_filter, i_length, i_width, 0);
   }

   /**
	 * Constructs a new XpColorOverlay object. 
	 * @param i_overlay the overlay data to be used
	 * @param i_colormap the color map to be used to generate the RGB overlay
	 * @param i_overlay_filter the overlay filter
	 * @param i_length the width of the overlay
	 * @param i_width the height of the overlay
	 * @param overlayOffset the overlay offset
	 */
	public XpColorOverlay(short[] i_overlay, int[] i_colormap, XpOverlayFilter i_overlay_filter, int i_length, int i_width, int overlayOffset)
   {
	   // The shared setup is delegated, then the filter is recorded.
	   this(i_overlay, i_colormap, i_length, i_width, overlayOffset);
	   
	   overlay_filter = i_overlay_filter;
   }

   /**
	* Gets the width (i.e., length) of the color overlay.
	* @return the width (i.e., length) of the color overlay.
	*/
   public final int getWidth()
   {
   		return(width);
   }

   /**
	* Gets the height (i.e., width) of the color overlay.
	* @return the height (i.e., width) of the color overlay.
	*/
   public final int getHeight()
   {
   		return(height);
   }

   /**
	* Gets the length (i.e., width*height) of the color overlay.
	* @return the length (i.e., height*width) of the color overlay.
	*/
   public final int getLength()
   {
   		return(length);
   }

   /**
	* Gets the offset of the color overlay.
	* @return the offset of the color overlay.
	*/
   public final int getOffset()
   {
   		return(offset);
   }

   /**
	* Gets the color map of the color overlay.
	* @return the color map of the color overlay.
	*/
   public final int[] getColorMap()
   {
   		return(colorMap);
   }

   /**
	* Gets the color overlay. The overlay, which is of type byte or short, must be cast appropriately.
	* @return the color overlay. The overlay, which is of type byte or short, must be cast appropriately.
	*/
   public final Object getOverlay()
   {
   		// Callers must cast to byte[] or short[] according to the constructor used.
   		return(colorOverlay);
   }

   /**
	* Gets the overlay filter.
	* @return the overlay filter, or null if none was given.
	*/
   public final XpOverlayFilter getOverlayFilter()
   {
   		return(overlay_filter);
   }
   
   /**
    * Causes the state associated with the color overlay to 
    * change.
    */
   public final void changeState()
   {
   		// Each call increments the counter, and nothing here resets it.
   		theState++;
   }
   
   /**
    * Returns the state of the color overlay.
    * @return the state of the color overlay.
    */
   public final int state()
   {
   		// The state starts at 0 and equals the number of changeState calls made so far.
   		return(theState);
   }
}
