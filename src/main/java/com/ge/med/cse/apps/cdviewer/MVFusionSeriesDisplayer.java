/*
 * Series displayer for fused images. The constructor creates a pixel combiner from a class name in
 * properties and puts an alpha slider onto port 0's image. Each added image layer gets the "hot"
 * color table with video inversion turned off. The index returned for the added layer is kept so
 * that dispose can remove that layer.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.base.CvImageLoader;
import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.cse.cvf.base.OnportAlphaSliderVc;
import com.ge.med.cse.cvf.idc.AlphaBlender;
import com.ge.med.cse.cvf.util.CvFusionPixelCombiner;
import com.ge.med.cse.cvf.util.CvImageFusionUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.idc.XjImage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Series Displayer for PET/CT support
 */
public class MVFusionSeriesDisplayer extends CvSeriesDisplayer {

   	/**
   	 * Index of the most recently added layer, which is 0 until addImageLayer runs.
   	 */
   	int fusionlayer = 0;

	public MVFusionSeriesDisplayer() {
		setSharedRenderAttributes(true);

		// The configured class needs a no-argument constructor and must implement both
		// XjFusionPixelCombiner and AlphaBlender, since the instance is cast to each. If loading
		// fails, the error is printed and null is passed on.
		String pixelCombinerstr = CvPropertiesManager.getProperty("PixelCombiner", CvFusionPixelCombiner.class.getName());
		XjFusionPixelCombiner pixelCombiner =null;
		try {
			pixelCombiner = (XjFusionPixelCombiner) Thread.currentThread().getContextClassLoader().loadClass(pixelCombinerstr).newInstance();			
		} catch (Exception e) {			
			e.printStackTrace();
		} 

		setPixelCombiner(pixelCombiner);
		
		OnportAlphaSliderVc vc = new OnportAlphaSliderVc((AlphaBlender) pixelCombiner) {
			protected void setSliderPosition()
			{
				slider.setName("MVAlphaSlider");
				slider.setOrientation(JSlider.HORIZONTAL);
				
				final JLabel sliderPosIndicator = new JLabel();
				
				sliderPosIndicator.setName("MVAlphaLabel");
				sliderPosIndicator.setForeground(Color.CYAN);

				JPanel tempPanel = new JPanel(new BorderLayout());
				tempPanel.setOpaque(false);
				tempPanel.add(sliderPosIndicator,BorderLayout.SOUTH);
				
				JPanel indicatorPanel = new JPanel(new BorderLayout());
				indicatorPanel.add(tempPanel,BorderLayout.EAST);
				indicatorPanel.add(slider);
				indicatorPanel.setOpaque(false);
				
				JPanel pan=new JPanel();
				pan.setOpaque(false);
				// An empty label fills the top row of the two-row grid, so the slider and its
				// readout sit in the lower half of the north area.
				pan.setLayout(new GridLayout(2,1));
				pan.add(new JLabel(""));
				pan.add(indicatorPanel);
				
				add(pan, BorderLayout.NORTH);
				pan.repaint();
				
				// The readout shows the slider value followed by a percent sign, so a value of 40
				// reads "  40 %". The change listener below keeps it current.
				sliderPosIndicator.setText("  " + slider.getValue() + " %");
				
				slider.addChangeListener(new ChangeListener() {
					
					public void stateChanged(ChangeEvent e) {
						sliderPosIndicator.setText("  " + slider.getValue() + " %");
					}
					
				});
				
			}

			
		};

		
		getPort(0).getMedicalImageVc().getImageVc().add(vc);

	}

	public int addImageLayer(XjImage[] imgs) {
		fusionlayer = super.addImageLayer(imgs);	
		applyHotCmap();	
		return fusionlayer;
	}

	public void resetWindowing() {
		// The hot table is applied again after the base reset, and only then does the selected
		// port reset its own windowing.
		super.resetWindowing();
		applyHotCmap();
		getSelectedPort().resetWindowing();		
	}	
		
	private void applyHotCmap() {	    
		int[] cMap=null;
		try {
			// The table is reread from the class path on every call. Parse and read failures are
			// printed and leave the current map unchanged.
			cMap = CvImageFusionUtils.loadRGBColorTable(CvImageLoader.class.getResourceAsStream("/com/ge/med/cse/cvf/util/hot.cm"));
			setColorMap(cMap);				
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setVideoInverted(false);
	}
	
	public int getFusionlayer()
	{
		return fusionlayer;
	}	
	
	
    public void dispose() {
    	super.dispose();
    	// Removes the layer index recorded by the last addImageLayer call.
    	removeImageLayer(getFusionlayer());
   	}
	
	
	
	
}
