/*
 * Fills an annotation model with display properties for a medical image viewport. These cover
 * orientation letters from the viewport corners, window, level, zoom, colormap and filter text, up
 * to three ROI statistics labels, and point-marker coordinates. configAnnotation is the entry
 * point: it runs setRASCorners, setRenderAttributes, the orientation property and setROIInfo, in
 * that order. PETFull replaces it with window min/max values. The slider handlers pop up a slider
 * that edits the render attributes of the annotation's parent viewport. Instance fields are
 * scratch buffers reused on every call.
 */
package com.ge.med.terra.jami.annotation;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpAnnotationVc;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImage2DVc;
import com.ge.med.terra.jami.XpImageOrientation;
import com.ge.med.terra.jami.XpImageRoiVc;
import com.ge.med.terra.jami.XpMedicalImage2DVc;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.capable.InfoLabelReporter;
import com.ge.med.terra.jami.filter.XpImageOp;
import com.ge.med.terra.jami.marker.XpPointMarker;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;
import com.ge.med.terra.jami.roi.j3d.Xp3DRoiVc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.image.IndexColorModel;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public abstract class XpMRCTApdAnnotationConfig implements XpAnnotationConfig 
{
	/**
	 * Must equal the length of roiPropName, since both the roiStat buffer and the property loops
	 * are bounded by it.
	 */
	private static final int MAX_ROI_RESULTS = 3;
	private static final String[] roiPropName = {"roiResult1", "roiResult2", "roiResult3"};
	/**
	 * Rounds to two decimals, e.g. 12.3 becomes "12.30" and 1234.567 becomes "1234.57".
	 */
	private static final DecimalFormat rasf = new DecimalFormat("###0.00");

	/**
	 * pads[i] holds exactly i spaces, so a label can be padded by at most 9 characters.
	 */
	private static final String[] pads = { "", " ", "  ", "   ", "    ", "     ", "      ", "       ", "        ", "         " };

	private Dimension size = new Dimension();
	/**
	 * Tagged with the same byte code as the source space of displayTrans, while img_pt matches its
	 * target space.
	 */
	private CPoint disp_pt = new CPoint((byte) 1);
	private CPoint img_pt = new CPoint((byte) 0);
	/**
	 * Only the first three corners are filled by setRASCorners; index 3 stays at its initial
	 * point.
	 */
	private CPoint[] cornerPts = new CPoint[4];
	private String[] roiStat = new String[MAX_ROI_RESULTS];
	private XpRASAnnotation rasAnno = new XpRASAnnotation();

	/**
	 * Pre-allocates the corner points so transform has targets to write into.
	 */
	public XpMRCTApdAnnotationConfig() {
		for (int i = 0; i < cornerPts.length; i++)
			cornerPts[i] = new CPoint((byte) 2);
	}

	/**
	 * Clamps to [0,width] x [0,height]; e.g. (-3, 600) on a 512x512 slice becomes (0, 512). With
	 * no slice both limits are 0, so every point collapses to the origin.
	 */
	private void clipImagePoint(CPoint p, int width, int height) {
		if (p.x < 0.)
			p.x = 0.;
		else if (p.x > width)
			p.x = width;
		if (p.y < 0.)
			p.y = 0.;
		else if (p.y > height)
			p.y = height;
	}

	/**
	 * Maps display corners (0,0), (w,0) and (w,h) through the display-to-image transform, clamps
	 * them to the slice, then maps them through the second transform and hands them to rasAnno. vc
	 * must also be a FrameOwner, or the cast throws.
	 */
	protected void setRASCorners(XpAnnotationVc avc, XpVisualComponent vc) {
		XpAnnotationModel amodel = avc.getAnnotationModel();
		if (amodel == null)
			return;

   	CTransform img2mmsTrans = vc.getTransform((byte) 0,
		    (byte) 2 );

   	CTransform displayTrans = vc.getTransform((byte) 1,
		    (byte) 0 );

		String north = null, south = null, east = null, west = null;

		if (img2mmsTrans != null && displayTrans != null) {
			vc.getSize(size);
			int w = size.width, h = size.height;

			int width = 0, height = 0;
			XpImage vimg = ((FrameOwner) vc).getFrame();
			XpSlice slice = null;
			if (vimg != null)
				slice = vimg.getSlice();
			if (slice != null) {
			  width = slice.width;
			  height = slice.height;
			}

			disp_pt.setLocation(0, 0, 0);
			displayTrans.transform(disp_pt, img_pt);
			clipImagePoint(img_pt, width, height);
			img2mmsTrans.transform(img_pt, cornerPts[0]);

			disp_pt.setLocation(w, 0, 0);
			displayTrans.transform(disp_pt, img_pt);
			clipImagePoint(img_pt, width, height);
			img2mmsTrans.transform(img_pt, cornerPts[1]);

			disp_pt.setLocation(w, h, 0);
			displayTrans.transform(disp_pt, img_pt);
			clipImagePoint(img_pt, width, height);
			img2mmsTrans.transform(img_pt, cornerPts[2]);
			
	      rasAnno.set(cornerPts[0], cornerPts[1],cornerPts[2]);      
	      north = rasAnno.getNorth();
	      south = rasAnno.getSouth();
	      east = rasAnno.getEast();
	      west = rasAnno.getWest();
    }
		// Written even when null, which happens when either transform is missing, so stale labels
		// are cleared.
		amodel.setProperty("rasSouth", south);
    amodel.setProperty("rasNorth", north);
    amodel.setProperty("rasEast", east);
    amodel.setProperty("rasWest", west);
  }

	protected void setRenderAttributes(XpAnnotationVc avc, XpImageRenderAttributesOwner vc) {
		XpAnnotationModel amodel = avc.getAnnotationModel();
		XpImageRenderAttributes attr = vc.getImageRenderAttributes();
		if (amodel == null || attr == null)
			return;

		// Truncates toward zero via long then int; e.g. 399.8 becomes 399 and -12.7 becomes -12.
		long val = (long) attr.getWindowWidth();
		int tmp = (int) val;
		amodel.setProperty("windowWidth", tmp);    

		val = (long) attr.getWindowLevel();
		tmp = (int) val;
		amodel.setProperty("windowLevel", tmp);    

		double v = attr.getZoom();
		amodel.setProperty("zoomFactor", v);

		// Three-space defaults, which stay in place when there is no grayscale colormap or no
		// image operation.
		amodel.setProperty("currentFilterDescription", "   ");
		amodel.setProperty("stretchDescription", "   ");
		IndexColorModel icm = attr.getColormap();
		if (icm != null) 
		{
			// The colormap's toString text counts as grayscale if it contains "g1", "g2" or "g3",
			// and is then shown as-is.
			String colormapName = "" + icm;
			boolean isGrayscale = (colormapName.indexOf("g1") != -1 || 
					colormapName.indexOf("g2") != -1 || 
					colormapName.indexOf("g3") != -1);
			if(isGrayscale)
			{
				amodel.setProperty("stretchDescription", colormapName);
			}
		}

		// Image Display Adjustment Operations
		List ops = attr.getImageOperations();
	
		if (ops != null) 
	  {
	  	// Names are joined with single spaces, e.g. operations A and B give "A B". An empty list
	  	// leaves imopname null, so the default is kept.
	  	String imopname = null;
	  	int len = ops.size();
	  	for(int i=0; i<len; i++) 
	  	{
				XpImageOp imop = (XpImageOp) ops.get(i);
				if(i == 0) imopname = ""+imop.getImageOpName();
				else       imopname += " "+imop.getImageOpName();  
	  	}
	  	if(imopname != null)
				amodel.setProperty("currentFilterDescription", imopname);
		}
}

	/**
	 * Scans only the direct children of vc. Each point marker overwrites the reportPixel
	 * properties, so the last one wins. Scanning stops after three ROI labels, so later children
	 * are never examined.
	 */
	protected void setROIInfo(XpAnnotationVc avc, JComponent vc) 
	{
		XpAnnotationModel amodel = avc.getAnnotationModel();
		if (amodel == null)
			return;


		int roiVcCount = 0;
		int len = vc.getComponentCount();
		for(int i=0; i<len; i++)
		{
			Component c = vc.getComponent(i);
			// InfoLabelReporter children always qualify, but ROI components qualify only while
			// statistics display is globally enabled.
			if( (c instanceof XpImageRoiVc && XpStatisticsRoi.isShowStatistics()) || (c instanceof InfoLabelReporter) )
			{
				String info = null;
				// The 3D ROI case is tested first and reports only while its ROI is visible; other
				// ROI components report through their RoiActor.
				if( c instanceof Xp3DRoiVc )
				{
					Xp3DRoiVc vc3d = (Xp3DRoiVc)c;
					if(vc3d.isRoiVisible())
					  info = vc3d.getInfoLabel();
				}
				else
				{
					if( c instanceof InfoLabelReporter )
					{
						InfoLabelReporter ilr = (InfoLabelReporter) c;
						info = ilr.getInfoLabel();
					}
					else
					{
						XpImageRoiVc ivc = (XpImageRoiVc)c;
						if(ivc.isVisible())
						{
							RoiActor ra = ivc.getRoiActor();
							if(ra instanceof InfoLabelReporter)
							{
								InfoLabelReporter ilr = (InfoLabelReporter) ra;
								info = ilr.getInfoLabel();
							}
						}
					}
				}
			
				if( info != null)
				{
					// roiStat keeps old entries past roiVcCount, but the final loop writes "" to
					// those properties instead of reading them.
					roiStat[roiVcCount] = info;
					
					// Breaks out of the whole child scan, not just the ROI branch.
					if( ++roiVcCount >= MAX_ROI_RESULTS )
						break;
				}
			}
			else if (c instanceof XpPointMarker) {
				XpPointMarker pm = (XpPointMarker) c;
				CPoint rasPoint = pm.getRAS();
				double value = pm.getValue();
				
				String rx = "R ";
				String ry = "A ";
				String rz = "S ";
				String v = "V = ";
				
				double x,y,z;
				x = rasPoint.x;
				y = rasPoint.y;
				z = rasPoint.z;
				
				// The sign picks the letter and the magnitude is printed, e.g. x = -12.3 gives "L
				// 12.30mm".
				if(x < 0){x = -x; rx="L ";}
				if(y < 0){y = -y; ry="P ";}
				if(z < 0){z = -z; rz="I ";}
				
				rx +=(rasf.format(x)+"mm");
				ry +=(rasf.format(y)+"mm");
				rz +=(rasf.format(z)+"mm");
				v +=rasf.format(value);
				
				int rxlen = rx.length();
				int rylen = ry.length();
				int rzlen = rz.length();
				int vlen = v.length();

				// Pads every label to the widest one; e.g. "R 5.00mm" (8 chars) beside "V =
				// 1234.50" (11) receives pads[3]. This relies on width differences of 9 or less.
				int wid = rxlen;
				if (rylen > wid)
					wid = rylen;
				if (rzlen > wid)
					wid = rzlen;
				if (vlen > wid)
					wid = vlen;

				//Make sure all labels are equal width
				if (wid > rxlen)
					rx += pads[wid-rxlen];
				if (wid > rylen)
					ry += pads[wid-rylen];
				if (wid > rzlen)
					rz += pads[wid-rzlen];
				if (wid > vlen)
					v += pads[wid-vlen];

				amodel.setProperty("reportPixel_R", rx);
				amodel.setProperty("reportPixel_A", ry);
				amodel.setProperty("reportPixel_S", rz);
				amodel.setProperty("reportPixel_V", v);

			}
		}
		
		//set roiResults present
		if(roiVcCount > 0)
		  for(int i=0; i<roiVcCount; i++)
		  	amodel.setProperty(roiPropName[i], roiStat[i]);
		
		//set remaining empty props
		for(int i=roiVcCount; i<MAX_ROI_RESULTS; i++)
	    amodel.setProperty(roiPropName[i], "");
		
	}

	/**
	 * vc must be an XpMedicalImage2DVc, or the cast throws before the null check. ROI information
	 * comes from its inner image component, not the viewport.
	 */
	public void configAnnotation(XpAnnotationVc avc, JComponent vc) {

		XpAnnotationModel amodel = avc.getAnnotationModel();
		XpMedicalImage2DVc viewport = (XpMedicalImage2DVc)vc;
    XpImage2DVc imageVc = viewport.getImageVc();
    
		if (amodel == null)
			return;

		setRASCorners(avc, viewport);
		setRenderAttributes(avc, viewport); //get target from vc
		
		XpImageOrientation targetOrientation = viewport.getDisplayOrientation();
		// When there is no orientation, the previous property value is left in place.
		if(targetOrientation != null)
  	  amodel.setProperty("currentOrientation", targetOrientation.toString());
		
		setROIInfo(avc, imageVc); // get target from vc
	}

	// =============================================================

	private static class WLAnnotHandler extends SliderAnnotHandler {
		/**
		 * The slider covers 10 to 4096 and starts at 1000. mivc is null until the first press, so
		 * slider changes before that are ignored.
		 */
		public WLAnnotHandler() {
		  super("Window level", 10, 4096, 1000);
			setSliderChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent cce) {
					JSlider slider = (JSlider) cce.getSource();
					int value = slider.getValue();
					if (mivc != null) {
						XpImageRenderAttributes attr = mivc.getImageRenderAttributes();
						attr.setWindowLevel(value);
						mivc.setImageRenderAttributes(attr);
						mivc.repaint();
					}
				}
			});
		}

		/**
		 * Records the clicked annotation's parent as the target viewport and syncs the slider to
		 * its truncated level. The popup is shown up and left of the click. setValue can fire the
		 * change listener, writing the truncated value back.
		 */
		public final void mousePressed(MouseEvent me) {
			int x = me.getX();
			int y = me.getY();
			XpAnnotationVc avc = (XpAnnotationVc) me.getSource();
			mivc = (XpMedicalImage2DVc) avc.getParent();
			XpImageRenderAttributes attr = mivc.getImageRenderAttributes();
			int val = (int) attr.getWindowLevel();
			slider.setValue(val);
			jpm.show(avc, x - 25, y - 50);
		}
	}

	private static class WWAnnotHandler extends SliderAnnotHandler {
		public WWAnnotHandler() {
      // Same flow as the level handler, but it edits window width.
      super("Window width", 10, 4096, 1000);
			setSliderChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent cce) {
					JSlider slider = (JSlider) cce.getSource();
					int value = slider.getValue();
					if (mivc != null) {
						XpImageRenderAttributes attr = mivc.getImageRenderAttributes();
						attr.setWindowWidth(value);
						mivc.setImageRenderAttributes(attr);
						mivc.repaint();
					}
				}
			});
		}
		/**
		 * Syncs the slider to the truncated window width of the parent viewport before showing the
		 * popup.
		 */
		public final void mousePressed(MouseEvent me) {
			int x = me.getX();
			int y = me.getY();
			XpAnnotationVc avc = (XpAnnotationVc) me.getSource();
			mivc = (XpMedicalImage2DVc) avc.getParent();
			XpImageRenderAttributes attr = mivc.getImageRenderAttributes();
			int val = (int) attr.getWindowWidth();
			slider.setValue(val);
			jpm.show(avc, x - 25, y - 50);
		}
	}

	private static class MagAnnotHandler extends SliderAnnotHandler {
		private final static int MAX = 21, MIN = 1;

		public MagAnnotHandler() {
			// Slider steps map to zoom as value/11, so 11 gives 1.0 and the range is about 0.09 to
			// 1.91.
			super("Magnification", MIN, MAX, 11);
			setSliderChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent cce) {
					JSlider slider = (JSlider) cce.getSource();
					int value = slider.getValue();
					if (mivc != null) {
						XpImageRenderAttributes attr = mivc.getImageRenderAttributes();
						attr.setZoom((double) value / 11);
						mivc.setImageRenderAttributes(attr);
						mivc.repaint();
					}
				}
			});
		}

		public final void mousePressed(MouseEvent me) {
			int x = me.getX();
			int y = me.getY();
			XpAnnotationVc avc = (XpAnnotationVc) me.getSource();
			mivc = (XpMedicalImage2DVc) avc.getParent();
			XpImageRenderAttributes attr = mivc.getImageRenderAttributes();
			// Zoom 2.5 gives 27 and is clamped to 21, while zoom 0.05 gives 0 and is raised to 1.
			int val = (int) (attr.getZoom() * 11);
			if (val < MIN)
				val = MIN;
			if (val > MAX)
				val = MAX;
			slider.setValue(val);
			jpm.show(avc, x, y - 50);
		}
	}

	// =============================================================
	private abstract static class ActiveAnnotHandler extends MouseInputAdapter
	implements MouseInputListener {
	}

	/**
	 * Each handler owns one popup holding one vertical slider, and pdim sizes every handler's
	 * slider.
	 */
	private static class SliderAnnotHandler extends ActiveAnnotHandler {
		private static Dimension pdim = new Dimension(20, 100);
		
	  protected JPopupMenu jpm = null;
	  protected JSlider slider = null;
	  protected XpMedicalImage2DVc mivc = null;
		public SliderAnnotHandler( String title, int min, int max, int value) {
			super();
			jpm = new JPopupMenu(title);
			slider = new JSlider(JSlider.VERTICAL, min, max, value);
			slider.setPaintLabels(true);
			slider.setPaintTrack(true);
			slider.setPreferredSize(pdim);
			jpm.add(slider);
		}
		protected void setSliderChangeListener(ChangeListener cl) {
			slider.addChangeListener(cl);
		}
	}

	// ==========================================================
	public static class PETFull extends XpMRCTApdAnnotationConfig {

		/**
		 * Does not call the base configAnnotation. It sets RAS corners and, for 2D medical
		 * viewports, ROI info, orientation, windowMin, windowMax and zoom, but never windowWidth
		 * or windowLevel.
		 */
		public void  configAnnotation(XpAnnotationVc avc, JComponent vc) {
			XpAnnotationModel amodel = avc.getAnnotationModel();
			if (amodel == null)
				return;
			
			XpImageRenderAttributesOwner aivc = (XpImageRenderAttributesOwner)vc;

			XpVisualComponent viewport = (XpVisualComponent) vc;
			
	    FrameOwner dicomObjectOwner = (FrameOwner)vc;
	    XpDicomElement bqmlUnitsAttr = new XpDicomElement( 0x54, 0x1001);
			// The frame must be an XpDicomObject or the cast throws. Without a frame, the element
			// keeps no value and the unscaled branch is taken.
			XpDicomObject dicomObject = (XpDicomObject) dicomObjectOwner.getFrame();
			if( dicomObject != null ) {
				dicomObject.getValue(bqmlUnitsAttr);
			}

			setRASCorners(avc, viewport);
			
			if (vc instanceof XpMedicalImage2DVc) {
				XpMedicalImage2DVc mivc = (XpMedicalImage2DVc) vc;
				setROIInfo(avc, mivc.getImageVc());

				XpImageRenderAttributes attr = aivc.getImageRenderAttributes();

				double wl = 0.0, ww = 0.0;
				String val = bqmlUnitsAttr.getStringValue();
				// With units "BQML", values are divided by 1000, e.g. a max of 5000 is shown as
				// 5.0. wl carries the max and ww the min.
				if( val != null && val.compareTo("BQML") == 0) { 
					wl = attr.getWindowMax()/1000.;
					ww = attr.getWindowMin()/1000.;
				} else {			
				 wl = attr.getWindowMax();
		     ww = attr.getWindowMin();
				}

				double zf = attr.getZoom();

				if (vc instanceof XpMedicalImage2DVc) {
					XpMedicalImage2DVc viewport2D = (XpMedicalImage2DVc) vc;
					XpImageOrientation targetOrientation = viewport2D.getDisplayOrientation();
					// Concatenation turns a null orientation into the text "null", unlike the base
					// class, which skips the property.
					String targetORstr = ""+targetOrientation;
					amodel.setProperty("currentOrientation", targetORstr); //get target from vc
				}
		
				amodel.setProperty("windowMin", ww);
				amodel.setProperty("windowMax", wl);
				amodel.setProperty("zoomFactor", zf);
			}
		}
	}
	
	/**
	 * CT, MR and CTScout add nothing and use the base configAnnotation unchanged.
	 */
	public static class CT extends XpMRCTApdAnnotationConfig  {
	}

	public static class MR extends XpMRCTApdAnnotationConfig  {
	}

	public static class CTScout extends XpMRCTApdAnnotationConfig {

	}
}
