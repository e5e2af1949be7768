/*
 * Shows a horizontal slider over an image port that sets the blend factor of an AlphaBlender and
 * redraws the enclosing 2D image view after each change. The slider ends are labelled CT and PET,
 * and image change callbacks record the slice size of the current image.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.idc.AlphaBlender;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImage2DVc;
import com.ge.med.terra.jami.XpImageListener;
import com.ge.med.terra.jami.XpOnPortLayoutManager;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Color;
import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** On-port slider that sets the alpha of the CT/PET blending */
public class OnportAlphaSliderVc extends XpVisualComponent implements XpImageListener, ChangeListener {

	protected JSlider slider;
	protected int width;
	protected int height;
	private AlphaBlender pixelcombiner;

	/** Creates instance of OnportAlphaSliderVc */
	public OnportAlphaSliderVc(AlphaBlender pc) {
		// A default JSlider runs from 0 to 100, the positions labelled in configureSliderModel.
		slider = new JSlider();
		
		pixelcombiner = pc;

		// set the layout manager on this GUI object
		setLayout(new XpOnPortLayoutManager());
		configureSliderModel();
		slider.addChangeListener(this);
		// Placement is a separate overridable step; the default puts the slider at the top of the
		// port.
		setSliderPosition();
	}

    /**
     * set the image
     * @param img XpImage
     */
	public final void setImage(XpImage img) {
		if (img != null) {
			// Stores the slice dimensions only; a null image leaves them unchanged.
			width = img.getSlice().width;
			height = img.getSlice().height;
            updateUI();
        }
    }

	public final void stateChanged(ChangeEvent e) {       

		int val = slider.getValue();
		// Alpha is the value as a fraction of the maximum, e.g. 30 of 100 gives 0.3; the CT end
		// gives 0 and the PET end 1.
		double dval = (double)val/slider.getMaximum();
		
		pixelcombiner.setAlpha(dval);
		
		// Without an enclosing 2D image view the blender is still updated but nothing is redrawn
		// here.
		Component c = findParentByClass(this, XpImage2DVc.class);
		if (c != null) {
			((XpImage2DVc)c).refreshImage();
			((XpImage2DVc)c).repaint();
		}
	}

    /**
     * image change
     * @param img XpImage
     */
	public final void imageChanged(Object src, XpImage img) {
	        setImage(img);
    }

		/**
     * Configure the slider's appearance and end labels.
     */
    protected void configureSliderModel() {
    	slider.setOpaque(false);
        
    	Hashtable labelTable = new Hashtable();
    	JLabel pet = new JLabel("CT");
        JLabel ct = new JLabel("PET");
        pet.setForeground(Color.CYAN);
        ct.setForeground(Color.CYAN);
        // Labels sit at both ends of the default range: CT at 0, PET at 100.
        labelTable.put( new Integer( 0 ), pet);
        labelTable.put( new Integer( 100 ), ct );
        slider.setLabelTable(labelTable);
        slider.setPaintLabels(true);
    	
    }

    /**
     * Over ride method for custom slider position
     */
    protected void setSliderPosition() {
    	slider.setOrientation(SwingConstants.HORIZONTAL);
    	add(slider, "North");
    }
}
