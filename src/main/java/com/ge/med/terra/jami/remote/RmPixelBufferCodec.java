package com.ge.med.terra.jami.remote;

/**
 * Turns an RmPixelBuffer into bytes to send to a client and back.
 */
public interface RmPixelBufferCodec {

  /**
   * Writes the buffer's geometry and its pixBufferWidth*pixBufferHeight pixels (from
   * pixBufferOffset) at offset.
   *
   * @return the number of bytes written
   */
  public int encode(RmPixelBuffer pb, byte[] buffer, int offset);

  /**
   * Reads what encode wrote into pb; the pixels land in pb.pixBuffer from index 0.
   *
   * @return the number of bytes read
   */
  public int decode(byte[] buffer, int offset, RmPixelBuffer pb);
}
