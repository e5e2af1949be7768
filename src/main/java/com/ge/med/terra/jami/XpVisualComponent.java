package com.ge.med.terra.jami;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.capable.CTransformCapable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * Base class for the viewing components (VC) of a viewport in JAMI. Children
 * are stacked with an XpStackLayout, and points are transformed between
 * coordinate systems, delegating to the parent VC where needed.
 */
public class XpVisualComponent extends JComponent implements CTransformCapable, ComponentListener {

	/**
	 * Shared by all instances and handed out by getRAS2LPS(), so it must never be modified.
	 * Negating x and y (m[0], m[5]) is its own inverse, so it serves both directions.
	 */
	private static CTransform flipRAS2LPS = new CTransform();
	static {
		flipRAS2LPS.loadIdentity();
		flipRAS2LPS.m[0] = -1.0;
		flipRAS2LPS.m[5] = -1.0;
	}

	/**
	 * Assists determination of paint containment between components and
	 * otherwise
	 */
	private Rectangle containBuf = new Rectangle();

	/**
	 * Scratch rectangle for bounds queries.
	 */
	private Rectangle tempRect1 = new Rectangle();

	/** Intermediate value for transformation of points (image coordinates) */
	private CPoint imgPoint = new CPoint((byte) 0);

	/** Intermediate value for transformation of points (display coordinates) */
	private CPoint dispPoint = new CPoint((byte) 1);

	/**
	 * Reused result of normalized-to-other transformations.
	 */
	private CTransform normToDisplay = new CTransform();

	/**
	 * Reused result of other-to-normalized transformations.
	 */
	private CTransform dispToNorm = new CTransform();

	/**
	 * Returns the transform that flips the x and y axes between RAS and LPS
	 * patient coordinates.
	 */
	protected final CTransform getRAS2LPS() {
		return flipRAS2LPS;
	}

	/** Simple constructor */
	public XpVisualComponent() {
		this("XpVisualComponent");
	}

	/**
	 * Creates a component with the given name.
	 */
	public XpVisualComponent(String name) {
		super();

		setName(name);

		// Children are stacked on top of each other. A non-opaque VC lets the layers beneath it
		// show through.
		setPreferredSize(new Dimension(256, 256));
		setLayout(new XpStackLayout());
		setOpaque(false);
		normToDisplay.loadIdentity();
		dispToNorm.loadIdentity();
		// The handlers here are empty; subclasses override them to react to their own resizing or
		// moving.
		addComponentListener(this);
	}

	/** Convenience */
	public final XpVisualComponent getXpVisualComponentParent() {
		Container parent = getParent();
		if (parent instanceof XpVisualComponent) {
			return (XpVisualComponent) parent;
		}
		return null;
	}

	/**
	 * Determines whether a point in the coordinate space of this component
	 * lies within any child component. This method returns true if
	 * <strong>any</strong> child includes the point and false otherwise.
	 */
	public boolean contains(int x, int y) {
		// Confirm that at least one child has contained the point
		// in question
		Component[] ca = getComponents();
		int i = 0, n = ca.length;
		while (i < n) {
			ca[i].getBounds(containBuf);
			// Child contains() takes child-local coordinates. Example: a child at (10,20) tests
			// the point (15,25) as (5,5). A VC without children contains no point.
			if (ca[i].contains(x - containBuf.x, y - containBuf.y)) {
				return true;
			}
			i++;
		}
		return false;
	}

	/**
	 * Determines whether a point in the coordinate space of this component
	 * lies within any child component. This method returns true if
	 * <strong>any</strong> child includes the point and false otherwise.
	 */
	public final boolean contains(java.awt.Point p) {
		return contains(p.x, p.y);
	}

	/**
	 * Returns a description of the directly contained XpVisualComponent
	 * instances.
	 */
	public final synchronized String getTreeDiagram() {
		// Lists direct children only. The first VC shows its class and name, later ones their
		// name; with none the result is "name[]".
		String buf = getName() + "[";
		Component[] ca = getComponents();
		int i = 0, n = ca.length;
		boolean f = true;
		while (i < n) {
			if (ca[i] instanceof XpVisualComponent) {
				final XpVisualComponent vc = (XpVisualComponent) ca[i];
				if (f) {
					buf += (vc.getClass().getName() + "(" + vc.getName() + ")");
					f = false;
				}
				else {
					buf += ", " + vc.getName();
				}
			}
			i++;
		}
		buf += "]";
		return buf;
	}

