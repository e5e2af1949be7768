package com.ge.med.terra.jami;

import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Turns mouse drags on the target into zoom, pan, rotate and window/level changes. Each drag event
 * is computed from the state captured at press time plus the total offset from the press point,
 * not from the previous event.
 */
public class XpImageMouseControls implements XpMouseController {

    private static final int CONTRAST_WWWL   = 0;
    private static final int CONTRAST_PET    = 1;
    private static final int CONTRAST_MINMAX = 2;

    /**
     * Shared by all instances. The first instance constructed replaces these values with the
     * jami.* properties.
     */
    private static double    wlSensitivity   = 1.0;
    private static double    wwSensitivity   = 1.0;
    private static double    zoomSensitivity = 0.01;
    private static final double IMG_SCOOTCH = 0.15;

    /**
     * Dragging interpolation mode (to force a quaility change during mouse operations) 
     */
    private static boolean   init            = true;
    private static Object    dragInterpolation = null;

    private JComponent       target          = null;

    private XpResponseCurve wlResponse = new XpResponseCurve();

    /*
     * For the reference points on the image when a drag has started
     */
    private double startMin = 0;
    private double startMax = 0;
    private double startWW = 0;
    private double startWL = 0;
    private double startZoom = 1;
    private double startPanX = 0;
    private double startPanY = 0;
    private double startAngle = 0;
    private Dimension dim = new Dimension();

    /**
     * Last known drag interploation hint, in case we force value support...
     */
    private Object saveInterpolation = null;

    // DICOM tag (0008,0060): Modality
    private XpDicomElement modality = new XpDicomElement(8, 96);
    private double rescaleSlope = 1.0;

    private int wwwlStyle = 0;

    private Point startMouse = null;
    private Point prevPoint = null;

    private double angleAccelerator = 0.1;

    private int imgWidth = 0;
    private int imgHeight = 0;

    private boolean repaint = true;
    private boolean mPressed = false;


    /**
     * Construct with no target
     */
    public XpImageMouseControls() {
        // Properties are read only by the first instance constructed, because init is static;
        // later instances reuse the static values. A non-numeric sensitivity property makes the
        // Double constructor throw NumberFormatException.
        if( init ) {
            String WL, WW, ZOOM, DRAG;
            WL   = XpPropertiesManager.getProperty("jami.wlSensitivity", "1");
            WW   = XpPropertiesManager.getProperty("jami.wwSensitivity", "1");
            ZOOM = XpPropertiesManager.getProperty("jami.zoomSensitivity", "0.01");
            DRAG = XpPropertiesManager.getProperty("jami.draginterpolation", "none");
            Double dLevel = new Double(WL);
            Double dWidth = new Double(WW);
            Double dPow   = new Double(ZOOM);
            wlSensitivity = dLevel;
            wwSensitivity = dWidth;
            zoomSensitivity = dPow;

            String dragInt  = DRAG.toLowerCase();
            XpLog.logger().info("JAMI DRAG INTERPOLATION = " + dragInt);
            XpLog.logger().config("JAMI ww/wl mouse sensitivity = ["+wwSensitivity+"/"+wlSensitivity+"]");
            XpLog.logger().config("JAMI zoom mouse sensitivity  = ["+zoomSensitivity+"]");
            // Matching ignores case. Any other value, including the default "none", leaves
            // dragInterpolation null, and then press and release never touch the interpolation
            // hint.
            if( dragInt.equals("nearest neighbor") || dragInt.equals("nearestneighbor") ){
                dragInterpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
            }else if( dragInt.equals("bilinear") ) {
                dragInterpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
            }else if( dragInt.equals("bicubic") ) {
                dragInterpolation = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
            }else {
                dragInterpolation = null;
            }
            init = false;
        }
    }

    /**
     * Set the window/level response curve.
     * 
     * @param r The curve. (Cannot be null.)
     */
    public final void setWWWLResponseCurve(XpResponseCurve r){
        wlResponse = r;
    }


