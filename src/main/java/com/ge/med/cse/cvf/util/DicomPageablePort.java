package com.ge.med.cse.cvf.util;

import com.ge.med.cse.cvf.annotation.XpCVAnnotationGenerator;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpViewport;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <code>Pageable</code> implementation for printing the <code>FramePositioningCapable</code>
 * <code>XpViewport</code> in paged format
 * 
 */
public class DicomPageablePort implements Pageable {

	private XpViewport port_ = null;
	private int start_ = 0;
	private int end_ = 0;
	private int interval_ = 1;
	private int numpages = 0;
	private boolean isRefAllOn_ = false;
	private String annotLevel_;
	private int customAnnotMask_;
	private int[] annotkey = null;

	/**
	 * Pages are built once per index and reused until disposePrintable or dispose.
	 */
	private HashMap<Integer, DicomPrintablePort> cache = new HashMap<Integer, DicomPrintablePort>();

	/**
	 * Creates a <code>DicomPageablePort</code> for an <code>XpViewport</code>
	 * 
	 * @param port
	 *            the <code>XpViewport</code> to use for printing
	 * @param startindex
	 *            the starting frame index for printing the pages (0 based)
	 * @param endindex
	 *            the ending frame index for printing the pages (0 based)
	 * @param interval
	 *            the frame interval for printing the pages
	 */
	public DicomPageablePort(XpViewport port, int startindex, int endindex,
			int interval) {

		// could be composite !!
		if (port instanceof FramePositioningCapable) {
			port_ = port;
		} else {
			throw new IllegalArgumentException("Port not FramePositioningCapable !!");
		}

		start_ = (startindex < 0) ? 0 : startindex;
		// start is clamped to 0 and end to the last frame.
		end_ = (endindex >= ((FramePositioningCapable) port_).getNumFrames()) ? ((FramePositioningCapable) port_)
				.getNumFrames() - 1
				: endindex;

		interval_ = interval;
		// Example: start 2, end 10, interval 3 gives (8/3)+1 = 3 pages, for frames 2, 5 and 8.
		numpages = (((end_ - start_) / interval_) + 1);

	}

	/**
	 * Truns reference lines On/Off
	 * 
	 * @param refOn
	 *            flag indicating whether ref-all lines need to be diplayed in
	 *            this page
	 */
	public void setReferenceOn(boolean refOn) {
		isRefAllOn_ = refOn;
	}

	/**
	 * Cleans up caches and reference ref lines (if any)
	 */
	public void dispose() {
		// remove all logical pages
		Iterator it = cache.values().iterator();
		while (it.hasNext()) {
			DicomPrintablePort p = (DicomPrintablePort) it.next();
			p.dispose();
		}
		cache.clear();

		// remove reference line/s
		if (isRefAllOn_) {
			XpReferenceImageApp.removeReferenceImage(port_, false);
		}
		// The port is disposed and cleared, so this object cannot print afterwards.
		port_.dispose();
		port_ = null;
	}

	/**
	 * Specifies the annotation level to be printed on the film
	 * 
	 */
	public void setFilmAnnotationSetting(String annotLevel,
			int customAnnotMask) {
		this.annotLevel_ = annotLevel;
		this.customAnnotMask_ = customAnnotMask;
	}

	/**
	 * Specifies attributes that are printed in a larger font
	 * 
	 */
	public void setLargeFontKeys(int[] akey) {
		annotkey = akey;
	}

	public int getNumberOfPages() {
		return numpages;
	}

	public PageFormat getPageFormat(int pageIndex)
			throws IndexOutOfBoundsException {
		if (pageIndex < 0 || pageIndex >= numpages) {
			throw new ArrayIndexOutOfBoundsException(pageIndex + " >= "
					+ numpages);
		}

		// default page format
		return new PageFormat();
	}

	/**
	 * Only for a page already returned by getPrintable and not yet disposed.
	 */
	public void disposePrintable(int pageIndex) {
		DicomPrintablePort p = (DicomPrintablePort) cache
				.get(new Integer(pageIndex));
		p.dispose();
		cache.remove(new Integer(pageIndex));
	}

	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
		if (pageIndex < 0 || pageIndex >= numpages) {
			throw new ArrayIndexOutOfBoundsException(pageIndex + " >= " + numpages);
		}
		Printable printable = null;

		// get from cache if available
		if ((printable = (Printable) cache.get(new Integer(pageIndex))) != null) {
			return printable;
		}

		int frameindex = start_ + (pageIndex * interval_);

		// Checked again against the port's current frame count.
		if (frameindex < 0 || frameindex >= ((FramePositioningCapable) port_).getNumFrames()) {
			throw new ArrayIndexOutOfBoundsException(frameindex + " >= " + ((FramePositioningCapable) port_).getNumFrames());
		}

		((FramePositioningCapable) port_).setFrameIndex(frameindex);

		XpViewport vp = null;
		// take a copy (clone)
		if (port_ instanceof XpCompositePort) {
			// The copy is made from sub-port 0.
			vp = (XpViewport) ((XpCompositePort) port_).getPort(0).clone();
		} else {
			vp = (XpViewport) port_.clone();
		}

		if (isRefAllOn_) {
			XpReferenceImageApp.copyRefPort(port_, vp, 0);
			// Marks the copy as carrying reference lines.
			vp.putClientProperty("reference_viewport", "true");
		}
		
		// get from property - do not put there hardcoded !!
		String annonGenerator = CvPropertiesManager.getProperty("cvf.annotation.generator", XpCVAnnotationGenerator.class.getName());

		try {
			vp.setAnnotationGenerator(Class.forName(annonGenerator, true, this.getClass().getClassLoader()), null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			// Falls back to the default annotation generator.
			vp.setAnnotationGenerator(XpCVAnnotationGenerator.class, null);
		}		
		
		printable = new DicomPrintablePort(vp);
		// use film settings
		((DicomPrintablePort) printable).setFilmAnnotationItems(
				annotLevel_, customAnnotMask_);
		// use largar font
		if (annotkey != null) {
			((DicomPrintablePort) printable).setLargeFontAnnotation(annotkey);
		}
		// cache it
		cache.put(new Integer(pageIndex), (DicomPrintablePort) printable);

		return printable;
	}

}
