/*
 * Keeps a 3D renderer's camera, a slab location range model and a 3D cursor in step through three
 * listeners. A change to the location model moves the camera along the model's plane normal and
 * moves the cursor to the reference point plus value times step size along that normal. A cursor
 * change becomes the model's new reference point, and a "camera" property change on the renderer
 * recomputes the model's plane normal from eye toward look. The listeners are created lazily and
 * registered only when all three collaborators are non-null, and the main method wires a demo
 * window with a slider and view reset buttons.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.XjVolume;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Utility that synchronizes a T3DCapable interface and a SlabLocationRangeModel, along with a reference point that
 * allows them to be thought of as a single object. The t3D will scroll to follow the location model and
 * the reference point. Scrolling the location model changes the location of the t3D relative to the reference
 * point. The model's "stepSize" determines how far the t3D scrolls per click.
 */
public class T3DScrollController {

    /**
     * Shared by all three listeners; the slider in the demo uses this same model, so slider moves
     * drive the camera.
     */
    private SlabLocationRangeModel locationModel_;
    private T3DCapable renderer_;
    /**
     * Cursor that marks the reference point; it is both written by LocationListener and watched by
     * ReferencePointListener.
     */
    private Cursor3DModel refPoint_;

    protected PropertyChangeListener orientationChangeListener_;
    private ChangeListener refPointListener_;
    protected ChangeListener locationListener_;

    public T3DScrollController(T3DCapable renderer,
            SlabLocationRangeModel slabLocationModel,
            Cursor3DModel cursor)
    {
        locationModel_ = slabLocationModel;
        renderer_ = renderer;
        refPoint_ = cursor;

        // All three collaborators must be present; if any is null no listener is attached and the
        // controller has no effect.
        if (locationModel_ != null &&
            refPoint_ != null &&
            renderer_ != null)
        {
            locationModel_.addChangeListener(getLocationListener());
            refPoint_.addChangeListener(getReferencePointListener());
            // Only changes to the "camera" property reach the orientation listener, so other
            // renderer properties do not touch the plane normal.
            renderer_.addPropertyChangeListener("camera", getOrientationChangeListener());
        }
    }

    /**
     * Creates the listener on first call and returns the same cached instance afterwards; the two
     * getters below follow the same pattern.
     */
    private PropertyChangeListener getOrientationChangeListener() {
        if ( orientationChangeListener_ == null ) {
            orientationChangeListener_  = new OrientationChangeListener();
        }
        return orientationChangeListener_;
    }

    protected ChangeListener getReferencePointListener() {
        if ( refPointListener_ == null ) {
            refPointListener_ = new ReferencePointListener();
        }
        return refPointListener_;
    }

    protected ChangeListener getLocationListener() {
        if ( locationListener_ == null ) {
            locationListener_ = new LocationListener();
        }
        return locationListener_;
    }

    public static void main( String[] argv )
    {
        JFrame frame = new JFrame();
        final JPanel panel = new JPanel( new BorderLayout() );
        frame.setContentPane( panel );
        final T3DViewport vp = new T3DViewport();
        vp.setRenderStyle( "MIP" );
        vp.setPreferredSize( new Dimension( 512, 512 ) );
        panel.add( vp );
        final JSlider slider = new JSlider();
        // The first argument, when given, is the image source passed to the session; otherwise a
        // built-in default path is used.
        final DMSession session = new DMSession( "file",
                (argv == null || argv.length == 0) ? "/thesource/images/ThinClient/direct3d":
                        argv[ 0 ],
                        null );
        // Builds the volume from the first series related to the session.
        final XjVolume v = DMVolume.buildVolume( "DMObjectVolume",
                new Object[]{ session.getRelated( "series" )[ 0 ] } );
        final JPanel panel2 = new JPanel();
        panel2.add( slider );
        ViewResetAction ras, rps, rai, rpi, rih, rsh;
        rsh = new ViewResetAction( "S" );
        rai = new ViewResetAction( "I" );
        ras = new ViewResetAction( "A" );
        rps = new ViewResetAction( "P" );
        rih = new ViewResetAction( "L" );
        rpi = new ViewResetAction( "R" );
        JButton bsh = new JButton( rsh );
        JButton bai = new JButton( rai );
        JButton bas = new JButton( ras );
        JButton bps = new JButton( rps );
        JButton
        bih = new JButton( rih );
        JButton bpi = new JButton( rpi );

        bsh.setMargin( new Insets( 0, 2, 0, 2 ) );
        bai.setMargin( new Insets( 0, 2, 0, 2 ) );
        bih.setMargin( new Insets( 0, 2, 0, 2 ) );
        bpi.setMargin( new Insets( 0, 2, 0, 2 ) );
        bas.setMargin( new Insets( 0, 2, 0, 2 ) );
        bps.setMargin( new Insets( 0, 2, 0, 2 ) );
        panel2.add( bsh );
        panel2.add( bai );
        panel2.add( bas );
        panel2.add( bps );
        panel2.add( bih );
        panel2.add( bpi );
        panel.add( panel2, BorderLayout.SOUTH );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        frame.setTitle( "T3DScrollController Demo" );
        frame.pack();

        vp.setVolume( v );


        // The cursor model is bound to the viewport, and its initial point becomes the model's
        // reference point below.
        final Cursor3DModel srpcModel = new DefaultCursor3DModel( vp );
        System.err.println( srpcModel.getPoint( null ) );

        final T3DComponent t3d = vp.getT3DComponent();
        final Cursor3DVc srpVc = new Cursor3DVc( srpcModel, t3d );
        final OrientationCubeVc ocVc = new OrientationCubeVc( t3d );
        // Fetches the mouse controller registered under 1024 and assumes it is a T3DTrackball, so
        // the trackball moves the same cursor.
        T3DTrackball tb = (T3DTrackball)((RetargetableMouseController)vp.getMouseController()).getMouseController( 1024 );
        tb.setCursor3D( srpcModel );
        frame.setVisible( true );
        // The cursor and orientation cube overlays are added on the event thread after the frame
        // is shown.
        SwingUtilities.invokeLater( new Runnable () {
            public void run () {
                t3d.add(srpVc);
                t3d.add(ocVc);
                t3d.validate();
            }
        } );

        // The initial plane normal is the unit vector pointing from the eye to the look point, the
        // same rule OrientationChangeListener applies on later camera changes.
        double[] look = t3d.getLookPoint( null );

        double[] eye = t3d.getEyePoint( null );
        JnVector3d cameraPlaneNormal = new JnVector3d( look[0]-eye[0], look[1]-eye[1], look[2]-eye[2] );
        cameraPlaneNormal.normalize();

        JnVector3d rl = new JnVector3d( v.getXDirectionRAS( null ) );
        // The last argument is twice the length of the volume's X direction vector taken from its
        // RAS direction.
        DefaultSlabLocationRangeModel slabLocationModel = new DefaultSlabLocationRangeModel( srpcModel.getPoint( null ),
                cameraPlaneNormal,
                v,
                rl.length() * 2
        );

        // The controller is not stored; the listeners registered on the model, cursor and renderer
        // keep it reachable.
        new T3DScrollController( t3d, slabLocationModel, srpcModel );
        ocVc.setTrackballEnabled( true );
        // The slider shares the location model, so each slider change fires LocationListener.
        slider.setModel( slabLocationModel );
        rsh.setCursor( srpcModel );
        rai.setCursor( srpcModel );
        ras.setCursor( srpcModel );
        rps.setCursor( srpcModel );
        rih.setCursor( srpcModel );
        rpi.setCursor( srpcModel );

        rsh.setTarget( t3d );
        rai.setTarget( t3d );
        ras.setTarget( t3d );
        rps.setTarget( t3d );
        rih.setTarget( t3d );
        rpi.setTarget( t3d );
    }

