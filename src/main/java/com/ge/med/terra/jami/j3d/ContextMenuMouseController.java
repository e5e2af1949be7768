/*
 * Supplies a popup menu for a T3DViewport that lets the user choose the left-mouse binding of a
 * DefaultT3DMouseController, switch the viewport's render style, and save or restore the viewport
 * state to a file. The menu is built lazily on the first popup trigger and then reused. Building
 * it also registers this object for the controller's "leftMouse" changes, so propertyChange keeps
 * the mode radio items in step with bindings changed elsewhere. Render-style items appear only if
 * setTarget received a T3DViewport before that first build.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.terra.jami.XpMouseController;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MouseInputAdapter;

public class ContextMenuMouseController extends MouseInputAdapter implements XpMouseController, PropertyChangeListener{
	/**
	 * Each row pairs a menu label with the render style it names.
	 */
	private static final String[][] RENDER_MODES_TABLE = {
			{"VR", "VOLUME"},
			{"Reformat", "REFORMAT"}, 
			{"MIP/MPR", "MIP"},
			{"Average/MPR", "AVERAGE"},
			{"3DMIP", "FULLBODY_MIP"},
			{"Fly-Through", "FLYTHROUGH"}			
	};
	
	/**
	 * Keyed by render style, valued by label; styles missing here are shown under their raw name.
	 */
	static Map nameList = new HashMap();
	
	static{
		for (int i=0; i<RENDER_MODES_TABLE.length; i++) {
			nameList.put(RENDER_MODES_TABLE[i][1], RENDER_MODES_TABLE[i][0]);
		}
	}
	
	JRadioButtonMenuItem[] modeMenuItems;
    private DefaultT3DMouseController controller;
    RenderModeSwitchAction[] renderModeSwitchActions;
    
	/**
	 * Element 1 of each row is read as a Map with "Icon" and "Name" entries; the row index is the
	 * binding number passed to the controller.
	 */
	private Object[][] mouseControllerData;
	
	public ContextMenuMouseController(DefaultT3DMouseController controller, Object[][] data)	{
		this.controller = controller;
        mouseControllerData = data;
    }
	
	ActionListener modeSwitchListener = new ActionListener(){

		@Override
		public void actionPerformed(ActionEvent e) {
			// The action command holds the row index set in buildMenu, e.g. "2" selects binding 2.
			int i = Integer.parseInt(e.getActionCommand());
			controller.setLeftMouseBinding(i);
		}		
	};

    T3DViewport tc;
    /**
     * Components other than T3DViewport are ignored and leave tc unchanged.
     */
    public void setTarget(JComponent c) {
        if( c instanceof T3DViewport){
            tc = (T3DViewport)c;
            tc.addPropertyChangeListener("renderStyle", new PropertyChangeListener(){
					public void propertyChange(PropertyChangeEvent evt) {
						updateModeDisplay();
					}
				});
            updateModeDisplay();
        }
    }

    private void updateModeDisplay() {
        if( tc != null ){
            // TODO: update menu item selected appropriate to tc render style
        }
    }

    JPopupMenu menu_;

    /** MouseListener interface **/
    public void mousePressed(MouseEvent e) {
        // Checked in pressed, clicked and released because platforms differ in which mouse event
        // reports the popup trigger.
        if (e.isPopupTrigger()) {
            showMenu(e);
        }
    }

    public void mouseClicked(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showMenu(e);
        }
    }
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showMenu(e);
        }
    }

    private void showMenu(MouseEvent e) {
        if (menu_ == null) {
            buildMenu();
        }
        menu_.show((Component)e.getSource(), e.getX(), e.getY());
    }

    private void buildMenu() {
        menu_ = new JPopupMenu();

        // Left mouse controller modes.
        menu_.add(new JLabel("Left Mouse Button Mode"));
        ButtonGroup bg = new ButtonGroup();
        {
        	// Without controller data no mode items are created and modeMenuItems stays null.
        	if(mouseControllerData!=null)
        		modeMenuItems = new JRadioButtonMenuItem[mouseControllerData.length];
        }
        for(int i = 0; mouseControllerData!=null && i < mouseControllerData.length; i++){
        	Map specs = (Map)mouseControllerData[i][1];
        	Icon iconFile = null;
        	String modeName = "";
        	// A row without a spec map yields an item with an empty label and no icon.
        	if(specs!=null){
        		iconFile = (Icon)specs.get("Icon");
        		modeName = (String) specs.get("Name");
        	}
        	// The first mode starts selected; all mode items share one button group, so only one
        	// can be selected.
        	JRadioButtonMenuItem mi = new JRadioButtonMenuItem(modeName, iconFile, (i==0) ? true : false);        	
        	menu_.add(mi);
        	mi.setActionCommand(""+i);
        	mi.addActionListener(modeSwitchListener);
        	//add a reference
        	modeMenuItems[i] = mi;
        	
        	bg.add(mi);
        }

        // Render modes
        if (tc != null) {
            menu_.addSeparator();
            menu_.add(new JLabel("Render Modes"));
            String[] rmodes = tc.getSupportedRenderStyles();
            renderModeSwitchActions = new RenderModeSwitchAction[rmodes.length];
            renderModeSwitchRadios = new JRadioButtonMenuItem[rmodes.length];
            // A fresh group keeps render-style items independent of the mode items.
            bg = new ButtonGroup();
            for (int i=0; i<rmodes.length; i++) {
                String name = (String)nameList.get(rmodes[i]);
                if (name == null) {
                    name = rmodes[i];
                }
                renderModeSwitchActions[i] = new RenderModeSwitchAction(name, rmodes[i]);
                JRadioButtonMenuItem mi = new JRadioButtonMenuItem(renderModeSwitchActions[i]);
                bg.add(mi);
                menu_.add(mi);
                renderModeSwitchRadios[i] = mi;
                // Selection reflects the render style at build time, since the menu is built once.
                if (tc.getRenderStyle().equals(rmodes[i])) {
                    mi.setSelected(true);
                }
            }
        }

        menu_.addSeparator();

        menu_.add(new SaveStateAction());
        menu_.add(new RestoreStateAction());

        //We need to listen to the change in left mouse bindings in case they were done through different controls.
        controller.addPropertyChangeListener("leftMouse", this);
    }

    private class RenderModeSwitchAction extends javax.swing.AbstractAction{
        private String mode_;
        public RenderModeSwitchAction(String displayName,  String mode){
            super(displayName);
            mode_ = mode;
        }

        public void actionPerformed(ActionEvent e) {
            if (tc != null) {
                tc.setRenderStyle(mode_);
            }
        }
    }

    private JRadioButtonMenuItem[] renderModeSwitchRadios;
    
	class SaveStateAction extends AbstractAction{
	    private JFileChooser fc;
	    public SaveStateAction(){
	        super("Save State...");
	    }

	    public void actionPerformed(ActionEvent e) {
	        // The chooser is created on first use and kept for later dialogs; without a target
	        // nothing happens.
	        if( fc == null)
	            fc = new JFileChooser();
	        if( tc == null)
	            return;
	        if(fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION){
	            InputStream is = tc.getT3DState();

			OutputStream os = null;
			try{
				os = new FileOutputStream(fc.getSelectedFile());
				byte[] buffer = new byte[1024];
				int len = 0;
				// Copies in 1 KB chunks until read returns 0 or less.
				while((len = is.read(buffer)) > 0){
					os.write(buffer, 0, len);
				}
			}catch(IOException ex){
				ex.printStackTrace();
			}finally{
				// Each stream is closed in its own try, so a failure closing one still lets the
				// other close.
				if (null != is){
					try{
						is.close();
					}catch(IOException ex){
						ex.printStackTrace();
					}
				}
				if (null != os){
					try{
						os.close();
					}catch(IOException ex){
						ex.printStackTrace();
					}
				}
			}
	        }
	    }
		}

	class RestoreStateAction extends AbstractAction{
	    private JFileChooser fc;
	    public RestoreStateAction(){
	        super("Restore State...");
	    }

	    public void actionPerformed(ActionEvent e) {
	        if( fc == null)
	            fc = new JFileChooser();
	        if( tc == null)
	            return;
	        if(fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION){
	        	try {
					InputStream is = new FileInputStream(fc.getSelectedFile());	        	
					// The file stream is closed in finally even if setT3DState throws.
					try {
						tc.setT3DState(is);
					} finally {
						is.close();
					}
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}	            
	        }
	    }
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {		
		//evt from driver controller
		int i = (Integer)evt.getNewValue();
		
		if(modeMenuItems!=null && modeMenuItems.length>i){
			modeMenuItems[i].setSelected(true);
		}
		
	}

}
