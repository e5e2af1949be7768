package com.ge.med.cse.cvf.util;

import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.idc.DicomPrintable;
import com.ge.med.terra.jami.XpComponentSave;
import com.ge.med.terra.jami.XpViewport;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * One printed page: a copy of a port drawn into the imageable area of the page, with
 * the film's annotation settings.
 */
public class DicomPrintablePort implements DicomPrintable {

	/** Film annotation levels. */
	public static final String ANNOT_NONE = "NONE";
	public static final String ANNOT_CUSTOM = "CUSTOM";

	private XpViewport vp_;
	private XpComponentSave cs_ = new XpComponentSave();

	public DicomPrintablePort(XpViewport vp) {
		vp_ = vp;
	}

	/**
	 * "NONE" hides the annotation; "CUSTOM" shows the annotation groups whose bit is set
	 * in the mask (bit i for group i); any other level keeps the port's annotation.
	 */
	public void setFilmAnnotationItems(String annotLevel, int customAnnotMask) {
		if (ANNOT_NONE.equalsIgnoreCase(annotLevel)) {
			vp_.setAnnotationVisible(false);
		} else if (ANNOT_CUSTOM.equalsIgnoreCase(annotLevel)) {
			String[] groups = vp_.getAnnotationGroups();
			for (int i = 0; groups != null && i < groups.length; i++)
				vp_.setAnnotationGroup(groups[i], (customAnnotMask & (1 << i)) != 0);
		}
	}

	public void setLargeFontAnnotation(int[] annotKeys) {
		XPDisplayPrefsUtils.setLargeFontAnnotation(vp_, annotKeys);
	}

	public String getESIString() {
		return null;
	}

	public String getOriginalImagePath() {
		return null;
	}

	/** The port keeps its aspect ratio, as large as the imageable area allows. */
	public int print(Graphics g, PageFormat pf, int pi) throws PrinterException {
		if (pi > 0 || vp_ == null)
			return Printable.NO_SUCH_PAGE;
		double w = pf.getImageableWidth();
		double h = pf.getImageableHeight();
		double scale = Math.min(w / vp_.getWidth(), h / vp_.getHeight());
		int pw = (int) (vp_.getWidth() * scale);
		int ph = (int) (vp_.getHeight() * scale);
		BufferedImage bi = cs_.renderOffscreen(vp_, pw, ph, XpComponentSave.BYTE_BGR);
		Graphics2D g2d = (Graphics2D) g;
		g2d.translate(pf.getImageableX() + (w - pw) / 2, pf.getImageableY());
		g2d.drawImage(bi, 0, 0, null);
		return Printable.PAGE_EXISTS;
	}

	public void dispose() {
		CvUtils.dispose(vp_);
		vp_ = null;
	}
}
