/*
 * Sets up a desktop data-management system on top of CommonSystem. init checks the session
 * parameters, sets capability flags, attaches a file log handler, opens a DMSession and picks a
 * starting patient, study and series. One shared comparator orders patients, studies, series and
 * images; it picks that first selection and orders siblings when getNextInBrowser steps through
 * them. setControlAndDisplayAreaBounds builds the main frame around a control panel and one or
 * more display areas. It also uses a localhost port derived from the application name, so a second
 * launch asks the first to show itself and then exits. init must run first, because the other
 * methods read the dmss, systemProperty and screen size it stores.
 */
package com.ge.med.terra.tap.dm.peerutils;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMSystem;
import com.ge.med.terra.tap.print.PrintableUMAIPrintService;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class DefaultSystem extends CommonSystem{

    /**
     * After init this holds [patient, study, series], but setSelection can replace it with any
     * non-empty array of a single type.
     */
    protected DMObject []currentSelection=null;
    /**
     * Orders DMObjects of one type and sorts missing values after present ones; objects whose
     * types do not match compare as equal. The Object overload casts and delegates, so the call
     * resolves to the DMObject overload.
     */
    protected Comparator comp=new Comparator(){
            public int compare(Object o1, Object o2) {
                return compare((DMObject)o1,(DMObject)o2);
            }
            public int compare(DMObject o1, DMObject o2) {
                if (o1.getType().endsWith(o2.getType())){
                    // Patients compare by the string at (16,16), so "A7" sorts before "B2".
                    if (o1.getType().equalsIgnoreCase("patient")){
                        Object id1=o1.getValue(16,16);
                        Object id2=o2.getValue(16,16);
                        if (id1==null && id2==null)
                            return 0;
                        else if (id1==null)
                            return 1;
                        else if (id2==null)
                            return -1;
                        else return (((String)id1).compareTo((String)id2));
                    }
                    else if ((o1.getType().equalsIgnoreCase("study"))){
                        // Studies compare by the string at (32,16) character by character, with no
                        // parsing of the value.
                        Object date1=o1.getValue(32,16);
                        Object date2=o2.getValue(32,16);
                        if (date1==null && date2==null)
                            return 0;
                        else if (date1==null)
                            return 1;
                        else if (date2==null)
                            return -1;
                        else return (((String)date1).compareTo((String)date2));
                    }
                    else if (o1.getType().equalsIgnoreCase("series")){
                        //compare series numbers
                        String des1=(String)o1.getValue(32,17);
                        String des2=(String)o2.getValue(32,17);
                        if (des1==null && des2==null)
                            return 0;
                        else if (des1==null)
                            return 1;
                        else if (des2==null)
                            return -1;
                        else{
							// Series values are parsed as ints, so "9" sorts before "10", the
							// reverse of plain string order; text that does not parse counts as 0.
							int n1;
							int n2;
							try{
								n1=Integer.parseInt(des1.toString());
							}
							catch (NumberFormatException nfe){
								n1=0;
							}
							try {
								n2=Integer.parseInt(des2.toString());
							}
							catch (NumberFormatException nfe){
								n2=0;
							}
                            return n1-n2;
                        }
                    }
                    else{ //image---compare instance numbers
                        // Images use the value at (32,19) with the same null-last and
                        // integer-parsing rules as series.
                        String n1=(String)o1.getValue(32,19);
                        String n2=(String)o2.getValue(32,19);
                        if (n1==null && n2==null)
                            return 0;
                        else if (n1==null)
                            return 1;
                        else if (n2==null)
                            return -1;
                        else{
							int num1;
							int num2;
							try{
								num1=Integer.parseInt(n1.toString());
							}
							catch (NumberFormatException nfe){
								num1=0;
							}
							try {
								num2=Integer.parseInt(n2.toString());
							}
							catch (NumberFormatException nfe){
								num2=0;
							}
                            return num1-num2;
                        }

                    }

                }
                else return 0;
            }
        };
    /**
     * Screen height and usable width, set by init and read when placing the splash screen and the
     * main frame.
     */
    int height,width;
    int off;
    JFrame cozyFrame=null,mainFrame=null;
    JPanel parentPanel=new JPanel();
    JPanel leftPanel=new JPanel();
    JPanel rightPanel=new JPanel();
    JPanel leftBottomPanel=new JPanel();
    /**
     * Port of the show/hide channel, computed in setControlAndDisplayAreaBounds from appname.
     */
    Integer port=null;
    Component []panels;
    JPanel []displayArea;
    /**
     * isMulti is true only when several display areas are shown one at a time through cardLayout;
     * current is the index of the visible card.
     */
    boolean isMulti;
    int current;
    CardLayout cardLayout=new CardLayout();

    public void init(String appname,Properties sysProp,String[] sessionParams) {
        // At least two session params are required: the first two open the DMSession and any
        // further ones are passed on to it.
        if (sessionParams==null || sessionParams.length < 2 ){
            Tap.log.log(Level.WARNING,"Could not initialize DefaultSystem.  No Session Params are given");
            throw  new RuntimeException("Could not initialize DefaultSystem.  No Session Params are given");
        }
        super.init(appname,sysProp,sessionParams);
        //set various systemProperties
        systemProperty.setProperty("gspsCapable","true");
        // These flags are written into systemProperty; of those set here, only
        // dbObjectLockUnlockCapable is false.
        systemProperty.setProperty("screenSaveCapable","true");
        systemProperty.setProperty("printServiceCapable","true");
        systemProperty.setProperty("getBrowserSelectionCapable","true");
        systemProperty.setProperty("setBrowserSelectionCapable","true");
        systemProperty.setProperty("dbObjectLockUnlockCapable","false");
        systemProperty.setProperty("systemLoggingCapable","true");
        systemProperty.setProperty("layoutControlAndDisplayAreaCapable","true");
        systemProperty.setProperty("installWatchDogCapable","true");

        //create remaining Session Params
        String []remainingParams=null;
        // With exactly two params remainingParams stays null; with four, it holds params 2 and 3.
        if (sessionParams.length > 2){
            remainingParams=new String[sessionParams.length-2];
            for (int i=0;i<remainingParams.length;i++)
                remainingParams[i]=sessionParams[i+2];
        }
        //create log handler
        createLogHandler();
        // The log handler is attached before the session opens, and initObjects needs dmss, so
        // these steps keep this order.
        dmss=new DMSession(sessionParams[0],sessionParams[1], remainingParams);
        initObjects();

        Dimension d=Toolkit.getDefaultToolkit().getScreenSize();
        height=d.height;
        width=d.width;
        // On screens wider than 2000 pixels, width and off become half the screen width, e.g. 3840
        // gives 1920, so the main frame covers only the left half.
        if (width > 2000 ){off=width=width/2;}
    }

    private void initObjects(){

        // Slot 0 is the patient, 1 the study and 2 the series. An empty study list, or a chosen
        // study with no series, ends in an index exception.
        currentSelection=new DMObject[3];
        System.err.println("***********************setting up the object tree***********************");

        //set the currentSelection: the first sorted study, its patient and its first sorted series
        DMObject []pats=dmss.getChildren();
        ArrayList studies=new ArrayList();
        // Studies from every patient are gathered so that the first one in sort order is picked
        // across all patients.
        for (int i=0;i<pats.length;i++){
            DMObject []dmo=pats[i].getRelated("Study");
            for (int p=0;p<dmo.length;p++){
                studies.add(dmo[p]);
            }
        }
        DMObject []aStudys=(DMObject[])studies.toArray(new DMObject[studies.size()]);
        Arrays.sort(aStudys,comp);
        currentSelection[1]=aStudys[0];
        //get the patient
        for (int i=0;i<pats.length;i++){
            DMObject[] dmo=pats[i].getRelated("Study");
            boolean found=false;
            for (int k=0;k<dmo.length;k++){
                if (dmo[k].equals(aStudys[0])){
                    currentSelection[0]=pats[i];
                    found=true;
                    break;
                }
                else continue;
            }
            if (found) break;
        }
        //get the series
        DMObject []seriess=aStudys[0].getRelated("Series");
        // Series are sorted by the comparator, so slot 2 gets the lowest numeric series value.
        Arrays.sort(seriess,comp);
        currentSelection[2]=seriess[0];
    }

    /**
     * Attaches a file handler named after appname to that application's logger, plus an optional
     * extra handler named in systemProperty.
     */
    private void createLogHandler(){
        Logger log=Logger.getLogger(appname);
        String sep = File.separator;
        String userdir = System.getProperty("user.home");
        Handler fh=null;
        //defaults
        String logName=null;
        boolean isAppend=true;
        String logHandler=null;
        if (systemProperty != null){
            // Only the exact value "YES", which is also the default when the key is unset, keeps
            // appending; "yes" or "NO" overwrites the file.
            if (!systemProperty.getProperty("LOG_APPEND","YES").equals("YES")){isAppend=false;}
            logHandler=systemProperty.getProperty("Log_Handler");
        }

        // The log path is <home>/<appname>.xml, e.g. appname "me" gives me.xml in the user's home
        // directory.
        if (userdir != null){
            logName=userdir+sep+appname+".xml";
        }
        else{
            logName=appname+".xml";
        }

        File logFile=new File(logName);
        // An existing log file is opened for append only to test its lock. A null from tryLock
        // means another process holds it, so the stream is closed and startup is refused.
        // Otherwise the stream is left open, so the lock lasts as long as it does.
        if (logFile.exists()){
            //check if another session has the file opened
            try {
                FileOutputStream fos=new FileOutputStream(logName,true);
                if (fos.getChannel().tryLock()==null){
                    fos.close();
                    throw new RuntimeException("LogFile is Locked");
                }
            }
            catch (IOException iox){throw new RuntimeException(iox);}
        }
        try{
            // FileHandler writes XML records by default, which matches the .xml name.
            fh=new FileHandler(logName,isAppend);
            log.addHandler(fh);
            System.err.println("in DefaultSystem...created LogHandler.....name=="+logName);
            // Once the file handler is in place, records stop going to parent handlers; if it
            // could not be created, they keep flowing to them.
            log.setUseParentHandlers(false);
        }
        catch (IOException iox){
            Tap.log.log(Level.WARNING,"Could not create application logFile",iox);
            log.setUseParentHandlers(true);
        }
        // Log_Handler names a Handler class that is built with its no-argument constructor and
        // added next to the file handler; any failure only logs a warning.
        if (logHandler!=null){
            try{
                fh=null;
                fh=(Handler)Class.forName(logHandler).newInstance();
                log.addHandler(fh);
            }
            catch (Exception ex){
                Tap.log.log(Level.WARNING,"Could not create application Log via "+logHandler);
            }
        }
    }

    /**
     * Returns the internal array itself, so a caller who changes it changes the selection.
     */
    public DMObject[] getSelection() {
        return currentSelection;
    }

    /**
     * Null or empty input leaves the selection unchanged. Every type must equal the first one,
     * ignoring case, or IllegalArgumentException is thrown. The entries are copied into a new
     * array.
     */
    public void setSelection(DMObject[] newSelection) {
        if (newSelection!=null && newSelection.length!=0){
            String level=newSelection[0].getType();
            DMObject []dmo=new DMObject[newSelection.length];
            for (int i=0;i<newSelection.length;i++){
                if (!newSelection[i].getType().equalsIgnoreCase(level)){
                    IllegalArgumentException iax=new IllegalArgumentException("dmos level should be the same");
                    Tap.log.log(Level.WARNING,"dmos level should be the same",iax);
                    throw iax;
                }
                dmo[i]=newSelection[i];
            }
            currentSelection=dmo;
        }
    }

    /**
     * For a study, returns every study of every patient in sort order. For a series, returns the
     * sorted series of the study that holds it. Any other case, or a series that is not found,
     * gives null.
     */
    private DMObject[] getSiblings(DMObject someChild){
        //someChild should be a patient,study,or series
        DMObject []pats=dmss.getChildren();
        Arrays.sort(pats,comp);
        if (someChild.getType().equalsIgnoreCase("Study")){
            ArrayList l=new ArrayList();
            for (int i=0;i<pats.length;i++){
                DMObject[] dmo=pats[i].getRelated("Study");
                for (int p=0;p<dmo.length;p++){
                    l.add(dmo[p]);
                }
            }
            DMObject []studys=(DMObject[])l.toArray(new DMObject[l.size()]);
            Arrays.sort(studys,comp);
            return studys;
        }
        else if (someChild.getType().equalsIgnoreCase("Series")){
            //need to get studys first...
            ArrayList l=new ArrayList();
            for (int i=0;i<pats.length;i++){
                DMObject[]dmo=pats[i].getRelated("Study");
                for (int p=0;p<dmo.length;p++){
                    l.add(dmo[p]);
                }
            }
            DMObject []studys=(DMObject[])l.toArray(new DMObject[l.size()]);
            //get the series
            for (int i=0;i<studys.length;i++){
                DMObject []ser=studys[i].getRelated("Series");
                for (int p=0;p<ser.length;p++){
                    // The series array is sorted only after the match is found, and that sorted
                    // array is returned.
                    if (ser[p].equals(someChild)){
                        Arrays.sort(ser,comp);
                        return ser;
                    }
                }
            }
        }
        else if (someChild.getType().equalsIgnoreCase("Patient")){
            pats=dmss.getChildren();
            Arrays.sort(pats,comp);
        }
        return null;
    }

    /**
     * Siblings wrap around. With siblings [A,B,C] and dmo A, true gives C and false gives B; with
     * dmo C, false gives A.
     */
    public DMObject getNextInBrowser(DMObject dmo, boolean nextInBrowser) {
        //return the next dmobject or previous one in the browser
        //dmo should be a patient, study, series
        //if it is the last one in the level, return the first one if a sibling in the level exists
        if (dmss==null) return null;
        // Patients, studies and series go through getSiblings, and images throw. Any other type, a
        // null sibling list or a dmo missing from its siblings ends at the Invalid DMObject
        // exception.
        if (dmo.getType().equalsIgnoreCase("Patient")   ||
            dmo.getType().equalsIgnoreCase("Study")     ||
            dmo.getType().equalsIgnoreCase("Series")){
            DMObject []siblings=getSiblings(dmo);
            if (null != siblings){
                for (int i=0;i<siblings.length;i++){
                    if (siblings[i].equals(dmo)){
                        //found it...so tell the desired one
                        if (nextInBrowser){
                            if (i==0) return siblings[siblings.length-1];
                            else return siblings[i-1];
                        }
                        else{
                            if (i==siblings.length-1) return siblings[0];
                            else return siblings[i+1];
                        }
                    }
                }
            }
        }
        else if (dmo.getType().equalsIgnoreCase("Image")){
            IllegalArgumentException iax=new IllegalArgumentException("Cannot use image or patient level objects");
            Tap.log.log(Level.WARNING,"Cannot use image or patient level objects",iax);
            throw iax;
        }

        //dmobject is unknown(unfindable among its parents siblings at the same level)
        IllegalArgumentException iax=new IllegalArgumentException("Invalid DMObject");
        Tap.log.log(Level.WARNING,"Invalid DMObject",iax);
        throw iax;
    }

    public String getSystemName() {
        return "Windows";
    }

    /**
     * Only "open_filmComposer" is recognised; it casts the print service and opens its film
     * composer. Any exception there, such as no print service or one of another class, is logged
     * and rethrown wrapped in RuntimeException.
     */
    public String send(String commandString) {
        try{
            if (commandString.equals("open_filmComposer")){
                System.err.println("in openFilmComposer");
                PrintableUMAIPrintService ps =  (PrintableUMAIPrintService)getPrintService();
                ps.openFilmComposer();
                return "OK";
            }
            else return "Unkown Command";
        }
        catch(Exception ex){
            Tap.log.log(Level.WARNING,"send command failed",ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Both space methods always log and then throw, so no caller gets a handle from them.
     */
    public int spaceReserve(long lengthToReserve) {
        RuntimeException rx=new RuntimeException("Method spaceReserve(long space) not supported");
        Tap.log.log(Level.WARNING,"Method spaceReserve(long space) not supported",rx);
        throw rx;
    }

    public void spaceRelease(int handle) {
        RuntimeException rx=new RuntimeException("Method spaceRelease(int handle) not supported");
        Tap.log.log(Level.WARNING,"Method spaceRelease(int handle) not supported",rx);
        throw rx;
    }

    public DMSession getLocalDB(){
        return dmss;
    }

    /*****test routines*******/
    public static void main (String args[]){
        // Test entry: uses the system registered as "default", initializes it with the
        // command-line arguments as session params and prints the starting selection.
        DMSystem dms=DMSystem.getDMSystem("default");
        dms.init("me",null,args);
        DMObject []dmos=dms.getSelection();
        for (int q=0;q<dmos.length;q++){
            System.err.println("dmos["+q+"]==="+dmos[q]);
        }
    }

    public boolean isSupportedSystem(){
        return true;
    }

    /**
     * Stores the panels and makes each one visible; no frame or layout is applied here.
     */
    public void manageDeskTop(Component[] panels, String mainAppFrameName){
        this.panels=panels;
        for (int i=0;i<panels.length;i++){
            panels[i].setVisible(true);
        }
    }

    /**
     * Stored in the dmo field inherited from CommonSystem.
     */
    public void setRepresentativeDMObjet(DMObject dmo) {
        this.dmo=dmo;
    }

    public DMObject getRepresentativeDMObjet(){
        return dmo;
    }

    public PrintService getPrintService(){
        // The MIME type includes getSystemName, giving
        // "application/x-java-Windows-printable-print-service"; the first match is returned, or
        // null with a warning.
        DocFlavor df=new DocFlavor("application/x-java-"+getSystemName()+"-printable-print-service","java.awt.print.Printable");
        PrintService []found=PrintServiceLookup.lookupPrintServices(df,null);
        if (found.length>0) return found[0];
        else{
            Tap.log.log(Level.WARNING,"No PrintService available");
            return null;
        }
    }

    /**
     * Centres on the stored size, e.g. a 1920x1080 screen and a 400x300 component give x=760,
     * y=390; when width was halved, this centres on the left half.
     */
    public void positionSplashScreen(Component c){
        Dimension d=c.getSize();
        c.setBounds((width/2-d.width/2),(height/2-d.height/2),d.width,d.height);
        c.setBackground(new Color(186,190,204));
    }

    /**
     * Builds the main frame with the cozybar and control panel in a 256-pixel left column and the
     * display areas on the right, then either hands off to a running instance or starts the
     * show/hide listener.
     */
    public void setControlAndDisplayAreaBounds(JPanel control,JPanel[] displayArea) {
        mainFrame=new JFrame();
        cozyFrame=new JFrame();
        this.displayArea=displayArea;
        //lay the frame out
        if (this.displayArea.length >1){
            //multi-disply mode
            String screenMode=systemProperty.getProperty("ScreenMode");
            // Several areas are shown one at a time in a CardLayout keyed "0", "1" and so on,
            // unless ScreenMode is "Single" in any case, which tiles them in one row.
            if (screenMode==null || !screenMode.equalsIgnoreCase("Single")){
                isMulti=true;
                current=0;
                rightPanel.setLayout(cardLayout);
                for (int i=0;i<displayArea.length;i++)
                    rightPanel.add(this.displayArea[i],Integer.toString(i));
                cardLayout.show(rightPanel,new Integer(current).toString());
            }
            else{
                rightPanel.setLayout(new GridLayout(1,displayArea.length));
                for (int i=0;i<displayArea.length;i++)
                    rightPanel.add(this.displayArea[i]);
            }
        }
        else if (this.displayArea.length==1){
            // A single area fills the right side; with no areas the right panel stays empty and
            // isMulti keeps its prior value.
            rightPanel.setLayout(new BorderLayout());
            rightPanel.add(this.displayArea[0],BorderLayout.CENTER);
        }
        DefaultCozybar cozy;
        // Only multi-display mode gives the cozybar the next-screen button.
        if (isMulti)cozy=new DefaultCozybar(true);
        else cozy=new DefaultCozybar(false);
        cozyFrame.setContentPane(cozy);
        parentPanel.setLayout(new BorderLayout());
        leftPanel.setLayout(new BorderLayout());
        leftPanel.add(cozy,BorderLayout.NORTH);
        leftPanel.add(leftBottomPanel,BorderLayout.CENTER);
        leftBottomPanel.setLayout(new BorderLayout());
        leftBottomPanel.add(control,BorderLayout.CENTER);
        // The cozybar sits on top of the left column at 60 pixels high, with the control panel
        // filling the rest below it.
        cozy.setPreferredSize(new Dimension(256,60));
        parentPanel.add(rightPanel,BorderLayout.CENTER);
        parentPanel.add(leftPanel,BorderLayout.WEST);
        leftPanel.setPreferredSize(new Dimension(256,height));
        mainFrame.setContentPane(parentPanel);
        mainFrame.setBounds(0,0,width,height);
            mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        mainFrame.setTitle(appname+" on DefaultSystem");
        mainFrame.setVisible(true);
        // Example: a hashCode of 12345 gives (1000+12345)%10000 = 3345. String hashCode is fixed
        // for a given text, so one appname always maps to the same port.
        port=new Integer((1000+java.lang.Math.abs(appname.hashCode()))%10000);

        //register this app port
        try{
            //connect to the main frame...
            Socket s=new Socket("127.0.0.1",port.intValue());
            //send message
            DataOutputStream o=new DataOutputStream(s.getOutputStream());
            // A successful connection means an earlier instance is listening, so this one asks it
            // to show its frame and ends the JVM.
            o.writeBytes("show"+'\n');
            o.close();
            System.err.println("show message sent");
            System.exit(0);
        }
        catch (IOException iox){
            // A refused connection means no earlier instance, so this one starts listening on the
            // port itself.
            Tap.log.log(Level.INFO,"No Hide registered",iox);
            new Thread(){
                public void run(){
                    // Any IOException, for example a port that is already bound, ends the listener
                    // after a warning.
                    try{
                        //setup and listen
                        ServerSocket server=new ServerSocket(port.intValue());
                        System.err.println("server started");
                        // Connections are handled one at a time. Each "show" or "hide" line
                        // toggles the main frame until the peer closes, and other lines are
                        // ignored.
                        for (;;){
                            Socket s=server.accept();
                            System.err.println("accepted....");
                            BufferedReader in=new BufferedReader(new InputStreamReader(s.getInputStream()));
                            String msg=null;
                            while ((msg=in.readLine())!= null){
                                if (msg.equals("show")) {
                                    mainFrame.setVisible(true);
                                }
                                else if (msg.equals("hide")) {
                                    mainFrame.setVisible(false);
                                }
                            }
                            in.close();
                            s.close();
                        }
                    }catch(IOException iox2){Tap.log.log(Level.WARNING,"Hide|Show server exception",iox2);}
                }
            }.start();
            Tap.log.log(Level.INFO,"Hide|Show server started");
        }
    }

    /**
     * Button strip for the left column: the browser and film-composer buttons, plus next-screen in
     * multi-display mode, framed by four padding panels.
     */
    private class DefaultCozybar extends JPanel{
        JPanel buttonPanel=new JPanel();
        BorderLayout borderLayout=new BorderLayout();
        JButton openFC=new JButton();
        JButton browser=new JButton();
        JButton next=new JButton();
        GridLayout gridLayout=new GridLayout(1,3);
        JPanel up=new JPanel();
        JPanel down=new JPanel();
        JPanel left=new JPanel();
        JPanel right=new JPanel();

        public DefaultCozybar(boolean isMultiDisplay){
            // Errors from myInit are printed and construction goes on, so the listeners below are
            // still attached.
            try {
                myInit();
            }
            catch(Exception ex){
                ex.printStackTrace();
            }

            openFC.setFocusPainted(false);
            browser.setFocusPainted(false);
            next.setFocusPainted(false);
            if (isMultiDisplay){
                next.setIcon(new ImageIcon(DefaultSystem.class.getResource("icons/nextScreen16.PNG")));
                buttonPanel.add(next,null);
                next.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Cycles the visible display area, e.g. with three areas current goes from
                        // 2 to 3, which wraps to 0.
                        displayArea[current].setVisible(false);
                        current++;
                        if (current==displayArea.length)current=0;
                        displayArea[current].setVisible(true);
                        cardLayout.show(rightPanel,(new Integer(current)).toString());
                    }
                });
            }
            openFC.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Goes through send, so a failure surfaces as a RuntimeException on the event
                    // thread.
                    send("open_filmComposer");

                }
            });
            browser.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                }
            });
        }

        /**
         * Icons resolve relative to this package, since the inner class shares DefaultSystem's
         * package.
         */
        private void myInit() throws Exception{
            this.setLayout(borderLayout);
            openFC.setMaximumSize(new Dimension(65,45));
            openFC.setMinimumSize(new Dimension(65,45));
            openFC.setIcon(new ImageIcon(this.getClass().getResource("icons/iconewfilmer1.gif")));
            openFC.setSelected(false);

            browser.setIcon(new ImageIcon(this.getClass().getResource("icons/icopatientlist1.gif")));
            buttonPanel.setLayout(gridLayout);
            this.add(buttonPanel, BorderLayout.CENTER);
            buttonPanel.add(browser, null);
            buttonPanel.add(openFC, null);

            this.setBackground(new Color(186,193,218));
            // A null background makes each child report its parent's color, so the padding matches
            // the bar.
            up.setBackground(null);
            down.setBackground(null);
            left.setBackground(null);
            right.setBackground(null);
            buttonPanel.setBackground(null);
            up.setSize(10,5);
            down.setSize(10,5);
            left.setSize(10,10);
            right.setSize(10,10);
            this.add(up,BorderLayout.NORTH);
            this.add(down,BorderLayout.SOUTH);
            this.add(left,BorderLayout.WEST);
            this.add(right,BorderLayout.EAST);
        }
    }
}