    /**
     * Set JAMI GUI component as mouse target.  Only Swing JComponents are currently supported.
     * 
     * @param target JComponent
     */
    public void setTarget(JComponent target) {
        if( this.target != target ) {
            boolean issues = false;
            if( !(target instanceof XpImageRenderAttributesOwner) ) {
                issues = true;
            }
            if( !(target instanceof PanZoomCapable) ) {
                issues = true;
            }
            if( !(target instanceof WindowLevelCapable) ) {
                issues = true;
            }
            if( !(target instanceof FrameOwner) ) {
                issues = true;
            }

            // The target is stored whatever interfaces it implements. The handlers cast it later,
            // so a target lacking XpImageRenderAttributesOwner or FrameOwner throws
            // ClassCastException on the first press.
            this.target = target;
        }
    }

    /**
     * 
     * @return The JComponent target instance field.
     */
    protected final JComponent getTarget() {
        return target;
    }

    // --------------------------------------------------------
    // ++ Mouse event handlers
    // --------------------------------------------------------

    public void mousePressed(MouseEvent e){
        if( target == null ){
            return;
        }

        mPressed = true;
        prevPoint = startMouse = e.getPoint();    // Clicked point
        XpImageRenderAttributes ira = ((XpImageRenderAttributesOwner)target).getImageRenderAttributes();
        // Width and level come from the window bounds when available. For example, min 0 and max
        // 400 give WW 400 and WL 200.
        if( target instanceof WindowLevelCapable ){
            double max = ((WindowLevelCapable)target).getWinMax();
            double min = ((WindowLevelCapable)target).getWinMin();
            startWW = max - min;
            startWL = (max+min) * 0.5;
        }else{
            startWW = ira.getWindowWidth();
            startWL = ira.getWindowLevel();
        }
        // Recomputed from WW/WL, so startMin and startMax equal the window bounds whichever branch
        // ran.
        startMin = startWL - startWW * 0.5;
        startMax = startWL + startWW * 0.5;

        startZoom = ira.getZoom();
        startPanX = ira.getPanX();
        startPanY = ira.getPanY();
        startAngle = ira.getAngle();
        target.getSize(dim);

        // With no frame or no slice, rescaleSlope and imgWidth/imgHeight keep the values from the
        // previous press (initially 1.0 and 0).
        XpImage img = ((FrameOwner)target).getFrame();
        if( img != null ) {
            rescaleSlope   = img.getRescaleSlope();
            XpSlice s = img.getSlice();
            if( s != null ) {
                imgWidth = s.width;
                imgHeight = s.height;
            }
        }

        // Default win/level behavior
        wwwlStyle = CONTRAST_WWWL;
        if( img instanceof XpDicomObject ) {
            ((XpDicomObject)img).getValue(modality);
            if( modality.value != null ) {
                if( modality.value.equals("PT") ) {
                    wwwlStyle = CONTRAST_PET;
                }else if( modality.value.equals("IC") ) {
                    wwwlStyle = CONTRAST_MINMAX;
                }
            }
        }

        /*
         * If dragInterpolating, set the interpolation hint iff XpSingularPort
         */
        if( dragInterpolation != null && target instanceof XpSingularPort ) {
            XpSingularPort vc = (XpSingularPort)target;
            saveInterpolation = vc.getInterpolationHint();
            vc.setInterpolationHint(dragInterpolation);
        }
        target.repaint();
    }
    public void mouseReleased(MouseEvent e) {
        mPressed = false;
        prevPoint = null;
        /*
         * If dragInterpolating, restore the interpolation hint iff XpSingularPort
         */
        if( dragInterpolation != null && target instanceof XpSingularPort ) {
            XpSingularPort vc = (XpSingularPort)target;
            vc.setInterpolationHint(saveInterpolation);
            vc.repaint();
        }
    }
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mouseClicked(MouseEvent e) {}
    public void mouseMoved(MouseEvent e)  {}
    public void mouseDragged(MouseEvent e){
        // Drags are ignored unless this controller saw the press.
        if( target == null || mPressed == false ){
            return;
        }

        Point pt = e.getPoint();
        if( startMouse != null ) {
            // The offsets are totals since the press, so handlers add them to the start values
            // rather than accumulating them.
            double dx = pt.getX() - startMouse.getX();
            double dy = pt.getY() - startMouse.getY();

            // Repaints only when an operation ran and immediate feedback is enabled.
            if( dragDispatch(e, dx, dy) && repaint == true ) {
                target.repaint();
            }
        }
        prevPoint = pt;
    }

    // -------------------------------------------------------
    // ++ Mouse-Driven Operations
    // -------------------------------------------------------

