package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.commands.CommandControl;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * The frame of a viewer application: the control area and the screen of ports, built
 * from the application's properties (CvPropertiesManager) and joined together, and the
 * keyboard actions that the properties name.
 * <p>
 * Keyboard actions are given as "KeyBoardAction.count" = n and, for i from 0 to n-1,
 * "KeyBoardAction.i" = action class, "KeyBoardAction.i.key" = key stroke (as
 * KeyStroke.getKeyStroke reads it, e.g. "ctrl P") and optionally
 * "KeyBoardAction.i.param" = comma-separated parameters of a CommandControl.
 */
public class XPVApp {

	public static final String KEYBOARD_ACTION = "KeyBoardAction";

	private static final Logger logger_ = Logger.getLogger(XPVApp.class.getName());

	private XPcontrolArea control_ = null;
	private XPscreen screen_ = null;

	public void init() {
		Properties props = CvPropertiesManager.getProperties();
		screen_ = new BaseScreen();
		screen_.setProperties(props);
		control_ = new XPcontrolArea();
		control_.setProperties(props);
		control_.setScreen(screen_);
	}

	public XPcontrolArea getControlArea() {
		return control_;
	}

	public XPscreen getScreen() {
		return screen_;
	}

	public void configureKeyBoardAction() {
		Properties props = CvPropertiesManager.getProperties();
		int count = Integer.parseInt(props.getProperty(KEYBOARD_ACTION + ".count", "0").trim());
		for (int i = 0; i < count; i++) {
			String prefix = KEYBOARD_ACTION + "." + i;
			String className = props.getProperty(prefix);
			String key = props.getProperty(prefix + ".key");
			KeyStroke ks = (key == null ? null : KeyStroke.getKeyStroke(key.trim()));
			if (className == null || ks == null) {
				logger_.log(Level.WARNING, "incomplete keyboard action " + prefix);
				continue;
			}
			try {
				Action action = (Action) Class.forName(className.trim()).newInstance();
				String param = props.getProperty(prefix + ".param");
				if (action instanceof CommandControl && param != null)
					((CommandControl) action).setParams(param.split(","));
				if (action instanceof PlasmaControl)
					((PlasmaControl) action).setCapable(screen_);
				// on the screen, which the application's window holds (the control area may not be in it)
				screen_.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, prefix);
				screen_.getActionMap().put(prefix, action);
			} catch (Exception e) {
				logger_.log(Level.WARNING, "cannot create keyboard action " + className, e);
			}
		}
	}
}
