/*
 * Opens a small Swing window with Load and Quit buttons and blocks the calling thread until the
 * user picks a directory, then returns that directory's absolute path. The one-argument entry
 * first finds a start directory, and the two-argument one builds the window. The caller waits on
 * the listener's lock object, and the listener sets selectedItem and notifies on that same lock
 * from the Swing event thread once a chooser selection is approved.
 */
package com.ge.med.terra.jami;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class DemoUtils
{
  public static String demoChooseDirectory(String which)
  {
    // If none of the candidate directories exists, the chooser opens in the current working
    // directory.
    String defaultDir = ".";
    File [] files = new File[]{new File("C:\\Images"),
                               new File("D:\\Images"),
                               new File("/thesource/images")};

    // use the first candidate directory that exists
    for (int i = 0; i < files.length; i++)
    {
      if (files[i].exists() == true)
      {
        defaultDir = files[i].getAbsolutePath();
        break;
      }
    }

    return(demoChooseDirectory(which, defaultDir));
  }

  public static String demoChooseDirectory(String which, 
                                           String defaultDirectory)
  {
    final JPanel panel = new JPanel();
    JPanel      bPanel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(bPanel, "Center");

    final JButton quit = new JButton("Quit");
    quit.addActionListener(new ActionListener()
                           {
                             public void actionPerformed(ActionEvent ae)
                             {
                               System.exit(0);
                             }
                           }
                          );

    final JButton load = new JButton("Load DICOM Series");
    final FileChooserListener fcl = 
             new FileChooserListener(panel, defaultDirectory);
    load.addActionListener(fcl);

    bPanel.add(load);
    bPanel.add(quit);

    JFrame frame = new JFrame(which);
    frame.setContentPane(panel);
    frame.setSize(225, 75);
    frame.setLocation(100, 100);
    frame.setVisible(true);

    // block until a directory has been chosen
    synchronized (fcl.lock)
    {
      try
      {
        // Only an approved choice in the file chooser notifies this lock. Cancelling the dialog
        // leaves the caller waiting, and Quit ends the whole JVM through System.exit.
        fcl.lock.wait();
      }
      catch (InterruptedException ie) {}
    }

    System.err.println("Selected: " + fcl.selectedItem);
    frame.setVisible(false);
    frame.dispose();

    // If the wait is interrupted before a choice is made, this returns the initial empty string.
    return(fcl.selectedItem);
  }

  public static void main(String args[])
  {
    demoChooseDirectory("DemoApp");
  }

  private static class FileChooserListener implements ActionListener
  {
    public String selectedItem="";
    /**
     * This is the monitor shared with demoChooseDirectory, which waits on it while this listener
     * notifies it.
     */
    public Object lock = new Object();

    private Component parent = null;
    private String startDirectory = ".";

    public FileChooserListener(Component parent, String startDirectory)
    {
      this.parent = parent;
      this.startDirectory = startDirectory;
    }

    public void actionPerformed(ActionEvent ae)
    {
      JFileChooser fc = new JFileChooser(startDirectory);
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      // Only APPROVE_OPTION records a path and releases the waiting caller. Cancel or close
      // returns without notifying.
      if (fc.showOpenDialog(parent) == 
          JFileChooser.APPROVE_OPTION)
      {
        File f1 = fc.getSelectedFile();
        selectedItem = f1.getAbsolutePath();
        synchronized (lock)
        {
          lock.notify();
        }
      }
    }
  }
}
