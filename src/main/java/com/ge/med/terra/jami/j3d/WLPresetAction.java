/*
 * Offers a popup menu of window/level presets that, when chosen, set the same display range on
 * every target it was built with. getPopupMenu fills presetList from the CT presets the first
 * time, wraps each in a menu item and caches the menu. Each item's action turns a preset's window
 * and level into a min/max pair and pushes it to all targets. Presets are static and mutable, so
 * editing one through an action changes the shared constant.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.WindowLevelCapable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class WLPresetAction extends AbstractAction
{
	
	/**
	 * Built on the first getPopupMenu call and returned unchanged afterwards, so later changes to
	 * presetList do not show up in it.
	 */
	private JPopupMenu menu_ = null;
	/**
	 * Only the CT presets are loaded, and only when the list is still empty.
	 */
	private DefaultListModel presetList = new DefaultListModel();
	/**
	 * Every target here receives the same range when a preset is picked.
	 */
	private WindowLevelCapable[] capables_;

	
	public WLPresetAction(WindowLevelCapable[] c) {
		super("Set...");
		capables_=c;
	}

	public void actionPerformed(ActionEvent ev) {
	}

	public JPopupMenu getPopupMenu() {
		System.out.print("TEST -- creating w/l presets menu ");
		if (menu_ == null) {
			menu_ = new JPopupMenu();
			// The empty check stops a second fill from adding duplicate entries.
			if (presetList.isEmpty()) {
				for (int i = 0; i < CT_PRESETS.length; i++) {
					presetList.addElement(new WindowLevelSetAction(CT_PRESETS[i]));
				}
			}

			for (int i = 0; i < presetList.size(); i++) {
				Action action = (Action) presetList.elementAt(i);
				menu_.add(new JMenuItem(action));
			}
		}

		return menu_;
	}

	//
	//  The internal classes
	//

	private class WindowLevelSetAction extends AbstractAction
	{
		private WindowLevelPreset preset_;

		public WindowLevelSetAction(WindowLevelPreset preset) {
			// The preset name becomes the menu item text.
			super(preset.name);
			preset_ = preset;
			// The tooltip shows the raw window and level values.
			this.putValue(SHORT_DESCRIPTION, "[w=" + preset_.window + ", l=" + preset_.level + "]");
		}

		public void actionPerformed(ActionEvent ev) {
			if(capables_!=null && capables_.length>0){
				for(int i=0; i<capables_.length; i++){
					// Level minus and plus half the window, with integer halving: Abdomen1 (400,
					// 40) gives -160 to 240, and a window of 0, as in the PET presets, makes min
					// equal max.
					capables_[i].setWinMinMax(this.preset_.level - this.preset_.window / 2, this.preset_.level + this.preset_.window / 2);
				}
			}
		}


		public String toString()
		{
			return preset_.name;
		}


		public int getWidth()
		{
			return preset_.window;
		}

		/**
		 * Writes into the shared preset object and refreshes the tooltip, so every holder of that
		 * preset sees the new values.
		 */
		public void setNewValues(int window, int level)
		{
			this.preset_.window = window;
			this.preset_.level = level;
			this.putValue(SHORT_DESCRIPTION, "[w=" + preset_.window + ", l=" + preset_.level + "]");
		}

		public int getLevel()
		{
			return preset_.level;
		}
	}

	/**
	 * Holds a window width, a centre level and a display name, all public and mutable.
	 */
	private static class WindowLevelPreset
	{
		public int window;
		public int level;
		public String name;

		public WindowLevelPreset(int window, int level, String name) {
			this.window = window;
			this.level = level;
			this.name = name;
		}

		public WindowLevelPreset(int window, int level) {
			// Without a name, the label is built from the values, e.g. (150, 45) becomes "w: 150,
			// l: 45".
			this(window, level, "w: " + window + ", l: " + level);
		}

		public String toString()
		{
			return name;
		}

		public void setWindow(int window) {
			this.window = window;
		}

		public void setLevel(int level) {
			this.level = level;
		}
	}

	//
	//  The presets
	//

	public static final WindowLevelPreset ABDOMEN1_PRESET = new WindowLevelPreset(400, 40, "Abdomen1");
	public static final WindowLevelPreset ABDOMEN2_PRESET = new WindowLevelPreset(600, 90, "Abdomen2");
	public static final WindowLevelPreset COW_PRESET = new WindowLevelPreset(450, 150, "COW");
	public static final WindowLevelPreset HEAD_PRESET = new WindowLevelPreset(150, 45, "Head");
	public static final WindowLevelPreset LIVER_PRESET = new WindowLevelPreset(150, 90, "Liver");
	public static final WindowLevelPreset LUNG_PRESET = new WindowLevelPreset(1500, -600, "Lung");
	public static final WindowLevelPreset MEDIASTINUM_PRESET = new WindowLevelPreset(350, 40, "Mediastinum");
	public static final WindowLevelPreset MIP_ABD_PRESET = new WindowLevelPreset(800, 70, "Mip Abdomen");
	public static final WindowLevelPreset PE_MIP_PRESET = new WindowLevelPreset(670, 70, "PE MIP");
	public static final WindowLevelPreset SPINE_ST_PRESET = new WindowLevelPreset(300, 35, "Spine ST");
	public static final WindowLevelPreset SPINE_BONE_PRESET = new WindowLevelPreset(2000, 350, "Spine Bone");

	/**
	 * A window of 0 makes the applied range collapse to the single level value.
	 */
	public static final WindowLevelPreset PET1_PRESET = new WindowLevelPreset(0, 50, "PET1");
	public static final WindowLevelPreset PET2_PRESET = new WindowLevelPreset(0, 60, "PET2");
	public static final WindowLevelPreset PET3_PRESET = new WindowLevelPreset(0, 70, "PET3");

	public static final WindowLevelPreset MR_PRESET1 = new WindowLevelPreset(40, 20, "Preset 1");
	public static final WindowLevelPreset MR_PRESET2 = new WindowLevelPreset(100, 50, "Preset 2");
	public static final WindowLevelPreset MR_PRESET3 = new WindowLevelPreset(200, 100, "Preset 3");
	public static final WindowLevelPreset MR_PRESET4 = new WindowLevelPreset(1000, 500, "Preset 4");
	public static final WindowLevelPreset MR_PRESET5 = new WindowLevelPreset(2000, 1000, "Preset 5");
	public static final WindowLevelPreset MR_PRESET6 = new WindowLevelPreset(4000, 2000, "Preset 6");

	/**
	 * This is the list that getPopupMenu loads.
	 */
	public static final WindowLevelPreset[] CT_PRESETS = {
            ABDOMEN1_PRESET, ABDOMEN2_PRESET, COW_PRESET, HEAD_PRESET,
            LIVER_PRESET, LUNG_PRESET, MEDIASTINUM_PRESET,
            MIP_ABD_PRESET, PE_MIP_PRESET, SPINE_ST_PRESET, SPINE_BONE_PRESET
	};

	/**
	 * PET presets are grouped here for use alongside the CT list.
	 */
	public static final WindowLevelPreset[] PET_PRESETS = {
		PET1_PRESET, PET2_PRESET, PET3_PRESET
	};

	/**
	 * MR presets double the level to get the window, so each one runs from 0 up to its window.
	 */
	public static final WindowLevelPreset[] MR_PRESETS = {
		MR_PRESET1, MR_PRESET2, MR_PRESET3,MR_PRESET4, MR_PRESET5, MR_PRESET6
	};

}
