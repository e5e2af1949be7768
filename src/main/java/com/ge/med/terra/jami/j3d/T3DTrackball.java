/*
 * Turns mouse drags on a 3-D view into camera rotations about a virtual trackball sphere and
 * pushes the new eye, look and up vectors to the T3DCapable target through setCamera. A press
 * records the start point and sizes the sphere from the world bounds and view height. Each drag
 * maps the previous and current mouse points onto the sphere, centered on the view or on the
 * projected 3-D cursor, and turns the pair into a quaternion that rotates the camera frame. With
 * inertia on, a quick release damps the last step with SLERP and hands it to a background Spinner
 * thread, which reapplies it every 50 ms until the next press. The camera fields are shared by the
 * event thread, the spinner and propertyChange; setTarget must run first so a target exists.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.T3DRenderStyleCapable;
import com.ge.med.jnu.JnMatrix3d;
import com.ge.med.jnu.JnQuaternion;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

/**
 * Implements a 3-d, glob object, trackball.
 */
public class T3DTrackball extends MouseInputAdapter implements XpMouseController, PropertyChangeListener {
    /**
     * Local copy of the camera. setTarget and propertyChange fill it from the target, and every
     * drag and spinner tick rewrites it.
     */
    protected JnVector3d lookPoint_ = new JnVector3d (0,0,0);
    protected JnVector3d eyePoint_ = new JnVector3d (0,0,-1);
    protected JnVector3d upVector_ = new JnVector3d (0,1,0);
    private T3DCapable t3dCapable_;
    private JComponent target;
    protected MouseEvent ePrev_;
    /**
     * Filled by getWorldBounds in computeRadius; only the lengths of the three side vectors are
     * used.
     */
    protected double[] ulc_ = new double[3], xside_ = new double[3], yside_ = new double[3], zside_ = new double[3];
    protected double volumeSize_ = 0.0;
    /**
     * lastDelta_ lags prevDelta_ by one drag event, so on release it holds the rotation from the
     * drag event before the last one.
     */
    JnQuaternion lastDelta_, prevDelta_;
    double radius_;
    /**
     * Two-step mouse history, compared with the release point to judge drag speed.
     */
    int prevPrevX_, prevPrevY_, prevX_, prevY_;
    private boolean inertia_ = false;
    Point prePrev_;

    // for debugging
    private static double toPointX_, toPointY_;
    private static boolean debug = false;
    private Sphere sphere_;
    /**
     * A squared pixel distance: 16 means a release within 4 pixels of the point two events back.
     */
    private static final int THRESH = 16;
    private Cursor3DModel cursor_;

    protected int prePreX;
    protected int prePreY;
    /**
     * True from press to release; while set, propertyChange leaves the camera fields alone.
     */
    protected boolean driving_;

    public void mousePressed(MouseEvent mouseEvent2) {
        // Both history slots take the press point, so a release with no drag measures zero
        // distance and never spins.
        prevX_ = mouseEvent2.getX();
        prevY_ = mouseEvent2.getY();
        prevPrevX_ = prevX_;
        prevPrevY_ = prevY_;
        pauseSpinner();
        driving_ = true;
        if (t3dCapable_ == null) {
            System.err.println("t3d capable null!");
            return;
        }
        ePrev_ = mouseEvent2;
        // Needs t3dCapable_ non-null, which the check above ensures; the radius is refreshed on
        // every press.
        computeRadius();
    }

