package com.ge.med.cse.cvf.base;

import com.ge.med.StdAnno.DefaultApStyle;
import com.ge.med.cse.cvf.annotation.XpCVAnnotation;
import com.ge.med.cse.cvf.annotation.XpCVAnnotationGenerator;
import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.cse.cvf.idc.XpCPICapable;
import com.ge.med.cse.cvf.idc.XpCineCapable;
import com.ge.med.cse.cvf.idc.XpClipRoiActor;
import com.ge.med.cse.cvf.idc.XpPropagationCapable;
import com.ge.med.cse.cvf.idc.XpReportCursorCapable;
import com.ge.med.cse.cvf.idc.XpRowColCapable;
import com.ge.med.cse.cvf.idc.XpTickMarkCapable;
import com.ge.med.cse.cvf.roi.CvContinuousReporter;
import com.ge.med.cse.cvf.roi.CvImageMatte;
import com.ge.med.cse.cvf.util.CvCPI;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.Selectable;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpAppContext;
import com.ge.med.terra.jami.XpCPI;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageOrientation;
import com.ge.med.terra.jami.XpImageScene;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.XpSeriesDisplayer;
import com.ge.med.terra.jami.XpTickMarkRuler;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.XpViewportManager;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.capable.Visible;
import com.ge.med.terra.jami.platform.dm.XpDMgsps;
import com.ge.med.terra.jami.render.XpColorOverlay;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.roi.XpFreeHandRoi;
import com.ge.med.terra.jami.roi.XpRoiEvent;
import com.ge.med.terra.jami.roi.XpRoiEventListener;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;
import com.ge.med.terra.xpv.mouseController.LeftMouseButtonModeCapable;
import com.ge.med.terra.xpv.ui.ActiveAnnotationControl;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.image.IndexColorModel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

