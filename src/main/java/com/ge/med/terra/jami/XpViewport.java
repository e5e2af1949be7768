package com.ge.med.terra.jami;

import com.ge.med.idc.Capable;
import com.ge.med.idc.ComponentCreator;
import com.ge.med.idc.DelayedPrintCapable;
import com.ge.med.idc.DicomPrintable;
import com.ge.med.idc.PaintStatCapable;
import com.ge.med.idc.XjLoader;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.filter.XpMultiImageOp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base class for viewports that show medical images.
 */
public abstract class XpViewport extends JPanel implements AnnotCapable, PaintStatCapable, DelayedPrintCapable,
		Replicable {
	/**
	 * Runnable that fires an integer property change on a component.
	 */
	protected static class IntValueDispatcher implements Runnable {
		/**
		 * Integer.MIN_VALUE doubles as the old value in run(), so any other new value counts as a
		 * change and the event fires.
		 */
		private int newVal = Integer.MIN_VALUE;
		private String propName = null;
		private JComponent jc = null;

		public IntValueDispatcher(String propName) {
			this.propName = propName;
		}

		public void setValues(JComponent jc, int newVal) {
			this.newVal = newVal;
			this.jc = jc;
		}

		/**
		 * Each setValues() arms a single firing: run() clears jc, so a later run() without new
		 * values does nothing.
		 */
		public void run() {
			if (jc != null) {
				jc.firePropertyChange(propName, Integer.MIN_VALUE, newVal);
				jc = null;
			}
		}
	}

	/**
	 * Useful for supporting multiple color lut
	 */
	public static class JamiIndexColorModel extends IndexColorModel {

		private int hash = 0;

		public JamiIndexColorModel(int[] colors) {
			// 16-bit indices over TYPE_USHORT pixels; colors must hold at least one entry, since
			// the hash reads the first and last.
			super(16,       // bits per pixel
					colors.length, // size of array
					colors, // array of RGB
					0,            // start
					false,        // exclude alpha
					-1,           // transparent index
					DataBuffer.TYPE_USHORT);
			final int ncolors = colors.length;
			final int first = colors[0];
			final int last = colors[ncolors - 1];
			// Arrays keep Object's identity hash, so two models built from equal but distinct
			// arrays will usually hash differently.
			hash = (colors.hashCode()) + first + last;
		}

		public int hashCode() {
			return hash;
		}
	}

	/**
	 * This counter helps us to uniquely identify every Vp.
	 */
	private static long portIdCnt = 100;

	static {
		// Runs once, when the class is loaded, before any viewport is built.
		XjLoader.initialize();
		if (XpPropertiesManager.getProperty("jami.verbose") != null) {
			XpPropertiesManager.printProperties();
		}

	}

	/**
	 * Fires a property change event carrying the given propagation id to the
	 * listeners registered for the property.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue, Object propagationId) {
		// Only listeners registered for this property name are notified, on the calling thread.
		// Unlike the standard firePropertyChange, the event is sent even when old and new values
		// are equal.
		final PropertyChangeListener listenersA[] = getPropertyChangeListeners(propertyName);
		if (listenersA != null) {
			PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
			event.setPropagationId(propagationId);
			for (int i = 0; i < listenersA.length; i++) {
				listenersA[i].propertyChange(event);
			}
		}
	}

	/**
	 * Every getter fetches frame n from miop again, so the values follow whatever that frame holds
	 * at call time.
	 */
	protected static class MultiImageOpImage implements XpImage {
		private int imageIndex = -1;
		private XpMultiImageOp miop = null;

		/**
		 * @param miop
		 * @param n
		 *            -th image number in miop
		 */
		public MultiImageOpImage(XpMultiImageOp miop, int n) {
			this.miop = miop;
			imageIndex = n;
		}

		public RenderedImage getPixelData() {
			return miop.getFrame(imageIndex).getPixelData();
		}

		public double getPixelDimensionX() {
			return miop.getFrame(imageIndex).getPixelDimensionX();
		}

		public double getPixelDimensionY() {
			return miop.getFrame(imageIndex).getPixelDimensionY();
		}

		public XpSlice getSlice() {
			return miop.getFrame(imageIndex).getSlice();
		}

		public double getDefaultWindowWidth() {
			return miop.getFrame(imageIndex).getDefaultWindowWidth();
		}

		public double getDefaultWindowLevel() {
			return miop.getFrame(imageIndex).getDefaultWindowLevel();
		}

		public double getRescaleIntercept() {
			return miop.getFrame(imageIndex).getRescaleIntercept();
		}

		public double getRescaleSlope() {
			return miop.getFrame(imageIndex).getRescaleSlope();
		}

		public double getAzimuth() {
			return miop.getFrame(imageIndex).getAzimuth();
		}
	}

	private static class VpDicomPrintable implements DicomPrintable {
		private XpViewport vp = null;
		private XpComponentSave cs = new XpComponentSave();

		public VpDicomPrintable(XpViewport vpClone) {
			vp = vpClone;
		}

		public String getESIString() {
			return null;
		}

		public String getOriginalImagePath() {
			return null;
		}

		public int print(Graphics g, PageFormat pf, int pi) throws PrinterException {
			// Everything goes on one page; only page index 0 exists.
			if (pi > 0) {
				return Printable.NO_SUCH_PAGE;
			}

			// Fit the viewport's aspect ratio into the imageable area
			int paperWidth = (int) pf.getImageableWidth();
			int paperHeight = (int) pf.getImageableHeight();
			int offsetX = (int) pf.getImageableX();
			int offsetY = (int) pf.getImageableY();

			// The viewport height must not be zero. Example: a 400x200 viewport (ratio 2) on a
			// 500x700 area gives dimX 1400, too wide, so the image becomes 500x250.
			double vpAr = vp.getWidth() / (double) vp.getHeight();

			double dimX = paperHeight * vpAr;
			double dimY = paperWidth / vpAr;
			int offset_x = 0;
			// Example: a 200x400 viewport (ratio 0.5) on 500x700 gives dimX 350, which fits. The
			// image is 350x700, shifted right by (500-350)/2 = 75. Only horizontal centring is
			// done; the image always starts at the top.
			if (dimX <= paperWidth) {
				offset_x = (int) ((paperWidth - dimX) * 0.5);
				paperWidth = (int) dimX;
			}
			else {
				paperHeight = (int) dimY;
			}

			Graphics2D g2d = (Graphics2D) g;
			BufferedImage bi = cs.renderOffscreen(vp, paperWidth, paperHeight, 4);
			// The drawing starts at the imageable origin plus the horizontal centring offset.
			g2d.translate(offsetX + offset_x, offsetY);
			g2d.drawImage(bi, 0, 0, null);

			return Printable.PAGE_EXISTS;
		}
	}

	/** Counts paintComponent() calls */
	private long _paintCount = 0;
	/**
	 * When set, auto_repaint() issues repaint requests; clearing it lets the
	 * caller handle invalidation itself.
	 */
	private boolean autoRepaint = true;

	/** Counts explicit requests to repaint */
	private long _repaintCount = 0;
	/** Monotonely increasing viewport id. */
	private long portId = portIdCnt++;
	/**
	 * Paint listeners notified after each paint() call.
	 */
	private List plList = new ArrayList();

	/**
	 * See logic in paint()
	 */
	private boolean hasPaintListeners = false;

	/** Current annotation language */
	private String lang = "en";

	/**
	 * Creates a viewport with a black background.
	 */
	public XpViewport() {
		super();

		setBackground(Color.black);
	}

	/**
	 * Returns this viewport if it is an instance of the named class, null
	 * otherwise.
	 */
	public Capable getCapable(String capableName) {
		try {
			Class thisClass = this.getClass();
			Class capableClass = Class.forName(capableName);
			// The named class must match this object; an unknown class name gives null rather than
			// an exception.
			if (capableClass.isAssignableFrom(thisClass) && capableClass.isInstance(this)) {
				return this;
			}
		}
		catch (ClassNotFoundException e) {
		}
		return null;
	}

	/** Returns the id assigned to this viewport on construction */
	public final long getPortId() {
		return portId;
	}

	/** Returns whether we are in auto-repaint mode */
	public final boolean isAutoRepaint() {
		return autoRepaint;
	}

	/**
	 * Sets auto-repaint mode. Defaults to true, set to false to disable
	 * operations of auto_repaint().
	 */
	public void setAutoRepaint(boolean onOff) {
		autoRepaint = onOff;
	}

	/**
	 * Refreshes the contents of the viewport.
	 */
	public abstract void refreshContents();

	/** Returns the array of images currently stored in the viewport. */
	public abstract XpMedicalImage[] getImages();

	/** Just keep a painting count */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		_paintCount++;
	}

	/**
	 * Paints the viewport, then notifies the paint listeners.
	 */
	public void paint(Graphics g) {
		// Listeners are told only after super.paint() has painted this viewport, its border and
		// its children. The size is read once before the loop, and null entries are skipped.
		super.paint(g);
		if (hasPaintListeners) {
			PaintListener paintListener = null;
			int i = 0, n = plList.size();
			while (i < n) {
				paintListener = (PaintListener) plList.get(i);
				if (paintListener != null) {
					paintListener.paintComplete(this);
				}
				i++;
			}
		}
	}

	/**
	 * Returns the number of times that the component has been painted. Can be
	 * used to determine the rate of drawing by sampling it periodically.
	 */
	public long getPaintCount() {
		return _paintCount;
	}

	/**
	 * Use depth-first search to add contained instances of the given class
	 */
	protected void addContainedRootVcs(ArrayList vcA, Component component, final Class vpClass) {
		// A match is not searched further, so only the outermost instances are collected. If this
		// viewport matches, it is the only result.
		if (vpClass.isInstance(component)) {
			vcA.add(component);
		}
		else if (component instanceof Container) {
			Component[] ca = ((Container) component).getComponents();
			int i = 0;
			while (i < ca.length) {
				addContainedRootVcs(vcA, ca[i], vpClass);
				i++;
			}
		}
	}

	/**
	 * Returns an iterator over the outermost contained components that are
	 * instances of the given class.
	 */
	public final Iterator getVcIterator(final Class vpClass) {
		ArrayList vcA = new ArrayList();
		addContainedRootVcs(vcA, this, vpClass);
		return vcA.iterator();
	}

	/** Returns null (an override will return results). */
	public String[] getAnnotationGroups() {
		return null;
	}

	/** Returns null (an override will return results). */
	public String[] getAnnotationItems() {
		return null;
	}

	/** Returns null (an override will return results). */
	public String[] getAnnotationItems(String group_name) {
		return null;
	}

	/** Does nothing by default. */
	public void setAnnotationGroup(String group_name, boolean b) {
	}

	/** Does nothing by default. */
	public void setAnnotationItems(String[] item_nameA, boolean b) {
	}

	/** Does nothing by default. */
	public void queryAnnotationItems(String[] item_nameA, boolean[] visibilityA) {
	}

	/** Returns the querying of an annotation item (an override will return results). */
	public boolean queryAnnotationItem(String item) {
		return false;
	}

	/** Does nothing by default. */
	public void setAnnotationVisible(boolean b) {
	}

	/** Returns false by default. */
	public boolean isAnnotationVisible() {
		return false;
	}

	/** Sets the annotation generator for subsequent viewing; does nothing by default. */
	public void setAnnotationGenerator(Class annotationGenerator, Properties prop) {
	}

	/** Always returns null. */
	public XpAnnotationGenerator getAnnotationGenerator() {
		return null;
	}

	/** Sets this viewport's annotation color; does nothing by default. */
	public void setAnnotationColor(Color c) {
	}

	/**
	 * Returns this viewport's annotation color; null by default.
	 */
	public Color getAnnotationColor() {
		return null;
	}

	/**
	 * Stores the annotation language and passes it to
	 * applyAnnotationLanguage(), which subclasses override to act on it.
	 */
	public final void setAnnotationLanguage(String language) {
		// lang is stored first, so getAnnotationLanguage() already returns the new value inside
		// applyAnnotationLanguage().
		lang = language;
		applyAnnotationLanguage(language);
	}

	/**
	 * Returns the annotation language, "en" by default.
	 */
	public final String getAnnotationLanguage() {
		return lang;
	}

	/** Nothing will effectively be done; this is a default method. */
	protected void applyAnnotationLanguage(String language) {
	}

	/** {@inheritDoc} */
	public void setComponentCreator(ComponentCreator componentCreator) {
		throw new UnsupportedOperationException("Method setComponentCreator() not yet implemented.");
	}

	/** Releases the viewport's resources; does nothing by default. */
	public void dispose() {
	}

	/** Clears the viewport's graphics; does nothing by default. */
	public void clearGraphics() {
	}

	/**
	 * Returns the number of repaint requests made through request_repaint().
	 */
	public final long getRepaintCount() {
		return _repaintCount;
	}

	/**
	 * Invokes repaint and increments the repaint request counter.
	 */
	public final void request_repaint() {
		// Swing may merge several repaint() calls into one paint, so this count can exceed
		// getPaintCount().
		repaint();
		_repaintCount++;
	}

	/**
	 * Request to repaint iff auto repaint has been enabled
	 */
	public final void auto_repaint() {
		if (autoRepaint) {
			request_repaint();
		}
	}

	/** Returns null by default; getPrintable() needs a non-null copy. */
	public Object clone() {
		return null;
	}

	public abstract XpImage getImageAt(int index);

	/** Image print via-viewport */
	public Printable getPrintable() {
		// With the default clone() this is null, so callers must handle a null Printable.
		XpViewport vpClone = (XpViewport) clone();
		if (vpClone != null) {
			return new VpDicomPrintable(vpClone);
		}
		else {
			return null;
		}
	}

	/**
	 * Adds a <code>PaintListener</code> to the list of paint listeners.
	 */
	public final void addPaintListener(PaintListener pl) {
		// Duplicates are kept, and such a listener is notified once per entry.
		plList.add(pl);
		hasPaintListeners = true;
	}

	/**
	 * Removes a <code>PaintListener</code> from the list of paint
	 * listeners.
	 */
	public final void removePaintListener(PaintListener pl) {
		// Removes only the first occurrence; the flag is cleared only once the list is empty.
		plList.remove(pl);
		int n = plList.size();
		if (n <= 0) {
			hasPaintListeners = false;
		}
	}
}
