package com.ge.med.jnu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JnUtilsTest {

  @Test
  public void fastInvSqrtIsCloseToTheExactValue() {
    for (float x : new float[] { 0.01f, 0.5f, 1f, 2f, 3f, 100f, 12345.678f }) {
      double exact = 1 / Math.sqrt(x);
      // one Newton step after the bit trick keeps the error under 0.2 %
      assertEquals(exact, JnUtils.fastInvSqrt(x), exact * 0.002);
    }
  }
}
