package com.ge.med.terra.jami;

import com.ge.med.terra.jami.remote.RmRenderSession;

import java.awt.Event;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

/**
 * Displays information as a series of image display components
 * Supports images, layers, renderer.
* <br><br> 
 *  
 * @see XpCompositePort
 */

public class XpMultiImageViewport extends XpCompositePort 
{
	/**
	 * Scene index shown at port 0; -1 until images are set.
	 */
	private int anchorIndex = -1;
    /**
     * Scene index assigned to each port at the last layout; sized to the port count by
     * syncPortsCB.
     */
    private int [] sceneIndexMap = null;
    private XpViewport.IntValueDispatcher framedispatcher = new XpViewport.IntValueDispatcher("FrameIndex");
    
    /**
	 * Constructs a multi image viewport with a populated key map. This constructor creates 
	 * default JImage2DVc rendering components.  
	 */
	public XpMultiImageViewport()
	{
		this(1,2);
	}

    /**
	 * Constructs a multi image viewport with a populated key map. This constructor creates 
	 * default JImage2DVc rendering components.  
	 * @param rows number of rows
	 * @param cols number of cols
	 */
	public XpMultiImageViewport(int rows, int cols)
	{
		super(rows,cols);
		init();
	}
	
	/**
	   * constructs an XpMultiImageViewport
	   * @param defaultRenderer the default 2d image renderer used by each
	   * internal XpFrameVisualizers
	   */
	public XpMultiImageViewport(String defaultRenderer)
	{
		super(defaultRenderer);
		init();
	}
	
	public XpMultiImageViewport(String dfLayout, int scrollDirection, int selectionMode)
	{
		super(dfLayout, scrollDirection, selectionMode);
		init();
	}

	public XpMultiImageViewport(RmRenderSession rs, String rprop)
	{
		super(rs, rprop);
		init();
	}
	
	private void init()
	{
		initPorts();
	}

	public Object clone()
	{
		// sceneIndexMap is copied into a new array so the clone does not share layout state.
		XpMultiImageViewport clone = new XpMultiImageViewport(getRendererType(), getSelectionPolicy(), getSelectionMode());

		this.copyObject(clone);

		if (this.sceneIndexMap != null)
		{
			int length = this.sceneIndexMap.length;
			clone.sceneIndexMap = new int[this.sceneIndexMap.length];
			System.arraycopy(this.sceneIndexMap, 0, clone.sceneIndexMap, 0, length);
		}

		return clone;
	}
	
	/**
	 * Sets an array of medical images i.e. list of items for this viewport.  
	 * @param m the array of medical images to set
	 */
	public void setImages(XpMedicalImage[] m)
	{	
		// Ignored during cine. The anchor resets to 0, and ports are synced before initPorts
		// resets generators and selects port 0. An empty array gives an end offset of -1.
		if(getCine())
			return;
		
		super.setImages(m);
		this.anchorIndex = 0;
		defaultSharedIRA();	
		sync();
		initPorts();
		this.setEndOffset(getNumFrames()-1);
	}	
	/**
	 * Add an image to this comnposite image viewport. The image will get 
	 * inserted at the given index.
	 * The current frame index is update if after the add the anchor frame index 
	 * shifts.
	 * @param m the image to add.
	 * @param index the image seq numeric position  
	 * @return int gets the operation id for multi image ops and -1 if single, non blocking mode. 
	 */
	public int addImage(XpMedicalImage m, int index)
	{
		if(getCine() || getMultiImageOp() != null)
			return -1;
		
		// Inserting at or before the anchor shifts it so the same image stays anchored, e.g.
		// anchor 3, insert at 3 gives anchor 4. Refused with -1 during cine or while a multi-image
		// operation is pending.
		if (index <= anchorIndex && index >= 0)
			anchorIndex++;
		return super.addImage(m, index);
	}
	/**
	 * Add image to this comnposite image viewport. The image subset will get 
	 * inserted at the given index.
	 * The current frame index is update if after the add the anchor frame index 
	 * shifts.
	 * @param ims the image subset array to add.
	 * @param index the position at which to inject the seq  
	 * @return int gets the operation id for multi image ops and -1 if single, non blocking mode. 
	 */
	public int addImages(XpMedicalImage[] ims, int index)
	{
		if(getCine() || getMultiImageOp() != null)
			return -1;
		
		// Shift by the number inserted, e.g. anchor 2, three images at 0 gives anchor 5.
		if (index <= anchorIndex && index >= 0)
			anchorIndex += ims.length;
		return super.addImages(ims,index);
	}
	/**
	 * Removes an image from this comnposite image viewport.
	 * The image will get be removed from the image sequence at the given position.
	 * @param index the seq position from which to remove
	 * @return int gets the operation id for multi image ops and -1 if single, non blocking mode. 
	 */
	public int removeImage(int index)
	{
		if(getCine() || getMultiImageOp() != null)
			return -1;
		// Removing before the anchor shifts it back. Removing the anchor when it is the last frame
		// wraps to 0; otherwise the index stays and points at the next image.
		if (index < anchorIndex && index >= 0)
			anchorIndex--;
		else
			if (index == anchorIndex && anchorIndex == getNumFrames()-1)
				anchorIndex = 0;
		return super.removeImage(index);
	}	
	
