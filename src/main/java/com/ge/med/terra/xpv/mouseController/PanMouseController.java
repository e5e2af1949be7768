/*
 * Pans the image by dragging. On press it records the starting pan, the view size and the slice
 * dimensions. Each drag then sets the pan from the total offset since the press, scaled from
 * screen pixels to image pixels and divided by zoom, and clamped to half the image size in each
 * direction.
 */
package com.ge.med.terra.xpv.mouseController;

import com.ge.med.idc.PanZoomCapable;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class PanMouseController extends Xp2DViewerMouseController
{
    private XpImageRenderAttributesOwner iraOwner = null;

    private PanZoomCapable vp = null;

    /**
     * The start point is the reference for the whole drag, so pan values do not build up rounding
     * error from step to step.
     */
    private Point startPoint = null;
    private Point prevPoint = null;

    protected double startPanX = 0;
    protected double startPanY = 0;

    /**
     * These keep the last slice size that was read. If no frame or slice is found on press, the
     * values from an earlier press are used.
     */
    protected int imgWidth = 0;
    protected int imgHeight = 0;

    protected Dimension dim = new Dimension();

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

        // The target must have been set to a component that owns image render attributes and can
        // pan and zoom. Otherwise this press throws a NullPointerException.
        XpImageRenderAttributes ira = iraOwner.getImageRenderAttributes();
        startPanX = ira.getPanX();
        startPanY = ira.getPanY();

        ((JComponent)vp).getSize( dim );

        if ( vp instanceof FrameOwner )
        {
            FrameOwner fo = (FrameOwner) vp;
            if ( fo.getFrame() != null )
            {
                XpSlice slice = fo.getFrame().getSlice();
                if ( slice != null )
                {
                    imgWidth = slice.width;
                    imgHeight = slice.height;
                }
            }
        }
    }

    public void mouseDragged(MouseEvent evt)
    {
        if(!mPressed || null == startPoint || null == vp)
            return;

        Point currentPoint = evt.getPoint();
        // The offset is measured from the press point, not from the previous event. Together with
        // startPanX and startPanY, this makes each pan absolute for the drag.
        pan(currentPoint.getX()-startPoint.getX(),currentPoint.getY()-startPoint.getY());
        prevPoint = currentPoint;
    }

    private void pan(double dx, double dy)
    {
        double zoom = vp.getZoom();

        ((JComponent)vp).getSize( dim );

        // Converts the screen offset to image units. For example, with imgWidth 512, a view width
        // of 256, zoom 2 and dx 10, the result is 512*10/256/2 = 10, so panX = startPanX + 10.
        double panX = startPanX + (imgWidth * dx / dim.getWidth() / zoom);
        double panY = startPanY + (imgHeight * dy / dim.getHeight() / zoom);

        // These use integer division before widening to double, so an odd width of 513 gives a
        // limit of 256.
        double minPanValueX = imgWidth / 2;
        double minPanValueY = imgHeight / 2;

        panX = Math.min( Math.max( panX, -minPanValueX ), minPanValueX );
        panY = Math.min( Math.max( panY, -minPanValueY ), minPanValueY );

        vp.setPan( panX, panY );
        vp.repaint();
    }

    public void mouseReleased(MouseEvent evt)
    {
        mPressed = false;
        prevPoint = null;
    }
}
