/*
 * Static bootstrap helpers for the runtime and the registration form. initialize() runs its
 * headless query once, guarded by the shared init flag. getCreationTime() walks the class path to
 * timestamp this class, and dumpSystemInfo() builds a sorted, tab-aligned report of system
 * properties, memory, host and that timestamp. RegisterDialog loads an image resource and shows a
 * centered, undecorated dialog holding a RegisterPanel. On submit, a background thread writes the
 * form to the registration file, closes the dialog and mails the details plus the system report to
 * each listed address.
 */
package com.ge.med.idc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Bootstrap utilities that prepare the Java runtime environment, report system information and handle user
 * registration.
 * 
 */

public class XjLoader {
	
    /**
     * True until initialize() first runs; cleared afterwards so later calls skip the environment
     * query.
     */
    private static boolean init = true;

    /**
     * Initializes the Java runtime environment. On the first call this queries whether the graphics environment is
     * headless; any failure to do so is reported on the error stream.
     */
    public static void initialize() {
        if (init) {
            int imode = 1;

            try {
                // Looks up and invokes the static isHeadless method by reflection; null targets
                // and arguments work because it is static and takes no parameters, and any lookup
                // or invocation failure lands in the catch below.
                Class eclass = Class.forName("java.awt.GraphicsEnvironment");
                Method meth = eclass.getMethod("isHeadless", (Class[]) null);

                Object ret = meth.invoke(null, (Object[]) null);
                boolean headless = ((Boolean) ret).booleanValue();

            } catch (Exception e) {
                System.err.println("Unable to determine graphics environment: " + e);
            }
        }
        
        // Cleared outside the if, so a failed query still counts as initialized and later calls do
        // nothing.
        init = false;
    }

    /**
     * getCreationTime gets the time when this class was last compiled, taken from the class path entry that
     * contains it.
     *
     * @return long Time of class compilation (approximation), or -1 if it could not be found
     */
    public static long getCreationTime() {
        File cfpath = null;
        long jdate = -1;
        // Relative file path of this class under a directory entry, e.g.
        // com/ge/med/idc/XjLoader.class with '/' as the separator.
        String cpath = XjLoader.class.getName().replace('.', File.separatorChar) + ".class";
        String syspath = System.getProperty("java.class.path");
        // Entries are tried in class path order, and the first one that holds the class supplies
        // the result.
        String[] classpaths = syspath.split(File.pathSeparator);

        for (int i = 0; i < classpaths.length; i++) {
            String classpath = classpaths[i];
            cfpath = new File(classpath);

            // A non-directory entry is opened as a jar; a missing or unreadable file throws
            // IOException, which is printed before the loop moves to the next entry.
            if (!cfpath.isDirectory()) {
                try {
                    JarFile jarFile = new JarFile(cfpath);
                    String topLevelClass = XjLoader.class.getName();
                    // Jar entry names always use '/', unlike cpath, which uses the platform
                    // separator.
                    ZipEntry entry = jarFile.getEntry(topLevelClass.replace('.', '/') + ".class");
                    jarFile.close();

                    if (null != entry) {
                        // Entry modification time in milliseconds since the epoch, or -1 when the
                        // jar records none.
                        return entry.getTime();
                    }
                } catch (IOException ioe) {
                    System.err.println("Unable to load JAR file " + cfpath.getAbsolutePath() + ": ");
                    ioe.printStackTrace();
                }
            } else {
                // return the time when the binary file has been last modified
                File binaryfile = new File(cfpath, cpath);
                if (binaryfile.exists()) {
                    return binaryfile.lastModified();
                }
            }
        }

        // jdate is never reassigned, so -1 means no class path entry held this class.
        return jdate;
    }

