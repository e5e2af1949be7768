/*
 * Blends two pixel arrays in 12-bit fixed point, giving the first source alpha's share and the
 * second the rest: at 0.5, reds of 200 and 100 make 150. Gray mode blends the low bytes into all
 * three channels, and every result pixel is opaque.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.XjFusionPixelCombiner;

public class SimpleAlphaCombiner implements XjFusionPixelCombiner {

	private static final int SHIFT = 12;
	private static final int SCALE = (1 << SHIFT);
	private double alpha = 0.5;
	private boolean color = false;
	private XpViewport iv = null;
	
	public SimpleAlphaCombiner(XpViewport iv) {
		this.iv=iv;
	}
	
	public void setColor(boolean flag) {
		color=flag;
	}

	public void setAlpha(double alpha) {
		this.alpha=alpha;
		// A new alpha shows only after the viewport is refreshed and repainted, which is forced
		// here.
		iv.refreshContents();
		iv.repaint();
	}

	public void blendRGB(int[][] sources, int w, int h, int[] result) {
		int s0=(int)(this.alpha*SCALE);
		int N=w*h;
		int s1=SCALE-s0;

		if (color) {
			for(int j=0; j<N; j++) {
				int r=sources[0][j];
				
				int blue0=(r&0xFF);
				int green0=(r&0xFF00)>>8;
				int red0=(r&0xFF0000)>>16;

				r=sources[1][j];
				
				int red=red0*s0+((r&0xFF0000)>>16)*s1>>SHIFT;
				int green=green0*s0+((r&0xFF00)>>8)*s1>>SHIFT;
				int blue=blue0*s0+(r&0xFF)*s1>>SHIFT;
				
				result[j]=(0xFF<<24)|(red<<16)|(green<<8)|blue;
			}
		} else {
			for(int j=0; j<N; j++) {
				int r=(sources[0][j]&0xFF)*s0+(sources[1][j]&0xFF)*s1>>SHIFT;
				result[j]=(0xFF<<24)|(r<<16)|(r<<8)|r;
			}
		}
	}
}
