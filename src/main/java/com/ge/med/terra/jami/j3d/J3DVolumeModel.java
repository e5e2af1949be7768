package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.XjMultiChannelVolume;
import com.ge.med.idc.XjMultiChannelVolumeInfo;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.jnu.JnMatrix4d;
import com.ge.med.jnu.JnVector4d;
import com.ge.med.terra.jami.JVolume;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.j3d.vr.VrContext;
import com.ge.med.terra.jami.j3d.vr.VrPreset;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Represents an abstract volume model, independent of UI.
 *
 */
public class J3DVolumeModel 
implements XjVolumeModel, Replicable, XpDicomObject, PropertyChangeListener 
{
	public			XjVolumeInfo xj_vol 					= null;
	public			JVolume.LinearVolume j_vol 				= null;
	private 		JVolume.LinearVolume[] aux_j_vols		= null;
	public			VrContext vr_context 					= null;
	public 			Map user_data 							= new Hashtable(16);
	private			JnMatrix4d vox2ras 						= new JnMatrix4d();
	private			JnMatrix4d ras2vox 						= new JnMatrix4d();
	private			boolean initialized 					= false;
	private			Object _voldata							= null;
	private			List listeners 							= new ArrayList();
	private			Hashtable ht 							= new Hashtable();
	private			PropertyChangeSupport pcs 				= new PropertyChangeSupport(this);

	public J3DVolumeModel (XjVolumeInfo xivol)
	{
		this.xj_vol = xivol;
		int dtype 	= xivol.getPixelType();
		int bpv 	= xivol.getBitsPerVoxel();
		
		// 8-bit input of pixel type other than 2 is stored as bytes, everything else as shorts
		if (dtype != 2 && bpv == 8)
			this.j_vol = new JVolume.LinearByte (xivol);
		else
		{
			this.j_vol = new JVolume.LinearShort (xivol);			
		}
		this.j_vol.addPropertyChangeListener ("IMAGE_LOADED", this);				
			
		this.vr_context = new VrContext (this.j_vol);
		this.calcVox2RAS();
	} // J3DVolumeModel()		
	public J3DVolumeModel (XjVolumeInfo xivol, VrContext context)
	{
		this.xj_vol 	= xivol;
		this.vr_context = context;
		// The primary volume is taken from the context, so the model and the context share the
		// same voxel data.
		this.j_vol		= context.vol;
		this.j_vol.addPropertyChangeListener ("IMAGE_LOADED", this);						
        this.calcVox2RAS();		
	} // J3DVolumeModel()
	protected J3DVolumeModel (J3DVolumeModel vol)
	{
		// copyTo writes into its argument, so here the source fills this new object. Voxel arrays,
		// aux volumes and cached voldata are shared by reference, while the matrices and the VR
		// context are cloned. The copy is not registered for IMAGE_LOADED on j_vol, and listeners
		// held by pcs are not carried over.
		vol.copyTo (this);
	} // J3DVolumeModel ()
	
	protected void copyTo (J3DVolumeModel vol)
	{
		vol._voldata		= this._voldata;
		vol.j_vol 			= this.j_vol;
		vol.xj_vol 			= this.xj_vol;
		vol.aux_j_vols		= this.aux_j_vols;
		vol.ht.putAll (this.ht);
		vol.vox2ras 		= (JnMatrix4d) this.vox2ras.clone();
		vol.ras2vox 		= (JnMatrix4d) this.ras2vox.clone();
		vol.initialized		= this.initialized;
		vol.vr_context		= (VrContext) this.vr_context.clone();
		vol.listeners.clear ();
		vol.listeners.addAll (this.listeners);
		vol.user_data.putAll (this.user_data);
	} // copyTo ()		
	
	// ------------------------ basic multi-volume support ------------------------
	
	public static J3DVolumeModel createMultiChannelVolumeModel (XjMultiChannelVolumeInfo xmcvi)
	{
		// The default selection is every channel in order, 0 to n-1.
		int channels[] = new int[xmcvi.getNumChannels()];
		for (int i=0; i < channels.length; i++)
			channels[i] = i;
		return createMultiChannelVolumeModel (xmcvi, channels);
	} // createMultiChannelVolumeModel ()		
	
	public static J3DVolumeModel createMultiChannelVolumeModel (XjMultiChannelVolumeInfo xmcvi, int[] channels)
	{
		if (xmcvi instanceof XjMultiChannelVolume)
		{
			XjMultiChannelVolume vol = (XjMultiChannelVolume) xmcvi;
			return new JDataLoader(vol).loadMultiChannelVolumeModel (channels);
		}
		// Info objects that are not XjMultiChannelVolume produce no model.
		return null;
	} // createMultiChannelVolumeModel ()		
	
	public void attachAuxiliaryVolumes (JVolume.LinearVolume[] jvols)
	{
		for (int i=0; i < jvols.length; i++)
			if (jvols[i].dx != this.j_vol.dx ||
				jvols[i].dy != this.j_vol.dy ||
				jvols[i].dz != this.j_vol.dz)
				throw new RuntimeException ("One or more volumes do not have same size dimensions");
		// This drops the cached array so that getVolumeData rebuilds it with the new volumes. Only
		// dimensions are checked here; getVolumeData also expects each volume to have the same
		// storage type as j_vol.
		this._voldata 		= null;
		this.aux_j_vols 	= jvols;		
	}
	
	public int getNumVolumes ()
	{
		if (this.aux_j_vols != null)
			return this.aux_j_vols.length + 1;
		else
			return 1;
	}
	 
	// delegation to internal volume
	public JVolume.LinearVolume getJVolume ()
	{ return this.j_vol; }
	// must always be identical in size
	public JVolume.LinearVolume getVolume (int idx)
	{ return (idx == 0) ? this.j_vol : this.aux_j_vols[idx-1]; }	
	public JVolume.LinearVolume[] getVolumes ()
	{ 
		JVolume.LinearVolume vols[] = new JVolume.LinearVolume[getNumVolumes()];
		vols[0] = this.j_vol;
		for (int i=1; i < vols.length; i++)
			vols[i] = this.aux_j_vols[i-1];
		return vols;
	}	
	public Object getVolumeData ()
	{
		// The result is cached, and its element type follows j_vol. Entries reference the volumes'
		// own arrays rather than copies.
		if (this._voldata == null)
		{
			int nvols = getNumVolumes();
			if (j_vol instanceof JVolume.LinearShort)
			{				
				short[][] voldata = new short[nvols][];
				this._voldata = voldata;
				voldata[0] = ((JVolume.LinearShort)this.j_vol).volume; 
				for (int i=1; i < voldata.length; i++)
					voldata[i] = ((JVolume.LinearShort)this.aux_j_vols[i-1]).volume; 
			}
			else
			{
				byte[][] voldata = new byte[nvols][];
				this._voldata = voldata;
				voldata[0] = ((JVolume.LinearByte)this.j_vol).volume;
				for (int i=1; i < voldata.length; i++)
					voldata[i] = ((JVolume.LinearByte)this.aux_j_vols[i-1]).volume;				
			}
		}
		return this._voldata;
	}	
	
	/**
	 * Returns true if the volume model is initialized and ready for use.
	 */
	public boolean isInitialized ()
	{ return this.initialized; }	
	
	/**
	 * Returns the xj-volume this model represents.
	 */
	public XjVolumeInfo getVolume ()
	{ return this.xj_vol; }
	
	/**
	 * Sets user data as property/value pair.
	 */
	public void setData (String label, Object data)
	{ 
		// Hashtable rejects null values, so a null value is treated as a request to remove the
		// label.
		if (data != null)
			user_data.put (label, data);
		else
			user_data.remove (label);
	} // setData()
	
	/**
	 * Returns user data given label.
	 */
	public Object getData (String label)
	{ return user_data.get(label); }
	
	/**
	 * Calculate voxel to RAS transform matrix. 
	 */
	private void calcVox2RAS ()
	{
		XjVolumeUtils.calculateVoxelRASTransform (this.xj_vol, this.vox2ras, this.ras2vox);
	} // calcVox2RAS ()	
	
	/**
	 * Makes a copy of this volume model.
	 */
	public Object clone ()
	{
		// duplicate vr-context
		VrContext vrc = (VrContext) this.vr_context.clone();
        // The result starts with initialized false and has no user data, client properties or
        // change listeners.
        return new J3DVolumeModel (this.xj_vol, vrc);
	} // clone()	
	
	/** 
	 * Returns a new volume model with a duplicate of the primary voxel data.
	 */
	public XjVolumeModel dupvol ()
	{
		VrContext vrc = (VrContext) this.vr_context.clone();
		// The clone result is cast to LinearShort, so this only works when the context volume is
		// short-backed.
		vrc.vol = (JVolume.LinearShort) this.vr_context.vol.clone();
        return new J3DVolumeModel (this.xj_vol, vrc);		
	} // dupvol ()		
	
	/**
	 * Initializes volume model as needed.
	 */
	public void init ()
	{
        InputStream preset = null;
		try
        {
			String modality = j_vol.modality;
            // load anatomical preset
            if (modality.toUpperCase().equals("PT"))
                preset = VrPreset.class.getResourceAsStream("presets/ABDOMEN/pet.vrp");
            else
                preset = VrPreset.class.getResourceAsStream("presets/GENERAL/vr_color.vrp");            
            // process preset
			init (new VrPreset(preset));
        }
        catch (IOException e) {
        	// On this path initialized stays false.
        	System.err.println ("J3DVolumeModel: Cannot open preset stream."); 
        }
        finally
        {
        	if (preset != null)
        		try { preset.close(); } catch (IOException e) {}
        }
            
	} // init()		
	
	/**
	 * Initializes volume with specified preset.
	 */
	public void init (VrPreset preset)
	{
		this.vr_context.setPreset (preset);
		this.initialized = true;
		System.err.println ("-- J3DVolumeModel: Created volume and setup VR preset.");
	} // init()		
	
	public void initMip ()
	{
		this.vr_context.initMip();
	} // initMip ()
	
	/**
	 * Converts the RAS point ras1 to voxel coordinates in place, and the
	 * RAS vectors ras_x, ras_y, ras_z to voxel-space vectors relative to
	 * the transformed origin, also in place.
	 */
	public void rasToVoxels (double[] ras_x, double[] ras_y, double[] ras_z, double[] ras1)
	{
		double[] ras2 = new double[3];  
		JnVector4d v1 = new JnVector4d(); 
		JnVector4d v2 = new JnVector4d();
		
		v1.set (ras1);
		ras2vox.transform (v1);
		v1.get (ras1);
		
		// ras2 is a fresh all-zero array, so v2 holds the voxel position of the RAS origin;
		// subtracting it below turns each axis vector into a pure voxel-space direction with the
		// translation removed.
		v2.set (ras2);	ras2vox.transform (v2);
		
		v1.set (ras_x);	ras2vox.transform (v1);
		v1.sub (v2);
		v1.get (ras_x);
		
		v1.set (ras_y);	ras2vox.transform (v1);
		v1.sub (v2);		
		v1.get (ras_y);
			
		v1.set (ras_z);	ras2vox.transform (v1);
		v1.sub (v2);		
		v1.get (ras_z);
	} // rasToVoxels ()		
	
	/**
	 * Converts one voxel to ras coordinate.
	 * @param vox in => voxel coordinate
	 * @param ras out => ras coordinate
	 */
	public void voxelToRas (double[] vox, double[] ras)
	{
		JnVector4d v = new JnVector4d();
		v.set( vox);
		vox2ras.transform (v);
		v.get ( ras);
	} // voxelToRas ()	
	
    /**
     * converts from Ras coordinate to voxel
     * @param ras in => Ras coorinate
     * @param vox out => voxel
     */
    public void rasToVoxels (double[] ras, double[] vox)
    {
		JnVector4d v = new JnVector4d();
		v.set( ras);
		ras2vox.transform( v);
		v.get (vox);        
    } // rasToVoxels ()        
	
	/** Returns voxel to RAS transform matrix. */
	public JnMatrix4d getVoxel2RASTransform ()
	{ return this.vox2ras; }
	
	/** Returns RAS to voxel transform matrix. */
	public JnMatrix4d getRAS2VoxelTransform ()
	{ return this.ras2vox; }	
	
	/** Calculates trilinear interpolation of 8 specified points. */
	public static double trilineard (double c0x0x0, 
			 	double c1x0x0, double c0x1x0, double c1x1x0, 
			 	double c0x0x1, double c1x0x1, double c0x1x1, 
			 	double c1x1x1, double tx, double ty, double tz)
	{
		// The value is interpolated along x on each edge, then along y, then along z. With
		// tx=ty=tz=0 the result is exactly c0x0x0, and with all three at 1 it is c1x1x1.
		double cx0y0z0 = c0x0x0 + (c1x0x0 - c0x0x0) * tx;
		double cz0     = cx0y0z0 + (c0x1x0 + (c1x1x0 - c0x1x0) * tx - cx0y0z0) * ty;
		double cx0y0z1 = c0x0x1 + (c1x0x1 - c0x0x1) * tx;
		return cz0 + (cx0y0z1 + (c0x1x1 + (c1x1x1 - c0x1x1) * tx - cx0y0z1) * ty - cz0) * tz;
	} // trilineard ()
			
	/** Returns the trilinearly interpolated voxel value at x,y,z, or 0 outside the volume. */
	public int getVolumeValue (double x, double y, double z)
	{
		// Only short volumes are supported here; a byte-backed j_vol makes this cast throw
		// ClassCastException.
		JVolume.LinearShort J3DVComposite = (JVolume.LinearShort) this.j_vol;
		int vx = (int) x;
		int vy = (int) y;
		int vz = (int) z;
		
		double dx = x - vx;
		double dy = y - vy;
		double dz = z - vz;		
		
		int wdx = j_vol.dx;
		int wdy = j_vol.dy;
		int wdz = j_vol.dz;
		
		// The upper bound is size-1 because the eight corners read vx+1, vy+1 and vz+1; a point in
		// the last row, column or slice returns 0 rather than reading past the array.
		if (vx < 0 || vx >= wdx-1 || vy < 0 || vy >= wdy-1 || vz < 0 || vz >= wdz-1)
			return 0;
			
	    short[] wvol = J3DVComposite.volume;
		
	    // Linear index is PAD + z*dx*dy + y*dx + x. For example, with dx=dy=256, no padding and
	    // voxel (10,20,3), zplane is 65536 and index11 is 196608+5120+10 = 201738.
	    int zplane   = wdx*wdy;
	    int index11 = j_vol.PAD + (zplane*vz) + wdx*vy + vx;
	    int index21 = index11 + zplane;
	    int index12 = index11 + wdx;
	    int index22 = index11 + zplane + wdx;
	    
	    double c000 = (double)(wvol[index11  ]);
	    double c100 = (double)(wvol[index11+1]); 
		double c010 = (double)(wvol[index12  ]); 
		double c110 = (double)(wvol[index12+1]);
		double c001 = (double)(wvol[index21  ]); 
		double c101 = (double)(wvol[index21+1]);
		double c011 = (double)(wvol[index22  ]);
		double c111 = (double)(wvol[index22+1]);
					 		
		double c =  trilineard (c000,c100,c010,c110, 
									c001,c101,c011,c111, 
									dx,dy,dz);
	    return  (int) c;
	} // getVolumeValue ()	
	
	/**
	 * Gets all of specified dicom element values in this volume.
	 * @return number of elements who's values could not be retrieved.
	 */
	public int getValues (XpDicomElement[] elements)
	{
		int error = 0;
		for (int i=0; i < elements.length; i++)
			if (getValue (elements[i]) == 1)
				error++;
		return error;
	} // getValues ()
	
	/**
	 * Gets specified dicom element's value.
	 * @return 0 if value retrieved; else 1.
	 */
	public int getValue (XpDicomElement elem)
	{
		Object value = this.xj_vol.getValue (elem.group, elem.element);
		if (value != null)
		{
			elem.value = value;
			return 0;
		}
		return 1;	
	} // getValue ()
		
    // ---------------------- Voxel modification methods --------------------------

	/** Resets the bingrid. */
    public final void resetBingrid ()
    {
    	vr_context.resetBingrid ();
    	this.notifyChangeListeners ();
    } // resetBingrid ()    
    
    /** 
     * Performs logical AND with bingrid.
     */
    public final boolean bingridAnd (byte[] mask)
    {
    	boolean changed = vr_context.bingridAnd (mask);
    	// Listeners are notified even when the mask did not change the bingrid.
    	this.notifyChangeListeners ();
    	return changed;
    } // bingridAnd ()    
    
    /** 
     * Performs logical OR with bingrid.
     */    
    public final boolean bingridOr (byte[] mask)
    {
    	boolean changed = vr_context.bingridOr (mask);
     	this.notifyChangeListeners ();
     	return changed;	
    } // bingridOr ()    
    
    /** 
     * Performs logical NOT with bingrid.
     */    
    public final boolean bingridNot ()
    {
    	boolean changed = vr_context.bingridNot ();
     	this.notifyChangeListeners ();
     	return changed;		
    } // bingridNot ()
    
	/**
	 * Sets the preset of the renderer.
	 */
	public void setPreset (VrPreset preset)
	{
		this.vr_context.setPreset (preset);
		this.notifyChangeListeners ();
	} // setPreset()
	
	/** Notifies listeners that the voxels have changed. */
	public void voxelsChanged ()
	{
		vr_context.reset();
		// This reaches property-change listeners only, not the ChangeListener list.
		pcs.firePropertyChange ("VOXELS_PROPERTY", null, j_vol);
	} // voxelsChanged ()	
	
	/**
	 * Use this to detect changes in model state.
	 */
	public void addChangeListener (ChangeListener cl)
	{
		// Duplicates are ignored, so each listener is called at most once per change.
		if (!listeners.contains(cl))
			listeners.add (cl);
	} // addChangeListener()	
	
	/**
	 * Removes the specified change listener.
	 */
	public void removeChangeListener (ChangeListener cl)
	{
		listeners.remove (cl);
	} // removeChangeListener()
		
	/**
	 * Notifies listeners of the fact that something has changed with this model.
	 */
	protected void notifyChangeListeners ()
	{
		// The list is copied once, so a listener added during notification is not called in this
		// round.
		Object[] ls = listeners.toArray();
		int nlisteners = ls.length;
		ChangeEvent ce = new ChangeEvent (this);
		for (int i=0; i < nlisteners; i++)
			((ChangeListener)ls[i]).stateChanged (ce);
	} // notifyChangeListeners ()
    
    /**
     * Sets temporary key/value pair data.
     */
    public void putClientProperty (Object key, Object value)
    {
    	// For the same reason as with user data, a null value removes the key.
    	if (value  == null)
			ht.remove (key);
		else
			ht.put (key, value);    	
    } // putClientProperty ()
    
    /**
     * Returns value by key.
     */
    public Object getClientProperty (Object key)
    { return ht.get (key); }
    
	protected void firePropertyChange (String property, Object oldValue, Object newValue)
	{
		this.pcs.firePropertyChange (property, oldValue, newValue);
	}
	public void removePropertyChangeListener (PropertyChangeListener listener)
	{
		this.pcs.removePropertyChangeListener (listener);
	}
	public void addPropertyChangeListener (PropertyChangeListener listener)
	{
		this.pcs.addPropertyChangeListener (listener);
	}
	public void addPropertyChangeListener (String propertyName, PropertyChangeListener listener)
	{
		this.pcs.addPropertyChangeListener (propertyName, listener);
	}	
	
	/** Listen for changes in volume load... */
	public void propertyChange (PropertyChangeEvent evt)
	{
		if (evt.getPropertyName().equals ("IMAGE_LOADED"))
		{
			// The new value must be an Integer frame index. The slice is pushed into the VR
			// context only after init, but VOLUME_SLICE is fired in both cases.
			int frame = ((Integer)evt.getNewValue()).intValue();
			int[] zbuffer_order = new int[] { frame };
			// refresh volume context with new slice...
			if (this.initialized)
			{
				vr_context.refreshVrContext (zbuffer_order, zbuffer_order.length);
			}
			this.pcs.firePropertyChange ("VOLUME_SLICE", null, new int[] {frame});
		}
	} // propertyChange ()	
	
} // class J3DVolumeModel
