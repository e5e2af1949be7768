/*
 * Configurable mouse controller that builds its mouse modes and popup menu entries from a
 * Properties table, whose keys may carry a modality suffix. setTarget finds the enclosing XPscreen
 * and calls updatemenu, which creates controller and action classes by name through reflection. It
 * then calls setScreen, which hands the screen to every PlasmaControl action and registers screen
 * listeners; content, data or row/column changes rebuild the menu. The left-button mode is kept in
 * step with the shared CvMouseControlManager in both directions. Cine playback can force a
 * fallback mode and restore the earlier mode afterwards, and right-button events are dropped while
 * cine runs.
 */
package com.ge.med.cse.cvf.controls;

import com.ge.med.cse.cvf.commands.CommandControl;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvResourceBundle;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.mouseController.ConfigurableMouseController;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * MouseController for shipped browser.
 * Contains various actions related to image or annotations for mouse 
 */
public class CvMouseController extends ConfigurableMouseController {
	private JComponent target;
	/**
	 * Actions of the top-level popup groups, cleared and refilled on each updatemenu; setScreen
	 * passes the screen to the PlasmaControl ones.
	 */
	public List<Action> actonList = new ArrayList<Action>();
	/**
	 * Actions placed in submenus, rebuilt and given the screen the same way as the top-level list.
	 */
	public Vector<Action> subMenuActionList = new Vector<Action>();
	private XPscreen screen=null;
	private Logger logger = Logger.getLogger(this.getClass().getName());
	/**
	 * Suffix for the modality-specific property keys; updatemenu stores it lower-cased, while the
	 * deferred task in setTarget stores it as read.
	 */
	String modality="";
	boolean propAdded = false;
	/**
	 * Static, so all instances share the mode that was active when cine last started.
	 */
	private static int prevMode ;
	/**
	 * Static, so only the first instance that has a screen registers cineListener.
	 */
	private static boolean cinePropAdded = false;
	private Properties prop = null;
	
	/**
	 * Non-negative modes installed by the last updatemenu; getSupportedModes reports these.
	 */
	private List<Integer> mouseControllerModes = new ArrayList<Integer>();
	/**
	 * Popup components added by the last build, so a rebuild removes only its own items and keeps
	 * those of the superclass.
	 */
	private List<Component> menuItemsAdded = new ArrayList<Component>();
	private XPscreen listenedScreen = null;
	private PropertyChangeListener screenListener = null;
	
	public CvMouseController()
	{
		prop =  CvPropertiesManager.getProperties();		
	}
	

	public CvMouseController(Properties properties)
	{
		if(properties == null)
			prop =  CvPropertiesManager.getProperties();
		else
		prop=properties;		
	}
	

	/** set Propreties
	 * @param properties
	 */
	public void setPropreties(Properties properties)
	{
		// Changes the current table in place instead of replacing it; the new values take effect
		// at the next updatemenu.
		prop.clear();
		prop.putAll(properties);
	}
	
