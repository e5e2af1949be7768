package com.ge.med.cse.apps.cdviewer;

import com.ge.med.idc.Capable;
import com.ge.med.idc.OnPortCapable;
import com.ge.med.idc.OnPortControl;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.Component;
import java.awt.LayoutManager;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;

/**
 * Lays on-port controls (such as the cine slider) over the viewer's screen. The screen fills the
 * default layer; the controls lie in a transparent panel of the palette layer above it, placed by
 * the on-port layout manager. Other capabilities are the screen's.
 */
public class MVScreenLayeredImpl extends JLayeredPane implements OnPortCapable {

	private static final long serialVersionUID = 1L;

	private XPscreen screen;
	private JPanel onPortCtls = new JPanel(null) {
		private static final long serialVersionUID = 1L;

		// lets the mouse through where no control is
		public boolean contains(int x, int y) {
			for (int i = 0; i < getComponentCount(); i++) {
				Component c = getComponent(i);
				if (c.isVisible() && c.contains(x - c.getX(), y - c.getY()))
					return true;
			}
			return false;
		}
	};
	private Map<Class, Component> onPortMap = new HashMap<Class, Component>();

	public MVScreenLayeredImpl(XPscreen screen) {
		this.screen = screen;
		onPortCtls.setOpaque(false);
		add(screen, JLayeredPane.DEFAULT_LAYER);
		add(onPortCtls, JLayeredPane.PALETTE_LAYER);
	}

	public void doLayout() {
		screen.setBounds(0, 0, getWidth(), getHeight());
		onPortCtls.setBounds(0, 0, getWidth(), getHeight());
		onPortCtls.doLayout();
	}

	public java.awt.Dimension getPreferredSize() {
		return screen.getPreferredSize();
	}

	/**
	 * The control class needs a public no-argument constructor; a class that can't be made is
	 * ignored.
	 */
	public void addPortControl(Class controlClass, Object constraints) {
		try {
			Component comp = (Component) controlClass.getConstructor().newInstance();
			if (comp instanceof OnPortControl) {
				((OnPortControl) comp).listenTo(screen);
				((OnPortControl) comp).setCapable(screen);
			}
			onPortCtls.add(comp, constraints);
			onPortMap.put(controlClass, comp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removePortControl(Class controlClass) {
		Component comp = onPortMap.remove(controlClass);
		if (comp != null) {
			onPortCtls.remove(comp);
		}
	}

	public void setOnPortLayoutManager(Class layoutClass) {
		try {
			onPortCtls.setLayout((LayoutManager) layoutClass.getConstructor().newInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Capable getCapable(String className) {
		if (OnPortCapable.class.getName().equals(className))
			return this;
		return screen.getCapable(className);
	}

	public boolean isAutoRepaint() {
		return screen.isAutoRepaint();
	}

	public void setAutoRepaint(boolean autoRepaint) {
		screen.setAutoRepaint(autoRepaint);
	}
}