    /**
     * Pads a key with tabs so values line up at 8-column tab stops: off = length / 8, and 3 - off
     * tabs are added while off < 3, else one. Example: "freeMemory" (10 chars) gives off 1 and two
     * tabs; a 28-char key gives off 3 and one tab.
     */
    private static String tab(String key) {
        char[] tarr = "\t\t\t".toCharArray();
        int off = key.length() / 8;

        if (tarr.length > off) {
            return key + "\t\t\t".substring(off);
        } else {
            return key + "\t";
        }
    }

    public static String getLineSeparator() {

        String ls = null;

        try {
            ls = System.getProperty("line.separator");
        }
        catch (Exception e) {
            // Falls back to "\n" only when reading the property throws.
            ls = "\n";
        }

        return ls;
    }


    /**
     * Utility class that displays a dialog asking for registration information.
     */
    private static class RegisterDialog {

        public RegisterDialog(String resname, File regfile, String emails) throws IOException {

            try {
                // The resource name is resolved relative to this class; the image size later
                // drives both the panel size and the dialog's screen position.
                InputStream sis = XjLoader.class.getResourceAsStream(resname);
                RenderedImage bimg;
                try {
                    bimg = ImageIO.read(sis);
                } finally {
                    // Closed in finally even if decoding fails; the null check covers a missing
                    // resource.
                    if (sis != null) {
                        sis.close();
                    }
                }
                final JDialog jd = new JDialog();

                jd.setAlwaysOnTop(true);

                RegisterPanel rp = new RegisterPanel(regfile, jd, bimg, emails);

                jd.setUndecorated(true);
                jd.setContentPane(rp);
                // Sizing the panel to the image lets the painted background cover the whole
                // dialog, since there is no frame decoration.
                rp.setPreferredSize(new Dimension(bimg.getWidth(), bimg.getHeight()));
                jd.pack();

                Toolkit tk = Toolkit.getDefaultToolkit();
                Dimension dim = tk.getScreenSize();
                int width = dim.width;
                int height = dim.height;

                // Centers the dialog by halving with >> 1. Example: a 1920x1080 screen and a
                // 400x300 image give (960 - 200, 540 - 150) = (760, 390).
                jd.setLocation((width >> 1) - (bimg.getWidth() >> 1), (height >> 1) - (bimg.getHeight() >> 1));

                jd.setVisible(true);
            } catch (Exception e) {
            }

        }
    }


    /**
     * Utility class that provides the means to display a registration form and capture the data in said form.
     */
    private static class RegisterPanel extends JPanel {

        private RenderedImage bimg = null;
        /**
         * Base width shared by the text fields and the panel sizes; the form column is 2 * 128 +
         * 10 = 266 pixels wide.
         */
        private final static int TWIDTH = 128; //Label width
        private JLabel msglabel = new JLabel();
        /**
         * Kept as fields so the submit thread can read the entered values.
         */
        private JTextField nametf = new JTextField();
        private JTextField emailtf = new JTextField();
        private JTextField prjtf = new JTextField();
        private JTextField orgtf = new JTextField();

