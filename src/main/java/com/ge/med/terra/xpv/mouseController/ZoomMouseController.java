/*
 * Zooms the image with a vertical drag. On press it records the current zoom from the image render
 * attributes. Each drag sets the zoom to that start value minus the vertical offset since the
 * press times the shared zoom sensitivity, clamped between MIN_ZOOM and MAX_ZOOM.
 */
package com.ge.med.terra.xpv.mouseController;

import com.ge.med.idc.PanZoomCapable;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class ZoomMouseController extends Xp2DViewerMouseController
{
    private XpImageRenderAttributesOwner iraOwner = null;
    private PanZoomCapable vp = null;

    private Point startPoint = null;
    private Point prevPoint = null;

    private double startZoom = 1.0;
    /**
     * These limits are public, static and not final, so changing them affects every instance.
     */
    public static double MAX_ZOOM = 8.0;
    public static double MIN_ZOOM = 0.1;

    private boolean mPressed = false;

    public void setTarget(JComponent target)
    {
        if ( target instanceof XpImageRenderAttributesOwner )
            iraOwner = (XpImageRenderAttributesOwner) target;
        if ( target instanceof PanZoomCapable )
            vp = (PanZoomCapable) target;
    }

    public void mousePressed(MouseEvent evt)
    {
        mPressed = true;
        startPoint = evt.getPoint();
        prevPoint = startPoint;

        // The target must own image render attributes, or this press throws a
        // NullPointerException.
        XpImageRenderAttributes ira = iraOwner.getImageRenderAttributes();
        startZoom = ira.getZoom();
    }

    public void mouseDragged(MouseEvent evt)
    {
        if(!mPressed || null == startPoint || null == vp)
            return;

        Point currentPoint = evt.getPoint();
        zoom(currentPoint.getX()-startPoint.getX(),currentPoint.getY()-startPoint.getY());
        prevPoint = currentPoint;
    }

    public void mouseReleased(MouseEvent evt)
    {
        mPressed = false;
        prevPoint = null;
    }

    private void zoom(double dx, double dy)
    {
        // Dragging up gives a negative dy and zooms in, and dx is ignored. For example, with a
        // start zoom of 1.0 and sensitivity 0.01, dy -50 gives 1.5, while dy 100 gives 0, which is
        // raised to 0.1.
        double zoomValue = startZoom - dy * zoomSensitivity;
        if ( zoomValue < MIN_ZOOM )
            zoomValue = MIN_ZOOM;
        if ( zoomValue > MAX_ZOOM )
            zoomValue = MAX_ZOOM;
        vp.setZoom( zoomValue );
        vp.repaint();
    }
}
