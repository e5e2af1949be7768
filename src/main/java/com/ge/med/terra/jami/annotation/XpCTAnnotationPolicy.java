/*
 * Picks an annotation priority level and font from a viewport's width and height. Fonts are shared
 * through static fields by all instances and are built on the first font request.
 */
package com.ge.med.terra.jami.annotation;

import java.awt.Font;
import java.awt.GraphicsEnvironment;

public class XpCTAnnotationPolicy implements XpAnnotationPolicy {
  private static String fontName = "Monospaced";
  private static Font fontNormal = null;
  private static Font fontSmall = null;
  private static Font fontLarge = null;
  private static boolean first = true;
 /**
   * Priority level from the viewport size; larger viewports give lower values.
   */
  public int getAnnotationPriority(int w, int h) {
    // Both dimensions must pass a threshold, so the smaller side decides. For example, 600x350
    // fails the first two tests and passes w > 300 && h > 300, giving 5.
    if (w > 500 && h > 500) return 0;
    if (w > 400 && h > 400) return 1;
    if (w > 300 && h > 300) return 5;
    if (w > 220 && h > 220) return 6;
    if (w > 125 && h > 125) return 8;
    return 9;
  }

  public Font getAnnotationFont(int w, int h) {
    // Because first is static, setup runs once for the first call from any instance; fontNormal is
    // set there.
    if (first) {
      first = false;
      GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
      String[] fonts = g.getAvailableFontFamilyNames();
      Font[] fs = g.getAllFonts();
      int j = 0;
      for (int i = 0; i < fs.length; i++) {
        String n = fs[i].getFamily();
        System.out.println("f=" + fs[i]);
      }
         fontNormal = new Font("dialog", Font.BOLD, 12);
    }
    // 700x700 asks for the large font and 250x250 for the small one. 700x250 matches neither and
    // gets fontNormal; a null variant also falls back to fontNormal.
    if (w > 600 && h > 600) {
      return fontLarge != null ? fontLarge : fontNormal;
    }
    if (w < 300 && h < 300) {
      return fontSmall != null ? fontSmall : fontNormal;
    }
    return fontNormal;
  }
  public final String toString() {
    return "DefaultAnnotationPolicy";
  }
  
}
