/*
 * Configures two CT window presets through properties and shows one displayer holding a two-slice
 * CT series. On the event thread, it then checks that running the second preset replaces the
 * series' starting 0 to 1000 window with the window that the preset's width and level give.
 */
package com.ge.med.cse.cvf.action;

import static org.junit.Assert.*;

import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.cse.cvf.base.XPVApp;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.terra.jami.XpMedicalImage;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.CvTestViewer;

public class XpWindowPresetActionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void dispose() throws Exception {
        CvTestViewer.disposeWindows();
    }

    /** A preset sets the window of the series shown, from its width and level. */
    @Test(timeout = 30000)
    public void presetSetsTheWindowOfTheDisplayedSeries() throws Exception {
        CvPropertiesManager.setProperty("cvf.modalities", "CT,MR");
        CvPropertiesManager.setProperty("cvf.wwwlpresets.ct", "Predef1#Predef2");
        CvPropertiesManager.setProperty("cvf.wwwlpresets.ct.keys", "F2#F3");
        CvPropertiesManager.setProperty("cvf.wwwlpresets.ct.title", "Abdomen#Lung");
        // Each list is split on '#', so the second preset is width 1500 and level -600. Its window
        // runs from -600 - 750 = -1350 to -600 + 750 = 150, which are the bounds asserted below.
        CvPropertiesManager.setProperty("cvf.wwwlpresets.ct.value", "400,40#1500,-600");
        final XpMedicalImage[] images = CvTestViewer.loadSeries(tmp.newFolder(), "CT", 16, 16, 2);
        final CvSeriesDisplayer sd = new CvSeriesDisplayer();
        final XPVApp app = CvTestViewer.show(sd);
        // Image setup, the action and the asserts all run in one task on the Swing event thread,
        // where the displayer is used.
        CvTestViewer.onEdt(new Callable<Object>() {
            public Object call() {
                sd.setImages(images);
                assertEquals(0, sd.getWinMin(), 1e-6);
                assertEquals(1000, sd.getWinMax(), 1e-6);
                XpWindowPresetAction preset = new XpWindowPresetAction.Preset2();
                // The preset works through the screen it is made capable of. actionPerformed is
                // called directly with a null event instead of a key press.
                preset.setCapable(app.getScreen());
                preset.actionPerformed(null);
                assertEquals(-1350, sd.getWinMin(), 1e-6);
                assertEquals(150, sd.getWinMax(), 1e-6);
                return null;
            }
        });
    }
}
