/*
 * Static helpers that turn AWT images into BufferedImages and reach their pixel buffers.
 * createBufferedImage grabs an image's pixels with PixelGrabber and wraps them in a raster built
 * from the grabber's color model. createCompatibleBufferedImage makes an empty image with another
 * image's layout. getDataBuffer returns a BufferedImage's own raster buffer directly and otherwise
 * the buffer of the Raster from getData.
 */
package com.ge.med.terra.jami.image;

import com.ge.med.terra.jami.XpLog;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class XpImageData {
  
  public static BufferedImage createCompatibleBufferedImage(final RenderedImage ri) {
    int width=ri.getWidth();
    int height=ri.getHeight();
    // The new raster has the source's layout and size but no copied pixels; the image is not
    // alpha-premultiplied and has no properties.
    WritableRaster raster=ri.getData().createCompatibleWritableRaster(width,height);
    ColorModel cm=ri.getColorModel();
    return new BufferedImage(cm,raster,false,null);
  }
  
  public static DataBuffer getDataBuffer(RenderedImage ri) {
    if (ri instanceof BufferedImage) {
      // This buffer is the image's live storage, so writes change the image; for other images
      // getData returns a Raster that the RenderedImage contract defines as a copy.
      return ((BufferedImage)ri).getRaster().getDataBuffer();
    } else {
      Raster buf=ri.getData();
      return buf.getDataBuffer();
    }
  }

  /** A routine to wrap a non-rendered image into a buffered image. */
  
  public static BufferedImage createBufferedImage(Image img) {
    // Images that are already RenderedImage are cast and returned without copying.
    if (img instanceof RenderedImage) return (BufferedImage)img; 
    int w=img.getWidth(null);
    int h=img.getHeight(null);
    // Unknown size: let the grabber take the whole image
    if (w<=0 || h<=0) { w=-1;h=-1; }
    // Passing false for forceRGB keeps the image's own color model and pixel type where the
    // grabber can.
    PixelGrabber pg=new PixelGrabber(img,0,0,w,h,false); 
    try { 
      // Blocks until the pixels arrive; an interrupt makes the method return null.
      pg.grabPixels();
    } catch (InterruptedException e) {
      XpLog.logger().severe("Interrupted waiting for pixels: " + e.getLocalizedMessage());
      return null;
    }
    if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
      XpLog.logger().severe("Image fetch aborted or errored");
      return null;
    }
    
    DataBuffer db=null;
    Object pixels=pg.getPixels();
    int width=pg.getWidth(); int height=pg.getHeight();
    if (pixels instanceof int[]) {
      int[] a=(int[])pixels;
      // The buffer covers width times height elements, one per pixel.
      db=new DataBufferInt(a,width*height);
    } else if (pixels instanceof byte[]) {
      byte[] a=(byte[])pixels;
      db=new DataBufferByte(a,width*height);
    } else if (pixels instanceof short[]) { 
      short[] a=(short[])pixels;
      db=new DataBufferShort(a,width*height);
    } else {
      XpLog.logger().severe("Not usable pixels: " + pixels);
      return null;
    }
    // The sample model comes from the grabber's color model, so the raster reads the array the way
    // the grabber filled it.
    SampleModel sm=pg.getColorModel().createCompatibleSampleModel(width,height);
    WritableRaster raster=Raster.createWritableRaster(sm,db,new Point(0,0));
    return new BufferedImage(pg.getColorModel(),raster,false,null);
  }
}
