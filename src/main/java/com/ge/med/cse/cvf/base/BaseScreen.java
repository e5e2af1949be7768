/*
 * Lays out image viewports (ports) in a screen and acts on whichever port is selected, or on every
 * port where a setting must stay in step. addPort writes components straight into the superclass
 * port array, read through reflection. It can wrap each component with on-port controls taken from
 * the PortControls property. It also hooks the component's selection events to
 * changeSelectionOnChild, which keeps the selected port number and the borders in step. Most
 * interface methods pass the call to getSelectedPort(), which may hand back a reference port's
 * component, and return a fixed default when the port lacks the interface. Cine playback and the
 * LinkPortDirectors share the linked_ flag and one cine motor, so setProperties must run before
 * ports are added or linked for the controls and directors to take effect.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.cse.cvf.idc.XpCPICapable;
import com.ge.med.cse.cvf.idc.XpCineCapable;
import com.ge.med.cse.cvf.idc.XpLinkPortCapable;
import com.ge.med.cse.cvf.idc.XpPropagationCapable;
import com.ge.med.cse.cvf.idc.XpReportCursorCapable;
import com.ge.med.cse.cvf.idc.XpRowColCapable;
import com.ge.med.cse.cvf.idc.XpTickMarkCapable;
import com.ge.med.cse.cvf.util.CvSingleCineMotor;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.ClipCapable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.FusionCapable;
import com.ge.med.idc.GSPSCapable;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.PropagationCapable;
import com.ge.med.idc.RowColCapable;
import com.ge.med.idc.Selectable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.idc.WfPresetCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.idc.XjImage;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpCPI;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpViewportDirector;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.capable.CPICapable;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.capable.ImageOpCapable;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.jami.filter.XpImageOp;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.base.XPscreenLayout;
import com.ge.med.terra.xpv.onport.XPopPanel;
import com.ge.med.terra.xpv.ui.FadeAwayOverLay;
import com.ge.med.terra.xpv.util.XPutil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class BaseScreen extends XPscreen implements XpTickMarkCapable,
		XpCPICapable, SelectionCapable, FrameCapable, UserAnnoCapable,
		FusionCapable, XpImageRenderAttributesOwner, CPICapable, GSPSCapable,
		XpReportCursorCapable, XpPropagationCapable, XpLinkPortCapable, XpCineCapable, XpRowColCapable{
	
	/**
	 * Property name fired by addPort, reset, clearScreen and switchPort with old value false and
	 * new value true; because the two values differ, listeners get an event on every call.
	 */
	public static final String PORT_CHANGE = "port_change_property";

	/**
	 * Last non-null Properties given to setProperties; addPort reads PortControls from it, and
	 * while it is null ports are added bare, without an overlay.
	 */
	private Properties prop = null;
	/**
	 * Parallel to location: setProperties fills slot i of both arrays from the i-th PortControls
	 * entry; a slot whose class failed to load stays null and addPort skips it, while its location
	 * string is still stored so the indices stay aligned.
	 */
	Class[] onPort = null;
	String[] location = null;

	/**
	 * One cine motor for the whole screen; setCine creates it when cine starts and sets it back to
	 * null when cine stops, and getCine, setCineRate, pauseCine and resumeCine use it only while
	 * it is non-null.
	 */
	private CvSingleCineMotor _motor = null;
	
	/**
	 * Filled by setProperties from LinkPortDirectors; setPortsLinked connects or disconnects
	 * viewports through each director, and addPort connects a newly added viewport while linking
	 * is on.
	 */
	private List<XpViewportDirector> linkDirectors = new ArrayList<XpViewportDirector>();

	/* non-Swing components are wrapped in a panel before being added */
	public void addPort(Component comp, int num) {
		if (comp instanceof JComponent) {
			// The cast makes the call bind to the JComponent overload at compile time instead of
			// recursing into this method.
			addPort((JComponent) comp, num);
		} else {
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(comp, BorderLayout.CENTER);
			addPort(panel, num);
		}
	}

	/**
	 * Puts comp into slot index of the port array and then wires its overlay, link directors and
	 * selection listeners; any exception is printed and the method returns early, possibly after
	 * the array or children were already changed.
	 */
	public void addPort(JComponent comp, int index) {
		try {
			// The superclass keeps its ports in a field named pport, so the array is read through
			// reflection and, when grown, written back through the same field.
			Field fd = BaseScreen.class.getSuperclass().getDeclaredField("pport");
			fd.setAccessible(true);
			JComponent[] pport = (JComponent[]) (JComponent[]) fd.get(this);
			// Growing example: with 2 slots and index 4, a 5-slot array is built, the 2 old
			// entries are copied, slots 2, 3 and 4 get new EmptyPort children, and the new array
			// replaces the field value.
			if (pport.length <= index) {
				JComponent port[] = new JComponent[index + 1];
				System.arraycopy(pport, 0, port, 0, pport.length);
				for (int i = pport.length; i <= index; i++) {
					port[i] = new EmptyPort();
					add(port[i]);
				}
				pport = port;
				fd.set(this, pport);
			}

			// The old occupant is hidden and the child at container position index is removed
			// before the new component is inserted there, which relies on the child order matching
			// the port array order.
			pport[index].setVisible(false);
			remove(index);
			pport[index] = comp;

			// With PortControls configured, comp is wrapped in a FadeAwayOverLay, which is also
			// kept as comp's client property "FadeAwayOverLay"; the overlay, not comp, becomes the
			// child at index, while pport[index] still holds comp.
			if (prop != null && prop.getProperty("PortControls") != null) {
				String port_controls = prop.getProperty("PortControls");
				FadeAwayOverLay f = new FadeAwayOverLay();
				f.addBase(comp);
				comp.putClientProperty("FadeAwayOverLay", f);
				XPopPanel op = null;
				try {
					if (onPort != null) {
						for (int cIndex = 0; cIndex < onPort.length; cIndex++) {
							if (onPort[cIndex] == null)
								continue;
							// A new control object is made for each configured class on every
							// addPort call; it is placed only if isSupported accepts comp, at the
							// side named by location (west, east, north or south, in any case).
							// Any other word places nothing, though setPort is still called.
							op = (XPopPanel) onPort[cIndex].newInstance();
							if (op.isSupported((Capable) comp)) {
								if (location[cIndex]
										.compareToIgnoreCase("west") == 0) {
									f.addOnPortCtl(op, "West");
								} else if (location[cIndex]
										.compareToIgnoreCase("east") == 0) {
									f.addOnPortCtl(op, "East");
								} else if (location[cIndex]
										.compareToIgnoreCase("north") == 0) {
									f.addOnPortCtl(op, "North");
								} else if (location[cIndex]
										.compareToIgnoreCase("south") == 0) {
									f.addOnPortCtl(op, "South");
								}
								op.setPort(comp);
							}
						}
					}
				} catch (Exception ex) {
					// A failure while creating or placing one control ends the loop, so later
					// controls are not added, but the overlay is still inserted below.
					ex.printStackTrace();
					XPutil.getLogger().log(Level.INFO,
							"XPscreen.addPort()", ex);
				}
				super.add(f, index);
			} else
				super.add(comp, index);

			
			// if the viewport port is added when the ports need to be linked
			// then attach the viewport to the current linked group
			if (comp instanceof XpViewport && getPortsLinked()){
				// Each director connects the new viewport so it joins the linked group at once;
				// ports added while unlinked are connected later by setPortsLinked(true).
				for(int i=0; i < linkDirectors.size(); i++){
					XpViewportDirector vpdir = linkDirectors.get(i);
					vpdir.connectViewport((XpViewport) comp);
				}
			}
			
			/*
			 * add property change listener for selection change on the viewport
			 * when the viewport gets selected borders for all other viewports
			 * should be removed.
			 */

			if (comp instanceof Capable) {
				// Selection wiring prefers the SelectionCapable the component returns, then its
				// Selectable, and falls back to mouse clicks; only one of the three is attached.
				SelectionCapable sc = (SelectionCapable) ((Capable) comp)
						.getCapable(SelectionCapable.class.getName());
				Selectable selectable = (Selectable) ((Capable) comp)
						.getCapable(Selectable.class.getName());
				if (sc != null) {
					sc.addPropertyChangeListener("ComponentSelection",
							new PropertyChangeListener() {
								public void propertyChange(
										PropertyChangeEvent e) {

									// Selection events whose new value is -1 are ignored.
									// All other events make the source the selected port.
									if (e.getPropertyName().equals("ComponentSelection")) {
										// Deselection sets -1 on the other ports (see
										// changeSelectionOnChild and setComponentSelection); if
										// that change comes back as an event here it is dropped,
										// so a port being cleared does not select itself again.
										if((Integer)e.getNewValue() == -1)
										    return;
									}

									// Any other ComponentSelection value makes the event source
									// the selected port; forceSelection is false, so the selected
									// port number is only set when it actually changes.
									changeSelectionOnChild(e.getSource(), false);
								}

							});
				} else if (selectable != null) {
					selectable.addPropertyChangeListener(
							"COMPONENT_SELECTED",
							new PropertyChangeListener() {
								public void propertyChange(
										PropertyChangeEvent e) {

									changeSelectionOnChild(e.getSource(), false);
								}
							});
				} else {
					// A Capable component that offers neither selection interface is selected by a
					// click on the component itself.
					comp.addMouseListener(new MouseAdapter() {
						public void mouseClicked(MouseEvent e) {
							changeSelectionOnChild(e.getSource(), false);
						}
					});
				}

				((Capable) comp).setAutoRepaint(true);

			} else {
				// Components that are not Capable get only this click listener, and later get no
				// border changes from changeSelectionOnChild unless they implement a selection
				// interface.
				comp.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						changeSelectionOnChild(e.getSource(), false);
					}
				});
			}

			// Clears the other ports' selection and fixes borders after the insert; forceSelection
			// is true only when the new component sits at the index that is already selected, so
			// that index is set again for the new occupant.
			changeSelectionOnChild(comp, getSelectedPortNumber() == index);

			this.revalidate();

			// Tells listeners that the set of ports changed, after the layout is revalidated.
			firePropertyChange(PORT_CHANGE, false, true);

		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}

	/**
	 * This override and those of clearScreen and switchPort add only the PORT_CHANGE event after
	 * the superclass work, so listeners see the new port state.
	 */
	public void reset() {
		super.reset();
		firePropertyChange(PORT_CHANGE, false, true);
	}

	public void clearScreen() {
		super.clearScreen();
		firePropertyChange(PORT_CHANGE, false, true);
	}

	public void switchPort(int n1, int n2) {
		super.switchPort(n1, n2);
		firePropertyChange(PORT_CHANGE, false, true);
	}

    public void setLayout(XPscreenLayout layout) {
    	// The old layout is read before super.setLayout replaces it, so the layout_changed event
    	// can carry both the old and the new layout.
    	XPscreenLayout oldLayout = getScreenLayout();
    	// After the switch, a layout with exactly one port turns linking off, which also
    	// disconnects all viewports from the link directors before the event fires.
    	super.setLayout(layout);
    	// if there is only one viewport the viewports should not be linked 
    	if(getScreenLayout().getNoOfPorts() ==1 && getPortsLinked())
    		setPortsLinked(false);
    	firePropertyChange("layout_changed", oldLayout, layout);
    }
	
	public void setProperties(Properties properties) {
		// A null argument changes nothing: the earlier properties, parsed controls and directors
		// all stay as they were.
		if (properties == null) {
			return;
		}
		super.setProperties(properties);
		prop = properties;
		
		if (prop != null && prop.getProperty("PortControls") != null) {
			// PortControls is a comma-separated list of class@location entries; for example
			// "p.A@west,p.B@North" gives onPort {A, B} and location {"west", "North"}.
			String portControl = prop.getProperty("PortControls");
			StringTokenizer st = new StringTokenizer(portControl, ",");
			// Both arrays are sized from countTokens before any token is consumed, so they always
			// hold one slot per entry.
			onPort = new Class[st.countTokens()];
			location = new String[st.countTokens()];
			int count = 0;
			String className = null;
			while (st.hasMoreTokens()) {
				String thisport = st.nextToken();
				// Each entry is split at its last '@': the text before it is the class name and
				// the text after it is the side word.
				int index1 = thisport.lastIndexOf('@');
				className = thisport.substring(0, index1);
				String gloc = thisport.substring(index1 + 1, thisport.length());
				try {
					Class c = Class.forName(className);
					onPort[count] = c;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				location[count] = gloc;
				count++;
			}
		}
		
		// setup viewport directors for linkPorts if defined
		String val = properties.getProperty("LinkPortDirectors");
		if (val != null) {
			String[] lpdirs = val.split(",");
			for (int i = 0; i < lpdirs.length; i++) {
				try {
					Class c = Class.forName(lpdirs[i]);
					Object o= c.newInstance();
					if(o instanceof XpViewportDirector){
						// Directors are appended, so calling setProperties again adds more
						// directors instead of replacing the list; ports that are already linked
						// are not connected to the new ones here.
						linkDirectors.add((XpViewportDirector)o);
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			
		}
		
		
	}

	/**
	 * The SelectionCapable count and index map straight onto the superclass port count and
	 * selected port number.
	 */
	public int getNumComponents() {
		return super.getNumPorts();
	}

	public int getComponentSelection() {
		return super.getSelectedPortNumber();
	}

	/**
	 * Every SelectionCapable port other than index gets selection -1, the unselected border and,
	 * when its reference port is on, a cleared reference-port selection; ports without that
	 * interface keep their borders.
	 */
	public void setComponentSelection(int index) {
		JComponent ports[] = getAllPorts();
		for (int i = 0; i < ports.length; i++) {
			if (ports[i] instanceof SelectionCapable) {
				SelectionCapable sc = (SelectionCapable) ports[i];
				if (index != i) {
					sc.setComponentSelection(-1);
					ports[i].setBorder(unselectedBorder);
					if(XpReferenceImageApp.isRefPortOn((XpViewport)ports[i])){
						XpReferenceImageApp.setRefPortSelection((XpViewport)ports[i], -1);
					}
				}
			}
		}

		// Only an index inside the array gets selection 0 and the selected border; an index of -1
		// or one out of range leaves every port cleared but is still stored as the selected port
		// number.
		if (index >= 0 && index < ports.length) {
			if (ports[index] instanceof SelectionCapable) {
				((SelectionCapable) ports[index]).setComponentSelection(0);
				ports[index].setBorder(selectedBorder);
			}
		}
		super.setSelectedPortNumber(index);
	}

	public JComponent getViewportComponent(int index) {
		// Returns the raw port at index and does not look at any reference port.
		return super.getPort(index);

	}

	/**
	 * Finds the port the source belongs to, clears every other port, then selects the match; when
	 * nothing matches, the others are still cleared and the selected port number stays as it was.
	 */
	private void changeSelectionOnChild(Object source, boolean forceSelection) {

		try {
			Field fd = BaseScreen.class.getSuperclass().getDeclaredField("pport");
			fd.setAccessible(true);
			JComponent[] pport = (JComponent[]) (JComponent[]) fd.get(this);
			// setup borders
			int selPort = -1;
			for (int i = 0; i < pport.length; i++) {
				// A match is either the port itself or a port containing the source, so a click on
				// a nested child still selects its enclosing port; if several ports match, the
				// last one wins.
				if (pport[i] == source
						|| (source instanceof Component && pport[i]
								.isAncestorOf((Component) source))) {
					selPort = i;
				} else {
					if (pport[i] instanceof SelectionCapable) {
						// Selection is reset only when it is not already -1, so ports that are
						// already clear are not touched again.
						if (((SelectionCapable) pport[i])
								.getComponentSelection() != -1) {
							((SelectionCapable) pport[i])
									.setComponentSelection(-1);
						}
						if(XpReferenceImageApp.isRefPortOn((XpViewport)pport[i])){
							XpReferenceImageApp.setRefPortSelection((XpViewport)pport[i], -1);
						}
						pport[i].setBorder(unselectedBorder);
					} else if (pport[i] instanceof Selectable) {
						// Selectable ports only lose their border here, since that interface gets
						// no selection value.
						pport[i].setBorder(unselectedBorder);
					}
				}
			}

			if (selPort != -1) {
				// Skipping an unchanged index avoids setting the selected port number again,
				// unless the caller forces it, as addPort does for a replaced slot.
				if (forceSelection || getSelectedPortNumber() != selPort)
					setSelectedPortNumber(selPort);

				// Only ports with a selection interface get the selected border, which matches the
				// border handling of the deselect branch.
				if (pport[selPort] instanceof SelectionCapable
						|| pport[selPort] instanceof Selectable) {
					pport[selPort].setBorder(selectedBorder);
				}
			}

		} catch (Exception e) {

			// Reflection or listener failures are printed and swallowed, so selection may be left
			// partly updated.
			e.printStackTrace();

		}

	}

	/*
	 * when the reference port of the selected viewport is selected, its
	 * capable component is returned instead of the viewport itself.
	 */
	public JComponent getSelectedPort() {
		JComponent port = super.getSelectedPort();
		if(port instanceof XpViewport && XpReferenceImageApp.isRefPortSelected((XpViewport)port)){
			// Falls back to the viewport when the reference port returns no capable or one that is
			// not a component; nearly all of the passing methods below go through here, so they
			// act on the reference port while it is selected.
			Capable cpb = XpReferenceImageApp.getCapable((XpViewport)port, Capable.class.getName());
			if(cpb!=null && cpb instanceof JComponent){
				return (JComponent)cpb;
			}
		}
		return port;
	}

	// Frame capable
	public XpImage getFrame(int idx) {
		// Each method from here passes the call to the selected port when it implements the
		// interface and otherwise returns a fixed default, so a caller cannot tell a missing port
		// from a real value equal to that default.
		JComponent port = getSelectedPort();
		if (port instanceof FrameCapable) {
			return ((FrameCapable) port).getFrame(idx);
		}
		return null;
	}

	public XpImage getFrame() {
		// Unlike getFrame(int), this one also accepts a FrameOwner port.
		JComponent port = getSelectedPort();
		if (port instanceof FrameCapable) {
			return ((FrameCapable) port).getFrame();
		} else if (port instanceof FrameOwner) {
			return ((FrameOwner) port).getFrame();
		} else
			return null;
	}

	// FramePositioningCapable

	public int getNumFrames() {
		// 0 is returned when the port has no frame positioning.
		JComponent port = getSelectedPort();
		if (port instanceof FramePositioningCapable)
			return ((FramePositioningCapable) port).getNumFrames();
		return 0;
	}

	public void setFrameIndex(int index) {
		JComponent port = getSelectedPort();
		if (port instanceof FramePositioningCapable)
			((FramePositioningCapable) port).setFrameIndex(index);
	}

	public int getFrameIndex() {
		JComponent port = getSelectedPort();
		if (port instanceof FramePositioningCapable)
			return ((FramePositioningCapable) port).getFrameIndex();
		return 0;
	}

	// UserAnnoCapable
	public void add(XpUserAnnotationModel m) {
		// When the selected port lacks UserAnnoCapable the model is not stored anywhere; remove
		// then reports false and getUserAnnos returns null.
		JComponent port = getSelectedPort();
		if (port instanceof UserAnnoCapable)
			((UserAnnoCapable) port).add(m);
	}

	public boolean remove(XpUserAnnotationModel m) {
		JComponent port = getSelectedPort();
		if (port instanceof UserAnnoCapable)
			return ((UserAnnoCapable) port).remove(m);
		return false;
	}

	public List getUserAnnos() {
		JComponent port = getSelectedPort();
		if (port instanceof UserAnnoCapable)
			return ((UserAnnoCapable) port).getUserAnnos();
		return null;
	}

	// ROICapable
	public void add(RoiActor ra) {
		// ROI calls follow the same rule: add does nothing, remove returns false and the getters
		// return null when the port lacks ROICapable.
		JComponent port = getSelectedPort();
		if (port instanceof ROICapable)
			((ROICapable) port).add(ra);
	}

	public List getRois() {
		JComponent port = getSelectedPort();
		if (port instanceof ROICapable)
			return ((ROICapable) port).getRois();
		return null;
	}

	public boolean remove(RoiActor ra) {
		JComponent port = getSelectedPort();
		if (port instanceof ROICapable)
			return ((ROICapable) port).remove(ra);
		return false;
	}

	public RoiActor getRoi() {
		JComponent port = getSelectedPort();
		if (port instanceof ROICapable)
			return ((ROICapable) port).getRoi();
		return null;
	}

	// PanZoomCapable
	public void setZoom(double zoom) {
		JComponent port = getSelectedPort();
		double old_zoom = getZoom();
		if (port instanceof PanZoomCapable) {
			((PanZoomCapable) port).setZoom(zoom);
		}
	}

	public void resetPanZoom() {
		JComponent port = getSelectedPort();
		double old_zoom = getZoom();
		if (port instanceof PanZoomCapable) {
			((PanZoomCapable) port).resetPanZoom();
		}
	}

	public double getZoom() {
		// The default 1.0 is an unscaled zoom, and rotation and pan below default to 0.
		JComponent port = getSelectedPort();
		if (port instanceof PanZoomCapable) {
			return ((PanZoomCapable) port).getZoom();
		}
		return 1.0;
	}

	public void setRotate(double rotate) {
		JComponent port = getSelectedPort();
		if (port instanceof PanZoomCapable) {
			((PanZoomCapable) port).setRotate(rotate);
		}
	}

	public double getRotate() {
		JComponent port = getSelectedPort();
		if (port instanceof PanZoomCapable) {
			return ((PanZoomCapable) port).getRotate();
		}
		return 0;
	}

	public void setPanY(double pan_y) {
		JComponent port = getSelectedPort();
		if (port instanceof PanZoomCapable) {
			((PanZoomCapable) port).setPanY(pan_y);
		}
	}

	public double getPanY() {
		JComponent port = getSelectedPort();
		if (port instanceof PanZoomCapable) {
			return ((PanZoomCapable) port).getPanY();
		}
		return 0;
	}

	public void setPanX(double pan_x) {
		JComponent port = getSelectedPort();
		if (port instanceof PanZoomCapable) {
			((PanZoomCapable) port).setPanX(pan_x);
		}
	}

	public double getPanX() {
		JComponent port = getSelectedPort();
		if (port instanceof PanZoomCapable) {
			return ((PanZoomCapable) port).getPanX();
		}
		return 0;
	}

	public void setPan(double x, double y) {
		JComponent port = getSelectedPort();
		if (port instanceof PanZoomCapable) {
			((PanZoomCapable) port).setPan(x, y);
		}
	}

	public void flipHorizontal() {
		JComponent port = getSelectedPort();
		if (port instanceof PanZoomCapable) {
			((PanZoomCapable) port).flipHorizontal();
		}
	}

	public void flipVertical() {
		JComponent port = getSelectedPort();
		if (port instanceof PanZoomCapable) {
			((PanZoomCapable) port).flipVertical();
		}
	}

	// RowColCapable

	public void setRowCol(int row, int col) {
		JComponent port = getSelectedPort();
		if (port instanceof RowColCapable) {
			((RowColCapable) port).setRowCol(row, col);
		}
	}

	public void setRows(int newRows) {
		JComponent port = getSelectedPort();
		if (port instanceof RowColCapable) {
			((RowColCapable) port).setRows(newRows);
		}
	}

	public int getRows() {
		// A port without row/column support reports a single cell, 1 by 1.
		JComponent c = getSelectedPort();
		if (c instanceof RowColCapable) {
			return ((RowColCapable) c).getRows();
		}
		return 1;
	}

	public void setCols(int newCols) {
		JComponent port = getSelectedPort();
		if (port instanceof RowColCapable) {
			((RowColCapable) port).setCols(newCols);
		}
	}

	public int getCols() {
		JComponent c = getSelectedPort();
		if (c instanceof RowColCapable) {
			return ((RowColCapable) c).getCols();
		}
		return 1;
	}

	public void maximize() {
		// maximize, minimize and isMaximized need the wider XpRowColCapable interface, not only
		// RowColCapable.
		JComponent port = getSelectedPort();
		if (port instanceof XpRowColCapable) {
			((XpRowColCapable) port).maximize();
		}
	}

	public void minimize() {
		JComponent port = getSelectedPort();
		if (port instanceof XpRowColCapable) {
			((XpRowColCapable) port).minimize();
		}
	}
	
	public boolean isMaximized(){
		JComponent port = getSelectedPort();
		if (port instanceof XpRowColCapable) {
			return ((XpRowColCapable) port).isMaximized();
		}
		return false;
	}

	// WindowLevelCapable

	public double[] getRange() {
		JComponent port = getSelectedPort();
		// The default range {0, 100} matches the defaults of getWinMin (0) and getWinMax (100)
		// below.
		if (port instanceof WindowLevelCapable) {
			return ((WindowLevelCapable) port).getRange();
		}
		return new double[] { 0, 100 };
	}

	public void resetWindowing() {
		JComponent port = getSelectedPort();
		if (port instanceof WindowLevelCapable) {
			((WindowLevelCapable) port).resetWindowing();
		}
	}

	public void setWinUpperLimit(double um) {
		JComponent port = getSelectedPort();
		if (port instanceof WindowLevelCapable) {
			((WindowLevelCapable) port).setWinUpperLimit(um);
		}
	}

	public double getWinUpperLimit() {
		JComponent port = getSelectedPort();
		if (port instanceof WindowLevelCapable) {
			return ((WindowLevelCapable) port).getWinUpperLimit();
		}
		return 0;
	}

	public void setWinLowerLimit(double um) {
		JComponent port = getSelectedPort();
		if (port instanceof WindowLevelCapable) {
			((WindowLevelCapable) port).setWinLowerLimit(um);
		}
	}

	public double getWinLowerLimit() {
		JComponent port = getSelectedPort();
		if (port instanceof WindowLevelCapable) {
			return ((WindowLevelCapable) port).getWinLowerLimit();
		}
		return 0;
	}

	public void setWinMinMax(double min, double max) {
		JComponent port = getSelectedPort();
		if (port instanceof WindowLevelCapable) {
			((WindowLevelCapable) port).setWinMinMax(min, max);
		}
	}

	public double getWinMin() {
		JComponent port = getSelectedPort();
		if (port instanceof WindowLevelCapable) {
			return ((WindowLevelCapable) port).getWinMin();
		}
		return 0;
	}

	public void setWinMin(double min) {
		JComponent port = getSelectedPort();
		if (port instanceof WindowLevelCapable) {
			((WindowLevelCapable) port).setWinMin(min);
		}
	}

	public double getWinMax() {
		JComponent port = getSelectedPort();
		if (port instanceof WindowLevelCapable) {
			return ((WindowLevelCapable) port).getWinMax();
		}
		return 100;
	}

	public void setWinMax(double max) {
		JComponent port = getSelectedPort();
		if (port instanceof WindowLevelCapable) {
			((WindowLevelCapable) port).setWinMax(max);
		}
	}

	public void setVideoInverted(boolean inverted) {
		JComponent port = getSelectedPort();
		if (port instanceof WindowLevelCapable) {
			((WindowLevelCapable) port).setVideoInverted(inverted);
		}
	}

	public boolean isVideoInverted() {
		JComponent port = getSelectedPort();
		if (port instanceof WindowLevelCapable) {
			return ((WindowLevelCapable) port).isVideoInverted();
		}
		return false;
	}

	// cine capable
	private boolean _isCine = false;

	/**
	 * In linked mode, turning cine on copies skip, mode and rate from the selected port to every
	 * frame-bearing CineCapable viewport of the layout, but drives only the selected viewport with
	 * the motor; turning it off acts only while _isCine is set.
	 */
	public void setCine(boolean cineon) {
		if (getPortsLinked()) {
			//if viewport cines are linked
			int num = getScreenLayout().getNoOfPorts();
			if(cineon){
				JComponent selPort = getSelectedPort();
				int skip = 1;
				int mode = 0;
				int rate = 10;
				int numFrames=0;
				// Frame count is taken from FramePositioningCapable first, then FrameCapable; a
				// port with 0 frames counts as not cine-capable, and the cine methods below repeat
				// this test.
				if (selPort instanceof FramePositioningCapable) {
					numFrames = ((FramePositioningCapable) selPort).getNumFrames();
				} else if (selPort instanceof FrameCapable) {
					numFrames = ((FrameCapable) selPort).getNumFrames();
				}
				if (selPort instanceof CineCapable && selPort instanceof XpViewport && numFrames > 0){
					//get the cine attributes from the selected port
					skip = ((CineCapable)selPort).getCineSkip();
					mode = ((CineCapable)selPort).getCineMode();
					rate = ((CineCapable)selPort).getCineRate();
				}else{
					// If the selected port is not a CineCapable viewport with frames, nothing
					// changes and _isCine keeps its old value.
					return; //selected port not cinecapable
				}
				_isCine = cineon;
				for(int i =0;i< num; i++){
					JComponent port = getPort(i);
					int numFrames1=0;
					if (port instanceof FramePositioningCapable) {
						numFrames1 = ((FramePositioningCapable) port).getNumFrames();
					} else if (port instanceof FrameCapable) {
						numFrames1 = ((FrameCapable) port).getNumFrames();
					}
					if (port instanceof CineCapable && port instanceof XpViewport && numFrames1 > 0){
						((CineCapable)port).setCineSkip(skip);
						((CineCapable)port).setCineMode(mode);
						((CineCapable)port).setCineRate(rate);
						((CineCapable)port).setCine(_isCine);
					}
				}
				if(_isCine){
					// A motor that already exists is reused and attached again; its rate is
					// 1000/rate with integer division, so rate 10 gives 100 and rate 3 gives 333.
					if(_motor == null)
						_motor =  new CvSingleCineMotor();
					_motor.attachViewer((XpViewport)selPort);
					_motor.setCineRate(1000/rate);
					_motor.start();
				}

			}else if(_isCine){
				// Stopping clears cine on every frame-bearing CineCapable port of the layout,
				// including ones that are not viewports, and then the motor is detached and
				// dropped.
				_motor.stop();
				_isCine = false;
				for(int i =0;i< num; i++){
					JComponent port = getPort(i);
					int numFrames=0;
					if (port instanceof FramePositioningCapable) {
						numFrames = ((FramePositioningCapable) port).getNumFrames();
					} else if (port instanceof FrameCapable) {
						numFrames = ((FrameCapable) port).getNumFrames();
					}
					if (port instanceof CineCapable && numFrames > 0){
						((CineCapable)port).setCine(_isCine);
					}
				}
				_motor.detachViewer();
				_motor = null;
			}
		}else{
			// Unlinked, only the selected port is started, and _isCine is set only when that port
			// qualifies.
			if(cineon){
				JComponent port = getSelectedPort();

				int numFrames=0;
				if (port instanceof FramePositioningCapable) {
					numFrames = ((FramePositioningCapable) port).getNumFrames();
				} else if (port instanceof FrameCapable) {
					numFrames = ((FrameCapable) port).getNumFrames();
				}
				if (port instanceof CineCapable && port instanceof XpViewport && numFrames > 0){
					_isCine = cineon;
					((CineCapable)port).setCine(_isCine);
					int rate = ((CineCapable)port).getCineRate();
					if (cineon) {
						if (_motor == null)
							_motor = new CvSingleCineMotor();
						_motor.attachViewer((XpViewport) port);
						_motor.setCineRate(1000 / rate);
						_motor.start();
					}
				}
			}else if(_isCine){
				// Stopping still clears cine on every port of the layout, not just the selected
				// one, so cine started while linked is fully stopped even after unlinking.
				_motor.stop();
				_isCine = false;
				int num = getScreenLayout().getNoOfPorts();
				for(int i =0;i< num; i++){
					JComponent port = getPort(i);
					int numFrames=0;
					if (port instanceof FramePositioningCapable) {
						numFrames = ((FramePositioningCapable) port).getNumFrames();
					} else if (port instanceof FrameCapable) {
						numFrames = ((FrameCapable) port).getNumFrames();
					}
					if (port instanceof CineCapable && numFrames > 0){
						((CineCapable)port).setCine(_isCine);
					}
				}

				_motor.detachViewer();
				_motor = null;
			}
		}
	}

	public boolean getCine() {
		// While a motor exists, its state wins over the selected port's own cine flag.
		if (_motor != null) {
			return _motor.isCineOn();
		}

		JComponent c = getSelectedPort();
		int numFrames=0;
		if (c instanceof FramePositioningCapable) {
			numFrames = ((FramePositioningCapable) c).getNumFrames();
		} else if (c instanceof FrameCapable) {
			numFrames = ((FrameCapable) c).getNumFrames();
		}
		if (c instanceof CineCapable && numFrames > 0)
			return ((CineCapable) c).getCine();
		return false;
	}

	public int getCineMode() {
		// Cine getters return the selected port's value only when it is CineCapable with frames,
		// otherwise a default: 0 here, 1 for the rate.
		JComponent c = getSelectedPort();
		int numFrames=0;
		if (c instanceof FramePositioningCapable) {
			numFrames = ((FramePositioningCapable) c).getNumFrames();
		} else if (c instanceof FrameCapable) {
			numFrames = ((FrameCapable) c).getNumFrames();
		}
		if (c instanceof CineCapable && numFrames > 0)
			return ((CineCapable) c).getCineMode();
		return 0;
	}

	public void setCineMode(int cineMode) {
		// Cine setters follow the linked_ flag: linked, every frame-bearing CineCapable port of
		// the layout gets the value; otherwise only the selected port.
		if (getPortsLinked()) {
			int num = this.getScreenLayout().getNoOfPorts();
			for (int i = 0; i < num; i++) {
				JComponent c = getPort(i);
				int numFrames=0;
				if (c instanceof FramePositioningCapable) {
					numFrames = ((FramePositioningCapable) c).getNumFrames();
				} else if (c instanceof FrameCapable) {
					numFrames = ((FrameCapable) c).getNumFrames();
				}
				if (c instanceof CineCapable && numFrames > 0)
					((CineCapable) c).setCineMode(cineMode);

			}
		} else {
			JComponent c = getSelectedPort();
			int numFrames=0;
			if (c instanceof FramePositioningCapable) {
				numFrames = ((FramePositioningCapable) c).getNumFrames();
			} else if (c instanceof FrameCapable) {
				numFrames = ((FrameCapable) c).getNumFrames();
			}
			if (c instanceof CineCapable && numFrames > 0)
				((CineCapable) c).setCineMode(cineMode);

		}
	}

	public void setCineRate(int rate) {
		if (getPortsLinked()) {
			int num = this.getScreenLayout().getNoOfPorts();
			for (int i = 0; i < num; i++) {
				JComponent c = getPort(i);
				int numFrames=0;
				if (c instanceof FramePositioningCapable) {
					numFrames = ((FramePositioningCapable) c).getNumFrames();
				} else if (c instanceof FrameCapable) {
					numFrames = ((FrameCapable) c).getNumFrames();
				}
				if (c instanceof CineCapable && numFrames > 0)
					((CineCapable) c).setCineRate(rate);
			}
		} else {
			JComponent c = getSelectedPort();
			int numFrames=0;
			if (c instanceof FramePositioningCapable) {
				numFrames = ((FramePositioningCapable) c).getNumFrames();
			} else if (c instanceof FrameCapable) {
				numFrames = ((FrameCapable) c).getNumFrames();
			}
			if (c instanceof CineCapable && numFrames > 0)
				((CineCapable) c).setCineRate(rate);
		}
		//update the cine motor
		if(_motor!=null){
			_motor.setCineRate(1000/rate);
		}
	}

	public int getCineRate() {
		JComponent c = getSelectedPort();
		int numFrames=0;
		if (c instanceof FramePositioningCapable) {
			numFrames = ((FramePositioningCapable) c).getNumFrames();
		} else if (c instanceof FrameCapable) {
			numFrames = ((FrameCapable) c).getNumFrames();
		}
		if (c instanceof CineCapable && numFrames > 0)
			return ((CineCapable) c).getCineRate();
		return 1;
	}

	public void setOffset(int offset) {
		// setOffset only reaches the selected port even when ports are linked, unlike
		// setStartOffset and setEndOffset.
		JComponent c = getSelectedPort();
		int numFrames=0;
		if (c instanceof FramePositioningCapable) {
			numFrames = ((FramePositioningCapable) c).getNumFrames();
		} else if (c instanceof FrameCapable) {
			numFrames = ((FrameCapable) c).getNumFrames();
		}
		if (c instanceof CineCapable && numFrames > 0)
			((CineCapable) c).setOffset(offset);
	}

	public int getOffset() {
		JComponent c = getSelectedPort();
		int numFrames=0;
		if (c instanceof FramePositioningCapable) {
			numFrames = ((FramePositioningCapable) c).getNumFrames();
		} else if (c instanceof FrameCapable) {
			numFrames = ((FrameCapable) c).getNumFrames();
		}
		if (c instanceof CineCapable && numFrames > 0)
			return ((CineCapable) c).getOffset();
		return 0;
	}

	public void setStartOffset(int offset) {
		if (getPortsLinked()) {
			int num = this.getScreenLayout().getNoOfPorts();
			for (int i = 0; i < num; i++) {
				JComponent c = getPort(i);
				int numFrames=0;
				if (c instanceof FramePositioningCapable) {
					numFrames = ((FramePositioningCapable) c).getNumFrames();
				} else if (c instanceof FrameCapable) {
					numFrames = ((FrameCapable) c).getNumFrames();
				}
				if (c instanceof CineCapable && numFrames > 0)
					((CineCapable) c).setStartOffset(offset);
			}
		} else {
			JComponent c = getSelectedPort();
			int numFrames=0;
			if (c instanceof FramePositioningCapable) {
				numFrames = ((FramePositioningCapable) c).getNumFrames();
			} else if (c instanceof FrameCapable) {
				numFrames = ((FrameCapable) c).getNumFrames();
			}
			if (c instanceof CineCapable && numFrames > 0)
				((CineCapable) c).setStartOffset(offset);
		}
	}

	public int getStartOffset() {
		JComponent c = getSelectedPort();
		int numFrames=0;
		if (c instanceof FramePositioningCapable) {
			numFrames = ((FramePositioningCapable) c).getNumFrames();
		} else if (c instanceof FrameCapable) {
			numFrames = ((FrameCapable) c).getNumFrames();
		}
		if (c instanceof CineCapable && numFrames > 0)
			return ((CineCapable) c).getStartOffset();
		return 0;
	}

	public void setEndOffset(int offset) {
		if (getPortsLinked()) {
			int num = this.getScreenLayout().getNoOfPorts();
			for (int i = 0; i < num; i++) {
				JComponent c = getPort(i);
				int numFrames=0;
				if (c instanceof FramePositioningCapable) {
					numFrames = ((FramePositioningCapable) c).getNumFrames();
				} else if (c instanceof FrameCapable) {
					numFrames = ((FrameCapable) c).getNumFrames();
				}
				if (c instanceof CineCapable && numFrames > 0)
					((CineCapable) c).setEndOffset(offset);
			}
		} else {
			JComponent c = getSelectedPort();
			int numFrames=0;
			if (c instanceof FramePositioningCapable) {
				numFrames = ((FramePositioningCapable) c).getNumFrames();
			} else if (c instanceof FrameCapable) {
				numFrames = ((FrameCapable) c).getNumFrames();
			}
			if (c instanceof CineCapable && numFrames > 0)
				((CineCapable) c).setEndOffset(offset);
		}
	}

	public int getEndOffset() {
		JComponent c = getSelectedPort();
		int numFrames=0;
		if (c instanceof FramePositioningCapable) {
			numFrames = ((FramePositioningCapable) c).getNumFrames();
		} else if (c instanceof FrameCapable) {
			numFrames = ((FrameCapable) c).getNumFrames();
		}
		if (c instanceof CineCapable && numFrames > 0)
			return ((CineCapable) c).getEndOffset();
		return 0;
	}

	public int getMaxFrame() {
		JComponent c = getSelectedPort();
		int numFrames=0;
		if (c instanceof FramePositioningCapable) {
			numFrames = ((FramePositioningCapable) c).getNumFrames();
		} else if (c instanceof FrameCapable) {
			numFrames = ((FrameCapable) c).getNumFrames();
		}
		if (c instanceof CineCapable && numFrames > 0)
			return ((CineCapable) c).getMaxFrame();
		return 0;
	}

	public int getNumberShown() {
		// This is the only cine getter that skips the frame-count test.
		JComponent c = getSelectedPort();
		if (c instanceof CineCapable)
			return ((CineCapable) c).getNumberShown();
		return 0;
	}

	public int getCineSkip() {
		JComponent c = getSelectedPort();
		int numFrames=0;
		if (c instanceof FramePositioningCapable) {
			numFrames = ((FramePositioningCapable) c).getNumFrames();
		} else if (c instanceof FrameCapable) {
			numFrames = ((FrameCapable) c).getNumFrames();
		}
		if (c instanceof CineCapable && numFrames > 0)
			return ((CineCapable) c).getCineSkip();
		return 0;
	}

	public void setCineSkip(int skip) {
		if (getPortsLinked()) {
			int num = this.getScreenLayout().getNoOfPorts();
			for (int i = 0; i < num; i++) {
				JComponent c = getPort(i);
				int numFrames=0;
				if (c instanceof FramePositioningCapable) {
					numFrames = ((FramePositioningCapable) c).getNumFrames();
				} else if (c instanceof FrameCapable) {
					numFrames = ((FrameCapable) c).getNumFrames();
				}
				if (c instanceof CineCapable && numFrames > 0)
					((CineCapable) c).setCineSkip(skip);
			}
		} else {
			JComponent c = getSelectedPort();
			int numFrames=0;
			if (c instanceof FramePositioningCapable) {
				numFrames = ((FramePositioningCapable) c).getNumFrames();
			} else if (c instanceof FrameCapable) {
				numFrames = ((FrameCapable) c).getNumFrames();
			}
			if (c instanceof CineCapable && numFrames > 0)
				((CineCapable) c).setCineSkip(skip);
		}
	}

	public void pauseCine() {
		// Pause and resume do nothing unless setCine has started a motor.
		if(_motor!=null){
			_motor.pause();
		}
	}

	public void resumeCine() {
		if(_motor!=null){
			_motor.resume();
		}
	}

	// ColorMapCapable

	public int[] getColorMap() {
		// A port without ColorMapCapable gives null, and setColorMap is then dropped.
		JComponent c = getSelectedPort();
		if (c instanceof ColorMapCapable)
			return ((ColorMapCapable) c).getColorMap();
		return null;
	}

	public void setColorMap(int[] cmap) {
		JComponent port = getSelectedPort();
		if (port instanceof ColorMapCapable)
			((ColorMapCapable) port).setColorMap(cmap);
	}

	// ImageOpCapable
	public void addImageOp(XpImageOp imageOp) {
		// Image ops go to the selected port only; getImageOps gives null when it lacks
		// ImageOpCapable.
		JComponent port = getSelectedPort();
		if (port instanceof ImageOpCapable)
			((ImageOpCapable) port).addImageOp(imageOp);
	}

	public List getImageOps() {
		JComponent c = getSelectedPort();
		if (c instanceof ImageOpCapable)
			return ((ImageOpCapable) c).getImageOps();
		return null;
	}

	public void clearImageOps() {
		JComponent port = getSelectedPort();
		if (port instanceof ImageOpCapable)
			((ImageOpCapable) port).clearImageOps();
	}

	// WfPresetCapable
	public String getModality() {
		// Modality comes from the selected port, or null when it lacks WfPresetCapable.
		JComponent port = getSelectedPort();
		if (port instanceof WfPresetCapable) {
			return ((WfPresetCapable) port).getModality();
		}
		return null;
	}

	// PropagationCapable
	public void propagateROI(int fromImgNum, int toImgNum) {
		// Both propagateROI forms act on the selected port only.
		JComponent port = getSelectedPort();
		if (port instanceof PropagationCapable)
			((PropagationCapable) port).propagateROI(fromImgNum, toImgNum);
	}

	public void propagateROI() {
		JComponent port = getSelectedPort();
		if (port instanceof PropagationCapable)
			((PropagationCapable) port).propagateROI();
	}

	public String getPropagationMode() {
		JComponent port = getSelectedPort();
		if (port instanceof PropagationCapable)
			return ((PropagationCapable) port).getPropagationMode();
		return null;
	}

	public void setPropagationMode(String mode) {
		// The mode is written to every PropagationCapable port, while getPropagationMode reads
		// only the selected port.
		int numports = this.getNumPorts();
		for (int i = 0; i < numports; i++) {
			JComponent port = (JComponent) this.getPort(i);
			if (port instanceof PropagationCapable)
				((PropagationCapable) port).setPropagationMode(mode);
		}
	}

	// XpTickMarkCapable
	public void addTickMark(int orientation) {
		// Tick marks are added to and removed from every XpTickMarkCapable port, not only the
		// selected one.
		int numports = this.getNumPorts();
		for (int i = 0; i < numports; i++) {
			JComponent port = (JComponent) this.getPort(i);
			if (port instanceof XpTickMarkCapable)
				((XpTickMarkCapable) port).addTickMark(orientation);
		}
	}

	public void removeTickMark(int orientation) {
		int numports = this.getNumPorts();
		for (int i = 0; i < numports; i++) {
			JComponent port = (JComponent) this.getPort(i);
			if (port instanceof XpTickMarkCapable)
				((XpTickMarkCapable) port).removeTickMark(orientation);
		}
	}

	// CPICapable

	public void setCPI(XpCPI gsps) {
		JComponent port = getSelectedPort();
		if (port instanceof CPICapable)
			((CPICapable) port).setCPI(gsps);
	}

	public XpCPI getCPI() {
		JComponent port = getSelectedPort();
		if (port instanceof CPICapable)
			return ((CPICapable) port).getCPI();
		return null;
	}

	public void clearGraphics() {
		JComponent port = getSelectedPort();
		if (port instanceof CPICapable)
			((CPICapable) port).clearGraphics();
	}

	public void showGraphics(boolean show) {
		JComponent port = getSelectedPort();
		// showGraphics and isGraphicsShowing need XpCPICapable, while setCPI, getCPI and
		// clearGraphics need only CPICapable.
		if (port instanceof XpCPICapable)
			((XpCPICapable) port).showGraphics(show);
	}

	public boolean isGraphicsShowing() {
		JComponent port = getSelectedPort();
		if (port instanceof XpCPICapable)
			return ((XpCPICapable) port).isGraphicsShowing();
		return false;
	}

	// GSPSCapable

	public void setGSPS(InputStream gsps) {
		// A port without GSPSCapable ignores the stream and getGSPS returns null.
		JComponent port = getSelectedPort();
		if (port instanceof GSPSCapable)
			((GSPSCapable) port).setGSPS(gsps);
	}

	public InputStream getGSPS() {
		JComponent port = getSelectedPort();
		if (port instanceof GSPSCapable)
			return ((GSPSCapable) port).getGSPS();
		return null;
	}

	/*** ClipCapable ****/

	public void setImageClip(Shape clip) {
		// setImageClip and setClipShape both call setClipShape on the port and so act alike; the
		// two getters read different port methods.
		JComponent port = getSelectedPort();
		if (port instanceof ClipCapable)
			((ClipCapable) port).setClipShape(clip);
	}

	public Shape getImageClip() {
		JComponent port = getSelectedPort();
		if (port instanceof ClipCapable)
			return ((ClipCapable) port).getImageClip();
		return null;
	}

	public Shape getClipShape() {
		JComponent port = getSelectedPort();
		if (port instanceof ClipCapable)
			return ((ClipCapable) port).getClipShape();
		return null;
	}

	public void setClipShape(Shape clip) {
		JComponent port = getSelectedPort();
		if (port instanceof ClipCapable)
			((ClipCapable) port).setClipShape(clip);
	}

	/*** FusionCapable ***/

	public int addImageLayer(XjImage[] images) {
		JComponent port = getSelectedPort();
		// -1 is the layer result when the selected port cannot fuse; getNumImageLayers then gives
		// 0.
		if (port instanceof FusionCapable)
			return ((FusionCapable) port).addImageLayer(images);
		return -1;
	}

	public int removeImageLayer(int layer) {
		JComponent port = getSelectedPort();
		if (port instanceof FusionCapable)
			return ((FusionCapable) port).removeImageLayer(layer);
		return -1;
	}

	public void selectImageLayer(int layer) {
		JComponent port = getSelectedPort();
		if (port instanceof FusionCapable)
			((FusionCapable) port).selectImageLayer(layer);
	}

	public int getImageLayer() {
		JComponent port = getSelectedPort();
		if (port instanceof FusionCapable)
			return ((FusionCapable) port).getImageLayer();
		return -1;
	}

	public int getNumImageLayers() {
		JComponent port = getSelectedPort();
		if (port instanceof FusionCapable)
			return ((FusionCapable) port).getNumImageLayers();
		return 0;
	}

	public void setPixelCombiner(XjFusionPixelCombiner combiner) {
		JComponent port = getSelectedPort();
		if (port instanceof FusionCapable)
			((FusionCapable) port).setPixelCombiner(combiner);
	}

	public XjFusionPixelCombiner getPixelCombiner() {
		JComponent port = getSelectedPort();
		if (port instanceof FusionCapable)
			return ((FusionCapable) port).getPixelCombiner();
		return null;
	}

	/**** Fusion capable end ****************/

	public void setImageRenderAttributes(XpImageRenderAttributes attr) {
		JComponent ports = getSelectedPort();
		if (ports instanceof XpImageRenderAttributesOwner)
			((XpImageRenderAttributesOwner) ports)
					.setImageRenderAttributes(attr);
	}

	public XpImageRenderAttributes getImageRenderAttributes() {
		JComponent ports = getSelectedPort();
		if (ports instanceof XpImageRenderAttributesOwner)
			return ((XpImageRenderAttributesOwner) ports)
					.getImageRenderAttributes();
		return null;
	}

	/**
	 * Link flag read by addPort, setLayout and the cine methods; it changes only through
	 * setPortsLinked.
	 */
	private boolean linked_ = false;

	public boolean getPortsLinked() {
		return linked_;
	}

	public void setPortsLinked(boolean linkPorts) {
		// Setting the current value returns at once, so no director work is done and no link_ports
		// event fires.
		if (linkPorts == linked_) {
			return;
		}
		linked_ = linkPorts;
		for(int i=0; i < linkDirectors.size(); i++){
			XpViewportDirector vpdir =linkDirectors.get(i); 
			if (linked_) {
				// Linking connects every XpViewport in the port array (getNumPorts, not the layout
				// count) to each director; unlinking disconnects all viewports from each director.
				for(int j =0; j < getNumPorts(); j++){
					if(getPort(j) instanceof XpViewport){
						vpdir.connectViewport((XpViewport) getPort(j));
					}
				}
			} else {
				vpdir.disconnectAllViewports();
			}
		}

		// The old value is always the opposite of the new one, so listeners get the event.
		firePropertyChange("link_ports", !linked_,
				linked_);
	}

	public JComponent[] getPorts() {
		return getAllPorts();
	}

	// AnnotCapable
	
	public String[] getAnnotationGroups() {
		// Annotation queries read the port at the selected number directly rather than through
		// getSelectedPort, so they ask the viewport even while its reference port is selected.
		int idx = getSelectedPortNumber();
		JComponent c = (JComponent) this.getPort(idx);
		if (c instanceof AnnotCapable) {
			return ((AnnotCapable) c).getAnnotationGroups();
		}
		return null;
	}

	public String[] getAnnotationItems() {
		int idx = getSelectedPortNumber();
		JComponent c = (JComponent) this.getPort(idx);
		if (c instanceof AnnotCapable) {
			return ((AnnotCapable) c).getAnnotationItems();
		}
		return null;
	}

	public String[] getAnnotationItems(String groupName) {

		int idx = getSelectedPortNumber();
		JComponent c = (JComponent) this.getPort(idx);
		if (c instanceof AnnotCapable) {
			return ((AnnotCapable) c).getAnnotationItems(groupName);
		}
		return null;
	}

	public XpAnnotationGenerator getAnnotationGenerator() {
		int idx = getSelectedPortNumber();
		JComponent c = (JComponent) this.getPort(idx);
		if (c instanceof AnnotCapable) {
			return ((AnnotCapable) c).getAnnotationGenerator();
		}
		return null;
	}

	public Color getAnnotationColor() {
		int idx = getSelectedPortNumber();
		JComponent c = (JComponent) this.getPort(idx);
		if (c instanceof AnnotCapable) {
			return ((AnnotCapable) c).getAnnotationColor();
		}
		return null;
	}

	public void queryAnnotationItems(String[] items, boolean[] status) {
		int idx = getSelectedPortNumber();
		JComponent c = (JComponent) this.getPort(idx);
		if (c instanceof AnnotCapable) {
			((AnnotCapable) c).queryAnnotationItems(items, status);
		}
		return;
	}

	public boolean queryAnnotationItem(String item) {
		int idx = getSelectedPortNumber();
		JComponent c = (JComponent) this.getPort(idx);
		if (c instanceof AnnotCapable) {
			return ((AnnotCapable) c).queryAnnotationItem(item);
		}
		return false;
	}

	public void setAnnotationGroup(String groupName, boolean visible) {
		// Annotation settings go to every AnnotCapable port and also to the reference port's
		// AnnotCapable while it is on, so both keep the same visibility.
		JComponent ports[] = getAllPorts();
		if (ports != null) {
			for (int i = 0; i < ports.length; i++) {
				if (ports[i] instanceof AnnotCapable)
					((AnnotCapable) ports[i]).setAnnotationGroup(groupName, visible);

				if (ports[i] instanceof XpViewport && XpReferenceImageApp.isRefPortOn((XpViewport)ports[i])){
					Capable cpb = XpReferenceImageApp.getCapable((XpViewport)ports[i], AnnotCapable.class.getName());
					if(cpb !=null)
						((AnnotCapable)cpb).setAnnotationGroup(groupName, visible);
				}
			}
		}
	}

	public void setAnnotationItems(String[] items, boolean visible) {
		JComponent ports[] = getAllPorts();
		if (ports != null) {
			for (int i = 0; i < ports.length; i++) {
				if (ports[i] instanceof AnnotCapable)
					((AnnotCapable) ports[i]).setAnnotationItems(items, visible);

				if (ports[i] instanceof XpViewport && XpReferenceImageApp.isRefPortOn((XpViewport)ports[i])){
					Capable cpb = XpReferenceImageApp.getCapable((XpViewport)ports[i], AnnotCapable.class.getName());
					if(cpb !=null)
						((AnnotCapable)cpb).setAnnotationItems(items, visible);
				}
			}
		}
	}

	public void setAnnotationVisible(boolean visible) {
		JComponent ports[] = getAllPorts();
		if (ports != null) {
			for (int i = 0; i < ports.length; i++) {
				if (ports[i] instanceof AnnotCapable)
					((AnnotCapable) ports[i]).setAnnotationVisible(visible);

				if (ports[i] instanceof XpViewport && XpReferenceImageApp.isRefPortOn((XpViewport)ports[i])){
					Capable cpb = XpReferenceImageApp.getCapable((XpViewport)ports[i], AnnotCapable.class.getName());
					if(cpb !=null)
						((AnnotCapable)cpb).setAnnotationVisible(visible);
				}
			}
		}

	}

	public boolean isReportCursorVisible() {
		// Visibility is read from the selected port only, while setReportCursorVisible writes it
		// to every XpReportCursorCapable port.
		if (getSelectedPort() instanceof XpReportCursorCapable) {
			XpReportCursorCapable repCap = (XpReportCursorCapable) getSelectedPort();
			return repCap.isReportCursorVisible();
		}
		return false;
	}

	public void setReportCursorVisible(boolean onOff) {
		// Turn on cursors of all report cursor capable ports
		JComponent ports[] = getAllPorts();
		if (ports != null) {
			for (int i = 0; i < ports.length; i++) {
				if (ports[i] instanceof XpReportCursorCapable) {
					XpReportCursorCapable repCap = (XpReportCursorCapable) ports[i];
					repCap.setReportCursorVisible(onOff);
				}
			}
		}

	}

	public void setCvCPI(XpCPI cpi) {
		// Only an XpCPICapable selected port receives the CPI; otherwise the call does nothing.
		if (getSelectedPort() instanceof XpCPICapable) {
			((XpCPICapable) getSelectedPort()).setCvCPI(cpi);
		}
	}
	
	// capable implementations attached by interface name
	private Map<String, Capable> capables = new HashMap<String, Capable>();

	// attaches an arbitrary capable implementation for the given interface name
	public void setCapable(String capableIFName, Capable capable) {
		// The capable is stored when it returns a non-null capable for the name, or when the named
		// interface loads and the capable is an instance of it; otherwise nothing is stored, and a
		// later call for the same name replaces the earlier entry.
		if (capable.getCapable(capableIFName) != null) {
			capables.put(capableIFName, capable);
		} else {
			try {
				Class cl = Class.forName(capableIFName);
				if (cl.isAssignableFrom(capable.getClass())) {
					if (cl.isInstance(capable))
						capables.put(capableIFName, capable);
				}
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			}

		}

	}

	public Capable getCapable(String capableIFName) {
		// Lookup order: a capable stored by setCapable, then this screen when it implements the
		// named interface, then the selected port's own lookup, else null.
		if (capables.get(capableIFName) != null) {
			return capables.get(capableIFName);
		}

		try {
			Class cl = Class.forName(capableIFName);
			if (cl.isAssignableFrom(getClass())) {
				if (cl.isInstance(this))
					return this;
			}
		} catch (ClassNotFoundException ex) {
			// An unknown interface name is printed and the lookup still goes on to the selected
			// port.
			ex.printStackTrace();
		}

		JComponent port = getSelectedPort();
		if (port instanceof Capable)
			return ((Capable) port).getCapable(capableIFName);
		else
			return null;
	}

}