public class CvSeriesDisplayer extends XpSeriesDisplayer implements XpPropagationCapable, XpReportCursorCapable,
                XpTickMarkCapable, XpCPICapable, XpCineCapable, XpRowColCapable, PropertyChangeListener {
	// Logger
	private static final Logger logger = Logger.getLogger(CvSeriesDisplayer.class.getName());
	/**
	 * Cine state is kept here rather than in the superclass, so getCine reflects only calls to
	 * setCine on this object.
	 */
	private boolean _cineOn = false;
	/**
	 * Frames-per-unit rate reported through getCineRate; setCineRate fires "CineRate" with the old
	 * and new values.
	 */
	private int _cineRate = 10;

	/**
	 * Interpolation hint in force before cine started; setCine(false) restores it.
	 */
	private Object prevInterpolationHint = RenderingHints.VALUE_INTERPOLATION_BILINEAR;

	/**
	 * Read from "cvf.cine.quality" in the static block; "high" and "normal" pick the interpolation
	 * used during cine, and any other value leaves the hint unchanged.
	 */
	private static String cineQuality = "normal";

	/**
	 * One continuous reporter per port, where reporter i is attached to port i's image component;
	 * the first entry's visibility stands for the whole report cursor.
	 */
	private ArrayList<CvContinuousReporter> _cReporters = new ArrayList<CvContinuousReporter>();
	/**
	 * Horizontal rulers, one per port, created lazily and only hidden on removal so later calls
	 * can show them again.
	 */
	private ArrayList<XpTickMarkRuler> horTickMarkComps = new ArrayList<XpTickMarkRuler>();
	private ArrayList<XpTickMarkRuler> verTickMarkComps = new ArrayList<XpTickMarkRuler>();
	/**
	 * Snapshot of the selected scene's render attributes; updatePropRenderAttributes diffs against
	 * it to find what the user changed, then overwrites it.
	 */
	private XpImageRenderAttributes selectedSceneIRA = new XpImageRenderAttributes();
	public static final String ACTIVEANNOTATION = "ActiveAnnotation";
	/**
	 * Property name fired after the image content changes, with SERIES_CHANGED as the new value
	 * for a full replacement and SERIES_UPDATED for insertions.
	 */
	public static final String CONTENT_CHANGED = "CONTENT_CHANGED";
	public static final int SERIES_CHANGED = 1;
	public static final int SERIES_UPDATED = 0;

	/**
	 * These defaults are overwritten by the static block at the end of the class, which runs after
	 * the field initializers; 2 is chosen there when "cvf.multiselection" is true and selMode 2
	 * when "cvf.portselection" is true.
	 */
	private static int selPolicy = 2;
	private static int selMode = 1;
	/**
	 * Class name of the annotation generator; set by configureAnnotations before any constructor
	 * reads it in init.
	 */
	private static String annotGenerator = null;

	/**
	 * Registers annotation style classes from properties. For each modality in "cvf.modalities"
	 * (default "mr,ct,pr") and each image type in "cvf.annotation.apstyle.<modality>.imagetype",
	 * it pairs the apstyleclass and configclass properties for that modality and type. An entry
	 * missing either key is skipped. A style class that cannot be loaded prints its stack trace
	 * and the loop continues.
	 */
	private static void configureAnnotations() {
		String mods = CvPropertiesManager.getProperty("cvf.modalities", "mr,ct,pr");
		if (mods != null) {
			String[] modalities = mods.split(",");
			if (modalities != null && modalities.length > 0) {
				for (int i = 0; i < modalities.length; i++) {
					// Modality names are lowercased for the key, while image types are used
					// exactly as listed.
					String imT = CvPropertiesManager.getProperty("cvf.annotation.apstyle." + modalities[i].toLowerCase()
					                + ".imagetype");
					if (imT != null) {
						String[] imgTypes = imT.split(",");
						if (imgTypes != null && imgTypes.length > 0) {
							for (int j = 0; j < imgTypes.length; j++) {
								String apstyleclass = CvPropertiesManager.getProperty("cvf.annotation.apstyle."
								                + modalities[i].toLowerCase() + "." + imgTypes[j] + ".apstyleclass");
								String configclass = CvPropertiesManager.getProperty("cvf.annotation.apstyle."
								                + modalities[i].toLowerCase() + "." + imgTypes[j] + ".configclass");
								if (apstyleclass != null && configclass != null) {
									try {
										XpCVAnnotation.registerAnnotationConfig(Class.forName(apstyleclass, true,
										                Thread.currentThread().getContextClassLoader()), configclass);
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		}
		// The default style is registered after the configured ones, whatever the properties hold.
		XpCVAnnotation.registerAnnotationConfig(DefaultApStyle.class,
		                "com.ge.med.cse.cvf.base.XpCvApdAnnotationConfig$Default");
		// Falls back to XpCVAnnotationGenerator when no generator class is configured.
		annotGenerator = CvPropertiesManager.getProperty("cvf.annotation.generator",
		                XpCVAnnotationGenerator.class.getName());
	}

	/**
	 * Uses the selection policy and mode resolved from properties in the static block.
	 */
	public CvSeriesDisplayer() {
		super(selPolicy, selMode);
		init();
	}

	/**
	 * Delegates to the three-argument constructor with the property-derived selection policy and
	 * mode.
	 */
	public CvSeriesDisplayer(String renderType) {
		this(renderType, selPolicy, selMode);
	}

	public CvSeriesDisplayer(int selectionPolicy, int selectionMode) {
		super(selectionPolicy, selectionMode);
		init();
	}

	public CvSeriesDisplayer(String renderType, int selectionPolicy, int selectionMode) {
		super(renderType, selectionPolicy, selectionMode);
		init();
	}

	/**
	 * Shared setup for every constructor: per-scene render attributes, auto-repaint on, wheel
	 * paging off, the configured annotation generator, listener registration and the reflective
	 * handle used by getRenderingAttrFor.
	 */
	private void init() {
		setSharedRenderAttributes(false);
		setAutoRepaint(true);
		setMouseWheelPaging(false);
		try {
			// If the configured generator class is missing, the stack trace is printed and the
			// superclass generator stays in place.
			setAnnotationGenerator(Class.forName(annotGenerator, true, getClass().getClassLoader()), null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// The graphic listener is registered per property name, so it goes only to the superclass
		// registry; the unnamed registration below also lands in pclsnrs through the override of
		// addPropertyChangeListener.
		addPropertyChangeListener("ROI_ADDED", graphicListener);
		addPropertyChangeListener("ROI_REMOVED", graphicListener);
		addPropertyChangeListener("USERANNO_ADDED", graphicListener);
		addPropertyChangeListener("USERANNO_REMOVED", graphicListener);
		addPropertyChangeListener(this);

		// The viewport manager class comes from the "ViewPortManger" property and is created later
		// on the event thread; createInstance returns null on failure, and that null is passed to
		// setViewportManager.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setViewportManager((XpViewportManager) createInstance(CvPropertiesManager.getProperty("ViewPortManger",
				                CVViewPortManager.class.getName())));
			}
		});
                // Opens the scene's private initScene field for getRenderingAttrFor; if this fails
                // the field stays null and getRenderingAttrFor catches the resulting exception and
                // returns null.
                try{
                    imgSceneInit = XpImageScene.class.getDeclaredField("initScene");
                    imgSceneInit.setAccessible(true);
                }catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads "ActiveAnnotation" as a count, then each "ActiveAnnotation.<i>" value as
	 * "className,key". An instance of the class is bound to that key and given this displayer as
	 * its target. With the default count "0" nothing is registered. A class that cannot be created
	 * is skipped, because createInstance returns null.
	 */
	protected void configActiveAnnotations() {
		int activeAnnotationCount = Integer
		                .parseInt(CvPropertiesManager.getProperty(CvSeriesDisplayer.ACTIVEANNOTATION, "0"));
		for (int i = 0; i < activeAnnotationCount; i++) {
			String[] activeKeyVal = CvPropertiesManager.getProperty(CvSeriesDisplayer.ACTIVEANNOTATION + "." + i).split(
			                ",");
			ActiveAnnotationControl aac = (ActiveAnnotationControl) createInstance(activeKeyVal[0]);
			if (aac != null) {
				setActiveAnnotationListener(activeKeyVal[1], aac, aac.getShortDescription());
				aac.setCapable(this);
			}
		}

	}

	/**
	 * Creates an instance through the no-argument constructor using the context class loader; any
	 * failure prints the stack trace and yields null.
	 */
	protected Object createInstance(String className) {
		try {
			return Class.forName(className, true, Thread.currentThread().getContextClassLoader()).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces the superclass listener setup, so keyboard and mouse-wheel paging both stay
	 * disabled for this displayer.
	 */
	@Override
	protected void initListeners() {
		setKeyboardPaging(false);
		setMouseWheelPaging(false);
	}

	/**
	 * Detaches each port's mouse controller, annotation generator and tooltip registration before
	 * the listeners and lists are cleared; super.dispose runs last because the loop still needs
	 * the ports.
	 */
	@Override
	public void dispose() {
		ToolTipManager ttm = ToolTipManager.sharedInstance();
		int len = getNumPorts();
		// Only the first getNumPorts ports are visited; each must have a mouse controller,
		// annotation generator and annotation component, or this loop throws.
		for (int i = 0; i < len; i++) {
			XpFrameVisualizer vp = getPort(i);
			vp.getMouseController().setTarget(null);
			vp.setMouseController(null);
			vp.getAnnotationGenerator().reset();
			ttm.unregisterComponent(vp.getMedicalImageVc().getAnnotationVc());
		}
		removePropertyChangeListener("ROI_ADDED", graphicListener);
		removePropertyChangeListener("ROI_REMOVED", graphicListener);
		removePropertyChangeListener("USERANNO_ADDED", graphicListener);
		removePropertyChangeListener("USERANNO_REMOVED", graphicListener);
		removePropertyChangeListener(this);
		clearActiveAnnotationListeners();
		roiListener = null;
		_cReporters.clear();
		horTickMarkComps.clear();
		verTickMarkComps.clear();
		selectedSceneIRA = null;
		super.dispose();
	}

	/**
	 * Replaces the whole series, but is ignored while cine runs or when the array is null or
	 * empty. The selected port index is kept across the superclass call so the same grid position
	 * stays selected. The cine end offset is moved to the last frame, active annotations are
	 * rebuilt, and CONTENT_CHANGED is fired with SERIES_CHANGED.
	 */
	@Override
	public void setImages(XpMedicalImage[] images) {
		if (getCine())
			return;
		if(images!=null && images.length!=0){
			TransactionLogName tln = new TransactionLogName("TID=CV_setImages");
			// Makes the next addReportCursor call move existing reporters back to the image centre
			// for the new series.
			resetRCToCenter = true;
                        int width = images[0].getSlice().width;
                        int height = images[0].getSlice().height;
			// Read before super.setImages, which may change the selection.
			int selPort = getComponentSelection();
                          int noImages = images.length;
			logger.log(Level.INFO, "{0} begin , NUMIMAGES=" + noImages
							+ " IMAGESIZE=" + width + " x " + height   , tln);
			super.setImages(images);
			
			if (selPort != -1)
				setPortSelection(selPort, 1, false);
			
			// For a series of 40 frames the cine end offset becomes 39, so playback covers the
			// whole new series.
			setEndOffset(getNumFrames() - 1);		
			clearActiveAnnotationListeners();
			configActiveAnnotations();
			// Tick marks are hidden for images whose DICOM type is "SSAVE", and in that case the
			// report cursor state is not reapplied.
			if ("SSAVE".equals(DicomUtils.getImageType(images[0], false))) {
				removeTickMark(1);
				removeTickMark(0);
			} else {
				setReportCursorVisible(XPDisplayPrefsUtils.getReportCursorStatus()); // retain report cursor on/off while series switched
			}

			firePropertyChange(CONTENT_CHANGED, -1, SERIES_CHANGED);
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (getSelectedPort() != null)
						getSelectedPort().getMedicalImageVc().getImageVc().requestFocusInWindow();
				}

			});
			
			// Scene 0 is left as it is while every later scene is given selected state 2.
			for(int i=1; i<getNumScenes();i++)
				getScene(i).setSelectedState(2);
			
			layoutImages();
			logger.log(Level.INFO, "{0} end ", tln);
			// Runs after layout so the current frame is the one the modality check reads.
			doPetStuff();		
		}
	}

	/**
	 * Checks the modality of the current frame and turns on video inversion for "PT" images; other
	 * modalities and non-DICOM frames are left untouched.
	 */
	private void doPetStuff() {
		XpImage img = getFrame();
		if (img != null && img instanceof XpDicomObject) {
			// DICOM tag (0008,0060): Modality
			XpDicomElement elem = new XpDicomElement(8, 96);
			((XpDicomObject) img).getValue(elem);
			if (elem.value != null) {
				String modality = elem.value.toString();
				// The comparison is on the uppercased value, so "pt" also matches.
				if (modality.toUpperCase().equals("PT")) {
					setVideoInverted(true);
					repaint();
				}
			}
		}
	}


	/**
	 * Appends images while keeping the selected port on the image it showed before. It returns -1
	 * during cine, while a multi-image operation is active, or for an empty array. Otherwise it
	 * returns the superclass result, fires CONTENT_CHANGED with SERIES_UPDATED and aligns the cine
	 * end offset and the common render attributes with the new content.
	 */
	@Override
	public int addImages(XpMedicalImage[] images) {
		if (getCine() || getMultiImageOp() != null)
			return -1;
		if(images!=null && images.length!=0){
			TransactionLogName tln = new TransactionLogName("TID=CV_addImages");
			logger.log(Level.INFO, "{0} begin", tln);
			// The image number of the selected frame is recorded so it can be found again after
			// the insert; if that frame is not a medical image, sn1 stays 0.
			int selPort = getComponentSelection();
			int index = 0, sn1 = 0;
			if (selPort != -1) {
				// The absolute frame index is the first visible frame plus the port offset, for
				// example frame index 8 with port 3 selected gives 11.
				index = getFrameIndex() + selPort;
				XpImage img = getImageAt(index);
				if (img instanceof XpMedicalImage)
					sn1 = DicomUtils.getImageNumber((XpMedicalImage) img);
			}
			int result = super.addImages(images);
			if (selPort != -1) {
				// Searches forward from the old position for the same image number; if image
				// number 12 moved from index 11 to 14, index becomes 14. If it is not found, index
				// keeps its old value.
				for (int i = index; i < getNumFrames(); i++) {
					XpMedicalImage curImg = (XpMedicalImage) getFrame(i);
					int sn2 = DicomUtils.getImageNumber(curImg);
					if (sn1 == sn2) {
						index = i;
						break;
					}
				}
				// Subtracting the port offset puts that image back in the same port, for example
				// 14 − 3 = 11 as the first visible frame.
				setFrameIndex(index - selPort);
				setPortSelection(selPort, 1, false);
			}
			setEndOffset(getNumFrames() - 1);
			syncCommonRenderAttributes(null);
			firePropertyChange(CONTENT_CHANGED, -1, SERIES_UPDATED);
			logger.log(Level.INFO, "{0} end", tln);
			return result;
		}
		return -1;
	}

	/**
	 * Inserts one image at a position and keeps the selected port on the same image by arithmetic
	 * rather than by searching image numbers. Null input, cine and an active multi-image operation
	 * return -1 without a change.
	 */
	@Override
	public int addImage(XpMedicalImage image, int index) {
		if (image == null)
			return -1;
		if (getCine() || getMultiImageOp() != null)
			return -1;
		TransactionLogName tln = new TransactionLogName("TID=CV_addImageByIndex");
		logger.log(Level.INFO, "{0} begin", tln);
		int selPort = getComponentSelection();
		// -1 marks "no selection", which skips the frame-index restore below.
		int selindex = selPort != -1 ? (getFrameIndex() + selPort) : -1;
		// An insert at or before the selected image shifts it by one. With frame index 10 and port
		// 2 selected, selindex is 12, and inserting at 5 makes it 13, so the frame index becomes
		// 11.
		if (selindex != -1 && index <= selindex)
			selindex++;

		int result = super.addImage(image, index);

		if (selindex != -1) {
			setFrameIndex(selindex - selPort);
			setPortSelection(selPort, 1, false);
		}
		setEndOffset(getNumFrames() - 1);
		syncCommonRenderAttributes(null);
		firePropertyChange(CONTENT_CHANGED, -1, SERIES_UPDATED);
		logger.log(Level.INFO, "{0} end", tln);
		return result;
	}

	/**
	 * Same as the single-image insert, but the selected image shifts by the number of images
	 * inserted.
	 */
	@Override
	public int addImages(XpMedicalImage[] images, int index) {
		if(images==null || images.length==0)
			return -1;
		if (getCine() || getMultiImageOp() != null)
			return -1;
		TransactionLogName tln = new TransactionLogName("TID=CV_addImagesByIndex");
		logger.log(Level.INFO, "{0} begin", tln);
		int selPort = getComponentSelection();
		int selindex = selPort != -1 ? (getFrameIndex() + selPort) : -1;
		// For example, with selindex 12, three images inserted at index 4 move it to 15.
		if (selindex != -1 && index <= selindex)
			selindex += images.length;
		int result = super.addImages(images, index);

		if (selindex != -1) {
			setFrameIndex(selindex - selPort);
			setPortSelection(selPort, 1, false);
		}
		setEndOffset(getNumFrames() - 1);
		syncCommonRenderAttributes(null);
		firePropertyChange(CONTENT_CHANGED, -1, SERIES_UPDATED);
		logger.log(Level.INFO, "{0} end", tln);
		return result;
	}

	/**
	 * Listener attached to every ROI added to this displayer; only the release is handled.
	 */
	private XpRoiEventListener roiListener = new XpRoiEventListener() {
		public void roiDragged(XpRoiEvent re) {
		}

		public void roiPressed(XpRoiEvent re) {
		}

		// Selects the port whose visualizer holds the released ROI, scanning the rows × cols ports
		// in order. If no port holds it, port 0 is selected.
		public void roiReleased(XpRoiEvent re) {
			com.ge.med.terra.jami.RoiActor roiactor = re.getRoi();
			int roiContainingPort = 0;
			for (int i = 0; i < getRows() * getCols(); i++) {
				XpFrameVisualizer viz = getPort(i);
				if (viz.getRois().contains(roiactor)) {
					roiContainingPort = i;
					break;
				}
			}
			if (roiContainingPort >= 0)
				setPortSelection(roiContainingPort, 1, false);
		}

		public void imageChanged(XpRoiEvent re) {

		}
	};

	/**
	 * Reacts to ROI and user-annotation add and remove events fired by this displayer. It keeps
	 * the ROI listener attached exactly once, renumbers statistics ROIs in the scene named by the
	 * propagation id, and makes graphics visible again when something is added.
	 */
	private PropertyChangeListener graphicListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			// Removing before adding keeps a ROI that is added twice from receiving each event
			// twice.
			if ("ROI_ADDED".equals(evt.getPropertyName())) {
				Object roiactor = evt.getNewValue();
				if (roiactor instanceof RoiActor) {

					((RoiActor) roiactor).removeRoiEventListener(roiListener);
					((RoiActor) roiactor).addRoiEventListener(roiListener);
					if (roiactor instanceof XpStatisticsRoi && evt.getPropagationId() instanceof XpImageScene) /* If it is an instance of roistats and it is added to this imagescene */
					{
						XpImageScene scene = (XpImageScene) evt.getPropagationId();
						List rois = scene.getRois();
						// The added ROI ends up labelled with the count of statistics ROIs in the
						// scene's list, itself included; if it is not in the list, its label is
						// left alone.
						int idx = 0;
						if (rois.contains(roiactor) == true) {
							for (int i = 0; i < rois.size(); i++) {
								Object roi = rois.get(i);
								if (roi instanceof XpStatisticsRoi) {
									idx += 1;
									((XpStatisticsRoi) roiactor).setRoiLabel(Integer.toString(idx));
								}
							}
						}
					}
					((RoiActor) roiactor).setSelected(true);
				}
				// Adding a graphic forces hidden graphics back on, and the client property records
				// that state for other components.
				showGraphics(true);
				putClientProperty("showhide_property", new Boolean(true));
			} else if ("ROI_REMOVED".equals(evt.getPropertyName())) {
				// On removal, the remaining statistics ROIs are relabelled 1, 2, 3… in list order,
				// so the numbers stay consecutive.
				Object roiactor = evt.getNewValue();
				if (roiactor instanceof RoiActor) {
					((RoiActor) roiactor).removeRoiEventListener(roiListener);
					if (evt.getPropagationId() instanceof XpImageScene) {
						XpImageScene scene = (XpImageScene) evt.getPropagationId();
						List rois = scene.getRois();
						if (rois != null && rois.size() > 0) {
							int idx = 0;
							for (int i = 0; i < rois.size(); i++) {
								Object roi = rois.get(i);
								if (roi instanceof XpStatisticsRoi) {
									idx += 1;
									((XpStatisticsRoi) roi).setRoiLabel(Integer.toString(idx));
								}
							}
						}
					}
				}
			} else if ("USERANNO_ADDED".equals(evt.getPropertyName())) {
				Object newVal = evt.getNewValue();
				if (newVal instanceof XpUserAnnotationModel) {
					XpUserAnnotationModel model = (XpUserAnnotationModel) newVal;
					// When the annotation gains focus, the port that holds it becomes the selected
					// port, with port 0 used if no port holds it.
					model.addFocusListener(new FocusListener() {
						public void focusLost(FocusEvent e) {

						}

						public void focusGained(FocusEvent e) {
							int userAnnotContainingPort = 0;
							for (int i = 0; i < getRows() * getCols(); i++) {
								XpFrameVisualizer viz = getPort(i);
								List ulist = null;
								if (viz != null)
									ulist = viz.getUserAnnos();
								if (ulist != null && ulist.contains(model)) {
									userAnnotContainingPort = i;
									break;
								}

							}
							if (userAnnotContainingPort >= 0)
								setPortSelection(userAnnotContainingPort, 1, false);
						}
					});
				}
				showGraphics(true);
				putClientProperty("showhide_property", new Boolean(true));
			} else if ("USERANNO_REMOVED".equals(evt.getPropertyName())) {
				Object newVal = evt.getNewValue();
				if (newVal instanceof XpUserAnnotationModel) {
					XpUserAnnotationModel model = (XpUserAnnotationModel) newVal;
					// Clears every focus listener on the model, including any that were not added
					// by this class.
					List l = model.getFocusListeners();
					for (int i = 0; i < l.size(); i++) {
						model.removeFocusListener((FocusListener) l.get(i));
					}
				}
			}
		}
	};

	/**
	 * Handles this displayer's own events. A selection change copies the newly selected scene's
	 * attributes into selectedSceneIRA, so the next diff starts from them. A window, pan or zoom
	 * change triggers propagation, but only under multiselection policy 2 or propagation mode ALL
	 * or FORWARD.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if ("ComponentSelection".equals(evt.getPropertyName())) {
			XpImageScene scene = null;
			// In selection mode 1 the selection is a scene index, and in other modes it is a port,
			// whose current scene is used.
			if (getSelectionMode() == 1) {
				scene = getScene(getSelectedSceneIndex());
			} else {
				scene = getSelectedPort().getScene();
			}
			if (scene != null) {
				selectedSceneIRA.set(scene.getImageRenderAttributes());
			}
		} else if ("winMax".equals(evt.getPropertyName())
						|| "winMin".equals(evt.getPropertyName())
						|| "pan".equals(evt.getPropertyName())
						|| "zoom".equals(evt.getPropertyName())) {
			if (getSelectionPolicy() == 2
							|| "PROPAGATION_MODE_ALL".equals(propagationMode)
							|| "PROPAGATION_MODE_FORWARD".equals(propagationMode)) {
				updatePropRenderAttributes();
			}
		}
	}
	
	 /**
	  * Keeps the listeners registered without a property name so that firePropertyChange can
	  * deliver every event to them. The field is initialised only after the superclass constructor
	  * has run, so any listener added during that constructor is not recorded here; the null
	  * checks cover that window.
	  */
	 ArrayList<PropertyChangeListener> pclsnrs = new ArrayList<PropertyChangeListener>();

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		super.addPropertyChangeListener(listener);
		if (pclsnrs != null) {
			pclsnrs.add(listener);
		}
	}

	@Override
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		super.removePropertyChangeListener(listener);
		if (pclsnrs != null) {
			pclsnrs.remove(listener);
		}
	}

	/**
	 * Delivers the event by hand: first to listeners registered for this property name, then to
	 * every listener in pclsnrs. No check that old and new values differ is made here, so each
	 * call reaches the listeners. The propagation id travels inside the event and carries the
	 * scene that the graphic listener reads.
	 */
	@Override
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue, Object propagationId) {
		// Returns only listeners registered for this name; general listeners are reached through
		// pclsnrs instead.
		PropertyChangeListener[] pcls = getPropertyChangeListeners(propertyName);						
		PropertyChangeEvent pce = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
		pce.setPropagationId(propagationId);
		if (pcls != null) {
			for (int i = 0; i < pcls.length; i++)
				pcls[i].propertyChange(pce);
		}
		if (pclsnrs != null && pclsnrs.size() > 0) {
			for (int i = 0; i < pclsnrs.size(); i++) {
				pclsnrs.get(i).propertyChange(pce);
			}
		}
	}

	/**
	 * After paging, selection mode 1 moves the selection to port 0 if a port was selected
	 * beforehand; during cine only the superclass paging happens.
	 */
	@Override
	public void setFrameIndex(int index) {
		int idx = getComponentSelection();
		super.setFrameIndex(index);
		if (getCine())
			return;
		if (getSelectionMode() == 1 && idx != -1)
			setPortSelection(0, 1, false);
		
		// Deferred to the event thread so the focus request runs after the paging has finished.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (getSelectedPort() != null)
					getSelectedPort().getMedicalImageVc().getImageVc().requestFocusInWindow();
			}
		});		
	}

	@Override
	public void setRows(int rows) {
		setRowCol(rows, getCols());
	}

	@Override
	public void setCols(int columns) {
		setRowCol(getRows(), columns);
	}

	/**
	 * After the superclass rebuilds the grid, tick marks and report cursors are extended to any
	 * new ports, but only when they were showing. The previously selected port index is
	 * reselected.
	 */
	@Override
	public void setRowCol(int row, int col) {
		super.setRowCol(row, col);
		if (horTickMarkComps.size() > 0 && horTickMarkComps.get(0).isVisible())
			addHorTickMark();
		if (verTickMarkComps.size() > 0 && verTickMarkComps.get(0).isVisible())
			addVerTickMark();
		// Reapplying the current visibility makes addReportCursor add or drop reporters to match
		// the new port count; this is skipped in cine, where the cursor stays hidden.
		if (!getCine())
                        setReportCursorVisible(isReportCursorVisible());
		int selIdx = getComponentSelection();
		if (selIdx >= 0) {
			int ports = getRows() * getCols();
			boolean all = true;
			// A port without a scene does not count against "all selected"; if every port with a
			// scene is selected, every scene in the series is marked selected, not just the
			// visible ones.
			for (int i = 0; i < ports; i++) {
				if ((getPort(i).getScene() != null) 
								&& getPort(i).getScene().getSelectedState() <= 0) {
					all = false;
					break;
				}
			}
			if (all) {
				int size = getNumScenes();
				for (int i = 0; i < size; i++) {
					getScene(i).setSelectedState(2);
				}
			}
			setPortSelection(selIdx, 1, false);
		}
		revalidate();

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (getSelectedPort() != null)
					getSelectedPort().getMedicalImageVc().getImageVc().requestFocusInWindow();
			}
		});
	}

	/**
	 * Grid and selection saved by maximize and restored by minimize; -1 means nothing is saved.
	 */
	private boolean maximized = false;
	private int prevRow = -1;
	private int prevCol = -1;
	private int prevSelPort = 0;

	public boolean isMaximized() {
		return maximized;
	}

	/**
	 * Switches to a single port that shows the image previously in the selected port. A 2×2 grid
	 * at frame index 8 with port 3 selected becomes 1×1 at frame index 11. A call while already
	 * maximized does nothing.
	 */
	public void maximize() {
		if (!maximized) {
			prevRow = getRows();
			prevCol = getCols();
			// With no selection, port 0 is assumed so the frame index stays unchanged.
			prevSelPort = getComponentSelection();
			if (prevSelPort == -1)
				prevSelPort = 0;
			int selIdx = getFrameIndex();
			setRowCol(1, 1);
			setFrameIndex(selIdx + prevSelPort);
			maximized = true;
			firePropertyChange("minmax_property", false, true);
		}
	}

	/**
	 * Restores the saved grid and moves the frame index back by the saved port offset, so 11 − 3
	 * gives 8 with port 3 selected again. The frame index and port are restored only when a
	 * selection exists after the grid change.
	 */
	public void minimize() {
		if (maximized) {
			int selIdx = getFrameIndex();
			setRowCol(prevRow, prevCol);
			if (prevSelPort == -1)
				prevSelPort = 0;
			if (getComponentSelection() != -1) {
				setComponentSelection(prevSelPort);
				setFrameIndex(selIdx - prevSelPort);
			}
			maximized = false;
			prevSelPort = 0;
			prevCol = -1;
			prevRow = -1;
			firePropertyChange("minmax_property", true, false);
		}
	}

	/**
	 * State saved when cine starts and restored when it stops: propagation mode, report-cursor
	 * visibility and the selected port.
	 */
	private String oldPropMode = null;
	private boolean oldRCState = false;
	private boolean retainRCPosition = false;
	private int selIdx = -1;

	/**
	 * Starting cine (only on a false-to-true change) saves the current state, selects cine
	 * interpolation, hides borders and report cursors, turns off auto-repaint, forces propagation
	 * mode ALL and maximizes. Any call with false runs the restore steps in reverse order and
	 * fires "Cine" with true to false.
	 */
	@Override
	public void setCine(boolean cine) {
		boolean prevCine = getCine();
		if (!prevCine && cine) {
			selIdx = getComponentSelection();
			prevInterpolationHint = getInterpolationHint();
			// Only "high" and "normal" change the hint; any other configured quality keeps the
			// current one.
			if(cineQuality.equalsIgnoreCase("high"))
				setInterpolationHint(getCineQuality());
			else if(cineQuality.equalsIgnoreCase("normal"))
				setInterpolationHint(RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			setBorder(null);
			setAutoRepaint(false);
			enableDrawBorder(false);
			clearActiveAnnotationListeners();
			// Mode ALL makes updatePropRenderAttributes treat every scene as a target while cine
			// runs.
			oldPropMode = getPropagationMode();
			setPropagationMode("PROPAGATION_MODE_ALL");
			maximize();
			// The saved visibility is what decides later whether the reporters are shown again.
			if ((oldRCState = isReportCursorVisible()) == true && _cReporters.size() > 0) {
				for (int i = 0; i < _cReporters.size(); i++)
					_cReporters.get(i).setVisible(false);
				setAnnotationItems(new String[] { "Report_Cursor" }, false);
			}
			_cineOn = cine;
			firePropertyChange("Cine", false, true);
		}
		if (!cine) {
			_cineOn = cine;
			setInterpolationHint(prevInterpolationHint);
			enableDrawBorder(true);
			// Paints synchronously with borders back on before auto-repaint resumes, so the last
			// cine frame is replaced at once.
			paintImmediately(getBounds());
			setAutoRepaint(true);
			if (oldRCState && _cReporters.size() > 0) {
				for (int i = 0; i < _cReporters.size(); i++)
					_cReporters.get(i).setVisible(true);
				setAnnotationItems(new String[] { "Report_Cursor" }, true);
			}
			// Minimize runs before active annotations are rebuilt and the propagation mode is
			// restored, so the annotations are configured for the restored grid.
			minimize();
		    clearActiveAnnotationListeners();
			configActiveAnnotations();
			setPropagationMode(oldPropMode);
			// In selection mode 1, if a port was selected before cine but none is now, port 0 is
			// selected.
			if (getSelectionMode() == 1 && selIdx != -1 && getComponentSelection() == -1)
				setPortSelection(0, 1, false);
			if (getSelectedPort() != null)
				getSelectedPort().getMedicalImageVc().getImageVc().requestFocusInWindow();
			firePropertyChange("Cine", true, false);
		}
	}

	@Override
	public boolean getCine() {
		return _cineOn;
	}

	/**
	 * The rate is stored without range checks; listeners are told through "CineRate".
	 */
	@Override
	public void setCineRate(int rate) {
		int oldRate = getCineRate();
		_cineRate = rate;
		firePropertyChange("CineRate", oldRate, _cineRate);
	}

	@Override
	public int getCineRate() {
		return _cineRate;
	}
        
	/**
	 * The event carries the values read back from the superclass, so listeners see whatever the
	 * superclass stored rather than the raw argument.
	 */
	@Override
	public void setStartOffset(int offset) {
		int oldVal = getStartOffset();
		super.setStartOffset(offset);		
		firePropertyChange("CineStartOffset", oldVal, getStartOffset());
	}

	@Override
	public void setEndOffset(int offset) {		
		int oldVal = getEndOffset();
		super.setEndOffset(offset);
		firePropertyChange("CineEndOffset", oldVal, getEndOffset());
	}
	
	
	@Override
	public void setCineSkip(int cineSkip) {
		int oldVal = getCineSkip();
		super.setCineSkip(cineSkip);
		firePropertyChange("CineSkip", oldVal, getCineSkip());		
	}
	
	/**
	 * Outside cine, paging by offset moves the selection to port 0 in selection mode 1, as
	 * setFrameIndex does; during cine the selection is left alone.
	 */
	@Override
	public void setOffset(int offset) {
		if (_cineOn)
			super.setOffset(offset);
		else {
			int idx = getComponentSelection();
			super.setOffset(offset);
			if (getSelectionMode() == 1 && idx != -1)
				setPortSelection(0, 1, false);
		}
	}

	/**
	 * Applies the border flag to every port and refreshes its selection drawing so the change
	 * shows at once.
	 */
	private void enableDrawBorder(boolean drawBorder) {
		int n = getNumPorts();

		for (int i = 0; i < n; i++) {
			XpFrameVisualizer fv = getPort(i);
			fv.setDrawBorder(drawBorder);
			fv.refreshSelection();
		}
	}

	/**
	 * Pausing and resuming are passed to the enclosing screen when it implements the cine
	 * interface; outside cine, or with no such ancestor, nothing happens.
	 */
	public void pauseCine() {
		if (_cineOn) {
			Container c = SwingUtilities.getAncestorOfClass(com.ge.med.terra.xpv.base.XPscreen.class, this);
			if (c != null && (c instanceof XpCineCapable))
				((XpCineCapable) c).pauseCine();
		}
	}

	public void resumeCine() {
		if (_cineOn) {
			Container c = SwingUtilities.getAncestorOfClass(com.ge.med.terra.xpv.base.XPscreen.class, this);
			if (c != null && (c instanceof XpCineCapable))
				((XpCineCapable) c).resumeCine();
		}
	}

	/**
	 * The first reporter's visibility stands for all of them; with no reporters the cursor counts
	 * as hidden.
	 */
	public boolean isReportCursorVisible() {
		if (_cReporters != null && _cReporters.size() > 0) {
			return _cReporters.get(0).isVisible();
		}
		return false;
	}
	/**
	 * Set from "cvf.reportcursor.showMarker" in the static block; when true, reporters start at
	 * the image centre with a marker and the crosshair cursor is not used.
	 */
	private static boolean rcShowMarker = false;
	/**
	 * True after a new series loads, so addReportCursor re-centres existing reporters once and
	 * then clears it.
	 */
	private boolean resetRCToCenter = true;
	/**
	 * Mouse cursor of port 0 captured just before the report cursor is first shown, restored when
	 * it is hidden.
	 */
	private Cursor prevCursor = null;

	/**
	 * Shows the report cursor only when the current frame has valid measurements; a request to
	 * show it otherwise is handled as a request to hide. The event fired reflects the stored
	 * display preference rather than the argument, so the "old" value is always its negation.
	 */
	public void setReportCursorVisible(boolean onOff) {
		boolean isvalid = CvUtils.measurementsValid(getFrame());
		if (onOff && isvalid) {
			addReportCursor();
			// Captured only on the hidden-to-visible change, so repeated calls do not overwrite
			// the saved cursor with the crosshair.
			if (getNumPorts() > 0 && !isReportCursorVisible()) {
				prevCursor = getPort(0).getCursor();
			}

			for (int j = 0; j < getNumPorts(); j++) {
				if (!rcShowMarker) {
					getPort(j).setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
				}
			}
			// The report-cursor annotation item is enabled only if port 0 currently shows
			// "Graphic_Results".
			if (getNumPorts() > 0 && getPort(0).queryAnnotationItem("Graphic_Results"))
				setAnnotationItems(new String[] { "Report_Cursor" }, true);
		} else {
			removeReportCursor();
			// Cursor priority on hiding: the cursor bound to the selected port's left-button mode
			// when the controller exposes one, otherwise the cursor saved when the report cursor
			// was shown.
			Cursor cursor = prevCursor;
			XpFrameVisualizer fv = getSelectedPort();
			if (fv != null) {
				XpMouseController mc = fv.getMouseController();
				if (mc != null && mc instanceof LeftMouseButtonModeCapable) {
					LeftMouseButtonModeCapable lmbmCapabele = (LeftMouseButtonModeCapable) mc;
					cursor = (Cursor) lmbmCapabele.getModeProperty(lmbmCapabele.getLeftMouseButtonMode(),
									"cursor_property");
				}
			}
			for (int j = 0; j < getNumPorts(); j++) {
				getPort(j).setCursor(cursor);
			}
			setAnnotationItems(new String[] { "Report_Cursor" }, false);
		}
		// After the hide branch the list is empty, so this loop only affects reporters in the show
		// branch.
		for (int i = 0; i < _cReporters.size(); i++)
			_cReporters.get(i).setVisible(onOff);
		boolean visible = XPDisplayPrefsUtils.getReportCursorStatus();
		firePropertyChange("report_cursor_property", !visible, visible);
	}

	/**
	 * Brings the reporter list in line with the port count: it creates one per port when there are
	 * none, appends for new ports, drops from the end for removed ports, or re-centres when the
	 * counts match. New reporters after the first batch copy the first reporter's visibility.
	 * Reporters start at (-1, -1) unless rcShowMarker is set, in which case they start at the
	 * image centre of their port.
	 */
	private void addReportCursor() {
		int numPorts = getNumPorts();
		// The first batch is created hidden; setReportCursorVisible turns them on after this
		// method returns.
		if (_cReporters.size() == 0) {
			for (int i = 0; i < numPorts; i++) {
				CvContinuousReporter rc = null;
				if (rcShowMarker) {
					java.awt.geom.Point2D pt = getCenterOfVP(getPort(i));
					if (pt == null)
						continue;
					rc = new CvContinuousReporter(pt.getX(), pt.getY());
					rc.showMarker(true);
				} else {
					rc = new CvContinuousReporter(-1.0, -1.0);
				}
				_cReporters.add(rc);
				getPort(i).getMedicalImageVc().getImageVc().add(_cReporters.get(i));
				_cReporters.get(i).setVisible(false);
			}
		} else if (_cReporters.size() < numPorts) {
			// With a 1×1 grid growing to 2×2, the one existing reporter is re-centred if
			// requested, and three more are created for ports 1 to 3 with its visibility.
			boolean visible = _cReporters.get(0).isVisible();

			if (resetRCToCenter) {
				for (int i = 0; i < _cReporters.size(); i++) {
					java.awt.geom.Point2D pt = getCenterOfVP(getPort(i));
					CPoint cpt = null;
					if (pt != null) {
						if (rcShowMarker) {
							cpt = new CPoint(pt.getX(), pt.getY(), 0.0, (byte) 0);
						} else {
							cpt = new CPoint(-1, -1, 0, (byte) 0);
						}
						_cReporters.get(i).setPoint(cpt);
					}
				}
			}
			for (int i = _cReporters.size(); i < numPorts; i++) {
				CvContinuousReporter rc = null;
				if (rcShowMarker) {
					java.awt.geom.Point2D pt = getCenterOfVP(getPort(i));
					if (pt == null)
						continue;
					rc = new CvContinuousReporter(pt.getX(), pt.getY());
					rc.showMarker(true);
				} else {
					rc = new CvContinuousReporter(-1.0, -1.0);
				}

				_cReporters.add(rc);
				getPort(i).getMedicalImageVc().getImageVc().add(_cReporters.get(i));
				_cReporters.get(i).setVisible(visible);
			}
		} else if (_cReporters.size() > numPorts) {
			// Removes from the highest index down so the remaining indices stay aligned with their
			// ports.
			for (int i = _cReporters.size() - 1; i >= numPorts; i--) {
				_cReporters.get(i).setVisible(false);
				getPort(i).getMedicalImageVc().getImageVc().remove(_cReporters.get(i));
				_cReporters.remove(i);
			}
		} else {
			// Equal counts: reporters are only re-centred, and only when they are showing and a
			// new series has loaded.
			boolean visible = _cReporters.get(0).isVisible();
			if (visible && resetRCToCenter) {
				for(int i = 0; i < numPorts; i++ ) {
					java.awt.geom.Point2D pt = getCenterOfVP(getPort(i));
					CPoint cpt = null;
					if (pt != null)	{
						if (rcShowMarker) {
							cpt = new CPoint(pt.getX(), pt.getY(), 0.0, (byte) 0);
						} else {
							cpt = new CPoint(-1, -1, 0, (byte) 0);
						}
						_cReporters.get(i).setPoint(cpt );
					}
				}
			}
		}
		// Cleared on every path, so re-centring happens at most once per series load.
		resetRCToCenter = false;
	}

	/**
	 * Detaches each reporter from the image component of the port with the same index, then
	 * empties the list so addReportCursor starts fresh.
	 */
	private void removeReportCursor() {
		if (_cReporters.size() > 0) {
			for (int i = 0; i < _cReporters.size(); i++) {
				_cReporters.get(i).setVisible(false);
				getPort(i).getMedicalImageVc().getImageVc().remove(_cReporters.get(i));
			}
			_cReporters.clear();
		}
	}

	/**
	 * Orientation 1 adds horizontal rulers and any other value adds vertical ones; "SSAVE" images
	 * get none and no event is fired for them.
	 */
	public void addTickMark(int orientation) {
		XpMedicalImage img = (XpMedicalImage) getFrame();
		if ("SSAVE".equals(DicomUtils.getImageType(img, false)))
			return;
		if (orientation == 1)
			addHorTickMark();
		else
			addVerTickMark();
		firePropertyChange("tick_mark_added_property", -1, orientation);
	}

	/**
	 * Only hides the rulers; they stay attached so a later add just shows them again. The event
	 * fires even when no rulers exist.
	 */
	public void removeTickMark(int orientation) {
		java.util.List list = null;
		if (orientation == 1) {
			list = horTickMarkComps;
		} else {
			list = verTickMarkComps;
		}
		Iterator iter = list.iterator();
		while (iter.hasNext())
			((java.awt.Component) iter.next()).setVisible(false);
		firePropertyChange("tick_mark_removed_property", -1, orientation);
	}

	/**
	 * Creates a ruler for each port that does not have one yet, then shows every ruler in the
	 * list, including those of ports beyond the current grid.
	 */
	private void addHorTickMark() {
		int np = getNumPorts();
		if (horTickMarkComps.size() < np) {
			for (int i = horTickMarkComps.size(); i < np; i++) {
				XpFrameVisualizer fv = getPort(i);
				XpTickMarkRuler tickM = new XpTickMarkRuler(1);
				fv.getMedicalImageVc().getImageVc().add(tickM);
				fv.getMedicalImageVc().repaint();
				horTickMarkComps.add(tickM);
				updateUI();
			}
		}
		Iterator iter = horTickMarkComps.iterator();
		while (iter.hasNext())
			((java.awt.Component) iter.next()).setVisible(true);
	}

	private void addVerTickMark() {
		int np = getNumPorts();
		if (verTickMarkComps.size() < np) {
			for (int i = verTickMarkComps.size(); i < np; i++) {
				XpFrameVisualizer fv = getPort(i);
				XpTickMarkRuler tickM = new XpTickMarkRuler(0);
				fv.getMedicalImageVc().getImageVc().add(tickM);
				fv.getMedicalImageVc().repaint();
				verTickMarkComps.add(tickM);
				updateUI();
			}
		}
		Iterator iter = verTickMarkComps.iterator();
		while (iter.hasNext())
			((java.awt.Component) iter.next()).setVisible(true);
	}

	/**
	 * Holds one of "PROPAGATION_MODE_NONE", "PROPAGATION_MODE_ALL" or "PROPAGATION_MODE_FORWARD",
	 * as compared in updatePropRenderAttributes; setCine saves and restores it.
	 */
	private String propagationMode = "PROPAGATION_MODE_NONE";

	public void setPropagationMode(String mode) {
		String old = propagationMode;
		propagationMode = mode;
		firePropertyChange("ira_propagtion_mode", old, mode);
	}

	public String getPropagationMode() {
		return propagationMode;
	}

	/**
	 * Propagates to every frame, numbered from 1.
	 */
	public void propagateROI() {
		propagateROI(1, getNumFrames());
	}

	/**
	 * Copies the selected, visible ROIs and user annotations of the selected port's scene into
	 * every other scene in the 1-based inclusive range. The source scene itself is skipped. A
	 * range that is out of bounds or reversed returns without a change, as does the lack of a
	 * selected port or scene. Afterwards the originals remain the selected items in the global
	 * selection manager.
	 */
	public void propagateROI(int fromImgNum, int toImgNum) {
		int totalframes = getNumFrames();
		// With 20 frames, propagateROI(3, 7) clones into scenes 2 to 6 by zero-based index, and
		// propagateROI(0, 7) does nothing.
		if (fromImgNum > totalframes || fromImgNum < 1)
			return;
		if (toImgNum > totalframes || toImgNum < 1)
			return;
		if (fromImgNum > toImgNum)
			return;
		XpFrameVisualizer fv = getSelectedPort();
		if (fv == null || fv.getScene() == null)
			return;
		// Both lists are read before any clone is added, so clones made by this call are not
		// propagated again.
		List roiList = fv.getScene().getRois();
		List uaList = fv.getScene().getUserAnnos();

		ArrayList selRois = new ArrayList();
		ArrayList selUAs = new ArrayList();

		// keep only the selected, visible rois
		if (roiList != null) {
			for (int i = 0; i < roiList.size(); i++) {
				com.ge.med.terra.jami.RoiActor roi = (com.ge.med.terra.jami.RoiActor) roiList.get(i);
				if ((roi instanceof Visible) && ((Visible) roi).isVisible() && roi.isSelected()) {
					selRois.add(roi);
				}
			}
		}

		if (uaList != null) {
			// keep only the selected, visible user annotations
			for (int i = 0; i < uaList.size(); i++) {
				XpUserAnnotationModel usm = (XpUserAnnotationModel) uaList.get(i);
				if (usm.isVisible() && usm.isSelected())
					selUAs.add(usm);
			}
		}

		for (int i = fromImgNum - 1; i < toImgNum; i++) {
			XpImageScene scene = getScene(i);
			if (scene != fv.getScene()) {
				for (int selRoi = 0; selRoi < selRois.size(); selRoi++) {
					com.ge.med.terra.jami.RoiActor ra = (com.ge.med.terra.jami.RoiActor) selRois.get(selRoi);
					// ROIs that are not Replicable are not copied.
					if ((ra instanceof Replicable)) {
						com.ge.med.terra.jami.RoiActor clone = (com.ge.med.terra.jami.RoiActor) ((Replicable) ra)
										.clone();
						clone.setSelected(false);
						if (clone instanceof XpFreeHandRoi) {
							((XpFreeHandRoi) clone).setDragByRoiLabel(true);
						}

						// remove the older matte from the scene
						if (clone instanceof CvImageMatte){
							// A scene holds at most one matte after this step: the first existing
							// matte is removed before the cloned one is added.
							java.util.List rl=scene.getRois();
							int size = rl.size();
							for(int j=0; j< size; ++j){
								com.ge.med.terra.jami.RoiActor r = (com.ge.med.terra.jami.RoiActor)rl.get(j);
								if(r instanceof CvImageMatte) {
									scene.remove(r);
									break;
								}
							}
						}
						scene.add(clone);
					}
				}

				// Each annotation clone is added unselected, so only the source annotation stays
				// selected.
				for (int selUa = 0; selUa < selUAs.size(); selUa++) {
					XpUserAnnotationModel uam = (XpUserAnnotationModel) selUAs.get(selUa);
					XpUserAnnotationModel clone = (XpUserAnnotationModel) uam.clone();
					clone.setSelected(false);
					scene.add(clone);
				}
			}
		}

		int numports = getNumPorts();
		int rcsize = _cReporters.size();
		// For each port with a visible reporter, the scene is synced and the reporter re-added,
		// which changes its place in the image component's child order relative to the new
		// graphics.
		for (int i = 0; i < numports && i < rcsize; i++) {
			if (_cReporters.get(i).isVisible()) {
				XpFrameVisualizer tfv = getPort(i);
				tfv.syncScene();
				CvContinuousReporter cr = _cReporters.get(i);
				tfv.getMedicalImageVc().getImageVc().remove(cr);
				tfv.getMedicalImageVc().getImageVc().add(cr);
			}
		}

		layoutImages();
		// The live selection list is captured, cleared and refilled with the originals;
		// remove-before-add keeps each original from appearing twice.
		List selectedList = XpAppContext.instance().getSelectionManager().getSelected();
		XpAppContext.instance().getSelectionManager().clearSelection();
		for (int selUa = 0; selUa < selUAs.size(); selUa++) {
			Selectable selectable = (Selectable) selUAs.get(selUa);
			selectable.setSelected(true);
			selectedList.remove(selectable);
			selectedList.add(selectable);
		}

		for (int selRoi = 0; selRoi < selRois.size(); selRoi++) {
			Selectable selectable = (Selectable) selRois.get(selRoi);
			selectable.setSelected(true);
			selectedList.remove(selectable);
			selectedList.add(selectable);
		}
	}

	/**
	 * Runs after the user changes render attributes on the selected scene. A value outside the
	 * modality limits for window level, window width or zoom is corrected and the method returns,
	 * so only one limit is fixed per call and nothing propagates on that call. Otherwise the
	 * shared attributes are synced, then window, pan and zoom changes found against
	 * selectedSceneIRA are copied to the target scenes. Finally the snapshot is updated and events
	 * fire for each value that changed.
	 */
	@Override
	public void updatePropRenderAttributes() {
		XpImageRenderAttributes ira = null;
		XpImageScene selScene = null;
		int selSceneIndex = -1;
		// Selection mode 1 tracks a scene index; other modes use the selected port and the index
		// of its scene.
		if (getSelectionMode() == 1) {
			selSceneIndex = getSelectedSceneIndex();
			selScene = getScene(selSceneIndex);
		} else {
			selScene = getSelectedPort().getScene();
			selSceneIndex = getSceneIndexAtPort(getComponentSelection());
		}
		if (selScene != null) {
			ira = selScene.getImageRenderAttributes();
		}
		if (ira != null) {
			
			String mod=DicomUtils.getModality((XpMedicalImage)selScene.getFrame());
				
			// Window level is checked before window width, so a level of -5000 against a lower
			// limit of -1024 is raised to -1024 and the width is not examined until a later call.
			if(ira.getWindowLevel()< CvUtils.getMinWL(mod)){
				ira.setWindowLevel(CvUtils.getMinWL(mod));
				return;
			}
			else if(ira.getWindowLevel()>CvUtils.getMaxWL(mod)){
				ira.setWindowLevel(CvUtils.getMaxWL(mod));
                                return;
			}
			else if(ira.getWindowWidth()>CvUtils.getMaxWW(mod)){
				ira.setWindowWidth(CvUtils.getMaxWW(mod));
				return;
			}
			else if(ira.getWindowWidth()<CvUtils.getMinWW(mod)){
               			ira.setWindowWidth(CvUtils.getMinWW(mod));
				return;
			}
	        
			double zoomFactor = ira.getZoom();
                        if(zoomFactor<CvUtils.getMinZoom()) {		
				this.setZoom(CvUtils.getMinZoom());
				return;
			}
			else if (zoomFactor>CvUtils.getMaxZoom()) {		
				this.setZoom(CvUtils.getMaxZoom());
				return;
			}
			// Inversion, orientation, colormap and image operations go to every scene whatever the
			// propagation settings.
			syncCommonRenderAttributes(selScene);
			boolean propwwwl = false;
			boolean proppan = false;
			boolean propzoom = false;
			boolean propModeSet = "PROPAGATION_MODE_ALL".equals(propagationMode)
							|| "PROPAGATION_MODE_FORWARD".equals(propagationMode);
			// Policy 2 is the one picked when "cvf.multiselection" is true.
			boolean multiSelection = getSelectionPolicy() == 2;
			// Propagation needs either multiselection or mode ALL/FORWARD, plus a difference from
			// the snapshot in the attributes or in the image operations.
			if ((multiSelection || propModeSet) && (!ira.equals(selectedSceneIRA)
							|| !ira.getImageOperations().equals(selectedSceneIRA.getImageOperations()))) {
				if (ira.getWindowMax() != selectedSceneIRA.getWindowMax()
								|| ira.getWindowMin() != selectedSceneIRA.getWindowMin()) {
					propwwwl = true;
				}
				// Pan is copied only when flip and angle match the snapshot, so a pan shift caused
				// by rotating or flipping is not pushed to other scenes.
				if ((ira.getPanX() != selectedSceneIRA.getPanX() || ira.getPanY() != selectedSceneIRA.getPanY())
								&& (ira.getImageOrientation().getFlip() == selectedSceneIRA
												.getImageOrientation().getFlip())
								&& (ira.getImageOrientation().getAngle() == selectedSceneIRA
												.getImageOrientation().getAngle())) {
					proppan = true;
				}

				if (ira.getZoom() != selectedSceneIRA.getZoom()) {
					propzoom = true;
				}
				if (propwwwl || proppan || propzoom) {
					// FORWARD with single selection starts at the selected scene; with scene 5
					// selected, scenes 6 onwards are updated. Any other case starts at scene 0.
					int start = (!multiSelection && "PROPAGATION_MODE_FORWARD"
									.equals(propagationMode)) ? selSceneIndex : 0;
					for (int i = start; i < getNumScenes(); i++) {
						XpImageScene is = getScene(i);
						// A scene is a target while cine runs, when it is selected under
						// multiselection, or under single selection with mode ALL or FORWARD.
						if ((is != selScene)
										&& ((_cineOn)
														|| (multiSelection && is.getSelectedState() > 0) 
														|| (!multiSelection && propModeSet))) {
							if (proppan || propwwwl || propzoom) {
								// Passing propwwwl tells getRenderingAttrFor to leave the scene's
								// initScene flag cleared when the window values are being copied.
								XpImageRenderAttributes attr = getRenderingAttrFor(is, propwwwl);
								if (attr != null) {
									if (propwwwl) {
										attr.setWindowMinMax(ira.getWindowMin(), ira.getWindowMax());
									}
									if (proppan) {
										attr.setPan(ira.getPanX(),ira.getPanY());
									}
									if (propzoom) {
										attr.setZoom( ira.getZoom());
										
									}
									is.setImageRenderAttributes(attr);
								}
							}
						}
					}
				}
			}

			// The old values are read before the snapshot is overwritten; listeners that call back
			// into this method then compare against the new values.
			double oldWMAX = selectedSceneIRA.getWindowMax();
			double oldWMIN = selectedSceneIRA.getWindowMin();
			boolean oldInv = selectedSceneIRA.isVideoInverted();
			Point2D oldPan = selectedSceneIRA.getPan();
			double oldZoom = selectedSceneIRA.getZoom();

			ira = selScene.getImageRenderAttributes();
			selectedSceneIRA.set(ira);
			double newWMAX = ira.getWindowMax();
			double newWMIN = ira.getWindowMin();
			boolean newInv = ira.isVideoInverted();
			Point2D newPan = ira.getPan();
			double newZoom = ira.getZoom();
			if (oldPan.getX() != newPan.getX() || oldPan.getY() != newPan.getY()) {
				firePropertyChange("pan", oldPan, newPan);
			}
			if (oldZoom != newZoom) {
				firePropertyChange("zoom", oldZoom, newZoom);
			}
			if (oldWMAX != newWMAX)
				firePropertyChange("winMax", oldWMAX, newWMAX);
			if (oldWMIN != newWMIN)
				firePropertyChange("winMin", oldWMIN, newWMIN);
			if (oldInv != newInv)
				firePropertyChange("videoInverted", oldInv, newInv);
		}
		// Runs on every path that reaches here, including when there is no selected scene or no
		// attributes.
		refreshImageRenderAttributes();
		if (isAutoRepaint())
			callRepaint();
	}

        /**
         * Reflective handle to XpImageScene's private "initScene" field, set up in init.
         */
        private Field imgSceneInit = null ;
        /**
         * Reads a scene's render attributes while managing its private initScene flag. When the
         * flag is true it is cleared before the attributes are read. It is set back to true
         * afterwards unless isWWWL is true, in which case it stays false. Any reflection failure,
         * including a handle that init could not create, is logged and null is returned, which
         * callers treat as "skip this scene".
         */
        protected XpImageRenderAttributes getRenderingAttrFor(XpImageScene is, boolean isWWWL){
            XpImageRenderAttributes attr = null;
            try{
                boolean isAlreadyNotInited = (Boolean)imgSceneInit.get(is);
                if(isAlreadyNotInited){
                    imgSceneInit.set(is, Boolean.FALSE);
                    attr = is.getImageRenderAttributes();
                    if(!isWWWL)
                        imgSceneInit.set(is, Boolean.TRUE);
                    return attr;
                }
                return is.getImageRenderAttributes();
            }catch(Exception e){
                e.printStackTrace();
                logger.log(Level.WARNING,"Exception during get attr , {0}", new Object[]{e});
            }
            return attr;
        }
	
	/**
	 * Copies video inversion, flip, rotation angle, colormap and image operations from the
	 * selected scene (or the given one) to every other scene, then refreshes and repaints. With no
	 * selected scene or no attributes, nothing changes.
	 */
	private void syncCommonRenderAttributes(XpImageScene selectedScene) {
		XpImageRenderAttributes ira = null;
		XpImageScene selScene = selectedScene;
		if (selScene == null) {
			if (getSelectionMode() == 1) {
				int idx = getSelectedSceneIndex();
				selScene = getScene(idx);
			} else
				selScene = getSelectedPort().getScene();
		}
		if (selScene != null)
			ira = selScene.getImageRenderAttributes();
		if (ira != null) {
			int slen = getNumScenes();
			for (int i = 0; i < slen; i++) {
				XpImageScene is = getScene(i);
				if (is != selScene) {
					XpImageRenderAttributes attr = getRenderingAttrFor(is, false);
					if (attr != null) {
						attr.setVideoInverted(ira.isVideoInverted());
						XpImageOrientation ior = attr.getImageOrientation();
						// flipHorizontal is applied only when the flip states differ, which brings
						// the target in line with the source.
						if (ior.getFlip() != ira.getImageOrientation().getFlip()) {
							ior.flipHorizontal();
						}
						ior.setAngle(ira.getAngle());
						attr.setImageOrientation(ior);
						attr.setColormap(ira.getColormap());
						attr.setImageOperationList(ira.getImageOperations());
						is.setImageRenderAttributes(attr);
					}
				}
			}
			refreshImageRenderAttributes();
			if (isAutoRepaint())
				callRepaint();
		}
	}

	/**
	 * The snapshot is refreshed after the reset, so the next updatePropRenderAttributes does not
	 * take the reset for a user change and propagate it.
	 */
	@Override
	public void resetIRA() {
		super.resetIRA();
		if (getSelectedPort() != null)
			selectedSceneIRA.set(getSelectedPort().getImageRenderAttributes());
	}

	/**
	 * Falls back to the selected reference-image port when no normal port is selected and the
	 * reference port is on; may still return null.
	 */
	public XpFrameVisualizer getSelectedPortWithReference() {
		XpFrameVisualizer fv = getSelectedPort();
		if (fv == null && XpReferenceImageApp.isRefPortOn(this)) {
			int portIdx = XpReferenceImageApp.getSelectedRefPortIndex(this);
			fv = getPort(portIdx);
		}
		return fv;
	}

	/**
	 * Shared show/hide state for all ROIs and user annotations in the series.
	 */
	private boolean show_ = true;

	public boolean isGraphicsShowing() {
		return show_;
	}

	/**
	 * Applies visibility to every Visible ROI and every user annotation in every scene, then fires
	 * "showhide_property"; a call that matches the current state does nothing and fires nothing.
	 */
	public void showGraphics(boolean show) {
		if (show_ == show)
			return;
		for (int i = 0; i < getNumScenes(); i++) {
			java.util.List rois = getScene(i).getRois();
			for (int j = 0; j < rois.size(); j++) {
				com.ge.med.terra.jami.RoiActor ra = (com.ge.med.terra.jami.RoiActor) rois.get(j);
				if (ra instanceof Visible)
					((Visible) ra).setVisible(show);
			}
			java.util.List annoList = getScene(i).getUserAnnos();
			if (annoList != null) {
				int size = annoList.size();
				for (int j = 0; j < size; j++) {
					XpUserAnnotationModel am = (XpUserAnnotationModel) annoList.get(j);
					am.setVisible(show);
				}
			}
		}
		boolean old = show_;
		show_ = show;
		firePropertyChange("showhide_property", old, show);
	}

	/**
	 * Set from "cvf.shutter.mode.all" (default true); chooses whether setCvCPI applies the display
	 * shutter to every scene or through this displayer.
	 */
	private static boolean RESTORE_SHUTTER_ON_ALL = false;

	static {
		// Runs once when the class loads, after the static field initializers above, so these
		// property values replace the defaults written there; note that the property defaults
		// (such as true for the marker) differ from the field defaults.
		configureAnnotations();
		selPolicy = CvPropertiesManager.getBoolean("cvf.multiselection", true) ? 2 : 1;
		selMode = CvPropertiesManager.getBoolean("cvf.portselection", false) ? 2 : 1;
		cineQuality = CvPropertiesManager.getProperty("cvf.cine.quality", "normal");
		RESTORE_SHUTTER_ON_ALL = CvPropertiesManager.getBoolean("cvf.shutter.mode.all", true);
		rcShowMarker = CvPropertiesManager.getBoolean("cvf.reportcursor.showMarker", true);
	}

	/**
	 * Applies a presentation state from scratch: graphics are cleared and render attributes reset
	 * before the CPI is applied to every scene. The bitmap shutter goes into the displayer's own
	 * attributes, and layout runs last so all changes show together.
	 */
	public void setCvCPI(XpCPI cpi) {
		clearGraphics();
		resetIRA();
		CvCPI.applyCPI(cpi, getSceneList());

		XpCPI.BitmapDisplayShutter bds = cpi.getBitmapDisplayShutter();
		if (bds != null) {
			XpImageRenderAttributes ira = getImageRenderAttributes();
			CvCPI.applyBitmapDisplayShutter(bds, ira);
		}

		if (RESTORE_SHUTTER_ON_ALL)
			CvCPI.applyDisplayShutter(cpi, getSceneList());
		else
			CvCPI.applyDisplayShutter(cpi, this);
		layoutImages();
	}

	/**
	 * One scene per frame in frame order, so list index i is frame i.
	 */
	private java.util.List getSceneList() {
		java.util.List sceneList = new java.util.ArrayList();
		for (int iCount = 0; iCount < getNumFrames(); iCount++)
			sceneList.add(getScene(iCount));
		return sceneList;
	}

	/**
	 * Builds a presentation state from all scenes, sized by port 0's image component. The colour
	 * overlay becomes the bitmap shutter, and the first clip ROI of the selected or reference port
	 * becomes the display shutter.
	 */
	@Override
	public XpCPI getCPI() {
		XpFrameVisualizer fv = getPort(0);
		Dimension d = fv.getMedicalImageVc().getImageVc().getSize();
		XpCPI cpi = XpCPI.createCPI(getSceneList(), d, false);
		XpImageRenderAttributes ira = getImageRenderAttributes();
		XpColorOverlay co = ira.getColorOverlay();
		if (co != null)
			XpCPI.setBitmapDisplayShutter(co, 0, cpi);

		List[] rois = new List[1];
		fv = getSelectedPortWithReference();
		if (fv != null) {
			rois[0] = fv.getRois();
			java.awt.Shape ics = null;
			// Only the first clip ROI found is used; any later ones are ignored.
			Iterator iterator = rois[0].iterator();
			while (iterator.hasNext()) {
				com.ge.med.terra.jami.RoiActor ra = (com.ge.med.terra.jami.RoiActor) iterator.next();
				if (ra instanceof XpClipRoiActor) {
					ics = ((XpClipRoiActor) ra).getImageClip();
					break;
				}
			}
			if (ics != null)
				XpCPI.addDisplayShutter(ics, 0, 0, cpi);
			return cpi;
		}
		return cpi;
	}

	/**
	 * Adds a ROI to the selected port; ignored during cine or with no selected port. The ROI is
	 * made visible only if graphics are currently shown.
	 */
	@Override
	public void add(com.ge.med.terra.jami.RoiActor ra) {
		if (getCine())
			return;
		XpFrameVisualizer fv = getSelectedPort();
		if (fv != null) {
			if (ra instanceof Visible && this.isGraphicsShowing())
				((Visible) ra).setVisible(true);
			fv.add(ra);
			// The primary selected index picks the reporter to re-add, and the index must be below
			// the reporter count to be used.
			int index = getPrimarySelectedIndex();
			int crsize = _cReporters.size();
			if (crsize > 0 && (index < crsize)) {
				if (_cReporters.get(index).isVisible()) {
					CvContinuousReporter cr = _cReporters.get(index);
					fv.getMedicalImageVc().getImageVc().remove(cr);
					fv.getMedicalImageVc().getImageVc().add(cr);
				}
			}
			fv.repaint();
			fv.requestFocus();
		}
	}

	/**
	 * Adds a user annotation to the selected port, selects it, and moves keyboard focus to its
	 * text area once its component exists; ignored during cine, for null or with no selected port.
	 */
	@Override
	public void add(XpUserAnnotationModel m) {
		if (getCine())
			return;
		if (m == null)
			return;
		XpFrameVisualizer fv = getSelectedPort();
		if (fv != null) {
			if (this.isGraphicsShowing())
				((XpUserAnnotationModel) m).setVisible(true);
			fv.add(m);
			((XpUserAnnotationModel) m).setSelected(true);
			fv.repaint();
			final XpUserAnnotationModel finalVar = m;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (finalVar.getUserAnnotationVc() != null)
						finalVar.getUserAnnotationVc().getTextArea().requestFocusInWindow();
				}
			});
                         
				
		}
	}

  /**
   * After a successful removal, focus returns to the selected port's image on the event thread.
   */
  @Override
  public boolean remove(XpUserAnnotationModel m) {
    if (super.remove(m)) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (getSelectedPort() != null)
            getSelectedPort().getMedicalImageVc().getImageVc()
                .requestFocusInWindow();
        }
      });
      return true;
    }
    return false;
  }

	/**
	 * Keeps the current colormap across the superclass reset, then reapplies the PT inversion that
	 * doPetStuff sets, which the reset would otherwise drop.
	 */
	@Override
	public void resetWindowing() {
		IndexColorModel colormap = null;
		XpImageRenderAttributes attr = getImageRenderAttributes();
		if (attr != null)
			colormap = attr.getColormap();
		super.resetWindowing();
		if (colormap != null) {
			attr.setColormap(colormap);
			setImageRenderAttributes(attr);
		}
		doPetStuff();
	}

	/**
	 * This and the annotation getters below read from the selected port (or reference port),
	 * falling back to port 0 when neither is available.
	 */
	@Override
	public Color getAnnotationColor() {
		XpFrameVisualizer fv = getSelectedPortWithReference();
		if (fv != null)
			return fv.getAnnotationColor();
		return getPort(0).getAnnotationColor();
	}

	@Override
	public XpAnnotationGenerator getAnnotationGenerator() {
		XpFrameVisualizer fv = getSelectedPortWithReference();
		if (fv != null)
			return fv.getAnnotationGenerator();
		return getPort(0).getAnnotationGenerator();
	}

	@Override
	public String[] getAnnotationGroups() {
		XpFrameVisualizer fv = getSelectedPortWithReference();
		if (fv != null)
			return fv.getAnnotationGroups();
		return getPort(0).getAnnotationGroups();
	}

	@Override
	public String[] getAnnotationItems() {
		XpFrameVisualizer fv = getSelectedPortWithReference();
		if (fv != null)
			return fv.getAnnotationItems();
		return getPort(0).getAnnotationItems();
	}

	@Override
	public String[] getAnnotationItems(String agName) {
		XpFrameVisualizer fv = getSelectedPortWithReference();
		if (fv != null)
			return fv.getAnnotationItems(agName);
		return getPort(0).getAnnotationItems(agName);
	}

	@Override
	public boolean queryAnnotationItem(String aiName) {
		XpFrameVisualizer fv = getSelectedPortWithReference();
		if (fv != null)
			return fv.queryAnnotationItem(aiName);
		return getPort(0).queryAnnotationItem(aiName);
	}

	/**
	 * Builds a presentation-state stream for this whole displayer, passing overrides through to
	 * the factory.
	 */
	public final InputStream getGSPS(XpDicomElement[] overrides) {
		XpDMgsps gspsFactory = new XpDMgsps(this);
		return gspsFactory.getGSPS(overrides);
	}

	/**
	 * Same construction as getCPI but for a given scene list, using only the selected port, with
	 * no reference-port fallback, for the clip shutter.
	 */
	private XpCPI getCPI(java.util.List scenes) {
		XpFrameVisualizer fv = getPort(0);
		Dimension d = fv.getMedicalImageVc().getImageVc().getSize();
		XpCPI cpi = XpCPI.createCPI(scenes, d, false);
		XpImageRenderAttributes ira = getImageRenderAttributes();
		XpColorOverlay co = ira.getColorOverlay();
		if (co != null)
			XpCPI.setBitmapDisplayShutter(co, 0, cpi);
		fv = getSelectedPort();
		List[] rois = new List[1];
		rois[0] = fv.getRois();
		java.awt.Shape cs = null, ics = null;
		Iterator iterator = rois[0].iterator();
		while (iterator.hasNext()) {
			com.ge.med.terra.jami.RoiActor ra = (com.ge.med.terra.jami.RoiActor) iterator.next();
			if (ra instanceof XpClipRoiActor) {
				ics = ((XpClipRoiActor) ra).getImageClip();
				break;
			}
		}

		Iterator iterator1 = rois[0].iterator();
		while (iterator1.hasNext()) {
			com.ge.med.terra.jami.RoiActor ra = (com.ge.med.terra.jami.RoiActor) iterator1.next();
			if (ra instanceof XpClipRoiActor) {
				ics = ((XpClipRoiActor) ra).getImageClip();
				break;
			}
		}

		if (cs != null) {
			XpCPI.addDisplayShutter(cs, 1, 0, cpi);
		}
		if (ics != null) {
			XpCPI.addDisplayShutter(ics, 0, 0, cpi);
		}
		return cpi;

	}

	/**
	 * Builds a presentation-state stream for a 1-based frame range, correcting the bounds first.
	 * With 20 frames, (0, 50) becomes 1 to 20 and (15, 3) is swapped to 3 to 15.
	 */
	public final InputStream getGSPS(int startImg, int endImg, XpDicomElement[] overrides) {
		int num = getMaxFrame();
		if (startImg < 1 || startImg > num)
			startImg = 1;
		if (endImg > num || endImg < 1)
			endImg = num;
		if (startImg > endImg) {
			int t = startImg;
			startImg = endImg;
			endImg = t;
		}
		// The image array size is the inclusive count, for example 3 to 15 gives 13.
		int i, ni = endImg - startImg + 1;
		java.util.List scenes = new java.util.ArrayList();
		XpMedicalImage[] imgs = new XpMedicalImage[ni];
		int index = -1;
		for (i = startImg; i <= endImg; i++) {
			index++;
			// Frame numbers are 1-based while scenes are 0-based.
			XpImageScene sc = getScene(i - 1);
			scenes.add(sc);
			imgs[index] = (XpMedicalImage) sc.getFrame();
		}
		XpCPI cpi = getCPI(scenes);
		XpDMgsps gspsFactory = new XpDMgsps(imgs, cpi, null);
		return gspsFactory.getGSPS(overrides);
	}

	/**
	 * Returns the integer centre of the port's current slice in image coordinates, with columns as
	 * x and rows as y: a 512×256 slice gives (256, 128). Returns null when the port or its frame
	 * is missing.
	 */
	private java.awt.geom.Point2D getCenterOfVP(XpFrameVisualizer port) {
		if (port != null && port.getFrame() != null) {
			int x, y = 0;
			int height = port.getFrame().getSlice().getSliceRows();
			int width = port.getFrame().getSlice().getSliceColumns();
			x = width / 2;
			y = height / 2;
			return new java.awt.Point(x, y);
		}
		return null;
	}

	/**
	 * Each port gets its own selector bound to its index.
	 */
	@Override
	protected MouseListener getSelectionHandler(int portIdx) {
		return new XpFrameVizSelector(this, portIdx);
	}

	/**
	 * Per-port mouse handler for selection. Press selects the port and may mark all scenes
	 * selected, release triggers propagation when the mouse moved, and double and triple clicks
	 * change the selection further. During cine, press pauses playback and release resumes it.
	 */
	protected static class XpFrameVizSelector implements MouseListener {
		private XpSeriesDisplayer sd_ = null;
		private int portIdx_ = 0;
		private Point mousePoint = new Point();

		public XpFrameVizSelector(XpSeriesDisplayer sd, int portIdx) {
			super();
			sd_ = sd;
			portIdx_ = portIdx;
		}

		public void mouseClicked(java.awt.event.MouseEvent me) {
			int clickCount = me.getClickCount();
			if (clickCount == 3) // to select all images when triple clicked.
			{
				int size = sd_.getNumScenes();
				for (int i = 0; i < size; i++) {
					XpImageScene fs = sd_.getScene(i);
					fs.setSelectedState(2); // Select all
				}
				// The clicked port also becomes the primary selection.
				sd_.setPortSelection(portIdx_, 1, false);
			} else if (clickCount == 2)
			{
				// Clears the current selection first, so a double click leaves only the clicked
				// port selected.
				sd_.setPortSelection(-1, 0, true);
				sd_.setPortSelection(portIdx_, 1, true);
			}
		}

		/**
		 * Set on press and cleared on release so propagation only follows a release that matches a
		 * press here.
		 */
		boolean pressed = false;

		/**
		 * If every other port's scene is already selected, or no port is selected, all other
		 * scenes in the series are marked selected before the clicked port is selected.
		 */
		public void mousePressed(java.awt.event.MouseEvent me) {
			pressed = true;
			mousePoint = me.getPoint();
			if (sd_.getCine() && sd_ instanceof XpCineCapable) {
				((XpCineCapable) sd_).pauseCine();
			}
			boolean all = true;
			// Ports without a scene are ignored when deciding whether all are selected.
			if (sd_.getComponentSelection() != -1) {
				int ports = sd_.getRows() * sd_.getCols();
				for (int i = 0; i < ports; i++) {
					if (i != portIdx_) {
						if ((sd_.getPort(i).getScene() != null)
										&& sd_.getPort(i).getScene().getSelectedState() <= 0) {
							all = false;
							break;
						}
					}
				}
			} else
				all = true;

			if (all)
			{
				XpImageScene sc = sd_.getPort(portIdx_).getScene();
				int size = sd_.getNumScenes();
				for (int i = 0; i < size; i++) {
					XpImageScene fs = sd_.getScene(i);
					if (sc != fs) {
						fs.setSelectedState(2);
					}
				}
			}
			sd_.setPortSelection(portIdx_, 1, false);
		}

		/**
		 * A release at a different point from the press means a drag, such as a window or pan
		 * gesture, so the changed attributes are propagated; a plain click does not propagate.
		 */
		public void mouseReleased(java.awt.event.MouseEvent me) {
			boolean isSamePoint = me.getPoint().equals(mousePoint);
			mousePoint.setLocation(0, 0);
			if (pressed && !isSamePoint)
				sd_.updatePropRenderAttributes();

			// Resumes the playback paused in mousePressed.
			if (sd_.getCine() && sd_ instanceof XpCineCapable) {
				((XpCineCapable) sd_).resumeCine();
			}
			pressed = false;
		}

		public void mouseEntered(java.awt.event.MouseEvent me) {
		}

		public void mouseExited(java.awt.event.MouseEvent me) {
		}
	}
}
