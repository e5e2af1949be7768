package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpLog;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * This class handles windowing for XpImageRenderer. */
public class PixelWindowing
{
	/**
	 * lIdx and hIdx bound the table entries written by the previous call. The next call rewrites
	 * only from the lower of the old and new low index up to the old high bound.
	 */
	private int lIdx = 0;
	private int hIdx = 0;
	private int[] cmap = null;
	private IndexColorModel cmapModel = null;
	private int[] pColorTable = null;
	private boolean pVideoInverted = false;
	
	/**
	 * This is a fixed-capacity list. overrideColors does no bounds check, so the capacity must
	 * cover every entry added between resets.
	 */
	private static class ColorOverrides
	{
		public int luminance[] = null;
		public int color[] = null;
		public int length = 0;
		
		public ColorOverrides(int i_init)
		{
			luminance = new int[i_init];
			color = new int[i_init];
		}
		
		public final void reset()
		{
			// Only the count is cleared, and later adds overwrite the old entries.
			length = 0;
		}
		
		public final void overrideColors(int i_luminance, int i_color)
		{
			luminance[length] = i_luminance;
			color[length] = i_color;
			length++;
		}
	}
	
	private ColorOverrides cover = null;
	private int[] cmTable = null;
	
	/**
	* Use to fill the ColorTable from an XpImageRenderAttributes.  It gets the ww & wl values of the passed
	* objects using their accessors and calls fillColorTable with these arguments and the passed color table.
	* @param pAttr the XpImageRenderAttributes from which to get ww and wl values the colorTable will be
	* based upon
	* @param colorTable the colorTable that will be filled in
	* @param range the scale applied to window width and level
	* @param offset the offset subtracted from the window level
	* @param signed zero for an unsigned table, otherwise a signed table
	* @see #fillColorTable(double,double,boolean,IndexColorModel,int[],double,double,int)
	* @see XpImageRenderAttributes#getWindowWidth()
	* @see XpImageRenderAttributes#getWindowLevel()
	* @see XpImageRenderAttributes#isVideoInverted()
	* @see XpImageRenderAttributes#getColormap()
	*/
	public final void fillColorTable(final XpImageRenderAttributes pAttr, final int[] colorTable, final double range, final double offset, final int signed)
	{
		fillColorTable(pAttr.getWindowWidth(), pAttr.getWindowLevel(), 
		pAttr.isVideoInverted(), pAttr.getColormap(), colorTable, range, offset, signed);
	}
	
	/**
	* Use to fill the ColorTable from an XpImagePixelAttributes.  It gets the ww & wl values of the passed
	* objects using their accessors and calls fillColorTable with these arguments and the passed color table.
	* @param pAttr the XpImagePixelAttributes from which to get ww and wl values the colorTable will be
	* based upon
	* @param colorTable the colorTable that will be filled in
	* @param range the scale applied to window width and level
	* @param offset the offset subtracted from the window level
	* @param signed zero for an unsigned table, otherwise a signed table
	* @see #fillColorTable(double,double,boolean,IndexColorModel,int[],double,double,int)
	* @see XpImagePixelAttributes#getWindowWidth()
	* @see XpImagePixelAttributes#getWindowLevel()
	* @see XpImagePixelAttributes#isVideoInverted()
	* @see XpImagePixelAttributes#getColormap()
	*/
	public final void fillColorTable(final XpImagePixelAttributes pAttr, final int[] colorTable, final double range, final double offset, final int signed)
	{
		fillColorTable(pAttr.getWindowWidth(), pAttr.getWindowLevel(), 
		pAttr.isVideoInverted(), pAttr.getColormap(), colorTable, range, offset, signed);
	}
	
