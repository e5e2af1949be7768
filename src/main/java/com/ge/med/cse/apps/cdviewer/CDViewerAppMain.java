/*
 * Builds a Swing viewer panel that shows one series, two series side by side, or a CT/PT pair
 * fused together. The static initializer configures system and library properties, loads
 * MediaViewer.properties, settles the default locale and maps modality codes to annotation style
 * classes. The constructor builds the screen with three ports and the data selector, and wires
 * listeners. A selection change hands the chosen series to a background loader thread through
 * pendingRef under imageLoaderLock. That thread validates the series, picks a display mode, reads
 * images off the event thread and posts each layout and image change back with invokeLater.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.base.CvImageLoader;
import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.cse.cvf.base.LinkedCursorDirector;
import com.ge.med.cse.cvf.base.PleaseWaitDialog;
import com.ge.med.cse.cvf.base.XPVApp;
import com.ge.med.cse.cvf.base.XpZoomLinkDirector;
import com.ge.med.cse.cvf.idc.XpLinkPortCapable;
import com.ge.med.cse.cvf.util.CPIUtils;
import com.ge.med.cse.cvf.util.CvImageFusionUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.OnPortCapable;
import com.ge.med.idc.XjImage;
import com.ge.med.ptk.laf.CuiLookAndFeel;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.XpSeriesDisplayer;
import com.ge.med.terra.jami.XpViewportManager;
import com.ge.med.terra.jami.annotation.XpApdAnnotationGenerator;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.base.XPscreenLayout;
import com.ge.med.terra.xpv.ui.OnPortLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel does two jobs: it is the Runnable body of the imageLoader thread, and it listens for
 * the screen's ComponentSelection, Cine and CONTENT_CHANGED events.
 */
