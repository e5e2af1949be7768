/*
 * Pans a 3D view by mouse drag. mousePressed records the starting pixel; each mouseDragged maps
 * the previous and current pixels into world coordinates through GeomUtils.DisplayToRAS, then
 * shifts both eye and look points by their difference while keeping the up vector. setTarget must
 * first supply a T3DCapable component, and drags are ignored until then.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.jnu.geom.GeomUtils;
import com.ge.med.terra.jami.XpMouseController;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

public class PanMouseController extends MouseInputAdapter implements XpMouseController {
    private int prevX_;

    private int prevY_;

    protected double[] eye_ = new double[3];

    protected double[] look_ = new double[3];

    protected double[] up_ = new double[3];

    JnVector3d translatev = new JnVector3d();

    protected T3DCapable t3d_;

    /**
     * Translate the view accordingly.
     * 
     * @param e
     *            mouse dragged event
     */
    public void mouseDragged(MouseEvent e) {

        if (t3d_ == null) {
            return;
        }
        int x = e.getX();
        int y = e.getY();

        // Both points use the same camera and component size, so only the pixel delta between them
        // affects the resulting shift.
        double[] startvector = GeomUtils.DisplayToRAS(new int[] { prevX_, prevY_, 0 }, t3d_.getEyePoint(null),
                        t3d_.getLookPoint(null), t3d_.getUp(null), t3d_.getViewHeight(), e.getComponent().getWidth(), e
                                        .getComponent().getHeight(), new double[3]);

        double[] endvector = GeomUtils.DisplayToRAS(new int[] { x, y, 0 }, t3d_.getEyePoint(null), t3d_
                        .getLookPoint(null), t3d_.getUp(null), t3d_.getViewHeight(), e.getComponent().getWidth(), e
                        .getComponent().getHeight(), new double[3]);

        // Start minus end moves the camera opposite to the drag in world space.
        translatev.set(startvector);
        translatev.sub(endvector);

        t3d_.getUp(up_);
        t3d_.getLookPoint(look_);
        t3d_.getEyePoint(eye_);

        look_[0] += translatev.x;
        look_[1] += translatev.y;
        look_[2] += translatev.z;

        // Eye and look move by the same vector, so view direction and distance are unchanged and
        // only the position pans.
        eye_[0] += translatev.x;
        eye_[1] += translatev.y;
        eye_[2] += translatev.z;

        t3d_.setCamera(eye_, look_, up_);

        // Each drag event then applies only the motion since the previous event.
        prevX_ = x;
        prevY_ = y;
    }

    /**
     * Keep the latest point.
     * 
     * @param e
     *            mouse pressed event
     */
    public void mousePressed(MouseEvent e) {
        prevX_ = e.getX();
        prevY_ = e.getY();

    }

    public void mouseReleased(MouseEvent e) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ge.med.terra.jami.XpMouseController#setTarget(javax.swing.JComponent)
     */
    public void setTarget(JComponent c) {

        // Components that are not T3DCapable are ignored, and any earlier target stays in use.
        if (c instanceof T3DCapable) {

            t3d_ = (T3DCapable) c;
        }
    }
}
