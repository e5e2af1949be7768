/*
 * Shows the eye, look and up points, view height and view clip of a T3DCapable in a modeless
 * dialog of text fields. The constructor builds a label column beside a three-column grid of
 * fields, then fills the fields from the current target. setT3DCapable swaps the target and
 * refills the fields. Values are read into shared arrays that the getters fill in place, then
 * formatted. updateT3d parses the eye, look and up fields back into the same arrays.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Actually just a demo of how to show and edit T3DCapable views.
 * 
 */
public class T3DCapableEditor extends JDialog
{
	protected T3DCapable t3d_;
	protected JTextField eyexField_ = new JTextField();
	protected JTextField eyeyField_ = new JTextField();
	protected JTextField eyezField_ = new JTextField();
	protected JTextField lookxField_ = new JTextField();
	protected JTextField lookyField_ = new JTextField();
	protected JTextField lookzField_ = new JTextField();
	protected JTextField upxField_ = new JTextField();
	protected JTextField upyField_ = new JTextField();
	protected JTextField upzField_ = new JTextField();
	protected JTextField vhField_ = new JTextField();
	private JTextField vclipeFieldMinus_ = new JTextField();
	private JTextField vclipeFieldPlus_ = new JTextField();	
	/**
	 * Prints at least one and at most six decimals, so 2 shows as "2.0" and 1.23456789 as
	 * "1.234568".
	 */
	private static final NumberFormat nf_ = new DecimalFormat("####0.0#####");
	/**
	 * These buffers are passed to the T3DCapable getters, which fill them in place, so the same
	 * arrays are reused on every refresh.
	 */
	protected double[] up = new double[3];
	protected double[] look = new double[3];
	protected double[] eye = new double[3];
	protected double vh;
	protected double[] viewClip_ = new double[2];
	/**
	 * Filled by getWorldBounds together with the three axis arrays below, but none of the four is
	 * shown in a field.
	 */
	protected double[] orig = new double[3];
	protected double[] rasx = new double[3];
	protected double[] rasy = new double[3];
	protected double[] rasz = new double[3];

	/**
	 * Created on the first button click in main and reused afterwards, so repeated clicks show the
	 * same dialog instead of new ones.
	 */
	static T3DCapableEditor editor_;
	
	/**
	 * Creates Modeless T3 Editor.
	 * 
	 * @param t3d the T3DCapable to be edited, may be null
	 * @param owner owner of this
	 */
	public T3DCapableEditor(T3DCapable t3d, Frame owner)
	{
		super(owner);
		t3d_=t3d;
		jbInit();
	}

	private void jbInit()
	{
		JPanel p = new JPanel(new BorderLayout());
		JPanel labels = new JPanel(new GridLayout(0,1));
		labels.add(new JLabel("Eye"));
		labels.add(new JLabel("Look"));
		labels.add(new JLabel("Up"));
		labels.add(new JLabel("View Height"));
		labels.add(new JLabel("View Clip"));
		
		// The fourteen cells fill five rows of three. Two empty labels pad the view height row, so
		// the view clip pair starts its own row and each row lines up with one of the five labels.
		JPanel texts = new JPanel(new GridLayout(0,3));
		texts.add(eyexField_);
		texts.add(eyeyField_);
		texts.add(eyezField_);
		texts.add(lookxField_);
		texts.add(lookyField_);
		texts.add(lookzField_);
		texts.add(upxField_);
		texts.add(upyField_);
		texts.add(upzField_);
		texts.add(vhField_);
		texts.add(new JLabel());
		texts.add(new JLabel());
		texts.add(vclipeFieldMinus_);
		texts.add(vclipeFieldPlus_);

		p.add(labels, BorderLayout.BEFORE_LINE_BEGINS);
		p.add(texts);
		getContentPane().add(p);

		populateFields();
		pack();
	}	
	
	/**
	 * Set the T3DCapable to be edited. 
	 * If null then fields will have no values.
	 * 
	 * @param t3d new capability 
	 */
	public void setT3DCapable(T3DCapable t3d)
	{
		t3d_=t3d;
		populateFields();
	}
	
	private void populateFields()
	{
		// With a null target the fields keep their previous text, which for a new editor is empty.
		if (t3d_ != null) {
			t3d_.getUp( up);
			t3d_.getEyePoint(eye);
			t3d_.getLookPoint(look);
			vh=t3d_.getViewHeight();
			t3d_.getViewClip(viewClip_);
			t3d_.getWorldBounds(orig, rasx, rasy, rasz);
			
			lookxField_.setText( nf_.format(look[0]));
			lookyField_.setText( nf_.format(look[1]));
			lookzField_.setText( nf_.format(look[2]));
	
			upxField_.setText( nf_.format(up[0]));
			upyField_.setText( nf_.format(up[1]));
			upzField_.setText( nf_.format(up[2]));
	
			eyexField_.setText( nf_.format(eye[0]));
			eyeyField_.setText( nf_.format(eye[1]));
			eyezField_.setText( nf_.format(eye[2]));
			
			vhField_.setText( nf_.format(vh));
			
			vclipeFieldMinus_.setText( nf_.format(viewClip_[0]));
			vclipeFieldPlus_.setText( nf_.format(viewClip_[1]));
		}
	}
	
	private void updateT3d()
	{
		// Double.parseDouble throws NumberFormatException on empty or non-numeric text. Entries
		// parsed before the bad field have already been overwritten when that happens.
		eye[0]=Double.parseDouble(eyexField_.getText());
		eye[1]=Double.parseDouble(eyeyField_.getText());
		eye[2]=Double.parseDouble(eyezField_.getText());

		look[0]=Double.parseDouble(lookxField_.getText());
		look[1]=Double.parseDouble(lookyField_.getText());
		look[2]=Double.parseDouble(lookzField_.getText());

		up[0]=Double.parseDouble(upxField_.getText());
		up[1]=Double.parseDouble(upyField_.getText());
		up[2]=Double.parseDouble(upzField_.getText());
		
		if (t3d_ != null) {
		}
	}
	
	/**
	 * Test method for programmatically creating the editor controls to
	 * test.
	 */
	public static void main()
	{
		final JFrame frame = new JFrame();
		JPanel p = new JPanel();
		JButton b = new JButton("Edit...");
		p.add(b);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The frame is passed as owner, so the dialog stays tied to that window.
				if (editor_ == null) {
					editor_=new T3DCapableEditor(null,frame);
				}
				editor_.setVisible(true);				
			}
		});
		frame.setContentPane(p); 
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
	
}
