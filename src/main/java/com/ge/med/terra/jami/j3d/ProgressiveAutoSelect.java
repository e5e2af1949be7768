package com.ge.med.terra.jami.j3d;

import com.ge.med.jnu.JnVector3i;

import java.util.Arrays;
import java.util.LinkedList;

public class ProgressiveAutoSelect
{
  protected LinkedList candidatePoints =
          new LinkedList();
  protected int xMin, xMax;
  protected int yMin, yMax;
  protected int zMin, zMax;

  short minValue;
  short maxValue;


  byte[] visitedMask_;
  byte[] growMask_;
  byte[] growMaskBuf_;
  // Volume data info:
  short[] pixels;
  int[] dims;
  private int padding;

  static final byte[] MASK = {1, 2, 4, 8, 16, 32, 64, (byte) 128};

  int loop = 0;
  private boolean newSegment;

  static final int COPY_COUNT = 32;
  volatile boolean stopRequested;


  /** Initialize ranges    */
  public void setRange(short max, short min)
  {
    minValue = min;
    maxValue = max;
    this.initialize();
  }


  /** Initialize mask buffers. Can be called before any data are set, */
  private void initialize()
  {
    // Calling setRange before setData leaves the masks unallocated.
    if (pixels == null)
    {
      return;
    }

    // one bit per voxel, rounded up to whole bytes
    int size = (dims[0] * dims[1] * dims[2] + 7) >> 3;
    // Buffers are reallocated only when the voxel count changes; otherwise earlier bits remain
    // until reset(). Example: 3x3x3 = 27 voxels needs (27+7)>>3 = 4 bytes.
    if ((visitedMask_ == null) || (visitedMask_.length != size))
    {
      visitedMask_ = new byte[size];
      growMask_ = new byte[size];
      growMaskBuf_ = new byte[size];
      Arrays.fill( visitedMask_, 0, visitedMask_.length, (byte) 0 );
      Arrays.fill( growMask_, 0, visitedMask_.length, (byte) 0 );
      Arrays.fill( growMaskBuf_, 0, visitedMask_.length, (byte) 0 );
    }
  }


  /** Reset all to initial state    */
  public synchronized void reset()
  {
    if (visitedMask_ != null)
    {
      Arrays.fill( visitedMask_, 0, visitedMask_.length, (byte) 0 );
    }
    if (growMask_ != null)
    {
      Arrays.fill( growMask_, 0, growMask_.length, (byte) 0 );
    }
    if (growMaskBuf_ != null)
    {
      Arrays.fill( growMaskBuf_, 0, growMaskBuf_.length, (byte) 0 );
    }
  }


  /** Utility method to assign partial bit mask */
  private void setMask(int x, int y, int z, byte[] mask)
  {
    int pos = x + y * dims[0] + z * dims[0] * dims[1];
    this.setMask( pos, mask );
  }


  /** Utility method to assign partial bit mask */
  private void setMask(int pos, byte[] mask)
  {
    // Voxel pos is bit pos&7 of byte pos>>3; for example, voxel 13 is byte 1, mask 32.
    mask[pos >> 3] |= MASK[pos & 7];
  }


  /** Utility method to get partial bit mask */
  private int getMask(int x, int y, int z, byte[] mask)
  {
    int pos = x + y * dims[0] + z * dims[0] * dims[1];
    return this.getMask( pos, mask );
  }


  /** Utility method to get partial bit mask */
  private int getMask(int pos, byte[] mask)
  {
    return (mask[pos >> 3] & MASK[pos & 7]);
  }


  /** Initialize volumetric raw data which will be used as data source */
  public void setData(short[] pixels, int padding, int[] dims)
  {
    this.pixels = pixels;
    this.padding = padding;
    this.dims = dims;

    // bounds cover the whole volume
    xMin = 0;
    xMax = dims[0];
    yMin = 0;
    yMax = dims[1];
    zMin = 0;
    zMax = dims[2];
  }


  /** Get maximum value currently being used for segmentation    */
  public int getMaxValue()
  {
    return maxValue;
  }


  /** Get minimum value currently being used for segmentation    */
  public int getMinValue()
  {
    return minValue;
  }


  /**    * Grow volume from given seed    * @param seed start position    */
  public final void execute(JnVector3i seed)
  {
    int pos = seed.x + dims[0] * seed.y + dims[0] * dims[1] * seed.z;
    int seedValue = pixels[pos + padding];
    // The window is the seed value plus or minus 100, clamped to the short range.
    this.setRange( (short) Math.min( seedValue + 100, Short.MAX_VALUE ),
                   (short) Math.max( seedValue - 100, Short.MIN_VALUE ) );

    // Masks are not cleared here, so voxels visited by an earlier run are skipped until reset().
    candidatePoints.clear();
    stopRequested = false;
    this.checkForGrow( seed.x, seed.y, seed.z );

    while (!candidatePoints.isEmpty() && !stopRequested)
    {
      JnVector3i vec = (JnVector3i) candidatePoints.removeFirst();
      this.checkForGrow( vec.x - 1, vec.y, vec.z );
      this.checkForGrow( vec.x + 1, vec.y, vec.z );
      this.checkForGrow( vec.x, vec.y - 1, vec.z );
      this.checkForGrow( vec.x, vec.y + 1, vec.z );
      this.checkForGrow( vec.x, vec.y, vec.z - 1 );
      this.checkForGrow( vec.x, vec.y, vec.z + 1 );

      loop++;

      // Every 32 expanded voxels the grow mask is copied under the lock, so a reader sees a whole
      // snapshot. loop is never reset, so the count carries over between runs.
      if (loop % COPY_COUNT == 0)
      {
        synchronized(this)
        {
          newSegment = true;
          System.arraycopy( growMask_, 0, growMaskBuf_, 0, growMask_.length );
        }
      }
    }//end while.

    // After a stop the buffer keeps the last periodic snapshot, not the partial final mask.
    if (!stopRequested)
    {
      synchronized(this)
      {
        newSegment = true;
        System.arraycopy( growMask_, 0, growMaskBuf_, 0, growMask_.length );
      }
    }

    System.out.println( "ProgressiveAutoSelect.execute() ends" );
  }


  public void requestStop()
  {
    stopRequested = true;
  }


  public synchronized byte[] retrieveSegmentation()
  {
    newSegment = false;
    // The buffer itself is returned, so its contents change at the next copy.
    return growMaskBuf_;
  }


  public synchronized boolean hasNewSegmentation()
  {
    return newSegment;
  }


  protected void checkForGrow(int x, int y, int z)
  {
    // return immediately if any bounds flag is violated
    if (x < xMin || x >= xMax ||
            y < yMin || y >= yMax ||
            z < zMin || z >= zMax)
    {
      return;
    }

    int pos = z * dims[0] * dims[1] + y * dims[0] + x;
    // if the mask has been set before then it has been judged previously
    if (this.getMask( pos, visitedMask_ ) != 0)
    {
      return;
    }

    // Marking before the range test means rejected voxels are also judged only once.
    this.setMask( pos, visitedMask_ );

    if (pixels[pos + padding] >= minValue && pixels[pos + padding] <= maxValue)
    {
      this.setMask( pos, growMask_ );
      candidatePoints.addLast( new JnVector3i( x, y, z ) );
    }
  }


}//endclass.
