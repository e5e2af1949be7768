/*
 * Wraps an AWT BufferedImageOp under a name so it can run as an XpImageOp. execute casts both
 * images to BufferedImage and hands them to the op's filter. Subclasses that use the protected
 * constructor must call setBufferedImageOp before execute, or the filter call hits a null op.
 */
package com.ge.med.terra.jami.filter;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.RenderedImage;

public class XpBufferedImageOp implements XpImageOp {
  // member data
  private BufferedImageOp biOp = null;
  private String opName = null;

  public XpBufferedImageOp(String opName, BufferedImageOp biOp) {
    this(opName);
    this.biOp = biOp;
  }

  protected XpBufferedImageOp(String opName) {
    this.opName = opName;
  }

  public final String getImageOpName() {
    return this.opName;
  }

  protected final void setBufferedImageOp(BufferedImageOp biOp) {
    this.biOp = biOp;
  }

  /**
   * Both images must really be BufferedImages, or the casts throw ClassCastException.
   */
  public void execute(RenderedImage source, RenderedImage destination) {
    BufferedImage srcImage = (BufferedImage)source;
    BufferedImage dstImage = (BufferedImage)destination;

    // have the BufferedImageOp execute on this pixel data.
    this.biOp.filter(srcImage, dstImage);
  }
}
