/*
 * Routes mouse input on a Swing component to one of several sub-controllers, picked by the exact
 * button and modifier mask at press time, and swaps the component's cursor while that controller
 * is active. Registration fills three maps: mask to controller, controller to mask, and controller
 * to a Properties copy of a template. Each press sets activeController_, which then receives the
 * click, drag and release events; release puts back the cursor saved at press. Wheel events skip
 * the sub-controllers and act on the target directly, either scaling the view height or moving the
 * camera along its view direction inside the volume. A private routine builds one mask bit per
 * voxel from a depth along the view direction and ANDs it into the volume model's bin grid.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.T3DRenderStyleCapable;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.jnu.geom.VolumeUtils;
import com.ge.med.terra.jami.XpMouseController;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

public class RetargetableMouseController extends MouseInputAdapter
    implements XpMouseController, MouseWheelListener
{

    static Logger logger = Logger.getLogger("com.ge.med.terra.jami");

    /**
     * Keys are Integer masks as returned by getModifiersEx. Adding a second controller under the
     * same mask replaces the first one here, but the replaced controller stays in the other two
     * maps.
     */
    protected Map controllerMap_ = new HashMap();
    /**
     * Controller to its Properties copy. There is no entry when a controller was added with null
     * properties.
     */
    protected Map propertyMap_ = new HashMap();

    private JComponent target_;
    /**
     * Lets removeMouseController find the mask of a controller without searching controllerMap_.
     */
    private Map controllerReverseMap_ = new HashMap();
    /**
     * Set on every press and null when no mask matches. It is not cleared on release, so the
     * mouseClicked that AWT sends after mouseReleased still reaches the controller that handled
     * the press.
     */
    private XpMouseController activeController_;
    /**
     * Cursor the component had before the first override; null means there is nothing to restore.
     */
    private Cursor oldCursor_;

    /**
     * The four keys below are used by the property templates and by the Properties copies that
     * mousePressed reads.
     */
    public static final String CURSOR_PROPERTY = "Cursor";
    public static final String ICON_PROPERTY = "Icon";
    public static final String NAME_PROPERTY = "Name";
    public static final String SHORT_DESCRIPTION_PROPERTY = "ShortDescription";

    /**
     * These are shared, mutable templates. addMouseController copies their entries rather
     * than keeping the map.
     */
    public static final Map TRACKBALL_PROPERTIES = new HashMap();
    static
    {
        // The cursor entry must be a java.awt.Cursor, because mousePressed casts the value it
        // finds under CURSOR_PROPERTY to Cursor.
        TRACKBALL_PROPERTIES.put(CURSOR_PROPERTY,
                                 CustomCursor.ROTATION_3D_CURSOR);
        TRACKBALL_PROPERTIES.put(ICON_PROPERTY,
                                 CustomIcon.ROTATION3D_ICON);
        TRACKBALL_PROPERTIES.put(NAME_PROPERTY,
                                 "Track Ball");
        TRACKBALL_PROPERTIES.put(SHORT_DESCRIPTION_PROPERTY,
                                 "Free 3D Rotate");
    }



    public static final Map ZOOM_PROPERTIES = new HashMap();
    static
    {
        ZOOM_PROPERTIES.put(CURSOR_PROPERTY,
                            CustomCursor.ZOOM_CURSOR);
        ZOOM_PROPERTIES.put(ICON_PROPERTY,
                            CustomIcon.ZOOM_ICON);
        ZOOM_PROPERTIES.put(NAME_PROPERTY,
                            "Zoom");
        ZOOM_PROPERTIES.put(SHORT_DESCRIPTION_PROPERTY,
                            "Zoom In/Out");
    }

    public static final Map PAN_PROPERTIES = new HashMap();
    static
    {
        PAN_PROPERTIES.put(CURSOR_PROPERTY,
                                  CustomCursor.PAN_CURSOR);
        PAN_PROPERTIES.put(ICON_PROPERTY,
                                 CustomIcon.PAN_ICON);
        PAN_PROPERTIES.put(NAME_PROPERTY,
                                 "Pan/Roam");
        PAN_PROPERTIES.put(SHORT_DESCRIPTION_PROPERTY,
                                 "Move Image");
    }

    public static final Map WL_PROPERTIES = new HashMap();
    static
    {
        WL_PROPERTIES.put(CURSOR_PROPERTY,
                          CustomCursor.WL_CURSOR);
        WL_PROPERTIES.put(ICON_PROPERTY,
                          CustomIcon.WL_ICON);
        WL_PROPERTIES.put(NAME_PROPERTY,
                          "Window/Level");
        WL_PROPERTIES.put(SHORT_DESCRIPTION_PROPERTY,
                          "WindowLevel");
    }

    /**
     * Unlike the other templates this one uses the platform default cursor. The constructor binds
     * no controller to it.
     */
    public static final Map SELECT_PROPERTIES = new HashMap();
    static
    {
        SELECT_PROPERTIES.put(CURSOR_PROPERTY,
                              Cursor.getDefaultCursor());
        SELECT_PROPERTIES.put(ICON_PROPERTY,
                              CustomIcon.SELCET_ICON);
        SELECT_PROPERTIES.put(NAME_PROPERTY,
                              "Select");
        SELECT_PROPERTIES.put(SHORT_DESCRIPTION_PROPERTY,
                              "Select Object");
    }

    /**
     * The key must equal the registered mask exactly: BUTTON1_DOWN_MASK alone returns the
     * trackball, while BUTTON1_DOWN_MASK | SHIFT_DOWN_MASK returns the window/level controller.
     */
    public XpMouseController getMouseController(int key)
    {
        return (XpMouseController) controllerMap_.get(new Integer(key));
    }

    /**
     * Returns null when no controller is bound to the key, or when that controller was added with
     * null properties.
     */
    public Properties getMouseControllerProperties(int key)
    {
        return (Properties) propertyMap_.get(getMouseController(key));
    }

    /**
     * Binds five masks. Middle button and Shift+right button each get their own
     * ZoomMouseController, and each gets its own copy of ZOOM_PROPERTIES. No target is set yet, so
     * setTarget has to be called before the controllers can act on a component.
     */
    public RetargetableMouseController()
    {
        addMouseController(new T3DTrackball(),
                           InputEvent.BUTTON1_DOWN_MASK,
                           TRACKBALL_PROPERTIES);

        addMouseController(new PanMouseController(),
                           InputEvent.BUTTON3_DOWN_MASK,
                           PAN_PROPERTIES);

        addMouseController(new ZoomMouseController(),
                           InputEvent.BUTTON2_DOWN_MASK,
                           ZOOM_PROPERTIES);

        addMouseController(new WLMouseController(),
                           InputEvent.BUTTON1_DOWN_MASK
                           | InputEvent.SHIFT_DOWN_MASK,
                           WL_PROPERTIES);

        addMouseController(new ZoomMouseController(),
                           InputEvent.BUTTON3_DOWN_MASK
                           | InputEvent.SHIFT_DOWN_MASK,
                           ZOOM_PROPERTIES);

    }

    public static void main(String[] args)
    {
    }

    /**
     * Stores the target so that controllers added later also receive it (see addMouseController),
     * and so that wheel handling can use it. It then passes the target to every controller
     * registered so far.
     */
    public void setTarget(JComponent target)
    {
        target_ = target;
        for (Iterator i = controllerMap_.values().iterator(); i.hasNext(); )
            ((XpMouseController)i.next()).setTarget(target);
    }

    public void addMouseController(XpMouseController controller,
                                   int key,
                                   Map properties)
    {
        // Both map entries are written before the properties are copied, so a controller whose
        // properties are null still gets dispatched.
        controllerMap_.put(new Integer(key), controller);
        controllerReverseMap_.put(controller, new Integer(key));
        if (properties != null)
        {
            Properties props = new Properties();
            for (Iterator i = properties.entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry entry = (Map.Entry)i.next();
                // Only entries whose key is a String and whose value is not null are copied into
                // the controller's Properties, and other entries are dropped. The copy is taken now,
                // so later changes to the passed map are not seen.
                if (entry.getKey() instanceof String
                    && entry.getValue() != null)
                    props.put(entry.getKey(), entry.getValue());
            }
            // Stored even when empty, so an empty Properties is returned rather than null when no
            // template entry was copied.
            propertyMap_.put(controller, props);
        }
        // Controllers registered after setTarget get the current target at once.
        if (target_ != null)
            controller.setTarget(target_);
    }

    public void removeMouseController(XpMouseController controller)
    {
        if (controller == null)
            return;
        // Removes the controller from the reverse and property maps even when it is no longer the
        // one bound to its mask.
        Object key = controllerReverseMap_.get(controller);
        controllerReverseMap_.remove(controller);
        propertyMap_.remove(controller);
        // The identity check keeps a newer controller registered under the same mask from being
        // removed together with the old one.
        if (key != null && controllerMap_.get(key) == controller)
            controllerMap_.remove(key);
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        if (activeController_ == null)
            return;
        activeController_.mouseClicked(e);
    }

    /**
     * Drags whose press matched no mask are ignored, because activeController_ is null.
     */
    @Override
    public void mouseDragged(MouseEvent e)
    {
        if (activeController_ != null)
            activeController_.mouseDragged(e);
    }
    
    /**
     * Writes to System.err the names of the set bits. Legacy and extended masks share values in
     * AWT: BUTTON1_MASK and MOUSE_EVENT_MASK are both 16, and BUTTON3_MASK and META_MASK are both
     * 4, so each pair is printed together.
     */
    private void debugModifier(int modifier) {    	
    	String s = "";
    	if ((modifier & InputEvent.BUTTON1_DOWN_MASK) != 0) {
    		s += " | BUTTON1_DOWN";
    	}
    	if ((modifier & InputEvent.BUTTON2_DOWN_MASK) != 0) {
    		s += " | BUTTON2_DOWN";
    	}
    	if ((modifier & InputEvent.BUTTON3_DOWN_MASK) != 0) {
    		s += " | BUTTON3_DOWN";
    	}
    	if ((modifier & InputEvent.BUTTON1_MASK) != 0) {
    		s += " | BUTTON1";
    	}
    	if ((modifier & InputEvent.BUTTON2_MASK) != 0) {
    		s += " | BUTTON2";
    	}
    	if ((modifier & InputEvent.BUTTON3_MASK) != 0) {
    		s += " | BUTTON3";
    	}
    	if ((modifier & InputEvent.MOUSE_EVENT_MASK) != 0) {
    		s += " | MOUSE_EVENT";
    	}
    	if ((modifier & InputEvent.META_MASK) != 0) {
    		s += " | META";
    	}
    	if ((modifier & InputEvent.META_DOWN_MASK) != 0) {
    		s += " | META_DOWN";
    	}
    	System.err.println("modifier = [" + modifier + "] " + s);
    }

    /* (non-Javadoc)
     * @see javax.swing.event.MouseInputListener#mousePressed(java.awt.event.MouseEvent)
     */
    @Override
	public void mousePressed(MouseEvent e)
    {
        // Clearing META_DOWN_MASK makes a press with Meta held find the same controller as one
        // without it. Every other bit has to match a key exactly. Right button plus Ctrl, or a
        // second button pressed during a drag, gives a mask with no entry, which sets
        // activeController_ to null and stops routing.
        int modifierKey = e.getModifiersEx() & (~InputEvent.META_DOWN_MASK);
        activeController_ = (XpMouseController)controllerMap_.get(new Integer(modifierKey));
        if (activeController_ == null)
        {
        	// With no match the cursor is left alone and no controller is called.
        	System.err.println("mouse controller not found!");
            return;
        }
        Properties properties = (Properties)propertyMap_.get(activeController_);
        if (properties != null)
        {
            Cursor cursor = (Cursor)properties.get(CURSOR_PROPERTY);
            if (cursor != null)
            {
                // The cursor is saved only when none is saved yet, so a second press before
                // release does not record a controller cursor as the one to restore.
                if (oldCursor_ == null)
                    oldCursor_ = e.getComponent().getCursor();
                e.getComponent().setCursor(cursor);
            }
        }
        // The cursor is changed before delegating, so the controller's own press handling runs
        // with the new cursor already showing.
        activeController_.mousePressed(e);
    }

    /* (non-Javadoc)
     * @see javax.swing.event.MouseInputListener#mouseReleased(java.awt.event.MouseEvent)
     */
    @Override
	public void mouseReleased(MouseEvent e)
    {
        if (activeController_ == null)
            return;
        // The controller handles the release first; the cursor is restored afterwards.
        activeController_.mouseReleased(e);
        if (oldCursor_ != null)
        {
            e.getComponent().setCursor(oldCursor_);
            // Cleared so that the next press records the component's cursor again.
            oldCursor_ = null;
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseWheelListener#mouseWheelMoved(java.awt.event.MouseWheelEvent)
     */
    @Override
	public void mouseWheelMoved(MouseWheelEvent e)
    {
            logger.fine("wheel moved");
            // Only unit scrolling with a nonzero rotation is handled; block-scroll events change nothing.
            if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL
                && e.getWheelRotation() != 0)
            {
                // Only the sign of the rotation counts. A rotation of 4 notches still gives a step
                // of 1.
                int val = e.getWheelRotation() > 0 ? 1 : -1;
                long currentTime = System.currentTimeMillis();
                // Worked case: if the last handled wheel event was more than 500 ms ago the step
                // stays ±1, and within 500 ms it becomes ±3. wheelPrevTime_ starts at 0, so the
                // first event is always slow.
                if (currentTime-wheelPrevTime_ > WHEEL_SENSITIVITY)
                    val*=1;
                else
                    val*=FAST_WHEEL_SCROLL_AMOUNT;
                // Updated for every unit-scroll event, including those where the target is not
                // T3DCapable.
                wheelPrevTime_ = currentTime;
                if (target_ instanceof T3DCapable)
                {
                    T3DCapable target = (T3DCapable)target_;
                    // Ctrl zooms by scaling the view height by 1+0.05*val. One slow notch forward
                    // gives 1.05, and a fast notch backward gives 1 + 0.05 × (−3) = 0.85.
                    if ((e.getModifiers() & InputEvent.CTRL_MASK) != 0)
                    {
                        target.setViewHeight(target.getViewHeight()
                                             * (1+0.05*val));
                    }
                    else if(target instanceof T3DRenderStyleCapable && !"VOLUME".equals(((T3DRenderStyleCapable)target).getRenderStyle()) && target instanceof T3DViewport){
                        
                        T3DViewport t3DViewport = (T3DViewport)target;
                        XjVolumeInfo xjVolumeInfo = t3DViewport.getT3DComponent().getVolume();
                        double eyePoint[] = target.getEyePoint(null); 
                        double lookPoint[] = target.getLookPoint(null); 
                        
                        // viewDirection becomes the unit vector from the eye toward the look
                        // point.
                        JnVector3d viewDirection = new JnVector3d(lookPoint);
                        viewDirection.sub(eyePoint);
                        viewDirection.normalize();
                        double xUnitDirection[] = xjVolumeInfo.getXDirectionRAS(null);
                        double zUnitDirection[] = xjVolumeInfo.getZDirectionRAS(null);
                        double distanceUnitDirection[] = xUnitDirection; 
                        // When the view is within 0.001 of parallel or antiparallel to world z,
                        // the step length comes from the z direction vector; otherwise it comes
                        // from the x direction vector.
                        if(Math.abs(Math.abs(viewDirection.dot(new double[]{0,0,1}))-1)<0.001){
                            distanceUnitDirection = zUnitDirection;
                        }
                        
                        // Step length is val times the length of the chosen direction vector. With
                        // an x direction of (0.7,0,0), a slow forward notch moves 0.7 toward the
                        // look direction, and a fast backward notch moves 2.1 toward the eye.
                        viewDirection.scale(val*Math.sqrt(distanceUnitDirection[0]*distanceUnitDirection[0]+distanceUnitDirection[1]*distanceUnitDirection[1]+distanceUnitDirection[2]*distanceUnitDirection[2]));
                        
                        // The look point is moved first so that the new position can be tested
                        // before anything changes.
                        lookPoint[0]+=viewDirection.x;
                        lookPoint[1]+=viewDirection.y;
                        lookPoint[2]+=viewDirection.z;
                        
                        // The move is kept only when the new look point lies inside the volume box
                        // given by origin, direction vectors and dimensions. Otherwise the camera
                        // is left as it was.
                        if(VolumeUtils.isInVolume(lookPoint, xjVolumeInfo.getRASOfOrigin(null), xUnitDirection, xjVolumeInfo.getYDirectionRAS(null), zUnitDirection, xjVolumeInfo.getVolumeDimensions(null))){
                            // Moving the eye by the same vector keeps both the view direction and
                            // the eye-to-look distance.
                            eyePoint[0]+=viewDirection.x;
                            eyePoint[1]+=viewDirection.y;
                            eyePoint[2]+=viewDirection.z;
                            target.setCamera(eyePoint,lookPoint,target.getUp(null));
                        }
                    }
                }
            }
    }

    /**
     * Time in milliseconds of the previous unit-scroll wheel event, compared against
     * WHEEL_SENSITIVITY.
     */
    long wheelPrevTime_ = 0;
    /**
     * Gap in milliseconds below which wheel events count as fast.
     */
    static final int WHEEL_SENSITIVITY = 500;
    static final int FAST_WHEEL_SCROLL_AMOUNT = 3;

    /**
     * Cut state kept between doCut calls. start becomes true after the first call has computed the
     * depth range, and nothing shown resets it, so the range is computed once per instance.
     */
    boolean start = false;
    double depth = 0;
    double depthMin = 0;
    double depthMax = 0;
    
    
    /**
     * The direction is the raw look-minus-eye difference, not a unit vector, so every projection
     * below is scaled by the eye-to-look distance.
     */
    private void doCut(T3DCapable target, int val) {
        double directionUnitVector[] = new double[3];
        double lookPoint[] = target.getLookPoint(null);
        double eyePoint[] = target.getEyePoint(null); 
        directionUnitVector[0] = lookPoint[0] - eyePoint[0];
        directionUnitVector[1] = lookPoint[1] - eyePoint[1];
        directionUnitVector[2] = lookPoint[2] - eyePoint[2];
        if(!start){
            double worldBB00[] = new double[3];
            double worldBB01[] = new double[3];
            double worldBB10[] = new double[3];
            double worldBB11[] = new double[3];
            
            // worldBB00 is treated as one corner and the other three results as edge vectors. The
            // sums below give the eight box corners, and each d is the dot product of (corner −
            // lookPoint) with the direction.
            target.getWorldBounds(worldBB00, worldBB01, worldBB10, worldBB11);
           
    
            double d1 = (worldBB00[0]-lookPoint[0])*directionUnitVector[0]+(worldBB00[1]-lookPoint[1])*directionUnitVector[1]+(worldBB00[2]-lookPoint[2])*directionUnitVector[2];            
            double d2 = (worldBB00[0]+worldBB01[0]-lookPoint[0])*directionUnitVector[0]+(worldBB00[1]+worldBB01[1]-lookPoint[1])*directionUnitVector[1]+(worldBB00[2]+worldBB01[2]-lookPoint[2])*directionUnitVector[2];
            double d3 = (worldBB00[0]+worldBB10[0]-lookPoint[0])*directionUnitVector[0]+(worldBB00[1]+worldBB10[1]-lookPoint[1])*directionUnitVector[1]+(worldBB00[2]+worldBB10[2]-lookPoint[2])*directionUnitVector[2];                        
            double d4 = (worldBB00[0]+worldBB11[0]-lookPoint[0])*directionUnitVector[0]+(worldBB00[1]+worldBB11[1]-lookPoint[1])*directionUnitVector[1]+(worldBB00[2]+worldBB11[2]-lookPoint[2])*directionUnitVector[2];            
            double d5 = (worldBB00[0]+worldBB01[0]+worldBB10[0]-lookPoint[0])*directionUnitVector[0]+(worldBB00[1]+worldBB01[1]+worldBB10[1]-lookPoint[1])*directionUnitVector[1]+(worldBB00[2]+worldBB01[2]+worldBB10[2]-lookPoint[2])*directionUnitVector[2];            
            double d6 = (worldBB00[0]+worldBB10[0]+worldBB11[0]-lookPoint[0])*directionUnitVector[0]+(worldBB00[1]+worldBB10[1]+worldBB11[1]-lookPoint[1])*directionUnitVector[1]+(worldBB00[2]+worldBB10[2]+worldBB11[2]-lookPoint[2])*directionUnitVector[2];            
            double d7 = (worldBB00[0]+worldBB11[0]+worldBB01[0]-lookPoint[0])*directionUnitVector[0]+(worldBB00[1]+worldBB11[1]+worldBB01[1]-lookPoint[1])*directionUnitVector[1]+(worldBB00[2]+worldBB11[2]+worldBB01[2]-lookPoint[2])*directionUnitVector[2];            
            double d8 = (worldBB00[0]+worldBB01[0]+worldBB10[0]+worldBB11[0]-lookPoint[0])*directionUnitVector[0]+(worldBB00[1]+worldBB01[1]+worldBB10[1]+worldBB11[1]-lookPoint[1])*directionUnitVector[1]+(worldBB00[2]+worldBB01[2]+worldBB10[2]+worldBB11[2]-lookPoint[2])*directionUnitVector[2];            
            // linear depth
            double depth0 = -d1;
            double depth1 = -d2;
            double depth2 = -d3;
            double depth3 = -d4;
            double depth4 = -d5;
            double depth5 = -d6;
            double depth6 = -d7;
            double depth7 = -d8;
            // After this chain depthMin holds the largest of the eight corner depths and depthMax
            // the smallest. depth starts at depthMin.
            depthMin  = depth0;
            depthMax  = depth0;
            depthMin  = Math.max(depthMin, depth1);
            depthMax  = Math.min(depthMax, depth1);
            depthMin  = Math.max(depthMin, depth2);
            depthMax  = Math.min(depthMax, depth2);
            depthMin  = Math.max(depthMin, depth3);
            depthMax  = Math.min(depthMax, depth3);
            depthMin  = Math.max(depthMin, depth4);
            depthMax  = Math.min(depthMax, depth4);
            depthMin  = Math.max(depthMin, depth5);
            depthMax  = Math.min(depthMax, depth5);
            depthMin  = Math.max(depthMin, depth6);
            depthMax  = Math.min(depthMax, depth6);
            depthMin  = Math.max(depthMin, depth7);
            depthMax  = Math.min(depthMax, depth7);
            depth = depthMin;
            start=true;
        }
        // Each call moves depth by stepsize*val, e.g. from 100 to 95 when val is 1. Stepping below
        // depthMax is undone and nothing else changes.
        depth -= stepsize*val;
        System.out.println("Depth min ="+depthMin+",depthmax = "+depthMax+",depth="+depth);
        if (depth < depthMax) { 
            depth += stepsize*val;
            return;
        }
        // Stepping above the starting value resets the bin grid and puts depth back at depthMin.
        if(depth > depthMin){
            J3DVolumeModel volModel = (J3DVolumeModel)((T3DViewport) target).getVolumeModel();
            volModel.resetBingrid();
            depth = depthMin;
            return;
        }
    
        // Get Orientation Vectors and volume dimensions
        XjVolumeInfo xjvi = ((T3DViewport) target).getT3DComponent().getVolume();
        int dims[] = xjvi.getVolumeDimensions(null);
        double xdir[] = xjvi.getXDirectionRAS(null);
        double ydir[] = xjvi.getYDirectionRAS(null);
        double zdir[] = xjvi.getZDirectionRAS(null);
        double ras[] = xjvi.getRASOfOrigin(null);
        // One bit per voxel, so the byte count is the voxel count shifted right by 3. For
        // 256×256×100 voxels that is 6,553,600 bits, or 819,200 bytes. The array is reused until
        // the dimensions change.
        if (mask == null || mask.length != (dims[0] * dims[1] * dims[2] >> 3))
          {
             mask = new byte[((dims[0]) * dims[1] * dims[2]) >> 3];
             System.err.println("initializing mask");
          }

        

       // Reset mask
       Arrays.fill(mask, (byte) (0xFF));
       // Holds lookPoint minus the start of the current row. Its dot product with the direction
       // gives the projected distance of the row's first voxel.
       double vector[] = new double[3];

       // Projection of one x step onto the direction. Subtracting it per voxel moves dist along
       // the row without a new dot product.
       double stepDepth = (xdir[0]*directionUnitVector[0]+xdir[1]*directionUnitVector[1]+xdir[2]*directionUnitVector[2]);

       int mcount = 0;
       int midx = 0;
       byte mval = 0;
       System.out.println("Cut Start");
       
       for (int indexZ = 0; indexZ < dims[2]; indexZ++)
       {
          // lookPoint minus the origin of slice indexZ. The y step is subtracted after each row.
          vector[0] = lookPoint[0] - (ras[0] + indexZ * zdir[0]);
          vector[1] = lookPoint[1] - (ras[1] + indexZ * zdir[1]);
          vector[2] = lookPoint[2] - (ras[2] + indexZ * zdir[2]);

          for (int j = 0; j < dims[1]; j++)
          {
             double dist = vector[0] * directionUnitVector[0] + vector[1] * directionUnitVector[1] +
                vector[2] * directionUnitVector[2];

             for (int k = 0; k < dims[0]; k++)
             {
                if ((k == 0 && j == 0 && indexZ == 0) || (k == dims[2] - 1 && j == dims[1] - 1 &&
                   indexZ == dims[2] - 1))
                {
                   System.err.println("proj depth = " + dist);
                }

                // A voxel's bit is set when its projected distance is below the current depth.
                // Bits are packed least significant first: voxel index 10 sets MASK[2] = 0x04 in
                // byte 1.
                if (dist < depth)
                {
                   mval |= MASK[midx & 7];
                }
                mcount++;
                // Every eighth voxel the byte is flushed. The mask was filled with 0xFF, so the
                // AND leaves exactly the bits collected in mval.
                if (mcount == 8)
                {
                   mask[midx >> 3] &= mval;
                   mval = 0;
                   mcount = 0;
                }
                midx++;
                dist -= stepDepth;
             }
             vector[0] -= ydir[0];
             vector[1] -= ydir[1];
             vector[2] -= ydir[2];
          }
       }
       System.out.println("Cut End");
       
       J3DVolumeModel volModel = (J3DVolumeModel)((T3DViewport) target).getVolumeModel();
       // The grid is reset before the AND, so it keeps exactly the voxels whose mask bit is set.
       volModel.resetBingrid();
       volModel.bingridAnd(mask);

    }
    /**
     * Bit mask reused across doCut calls; it is allocated or reallocated when the volume size
     * changes.
     */
    byte mask[];
    /**
     * Static and not final, so changing it alters the depth step for every instance.
     */
    static double stepsize = 5;
    /**
     * MASK[i] has only bit i set, which selects a voxel's position inside its byte.
     */
    static final byte MASK[] = new byte[]
                               { (byte)0x01, (byte)0x02, (byte)0x04, (byte)0x08,
                                 (byte)0x10, (byte)0x20, (byte)0x40, (byte)0x80 };

    
}
