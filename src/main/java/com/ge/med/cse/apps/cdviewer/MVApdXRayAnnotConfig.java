/*
 * Fills annotation model properties for an image view: up to five ROI statistic labels, ordered by
 * how recently each ROI was selected, plus window width, window level and zoom. setROIInfo
 * collects labels from the viewport's child components. It also keeps lastSelectedRois across
 * calls, a list of ROI indices stored as strings with the most recently selected last. That list
 * decides which labels land in roiResult1 through roiResult5.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpAnnotationVc;
import com.ge.med.terra.jami.XpImageRoiVc;
import com.ge.med.terra.jami.XpMedicalImage2DVc;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.annotation.XpAnnotationModel;
import com.ge.med.terra.jami.annotation.XpMRCTApdAnnotationConfig;
import com.ge.med.terra.jami.capable.InfoLabelReporter;
import com.ge.med.terra.jami.capable.Visible;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;

import java.awt.Component;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JComponent;

/**
 * The MVApdXrayAnnotConfig class, which extends XpMRCTApdAnnotationConfig, provides a suppport for
 * Apodis X-Ray specific annotations and roi statistics.
 */
public class MVApdXRayAnnotConfig extends XpMRCTApdAnnotationConfig {
    private static final int MAX_ROI_RESULTS = 5;
    /**
     * Holds one property name per result slot. Its length must match MAX_ROI_RESULTS, because
     * indices up to that limit are used.
     */
    private static final String roiPropName[] = {"roiResult1", "roiResult2", "roiResult3", "roiResult4", "roiResult5"};
    private static final String pads[] = {"", " ", "  ", "   ", "    ", "     ", "      ", "       ", "        ", "         "};
    private static final DecimalFormat rasf = new DecimalFormat("###0.00");
    private ArrayList roiInfoList = new ArrayList();
    /**
     * Holds string indices into the current ROI order, oldest selection first and most recent
     * last. It persists between setROIInfo calls.
     */
    private LinkedList lastSelectedRois = new LinkedList();
    private int selectedRoi=-1;
    private static final DecimalFormat df = new DecimalFormat("###0");
    private static final String DEG_SYMBOL = new String(new char[]{176}); //degree symbol

    /**
     * Part of AnnotationConfig interface. Executed when the Annotation VC is created.
     */
    public void configAnnotation(XpAnnotationVc avc, JComponent jc)
    {
        XpAnnotationModel am = avc.getAnnotationModel();

        // jc must be an XpMedicalImage2DVc. ROI components are looked up among the children of its
        // inner image VC, not of jc itself.
        XpMedicalImage2DVc mivc = (XpMedicalImage2DVc) jc;
        XpVisualComponent viewport = mivc.getImageVc();

        if (am == null) {
            return;
        }

        setROIInfo(avc, viewport);
        setRenderAttributes(avc, mivc);

    }