	/**
	* Windows an image; fills in a colormap according to window width and level and the inversion status and the
	* passed colormap.  If the passed colormap is null, no colormap is applied, but video inversion is still applied.
	* An out of range index is logged.
	* @param dWW the window width
	* @param dWL the window level
	* @param isVideoInverted a boolean indicating whether to do video inversion
	* @param colorModel the IndexColorModel representing the colormap to apply
	* @param pColorTable the colorTable that will be filled in
	* @param range the scale applied to window width and level
	* @param offset the offset subtracted from the window level
	* @param signed zero for an unsigned table, otherwise a signed table
	*/
	public final void fillColorTable(double dWW, double dWL,
	boolean isVideoInverted, IndexColorModel colorModel, int[] pColorTable, double range, double offset, int signed)
	{
		boolean applyColormap = (colorModel != null);
		boolean colormapChanged = (cmapModel != colorModel);
			
		double windowWidth = (dWW/range);
		// Width and level are scaled into table units, and windowLevel becomes the lower edge of
		// the window. For example, WW 400, WL 40, range 1 and offset 0 give a width of 400 and a
		// lower edge of -160.
		double windowLevel = ((dWL - offset) / range) - (0.5 * windowWidth);
		
		int index;
		double endLevel = windowLevel + windowWidth;

		// The cast truncates toward zero. ilo is the last entry given the low color, capped at the
		// table end.
		int ilo = (int)windowLevel;
		if(ilo >= pColorTable.length) ilo = pColorTable.length - 1;
		int length_half = pColorTable.length >> 1;
		// Unsigned tables run from 0 to 65535, and signed ones from -length/2 to length/2-1.
		// Indexes are masked with 0xffff below, so -1 lands on entry 65535.
		int table_min = (signed == 0) ? 0 : -length_half;
		int table_max = (signed == 0) ? 65535 : length_half - 1;
		// refill the whole range if the table, the inversion or the colormap changed
		if(pColorTable != this.pColorTable || pVideoInverted != isVideoInverted || colormapChanged)
		{
			this.pColorTable = pColorTable;
			lIdx = table_min;
			hIdx = table_max;
			pVideoInverted = isVideoInverted;
		}			

		if(cmapModel != colorModel && applyColormap)
		{
			int mapSize = colorModel.getMapSize();
			// The RGB array is reused while the map size stays the same.
			if(cmap == null || mapSize != cmap.length)
			{
				cmap = new int[mapSize];
			}
			
			colorModel.getRGBs(cmap);
		}
			
		cmapModel = colorModel;
		// The slope is colors per table entry. For example, a width of 400 without a colormap
		// gives 255/400 = 0.6375.
		double slope = (applyColormap ? (double)cmap.length/windowWidth : 255.0 / windowWidth);
			
		if(ilo <= lIdx)
		{
			lIdx = Math.max(ilo, table_min);
		}
		
		index = Math.max(lIdx, table_min);
		int ihi = table_max;
		
		int textLength = applyColormap ? cmap.length : 256;
		
		int offSet = 0;
		int step = 1;
		
		int lowerColor = (applyColormap ? cmap[0] : 0xFF000000);
		int upperColor = (applyColormap ? cmap[textLength - 1] : 0xFFFFFFFF);
		
		// Inversion reads the colormap from its last entry backwards, or turns gray level g into
		// 255 - g, and swaps the low and high colors.
		if(isVideoInverted == true)
		{
			offSet = textLength - 1;
			lowerColor = (applyColormap ? upperColor : 0xFFFFFFFF);
			upperColor = (applyColormap ? cmap[0] : 0xFF000000);
			step = -1;
		}
			
		int color=0xFFFFFFFF;
		int uindex;
		try
		{
			for(; index <= ilo; index++)
			{
				uindex = 0xffff&index;
				color = lowerColor;
				if(color != pColorTable[uindex])
				{
					pColorTable[uindex] = color;
				}
			}
			
			if(applyColormap)
			{
				for(; index < table_max; index++)
				{
					// The ramp stops at the first index past the last color, and ihi records that
					// index.
					int colorIndex=(int)((index-ilo)*slope);
					if (colorIndex > textLength - 1)
					{
						ihi = index;
						break;
					}
					uindex=0xffff&index;
					color = cmap[offSet + step * (colorIndex)];
					if(color != pColorTable[uindex])
					{
						pColorTable[uindex] = color;
					}
				}
			}
			else
			{
				for(; index < table_max; index++)
				{
					int iColor=(int) ((index-ilo)*slope);
					if (iColor > 255)
					{
						ihi=index;
						break;
					}
					{
						// For example, iColor 127 gives 0xFF7F7F7F, or 0xFF808080 when inverted.
						int b = offSet + step * (iColor);
						int k = (255 << 24)|(b << 16)|(b << 8)|b;
						color = k;
						uindex = 0xffff&index;
						if(color != pColorTable[uindex])
						{
							pColorTable[uindex] = color;
						}
					}
				}
			}
			
			color = upperColor;
			// Entries from the end of the ramp up to the previous high bound get the high color.
			// While the table, inversion and colormap are unchanged, entries above that bound
			// already hold it.
			for(; index <= hIdx; index++)
			{
				uindex = (0xffff&index);
				if(color != pColorTable[uindex])
				{
					pColorTable[uindex] = color;
				}
			}
			
			// apply overrides (for color overlays)
			if(cover != null && cover.length > 0)
			{
				// Overrides are applied last so they win over the windowed colors.
				applyColorOverride(pColorTable);
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			// The index is logged, and the bounds below are still updated.
			XpLog.logger().severe("Exception: WW/WL bad index=" + index +
	                                " uindex=" + (0xffff&index) +
	                                " ilo=" +  ilo);
		}

		// These bounds are saved for the next call's partial update.
		lIdx = ilo;
		hIdx = ihi;
	}
	
	/**
	 * Prints an index and the RGB components of a color for debugging. */
	private static void printRGB(int index, int color)
	{
		System.err.println("" + index + "   " + (short)index + "   : " + "(r,g,b) = (" + ((color & 0x00FF0000) >> 16) + "," + ((color & 0x0000FF00) >> 8) + "," + (color & 0x000000FF) + ")");
	}

	/**
	* Applies the current override settings to the colorTable.
	* @param colorTable of RGB values
	*/
	private void applyColorOverride(int[] colorTable)
	{
		for (int idx = 0; idx < cover.length; idx++)
		{
			// The luminance is masked to 16 bits, like the table indexes.
			colorTable[cover.luminance[idx] &0xffff] = cover.color[idx];
		}
	}
	
	/**
	 * Records the non-gray entries of an indexed colormap as color overrides.
	 */
	public void loadColorOverrides(ColorModel pCM)
	{
		// Other color model types leave the existing overrides unchanged.
		if (pCM instanceof IndexColorModel)
		{
			IndexColorModel cm = (IndexColorModel)pCM;
			int mapSize = cm.getMapSize();
		
			// init color overrides
			if (cmTable == null || cmTable.length != mapSize)
			{
				cmTable = new int[mapSize];
				cover = new ColorOverrides(mapSize);
			}
			
			cover.reset();
			
			cm.getRGBs(cmTable);
			int theLuminance = 0;
			int theColor = 0;
			int red, green, blue;
			for (int i=0; i<mapSize; i++)
			{
				theColor = cmTable[i];
			
				// determine whether we have a color-index & add to override list
				red = (theColor&0x00FF0000) >> 16;
				green = (theColor&0x0000FF00) >> 8;
				blue = theColor&0x000000FF;
			
				// Entries with equal red, green and blue are gray and are skipped. All other
				// entries are recorded under their map index.
				if ((red != green) || (red != blue))
				{
					theLuminance = i;
					cover.overrideColors(theLuminance, theColor);
				}
			}
		}
	}
}
