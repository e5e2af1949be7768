package com.ge.med.cse.cvf.util;

import com.ge.med.idc.Capable;
import com.ge.med.idc.ClipCapable;
import com.ge.med.terra.jami.XpCPI;
import com.ge.med.terra.jami.XpImageScene;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.Shape;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Applies a presentation state (CPI) to the scenes of a viewer-framework port.
 */
public class CvCPI
{
    /** Applies the displayed area, VOI, graphics and spatial transformation. */
    public static void applyCPI(XpCPI cpi, List scenes)
    {
        cpi.applyCPI(scenes);
    }

    public static void applyBitmapDisplayShutter(XpCPI.BitmapDisplayShutter bds, XpImageRenderAttributes ira)
    {
        XpCPI.applyBitmapDisplayShutter(bds, ira);
    }

    /** The display shutters become the clip shapes of the port. */
    public static void applyDisplayShutter(XpCPI cpi, ClipCapable port)
    {
        XpCPI.applyCPI(cpi, port);
    }

    /** The display shutters become the clip shapes of every scene. */
    public static void applyDisplayShutter(XpCPI cpi, List scenes)
    {
        for (int i = 0; i < scenes.size(); i++)
        {
            XpImageScene scene = (XpImageScene) scenes.get(i);
            if (scene != null && scene.getImageRenderAttributes() != null)
            {
                XpCPI.applyCPI(cpi, new SceneClip(scene.getImageRenderAttributes()));
            }
        }
    }

    /** The clip shapes of a scene's render attributes. */
    private static class SceneClip implements ClipCapable
    {
        private XpImageRenderAttributes ira_;

        SceneClip(XpImageRenderAttributes ira)
        {
            ira_ = ira;
        }

        public void setClipShape(Shape shape)
        {
            ira_.setClipShape(shape);
        }

        public Shape getClipShape()
        {
            return ira_.getClipShape();
        }

        public void setImageClip(Shape shape)
        {
            ira_.setImageClip(shape);
        }

        public Shape getImageClip()
        {
            return ira_.getImageClip();
        }

        public Capable getCapable(String className)
        {
            return (ClipCapable.class.getName().equals(className) ? this : null);
        }

        public boolean isAutoRepaint()
        {
            return false;
        }

        public void setAutoRepaint(boolean autoRepaint)
        {
        }

        public void repaint()
        {
        }

        public void addPropertyChangeListener(PropertyChangeListener listener)
        {
        }

        public void removePropertyChangeListener(PropertyChangeListener listener)
        {
        }
    }
}