    /**
     * Call an operation driver depending on the style of mouse interaction.
     * Normally called from mouseDragged() or mouseWheelMoved().
     * 
     * @param e MouseEvent
     * @param dx Change in X vs. click location
     * @param dy Change in Y vs. click location
     * @return <code>true</code> if the drag/wheel is to modify the target. <code>false</code> otherwise.
     */
    protected boolean dragDispatch(MouseEvent e, double dx, double dy) {
        boolean done=false;

        // In AWT, BUTTON2_MASK equals ALT_MASK and BUTTON3_MASK equals META_MASK, so a held Alt or
        // Meta key reads as the middle or right button here.
        int mods = e.getModifiers();
        boolean leftMouse  = (0 != (mods & InputEvent.BUTTON1_MASK));
        boolean centMouse  = (0 != (mods & InputEvent.BUTTON2_MASK));
        boolean rightMouse = (0 != (mods & InputEvent.BUTTON3_MASK));
        boolean shifted = (0 != (mods & InputEvent.SHIFT_MASK));

        // Dispatch on mouse buttons only; the CTRL state is not checked.
        if (rightMouse && !shifted) {
            zoom(dx, dy);
            done = true;
        }else if( leftMouse ) {
            if( shifted ) {
                rotate(dx, dy);
            }else{
                pan(dx,dy);
            }
            done = true;
        }else if( centMouse || (rightMouse&&shifted) ) {
            wwwl(dx, dy);
            done = true;
        }
        return done;
    }

    /**
     * Change the zoom by a factor
     * @param dx The change in X between the click point and the present point.
     * @param dy The change in Y.
     */
    protected void zoom(double dx, double dy) {
        // Dragging up (negative dy) zooms in. Example: start 1.0, sensitivity 0.01 and dy -50 give
        // 1.5. The upper limit is 8.0.
        double zoom = startZoom - (zoomSensitivity * dy);
        if( zoom < 0.05 ) {
            zoom = 0.05;
        }
        if( zoom > 8.0 ) {
            zoom = 8.0;
        }
        ((PanZoomCapable)target).setZoom(zoom);
    }

    /**
     * Rotate the image by a factor.
     * @param dx The change in X between the click point and the present point.
     * @param dy The change in Y.
     */
    protected void rotate(double dx, double dy) {
        // The sum is treated as radians and passed on in degrees. Example: start 0 and dx 10 give
        // 1.0 rad, about 57.3 degrees.
        double rot = startAngle + (dx * angleAccelerator);
        rot = Math.toDegrees(rot);
        ((PanZoomCapable)target).setRotate(rot);
    }

    /**
     * Window/Level an image by a factor.
     * @param dx The change in X between the click point and the present point.
     * @param dy The change in Y.
     */
    protected void wwwl(double dx, double dy) {
        WindowLevelCapable vc = (WindowLevelCapable)target;
        // Horizontal drag changes the width and vertical drag changes the level, each through the
        // response curve from the start values. The result is applied as min/max.
        if( wwwlStyle == CONTRAST_WWWL) {
            dx *= wwSensitivity;
            dy *= wlSensitivity;

            double ww = wlResponse.response(startWW, dx);
            double wl = wlResponse.response(startWL, dy);

            double pixmin = wl - ww*0.5;
            double pixmax = wl + ww*0.5;
            vc.setWinMinMax(pixmin, pixmax);
        }else if( wwwlStyle == CONTRAST_PET ) {
            // Dragging up raises only the upper bound. Example: sensitivity 1, slope 0.5 and dy
            // -10 raise it by 100.
            dy = -wlSensitivity*20.0*rescaleSlope*dy;
            vc.setWinMax(startMax + dy);
        }else{
            // Horizontal drag moves the lower bound. Vertical drag, inverted, moves the upper
            // bound.
            dx = wlSensitivity*dx;
            dy = -wlSensitivity*dy;
            vc.setWinMinMax(startMin + dx, startMax + dy);
        }
    }

