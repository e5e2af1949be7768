/*
 * Builds a Swing window around a composite 3D viewport that shows one volume. Port 0 is
 * volume-rendered and ports 1 to 3 are reformats, with a series displayer, a preset editor with a
 * histogram, and a control panel alongside. The constructor loads the volume, lays out the panels
 * and configures the viewport before building the menus, because the menus query the viewport for
 * annotation groups, items and segments. File, tools, grid and similar menu items route through
 * actionPerformed, which dispatches on the item text; preset, language, group and annotation items
 * and the panel buttons use their own listeners. Shared state lives in fields, such as vol, the
 * bingrid init flag, the cursor, the overlay lists and the label volume, so features built on
 * first use are only toggled afterwards.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.idc.XjVolume;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.JVolume;
import com.ge.med.terra.jami.XpSeriesDisplayer;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.capable.SegmentationCapable;
import com.ge.med.terra.jami.capable.VrCapable;
import com.ge.med.terra.jami.j3d.vr.Preset;
import com.ge.med.terra.jami.j3d.vr.VrApp;
import com.ge.med.terra.jami.j3d.vr.VrColorLut;
import com.ge.med.terra.jami.j3d.vr.VrPreset;
import com.ge.med.terra.jami.j3d.vr.presetsEditor.VrHistogram;
import com.ge.med.terra.jami.j3d.vr.presetsEditor.VrPresetsEditor;
import com.ge.med.terra.jami.remote.RmRenderSession;
import com.ge.med.terra.jami.remote.session.XmRenderSession;
import com.ge.med.terra.jami.roi.XpPolygonRoi;
import com.ge.med.terra.jami.roi.XpRectangularRoi;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;
import com.ge.med.terra.jami.seg.BinGrid;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

public class T3DApp extends JPanel implements ActionListener, PropertyChangeListener {
  /**
   * Direction vectors for the six view buttons; each is combined with the selected port's look
   * point to place the camera on that side.
   */
  public static final JnVector3d S_VECTOR = new JnVector3d(0,0,-1);
  public static final JnVector3d I_VECTOR = new JnVector3d(0,0,1);
  public static final JnVector3d A_VECTOR = new JnVector3d(0,-1,0);
  public static final JnVector3d P_VECTOR = new JnVector3d(0,1,0);
  public static final JnVector3d L_VECTOR = new JnVector3d(1,0,0);
  public static final JnVector3d R_VECTOR = new JnVector3d(-1,0,0);

  public static final JnVector3d S_UP_VECTOR = new JnVector3d(0,-1,0);
  public static final JnVector3d I_UP_VECTOR = new JnVector3d(0,1,0);
  public static final JnVector3d A_UP_VECTOR = new JnVector3d(0,0,1);
  public static final JnVector3d P_UP_VECTOR = new JnVector3d(0,0,1);
  public static final JnVector3d L_UP_VECTOR = new JnVector3d(0,0,1);
  public static final JnVector3d R_UP_VECTOR = new JnVector3d(0,0,1);

  private static final String ROOT="presets";
  /**
   * Menu labels of the VR presets; entry i is loaded from paths[i], so the two arrays must keep
   * the same length and order.
   */
  private static String[] presets={"Standard",
      "Solid Air",
      "Solid Vessel",

      "Color VR1",
      "Color VR2",
      "Color VR3",
      "B/W Veins",
      "Grey Skull",

      "Pet",
      "Pet1"
  };
  /**
   * Preset resources are resolved against the VrApp class; a null entry builds a default VrPreset
   * instead of reading a stream.
   */
  private static String[] paths={null,

      ROOT+"/HEAD/solid_air.vrp",   //air
      ROOT+"/HEAD/solid_vessel.vrp",   //angio
      ROOT+"/HEAD/clr_c_of_w_1.vrp",
      ROOT+"/HEAD/clr_c_of_w_2.vrp",
      ROOT+"/HEAD/clr_c_of_w_3.vrp",
      ROOT+"/HEAD/bw_c_of_w.vrp", //vein
      ROOT+"/HEAD/bw_facial.vrp",
      ROOT+"/ABDOMEN/pet.vrp",
      ROOT+"/ABDOMEN/pet1.vrp"
  };

  /**
   * Item kinds for createMenuItem; any other value falls back to a plain item.
   */
  private static final int ITEM_PLAIN = 0;
  private static final int ITEM_CHECK = 1;
  private static final int ITEM_RADIO = 2;

  /**
   * Language labels; selecting langs[i] sets the annotation language code i18n[i], so both arrays
   * stay aligned.
   */
  private String[] langs = {"English", "Spanish", "French", "German", "Italian", "Portuguese"};
  /**
   * Grid layouts; actionPerformed matches each label text to a setRowCol call.
   */
  private String[] formats = {"1x1", "2x2", "3x3", "3x2"};
  private String[] i18n = {"en", "es", "fr", "de", "it", "pt"};

  /**
   * Preferred width and height in pixels of the viewport, also used as the series displayer's
   * height.
   */
  private static final int VPDIM = 1024;
  private T3DCompositePort vp=null;
  private VrPresetsEditor pEditor = new VrPresetsEditor();
  private Preset preset = new Preset();
  private XpSeriesDisplayer sd = new XpSeriesDisplayer();
  private ControlPanel cp = new ControlPanel();

  private XjVolumeInfo vol=null;
  private JMenuBar menuBar = new JMenuBar();

  /**
   * Gates every progress-bar update made by the VRTL task monitor.
   */
  private boolean processUpdate=true;
  private Cursor3DModel cursor=null;
  private boolean remote=false;
  private JCheckBoxMenuItem bgridSegmentation=null;
  private JCheckBoxMenuItem cursor3D=null;
  private JCheckBoxMenuItem orientationCube=null;
  private JCheckBoxMenuItem valueInspect=null;
  /**
   * True until bingridSegmentation has built and applied its mask; later calls only change
   * visibility.
   */
  private boolean init=true;
  /**
   * Per-port cursor and orientation cube overlays, filled on first use and only shown or hidden
   * after that.
   */
  private List cursor_vc=new Vector();
  private List ocube_vc=new Vector();
  /**
   * Overlay labels, with the same length and layout as the volume array, and the volume they were
   * built for, which volumeOverlay compares to decide whether to rebuild them.
   */
  private short[] labels=null;
  private JVolume.LinearVolume labelsVolume=null;
  /**
   * Loads the volume either through a remote render session or from disk, then builds the layout
   * and configures the viewport before the menus, because createMenu reads annotation data from
   * vp.
   */
  public T3DApp(String fn) {
    if(remote){
      // The session fetches the volume by name, and a shutdown hook closes the session when the
      // JVM exits.
      final RmRenderSession serverSession = new XmRenderSession("localhost",7483) ;
      vol=(XjVolumeInfo)serverSession.getRemoteData(new String[] {"volume",fn});
      Runnable tearDown = new Runnable() {
        public void run() {
          System.err.println(">>> shutdown server...");
          serverSession.close();
        }
      };
      Runtime.getRuntime().addShutdownHook(new Thread(tearDown) {});
      vp  = new T3DCompositePort(serverSession,J3DRenderEngine.class.getCanonicalName());
    }else {
      vol = loadVolume(fn);
      vp  = new T3DCompositePort();
    }

    this.setLayout(new BorderLayout());

    JPanel p1 = new JPanel();
    JPanel p2 = new JPanel();

    p1.setLayout(new BorderLayout());
    p2.setLayout(new BorderLayout());

    // p1 holds the viewport in the centre and, later, the series displayer on the east; p2 holds
    // the control panel, with the preset editor and its apply button on the west.
    p1.add("Center", vp);
    p2.add("Center", cp);

    JPanel pp = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    // The editor edits the shared Preset object, which applyPreset reads, so editor changes reach
    // the viewport only when applied.
    pEditor.setPresets(preset);
    gbc.gridx = 0;
    gbc.gridy = 0;
    pp.add(pEditor, gbc);

    JButton optionsBut = new JButton("<html><center>Apply<br />VR<br />Colors<br />and<br />Opacity </html>");
    optionsBut.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        applyPreset();
      }
    });
    JPanel jjj = new JPanel();
    jjj.add(optionsBut);
    gbc.gridx = 1;
    gbc.gridy = 0;
    pp.add(jjj, gbc);

    p2.add("West", pp);
    this.setLayout(new BorderLayout());
    this.add("Center", p1);
    this.add("South", p2);

    vp.setPreferredSize(new Dimension(VPDIM, VPDIM));
    // Port 0 renders the volume and ports 1 to 3 reformats; volumeOverlay later switches only the
    // REFORMAT ports.
    vp.setVolume(vol);
    vp.setRenderStyle(0, "VOLUME");
    vp.setRenderStyle(1, "REFORMAT");
    vp.setRenderStyle(2, "REFORMAT");
    vp.setRenderStyle(3, "REFORMAT");
    // Windowing
    WWWLActiveAnnotation wwwl = new WWWLActiveAnnotation();
    vp.setActiveAnnotationListener("AWindowWidth", wwwl, "Mouse Button 3: Edit WW/WL");
    vp.setActiveAnnotationListener("AWindowLevel", wwwl);

    pEditor.setPreferredSize(new Dimension(512, 256));
    cp.setPreferredSize(new Dimension(512, 256));
    cp.setBorder(BorderFactory.createEtchedBorder());
    sd.setPreferredSize(new Dimension(256, VPDIM));
    // The series displayer shares the viewport's local volume model; in remote mode it gets none
    // here.
    if(!remote){
      sd.setVolumeModel(vp.getVolumeModel());
    }
    sd.setRowCol(4,1);
    p1.add(sd,BorderLayout.EAST);
    // createMenu must run after vp is built because it queries annotation groups, items and
    // segments from it; setupPresets then needs the volume model set above.
    createMenu();
    setupPresets(vp.getVolumeModel());
  }

  /**
   * Builds the menu bar. File, segmentation, tools, ROI, grid and segment items share this class's
   * actionPerformed, which dispatches on their text, so a label change must be mirrored there.
   */
  private void createMenu(){
    JMenu fileMenu           = new JMenu("File",true);
    JMenu segMenu           = new JMenu("Segmentation",true);
    JMenu vrMenu           = new JMenu("VR",true);
    JMenu presetsMenu  = new JMenu("Presets",true);
    JMenu toolsMenu  = new JMenu("Tools",true);
    JMenu annotMenu = new JMenu("Annotation",true);
    JMenu rowColMenu  = new JMenu("Row/Column",true);

    fileMenu.add(createMenuItem(fileMenu,ITEM_PLAIN, "Load Volume...",null,KeyEvent.VK_L,"Load a new volume..",this));
    fileMenu.add(createMenuItem(fileMenu,ITEM_PLAIN, "Clear",null,KeyEvent.VK_C,"Clears the loaded volume data",this));
    fileMenu.add(createMenuItem(fileMenu,ITEM_PLAIN, "Exit",null,KeyEvent.VK_X,"Exits this sample application",this));

    // These check items are kept in fields because their selected state is read when their actions
    // run.
    bgridSegmentation = (JCheckBoxMenuItem)createMenuItem(segMenu,ITEM_CHECK,"Bingrid Segmentation",null,KeyEvent.VK_B,"View bingrid segmentation",this);
    segMenu.add(bgridSegmentation);
    segMenu.add(createMenuItem(segMenu,ITEM_PLAIN,"CT Table Removal",null,KeyEvent.VK_T,"Remove table in a CT volume",this));
    segMenu.add(createMenuItem(segMenu,ITEM_PLAIN,"Reset Bingrid",null,KeyEvent.VK_R,"Reset bingrid to default",this));
    segMenu.add(createMenuItem(vrMenu,ITEM_CHECK,"Volume Overlay",null,KeyEvent.VK_V,"Display cylinder volume overlay.",this));

    toolsMenu.add(createMenuItem(toolsMenu,ITEM_PLAIN,"User Annotation",null,KeyEvent.VK_U,"User annotation",this));
    cursor3D=(JCheckBoxMenuItem)createMenuItem(toolsMenu,ITEM_CHECK,"Cursor 3D",null,KeyEvent.VK_C,"Cursor3DVc",this);
    toolsMenu.add(cursor3D);
    orientationCube=(JCheckBoxMenuItem)createMenuItem(toolsMenu,ITEM_CHECK,"Orientation Cube",null,KeyEvent.VK_O,"OrientationCubeVc",this);
    toolsMenu.add(orientationCube);
    valueInspect=(JCheckBoxMenuItem)createMenuItem(toolsMenu,ITEM_CHECK,"Inspect Values",null,KeyEvent.VK_I,"Inspect values",this);
    toolsMenu.add(valueInspect);
    toolsMenu.add(createMenuItem(toolsMenu,ITEM_PLAIN,"Dup Volume",null,KeyEvent.VK_D,"Duplication volume data",this));
    JMenu rois=new JMenu("Rois");
    toolsMenu.add(rois);
    rois.add(createMenuItem(toolsMenu,ITEM_PLAIN,"Ellipse",null,KeyEvent.VK_D,"2D Ellipse",this));
    rois.add(createMenuItem(toolsMenu,ITEM_PLAIN,"Rectangle",null,KeyEvent.VK_D,"2D Rectangle",this));
    rois.add(createMenuItem(toolsMenu,ITEM_PLAIN,"Line",null,KeyEvent.VK_D,"2D Line",this));

    vrMenu.add(presetsMenu);
    ButtonGroup grp = new ButtonGroup();
    // Each preset item loads its resource on a new thread, keeping file reading off the event
    // thread; a FileNotFoundException is reported on the error stream and leaves the current
    // preset unchanged.
    for(int i=0;i<presets.length;i++){
      // Copied to a final local so the anonymous listener can use the loop index.
      final int index=i;
      ActionListener al=new ActionListener(){
        public void actionPerformed(ActionEvent ae) {
          Runnable r=new Runnable(){
            public void run() {
              try {
                System.out.println("Load: "+paths[index]);
                VrCapable vc=null;
                VrPreset preset=null;
                InputStream is=null;
                if(paths[index]!=null){
                  is = VrApp.class.getResourceAsStream(paths[index]);
                  preset=new VrPreset(is);
                }else {
                  preset=new VrPreset();
                }
                // Applied only when the viewport exposes the VR capability; otherwise the loaded
                // preset is dropped.
                vc = (VrCapable)vp.getCapable(VrCapable.class.getCanonicalName());
                if (vc != null) {
                  vc.setPreset(preset);
                  vc.repaint();
                }
              }catch (FileNotFoundException fnfe) {
                System.err.println("Cannot find file: "+paths[index]);
              }catch (IOException ioe) {
                ioe.printStackTrace(System.err);
              }
            }
          };
          new Thread(r).start();
        }
      };
      JRadioButtonMenuItem jmi=(JRadioButtonMenuItem) createMenuItem(presetsMenu, ITEM_RADIO, presets[i], null, KeyEvent.VK_UNDEFINED, presets[i], al);
      // The first entry, whose path is null, starts selected.
      if(i==0){
        jmi.setSelected(true);
      }
      grp.add(jmi);
      presetsMenu.add(jmi);
    }
    vrMenu.add(createMenuItem(vrMenu,ITEM_PLAIN,"Apply VR Presets",null,KeyEvent.VK_A,"Apply VR presets",this));

    ButtonGroup rows = new ButtonGroup();
    for(int i=0;i<formats.length;i++){
      JRadioButtonMenuItem jmi = (JRadioButtonMenuItem)createMenuItem(presetsMenu, ITEM_RADIO, formats[i], null, KeyEvent.VK_UNDEFINED, formats[i], this);
      if (i == 1) {
        jmi.setSelected(true);
      }
      rows.add(jmi);
      rowColMenu.add(jmi);
    }

    JMenu langs  = new JMenu("Languages",true);
    JMenu items  = new JMenu("Items",true);
    JMenu groups = new JMenu("Groups",true);
    JMenu segments = new JMenu("Segments",true);
    annotMenu.add(langs);
    annotMenu.add(items);
    annotMenu.add(groups);
    annotMenu.add(segments);

    ButtonGroup lgrp = new ButtonGroup();
    for(int i=0;i<this.langs.length;i++){
      final int index=i;
      ActionListener al=new ActionListener(){
        public void actionPerformed(ActionEvent ae) {
          // The language code comes from i18n at the same index as the label.
          AnnotCapable ac=vp;
          ac.setAnnotationLanguage(i18n[index]);
          vp.repaint();
        }
      };
      JRadioButtonMenuItem jmi=(JRadioButtonMenuItem) createMenuItem(presetsMenu, ITEM_RADIO, this.langs[i], null, KeyEvent.VK_UNDEFINED, this.langs[i], al);
      if(i==0){
        jmi.setSelected(true);
      }
      lgrp.add(jmi);
      langs.add(jmi);
    }

    final AnnotCapable ac=vp;
    // Groups, items and segments are read from the viewport once, when the menu is built; a null
    // array leaves its submenu empty.
    final String[]ag=ac.getAnnotationGroups();
    ButtonGroup ggrp = new ButtonGroup();
    if (ag != null) {
      for (int i = 0; i < ag.length; i++) {
        final int index = i;
        ActionListener al = new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            String ag_name = ag[index];
            System.out.println("AG Name: " + ag_name);
            // Selecting a group enables it by name, and the viewport is then repainted.
            ac.setAnnotationGroup(ag_name,true);

            String[]ai=ac.getAnnotationItems();
            String[]ai2=ac.getAnnotationItems(ag_name);
            vp.repaint();
          }
        };
        JRadioButtonMenuItem jmi = (JRadioButtonMenuItem)createMenuItem(presetsMenu, ITEM_RADIO, ag[i], null, KeyEvent.VK_UNDEFINED, ag[i], al);
        if (i == 0) {
          jmi.setSelected(true);
        }
        ggrp.add(jmi);
        groups.add(jmi);
      }
    }


    final String[] ai=ac.getAnnotationItems();
    if (ai != null) {
      for (int i = 0; i < ai.length; i++) {
        final String ai_name = ai[i];
        ActionListener ial = new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The source is the checkbox itself, so its new state decides whether this one item is
            // shown or hidden.
            JCheckBoxMenuItem cbItem = (JCheckBoxMenuItem)e.getSource();
            vp.setAnnotationItems(new String[]{ai_name},cbItem.isSelected());
            vp.repaint();
          }
        };
        items.add(createMenuItem(vrMenu, ITEM_CHECK, ai[i], null, KeyEvent.VK_UNDEFINED, ai[i], ial));
      }
    }
    String[]as=vp.getAnnotationSegments();
    if (as != null) {
      for (int i = 0; i < as.length; i++) {
        final int index=i;
        ActionListener ial = new ActionListener() {
          public void actionPerformed(ActionEvent e) {
          }
        };
        // Segment items use this class's actionPerformed, so they act only if their text matches
        // one of its options.
        segments.add(createMenuItem(vrMenu, ITEM_CHECK, as[i], null, KeyEvent.VK_UNDEFINED, as[i], this));
      }
    }


    menuBar.add(fileMenu);
    menuBar.add(segMenu);
    menuBar.add(vrMenu);
    menuBar.add(toolsMenu);
    menuBar.add(rowColMenu);
    menuBar.add(annotMenu);
  }

  /**
   * Builds a histogram over every voxel of a local J3D volume model and gives it both to the
   * viewport, as a client property, and to the preset editor; other models get no histogram. The
   * bins span 0 to 4095 and use the volume's rescale slope and intercept.
   */
  private void setupPresets(XjVolumeModel vm) {
    if (vm instanceof J3DVolumeModel) {
      J3DVolumeModel jvm = (J3DVolumeModel)vm;
      JVolume.LinearVolume v = jvm.j_vol;
      VrHistogram hist = new VrHistogram(0, 4095, v.rescaleSlope, v.rescaleIntercept);

      if (v instanceof JVolume.LinearShort) {
        short[] cvol = ((JVolume.LinearShort)v).volume;

        // Voxels start at PAD, so the loop covers exactly dx*dy*dz values; for example, a
        // 256x256x100 volume counts 6553600 voxels from PAD onward.
        for (int i = v.PAD; i < v.PAD+v.dx*v.dy*v.dz; ++i) {
          hist.incrementRaw(cvol[i]);
        }

      } else {
        // Any volume that is not LinearShort is cast to LinearByte here; another kind would throw
        // at this cast.
        byte[] cvol = ((JVolume.LinearByte)v).volume;

        for (int i = v.PAD; i < v.PAD+v.dx*v.dy*v.dz; ++i) {
          // Masking with 0xFF reads the byte as unsigned, so a stored -1 counts as 255.
          hist.incrementRaw(cvol[i]&0xFF);
        }
      }
      vp.putClientProperty("HIST_PROPERTY", hist);
      pEditor.setHistogram(hist);
    }
  }

  /**
   * Creates, sets, and initializes a menu item
   * @param menu          the menu to place the new item into
   * @param type          the type of the new item
   * @param text          the text to place in the new item
   * @param icon          the icon to set for the new item
   * @param mnemonic      the mnemonic to set for the new item
   * @param tip           the tooltip to set for the new item
   * @param actionListener   the ActionListener for the new item
   */
  private static JMenuItem createMenuItem(JMenu menu, int type, String text, ImageIcon icon, int mnemonic, String tip, ActionListener actionListener) {
    JMenuItem m;
    switch (type) {
      case ITEM_CHECK: m = new JCheckBoxMenuItem(); break;
      case ITEM_RADIO: m = new JRadioButtonMenuItem(); break;
      default:         m = new JMenuItem(); break;
    }
    m.setText(text);
    if (icon != null)
      m.setIcon(icon);
    // A mnemonic of zero or less, such as KeyEvent.VK_UNDEFINED, leaves the item without a
    // mnemonic.
    if (mnemonic > 0) {
      m.setMnemonic(mnemonic);
    }
    if (tip != null) {
      m.setToolTipText(tip);
    }
    m.addActionListener(actionListener);
    // The item is already in menu on return; adding it to another menu moves it, because a Swing
    // component has one parent.
    menu.add(m);
    return m;
  }

  /**
   * Called by main after the content pane is set; the bar itself is built in the constructor.
   */
  private void installMenuBar(JFrame f) {
    f.setJMenuBar(menuBar);
  }

  /**
   * Opens the path as a data session, takes the first related series and builds a volume from it;
   * an empty series array throws at dms[0].
   */
  private XjVolume loadVolume(String fName) {
    DMObject[] dms=new DMSession(new String[] {"file",fName}).getRelated("series");
    return DMVolume.buildVolume("DMObjectVolume", new Object[] {dms[0]});
  }

  /**
   * Lets the user pick a directory, starting from a fixed default folder when it exists and from
   * the working directory otherwise, then loads it and points the viewport and series displayer at
   * the new model.
   */
  private void loadFromDialog() {
    File default_path = new File("C:\\Images");
    String absPath = default_path.getAbsolutePath();
    if(!default_path.exists()){
      absPath="./";
    }
    JFileChooser fc = new JFileChooser(absPath);
    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    int returnVal = fc.showOpenDialog(this);
    if(returnVal == JFileChooser.APPROVE_OPTION) {
      // String concatenation turns the File into its path text.
      String s = ""+fc.getSelectedFile();
      System.out.println("You chose to open this dir: "+s);
      vol = loadVolume(s);
      vp.setVolume(vol);
      XjVolumeModel xvm = vp.getVolumeModel();
      // The series displayer gets the model the viewport built for the new volume, so both show
      // the same data.
      sd.setVolumeModel(xvm);
      vp.repaint();
    }
  }

  /**
   * Builds a one-bit-per-voxel mask on the first call, with every bit set except a central square
   * in every slice, and applies it; every call then shows or hides the segmentation from the
   * checkbox.
   */
  private void bingridSegmentation(){
    SegmentationCapable sc=(SegmentationCapable)vp.getCapable(SegmentationCapable.class.getCanonicalName());
    if(sc!=null){
      if(init){
        int dim[]=vol.getVolumeDimensions(null);
        // Eight voxels per byte; filling with 0xFF sets every bit before the central square is
        // cleared.
        byte segs[]=new byte[dim[0]*dim[1]*dim[2]>>3];
        Arrays.fill(segs,(byte)(0xFF));
        // The border is a quarter of the x size and is used for both x and y: with dim[0]=512 it
        // is 128, and only voxels with 128<i<384 and 128<j<384 are cleared.
        int hwindow=dim[0]>>2;
        for(int k=0;k<dim[2];k++){
          for(int j=0;j<dim[1];j++){
            for(int i=0;i<dim[0];i++){
              if(i>hwindow && j>hwindow
                 && i<(dim[0]-hwindow) && j<(dim[1]-hwindow)){
                // Voxel (i,j,k) maps to a linear bit index in x-fastest order; its byte is
                // index>>3 and its bit is index%8, so index 1003 clears bit 3 of byte 125.
                int bit_offset=(k)*(dim[1])*(dim[0])+(j)*dim[0]+i;
                int rem = bit_offset%(8);
                segs[bit_offset>>3] &= ~(1<<rem);
              }
            }
          }
        }
        sc.applySegmentation(segs);
        init=false;
      }
      sc.setSegmentationVisible(bgridSegmentation.isSelected());
    }
  }

  /**
   * Runs table removal on a worker thread. It wraps the selected port's short voxel array in a
   * BinGrid, creates the algorithm by class name, passes the voxel spacing as its argument,
   * reports progress through VRTL and applies the resulting bingrid. A warning dialog appears when
   * the algorithm cannot be created.
   */
  private void ctTableRemoval(){
    new Thread(){
      public void run () {
        J3DRenderEngine e=(J3DRenderEngine)vp.getSelectedPort().getT3DComponent().getT3DRenderEngine();
        if(e!=null){
          JVolume.LinearVolume v=((J3DVolumeModel)e.getVolumeModel()).j_vol;
          JVolume.LinearShort lsv=(JVolume.LinearShort)v;
          short[] svol=lsv.volume;
          BinGrid bingrid=new BinGrid(svol,v.PAD,v.dx,v.dy,v.dz);
          BinGrid.SegAlgorithm algo=BinGrid.createSegAlgorithm("com.ge.med.jip.voxtool.CTTableRemoval");
          double vspacing[]=new double[]{v.ras_spx,v.ras_spy,v.ras_spz};
          if(algo!=null){
            e.applySegmentation(algo.segment(bingrid,new Object[]{vspacing},new VRTL()).bingrid);
            vp.repaint();
          } else {
            JOptionPane.showMessageDialog(vp,"CT Table Removal algorithm not available","Warning",JOptionPane.WARNING_MESSAGE);
          }
        }
      }
    }.start();
  }

  /**
   * Clears segmentation through the viewport's VR capability, doing nothing when the viewport
   * lacks it.
   */
  private void resetBingrid(){
    VrCapable vc=(VrCapable)vp.getCapable(VrCapable.class.getCanonicalName());
    if(vc!=null){
      vc.clearSegmentation();
      vc.repaint();
    }
  }

  /**
   * Adds a demo text annotation to port 0 with points at (100,100,0) and at the volume's half
   * dimensions, for example (256,256,50) for a 512x512x100 volume; it reads vol, so a volume must
   * be loaded.
   */
  private void userAnnot(){
    T3DViewport port=vp.getPort(0);
    int dim[]=vol.getVolumeDimensions(null);
    CPoint cp1=new CPoint(100,100,0,(byte)1);
    CPoint cp2=new CPoint(dim[0]*.5,dim[1]*.5,dim[2]*.5,(byte)5);
    XpUserAnnotationModel user_annot=new XpUserAnnotationModel("Demo Text",cp1,cp2);
    port.add(user_annot);
  }
  /**
   * Computes the volume center.
   *
   * @param origin the origin_cname
   * @param xDir the x_direction_cname
   * @param yDir the y_direction_cname
   * @param zDir the z_direction_cname
   * @param dim the dimension_cname
   * @param  ret the place to put the result
   *
   * @return the resulting value
   */
  public static final double[] computeVolumeCenter(double[] origin, double[] xDir, double[] yDir, double[] zDir, int[] dim, double[] ret) {
    // A null ret allocates a new array; otherwise ret is filled and returned, so callers can reuse
    // one.
    if (ret == null) ret = new double[3];

    // Each coordinate adds half of every axis direction times its voxel count: origin 0, xDir
    // (0.5,0,0), yDir (0,0.5,0), zDir (0,0,1) and dim 512x512x100 give (128,128,50).
    ret[0] = origin[0] + xDir[0]*dim[0]*0.5 + yDir[0]*dim[1]*0.5 + zDir[0]*dim[2]*0.5;
    ret[1] = origin[1] + xDir[1]*dim[0]*0.5 + yDir[1]*dim[1]*0.5 + zDir[1]*dim[2]*0.5;
    ret[2] = origin[2] + xDir[2]*dim[0]*0.5 + yDir[2]*dim[1]*0.5 + zDir[2]*dim[2]*0.5;

    return ret;
  }

  /**
   * The first call creates one cursor model at the volume centre, attaches a continuously updating
   * cursor overlay to every port and, on each port after the first, a hidden oblique controller
   * sharing that cursor. Later calls re-centre the cursor and show or hide the overlays from the
   * checkbox; the first call does not read the checkbox.
   */
  private void cursor3dModel(){
    double ras_origin[]=vol.getRASOfOrigin(null);
    double ras_xdir[]=vol.getXDirectionRAS(null);
    double ras_ydir[]=vol.getYDirectionRAS(null);
    double ras_zdir[]=vol.getZDirectionRAS(null);
    int dim[]=vol.getVolumeDimensions(null);
    double[]ras_ctr=new double[3];
    computeVolumeCenter(ras_origin,ras_xdir,ras_ydir,ras_zdir,dim,ras_ctr);
    if(cursor==null){
      cursor=new DefaultCursor3DModel();
      int vpCount=vp.getNumPorts();
      cursor.setPoint(new CPoint(ras_ctr[0],ras_ctr[1],ras_ctr[2],(byte)2));
      for(int i=0;i<vpCount;i++){
        T3DViewport vp2d=vp.getPort(i);
        Cursor3DVc vc=new Cursor3DVc(cursor,vp2d);
        vc.setName("Cursor3DVc");
        cursor_vc.add(vc);
        vc.setAutoPage(true);
      vc.setContinuousUpdateEnabled(true);
      vp2d.getT3DComponent().add(vc);
      // Port 0 gets no oblique controller; the overlays and controllers all share the one cursor
      // model.
      if(i!=0){
        DefaultObliqueController oc=
          new DefaultObliqueController(vp2d.getT3DComponent(),vp2d.getT3DComponent(),cursor);
        oc.setName("DefaultObliqueControl");
        oc.setVisible(false);
        vp2d.getT3DComponent().add(oc);
      }
      // The port is laid out again after its children change, and then repainted.
      vp2d.invalidate();
      vp2d.validate();
      vp2d.repaint();
      }
    } else {
      cursor.setPoint(new CPoint(ras_ctr[0],ras_ctr[1],ras_ctr[2],(byte)2));
      for(int i=0;i<cursor_vc.size();i++){
        ((Cursor3DVc)cursor_vc.get(i)).setVisible(cursor3D.isSelected());
      }
    }
  }

  /**
   * Creates one orientation cube overlay per existing port on the first call; each later call
   * shows or hides those overlays from the checkbox, so ports added after the first call get no
   * cube.
   */
  private void orientationCube(){
    if(ocube_vc.size()>0){
      for(int i=0;i<ocube_vc.size();i++){
        ((OrientationCubeVc)ocube_vc.get(i)).setVisible((orientationCube.isSelected()));
      }
    } else {
      int vpCount=vp.getNumPorts();
      for(int i=0;i<vpCount;i++){
        T3DViewport vp2d=vp.getPort(i);
        OrientationCubeVc vc = new OrientationCubeVc(vp2d);
        ocube_vc.add(vc);
        vp2d.getT3DComponent().add(vc);
        vp2d.invalidate();
        vp2d.validate();
        vp2d.repaint();
      }
    }
  }

  /**
   * Turns the editor's Preset into a VR preset: the opacity and RGB tables are taken from the
   * editor, the colours become a VrColorLut starting at start with step incr, and the result is
   * set as the selected port's preset property, so only that port changes.
   */
  private void applyPreset() {
    double startx, deltax;

    double opac[];
    double rgb[];

    deltax = preset.incr;
    startx = preset.start;
    System.out.println("deltax="+deltax);
    System.out.println("startx="+startx);
    opac = preset.fillOpacity();
    rgb = preset.fillRGB();
    VrColorLut lut = new VrColorLut(rgb, startx, deltax);
    VrPreset p = new VrPreset("CT", lut, opac, startx, deltax);

    vp.getSelectedPort().setProperty("PRESET_PROPERTY", p);
    vp.repaint();

  }

  /**
   * Opens a new frame with a viewport over a duplicated volume model. Values are copied from the
   * original array into the duplicate from PAD onward for half the array length, for example 500
   * values for an array of 1000.
   */
  private void dupVol(){
    JFrame jf=new JFrame("New View of Duplicate Volume");
    J3DVolumeModel vm =(J3DVolumeModel)vp.getVolumeModel();
    J3DVolumeModel dup=(J3DVolumeModel)vm.dupvol();
    T3DViewport vp3d=new T3DViewport();
    vp3d.setPreferredSize(new Dimension(512,512));
    JVolume.LinearShort dVol=(JVolume.LinearShort)dup.j_vol;
    JVolume.LinearShort oVol=(JVolume.LinearShort)vm.j_vol;
    for(int i=0;i<dVol.volume.length>>1;i++){
      dVol.volume[dVol.PAD+i]=oVol.volume[oVol.PAD+i];
    }
    vp3d.setVolumeModel(dup);
    jf.setLocation(100,100);
    jf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    jf.setContentPane(vp3d);
    jf.pack();
    jf.setVisible(true);
  }

  /**
   * With set true, attaches a label volume marking a central cylinder and switches REFORMAT ports
   * to FUSED_REFORMAT with a two-entry colour map; with set false, removes the labels and switches
   * those ports back. Both paths refresh and repaint the viewport.
   */
  private void volumeOverlay(boolean set){
    System.err.println(">>> volume overlay: "+set);
    final J3DVolumeModel vm=(J3DVolumeModel)vp.getVolumeModel();
    int vpcount=vp.getNumPorts();
    if (set) {
      // This local shadows the field and is true only when the labels are first built, so each
      // port gets its click listener once.
      boolean init=false;
      // Labels are built once per volume and kept, so turning the overlay off and on keeps any
      // inversions made by Ctrl+click.
      if (labels == null || labelsVolume != vm.j_vol) {
        init = labels == null;
        final JVolume.LinearShort v = (JVolume.LinearShort)vm.j_vol;
        labelsVolume = v;
        final int dx = v.dx;
        final int dy = v.dy;
        final int dz = v.dz;
        labels = new short[v.volume.length];

        // The radius is a quarter of dx around the slice centre, the same in every slice: for
        // dx=512, ra2 is 16384, so voxel (300,256) has dxx=44 and dyy=0, gives 1936 and is
        // labelled 1.
        final double ra2 = dx*0.25 * dx*0.25;
        for (int k = 0; k < dz; ++k) {
          for (int j = 0; j < dy; ++j) {
            for (int i = 0; i < dx; ++i) {
              final int dxx = i - (dx>>1);
              final int dyy = j - (dy>>1);
              if (dxx*dxx+dyy*dyy < ra2) {
                labels[v.PAD+k*dx*dy+j*dx+i] = 1;
              }
            }
          }
        }
      }
      // The model gets the same array the click listener edits, so later inversions show after
      // refreshContents.
      vm.setData("LABEL_VOLUME", labels);

      for (int i = 0; i < vpcount; ++i) {
        T3DViewport port = vp.getPort(i);
        if (port.getRenderStyle().equalsIgnoreCase("REFORMAT")) {
          ((SegmentationCapable)
                  port.getCapable(SegmentationCapable.class.getCanonicalName())).setSegmentationColorMap(
                  new int[] {0x7AFF0000,0x7A00FF00});
          port.setRenderStyle("FUSED_REFORMAT");
          if (init) {
            // The listener reads the labels and labelsVolume fields when clicked, so after a
            // rebuild for a new volume it inverts the new array.
            port.getT3DComponent().addMouseListener(new MouseAdapter() {
              public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);

                int m = e.getModifiers();
                boolean pushed = (m&MouseEvent.BUTTON1_MASK)!=0;
                // Ctrl+click inverts the overlay labels
                if ((m&MouseEvent.CTRL_MASK)!=0) {
                  System.err.println(">>> Clicked b1="+pushed);
                  // Every element from PAD to the end flips between 0 and 1, turning the cylinder
                  // into its complement.
                  for (int i = labelsVolume.PAD; i < labels.length; ++i) {
                    if (labels[i] == 0) labels[i] = 1;
                    else labels[i] = 0;
                  }
                  vp.refreshContents();
                  vp.repaint();
                }
              }
            });
          }
        }
      }
    } else {
      vm.setData("LABEL_VOLUME", null);

      for (int i = 0; i < vpcount; ++i) {
        T3DViewport port = vp.getPort(i);
        if (port.getRenderStyle().equalsIgnoreCase("FUSED_REFORMAT")) {
          port.setRenderStyle("REFORMAT");
        }
      }
    }

    vp.refreshContents();
    vp.repaint();
  }

  /**
   * Dispatches on the menu item's text, ignoring case. Load Volume matches a prefix because its
   * label ends in dots. Text that matches no branch is ignored, as is any source that is not a
   * menu item.
   */
  public void actionPerformed(ActionEvent ae){
    Object o=ae.getSource();
    if(o instanceof JMenuItem){
      String opt=((JMenuItem)o).getText();
      System.err.println(">>> Option: "+opt);
      if(opt.equalsIgnoreCase("exit")){
        System.exit(0);
      } else if (opt.startsWith("Load Volume")){
        loadFromDialog();
      } else if (opt.equalsIgnoreCase("Clear")){
        // vol is null afterwards, so actions that read it need a volume loaded first.
        vp.setVolume(null);
        sd.setVolumeModel(null);
        vol=null;
        vp.repaint();
      } else if (opt.equalsIgnoreCase("Bingrid Segmentation")){
        bingridSegmentation();
      } else if (opt.equalsIgnoreCase("CT Table Removal")){
        ctTableRemoval();
      } else if (opt.equalsIgnoreCase("Volume Overlay")){
        // The checkbox state after the click decides whether the overlay is added or removed.
        volumeOverlay(((JCheckBoxMenuItem)o).isSelected());
      } else if (opt.equalsIgnoreCase("Reset Bingrid")){
        resetBingrid();
      } else if (opt.equalsIgnoreCase("User Annotation")){
        userAnnot();
      } else if (opt.equalsIgnoreCase("Apply VR Presets")){
        applyPreset();
      } else if (opt.equalsIgnoreCase("Cursor 3D")){
        cursor3dModel();
      } else if (opt.equalsIgnoreCase("Orientation Cube")){
        orientationCube();
      } else if (opt.equalsIgnoreCase("Inspect Values")){
        // valueInspect keeps the check state; no value read-out exists yet for it to switch.
      } else if (opt.equalsIgnoreCase("Dup Volume")){
        dupVol();
      } else if (opt.equalsIgnoreCase("1x1")){
        vp.setRowCol(1,1);
      } else if (opt.equalsIgnoreCase("2x2")){
        vp.setRowCol(2,2);
      } else if (opt.equalsIgnoreCase("3x3")){
        vp.setRowCol(3,3);
      } else if (opt.equalsIgnoreCase("3x2")) {
        vp.setRowCol(3, 2);
      } else if (opt.equalsIgnoreCase("Ellipse")) {
        System.err.println(">> ellipse");
        applyROI("" + opt);
      } else if (opt.equalsIgnoreCase("Rectangle")) {
        System.err.println(">> rectangle");
        applyROI("" + opt);
      } else if (opt.equalsIgnoreCase("Line")) {
        System.err.println(">> line");
        applyROI("" + opt);
      }
    }
  }

  /**
   * Places a fixed ROI on the selected port in view pixel coordinates, sized from the port's
   * current width and height, then lays out and repaints the port; nothing happens without a
   * selected port.
   */
  private void applyROI(String shape) {
    XpStatisticsRoi ROI = null;
    T3DViewport selectedPort = vp.getSelectedPort();
    if (selectedPort != null) {
      int viewWidth = selectedPort.getWidth();
      int viewHeight = selectedPort.getHeight();

      if (shape.equalsIgnoreCase("ellipse")) {
        // Rectangle and ellipse share the same box: in a 1000x800 view it starts at (200,160) and
        // is 500 by 200.
        Ellipse2D.Double ellipse2D = new Ellipse2D.Double(viewWidth*0.2,viewHeight*0.2,viewWidth*0.5,viewHeight*0.25);
        ROI = new XpRectangularRoi(ellipse2D);
      } else if (shape.equalsIgnoreCase("rectangle")) {
        Rectangle2D.Double rect2D = new Rectangle2D.Double(viewWidth*0.2,viewHeight*0.2,viewWidth*0.5,viewHeight*0.25);
        ROI = new XpRectangularRoi(rect2D);
      } else if (shape.equalsIgnoreCase("line")) {
        // The line runs from (0.2w,0.1h) to (0.6w,0.6h), for example from (200,80) to (600,480) in
        // a 1000x800 view.
        Point2D[] points=new Point2D[2];
        points[0]=new Point2D.Double(viewWidth*0.2,viewHeight*0.1);
        points[1]=new Point2D.Double(viewWidth*0.6,viewHeight*0.6);
        ROI = new XpPolygonRoi(points);
      }
      selectedPort.add(ROI);
      selectedPort.getT3DComponent().validate();
      selectedPort.getT3DComponent().invalidate();
      selectedPort.repaint();
    }
  }

  /**
   * The camera property is recognised, but no property change, including camera, alters any state
   * here.
   */
  public void propertyChange(PropertyChangeEvent event) {
    String name = event.getPropertyName();

    if (name.equals("camera")) {

    }
  }

  /**
   * Expects the volume path as the first argument; the menu bar is installed after packing and
   * before the frame is shown.
   */
  public static void main(String[] args){
    JFrame f = new JFrame("T3DApp");

    T3DApp t3dapp = new T3DApp(args[0]);

    f.setContentPane(t3dapp);
    f.pack();
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    t3dapp.installMenuBar(f);
    f.setVisible(true);
  }

  /**
   * Maps segmentation task progress onto the control panel's progress bar while processUpdate is
   * set; failures are ignored.
   */
  private class VRTL implements TaskMonitor{
    public void taskBegin(String name, int count) {
      if(processUpdate){
        cp.vrprogressBar.setMinimum(0);
        // The maximum is count-1 so that offsets 0 to count-1 fill the bar: count 100 sets 99, and
        // taskDone jumps to that value.
        cp.vrprogressBar.setMaximum(count-1);
        cp.vrprogressBar.setValue(0);
      }
    }

    public void taskDone(String name) {
      if(processUpdate){
        cp.vrprogressBar.setValue(cp.vrprogressBar.getMaximum());
      }
    }

    public void taskProgress(String name, int offset) {
      if(processUpdate){
        cp.vrprogressBar.setValue(offset);
        cp.vrprogressBar.repaint();
      }
    }

    public void taskFailed(String name, String message, Exception cause) {
    }
  }

  /**
   * Shows a popup of windowing presets on the platform's popup trigger over the window width or
   * level annotation; choosing one sets the viewport windowing and repaints.
   */
  private class WWWLActiveAnnotation implements MouseInputListener, ActionListener {
    private JPopupMenu popup = new JPopupMenu("Presets");

    public WWWLActiveAnnotation() {
      addMenuItem("Abdomen");
      addMenuItem("Head");
      addMenuItem("Lung");
      addMenuItem("Spine");
    }

    private void addMenuItem(String name) {
      JMenuItem jmi = new JMenuItem(name);
      jmi.addActionListener(this);

      popup.add(jmi);
    }

    public void mouseDragged(MouseEvent e) {
      ;
    }

    public void mouseMoved(MouseEvent e) {
      ;
    }

    public void mouseClicked(MouseEvent e) {
      ;
    }

    public void mouseEntered(MouseEvent e) {
      ;
    }

    public void mouseExited(MouseEvent e) {
      ;
    }

    /**
     * The trigger is checked on both press and release because platforms differ in which of the
     * two events is the popup trigger.
     */
    public void mousePressed(MouseEvent e) {
      maybeShowPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
      maybeShowPopup(e);
    }

    public void actionPerformed(ActionEvent ae) {
      String name = ((JMenuItem)ae.getSource()).getText();

      // Each anatomy label sets a fixed pair of windowing values; unmatched text only repaints.
      if (name.equals("Abdomen")) {
        vp.setWindowing(400, 40);
      } else if (name.equals("Head")) {
        vp.setWindowing(100, 35);
      } else if (name.equals("Lung")) {
        vp.setWindowing(1000, -700);
      } else if (name.equals("Spine")) {
        vp.setWindowing(300, 35);
      }

      vp.repaint();
    }

    private void maybeShowPopup(MouseEvent e) {
      if (e.isPopupTrigger()) {
        popup.show(e.getComponent(), e.getX(), e.getY());
      }
    }
  }

  /**
   * Four cells in a 2x2 grid: value threshold, slab thickness slider, progress bar and view
   * direction buttons.
   */
  private class ControlPanel extends JPanel{
    /**
     * Upper slider value; SLIDER_RESOLUTION/5 puts major ticks every 40.
     */
    private static final int SLIDER_RESOLUTION = 200;

    public JSlider thicknessSlider	= new JSlider(JSlider.HORIZONTAL, 0, SLIDER_RESOLUTION, 0);
    public JTextField thresh0 = new JTextField("0");
    public JTextField thresh1 = new JTextField("4096");
    public JButton applyThreshold = new JButton("Apply Threshold");
    public JProgressBar vrprogressBar	= new JProgressBar();
    public T3DViewPanel  viewPanel = new T3DViewPanel();

    public ControlPanel() {
      this.setLayout(new GridLayout(2,2));
      JPanel p1 = new JPanel();
      thresh0.setPreferredSize(new Dimension(48, 26));
      thresh1.setPreferredSize(new Dimension(48, 26));
      p1.add(new JLabel("Minimum: "));
      p1.add(thresh0);
      p1.add(new JLabel("Maximum: "));
      p1.add(thresh1);
      p1.setBorder(BorderFactory.createTitledBorder("Value Threshold"));
      p1.add(applyThreshold);
      applyThreshold.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent ae) {
          // Thresholds are entered in rescaled units and converted to stored values as (t -
          // intercept)/slope, truncated toward zero: intercept -1024 and slope 1 turn 0 and 4096
          // into 1024 and 5120.
          try {
            BinGrid bg = null;
            XjVolumeModel xjVolumeModel = vp.getVolumeModel();
            double intercept = 0.;
            double slope = 1.;
            if (xjVolumeModel instanceof J3DVolumeModel
                && ((J3DVolumeModel)xjVolumeModel).j_vol instanceof JVolume.LinearShort) {
              JVolume.LinearVolume v = ((J3DVolumeModel)xjVolumeModel).j_vol;
              JVolume.LinearShort lsv = (JVolume.LinearShort)v;
              intercept = lsv.rescaleIntercept;
              slope = lsv.rescaleSlope;
              // A zero slope is replaced by 1 so the conversion never divides by zero.
              if (slope == 0.) slope = 1.;
              short[] svol = lsv.volume;
              bg = new BinGrid(svol, lsv.PAD, lsv.dx, lsv.dy, lsv.dz);
            }

            int t0 = Integer.parseInt(thresh0.getText());
            int t1 = Integer.parseInt(thresh1.getText());

            System.out.println("thresholding: " + t0 +" " + t1);

            J3DRenderEngine e = (J3DRenderEngine)vp.getSelectedPort().getT3DComponent().getT3DRenderEngine();
            // Only short volumes produce a BinGrid, so other models parse the fields but apply
            // nothing; non-numeric text ends in a printed NumberFormatException.
            if (e != null && bg != null) {
              bg.threshold((int)(((double)t0-intercept)/slope), (int)(((double)t1-intercept)/slope));
              e.applySegmentation(bg.bingrid);
              vp.repaint();
            }
          }catch (NumberFormatException nfe) {
            nfe.printStackTrace();
          }
        }
      });

      JPanel p3 = new JPanel();
      p3.add(thicknessSlider);
      p3.setBorder(BorderFactory.createTitledBorder("Slice Thickness (mm)"));

      thicknessSlider.setPaintLabels(true);
      thicknessSlider.setPaintTrack(true);
      thicknessSlider.setMajorTickSpacing(SLIDER_RESOLUTION/5);
      thicknessSlider.setToolTipText("Slab Thickness (mm)");

      thicknessSlider.addChangeListener(new ChangeListener(){
        public void stateChanged(ChangeEvent e) {
          // The slab is clipped symmetrically about the view plane: slider value 40 gives -20 to
          // 20, so the slider value equals the total thickness.
          double t = ((double)thicknessSlider.getValue())*.5;
          vp.setViewClip(new double[] {-t, t});
          vp.repaint();
        }
      });

      JPanel p2 = new JPanel();
      p2.setBorder(BorderFactory.createTitledBorder("Operation Progress"));
      p2.add(vrprogressBar);

      this.add(p1);
      this.add(p3);
      this.add(p2);
      this.add(viewPanel);
    }

    /**
     * Six mutually exclusive toggle buttons, each pointing the selected port's camera at its
     * current look point from one anatomical side, using the direction and up vectors of the outer
     * class.
     */
    private class T3DViewPanel extends JPanel{
      public ButtonGroup button_group = new ButtonGroup();

      public T3DViewPanel() {
        this.setBorder(BorderFactory.createTitledBorder("Views"));
        this.setLayout(new GridLayout(2,3));


        JToggleButton anterior = new JToggleButton("A");
        JToggleButton posterior = new JToggleButton("P");
        JToggleButton right = new JToggleButton("R");
        JToggleButton left = new JToggleButton("L");
        JToggleButton superior = new JToggleButton("S");
        JToggleButton inferior = new JToggleButton("I");

        this.add(right);
        this.add(anterior);
        this.add(superior);
        this.add(left);
        this.add(posterior);
        this.add(inferior);

        this.button_group.add(anterior);
        this.button_group.add(posterior);
        this.button_group.add(superior);
        this.button_group.add(inferior);
        this.button_group.add(right);
        this.button_group.add(left);

        anterior.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e) {
            T3DCapable t3d = vp.getPort(vp.getSelectedPortIndex());
            double[] coi = t3d.getLookPoint(null);
            double l1[]=new double[3];
            // The camera position l1 is derived from the look point and A_VECTOR, while the look
            // point stays the target, so only the viewing side and up vector change.
            JnVector3d.sub(coi,A_VECTOR.toArray(),l1);
            t3d.setCamera(l1,coi,A_UP_VECTOR.toArray());
            t3d.repaint();
          }
        });

        posterior.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e) {
            T3DCapable t3d = vp.getPort(vp.getSelectedPortIndex());
            double[] coi = t3d.getLookPoint(null);
            double l1[]=new double[3];
            JnVector3d.sub(coi,P_VECTOR.toArray(),l1);
            t3d.setCamera(l1,coi,P_UP_VECTOR.toArray());
            t3d.repaint();
          }
        });

        superior.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e) {
            T3DCapable t3d = vp.getPort(vp.getSelectedPortIndex());
            double[] coi = t3d.getLookPoint(null);
            double l1[]=new double[3];
            JnVector3d.sub(coi,S_VECTOR.toArray(),l1);
            t3d.setCamera(l1,coi,S_UP_VECTOR.toArray());
            t3d.repaint();
          }
        });

        inferior.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e) {
            T3DCapable t3d = vp.getPort(vp.getSelectedPortIndex());
            double[] coi = t3d.getLookPoint(null);
            double l1[]=new double[3];
            JnVector3d.sub(coi,I_VECTOR.toArray(),l1);
            t3d.setCamera(l1,coi,I_UP_VECTOR.toArray());
            t3d.repaint();
          }
        });

        right.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e) {
            T3DCapable t3d = vp.getPort(vp.getSelectedPortIndex());
            double[] coi = t3d.getLookPoint(null);
            double l1[]=new double[3];
            JnVector3d.sub(coi,R_VECTOR.toArray(),l1);
            t3d.setCamera(l1,coi,R_UP_VECTOR.toArray());
            t3d.repaint();
          }
        });

        left.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e) {
            T3DCapable t3d = vp.getPort(vp.getSelectedPortIndex());
            double[] coi = t3d.getLookPoint(null);
            double l1[]=new double[3];
            JnVector3d.sub(coi,L_VECTOR.toArray(),l1);
            t3d.setCamera(l1,coi,L_UP_VECTOR.toArray());
            t3d.repaint();
          }
        });
      }
    }
  }
}
