/*
 * Shows a file chooser, then reads the chosen file into a VrPreset on a low-priority background
 * thread and sets it as the "PRESET_PROPERTY" of the viewport. An optional TaskMonitor gets
 * taskBegin before the read and taskDone after it, whether the read succeeds or not.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.jami.j3d.vr.VrPreset;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

/**
 * Loads custom presets from files.
 */

public class LoadCustomVrPresetAction
  extends AbstractAction {
  private JFileChooser chooser;
  /**
   * Starts at the user's home directory; after each approved choice it holds the selected file,
   * which the worker thread then opens.
   */
  private File  lastPath_ = new File(System.getProperty("user.home"));
  private TaskMonitor monitor_;
  private T3DViewport vp_;

  public LoadCustomVrPresetAction(T3DViewport vp, TaskMonitor monitor) {
    super("Load Custom...");
    vp_ = vp;
    monitor_ = monitor;
  }

  public void actionPerformed(ActionEvent e) {
    // Created once and reused, so later dialogs keep the chooser's own directory state.
    if (chooser == null) chooser = new JFileChooser(lastPath_);
    if (chooser.showOpenDialog((Component)e.getSource()) == JFileChooser.APPROVE_OPTION ) {
      lastPath_ = chooser.getSelectedFile();
      Thread thread = new Thread() {
        public void run() {
          String msg = "Loading Presets....";
          if (monitor_ != null) {
            monitor_.taskBegin(msg, -1);
          }
          
          VrPreset c = null;
          try {
              c = new VrPreset(new FileInputStream(lastPath_));
          } catch (IOException e) {
            e.printStackTrace();
            if (monitor_ != null) {
              monitor_.taskDone(msg);
            }
            return;
          }
          final VrPreset preset = c;
          
          // The viewport update runs on its own thread, so taskDone can be reported before the
          // preset is applied.
          Thread th = new Thread() {
            public void run() {
              if (vp_ != null && preset != null) {
                  vp_.setProperty("PRESET_PROPERTY", preset);
                  vp_.repaint();
              }
            }
          };
          
          th.start();

          if (monitor_ != null) {
            monitor_.taskDone(msg);
          }
        }
      };
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.setName("loading "+lastPath_.getAbsolutePath());
      thread.start();
      
    }
  }
}
