/*
 * Wires each new frame visualizer so that a click on its annotation layer selects that viewport in
 * the enclosing SelectionCapable container, and gives it a mouse controller whose class is named
 * by the "MouseController" property. createViewportCB is the per-viewport entry point, and the
 * single ViewPortSelector instance is shared by every visualizer it wires.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.XpViewportManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * CVViewPortManager
 * 
 * Selects viewports using mouse clicks
 * 
 */

public class CVViewPortManager implements XpViewportManager {

    /** Logger for this class */
    protected static final Logger logger =
    Logger.getLogger(CVViewPortManager.class.getName());    


    protected MouseListener viewportSelector = new ViewPortSelector();
    protected XpMouseController mouseController;

    /** Creates instance of CVViewPortManager */
    public CVViewPortManager() {
        super();
    }

    /* (non-Javadoc)
     * @see com.ge.med.terra.jami.XpViewportManager#createViewportCB(com.ge.med.terra.jami.XpFrameVisualizer)
     */
    public void createViewportCB(XpFrameVisualizer fv) {

        // Removing first keeps the shared listener from being registered twice when the callback
        // runs again for the same visualizer.
        fv.getMedicalImageVc().getAnnotationVc().removeMouseListener(viewportSelector);
        fv.getMedicalImageVc().getAnnotationVc().addMouseListener(viewportSelector);
        // Sets a null controller when the property is missing or creation fails.
        fv.setMouseController(createMouseController());
        logger.log(Level.FINE, "Viewport selection listener and mouse controller added sucessfully");
    }

    /**
     * Creates and returns mouse controller
     */
    protected XpMouseController createMouseController() {

        // The property must hold a fully qualified class name with a public no-argument
        // constructor; it is loaded and instantiated reflectively.
        String strMouseController = CvPropertiesManager.getProperty("MouseController");
        try {
            if (strMouseController == null) {
                return null;
            }

            XpMouseController mouseController = (XpMouseController) Class.forName(strMouseController).newInstance();
            return mouseController;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception in mouse controller creation", e);
        }
        return null;

    }

    class ViewPortSelector extends MouseAdapter {

        public void mouseClicked(MouseEvent e) {
            // Maps the clicked component to its visualizer, then to the container that tracks
            // viewport selection.
            XpFrameVisualizer fv = (XpFrameVisualizer) SwingUtilities.getAncestorOfClass(XpFrameVisualizer.class, e.getComponent());
            SelectionCapable sel = (SelectionCapable)SwingUtilities.getAncestorOfClass(SelectionCapable.class, fv);
            int numberofSel = sel.getNumComponents();
            // Selects every index whose viewport component equals the clicked visualizer.
            for (int i = 0; i < numberofSel; i++){
                if (sel.getViewportComponent(i).equals(fv)){
                    sel.setComponentSelection(i);
                }
            }
        }

    }
}
