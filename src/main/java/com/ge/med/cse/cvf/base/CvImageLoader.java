/*
 * Fills series displayers of the viewer framework from DM data through one shared instance.
 * gspsLoader reads the presentation state's stream, gathers the SOP instance UIDs it references,
 * looks each up in the presentation state's own session, sorts the found images, and hands the
 * images and then the presentation state to the displayer on the Swing event thread.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpCPI;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.platform.dm.XpDMgsps;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Loads data into the series displayers of the viewer framework.
 */
public class CvImageLoader {

	private static final Logger logger_ = Logger.getLogger(CvImageLoader.class.getName());

	private static final CvImageLoader instance_ = new CvImageLoader();

	public static CvImageLoader getInstance() {
		return instance_;
	}

	/**
	 * Shows a presentation state (GSPS): the images that it references, found in its
	 * session by their SOP instance UIDs, go into the displayer, and the presentation
	 * state is applied to them.
	 */
	public void gspsLoader(final CvSeriesDisplayer displayer, DMComposite pr) {
		InputStream is = pr.getInputStream();
		final XpCPI cpi;
		// The stream is closed in finally whether or not getCPI throws; an error on closing is
		// logged at FINE and does not stop the load.
		try {
			cpi = XpDMgsps.getCPI(is);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger_.log(Level.FINE, "cannot close the presentation state stream", e);
				}
			}
		}
		if (cpi == null) {
			logger_.log(Level.WARNING, "cannot read the presentation state " + pr.getID());
			return;
		}

		// The LinkedHashSet drops a UID referenced by more than one item and keeps the order of
		// first sight: display area refs A, B and VOI LUT refs B, C give A, B, C.
		Set<String> uids = new LinkedHashSet<String>();
		addReferences(cpi.getDisplayedArea(), uids);
		addReferences(cpi.getSoftcopyVoiLut(), uids);
		addReferences(cpi.getGraphicAnnotation(), uids);

		DMSession session = pr.getSession();
		List<DMImage> images = new ArrayList<DMImage>();
		for (String uid : uids) {
			// A UID not found in the session is skipped, so the displayer gets only the images
			// present; with none found it gets an empty array.
			DMObject obj = session.getDMObject(uid, "image");
			if (obj != null)
				images.addAll(Arrays.asList(obj.getImages(null)));
		}
		DMImage[] dmImages = images.toArray(new DMImage[images.size()]);
		CvUtils.sortImages(dmImages);
		final XpMedicalImage[] toSet = new XpMedicalImage[dmImages.length];
		for (int i = 0; i < dmImages.length; i++)
			toSet[i] = new XpMedicalDmImage(dmImages[i]);

		// The displayer is changed on the event thread, and the images are set before the CPI so
		// that the presentation state has images to apply to.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				displayer.setImages(toSet);
				displayer.setCvCPI(cpi);
			}
		});
	}

	private static void addReferences(List items, Set<String> uids) {
		for (int i = 0; items != null && i < items.size(); i++) {
			List refs = ((XpCPI.GSPSItem) items.get(i)).refImgSequence;
			for (int j = 0; j < refs.size(); j++) {
				String uid = ((XpCPI.GSPSFrame) refs.get(j)).SOPInstanceUID;
				// Null and empty UIDs are skipped; trimming lets a UID padded with a space match
				// the same UID without it.
				if (uid != null && uid.length() > 0)
					uids.add(uid.trim());
			}
		}
	}
}