    /**  Updates the Mouse Menu
     * @param mod modality value
     */
    private void updatemenu(String mod) {
    	
    	if(target!=null)
    	{
    		// Requires the target to be Capable and to supply a FrameOwner.
    		FrameOwner frCap = (FrameOwner)((Capable) target).getCapable(FrameOwner.class.getName());
    		// Get the modality attribute from the correct frame
    		if(frCap.getFrame() instanceof XpDicomObject)
    		{
    			XpDicomObject dicomObj = (XpDicomObject) frCap.getFrame();
    			// DICOM tag (0008,0060) holds the Modality attribute.
    			XpDicomElement elem = new XpDicomElement (0x0008, 0x0060);
    			dicomObj.getValue(elem);
    			
    			if (elem.value != null) {
    				modality = elem.value.toString().toLowerCase();
    			}
    		}else {
    			modality = mod;
    		}
    	}
		    	
		try {
			mouseControllerModes.clear();
			//To get the number of action in Mouse Popup menu. 
			// if modality based mouse action count does not exist take the default one.
			String mouseActionCountString = prop.getProperty("MouseMenu.Controller.count."+modality, prop.getProperty("MouseMenu.Controller.count"));		
			//if there exists no such mouse action, then default action menus are displays
			if(mouseActionCountString != null)
			{
				 int count = Integer.parseInt(mouseActionCountString);
				 XpMouseController contoller  = null;						
				 for(int i = 0; i < count; i++){
					 String compName = prop.getProperty("MouseMenu.Controller." + String.valueOf(i));	
					 // Missing or blank indices are skipped, and each skip raises count, so count
					 // is the number of non-blank entries. For example, count 3 with index 1
					 // missing installs 0, 2 and 3. Skipping stops at an index past the number of
					 // properties; a count above the entries present then ends in the warning below.
					 while((compName == null || compName.isEmpty()) && i < prop.size())
					 {
						 //Get removing any invalid entries in the bundle.
						i = i+1;						
						count++;
						compName = prop.getProperty("MouseMenu.Controller." + String.valueOf(i));
					 }
					 
					 // Any failure here, such as an unknown class or a missing or non-numeric
					 // mode, jumps to the catch below; controllers already installed remain.
					 Class compClsass = Class.forName(compName);
					 contoller = (XpMouseController) compClsass.newInstance();
					 String modeString = prop.getProperty("MouseMenu.Controller." + String.valueOf(i)+".mode");	
//					 Remove extra character if any
					 int mode = Integer.parseInt(modeString.trim());
					 String overwriteString = prop.getProperty("MouseMenu.Controller." + String.valueOf(i)+".overwrite");
					 boolean isOverwrite = Boolean.valueOf(overwriteString);
					 if(isOverwrite)
					 {
						 String name = prop.getProperty("MouseMenu.Controller." + String.valueOf(i)+".name");
						 String tooltip =  CvUtils.getResourceBundle().getString("MouseMenu.Controller."+ name + ".tooltip");
						 putModeProperty(mode, "name_property", tooltip);
						 String shortDesc = CvUtils.getResourceBundle().getString("MouseMenu.Controller."+ name + ".shortdesc");
						 putModeProperty(mode, "short_description_property", shortDesc);
						 ImageIcon icon = (ImageIcon)CvUtils.getIcon("MouseMenu.Controller."+ name + ".icon");
						 putModeProperty(mode, "icon_property", icon);
						 Icon selectedIcon =  CvUtils.getIcon("MouseMenu.Controller."+ name + ".selectedicon");
						 putModeProperty(mode, "selected_icon_property", selectedIcon);

						 // Cursor hot spot is the icon centre; for example, a 32x32 icon gives
						 // (16,16).
						 Cursor cursor = Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(),
								 new Point(icon.getIconWidth()/2,icon.getIconHeight()/2),name);
						 putModeProperty(mode, "cursor_property", cursor);
					 }
					
					
					// Negative modes are still installed as controllers but are not listed in
					// getSupportedModes.
					setMouseControllerModes(mode);
					installController(contoller,mode);								
				 }
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Unable to install Mouse Controllers. " + e.getLocalizedMessage());			
		}
		
		
		 // Set mouse mode after all the mode added to super class(ConfigurableMouseController)
		CvMouseControlManager mcManager = CvMouseControlManager.getInstance();
        // A manager mode of -1 means no mode has been chosen yet, so defaultMode both sets this
        // controller and initialises the shared mode.
        if(mcManager.getMouseMode() !=-1)
        	setLeftMouseButtonMode(mcManager.getMouseMode());
        else{
        	// defaultMode and MouseMiddleButtonMode must be present and numeric: these parses are
        	// outside any try block and would throw out of updatemenu.
        	int defaultSelectionMode = Integer.parseInt(prop.getProperty("MouseMenu.Controller.defaultMode"));	
        	setLeftMouseButtonMode(defaultSelectionMode);
        	mcManager.setMouseMode(defaultSelectionMode);
        }
        
        int middleBtnMode = Integer.parseInt(prop.getProperty("MouseMiddleButtonMode"));
        setMiddleButtonMode(middleBtnMode);

		try{
			//To get the number of action groups in Mouse Popup menu. 
			//if modality based mouse action group count does not exist take the default one.
			String mouseActionCountStirng = prop.getProperty("MouseMenu.group.count."+modality, prop.getProperty("MouseMenu.group.count"));		
			//if there exists no such mouse action groups, then default action menus are displays
			if(mouseActionCountStirng != null)
			  {				 
				 int groupCount = Integer.parseInt(mouseActionCountStirng);
			     Action act = null;
				
			     // The popup menu is the superclass's private popup_ field, so it is read through
			     // reflection.
			     Field fd = CvMouseController.class.getSuperclass().getDeclaredField("popup_");
			     fd.setAccessible(true);
			     JPopupMenu popmenu = (JPopupMenu)fd.get(this); 

				 // Removing the previous build's items keeps repeated updates from piling up
				 // duplicate entries.
				 for (Component c : menuItemsAdded)
					 popmenu.remove(c);
				 menuItemsAdded.clear();
				 actonList.clear();
				 subMenuActionList.clear();
				 // Index where this build's components start; the loop at the end records
				 // everything added from here on.
				 int firstItem = popmenu.getComponentCount();
				 for(int i = 0; i< groupCount; i++)
				 {
					 List<Action> list = new ArrayList<Action>();
					 //To get the number of action in each group in Mouse Popup menu. 
					 //if modality based mouse action count does not exist take the default one.
					 int count = Integer.parseInt(prop.getProperty("MouseMenu."+ String.valueOf(i)+".count"+"."+modality, prop.getProperty("MouseMenu."+ String.valueOf(i)+".count")));
					 if(count !=0)
					 {
						 // Each non-empty group is preceded by a separator.
						 popmenu.addSeparator();
					 }
					 for(int j = 0; j< count ; j++)
					 {
						 //Check the count for sub menu. If no count, it is an action event.
						 String subCountStr = prop.getProperty("MouseMenu."+ String.valueOf(i)+"."+String.valueOf(j)+".count."+modality, prop.getProperty("MouseMenu."+ String.valueOf(i)+"."+String.valueOf(j)+".count"));
						
						 // Key scheme: if "MouseMenu.i.j" has a count it is a submenu labelled by
						 // ".label"; otherwise "MouseMenu.i.j" names an Action class.
						 if(subCountStr != null)
						  {
							 String label = "";
							 int subCount = Integer.parseInt(subCountStr);
							String templabel = prop.getProperty("MouseMenu."+ String.valueOf(i)+"."+String.valueOf(j)+".label");
							label = templabel;
							 
							 CvResourceBundle bundle = new CvResourceBundle();
							// If the bundle has no entry, the raw property value is kept as the
							// label.
							try { label = bundle.getString(templabel);} catch (Exception e) {  }
							 JMenu menu = new JMenu(label);
							 for(int k = 0; k< subCount; k++)
							 {								
								// Check the count for sub-sub menu if this is zero, then it is assumed as an action
								 String subSubStr = prop.getProperty("MouseMenu."+ String.valueOf(i)+"."+String.valueOf(j)+"."+String.valueOf(k)+".count."+modality, prop.getProperty("MouseMenu."+ String.valueOf(i)+"."+String.valueOf(j)+"."+String.valueOf(k)+".count"));
								 if(subSubStr != null)
									  {
									  	int subsubCount = Integer.parseInt(subSubStr); 

									  	String tempsubMenuTitile = prop.getProperty("MouseMenu."+ String.valueOf(i)+"."+String.valueOf(j)+"."+String.valueOf(k)+".label");
									 	label = tempsubMenuTitile;
									  	try { label = bundle.getString(tempsubMenuTitile);} catch (Exception e) {  }

									  	JMenu subMenu = new JMenu(label);
									  	menu.add(subMenu);
									  	for(int l = 0; l< subsubCount; l++)
									 	{			
									  		String classname = prop.getProperty("MouseMenu."+ String.valueOf(i)+"."+String.valueOf(j)+"."+String.valueOf(k)+"."+String.valueOf(l));
									  		Action subAct = (Action)Class.forName(classname).newInstance();

									  		String param = prop.getProperty("MouseMenu."+ String.valueOf(i)+"."+String.valueOf(j)+"."+String.valueOf(k)+"."+String.valueOf(l)+".param");
									  		// A comma-separated ".param" value is split and handed
									  		// to CommandControl actions, for example "a,b" becomes
									  		// {"a","b"}.
									  		if(subAct instanceof CommandControl && param != null)
									  			{
										  			CommandControl ctrl = (CommandControl)subAct;
										  			String params[] = param.split(",") ;
										  			ctrl.setParams(params);
									  			}

									  		subMenu.add(new JMenuItem(subAct));
									  		subMenuActionList.add(subAct);
									  		// Adding the same JMenu again moves it rather than
									  		// duplicating it, so it appears once in the popup.
									  		popmenu.add(menu);
									 	}
									  }
								 else
									  {
									  	String classname = prop.getProperty("MouseMenu."+ String.valueOf(i)+"."+String.valueOf(j)+"."+String.valueOf(k));
									  	String param = prop.getProperty("MouseMenu."+ String.valueOf(i)+"."+String.valueOf(j)+"."+String.valueOf(k)+".param");
									  	Action subAct = (Action)Class.forName(classname).newInstance();
									  	if(subAct instanceof CommandControl &&  param != null)
									  		{
									  			CommandControl ctrl = (CommandControl)subAct;
									  			String[] params = param.split(",") ;
									  			ctrl.setParams(params);
									  		}
									  	JMenuItem item = new JMenuItem(subAct);									  	
									  	menu.add(item);
									  	subMenuActionList.add(subAct);
									  	popmenu.add(menu);
									  }
							 }
							  
						  }
						  else
						  {
							String compName = prop.getProperty("MouseMenu."+ String.valueOf(i)+"."+String.valueOf(j));	
							Class compClsass = Class.forName(compName);
							act = (Action)compClsass.newInstance();
							// Plain actions are collected per group and appended to the popup
							// together by addActionGroup.
							list.add(act);						  			
						  }
					 }		
					 this.addActionGroup(list);
					 actonList.addAll(list);
				 }
				 for (int c = firstItem; c < popmenu.getComponentCount(); c++)
					 menuItemsAdded.add(popmenu.getComponent(c));
			  }
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.WARNING, "Unable to install Mouse Actions. " + e.getLocalizedMessage());
		}
        
