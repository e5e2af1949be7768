/*
 * Wraps one medical image component (mivc) in a stacked viewport and forwards most display work to
 * it: window/level, color maps, video inversion, pan/zoom/rotate/flip, clipping, annotations and
 * input listeners. Construction puts a grid-bag content pane inside the image component and adds
 * an on-port control layer above it. Per-layer calls treat layer 0 through the image render
 * attributes, read back, changed and set again, and treat layers 1..n as element n-1 of the image
 * component's layer list. A mouse controller is registered on the image component; installing a
 * component creator detaches it and shows a measurement cursor until creation is reported.
 * syncScene matches the ROI and user-annotation lists against pooled child components and
 * revalidates only when the pool changed.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.ActiveAnnotationCapable;
import com.ge.med.idc.Capable;
import com.ge.med.idc.ClipCapable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.ComponentCapable;
import com.ge.med.idc.ComponentCreationListener;
import com.ge.med.idc.ComponentCreator;
import com.ge.med.idc.FusionCapable;
import com.ge.med.idc.OnPortCapable;
import com.ge.med.idc.OnPortControl;
import com.ge.med.idc.PaintStatCapable;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.annotation.XpApdAnnotationGenerator;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.capable.SliceSourceCapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.jami.remote.RmRenderSession;
import com.ge.med.terra.jami.render.XpImagePixelAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.jami.render.remote.RmImage2DVc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.border.Border;
import javax.swing.event.MouseInputListener;

public abstract class XpSingularPort
        extends XpViewport
        implements OnPortCapable,
        ComponentCreationListener,
        FrameOwner,
        ComponentCapable,
        PaintStatCapable,
        WindowLevelCapable,
        ClipCapable,
        XpImageRenderAttributesOwner,
        PanZoomCapable,
        ROICapable,
        UserAnnoCapable,
        SliceSourceCapable,
        ColorMapCapable,
        ActiveAnnotationCapable {
    /**
     * Table last given for layer 0, kept so getColorMap can return it; the render attributes hold
     * only the JamiIndexColorModel built from it.
     */
    private int[] _actColorMap = null;
    /**
     * Set once in each constructor before initializeSingularPort runs. setBackground, setBorder,
     * getBorder, transform, dispose and the focus-listener methods check it for null; the other
     * methods assume it is set.
     */
    private XpMedicalImage2DVc mivc = null;
    /**
     * Current controller, registered as mouse and motion listener on the image component while
     * enabled; null means no controller.
     */
    private XpMouseController mc = null;
    /**
     * Grid-bag container placed inside the image component and handed out by getContentPane.
     */
    private XpVisualComponent contentPane = new XpVisualComponent();
    private GridBagLayout contentPaneLayout = new GridBagLayout();
    /**
     * Overlay holding on-port controls; setOnPortLayoutManager can swap its layout.
     */
    private XpVisualComponent onPortCtls = new XpVisualComponent();
    /**
     * Keyed by control class, one entry per class, so removePortControl can find the instance
     * addPortControl created; a later put for the same class replaces the entry.
     */
    private Map onPortMap = new HashMap();
    /**
     * Non-null only while a creator is installed; during that time the mouse controller is
     * detached.
     */
    private ComponentCreator componentCreator = null;
    /**
     * Set when a pool grows or slots are hidden, cleared by syncScene after revalidating; starting
     * true makes the first syncScene always revalidate.
     */
    private boolean invalidateFlag = true;
    /**
     * Pool of ROI components reused by position; this class only appends to it, never removes.
     */
    private List roiList = new ArrayList();

    /**
     * Pool of user-annotation components reused by position; removeUserAnnotVc drops entries from
     * the list only.
     */
    private List uAnnoList = new ArrayList();
    /**
     * Last pan sent in a "pan" event, used as the old value of the next one; setLocation copies
     * the coordinates in.
     */
    private Point2D currentPan = new Point2D.Double();
    /**
     * With the lower limit below, bounds both ends of any window set through setWindowing; starts
     * unbounded, and the limit setters keep lower <= upper.
     */
    private double winUpperLimit = Double.MAX_VALUE;
    private double winLowerLimit = -Double.MAX_VALUE;
    
    /**
     * Set only by the String constructor; the other two constructors leave it null.
     */
    private String rendererType = null;


    /**
     * Cursor saved by disableMouseController and restored by enableMouseController; only a disable
     * finding it null saves, so repeated disables keep the first cursor.
     */
    Cursor oldCursor;
    /**
     * Loaded from a resource beside this class when the class is initialized.
     */
    public static final ImageIcon CROSS_ICON = new ImageIcon(
            XpSingularPort.class.getResource("measureCursor.gif"));
    /**
     * Hot spot is the icon centre, e.g. a 32x32 icon gives (16, 16).
     */
    public static final Cursor MEASUREMENT_CURSOR = Toolkit
            .getDefaultToolkit().createCustomCursor(
                    CROSS_ICON.getImage(),
                    new Point(CROSS_ICON.getIconWidth() / 2, CROSS_ICON
                            .getIconHeight() / 2), "Measurement");

    /**
     * Uses a default local image component.
     */
    public XpSingularPort() {
        this.mivc = new XpMedicalImage2DVc();

        initializeSingularPort();
    }

    public XpSingularPort(RmRenderSession renderSession, String rendererType) {
        // Renders through the given remote session; rendererType stays null here.
        RmImage2DVc iVc = new RmImage2DVc(renderSession, rendererType);
        this.mivc = new XpMedicalImage2DVc(iVc);

        initializeSingularPort();
    }

    public XpSingularPort(String rendererType) {
        this.rendererType = rendererType;
        // Stores the type and passes it to the image component.
        this.mivc = new XpMedicalImage2DVc(rendererType);

        initializeSingularPort();
    }

    /**
     * Hook run during construction after the image component is added and before the on-port
     * layer; as it runs inside the superclass constructor, a subclass override sees its own fields
     * still at their defaults.
     */
    public void initializeImageViewport() {
    }

    private final void initializeSingularPort() {
        // mivc is already set here, so the overridden setBackground also paints the image
        // component black.
        setBackground(Color.black);

        // Registers the selection manager straight on the image component, where all mouse events
        // of this viewport arrive.
        mivc.getImageVc().addMouseListener(XpAppContext.instance().getSelectionManager());

        setLayout(new XpStackLayout());


        // mc is still null, so setMouseController only saves and restores the current cursor, adds
        // this controller's listeners and sets its target.
        XpImageMouseControls defaultMC = new XpImageMouseControls();
        defaultMC.setRepaint(true);
        setMouseController(defaultMC);

        contentPane.setLayout(contentPaneLayout);

        // contentPane must be inside the image component before that component is added to this
        // viewport.
        this.mivc.getImageVc().add(contentPane);

        add(this.mivc);
        initializeImageViewport();

        // on-port controls are placed on top of the image
        onPortCtls.setLayout(new XpOnPortLayoutManager());

        add(onPortCtls, 0);
    }

    /**
     * Appends clones of visible Replicable children of this image component to the destination's
     * image component, keeping what it already has, then copies each annotation item's visibility;
     * a destination that is not an XpSingularPort throws ClassCastException.
     */
    protected void copyObject(Object destination) {
        XpSingularPort dest = (XpSingularPort) destination;

        XpImage2DVc source = mivc.getImageVc();
        int cnt = source.getComponentCount();

        for (int i = 0; i < cnt; i++) {
            Component comp = source.getComponent(i);

            // only Replicable and visible items are copied
            if (comp.isVisible() && (comp instanceof Replicable)) {
                Component cloned = (Component) ((Replicable) comp).clone();

                // A clone of null is skipped instead of being added.
                if (cloned != null) {
                    dest.getMedicalImageVc().getImageVc().add(cloned);
                }
            }
        }

        // copy the visibility of all annotation items
        String[] items = mivc.getAnnotationItems();

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                boolean visible = mivc.queryAnnotationItem(items[i]);

                // One item per call because setAnnotationItems applies a single flag to its whole
                // array.
                dest.getMedicalImageVc().setAnnotationItems(
                        new String[]{items[i]}, visible);
            }
        }
    }

    protected final void applyAnnotationLanguage(String language) {
        // Only APD generators take a language; any other generator, or none, is left unchanged.
        XpAnnotationGenerator gen = getAnnotationGenerator();

        if (gen instanceof XpApdAnnotationGenerator) {
            ((XpApdAnnotationGenerator) gen).setLanguage(language);
        }
    }

    public final String getRendererType() {
        return rendererType;
    }

    public final XpMouseController getMouseController() {
        return mc;
    }

    /**
     * setCursor(null) makes the viewport show its parent's cursor until enableMouseController
     * restores the saved one.
     */
    public final void disableMouseController() {
        if (oldCursor == null) {
            oldCursor = getCursor();
        }
        setCursor(null);
        if (mc != null) {
            mivc.getImageVc().removeMouseListener(mc);
            mivc.getImageVc().removeMouseMotionListener(mc);
        }
    }

    public final void enableMouseController() {
        // Restores the cursor saved by disableMouseController and clears it so the next disable
        // saves again.
        setCursor(oldCursor);
        oldCursor = null;
        if (mc != null) {
            mivc.getImageVc().addMouseListener(mc);
            mivc.getImageVc().addMouseMotionListener(mc);
        }
    }

    public final void setMouseController(XpMouseController new_mc) {
        // Same controller is a no-op; otherwise the old one's listeners are removed before the
        // swap and the new one's added after, then it is pointed at this viewport.
        if (new_mc != mc) {
            disableMouseController();
            mc = new_mc;
            enableMouseController();
            if (mc != null) {
                mc.setTarget(this);
            }
        }
    }

    /**
     * Forwards the color to the image component as well; the null checks let the call work before
     * mivc is set.
     */
    public void setBackground(Color color) {
        super.setBackground(color);
        if ((mivc != null) && (mivc.getImageVc() != null)) {
            mivc.getImageVc().setBackground(color);
        }
    }

    public final void refreshContents() {
        // Reloads the image data before repainting.
        mivc.refreshImage();
        auto_repaint();
    }

    /**
     * Disposes only the image component; pools and on-port controls are left alone.
     */
    public void dispose() {
        if (mivc != null) {
            mivc.getImageVc().dispose();
        }
    }

    public final XpMedicalImage2DVc getMedicalImageVc() {
        return mivc;
    }

    public final void transform(CPoint in, CPoint out, byte direction) {
        if (mivc != null) {
            // The direction byte is passed through; nothing happens when mivc is null.
            mivc.transform(in, out, direction);
        }
    }

    public final long getPaintCount() {
        return mivc.getPaintCount();
    }

    public final Container getContentPane() {
        return contentPane;
    }

    /**
     * Builds the control through its public no-argument constructor; any reflective failure is
     * swallowed and nothing is added, while a class that is not a Component throws
     * ClassCastException.
     */
    public final void addPortControl(Class controlClass, Object constraints) {
        try {
            Component comp = (Component) controlClass.getConstructor()
                    .newInstance();

            if (comp != null) {
                // OnPortControls receive the image component's events and this viewport as their
                // capable.
                if (comp instanceof OnPortControl) {
                    OnPortControl onPortComp = (OnPortControl) comp;

                    onPortComp.listenTo(mivc.getImageVc());
                    onPortComp.setCapable(this);
                }
                onPortCtls.add(comp, constraints);

                onPortMap.put(controlClass, comp);
            }
        } catch (InstantiationException e) {
            /*If the class cannot be instantiated - ignore class*/
        } catch (IllegalAccessException e) {
            /*If the class or its nullary constructor is not accessible - ignore class*/
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
    }

    public final void setOnPortLayoutManager(Class layoutClass) {
        // Same reflective pattern as addPortControl; on failure the current layout stays.
        try {
            LayoutManager layout = (LayoutManager) layoutClass
                    .getConstructor().newInstance();

            if (layout != null) {
                onPortCtls.setLayout(layout);
            }
        } catch (NoSuchMethodException e) {
        } catch (SecurityException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InstantiationException e) {
        }
    }

    public final void removePortControl(Class controlClass) {
        // Unknown classes are ignored.
        Component comp = (Component) onPortMap.get(controlClass);

        if (comp != null) {
            onPortCtls.remove(comp);
            onPortMap.remove(controlClass);
        }
    }

    public final ComponentCreator getComponentCreator() {
        return componentCreator;
    }

    /**
     * Detaches from any old creator first, then registers the new one for this viewport and its
     * image component. Installing detaches the mouse controller and shows the measurement cursor;
     * null re-enables it. Replacing one creator with another keeps the original saved cursor,
     * because oldCursor is already set.
     */
    public final void setComponentCreator(ComponentCreator cc) {
        if (componentCreator != null) {
            componentCreator.removeViewport(this, mivc.getImageVc());
            componentCreator.removeComponentCreationListener(this);

            componentCreator = null;
        }
        if (cc != null) {
            cc.addViewport(this, mivc.getImageVc());
            cc.addComponentCreationListener(this);

            componentCreator = cc;
            disableMouseController();
            setCursor(MEASUREMENT_CURSOR);
        } else {
            enableMouseController();
        }
    }

    /**
     * Called by the creator once a component exists; componentCreator must be non-null here. It
     * ends creation mode and gives focus to each visible ROI component whose actor is selected.
     */
    public final void componentCreationNotification(ComponentCapable comp) {
        componentCreator.removeViewport(this, mivc.getImageVc());
        componentCreator = null;
        enableMouseController();

        for (int i = 0; i < roiList.size(); i++) {
            XpImageRoiVc roiVc = (XpImageRoiVc) roiList.get(i);
            if ((roiVc != null) && roiVc.isVisible()) {
                RoiActor actor = roiVc.getRoiActor();
                if ((actor != null) && (actor.isSelected())) {
                    roiVc.requestFocus();
                }
            }
        }
    }

    /**
     * Empty hook for subclasses.
     */
    public void componentAddedNotification(ComponentCapable comp) {
    }

    public final XpImageRenderAttributes getImageRenderAttributes() {
        return mivc.getImageRenderAttributes();
    }

    public void setImageRenderAttributes(XpImageRenderAttributes ira) {
        // Setters below follow get, modify, set so the image component sees each change.
        mivc.setImageRenderAttributes(ira);
    }

    public XpImagePixelAttributes getImagePixelAttributes(int video) {
        return mivc.getImagePixelAttributes(video);
    }

    /**
     * Image component first, then this viewport; getBorder reads back the image component's border
     * while mivc exists.
     */
    public final void setBorder(Border b) {
        if (mivc != null) {
            mivc.getImageVc().setBorder(b);
        }
        super.setBorder(b);
    }

    public final Border getBorder() {
        if (mivc != null) {
            return mivc.getImageVc().getBorder();
        }
        return super.getBorder();
    }

    public final Object getInterpolationHint() {
        return mivc.getInterpolationHint();
    }

    public final void setInterpolationHint(Object hint) {
        // Only the three interpolation constants are accepted, compared by identity; any other
        // value, null included, is ignored.
        if ((hint == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
                || (hint == RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                || (hint == RenderingHints.VALUE_INTERPOLATION_BICUBIC)) {
            mivc.setInterpolationHint(hint);
        }
    }

    public final Shape getClipShape() {
        return mivc.getClipShape();
    }

    public final void setImageClip(Shape clipShape) {
        mivc.setImageClip(clipShape);
    }

    public final Shape getImageClip() {
        return mivc.getImageClip();
    }

    public final void setClipShape(Shape clipShape) {
        mivc.setClipShape(clipShape);
    }

    public final XpSlice getActiveSlice() {
        // Null when no frame is loaded.
        XpImage image = mivc.getFrame();

        return (image != null) ? image.getSlice() : null;
    }

    public int getFrameIndex() {
        // Always 0 here; subclasses may override.
        return 0;
    }

    public String[] getAnnotationGroups() {
        return mivc.getAnnotationGroups();
    }

    public String[] getAnnotationItems() {
        return mivc.getAnnotationItems();
    }

    public String[] getAnnotationItems(String group) {
        return mivc.getAnnotationItems(group);
    }

    public void setAnnotationGroup(String group, boolean tf) {
        mivc.setAnnotationGroup(group, tf);
    }

    public void setAnnotationItems(String[] items, boolean tf) {
        mivc.setAnnotationItems(items, tf);
    }

    public void queryAnnotationItems(String group[], boolean[] active) {
        mivc.queryAnnotationItems(group, active);
    }

    public boolean queryAnnotationItem(String item) {
        return mivc.queryAnnotationItem(item);
    }

    /**
     * Instantiates the generator by its public no-argument constructor and gives it the properties
     * before installing it; reflective failures keep the current generator, a non-generator class
     * throws ClassCastException.
     */
    public void setAnnotationGenerator(Class generatorClass, Properties props) {
        try {
            XpAnnotationGenerator gen = (XpAnnotationGenerator) generatorClass
                    .getConstructor().newInstance();

            if (gen != null) {
                gen.setProperties(props);

                mivc.setAnnotationGenerator(gen);
            }
        } catch (NoSuchMethodException e) {
        } catch (SecurityException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InstantiationException e) {
        } catch (InvocationTargetException e) {
        }
    }

    public XpAnnotationGenerator getAnnotationGenerator() {
        return mivc.getAnnotationGenerator();
    }

    public void setAnnotationColor(Color color) {
        mivc.setAnnotationColor(color);
    }

    public Color getAnnotationColor() {
        return mivc.getAnnotationColor();
    }

    public void setAnnotationVisible(boolean tf) {
        mivc.setAnnotationVisible(tf);
    }

    public boolean isAnnotationVisible() {
        return mivc.isAnnotationVisible();
    }

    /*** Projectors ***/
    protected void setImageLayerWindowing(int index, double width, double center) {
        // index is the layer number, with layer 0 as the base image, so layer n is list element
        // n-1; e.g. layer 2 gives element 1. A null list is a no-op; 0 or a number past the list
        // throws IndexOutOfBoundsException. The three helpers below follow the same rule.
        List l = mivc.getImageVc().getImageLayers();

        if (l != null) {
            ((XpImageLayer) l.get(index - 1)).setWindowing(width, center);
        }
    }

    protected void setImageLayerVideoInverted(int index, boolean tf) {
        List l = mivc.getImageVc().getImageLayers();

        if (l != null) {
            ((XpImageLayer) l.get(index - 1)).setVideoInverted(tf);
        }
    }

    protected void setImageLayerColorMap(int index, int[] colorMap) {
        List l = mivc.getImageVc().getImageLayers();

        if (l != null) {
            ((XpImageLayer) l.get(index - 1)).setColorMap(colorMap);
        }
    }

    protected void resetImageLayerWindowing(int index) {
        List l = mivc.getImageVc().getImageLayers();

        if (l != null) {
            ((XpImageLayer) l.get(index - 1)).resetWindowing();
        }
    }

    public void setColorMap(int video, int[] colorMap) {
        // Layer 0 stores the table and installs a color model built from it, with null giving no
        // model; other layers get the raw table.
        if (video == 0) {
            JamiIndexColorModel icm = null;

            if (colorMap != null) {
                icm = new JamiIndexColorModel(colorMap);
            }
            _actColorMap = colorMap;
            XpImageRenderAttributes ira = getImageRenderAttributes();
            ira.setColormap(icm);
            setImageRenderAttributes(ira);
        } else {
            setImageLayerColorMap(video, colorMap);
        }
        // Fired with a null old value whichever layer changed, then repainted.
        firePropertyChange("COLOR_MAP",
                null, colorMap);
        auto_repaint();
    }

    // applies to the currently selected image layer
    public void setColorMap(int[] colorMap) {
        // Targets whatever layer selectImageLayer chose last.
        XpImage2DVc img2dvc = mivc.getImageVc();
        int curImageLayer = img2dvc.getImageLayer();
        setColorMap(curImageLayer, colorMap);
    }

    // layer 0 returns the cached map; other layers return their own table
    public int[] getColorMap() {
        XpImage2DVc img2dvc = mivc.getImageVc();
        int curImageLayer = img2dvc.getImageLayer();
        if (curImageLayer == 0) return _actColorMap;

        // Null when there is no layer list.
        List imageLayerList = img2dvc.getImageLayers();
        if (imageLayerList != null) {
            return ((XpImageLayer) imageLayerList.get(curImageLayer - 1)).getColorMapTable();
        }
        return null;
    }


    /*** Look Up Transforms ***/
    public synchronized void setWindowing(int video, double x, double y) {
        // x is width and y centre; negative widths are ignored. The interval [y - x/2, y + x/2] is
        // clamped end by end and width and centre recomputed, e.g. limits [0, 1000], width 400,
        // centre 900 give [700, 1100], then [700, 1000], width 300, centre 850.
        if (x < 0) return;
        // clamp the window interval to the configured limits
        double winmin_tmp = 0.0;
        double winmax_tmp = 0.0;

        double delta = x * 0.5;
        winmin_tmp = y - delta;
        winmax_tmp = y + delta;

        if (winmin_tmp < winLowerLimit) {
            winmin_tmp = winLowerLimit;
        } else if (winmin_tmp > winUpperLimit) {
            winmin_tmp = winUpperLimit;
        }

        if (winmax_tmp > winUpperLimit) {
            winmax_tmp = winUpperLimit;
        } else if (winmax_tmp < winLowerLimit) {
            winmax_tmp = winLowerLimit;
        }

        x = winmax_tmp - winmin_tmp;
        y = (winmax_tmp + winmin_tmp) * 0.5;

        double oldMin = 0;
        double oldMax = 0;
        if (video == 0) {

            XpImageRenderAttributes ira = getImageRenderAttributes();
            oldMin = ira.getWindowMin();
            oldMax = ira.getWindowMax();
            ira.setWindowing(x, y);
            setImageRenderAttributes(ira);
        } else {
            // Old values come from getWinMin/getWinMax, which read the currently selected layer.
            oldMin = getWinMin();
            oldMax = getWinMax();
            setImageLayerWindowing(video, x, y);
        }

        // Events are fired only for ends that moved, with the clamped values.
        if (winmin_tmp != oldMin) {
            firePropertyChange("winMin",
                    oldMin, winmin_tmp);
        }

        if (winmax_tmp != oldMax) {
            firePropertyChange("winMax",
                    oldMax, winmax_tmp);
        }
        auto_repaint();
    }

    public synchronized void setWindowing(double x, double y) {
        // Applies to the current layer.
        XpImage2DVc img2dvc = mivc.getImageVc();
        int curImageLayer = img2dvc.getImageLayer();
        setWindowing(curImageLayer, x, y);
    }

    public void setWinMinMax(double min, double max) {
        // e.g. min 100, max 300 give width 200, centre 200; max below min gives a negative width,
        // which setWindowing ignores.
        double width = max - min;
        double center = (max + min) * 0.5;

        setWindowing(width, center);
    }

    public double getWinMin() {
        // Layer 0 reads the render attributes, other layers their list element; 0.0 when there is
        // no list.
        XpImage2DVc img2dvc = mivc.getImageVc();
        int curImageLayer = img2dvc.getImageLayer();
        if (curImageLayer == 0) return getImageRenderAttributes().getWindowMin();

        List imageLayerList = mivc.getImageVc().getImageLayers();
        if (imageLayerList != null) {
            return ((XpImageLayer) imageLayerList.get(curImageLayer - 1)).getWindowMin();
        }
        return 0.0;
    }

    public final void setWinMin(double min) {
        // Keeps the current maximum and re-windows, so the clamping applies.
        setWinMinMax(min, getWinMax());
    }

    public double getWinMax() {
        // Same lookup as getWinMin for the upper end.
        XpImage2DVc img2dvc = mivc.getImageVc();
        int curImageLayer = img2dvc.getImageLayer();
        if (curImageLayer == 0) return getImageRenderAttributes().getWindowMax();

        List imageLayerList = mivc.getImageVc().getImageLayers();
        if (imageLayerList != null) {
            return ((XpImageLayer) imageLayerList.get(curImageLayer - 1)).getWindowMax();
        }
        return 0.0;
    }

    public final void setWinMax(double max) {
        // Keeps the current minimum and re-windows.
        setWinMinMax(getWinMin(), max);
    }

    public void resetWindowing() {
        XpImage2DVc img2dvc = mivc.getImageVc();
        int curImageLayer = img2dvc.getImageLayer();
        // Auto repaint is turned off so setWinMinMax and setVideoInverted don't each repaint; the
        // saved flag is restored and one repaint follows.
        boolean auto_repaintSaved = isAutoRepaint();
        
        if (curImageLayer == 0) {
            setAutoRepaint(false);//We don't need to refresh display by self.

            XpImage image = getFrame();
            if (image != null) {
                // Frame defaults, e.g. width 400, level 40, give min -160, max 240, then clamped
                // to the limits; with no frame only the repaint happens.
                double width = image.getDefaultWindowWidth();
                double center = image.getDefaultWindowLevel();

                setWinMinMax(center - width / 2, center + width / 2);
                setVideoInverted(false);//default inverted = false
            }
        } else {
            resetImageLayerWindowing(curImageLayer);
        }
        
        setAutoRepaint(auto_repaintSaved);
        auto_repaint();
    }

    public final void setWinUpperLimit(double upperLimit) {
        // A limit below the lower limit is rejected; if the current layer's maximum exceeds the
        // new limit it is re-windowed down to it.
        if (upperLimit >= winLowerLimit) {
            winUpperLimit = upperLimit;

            if (getWinMax() > winUpperLimit) {
                setWinMax(winUpperLimit);
            }
        }
    }

    public final double getWinUpperLimit() {
        return winUpperLimit;
    }

    public final void setWinLowerLimit(double lowerLimit) {
        // Mirror of setWinUpperLimit: rejected above the upper limit, and a lower current minimum
        // is raised.
        if (lowerLimit <= winUpperLimit) {
            winLowerLimit = lowerLimit;

            if (getWinMin() < winLowerLimit) {
                setWinMin(winLowerLimit);
            }
        }
    }


    public final double getWinLowerLimit() {
        return winLowerLimit;
    }


    public void setVideoInverted(int video, boolean flag) {
        // The change test reads isVideoInverted, i.e. the currently selected layer; an unchanged
        // flag fires no event and does not repaint.
        boolean oldFlag = isVideoInverted();

        if (oldFlag != flag) {
            if (video == 0) {
                XpImageRenderAttributes ira = getImageRenderAttributes();
                ira.setVideoInverted(flag);

                setImageRenderAttributes(ira);
            } else {
                setImageLayerVideoInverted(video, flag);
            }
            firePropertyChange("videoInverted",
                    oldFlag, flag);
            auto_repaint();
        }
    }

    public void setVideoInverted(boolean flag) {
        XpImage2DVc img2dvc = mivc.getImageVc();
        int curImageLayer = img2dvc.getImageLayer();
        setVideoInverted(curImageLayer, flag);
    }

    public boolean isVideoInverted() {
        // False when a non-zero layer is selected and there is no layer list.
        XpImage2DVc img2dvc = mivc.getImageVc();
        int curImageLayer = img2dvc.getImageLayer();
        boolean result = false;

        if (curImageLayer == 0) {
            result = getImageRenderAttributes().isVideoInverted();
        } else {
            List imageLayerList = mivc.getImageVc().getImageLayers();

            if (imageLayerList != null) {
                result = ((XpImageLayer) imageLayerList.get(curImageLayer - 1)).isVideoInverted();
            }
        }

        return result;
    }

    public double[] getRange() {
        XpMedicalImage2DVc midvc = getMedicalImageVc();
        XpPixelStatistics ps = null;

        // Null statistics leave the result as [0, 0]; otherwise it is [min, max].
        ps = midvc.getPixelStatistics(16);

        double[] range = new double[2];
        if (ps != null) {
            range[0] = ps.getMin();
            range[1] = ps.getMax();
        }
        return range;
    }

    /*** Coordinate Transforms ****/
    public void setZoom(double zf) {
        // Zero and negative factors are ignored.
        if (zf <= 0.0) {
            return;
        }
        XpImageRenderAttributes ira = getImageRenderAttributes();
        double oldValue = ira.getZoom();

        ira.setZoom(zf);
        setImageRenderAttributes(ira);
        firePropertyChange("zoom", oldValue, zf);
        auto_repaint();
    }

    public double getZoom() {
        return getImageRenderAttributes().getZoom();
    }

    public void setRotate(double deg) {
        // Stored in radians; getRotate converts back, and no property event is fired.
        XpImageRenderAttributes ira = getImageRenderAttributes();

        ira.setAngle(Math.toRadians(deg));
        setImageRenderAttributes(ira);
        auto_repaint();
    }

    public double getRotate() {
        return Math.toDegrees(getImageRenderAttributes().getAngle());
    }

    public void setPan(double x, double y) {
        XpImageRenderAttributes ira = getImageRenderAttributes();
        // Repaints first, then reports the pan read back from the attributes against currentPan
        // and copies it in as the new old value.
        ira.setPan(x, y);
        setImageRenderAttributes(ira);
        auto_repaint();
        Point2D pan = ira.getPan();
        firePropertyChange("pan",
                currentPan,
                pan);
        currentPan.setLocation(pan);
    }

    public void setPanY(double y) {
        XpImageRenderAttributes ira = getImageRenderAttributes();
        // Changes only y, keeping the stored x; the event follows as in setPan.
        ira.setPan(ira.getPanX(), y);
        setImageRenderAttributes(ira);
        auto_repaint();

        Point2D pan = ira.getPan();
        firePropertyChange("pan",
                currentPan,
                pan);
        currentPan.setLocation(pan);
    }

    public double getPanY() {
        return getImageRenderAttributes().getPanY();
    }

    public void setPanX(double x) {
        XpImageRenderAttributes ira = getImageRenderAttributes();
        // Changes only x, keeping the stored y.
        ira.setPan(x, ira.getPanY());
        setImageRenderAttributes(ira);
        auto_repaint();

        Point2D pan = ira.getPan();
        firePropertyChange("pan",
                currentPan,
                pan);
        currentPan.setLocation(pan);

    }

    public double getPanX() {
        return getImageRenderAttributes().getPanX();
    }

    public void flipVertical() {
        XpImageRenderAttributes ira = getImageRenderAttributes();
        // Toggles the orientation on the attributes object, then sets it back so the image
        // component applies it.
        ira.getImageOrientation().flipVertical();
        setImageRenderAttributes(ira);
        auto_repaint();
    }

    public void flipHorizontal() {
        XpImageRenderAttributes ira = getImageRenderAttributes();
        ira.getImageOrientation().flipHorizontal();
        setImageRenderAttributes(ira);
        auto_repaint();
    }

    public void resetPanZoom() {
        XpImageRenderAttributes ira = getImageRenderAttributes();
        // Resets the affine on the attributes without updating currentPan or firing events.
        ira.resetAffine();
        setImageRenderAttributes(ira);
        auto_repaint();
    }

    /***  mouse control  ****/
    public synchronized void addKeyListener(KeyListener l) {
        // Listener registration is redirected to the image component, so listeners get events from
        // the image area and the getters below report that component's lists.
        mivc.getImageVc().addKeyListener(l);
    }

    public synchronized void addMouseListener(MouseListener l) {
        mivc.getImageVc().addMouseListener(l);
    }

    public synchronized void addMouseMotionListener(MouseMotionListener l) {
        mivc.getImageVc().addMouseMotionListener(l);
    }

    public synchronized void addMouseWheelListener(MouseWheelListener l) {
        mivc.getImageVc().addMouseWheelListener(l);
    }

    public synchronized void addFocusListener(FocusListener l) {
        // Falls back to this viewport while mivc is unset; the focus getter does not.
        if (mivc != null) {
            mivc.getImageVc().addFocusListener(l);
        } else {
            super.addFocusListener(l);
        }
    }

    public synchronized void removeKeyListener(KeyListener l) {
        mivc.getImageVc().removeKeyListener(l);
    }

    public synchronized void removeMouseListener(MouseListener l) {
        mivc.getImageVc().removeMouseListener(l);
    }

    public synchronized void removeMouseMotionListener(MouseMotionListener l) {
        mivc.getImageVc().removeMouseMotionListener(l);
    }

    public synchronized void removeMouseWheelListener(MouseWheelListener l) {
        mivc.getImageVc().removeMouseWheelListener(l);
    }

    public synchronized void removeFocusListener(FocusListener l) {
        if (mivc != null) {
            mivc.getImageVc().removeFocusListener(l);
        } else {
            super.removeFocusListener(l);
        }
    }

    public synchronized KeyListener[] getKeyListeners() {
        return mivc.getImageVc().getKeyListeners();
    }

    public synchronized MouseListener[] getMouseListeners() {
        return mivc.getImageVc().getMouseListeners();
    }

    public synchronized MouseMotionListener[] getMouseMotionListeners() {
        return mivc.getImageVc().getMouseMotionListeners();
    }

    public synchronized MouseWheelListener[] getMouseWheelListeners() {
        return mivc.getImageVc().getMouseWheelListeners();
    }

    public synchronized FocusListener[] getFocusListeners() {
        return mivc.getImageVc().getFocusListeners();
    }

    /***  Annotation  ****/
    public final boolean isAnnotationTooltip() {
        // Tooltip state lives on the annotation component.
        return mivc.getAnnotationVc().isAnnotationTooltip();
    }

    public final void setAnnotationTooltip(boolean tf) {
        mivc.getAnnotationVc().setAnnotationTooltip(tf);
    }

    public final void setFitToViewport(boolean tf) {
        mivc.getImageVc().setFitToViewport(tf);
    }

    public final boolean getFitToViewport() {
        return mivc.getImageVc().getFitToViewport();
    }

    public final void syncScene() {
        // ROIs first, then user annotations; both can set invalidateFlag, and the layout is
        // revalidated once for both.
        syncROI();
        syncUserAnnotation();
        if (invalidateFlag) {
            invalidate();
            validate();
            invalidateFlag = false;
        }
    }


	/***  Regions of Interest  ****/
    private XpImageRoiVc getRoiVc(int idx) {
        // Callers ask for slots 0, 1, 2 in order, so a missing slot is always the next one and is
        // created, added to the image component and appended.
        XpImageRoiVc roiVc = null;

        if (idx < roiList.size()) {
            roiVc = (XpImageRoiVc) roiList.get(idx);
        } else {
            roiVc = new XpImageRoiVc();

            getMedicalImageVc().getImageVc().add(roiVc);
            roiList.add(roiVc);

            invalidateFlag = true;
        }
        return roiVc;
    }

    protected void syncROI() {
        // Clip actors take the lowest slots, then the others; each actor passes through one loop
        // only, so j ends equal to numActors.
        List actors = getRois();
        int numActors = (actors != null) ? actors.size() : 0;
        int j = 0;

        // add clip ROIs
        for (int i = 0; i < numActors; i++) {
            RoiActor actor = (RoiActor) actors.get(i);

            if (actor instanceof ClipRoiActor) {
                XpImageRoiVc roiVc = getRoiVc(j);

                // Reassigns only when the slot holds a different actor.
                if (roiVc.getRoiActor() != actor) {
                    roiVc.setRoiActor(actor);
                }
                j++;

                roiVc.setVisible(true);
            }
        }

        // add non-clip ROIs;  non-clip ROIs are on top of clip ROIs
        for (int i = 0; i < numActors; i++) {
            RoiActor actor = (RoiActor) actors.get(i);

            if (!(actor instanceof ClipRoiActor)) {
                XpImageRoiVc roiVc = getRoiVc(j);

                if (roiVc.getRoiActor() != actor) {
                    roiVc.setRoiActor(actor);
                }
                j++;
                roiVc.setVisible(true);
                // A selected non-clip ROI requests focus as it is synced.
                if (actor.isSelected()) {
                    roiVc.requestFocus();
                }
            }
        }

        // remove unscheduled ROI actors
        for (int i = numActors; i < roiList.size(); i++) {
            XpImageRoiVc roiVc = (XpImageRoiVc) roiList.get(i);

            roiVc.setRoiActor(null);
            roiVc.setVisible(false);

            invalidateFlag = true;
        }
    }

	/***  User Annotations  ****/
    protected void syncUserAnnotation() {
        List actors = getUserAnnos();
        // A null list returns at once without hiding existing slots.
        if (actors == null) return;
        int numActors = actors.size();
        // Same object as the field, read through the final getter.
        XpMedicalImage2DVc mivc = this.getMedicalImageVc();
        for (int i = 0; i < numActors; i++) {
            XpUserAnnotationModel userAnnoModel = (XpUserAnnotationModel) actors.get(i);
            XpUserAnnotationVc uAnnoVc;
            // Existing slots get the model at the same position; new ones are created, added and
            // appended.
            if (i < uAnnoList.size()) {
                uAnnoVc = (XpUserAnnotationVc) uAnnoList.get(i);
                uAnnoVc.getUserAnnotationModel();
                uAnnoVc.setUserAnnotationModel(userAnnoModel);
            } else {
                uAnnoVc = new XpUserAnnotationVc(userAnnoModel);
                mivc.getImageVc().add(uAnnoVc);
                uAnnoList.add(uAnnoVc);
                invalidateFlag = true;
            }
            // Slot visibility follows the model's own flag.
            uAnnoVc.setVisible(userAnnoModel.isVisible());
        }

        // Slots past the list are hidden, not removed.
        for (int i = numActors; i < uAnnoList.size(); i++) {
            XpUserAnnotationVc uAnnoVc = (XpUserAnnotationVc) uAnnoList.get(i);
            uAnnoVc.setVisible(false);
            invalidateFlag = true;
        }
    }

	/***  Clipping Mode  ****/
    public final void setClipGraphics(boolean tf) {
        mivc.getImageVc().setClipGraphics(tf);
    }

    public final boolean isClipGraphics() {
        return mivc.getImageVc().isClipGraphics();
    }

	/*** Active Annotations ****/
    public String[] getAnnotationSegments() {
        return mivc.getAnnotationVc().getAnnotationSegments();
    }

    public void setActiveAnnotationListener(String segment, MouseInputListener l) {
        mivc.getAnnotationVc().setActiveAnnotationListener(segment, l);
    }

    public void setActiveAnnotationListener(String segment, MouseInputListener l, String position) {
        mivc.getAnnotationVc().setActiveAnnotationListener(segment, l, position);
    }

    public void clearActiveAnnotationListener(String segment) {
        mivc.getAnnotationVc().clearActiveAnnotationListener(segment);
    }

    public void clearActiveAnnotationListeners() {
        mivc.getAnnotationVc().clearActiveAnnotationListeners();
    }

	/*** for Fusion ***/

    public Capable getCapable(String capableName) {
        try {
            // Only FusionCapable is handled here, and only when the image component supports
            // fusion and the subclass implements it; unknown names and other cases go to the
            // superclass.
            if (Class.forName(capableName) == FusionCapable.class) {
                if (mivc.getImageVc().isFusionCapable() &&
                        this instanceof FusionCapable) {
                    return this;
                }
            }
        } catch (ClassNotFoundException e) {
        }
        return super.getCapable(capableName);
    }

    public void selectImageLayer(int index) {
        // Later per-layer getters and setters without a layer argument use this selection; the
        // event carries the old and new index.
        int oldIndex = mivc.getImageVc().getImageLayer();

        mivc.getImageVc().selectImageLayer(index);
        firePropertyChange("IMAGE_LAYER_PROPERTY",
                oldIndex, index);
    }

    public int getNumImageLayers() {
        return mivc.getImageVc().getNumImageLayers();
    }

    public int getImageLayer() {
        return mivc.getImageVc().getImageLayer();
    }

    public void setPixelCombiner(XjFusionPixelCombiner pc) {
        mivc.getImageVc().setPixelCombiner(pc);
    }

    public XjFusionPixelCombiner getPixelCombiner() {
        return mivc.getImageVc().getPixelCombiner();
    }

    public void removeUserAnnotVc(XpUserAnnotationVc vc) {
        // Removes from the pool only; the component stays in the image component, and later slots
        // shift down one position.
        uAnnoList.remove(vc);
    }
}
