/*
 * Overlays a T3DComponent and, on a mouse press, starts a progressive segmentation of the
 * displayed volume seeded at the voxel under the cursor. mousePressed maps the click to volume
 * coordinates, hands the voxel data to pas, runs pas.execute on a new thread and starts a 100 ms
 * Swing timer. On each tick, actionPerformed moves any new result from pas into the VrCapable
 * overlay: the first result of a press is applied, later ones are unioned into it, tracked by
 * notFirstTime. mouseReleased stops the timer, asks pas to stop and resets notFirstTime. main
 * builds a two-viewport demo frame.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.XjVolume;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.jnu.JnVector3i;
import com.ge.med.terra.jami.JVolume;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.VrCapable;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MouseInputListener;

public class AutoSelectVc extends XpVisualComponent implements MouseInputListener, ActionListener{

	Thread growingThread;
	boolean growing;
	private XjVolumeInfo volume;
	private int[] dims;

	static final byte[] MASK = {1, 2, 4, 8, 16, 32, 64, (byte)0x80};

	/**
	 * Shared between the thread started in mousePressed and the timer callback on the event
	 * thread; the callback locks on it while reading results.
	 */
	ProgressiveAutoSelect pas = new ProgressiveAutoSelect();

	/**
	 * Created on the first accepted press and reused afterwards; it calls actionPerformed on this
	 * component every 100 ms until the mouse is released.
	 */
	private Timer updateTimer;

	public AutoSelectVc(){
		setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/**
	 * Claims every point, so hit-testing sends mouse events to this overlay wherever they fall.
	 */
	public boolean contains(int x, int y){
		return true;
	}

	public void mouseClicked(MouseEvent e){}
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}

	@Override
	public void mouseDragged(MouseEvent e){
	}

	@Override
	public void mouseMoved(MouseEvent e){
	}

	public void mousePressed(MouseEvent e){
		Container c = getParent();
		VrCapable vrCap = null;
		
		T3DComponent t3dcomp = null;		
		
		if(c instanceof T3DComponent){
			t3dcomp = (T3DComponent) c;
			vrCap = (VrCapable)(t3dcomp).getCapable("com.ge.med.terra.jami.capable.VrCapable");
		}
		
		if(vrCap != null){
			vrCap.setSegmentationVisible(true);
			// Index 0 of the color map gets a translucent green (alpha 100), index 1 gets 0.
			vrCap.setSegmentationColorMap(new int[]{new Color(0, 200, 0, 100).getRGB(), 0});

			volume = t3dcomp.getVolume();
			if(volume == null){
				return;
			}

			dims = volume.getVolumeDimensions(null);
			// Assumes the volume model is a J3DVolumeModel holding short voxel data; pas receives
			// the raw array, its padding and the dimensions again on every press.
			JVolume.LinearShort j_vol = (JVolume.LinearShort)((J3DVolumeModel)t3dcomp.getVolumeModel()).j_vol;
			pas.setData(j_vol.volume, j_vol.PAD, dims);
			System.out.println("volume padding = " + j_vol.PAD);
			double[] vCoords = new double[3];
			System.out.println(e.getPoint());

			if( vrCap.getVolumeCoords(e.getX(), e.getY(), vCoords) != null){
				System.out.println("volume = "+vCoords[0]+", "+vCoords[1]+", "+vCoords[2]);
                                
				// Volume coordinates are rounded to the nearest voxel, e.g. (10.4, 20.6, 3.5)
				// becomes (10, 21, 4).
				final int x = (int)Math.round(vCoords[0]);
				final int y = (int)Math.round(vCoords[1]);
				final int z = (int)Math.round(vCoords[2]);

				// The seed is used only if all three indices lie inside dims; a click outside the
				// volume starts neither a thread nor the timer.
				if( x >= 0 && x < dims[0] &&
					y >= 0 && y < dims[1] &&
					z >= 0 && z < dims[2] ){
					(new Thread(){
						public void run() {
							pas.execute(new JnVector3i(x, y, z));
						}}).start();
					if( updateTimer == null )
						updateTimer = new Timer(100, this);
					updateTimer.start();
				}
			}
		}
	}

	private static void setMask(int[] pt, int[] dims, byte[] sten){
		int idx = pt[0] + pt[1] * dims[0] + pt[2] * dims[0] * dims[1];
		sten[idx >> 3] |= MASK[idx & 7];
	}

	/**
	 * False until the first segmentation of the current press has been applied; mouseReleased
	 * resets it for the next press.
	 */
	boolean notFirstTime = false;
	public void mouseReleased(MouseEvent e){
		growing = false;
		// Stopping the timer before asking pas to stop means no further ticks are scheduled after
		// the release.
		if( updateTimer != null && updateTimer.isRunning() )
			updateTimer.stop();
		pas.requestStop();
		notFirstTime = false;
	}

	/**
	 * Demo entry point: args[0] is the path given to a file-based DMSession, whose first related
	 * series becomes the displayed volume.
	 */
	public static void main(String[] args){
		final JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel userPanel = new JPanel(new BorderLayout());
		T3DViewport vp = new T3DViewport();
		vp.setRenderStyle("REFORMAT");
		vp.setPreferredSize(new Dimension(512, 512));
		final AutoSelectVc asv = new AutoSelectVc();
		// Added as a child of the viewport's T3DComponent, which mousePressed and actionPerformed
		// rely on being the parent.
		vp.getT3DComponent().add(asv);
		
		
		JPanel panel = new JPanel(new GridLayout(1, 0));
		panel.add(vp);

		T3DViewport vp2 = new T3DViewport();
		vp2.setPreferredSize(new Dimension(512, 512));
		panel.add(vp2);

		userPanel.add(panel);

		JPanel ctrlPanel = new JPanel();
		final JComboBox rsBox = new JComboBox(vp.getSupportedRenderStyles());
		ctrlPanel.add(rsBox);
		JToggleButton asvButton = new JToggleButton("AutoSelect", true);
		asvButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				final AbstractButton bdn = (AbstractButton)e.getSource();
				// The toggle hides or shows the overlay, switching auto-select off or on.
				asv.setVisible(bdn.isSelected());
			}});

		rsBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				vp.setRenderStyle((String)rsBox.getSelectedItem());
			}});
		ctrlPanel.add(asvButton);
		JButton applyButton = new JButton("Restore");
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Clears the segmentation on the first viewport and hides it.
				VrCapable vrCap = (VrCapable)vp.getCapable("com.ge.med.terra.jami.capable.VrCapable");
				if( vrCap != null ){
					vrCap.clearSegmentation();
					vrCap.setSegmentationVisible(false);
				}
			}
		});
		ctrlPanel.add(applyButton);
		userPanel.add(ctrlPanel, BorderLayout.SOUTH);
		frame.setContentPane(userPanel);
		frame.pack();
		frame.setVisible(true);

		final DMSession session = new DMSession("file", args[0], null);
		final DMVolume volume = DMVolume.buildVolume("DMObjectVolume", new Object[]{session.getRelated("series")[0]});

		// The volume is set on the event thread; the second viewport then shares the first
		// viewport's volume model, so both show the same data.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				vp.setVolume((XjVolume)volume);
				vp2.setVolumeModel(vp.getVolumeModel());
			}
		});
	}

	protected byte[] getSegmentation(){
		return pas.retrieveSegmentation();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Runs on each timer tick and assumes the parent is a T3DComponent.
		VrCapable vrCap = (VrCapable)((T3DComponent)getParent()).getCapable("com.ge.med.terra.jami.capable.VrCapable");
		if( vrCap != null ){
			// Holding pas's lock keeps the hasNewSegmentation check and the retrieval together
			// with respect to other code locking pas.
			synchronized( pas ){
				if( pas.hasNewSegmentation() ){
					// The first new result of a press replaces the overlay through
					// applySegmentation; later ones are merged with union.
					if( notFirstTime )
						vrCap.union(pas.retrieveSegmentation());
					else{
						notFirstTime = true;
						vrCap.applySegmentation(pas.retrieveSegmentation());
					}
				}
			}
		}
	}
}
