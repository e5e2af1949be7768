/*
 * Arranges several 3D viewports in a grid and presents them to callers as one viewport with a
 * single current selection. The grid's row and column counts decide how many child ports are
 * shown: syncPorts creates children on demand, never removes them, and only hides the extras.
 * Single-argument camera, windowing, render-style and annotation queries are routed to the
 * selected port. Broadcast setters such as colour map, annotation visibility and active-annotation
 * listeners loop over every port. A mouse press on a child selects it, and property changes from
 * the children are re-fired from the composite so listeners only need to watch this object.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.ActiveAnnotationCapable;
import com.ge.med.idc.Capable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.RowColCapable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.T3DRenderStyleCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.XpDynamicGridLayout;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.remote.RmRenderSession;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public class T3DCompositePort extends XpViewport implements T3DCapable, T3DRenderStyleCapable, RowColCapable,
      SelectionCapable, ActiveAnnotationCapable, AnnotCapable, WindowLevelCapable, PropertyChangeListener,
      ColorMapCapable {

   /**
    * Shared reset actions, one per letter, that setView re-targets at a viewport before firing.
    * The null first and third constructor arguments mean no viewport is bound until setTarget is
    * called.
    */
   protected final ViewResetAction sAction = new ViewResetAction(null, "S", null);
   protected final ViewResetAction iAction = new ViewResetAction(null, "I", null);
   protected final ViewResetAction aAction = new ViewResetAction(null, "A", null);
   protected final ViewResetAction pAction = new ViewResetAction(null, "P", null);
   protected final ViewResetAction lAction = new ViewResetAction(null, "L", null);
   protected final ViewResetAction rAction = new ViewResetAction(null, "R", null);

   /**
    * Chooses how createChildPort builds each child when there is no server session; null falls
    * back to the viewport's default constructor.
    */
   private String renderEngineClass = null;
   /**
    * Child viewports in grid order; the index in this list is the port number used by every
    * indexed method. Entries are only ever appended, so the list never shrinks when the grid does.
    */
   private List portList = new Vector();
   /**
    * Last volume passed to setVolume; setVolumeModel clears it to null because the model then has
    * no volume behind it here.
    */
   private XjVolumeInfo vol = null;
   /**
    * Volume model shared by all children; createChildPort hands it to ports created after a volume
    * was set.
    */
   private XjVolumeModel vm = null;

   /**
    * Index of the selected port, or -1 before the first selection; all unindexed accessors
    * delegate through this value.
    */
   private int selPort = -1;
   public static final Border PRIMARY_SELECTION = BorderFactory.createLineBorder(Color.cyan, 1);
   /**
    * Border drawn around the selected port by setPortSelection; every other port gets a null
    * border.
    */
   private Border selBorder = PRIMARY_SELECTION;
   /**
    * Holds the row and column counts; rows times columns is the number of visible ports that
    * syncPorts maintains.
    */
   private XpDynamicGridLayout gridLayout = new XpDynamicGridLayout(2, 2);

   /**
    * Set by doInvalidate and consumed by callRepaint, so layout is only revalidated when the port
    * set actually changed.
    */
   private boolean invalidatePending = false;
   /**
    * When non-null, every child port is built on this remote session in preference to a local
    * render engine.
    */
   private RmRenderSession serverSession = null;

   /**
    * Creates children with the viewport's default constructor, because both the engine class and
    * the session stay null.
    */
   public T3DCompositePort() {
      init();
   }

   public T3DCompositePort(String renderEngineClass) {
      this.renderEngineClass = renderEngineClass;
      init();
   }

   /**
    * The session takes priority over renderEngineClass in createChildPort; the class name is still
    * passed to each child.
    */
   public T3DCompositePort(RmRenderSession serverSession, String renderEngineClass) {
      this.renderEngineClass = renderEngineClass;
      this.serverSession = serverSession;
      init();
   }

   /**
    * Order matters: the layout must be installed before setRowCol, whose syncPorts adds the first
    * four children, and initPorts needs those children to exist.
    */
   private void init() {
      setLayout(gridLayout);
      setRowCol(2, 2);
      initPorts();
   }

   /**
    * Runs after the initial 2x2 sync, so exactly the four ports created by it are reset and then
    * port 0 is selected.
    */
   private void initPorts() {
      int i;
      int numPorts = getNumPorts();

      // Initialize the annotation attributes
      for (i = 0; i < numPorts; i++) {
         // getPort cannot return null here, since i stays below getNumPorts.
         getPort(i).getAnnotationGenerator().reset();
      }

      // selPort is still -1, so this differs from 0 and goes through setPortSelection, which draws
      // the border on port 0 and fires ComponentSelection.
      setComponentSelection(0);
   }

   /**
    * Addresses ports 0 to 3 by index without range checks; this relies on the four ports created
    * at construction, which stay in the list because ports are never removed.
    */
   private void initViews() {
      // initialize framestore view configuration
      setView(0, "A");
      setView(1, "A");
      setView(2, "R");
      setView(3, "I");
   }

   /**
    * Only port 0 receives the volume itself; the model it builds is then shared with every other
    * port, so all children display the same model object.
    */
   public void setVolume(XjVolumeInfo vol) {
      this.vol = vol;

      // port 0 always exists after construction, so getPort does not return null here.
      getPort(0).setVolume(vol);
      vm = getPort(0).getVolumeModel();

      // Starts at 1 because port 0 already owns the model it just built.
      for (int i = 1; i < portList.size(); i++) {
         ((T3DViewport) portList.get(i)).setVolumeModel(vm);
      }

      // Applying a new volume resets the first four ports to their standard views and leaves any
      // camera changes behind.
      initViews();
      repaint();
   }

   /*
    * Assign a volume model to all T3D viewports
    */
   public void setVolumeModel(XjVolumeModel vm) {
      // Unlike setVolume, the model goes to every port including port 0, and no volume object is
      // kept.
      vol = null;
      this.vm = vm;

      for (int i = 0; i < portList.size(); i++) {
         ((T3DViewport) portList.get(i)).setVolumeModel(this.vm);
      }

      initViews();
      repaint();
   }

   /**
    * Negative indices are ignored, and so are names other than the six letters (case-insensitive).
    * For example, setView(2, "R") lowercases to "r", re-targets rAction at port 2 and fires it
    * with an event whose id is 2. The name must not be null.
    */
   public void setView(int index, String name) {
      if (index >= 0) {
         T3DViewport viewport = (T3DViewport) portList.get(index);
         // Lowercasing lets both "A" and "a" select the same action.
         name = name.toLowerCase();
         ActionEvent event = new ActionEvent(viewport, index, name);

         // The actions are shared fields, so each branch re-targets before firing; firing without
         // setTarget would act on whichever port the action last served.
         if (name.equals("a")) {
            aAction.setTarget(viewport);
            aAction.actionPerformed(event);
         } else if (name.equals("p")) {
            pAction.setTarget(viewport);
            pAction.actionPerformed(event);
         } else if (name.equals("s")) {
            sAction.setTarget(viewport);
            sAction.actionPerformed(event);
         } else if (name.equals("i")) {
            iAction.setTarget(viewport);
            iAction.actionPerformed(event);
         } else if (name.equals("l")) {
            lAction.setTarget(viewport);
            lAction.actionPerformed(event);
         } else if (name.equals("r")) {
            rAction.setTarget(viewport);
            rAction.actionPerformed(event);
         }
      }
   }

   @Override
   public XjVolumeInfo getVolume() {
      return vol;
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#getVolumeModel()
    */
   @Override
   public XjVolumeModel getVolumeModel() {
      return vm;
   }

   /*
    * Image methods
    */

   @Override
   public XpImage getImageAt(int index) {
      // With no selection this returns null rather than reading from any port.
      if (selPort >= 0) {
         return ((T3DViewport) portList.get(selPort)).getImageAt(index);
      }

      return null;
   }

   @Override
   public XpMedicalImage[] getImages() {
      if (selPort >= 0) {
         return ((T3DViewport) portList.get(selPort)).getImages();
      }

      return null;
   }

   /**
    * The composite's own capabilities win; only when the superclass has none for cap is the
    * request passed to the selected port.
    */
   @Override
   public Capable getCapable(String cap) {
      Capable capable = super.getCapable(cap);

      if (capable == null && selPort >= 0) {
         capable = ((T3DViewport) portList.get(selPort)).getCapable(cap);
      }

      return capable;
   }

   /**
    * Reaches hidden ports too, since it loops over the whole list rather than the rows times
    * columns in use.
    */
   @Override
   public void refreshContents() {
      for (int i = 0; i < portList.size(); i++) {
         ((T3DViewport) portList.get(i)).refreshContents();
      }
   }

   /*
    * Port list access methods
    */
   public final T3DViewport getPort(int pno) {
      // Out-of-range numbers, including the initial -1, give null instead of an exception, which
      // getSelectedPort relies on.
      int size = portList.size();

      if ((pno < 0) || (pno >= size)) {
         return null;
      }

      return (T3DViewport) portList.get(pno);
   }

   /**
    * Returns null while nothing is selected, because selPort is -1.
    */
   public final T3DViewport getSelectedPort() {
      return getPort(selPort);
   }

   public final int getSelectedPortIndex() {
      return selPort;
   }

   public final int getNumPorts() {
      return portList.size();
   }

   /**
    * Appends only, so the new port's number is the old list size; createChildPort relies on this
    * to number its mouse adapter.
    */
   public final void addPort(T3DViewport port) {
      portList.add(port);
   }

   public final Iterator getPorts() {
      return portList.iterator();
   }

   /**
    * Brings the port list in line with the grid. For example, going from 2x2 with four ports to
    * 3x3 adds five ports numbered 4 to 8 and shows ports 0 to 8. Going back to 1x2 hides ports 2
    * to 8 but keeps them for reuse. A selection left on a hidden port falls back to port 0.
    */
   protected void syncPorts() {
      // Initialize counters
      int i;
      int rows = getRows();
      int cols = getCols();
      int numPorts = getNumPorts();
      // Starts at the current size so each new port's number matches the position where addPort
      // appends it.
      int portIndex = numPorts;
      int portsInUse = rows * cols;

      // If more port displays than renderers, then add renderer
      if (numPorts < portsInUse) {
         // Only grows; when the grid shrinks nothing is created and the surplus ports are just
         // hidden below.
         int adds = portsInUse - numPorts;

         // Add in extra ports
         for (int k = 0; k < adds; k++) {
            addPort(createChildPort(portIndex++));
         }
      }

      // Only show ports while this composite port is visible
      if (isVisible()) {
         // Turn on portsInUse number of ports
         for (i = 0; i < portsInUse; i++) {
            // Ports are shown only while the composite is visible, but the hiding loop below runs
            // regardless, so a hidden composite never has visible children beyond the grid.
            getPort(i).setVisible(true);
         }
      }

      // Now turn off remaining ports
      int currentNumPorts = getNumPorts();

      // Runs over every port past the grid, including ones already hidden by an earlier shrink.
      for (i = portsInUse; i < currentNumPorts; i++) {
         T3DViewport port = getPort(i);

         // Focus is pulled back to the composite before hiding, so keyboard focus is not left on
         // an invisible child.
         if (port.getT3DComponent().hasFocus()) {
            requestFocus();
         }

         port.setVisible(false);
      }

      // If selected port in turned off default to first port
      if (selPort >= portsInUse) {
         // The selection moves to port 0 through setPortSelection, so borders are updated and a
         // ComponentSelection event is fired.
         setPortSelection(0);
      }

      // Marks layout as stale and then revalidates and repaints once, covering both added and
      // hidden ports.
      doInvalidate();
      callRepaint();
   }

   /**
    * Builds one child. A remote session takes precedence, then a named render engine, then the
    * plain constructor. The child then gets the current model if one exists, is added to this
    * container (its position follows add order), starts in REFORMAT style and is wired for
    * selection clicks and event forwarding.
    */
   private T3DViewport createChildPort(int pno) {
      T3DViewport viewport = null;
      Object component = null;

      if (serverSession != null) {
         viewport = new T3DViewport(serverSession, renderEngineClass);
      } else if (renderEngineClass != null) {
         viewport = new T3DViewport(Commons3D.createRenderEngine(renderEngineClass));
      } else {
         viewport = new T3DViewport();
      }

      // Ports created after a volume was loaded share the same model, so they show the same data
      // without another setVolume.
      if (vm != null) {
         viewport.setVolumeModel(vm);
      }

      // Add port to composite
      add(viewport);

      // Start default render style
      viewport.setRenderStyle("REFORMAT");

      // Add in listener objects
      SelectionMouseAdapter adapter = new SelectionMouseAdapter(pno);

      // The adapter listens on the inner 3D component, not the viewport wrapper, because that is
      // the component that receives the mouse presses.
      viewport.getT3DComponent().addMouseListener(adapter);
      viewport.getT3DComponent().addMouseMotionListener(adapter);

      // Add listener to child port
      viewport.addPropertyChangeListener(this);

      return viewport;
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DRenderStyleCapable#getSupportedRenderStyles()
    */
   public String[] getSupportedRenderStyles() {
      // Returns null when nothing is selected.
      String[] styles = null;

      if (selPort >= 0) {
         styles = ((T3DViewport) portList.get(selPort)).getSupportedRenderStyles();
      }

      return styles;
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DRenderStyleCapable#setRenderStyle(int, java.lang.String)
    */
   public void setRenderStyle(int index, String style) {
      // Only negative indices are screened; this pattern repeats in every indexed accessor below.
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).setRenderStyle(style);
      }
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DRenderStyleCapable#setRenderStyle(java.lang.String)
    */
   public void setRenderStyle(String style) {
      // With no selection selPort is -1 and the call does nothing.
      setRenderStyle(selPort, style);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DRenderStyleCapable#getRenderStyle(int)
    */
   public String getRenderStyle(int index) {
      String style = null;

      if (index >= 0) {
         style = ((T3DViewport) portList.get(index)).getRenderStyle();
      }

      return style;
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DRenderStyleCapable#getRenderStyle()
    */
   public String getRenderStyle() {
      return getRenderStyle(selPort);
   }

   // ---------------------------------------------------------------------
   // T3D specific attributes & accessors
   // ---------------------------------------------------------------------

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#getWorldBounds(double[], double[], double[],
    * double[])
    */
   public void getWorldBounds(double[] worldMin, double[] worldMax, double[] worldOrigin, double[] worldSize) {
      // All the unindexed T3DCapable methods below forward selPort to their indexed twins, so they
      // act on, or read from, the selected port only.
      getWorldBounds(selPort, worldMin, worldMax, worldOrigin, worldSize);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#setLookPoint(double[])
    */
   public void setLookPoint(double[] v) {
      setLookPoint(selPort, v);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#getLookPoint(double[])
    */
   public double[] getLookPoint(double[] rv) {
      return getLookPoint(selPort, rv);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#setEyePoint(double[])
    */
   public void setEyePoint(double[] v) {
      setEyePoint(selPort, v);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#getEyePoint(double[])
    */
   public double[] getEyePoint(double[] rv) {
      return getEyePoint(selPort, rv);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#setUp(double[])
    */
   public void setUp(double[] v) {
      setUp(selPort, v);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#getUp(double[])
    */
   public double[] getUp(double[] rv) {
      return getUp(selPort, rv);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#setCamera(double[], double[], double[])
    */
   public void setCamera(double[] eye, double[] look, double[] up) {
      setCamera(selPort, eye, look, up);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#setViewHeight(double)
    */
   public void setViewHeight(double h) {
      setViewHeight(selPort, h);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#getViewHeight()
    */
   public double getViewHeight() {
      return getViewHeight(selPort);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#setAspectRatio(double)
    */
   public void setAspectRatio(double r) {
      setAspectRatio(selPort, r);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#getAspectRatio()
    */
   public double getAspectRatio() {
      return getAspectRatio(selPort);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#setViewClip(double[])
    */
   public void setViewClip(double[] clipValues) {
      setViewClip(selPort, clipValues);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#getViewClip(double[])
    */
   public double[] getViewClip(double[] clipValues) {
      return getViewClip(selPort, clipValues);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#setPerspective(boolean)
    */
   public void setPerspective(boolean perspective) {
      setPerspective(selPort, perspective);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#isPerspective()
    */
   public boolean isPerspective() {
      return isPerspective(selPort);
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#getWorldBounds(int, double[], double[], double[],
    * double[])
    */
   public void getWorldBounds(int index, double[] wbMin, double[] wbMax, double[] wbOrigin, double[] wbSize) {
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).getWorldBounds(wbMin, wbMax, wbOrigin, wbSize);
      }
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#setLookPoint(int, double[])
    */
   public void setLookPoint(int index, double[] v) {
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).setLookPoint(v);
      }
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#getLookPoint(int, double[])
    */
   public double[] getLookPoint(int index, double[] rv) {
      // When index is negative the caller's array comes back untouched; otherwise the port's
      // returned array replaces it.
      if (index >= 0) {
         rv = ((T3DViewport) portList.get(index)).getLookPoint(rv);
      }

      return rv;
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#setEyePoint(int, double[])
    */
   public void setEyePoint(int index, double[] v) {
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).setEyePoint(v);
      }
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#getEyePoint(int, double[])
    */
   public double[] getEyePoint(int index, double[] rv) {
      if (index >= 0) {
         rv = ((T3DViewport) portList.get(index)).getEyePoint(rv);
      }

      return rv;
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#setUp(int, double[])
    */
   public void setUp(int index, double[] v) {
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).setUp(v);
      }
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#getUp(int, double[])
    */
   public double[] getUp(int index, double[] rv) {
      if (index >= 0) {
         rv = ((T3DViewport) portList.get(index)).getUp(rv);
      }

      return rv;
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#setCamera(int, double[], double[], double[])
    */
   public void setCamera(int index, double[] eye, double[] look, double[] up) {
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).setCamera(eye, look, up);
      }
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#setViewHeight(int, double)
    */
   public void setViewHeight(int index, double h) {
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).setViewHeight(h);
      }
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#getViewHeight(int)
    */
   public double getViewHeight(int index) {
      // With no port chosen, view height reads as 0, aspect ratio as 1 and perspective as false.
      double height = 0;

      if (index >= 0) {
         height = ((T3DViewport) portList.get(index)).getViewHeight();
      }

      return height;
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#setAspectRatio(int, double)
    */
   public void setAspectRatio(int index, double r) {
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).setAspectRatio(r);
      }
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#getAspectRatio(int)
    */
   public double getAspectRatio(int index) {
      double aspect = 1;

      if (index >= 0) {
         aspect = ((T3DViewport) portList.get(index)).getAspectRatio();
      }

      return aspect;
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#setViewClip(int, double[])
    */
   public void setViewClip(int index, double[] clipValues) {
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).setViewClip(clipValues);
      }
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#getViewClip(int, double[])
    */
   public double[] getViewClip(int index, double[] clipValues) {
      // Unlike the other array getters, this returns null rather than the caller's array when
      // index is negative.
      if (index >= 0) {
         return ((T3DViewport) portList.get(index)).getViewClip(clipValues);
      }

      return null;
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#setPerspective(int, boolean)
    */
   public void setPerspective(int index, boolean b) {
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).setPerspective(b);
      }
   }

   /*
    * (non-Javadoc)
    * @see com.ge.med.idc.T3DCapable#isPerspective(int)
    */
   public boolean isPerspective(int index) {
      boolean isPeres = false;

      if (index >= 0) {
         isPeres = ((T3DViewport) portList.get(index)).isPerspective();
      }

      return isPeres;
   }

   // ---------------------------------------------------------------
   // Row and column
   // ---------------------------------------------------------------

   private void fireRowColChangeEvent(int oldRow, int oldCol) {
      // Dimension takes width then height, so columns come first. Going from 2x2 to 1x3 fires old
      // (2,2) and new (3,1). Since equal Dimension values fire nothing, setting an unchanged grid
      // sends no event.
      int rows = gridLayout.getRows();
      int columns = gridLayout.getColumns();
      firePropertyChange("RowColumnProperty", new Dimension(oldCol, oldRow), new Dimension(columns, rows));
   }

   /**
    * The layout is updated before syncPorts, which reads rows and columns from it, and the event
    * fires last so listeners see the synced ports.
    */
   public void setRowsAndColumns(int row, int column) {
      int oRow = gridLayout.getRows();
      int oCol = gridLayout.getColumns();
      gridLayout.setRows(row);
      gridLayout.setColumns(column);

      // Sync up correct number of ports
      syncPorts();

      // Fire events
      fireRowColChangeEvent(oRow, oCol);
   }

   /**
    * Keeps the current column count; for example, with 2 columns, setRows(3) makes six ports
    * visible.
    */
   public void setRows(int row) {
      int oRow = gridLayout.getRows();
      int oCol = gridLayout.getColumns();
      gridLayout.setRows(row);

      // Sync up correct number of ports
      syncPorts();

      // Fire events
      fireRowColChangeEvent(oRow, oCol);
   }

   /**
    * Keeps the current row count and follows the same update, sync and event order as setRows.
    */
   public void setCols(int column) {
      int oRow = gridLayout.getRows();
      int oCol = gridLayout.getColumns();
      gridLayout.setColumns(column);

      // Sync up correct number of ports
      syncPorts();

      // Fire events
      fireRowColChangeEvent(oRow, oCol);
   }

   /**
    * Used by init for the initial 2x2 grid.
    */
   public void setRowCol(int row, int col) {
      setRowsAndColumns(row, col);
   }

   public final int getRows() {
      return gridLayout.getRows();
   }

   public final int getCols() {
      return gridLayout.getColumns();
   }

   // ---------------------------------------------------------------
   // Switching
   // ---------------------------------------------------------------

   public final int getNumComponents() {
      return getNumPorts();
   }

   public final int getComponentSelection() {
      return selPort;
   }

   /**
    * Numbers at or beyond the port count are ignored when they differ from the current selection.
    * Negative numbers pass the bound and reach setPortSelection.
    */
   public final void setComponentSelection(int selection) {
      int old = getComponentSelection();
      int numPorts = getNumPorts();

      if ((old != selection) && (selection < numPorts)) {
         // Check if selected port exists within port list
         setPortSelection(selection);
      } else if (old == selection) {
         // Re-selecting the current port still notifies listeners. The fake -99 old value keeps
         // the int firePropertyChange from suppressing an unchanged value.
         firePropertyChange("ComponentSelection", -99, selection);
      }
   }

   /**
    * Same range check as getPort; out-of-range numbers give null.
    */
   public final JComponent getViewportComponent(int pno) {
      T3DViewport viewport = null;
      int numPorts = getNumPorts();

      if ((pno >= 0) && (pno < numPorts)) {
         viewport = getPort(pno);
      }

      return viewport;
   }

   /*
    * Method for changing port selection
    */
   public final void setPortSelection(int portNo) {
      // No range check: any value is stored, and a number matching no port leaves every border
      // cleared. A value of -1 fires nothing, because old and new are then equal.
      selPort = portNo;

      // Now go thru ports updating their selected status.
      for (int i = 0; i < portList.size(); i++) {
         // Check if selection index matches loop index
         T3DViewport viewport = (T3DViewport) portList.get(i);

         // Exactly one port, the one at selPort, keeps the border.
         if (selPort == i) {
            viewport.setBorder(selBorder);
         } else {
            viewport.setBorder(null);
         }
      }

      // Fire events
      firePropertyChange("ComponentSelection", -1, portNo);
   }

   /**
    * Converts window width and level to bounds on the selected port. For example, width 400 and
    * level 40 give min -160 and max 240.
    */
   public synchronized void setWindowing(double win, double lev) {
      setWinMinMax(lev - win * .5, lev + win * .5);
   }

   public void setWinMinMax(int index, double min, double max) {
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).setWinMinMax(min, max);
      }
   }

   public void setWinMinMax(double min, double max) {
      setWinMinMax(selPort, min, max);
   }

   public double getWinMin() {
      return getWinMin(selPort);
   }

   public double getWinMin(int index) {
      // With no port chosen, window minimum, maximum and limits read as 0, inversion as false and
      // range as null.
      double winMin = 0.0f;

      if (index >= 0) {
         winMin = ((T3DViewport) portList.get(index)).getWinMin();
      }

      return winMin;
   }

   public final void setWinMin(double min) {
      setWinMin(selPort, min);
   }

   public void setWinMin(int index, double min) {
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).setWinMin(min);
      }
   }

   public double getWinMax() {
      return getWinMax(selPort);
   }

   public double getWinMax(int index) {
      double winMax = 0.0f;

      if (index >= 0) {
         winMax = ((T3DViewport) portList.get(index)).getWinMax();
      }

      return winMax;
   }

   public final void setWinMax(double max) {
      setWinMax(selPort, max);
   }

   public void setWinMax(int index, double max) {
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).setWinMax(max);
      }
   }

   public void resetWindowing(int index) {
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).resetWindowing();
      }
   }

   public void resetWindowing() {
      resetWindowing(selPort);
   }

   public final void setWinUpperLimit(int index, double newUpperLimit) {
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).setWinUpperLimit(newUpperLimit);
      }
   }

   public final void setWinUpperLimit(double newUpperLimit) {
      setWinUpperLimit(selPort, newUpperLimit);
   }

   public final double getWinUpperLimit() {
      return getWinUpperLimit(selPort);
   }

   public final double getWinUpperLimit(int index) {
      double limit = 0;

      if (index >= 0) {
         limit = ((T3DViewport) portList.get(index)).getWinUpperLimit();
      }

      return limit;
   }

   public final void setWinLowerLimit(int index, double newLowerLimit) {
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).setWinLowerLimit(newLowerLimit);
      }
   }

   public final void setWinLowerLimit(double newLowerLimit) {
      setWinLowerLimit(selPort, newLowerLimit);
   }

   public final double getWinLowerLimit() {
      return getWinLowerLimit(selPort);
   }

   public final double getWinLowerLimit(int index) {
      double limit = 0;

      if (index >= 0) {
         limit = ((T3DViewport) portList.get(index)).getWinLowerLimit();
      }

      return limit;
   }

   public void setVideoInverted(int index, boolean value) {
      if (index >= 0) {
         ((T3DViewport) portList.get(index)).setVideoInverted(value);
      }
   }

   public void setVideoInverted(boolean value) {
      setVideoInverted(selPort, value);
   }

   public boolean isVideoInverted(int index) {
      boolean inverted = false;

      if (index >= 0) {
         inverted = ((T3DViewport) portList.get(index)).isVideoInverted();
      }

      return inverted;
   }

   public boolean isVideoInverted() {
      return isVideoInverted(selPort);
   }

   public double[] getRange(int index) {
      double[] range = null;

      if (index >= 0) {
         range = ((T3DViewport) portList.get(index)).getRange();
      }

      return range;
   }

   public double[] getRange() {
      return getRange(selPort);
   }

   // ---------------------------------------------------------------
   // Annotation segment accessors
   // ---------------------------------------------------------------

   public String[] getAnnotationSegments() {
      if (selPort >= 0) {
         return ((T3DViewport) portList.get(selPort)).getAnnotationSegments();
      }

      return null;
   }

   // ---------------------------------------------------------------
   // ActiveAnnotationCapable Accessors
   // ---------------------------------------------------------------

   /*
    * (non-Javadoc)
    * @see
    * com.ge.med.idc.ActiveAnnotationCapable#setActiveAnnotationListener(java.lang
    * .String, javax.swing.event.MouseInputListener)
    */
   public void setActiveAnnotationListener(String item, MouseInputListener mil) {
      // Listener registration goes to every port, hidden ones included, so a port shown later
      // already carries it.
      for (int i = 0; i < portList.size(); i++) {
         ((T3DViewport) portList.get(i)).setActiveAnnotationListener(item, mil);
      }
   }

   /*
    * (non-Javadoc)
    * @see
    * com.ge.med.idc.ActiveAnnotationCapable#setActiveAnnotationListener(java.lang
    * .String, javax.swing.event.MouseInputListener, java.lang.String)
    */
   public void setActiveAnnotationListener(String item, MouseInputListener mil, String cursorString) {
      for (int i = 0; i < portList.size(); i++) {
         ((T3DViewport) portList.get(i)).setActiveAnnotationListener(item, mil, cursorString);
      }
   }

   /*
    * (non-Javadoc)
    * @see
    * com.ge.med.idc.ActiveAnnotationCapable#clearActiveAnnotationListener(java
    * .lang.String)
    */
   public void clearActiveAnnotationListener(String item) {
      for (int i = 0; i < portList.size(); i++) {
         ((T3DViewport) portList.get(i)).clearActiveAnnotationListener(item);
      }
   }

   /*
    * (non-Javadoc)
    * @see
    * com.ge.med.idc.ActiveAnnotationCapable#clearActiveAnnotationListeners()
    */
   public void clearActiveAnnotationListeners() {
      for (int i = 0; i < portList.size(); i++) {
         ((T3DViewport) portList.get(i)).clearActiveAnnotationListeners();
      }
   }

   // ---------------------------------------------------------------
   // AnnotationCapable Accessors
   // ---------------------------------------------------------------

   @Override
   protected void applyAnnotationLanguage(String lang) {
      // The superclass handles its own language first, then every child receives the same
      // language.
      super.applyAnnotationLanguage(lang);

      for (int i = 0; i < portList.size(); i++) {
         ((T3DViewport) portList.get(i)).setAnnotationLanguage(lang);
      }
   }

   /**
    * Annotation queries read from the selected port only, while the setters below apply to all
    * ports.
    */
   @Override
   public String[] getAnnotationGroups() {
      String[] groups = null;

      if (selPort >= 0) {
         groups = ((T3DViewport) portList.get(selPort)).getAnnotationGroups();
      }

      return groups;
   }

   @Override
   public String[] getAnnotationItems() {
      String[] items = null;

      if (selPort >= 0) {
         items = ((T3DViewport) portList.get(selPort)).getAnnotationItems();
      }

      return items;
   }

   @Override
   public String[] getAnnotationItems(String group) {
      String[] items = null;

      if (selPort >= 0) {
         items = ((T3DViewport) portList.get(selPort)).getAnnotationItems(group);
      }

      return items;
   }

   @Override
   public void setAnnotationGroup(String group, boolean visible) {
      for (int i = 0; i < portList.size(); i++) {
         ((T3DViewport) portList.get(i)).setAnnotationGroup(group, visible);
      }
   }

   @Override
   public void setAnnotationItems(String[] items, boolean visible) {
      for (int i = 0; i < portList.size(); i++) {
         ((T3DViewport) portList.get(i)).setAnnotationItems(items, visible);
      }
   }

   /**
    * With no selection the status array is left as passed.
    */
   @Override
   public void queryAnnotationItems(String[] items, boolean[] status) {
      if (selPort >= 0) {
         ((T3DViewport) portList.get(selPort)).queryAnnotationItems(items, status);
      }
   }

   @Override
   public boolean queryAnnotationItem(String item) {
      if (selPort >= 0) {
         return ((T3DViewport) portList.get(selPort)).queryAnnotationItem(item);
      }

      return false;
   }

   @Override
   public void setAnnotationVisible(boolean visible) {
      for (int i = 0; i < portList.size(); i++) {
         ((T3DViewport) portList.get(i)).setAnnotationVisible(visible);
      }
   }

   @Override
   public boolean isAnnotationVisible() {
      if (selPort >= 0) {
         return ((T3DViewport) portList.get(selPort)).isAnnotationVisible();
      }

      return false;
   }

   @Override
   public void setAnnotationColor(Color color) {
      for (int i = 0; i < portList.size(); i++) {
         ((T3DViewport) portList.get(i)).setAnnotationColor(color);
      }
   }

   @Override
   public Color getAnnotationColor() {
      if (selPort >= 0) {
         return ((T3DViewport) portList.get(selPort)).getAnnotationColor();
      }

      return null;
   }

   // ---------------------------------------------------------------
   // Color Map Capable
   // ---------------------------------------------------------------
   @Override
   public void setColorMap(int[] colorMap) {
      for (int i = 0; i < portList.size(); i++) {
         ((T3DViewport) portList.get(i)).setColorMap(colorMap);
      }
   }

   @Override
   public int[] getColorMap() {
      if (selPort >= 0) {
         return ((T3DViewport) portList.get(selPort)).getColorMap();
      }

      return null;
   }

   // ---------------------------------------------------------------
   // Private helper methods
   // ---------------------------------------------------------------
   protected void doInvalidate() {
      // Only raises the flag; the actual invalidate happens in the next callRepaint.
      invalidatePending = true;
   }

   /**
    * Revalidates only when a doInvalidate came first, then always requests a repaint.
    */
   protected final void callRepaint() {
      // Check for invalidate
      if (invalidatePending) {
         invalidate();
         validate();

         // Cleared after validate, so a later callRepaint without changes only repaints.
         invalidatePending = false;
      }

      request_repaint();
   }

   /**
    * One instance per child, bound to that child's port number at creation; the number stays valid
    * because ports are never removed or reordered.
    */
   private class SelectionMouseAdapter extends MouseInputAdapter {

      private int portno = -1;

      public SelectionMouseAdapter(int portno) {
         this.portno = portno;
      }

      /**
       * Clicks are ignored because selection already happens on press.
       */
      @Override
      public void mouseClicked(MouseEvent me) {
         // Do nothing
      }

      @Override
      public void mousePressed(MouseEvent me) {
         // Request focus
         getPort(portno).getT3DComponent().requestFocus();
         // Focus is requested first, then selection. A press on the already-selected port still
         // fires ComponentSelection through the -99 path.
         setComponentSelection(portno);
      }
   }

   // ---------------------------------------------------------------
   // Property Change Listener
   // ---------------------------------------------------------------

   public void propertyChange(PropertyChangeEvent evt) {
      // Events from children arrive here because createChildPort registered this composite on each
      // one.
      Object source = evt.getSource();
      Object newValue = evt.getNewValue();
      Object oldValue = evt.getOldValue();
      String propName = evt.getPropertyName();

      // Check source
      if (source instanceof T3DViewport) {
         // Re-fired with this composite as source, so listeners cannot tell which child changed.
         // Pairs with equal non-null old and new values fire nothing.
         firePropertyChange(propName, oldValue, newValue);
      }
   }
}
