/*
 * Swing panel that hosts a T3DComponent volume renderer and forwards camera, windowing, colour
 * map, render style, fragment program and state calls to it. An annotation overlay is stacked on
 * top of the renderer, and ROI views and user annotation views are added as child components and
 * tracked in maps and lists. Loading a volume resets the annotation generator, wraps the volume in
 * a DicomSource, rebuilds the annotation model, and only then hands the volume to the renderer.
 * T3DAnnotConfig reads the camera to place orientation labels on the overlay. Every constructor
 * calls setT3DComponent before initViewport, because the second adds the component the first
 * stores.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.StdAnno.ApStyle;
import com.ge.med.idc.ActiveAnnotationCapable;
import com.ge.med.idc.Capable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.ComponentCapable;
import com.ge.med.idc.ComponentCreationListener;
import com.ge.med.idc.ComponentCreator;
import com.ge.med.idc.OffScreenCapable;
import com.ge.med.idc.Selectable;
import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.T3DRenderEngine;
import com.ge.med.idc.T3DRenderStyleCapable;
import com.ge.med.idc.T3DStateCapable;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.idc.XjDicomObject;
import com.ge.med.idc.XjFragmentProgram;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpAnnotationVc;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageRoiVc;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpStackLayout;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.XpUserAnnotationVc;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.annotation.XpAnnotationConfig;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.annotation.XpAnnotationModel;
import com.ge.med.terra.jami.annotation.XpApdAnnotation;
import com.ge.med.terra.jami.annotation.XpApdAnnotationGenerator;
import com.ge.med.terra.jami.annotation.XpMRCTApdAnnotationConfig;
import com.ge.med.terra.jami.annotation.XpRASAnnotation;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.jami.image.XpBufferedImage;
import com.ge.med.terra.jami.j3d.remote.RmClient3DEngine;
import com.ge.med.terra.jami.remote.RmRenderSession;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;
import com.ge.med.terra.jami.roi.j3d.Roi3DStatImage;
import com.ge.med.terra.jami.roi.j3d.T3DStatImage;
import com.ge.med.terra.jami.roi.j3d.Xp3DRoiVc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.event.MouseInputListener;

/**
 * viewport of T3DComponent.
 */

