/*
 * Checks that XpImageUtils.calcHistogram fills a JnHistogram from the pixel range of a 16-bit gray
 * image. It also checks that a second fill resets the counts and range left by the first.
 */
package com.ge.med.jnu.statistics;

import static org.junit.Assert.*;

import com.ge.med.terra.jami.XpImageUtils;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class JnHistogramTest {

  private static BufferedImage image(int... pixels) {
    // A 4 × 2 unsigned 16-bit image, filled row by row from the given values.
    BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_USHORT_GRAY);
    img.getRaster().setPixels(0, 0, 4, 2, pixels);
    return img;
  }

  @Test
  public void calcHistogramCountsPixelsPerBucket() {
    JnHistogram h = new JnHistogram(8);
    // Range 0..80 over 8 buckets gives width 10. The values 0,0,0 fall in bucket 0, 10 in bucket
    // 1, 20 in bucket 2 and 40,40 in bucket 4. 80 gives index 8, which goes into bucket 7.
    XpImageUtils.calcHistogram(image(0, 0, 10, 40, 0, 20, 40, 80), 1, h);

    // min 0, max 80, 8 buckets of 10; the maximum falls past the end and is clamped into the last bucket
    assertArrayEquals(new int[] { 3, 1, 1, 0, 2, 0, 0, 1 }, h.histogram);
    assertEquals(10, h.bucketSize, 0);
    assertEquals(0, h.startX, 0);
    assertEquals(80, h.endX, 0);
    assertEquals(0, h.maximumPt.x);
    // maximumPt holds the bucket index in x and its count in y.
    assertEquals(3, h.maximumPt.y);
  }

  @Test
  public void uniformImageFallsInFirstBucketAndRefillClearsCounts() {
    JnHistogram h = new JnHistogram(8);
    XpImageUtils.calcHistogram(image(0, 0, 10, 40, 0, 20, 40, 80), 1, h);
    // When min equals max (all 7), every pixel goes into bucket 0 and none of the earlier counts
    // survive.
    XpImageUtils.calcHistogram(image(7, 7, 7, 7, 7, 7, 7, 7), 1, h);

    assertArrayEquals(new int[] { 8, 0, 0, 0, 0, 0, 0, 0 }, h.histogram);
    assertEquals(7, h.startX, 0);
    assertEquals(7, h.endX, 0);
    assertEquals(8, h.maximumPt.y);
  }
}
