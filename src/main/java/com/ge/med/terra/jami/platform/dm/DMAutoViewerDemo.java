/*
 * Shows the images of a source path in an auto-viewport, with buttons to page, sort, filter and
 * load them. The constructor lays out the panels, then registers the viewport as the image
 * listener of an XpRTImageProvider opened on the path, and starts an XpAvTimer over both. The
 * button handlers act on the viewport directly. The Install button starts AutoLoad, a Swing timer
 * that installs, one per tick, the images of the first series of the first study into a second
 * session on the same path. Exit stops the XpAvTimer, prints it and ends the JVM.
 */
package com.ge.med.terra.jami.platform.dm;

import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.autoviewer.XpAutoViewport;
import com.ge.med.terra.jami.autoviewer.XpAvTimer;
import com.ge.med.terra.jami.autoviewer.XpMedicalImageFilter;
import com.ge.med.terra.jami.autoviewer.XpRTImageProvider;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

public class DMAutoViewerDemo extends JPanel
{
    /**
     * The viewport that every button handler and the timer act on; jbInit also places it in
     * imagePanel.
     */
    private XpAutoViewport av = new XpAutoViewport(100);
    private XpRTImageProvider rtip = null;

    private JPanel imagePanel = new JPanel();
    private JPanel controlPanel = new JPanel();
    private JButton backButton = new JButton();
    private JButton forwardButton = new JButton();
    private JButton sortButton = new JButton();
    private JButton filterButton = new JButton();
    private JButton installButton = new JButton();
    private JButton exitButton = new JButton();
    
    /**
     * Records which state the filter button is in; filterButton_actionPerformed flips it before
     * each use.
     */
    private boolean filterEnabled = false;

    private XpMedicalImageFilter miFilter =
        new XpMedicalImageFilter()
        {
            // Returns true only when the image's default window level is above 500.0; whether true
            // keeps or drops an image is up to the viewport's filter handling.
            public boolean filter(XpMedicalImage xm)
            {
                if(xm.getDefaultWindowLevel()>500.0)
                    return true;
                else
                    return false;
            }
        };
                
    private Comparator miComparator =
        new Comparator()
        {
            // Orders images by ascending default window level, so levels 300 and 800 compare as
            // -1; equal levels give 0.
            public int compare(Object o1, Object o2)
            {
                if(((XpMedicalImage)o1).getDefaultWindowLevel()<((XpMedicalImage)o2).getDefaultWindowLevel())
                    return -1;
                else if(((XpMedicalImage)o1).getDefaultWindowLevel()>((XpMedicalImage)o2).getDefaultWindowLevel())
                    return 1;
                
                return 0;
            }
        };

    private int index = 0;
    private String sourcePath = "";

    private XpAvTimer avTimer = null;

