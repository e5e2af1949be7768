/*
 * Saves and restores a 3D viewport's view state as an XML text. getT3DState writes the viewport's
 * projection settings, camera vectors, clip range and render style, adding the stored preset
 * element when the style is "VOLUME". setT3DState parses such text through load into the fields,
 * then applies camera, clip, view height and perspective to the viewport and refreshes it. The
 * fields carry the parsed values from load to those apply steps, and the main method is a demo
 * whose buttons write and read the state through a file.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DStateCapable;
import com.ge.med.terra.jami.j3d.vr.Preset;
import com.ge.med.terra.jami.j3d.vr.VrColorLut;
import com.ge.med.terra.jami.j3d.vr.VrPreset;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class T3DSerializer implements T3DStateCapable {

    public final static String T3DSTATE_PROPERTY = "t3dstate";
    private T3DViewport vp_;

    /**
     * Buffers filled by load and read by setT3DState; they start at zero and keep their last
     * loaded values between loads.
     */
    double[] eye_ = new double[3];
    double[] look_ =new double[3];
    double[] up_ = new double[3];
    double[] viewClip_ = new double[2];
    boolean perspective_ = false;
    double viewHeight_ = 1;
    double aspectRatio_ = 1;
    String renderStyle_;
    Preset preset_ = new Preset();

    public T3DSerializer( T3DViewport vp )
    {
        vp_ = vp;
    }

    /**
     *
     * @see com.ge.med.idc.T3DStateCapable#getT3DState()
     */
    public InputStream getT3DState()
    {
        // Each call builds a new stream from the viewport's current state, so it reflects changes
        // made since the previous call.
        return new ByteArrayInputStream(getStateString().getBytes());
    }

    String getStateString()
    {
        // The layout is a T3DState root with T3DCapable (camera and viewClip inside) and
        // T3DRenderStyleCapable children, the tag names load looks up.
        StringBuffer w = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" );
        w.append("<T3DState name = \"SampleT3DState\" date = \"Wed May 17 10:25:34 CDT 2006\">\n");

        // T3DCapable
        w.append( "<T3DCapable perspective=\"" + vp_.isPerspective()
                + "\" viewHeight=\"" + vp_.getViewHeight()
                + "\" aspectRatio=\"" + vp_.getAspectRatio()
                + "\">\n" );

        // camera
        w.append( "<camera>\n" );
        double[] look = vp_.getLookPoint( null );
        double[] eye = vp_.getEyePoint( null );
        double[] up = vp_.getUp( null );
        // The x, y and z attribute names are the ones fillVec reads back.
        w.append( "<look x=\"" + look[0]
               + "\" y = \"" + look[1]
               + "\" z= \"" + look[2] + "\"/>\n" );
        w.append( "<eye x=\"" + eye[0]
               + "\" y = \"" + eye[1]
               + "\" z= \"" + eye[2] + "\"/>\n" );
        w.append( "<up x=\"" + up[0]
               + "\" y = \"" + up[1]
               + "\" z= \"" + up[2] + "\"/>\n" );
        w.append( "</camera>\n" );
        // clip
        double[] clip = vp_.getViewClip( null );
        // Front is written before back, matching indices 0 and 1 of the clip array and the order
        // load fills viewClip_.
        w.append( "<viewClip front=\"" + clip[0]
               + "\" back = \"" + clip[1] + "\"/>\n" );

        // End T3DCapable
        w.append( "</T3DCapable>\n" );

        // T3DRenderStyleCapable
        w.append( "<T3DRenderStyleCapable value = \"" + vp_.getRenderStyle() + "\">\n" );
        // Preset data is saved only for VOLUME style, read from "CNO_PROPERTY", which load and the
        // demo store on the component.
        if ( "VOLUME".equals( vp_.getRenderStyle() ) ) {
            Preset vrPresets = (Preset)vp_.getT3DComponent().getProperty( "CNO_PROPERTY" );
            if ( vrPresets != null ) {
                // Inserted as returned; load looks for a VRPresets element inside this tag when
                // restoring.
                w.append( vrPresets.getXMLelement() );
            }
        }
        w.append( "</T3DRenderStyleCapable>\n" );

        // end of State
        w.append( "</T3DState>\n" );
        return w.toString();
    }

    /**
     *
     * @see com.ge.med.idc.T3DStateCapable#setT3DState(java.io.InputStream)
     */
    public void setT3DState( InputStream is )
    {
        // With no viewport, the stream is not read at all. If parsing fails, load throws and the
        // camera is not set.
        if ( vp_ != null ) {
            load( is );
            vp_.setCamera( eye_, look_, up_ );
            vp_.setViewClip( viewClip_ );
            vp_.setViewHeight( viewHeight_ );
            vp_.setPerspective( perspective_ );
            // Contents are refreshed only after all settings are applied; render style is set
            // earlier, inside load, and aspectRatio_ is parsed but not applied here.
            vp_.refreshContents();
        }
    }

    void load( InputStream is )
    {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // the state document needs no DTD; refuse one to keep external entities out
            dbf.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            dbf.setExpandEntityReferences( false );
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document d = db.parse( is );
            // Normalizing merges adjacent text nodes under the root before elements are looked up.
            d.getDocumentElement().normalize();

            // T3DCapable, set variable that don't affect the camera
            Element tcElement = (Element)d.getElementsByTagName( "T3DCapable" ).item( 0 );
            // Any value other than "true", ignoring case, yields false; malformed numbers below
            // throw NumberFormatException, which is not caught here.
            perspective_ = Boolean.valueOf( tcElement.getAttribute( "perspective" ) );
            viewHeight_ = Double.parseDouble( tcElement.getAttribute( "viewHeight" ) );
            aspectRatio_ = Double.parseDouble( tcElement.getAttribute( "aspectRatio" ) );

            // camera
            Node camera = tcElement.getElementsByTagName( "camera" ).item( 0 );
            // If the first camera node is not an element, eye, look and up keep their earlier
            // values.
            if ( camera.getNodeType() == Node.ELEMENT_NODE ) {
                Element cEl = (Element)camera;
                Element eEL = (Element)cEl.getElementsByTagName( "eye" ).item( 0 );
                fillVec( eEL, eye_ );
                Element lEL = (Element)cEl.getElementsByTagName( "look" ).item( 0 );
                fillVec( lEL, look_ );
                Element upEL = (Element)cEl.getElementsByTagName( "up" ).item( 0 );
                fillVec( upEL, up_ );
            }

            // clip
            Element clipEl = (Element)tcElement.getElementsByTagName( "viewClip" ).item( 0 );
            viewClip_[0] = Double.parseDouble( clipEl.getAttribute( "front" ));
            viewClip_[1] = Double.parseDouble( clipEl.getAttribute( "back" ));

            // T3DRenderStyleCapable
            Element rsm = (Element)d.getElementsByTagName( "T3DRenderStyleCapable" ).item( 0 );
            renderStyle_ = rsm.getAttribute( "value" );
            // The render style is applied during parsing, before setT3DState sets the camera.
            if ( vp_ != null ) {
                vp_.setRenderStyle( renderStyle_ );
            }

            if ( "VOLUME".equals( renderStyle_ ) && vp_ != null ) {
              Element VRPresetsEl = (Element)rsm.getElementsByTagName( "VRPresets" ).item( 0 );
                // Without a VRPresets element, preset_ keeps its earlier contents and is still
                // applied below.
                if ( VRPresetsEl != null ) {
                    preset_.load( VRPresetsEl );
                }
                double deltax = preset_.getDelta();
                double startx = preset_.getStartX();
                System.out.println("deltax="+deltax );
                System.out.println("startx="+startx);

                // The opacity and RGB tables together with startx and deltax build the color
                // lookup table and the preset named "CT".
                double[] opacity = preset_.fillOpacity();
                double[] rgb = preset_.fillRGB();

                if ( vp_ != null ) {
                    VrColorLut clLut = new VrColorLut( rgb, startx, deltax );
                    VrPreset vrPreset = new VrPreset( "CT", clLut, opacity, startx, deltax );
                    // Both the built preset and the Preset it came from are stored on the
                    // component, where getStateString reads "CNO_PROPERTY" back when saving.
                    vp_.getT3DComponent().setProperty( "PRESET_PROPERTY", vrPreset );
                    // Storing preset_ under "CNO_PROPERTY" lets a later save write the same preset
                    // back out.
                    vp_.getT3DComponent().setProperty( "CNO_PROPERTY", preset_ );
                }
             }

        } catch ( ParserConfigurationException e ) {
            throw new IllegalStateException( e );
        } catch ( SAXException e ) {
            throw new IllegalArgumentException( e );
        } catch ( IOException e ) {
            throw new IllegalArgumentException( e );
        }
    }

    /**
     * Writes into the caller's array in place, so the eye_, look_ and up_ arrays are reused across
     * loads.
     */
    private void fillVec( Element element, double[] vec ) {
        vec[ 0 ] = Double.parseDouble( element.getAttribute( "x" ) );
        vec[ 1 ] = Double.parseDouble( element.getAttribute( "y" ) );
        vec[ 2 ] = Double.parseDouble( element.getAttribute( "z" ) );
    }

    /**
     * Demo: unlike the scroll demo, args[0] is required as the image source.
     */
    public static void main( String[] args )
    {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        JPanel jp = new JPanel( new BorderLayout() );
        final T3DViewport vp = new T3DViewport();
        vp.setPreferredSize( new Dimension( 512, 512 ) );
        jp.add( vp );
        JPanel subPanel = new JPanel();
        JButton savebtn = new JButton( "save" );
        JButton loadbtn = new JButton( "Load" );
        subPanel.add( savebtn);
        subPanel.add( loadbtn );
        jp.add( subPanel, BorderLayout.SOUTH );
        frame.setContentPane( jp );
        frame.pack();
        frame.setVisible( true );
        savebtn.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                InputStream is =  vp.getT3DState();
                OutputStream out = null;
                try {
                    out = new FileOutputStream( "temp.xml" );
                    byte[] buff = new byte[ 1024 ];
                    int i = 0;
                    // Copies in 1024-byte chunks until read returns no more bytes.
                    while ( ( i = is.read( buff ) ) > 0 ) {
                        out.write(  buff, 0, i );
                    }
                } catch ( IOException e1 ) {
                    e1.printStackTrace();
                }
                // The file is closed even when copying failed, as long as it was opened.
                if ( out != null ) {
                    try {
                        out.close();
                    } catch ( IOException e1 ) {
                        e1.printStackTrace();
                    }
                }
            }
        });
        loadbtn.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e1 ) {
                try {
                    // Reads the file from the working directory and closes it in the finally block
                    // even when setT3DState throws.
                    InputStream is = new FileInputStream( "temp.xml" );
                    try {
                        vp.setT3DState(  is );
                    } finally {
                        is.close();
                    }
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        });
        DMSession session = new DMSession( "file",
                args[ 0 ],
                null );
        vp.setVolume( DMVolume.buildVolume( "DMObjectVolume",
                new Object[]{ session.getRelated( "series" )[ 0 ] } ) );
        // Pauses one second after setting the volume before the preset is installed.
        try {
            Thread.sleep( 1000 );
        } catch ( InterruptedException e1 ) {
            e1.printStackTrace();
        }
        // A default preset is installed under both properties so a save in VOLUME style has preset
        // data to write.
        Preset p = new Preset();
        double deltax = p.getDelta();
        double startx = p.getStartX();
        System.out.println("deltax="+deltax );
        System.out.println("startx="+startx);

        double[] opacity = p.fillOpacity();
        double[] rgb = p.fillRGB();

        VrColorLut clLut = new VrColorLut( rgb, startx, deltax );
        VrPreset vrPreset = new VrPreset( "CT", clLut, opacity, startx, deltax );
        vp.getT3DComponent().setProperty( "PRESET_PROPERTY", vrPreset );
        vp.getT3DComponent().setProperty( "CNO_PROPERTY", p );
    }
}
