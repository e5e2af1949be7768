package com.ge.med.terra.jami.platform.dm;

import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpMedicalImageListListener;
import com.ge.med.terra.jami.XpMedicalImageProvider;
import com.ge.med.terra.jami.annotation.XpAnnotationManager;
import com.ge.med.terra.jami.image.XpBufferedImage;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMTag;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A DICOM image provider built on a DM session.
 */
public class XpDMSessionProvider implements XpMedicalImageProvider {

    // --- Constants
    public final static int LOAD_FULL = 0;
    public final static int LOAD_LIGHT = 1;

    // --- Our current list of results
    private XpMedicalImage mdi[] = null;

    // --- Image provider
    private Set _listeners = new HashSet();

    // --- DM related objects
    private DMSession session = null;
    private DMObject[][] series = null;
    private DMTag[] dmTags = null;
    private DMImage[] dmimgs = null;

    // --- Utility handlers
    private int examNo = 0;
    private int seriesNo = 0;
    private int nExams = 0; // number of studies in session
    private int nSeries[] = null; // total number of series available for each study
    private String[][] modality = null;
    private String[][] imageType = null;
    private String[][] ref_uid = null;
    /**
     * This starts true, so the first getImages or getDMImages call loads exam 0, series 0.
     */
    private boolean reload = true;

    private int loadMode = LOAD_LIGHT;

    public XpDMSessionProvider(String path) {

        this(new String[] { "file", path });
    }

    /**
     * When the first argument is "file" and the path is not a directory, a null is inserted at
     * index 1 and the rest shift right. For example, {"file","a.dcm"} becomes
     * {"file",null,"a.dcm"}. At least two arguments are needed in that case.
     */
    public XpDMSessionProvider(String[] initArgs) {
        // To be conssitent with parent, Let's add padding to the arguments
        if (initArgs[0].equals("file")) {
            File file = new File(initArgs[1]);
            if (file.isDirectory() == false) {
                String[] newArgs = new String[initArgs.length + 1];
                newArgs[0] = initArgs[0];
                newArgs[1] = null;
                for (int k = 2; k < newArgs.length; k++) {
                    newArgs[k] = initArgs[k - 1];
                }
                initArgs = newArgs;
            }
        }
        buildSession(initArgs);
    }

    private void buildSession(String[] initArgs) {
        session = new DMSession(initArgs);
        parseStudies();
    }

    public final void setExamSeries(int exam, int series) {
        // Out-of-range indexes are ignored silently. A valid pair only sets reload, and the images
        // load on the next getter call.
        if (exam < 0 || exam >= getNumExams())
            return;
        int nSer = getNumSeries(exam);
        if (series < 0 || series >= nSer) {
            return;
        }

        // Set the exams series
        examNo = exam;
        seriesNo = series;
        reload = true;
    }

    public final DMObject getCurrentDMSeries() {
        return series[examNo][seriesNo];
    }

    // ---- These navigate from exam to exam
    public final void nextExam() {
        // This wraps around, for example exam 2 of 3 to 0. A modulo by zero throws, so at least
        // one exam is needed.
        int tempE = (examNo + 1) % nExams;
        setExamSeries(tempE, 0);
    }

    public final void previousExam() {
        int tempE = examNo - 1;
        if (tempE < 0)
            tempE = nExams - 1;
        setExamSeries(tempE, 0);
    }

    // ---- Navigation helper functions
    public final void nextSeries() {
        int nSer = nSeries[examNo];
        // This wraps around within the exam, for example series 2 of 3 to 0. An exam with no
        // series makes the modulo throw.
        int tempS = (seriesNo + 1) % nSer;
        setExamSeries(examNo, tempS);
    }

    public final void previousSeries() {
        int nSer = nSeries[examNo];
        int tempS = seriesNo - 1;
        if (tempS < 0)
            tempS = nSer - 1;
        setExamSeries(examNo, tempS);
    }

    // ---- helper function that prints (examNo, seriesNo) information
    public final void printESInfo() {
        String str = null;
        int n = getNumExams();
        for (int k = 0; k < n; k++) {
            int ns = getNumSeries(k);
            for (int j = 0; j < ns; j++) {
                str = "(" + k + "," + j + ") : modality=" + getModality(k, j) + "  ref_uid=" + getRefUid(k, j);
                XpLog.logger().config(str);
            }
        }
    }

    private void makeTags(String modality, String imageType) {
        // --- Parse the tags that are needed and build DM objects
        String tags[] = XpAnnotationManager.getNeededTags(modality, imageType);
        if (tags != null) {
            int nTags = tags.length;
            XpLog.logger().config("Number of Tags: " + nTags);
            XpLog.logger().config("# Tags: " + nTags);
            dmTags = new DMTag[nTags];
            for (int jj = 0; jj < nTags; jj++) {
                // Parse values
                StringTokenizer st = new StringTokenizer(tags[jj], ",");
                String grp = st.nextToken();
                String elem = st.nextToken();

                // convert to numbers
                int group = Integer.parseInt(grp);
                int element = Integer.parseInt(elem);
                dmTags[jj] = new DMTag(group, element);
            }
        }
    }

