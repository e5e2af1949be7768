package com.ge.med.cse.apps.cdviewer;

import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPcaPanel;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.base.XpSelector;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * The selector of the media viewer's control area (property "ctl.selector"): it shows the
 * controls of every control area in one row above the screen, hands them the screen, and
 * "selects" a control by its class name by pressing it.
 */
public class MVControlSelector extends XpSelector {

	private static final long serialVersionUID = 1L;

	private List<XPcaPanel> panels = new ArrayList<XPcaPanel>();
	private List<ActionListener> listeners = new ArrayList<ActionListener>();
	private String selectedItem = null;

	public MVControlSelector(XPcaPanel[] panels) {
		setLayout(new FlowLayout(FlowLayout.LEFT, 4, 2));
		for (int i = 0; i < panels.length; i++) {
			if (panels[i] != null) {
				addPanel(panels[i]);
			}
		}
	}

	/**
	 * The controls of the panel move into this row, since the panel itself goes to the control
	 * area's cards.
	 */
	private void addPanel(XPcaPanel panel) {
		if (!panels.contains(panel)) {
			panels.add(panel);
			for (Component control : panel.getComponents()) {
				add(control);
			}
		}
	}

	public void setProperties(Properties properties) {
	}

	public void addActionListener(ActionListener aListener) {
		listeners.add(aListener);
	}

	/**
	 * Presses the control of that class, unless it is a toggle that is already selected.
	 */
	public void setSelectedItem(String selectedItem) {
		this.selectedItem = selectedItem;
		AbstractButton control = findControl(this, selectedItem);
		if (control != null && !control.isSelected()) {
			control.doClick();
		}
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, selectedItem);
		for (ActionListener l : listeners) {
			l.actionPerformed(e);
		}
	}

	public String getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedApplication(String selectedApplication) {
	}

	public void addElement(XPcaPanel xpcaPanel, String title, Icon icon, String hostName) {
		addPanel(xpcaPanel);
	}

	/**
	 * The controls act on the screen.
	 */
	public void setScreen(XPscreen screen) {
		for (XPcaPanel panel : panels) {
			panel.setScreen(screen);
		}
		setCapable(this, screen);
	}

	private static void setCapable(Container c, XPscreen screen) {
		for (Component child : c.getComponents()) {
			if (child instanceof PlasmaControl) {
				((PlasmaControl) child).setCapable(screen);
			}
			if (child instanceof Container) {
				setCapable((Container) child, screen);
			}
		}
	}

	private static AbstractButton findControl(Container c, String className) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && child.getClass().getName().equals(className)) {
				return (AbstractButton) child;
			}
			if (child instanceof Container) {
				AbstractButton b = findControl((Container) child, className);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