public class CDViewerAppMain
    extends JPanel
    implements Runnable, PropertyChangeListener {

    private static final long serialVersionUID      = 1L;
    /**
     * One of these two messages goes to stderr at class load, depending on whether the external DX
     * annotation style class can be loaded.
     */
    public static final String JAR_LOADED_MESSAGE   = "Loading annotations from the pluging jar and using \"com.ge.med.StdAnno.DXApStyle\" ";
    public static final String JAR_NOT_LOADED_MESSAGE = "Failed loading annotations from the pluging, hence using the default \"com.ge.med.cse.apps.cdviewer.DXDisplayApStyle\"";

    /**
     * This lock guards pendingRef and the wait and notify handshake with the loader thread.
     */
    Object imageLoaderLock = new Object();

    XPcontrolArea control = null;
    Properties prop = null;
    Thread imageLoader;
    XPVApp app = null;
    XPscreen screen = null;
    DataSelector ds = null;
    /**
     * Selection the loader thread is working on. It is taken from pendingRef under the lock, and
     * the switch methods read it on the loader thread.
     */
    DMObject[] objRef;
    /**
     * Latest selection not yet taken by the loader; null means nothing is pending. A newer
     * selection that arrives before the loader wakes replaces the older one, so only the newest is
     * loaded.
     */
    DMObject[] pendingRef;
    XpViewportManager viewportManager = null;
    String strModality = "";
    int viePortCount = 0;
    MediaViewerHelpPage helpPage = null;
    ResourceBundle bundle = null;
    static Properties props = new Properties();
     HashMap< String, KeyStroke > keyStrokeMap = new HashMap< String, KeyStroke >();
     HashMap< String, Action > keyActionMap = new HashMap< String, Action >();
    /**
     * Built on the first fusion load from the fusionLayout property or the built-in string, then
     * reused for later fusion loads.
     */
    XPscreenLayout fusionLayout = null;

    /**
     * Decides whether a selection can be displayed at all; a rejected selection gets the
     * SE_NOT_SUPPORTED dialog.
     */
    MVImageValidator validator = new MVImageValidator();

    /**
     * These three directors link cursor, window and zoom across ports. Each load disconnects them,
     * and only fusion mode connects all three ports again.
     */
    LinkedCursorDirector linkCursorDirector = new LinkedCursorDirector();
    MvWinLinkDirector winDirector = new MvWinLinkDirector();
    XpZoomLinkDirector zoomDirector = new XpZoomLinkDirector();

     int inputPolicy = 2;

    /**
     * Holds the wait dialog opened for the latest selection; the loader's finally block disposes
     * it on the event thread and clears the field.
     */
    PleaseWaitDialog waitDialog = null;
    /**
     * Ports 0 and 1 of the screen; in fusion mode port 0 shows CT and port 1 shows PT.
     */
    CvSeriesDisplayer serDisp0 = null, serDisp1 = null;
    /**
     * Port 2. In fusion mode it holds the PT images as base with the CT images as an added layer;
     * the single and compare modes empty it and remove that layer.
     */
    MVFusionSeriesDisplayer fusedImageVp = null;

    static String orig = "";

    //---onport layout changes
    MVScreenLayeredImpl portCapScreen = null;
    /**
     * Static record of the last selected frame visualizer, so that ComponentSelection events that
     * keep the same frame do not refresh the controls.
     */
    static XpFrameVisualizer viz;

    static {
        try {
            // The steps run in order for a reason: the DM system must be registered before any
            // data access, and the properties must be loaded before verifyLocale reads cvf.locales
            // from them.
            System.setProperty("NO_LOCK", "true");
            System.setProperty("cuiPanel.resources", "com.ge.med.cse.apps.cdviewer.MvResource");
            CvPropertiesManager.setProperty("DMSystem", "MV#"
                + MVDMSystem.class.getName());

            RedirectedStream.initRedirect();
            // load the application properties

            String propToLoad = "MediaViewer.properties";
            // Reads MediaViewer.properties from the classpath, resolved relative to this class's
            // package.
            CvPropertiesManager.loadPropertyValues(
                CDViewerAppMain.class.getResourceAsStream(propToLoad));
            verifyLocale();
            // Locale.setDefault does not change the user.language system property, so this still
            // gives the startup language even if verifyLocale switched the default to en_US.
            String language = System.getProperty("user.language");

            // For the codes ch, zh, ja and ko, the bold sans-serif UI font property is pointed at
            // SimSun.
            if (language.equalsIgnoreCase("ch")
                || language.equalsIgnoreCase("zh")
                || language.equalsIgnoreCase("ja")
                || language.equalsIgnoreCase("ko")) {

              System.setProperty("ptk.sansserifBold", "SimSun");
            }

            System.setProperty("loghandler", "null");

            // Installs a handler for uncaught exceptions on any thread, including the loader
            // thread.
            Thread.setDefaultUncaughtExceptionHandler(new ThreadExceptionHandler());
            UIManager.setLookAndFeel(new CuiLookAndFeel());
            System.err.println("MediaViewer application started");
            try {
                // Class.forName probes whether the external style class is on the classpath. If it
                // is, DX and XR map to it. If not, the ClassNotFoundException lands in the catch
                // below, which maps them to the bundled DX style instead.
                Class.forName("com.ge.med.StdAnno.DXApStyle");
                CvPropertiesManager.setProperty("cvf.annotation.apstyle.dx.DX.apstyleclass", "com.ge.med.StdAnno.DXApStyle");
                // props maps a modality code to an annotation style class; the constructor passes
                // it to screen.setAnnotationGenerator.
                props.setProperty("DX", "com.ge.med.StdAnno.DXApStyle");
                props.setProperty("XR", "com.ge.med.StdAnno.DXApStyle");
                System.err.println(JAR_LOADED_MESSAGE);
            }catch (Exception e) {
                props.setProperty("DX", "com.ge.med.cse.apps.cdviewer.DXDisplayApStyle");
                props.setProperty("XR", "com.ge.med.cse.apps.cdviewer.DXDisplayApStyle");
                System.err.println(JAR_NOT_LOADED_MESSAGE);
            }
            // XA and RF use the OEC style whatever the result of the probe above.
            props.setProperty("XA", "com.ge.med.cse.apps.cdviewer.OECApStyle");
            props.setProperty("RF", "com.ge.med.cse.apps.cdviewer.OECApStyle");

            //use the PZW renderer
            XpPropertiesManager.setProperty("jami.render",
                "com.ge.med.terra.jami.render.XpPZWRenderer");

            //allow up to 10 image layer renderers
            XpPropertiesManager.setProperty("jami.maximagelayer.renderers", "10");
        }
        catch (Exception e) {
            // Any failure in the static block is only printed. The class still loads, but the
            // settings after the failing step are not applied.
            e.printStackTrace();
        }
    }

    /**
     * init must run before jbInit and the layout code below, because it creates the app, screen,
     * data selector, bundle and ports they use. The panel ends up with the selector in the north
     * and a center panel holding the red banner in the north, the port screen in the center and
     * the data selector in the west.
     */
    public CDViewerAppMain() {
        init();
        jbInit();
        // Prints the system name of the DM system registered in the static block.
        System.out.println(CvUtils.getDMSystem().getSystemName());
        setLayout(new BorderLayout());
        add(control.getSelector(), BorderLayout.NORTH);
        control.getSelector().setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        JPanel notForClinicals_Screen = new JPanel(new BorderLayout());
        final JLabel notForClinicals = new JLabel("", SwingConstants.CENTER);
        notForClinicals.setOpaque(false);
        notForClinicals.setText(bundle.getString("NOT_FOR_CLINICAL_USE"));
        notForClinicals.setName("NotForClinicalUseSafetyString");
        notForClinicals.setForeground(Color.RED);
        notForClinicals.setBackground(UIManager.getColor("P8"));
        notForClinicals.setLayout(new BorderLayout());
        notForClinicals_Screen.add(notForClinicals, BorderLayout.NORTH);
        // No constraint is given, so the port screen takes the BorderLayout center.
        notForClinicals_Screen.add(portCapScreen);
        notForClinicals_Screen.add(ds, BorderLayout.WEST);
        add(notForClinicals_Screen);
        // Uses the modality-to-style map filled in by the static block.
        screen.setAnnotationGenerator(XpApdAnnotationGenerator.class, props);

        // For automation framework
        initTestMode();
    }

	/**
	 * Builds the supported set from the comma-separated lang_COUNTRY entries of cvf.locales, and
	 * falls back to en_US when the current default is not among them. For example, "en_US,fr_FR"
	 * with a default of de_DE switches the default to en_US. A missing cvf.locales property makes
	 * split throw, which the static block's catch only prints.
	 */
	public static void verifyLocale() {

		HashSet<Locale> supported = new HashSet<Locale>();

		Locale defaultLocale = Locale.getDefault();

		String localesString = CvPropertiesManager.getProperty("cvf.locales");
		String[] locales = localesString.split(",");

		if (locales != null) {
			for (String str : locales) {
				String[] locale = str.split("_");
				// Only entries with exactly one underscore count, so "en" or "zh_CN_x" are
				// skipped.
				if ((locale != null) && (locale.length == 2))
					supported.add(new Locale(locale[0], locale[1]));
			}
		}

		if (!supported.contains(defaultLocale)) {
			System.err.println("Local " + defaultLocale + ", " + defaultLocale.getCountry() + " not supported using English");
			Locale.setDefault(new Locale("en", "US"));
		}

		// defaultLocale was captured before any change, so this line shows both the old and the
		// new default.
		System.err.println("Before verifying locale:" + defaultLocale + "\n" + "After verifying :" + Locale.getDefault());
	}

    /**
     * Boolean.getBoolean is true only when the system property IS_TEST equals "true". In that case
     * the selected port, data selector and screen are published as client properties keyed by
     * class name. The selected port is the one at construction time.
     */
    private void initTestMode() {
        if (Boolean.getBoolean("IS_TEST")) {
            // Put the Selected Port for the test mode
            putClientProperty(XpSeriesDisplayer.class.getName(), screen.getSelectedPort());
            putClientProperty(DataSelector.class.getName(), ds);
            putClientProperty(XPscreen.class.getName(), screen);
        }
    }

    /**
     * XPVApp.init must run before its control area and screen are fetched. The ports are then
     * added at indices 0, 1 and 2, and the screen starts in the 1x1 layout.
     */
    protected void init() {
        // Only created here; startViewer starts it.
        imageLoader = new Thread(this);
        ds = new DataSelector();
        prop = new Properties();
        helpPage = new MediaViewerHelpPage();
        bundle = CvUtils.getResourceBundle();
        app = new XPVApp();
        app.init();
        control = app.getControlArea();
        screen = app.getScreen();
        app.configureKeyBoardAction();

        portCapScreen = new MVScreenLayeredImpl(screen);

        serDisp0 = new CvSeriesDisplayer();
        serDisp1 = new CvSeriesDisplayer();
        fusedImageVp = new MVFusionSeriesDisplayer();

        // On a port-capable screen, registers the on-port layout manager and a cine slider control
        // in the north position.
        if ( portCapScreen instanceof OnPortCapable){
            portCapScreen.setOnPortLayoutManager( OnPortLayoutManager.class );
            portCapScreen.addPortControl( OnPortCineSlider.class, BorderLayout.NORTH );
        }
        screen.addPort( serDisp0, 0 );
        screen.addPort( serDisp1, 1 );
        screen.addPort( fusedImageVp, 2 );
        screen.setLayout( XPscreenLayout.layout1x1() );
    }

    /**
     * ImageLoad starts at "off". Later on/off writes rely on this, because putClientProperty fires
     * a change event only when the value differs.
     */
    private void jbInit() {

        screen.putClientProperty("ImageLoad", "off");
        // Null or empty selections are ignored: no wait dialog opens and the loader is not woken.
        ds.addSelectionChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The selection is handed to the loader thread through pendingRef, and the loader
                // thread copies it into objRef after it is woken.
                final DMObject[] selected = (DMObject[]) e.getSource();

                if (selected == null || selected.length == 0) {
                    return;
                }

                // Writing "on" and then "off" fires two change events and leaves the value at
                // "off", so listeners see a pulse. The same pattern is used for PETLoad, Fusion.*
                // and OECLoad below.
                screen.putClientProperty("ImageLoad", "on");
                screen.putClientProperty("ImageLoad", "off");

                // A wait dialog opens only if the selected port already sits inside a window.
                JFrame parent = (JFrame) SwingUtilities.getWindowAncestor(screen.getSelectedPort());
                if (parent != null) {
                    waitDialog = new PleaseWaitDialog(parent);
                    waitDialog.setVisible(true);
                }

                // Publishes the selection and wakes the loader waiting in run(). Writing and
                // notifying under the same lock means the loader cannot miss the wake-up between
                // its null check and wait.
                synchronized (imageLoaderLock) {
                    pendingRef = selected;
                    imageLoaderLock.notifyAll();
                }
            }
        });

        // Ports start linked; single mode unlinks them and compare and fusion modes link them
        // again.
        XpLinkPortCapable lnkCap = (XpLinkPortCapable) screen.getCapable(XpLinkPortCapable.class.getName());
        if (lnkCap != null) {
            lnkCap.setPortsLinked(true);
        }

        screen.addPropertyChangeListener("DataSelector", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Data selector visibility follows the Boolean carried as the event's new value.
                ds.setVisible( (Boolean) evt.getNewValue());
            }
        });

        screen.addPropertyChangeListener("HelpPage", new PropertyChangeListener() {
             public void propertyChange(PropertyChangeEvent evt) {
                // Any HelpPage event toggles the help page, whatever value it carries.
                helpPage.setVisible(!helpPage.isVisible());
            }
        });

        screen.addPropertyChangeListener( "ComponentSelection", this );
        screen.addPropertyChangeListener( "Cine", this );
        screen.addPropertyChangeListener( "CONTENT_CHANGED", this );
    }

    /**
     * Thread.start throws IllegalThreadStateException on a second call, so this must run only
     * once. showViewer calls it through invokeLater, after the frame is visible.
     */
    public void startViewer(){
        imageLoader.setName( "CDImageLoader" );
        imageLoader.start();
        Tap.setProperty("tap.dm.ImageMemory", "200");
        ds.loadData();
    }

    /**
     * Selects the MediaViewer application and the data selector button. It then builds a maximized
     * frame that exits the JVM on close, and puts License and the help page on the modal layer and
     * MediaRemovalDetector on the popup layer. Loading is deferred to the event queue.
     */
    public JFrame showViewer(){

        control.getSelector().setSelectedApplication( "MediaViewer" );
        control.getSelector().setSelectedItem( DataSelectorButton.class.getName() );

        JFrame frame = new JFrame( bundle.getString("MEDIA_VIEWER_NOT_FOR_CLINICAL_USE_FRAME_TITLE") );
        frame.getContentPane().add(this);
        frame.pack();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        frame.setVisible(true);
        frame.getRootPane().getLayeredPane().add(new License(), JLayeredPane.MODAL_LAYER);
        frame.getRootPane().getLayeredPane().add(new MediaRemovalDetector(), JLayeredPane.POPUP_LAYER);
        helpPage.setLocation(400, 200);
        helpPage.setVisible(false);

        frame.getRootPane().getLayeredPane().add(helpPage, JLayeredPane.MODAL_LAYER);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                startViewer();
            }
        });
        return frame;
    }

    /**
     * propertyChange
     *
     * @param evt PropertyChangeEvent
     * Dis/Enables the pet/ct, fusion and/or oec controls for the current selection
     */
    public void propertyChange(PropertyChangeEvent evt) {

        // While cine is running, a Cine event is passed on to the checks below and refreshes
        // nothing. When cine stops, the controls are refreshed right away.
        if( evt.getPropertyName().equals("Cine") && !screen.getCine() ) {
            enableDisableControlAsPerSelection();
            return;
        }

        // Refreshes only when cine is off, the source is the XPscreen, its selected port is a
        // CvSeriesDisplayer, and that port's selected frame differs from the one stored in viz.
        if( evt.getPropertyName().equalsIgnoreCase( "ComponentSelection")){

            if( screen.getCine() )
                return;
            if( !(evt.getSource() instanceof XPscreen ))
                return;
            XPscreen scrn = (XPscreen)evt.getSource();
            if( ! (scrn.getSelectedPort() instanceof CvSeriesDisplayer) )
                return;

            CvSeriesDisplayer fvz = (CvSeriesDisplayer) scrn.getSelectedPort();
            if( viz == fvz.getSelectedPort() )
                return;
            viz = fvz.getSelectedPort(); //store currently selected viz
                enableDisableControlAsPerSelection();
        }

        // Content changes defer the refresh to the event queue, so it runs after the current event
        // finishes.
        if (evt.getPropertyName().equalsIgnoreCase("CONTENT_CHANGED") ||
            evt.getPropertyName().equalsIgnoreCase("data_changed")) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    enableDisableControlAsPerSelection();
                }
            });

        }
    }

    /**
     * The main function
     * @param args
     */
    public static void main(final String[] args) {
        // Builds the viewer on the thread that calls main and opens it; loading starts later on
        // the event thread.
        new CDViewerAppMain().showViewer();
    }

    /**
     * Loops forever. Each pass blocks until a selection is pending, takes it and clears pendingRef
     * under the lock, then loads it outside the lock so new selections can arrive during a load.
     * An interrupt is only printed, and the thread waits again.
     */
    public void run() {
        while (true) {
            synchronized (imageLoaderLock) {
                while (pendingRef == null) {
                    try {
                        imageLoaderLock.wait();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();

                    }
                }
                objRef = pendingRef;
                pendingRef = null;
            }

            try {
                //validate images
                if (!validator.isValid(objRef)) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(getTopLevelAncestor(),
                                                          bundle.getString("SE_NOT_SUPPORTED"),
                                                          bundle.
                                                          getString("MEDIA_VIEWER_TITLE"),
                                                          JOptionPane.ERROR_MESSAGE);
                        }
                    });
                    continue;
                }

                // Reset the cursor just switch off
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        serDisp0.setReportCursorVisible(true);
                        serDisp0.setReportCursorVisible(false);
                        serDisp1.setReportCursorVisible(true);
                        serDisp1.setReportCursorVisible(false);
                        fusedImageVp.setReportCursorVisible(true);
                        fusedImageVp.setReportCursorVisible(false);


                        // Disconnect all link directors
                        winDirector.disconnectAllViewports();
                        zoomDirector.disconnectAllViewports();
                        linkCursorDirector.disconnectAllViewports();

                    }
                });

                // One series goes to single mode and two go to compare or fusion mode. Any other
                // count loads nothing; only the finally block runs.
                if (objRef.length == 1) {
                    switchToSingleSeries();
                }
                else if (objRef.length == 2) {

                    DMObject dmoCT = null;
                    DMObject dmoPT = null;

                    // A pair with a null entry is skipped; the finally block still closes the
                    // dialog.
                    if (objRef [0] == null || objRef [1] == null)
                    	continue;

                    // Tag group 0x0008, element 0x0060 is the DICOM Modality attribute.
                    String modObj0 = objRef[0].getValue(8, 0x0060).toString();
                    String modObj1 = objRef[1].getValue(8, 0x0060).toString();

                    // The pairing does not depend on order. For [PT, CT], dmoPT is objRef[0] and
                    // dmoCT is objRef[1]; a pair such as CT and CT leaves one side null and goes
                    // to compare mode.
                    if (modObj0.equalsIgnoreCase("CT") &&
                        modObj1.equalsIgnoreCase("PT")) {
                        dmoCT = objRef[0];
                        dmoPT = objRef[1];
                    }
                    else if (modObj0.equalsIgnoreCase("PT") &&
                             modObj1.equalsIgnoreCase("CT")) {
                        dmoPT = objRef[0];
                        dmoCT = objRef[1];
                    }

                    // Fusion also needs CvImageFusionUtils to accept the CT/PT combination;
                    // otherwise the pair is compared side by side.
                    if (dmoCT == null || dmoPT == null ||
                        !CvImageFusionUtils.
                        isValidFusionCombination(dmoCT, dmoPT)) {
                        switchToCompareMode();
                    }
                    else {
                        final DMObject ct = dmoCT;
                        final DMObject pet = dmoPT;
                        switchToFusionMode(ct, pet);
                    }
                }
            }
            catch (final Exception ex) {
                // Any load failure is printed and reported with the ERROR_FAILED_TO_LOAD dialog on
                // the event thread.
                ex.printStackTrace();
                showErrorLater("ERROR_FAILED_TO_LOAD");
            }
            finally {
                // In test mode ImageLoad is set "off" and then "on" after the dialog closes. The
                // value stays "on" until the next selection's on/off pulse.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (waitDialog != null) {
                            waitDialog.dispose();
                            waitDialog = null;

                            if( Boolean.getBoolean( "IS_TEST" ) ){
                                screen.putClientProperty("ImageLoad", "off");
                                screen.putClientProperty("ImageLoad", "on");
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs on the loader thread and only hands the finished image list to the event thread. A GSPS
     * series passes the first composite of its first related image to the GSPS loader. Any other
     * Exception shows ERROR_FAILED_TO_LOAD; other Throwables, such as Errors, are only printed.
     */
    void loadImages(final CvSeriesDisplayer seriesDisplayer,
                    DMObject series) {
        try {
            if (CPIUtils.isGSPS(series)) {
                DMComposite prObj = series.getRelated("image")[0].
                    getComposites()[0];
                CvImageLoader.getInstance().gspsLoader(seriesDisplayer,
                    prObj);
            }
            else {
                String modality = series.getValue(8,0x0060).toString();

                String neededTagsCT = CvPropertiesManager.
                    getProperty("TAGS_TO_LOAD_" + modality);
                // The property value only acts as a switch; the tags themselves come from
                // CvUtils.getNeededTags. For example, with TAGS_TO_LOAD_CT set, a CT series is
                // read with the CT tag set; without it, tags is null.
                DMTag[] tags =
                    neededTagsCT != null ? CvUtils.getNeededTags(modality, "") : null;

                DMImage[] images = series.getImages( tags );
                CvUtils.sortImages(images);
                // The wrapper gets the target displayer so that an image which fails later can
                // remove itself from that displayer.
                CvMedicalDmImageList imgList = new CvMedicalDmImageList(seriesDisplayer,images);
                final XpMedicalImage[] toSet = imgList.getImages();
                SwingUtilities.invokeLater( new Runnable(){
                    public void run(){
                        try{
                        seriesDisplayer.setImages( toSet);
                        } catch (Exception e) {e.printStackTrace();}
                    }
                });
            }
        }
        catch (Exception run) {
          run.printStackTrace();
          showErrorLater("ERROR_FAILED_TO_LOAD");
        }
        catch (Throwable th) {
          th.printStackTrace();
        }
    }

    /**
     * The three event-queue tasks run in FIFO order: layout setup first, then the images posted by
     * loadImages, then the clearing of port 1 and the fused port and the unlinking. This holds for
     * the non-GSPS path.
     */
    void switchToSingleSeries() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                screen.setLayout(XPscreenLayout.layout1x1());
                app.configureKeyBoardAction();
                serDisp0.setRowCol(2, 2);
                serDisp0.setSharedRenderAttributes(false);
            }
        });

        loadImages(serDisp0, objRef[0]);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                serDisp1.setImages(new XjImage[0]);
                fusedImageVp.setImages(new XjImage[0]);
                fusedImageVp.removeImageLayer(fusedImageVp.getFusionlayer());
                XpLinkPortCapable lnkCap = (XpLinkPortCapable)
                    screen.getCapable(
                    XpLinkPortCapable.class.getName());
                if (lnkCap != null) {
                    lnkCap.setPortsLinked(false);
                }
            }
        });
    }

    /**
     * Sets the 2x1 layout with separate render attributes per port and loads each series into its
     * own port. It then empties the fused port, removes its fusion layer and links the ports.
     */
    void switchToCompareMode() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                screen.setLayout(XPscreenLayout.layout2x1());
                serDisp0.setRowCol(2, 1);
                serDisp1.setRowCol(2, 1);
                serDisp0.setSharedRenderAttributes(false);
                serDisp1.setSharedRenderAttributes(false);
                app.configureKeyBoardAction();
            }
        });

        loadImages(serDisp0, objRef[0]);
        loadImages(serDisp1, objRef[1]);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    fusedImageVp.setImages(new XjImage[0]);
                    fusedImageVp.removeImageLayer(fusedImageVp.getFusionlayer());
                    XpLinkPortCapable lnkCap = (XpLinkPortCapable)
                        screen.getCapable(
                        XpLinkPortCapable.class.getName());
                    if (lnkCap != null) {
                        lnkCap.setPortsLinked(true);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Pairs the CT and PT slice objects through filterOutMatchingSlices; index 0 of the result is
     * CT and index 1 is PT. If no pair is found, the user sees ERROR_MATCHING_SLICE_NOT_FOUND and
     * the series are shown in compare mode.
     */
    void switchToFusionMode(DMObject dmoCT, DMObject dmoPT) {
        try {
            DMObject[][] ctpet = CvImageFusionUtils.filterOutMatchingSlices(
                dmoCT.getRelated("image"), dmoPT.getRelated("image"));
            if (ctpet == null) {
                showErrorLater("ERROR_MATCHING_SLICE_NOT_FOUND");
                switchToCompareMode();
                return;
            }
            DMObject[] ctDMO = ctpet[0];
            DMObject[] ptDMO = ctpet[1];

            // Built only once and then reused, so a change to the fusionLayout property after the
            // first fusion load has no effect.
            if (fusionLayout == null) {
                String layoutString = CvPropertiesManager.getProperty(
                    "fusionLayout");
                if (layoutString != null) {
                    fusionLayout = new XPscreenLayout(layoutString);
                }
                else {
                    fusionLayout =
                        new XPscreenLayout(
                        "[0,0,5000,5000][0,5000,5000,5000][5000,0,5000,10000]");
                }
            }

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    screen.setLayout(fusionLayout);
                    serDisp0.setSharedRenderAttributes(true);
                    serDisp1.setSharedRenderAttributes(true);
                    serDisp0.setRowCol(1, 1);
                    serDisp1.setRowCol(1, 1);
                    fusedImageVp.setRowCol(1, 1);
                    XpLinkPortCapable lnkCap = (XpLinkPortCapable)
                        screen.getCapable(
                        XpLinkPortCapable.class.getName());
                    if (lnkCap != null) {
                        lnkCap.setPortsLinked(true);
                    }
                }
            });

            // As in loadImages, these properties only switch per-modality tag loading on or off;
            // null tags are used when they are absent.
            String neededTagsCT = CvPropertiesManager.
                getProperty("TAGS_TO_LOAD_CT");
            DMTag[] tagsCT =
                neededTagsCT != null ? CvUtils.getNeededTags("CT", "") : null;

           String neededTagsPT = CvPropertiesManager.
              getProperty("TAGS_TO_LOAD_PT");
          DMTag[] tagsPT =
              neededTagsPT != null ? CvUtils.getNeededTags("PT", "") : null;

            // Each slice object contributes only the first image its getImages call returns.
            final XjImage[] imgListCT = new XjImage[ctDMO.length];
            for (int i = 0; i < imgListCT.length; i++) {
                imgListCT[i] = ctDMO[i].getImages(tagsCT)[0];
            }

            final XjImage[] imgListPT = new XjImage[ptDMO.length];
            for (int i = 0; i < imgListPT.length; i++) {
                imgListPT[i] = ptDMO[i].getImages(tagsPT)[0];
            }

            SwingUtilities.invokeLater(new Runnable() { //On EDT
                public void run() {

                    app.configureKeyBoardAction();
                    serDisp0.setImages(imgListCT);
                    serDisp1.setImages(imgListPT);
                    // The fused port shows PT as its base images and adds CT as an extra image
                    // layer; the other modes remove that layer through getFusionlayer.
                    fusedImageVp.setImages(imgListPT);
                    fusedImageVp.addImageLayer(imgListCT);
                    // Each director is cleared before the three ports are connected, so a repeated
                    // fusion load does not connect a port twice.
                    zoomDirector.disconnectAllViewports();
                    zoomDirector.connectViewport(serDisp0);
                    zoomDirector.connectViewport(serDisp1);
                    zoomDirector.connectViewport(fusedImageVp);

                    linkCursorDirector.disconnectAllViewports();
                    linkCursorDirector.connectViewport(serDisp0);
                    linkCursorDirector.connectViewport(serDisp1);
                    linkCursorDirector.connectViewport(fusedImageVp);

                    winDirector.disconnectAllViewports();
                    winDirector.connectViewport(serDisp0);
                    winDirector.connectViewport(serDisp1);
                    winDirector.connectViewport(fusedImageVp);
                    screen.updateUI();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            showErrorLater("ERROR_FAILED_TO_LOAD");
        }
    }

    /**
     * Reads Modality (0008,0060) from the current frame of the selected port. Returns null unless
     * the port is an XpCompositePort whose frame is an XpDicomObject with a value, and refreshes
     * the keyboard actions when such a frame is found.
     */
    private String getModality(){

        JComponent comp = screen.getSelectedPort();
        String modality = null;
        if( comp instanceof XpCompositePort ){
            XpCompositePort port = (XpCompositePort)comp;
            XpImage xi = port.getFrame();
            XpDicomElement elem = new XpDicomElement(8, 0x0060);
            if( xi instanceof XpDicomObject ){
                XpDicomObject dobj = (XpDicomObject) xi;
                dobj.getValue(elem);
                if ( elem.value != null )
                    modality = elem.value.toString();
                app.configureKeyBoardAction();
            }
        }

        return modality;
    }

    /**
     * The modality is read on the calling thread, but the control pulses are posted to the event
     * thread and skipped while cine runs. In the 1x1 and 2x1 layouts a PT frame pulses PETLoad on
     * then off, and any other modality pulses it off then on. Other layouts pulse
     * Fusion.<MODALITY>, for example Fusion.PT for "pt".
     */
    private void enableDisableControlAsPerSelection(){
        final String str = getModality();

        if (screen.getScreenLayout().toString().equalsIgnoreCase("1x1") ||
            screen.getScreenLayout().toString().equalsIgnoreCase("2x1")) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (str != null) {
                        if( screen.getCine() )
                            return;
                        if (str.equalsIgnoreCase("PT")) {
                            screen.putClientProperty(
                                "PETLoad",
                                "on");
                            screen.putClientProperty(
                                "PETLoad",
                                "off");
                            app.configureKeyBoardAction();
                        }
                        else {
                            screen.putClientProperty(
                                "PETLoad",
                                "off");
                            screen.putClientProperty(
                                "PETLoad",
                                "on");
                            app.configureKeyBoardAction();
                        }
                    }
                }
            });
        }
        else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (str != null && !str.equals("")) {
                        if( screen.getCine() )
                            return;
                        screen.putClientProperty(
                            "Fusion." +
                            str.toUpperCase(),
                            "on");
                        screen.putClientProperty(
                            "Fusion." +
                            str.toUpperCase(),
                            "off");
                        app.configureKeyBoardAction();
                    }
                }
            });
        }

        if (str != null) {

            // XA and RF frames also pulse OECLoad, but only when the screen has a FrameCapable
            // with a current frame.
            if (str.equalsIgnoreCase("XA") || str.equalsIgnoreCase("RF")) {
                FrameCapable frCap = (FrameCapable)screen.
                    getCapable(FrameCapable.class.getName());
                if (frCap != null) {
                    XpImage img = frCap.getFrame();
                    if (img != null) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                screen.putClientProperty(
                                    "OECLoad",
                                    "on");
                                screen.putClientProperty(
                                    "OECLoad",
                                    "off");
                                app.configureKeyBoardAction();
                            }
                        }
                        );
                    }
                }
            }
        }
    }


    /**
     * Wraps each DMImage so that read failures mark the image as corrupted instead of propagating.
     * imgIndexList holds the original indices of the images still in the displayer, so indexOf
     * gives an image's current position after earlier removals. For example, with [0,1,2,3], a
     * failure in image 1 removes position 1 and leaves [0,2,3]; a later failure in image 3 finds
     * index 2 and removes position 2.
     */
    private class CvMedicalDmImageList {

        private ArrayList<Integer> imgIndexList = new ArrayList<Integer>();
        /**
         * The loop copies i into this field so that each anonymous image's field initializer can
         * capture it when the image is built.
         */
        private int idx = -1;
        private XpCompositePort sd = null;
        private XpMedicalImage[] imgs = null;

        public CvMedicalDmImageList(XpCompositePort serDisp, DMImage[] dmi ) {
            sd = serDisp;
            imgs = new XpMedicalImage[dmi.length];

            for (int i = 0; i < dmi.length; i++) {
                idx = i;
                imgIndexList.add(idx);
                imgs[i] = new XpMedicalDmImage(dmi[i]) {
                    // Fixed at the value of idx when this instance was built, that is, the image's
                    // original position.
                    private int imgIndex = idx;

                    // Once set, every override skips the superclass and returns its failure
                    // result.
                    private boolean isImageCurrupted = false;

                    // A failure here marks the image and shows the message, but does not remove
                    // the image from the displayer.
                    protected void initImage() {
                        if (!isImageCurrupted) {
                            try {
                                super.initImage();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                isImageCurrupted = true;
                                logUserMessage();
                            }
                        }
                    }

                    // On the first failure the image is removed from the displayer and from
                    // imgIndexList. That call and every later one return null.
                    public RenderedImage getPixelData() {
                        if (!isImageCurrupted) {
                            try {
                                return super.getPixelData();
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                                isImageCurrupted = true;
                                int imgIndexToRemove = imgIndexList.
                                    indexOf(imgIndex);
                                imgIndexList.remove(new Integer(imgIndex));
                                sd.removeImage(imgIndexToRemove);
                                logUserMessage();
                            }
                        }
                        return null;
                    }

                    // Returns the superclass result until a failure; afterwards it returns 0. On
                    // the first failure the element's value is blanked. Removal and the message
                    // happen only while the image is still listed, so each image is removed once.
                    public int getValue(XpDicomElement value) {
                        if (!isImageCurrupted) {
                            try {
                                return super.getValue(value);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                isImageCurrupted = true;
                                value.value = "";
                                int imgIndexToRemove = imgIndexList.indexOf(
                                    imgIndex);
                                if (imgIndexToRemove != -1) {
                                    imgIndexList.remove(new Integer(imgIndex));
                                    sd.removeImage(
                                        imgIndexToRemove);
                                    logUserMessage();
                                }

                            }
                        }
                        return (isImageCurrupted) ? 0 : 1;
                    }

                    // Same rule as getValue, but every element passed in is blanked on the first
                    // failure.
                    public int getValues(XpDicomElement[] values) {
                        if (!isImageCurrupted) {
                            try {
                                return super.getValues(values);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                isImageCurrupted = true;
                                for (int j = 0; j < values.length; j++) {
                                    values[j].value = "";
                                }
                                int imgIndexToRemove = imgIndexList.indexOf(
                                    imgIndex);
                                if (imgIndexToRemove != -1) {
                                    imgIndexList.remove(new Integer(imgIndex));
                                    sd.removeImage(
                                        imgIndexToRemove);
                                    logUserMessage();
                                }
                            }
                        }
                        return (isImageCurrupted) ? 0 : 1;
                    }
                };
            }
        }


        /**
         * Returns the internal array itself, in the order of the DMImage array given to the
         * constructor.
         */
        public XpMedicalImage[] getImages(){
            return imgs;
        }

    }

    /**
     * Can be called from the loader thread, because the dialog is only posted to the event queue.
     * The message is fetched with getObject under the given key, and the title comes from
     * MEDIA_VIEWER_TITLE.
     */
    private void showErrorLater(final String key) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(getTopLevelAncestor(),
                                              bundle.getObject(key),
                                              bundle.getString("MEDIA_VIEWER_TITLE"),
                                              JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    private void logUserMessage() {
        // Once for each image that is removed. The failing image may be read while painting, so
        // the message is shown on the event queue after that paint, where it can paint itself.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(CDViewerAppMain.this, CvUtils.getResourceBundle().getString("CORRUPTED_IMAGES"));
            }
        });
    }
}
