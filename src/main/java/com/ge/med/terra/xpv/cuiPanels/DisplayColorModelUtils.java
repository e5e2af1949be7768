/*
 * Sets display colour settings on image objects through static helpers that return true when the
 * change was made and false when an argument or needed attribute is missing. A colormap reaches
 * its target in one of two ways. For an XpImageRenderAttributesOwner, the helper reads the owner's
 * render attributes, changes their colormap and writes them back. For a ColorMapCapable, it passes
 * the raw table from XPutil.getColorTable. Named tables for render attributes are wrapped in a
 * private IndexColorModel subclass that reports the table's name.
 */
package com.ge.med.terra.xpv.cuiPanels;

import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.filter.XpImageLut;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.xpv.util.XPutil;

import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;

public class DisplayColorModelUtils {

  /**
   * Names that can be passed to applyColorMap. Of these, only NONE is tested in code here: the
   * ColorMapCapable overload compares it case-insensitively and treats it as "remove the
   * colormap".
   */
  public static final String BLUE = "blue";
  public static final String COLDER = "colder";
  public static final String COOL = "cool";
  public static final String GRAY = "gray";
  public static final String HOT = "hot";
  public static final String HOTTER = "hotter";
  public static final String ISOCONTOUR = "isocontour";
  public static final String PRISM = "prism";
  public static final String RAINBOW = "rainbow";
  public static final String THERMAL = "thermal";
  public static final String NONE = "none";
  public static final String G1 = "g1";
  public static final String G2 = "g2";
  public static final String G3 = "g3";
  
  /**
   * Installs the LUT from XpImageLut.g1(). The LUT is fetched before the null checks, so g1() runs
   * even when capable is null. The changed attributes are set back on the owner so that it
   * registers the change. G2 and G3 below follow the same steps with their own LUT.
   */
  public static boolean applyGSE_G1(XpImageRenderAttributesOwner capable) {
    IndexColorModel colorMap = XpImageLut.g1().getLUT();

    if (capable == null || colorMap == null) {
      return false;
    }

    XpImageRenderAttributes renderAttrs = capable.getImageRenderAttributes();
    if (renderAttrs == null) {
      return false;
    }

    renderAttrs.setColormap(colorMap);
    capable.setImageRenderAttributes(renderAttrs);
    return true;
  }
  public static boolean applyGSE_G2(XpImageRenderAttributesOwner capable) {
    IndexColorModel colorMap = XpImageLut.g2().getLUT();

    if (capable == null || colorMap == null) {
      return false;
    }

    XpImageRenderAttributes renderAttrs = capable.getImageRenderAttributes();
    if (renderAttrs == null) {
      return false;
    }

    renderAttrs.setColormap(colorMap);
    capable.setImageRenderAttributes(renderAttrs);
    return true;
  }
  public static boolean applyGSE_G3(XpImageRenderAttributesOwner capable) {
    IndexColorModel colorMap = XpImageLut.g3().getLUT();

    if (capable == null || colorMap == null) {
      return false;
    }

    XpImageRenderAttributes renderAttrs = capable.getImageRenderAttributes();
    if (renderAttrs == null) {
      return false;
    }

    renderAttrs.setColormap(colorMap);
    capable.setImageRenderAttributes(renderAttrs);
    return true;
  }
  
  /**
   * Clears the colormap on the owner's render attributes instead of installing one. Returns false
   * for a null owner or missing attributes.
   */
  public static boolean unapplyGSE(XpImageRenderAttributesOwner capable) {

    if (capable == null) {
      return false;
    }

    XpImageRenderAttributes renderAttrs = capable.getImageRenderAttributes();
    if (renderAttrs == null) {
      return false;
    }

   renderAttrs.clearColorMap();
   capable.setImageRenderAttributes(renderAttrs);
   return true;
  }

  /**
   * Looks up the named table first, so an unknown name returns false before the owner's attributes
   * are read. For example, "hot" with a 256-int table gives a 256-entry color model whose toString
   * is "hot".
   */
  public static boolean applyColorMap(XpImageRenderAttributesOwner capable,
                                      String name) {
    int[] table = XPutil.getColorTable(name);
    if (capable == null || table == null) {
      return false;
    }

    IndexColorModel colorMap = new LutIndexColorModel(name, table);

    XpImageRenderAttributes renderAttrs = capable.getImageRenderAttributes();
    if (renderAttrs == null) {
      return false;
    }

   renderAttrs.setColormap(colorMap);
   capable.setImageRenderAttributes(renderAttrs);
   return true;
  }

  /**
   * Unlike the overload above, this passes the int table itself to the capable instead of wrapping
   * it in a color model. A null name returns false before any lookup.
   */
  public static boolean applyColorMap(ColorMapCapable capable, String name)
  {
    if (capable == null || name == null)
    {
      return false;
    }
    if (NONE.equalsIgnoreCase(name))
    {
      return unapplyColorMap(capable);
    }
    int[] table = XPutil.getColorTable(name);
    if (table == null)
    {
      return false;
    }

    capable.setColorMap(XPutil.getColorTable(name));
    return true;
  }

  public static boolean unapplyColorMap(ColorMapCapable capable)
  {
    if (capable == null)
    {
      return false;
    }

    capable.setColorMap(null);

    return true;
  }
  
  /**
   * Forwards the flag to setVideoInverted. Returns false only when capable is null.
   */
  public static boolean setInverseVideo(WindowLevelCapable capable, boolean active) {
    if (capable == null) {
      return false;
    }
    capable.setVideoInverted(active);
    return true;
  }

  /**
   * Index color model built from an int table of packed RGB entries, with 16-bit pixel indices and
   * unsigned short transfer type.
   */
  private static class LutIndexColorModel extends IndexColorModel
  {
    public LutIndexColorModel(String name, int[] table)
    {
      // Because hasalpha is false, any alpha bits in the entries are ignored, and -1 marks no
      // index as transparent.
      super(16, table.length, table, 0, false, -1,
	    DataBuffer.TYPE_USHORT);
      lutName = name;
      // The hash comes from the array object's identity hash, so two models built from equal but
      // distinct arrays hash differently.
      hash = table.hashCode();
    }
    private String lutName = "";
    private int hash = 0; 

    public final String toString() {
      return lutName;
    }

    public int hashCode() {
      return hash;
    }
  }

}
