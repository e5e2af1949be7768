package com.ge.med.cse.cvf.util;

import com.ge.med.cse.cvf.idc.AlphaBlender;
import com.ge.med.idc.XjFusionPixelCombiner;

/**
 * Blends the first two image layers of a fusion port, each colour channel weighted by
 * alpha for the first layer and 1 - alpha for the second.
 */
public class CvFusionPixelCombiner implements XjFusionPixelCombiner, AlphaBlender
{
    private static final int SHIFT = 12;
    private static final int SCALE = (1 << SHIFT);

    private double alpha = 0.5;

    public void setAlpha(double alpha)
    {
        this.alpha = Math.max(0, Math.min(1, alpha));
    }

    public void blendRGB(int[][] in, int w, int h, int[] out)
    {
        int total = w * h;
        if (in.length < 2 || in[1] == null)
        {
            System.arraycopy(in[0], 0, out, 0, total);
            return;
        }
        int a = (int) (alpha * SCALE);
        int b = SCALE - a;
        for (int i = 0; i < total; i++)
        {
            int p = in[0][i];
            int q = in[1][i];
            int r = ((p >> 16 & 0xff) * a + (q >> 16 & 0xff) * b) >> SHIFT;
            int g = ((p >> 8 & 0xff) * a + (q >> 8 & 0xff) * b) >> SHIFT;
            int bl = ((p & 0xff) * a + (q & 0xff) * b) >> SHIFT;
            out[i] = 0xff000000 | (r << 16) | (g << 8) | bl;
        }
    }
}
