/*
 * Checks that the Delete key removes the selected ROIs from an XpImageViewport through the
 * selection manager of the XpAppContext singleton. Key and mouse events are handed straight to the
 * listeners or the selection manager rather than posted to the event queue. Because the manager is
 * shared by the whole process, selections made in one test can still be present in another.
 */
package com.ge.med.terra.jami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ge.med.terra.jami.image.XpPatternImage;
import com.ge.med.terra.jami.j3d.T3DAppTest;
import com.ge.med.terra.jami.roi.XpRectangularRoi;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class XpAppContextTest {

    /** Delete pressed in c, given to c's key listeners. */
    private static void pressDelete(Component c) {
        // A KEY_PRESSED for VK_DELETE with no modifiers and no character.
        KeyEvent delete = new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
        for (KeyListener l : c.getKeyListeners())
            l.keyPressed(delete);
    }

    /** Delete pressed in an annotation view while an ROI of the port is selected removes the ROI. */
    @Test(timeout = 30000)
    public void deleteInAnnotationViewRemovesTheSelectedRoi() {
        XpImageViewport vp = new XpImageViewport();
        // One 16 × 16 pattern image, so the port has a frame for the ROI and annotation to sit on.
        vp.setImages(XpPatternImage.getPatternImages(1, 16, 16, 2));
        XpRectangularRoi roi = new XpRectangularRoi(new Rectangle2D.Double(2, 2, 4, 4));
        vp.add(roi);
        // Adding the annotation model creates its view inside the viewport, which find then
        // locates.
        vp.add(new XpUserAnnotationModel("note", new CPoint(1, 1, 0, (byte) 1), new CPoint(8, 8, 0, (byte) 1)));
        XpUserAnnotationVc annoVc = T3DAppTest.find(vp, XpUserAnnotationVc.class);
        // The ROI is selected directly, without a click.
        XpAppContext.instance().getSelectionManager().addSelectable(roi);

        pressDelete(annoVc);
        assertFalse(vp.getRois().contains(roi));
    }

    /** Delete after shift-clicking two ROIs removes both. */
    @Test(timeout = 30000)
    public void deleteRemovesEveryShiftSelectedRoi() {
        XpImageViewport vp = new XpImageViewport();
        vp.setImages(XpPatternImage.getPatternImages(1, 16, 16, 2));
        vp.add(new XpRectangularRoi(new Rectangle2D.Double(2, 2, 4, 4)));
        vp.add(new XpRectangularRoi(new Rectangle2D.Double(8, 8, 4, 4)));
        XpSelectionManager sm = XpAppContext.instance().getSelectionManager();
        // ROI views are children of the image component, so the loop below finds one per ROI.
        Container image = vp.getMedicalImageVc().getImageVc();
        XpImageRoiVc last = null;
        for (Component c : image.getComponents()) {
            if (c instanceof XpImageRoiVc) {
                last = (XpImageRoiVc) c;
                // Shift adds each pressed ROI to the selection instead of replacing it, so both
                // end up selected.
                sm.mousePressed(new MouseEvent(last, MouseEvent.MOUSE_PRESSED, 0, InputEvent.SHIFT_MASK, 1, 1, 1, false));
            }
        }

        // Delete goes to the last ROI view only, yet both selected ROIs must go.
        pressDelete(last);
        assertEquals(0, vp.getRois().size());
    }
}