    private boolean parseStudies() {
        DMObject[] list = null;

        // --- Look for studies in the DM session and for each study look for series
        // Currently we only support STUDY and SERIES. In theory there are higher
        // Levels. Image levels are out of limits for the moment.
        list = session.getRelated("Study");
        // With no studies, this returns false and leaves nExams 0 and every array null.
        XpLog.logger().config("Found " + list.length + " stud" + (list.length == 1 ? "y" : "ies"));
        if (list.length == 0)
            return false;

        // for each study list, lets look for the series
        nExams = list.length;
        series = new DMObject[nExams][];
        modality = new String[nExams][];
        imageType = new String[nExams][];
        ref_uid = new String[nExams][];
        nSeries = new int[nExams];
        for (int jj = 0; jj < list.length; jj++) {
            // Store series for each exam
            series[jj] = list[jj].getRelated("series");

            // (temp conversin) let's store modality and going further image_type and ref_uid
            int nSer = series[jj].length;
            nSeries[jj] = nSer;
            modality[jj] = new String[nSeries[jj]];
            imageType[jj] = new String[nSeries[jj]];
            ref_uid[jj] = new String[nSeries[jj]];

            XpLog.logger().config("JAMI DMSession: Exam " + jj + "  [" + nSer + " series]");
            for (int k = 0; k < nSer; k++) {
                // Modality, it comes in text form
                Object mod = series[jj][k].getValue(0x08, 0x60);
                // Concatenating with "" turns a missing tag into the text "null".
                modality[jj][k] = mod + "";

                // Image Type
                mod = series[jj][k].getValue(0x08, 0x08);
                imageType[jj][k] = mod + "";

                // Ref UID
                mod = series[jj][k].getValue(0x20, 0x52);
                ref_uid[jj][k] = mod + "";
            }
        }
        return true;
    }

    //--- Reloads the current series on request
    private boolean loadES() {
        DMObject[][] list = null;

        // lets get the series
        list = series;
        if (list == null) {
            mdi = new XpMedicalImage[0];
            return false;
        }
        XpLog.logger().config("Found " + list.length + " series");

        // ---------------------------------------------
        // --- Work on the series now
        // ---------------------------------------------
        int nSeries = list.length;
        DMObject nMat = list[examNo][seriesNo];
        // --- Make the dm tag indexes (very important step!)
        // Currently reading Tags for specified modality and image type
        makeTags(modality[examNo][seriesNo], imageType[examNo][seriesNo]);

        // Perform process according to load type
        if (loadMode == LOAD_FULL) {
            // LOAD_FULL fills only mdi, so getDMImages then returns null.
            dmimgs = null;
            mdi = wrapMedicalBufferedImage(nMat.getPixelData(dmTags));
        } else if (loadMode == LOAD_LIGHT) {
            // Create medical images from DM Images
            dmimgs = nMat.getImages(dmTags);
            mdi = wrapMedicalImage(dmimgs);
        }

        XpLog.logger().config("JAMI DMSession: Loading exam/series: " + examNo + "/" + seriesNo + "   [" + mdi.length
                + " images]");
        return true;
    }

    public final DMImage[] getDMImages() {
        // get last series pixel data - cache logic
        if (reload) {
            loadES();
            reload = false;
        }
        return dmimgs;
    }

    // Helper -- wraps around dm image objects
    private XpMedicalImage[] wrapMedicalImage(DMImage[] imgObj) {
        XpMedicalImage[] mdIm = new XpMedicalImage[imgObj.length];

        for (int k = 0; k < mdIm.length; k++)
            mdIm[k] = new XpMedicalDmImage(imgObj[k]);

        return mdIm;
    }

    // Helper -- wraps around buffered image objects
    private XpMedicalImage[] wrapMedicalBufferedImage(BufferedImage[] imgObj) {
        XpMedicalImage[] mdIm = new XpMedicalImage[imgObj.length];

        for (int k = 0; k < mdIm.length; k++)
            mdIm[k] = new XpBufferedImage(imgObj[k]);

        return mdIm;
    }

    public final XpMedicalImage[] getImages() {
        // get last series pixel data - cache logic
        if (reload) {
            loadES();
            reload = false;
        }
        return mdi;
    }

    // ---- convenience functions to get idex breaks on the dm structure
    public final int getNumExams() {
        return nExams;
    }

    /**
     * Out-of-range exam indexes return 0 here and null in the getters below.
     */
    public final int getNumSeries(int exam) {
        if (exam < 0 || exam >= nExams)
            return 0;
        return nSeries[exam];
    }

    public final String getModality(int exam, int series) {
        if (exam < 0 || exam >= nExams)
            return null;
        if (series < 0 || series >= nSeries[exam])
            return null;

        return modality[exam][series];
    }

    public final String getRefUid(int exam, int series) {
        if (exam < 0 || exam >= nExams)
            return null;
        if (series < 0 || series >= nSeries[exam])
            return null;

        return ref_uid[exam][series];
    }

    // ---- Mode: LOAD_FULL and LOAD_LIGHT
    public final void setLoadMode(int mode) {
        // Invalid modes are ignored. A mode change does not set reload, so it only takes effect at
        // the next exam or series change.
        if (mode != LOAD_LIGHT && mode != LOAD_FULL)
            return;

        loadMode = mode;
    }

    public final int getLoadMode() {
        return loadMode;
    }

    /**
     * The listeners are kept in a HashSet, so adding the same listener twice keeps one entry.
     */
    public void addMedicalImageListListener(XpMedicalImageListListener listener) {
        this._listeners.add(listener);
    }

    public void removeMedicalImageListListener(XpMedicalImageListListener listener) {
        this._listeners.remove(listener);
    }
}
