/*
 * Moves pixels between a renderer's full-size buffer and a packed buffer for one multipass step.
 * encodeMultipass copies a subgrid into pixBuffer, starting at pixBufferOffset, and records that
 * subgrid's width and height. The subgrid is every xstep-th pixel of every ystep-th row, starting
 * at (x0, y0). decodeMultipass scatters a packed block back to the same grid positions, so the
 * geometry fields must be in place before it runs. setPixelBuffer must pick the destination before
 * encode.
 */
package com.ge.med.terra.jami.remote;

import com.ge.med.idc.GridMultipassAlgorithm;
import com.ge.med.idc.IterativeRenderer;
import com.ge.med.idc.MultipassAlgorithm;
import com.ge.med.idc.RenderBufferOwner;

public class RmPixelBuffer {
  
  public static final int PIXEL_TYPE_LUMINANCE16 = 0;
  public static final int PIXEL_TYPE_RGB = 1;
  public static final int PIXEL_TYPE_LUMINANCE12 = 2;
  public static final int PIXEL_TYPE_LUMINANCE8 = 3;

  public Object pixBuffer = null; //can change for each output
  public int    pixBufferOffset = 0;
  public int    pixBufferWidth = 0;
  public int    pixBufferHeight = 0;
  public int    bpp = 0;
  public int    nchannels = 0;

  public                 int    x0 = 0;
  public                 int    y0 = 0;
  public                 int    xstep = 0;
  public                 int    ystep = 0;
  public                 int    remainingPasses = 0;
  /**
   * -1 until set; ServerPixelBuffers stores the algorithm's index in the engine's supported list
   * here.
   */
  public                 int    mpAlgorithmId = -1; //NOTE: required to use 
                                                    //      supported alg lookup

  public void setPixelBuffer(Object pixBuffer, int pixBufferOffset) {
    this.pixBuffer = pixBuffer;
    this.pixBufferOffset = pixBufferOffset;
  }

  /**
   * Returns the number of elements written. Example: a 4x4 image with x0 1, y0 0 and both steps 2
   * takes rows 0 and 2 and columns 1 and 3. That gives width 2, height 2 and a return of 4.
   */
  public int encodeMultipass(MultipassAlgorithm mpalg, int passid) {
    IterativeRenderer iren = mpalg.getT3DIRenderer();
    int imgWidth = iren.getBufferWidth();
    int imgHeight = iren.getBufferHeight();
    Object inbuff = iren.getPixelBuffer();
    //
    int r,c,rsi,rsic,rowStart;
    int i = 0;
    nchannels = iren.getNumChannels();
    bpp = nchannels*iren.getBPP();
    //
    if (mpalg instanceof GridMultipassAlgorithm) {
      GridMultipassAlgorithm gmpalg = (GridMultipassAlgorithm)mpalg;
      x0 = gmpalg.getXStart(passid);
      y0 = gmpalg.getYStart(passid);
      xstep = gmpalg.getXStep(passid);
      ystep = gmpalg.getYStep(passid);
      //
      if (inbuff instanceof short[]) {
        short[] outbuff = (short[])(short[])pixBuffer;
        short[] step1buffer = (short[])(short[])inbuff;
        for(r=0,rsi=y0;rsi<imgHeight;r++,rsi+=ystep) {
          rowStart = rsi*imgWidth;
          for(c=0,rsic=x0;rsic<imgWidth;c++,rsic+=xstep){
            outbuff[pixBufferOffset+i] = step1buffer[rowStart+rsic];
            i++;
          }
          // Every row has the same column count; if y0 is at or past the image height no row runs,
          // height becomes 0 and width keeps its previous value.
          pixBufferWidth = c;
        }
        pixBufferHeight = r;        
      }
      else if (inbuff instanceof int[]) {
        int[] outbuff = (int[])(int[])pixBuffer;
        int[] step1buffer = (int[])(int[])inbuff;
        for(r=0,rsi=y0;rsi<imgHeight;r++,rsi+=ystep) {
          rowStart = rsi*imgWidth;
          for(c=0,rsic=x0;rsic<imgWidth;c++,rsic+=xstep){
            outbuff[pixBufferOffset+i] = step1buffer[rowStart+rsic];
            i++;
          }
          pixBufferWidth = c;
        }
        pixBufferHeight = r;        
      }
    }
    else {
      //RenderEngine supports a Layer-Based Multipass. (x0,y0 no use for now)
      x0 = 0;
      y0 = 0;
      // Unit steps from the origin make decodeMultipass copy back one to one; nchannels is then
      // forced to 1 for short data and to 3 otherwise.
      xstep = 1;
      ystep = 1;
      pixBufferWidth = imgWidth;
      pixBufferHeight = imgHeight;
      if (inbuff instanceof short[]) {
        nchannels = 1;
        short[] outbuff = (short[])(short[])pixBuffer;
        short[] step1buffer = (short[])(short[])inbuff;
        System.arraycopy(step1buffer,0,outbuff,pixBufferOffset,step1buffer.length);
        i = step1buffer.length;
      }
      else {
        nchannels = 3;
        int[] outbuff = (int[])(int[])pixBuffer;
        int[] step1buffer = (int[])(int[])inbuff;
        System.arraycopy(step1buffer,0,outbuff,pixBufferOffset,step1buffer.length);
        i = step1buffer.length;
      }
    }
    return i;
  }
  
  /**
   * Ignores pixBufferOffset and reads pixBuffer from index 0. In the 4x4 example, packed element 3
   * (row 1, column 1) lands at row 0+1*2 = 2, column 1+1*2 = 3, index 11. Returns remainingPasses
   * to the caller.
   */
  public int decodeMultipass(RenderBufferOwner mpalg) {
    int imgWidth = mpalg.getBufferWidth();
    Object outbuff = mpalg.getPixelBuffer();
    //
    int r,c,rsi,rsic,ii;
    rsi = y0;
    if (pixBuffer instanceof short[]) {
      short[] step1buffer = (short[])(short[])pixBuffer;
      short[] inbuff = (short[])(short[])outbuff;
      for (r=0,ii=0;r<pixBufferHeight;ii+=pixBufferWidth,rsi+=ystep,r++) {
        for (c=0,rsic=rsi*imgWidth+x0;c<pixBufferWidth;c++,rsic+=xstep) {
          inbuff[rsic] = step1buffer[ii+c];
        }
      }
    }
    else {
      int[] step1buffer = (int[])(int[])pixBuffer;
      int[] inbuff = (int[])(int[])outbuff;
      for (r=0,ii=0;r<pixBufferHeight;ii+=pixBufferWidth,rsi+=ystep,r++) {
        for (c=0,rsic=rsi*imgWidth+x0;c<pixBufferWidth;c++,rsic+=xstep) {
          inbuff[rsic] = step1buffer[ii+c];
        }
      }
    }
    //
    return remainingPasses;
  }
}