    public void mouseReleased(MouseEvent mouseEvent2) {
        int currX = mouseEvent2.getX(); 
        int currY = mouseEvent2.getY();
        if (inertia_) {
            // if you didn't mouse-drag far enough in the last 2 registered events, no fancy spin action
            if ((currX - prevPrevX_) * (currX - prevPrevX_) + (currY - prevPrevY_) * (currY - prevPrevY_) <= THRESH || lastDelta_ == null || t3dCapable_ == null) {
                driving_ = false;
                return;
            }

            int w = mouseEvent2.getComponent().getWidth();
            int h = mouseEvent2.getComponent().getHeight();
            // Distance moved divided by the view diagonal. Example: 400x300 view (diagonal 500),
            // 30 px moved gives 0.06.
            double dist = java.lang.Math.sqrt((double) ((currX - prevPrevX_) * (currX - prevPrevX_) + (currY - prevPrevY_) * (currY - prevPrevY_)) / (w * w + h * h));
            dist = java.lang.Math.min(dist * 10.0, 1);
            // t runs from 1 at no movement down to 0.2 at full speed. In the example, dist becomes
            // 0.6, so t = 0.2 + 0.4*0.8 = 0.52, keeping 52% of the last step for each spin tick.
            lastDelta_ = SLERP(new JnQuaternion(0,0,0,1), lastDelta_, .2 + (1 - dist) * .8);

            startSpinner();
        } 		

        driving_ = false;
    }

    protected void startSpinner() {
        // The thread is created once and then only paused and resumed through start_.
        if (spinner_ == null) {
            spinner_ = new Spinner();
            spinner_.start();
        }
        start_ = true;
        // notifyAll on the trackball monitor wakes a Spinner blocked in wait.
        synchronized (this) {
            notifyAll();
        }
    }

    protected void pauseSpinner() {
        if (spinner_ == null) {
            return;
        }
        // Clearing start_ makes the spinner wait again at the top of its next loop.
        start_ = false;
        synchronized (this) {
            notifyAll();
        }
    }