	/**
	 * Transforms a display point, atp, to an image coordinate point. The
	 * result is returned in <code>iptP</code>.
	 */
	public final boolean transformDisplayToImage(Point2D atp, Point2D iptP) {
		// z is set to 0 and dropped from the result. The code 0 denotes image coordinates and 1
		// display coordinates.
		dispPoint.setLocation(((Point2D) atp).getX(), ((Point2D) atp).getY(), 0.0);
		transform(dispPoint, imgPoint, (byte) 0);
		iptP.setLocation(imgPoint.x, imgPoint.y);
		return true;
	}

	/**
	 * Transforms a display pixel point, atp, to an image coordinate point. The
	 * result is returned in <code>iptP</code>.
	 */
	public final boolean transformDisplayToImage(Point atp, Point2D iptP) {
		dispPoint.setLocation(atp.x, atp.y, 0.0);
		transform(dispPoint, imgPoint, (byte) 0);
		iptP.setLocation(imgPoint.x, imgPoint.y);
		return true;
	}

	/**
	 * Transforms an image coordinate point, iptP, to a display point. The
	 * result is returned in <code>atp</code>.
	 */
	public final boolean transformImageToDisplay(Point2D iptP, Point2D atp) {
		imgPoint.setLocation(((Point2D) iptP).getX(), ((Point2D) iptP).getY(), 0.0);
		transform(imgPoint, dispPoint, (byte) 1);
		atp.setLocation(dispPoint.x, dispPoint.y);
		return true;
	}

	/**
	 * Transforms inP into the coordinate system outc, storing the result in
	 * outP. Transforms this component can't supply are looked up in its
	 * parent. Returns false if no transform was found.
	 */
	public final boolean transform(CPoint inP, CPoint outP, byte outc) {
		// Not reentrant: the point and matrix scratch fields are shared by every call on this
		// instance.
		if (inP.csystem == outc) {
			outP.setPoint(inP);
			return true;
		}
		CTransform tr = getTransform(inP.csystem, outc);
		if (tr != null) {
			// inP is copied before the in-place transform, so inP and outP may be the same object.
			outP.setPoint(inP);
			tr.transform(outP);
			outP.csystem = outc;
			return true;
		}
		// Reached only if an override of getTransform() returns null; this class always returns a
		// matrix.
		return false;
	}

	/**
	 * Transforms a point from current coordinate space to specified coordinate
	 * space. A new point will be allocated and returned.
	 */
	public final CPoint transform(CPoint inP, byte outc) {
		CPoint serP = new CPoint();
		if (transform(inP, serP, outc)) {
			return serP;
		}
		return null;
	}

	/**
	 * Returns the transform from coordinate system inS to outS. Transforms from
	 * or to normalized coordinates (3) are built from the display transform
	 * scaled by the current size of this component.
	 * 
	 * @param inS
	 *            the input coords
	 * @param outS
	 *            the desired output coords
	 */
	public CTransform getTransform(byte inS, byte outS) {
		if (inS == outS) {
			return CTransform.Identity;
		}

		// Normalized coordinates as input
		if (inS == 3) {
			// Needs a non-zero size: before layout the bounds are 0, and dispToNorm would divide
			// by zero. The returned matrices are this component's reused fields, overwritten by
			// the next call, so callers must copy them before keeping them.
			getBounds(tempRect1);
			int width = tempRect1.width, height = tempRect1.height;
			CTransform tx = getClassicTransform((byte) 1, outS);
			normToDisplay.load(tx);
			// Scale transformation matrix by the current size of the component
			normToDisplay.m[0] *= width;
			normToDisplay.m[4] *= width;
			normToDisplay.m[8] *= width;
			normToDisplay.m[12] *= width;
			normToDisplay.m[1] *= height;
			normToDisplay.m[5] *= height;
			normToDisplay.m[9] *= height;
			normToDisplay.m[13] *= height;
			return normToDisplay;
		}
		else if (outS == 3) {
			getBounds(tempRect1);
			int width = tempRect1.width, height = tempRect1.height;
			CTransform tx = getClassicTransform(inS, (byte) 1);
			dispToNorm.load(tx);
			// Process dispToNorm scale
			double wd = 1.0 / width, hd = 1.0 / height;
			dispToNorm.m[0] *= wd;
			dispToNorm.m[1] *= wd;
			dispToNorm.m[2] *= wd;
			dispToNorm.m[3] *= wd;
			dispToNorm.m[4] *= hd;
			dispToNorm.m[5] *= hd;
			dispToNorm.m[6] *= hd;
			dispToNorm.m[7] *= hd;
			return dispToNorm;
		}
		else {
			return getClassicTransform(inS, outS);
		}
	}

