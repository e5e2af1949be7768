/*
 * On-port panel that drives the screen's cine capability. The play toggle sets the rate from the
 * slider and then starts or stops cine, moving the slider sets the rate, and "Cine" property
 * events from the capability set the toggle and slider back. setCapable must be given the screen
 * before the controls act; until then cine is null and they only update the label. listenTo
 * watches mouse moves and pops the panel up when the pointer enters its activation bounds over the
 * screen.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.terra.xpv.onport.XPopPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * On-port control of the cine of the screen: a button that starts and stops it and a slider of
 * its rate (frames per second). It shows when the mouse comes near it over the screen or when
 * cine starts, and fades away after.
 */
public class OnPortCineSlider extends XPopPanel implements ChangeListener, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private CineCapable cine = null;
	private Component screen = null;
	private JToggleButton play = new JToggleButton("Cine");
	/**
	 * Rates go from 1 to 30 fps and start at 10, so the slider never asks for a rate of zero.
	 */
	private JSlider slider = new JSlider(SwingConstants.HORIZONTAL, 1, 30, 10);
	private JLabel label = new JLabel("", SwingConstants.CENTER);
	private Rectangle activation = new Rectangle();

	public OnPortCineSlider() {
		super();
		setName("OnPortCineSlider");
		setLayout(new BorderLayout());
		slider.setOpaque(false);
		slider.setName("OnPortCineSlider.slider");
		play.setName("OnPortCineSlider.play");
		label.setForeground(Color.white);
		add(play, BorderLayout.WEST);
		add(label, BorderLayout.NORTH);
		add(slider, BorderLayout.CENTER);
		setPreferredSize(new Dimension(200, 50));
		setStayOnMouseEnter(true);
		slider.addChangeListener(this);
		play.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (cine != null) {
					// The rate is set before cine is switched on, so cine starts at the rate the
					// slider shows.
					cine.setCineRate(slider.getValue());
					cine.setCine(play.isSelected());
				}
			}
		});
		updateLabel();
	}

	public boolean isSupported(Capable capable) {
		return capable != null && capable.getCapable(CineCapable.class.getName()) != null;
	}

	public void setCapable(Capable cap) {
		// The listener comes off the old capability first, so a screen that is replaced no longer
		// updates this panel.
		if (cine != null)
			cine.removePropertyChangeListener(this);
		cine = isSupported(cap) ? (CineCapable) cap.getCapable(CineCapable.class.getName()) : null;
		if (cine != null)
			cine.addPropertyChangeListener(this);
	}

	/**
	 * The ports of the screen take its mouse events, so the moves over the screen are watched
	 * where they happen.
	 */
	public void listenTo(Component component) {
		super.listenTo(component);
		screen = component;
		// A listener on the default Toolkit sees mouse moves of every component in the
		// application; the checks below keep only the moves over the screen while this panel has a
		// parent.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				MouseEvent me = (MouseEvent) event;
				if (me.getID() != MouseEvent.MOUSE_MOVED || getParent() == null || !isShowingOver(me.getComponent()))
					return;
				// The pointer is converted into the parent's coordinates so that it can be tested
				// against the activation bounds.
				Point p = SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), getParent());
				if (getActivationBounds(activation).contains(p) && getLevel() == 0)
					fire();
			}
		}, AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	private boolean isShowingOver(Component c) {
		return screen != null && screen.isShowing() && c != null && SwingUtilities.isDescendingFrom(c, screen);
	}

	public void stateChanged(ChangeEvent e) {
		updateLabel();
		// The rate is set only when it differs, so the slider change that propertyChange makes
		// from the capability's own rate is not sent back to it.
		if (cine != null && cine.getCineRate() != slider.getValue())
			cine.setCineRate(slider.getValue());
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if ("Cine".equals(evt.getPropertyName()) && cine != null) {
			play.setSelected(cine.getCine());
			if (cine.getCine()) {
				// A rate of zero or less lies outside the slider's 1 to 30 range, so the slider
				// keeps its value then.
				if (cine.getCineRate() > 0)
					slider.setValue(cine.getCineRate());
				fire();
			}
		}
	}

	private void updateLabel() {
		label.setText(slider.getValue() + " fps");
	}
}