public class T3DViewport extends XpViewport
        implements T3DCapable, FrameOwner,XpImageRenderAttributesOwner,
                   WindowLevelCapable, ColorMapCapable, ROICapable, 
                   UserAnnoCapable, OffScreenCapable,
                   T3DRenderStyleCapable, T3DStateCapable, 
                   ActiveAnnotationCapable, AnnotCapable, 
                   Selectable, ComponentCreationListener
{
    /**
     * Reads and writes the renderer's state stream for getT3DState and setT3DState. It is created
     * at the end of initViewport, so those calls need a constructed viewport.
     */
    T3DSerializer serializer=null;
    /**
     * The renderer that does the work; most public methods delegate to it. dispose sets it to
     * null, and any later call that delegates to it throws NullPointerException.
     */
    private T3DComponent tc=null;
    /**
     * Current mouse controller; setMouseController swaps it and moves its listeners between
     * controllers.
     */
    private XpMouseController mc=null;
    /**
     * Source of DICOM values for annotations: a DicomSource built from a volume, a model that is
     * itself an XpDicomObject, or null when nothing is loaded.
     */
    private XpDicomObject dobj=null;
    /**
     * Generator that builds the annotation model in init; cleanup resets it on each volume change.
     */
    private XpAnnotationGenerator ag=null;

    /**
     * Overlay that paints the annotation model; initViewport adds it to the renderer.
     */
    private XpAnnotationVc annotVc=new XpAnnotationVc();
    
    /**
     * Maps each RoiActor to the view component that shows it, so add(RoiActor) ignores duplicates
     * and remove(RoiActor) can find the component.
     */
    private Map rois=new HashMap();
    /**
     * Maps each user annotation model to its view component, for the same duplicate check and
     * removal lookup.
     */
    private Map uannos=new HashMap();
    /**
     * ROIs in the order they were added; getRoi returns the last entry.
     */
    private List roilist=new ArrayList();
    /**
     * User annotation models in the order they were added, as returned by getUserAnnos.
     */
    private List uannolist=new ArrayList();

    /**
     * While set, the viewport is in creation mode: the mouse controller is off and the measurement
     * cursor is shown.
     */
    private ComponentCreator componentCreator=null;
    /**
     * Cursor in use before creation mode started, restored when the creator is detached or
     * finishes.
     */
    private Cursor oldCursor=null;

    /**
     * Icon loaded from the resources next to XpSingularPort when the class is loaded; it supplies
     * the image for the measurement cursor.
     */
    public static final ImageIcon CROSS_ICON = 
	 new ImageIcon( XpSingularPort.class.getResource("measureCursor.gif") );
    /**
     * Custom cursor whose hotspot sits at the icon's centre, e.g. a 32x32 icon gives hotspot
     * (16,16).
     */
    public static final Cursor MEASUREMENT_CURSOR = 
	 Toolkit.getDefaultToolkit().createCustomCursor( CROSS_ICON.getImage( ), 
							 new Point(CROSS_ICON.getIconWidth()/2,CROSS_ICON.getIconHeight()/2), 
							 "Measurement" );

    /**
     * Properties passed to the last generator that was built successfully; clone reuses them so
     * the copy gets an equal generator.
     */
    private Properties annotationGeneratorProps;

    // fires a selection event whenever the 3D component is pressed
    private MouseListener selectionListener=new MouseAdapter(){
        // Fires on every press with false as the old value and true as the new one, so listeners
        // are told each time, not only on a change.
        public void mousePressed(MouseEvent me)
        {
            firePropertyChange("COMPONENT_SELECTED", false, true);
        }
    };

    /**
     * Opens a 512x512 frame showing the volume, for quick viewing.
     */
    public static JFrame showVolume(XjVolumeInfo vi)
    {
	JFrame frm=new JFrame();
	// Closing this frame ends the whole JVM, so the helper suits standalone use only.
	frm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	T3DViewport vp=new T3DViewport();
	vp.setPreferredSize(new Dimension(512, 512));
	frm.setContentPane(vp);
	frm.pack();
	frm.setVisible(true);
	// The volume is set after the frame is packed and shown, so the renderer already has its size
	// when the volume arrives.
	vp.setVolume(vi);
	return frm;
    }
    
    /*
     *Selectable.
     */ 
    private boolean selected_=false;

    /**
     * Default constructor with a new, default renderer.
     */
    public T3DViewport() {this(new T3DComponent());}
    /**
     * Wraps an existing renderer; setT3DComponent must run first because initViewport adds tc to
     * the panel.
     */
    public T3DViewport(T3DComponent tc)
    {
        setT3DComponent(tc);
        initViewport();
    }
    
    /**
     * Builds a renderer around the given engine.
     */
    public T3DViewport(T3DRenderEngine rdengine)
    {
        setT3DComponent(new T3DComponent(rdengine));
        initViewport();
    }
    
    /**
     * Builds a renderer on a remote engine for the named volume in the session.
     */
    public T3DViewport(RmRenderSession session, String volumeName)
    {
    	RmClient3DEngine rdengine = new RmClient3DEngine(session, volumeName);
        setT3DComponent(new T3DComponent(rdengine));
        initViewport();              
    }
    
    /**
     * Builds a new viewport of the same runtime class that copies the generator, volume layers,
     * per-layer display settings, camera state, size and child overlays. If the class cannot be
     * built reflectively, for example because it lacks a public no-argument constructor, a plain
     * T3DViewport is used instead.
     */
    public Object clone()
    {
        T3DViewport vp;
        try
        {
            vp=(T3DViewport)getClass().newInstance();
        }
        catch(IllegalAccessException iae)
        {
            vp=new T3DViewport();
        }
        catch(InstantiationException ie)
        {
            vp=new T3DViewport();
        }
        // Rebuilds the generator from this one's class and stored properties, rather than sharing
        // the instance.
        vp.setAnnotationGenerator(getAnnotationGenerator().getClass(),
                                  annotationGeneratorProps);

        // Setting the volume model fills layer 0 of the copy, which is why the layer loop below
        // starts at 1.
        vp.setVolumeModel(getVolumeModel());
        int numlayers=tc.getNumVolumeLayers();
        T3DComponent ntc=vp.getT3DComponent();

        // Adds the extra layers in order, e.g. three layers on this viewport add layers 1 and 2 to
        // the copy.
        for(int i=1; i<numlayers; i++)
            ntc.addVolumeLayer(tc.getVolumeModel(i));
        vp.getT3DComponent().setPixelCombiner(tc.getPixelCombiner());

        // Window, inversion and colour map are read per selected layer, so both renderers are
        // switched to each layer in turn and the original selection is restored afterwards.
        int layer_=tc.getVolumeLayer();
        for(int i=0; i<numlayers; i++)
        {
            // Selecting the layer on this renderer changes its visible selection for the length of
            // the loop.
            tc.selectVolumeLayer(i);
            ntc.selectVolumeLayer(i);
            ntc.setWinMinMax(tc.getWinMin(), tc.getWinMax());
            ntc.setVideoInverted(tc.isVideoInverted());
            int[] cm=tc.getColorMap();
            if(cm!=null)
                ntc.setColorMap(cm);
        }
        // Restores the original layer on both, so the copy ends on the same active layer as this
        // viewport.
        tc.selectVolumeLayer(layer_);
        ntc.selectVolumeLayer(layer_);
        // Copies the serialized renderer state through the stream getT3DState returns, then copies
        // the view height.
        vp.setT3DState(getT3DState());
        vp.setViewHeight(getViewHeight());
        
        vp.setSize(getSize());
        vp.setPreferredSize(getPreferredSize());
        vp.getT3DComponent().setSize(getT3DComponent().getSize());
        // The copy is rendered before ROIs are cloned, because the new T3DStatImage objects are
        // tied to the new viewport.
        vp.forceRenderContents();
        T3DComponent rtc=this.getT3DComponent();
        int ncomp=rtc.getComponentCount();
        Component comp;
        for(int i=0; i<ncomp; i++)
        {
            comp=rtc.getComponent(i);
            // Only ROI views whose actor is an XpStatisticsRoi are copied; other ROI views are
            // skipped.
            if (comp instanceof Xp3DRoiVc)
            {
                Xp3DRoiVc rvc=(Xp3DRoiVc)comp;
                RoiActor ra=rvc.getRoiActor();
                if(ra instanceof XpStatisticsRoi)
                {
                    XpStatisticsRoi ros=(XpStatisticsRoi)ra;
                    // The actor is cloned and given a new statistics image bound to the copy,
                    // using the old image's reference slice.
                    RoiActor nra=(RoiActor)ros.clone();
                		
                    T3DStatImage ti=(T3DStatImage)ros.getImage();
                    // Assumes the existing ROI image is a T3DStatImage; any other image type makes
                    // this cast throw ClassCastException.
                    T3DStatImage nti=new T3DStatImage(vp, nra,ti.getReferenceSlice());
                		
                    Xp3DRoiVc nrvc = null;
                    try
                    {
                        // Builds the view with the same subclass through its (RoiActor, boolean,
                        // boolean) constructor, passing the view-lock flag and true.
                        nrvc =
                         (Xp3DRoiVc) comp.getClass().getConstructor(
                           new Class[] { RoiActor.class, boolean.class,
                                boolean.class }).newInstance(
                           new Object[] { nra, rvc.isViewLock(),
                                Boolean.TRUE });
                    }
                    catch (SecurityException e)
                    {
                        e.printStackTrace();
                    }
                    catch (NoSuchMethodException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (InstantiationException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                    catch (InvocationTargetException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // If the reflective constructor is missing or fails, a plain Xp3DRoiVc
                        // with the same arguments is used, so every copied ROI gets a view.
                        if(nrvc==null)
                        {
                            nrvc=new Xp3DRoiVc(nra, rvc.isViewLock(), true);
                        }
                    }
                    // The image is attached after the view is built, and the clone starts
                    // unselected.
                    nra.setImage(nti);                
                    vp.getT3DComponent().add(nrvc);
                    nra.setSelected(false);
                }
            }    
            else if (comp instanceof XpUserAnnotationVc)
            {
                // User annotations are cloned and added through add(XpUserAnnotationModel), so the
                // copy's map and list record them.
                XpUserAnnotationModel nuam=
                    (XpUserAnnotationModel)((XpUserAnnotationVc)comp).getUserAnnotationModel().clone();
                vp.add(nuam);
                nuam.setSelected(false);
            }
            else
            {
                // Any other child is copied only if its class has a public no-argument clone
                // method. A missing clone is skipped silently, and other reflective failures are
                // printed.
                Component clonedComp;
                try
                {
                    // getMethod finds only public methods, so the isPublic test below always
                    // passes for a method found here.
                    Method clonem=comp.getClass().getMethod("clone");
                    if(Modifier.isPublic(clonem.getModifiers()))
                    {                    
                        clonedComp=(Component)clonem.invoke(comp);
                        vp.getT3DComponent().add(clonedComp);
                    }
                    
                }
                catch (SecurityException e)
                {
                    e.printStackTrace();
                }
                catch (NoSuchMethodException e)
                {
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Lays out the copy again after the child components are added.
        vp.invalidate();
        vp.validate();
        return vp;
    }
    
    public void forceRenderContents()
    {
        tc.forceRenderContents();
    }

    /**
     * Sets up the default generator, black background, stacking layout, overlay, default mouse
     * controller and serializer, in that order.
     */
    private void initViewport()
    {
      // Without properties, e.g. the default generator is set up with null properties.
      setAnnotationGenerator(T3DAnnotationGenerator.class, null);
      
      setBackground(Color.black);
      setLayout(new XpStackLayout());
      add(tc);
      // Index 0 places the overlay first among the renderer's children, so Swing paints it over
      // the other children.
      tc.add(annotVc, 0);

      // The local variable shadows the field; setMouseController stores it in the field.
      DefaultT3DMouseController mc=new DefaultT3DMouseController();
      setMouseController(mc);

      // Created last, once tc is in place.
      serializer=new T3DSerializer(this);
    }

    /**
     * Keeps the panel and the renderer the same colour; tc can be null while a superclass
     * constructor calls this method.
     */
    public void setBackground(Color color)
    {
        super.setBackground(color);
        if(tc!=null)
          tc.setBackground(color);
    }

    /**
     * Releases the controller, generator and renderer. Afterwards tc, annotVc, dobj and ag are all
     * null, so delegating methods and cleanup can no longer be used.
     */
    public void dispose()
    {
        super.dispose();
        setMouseController(null);
        if(ag!=null) ag.reset();
        dobj=null;
        ag=null;
        if(tc!=null)
        {
            // The renderer is detached from the panel before it is disposed and its overlay
            // removed.
            remove(tc);
            tc.dispose();
            tc.remove(annotVc);
            tc=null;
            annotVc=null;
        }
    }

    /**
     * volume render style
     */
    public final void setRenderStyle(String rs){tc.setRenderStyle(rs);}
    public final String getRenderStyle(){return tc.getRenderStyle();}

    /**
     * Stores the renderer and re-fires each of its property changes from this viewport, so
     * listeners of the viewport also see renderer events such as COMPONENT_SELECTED.
     */
    private void setT3DComponent(T3DComponent _tc)
    {
        // The selection listener is taken off a previous renderer so it is not left on a component
        // no longer shown.
        if(tc!=null)
            tc.removeMouseListener(selectionListener);
      tc=_tc;
      // A new anonymous listener is added on each call and never removed.
      tc.addPropertyChangeListener(new PropertyChangeListener(){
          public void propertyChange(PropertyChangeEvent pce)
          {
              firePropertyChange(pce.getPropertyName(),
                                 pce.getOldValue(), pce.getNewValue());
          }
      });
    }

    /**
     * Looks up a capability on the superclass first and falls back to the renderer; null means
     * neither has it.
     */
    public Capable getCapable(String name)
    {
      Capable cap=super.getCapable(name);
      if(cap==null && tc!=null)
        cap=tc.getCapable(name);
      return cap;
    }

    // annotation
    public final void setAnnotationGenerator(Class agClass,
                                             Properties props)
    {
      // Builds the generator through its public no-argument constructor. Any reflective failure is
      // swallowed, leaving the previous generator and stored properties unchanged.
      try
      {
        // A successful newInstance never returns null, so the branch below always runs after it.
        ag=(XpAnnotationGenerator)agClass.getConstructor().newInstance();
        if (ag!=null)
        {
          this.annotationGeneratorProps = props;
          ag.setProperties(props);
        }
      }
      catch(NoSuchMethodException ne)
      {}
      catch (SecurityException e1)  
      {}
      catch (InvocationTargetException e2)
      {}
      catch (IllegalArgumentException e3)
      {}
      catch (IllegalAccessException e4)
      {}
      catch (InstantiationException e5)
      {}
    }
    public final XpAnnotationGenerator getAnnotationGenerator()
    {
      return ag;
    }
    /**
     * Requires a generator; after dispose ag is null and this throws NullPointerException.
     */
    private void cleanup()
    {
      ag.reset();
    }
    /**
     * Resets the generator, then either clears everything for null or wraps the volume as the
     * DICOM source before passing it to the renderer.
     */
    public void setVolume(XjVolumeInfo xv)
    {
      cleanup();
      // For null the renderer volume is cleared first, then init clears the annotation model
      // because dobj is null.
      if(xv==null)
      {
          dobj=null;
          tc.setVolume(null);
          init();
          return;
      }

      // The volume info is used as a DICOM object, with the slice-thickness element handled
      // specially by DicomSource.
      dobj=new DicomSource(xv);
      // Builds the annotation model before tc receives the volume.
      init();
      tc.setVolume(xv);

      repaint();
    }

    public XpDicomObject getDicomSource()
    {
      return dobj;
    }

    /**
     * Builds a new annotation model from the generator and DICOM source, or clears the model when
     * there is no source.
     */
    private void init()
    {
        if(dobj!=null)
        {
        	XpAnnotationModel am=null;
        	// An APD generator needs only the DICOM source; other generators also take the
        	// renderer's current medical image.
        	if (ag instanceof XpApdAnnotationGenerator)
          {
        		am = ((XpApdAnnotationGenerator)ag).getAnnotation(dobj);
          }
        	else
          {
          	am = ag.getAnnotation(tc.getMedicalImage(), dobj);
          }
            annotVc.setAnnotationModel(am);
            XpImageRenderAttributes ira=tc.getImageRenderAttributes();
            // Each load with a DICOM source resets windowing to width 1200 and level 600 through
            // the render attributes.
            ira.setWindowing(1200, 600);
            tc.setImageRenderAttributes(ira);
        }
        else
        {
            annotVc.setAnnotationModel(null);
        }
    }

    public void setProperty(String key, Object prop)
    {
      tc.setProperty(key, prop);
      repaint();
    }
    public Object getProperty(String key)
    {
       return tc.getProperty(key);
    }

    public final XpImage getFrame()
    {
      return tc.getFrame();
    }

    public final T3DComponent getT3DComponent(){return tc;}
    public final XpAnnotationVc getAnnotationVc(){return annotVc;}

    /**
     * Always returns one element, the renderer's current medical image.
     */
    public XpMedicalImage[] getImages()
    {
        XpMedicalImage[] xmi=new XpMedicalImage[1];
        xmi[0]=tc.getMedicalImage();
        return xmi;
    }

    public void refreshContents(){tc.refresh();}

    /**
     * The position is ignored; the single rendered frame is returned for every index.
     */
    public XpImage getImageAt(int position)
    {
        return tc.getFrame();
    }

    public void getWorldBounds(double[] lower, double[] upper, double[] center, double[] wd)
    {tc.getWorldBounds(lower,upper,center,wd);}

    public void setLookPoint(double[] lookPoint){tc.setLookPoint(lookPoint);}
    public double[] getLookPoint(double[] it){return tc.getLookPoint(it);}

    public void setEyePoint(double[] _eye){tc.setEyePoint(_eye);}
    public double[] getEyePoint(double[] it){return tc.getEyePoint(it);}

    public void setUp(double[] up){tc.setUp(up);}
    public double[] getUp(double[] it){return tc.getUp(it);}
    public void setCamera(double[] eye, double[] look, double[] up)
    {
      tc.setCamera(eye,look,up);
    }


    public void setViewHeight(double height)
    {tc.setViewHeight(height);}

    public double getViewHeight()
    {return tc.getViewHeight();}


    public void setAspectRatio(double aspect)
    {tc.setAspectRatio(aspect);}

    public double getAspectRatio()
    {return tc.getAspectRatio();}

    public void setViewClip(double[] clip){tc.setViewClip(clip);}
    public double[] getViewClip(double[] clip){return tc.getViewClip(clip);}

    public void setPerspective(boolean perspective)
    {tc.setPerspective(perspective);}

    public boolean isPerspective(){return tc.isPerspective();}

    public void setImageRenderAttributes(XpImageRenderAttributes ira)
    {tc.setImageRenderAttributes(ira);}

    public XpImageRenderAttributes getImageRenderAttributes()
    {return tc.getImageRenderAttributes();}

    // WindowLevelCapable
    public synchronized void setWindowing(double wd, double lv)
    {
      // auto_repaint comes from the superclass and runs after the renderer has the new values.
      tc.setWindowing(wd, lv);
      auto_repaint();
    }

    public void setWinMinMax(double min, double max){tc.setWinMinMax(min, max);}

    public double getWinMin(){return tc.getWinMin();}
    public final void setWinMin(double winMin)
      {tc.setWinMin(winMin);}

    public double getWinMax()
    {return tc.getWinMax();}
    public final void setWinMax(double winMax){tc.setWinMax(winMax);}

    public void resetWindowing()
    {
      tc.resetWindowing();
      auto_repaint();
    }
    public final void setWinUpperLimit(double winMax)
      {tc.setWinUpperLimit(winMax);}
    public final double getWinUpperLimit()
      {return tc.getWinUpperLimit();}
    public final void setWinLowerLimit(double winMin)
      {tc.setWinLowerLimit(winMin);}
    public final double getWinLowerLimit()
      {return tc.getWinLowerLimit();}

    public void setVideoInverted(boolean video_inverted)
    {tc.setVideoInverted(video_inverted); auto_repaint();}
    public boolean isVideoInverted(){return tc.isVideoInverted();}
    public double[] getRange(){return tc.getRange();}

    //ROICapale
    protected Component addComponent(Component comp)
    {
        // Adds to the renderer, not the panel, so the view is laid over the rendered image, then
        // lays out and repaints.
        Component comp1=tc.add(comp);
        this.invalidate();
        this.validate();
        this.repaint();
        // Tells listeners about an ROI only when the view has a non-null actor; the viewport goes
        // along with the event.
        if(comp instanceof XpImageRoiVc)
        {
            RoiActor roi=((XpImageRoiVc)comp).getRoiActor();
            if(roi!=null)
            	firePropertyChange("ROI_ADDED", null, roi, this);
        }
        return comp1;
    }
    /**
     * Mirror of addComponent: removes from the renderer, lays out, repaints, and fires ROI_REMOVED
     * for ROI views with an actor.
     */
    protected void removeComponent(Component comp)
    {
        tc.remove(comp);
        this.invalidate();
        this.validate();
        this.repaint();
        if(comp instanceof XpImageRoiVc)
        {
            RoiActor roi=((XpImageRoiVc)comp).getRoiActor();
            if(roi!=null)
            	firePropertyChange("ROI_REMOVED",null, roi, this);
        }
    }
    /**
     * Adding the same ROI twice does nothing, because the map already holds its view.
     */
    public void add(RoiActor roi)
    {
        // A new ROI gets an Xp3DRoiVc and a T3DStatImage bound to this viewport before its view is
        // added.
        XpImageRoiVc cvc=(XpImageRoiVc)rois.get(roi);
        if(cvc==null)
        {
            cvc=new Xp3DRoiVc(roi);
            roilist.add(roi);
            rois.put(roi, cvc);
            roi.setImage(new T3DStatImage(this, roi));
            addComponent(cvc);
        }
    }

    /**
     * ROI views are recorded and placed on the renderer; other components go to the panel through
     * the superclass.
     */
    public Component add(Component comp)
    {
        if(comp instanceof XpImageRoiVc)
        {
            XpImageRoiVc cvc=(XpImageRoiVc)comp;
            RoiActor roi=cvc.getRoiActor();
            roilist.add(roi);
            rois.put(roi, cvc);
            // An ROI that already has a Roi3DStatImage keeps it; any other image is replaced with
            // a T3DStatImage for this viewport.
            if(!(roi.getImage() instanceof Roi3DStatImage))
                    roi.setImage(new T3DStatImage(this, roi));
            return addComponent(comp);
        }
        return super.add(comp);
    }

    /**
     * For ROI views, drops the bookkeeping, clears the ROI's image and takes the view off the
     * renderer; super.remove then runs for every component.
     */
    public void remove(Component comp)
    {
        if(comp instanceof XpImageRoiVc)
        {
            XpImageRoiVc cvc=(XpImageRoiVc)comp;
            RoiActor roi=cvc.getRoiActor();
            roilist.remove(roi);
            rois.remove(roi);
            roi.setImage(null);
            removeComponent(comp);
        }
        super.remove(comp);
    }

    public List getRois(){return roilist;}

    /**
     * Returns false for an ROI this viewport does not know, with nothing changed.
     */
    public boolean remove(RoiActor roi)
    {
        XpImageRoiVc cvc=(XpImageRoiVc)rois.get(roi);
        if(cvc!=null)
        {
            roilist.remove(roi);
            rois.remove(roi);
            roi.setImage(null);
            removeComponent(cvc);
            return true;
        }
        return false;
    }
    /**
     * Most recently added ROI, or null when there is none.
     */
    public RoiActor getRoi()
    {
        int size=roilist.size();
        if(size>0)
            return (RoiActor)roilist.get(size-1);
        return null;
    }

    /**
     * Moves the viewport into or out of creation mode, detaching any previous creator first so
     * only one is attached at a time.
     */
    public void setComponentCreator(ComponentCreator componentCreator)
    {
	// The previous creator is unhooked and the saved cursor restored before the new one is stored.
	if(this.componentCreator != null)
	{
	    getT3DComponent().setCursor( oldCursor );
	    this.componentCreator.removeViewport(this, getT3DComponent());
	    this.componentCreator.removeComponentCreationListener(this);
	    this.componentCreator = null;
	}
        this.componentCreator = componentCreator;
	// Creation mode needs the mouse controller off so that presses reach the creator rather than
	// the camera controls.
	if(componentCreator != null)
	{
	    componentCreator.addViewport(this, getT3DComponent());
	    componentCreator.addComponentCreationListener(this);
	    // The cursor is saved before the measurement cursor replaces it, so it can be put back
	    // later.
	    oldCursor = getT3DComponent().getCursor();
	    disableMouseController();
	    getT3DComponent().setCursor( MEASUREMENT_CURSOR );
	}
	else
	{
	    enableMouseController();
	}
    }
    
    public ComponentCreator getComponentCreator()
    {
    	return componentCreator;
    }

    /**
     * Adding the same model twice does nothing; a new model gets an XpUserAnnotationVc on the
     * renderer.
     */
    public void add(XpUserAnnotationModel uam)
    {
        XpUserAnnotationVc uavc=(XpUserAnnotationVc)uannos.get(uam);
        if(uavc==null)
        {
            uavc=new XpUserAnnotationVc(uam);
            uannolist.add(uam);
            uannos.put(uam, uavc);
            addComponent(uavc);
        }
    }

    /**
     * Returns false when the model was never added.
     */
    public boolean remove(XpUserAnnotationModel uam)
    {
        XpUserAnnotationVc uavc=(XpUserAnnotationVc)uannos.get(uam);
        if(uavc!=null)
        {
            uannolist.remove(uam);
            uannos.remove(uam);
            removeComponent(uavc);
            return true;
        }
        return false;
    }

    public List getUserAnnos()
    {
        return uannolist;
    }
    public XjVolumeModel getVolumeModel(){return tc.getVolumeModel();}
    public XjVolumeInfo getVolume(){return tc.getVolume();}

    public void setOverlayColorMap(int[] _colormap)
    {tc.setOverlayColorMap(_colormap);}

    /**
     * Resets the generator and rebuilds annotations before the renderer gets the model. A model
     * that is not an XpDicomObject and not null leaves the previous DICOM source in place, so
     * annotations keep reading the earlier source.
     */
    public void setVolumeModel(XjVolumeModel model)
    {
      cleanup();
      if(model instanceof XpDicomObject)
        dobj=(XpDicomObject) model;
      else if(model==null)
        dobj=null;
      init();

      tc.setVolumeModel(model);

      repaint();
    }



    public final XpMouseController getMouseController(){return mc;}

    /**
     * Detaches the controller from the renderer and clears its target; the controller itself stays
     * stored for a later enable.
     */
    public void disableMouseController()
    {
        if (mc!=null)
        {
            mc.setTarget(null);
            tc.removeMouseListener(mc);
            tc.removeMouseMotionListener(mc);
            if (mc instanceof PropertyChangeListener)
              tc.removePropertyChangeListener((PropertyChangeListener)mc);
            // The wheel listener sits on the viewport panel rather than on the renderer.
            if(mc instanceof MouseWheelListener)
                removeMouseWheelListener((MouseWheelListener)mc);
        }
    }

    /**
     * Attaches the controller to the renderer and wheel events to the panel. The controller's
     * PropertyChangeListener is not added back here, although disable removes it.
     */
    public void enableMouseController()
    {
        if (mc!=null)
        {
            mc.setTarget(this);

            tc.addMouseListener(mc);
            tc.addMouseMotionListener(mc);
            if(mc instanceof MouseWheelListener)
                addMouseWheelListener((MouseWheelListener)mc);
        }
        // Removing before adding keeps exactly one selection listener on the renderer, however
        // often this is called.
        tc.removeMouseListener(selectionListener);
        tc.addMouseListener(selectionListener);
    }
    protected MouseListener getSelectionListener()
    {
    	return selectionListener;
    }
    /**
     * Replaces the controller only when it differs, moving the listeners from the old one to the
     * new.
     */
    public final void setMouseController(XpMouseController mc)
    {
      // Passing the same controller again skips the swap but still re-registers the selection
      // listener below.
      if (mc!=this.mc)
      {
        disableMouseController();
        this.mc=mc;
        enableMouseController();
        if (mc!=null)
          mc.setTarget(this);
      }
      // The selection listener is registered once more, so even a null controller leaves selection
      // events working.
      tc.removeMouseListener(selectionListener);
      tc.addMouseListener(selectionListener);
    }

    // OffScreenCapable
    public final BufferedImage getImage(BufferedImage svbimg, String option)
    {
        // With no image given, a new ARGB image of the viewport size is created and returned
        // without pixels being written into it.
        BufferedImage bimg=svbimg;
        if(bimg==null)
        {
            Dimension dim=this.getSize();
            bimg=new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);  
        }
        if(option != null)
        {
            // Options are split on an equals sign followed by whitespace, so "annotation= off"
            // gives the tokens annotation and off and hides the overlay.
            String[] tokens = option.split("=\\s");
            for (int i = 0; i < tokens.length; i++)
            {
                if (tokens[i].equals("annotation"))
                {
                    // Skips the value token once it is used, so "off" is not read as a key.
                    if (i+1 < tokens.length && tokens[i+1].equals("off"))
                    {
                        annotVc.setVisible(false);
                        i++;
                    }
                }
                else if (tokens[i].equals("graphics"))
                {
                    // do nothing for 3D
                }
            }
        }

        // Only TYPE_USHORT_GRAY targets receive pixels; any other type is returned as it is.
        switch(bimg.getType())
        {
            case BufferedImage.TYPE_USHORT_GRAY:
                BufferedImage bimgf=(BufferedImage)((XpBufferedImage)getFrame()).getPixelData();
                // Copies raw 16-bit samples only when the frame matches the target's width, height
                // and type; otherwise the target is left untouched.
                if(bimgf.getWidth()==bimg.getWidth() &&
                   bimgf.getHeight()==bimg.getHeight() &&
                   bimgf.getType()==BufferedImage.TYPE_USHORT_GRAY)
                {
                    short[] src=((DataBufferUShort)bimgf.getRaster().getDataBuffer()).getData();
                    short[] dst=((DataBufferUShort)bimg.getRaster().getDataBuffer()).getData();
                    // A whole-buffer copy, valid because both rasters have the same size and
                    // sample type.
                    System.arraycopy(src, 0, dst, 0, src.length);
                }
                break;
            default:
                break;
        }
        return bimg;
    }
    
    // T3DRenderStyleCapable
    public String [] getSupportedRenderStyles()
    { return tc.getSupportedRenderStyles(); }
    
    // Add T3D Task Monitor
    public void addTaskMonitor(TaskMonitor _mon)
    {
    	tc.addTaskMonitor(_mon);
    }
    
    // Remove T3D Task Monitor
    public void removeTaskMonitor(TaskMonitor _mon)
    {
    	tc.removeTaskMonitor(_mon);
    }

    //Serialize T3D State
    public InputStream getT3DState()
    {
        return serializer.getT3DState();
    }
    
    //DeSerialize T3D State
    public void setT3DState(InputStream _is)
    {
        // The event carries null for both values, which property change support still fires, so
        // listeners are always told the state was replaced.
        serializer.setT3DState(_is);
        firePropertyChange("t3dstate", null, null);
    }

    /**
     * Border calls go to the renderer once it exists, so the border is drawn around the rendered
     * image.
     */
    public javax.swing.border.Border getBorder()
    {
        if(tc!=null)
            return tc.getBorder();
        return super.getBorder();
    }

    /**
     * Before the renderer exists the border is stored on the panel itself.
     */
    public void setBorder(javax.swing.border.Border border)
    {
        if(tc!=null)
            tc.setBorder(border);
        else
            super.setBorder(border);
    }

    public double[] getInitialUp(){return tc.getInitialUp();}
    public void setInitialUp(double[] up){tc.setInitialUp(up);}
    public double[] getInitialView(){return tc.getInitialView();}
    public void setInitialView(double[] view){tc.setInitialView(view);}

    /**
     * Applies the flag to both the panel and the renderer.
     */
    public void setAutoRepaint(boolean _flag)
    {
        super.setAutoRepaint(_flag);
        if(tc!=null)
            tc.setAutoRepaint(_flag);
    }

    public String[] getAnnotationSegments()
    {
        return getAnnotationVc().getAnnotationSegments();
    }
    public void setActiveAnnotationListener(String segname,
             MouseInputListener malistener)
    {
        getAnnotationVc().setActiveAnnotationListener(segname, malistener);
    }
    public void setActiveAnnotationListener(String segname,
                        MouseInputListener malistener, String group)
    {
        getAnnotationVc().setActiveAnnotationListener(segname, malistener, group);
    }
    public void clearActiveAnnotationListener(String segname)
    {
        getAnnotationVc().clearActiveAnnotationListener(segname);
    }
    public void clearActiveAnnotationListeners()
    {
        getAnnotationVc().clearActiveAnnotationListeners();
    }


    //AnnotCapable;
    protected void applyAnnotationLanguage(String language)
    {
        super.applyAnnotationLanguage(language);
        // The local ag shadows the field; only an APD generator takes the language.
        XpAnnotationGenerator ag=getAnnotationGenerator();
        if(ag instanceof XpApdAnnotationGenerator)
        {
            ((XpApdAnnotationGenerator)ag).setLanguage(language);
        }
    }

    /**
     * Returns null when no annotation model exists; the other annotation queries below also return
     * null or false in that case.
     */
    public String [] getAnnotationGroups()
    {
        String strs[]=null;
        XpAnnotationModel aModel = annotVc.getAnnotationModel();
        if (aModel != null)
        {
            strs = aModel.getAnnotationGroups();
        }
        return strs;
    }
    
    public String [] getAnnotationItems()
    {
        String strs[]=null;
        XpAnnotationModel aModel = annotVc.getAnnotationModel();
        if (aModel != null)
        {
            strs = aModel.getAnnotationItems();
        }
        return strs;
    }
    
    public String [] getAnnotationItems(String _anno)
    {
        String strs[]=null;
        XpAnnotationModel aModel = annotVc.getAnnotationModel();
        if (aModel != null)
        {
            strs = aModel.getAnnotationItems(_anno);
        }
        return strs;
    }
    
    public void setAnnotationGroup(String _g, boolean _b)
    {
        XpAnnotationModel aModel = annotVc.getAnnotationModel();
        if (aModel != null)
        {
            aModel.setAnnotationGroup(_g, _b);
        }
    }
    
    public void setAnnotationItems(String[] _s, boolean _b)
    {
        XpAnnotationModel aModel = annotVc.getAnnotationModel();
        if (aModel != null)
        {
            aModel.setAnnotationItems(_s, _b);
        }
    }

    public void queryAnnotationItems(String[] _s, boolean[] _b)
    {
        XpAnnotationModel aModel = annotVc.getAnnotationModel();
        if (aModel != null)
        {
            aModel.queryAnnotationItems(_s, _b);
        }
    }

    /**
     * False both for an item that is off and when there is no annotation model.
     */
    public boolean queryAnnotationItem(String _anno)
    {
        XpAnnotationModel aModel = annotVc.getAnnotationModel();
        if (aModel != null)
        {
            return aModel.queryAnnotationItem(_anno);
        }
        return false;
    }

    public void setAnnotationVisible(boolean _visible)
    {
        annotVc.setVisible(_visible);
    }

    public boolean isAnnotationVisible()
    {
        return annotVc.isVisible();
    }

    public void setAnnotationColor(Color _c)
    {
        annotVc.setForeground(_c);
    }

    public Color getAnnotationColor()
    {
        return annotVc.getForeground();
    }

    public void setColorMap(int[] colorMap){ tc.setColorMap(colorMap); }
    public int[] getColorMap(){ return tc.getColorMap(); }

    public int addFragmentProgram(XjFragmentProgram _fp)
    {
    	return tc.addFragmentProgram(_fp);
    }
    public int removeFragmentProgram(XjFragmentProgram _fp)
    {
    	return tc.removeFragmentProgram(_fp);
    }
    public int getNumFragmentPrograms()
    {
    	return tc.getNumFragmentPrograms();
    }

    /*
     *Selectable
     */
    public boolean isSelected(){return selected_;}

    /**
     * Stores the flag only; no property change event is fired.
     */
    public void setSelected(boolean selected)
    {
        boolean oldSelected=selected_;
        selected_=selected;
    }

    public void componentAddedNotification(ComponentCapable cc)
    {
    }

    /**
     * Called when the creator finishes a component. It leaves creation mode, restores the cursor
     * and controller, and gives focus to ROIs that are visible and selected.
     */
    public void componentCreationNotification(ComponentCapable cc)
    {
        // Unlike setComponentCreator, this unhooks the creator without touching the cursor first;
        // the cursor is restored just below.
        if(componentCreator!=null)
        {
            componentCreator.removeViewport(this, getT3DComponent());
            componentCreator.removeComponentCreationListener(this);
            componentCreator=null;
        }
        // Puts back the cursor saved when creation mode began.
        getT3DComponent().setCursor(oldCursor);
        enableMouseController();
        // give focus to the selected, visible roi
        List rl=getRois();
        int n=rl.size();
        for(int i=0; i<n; i++)
        {
            // Assumes every mapped view is an Xp3DRoiVc; a different XpImageRoiVc added through
            // add(Component) would make this cast throw.
            Xp3DRoiVc rvc=(Xp3DRoiVc)rois.get(rl.get(i));
            if(rvc!=null && rvc.isVisible())
            {
                RoiActor ra=rvc.getRoiActor();
                if(ra!=null && ra.isSelected())
                    rvc.requestFocus();
            }
        }
    }

    protected Map getRoiMap(){return rois;}
    protected Map getUserAnnotationMap(){return uannos;}
    protected List getRoiList(){return roilist;}
    protected List getUserAnnotationList(){return uannolist;}
 

    /**
     * Adapts a DICOM object to XpDicomObject, replacing the slice-thickness element with the depth
     * of the current view clip when that depth is positive.
     */
    private class DicomSource implements XpDicomObject
    {
        private XjDicomObject dobj=null;
        private double[] clip=new double[2];
        /**
         * Thickness seen on the last request, starting at -1 so the first request resets the
         * annotation style unless the value found equals -1.
         */
        private double curr_thickness=-1;
        public DicomSource(XjDicomObject dobj)
        {
            this.dobj=dobj;
        }

        /**
         * Counts the elements for which getValue returned 1, that is, elements that could not be
         * found.
         */
        public int getValues(XpDicomElement[] elements)
        {
            int n=0;
            for(int i=0; i<elements.length; i++)
                if(getValue(elements[i])==1)
                    n++;
            return n;

        }

        /**
         * Fills element.value and returns 0 when a value is found or the thickness element is
         * handled, or returns 1 when the source has no value.
         */
        public int getValue(XpDicomElement element)
        {
            if(element.group==0x18 && element.element==0x50)
            {
               // Reads the renderer's near and far clip distances into the reused two-element
               // array.
               getViewClip(clip);
               // Worked example: clip {-5, 5} gives 10, so element.value becomes the string
               // "10.0".
               double thickness=Math.abs(clip[0])+Math.abs(clip[1]);
               if (thickness > 0)
                  element.value=""+thickness;
               else
               {
                  // With zero clip depth the stored value is used instead; if none is stored,
                  // thickness stays 0 and the value is left untouched.
                  Object obj=dobj.getValue(element.group, element.element);
                  if(obj!=null)
                  {
                     // The stored value is parsed as a double, so a value that is not numeric
                     // throws NumberFormatException.
                     thickness=Double.parseDouble(""+obj);
                     element.value=obj;
                  }
               }
               // A change in thickness resets the APD style, so annotation text is rebuilt with
               // the new value.
               if(curr_thickness!=thickness)
               {
                   XpAnnotationModel xam=annotVc.getAnnotationModel();
                   if(xam instanceof XpApdAnnotation)
                   {
                       ((XpApdAnnotation)xam).getApStyle().reset();
                   }
               }
               // The thickness element always returns 0, even when no value could be set.
               curr_thickness=thickness;
               return 0;

            }
            // Every other element is looked up directly in the wrapped source.
            Object obj=dobj.getValue(element.group, element.element);
            if(obj!=null)
            {
               element.value=obj;
               return 0;
            }
            else
                return 1;
        }
    }

    /**
     * APD generator that keeps track of each annotation it creates, so that reset can dispose all
     * of them.
     */
    public static class T3DAnnotationGenerator extends XpApdAnnotationGenerator
    {
        /**
         * Annotations created since the last reset; reset empties it.
         */
        private Vector amvector=new Vector();

        public XpApdAnnotation createApdAnnotation(XpDicomObject dobj,
                                                   ApStyle ApStyle)
        {
            T3DAnnotation t3dam=new T3DAnnotation(dobj, ApStyle);
            amvector.add(t3dam);
            return t3dam;
        }

        /**
         * Disposes every tracked annotation before the superclass reset runs.
         */
        public void reset()
        {
            for(int i=0, n=amvector.size(); i<n; i++)
            {
                ((T3DAnnotation)amvector.get(i)).dispose();
            }
            amvector.clear();
            super.reset();
        }

    }
    /**
     * APD annotation whose config depends on the DICOM source, as described on
     * getAnnotationConfig.
     */
    private static class T3DAnnotation extends XpApdAnnotation
    {
        public T3DAnnotation(XpDicomObject dobj, ApStyle ApStyle)
        {
            super(dobj, ApStyle);
        }

        /**
         * Element (0x8, 0x60) is read from the DICOM source. The value "PT" selects the PETFull
         * config; anything else, including a missing value, gets T3DAnnotConfig.
         */
        public XpAnnotationConfig getAnnotationConfig(Class clas)
        {
            XpDicomElement de=new XpDicomElement(0x8, 0x60);
            getDicomObject().getValue(de);
            if("PT".equals(de.value))
                return new XpMRCTApdAnnotationConfig.PETFull();
            return new T3DAnnotConfig();
        }
    }

    /**
     * Config that adds orientation labels from the 3D camera to the MR/CT layout, along with
     * render attributes and ROI information.
     */
    public static class T3DAnnotConfig extends XpMRCTApdAnnotationConfig
    {

        private Dimension dim=new Dimension();
        private XpRASAnnotation rasanno=new XpRASAnnotation();
        private double[] up=new double[3];
        private double[] lookpt=new double[3];
        private double[] eyept=new double[3];
        /**
         * Three corner points, reused on every configuration, that feed the orientation
         * calculation.
         */
        private CPoint[] rascorners=new CPoint[3];
        private JnVector3d u=new JnVector3d();
        private JnVector3d r=new JnVector3d();
        private JnVector3d v=new JnVector3d();

        public T3DAnnotConfig()
        {
            for(int i=0; i<rascorners.length; i++)
            rascorners[i]=new CPoint((byte)2);
        }

        /**
         * Does nothing when the overlay has no model. The view must be a T3DComponent, otherwise
         * the cast throws ClassCastException.
         */
        public void configAnnotation(XpAnnotationVc xavc, JComponent xvc)
        {
            XpAnnotationModel xam=xavc.getAnnotationModel();
            // Cast before the null check, so a wrong view type fails even when there is no model.
            T3DComponent t3dc=(T3DComponent)xvc;
            if(xam==null)
                return;
            setT3DRASCorners(xavc, t3dc);
            setRenderAttributes(xavc, t3dc);
            setROIInfo(xavc, t3dc);
        }
        /**
         * Builds a camera basis in v, u and r from eye, look point and up. With eye at the origin,
         * look along -z and up +y: v=(0,0,-1), u starts as (0,-1,0), r=(1,0,0), and u ends as
         * (0,-1,0).
         */
        private void calc_cam(double[] eye, double[] look, double[] up)
        {
            // v is the unit viewing direction from the eye to the look point.
            v.set(look[0]-eye[0], look[1]-eye[1], look[2]-eye[2]);
            v.normalize();
            u.set(-up[0], -up[1], -up[2]);
            u.normalize();
            // r=u×v, normalized, is the screen-right direction; the up vector is negated first so
            // that r points right.
            JnVector3d.cross(u,v,r);
            r.normalize();
            // Recomputes u as v×r, so all three vectors are orthogonal even if the given up was
            // not exactly perpendicular to the view.
            JnVector3d.cross(v,r,u);

            u.normalize();
        }

        /**
         * Finds three corners of the visible area in world space and turns them into north, south,
         * east and west labels on the annotation model.
         */
        private void setT3DRASCorners(XpAnnotationVc xavc, T3DComponent t3dc)
        {
            XpAnnotationModel xam=xavc.getAnnotationModel();
            double viewHeight=0, areaHeight=0, areaWidth=0, aspectRatio=0, pixelWidth=0, pixelHeight=0;

            if(xam==null)
                return;

            t3dc.getSize(dim);

            int nWidth=dim.width, nHeight=dim.height;
            // Halves by shifting, which rounds down, e.g. a width of 401 gives 200.
            int nHalfWidth=(nWidth >> 1), nHalfHeight=(nHeight >> 1);

            viewHeight=t3dc.getViewHeight();
            aspectRatio=t3dc.getAspectRatio();
            // World size of the view: width is height times aspect ratio. E.g. view height 200 and
            // aspect 1 on a 400x400 panel give 0.5 world units per pixel.
            areaWidth=viewHeight*aspectRatio;
            areaHeight=viewHeight;
            pixelWidth=areaWidth/nWidth;
            pixelHeight=areaHeight/nHeight;


            t3dc.getEyePoint(this.eyept);
            t3dc.getLookPoint(this.lookpt);
            t3dc.getUp(this.up);
	    // The up vector is scaled to unit length before use, because it sets the vertical offsets
	    // of the corners.
	    double	length = Math.sqrt(this.up[0]*this.up[0]+this.up[1]*this.up[1]+this.up[2]*this.up[2]);

	    this.up[0] /= length;
	    this.up[1] /= length;
	    this.up[2] /= length;

	    calc_cam(this.eyept, this.lookpt, this.up);

            // Corner 0 is top-left: the look point plus half the height along up, minus half the
            // width along r. With the example above and look at the origin, this gives
            // (-100,100,0).
            rascorners[0].x=lookpt[0]+this.up[0]*pixelHeight*nHalfHeight-r.x*pixelWidth*nHalfWidth;
            rascorners[0].y=lookpt[1]+this.up[1]*pixelHeight*nHalfHeight-r.y*pixelWidth*nHalfWidth;
            rascorners[0].z=lookpt[2]+this.up[2]*pixelHeight*nHalfHeight-r.z*pixelWidth*nHalfWidth;
            // Corner 1 is top-right, e.g. (100,100,0).
            rascorners[1].x=lookpt[0]+this.up[0]*pixelHeight*nHalfHeight+r.x*pixelWidth*nHalfWidth;
            rascorners[1].y=lookpt[1]+this.up[1]*pixelHeight*nHalfHeight+r.y*pixelWidth*nHalfWidth;
            rascorners[1].z=lookpt[2]+this.up[2]*pixelHeight*nHalfHeight+r.z*pixelWidth*nHalfWidth;
            // Corner 2 is bottom-right, e.g. (100,-100,0).
            rascorners[2].x=lookpt[0]-this.up[0]*pixelHeight*nHalfHeight+r.x*pixelWidth*nHalfWidth;
            rascorners[2].y=lookpt[1]-this.up[1]*pixelHeight*nHalfHeight+r.y*pixelWidth*nHalfWidth;
            rascorners[2].z=lookpt[2]-this.up[2]*pixelHeight*nHalfHeight+r.z*pixelWidth*nHalfWidth;

            // The RAS helper derives the edge labels from the three corners; they are stored as
            // properties named rasNorth, rasSouth, rasEast and rasWest.
            rasanno.set(rascorners[0], rascorners[1], rascorners[2]);

            String north=rasanno.getNorth(), south=rasanno.getSouth();
            String east=rasanno.getEast(), west=rasanno.getWest();

            xam.setProperty("rasSouth", south);
            xam.setProperty("rasNorth", north);
            xam.setProperty("rasEast", east);
            xam.setProperty("rasWest", west);

        }
    }
}
