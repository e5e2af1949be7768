/*
 * Shows a list of image scenes in a grid of child frame-visualizer ports and keeps render
 * settings, selection, annotations and listeners consistent across those ports. Images are wrapped
 * into scenes by createScene and kept in orgSceneList. When a multi-image operation is set,
 * sceneList instead holds scenes over the operation's output frames, and ports display sceneList.
 * Grid changes go through syncPorts, which creates or hides ports and then calls layoutImages.
 * layoutImages asks the subclass's doLayoutPorts to assign scenes to ports, then reconciles port
 * and scene selection states. Render setters act on the selected port or scene, and
 * updatePropRenderAttributes copies the result to other selected scenes and fires change events.
 * While cine is on, most image and grid changes are ignored.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.ActiveAnnotationCapable;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.ClipCapable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.ComponentCapable;
import com.ge.med.idc.ComponentCreator;
import com.ge.med.idc.DynamicLoadCapable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.FusionCapable;
import com.ge.med.idc.GSPSCapable;
import com.ge.med.idc.OnPortCapable;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.RowColCapable;
import com.ge.med.idc.SceneSelectionCapable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.idc.Sortable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.idc.XjImage;
import com.ge.med.idc.XjVolume;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.capable.CPICapable;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.ImageOpCapable;
import com.ge.med.terra.jami.capable.MultiImageOpCapable;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.RenderSettingsCapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.jami.filter.XpImageOp;
import com.ge.med.terra.jami.filter.XpMultiImageOp;
import com.ge.med.terra.jami.image.JVolumeImage;
import com.ge.med.terra.jami.image.XjMedicalImage;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;
import com.ge.med.terra.jami.platform.dm.XpDMgsps;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.jami.remote.RmRenderSession;
import com.ge.med.terra.jami.render.XpColorOverlay;
import com.ge.med.terra.jami.render.XpImagePixelAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.jami.render.XpImageRenderSettings;
import com.ge.med.terra.tap.dm.DMImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.event.MouseInputListener;

public abstract class XpCompositePort extends XpViewport implements CPICapable, GSPSCapable,
		AnnotCapable, OnPortCapable, RowColCapable, SelectionCapable, XpImageRenderAttributesOwner, SceneSelectionCapable, 
		PanZoomCapable, ClipCapable, WindowLevelCapable, ROICapable, UserAnnoCapable, ComponentCapable,
		ColorMapCapable, RenderSettingsCapable, ImageOpCapable, Sortable, XpMedicalImageListListener, 
		FramePositioningCapable, FrameCapable, MultiImageOpCapable, CineCapable, DynamicLoadCapable, ActiveAnnotationCapable, FusionCapable 
{ 

	/**
	 * Default borders for primary (cyan) and secondary (yellow) selected ports, 1 pixel wide; they
	 * seed primary and secondary, which every port created later receives.
	 */
	public static final Border PRIMARY_SELECTION = BorderFactory.createLineBorder(Color.cyan,1);
	public static final Border SECONDARY_SELECTION = BorderFactory.createLineBorder(Color.yellow,1);
	
	/**
	 * In scene selection mode, layoutImages copies each scene's selected state into the port
	 * showing it. In port selection mode, each port's state is pushed into its scene instead.
	 */
	public static final int    SCENE_SELECTION_MODE = 1;
	public static final int    PORT_SELECTION_MODE = 2;
	private int mode = SCENE_SELECTION_MODE;
	
	/**
	 * Under single selection, setPortSelection turns any request into a primary selection and
	 * clears the previous one. Under multi selection, a non-exclusive new primary demotes the old
	 * primary to secondary.
	 */
	public static final int	   SINGLE_SELECTION = 1;
	public static final int    MULTI_SELECTION = 2;
	private int selPolicy = SINGLE_SELECTION;

	private Border primary   = PRIMARY_SELECTION;
	private Border secondary = SECONDARY_SELECTION;

	/**
	 * The grid starts at 2 rows by 2 columns; rows times columns is the number of visible ports,
	 * matching the four slots portSelectedState starts with.
	 */
	private XpDynamicGridLayout gridLayout = new XpDynamicGridLayout(2,2);
	/**
	 * Every child port ever created, in creation order; ports beyond rows*cols are hidden by
	 * syncPorts rather than removed, so indices stay stable.
	 */
	private List loList = new ArrayList();
	/**
	 * sceneList is what ports display and orgSceneList holds the scenes of the images given to
	 * setImages; both name the same list object unless a multi-image operation is set.
	 */
	private List sceneList = new ArrayList();
	private List orgSceneList = sceneList;
	/**
	 * Set by doInvalidate and consumed by callRepaint, so that several layout changes cost one
	 * invalidate/validate pass before the repaint.
	 */
	private boolean pendingInv = false;	
	private String rendererType = null;
	/**
	 * While non-null, sceneList is derived from the operation's output, so the add and remove
	 * image methods refuse to edit it and return -1.
	 */
	private XpMultiImageOp mio = null;	
	
	// Selection states: 0 = not selected, 1 = primary selection, 2 = secondary selection
	private int [] portSelectedState = new int[4];
	/**
	 * Index of the primary selected port, or -1 for none; getPort returns null for -1, so
	 * getSelectedPort then yields null.
	 */
	private int selPort = -1;
	/**
	 * Scene index shown by the selected port, recomputed at the end of layoutImages; the
	 * render-attribute accessors fall back to this scene when no port is selected.
	 */
	private int selSceneIdx = -1;
	
	/**
	 * interpolationHint is what ports currently use, cineQuality replaces it while cine runs, and
	 * prev holds the hint to restore when cine stops.
	 */
	private Object interpolationHint = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
	private Object cineQuality = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
	private Object prev = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
    /**
     * Last color-map table set on layer 0, returned by getColorMap for that layer; setImages
     * clears it.
     */
    private int[] icm = null;
	/**
	 * Clip shapes are kept so that ports created later get the same clips in createChildPort.
	 */
	private Shape clip  = null;
	private Shape iclip = null;	
	
    /**
     * Maps an active-annotation token to a two-element list of listener and group name (null when
     * none), replayed on each new port.
     */
    private Map amap = new HashMap();

	/**
	 * Port controls keyed by class, pushed to existing ports by addPortControl and replayed on
	 * each new port.
	 */
	private Map pcmap = new HashMap();

	/**
	 * Layout manager class given to each port; setOnPortLayoutManager accepts only classes
	 * assignable to LayoutManager.
	 */
	private Class layoutClass = XpOnPortLayoutManager.class;
	/**
	 * A null color leaves new ports with their own annotation color; aVis is applied to every new
	 * port.
	 */
	private Color aColor = null;
	private boolean aVis = true;
	
	/**
	 * Annotation generator class and its properties are always passed together, to current ports
	 * and to ports created later.
	 */
	private Class agClass = null;
    private Properties props = null;
    
    // Used to retain annotation state setting across layouts
    
    private AnnotationState as = new AnnotationState();
    
	/**
	 * One pixel-attributes object per layer position, up to 16, shared by all scenes' layers at
	 * that position when render attributes are shared; indexed by the scene's layer count before a
	 * layer is added.
	 */
	private XpImagePixelAttributes[] layerIPA = new XpImagePixelAttributes[16];	
	
	/**
	 * Handed to every scene created while shared mode is on, so one change to it affects all those
	 * scenes at once.
	 */
	private XpImageRenderAttributes sharedIRA 	= new XpImageRenderAttributes();
	/**
	 * Snapshot of the selected port's attributes from the last updatePropRenderAttributes call; it
	 * is compared against the new values to decide which pan, zoom and window events to fire.
	 */
	private XpImageRenderAttributes oldIRA = new XpImageRenderAttributes();

	/**
	 * isSharedIRA is read only when scenes are created, so changing it affects only scenes built
	 * afterwards; isSyncIRA makes the selected port's attributes get copied onto other selected
	 * scenes.
	 */
	private boolean isSharedIRA = false;
	private boolean isSyncIRA = true;
	private boolean fitToViewport = true;
	private boolean clip_graphics = true;
	private XpViewportManager vpm = null;
	
	/**
	 * Maps a display position to a sceneList index after sorting; null means natural order.
	 * getScene applies it, so most scene indices in this class are display positions.
	 */
	private Integer [] sortMap = null;
	private PortComparator pc = new PortComparator();	
	private Comparator comparator = null;
	
	private boolean debug = false;

	/**
	 * Window limits start at the whole double range, so no clamping happens until a limit is set.
	 */
	private double winUpperLimit = Double.MAX_VALUE; 
	private double winLowerLimit = -Double.MAX_VALUE; 

	private boolean annotTooltip = true;
	
	private boolean mousewheelPaging = true;
	private boolean keyboardPaging = true;
	
	/**
	 * Attached to each port's image component for keyboard and mouse-wheel paging.
	 */
	private KeyboardWheelManager kwm = new KeyboardWheelManager(this);

	/**
	 * Started and stopped by setCine at the current cine rate.
	 */
	private XpCineMotor projector = new XpCineMotor(this, 10);
	private boolean cineOn = false;
	private int cineRate = 10;
	/**
	 * startOffset and endOffset bound a frame range; their setters keep start <= end and both
	 * below the frame count.
	 */
	private int startOffset = 0;
	private int endOffset = 0;
	private int cineSkip = 1;
	private int cineMode = 0;
	private XjFusionPixelCombiner fpc = null;
	
	/**
	 * Listeners added to this container are recorded here so createChildPort can attach them to
	 * ports created later.
	 */
	private ArrayList mwListeners = new ArrayList();
	private ArrayList mListeners = new ArrayList();
	private ArrayList mmListeners = new ArrayList();
	private ArrayList kbListeners = new ArrayList();

	/**
	 * Registered on the multi-image operation for its sync event; refresh then rebuilds the
	 * derived scenes from the original images.
	 */
	private PropertyChangeListener miopSyncPCL = new PropertyChangeListener(){
		public void propertyChange( PropertyChangeEvent pe ){
			refresh();
		}				
	};
	
	/**
	 * Registered on each scene for component add and remove events. ROI and user-annotation
	 * components are re-fired as ROI_ and USERANNO_ events with the scene as source, and other
	 * component types are ignored.
	 */
	private PropertyChangeListener componentPCL = new PropertyChangeListener(){
		public void propertyChange( PropertyChangeEvent pe ){	
			
			Object p = pe.getNewValue();
			String s = pe.getPropertyName();
			
			if( p instanceof RoiActor ){
				if( s.equals( "COMPONENT_ADDED" ) ){
					firePropertyChange( "ROI_ADDED", null, p, pe.getSource() );
				}
				else if( s.equals( "COMPONENT_REMOVED" ) ){
					firePropertyChange( "ROI_REMOVED", null, p, pe.getSource() );
				}
				return;
			}
			
			if( p instanceof XpUserAnnotationModel ){
				if( s.equals( "COMPONENT_ADDED" ) ){
					firePropertyChange( "USERANNO_ADDED", null, p, pe.getSource() );
				}
				else if( s.equals( "COMPONENT_REMOVED" ) ){
					firePropertyChange( "USERANNO_REMOVED", null, p, pe.getSource() );
				}
				return;				
			}
		}
	};
	
	/**
	 * When a render session is set, child ports are built with it and the renderer type; otherwise
	 * only the renderer type, or neither, is used.
	 */
	private RmRenderSession renderSession = null;
	private J3DVolumeModel j3d_vm = null;

	/**
	 * Replaces the cine motor that setCine starts and stops; a motor already running is not
	 * stopped here.
	 */
	public void setProjector( XpCineMotor projector ){
		this.projector = projector;
	}

	/** 
	 * create a composite port using default layout and viewport renderer
	 */	
	public XpCompositePort(){
		init();
	}

	/** 
	 * create a composite port using default viewport renderer and given selection policy.
	 * 
	 * @param selectionPolicy - SINGLE_SELECTION, MULTI_SELECTION 
	 * @param selectionMode - SCENE_SELECTION_MODE, PORT_SELECTION_MODE
	 */
	public XpCompositePort( int selectionPolicy, int selectionMode ){
		selPolicy = selectionPolicy;
		mode = selectionMode;
		init();
	}
	
	/** 
	 * create a composite port using given renderer type
	 * 
	 * @param rendererType
	 */
	public XpCompositePort( String rendererType ){
		this.rendererType = rendererType;
		init();
	}	
	
	/** 
	 * create a composite port using given renderer type and selection policy
	 * 
	 * @param rendererType
	 * @param selectionPolicy - SINGLE_SELECTION, MULTI_SELECTION 
	 * @param selectionMode - SCENE_SELECTION_MODE, PORT_SELECTION_MODE
	 */	
	public XpCompositePort( String rendererType, int selectionPolicy, int selectionMode ){
		this.selPolicy = selectionPolicy;
		mode = selectionMode;
		this.rendererType = rendererType;
		init();
	}
	
	/**
	 * Selection policy and mode keep their defaults of single selection and scene selection mode.
	 */
	public XpCompositePort( RmRenderSession renderSession, String rendererType ){
	   this.renderSession = renderSession;
	   this.rendererType = rendererType;
	   init();
	}		

	/**
	 * The listener is added through the overridden addMouseListener, so it is recorded in
	 * mListeners and reaches ports created later too.
	 */
	protected void initListeners(){
		addMouseListener( new PortMouseListener() );
	}
	
	/**
	 * Called once from the constructors. It adds the PortMouseListener, and through the overridden
	 * addMouseListener the child ports get it too.
	 */
	private void init(){
		setLayout( gridLayout );
		initListeners();
	}

	/**
	 * Copies this port's state into another composite port, which must be an XpCompositePort or
	 * the cast throws. The shared and sync flags are set before setImages because the target's
	 * setImages builds its scenes with createScene, which chooses shared or own attributes from
	 * the flag. Scenes are copied after the grid and frame index so the target's scenes end up
	 * with this port's selection and render state. Port-level copies run last, followed by a
	 * layout.
	 */
	protected void copyObject(Object obj){

		XpCompositePort t = (XpCompositePort) obj;
		
		t.setSize(this.getSize());
		t.setPreferredSize(this.getPreferredSize());

		XpMedicalImage [] images = getImages();
		int  idx = getFrameIndex();
		
		t.setSharedRenderAttributes(isSharedRenderAttributes());
		t.setSyncRenderAttributes(isSyncRenderAttributes());
		
		t.setImages(images);
		
		if( mio != null  ) t.setMultiImageOp( mio );		
		t.setRowCol(getRows(), getCols());		
		t.setFrameIndex(idx);
						
		// Without a multi-image operation the target's displayed list must be the same object as
		// its original list, as everywhere else in this class.
		XpImageScene.copyScenes( orgSceneList, t.orgSceneList );
		
		if( mio != null ) XpImageScene.copyScenes( sceneList, t.sceneList );
		else t.sceneList = t.orgSceneList;			
		
		final int size = getNumPorts();
		for( int i = 0; i < size; i++ ){
			XpFrameVisualizer src 	  = getPort(i);
			XpFrameVisualizer tgt     = t.getPort(i);		
			if( src != null && tgt != null ) src.copyObject( tgt );
		}	
		t.doLayoutPorts();
	}

	/**
	 * Ignored while cine runs. It drops sorting, the cached color map, shared attributes and
	 * remembered annotation state, then rebuilds the original scenes. Displayed scenes come from
	 * the operation when one is set, or else from the original scenes.
	 */
	public void setImages( XpMedicalImage [] images ){
		
		if( getCine() ) return;
		sortMap = null;	
	    icm = null;
		sharedIRA.reset();
		as.clear();
		
		orgSceneList = createScenes( images );

		if( mio != null ) setupMultiImageOp();
		else sceneList = orgSceneList;
	}
	
	/**
	 * Wraps plain images as medical images before the main overload runs.
	 */
	public final void setImages( XjImage [] images ){
		setImages( XjMedicalImage.createImages( images ) );
	}
	
	/**
	 * A null volume clears the images through setVolumeModel(null).
	 */
	public final void setVolume( XjVolume vol ){
	    J3DVolumeModel vm = null;
	    if(vol != null){
	       vm = new J3DVolumeModel( vol );
	    }
	    setVolumeModel(vm);
	}
	
	public XjVolumeModel getVolumeModel(){
	   return j3d_vm;
	}
	
   /**
    * The model is cast to J3DVolumeModel, so another implementation throws ClassCastException. For
    * linear byte volumes, the volume's own color map is applied when present, and the window is
    * set to 0..255 to span the full byte range.
    */
   public void setVolumeModel(XjVolumeModel vm){
      j3d_vm = (J3DVolumeModel) vm;
      if(j3d_vm != null){
         setImages(JVolumeImage.getImages(j3d_vm.j_vol));
         if(j3d_vm.j_vol instanceof JVolume.LinearByte) {
            int[] byte_cmap = ((JVolume.LinearByte) j3d_vm.j_vol).cmap;
            if(byte_cmap != null)   setColorMap(byte_cmap);
            setWinMinMax(0,255);
         }
      }
      else{
         setImages((XpMedicalImage[])null);
      }
   }

	public int addImage( XjImage image ){
		return addImage( XjMedicalImage.createImage( image ) );
	}

	/**
	 * Returns -1 while cine runs or a multi-image operation is set. Otherwise the scene is
	 * appended, the sort order rebuilt, the subclass synced and ports laid out. The result is the
	 * last index; with 5 frames before the call, it returns 5.
	 */
	public int addImage( XpMedicalImage image ){
		
		if( getCine() ) return -1;
		if( mio != null ) return -1;
		
		XpImageScene s = createScene( image );			
		sceneList.add(s);
				
		syncComparator();
		sync();
		layoutImages();
		return getNumFrames()-1;
	}
	
	public void replaceImage( XjImage image, int idx ){
		replaceImage( XjMedicalImage.createImage( image ), idx );
	}
		
	/**
	 * The visibility check runs before the replacement because isSceneVisible compares ports'
	 * scenes by identity with the scene currently at idx. After set(), that would be the new
	 * scene, which no port shows yet. The new scene starts with fresh render attributes.
	 */
	public void replaceImage( XpMedicalImage image, int idx ){
		boolean vis = isSceneVisible( idx );
		XpImageScene s = createScene( image );
		sceneList.set( idx, s );
		if( !vis ) return;
		layoutImages();
	}
	
	/**
	 * Uses a raw sceneList index, without the sort map, and scans only the first rows*cols ports,
	 * the visible ones.
	 */
	protected boolean isSceneVisible( int idx ){
		XpImageScene s = (XpImageScene) sceneList.get( idx );
		int size = getRows() * getCols();
		for( int i = 0; i < size; i++ ) 
			{
				XpFrameVisualizer p = getPort( i );
				if( p == null ) continue;
				if( p.getScene() == s ) return true;
			}
		return false;
	}

	public int addImages( XjImage [] images ){
		return addImages( XjMedicalImage.createImages( images ) );
	}
	
	/**
	 * Returns the index of the first added image, which is the frame count before the call; adding
	 * 3 to 4 frames returns 4.
	 */
	public int addImages( XpMedicalImage [] images ){
		
		if( getCine() ) return -1;
		if( mio != null ) return -1;
				
		int start = getNumFrames();
		for( int i = 0; i < images.length; i++ ){
			XpImageScene s = createScene( images[i] );				
			sceneList.add(s);
		}
		syncComparator();
		sync();
		layoutImages();
		return start;
	}

	/**
	 * Adds the data management images that arrived for the shown series.
	 */
	public void setFrames( DMImage [] frames ){
		addImages( XpMedicalDmImage.wrapDMImages( frames ) );
	}

	public int addImage( XjImage image, int idx ){
		return addImage( XjMedicalImage.createImage( image ), idx );
	}
	
	public int addImage( XpMedicalImage image, int idx ){
		
		if( getCine() ) return -1;
		if( mio != null ) return -1;
		
		XpImageScene s = createScene( image );	
		sceneList.add( idx, s );
		syncComparator();
		sync();
		layoutImages();
		return idx;
	}	
	
	public int addImages( XjImage [] images, int idx ){
		return addImages( XjMedicalImage.createImages( images ), idx );
	}
	
	/**
	 * Inserting from the last image down to the first at the same index leaves them in array
	 * order. Adding [A,B] at 2 into [x,y,z] inserts B, then A at 2, giving [x,y,A,B,z].
	 */
	public int addImages( XpMedicalImage [] images, int idx ){
		
		if( getCine() ) return -1;
		if( mio != null ) return -1;
		
		for( int i = images.length-1; i >= 0; i-- ){
			XpImageScene s = createScene( images[i] );
			sceneList.add( idx, s );
		}
		syncComparator();
		sync();
		layoutImages();
		return idx;
	}
	
	/**
	 * After removal, the end offset is pulled back inside the frame range. With 10 frames and end
	 * 9, one removal leaves 9 frames and end 8. setEndOffset rejects the value if it falls below
	 * the start offset.
	 */
	public int removeImage( int idx ){
		
		if( getCine() ) return -1;
		if( mio != null ) return -1;
		
		sceneList.remove( idx );
		
		if( getEndOffset() >= getNumFrames() ) 
			setEndOffset( getNumFrames()-1 );
		
		syncComparator();
		layoutImages();
		return idx;
	}	

	/**
	 * The shared attributes are reset before the new windowing is applied, so earlier zoom and pan
	 * on them are lost.
	 */
	protected final void resetSharedIRA( double ww, double wl ){
		
		if( debug ) System.out.println( "**** INITIALIZING WW/WL" );
		
		sharedIRA.reset();
		sharedIRA.setWindowing( ww, wl );
	}
	
	/**
	 * Each port refreshes its contents first, then the subclass lays the ports out again.
	 */
	public void refreshContents(){
		final int size = getNumPorts();
		for( int i = 0; i < size; i++ ){
			XpFrameVisualizer vp = getPort(i);
			if( vp == null ) continue;
			vp.refreshContents();
		}
		doLayoutPorts();
	}
	
	/**
	 * Applied to every port, hidden ones included.
	 */
	protected void applyAnnotationLanguage( String s ){
		int size = getNumPorts();
		for( int i = 0; i < size; i++ ){
			getPort( i ).setAnnotationLanguage( s );
		}
	}
	
	public boolean isKeyboardPaging(){
		return keyboardPaging;
	}
	
	public void setKeyboardPaging( boolean kp ){
		keyboardPaging = kp;
	}
	
	public boolean isMouseWheelPaging(){
		return mousewheelPaging;
	}
	public void setMouseWheelPaging( boolean mp ){
		mousewheelPaging = mp;
	}	

    /**
     * Builds the port for grid slot i and replays every cached setting, so a new port matches
     * existing ones. Listeners and controls, annotation state, window limits, interpolation,
     * clips, borders, active annotation listeners and the pixel combiner are all replayed. The
     * renderer choice prefers the render session, then the renderer type, then the default port.
     */
    private XpFrameVisualizer createChildPort( int i ){    
    	
		XpFrameVisualizer vp = null;

		if( renderSession != null ){
		    vp = new XpFrameVisualizer( renderSession, rendererType );
		} else if( rendererType != null )
			vp = new XpFrameVisualizer( rendererType );
		else
			vp = new XpFrameVisualizer();

		vp.setBackground( getBackground() );
		vp.setOnPortLayoutManager( layoutClass );
		
		Iterator iter = pcmap.keySet().iterator();
		while( iter.hasNext() ){
			Class c = (Class) iter.next();
			Object o = pcmap.get( c );
			vp.addPortControl( c, o );
		}
		
		// The port's image component is cast to the 2D image component so selection, paging and
		// subclass selection handlers can listen on it directly.
		XpImage2DVc ivc = 
		(XpImage2DVc)vp.getMedicalImageVc().getImageVc();		
		
		ivc.addMouseListener( XpAppContext.instance().getSelectionManager() );
		ivc.addKeyListener( kwm );
		ivc.addMouseWheelListener( kwm );
		
		// The subclass may return null for slot i, in which case no selection handler is added.
		MouseListener t = getSelectionHandler( i );
		if( t != null ) ivc.addMouseListener( t );
		
		final int kbSize = kbListeners.size();
		for( int a = 0; a < kbSize; a++ ){
			KeyListener l = (KeyListener) kbListeners.get( a );
			vp.addKeyListener( l );
		}
		
		final int mSize= mListeners.size();
		for( int a = 0; a < mSize; a++ ){
			MouseListener l = (MouseListener) mListeners.get( a );
			vp.addMouseListener( l );
		}
		
		final int mmSize = mmListeners.size();
		for( int a = 0; a < mmSize; a++ ){
			MouseMotionListener l = (MouseMotionListener) mmListeners.get( a );
			vp.addMouseMotionListener( l );
		}
		
		final int mwSize = mwListeners.size();
		for( int a = 0; a < mwSize; a++ ){
			MouseWheelListener l = (MouseWheelListener) mwListeners.get( a );
			vp.addMouseWheelListener( l );
		}

		vp.setAnnotationVisible( aVis );
		
		if( aColor != null )
			vp.setAnnotationColor( aColor );
		
		if( agClass != null )
			vp.setAnnotationGenerator( agClass, props );
		
		vp.setWinLowerLimit( winLowerLimit );
		vp.setWinUpperLimit( winUpperLimit );
		
		vp.setAnnotationTooltip( annotTooltip );
		
		vp.setInterpolationHint( interpolationHint );
		vp.setFitToViewport( fitToViewport );
        vp.setClipGraphics( clip_graphics );
        
        vp.setAnnotationLanguage( getAnnotationLanguage() );
        
        vp.setPrimaryBorder( getPrimaryBorder() );
        vp.setSecondaryBorder( getSecondaryBorder() );
		
		// The clip shapes are given only to ports after the first.
		if( i > 0 ){
			if( clip != null ) vp.setClipShape( clip );
			if( iclip != null ) vp.setImageClip( iclip );
		}
		
		as.applyViewport( vp );
		
	    Iterator aiter = amap.keySet().iterator();
	    while( aiter.hasNext() ){
	    	String key = (String) aiter.next();
	    	List pa = (List) amap.get( key );
	    	
	    	MouseInputListener l = (MouseInputListener) pa.get( 0 );
	    	String s = (String) pa.get( 1 );
	    	
	    	vp.setActiveAnnotationListener( key, l, s );
	    }
		
		// The viewport manager is told about the port before it is added to this container.
		if( vpm != null ) vpm.createViewportCB( vp );
		
		// Adds the port as a Swing child so the grid layout positions it; loList is updated
		// separately by addPort in syncPorts.
		add(vp);
		
		if( fpc != null ) vp.setPixelCombiner( fpc );
		
		// Re-fires property changes from this port only while it is the selected port, skipping
		// Swing's "ancestor" events, so listeners on the container follow the selected port.
		vp.addPropertyChangeListener( new PropertyChangeListener(){

			public void propertyChange( PropertyChangeEvent e ){
				XpFrameVisualizer p = getSelectedPort();
				if( p != e.getSource() ) return;
				String s = e.getPropertyName();
				if( s.equals( "ancestor" ) ) return;
				firePropertyChange( s, e.getOldValue(), e.getNewValue() );
			}			
		});

		return vp;
    }

	/**
	 * Returns the mouse listener that selects slot i's port, or null for none.
	 */
	protected abstract MouseListener getSelectionHandler( int i );
	/**
	 * Hook run by syncPorts after surplus ports are hidden and before the selection array is
	 * resized.
	 */
	protected void syncPortsCB(){}
	
	public final int getSelectionPolicy(){
		return selPolicy;
	}
	
	public final int getSelectionMode(){
		return mode;
	}
	
	/**
	 * Out-of-range indices report 0, not selected.
	 */
	public final int getPortSelection( int idx ){
		if( idx < 0 ) return 0;
		if( idx >= portSelectedState.length ) return 0;
		return portSelectedState[ idx ];
	}

	/**
	 * Makes the port list match the grid. Going from 2x2 to 3x3 creates ports 4 to 8. Going back
	 * to 2x2 hides ports 4 to 8, and moves focus to this container if a hidden port's image
	 * component had it. The selection array is resized keeping existing entries. In port selection
	 * mode, a selected port that became hidden passes its selection to port 0.
	 */
	protected void syncPorts(){
		int sr = getRows();
		int sc = getCols();
		int sz = getNumPorts();
		int tz = sz;
		int xz = sr * sc;
		if( sz < xz ){
			for( int i = 0, sx = xz - sz; i < sx; i++, tz++ )
			{
				XpFrameVisualizer vp = createChildPort( tz );
				addPort( vp );
			}

		}
		
		// Ports are shown only when the container itself is visible.
		if( isVisible() )
			for( int i = 0; i < xz; i++ ){
				XpFrameVisualizer vp = getPort(i);
				vp.setVisible(true);
			}

		sz = getNumPorts();
		for( int i = xz; i < sz; i++  ){
			XpFrameVisualizer vp = getPort(i);
			if( vp.getMedicalImageVc().getImageVc().hasFocus() ) requestFocus();
			vp.setVisible(false);
		}	

		syncPortsCB();

		final int nz = getNumPorts();
		// Resizing copies the first min(old, new) entries, so selection states of ports that still
		// exist survive.
		if( portSelectedState.length != nz ){			
			int [] iarr = new int[nz];
			int lim = Math.min( nz, portSelectedState.length );
			for( int i = 0; i < lim; i++ ) iarr[i] = portSelectedState[i];
			portSelectedState = iarr;
		}
		
		if( mode == PORT_SELECTION_MODE ){
			if( selPort >= xz ){
				portSelectedState[0] = 1; 
				portSelectedState[selPort] = 0;
				selPort = 0;
			}
		}

		layoutImages();
		doInvalidate();
		callRepaint();
	}

	/**
	 * Clears every scene through getScene, so display positions and sort order are honoured.
	 */
	private final void clearSelections(){		
		int size = getNumScenes();
		for( int i = 0; i < size; i++ ){
			XpImageScene s = getScene(i);
			s.setSelectedState( 0 );
		}
	}

	private final void unselectAllScenesExcept( XpImageScene s ){
		int size = getNumScenes();
		for( int i = 0; i < size; i++ ){
			XpImageScene t = getScene(i);
			if( t == s ) continue;
			t.setSelectedState( 0 );
		}	
	}
	
	private final void unselectAllPortsExcept( XpFrameVisualizer p  ){
		int size = getNumPorts();
		for( int i = 0; i < size; i++ ){
			if( p == getPort(i) ) continue;
			portSelectedState[i] = 0;
		}	
	}

	/**
	 * Stored flag only; updatePropRenderAttributes reads it on the next change.
	 */
	public final void setSyncRenderAttributes( boolean f ){
		isSyncIRA = f; 
	}	
	
	public final boolean isSyncRenderAttributes(){ 
		return isSyncIRA; 
	}	
	
	/**
	 * Read by createScene, so only scenes built after the change use or stop using the shared
	 * attributes.
	 */
	public final void setSharedRenderAttributes( boolean f ){ 
		isSharedIRA = f; 
	}
	
	public final boolean isSharedRenderAttributes(){ 
		return isSharedIRA; 
	}
	
	protected final XpImageRenderAttributes getSharedIRA(){ 
		return sharedIRA; 
	}

	/**
	 * Index is a display position; out-of-range indices are ignored because getScene returns null.
	 */
	public final void setSceneSelection( int idx, int state ){
		XpImageScene s = getScene( idx );				
		if( s != null )s.setSelectedState( state );
	}

	public final int getSceneSelection( int idx ){
		XpImageScene s = getScene(idx);
		return s.getSelectedState();
	}

	/**
	 * Clears scene and port states together, then relayouts so ports redraw without borders.
	 */
	private void setNoSelection(){
		clearSelections();
		resetPortSelection();
		layoutImages();
	}
	
	/**
	 * A negative port index clears every selection. An empty port, or a state other than 1 or 2,
	 * only zeroes that port's slot, without layout or events.
	 */
	public final void setPortSelection( int i, int state, boolean exclusive ){
		
		if( i < 0 ) {
			setNoSelection();
			return;
		}
		
		XpFrameVisualizer vp = getPort(i);
		XpImageScene 	  s = vp.getScene();
		
		if( s == null || ( state != 1 && state != 2 ) ) {
			portSelectedState[i] = 0;
			return;
		}
		
		// When the scene's state changes, idx1 is the scene at the requested port. idx2 is the
		// previously selected scene, taken from the selected port or else from selSceneIdx.
		if( s.getSelectedState() != state ){
				
			int idx1 = getSceneIndexAtPort(i);
				
			int idx2 = -1;
			XpFrameVisualizer vp2 = getSelectedPort();
			if( vp2 != null && vp2.getScene() != null )	
				idx2 = getSceneIndexAtPort( getSelectedPortIndex() );
			
			if( idx2 == -1 ) idx2 = selSceneIdx;
			
			portSelectedState[i] = state;				
			
			// Single selection turns any request into a primary selection, clears the previous
			// port's slot and deselects the previous scene.
			if( selPolicy == SINGLE_SELECTION ){
				state = 1;
				portSelectedState[i] = state;
				
				if( i != selPort ){
					if( vp2 != null ) portSelectedState[selPort] = 0;
				}
				setSceneSelection( idx2, 0 );
			}
				
			else if( selPolicy == MULTI_SELECTION ){
				
				if( state == 1 && exclusive == true ){
					clearSelections();
				}
				else if( state == 1 && exclusive == false ){
					// A non-exclusive primary demotes the old primary to secondary. With port 1
					// primary, selecting port 3 leaves port 1 and its scene at 2 and port 3 at 1.
					if( vp2 != null )
						portSelectedState[selPort] = 2;	
					setSceneSelection( idx2, 2 );	
				}
			}
						
			// Only a primary selection moves selPort and selSceneIdx and fires the selection
			// event.
			if( state == 1 ){				
				selPort = i;
				selSceneIdx = idx1;
				firePropertyChange("ComponentSelection", -1, i);				
			}
			
			// Scene state is set last; layoutImages then rebuilds port states from it or into it,
			// depending on mode.
			setSceneSelection( idx1, state );
			layoutImages();
			
			if( debug ){
				for( int a = 0; a < portSelectedState.length; a++ )
					System.out.println( "SelState[" + a + "] = " + portSelectedState[a] );
				System.out.println( "--------------------------" );
			}		
		}
					
		else{
			
			// The scene already has this state: an exclusive call deselects everything else by
			// mode, and the selection event fires either way.
			if( exclusive ) {
				if( mode == SCENE_SELECTION_MODE )
					unselectAllScenesExcept( s );
				else if( mode == PORT_SELECTION_MODE )
					unselectAllPortsExcept( vp );
				layoutImages();
			}
			firePropertyChange("ComponentSelection", -1, i);
		}
	}

	/**
	 * Returns null for indices outside the created ports, including -1.
	 */
	public final XpFrameVisualizer getPort( int idx ){
		int size = loList.size();
		if( idx < 0 || idx >= size ) return null;
		else return (XpFrameVisualizer) loList.get(idx);
	}

	public final int getNumPorts(){ 
		return ( loList != null ? loList.size() : 0 ); 
	}

	public int getNumScenes(){
		return sceneList.size();
	}
	
	public int getNumFrames(){
		return getNumScenes();
	}

	/**
	 * The bounds check uses the display position, then the sort map translates it. With sortMap
	 * [2,0,1], getScene(0) returns sceneList element 2.
	 */
	public final XpImageScene getScene( int idx ){		
		int size  = getNumScenes();		
		if( idx < 0      ) return null;
		if( idx >= size  ) return null;
		if( sortMap != null) idx = sortMap[idx];
		return (XpImageScene) sceneList.get(idx);
	}

	/**
	 * Returns the scene currently assigned to port idx, or null when the port is empty or out of
	 * range.
	 */
	public final XpImageScene getSceneAtPort( int idx ){
		int size = loList.size();
		if( idx < 0 || idx >= size ) return null;
		XpFrameVisualizer po = (XpFrameVisualizer) loList.get(idx);
		XpImageScene s = po.getScene();
		return s;		
	}
	
	public abstract int getSceneIndexAtPort( int idx );

	/**
	 * Only records the port; the Swing add happens in createChildPort.
	 */
	public final void addPort(  XpFrameVisualizer loc ){
		loList.add( loc );
	}	
	
	/**
	 * Iterator over the live port list.
	 */
	public final Iterator getPorts(){
		return loList.iterator();
	}	
	
	/**
	 * doLayoutPorts runs first so each port has its scene before the states are reconciled.
	 * selSceneIdx and an automatic repaint follow in both modes.
	 */
	protected void layoutImages(){

		doLayoutPorts();

		// Scene mode: each port takes its scene's state, and empty ports get 0 and refresh their
		// border. If several visible scenes have state 1, the last such port becomes selPort; none
		// leaves it at -1.
		if( mode == SCENE_SELECTION_MODE ){
			boolean selFound = false;
			int size = getNumPorts();
			for( int i = 0; i < size; i++ ){
				int state = 0;
			    XpFrameVisualizer po = (XpFrameVisualizer) getPort(i);				    
			    if( po != null ){
				    XpImageScene s = po.getScene();	
				    if( s != null ){
					    state = s.getSelectedState();
					    if( state == 1 ) {
					    	selPort = i;
					    	selFound = true;
					    }
				    }
				    else po.refreshSelection();
				}
			    portSelectedState[i] = state;				
			}
			
			if( selFound == false ) selPort = -1;
		}
				
		else {
			// Port mode: each port's state is pushed into its scene, and empty ports are reset to
			// 0. If an empty port held the primary selection, the primary moves to port 0 when
			// that port has a scene.
			boolean selFound = false;
			int size = getNumPorts();
			for( int i = 0; i < size; i++ ){
			    XpFrameVisualizer po = (XpFrameVisualizer) getPort(i);				    
			    if( po != null ){
				    XpImageScene s = po.getScene();	
				    
				    if( s != null ) s.setSelectedState( portSelectedState[i] );	
				    else {
				    	if( portSelectedState[i] == 1 ) selFound = true;
				    	portSelectedState[i] = 0;
				    }
				    po.refreshSelection();
				}
			}
			
			if( selFound ){
				XpImageScene s = getPort(0).getScene();
				if( s != null ){
					portSelectedState[0] = 1;
					s.setSelectedState( 1 );
					selPort = 0;	
					getPort(0).refreshSelection();
				}
			}
		}
		
		int idx = getSelectedPortIndex();
		if( idx >= 0 ) selSceneIdx = getSceneIndexAtPort( idx );	
		if( isAutoRepaint() ) callRepaint();
	}
	
	protected abstract void doLayoutPorts();	
	
	/**
	 * Zoom, window and pan are read before the presentation state is applied, so the matching
	 * property events can fire for values that actually changed. Graphics and render attributes
	 * are cleared before the new state goes onto the displayed scenes.
	 */
	public void setCPI( XpCPI cpi ){

		double z 	 = getZoom();
		double ww 	 = getWinMin();
		double wl 	 = getWinMax();
		double xPan  = getPanX();
		double yPan  = getPanY();
		Point2D.Double panPrev = new Point2D.Double( xPan, yPan );		
		
		clearGraphics();
		resetIRA();
		
		cpi.applyCPI( sceneList );
		
		XpCPI.BitmapDisplayShutter bds = cpi.getBitmapDisplayShutter();
		if( bds != null ) XpCPI.applyBitmapDisplayShutter( bds, getImageRenderAttributes() );	
		
		// Display shutter 1 and shutter 0 are the same slots getCPI fills from the clip shape and
		// the image clip.
		XpCPI.DisplayShutter svlt = cpi.getDisplayShutter( 1 );
		XpCPI.DisplayShutter hpath = cpi.getDisplayShutter( 0 );
		
		if( svlt != null || hpath != null ) 
			XpCPI.applyCPI( cpi, this );
		
		layoutImages();
				
		double z2 	  = getZoom();
		double ww2 	  = getWinMin();
		double wl2 	  = getWinMax();
		double xPan2  = getPanX();
		double yPan2  = getPanY();
		Point2D.Double panNext = new Point2D.Double( xPan2, yPan2 );		

		if( z != z2 )
			firePropertyChange( "zoom", z, z2 );

		if( ww != ww2 )
			firePropertyChange( "winMin", ww, ww2 );

		if( wl != wl2 )
			firePropertyChange( "winMax", wl, wl2 );
		
		if( xPan2 != xPan || yPan2 != yPan )
			firePropertyChange( "pan", panPrev, panNext );				
	}

	/**
	 * Builds a presentation state from the displayed scenes, sized by port 0's image component, so
	 * at least one port must exist. The color overlay becomes bitmap shutter 0, the clip shape
	 * display shutter 1 and the image clip display shutter 0.
	 */
	public XpCPI getCPI(){
		
		Dimension d = (getPort(0).getMedicalImageVc().getImageVc()).getSize();
		XpCPI cpi = XpCPI.createCPI( sceneList, d, false );
		
		XpColorOverlay co = getImageRenderAttributes().getColorOverlay();
		if( co != null ) XpCPI.setBitmapDisplayShutter( co, 0, cpi );

		Shape clip = getClipShape();
		Shape iclip = getImageClip();
		
		if( clip != null )
			XpCPI.addDisplayShutter( clip, 1, 0, cpi );
		
		if( iclip != null )
			XpCPI.addDisplayShutter( iclip, 0, 0, cpi );			
		
		return cpi;
	}
	
	/**
	 * With a multi-image operation the original scenes are a separate list, so they are cleared
	 * too.
	 */
	public void clearGraphics(){
		XpCPI.clearGraphics( sceneList );
		if( mio != null ) XpCPI.clearGraphics( orgSceneList ); 
		layoutImages();
	}

	/**
	 * A stream that yields no presentation state leaves the display unchanged.
	 */
	public void setGSPS( InputStream is ){
		XpCPI cpi = XpDMgsps.getCPI( is );
		if( cpi != null ){
			setCPI( cpi );
			repaint();
		}
	}

	public final InputStream getGSPS(){
		return new XpDMgsps( this ).getGSPS();
	}	
		
	/**
	 * Each setting category lists display positions with parallel value arrays, and categories are
	 * applied in order: ROIs, user annotations, window, pan, zoom, inversion, color overlay.
	 * Attributes are fetched, changed and set back per scene.
	 */
	public final void setImageRenderSettings( XpImageRenderSettings settings ) {
		
		int numScenes = getNumScenes();

		int numRoi = settings.getNumRoiSettings();
		for( int i = 0; i < numRoi; i++ ) {
			XpImageRenderSettings.RoiSetting s = settings.getRoiSetting( i );
			int [] index = s.frames;
			RoiActor [] ra = s.rois;
			for( int x = 0; x < index.length; x++ ) {
				int idx = index[x];
				// An index outside the scene count throws IndexOutOfBoundsException naming the
				// category; settings applied before it stay applied.
				if( idx >= 0 && idx < numScenes ) {
					XpImageScene is = getScene( idx );
					RoiActor r = ra[x];
					if( is != null ) is.add( r );
				}
				else throw new IndexOutOfBoundsException( 
							  "setImageRenderSettings (roi): Invalid Scene/Image Index=" + idx );				
			}
		}

		int numUserAnno = settings.getNumUserAnnoSettings();
		for( int i = 0; i < numUserAnno; i++ ) {
			XpImageRenderSettings.UserAnnoSetting u = settings.getUserAnnoSetting( i );
			int [] index = u.frames;
			XpUserAnnotationModel [] uam = u.uams;
			for( int x = 0; x < index.length; x++ ) {
				int idx = index[x];
				if( idx >= 0 && idx < numScenes ) {
					XpImageScene is = getScene( idx );
					XpUserAnnotationModel um = uam[x];
					if( is != null ) is.add( um );
				}
				else throw new IndexOutOfBoundsException( 
							  "setImageRenderSettings (user annotation): Invalid Scene/Image Index=" + idx );				
			}
		}

		int numWWWL = settings.getNumWWWLSettings();
		for( int i = 0; i < numWWWL; i++ ) {
			XpImageRenderSettings.WWWLSetting w = settings.getWWWLSetting( i );
			int [] index = w.frames;
			double [] ww = w.ww;
			double [] wl = w.wl;
			for( int x = 0; x < index.length; x++ ) {
				int idx = index[x];
				if( idx >= 0 && idx < numScenes ) {
					XpImageScene is = getScene( idx );
					if( is != null ) {
						XpImageRenderAttributes ira = is.getImageRenderAttributes();
						ira.setWindowing( ww[x], wl[x] );
						is.setImageRenderAttributes( ira );
					}
				}
				else throw new IndexOutOfBoundsException( 
							  "setImageRenderSettings (ww/wl): Invalid Scene/Image Index=" + idx );				
			}
		}

		int numPan = settings.getNumPanSettings();
		for( int i = 0; i < numPan; i++ ) {
			XpImageRenderSettings.PanSetting p = settings.getPanSetting( i );
			int [] index = p.frames;
			double [] dx = p.panX;
			double [] dy = p.panY;
			for( int x = 0; x < index.length; x++ ) {
				int idx = index[x];
				if( idx >= 0 && idx < numScenes ) {
					XpImageScene is = getScene( idx );
					if( is != null ) {
						XpImageRenderAttributes ira = is.getImageRenderAttributes();
						ira.setPan( dx[x], dy[x] );
						is.setImageRenderAttributes( ira );
					}
				}
				else throw new IndexOutOfBoundsException( 
							  "setImageRenderSettings (pan): Invalid Scene/Image Index=" + idx );				
			}
		}


		int numZoom = settings.getNumZoomSettings();
		for( int i = 0; i < numZoom; i++ ) {
			XpImageRenderSettings.ZoomSetting z = settings.getZoomSetting( i );
			int [] index = z.frames;
			double [] zoom = z.zoom;
			for( int x = 0; x < index.length; x++ ) {
				int idx = index[x];
				if( idx >= 0 && idx < numScenes ) {
					XpImageScene is = getScene( idx );
					if( is != null ) {
						XpImageRenderAttributes ira = is.getImageRenderAttributes();
						ira.setZoom( zoom[x] );
						is.setImageRenderAttributes( ira );
					}
				}
				else throw new IndexOutOfBoundsException( 
							  "setImageRenderSettings (zoom): Invalid Scene/Image Index=" + idx );				
			}
		}


		int numIV = settings.getNumIVSettings();
		for( int i = 0; i < numIV; i++ ) {
			XpImageRenderSettings.IVSetting z = settings.getIVSetting( i );
			int [] index = z.frames;
			boolean [] iv = z.iv;
			for( int x = 0; x < index.length; x++ ) {
				int idx = index[x];
				if( idx >= 0 && idx < numScenes ) {
					XpImageScene is = getScene( idx );
					if( is != null ) {
						XpImageRenderAttributes ira = is.getImageRenderAttributes();
						ira.setVideoInverted( iv[x] );
						is.setImageRenderAttributes( ira );
					}
				}
				else throw new IndexOutOfBoundsException( 
							  "setImageRenderSettings (inverse video): Invalid Scene/Image Index=" + idx );				
			}
		}

		int numOverlay = settings.getNumOverlaySettings();
		for( int i = 0; i < numOverlay; i++ ) {
			XpImageRenderSettings.COverlaySetting c = settings.getCOverlaySetting( i );
			int [] index = c.frames;
			XpColorOverlay [] icc = c.coverlay;
			for( int x = 0; x < index.length; x++ ) {
				int idx = index[x];
				if( idx >= 0 && idx < numScenes ) {
					XpImageScene is = getScene( idx );
					if( is != null ) {
						XpImageRenderAttributes ira = is.getImageRenderAttributes();
						ira.setColorOverlay( icc[x] );
						is.setImageRenderAttributes( ira );
					}
				}
				else throw new IndexOutOfBoundsException( 
							  "setImageRenderSettings (color overlay): Invalid Scene/Image Index=" + idx );				
			}
		}


		// Layout and repaint happen once, after all categories.
		layoutImages();
		repaint();
	}

	/**
	 * Dimension width holds columns and height holds rows. Going from 2x2 to 3 rows by 1 column
	 * fires old (2,2) and new (1,3).
	 */
	private void fireRowColChangeEvent( int oldR, int oldC ){
		int rows = gridLayout.getRows();
		int cols = gridLayout.getColumns();
		firePropertyChange("RowColumnProperty",
							new Dimension(oldC,oldR), 
							new Dimension(cols,rows));
	}

	/**
	 * Ignored while cine runs. Ports are synced before the event fires, so listeners see the new
	 * grid.
	 */
	public void setRowsAndColumns( int r, int c ){
		if( getCine() ) return;		
		int oldR = gridLayout.getRows();
		int oldC = gridLayout.getColumns();		
		gridLayout.setRows(r);
		gridLayout.setColumns(c);
		syncPorts();	
		fireRowColChangeEvent( oldR, oldC );		
	}
	
	public void setRows( int r ){
		if( getCine() ) return;		
		int oldR = gridLayout.getRows();
		int oldC = gridLayout.getColumns();
		gridLayout.setRows(r);
		syncPorts();	
		fireRowColChangeEvent( oldR, oldC );		
	}

	public void setCols( int c ){
		if( getCine() ) return;		
		int oldR = gridLayout.getRows();
		int oldC = gridLayout.getColumns();	
		gridLayout.setColumns(c);
		syncPorts();	
		fireRowColChangeEvent( oldR, oldC );	
	}

	public void setRowCol( int r, int c ){
		if( getCine() ) return;		
		setRowsAndColumns( r, c );		
	}
	
	public final int getRows(){ return gridLayout.getRows(); }
	public final int getCols(){ return gridLayout.getColumns(); }

	protected void doInvalidate(){
		pendingInv = true;
	}
	
	/**
	 * Runs the pending invalidate/validate once, then requests a repaint.
	 */
	protected final void callRepaint(){
		if( pendingInv ){
			invalidate();
			validate();
			pendingInv = false;
		}
		request_repaint();	
	}
	
    /**
     * Annotation queries answer from the selected port and return null when none is selected.
     */
    public String [] getAnnotationGroups(){
    	XpFrameVisualizer ivp = getSelectedPort();
    	if( ivp != null ) return ivp.getAnnotationGroups();
    	return null;
    }	
	public String [] getAnnotationItems(){
		XpFrameVisualizer ivp = getSelectedPort();
		if( ivp != null ) return ivp.getAnnotationItems();
		return null;
	}
	
	/**
	 * The group is also remembered in the annotation state so ports created later get it.
	 */
	public void setAnnotationGroup( String s, boolean state ){
		int size = getNumPorts();
		for( int i = 0; i < size; i++ ) {
			XpFrameVisualizer vp = getPort(i);
			vp.setAnnotationGroup( s, state );
		}
		as.setAnnotationGroup( s, state );
	}	

	public void setAnnotationItems( String [] titles, boolean state ){
		int size = getNumPorts();
		for( int i = 0; i < size; i++ ) {
			XpFrameVisualizer vp = getPort(i);
			vp.setAnnotationItems( titles, state );
		}
		as.setAnnotationItems( titles, state );
	}
	
	/**
	 * The same arrays go to every port in turn.
	 */
	public void queryAnnotationItems( String[] titles, boolean [] state ){
		int size = getNumPorts();
		for( int i = 0; i < size; i++ ) {
			XpFrameVisualizer vp = getPort(i);
			vp.queryAnnotationItems( titles, state );
		}
	}
	
	public boolean queryAnnotationItem( String title ){
    	XpFrameVisualizer ivp = getSelectedPort();
    	if( ivp != null ) return ivp.queryAnnotationItem( title );
    	return false;
	}
	
	public String [] getAnnotationItems( String group ){
		XpFrameVisualizer ivp = getSelectedPort();
		if( ivp != null ) return ivp.getAnnotationItems( group );
		return null;
	}	
	
	/**
	 * Cached so ports created later use the same color.
	 */
	public void setAnnotationColor( Color c  ){
		int size = getNumPorts();
		for( int i = 0; i < size; i++ ) {
			XpFrameVisualizer vp = getPort(i);
			vp.setAnnotationColor( c );
		}
		aColor = c;
	}
	
	public Color getAnnotationColor(){
		XpFrameVisualizer ivp = getSelectedPort();
		if( ivp != null ) return ivp.getAnnotationColor();
		return null;
	}
	
	public void setAnnotationVisible( boolean v ){
		int size = getNumPorts();
		for( int i = 0; i < size; i++ ) {
			XpFrameVisualizer vp = getPort(i);
			vp.setAnnotationVisible( v );
		}
		aVis = v;
	}
	
	public boolean isAnnotationVisible(){
		return aVis;
	} 
	
	public void setAnnotationGenerator( Class c, Properties p ){
		agClass = c;
		this.props = p;
		
		int size = getNumPorts();
		for( int i = 0; i < size; i++ ) {
			XpFrameVisualizer vp = getPort(i);
			vp.setAnnotationGenerator( c, p );
		}
	}
	
	public Class getAnnotationClass(){
		return agClass;
	}
	
	/**
	 * Falls back to port 0 when nothing is selected; null only when no ports exist.
	 */
	public XpAnnotationGenerator getAnnotationGenerator(){
		XpFrameVisualizer ivp = getSelectedPort();				
		if( ivp == null ) ivp = getPort(0);
		if( ivp != null ) return ivp.getAnnotationGenerator();
		return null;
	}
		
    public final int getSelectedSceneIndex(){ 
        return selSceneIdx; 
    }	
	
	public final XpFrameVisualizer getSelectedPort(){ 
		if( getNumPorts() > 0 ) return getPort( selPort );
		else return null;
	}
	
	private final int getSelectedPortIndex(){ 		
		return selPort;
	}	
	
	/**
	 * Returns the scene index shown by the selected port, or -1 when no port is selected.
	 */
	public final int getPrimarySelectedIndex(){
		XpFrameVisualizer vp = getSelectedPort();
		if( vp != null ){
			XpImageScene s = vp.getScene();
			int idx = getSceneIndexAtPort( getSelectedPortIndex() ); 
			return idx;
		}
		else return -1;
	}

	/**
	 * Applies to the selected port, or else to the scene at selSceneIdx, then propagates and fires
	 * change events.
	 */
	public void setImageRenderAttributes( XpImageRenderAttributes ira ) {
		XpFrameVisualizer selPort = getSelectedPort();
	    if(selPort != null){
	    	selPort.setImageRenderAttributes(ira);    
	    }
		else{
			XpImageScene s = getScene( getSelectedSceneIndex() );
		    if( s != null ) s.setImageRenderAttributes( ira );	
		}
	    updatePropRenderAttributes();
	}
	
	/**
	 * Setters such as setZoom change the returned object and pass it back through
	 * setImageRenderAttributes so propagation and events run.
	 */
	public XpImageRenderAttributes getImageRenderAttributes(){
		
		XpFrameVisualizer selPort = getSelectedPort();
	    if(selPort != null){
	        return selPort.getImageRenderAttributes();	        
	    }
	    else {
			XpImageScene is = getScene( getSelectedSceneIndex() );
		    if( is != null ) return is.getImageRenderAttributes();
		    else return null;			    
	    }
	}

	/**
	 * Layer 0 is the base image's pixel attributes; layer n maps to list element n-1, so layer 2
	 * reads element 1. Layers above the list size give null.
	 */
	public XpImagePixelAttributes getImagePixelAttributes( int layer ){
		
		XpFrameVisualizer selPort = getSelectedPort();
	    if(selPort != null){
	       return selPort.getImagePixelAttributes( layer );
	    }
	    
	    else {
	    	XpImageScene sc = getScene( getSelectedSceneIndex() );
	    	if( sc == null ) return null;
	    	
	    	if( layer == 0 ) return sc.getImageRenderAttributes().getImagePixelAttributes();
	    	
	    	List list = sc.getImageLayers();
	    	if( list == null ) return null;
	    	
		    if( layer <= list.size() ){
		    	XpImageLayer l = (XpImageLayer)list.get( layer-1 );
		    	XpImagePixelAttributes p =  l.getImagePixelAttributes();
		    	return p;
		    }
		    else return null;
	    }
	}

	/**
	 * Cached for ports created later and pushed to current ports that accept port controls.
	 */
	public final void addPortControl( Class key, Object ctl ){
		
		pcmap.put( key, ctl );
		Iterator iter = getPorts();
		while( iter.hasNext() ){
			Object o = iter.next();
			if( o instanceof OnPortCapable ){
				OnPortCapable p = (OnPortCapable)o;
				p.addPortControl( key, ctl );
			}
		}
	}

    /**
     * Classes that are not layout managers are ignored without error.
     */
    public final void setOnPortLayoutManager( Class layoutClass ){
    	if( LayoutManager.class.isAssignableFrom( layoutClass ) ){
    		this.layoutClass = layoutClass;
    		Iterator iter = getPorts();
    		while( iter.hasNext() ){
    			Object o = iter.next();
    			if( o instanceof OnPortCapable ){
    				OnPortCapable p = (OnPortCapable)o;
    				p.setOnPortLayoutManager( layoutClass );
    			}
    		}
    	}
    }

	public final void removePortControl( Class key ){
		pcmap.remove( key );
		Iterator iter = getPorts();
		while( iter.hasNext() ){
			Object o = iter.next();
			if( o instanceof OnPortCapable ){
				OnPortCapable p = (OnPortCapable)o;
				p.removePortControl( key );
			}
		}
	}
	
	/**
	 * Propagates the selected port's attributes and fires events for what changed since the last
	 * call.
	 */
	public void updatePropRenderAttributes(){
			
		XpImageRenderAttributes 	ira = null;
	    XpFrameVisualizer selPort = getSelectedPort();
		boolean refresh = false;
				
		// Sync without sharing copies the selected port's attributes onto every other scene in a
		// primary or secondary selected state.
		if( isSyncRenderAttributes() && !isSharedRenderAttributes() ){
			refresh = false;
			
			if( selPort != null )
				ira = selPort.getImageRenderAttributes();
				
			if( ira != null ){
			    XpImageScene s = selPort.getScene();
				int size = getNumScenes();
				for( int i = 0; i < size; i++ ){
					XpImageScene is = getScene(i);
					int state = is.getSelectedState(); 
				    if( is != s && state  > 0 ){
				    	XpImageRenderAttributes irat = is.getImageRenderAttributes();
				    	irat.set( ira );
				    	is.setImageRenderAttributes( irat );
				    }
				}	
				
				refresh = true;		    			
			}
		}
		
		else if( isSharedRenderAttributes() ){
			// With shared attributes all scenes already hold the same object, so a refresh
			// suffices.
			refresh = true;
		}
		
		// Compares with the previous snapshot. A zoom change from 1.0 to 2.0 fires "zoom" with 1.0
		// and 2.0, while "pan" is fired with a null old value.
		if( selPort != null ){
		
			XpImageRenderAttributes ira0 = selPort.getImageRenderAttributes();
			
			double ww0 = oldIRA.getWindowMax();
			double wl0 = oldIRA.getWindowMin();	
					
			double ww1 = ira0.getWindowMax();
			double wl1 = ira0.getWindowMin();	
					
			if( (oldIRA.getPanX() != ira0.getPanX()) || 
				(oldIRA.getPanY() != ira0.getPanY()) )
						
				firePropertyChange( "pan", 
									null, ira0.getPan() );
						
			if( (oldIRA.getZoom() != ira0.getZoom()) )

				firePropertyChange( "zoom", 
									oldIRA.getZoom(), 
									ira0.getZoom() );

			if( ww0 != ww1 )
				firePropertyChange( "winMax", ww0, ww1 );
				
			if( wl0 != wl1 )
				firePropertyChange( "winMin", wl0, wl1 );
			
			// The snapshot is updated after the events, so the next call compares against these
			// values.
			oldIRA.set( ira0 );
		}												
				
		// Ports re-read their attributes and repaint only when something was propagated or
		// attributes are shared.
		if( refresh == true ) {
			refreshImageRenderAttributes();
			if( isAutoRepaint() ) callRepaint();
		}
	}
	
	protected final void refreshImageRenderAttributes(){
		int size = getNumPorts();
		for( int i = 0; i < size; i++ ) {
			XpFrameVisualizer vp = getPort(i);
			if( vp == null ) continue;
			vp.getMedicalImageVc().refreshImageRenderAttributes();
		}
	}

    public final int getNumComponents(){ 
        return getNumPorts(); 
    }
    
    public final int getComponentSelection(){
        return selPort;
    }
    
    protected final void resetPortSelection(){
		int size = getNumPorts();
		for( int i = 0; i < size; i++ )
			portSelectedState[i] = 0;
		selPort = -1;
    }    
    
    /**
     * A different index below the port count is selected as a non-exclusive primary. The current
     * index re-fires the selection event with -99 as old value, so listeners hear it although
     * nothing changed.
     */
    public final void setComponentSelection( int idx ){
    	int state = getComponentSelection();
    	int size = getNumPorts();
    	
    	if( state != idx && idx < size ){
    		setPortSelection( idx, 1, false );
    	}
    	else if( state == idx ){    		
    		firePropertyChange("ComponentSelection", -99, idx);
    	}
    }
    
    public final JComponent getViewportComponent( int idx ){
    	JComponent jc = null;
    	int size = getNumPorts();
    	if( idx >= 0 && idx < size ) jc = getPort(idx);
    	return jc;
    }
    
	/**
	 * The pan, zoom, rotate and flip setters all fetch the current attributes, change them, set
	 * them back and repaint when auto-repaint is on; with nothing to act on they do nothing.
	 */
	public void setZoom( double z ) {
		XpImageRenderAttributes ia = getImageRenderAttributes();
		if( ia != null ) {
			ia.setZoom( z );
			setImageRenderAttributes( ia );
			if( isAutoRepaint() ) callRepaint();
		}
	}

	/**
	 * 1.0 is returned when there are no attributes to read.
	 */
	public final double getZoom() {
		XpImageRenderAttributes ia = getImageRenderAttributes();
		if( ia != null ) return( ia.getZoom() );
		return( 1.0 );
	}
	
	/**
	 * Degrees are stored as radians, so 90 becomes about 1.5708; getRotate converts back.
	 */
	public void setRotate( double d ){
		XpImageRenderAttributes ia = getImageRenderAttributes();
		if( ia != null ) {
			ia.setAngle( Math.toRadians(d) );
			setImageRenderAttributes( ia );
			if( isAutoRepaint() ) callRepaint();
		}		
	}
	
	public final double getRotate(){
		XpImageRenderAttributes ia = getImageRenderAttributes();
		if( ia != null ) return( Math.toDegrees(ia.getAngle()) );
		return( 0.0 );		
	}

	public void setPan( double x, double y ) {
		XpImageRenderAttributes ia = getImageRenderAttributes();
		if( ia != null ) {
			ia.setPan( x, y );
			setImageRenderAttributes( ia );
			if( isAutoRepaint() ) callRepaint();
		}
	}
	
	/**
	 * Keeps the current horizontal pan.
	 */
	public void setPanY( double y ){
		XpImageRenderAttributes ia = getImageRenderAttributes();
		if( ia != null ) {
			ia.setPan( ia.getPanX(), y );
			setImageRenderAttributes( ia );
			if( isAutoRepaint() ) callRepaint();
		}		
	}
	
	public final double getPanY(){
		XpImageRenderAttributes ia = getImageRenderAttributes();
		if( ia != null ) return( ia.getPanY() );
		return( 0 );		
	}        
	
	public void setPanX( double x ){
		XpImageRenderAttributes ia = getImageRenderAttributes();
		if( ia != null ) {
			ia.setPan( x, ia.getPanY() );
			setImageRenderAttributes( ia );
			if( isAutoRepaint() ) callRepaint();
		}		
	}
	
	public final double getPanX(){
		XpImageRenderAttributes ia = getImageRenderAttributes();
		if( ia != null ) return( ia.getPanX() );
		return( 0 );		
	}
		
	public void flipVertical(){
		XpImageRenderAttributes ia = getImageRenderAttributes();
		if( ia != null ) {
			ia.getImageOrientation().flipVertical();
			setImageRenderAttributes( ia );
			if( isAutoRepaint() ) callRepaint();
		}
	}
	
	public void flipHorizontal(){
		XpImageRenderAttributes ia = getImageRenderAttributes();
		if( ia != null ) {
			ia.getImageOrientation().flipHorizontal();
			setImageRenderAttributes( ia );
			if( isAutoRepaint() ) callRepaint();
		}		
	}    	
    
	/**
	 * Resets affine state, such as zoom and pan, on every scene, then propagates and refreshes all
	 * ports.
	 */
	public void resetPanZoom(){
		
		int size = getNumScenes();
		for( int i = 0; i < size; i++ ){
			XpImageScene s = getScene(i);
			XpImageRenderAttributes ira = s.getImageRenderAttributes();
			ira.resetAffine();
			s.setImageRenderAttributes( ira );
		}
		
		updatePropRenderAttributes();
		refreshImageRenderAttributes();
		if( isAutoRepaint() ) callRepaint();
	}
	
	/**
	 * In shared mode only the shared object is reset; otherwise each scene resets its own
	 * attributes.
	 */
	public void resetIRA(){
		if( isSharedIRA ){
			sharedIRA.reset();
		}
		else {
			int size = getNumScenes();
			for( int i = 0 ; i < size; i++ ) {
				XpImageScene item = getScene(i);
				item.resetIRA();
			}
		}
		refreshImageRenderAttributes();
	}
	
	/**
	 * Converts the first displayed image's default width and level to a range; width 400 and level
	 * 40 give [-160, 240].
	 */
	public double [] getRange(){
		XpImage image = getImageAt( 0 );
		double ww = image.getDefaultWindowWidth();
		double wl = image.getDefaultWindowLevel();
		double wndMin = wl - (ww/2);
		double wndMax = wl + (ww/2);
		
		return new double[]{ wndMin, wndMax };
	}
	
	/**
	 * Both ends are clamped into the window limits, and a request whose min still exceeds its max
	 * is dropped. With limits [0, 4095], (-100, 500) becomes width 500 and centre 250. Old values
	 * are read before the change, so events carry the previous min and max.
	 */
	private void setWinMinMax( int imageLayer, double wndMin, double wndMax ){
				
		if( wndMin < winLowerLimit ) wndMin = winLowerLimit;
		else if( wndMin > winUpperLimit ) wndMin = winUpperLimit;

		if( wndMax > winUpperLimit ) wndMax = winUpperLimit;
		else if( wndMax < winLowerLimit ) wndMax = winLowerLimit;
		
		if( wndMin < winLowerLimit ) return;
		if( wndMax > winUpperLimit ) return;
		if( wndMin > wndMax ) return;
		
		double ww = wndMax - wndMin;
		double wc = ( wndMax + wndMin ) * 0.5;
		
		double old_wndMin = getWinMin();
		double old_wndMax = getWinMax();
		
		// Layer 0 goes through the render attributes; other layers are windowed directly on the
		// selected port's layer.
		if( imageLayer == 0 ) {
		  XpImageRenderAttributes ia = getImageRenderAttributes();
		  if( ia != null ){
			  ia.setWindowing( ww, wc );
			  setImageRenderAttributes( ia );
		  }
	    }
		else setImageLayerWindowing( imageLayer, ww, wc );
		
		if( wndMin != old_wndMin )
			firePropertyChange( "winMin", old_wndMin, wndMin );
		
		if( wndMax != old_wndMax )
			firePropertyChange( "winMax", old_wndMax, wndMax );
		
		auto_repaint();		
	}
	
	/**
	 * Targets the image layer currently chosen on port 0.
	 */
	public void setWinMinMax( double wndMin, double wndMax ){
		setWinMinMax( getImageLayer(), wndMin, wndMax );
	}

	/**
	 * With no attributes or layer to read, 0 is returned here and 255 by getWinMax.
	 */
	public double getWinMin(){
		int imgSel = getImageLayer();
		if( imgSel == 0 ) { 
			XpImageRenderAttributes ia = getImageRenderAttributes();
			if( ia != null ) return( ia.getWindowMin() );
		}
		else {
			XpImageLayer layer = getImageLayer( imgSel );
			if( layer != null ) return layer.getWindowMin();
		}
		return( 0 );			
	}
	
	/**
	 * Keeps the current max; setWinMax keeps the current min.
	 */
	public void setWinMin( double d ){	
		setWinMinMax( d, getWinMax() );		
	}
	
	public double getWinMax(){
		int imgSel = getImageLayer();
		if( imgSel == 0 ) { 
			XpImageRenderAttributes ia = getImageRenderAttributes();
			if( ia != null ) return( ia.getWindowMax() );
		}
		else {
			XpImageLayer layer = getImageLayer( imgSel );
			if( layer != null ) return layer.getWindowMax();
		}
		return( 255 );
	}

	/**
	 * Resets each scene to its image's default window, clamped to the limits. Width 400 and level
	 * 40 with lower limit 0 give min 0 and max 240, stored as width 240 and level 120. Scenes
	 * without a frame are skipped.
	 */
	public void resetWindowing(){
		
		int size = getNumScenes();
		for( int i = 0; i < size; i++ ){
			XpImageScene s = getScene(i);	
			XpImage frame = s.getFrame();			
			if( frame == null ) continue;			
			double ww = frame.getDefaultWindowWidth();
			double wl = frame.getDefaultWindowLevel();
			double wmin = wl - (ww/2);
			double wmax = wl + (ww/2);
			
			if( wmin < winLowerLimit ) wmin = winLowerLimit;
			if( wmax > winUpperLimit ) wmax = winUpperLimit;				
			
			ww = wmax - wmin;
			wl = ( wmax + wmin ) * 0.5;
			
			XpImageRenderAttributes ira = s.getImageRenderAttributes();
			
			ira.resetPixel( ww, wl );

			s.setImageRenderAttributes( ira );
		}
		
		updatePropRenderAttributes();
		refreshImageRenderAttributes();
	}
	
	public void setWinMax( double d ){
		setWinMinMax( getWinMin(), d );
	}

	/**
	 * Width and level become min and max; width 400 and level 40 give -160 to 240.
	 */
	public void setWindowing( double ww, double wl ){
		setWinMinMax( wl - (ww/2), wl + (ww/2) );
	}	
	
	public void setWindowing( int imageLayer, double ww, double wl ){
		setWinMinMax( imageLayer, wl - (ww/2), wl + (ww/2) );
	}		

	/**
	 * The previous inversion is read first so the event carries the old and new values.
	 */
	public void setVideoInverted( int imageLayer, boolean state ){
		boolean prev = isVideoInverted();
		if( imageLayer == 0 ) {
		  XpImageRenderAttributes ia = getImageRenderAttributes();
		  if( ia != null ){
		      ia.setVideoInverted(state);
		      setImageRenderAttributes( ia );
		  }
	    }
		else setImageLayerVideoInverted( imageLayer, state );
		firePropertyChange( "videoInverted", prev, state );		
		auto_repaint();
	}
	
	public void setVideoInverted( boolean state ){
		setVideoInverted( getImageLayer(), state );
	}
	
	/**
	 * A limit below the lower limit is ignored. Otherwise the current max is pulled down if
	 * needed, and every port gets the limit.
	 */
	public void setWinUpperLimit( double d ){
	    if(d>=winLowerLimit) {
	       winUpperLimit = d;
	       if(getWinMax() > winUpperLimit)
		       setWinMax( winUpperLimit );
	       final int size = getNumPorts();
	       for( int i = 0; i < size; i++ ) {
	       	XpFrameVisualizer v = getPort( i );
	       	v.setWinUpperLimit( d );
	       }
	    }
	}
	
	public double getWinUpperLimit(){
		return winUpperLimit;
	}
	
	/**
	 * A limit above the upper limit is ignored. Otherwise the current min is raised if needed, and
	 * every port gets the limit.
	 */
	public void setWinLowerLimit( double d ){
	    if(d<=winUpperLimit) {
	       winLowerLimit = d;
	       if(getWinMin() < winLowerLimit)
		       setWinMin( winLowerLimit );
	       final int size = getNumPorts();
	       for( int i = 0; i < size; i++ ) {
	       	XpFrameVisualizer v = getPort( i );
	       	v.setWinLowerLimit( d );
	       }
	    }
	}
	
	public double getWinLowerLimit(){
		return winLowerLimit;
	}
	
	public boolean isVideoInverted(){
		int imgSel = getImageLayer(); 		
		if( imgSel == 0 ) { 
			XpImageRenderAttributes ia = getImageRenderAttributes();
			if( ia != null ) return( ia.isVideoInverted() );
		}
		else {
			XpImageLayer layer = getImageLayer( imgSel );
			if( layer != null ) return layer.isVideoInverted();
		}
		return( false );		
	}	
	
	/**
	 * Read from the selected port; null when none is selected.
	 */
	public final Shape getClipShape(){
		XpFrameVisualizer vp = getSelectedPort();
		if( vp != null )
			return vp.getMedicalImageVc().getClipShape();	
		return null;
	}
	
	/**
	 * Cached for ports created later and set on every current port.
	 */
	public final void setImageClip( Shape saver ){
		iclip = saver;
		final int size = getNumPorts();
		for( int i = 0; i < size; i++ ){
			XpFrameVisualizer vp = getPort( i );
			vp.getMedicalImageVc().setImageClip( iclip );		
		}		
	}
	
	public final Shape getImageClip(){
		XpFrameVisualizer vp = getSelectedPort();		
		if( vp != null )
			return vp.getMedicalImageVc().getImageClip();
		return null;	
	}	

	public final void setClipShape( Shape shape ){
		clip = shape;
		final int size = getNumPorts();
		for( int i = 0; i < size; i++ ){
			XpFrameVisualizer vp = getPort( i );
			vp.getMedicalImageVc().setClipShape( shape );		
		}
	}
	
	/**
	 * Ports are updated only when the value changes.
	 */
	public final void setFitToViewport( boolean f ){
		if( fitToViewport != f ){
			fitToViewport = f;
			final int size = getNumPorts();
			for( int i = 0; i < size; i++ ){
				XpFrameVisualizer vp = getPort( i );
				vp.setFitToViewport( fitToViewport );	
			}
		}
	}
	
	public final boolean getFitToViewport(){
		return fitToViewport;
	}
	
	public final void setClipGraphics( boolean f ) {
		if(clip_graphics != f) {
			clip_graphics = f;
			final int size = getNumPorts();
			for( int i = 0; i < size; i++ ) {
				XpFrameVisualizer vp = getPort( i );
				vp.setClipGraphics( f );	
			}
		}
	}

	public final boolean isClipGraphics(){
		return clip_graphics;
	}	
	
	public String [] getAnnotationSegments(){
    	XpFrameVisualizer ivp = getSelectedPort();
    	if( ivp != null ) return ivp.getAnnotationSegments();
    	return null;		
	}
	
	/**
	 * A null token is ignored. The listener is recorded with a null group name so new ports get it
	 * through the three-argument call.
	 */
	public void setActiveAnnotationListener( String token, MouseInputListener listener ){
		if( token == null ) return;
		final int size = getNumPorts();
		for( int i = 0; i < size; i++ ){		
			XpFrameVisualizer vp = getPort( i );
			vp.setActiveAnnotationListener( token, listener );
		}
		List l = new ArrayList();
		
		l.add( listener );
		l.add( null );
		amap.put( token, l );
	}

	public void setActiveAnnotationListener( String token, MouseInputListener listener, String gname ){
		if( token == null ) return;
		final int size = getNumPorts();
		for( int i = 0; i < size; i++ ){		
			XpFrameVisualizer vp = getPort( i );
			vp.setActiveAnnotationListener( token, listener, gname );
		}
		List l = new ArrayList();
		
		l.add( listener );
		l.add( gname );
		amap.put( token, l );
	}
	
	/**
	 * Removes the token from current ports and from the replay map.
	 */
	public void clearActiveAnnotationListener( String token ){
		if( token == null ) return;
		final int size = getNumPorts();
		for( int i = 0; i < size; i++ ){		
			XpFrameVisualizer vp = getPort( i );
			vp.clearActiveAnnotationListener( token );
		}
		amap.remove( token );		
	}
	
	public void clearActiveAnnotationListeners(){
		final int size = getNumPorts();
		for( int i = 0; i < size; i++ ){		
			XpFrameVisualizer vp = getPort( i );
			vp.clearActiveAnnotationListeners();
		}	
		amap.clear();		
	}
	
	/**
	 * Ignored while cine runs. The ROI goes to the selected port, or to port 0 when none is
	 * selected.
	 */
	public void add( RoiActor r ) {		
		if( getCine() ) return;
	    XpFrameVisualizer s = getSelectedPort();
	    if(s == null) s = getPort(0);

	    if(s != null) {
        	s.add( r );
    		s.repaint();
	    }     	    
	}
	
	/**
	 * Ports showing scenes are searched first, and a match there resyncs and repaints that port.
	 * Otherwise every scene is searched, shown or not, with no repaint. Only the first match is
	 * removed.
	 */
	public boolean remove( RoiActor r ) {
		final int size = getNumPorts();
	    boolean found = false;
	    for( int i = 0; i < size; i++ ) {
	       XpFrameVisualizer p = getPort(i);
	       if(p != null) {
		       XpImageScene s = p.getScene();
		       if(s != null) {
		          if(s.remove(r)) {
		             p.syncScene();
        		     p.repaint();
        		     found = true;
			         break;
		          }
		       }
	       }
	    }
	    if(!found) {
	    	final int size2 = getNumScenes();
	    	for( int i = 0; i < size2; i++ ){
	    		XpImageScene s = getScene( i );
	    		if(s != null) {
	    			if(s.remove(r)) {
	    				found = true;
	    				break;
	    			}
	    		}
	    	}
	    }
	    return( found );
	}

	/**
	 * Read from the selected port's scene, or port 0's; null when that port is empty.
	 */
	public final List getRois(){
	    XpFrameVisualizer s = getSelectedPort(); 
	    if(s == null) s = getPort(0);
	    if(s !=  null) {
		    XpImageScene is = s.getScene();
	    	if(is != null) return( is.getRois() );
	    }
	    return( null );
	}
	
	public final RoiActor getRoi(){
	    XpFrameVisualizer s = getSelectedPort(); 
	    if(s == null) s = getPort(0);
	    if(s != null) {
		    XpImageScene is = s.getScene();
	    	if(is != null) return( is.getRoi() );
	    }
	    return( null );
	}
	
	/**
	 * Same routing and cine rule as ROIs.
	 */
	public void add( XpUserAnnotationModel a ) {
		if( getCine() ) return;
	    XpFrameVisualizer s = getSelectedPort();
	    if(s == null) s = getPort(0);

	    if(s != null) {
        	s.add( a );
    		s.repaint();
	    }     	   
	}
	
	/**
	 * Same two-stage search as ROI removal.
	 */
	public boolean remove( XpUserAnnotationModel t ) {
	    boolean found = false;
		final int size = getNumPorts();
	    for( int i = 0; i < size; i++ ) {
		    XpFrameVisualizer p = getPort(i);
		    if(p != null) {
			    XpImageScene s = p.getScene();
			    if(s != null) {
			       if(s.remove(t)) {
			          p.syncScene();
	        		  p.repaint();
	        		  found = true;
				      break;
			       }
			    }
		    }
		}
	    if(!found) {
	    	final int size2 = getNumScenes();
	    	for( int i = 0; i < size2; i++ ){
	    		XpImageScene s = getScene( i );
	    		if(s != null) {
	    			if(s.remove(t)) {
	    				found = true;
	    				break;
	    			}
	    		}
	    	}
	    }
	    return( found );
	}
	
	public final List getUserAnnos(){	
		XpFrameVisualizer s = getSelectedPort(); 
	    if(s == null) s = getPort(0);
	    if(s !=  null) {
		    XpImageScene is = s.getScene();
	    	if(is != null) return( is.getUserAnnos() );
	    }
	    return( null );
	}	
	/**
	 * Read from the selected port only, with no fallback to port 0.
	 */
	public final ComponentCreator getComponentCreator() {
	    XpFrameVisualizer s = getSelectedPort();
	    if(s !=  null) return( s.getComponentCreator() ); 
	    return( null );
	}
	
	/**
	 * Ignored while cine runs; otherwise set on every current port.
	 */
	public final void setComponentCreator( ComponentCreator creator ) {
		if( getCine() ) return;
		final int size = getNumPorts();
	    for( int i = 0; i < size; i++ ) {
	       XpFrameVisualizer s = getPort(i);
	       s.setComponentCreator( creator );
	    }		
	}
		
	/**
	 * The event fires only when attributes existed to take the operation.
	 */
	public final void addImageOp( XpImageOp op ){
		XpImageRenderAttributes ia = getImageRenderAttributes();
		if( ia != null ) {
			ia.addImageOperation( op );
			setImageRenderAttributes( ia );
			if( isAutoRepaint() ) callRepaint();
			firePropertyChange( "IMAGEOP_ADDED", null, op );
		}
	}		

	public final List getImageOps(){
		XpImageRenderAttributes ia = getImageRenderAttributes();
		if( ia != null ) return ia.getImageOperations();
		return null;
	}	

	public final void clearImageOps(){
		XpImageRenderAttributes ia = getImageRenderAttributes();
		if( ia != null ) {
			ia.clearImageOperations();
			setImageRenderAttributes( ia );
			if( isAutoRepaint() ) callRepaint();
			firePropertyChange( "IMAGEOPS_CLEARED", null, this );				
		}
	}	
	
	/**
	 * Targets the image layer currently chosen on port 0.
	 */
	public final void setColorMap( int [] cm ){
		setColorMap( getImageLayer(), cm );
	}	
	
	/**
	 * Layer 0 wraps the table in an index color model, where a null table gives a null model, and
	 * caches the table for getColorMap. Other layers take the table directly. The event carries
	 * the previous table.
	 */
	public final void setColorMap( int imgSel, int [] cm ){
		int[] oldCm = null;
		if( imgSel == 0 ) {
			JamiIndexColorModel m = null;
			if( cm != null ) m = new JamiIndexColorModel( cm );
			oldCm = icm;
			icm = cm;
			XpImageRenderAttributes ia = getImageRenderAttributes();		
			if( ia != null ){
				ia.setColormap( m );
				setImageRenderAttributes( ia );
			}
	    }
		else {
			XpImageLayer layer = getImageLayer( imgSel );
			if( layer != null ) oldCm = layer.getColorMapTable();
			setImageLayerColorMap( imgSel, cm );
		}
		auto_repaint();
		firePropertyChange( "COLOR_MAP", oldCm, cm );
	}
	
	public final int [] getColorMap(){
		int imgSel = getImageLayer();
		if( imgSel == 0 ) {
			return icm;
		}
		
		XpImageLayer layer = getImageLayer( imgSel );
		if( layer != null ) return layer.getColorMapTable();
		return null;
	}
		
	public final XpViewportManager getViewportManager(){
		return vpm;
	}	
	
	/**
	 * Existing ports are reported at once; ports created later are reported by createChildPort.
	 */
	public final void setViewportManager( XpViewportManager vpm ){
		this.vpm = vpm;
		if( vpm != null ){
			for( int i = 0; i < loList.size(); i++ ){
				XpFrameVisualizer v = (XpFrameVisualizer) loList.get(i);
				vpm.createViewportCB( v );
			}
		}
	}
	
	/**
	 * A null comparator restores natural order.
	 */
	public void setComparator( Comparator c ){
		this.comparator = c;
		syncComparator();
	}
	
	public Comparator getComparator(){
		return comparator;
	}
	
	/**
	 * Orders sceneList indices by comparing the scenes' frames with the comparator field, read at
	 * each comparison.
	 */
	private class PortComparator implements Comparator {
	
		public int compare( Object o1, Object o2 ) {
		
				 Integer i1 = (Integer) o1;
				 Integer i2 = (Integer) o2;
				
				XpImageScene s1 = (XpImageScene) sceneList.get( i1.intValue() );
				XpImageScene s2 = (XpImageScene) sceneList.get( i2.intValue() );				
				
				XpImage mo1 = s1.getFrame();
				XpImage mo2 = s2.getFrame();				
	
				return( comparator.compare( mo1, mo2 ) );
		}
	}
	
	/**
	 * Sorts the indices 0..n-1 by frame. With sceneList [C,A,B] and an alphabetical comparator,
	 * sortMap becomes [1,2,0], so getScene(0) returns A. Ports are laid out afterwards either way.
	 */
	public void syncComparator(){
		
		if( comparator != null ){
			
			int size = getNumScenes();
			
			sortMap = new Integer[ size ];	
				
			for( int i = 0; i < size; i++ )
				sortMap[i] = new Integer( i );
				
			Arrays.sort( sortMap, pc );
		}
		else sortMap = null;		
		layoutImages();
	}	
	
	public final void setDebug( boolean debug ){
		this.debug = debug;
	}
	
	public final Border getPrimaryBorder(){
		return primary;
	}
	/**
	 * Borders go to every port, then syncPorts relayouts and repaints.
	 */
	public final void setPrimaryBorder( Border border ){
		primary = border;
		for( int i = 0; i < getNumPorts(); i++ ){
			XpFrameVisualizer vp = getPort(i);
			vp.setPrimaryBorder( primary );	
		}
		syncPorts();
	}
	
	public final Border getSecondaryBorder(){
		return secondary;
	}
	
	public final void setSecondaryBorder( Border border ){
		secondary = border;
		for( int i = 0; i < getNumPorts(); i++ ){
			XpFrameVisualizer vp = getPort(i);
			vp.setSecondaryBorder( secondary );	
		}
		syncPorts();
	}
	
	public void dispose(){	
		for( int i = 0; i < getNumPorts(); i++ )
			getPort(i).dispose();
	}
	
	public final boolean isAnnotationTooltip(){
		return annotTooltip;
	}
	
	public final void setAnnotationTooltip( boolean annotTooltip ){
		this.annotTooltip = annotTooltip;
		for( int i = 0; i < getNumPorts(); i++ ){
			getPort(i).setAnnotationTooltip( annotTooltip );	
		}
	}
	
	public final Object getInterpolationHint(){
		return interpolationHint;
	}
	
	/**
	 * Only the three AWT interpolation constants are accepted, compared by identity; anything else
	 * is ignored.
	 */
	public final void setInterpolationHint( Object interpolationHint ){
		
		if( interpolationHint != RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR &&
			interpolationHint != RenderingHints.VALUE_INTERPOLATION_BILINEAR &&
			interpolationHint != RenderingHints.VALUE_INTERPOLATION_BICUBIC )
			return;
		
		this.interpolationHint = interpolationHint;
		for( int i = 0; i < getNumPorts(); i++ ){
			getPort(i).setInterpolationHint( interpolationHint );	
		}
	}
	
	/**
	 * Same accepted values; the hint takes effect the next time cine starts.
	 */
	public final void setCineQuality( Object cineQuality ){
		
		if( cineQuality != RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR &&
			cineQuality != RenderingHints.VALUE_INTERPOLATION_BILINEAR &&
			cineQuality != RenderingHints.VALUE_INTERPOLATION_BICUBIC )
			return;
		
		this.cineQuality = cineQuality;
	}
	
	public final Object getCineQuality(){
		return cineQuality;
	}	
	
	public final boolean isSquareViewports(){ return gridLayout.isSquareComponents(); }
	/**
	 * Changes the grid only when the value differs, then revalidates and repaints.
	 */
	public final void setSquareViewports( boolean square ){
		if( isSquareViewports() != square ){
			gridLayout.setSquareComponents( square );
			invalidate();
			validate();
			repaint();
		}
	}
	
	/**
	 * Clamps to the last frame; with 10 frames at offset 8, forward(4) lands on 9.
	 */
	public final void forward( int increment ){
		int curr = getOffset();
		int max = getMaxFrame();		
		curr += increment;		
		if( curr >= max ) curr = max-1;
		setOffset(curr);		
		repaint();		
	}
	
	/**
	 * Clamps to the first frame.
	 */
	public final void back( int decrement ){		
		int curr = getOffset();
		int max = getMaxFrame();		
		curr -= decrement;		
		if( curr < 0 ) curr = 0;
		setOffset(curr);		
		repaint();		
	}		
	
	/**
	 * One page is rows times columns; a 2x3 grid moves by 6 frames.
	 */
	public void pageDown(){
		forward( getRows() * getCols() );
	}
	
	public void pageUp(){
		back( getRows() * getCols() );
	}
	
	public String getRendererType(){
		return rendererType;
	}

	/**
	 * Returns the frame at the current frame index, or null when the index is outside the frames.
	 */
	public final XpImage getFrame(){ 
		int size = getNumFrames();
		int idx = getFrameIndex();		
		XpImage frame = null;
		if( idx >= 0 && idx < size ) frame = getFrame(idx);
		return frame;
	}
    
    public final XpImage getFrame( int idx ){ return getImageAt( idx ); }
    
    /**
     * Index is a display position; out-of-range gives null.
     */
    public XpImage getImageAt( int t0 ){
    	if( t0 < 0 || t0 >= getNumScenes() ) return null;
		XpImageScene t = getScene( t0 );
		return t.getFrame();
    }
    
    /**
     * Built from the original scenes, so a multi-image operation's output is never returned; each
     * frame is cast to a medical image.
     */
    public final XpMedicalImage [] getImages( ){
		int size = orgSceneList.size();
		XpMedicalImage [] images = new XpMedicalImage[ size ];
		for( int i = 0; i < size; i++ ){
			XpImageScene s = (XpImageScene)orgSceneList.get(i);
			XpMedicalImage mo = (XpMedicalImage) s.getFrame();
			images[i] = mo;
		}
		return images;
    }  
    
    public final int getNumberMedicalImages(){ 
    	return orgSceneList.size();
    }
    
    /**
     * Seeds shared attributes from the first displayed frame's default window.
     */
    protected void defaultSharedIRA(){
		XpImage frame = getFrame(0);
		if( frame != null )
			resetSharedIRA( frame.getDefaultWindowWidth(), 
					frame.getDefaultWindowLevel() );   	
    }
    
    protected abstract void sync();

    public abstract void setFrameIndex( int idx );

    public abstract int getFrameIndex();
    
	/**
	 * Ignored while cine runs or when the operation is unchanged. The sync listener moves from the
	 * old operation to the new one. A null operation makes ports show the original scenes again.
	 */
	public final void setMultiImageOp( XpMultiImageOp mio ){
		if( getCine() ) return;
		if( this.mio == mio ) return;	
		if( this.mio != null )
			this.mio.removePropertyChangeListener( "MULTI_IMAGE_OP_SYNC", miopSyncPCL );
		this.mio = mio;
		loadMultiImageOp();
		if( this.mio != null )
			this.mio.addPropertyChangeListener( "MULTI_IMAGE_OP_SYNC", miopSyncPCL );
	}

	/**
	 * Scenes are rebuilt before the shared window is reset from frame 0, then the subclass syncs
	 * and component 0 is selected.
	 */
	private void loadMultiImageOp(){
		
		if( mio != null ) setupMultiImageOp();			
		else sceneList = orgSceneList;
				
		defaultSharedIRA();
		sync();
		setLayout( gridLayout );	
		setComponentSelection(0);
	}
	
	public final XpMultiImageOp getMultiImageOp(){ 
		return mio; 
	}
	
	/**
	 * Rebuilds the derived scenes from the original images only when an operation is set and
	 * images exist.
	 */
	public void refresh(){
		XpMedicalImage [] images = getImages();
		if( images.length > 0 ){
			if( getMultiImageOp() != null ){
				setImages( images );
			}
		}
	}
	
	/**
	 * In shared mode every new scene gets the same shared attributes object; each scene reports
	 * added and removed components to componentPCL.
	 */
	private XpImageScene createScene( XpImage image ){
		XpImageScene s = null;
		if( isSharedRenderAttributes() )
			s = new XpImageScene( image, getSharedIRA() );
		else s = new XpImageScene( image );
		s.addPropertyChangeListener( "COMPONENT_ADDED", componentPCL );
		s.addPropertyChangeListener( "COMPONENT_REMOVED", componentPCL );
		return s;
	}
	
	/**
	 * A null image array gives an empty list.
	 */
	private List createScenes( XpImage [] images ){
		int size = 0;
		if( images != null ) size = images.length;
		List list = new ArrayList();
		for( int i = 0; i < size; i++ ){
			XpImageScene s = createScene( images[i] );
			list.add( i, s );
		}
		return list;
	}
	
	/**
	 * The operation is fed the original images, and each of its output frames is wrapped by index
	 * in a MultiImageOpImage.
	 */
	private void setupMultiImageOp(){		
		mio.setFrames( getImages() );
		XpImage [] images = createMultiImageOpImages();				
		sceneList = createScenes( images );
	}
		
	private XpImage [] createMultiImageOpImages(){
		int size = mio.getNumFrames();
		XpImage [] images = new XpImage[ size ];
		for( int i = 0; i < size; i++ ){
			XpViewport.MultiImageOpImage im = new XpViewport.MultiImageOpImage( mio, i );
			images[i] = im;							
		}
		return images;	
	}
	
	/**
	 * With an operation, it supplies the source; otherwise the displayed scene's frame is cast to
	 * a medical image. Out-of-range indices give null.
	 */
	protected final XpDicomObject getDicomSource( int idx ){
		if( mio != null ) return mio.getDicomSource( idx );
		
		if( idx >= 0 && idx < getNumScenes() )
			return (XpMedicalImage) getScene( idx ).getFrame();		
		return null;
	}

	/**
	 * Turning cine on turns off auto-repaint, saves the current hint, switches to cine quality,
	 * hides borders and starts the motor at the current rate. Any call with false, even when
	 * already off, restores the saved hint, stops the motor and brings back borders and
	 * repainting.
	 */
	public void setCine( boolean state ){
		
		boolean old = getCine();
		this.cineOn = state;
		
		if( old == false && state == true ){			
			setAutoRepaint( false );						
			prev = getInterpolationHint(); 
			setInterpolationHint( cineQuality );
			enableDrawBorder( false );			
			projector.setCineRate( getCineRate() );					
			projector.start();			
		}
		
		if( state == false ){			
			setInterpolationHint( prev );
			projector.stopProjection();
			enableDrawBorder( true );
			setAutoRepaint( true );
			repaint();			
		}		
		
		firePropertyChange( "Cine", old, state );
	}

	public boolean getCine(){
		return this.cineOn;
	}
	
	/**
	 * An unchanged rate does nothing; otherwise the motor and listeners are told.
	 */
	public void setCineRate( int frames ){
		
		int old = getCineRate();
		
		if( frames == old ) return; 	
		cineRate = frames;
		if( projector != null ) projector.setCineRate( frames );
		firePropertyChange( "CineRate", old, frames );
	}

	public int getCineRate(){
		return cineRate;
	}	
	
	public void setOffset( int t0 ){
		setFrameIndex( t0 );
	}

	/**
	 * Rejects negatives, values below the start offset and values at or past the frame count. With
	 * 10 frames and start 2, values 1 and 10 are rejected and 9 is kept.
	 */
	public void setEndOffset( int t0  ){
		int max = getMaxFrame();
		if( t0 < 0 || t0 < startOffset || t0 >= max ) return;
		endOffset = t0;
	}

	public int getEndOffset(){
		return endOffset;
	}	
	
	/**
	 * Rejects negatives, values above the end offset and values at or past the frame count.
	 */
	public void setStartOffset( int t0 ){
		int max = getMaxFrame();
		if( t0 < 0 || t0 > endOffset || t0 >= max ) return;
		startOffset = t0;
	}
	
	public int getStartOffset(){
		return startOffset;
	}

	public int getOffset(){
		return getFrameIndex();
	}
	
	public int getMaxFrame(){
		return getNumFrames();
	}
	
	/**
	 * Grid cells without a created port do not count.
	 */
	public final int getNumberShown(){
		return Math.min( getNumComponents(), getRows()*getCols() );
	}	

	public int getCineSkip(){
		return cineSkip;
	}

	public void setCineSkip( int i ){
		cineSkip = i;
	}
	
	public final void setCineMode( int cm ) {
		if( cm != cineMode ) {		
			int old = cineMode;
			cineMode = cm;
			firePropertyChange( "CineMode", old, cm );
		}
	}
	
	public final int getCineMode() {
		return cineMode;
	}
	
	/**
	 * Each port's border drawing is switched and its selection border refreshed at once.
	 */
	private void enableDrawBorder( boolean state ){
		for( int i = 0; i < getNumPorts(); i++ ){
			XpFrameVisualizer v = getPort( i );
			v.setDrawBorder( state );
			v.refreshSelection();
		}
	}
	
	/**
	 * FusionCapable is answered with this port only when port 0's 2D image component supports
	 * fusion. Other names, or unknown classes, go to the superclass.
	 */
	public Capable getCapable( String classname ){
		try{
			Class c = Class.forName( classname );
			if( c == FusionCapable.class ){
				XpFrameVisualizer v = getPort(0);
				XpImage2DVc ivc = (XpImage2DVc)v.getMedicalImageVc().getImageVc();
				if( ivc.isFusionCapable() )
					return this;
			}
		}
		catch( ClassNotFoundException nfe ){}
		return super.getCapable( classname );
	}	
	
	/**
	 * Listener add and remove calls act on the container, the recorded list and every current
	 * port. createChildPort replays the recorded lists on new ports.
	 */
	public synchronized void addKeyListener( KeyListener l ){
		super.addKeyListener( l );
		kbListeners.add( l );
		for( int i = 0; i < getNumPorts(); i++ )
			getPort(i).addKeyListener( l );
	}
	
	public synchronized void addMouseListener( MouseListener l ){
		super.addMouseListener( l );
		mListeners.add( l );
		for( int i = 0; i < getNumPorts(); i++ )
			getPort(i).addMouseListener( l );
		
	}
	
	public synchronized void addMouseMotionListener( 
									MouseMotionListener l ){
		super.addMouseMotionListener( l );
		mmListeners.add( l );
		for( int i = 0; i < getNumPorts(); i++ )
			getPort(i).addMouseMotionListener( l );
	}
	
	public synchronized void addMouseWheelListener( MouseWheelListener l ){
		super.addMouseWheelListener( l );
		mwListeners.add( l );
		for( int i = 0; i < getNumPorts(); i++ )
			getPort(i).addMouseWheelListener( l );		
	}
	
    public synchronized void removeKeyListener(KeyListener l) {
        super.removeKeyListener(l);
		kbListeners.remove( l );
		for( int i = 0; i < getNumPorts(); i++ )
			getPort(i).removeKeyListener( l );		    	
    }
    
    public synchronized void removeMouseListener(MouseListener l) {
        super.removeMouseListener(l);
		mListeners.remove( l );
		for( int i = 0; i < getNumPorts(); i++ )
			getPort(i).removeMouseListener( l );		 
    }
    
    public synchronized void removeMouseMotionListener( 
    							MouseMotionListener l) {
        super.removeMouseMotionListener(l);
		mmListeners.remove( l );
		for( int i = 0; i < getNumPorts(); i++ )
			getPort(i).removeMouseMotionListener( l );		
    }
    
    public synchronized void removeMouseWheelListener( 
    								MouseWheelListener l ){
        super.removeMouseWheelListener(l);
		mwListeners.remove( l );
		for( int i = 0; i < getNumPorts(); i++ )
			getPort(i).removeMouseWheelListener( l );		
    }
    
    /**
     * These getters return the recorded lists, not the listeners Swing registered on the
     * container.
     */
    public synchronized KeyListener[] getKeyListeners() {
    	int size = kbListeners.size();
    	KeyListener [] l = new KeyListener[ size ];
    	for( int i = 0; i < size; i++ )
    		l[i] = (KeyListener) kbListeners.get(i);
        return l;
    }
    
    public synchronized MouseListener[] getMouseListeners() {
    	int size = mListeners.size();
    	MouseListener [] l = new MouseListener[ size ];
    	for( int i = 0; i < size; i++ )
    		l[i] = (MouseListener) mListeners.get(i);
        return l;
    }
    
    public synchronized MouseMotionListener[] getMouseMotionListeners() {
    	int size = mmListeners.size();
    	MouseMotionListener [] l = new MouseMotionListener[ size ];
    	for( int i = 0; i < size; i++ )
    		l[i] = (MouseMotionListener) mmListeners.get(i);
        return l;
    }
    
    public synchronized MouseWheelListener[] getMouseWheelListeners() {
    	int size = mwListeners.size();
    	MouseWheelListener [] l = new MouseWheelListener[ size ];
    	for( int i = 0; i < size; i++ )
    		l[i] = (MouseWheelListener) mwListeners.get(i);
        return l;
    }
    
	/**
	 * Image layer n is list element n-1 of the selected port's image component, or port 0's when
	 * none is selected; the other layer helpers use the same mapping.
	 */
	protected void setImageLayerWindowing( int imageLayer, double ww, double wl ){
		XpFrameVisualizer vp = getSelectedPort();
		if( vp == null ) vp = getPort(0);		
		if( vp != null ) {
			List layers = 
			
			vp.getMedicalImageVc().getImageVc().getImageLayers();
			if( layers != null ) {
				XpImageLayer layer = (XpImageLayer)layers.get( imageLayer-1 );
				layer.setWindowing( ww, wl );
			}
		}		
	}
	
	protected void setImageLayerVideoInverted( int imageLayer, boolean state ){
		XpFrameVisualizer vp = getSelectedPort();
		if( vp == null ) vp = getPort(0);		
		if( vp != null ) {
			List layers = vp.getMedicalImageVc().getImageVc().getImageLayers();
			if( layers != null ) {
				XpImageLayer layer = (XpImageLayer)layers.get( imageLayer-1 );
				layer.setVideoInverted(state);
			}
		}
	}
	
	protected void setImageLayerColorMap( int imageLayer, int [] cm ){
		
		XpFrameVisualizer vp = getSelectedPort();
		if( vp == null ) vp = getPort(0);		
		if( vp != null ){			
			List layers = vp.getMedicalImageVc().getImageVc().getImageLayers();
			if( layers != null ) {
				XpImageLayer layer = (XpImageLayer)layers.get( imageLayer-1 );
				layer.setColorMap( cm );
			}
		}
	}

	protected void resetImageLayerWindowing( int imageLayer ){
		XpFrameVisualizer vp = getSelectedPort();
		if( vp == null ) vp = getPort(0);		
		if( vp != null ) {
			List layers = vp.getMedicalImageVc().getImageVc().getImageLayers();
			if( layers != null ) {
				XpImageLayer layer = (XpImageLayer)layers.get( imageLayer-1 );
				layer.resetWindowing();
			}
		}		
	}
	
	private XpImageLayer getImageLayer( int imageLayer ){
		XpFrameVisualizer vp = getSelectedPort();
		if( vp == null ) vp = getPort(0);		
		if( vp != null ) {
			List layers = vp.getMedicalImageVc().getImageVc().getImageLayers();
			if( layers != null ) 		
			return (XpImageLayer)layers.get( imageLayer-1 );
		}
		return null;
	}

    /**
     * Adds one layer to each of the first min(scenes, images) scenes. In shared mode, layers at
     * the same position share one pixel-attributes object from layerIPA. Non-null images start at
     * their default window. The result is scene 0's layer count minus one, so 2 layers after
     * adding gives 1.
     */
    public int addImageLayer( XpMedicalImage [] images ){
    	int size = Math.min( getNumScenes(), images.length );
    	for( int i = 0; i < size; i++ ){
    		XpImageScene s = getScene( i );
   			XpImageLayer layer = null;     			
    		if( isSharedRenderAttributes() ){    			
    			int layerSize = s.getNumLayers();
    			if( layerIPA[ layerSize ] == null )
    				layerIPA[ layerSize ] = new XpImagePixelAttributes();    			
    			layer = new XpImageLayer( images[ i ], layerIPA[ layerSize ] );
    		}    		
    		else layer = new XpImageLayer( images[ i ] );    		
    		 s.addImageLayer( layer );   		 
    		 if( images[i] != null )
    		 layer.setWindowing( images[i].getDefaultWindowWidth(),
    		                   images[i].getDefaultWindowLevel() );
    	}
    	
    	int layer = getScene(0).getNumLayers()-1;
    	syncPorts();    
		return layer;
    }

    public int addImageLayer( XjImage [] images ){    	
    	return addImageLayer( XjMedicalImage.createImages( images ) );
    }  
    
    /**
     * Stops at the first scene that reports -1; ports are refreshed only when the last result was
     * not -1.
     */
    public int removeImageLayer( int imageLayer ){
    	int retVal = -1;
    	int size = getNumScenes();
    	for( int i = 0; i < size; i++ ){
    		retVal = getScene( i ).removeImageLayer( imageLayer );
    		if( retVal == -1 ) break;
    	}    	
    	if( retVal != -1 ){
    		refreshContents();
    		repaint();
    	}    
		return retVal;
    }  
    
    public void selectImageLayer( int imageLayer ){
    	for( int i = 0; i < getNumPorts(); i++ ){
    		XpFrameVisualizer v = getPort( i );
    		v.getMedicalImageVc().getImageVc().selectImageLayer( imageLayer );
    	}
    }
    
    /**
     * Port 0 decides the current image layer; 0 when no ports exist.
     */
    public int getImageLayer(){
    	XpSingularPort port = getPort( 0 );   
    	if( port != null ) 
    	return port.getMedicalImageVc().getImageVc().getImageLayer();    	
    	return 0;
    }
    
    public int getNumImageLayers(){
    	XpSingularPort port = getPort( 0 ); 
    	if( port != null )
    	return port.getMedicalImageVc().getImageVc().getNumImageLayers();   	
    	return 0;
    }   
    
    /**
     * Cached for ports created later and set on every current port's 2D image component.
     */
    public void setPixelCombiner( XjFusionPixelCombiner fpc ){
    	int size = getNumPorts();
    	this.fpc = fpc;
    	for( int i = 0; i < size; i++ ){
    		XpFrameVisualizer v = getPort( i );    		
    		XpImage2DVc ivc = 
    		(XpImage2DVc)v.getMedicalImageVc().getImageVc();
    		ivc.setPixelCombiner( fpc );
    	}
    }
    
    public XjFusionPixelCombiner getPixelCombiner(){
    	return fpc;
    }
    
    /**
     * Ports follow the container's background; new ports copy it in createChildPort.
     */
    public void setBackground( Color c ){
    	super.setBackground( c );
    	int size = getNumPorts();
    	for( int i = 0; i < size; i++ ){
    		XpFrameVisualizer v = getPort( i );    		
    		v.setBackground( c );
    	}
    }

	/**
	 * A press gives keyboard focus to the pressed component so paging keys reach it.
	 */
	protected static class PortMouseListener extends MouseAdapter {
		public void mousePressed( MouseEvent e ){
			((JComponent)e.getSource()).requestFocus();			
		}
	}
	
    /**
     * Pages the composite port it was built with. Any wheel movement steps one frame in the scroll
     * direction, however far it scrolled. Page keys move a whole grid, Home goes to the first
     * frame, End to the last (0 when empty), and arrows move one frame. Each input kind is gated
     * by its paging flag.
     */
    protected static class KeyboardWheelManager 
    		extends KeyAdapter implements MouseWheelListener {
    	
    	private XpCompositePort vp = null; 	
    	
    	public KeyboardWheelManager( XpCompositePort vp ){
    		this.vp = vp;
    	}
    	
		public void mouseWheelMoved( MouseWheelEvent e ){
			
			if( vp.isMouseWheelPaging() ){
			
				int add = e.getUnitsToScroll();
				
				if( add > 0 ) vp.forward( 1 );			
				if( add < 0 ) vp.back( 1 );
			}
		}

        public void keyPressed( KeyEvent e ){
        	
        	int code = e.getKeyCode();
        	
        	if( vp.isKeyboardPaging() ){
            	
            	int size = vp.getRows() * vp.getCols();
            	
            	if( code == java.awt.event.KeyEvent.VK_PAGE_DOWN ){
            		vp.pageDown();
            	}
            	
            	else if( code == java.awt.event.KeyEvent.VK_PAGE_UP ){
            		vp.pageUp();
            	}   
            	
            	else if( code == java.awt.event.KeyEvent.VK_HOME ){
            		vp.setOffset(0);
            		vp.repaint();
            	}

            	else if( code == java.awt.event.KeyEvent.VK_END ){
            		int off = vp.getMaxFrame() - 1;
            		if( off < 0 ) off = 0; 
            		vp.setOffset( off );
            		vp.repaint();
            	}
            	
            	else if( code == java.awt.event.KeyEvent.VK_RIGHT ){
            		vp.forward( 1 );
            	}

            	else if( code == java.awt.event.KeyEvent.VK_LEFT ){
            		vp.back( 1 );
            	}
        	}
        	
        	
        }
    }
    
    /**
     * Remembers annotation choices so ports created by a later layout get them. Only the last
     * enabled group is kept, and disabling a group is not recorded. Items keep their latest state
     * per title, replayed one at a time through a reused one-element array.
     */
    private static class AnnotationState {
    	
    	private String agm = null;
    	private Map aim = new HashMap();
    	private String [] str = new String[ 1 ];
    	
    	public final void setAnnotationGroup( String agm, boolean state ){
    		if( state ) this.agm = agm;
    	}
    	public final void setAnnotationItems( String [] items, boolean state ){
    		for( int i = 0; i < items.length; i++ ){
    			Boolean b = ( state ? Boolean.TRUE : Boolean.FALSE );
    			aim.put( items[i], b );
    		}
    	}
    	public final void clear(){
    		agm = null;
    		aim.clear();
    	}
    	public final void applyViewport( XpFrameVisualizer viewport ){
    		if( viewport == null ) return;
    		if( agm != null ) viewport.setAnnotationGroup( agm, true );
    		Iterator iter = aim.keySet().iterator();
    		while( iter.hasNext() ){
    			String key = (String)iter.next();
    			Boolean st = (Boolean)aim.get( key );    			
    			str[0] = key;    			
    			viewport.setAnnotationItems( str, st.booleanValue() );
    		}
    	}
    }    
}