    private class Spinner extends Thread {
        public void run() {
            while (true) {
                // Holds the same monitor as the synchronized mouseDragged, so a spin tick and a
                // drag never update the camera at the same time.
                synchronized (T3DTrackball.this) {
                    if (!start_) {
                        try {
                            T3DTrackball.this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                // Checked again after waking, because pauseSpinner also calls notifyAll.
                if (!start_) {
                    continue;
                }

                // lastDelta_ is not changed here, so each tick applies the same rotation and the
                // spin runs at a constant rate.
                JnMatrix3d rot = lastDelta_.build3dRotationMatrix();
                JnVector3d v = new JnVector3d();
                v.sub(lookPoint_, eyePoint_);
                double len = v.length();
                v.normalize();
                v.x = -v.x;
                v.y = -v.y;
                JnVector3d up = new JnVector3d();
                up.set(upVector_);
                up.normalize();
                up.z = -up.z;
                JnVector3d right = JnVector3d.cross(up, v);
                JnMatrix3d m2 = new JnMatrix3d(new double[] {right.x, up.x, v.x,right.y, up.y, v.y,right.z, up.z, v.z});
                rot.mul(m2);
                if (cursor_ != null) {
                    // While spinning, the look point is moved onto the 3-D cursor each tick, so
                    // the spin pivots about the cursor.
                    lookPoint_.set(cursor_.getPoint(null));
                }
                    
                // The same sign flips used to build m2 are undone when the up vector and view
                // direction are read back from the rotated frame.
                upVector_.set(rot.m01, rot.m11, -rot.m21);
                eyePoint_.set(lookPoint_);
                // The eye goes back along the new view direction by the old eye-to-look distance,
                // so only the orientation changes.
                eyePoint_.scaleAdd(-len,new JnVector3d(-rot.m02,-rot.m12,rot.m22));
                t3dCapable_.setCamera(eyePoint_.generateArray(), lookPoint_.generateArray(), upVector_.generateArray());
                t3dCapable_.repaint();
                }
                try {
                    // Sleeps outside the lock, giving about 20 ticks a second and letting mouse
                    // events take the monitor.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    Thread spinner_;
    private volatile boolean start_;

    public void setTarget (JComponent comp) {
        // Detaches from the old target before switching.
        if (target instanceof T3DCapable) {
            ((T3DCapable)target).removePropertyChangeListener(this);
        }
        target = comp;
        if (target instanceof T3DCapable) {
            t3dCapable_ = (T3DCapable)target;
            // Seeds the local camera from the new target so the first drag rotates from its
            // current view.
            lookPoint_.set(t3dCapable_.getLookPoint(null));
            eyePoint_.set(t3dCapable_.getEyePoint(null));
            upVector_.set(t3dCapable_.getUp(null));
            t3dCapable_.addPropertyChangeListener(this);
        } else {
            // A target that cannot render 3-D stops any running spin.
            pauseSpinner();
            t3dCapable_ = null;
        }
        if (debug && target instanceof T3DViewport) {
            ((T3DViewport)target).getT3DComponent().add(sphere_ = new Sphere());
        }
    }

    public void setCursor3D(Cursor3DModel cursor) {
        cursor_ = cursor;
    }

    public synchronized void mouseDragged(MouseEvent mouseEvent2) {
        if (t3dCapable_ == null) {
            return;
        }
        Component c = mouseEvent2.getComponent();
        int w = c.getWidth();
        int h = c.getHeight();
        Point rendererCenter;
        rendererCenter = new Point(w/2,h/2);
        boolean volume = false;
        if (t3dCapable_ instanceof T3DRenderStyleCapable) {
            // In volume render style the cursor is ignored and the sphere stays centered in the
            // view.
            if (((T3DRenderStyleCapable)t3dCapable_).getRenderStyle().equals("VOLUME")) {
                volume = true;
            }
        }

        if (cursor_ != null && !volume && target != null) {
            // The cursor projected to display pixels becomes the trackball center; its coordinates
            // are cut to int.
            double[] disp = com.ge.med.jnu.geom.GeomUtils.RAStoDisplay(cursor_.getPoint(null).generateArray(), t3dCapable_.getEyePoint(null), t3dCapable_.getLookPoint(null),  t3dCapable_.getUp(null), t3dCapable_.getViewHeight(), target.getWidth(), target.getHeight(), new double[3]);
            rendererCenter.setLocation((int)disp[0],(int)disp[1]);
        }

        // The rotation is incremental, from the previous drag point to this one, not from the
        // press point.
        JnQuaternion q = simpleTrackBall(rendererCenter, mouseEvent2.getPoint(), ePrev_.getPoint(), radius_);
        if (q == null) {
            return;
        }
        lastDelta_ = prevDelta_;
        prevDelta_ = q;

        JnMatrix3d rot = q.build3dRotationMatrix();
        JnVector3d v = new JnVector3d();
        v.sub(lookPoint_, eyePoint_);
        double len = v.length();
        v.normalize();
        // View direction with x and y negated and up with z negated form the columns of m2; rot
        // times m2 rotates this camera frame.
        v.x = -v.x;
        v.y = -v.y;
        JnVector3d myUp = new JnVector3d();
        myUp.set(upVector_);
        myUp.normalize();
        myUp.z = -myUp.z;
        JnVector3d right = JnVector3d.cross(myUp, v);
        JnMatrix3d m2 = new JnMatrix3d (new double[] {right.x, myUp.x, v.x,right.y, myUp.y, v.y,right.z, myUp.z, v.z});
        rot.mul(m2);
        double dx = 0, dy = 0;
        // Offset of the look point from the cursor, measured along the old right and up axes in
        // the same flipped coordinates.
        if (cursor_ != null && !volume) {
            JnVector3d look = new JnVector3d (-lookPoint_.x, -lookPoint_.y, lookPoint_.z);
            JnVector3d cp = cursor_.getPoint(null);
            JnVector3d cursor = new JnVector3d(-cp.x, -cp.y, cp.z);
            JnVector3d offset = new JnVector3d();
            offset.sub(look, cursor);
            dx = right.dot(offset);
            dy = myUp.dot(offset);
        }
        upVector_.set(rot.m01, rot.m11, -rot.m21);
        JnVector3d vec = new JnVector3d(-rot.m02, -rot.m12, rot.m22);
        // Puts the look point at the cursor plus the same offset along the rotated axes, so the
        // rotation pivots about the cursor.
        if (cursor_ != null && (dx != 0 || dy != 0)) {
            JnVector3d cursor = cursor_.getPoint(null);
            JnVector3d loc = new JnVector3d(-cursor.x, -cursor.y, cursor.z);
            JnVector3d x_axis = new JnVector3d(rot.m00, rot.m10, rot.m20);
            JnVector3d y_axis = new JnVector3d(rot.m01,rot.m11, rot.m21);
            loc.scaleAdd(dx, x_axis);
            loc.scaleAdd(dy, y_axis);
            lookPoint_.set(-loc.x, -loc.y, loc.z);
        }
        eyePoint_.set(lookPoint_);
        eyePoint_.scaleAdd(-len,vec);

        t3dCapable_.setCamera(eyePoint_.generateArray(), lookPoint_.generateArray(), upVector_.generateArray());
        // The stored event becomes the start of the next incremental rotation, and the position
        // history moves back one step.
        ePrev_ = mouseEvent2;
        prevPrevX_ = prevX_;
        prevPrevY_ = prevY_;
        prevX_ = mouseEvent2.getX();
        prevY_ = mouseEvent2.getY();
    }

    public void setInertiaEnabled(boolean enable) {
        inertia_ = enable;
    }

    private static final JnQuaternion simpleTrackBall(Point q, Point p, Point p0, double radius) {
        // Points are taken relative to the center and reversed (center minus point), then scaled
        // so the sphere has radius 1.
        Point simpleP0 = new Point(q.x - p0.x,q.y - p0.y);
        Point simpleP = new Point(q.x - p.x,q.y - p.y);
        JnVector3d v1 = new JnVector3d(); JnVector3d v0  = new JnVector3d();
        double temp = 0;
        v1.x = simpleP.x / radius;
        v1.y = simpleP.y / radius;
        temp = v1.x * v1.x + v1.y * v1.y ;
        // Outside the unit disk the point goes to the rim (z = 0); inside it is lifted to z =
        // sqrt(1 - r²). Example: radius 100 and a point 60 px right of center gives x = -0.6, z =
        // 0.8.
        if (temp > 1.0) {
            temp = java.lang.Math.sqrt(temp);
            v1.x /= temp;
            v1.y /= temp;
            v1.z = 0.0;
        }
        else {
            v1.z = java.lang.Math.sqrt (1.0 - temp);
        }
        v0.x = simpleP0.x / radius;
        v0.y = simpleP0.y / radius;
        temp = v0.x * v0.x + v0.y * v0.y;
        if (temp > 1.0) {
            temp = java.lang.Math.sqrt(temp);
            v0.x /= temp;
            v0.y /= temp;
            v0.z = 0.0;
        }
        else {
            v0.z = java.lang.Math.sqrt(1 - temp);
        }

        // Shared static value used only by the debug Sphere overlay to mark the previous point.
        toPointX_ = -v0.x * radius;
        toPointY_ = -v0.y * radius;

        return twoVectorsToQuaternion(v1,v0);
    }

    /**
     * For unit vectors at angle θ, sqrt(2(1+cosθ)) equals 2cos(θ/2), so w = cos(θ/2) and xyz =
     * axis·sin(θ/2): a rotation by θ about v1×v2. Example: (1,0,0) and (0,1,0) give
     * (0,0,0.707,0.707), a 90° turn about z. Needs a dot product above -1.
     */
    public static final JnQuaternion twoVectorsToQuaternion(JnVector3d v1, JnVector3d v2) {
        double v = v1.dot(v2);
        JnVector3d c = JnVector3d.cross(v1, v2);
        JnQuaternion q = new JnQuaternion();
        c.scale(1.0 / java.lang.Math.sqrt(2 * (1 + v)));
        q.x = c.x; q.y = c.y; q.z = c.z; 
        q.w=java.lang.Math.sqrt(2 * (1 + v)) * .5; 

        return q;
    }

    protected T3DCapable getT3DCapable () {
        return t3dCapable_;
    }

    protected JComponent getTarget() {
        return target;
    }

    public void propertyChange(PropertyChangeEvent pce) {
        // During a drag, events from the target are ignored and the local camera fields stay in
        // charge.
        if (driving_) {
            return;
        }
        if ("eyePoint".equals(pce.getPropertyName())) {
            eyePoint_.set((double[])pce.getNewValue());
        } else if ("lookPoint".equals(pce.getPropertyName())) {
            lookPoint_.set((double[])pce.getNewValue());
        } else if ("up".equals(pce.getPropertyName())) {
            upVector_.set((double[])pce.getNewValue());
        } else if ("viewHeight".equals(pce.getPropertyName())) {
            // A view-height change (zoom) resizes the trackball sphere.
            computeRadius();
            if (sphere_ != null) {
                sphere_.repaint();
            }
        }
    }

    private void computeRadius() {
        t3dCapable_.getWorldBounds(ulc_, xside_, yside_, zside_);
        JnVector3d xVec = new JnVector3d(xside_);
        JnVector3d yVec = new JnVector3d(yside_);
        JnVector3d zVec = new JnVector3d(zside_);
        // 0.8 times the length of the world box diagonal.
        volumeSize_ = .8 * java.lang.Math.sqrt(xVec.lengthSquared() + yVec.lengthSquared() + zVec.lengthSquared());
        double viewHeight = t3dCapable_.getViewHeight();
        // With a zero view height, radius_ keeps its old value.
        if (viewHeight == 0) {
            return;
        }
        double ar = t3dCapable_.getAspectRatio();
        // For wide views, the height is scaled by the aspect ratio before the pixel conversion.
        if (ar > 1) {
            viewHeight *= ar;
        }
        if (target != null) {
            // Pixel radius of the scaled box, capped at half the component height. Example: sides
            // of 100 give 138.6; with view height 200 and a 400 px component the radius is 138.6
            // px, below the 200 cap.
            radius_ = java.lang.Math.min(volumeSize_ / viewHeight * target.getHeight()* .5, target.getHeight() * .5);
        }
    }


    /**
     * Margin on 1 ± cos used by SLERP to find nearly equal or nearly opposite ends.
     */
    static final double EPS = 1e-6;

    static final JnQuaternion SLERP(JnQuaternion q, JnQuaternion r, double t) {
        double omega, cosom, sinom, scale0, scale1;
        // calc cosine
        JnQuaternion ret = new JnQuaternion(); 
        // Dot product of the two quaternions: the cosine of the angle between them.
        cosom = q.x * r.x + q.y * r.y + q.z * r.z
            + q.w * r.w;
        // calculate coefficients
        if ( (1.0 + cosom ) > EPS ) {
            // usual case
            if ( (1.0 - cosom) > EPS ) {
                // Weights sin((1-t)ω)/sinω and sin(tω)/sinω give t = 0 → q and t = 1 → r.
                omega = Math.acos( cosom );
                sinom = Math.sin( omega );
                scale0 = Math.sin( (1.0 - t) * omega ) / sinom;
                scale1 = Math.sin( t * omega ) / sinom;
            } else {        
                // ends very close
                scale0 = 1.0 - t;
                // When sinω is near zero, a linear blend replaces the division.
                scale1 = t;
            }
            // calculate final values
            ret.x = scale0 * q.x + scale1 * r.x;
            ret.y = scale0 * q.y + scale1 * r.y;
            ret.z = scale0 * q.z + scale1 * r.z;
            ret.w = scale0 * q.w + scale1 * r.w;
        } else {
            // ends nearly opposite
            ret.x = -q.y;
            ret.y =  q.x;
            ret.z = -q.w;
            ret.w =  q.z;
            // For nearly opposite ends, the blend runs a quarter turn from q toward a quaternion
            // perpendicular to it.
            scale0 = Math.sin( (1.0 - t) * Math.PI * 0.5 );
            scale1 = Math.sin( t * Math.PI * 0.5 );

            ret.x = scale0 * q.x + scale1 * ret.x;
            ret.y = scale0 * q.y + scale1 * ret.y;
            ret.z = scale0 * q.z + scale1 * ret.z;
        }
        return ret;
    }

    private class Sphere extends XpVisualComponent {
        /**
         * Debug overlay: the trackball circle of radius_ around the component center, plus a 20 px
         * ring at the last previous drag point.
         */
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(Color.white);
            Graphics2D g2 = (Graphics2D)g;
            g2.translate(getWidth() / 2, getHeight() / 2);
            g2.draw(new Ellipse2D.Double(-radius_,-radius_,radius_*2, radius_*2));
            g2.translate(toPointX_,toPointY_);
            g2.draw(new Ellipse2D.Double(-10,-10,20,20));
        }

    }
}
