/*
 * Tracks an image's orientation as a horizontal flip plus a rotation angle in radians, alongside
 * an AffineTransform that accumulates every flip, rotation and pan. Flips and rotations are
 * pre-concatenated, so each new step acts after all earlier ones, and the angle and flip fields
 * are updated to keep describing the rotation part in flip-then-rotate order. getState and
 * createFromState convert between that pair and an eight-value code: 0 to 3 for 0, 90, 270 and 180
 * degrees, and 4 to 7 for the same angles with a flip. Pan is read from and written to the
 * transform's translation.
 */
package com.ge.med.terra.jami;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public final class XpImageOrientation {
    /**
     * Tolerance in degrees for snapping a nearly whole angle, such as 89.9999999, to the whole
     * value before its quadrant is picked.
     */
    private static final double EPSILON = 1.0E-6;
    /**
     * Mirrors x to -x and leaves y unchanged.
     */
    private static final AffineTransform flipMat = new AffineTransform(-1.0F,
                                                                       0.0F,
                                                                       0.0F,
                                                                       1.0F,
                                                                       0.0F,
                                                                       0.0F);
    private static final double DEG_90 = Math.PI/2.0;
    private static final double DEG_270 = Math.PI*1.5;
    private static final double DEG_360 = Math.PI*2.0;
    
    private boolean flip = false; // Flip first, then rotate.
    private double angle = 0; // in radians
    
    private AffineTransform tx = new AffineTransform();
    /**
     * Scratch matrix reused by rotate and setPan to hold the step that is pre-concatenated.
     */
    private AffineTransform temp = new AffineTransform();
    
    public XpImageOrientation() {
        clear();
    }

    public final AffineTransform getTransform()
    {
        return tx;
    }
    
    /**
     * Undoes the flip, which negates angle, then rotates by minus the new angle so angle ends at 0
     * and flip at false; because both steps are pre-concatenated, any pan translation in tx is
     * mirrored and rotated rather than cleared, which clear() does instead.
     */
    public final void reset() {
        if( flip ) {
            flip_horizontal();
        }
        rotate( -angle ); 
    }
    
    public final void clear() {
        flip = false;
        angle = 0;
        tx.setToIdentity();
        temp.setToIdentity();
    }
    
    /**
     * Pre-concatenating makes the rotation act after the current transform; angle accumulates
     * without wrapping, so it can pass 2π.
     */
    public final void rotate( double radians ) {
        angle += radians;
        temp.setToRotation(radians);
        tx.preConcatenate(temp);
    }
    
    /**
     * Mirroring after a rotation by a equals rotating by -a after the mirror, so negating angle
     * keeps the fields in flip-then-rotate form while tx gains the mirror on the outside.
     */
    private void flip_horizontal() {
        flip = !flip;
        angle = -angle;
        tx.preConcatenate(flipMat);        
    }
    
    public static XpImageOrientation createFromState(int state) {
        XpImageOrientation ret = new XpImageOrientation();
        ret.fillFromState(state);
        return ret;
    }
    
    public final int getState() {
        return getState(angle,flip);
    }
    
    /**
     * Example: -π/2 is -90 degrees; the truncated-division step leaves -90, which becomes 270,
     * quad 3, so state 2, or 6 when flipped. Angles between quarter turns fall to the lower
     * quadrant, so 45 degrees gives state 0.
     */
    private int getState(double inAngle,boolean flip) {
        int state = 0;
        double offAngle = Math.toDegrees(inAngle);
        offAngle = offAngle- (360 * (int)(offAngle/360));
        if( offAngle < 0 ) {
            offAngle = 360 + offAngle;
        }
        double rounded = Math.round(offAngle);
        if( Math.abs(rounded - offAngle) < EPSILON ) {
            offAngle = rounded;
        }
        // A value snapped up to 360 gives 4 here, which the % 4 maps back to quadrant 0.
        int quad = ((int)(offAngle/90.0)) % 4;

        if( quad == 0 && !flip ) {
            state = 0;
        }else if( quad == 1 && !flip ) {
            state = 1;
        }else if( quad == 3 && !flip ) {
            state = 2;
        }else if( quad == 2 && !flip ) {
            state = 3;
        }else if( quad == 0 && flip ) {
            state = 4;
        }else if( quad == 1 && flip ) {
            state = 5;
        }else if( quad == 3 && flip ) {
            state = 6;
        }else if( quad == 2 && flip ) {
            state = 7;
        }

        return state;
    }
    
    /**
     * Only angle and flip are set from the code; tx is left as the identity. A state outside 0 to
     * 7 leaves angle and flip at their current values.
     */
    private final void fillFromState(int state) {
        tx.setToIdentity();
        switch( state ) {
            case 0:
                // 0 degree
                angle = 0;
                flip = false;
                break;
            case 1:
                // 90 degree
                angle = DEG_90;
                flip = false;
                break;
            case 2:
                // 270 degree
                angle = DEG_270;
                flip = false;
                break;
            case 3:
                // 180 degree
                angle = Math.PI; // 180 in radians
                flip = false;
                break;
            case 4:
                // 0 degree + horiz flip
                angle = 0;
                flip = true;
                break;
            case 5:
                // 90 degree + horiz flip
                angle = DEG_90;
                flip = true;
                break;
            case 6:
                // 270 degree + horiz flip
                angle = DEG_270;
                flip = true;
                break;
            case 7:
                // 180 degree + horiz flip
                angle = Math.PI; // 180 in radians
                flip = true;
                break;
        }
    }

    /**
     * Toggles flip and adds io's angle, plus π when io is flipped, then pre-concatenates io's
     * transform so it acts after this one.
     */
    public final void apply( XpImageOrientation io ) {
        double ang = io.angle;
        if( io.flip ) {
            flip = !flip;
            ang = ang + Math.PI;
        }
        this.angle = angle + ang;
        tx.preConcatenate(io.tx);
    }
    
    /**
     * Mirrors only when the current flip differs, so afterwards flip equals the argument; the
     * rotation is then added to the current angle.
     */
    public final void apply(double radians, boolean flip) {
        if( this.flip != flip ) { // If they do not match, then flip before rotate
            flip_horizontal();
        }
        rotate(radians);
    }

    /**
     * A horizontal mirror followed by a half turn maps (x, y) to (x, -y), which is a vertical
     * mirror.
     */
    public final void flipVertical() {
        flip_horizontal();
        rotate(Math.PI);
    }

    
    public final void flipHorizontal() {
        flip_horizontal();
    }
    
    public final void rotateRight() {
        rotate(DEG_90);
    }

    public final void rotateLeft() {
        rotate(-DEG_90);
    }
    
    public final void rotate180() {
        rotate(Math.PI);
    }
    
    public final double getAngle() {
        return angle;
    }
    
    public final boolean getFlip() {
        return flip;
    }
    
    /**
     * Rotates by the difference, so angle becomes a and tx gains that extra rotation.
     */
    public final void setAngle(double a) {
        rotate(a-angle);
    }
    
    /**
     * Each state prints as its degrees, with an F suffix when flipped.
     */
    public final String toString() {
        int state = getState(angle,flip);
        String ret;
        switch(state) {
            case 0:
                ret = "0";
                break;
            case 1:
                ret = "90";
                break;
            case 2:
                ret = "270";
                break;
            case 3:
                ret = "180";
                break;
            case 4:
                ret = "0F";
                break;
            case 5:
                ret = "90F";
                break;
            case 6:
                ret = "270F";
                break;
            case 7:
                ret = "180F";
                break;
            default:
                String flipS = flip ? "F" : "";
                ret = "" + angle + "" + flipS;
                break;
        }
        return ret;
    }
    
    public final void set(XpImageOrientation org) {
        if( org == this ) return;
        this.angle = org.angle;
        this.flip = org.flip;
        tx.setTransform(org.tx);
    }
    
    public final double getPanX() {
        return tx.getTranslateX();
    }

    public final double getPanY() {
        return tx.getTranslateY();
    }
    
    /**
     * This will make it so that the original corresponding image point will map to the specified pan x and pan y.
     * 
     * @param panx The Pan Offset in X.
     * @param pany The Pan Offset in Y.
     */
    public final void setPan(double panx, double pany) {
        // Pre-concatenating a pure translation changes only tx's translation: with current (10, 5)
        // and target (30, -5), (20, -10) is added and the translation becomes exactly (30, -5).
        double oldx = tx.getTranslateX();
        double oldy = tx.getTranslateY();
        double dx = panx - oldx;
        double dy = pany - oldy;
        temp.setToTranslation(dx, dy);
        tx.preConcatenate(temp);
    }

    public final void setPan(Point2D p ) {
        setPan(p.getX(),p.getY());
    }
    
    /**
     * Compares only flip and the exact angle; the transform, including pan, is ignored, and 0 and
     * 2π count as unequal.
     */
    public final boolean equals(Object other) {
        XpImageOrientation xio = (XpImageOrientation)other;
        return (xio.flip == flip) && (xio.angle == angle);
    }
}
