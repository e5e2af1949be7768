/*
 * Provides the shared state for a RenderEngine whose subclasses supply the medical image. That
 * state is an output pixel buffer with its size, render attributes, named properties, a background
 * color, task monitors and two kinds of listeners. The runtime type of the pixel buffer drives
 * getNumChannels, getBPP and whether rescale values come from the image, so setOutput should
 * precede those queries. Progress and change notifications reach the registered monitors and
 * listeners in registration order. mpassInputStream turns a comma-separated policy spec into a
 * stream for a multipass policy.
 */
package com.ge.med.terra.jami.render.remote;

import com.ge.med.idc.RenderEngine;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.j3d.mprender.MultipassPolicy;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class Base2DRenderEngine implements RenderEngine {

	private PropertyChangeSupport	 pcs  				 = new PropertyChangeSupport(this);
	/**
	 * Insertion-ordered set, so a listener added twice is notified once.
	 */
	private Set                      changeListeners 	= new LinkedHashSet();
    /**
     * Fill value used by clearBuffers until setBackground replaces it.
     */
    private int                      rgb_background  	= 0xFF000000;
    /**
     * Plain list, so a monitor added twice receives every notification twice, and one remove drops
     * only one entry.
     */
    private List                     taskMonitors    	= new ArrayList();
	/**
	 * Sorted by name; as a naturally ordered TreeMap, it rejects a null name with a
	 * NullPointerException.
	 */
	private Map                      props           	= new TreeMap();
	private XpImageRenderAttributes  ira   	       	  	= new XpImageRenderAttributes();
    /**
     * Typed as int[], so the short[] and byte[] checks below apply only when a subclass overrides
     * getPixelBuffer to return another array type.
     */
    private int [] 			         pixbuff             = null;
    private int    			         width               = 0;
    private int    			         height              = 0;
    public  abstract XpMedicalImage  getMedicalImage();

    /**
     * Stores the caller's array itself; width and height are not checked against its length.
     */
    public void setOutput(int[] buff, int width, int height) {
        this.pixbuff = buff;
        this.width   = width;
        this.height  = height;
    }

	public Object getPixelBuffer() { return pixbuff; }

    public XpImageRenderAttributes getImageRenderAttributes() {
		return ira;
	}

    public void setImageRenderAttributes(XpImageRenderAttributes ira) {
	this.ira=ira;
    }	

	public int getBackgroundColor() {
		return rgb_background;
    }

    public int getBufferHeight() {
		return height;
    }

    public int getBufferWidth() {
        return width;
	}

    public short[] getZBuffer() {
        return null;
	}

	/**
	 * An int[] buffer counts as three channels; any other buffer, including null, counts as one.
	 */
	public int getNumChannels() {
		int ret = 1;
		if (getPixelBuffer() instanceof int[])
			ret = 3;
		return ret;
	}

	/**
	 * Bits per sample follow the buffer type: 8 for int[] and byte[], 16 for short[], and 0 for
	 * null. A short[] buffer reports 12 when the image's DICOM Modality element (0008,0060) reads
	 * CT.
	 */
	public int getBPP() {
		Object pixbuff = getPixelBuffer();
		int ret = 0;
		if (pixbuff instanceof int[])
			ret = 8;
		else if (pixbuff instanceof short[]) {
			ret = 16;
			
			// Include CT 12 bit forced output
			XpMedicalImage mimg = this.getMedicalImage();
			if (mimg != null) {
				XpDicomElement xd = new XpDicomElement(0x8,0x60);
				mimg.getValue(xd);

				// String concatenation turns a null value into the text null instead of throwing,
				// and uppercasing lets a lower-case ct match too.
				if ( ("" + xd.value).toUpperCase().equals("CT") )
					ret = 12;
			}
		} else if (pixbuff instanceof byte[])
			ret = 8;
		return ret;
	}

    /**
     * setOutput must have supplied a buffer first, or Arrays.fill throws NullPointerException.
     */
    public void clearBuffers() {
		java.util.Arrays.fill(pixbuff, getBackgroundColor());
	}

	public int getNumOutputs() {
        return 1;
    }

    public void setProperty(String name, Object prop) {
        props.put(name,prop);
	}

    public Object getProperty(String name) {
        return props.get(name);
	}

    public void initRender() { }

	/**
	 * max_depth is ignored, and change listeners are notified even when the color is unchanged.
	 */
	public void setBackground(int color, int max_depth) {
        this.rgb_background = color;
		notifyChange();
	}

    /**
     * Returns 1.0 unless the buffer is a short[] and an image is present; getRescaleIntercept
     * follows the same rule with a default of 0.0, and both ignore max_depth.
     */
    public double getRescaleSlope(int max_depth) {
		double ret= 1.0;
		if (getPixelBuffer() instanceof short[]) {
			XpMedicalImage mimg = this.getMedicalImage();
			
			if (mimg != null)
				ret = mimg.getRescaleSlope();
		}
		return ret;
	}

    public double getRescaleIntercept(int max_depth) {
		double ret = 0.0;
		if (getPixelBuffer() instanceof short[]) {
			XpMedicalImage mimg = this.getMedicalImage();
			if (mimg != null)
				ret = mimg.getRescaleIntercept();
		}
		return ret;
	}

	public void addTaskMonitor(TaskMonitor mn) {
		taskMonitors.add(mn);
	}

	public void removeTaskMonitor(TaskMonitor mn) {
		taskMonitors.remove(mn);
	}

    /**
     * Calls each monitor in the order it was added; all three notify methods share this loop.
     */
    protected void notifyTaskBegin(String task_name, final int max_progress) {
		int sz = taskMonitors.size();
		for (int idx= 0; idx < sz; idx++) {
			TaskMonitor mn =(TaskMonitor)taskMonitors.get(idx);
			mn.taskBegin(task_name, max_progress);
		}
    }

    protected void notifyTaskDone(String task_name) {
		int sz = taskMonitors.size();
		for (int idx= 0; idx < sz; idx++) {
			TaskMonitor mn =(TaskMonitor)taskMonitors.get(idx);
			mn.taskDone(task_name);
		}
		
    }
    
    protected void notifyTaskProgress(String task_name, final int progress) {
		int sz = taskMonitors.size();
		for (int idx= 0; idx < sz; idx++) {
			TaskMonitor mn =(TaskMonitor)taskMonitors.get(idx);
			mn.taskProgress(task_name, progress);
		}
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}   

	public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(name, listener);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(name, listener);
	}        

    protected void firePropertyChange(String name, Object old_value, Object new_value) {
		pcs.firePropertyChange(name, old_value, new_value);
    }

	/**
	 * PropertyChangeSupport skips firing when the old and new values are equal and non-null, so
	 * boxed values that compare equal send no event.
	 */
	protected void firePropertyChange(String name, boolean old_value, boolean new_value) {
		firePropertyChange(name, new Boolean(old_value), new Boolean(new_value));
    }

	protected void firePropertyChange(String name, int old_value, int new_value) {
		firePropertyChange(name, new Integer(old_value), new Integer(new_value));
    }

	protected void firePropertyChange(String name, double old_value, double new_value) {
		firePropertyChange(name, new Double(old_value), new Double(new_value));
	}

	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}

    /**
     * One event object is shared by every listener. Adding or removing a listener from inside
     * stateChanged breaks the iterator with ConcurrentModificationException.
     */
    protected final void notifyChange() {
		ChangeEvent evt = new ChangeEvent(this);
		Iterator itr = changeListeners.iterator();
		while (itr.hasNext()) {
			((ChangeListener)itr.next()).stateChanged(evt);
		}
    }

    /**
     * Expects profile,local, profile,remotefast, profile,remoteslow or file,path; for example,
     * profile,local opens local_mpass.xml beside MultipassPolicy. An unknown profile or source, a
     * missing resource or an absent file returns null, and the caller owns closing the stream.
     */
    protected static InputStream mpassInputStream(String mpass) {
		StringTokenizer st = new StringTokenizer(mpass, ",");
		// A spec without a comma throws NoSuchElementException at the second token, and a path
		// containing a comma is cut off at that comma.
		String profile = st.nextToken();
		String source  = st.nextToken();
		InputStream ret = null;
		System.err.println("Base2DRenderEngine: Loading multipass policy=["+profile+","+source+"]");
		if (profile.equalsIgnoreCase("profile")) {
			if (source.equalsIgnoreCase("local"))
				ret = MultipassPolicy.class.getResourceAsStream("local_mpass.xml");
			else if (source.equalsIgnoreCase("remotefast"))
				ret = MultipassPolicy.class.getResourceAsStream("remotefast_mpass.xml");
			else if (source.equalsIgnoreCase("remoteslow"))
				ret = MultipassPolicy.class.getResourceAsStream("remoteslow_mpass.xml");
		} else if (profile.equalsIgnoreCase("file")) {
			try {
				ret = new FileInputStream(source);
			} catch (FileNotFoundException fnf) {

			}
		}
		return ret;
	}


}