    /**
     * ChangeListener attached ot the slabLocationModel. When this change has occurred, the location of the t3D
     * must be changed to accommodate the update in the selected plane index.
     */
    protected class LocationListener implements ChangeListener {
        /**
         * Nothing happens without a renderer; the same check is made at construction, so this only
         * guards a listener attached elsewhere.
         */
        public void stateChanged( ChangeEvent ce ) {
            if ( renderer_ == null ) {
                return;
            }
            // calculate the difference between look and eye in the plane normal, and then move eye to the position
            // the model wants it to be in.
            JnVector3d look = new JnVector3d( renderer_.getLookPoint( null ) );

            //Eye is on the ray through look with the T3DCapable's planeNormal.
            JnVector3d eye = new JnVector3d( look.x, look.y, look.z );
            // The subtraction changes look in place, which is why eye was copied first; after it,
            // look holds the look point relative to the reference point.
            look.sub( locationModel_.getReferencePoint() );
            JnVector3d viewNormal = locationModel_.getPlaneNormal();
            // Target offset along the normal minus the current offset; for value 3, step size 2
            // and a current offset of 4, the change is 6 - 4 = 2 units.
            double planeChange = ( locationModel_.getValue() * locationModel_.getStepSize()) - look.dot( viewNormal );
            // Moves of 0.001 or less leave the camera untouched and skip the repaint.
            if (Math.abs(planeChange) > .001) { // ignore insignificant changes
                // Eye still holds the absolute look point, so this shifts it by planeChange along
                // the normal and it becomes the new look point.
                eye.scaleAdd( planeChange, viewNormal );
                // The eye is placed one normal length behind the new look point, so the view
                // direction stays along the plane normal and the up vector is kept.
                renderer_.setCamera( new double[]{
                        eye.x - viewNormal.x, eye.y - viewNormal.y, eye.z - viewNormal.z },
                        eye.generateArray(), renderer_.getUp( null ) );
                renderer_.repaint();
            }

            // The cursor is updated even when the camera move was skipped, always to reference
            // point plus value times step size along the normal.
            JnVector3d newRefPoint = locationModel_.getReferencePoint();
            newRefPoint.scaleAdd( locationModel_.getValue() * locationModel_.getStepSize(),
                    locationModel_.getPlaneNormal()
            );

            // Setting the cursor notifies ReferencePointListener, which hands this point back to
            // the model as its reference point.
            refPoint_.setPoint( new CPoint( newRefPoint.x, newRefPoint.y, newRefPoint.z,
                    (byte) 2 ));
        }
    }

    /**
     * Copies each cursor move into the location model as its reference point, so later scrolling
     * is measured from the cursor.
     */
    protected class ReferencePointListener implements ChangeListener {
        public void stateChanged( ChangeEvent ce ) {
            CPoint point = refPoint_.getPoint( null );
            locationModel_.setReferencePoint( point );
        }
    }

    protected class OrientationChangeListener implements PropertyChangeListener {
        public void propertyChange( PropertyChangeEvent pce ) {
            // The source is the renderer, since this listener is registered only on it for the
            // "camera" property.
            T3DCapable t3d = (T3DCapable)pce.getSource();
            double[] look = t3d.getLookPoint( null );
            double[] eye = t3d.getEyePoint( null );
            JnVector3d cameraPlaneNormal = new JnVector3d( look[0]-eye[0], look[1]-eye[1], look[2]-eye[2] );
            // The normal is normalized so LocationListener's dot products and one-unit eye offset
            // are measured in world units.
            cameraPlaneNormal.normalize();
            locationModel_.setPlaneNormal( cameraPlaneNormal );
        }
    }
}
