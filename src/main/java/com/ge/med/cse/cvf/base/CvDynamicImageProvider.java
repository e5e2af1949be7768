/*
 * Collects images that arrive in the local DM database for the series shown in a composite port
 * and hands them to that port in batches. attachPort records the series instance UID and series
 * number from the port's first frame and subscribes to database events. Each matching event queues
 * one image, and updateImages flushes the queue onto the port on the event dispatch thread. A
 * content change re-reads the series identity, and a frame index change forces a flush.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMEvent;
import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMSession;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class CvDynamicImageProvider  {
	private static final Logger logger = Logger.getLogger(
            CvDynamicImageProvider.class.getName()); 
	/**
	 * Static, so the session is shared by all instances; notAdded is per instance and records
	 * whether this instance's listener is registered with it.
	 */
	private static DMSession session_ = null;
	private XpCompositePort port_ = null;
	private String seriesUID_ = null;
	private String seriesID_ = null;

	/**
	 * DICOM tag (0020,000E), series instance UID; sid is (0020,0011), series number. Both are
	 * reused as buffers on every read.
	 */
	private XpDicomElement suid = new XpDicomElement(0x0020, 0x000E);
	private XpDicomElement sid = new XpDicomElement(0x0020, 0x0011);
	private ArrayList<DMImage> _imageList = new ArrayList<DMImage>();
	/**
	 * Without forcing, a flush happens once more than this many images are pending, i.e. from the
	 * sixth.
	 */
	private static final int  MAX_IMAGES = 5;
	private boolean notAdded = true;
	/**
	 * Creates instance of CvDynamicImageProvider
	 */
	CvDynamicImageProvider(XpCompositePort port) {
		session_ = CvUtils.getDMSystem().getLocalDB();
		
		attachPort(port);
	}
	
	public void attachPort(XpCompositePort port) {
		// Re-attaching the same port does nothing, so pending images and series identity are kept.
		if (port_ == port) return;
		
		if (port_ != null) {
			port_.removePropertyChangeListener("CONTENT_CHANGED", seriesChangeListener);
			port_.removePropertyChangeListener("FrameIndex", updateListener);
			if (session_ != null) {
				session_.removeDMEventListener(dmEventListener);
				notAdded = true;
			}
		}		
		port_ = port;
		seriesID_ = null;
		seriesUID_ = null;

		// Images queued for the previous port are discarded.
		synchronized (this) {
			_imageList.clear();
		}

		if (port_ != null) {
			if (port_.getNumFrames() > 0) {
				XpImage img = port_.getFrame(0);

				if (img instanceof XpDicomObject) {
					((XpDicomObject)img).getValues(new XpDicomElement[] {suid, sid});
					seriesID_ = sid.getStringValue();
					seriesUID_ = suid.getStringValue();				
				}

				// Events are subscribed here only when the port already has a frame; otherwise the
				// content change listener subscribes later.
				if (session_ != null && notAdded) {
					session_.addDMEventListener(1, dmEventListener);
					notAdded = false;
				} 
			}

			port_.addPropertyChangeListener("CONTENT_CHANGED", seriesChangeListener);
			port_.addPropertyChangeListener("FrameIndex", updateListener);
		}
	}
	
	protected void handleFilteredDMEvent(DMEvent event) {
		// Reads the series identity of the composite named by the event; only a match on both UID
		// and number queues its first image.
		DMComposite comp = session_.getComposite(event.getSource().toString());
		String uid = (String)comp.getValue(0x0020, 0x000E);
		String id = (String)comp.getValue(0x0020, 0x0011);
		if (uid.equals(seriesUID_) && id.equals(seriesID_)) {
			synchronized (this) {
				_imageList.add(comp.getImages(null)[0]);
			}
		}
		
		// Runs for every event, so a queued backlog can also be flushed by a non-matching event.
		updateImages(false);
   }
   
	/**
	 * Thread-safe update (from outside of awt thread) of images
	 * @param forceUpdate update even if only few images are pending
	 */        
	private synchronized void updateImages(boolean forceUpdate) {
		if (_imageList.size() > 0) {
			// During cine playback nothing is flushed; images stay queued for a later call.
			if (port_.getCine()) {
				logger.fine ("updateImages() : Cine paging in progress, cannot update image list !!");
				return;
			}

			// Flushes early while the port shows fewer frames than tiles, e.g. a 2 by 2 layout
			// holding 3 frames gets each new image at once.
			int nports =port_.getRows()*port_.getCols();

			if (forceUpdate || _imageList.size() > MAX_IMAGES || 
					 nports > port_.getNumFrames()) {
				logger.fine ("updateImages() : Updating image list with " + 
						_imageList.size() + " images");
			 
				// Snapshot and clear happen under the lock; the port is updated later on the event
				// dispatch thread from the snapshot.
				final DMImage[] imgs = _imageList.toArray(new DMImage[_imageList.size()]);
				_imageList.clear();
			
				   SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							port_.setFrames(imgs);
						}
					});
			}	
		}
	}

	private PropertyChangeListener seriesChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {   
		    // Only a new value of Integer 1 is handled; other content changes are ignored.
		    if (evt.getNewValue() instanceof Integer && 
		    		1 == ((Integer)evt.getNewValue()).intValue()) {
		    	if (session_ == null) {
		    		session_ = CvUtils.getDMSystem().getLocalDB();
		    	}
		    	
				if (session_!= null && notAdded) {
					// Removing before adding keeps the listener from being registered twice on the
					// shared session.
					session_.removeDMEventListener(dmEventListener);
					session_.addDMEventListener(1, dmEventListener);
					notAdded = false;
				} else 
					logger.info("CvDynamicImageProvider.seriesChangeListener : session is NULL !!");

				if (port_.getNumFrames() > 0) {
					XpImage img = port_.getFrame(0);
					if (img instanceof XpDicomObject) { 
						((XpDicomObject)img).getValues(new XpDicomElement[] {suid, sid});
						// A different series on the port drops images queued for the old one.
						if (seriesUID_ == null || !seriesUID_.equals(suid.getStringValue()) ||
								seriesID_ == null || !seriesID_.equals(sid.getStringValue())) {
							seriesID_ = sid.getStringValue();
							seriesUID_ = suid.getStringValue();				
							synchronized (CvDynamicImageProvider.this) {
								_imageList.clear();
							}
						}
					}
				}
		    } 
		}  
	};

	private PropertyChangeListener updateListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {   
			// Any frame index change pushes whatever is pending, regardless of count.
			updateImages(true);
		}  
	};

	private DMEventListener dmEventListener = new DMEventListener() {
		public void actionPerformed(DMEvent event) {
			// Only events with ID 1 are handled, the same ID the listener is registered with.
			if (event.getID() == 1) {
				handleFilteredDMEvent(event);
			}
		}
	};
}