    /**
     * jbInit runs first so that the panels and buttons exist; an exception from it is printed and
     * construction continues with whatever layout was built.
     */
    public DMAutoViewerDemo(String sourcePath) {
        try {
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        this.sourcePath = sourcePath;

        // The provider is opened with the "tap" kind and a file path, and registering the viewport
        // as its listener lets the images it delivers reach the viewport.
        rtip = new XpRTImageProvider("tap",
            new String[] {"file", this.sourcePath});

        rtip.addMedicalImageListener(av);

        add(av);
        av.enableAutoWWWL(true);

        int delay = 200;

        // The timer is created only after the provider and listener are connected, and it is
        // started at once.
        avTimer = new XpAvTimer(delay, av, rtip);

        //start the timer
        avTimer.start();
    }

    public static void main(String[] args) {
        JFrame frame = new JFrame("AutoViewer Demo");

        // With no argument, the demo passes null as the source path.
        String sourcePath = null;

        if(args.length > 0) {
            sourcePath = args[0];
        }

        DMAutoViewerDemo viewer = new DMAutoViewerDemo(sourcePath);
        
        frame.setBounds(100, 100, 512, 512);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(viewer);
        frame.setVisible(true);
    }

    /**
     * Builds the layout: the viewport sits in the centre of imagePanel and six buttons run along
     * the bottom, each handing its event to its own handler method.
     */
    private void jbInit() throws Exception
    {
        imagePanel.setLayout(new BorderLayout());
        
        setLayout(new BorderLayout());
        backButton.setText("Previous");
        backButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                backButton_actionPerformed(e);
            }
        });
        
        forwardButton.setText("Next");
        forwardButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                forwardButton_actionPerformed(e);
            }
        });
        
        sortButton.setText("Sort");
        sortButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sortButton_actionPerformed(e);
            }
        });
        
        filterButton.setText("Enable Filter");
        filterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                filterButton_actionPerformed(e);
            }
        });

        installButton.setText("Install");
        installButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                installButton_actionPerformed(e);
            }
        });

        exitButton.setText("Exit");
        exitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exitButton_actionPerformed(e);
            }
        });
        
        add(imagePanel, BorderLayout.CENTER);
        imagePanel.add(av, BorderLayout.CENTER);
        
        controlPanel.add(backButton, null);
        controlPanel.add(forwardButton, null);
        controlPanel.add(sortButton, null);
        controlPanel.add(filterButton, null);
        controlPanel.add(exitButton, null);
        controlPanel.add(installButton, null);
        add(controlPanel, BorderLayout.SOUTH);
    }
    
    private void backButton_actionPerformed(ActionEvent e) {
        av.backward();
    }
    
    private void forwardButton_actionPerformed(ActionEvent e) {
        av.forward();
    }
    
    
    private void sortButton_actionPerformed(ActionEvent e) {
        av.sortImages(miComparator);
    }
    
    private void filterButton_actionPerformed(ActionEvent e) {
        // The flag is toggled first, so the first click enables the filter and relabels the button
        // "Disable Filter"; the next click reverses both.
        filterEnabled = !filterEnabled;
        
        if(filterEnabled) {
            av.enableFilter(miFilter);
            filterButton.setText("Disable Filter");
        }
        else {
            av.disableFilter();
            filterButton.setText("Enable Filter");
        }
    }
    
    private void exitButton_actionPerformed(ActionEvent e) {
        // The XpAvTimer is stopped and then printed before the JVM exits.
        avTimer.stopRunning();
        avTimer.print();

        System.exit(0);
    }
    
    private void installButton_actionPerformed(ActionEvent e) {
        // The source and destination sessions both open the same source path; only the first child
        // study of the source is handed to AutoLoad.
        DMSession src_session = new DMSession(
            new String[] {"file", sourcePath});

        DMObject[] studies = src_session.getChildren();
        
        DMSession dst_session = new DMSession(
            new String[] {"file", sourcePath});

        AutoLoad autoload = new AutoLoad(studies[0], dst_session);
        autoload.start();
    }

    /**
     * A Swing timer that installs one image per tick into the destination session and stops itself
     * after the last one.
     */
    class AutoLoad extends Timer
    {
        DMObject[] dmo_array;
        DMSession dst_session;
        int count = 0;

        long lasttime = 0;

        public AutoLoad(DMObject study, DMSession session) {
            // The ImageDelay system property, parsed as a decimal int, replaces the 30 ms default;
            // a non-numeric value throws NumberFormatException here.
            super(30, null);

            int delay = 30;
            String prop = System.getProperty("ImageDelay");

            if (prop != null) {
                int newDelay = java.lang.Integer.parseInt(prop);
                delay = newDelay;
            }

            setDelay(delay);

            addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e) {
                    long currentTime = System.currentTimeMillis();

                    // Each tick stores its time in lasttime and then installs the next image.
                    lasttime = currentTime;

                    sendOne();
                }
            });
            

            // use only the first study and series
            DMObject[] studies = study.getRelated("Study");
            // Only the first series of the first related study is used, and its image array sets
            // the install order.
            DMObject[] series = studies[0].getRelated("series");
            dmo_array = series[0].getRelated("Image");

            dst_session = session;

        }

        public void sendOne() {
            try {
                // The first composite of each image is streamed into the destination. An
                // IOException is swallowed and count still advances, so that image is skipped.
                dst_session.install(dmo_array[count].getComposites()[0].getInputStream());
            } catch(IOException e) {
                // noop
            }

            count++;

            // The timer stops once count reaches the array length; with 40 images, that happens
            // after the 40th install.
            if (count >= dmo_array.length) {
                stop();
            }
        }
    }
}
