package testutil;

import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.cse.cvf.base.XPVApp;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.xpv.base.XPscreenLayout;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows TestDicom series in CvSeriesDisplayers on the screen that XPVApp builds, the way the
 * media viewer does, for the tests of the viewer framework (cvf, xpv). Needs a display (Xvfb).
 */
public final class CvTestViewer {

    private CvTestViewer() {
    }

    /** The media viewer's mouse tools: select 0, paging 1, pan 2, zoom 3, window/level 4. */
    public static void setMouseProperties() {
        String[] classes = {"com.ge.med.terra.xpv.mouseController.SelectMouseController",
                "com.ge.med.terra.jami.j3d.PagingMouseController",
                "com.ge.med.terra.xpv.mouseController.PanMouseController",
                "com.ge.med.terra.xpv.mouseController.ZoomMouseController",
                "com.ge.med.cse.cvf.controls.CVWindowController"};
        CvPropertiesManager.setProperty("MouseController", "com.ge.med.cse.cvf.controls.CvMouseController");
        CvPropertiesManager.setProperty("MouseMenu.Controller.count", "" + classes.length);
        for (int i = 0; i < classes.length; i++) {
            CvPropertiesManager.setProperty("MouseMenu.Controller." + i, classes[i]);
            CvPropertiesManager.setProperty("MouseMenu.Controller." + i + ".mode", "" + i);
        }
        CvPropertiesManager.setProperty("MouseMenu.Controller.defaultMode", "1");
        CvPropertiesManager.setProperty("MouseMiddleButtonMode", "4");
    }

    /** A TestDicom series, read back through the file session, as the viewer's images. */
    public static XpMedicalImage[] loadSeries(File dir, String modality, int rows, int cols, int slices)
            throws Exception {
        TestDicom.writeSeries(dir, modality, rows, cols, slices);
        DMImage[] dmi = new DMSession("file", dir.getPath(), null).getRelated("series")[0].getImages(null);
        XpMedicalImage[] images = new XpMedicalImage[dmi.length];
        for (int i = 0; i < dmi.length; i++)
            images[i] = new XpMedicalDmImage(dmi[i]);
        return images;
    }

    /**
     * Builds the application frame (XPVApp's control area and screen) in a 400x400 window,
     * with the displayers as ports 0, 1, ... and layout 1x1.
     */
    public static XPVApp show(final CvSeriesDisplayer... displayers) throws Exception {
        return onEdt(new Callable<XPVApp>() {
            public XPVApp call() {
                XPVApp app = new XPVApp();
                app.init();
                app.configureKeyBoardAction();
                for (int i = 0; i < displayers.length; i++)
                    app.getScreen().addPort(displayers[i], i);
                app.getScreen().setLayout(XPscreenLayout.layout1x1());
                JFrame frame = new JFrame("cvf test");
                frame.getContentPane().add(app.getScreen());
                frame.setSize(400, 400);
                frame.setVisible(true);
                frame.validate();
                return app;
            }
        });
    }

    /** Runs on the event thread and returns its result; its exception is thrown here. */
    public static <T> T onEdt(Callable<T> task) throws Exception {
        final Object[] result = new Object[1];
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        result[0] = task.call();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException && cause.getCause() instanceof Exception)
                throw (Exception) cause.getCause();
            throw e;
        }
        @SuppressWarnings("unchecked")
        T r = (T) result[0];
        return r;
    }

    /** Waits until the events queued so far have run. */
    public static void flush() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    public static void disposeWindows() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Window w : Window.getWindows())
                    w.dispose();
            }
        });
    }
}