	/**
	 * Returns the transform between coordinate systems that don't involve
	 * normalized coordinates: the RAS/LPS flip is handled here, everything
	 * else is asked of the parent VC, or the identity if there is none.
	 */
	private CTransform getClassicTransform(byte inS, byte outS) {
		if (inS == outS) {
			return CTransform.Identity;
		}

		// Conversion between the two patient coordinate systems
		if ((inS == 2) && (outS == 4)) {
			// Return the axis flip matrix
			return getRAS2LPS();
		}
		else if ((inS == 4) && (outS == 2)) {
			return getRAS2LPS();
		}

		// If all else fails, we will have to pass up a level
		XpVisualComponent pvc = getXpVisualComponentParent();
		if (pvc != null) {
			return pvc.getTransform(inS, outS);
		}
		else {
			return CTransform.Identity;
		}
	}

	/**
	 * Finds parent of a component of a specific class; returns null if there is
	 * no parent of the class
	 * 
	 * @param childC
	 *            child component to start the search from
	 * @param parentClass
	 *            class of the parent to search for
	 * @return parent with that class or null
	 */
	public final Component findParentByClass(Component childC, Class parentClass) {
		// childC itself is never tested, and the search does not depend on this component.
		Container parent = childC.getParent();
		if (parent == null) {
			return null;
		}
		if (parentClass.isInstance(parent)) {
			return parent;
		}
		return findParentByClass(parent, parentClass);
	}

	/**
	 * Scans inner components of this XpVisualComponent and returns an inner
	 * XpVisualComponent matching vcName; if no match is found, returns null.
	 * 
	 * @param vcName
	 *            the name of the desired inner XpVisualComponent
	 * @return inner XpVisualComponent matching vcName or null
	 */
	public final XpVisualComponent findXpVisualComponentByName(String vcName) {
		// Look at all of the components of this component and scan each one to
		// look at whether it is a standard VC or not -- scans the tree
		Component[] ca = getComponents();
		// Pre-order: the first child's whole subtree is searched before the second child. This
		// component's own name is never compared.
		int i = 0;
		while (i < ca.length) {
			if (ca[i] instanceof XpVisualComponent) {
				XpVisualComponent vc = (XpVisualComponent) ca[i];
				if (vc.getName().equals(vcName)) {
					return vc;
				}
				vc = vc.findXpVisualComponentByName(vcName);
				if (vc != null) {
					return vc;
				}
			}
			i++;
		}
		return null;
	}

	/**
	 * Returns this component if it is an instance of the given class,
	 * otherwise searches the contained XpVisualComponent tree depth-first for
	 * one.
	 * 
	 * @param vcClass
	 *            class instance query parameter
	 * @return the XpVisualComponent matching the given class or null
	 */
	public final XpVisualComponent findXpVcByClass(Class vcClass) {
		// Unlike the name search, this component itself can match. Only XpVisualComponent children
		// are descended into, so a VC inside a plain Container is not found.
		if (vcClass.isInstance(this)) {
			return this;
		}
		// Do the recursion on everyone in this guy
		Component[] ca = getComponents();
		int i = 0;
		while (i < ca.length) {
			if (ca[i] instanceof XpVisualComponent) {
				XpVisualComponent vc = (XpVisualComponent) ca[i];
				vc = vc.findXpVcByClass(vcClass);
				if (vc != null) {
					return vc;
				}
			}
			i++;
		}
		return null;
	}

	/**
	 * Returns false by default.
	 */
	public boolean isAutoRepaint() {
		return false;
	}

	/**
	 * Does nothing by default.
	 */
	public void setAutoRepaint(boolean b) {
	}

	public void componentResized(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}

	public Capable getCapable(String capableName) {
		try {
			Class capableClass = Capable.class;
			Class myClass = Class.forName(capableName);
			// The named class must extend Capable and be implemented by this. XpViewport's version
			// drops the first test.
			if (capableClass.isAssignableFrom(myClass) && myClass.isInstance(this)) {
				return this;
			}
		}
		catch (ClassNotFoundException e) {
		}
		return null;
	}
}