        /**
         * Constructor
         * @param regfile file the registration information is written to
         * @param jd the JDialog that contains this panel
         * @param bimg background image of the panel
         * @param emails comma separated list of addresses notified about the registration
         */
        public RegisterPanel(final File regfile, final JDialog jd, RenderedImage bimg, final String emails) {

            super();

            this.bimg = bimg;
            this.setLayout(new BorderLayout());
            final JPanel labpn = new JPanel();
            final JPanel fordatpn = new JPanel();
            JButton submit = new JButton("Submit");

            labpn.add(submit);
            // Non-opaque child panels let the image drawn in paintComponent show through.
            labpn.setOpaque(false);
            fordatpn.setOpaque(false);
            this.add(labpn, BorderLayout.SOUTH);
            this.add(fordatpn, BorderLayout.WEST);

            JPanel hdrpn = new JPanel();
            JPanel hdrspc = new JPanel();
            hdrspc.setOpaque(false);
            hdrpn.setOpaque(false);
            hdrspc.setPreferredSize(new Dimension(2 * TWIDTH + 10, 64));
            hdrpn.setLayout(new BorderLayout());
            hdrpn.add(hdrspc, BorderLayout.CENTER);
            hdrpn.add(new JLabel("      XJT Registration Form"), BorderLayout.SOUTH);

            JPanel msgpn = new JPanel();
            msgpn.setOpaque(false);
            msgpn.setPreferredSize(new Dimension(2 * TWIDTH + 10, 64));
            fordatpn.setPreferredSize(new Dimension(2 * TWIDTH + 10, 256));
            fordatpn.setLayout(new BorderLayout());
            fordatpn.add(hdrpn, BorderLayout.NORTH);

            JPanel namepn = new JPanel();
            namepn.setOpaque(false);
            JPanel textpn = new JPanel();
            textpn.setOpaque(false);
            fordatpn.add(namepn, BorderLayout.WEST);
            fordatpn.add(textpn, BorderLayout.EAST);
            fordatpn.add(msgpn, BorderLayout.SOUTH);

            msgpn.add(msglabel);
            namepn.setPreferredSize(new Dimension(TWIDTH, TWIDTH));
            textpn.setPreferredSize(new Dimension(TWIDTH, TWIDTH));

            JLabel namelab = new JLabel("Name:");
            JLabel emaillab = new JLabel("Email:");
            JLabel prjlab = new JLabel("Project:");
            JLabel orglab = new JLabel("Organization:");

            namelab.setPreferredSize(new Dimension(83, 24));
            orglab.setPreferredSize(new Dimension(83, 24));
            prjlab.setPreferredSize(new Dimension(83, 24));
            emaillab.setPreferredSize(new Dimension(83, 24));
            nametf.setPreferredSize(new Dimension(TWIDTH, 24));
            orgtf.setPreferredSize(new Dimension(TWIDTH, 24));
            prjtf.setPreferredSize(new Dimension(TWIDTH, 24));
            emailtf.setPreferredSize(new Dimension(TWIDTH, 24));

            namepn.add(namelab);
            namepn.add(emaillab);
            namepn.add(prjlab);
            namepn.add(orglab);
            textpn.add(nametf);
            textpn.add(emailtf);
            textpn.add(prjtf);
            textpn.add(orgtf);

            nametf.setToolTipText("Your name (Mandatory)");
            emailtf.setToolTipText("Your email address");
            prjtf.setToolTipText("The project for which you are using XJT");
            orgtf.setToolTipText("Your organization/company name");

            submit.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        // File writing and the SMTP exchanges run on a separate thread, so the
                        // button handler returns at once.
                        Thread regthread = new Thread() {

                                public void run() {

                                    String name = nametf.getText();
                                    String org = orgtf.getText();
                                    String email = emailtf.getText();
                                    String prj = prjtf.getText();

                                    // Name is the only required field; when it is empty, nothing
                                    // is written or mailed and a prompt is shown instead.
                                    if (name.length() > 0) {

                                        try {
                                            // Overwrites the registration file with a comment
                                            // header and key=value lines in properties-file form.
                                            FileOutputStream fos = new FileOutputStream(regfile);
                                            PrintStream outfile = new PrintStream(fos);

                                            outfile.println("# XJT Registration information");
                                            outfile.println("xjtuser.name=" + name);
                                            outfile.println("xjtuser.organization=" + org);
                                            outfile.println("xjtuser.email=" + email);
                                            outfile.println("xjtuser.project=" + prj);
                                            outfile.close();
                                            fos.close();
                                        } catch (FileNotFoundException e) {
                                            // A write failure is only printed; the dialog still
                                            // closes and the mail is still sent.
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        if (jd != null) {
                                            jd.setVisible(false);
                                            jd.dispose();
                                        }

                                        XJTMailer sender = new XJTMailer("smtp.example", 25, "notifier@mail.example");
                                        String msg = " User: " + name + "\n email: " + email + "\n Organization: " + org + "\n" + " Project: " + prj;

                                        // Appends the full system report after a separator line.
                                        msg += "\n---------------------------\n" + XjLoader.dumpSystemInfo();

                                        try {
                                             // Each comma-separated address is trimmed and sent in
                                             // its own SMTP session. The catch sits outside the
                                             // loop, so the first failed send ends it and later
                                             // addresses are not tried; the exception is dropped.
                                             StringTokenizer st = new StringTokenizer(emails, ",");
											 while (st.hasMoreTokens()) {	
                                            	sender.send(st.nextToken().trim(), "New XJT User: " + name, msg);
											 }
                                        } catch (UnknownHostException e) {
                                        } catch (IOException e) {
                                        }
                                    } else {
                                        msglabel.setText("Please enter your name...");
                                    }
                                }
                            };

                        regthread.setName("XJT_MailHome");
                        // A daemon thread does not keep the JVM alive while the mail is in
                        // progress.
                        regthread.setDaemon(true);
                        regthread.start();
                    }
                });
        }

        public void paintComponent(Graphics g) {

            if (bimg != null) {
                Graphics2D g2d = (Graphics2D) g;

                // Draws the image at the panel origin with no transform; the children are painted
                // afterwards over it.
                g2d.drawRenderedImage(bimg, null);
            }
        }
    }


    /**
     *Get the system info and return to caller.
     *
     * @return Information about the system XJT is running on
     */
    public static String dumpSystemInfo() {

        String ls = getLineSeparator();
        StringBuffer sbuf = new StringBuffer(1024);

        try {
            Properties props = System.getProperties();

            // Sized from the property count, and the enumeration below fills every slot.
            String[] keys = new String[props.size()];
            Enumeration enm = props.keys();

            // These keys are left out of the report; the rest are listed in sorted order.
            String[] lskeys = { "java.class.path", "file.separator", "java.library.path", "java.specification.name", "java.specification.vendor", "line.separator", "sun.boot.class.path" };
            HashSet lookup = new HashSet(Arrays.asList(lskeys));

            int index = 0;

            while (enm.hasMoreElements()) {
                String key = (String) enm.nextElement();

                keys[index++] = key;
            }

            // Sorting gives a stable, alphabetical report regardless of the property table's
            // order.
            Arrays.sort(keys);

            for (int ii = 0; ii < keys.length; ii++) {
                if (!lookup.contains(keys[ii])) {
                    // A non-String value makes this cast throw, which the catch reports; the
                    // method then returns only the lines built so far.
                    String value = (String) props.get(keys[ii]);

                    sbuf.append(tab(keys[ii]) + " = " + "\"" + value + "\"" + ls);
                }
            }

            int cores = Runtime.getRuntime().availableProcessors();

            sbuf.append(tab("Number Of cores") + " = " + cores + ls);

            long val = Runtime.getRuntime().freeMemory();

            // Integer division first gives kilobytes, then float division gives megabytes.
            // Example: 268435456 bytes becomes 262144 KB, shown as 256.0MB.
            sbuf.append(tab("freeMemory") + " = " + (val / 1024 / 1024.0f) + "MB" + ls);


            val = Runtime.getRuntime().maxMemory();
            sbuf.append(tab("maxMemory") + " = " + (val / 1024 / 1024.0f) + "MB" + ls);

            // A host lookup failure is caught below, so the host and creation time lines are then
            // missing.
            InetAddress ia = InetAddress.getLocalHost();

            sbuf.append(tab("HostName") + " = " + ia.getCanonicalHostName() + ls);
            sbuf.append(tab("HostAddress") + " = " + ia.getHostAddress() + ls);

            long itm = getCreationTime();

            // When the creation time is unknown, -1 prints as one millisecond before the epoch.
            sbuf.append(tab("Creation Time") + " = " + new Date(itm) + ls);
        } catch (Exception e) {
            System.err.println("Error while dumping system information: ");
            e.printStackTrace();
        }

        // Returns whatever was appended, even after a caught failure.
        return sbuf.toString();
    }

}