		//add property change listener to listen mouse mode's changed if enabled. 
		if(Boolean.valueOf(prop.getProperty("EnableMouseModeSetting", "true")))
		{
			// Removing before adding keeps repeated updatemenu calls from registering the listener
			// twice.
			mcManager.removePropertyChangeListener(mouseModeChangeListener);
			mcManager.addPropertyChangeListener(mouseModeChangeListener);
		}
		
    }
    
    /** This will listens the mouse mode change from anywhere.
     * The call comes from outside for mouse mode change is set back to this object. 
     * Change the mouse mode setting if it is not set this controller
     */
    private PropertyChangeListener mouseModeChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			// The new mode is read from the manager, not from the event, and is applied only when
			// it differs, which avoids redundant resets.
			int newMode = CvMouseControlManager.getInstance().getMouseMode();
			if(getLeftMouseButtonMode() != newMode)
				setLeftMouseButtonMode(newMode);
		}
	};
	
	/**
	 * this is to know when the viewpane added to image viewer pane
	 */
	private AncestorListener alistner = new AncestorListener() {
		public void ancestorAdded(AncestorEvent event) {					
			Container ancestor = event.getComponent();
			// Fires when the component joins a hierarchy, so the enclosing XPscreen can be found
			// and wired up.
			setScreen((XPscreen)SwingUtilities.getAncestorOfClass(XPscreen.class, ancestor));
		}
		public void ancestorMoved(AncestorEvent event) {	}
		public void ancestorRemoved(AncestorEvent event) {	}
	};


		PropertyChangeListener cineListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if(evt.getPropertyName().equalsIgnoreCase("Cine"))
				{
					CvMouseControlManager manager = CvMouseControlManager.getInstance();
					boolean isCineOn = (Boolean) evt.getNewValue();
					// Without a MouseModesEnabledDuringCineOn list, cine changes leave the mode
					// alone.
					String modesOnCine = prop.getProperty("MouseModesEnabledDuringCineOn");
					if(modesOnCine == null)
						return;

					String[] modesOnDuringCine = modesOnCine.split(",");
					ArrayList<Integer> modesOnDrngCine = new ArrayList<Integer>();
					for (int i = 0; i < modesOnDuringCine.length; i++) {
						modesOnDrngCine.add(Integer.valueOf(modesOnDuringCine[i].trim()));
					}
						if(modesOnDrngCine.size() > 0) {
							if (isCineOn) {
								prevMode = manager.getMouseMode();
								// For example, with allowed modes "3,5" and current mode 1,
								// starting cine switches to DefaultMouseModeDuringCineOn (3 if
								// unset), and stopping cine restores 1.
								if (!modesOnDrngCine.contains(prevMode))
									setLeftMouseButtonMode(Integer.parseInt(prop.getProperty("DefaultMouseModeDuringCineOn", "3")));
							} else {
								setLeftMouseButtonMode(prevMode);
							}
						}
				}
			}
		};

    /** Set Screen
     * @param scr XPScreen 
     */
    private void setScreen(XPscreen scr)
	{
    	if(screen != scr)
    		screen = scr;
		if(screen!=null)
		{                   
		   // Each rebuild creates new action objects, so the screen is passed to them again on
		   // every call.
		   int actionCount =   actonList.size();
		   for(int i=0;i<actionCount;i++)
		   {
			  Action act = actonList.get(i);
			  if(act instanceof PlasmaControl)
				  ((PlasmaControl)(act)).setCapable(screen);
		   }
		   
		   int submenuActionCount =   subMenuActionList.size();
		   for(int i=0;i<submenuActionCount;i++)
		   {
			  Action act = subMenuActionList.get(i);
			  if(act instanceof PlasmaControl)
				  ((PlasmaControl)(act)).setCapable(screen);
		   }
		}
		// When the screen changes, the listener moves off the old screen so the old screen stops
		// triggering rebuilds.
		if(listenedScreen != null && listenedScreen != screen)
		{
			listenedScreen.removePropertyChangeListener(screenListener);
			listenedScreen = null;
			propAdded = false;
		}
		// propAdded is per instance, so each controller registers this screen listener once per screen.
		if(screen!=null && propAdded == false)
		{
			propAdded = true;			
			listenedScreen = screen;
			screen.addPropertyChangeListener(screenListener = new PropertyChangeListener(){
				public void propertyChange(PropertyChangeEvent evt) {
					if(evt.getPropertyName().equalsIgnoreCase("CONTENT_CHANGED") || 
							 evt.getPropertyName().equalsIgnoreCase("data_changed"))
					 {
						 // Content and data changes rebuild later on the event thread; a
						 // row/column change rebuilds immediately.
						 SwingUtilities.invokeLater(new Runnable() {
                             public void run() {
                                 if(screen != null){
                                	 updatemenu(modality);
                                	 setScreen(screen);
                                 }
                             }
                         });
					 } else if (evt.getPropertyName().equals("RowColumnProperty")) {
							updatemenu(modality);
							setScreen(screen);
					}
				}});
		}

		if(!cinePropAdded && screen!=null) {
			screen.addPropertyChangeListener("Cine",cineListener);
			cinePropAdded = true;
		}
	}

      
    /**
     * Appends each action to the superclass popup, where Swing creates a menu item for it; an
     * empty list adds nothing.
     */
    public void addActionGroup(List actions) {
    	if(actions.size()==0){
            return;
        }
        try{
        	
        	Field fd = CvMouseController.class.getSuperclass().getDeclaredField("popup_");
            fd.setAccessible(true);
        	JPopupMenu   popup_= (JPopupMenu)fd.get(this);        	
        	Iterator iter = actions.listIterator();
            while (iter.hasNext()) {
            	Action obj = (Action) iter.next();
            	popup_.add(obj);
            }
        	
        }catch(Exception e)
        {
        	e.printStackTrace();
        }

    }     
    
    /**
     * store the JComponent too which the mouse will be listening
     */
    public void setTarget(JComponent vc)
    {
    	
    	// The screen is resolved before target is assigned, so this updatemenu call still sees the
    	// previous target, or none on the first call.
    	screen = (XPscreen)SwingUtilities.getAncestorOfClass(XPscreen.class, vc);
    	updatemenu(modality);
    	setScreen(screen);
    	//Listerner for changing mouse muode
    	CvMouseControlManager mcManager = CvMouseControlManager.getInstance();
    	mcManager.removePropertyChangeListener(mouseModeChangeListener);
		//add ancestor listener to know when this class is added to a vc
		if(target != null)
			target.removeAncestorListener(alistner);
		
		target = vc;
    	super.setTarget(vc);
		if(target != null)
		{
	    	// The ancestor listener and mode listener are only attached for a non-null component;
	    	// any previous component's ancestor listener was removed above.
	    	vc.addAncestorListener(alistner);        
	    	mcManager.addPropertyChangeListener(mouseModeChangeListener);
	    	if(mcManager.getMouseMode() != -1)
	        	setLeftMouseButtonMode(mcManager.getMouseMode());
		}
		
		// Runs after pending events: reads the modality from frame 0 of the screen and rebuilds
		// the menu for it.
		SwingUtilities.invokeLater(new Runnable() {
             public void run() {
                 if(screen != null && screen instanceof FrameCapable) {
                	 FrameCapable frcap = (FrameCapable)screen;  
                     if(frcap.getFrame() instanceof XpDicomObject)
                	 {
                		 XpDicomObject obj = (XpDicomObject) frcap.getFrame(0);
                         XpDicomElement elem = new XpDicomElement (0x0008, 0x0060);
                         if (obj != null && elem != null)
                         {
                        	 obj.getValue(elem);
                             if (elem.value != null)
                                 modality = elem.value.toString();  
                             updatemenu(modality);
                         }
                         setScreen(screen);
                	 }
                	
                 }
             }
         });
    }
    
    /**
     * set the LeftMouseButtonMode and set in the plasma class
     */
    public void setLeftMouseButtonMode(int mode)
	{
    	// When impl_ is null nothing changes, and the manager is not updated either.
    	if (impl_ != null)
    	{
    		// The target is detached while the superclass switches modes and then reattached to
    		// the new implementation; the mode is then recorded in the shared manager.
    		impl_.setTarget(null);
    		super.setLeftMouseButtonMode(mode);
    		impl_.setTarget(target);
			CvMouseControlManager.getInstance().setMouseMode(mode);
    	}
	}
    
    public void mousePressed(MouseEvent e) {
    	// Only events with exactly one of buttons 1 to 3 held and no other modifiers are passed
    	// on; chords and events with Shift or Ctrl are dropped.
    	if((e.getModifiersEx() == InputEvent.BUTTON1_DOWN_MASK) || 
    			(e.getModifiersEx() == InputEvent.BUTTON2_DOWN_MASK) || 
    			(e.getModifiersEx() == InputEvent.BUTTON3_DOWN_MASK)){
	    	if(!isMouseMenuShown(e))
	    		return;
	    	super.mousePressed(e);
    	}
	}
	public void mouseClicked(MouseEvent e) {    	
    	if( (e.getModifiersEx() == InputEvent.BUTTON1_DOWN_MASK) || 
    			(e.getModifiersEx() == InputEvent.BUTTON2_DOWN_MASK) || 
    			(e.getModifiersEx() == InputEvent.BUTTON3_DOWN_MASK)){
        	if(!isMouseMenuShown(e))
        		return;
        	super.mouseClicked(e);
    	}
	}
    private boolean isMouseMenuShown(MouseEvent e)
    {
    	if(screen != null)
    	{
			CineCapable ccap = (CineCapable)screen.getCapable(CineCapable.class.getName());
	    	// Button 3 events are blocked while cine plays, which keeps the popup from opening;
	    	// without a screen, events always pass.
	    	if(ccap.getCine() && e.getButton()==3)
	    		return false;
	    	else
	    		return true;
    	}
    	return true;
    }
    public void mouseReleased(MouseEvent e) {
    	if(!isMouseMenuShown(e))
    		return;
    	super.mouseReleased(e);
    }
	private void setMouseControllerModes(int mode) {
		// Negative modes are not recorded.
		if (mode >= 0){
			mouseControllerModes.add(mode);
		}
	}

	public int[] getSupportedModes() {
		// Copies the recorded modes into an array in the order they were installed; with none, the
		// array is empty.
		int[] res = new int[mouseControllerModes.size()];
		if (res.length > 0) {
			int i = 0;
			for (Iterator iterator = mouseControllerModes.iterator(); iterator.hasNext();) {
				Integer  type = (Integer ) iterator.next();
				res[i++] = type.intValue();
			}
		}
		return res;
	}
}