    /**
     * Pan the image in X/Y by a factor.
     * @param dx The change in X between the click point and the present point.
     * @param dy The change in Y.
     */
    protected void pan(double dx, double dy) {
        JComponent c  = getTarget();
        PanZoomCapable vc = (PanZoomCapable)c;
        double zoom = vc.getZoom();
        c.getSize(dim);
        
        // Converts screen pixels to image pixels. Example: a 512-wide image in a 256-wide
        // component at zoom 2 gives 1.0, so a 10-pixel drag pans 10.
        double scaleFactor = Math.max((imgWidth / dim.getWidth()), (imgHeight / dim.getHeight()));
        scaleFactor /= zoom;
        
        double panOffsetX = dx * scaleFactor;
        double panOffsetY = dy * scaleFactor;
                
        double panApplyX = startPanX + panOffsetX;
        double panApplyY = startPanY + panOffsetY;
       
        double viewPortWidth = c.getWidth();
        double viewPortHeight = c.getHeight();
        double oX = 0;
        double oY = 0;
        
        double portScaleX = (viewPortWidth*zoom)/imgWidth;
        double portScaleY = (viewPortHeight*zoom)/imgHeight;
        double scale = (portScaleX>portScaleY) ? portScaleY:portScaleX;
        if(scale < 1){
            oX = 0;
            oY = 0;
        }
        
        // Limit the pan to half the image size in each direction
        oX = imgWidth/2;
        oY = imgHeight/2;
        panApplyX = Math.abs(panApplyX)>oX?(panApplyX<0?-oX:oX):panApplyX;
        panApplyY = Math.abs(panApplyY)>oY?(panApplyY<0?-oY:oY):panApplyY;
                
        vc.setPan( panApplyX, panApplyY);
    }
    
    /**
     * Limits pan to 0.7/(zoom*free) of the image size, where free is 1.3 below zoom 0.7 and 0.5
     * above zoom 3. Example: zoom 1 on a 512 image gives plus or minus 358.4.
     */
    protected void oldpan(double dxImg, double dyImg) {
        JComponent c  = getTarget();
        PanZoomCapable vc = (PanZoomCapable)c;
        double zoom = vc.getZoom();
        c.getSize(dim);
        double dx = imgWidth * dxImg / dim.getWidth();
        double dy = imgHeight * dyImg / dim.getHeight();

        double panx = startPanX + (dx / zoom);
        double pany = startPanY + (dy / zoom);

        double free = 1;
        if( zoom < 0.7 ){
            free = 1.3;
        } else if( zoom > 3 ) {
            free = 0.5;
        }
        
        double limScale = 0.7 / (zoom*free);
        double scootchx = imgWidth * limScale;
        double scootchy = imgHeight * limScale;

        double xlim = (scootchx );
        double ylim = (scootchy );

        double absx = Math.abs(panx);
        double absy = Math.abs(pany);
        if( absx > xlim ) {
            panx = (panx<0) ? -xlim : xlim;
        }
        if( absy > ylim ) {
            pany = (pany<0) ? -ylim : ylim;
        }
                       
        vc.setPan(panx,pany);
    }
    
    /**
     * Enable/disable repainting on drag change.
     * 
     * @param rep <code>true</code> for immediate frame feedback. <code>false</code> for no feedback.
     */
    public final void setRepaint(boolean rep) {
        this.repaint = rep;
    }

    /**
     * 
     * @return <code>true</code> if immediate feedback is on; <code>false</code> otherwise.
     */
    public final boolean isRepaint() {
        return repaint;
    }

    /**
     * Return the window/width at the start of the drag operation
     * 
     * @return double
     */
    protected final double getStartWW() {
        return startWW;
    }

    /**
     * Return the window/level at the start of the drag operation
     * @return
     */
    protected final double getStartWL() {
        return startWL;
    }

    /**
     * Return the zoom at the start of the drag operation
     * @return
     */
    protected final double getStartZoom() {
        return startZoom;
    }

    /**
     * Return the pan offset in X direction at the start of the drag operation
     * @return
     */
    protected final double getStartPanX() {
        return startPanX;
    }
    /**
     * Return the pan offset in Y direction at the start of the drag operation
     * @return
     */
    protected final double getStartPanY() {
        return startPanY;
    }

    /**
     * 
     * @return The rotation angle at the start of the drag operation
     */
    protected final double getStartAngle() {
        return startAngle;
    }

    /**
     * Return the mouse point where the pressed drag started.
     * @return
     */
    protected final Point getStartMouse() {
        return startMouse;
    }

    /**
     * Null between a release and the next press.
     */
    protected final Point getPrevPoint() {
        return prevPoint;
    }    
}