    /**
     * This is called when ROIs are added or deleted or when the annotations
     * (e.g. windowing) need to be updated
     */
    protected void setROIInfo(XpAnnotationVc avc, JComponent jc)
    {

        XpAnnotationModel am = avc.getAnnotationModel();

        if (am == null) {
            return;
        }
        roiInfoList.clear();
        selectedRoi=-1;

        int nroi = 0;
        int childCount = jc.getComponentCount();

        // Only components that yield a non-null label are counted, so nroi is an ROI's position
        // among labelled components rather than its child index. Statistics ROIs count only when
        // statistics are shown and the ROI is visible.
        for (int i = 0; i < childCount; i++) {
            Component c = jc.getComponent(i);

            if ((c instanceof XpImageRoiVc && XpStatisticsRoi.isShowStatistics()) ||
                (c instanceof InfoLabelReporter)) {

                String label = null;

                if (c instanceof InfoLabelReporter) {
                    label = ((InfoLabelReporter)c).getInfoLabel();
                } else {
                    XpImageRoiVc rvc = (XpImageRoiVc)c;

                    if (rvc.isVisible()) {
                        RoiActor ra = (RoiActor)rvc.getRoiActor();

                        if ((ra instanceof Visible) && (ra instanceof InfoLabelReporter)) {
                            InfoLabelReporter ilr = (InfoLabelReporter)ra;
                            label = ilr.getInfoLabel();

                            if (ra.isSelected()) {
                                selectedRoi=nroi;
                            }
                        }
                    }

                }

                if (label != null) {
                    roiInfoList.add(nroi, label);
                    nroi++;
                }

            }

        }

        if (nroi > 0) {
            if(selectedRoi==-1){
                // With no selection and fewer ROIs than remembered entries, each pass drops the
                // last entry and shifts higher indices down by one. For example, ["0","2","1"]
                // with nroi 2 drops "1" and turns "2" into "1", giving ["0","1"].
                if(lastSelectedRois.size()>nroi){
                    int diff = lastSelectedRois.size()-nroi;
                    for(int i=0; i<diff; i++)
                    {
                        int lastSelectedIdx = Integer.parseInt((String)lastSelectedRois.getLast());

                        LinkedList temp = new LinkedList();

                        int nlsr = lastSelectedRois.size();
                        for(int j=0; j<nlsr-1; j++)
                        {
                            int index = Integer.parseInt((String)lastSelectedRois.get(j));
                            if(index > lastSelectedIdx)
                            {
                                index--;
                            }
                            temp.add(""+index);
                        }
                        lastSelectedRois= temp;
                    }
                }
            }else{
                // Entries at or above nroi belong to deleted ROIs and are dropped first.
                for(int i=lastSelectedRois.size()-1; i>=0; i--)
                {
                    if(Integer.parseInt((String)lastSelectedRois.get(i)) >= nroi)
                        lastSelectedRois.remove(i);
                }
                // Moves the selected ROI to the end so it counts as the most recent. For example,
                // ["0","1","2"] with selectedRoi 0 becomes ["1","2","0"].
                if(lastSelectedRois.contains(""+selectedRoi))
                    lastSelectedRois.remove(""+selectedRoi);
                lastSelectedRois.add(""+selectedRoi);
            }

            int noStat=MAX_ROI_RESULTS;
            int rsIndex=0;

            // Appends, in ascending order, any index not yet remembered, so every current ROI gets
            // a place in the ordering.
            if(lastSelectedRois.size()<nroi){
                for(int i=0; i<nroi; i++)
                {
                    if(!lastSelectedRois.contains(""+i))
                        lastSelectedRois.add(""+i);
                }
            }

            // Walks from the newest entry backwards so that roiResult1 receives the most recently
            // selected ROI. With ["1","2","0"], slots 1 to 3 get labels 0, 2 and 1, and at most
            // five slots are filled.
            for(int i=nroi-1; i>=0 && noStat>0; i--)
            {
                int index = Integer.parseInt((String)lastSelectedRois.get(i));
                if(index<roiInfoList.size()){
                    am.setProperty(roiPropName[rsIndex], (String)roiInfoList.get(index));
                    rsIndex++;
                    noStat--;
                }
            }

        }else{
            lastSelectedRois.clear();
        }

        // Blanks the slots left over from an earlier call that had more ROIs. When nroi is five or
        // more, nothing is cleared.
        for (int i = nroi; i < MAX_ROI_RESULTS; i++)
            am.setProperty(roiPropName[i], "");
    }

    /**
     * Part of AnnotationConfig interface. This is called during zoom, scroll and
     * window/level.
     */
    protected void setRenderAttributes(XpAnnotationVc avc, XpImageRenderAttributesOwner iraOwner) {
        XpAnnotationModel am = avc.getAnnotationModel();
        XpImageRenderAttributes ira = iraOwner.getImageRenderAttributes();

        if ((am == null) || (ira == null)) {
            return;
        }

        // Casting to long truncates toward zero before narrowing to int, so a width of 399.7 is
        // shown as 399.
        long ww = (long)ira.getWindowWidth();
        long wl = (long)ira.getWindowLevel();
        double zoom = ira.getZoom();

        ira.getColormap();

        boolean setGSE = false;

        //Initialize windowWidth/WindowLevel
        am.setProperty("windowWidth", (int)ww);
        am.setProperty("windowLevel", (int)wl);
        //Initialize the zoom factor
        am.setProperty("zoomFactor", zoom);

    }
}
