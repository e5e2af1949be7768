/*
 * A Swing panel that shows the geometry of an XjVolume as read-only labels and lets the user view
 * and edit the camera of a T3DCapable object: eye, look and up points, view clip, view height,
 * aspect ratio and render style. Each Apply button parses its text fields and pushes the values to
 * the T3D object. The panel also listens for that object's property changes, so changes made
 * elsewhere are written back into the same fields. setT3D moves that listener from the previous
 * object to the new one. The paging buttons move eye and look along the viewing direction by a
 * step taken from the volume's direction vectors.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.T3DRenderStyleCapable;
import com.ge.med.idc.XjVolume;
import com.ge.med.jnu.JnVector3d;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * Implements PropertyChangeListener so the attached T3D object can refresh the camera fields
 * through propertyChange.
 */
public class T3DControlPanel extends JPanel implements
	    PropertyChangeListener
{
    private XjVolume volume;
    /**
     * A null volume is stored, but updateVolumeInfo then skips all work, so the labels keep
     * showing the previous volume's values.
     */
    public void setVolume(XjVolume volume)
    {
        this.volume = volume;
        updateVolumeInfo();
    }
    /**
     * Read-only labels written only by updateVolumeInfo; they are package-private, like the text
     * fields below.
     */
    JLabel 
        origInfo = new JLabel(),
        xvInfo = new JLabel(),
        yvInfo = new JLabel(),
        zvInfo = new JLabel(),
        dimInfo = new JLabel();

    /**
     * Values are shown unformatted, unlike the camera fields. Only the first comma is followed by
     * a space, so an origin of (1.0, 2.0, 3.0) reads "[1.0, 2.0,3.0]".
     */
    private void updateVolumeInfo()
    {
        if(volume != null)
        {
            double[] orig = volume.getRASOfOrigin(null);
            origInfo.setText("[" + orig[0] + ", " + orig[1]+ "," + orig[2]
                + "]");
            double[] xV = volume.getXDirectionRAS(null);
            xvInfo.setText("[" + xV[0] + ", " + xV[1]+ "," + xV[2]
                + "]");
            double[] yV = volume.getYDirectionRAS(null);
            yvInfo.setText("[" + yV[0] + ", " + yV[1]+ "," + yV[2]
                + "]");
            double[] zV = volume.getZDirectionRAS(null);
            zvInfo.setText("[" + zV[0] + ", " + zV[1]+ "," + zV[2]
                + "]");
            // Dimensions are integer counts, so they print without decimals, for example "[512,
            // 512,100]".
            int[] dim = volume.getVolumeDimensions(null);
            dimInfo.setText("[" + dim[0] + ", " + dim[1]+ "," + dim[2]
                + "]");
        }
    }
    public XjVolume getVolume()
    {
        return volume;
    }
    private T3DCapable t3d;
    /**
     * Detaching from the old object first stops it from writing into these fields after the
     * switch. A new object without render-style support leaves the combo holding the previous
     * object's entries.
     */
    public void setT3D(T3DCapable t3d)
    {
        if(this.t3d != null)
        {
            this.t3d.removePropertyChangeListener(this);
        }
        this.t3d = t3d;
        if(this.t3d instanceof T3DRenderStyleCapable)
        {
            T3DRenderStyleCapable t3dr = (T3DRenderStyleCapable)
                this.t3d;
            String[] rStyles = t3dr.getSupportedRenderStyles();
            // The current style is read before the model is cleared. Adding the first element to
            // the empty model selects it, which can fire the combo's action listener and set that
            // first style on the new object. The line that sets the selected item afterwards puts
            // the saved style back.
            String style = t3dr.getRenderStyle();
            DefaultComboBoxModel model =
                (DefaultComboBoxModel) renderStyleCombo.getModel();
            model.removeAllElements();
            for(int i = 0; i< rStyles.length; i++)
            {
                model.addElement(rStyles[i]);
            }
            System.err.println("rstyle = " +t3dr.getRenderStyle());
            model.setSelectedItem(style);
        }
        // A null argument only detaches the listener; the fields keep their old values. The fields
        // are filled before the listener is added.
        if(this.t3d != null)
        {
            updateT3DInfo();
            this.t3d.addPropertyChangeListener(this);
        }
    }
    /**
     * Requires a non-null t3d. Every value passes through format, so an eye x of 12.3456 appears
     * as "12.35". In the view clip array, index 0 is the front clip and index 1 is the back clip.
     */
    private void updateT3DInfo()
    {
        double[] point = t3d.getEyePoint(null);
        eyex.setText(format.format(point[0]));
        eyey.setText(format.format(point[1]));
        eyez.setText(format.format(point[2]));
        point = t3d.getLookPoint(null);
        lookx.setText(format.format(point[0]));
        looky.setText(format.format(point[1]));
        lookz.setText(format.format(point[2]));
        point = t3d.getUp(null);
        upx.setText(format.format(point[0]));
        upy.setText(format.format(point[1]));
        upz.setText(format.format(point[2]));
        asp.setText(format.format(t3d.getAspectRatio()));
        vh.setText(format.format(t3d.getViewHeight()));
        point = t3d.getViewClip(null);
        vcFront.setText(format.format(point[0]));
        vcBack.setText(format.format(point[1]));
    }
    public T3DCapable getT3D()
    {
        return t3d;
    }

    /**
     * These fields both display and supply values. Because they show two decimals, pressing Apply
     * without editing sends the rounded values back, for example 12.35 instead of 12.3456.
     */
    JTextField
        eyex = new JTextField(),
        eyey = new JTextField(),
        eyez = new JTextField(),
        lookx = new JTextField(),
        looky = new JTextField(),
        lookz = new JTextField(),
        upx = new JTextField(),
        upy = new JTextField(),
        upz = new JTextField(),
        vcFront = new JTextField(),
        vcBack = new JTextField(),
        vh = new JTextField(),
        asp = new JTextField()
        ;
    private JButton
	 applyEyeButton = new JButton("Apply"),
	 applyLookButton = new JButton("Apply"),
	 applyUpButton = new JButton("Apply"),
	 applyCameraButton = new JButton("Apply"),
	 applyViewClipButton = new JButton("Apply"),
	 applyViewHeightButton = new JButton("Apply"),
	 applyAspectRatioButton = new JButton("Apply")
	 ;
    /**
     * Chooses the paging step: the x-direction length when Pixel is selected, the z-direction
     * length when Slice is selected.
     */
    private JRadioButton
        slice,
        pixel;
    private JButton
        prevButton,
        nextButton;
    private JSlider
        thicknessSlider,
        zoomSlider;
    /**
     * The no-argument JComboBox uses a DefaultComboBoxModel, which the cast in setT3D depends on.
     */
    private JComboBox renderStyleCombo = new JComboBox();

    /**
     * buildUI must run first: prevButton, nextButton, slice, pixel and the sliders are created
     * there, and buildActions attaches listeners to them.
     */
    public T3DControlPanel()
    {
        buildUI();
        buildActions();
    }
    /**
     * Both the label column and the value column use GridLayout(0,1), so each label lines up with
     * its row only by the order of the add calls. Adding or removing a row on one side means
     * changing the other side too.
     */
    private void buildUI()
    {
        setLayout(new BorderLayout());
        JPanel topPanel = new JPanel(new BorderLayout());
        JPanel volumeStuff = new JPanel(new BorderLayout());
        JPanel labels2 = new JPanel(new GridLayout(0,1));
        labels2.add(new JLabel("Origin"));
        labels2.add(new JLabel("x dir"));
        labels2.add(new JLabel("y dir"));
        labels2.add(new JLabel("z dir"));
        labels2.add(new JLabel("dimensions"));
        JPanel info2 = new JPanel(new GridLayout(0,1));
        info2.add(origInfo);
        info2.add(xvInfo);
        info2.add(yvInfo);
        info2.add(zvInfo);
        info2.add(dimInfo);
        volumeStuff.add(labels2, BorderLayout.LINE_START);
        volumeStuff.add(info2);
        topPanel.add(volumeStuff, BorderLayout.PAGE_START);
        JPanel controlPane = new JPanel(new BorderLayout());
        JPanel controlLabels = new JPanel(new GridLayout(0,1));
        controlLabels.add(new JLabel("Paging"));
        controlLabels.add(new JLabel("Thickness"));
        controlLabels.add(new JLabel("Zoom"));
        controlLabels.add(new JLabel("RenderStyle"));
        controlPane.add(controlLabels, BorderLayout.LINE_START);
        JPanel controlNubs = new JPanel(new GridLayout(0,1));
        JPanel pageControls = new JPanel(new CenterFlowLayout());
        slice = new JRadioButton("Slice", true);
        pixel = new JRadioButton("Pixel", false);
        {
            ButtonGroup bgroup = new ButtonGroup();
            bgroup.add(slice);
            bgroup.add(pixel);
        }
        prevButton = new JButton("<");
        nextButton = new JButton(">");
        pageControls.add(prevButton);
        pageControls.add(nextButton);
        pageControls.add(slice);
        pageControls.add(pixel);
        controlNubs.add(pageControls);
        thicknessSlider = new JSlider();
        zoomSlider = new JSlider();
        controlNubs.add(thicknessSlider);
        controlNubs.add(zoomSlider);
        JPanel rsPane = new JPanel(new CenterFlowLayout());
        rsPane.add(renderStyleCombo);
        controlNubs.add(rsPane);
        controlPane.add(controlNubs);
        topPanel.add(controlPane);
        JPanel T3Dview = new JPanel(new BorderLayout());
        JPanel labels = new JPanel(new GridLayout(0,1));
        labels.add(new JLabel("Eye"));
        labels.add(new JLabel("Look"));
        labels.add(new JLabel("Up"));
        labels.add(new JLabel("Camera"));
        labels.add(new JLabel("View Clip"));
        labels.add(new JLabel("View Height"));
        labels.add(new JLabel("Asp. Ratio"));
        // There are seven rows: eye, look, up, a note for Camera, clip, height and aspect. They
        // match the seven labels and the seven Apply buttons in order. The Camera row has no
        // fields of its own because its Apply reads the eye, look and up rows.
        JPanel info = new JPanel(new GridLayout(0,1));
            JPanel row1 = new JPanel(new GridLayout(1,0));
                row1.add(eyex);
                row1.add(eyey);
                row1.add(eyez);
            info.add(row1);
            JPanel row2 = new JPanel(new GridLayout(1,0));
                row2.add(lookx);
                row2.add(looky);
                row2.add(lookz);
            info.add(row2);
            JPanel row3 = new JPanel(new GridLayout(1,0));
                row3.add(upx);
                row3.add(upy);
                row3.add(upz);
            info.add(row3);
            info.add(new JLabel("(trio of eye, look and up)"));
            JPanel row4 = new JPanel(new GridLayout(1,0));
                row4.add(vcFront);
                row4.add(vcBack);
            info.add(row4);
            info.add(vh);
            info.add(asp);
        JPanel buttons = new JPanel(new GridLayout(0,1));
        buttons.add(applyEyeButton);
        buttons.add(applyLookButton);
        buttons.add(applyUpButton);
        buttons.add(applyCameraButton);
        buttons.add(applyViewClipButton);
	buttons.add(applyViewHeightButton);
	buttons.add(applyAspectRatioButton);

        T3Dview.add(labels, BorderLayout.LINE_START);
        T3Dview.add(info);
        T3Dview.add(buttons, BorderLayout.LINE_END);
        topPanel.add(T3Dview, BorderLayout.PAGE_END);
        add(topPanel);
    }
    private void buildActions()
    {
	// Text that is not a number makes Double.parseDouble throw NumberFormatException out of the
	// listener, and nothing is set. The other Apply handlers behave the same way.
	applyAspectRatioButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    if(t3d == null) return;
		    t3d.setAspectRatio(Double.parseDouble(asp.getText())); 
		}
            });
        // Sends eye, look and up in one setCamera call, instead of three separate setters, and
        // normalizes up first.
        applyCameraButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    if(t3d == null) return;
                    double[] eye = {
                        Double.parseDouble(eyex.getText()),
                        Double.parseDouble(eyey.getText()),
                        Double.parseDouble(eyez.getText())
                    };
                    double[] look = {
                        Double.parseDouble(lookx.getText()),
                        Double.parseDouble(looky.getText()),
                        Double.parseDouble(lookz.getText())
                    };
                    double[] up = {
                        Double.parseDouble(upx.getText()),
                        Double.parseDouble(upy.getText()),
                        Double.parseDouble(upz.getText())
                    };
                    // Despite its name, this holds the reciprocal of the up vector's length. For
                    // up (0,0,2) it is 1/sqrt(4) = 0.5, giving (0,0,1). An all-zero up gives 1/0 =
                    // Infinity, and each component becomes 0*Infinity = NaN.
                    double magnitude =
                        1.0/Math.sqrt(up[0]*up[0] + 
                                      up[1]*up[1] +
                                      up[2]*up[2]);
                    up[0]*=magnitude;
                    up[1]*=magnitude;
                    up[2]*=magnitude;
                    t3d.setCamera(eye, look, up);
                }
            });
        // Changes only the eye point; look and up are not touched.
        applyEyeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    if(t3d == null) return;
                    double[] p = {
                        Double.parseDouble(eyex.getText()),
                        Double.parseDouble(eyey.getText()),
                        Double.parseDouble(eyez.getText())
                    };
                    t3d.setEyePoint(p);
                }
            });
        applyLookButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    if(t3d == null) return;
                    double[] p = {
                        Double.parseDouble(lookx.getText()),
                        Double.parseDouble(looky.getText()),
                        Double.parseDouble(lookz.getText())
                    };
                    t3d.setLookPoint(p);
                }
            });
        // Normalized the same way as in the camera handler, so typing (0,3,4) sends (0,0.6,0.8).
        applyUpButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    if(t3d == null) return;
                    double[] p = {
                        Double.parseDouble(upx.getText()),
                        Double.parseDouble(upy.getText()),
                        Double.parseDouble(upz.getText())
                    };
                    double magnitude =
                        1.0/Math.sqrt(p[0]*p[0] + 
                                      p[1]*p[1] +
                                      p[2]*p[2]);
                    p[0]*=magnitude;
                    p[1]*=magnitude;
                    p[2]*=magnitude;
                    t3d.setUp(p);
                }
            });
        applyViewHeightButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    if(t3d == null) return;
                    // Echoes the raw text to standard output before it is parsed.
                    System.out.println("VH = " + vh.getText());
                    t3d.setViewHeight(Double.parseDouble(vh.getText()));
                }
            });
        applyViewClipButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    if(t3d == null) return;
                    // The order matches getViewClip: front clip first, back clip second.
                    double[] p = {
                        Double.parseDouble(vcFront.getText()),
                        Double.parseDouble(vcBack.getText()),
                    };
                    t3d.setViewClip(p);
                }
            });
        // Previous pages backward by negating the step. In Slice mode, a z-direction of (0,0,2.5)
        // gives a step of 2.5, so page(-2.5) is called. Nothing happens unless both a volume and a
        // T3D object are set.
        prevButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    if(volume == null || t3d == null) return;
                    double thickness = 
                        (pixel.isSelected()) ?
                            (new JnVector3d(volume.getXDirectionRAS(null)).magnitude()) :
                            (new JnVector3d(volume.getZDirectionRAS(null)).magnitude());
                    page(-thickness);
                }
            });
        // Same step as the previous button, but positive, so the view pages forward.
        nextButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    if(volume == null || t3d == null) return;
                    double thickness = 
                        (pixel.isSelected()) ?
                            (new JnVector3d(volume.getXDirectionRAS(null)).magnitude()) :
                            (new JnVector3d(volume.getZDirectionRAS(null)).magnitude());
                    page(thickness);
                }
            });
        // This listener also fires when setT3D or propertyChange changes the selection from code.
        // A null selection, such as while the model is being cleared, is skipped.
        renderStyleCombo.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    if(t3d instanceof T3DRenderStyleCapable
                        && renderStyleCombo.getSelectedItem() != null)
                    {
                        ((T3DRenderStyleCapable) t3d).setRenderStyle(
                            renderStyleCombo.getSelectedItem().toString());
                    }
                }
            });
    }
    // Shifts eye and look point together along the viewing direction.
    private void page(double scale)
    {
        // Requires a non-null t3d; both paging handlers check for it before calling.
        JnVector3d eye = new JnVector3d(t3d.getEyePoint(null));
        JnVector3d look = new JnVector3d(t3d.getLookPoint(null));
        // lookEyeDir starts as a separate copy of look, so subtracting eye leaves look unchanged.
        // The difference is the eye-to-look vector, and normalizing it makes the shift depend only
        // on scale.
        JnVector3d lookEyeDir = new JnVector3d(look.x, look.y, look.z);
        lookEyeDir.sub(eye);
        lookEyeDir.normalize();
        eye.scaleAdd(scale, lookEyeDir);
        look.scaleAdd(scale, lookEyeDir);
        // The up vector is read fresh from t3d and passed through unchanged. Eye and look are sent
        // together in one setCamera call.
        t3d.setCamera(eye.generateArray(), look.generateArray(), t3d.getUp(null));
    }
    /**
     * Shared by every panel instance. The pattern gives at least one integer digit and exactly two
     * decimals: 1234.5 becomes "1234.50" and -3.14159 becomes "-3.14".
     */
    static DecimalFormat format = new DecimalFormat("##0.00");

    public static void main(String[] args)
    {
        
    }

    /**
     * Refreshes only the fields named by the event, re-reading values from t3d rather than from
     * the event. renderStyle is the exception: it uses the event's new value, and selecting it
     * fires the combo listener, which sets that same style again. Unknown property names are
     * ignored.
     */
    public void propertyChange(PropertyChangeEvent event) {
        if("eyePoint".equals(event.getPropertyName()))
        {
            double[] point = t3d.getEyePoint(null);
            eyex.setText(format.format(point[0]));
            eyey.setText(format.format(point[1]));
            eyez.setText(format.format(point[2]));
        }
        else if("lookPoint".equals(event.getPropertyName()))
        {
            double[] point = t3d.getLookPoint(null);
            lookx.setText(format.format(point[0]));
            looky.setText(format.format(point[1]));
            lookz.setText(format.format(point[2]));
        }
        else if("up".equals(event.getPropertyName()))
        {
            double[] point = t3d.getUp(null);
            upx.setText(format.format(point[0]));
            upy.setText(format.format(point[1]));
            upz.setText(format.format(point[2]));
        }
        else if("aspectRatio".equals(event.getPropertyName()))
        {
            asp.setText(format.format(t3d.getAspectRatio()));
        }
        else if("viewHeight".equals(event.getPropertyName()))
        {
            vh.setText(format.format(t3d.getViewHeight()));
        }
        else if("viewClip".equals(event.getPropertyName()))
        {
            double[] point = t3d.getViewClip(null);
            vcFront.setText(format.format(point[0]));
            vcBack.setText(format.format(point[1]));
        }
        else if("renderStyle".equals(event.getPropertyName()))
        {
            renderStyleCombo.setSelectedItem(event.getNewValue());
        }
    }
}