	protected void clearPorts()
	{
    	int ls = this.getNumPorts();
    	for(int i=0; i<ls; i++)
    		getPort(i).setFrameScene(null,null);
	}
 
    /**
     * Port i shows scene anchor + i; ports past the last scene are hidden. E.g. 2x2, anchor 5, 7
     * scenes: ports 0 and 1 show 5 and 6, ports 2 and 3 are hidden. sceneIndexMap must hold at
     * least rows*cols entries.
     */
    protected void doLayoutPorts()
    {
    	if(getNumScenes() > 0)
    	{
    	    int frameNum = this.getRows() * this.getCols();
    	    int nfids = getNumPorts();
    	    int numFrames = getNumScenes();
			int offset = this.getFrameIndex();
			boolean needFocus = false;
			for(int i=0; i<frameNum; i++)
			{
				XpFrameVisualizer fv = this.getPort(i);
				
				int fno = offset + i;
				sceneIndexMap[i] = fno;
				
				XpImageScene s = null;
				if(fno < numFrames && fno >= 0)
					s = getScene(fno);
				
				XpDicomObject dicomSource = null;
				if(s != null)
					dicomSource = getDicomSource(fno);
				
				fv.setFrameScene(s,dicomSource);
				if(s != null)
					fv.setVisible(true);
				else
				{
					needFocus |= fv.getMedicalImageVc().getImageVc().hasFocus();
					fv.setVisible(false);
				}
			}
			// Ports beyond rows*cols are cleared.
			for(int i=frameNum; i<nfids; i++)
			{
				XpFrameVisualizer fv = this.getPort(i);
				if(fv != null)
					fv.setFrameScene(null, null);
			}
			// Focus on a port just hidden would be lost, so it moves to port 0.
			if(needFocus)
			{
				XpFrameVisualizer fv = getPort(0);
				fv.getMedicalImageVc().getImageVc().requestFocus();
			}
					
    	}
    	else
    		clearPorts();
    }
    final protected void sync()
    {
       syncPorts();
    }
    
    protected void syncPortsCB()
    {
    	int len = this.getNumPorts();
    	// Reallocated only when the port count changes; new entries read 0 until the next layout.
    	if(sceneIndexMap == null || sceneIndexMap.length !=len )
    		sceneIndexMap = new int[len];
    }
    
    private void initPorts()
    {
    	int ps = this.getNumPorts();
    	for(int i=0; i<ps; i++)
    	{
    		// Every port must have an annotation generator.
    		getPort(i).getMedicalImageVc().getAnnotationGenerator().reset();
    	}
    	setComponentSelection(0);
    }
    
    /**
     * Sets the value associated with he XpViewport tag 
     * @param offset
     */
    public void setFrameIndex(int offset)
    {
    	setFrame(offset);
    }
    
    /**
     * Sets the frame index for this viewport.  This is the index at the anchor component
     * @param offset
     */
	public void setFrame(int offset)
	{
		int numFrames = getNumScenes();
		// Out-of-range offsets, including any offset when there are no scenes, are ignored.
		if(offset < 0 || offset >= numFrames)
			return;
		anchorIndex = offset;
		layoutImages();		
		// Listeners are told after layout, later on the Swing event thread, through one shared
		// dispatcher.
		framedispatcher.setValues(this, offset);
		SwingUtilities.invokeLater(framedispatcher);
	}
    
	/**
	 * Gets the frame index at the anchor component
	 * @return int
	 */
	public int getFrameIndex()
	{
		return anchorIndex;
	}

	
	/**
	 * Gets the scene index at a port
	 * @param port port offset. 
	 * @return int
	 */
	public int getSceneIndexAtPort(int port)
	{
		int res = -1;
		// -1 for an unknown port. Hidden ports may hold indexes past the last scene.
		if (port >= 0 && port < sceneIndexMap.length)
			res = sceneIndexMap[port];
		return res;
	}
	
	/**
	 * Returns the selection handler.
	 * The derived classes can provide their own handlers.
	 * @return MouseListener
	 */
	protected MouseListener getSelectionHandler(int port)
	{
		return new SelectionMouseAdapter(this,port);
	}

	
	
	private class SelectionMouseAdapter extends MouseAdapter
	{
		private XpMultiImageViewport miv = null;
		private int _portno = -1; 

		public SelectionMouseAdapter(XpMultiImageViewport miv,int portno)
		{
			this.miv = miv;
			this._portno = portno;
		}
		
		public void mouseClicked(MouseEvent event)
		{
			// A double click without Ctrl selects the port; with Ctrl it is left to other
			// handlers.
			if(event.getClickCount() == 2 && ((event.getModifiers() & Event.CTRL_MASK)==0))
			{
				miv.setPortSelection(_portno,1,true);
			}
		}

		public void mousePressed(MouseEvent e)
		{
			setComponentSelection(_portno);
		}

		public void mouseReleased(MouseEvent e)
		{
			// Render attribute changes made during the drag are propagated once on release.
			updatePropRenderAttributes();
			repaint();
		}
	}
}
