/*
 * Lays a series of image scenes out across a grid of viewport ports by way of an index prism, a
 * multi-dimensional index whose X and Y axes map to port columns and rows and whose Z axis picks
 * the plane shown, which is also the cine axis. setImages rebuilds a one-dimensional identity
 * prism over all frames. setPrismStartPosition, setFrameIndex, flip and setOffset move an anchor
 * coordinate and call layoutImages. doLayoutPorts fills each port with the scene at its prism
 * coordinate, translated through an optional index map and recorded per port in sceneIndexMap.
 * Frame index changes are posted to listeners on the Swing event thread, and per-port mouse
 * handlers drive selection.
 */
package com.ge.med.terra.jami;

import com.ge.med.terra.jami.remote.RmRenderSession;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class XpSeriesDisplayer extends XpCompositePort{
	/**
	 * Starts at -1 so the first frame index reached by setPrismStartPosition always counts as a
	 * change and is reported to listeners.
	 */
	private int currentFrameIndex = -1;
	/**
	 * One dispatcher instance is reused for every frame index notification.
	 */
	private XpViewport.IntValueDispatcher framedispatcher = new XpViewport.IntValueDispatcher("FrameIndex");

	/**
	 * Tracks the Z-plane coordinate of the anchor; it is updated by setOffset and by
	 * setPrismStartPosition whenever the frame index changes.
	 */
	private int cineOffset  = 0;
	private XpIndexPrism indexPrism = null;
	/**
	 * Prism coordinate shown in the first port; position is a scratch copy that the layouts and
	 * flip walk from it. setIndexPrism allocates both with one slot per prism dimension.
	 */
	private int[] anchorPosition = null;
	private int[] position = null;
	/**
	 * Optional map from flat prism index to scene index; its length must equal the frame count,
	 * and null means the identity.
	 */
	private int[] indexMap = null;
	private int prismXDirection = 0;
	private int prismYDirection = 0;
	private int prismZDirection = 0;
	/**
	 * Scene index last placed in each port, sized to the port count by syncPortsCB.
	 */
	private int[] sceneIndexMap = null;
	private int sceneSkip = 1;
	
	public XpSeriesDisplayer(){
		initSeriesDisplayer();
	}
	public XpSeriesDisplayer(int rows, int cols){
		super(rows,cols);
		initSeriesDisplayer();
	}
	public XpSeriesDisplayer(String rendererType){
		super(rendererType);
		initSeriesDisplayer();
	}
	public XpSeriesDisplayer(String rendererType, int selectionPolicy, int selectionMode){
		super(rendererType, selectionPolicy, selectionMode);
		initSeriesDisplayer();
	}
	public XpSeriesDisplayer(RmRenderSession rrSession,  String seriesUID){
		super(rrSession, seriesUID);
		initSeriesDisplayer();
	}
	
	/**
	 * Render attributes are not kept in sync across ports; each port keeps its own.
	 */
	private void initSeriesDisplayer(){
	     setSyncRenderAttributes(false);
	     syncPorts();
	}	

	/**
	 * The clone's setIndexPrism allocates fresh position arrays, so the anchor and position copies
	 * must come after it. Both index maps are copied element by element, so the clone can change
	 * its maps without touching the original's.
	 */
	public Object clone(){
		XpSeriesDisplayer vp = new XpSeriesDisplayer(getRendererType(), getSelectionPolicy(),  getSelectionMode());
		copyObject(vp);
		vp.currentFrameIndex = this.currentFrameIndex;
		vp.cineOffset = this.cineOffset;
		vp.sceneSkip  = this.sceneSkip;
		if(getIndexPrism()!=null){
			vp.setIndexPrism((XpIndexPrism)getIndexPrism().clone());
			for(int i = 0; i <this.anchorPosition.length; i++){
				vp.anchorPosition[i] = this.anchorPosition[i];
				vp.position[i] = this.position[i];
			}
		}
		vp.prismXDirection = this.prismXDirection;
		vp.prismYDirection = this.prismYDirection;
		vp.prismZDirection = this.prismZDirection;
		if(this.indexMap != null){
			int len = this.indexMap.length;
			vp.indexMap = new int[this.indexMap.length];
			System.arraycopy(this.indexMap, 0, vp.indexMap, 0, len);
		}
		if(this.sceneIndexMap != null){
			int len = this.sceneIndexMap.length;
			vp.sceneIndexMap = new int[this.sceneIndexMap.length];
			System.arraycopy(this.sceneIndexMap, 0, vp.sceneIndexMap, 0, len);
		}		
		return vp;
	}

	/**
	 * Ignored while cine is running. Once the base stores the images, sync rebuilds the prism for
	 * the new frame count, init clears port decorations and sets the end offset, and only then is
	 * the first component selected.
	 */
	public void setImages(XpMedicalImage[] inputImage){	
		if(getCine())
			return;
		super.setImages(inputImage);
		defaultSharedIRA();
		sync();
		init();
		setComponentSelection(0);
	}
	
	/**
	 * Turns a prism coordinate into a flat prism index, then passes it through the index map to
	 * get the scene index.
	 */
	public final int getSceneIndex(int[] pos){
		return getIndexMapValue( getIndexPrism().getIndex(pos));
	}
	/**
	 * Formats a coordinate such as {1,0,2} as "[1,0,2]".
	 */
	private String strPrismIndex(int[] pIdx){
		String rv="[";
		for(int i=0;i<pIdx.length;i++){
			rv = rv +pIdx[i];
			if(i<pIdx.length-1)
				rv = rv+",";
		}		
		rv = rv+"]";
		return rv;
	}
	/**
	 * Reallocates only when the port count changes, so existing entries survive a resync with the
	 * same number of ports.
	 */
	protected void syncPortsCB(){
		int numPorts = getNumPorts();
		if(sceneIndexMap==null||sceneIndexMap.length!=numPorts)
		    sceneIndexMap =  new int[numPorts];
	}
	/**
	 * Walks along the X axis from the anchor, one scene per port, and shows at most the smaller of
	 * the X-axis size and rows*cols. For example, with 4 frames on a 2x3 grid and the anchor at 0,
	 * ports 0-3 get frames 0-3 and ports 4-5 are cleared.
	 */
	private void snakeLayout(){
		int numPorts 					= getNumPorts();
		int numPorts4Veiw 				= getRows()*getCols();
		int numScenes 					= getNumScenes();
		int num = getIndexPrism().getDimensions();
		copyVect(this.anchorPosition, this.position);
		int i=0;
		int idx=getSceneIndex(position);
		int xDir = getPrismXDirection();
		int xDirSize = getIndexPrism().getSize(xDir);
		int numPorts2Show =  (xDirSize<numPorts4Veiw? xDirSize : numPorts4Veiw);
		int xStartPos=this.position[xDir];
		boolean grabFocus = false;
		while(i < numPorts2Show){
			XpFrameVisualizer port = getPort(i);	
			// Recomputed on every step because position advances along X after each port.
			idx=getSceneIndex(position);
			sceneIndexMap[i] = idx;
			XpImageScene scn = null;
			// An index outside the scene range leaves the port empty rather than failing.
			if(idx>=0&&idx<numScenes)
				scn = getScene(idx);
			XpDicomObject dicomObj = null;
			if(scn!=null)
				dicomObj = getDicomSource(idx);
            port.setFrameScene(scn, dicomObj);
            // Port 0 is skipped because it is the port focus is handed to.
            if(i!=0)
                grabFocus |=port.getMedicalImageVc().getImageVc().hasFocus()&&scn==null;
            position[prismXDirection]+=1;
			i=i+1;
		}
			
		// Clears every remaining port up to getNumPorts, which includes ports beyond rows*cols.
		i = numPorts2Show;
		while(i < numPorts){
  			 XpFrameVisualizer port = getPort(i);
            port.setFrameScene(null, null);
            i++;
		}
		if(grabFocus)// an empty port held the focus, hand it to the first port
			 getPort(0).getMedicalImageVc().getImageVc().requestFocus();			
	}
	
	/**
	 * X advances per column and Y per row, and X is reset to the anchor at each row start, while Z
	 * stays on the anchor's plane. For example, on a 2x3 grid with the anchor at x=0, y=0, ports
	 * 0-2 show x=0..2 at y=0 and ports 3-5 show x=0..2 at y=1.
	 */
	private void gridLayout(){
		int numRows 					= getRows();
		int numCols 					= getCols();
		int numPorts 	= numRows * numCols;
		int numScenes 					= getNumScenes();
		boolean grabFocus = false;
		copyVect(this.anchorPosition, this.position);
		int portIdx =0;
		for(int y = 0; y < numRows; y++){
			position[prismXDirection] = anchorPosition[prismXDirection];
            for(int x = 0; x < numCols; x++){
                XpFrameVisualizer port = getPort(portIdx);
            	int idx=getSceneIndex(position);
             	sceneIndexMap[portIdx]=idx;
    			portIdx++;
            	XpImageScene scn = null;
    			if(idx>=0&&idx<numScenes)
    				scn = getScene(idx);
               XpDicomObject dicomObj = null;
    			if(scn!=null)
    				dicomObj = getDicomSource(idx);
    			port.setFrameScene(scn, dicomObj);
                // portIdx has already been advanced here, so the port being checked is the one at
                // portIdx-1.
                if(portIdx!=0)
                    grabFocus |=port.getMedicalImageVc().getImageVc().hasFocus()&&scn==null;
                position[prismXDirection] += 1;               
            }
            position[prismYDirection] += 1;
        }
 		if(grabFocus)// an empty port held the focus, hand it to the first port
			 getPort(0).getMedicalImageVc().getImageVc().requestFocus();       
	}
	/**
	 * Only the rows*cols visible ports are cleared.
	 */
	private void clearPorts(){
		int numPorts = getRows()*getCols();
		int i = 0;
		while(i < numPorts){
			 XpFrameVisualizer port = getPort(i);
            port.setFrameScene(null, null);
            i++;
		}		
	}
	/**
	 * A snake layout is used when X and Y name the same axis, which is the case after
	 * initDefaultPrism sets all three to 0. With no scenes, every visible port is emptied.
	 */
	protected void doLayoutPorts(){
		if(getNumScenes() > 0 ){
			boolean snake = false;
			if(prismXDirection==prismYDirection)
				snake=true;
			if(snake)
				snakeLayout();
			else
				gridLayout();
		}
		else{
			clearPorts();
		}
	}
	/**
	 * Returns -1 for a port index outside the map.
	 */
	public int getSceneIndexAtPort(int idx){
		if(idx>=0&&idx<sceneIndexMap.length)
			return sceneIndexMap[idx];
		return -1;
	}

/************************************************************************************
 * 
 * Functions used to get and set the rules for how the set of scenes should be drawn
 * to the ports.
 * 
 * An instance of the XpIndexPrism is used to represent the relationship between the array
 * of scenes and the ports.  The prism X direction maps to the port columns and the Y
 * direction to the port rows; when both are the same axis the scenes are laid out one
 * after the other.  The Z direction selects the plane of the prism that is currently
 * being displayed, which is also used for cine.
 * 
 */


	private void initDefaultPrism(){
		// Builds a one-dimensional identity prism over all frames. setIndexPrism gives fresh
		// length-1 arrays, so all three anchor writes hit element 0.
		int dims[] = new int[1];
		dims[0] = getNumFrames();
		prismZDirection = 0;
		prismYDirection = 0;
		prismXDirection = 0;
		XpIndexPrism ip = new XpIndexPrism(dims);
		ip.loadIdentity();
        setIndexPrism(ip);
        anchorPosition[prismXDirection]=0;
        anchorPosition[prismYDirection]=0;
        anchorPosition[prismZDirection]=0;        
	}

	/**
	 * Clears the border, annotations and selected state for each port's slot, then sets the end
	 * offset to the last frame index; for example, 20 frames gives 19.
	 */
	private void init(){
		int i = 0;
		int numPorts = getNumPorts();
		while(i < numPorts){
			 XpFrameVisualizer port = getPort(i);
			 port.getMedicalImageVc().getImageVc().setBorder(null);
			 port.getMedicalImageVc().getAnnotationGenerator().reset();
			 XpImageScene scn = getScene(i);
			 if(scn!=null)
				scn.setSelectedState(0);
			 i++;
		}	
		resetPortSelection();
		int nf = getNumFrames();
		int endVal = nf-1;
		setEndOffset(endVal);		
	}

	/**
	 * An index map whose length no longer matches the frame count is dropped, since
	 * getIndexMapValue indexes it by frame position.
	 */
	protected void sync(){
		if(indexMap!=null&&indexMap.length!=getNumFrames())
			indexMap = null;
		initDefaultPrism();
		syncPorts();
	}

	/**
	 * findIndex writes the frame's coordinate into position, and the anchor moves only when it
	 * returns true.
	 */
	public void setFrameIndex(int fIdx){
		if(getIndexPrism()==null)
			return;
		if(getIndexPrism().findIndex(fIdx, position))			
		    setPrismStartPosition(position);
	}

	/**
	 * Returns -1 until a prism has been set.
	 */
	public int getFrameIndex(){
		if(anchorPosition==null)
			return -1;
		return getIndexMapValue(getIndexPrism().getIndex(anchorPosition));
	}
	public XpIndexPrism getIndexPrism(){
		return indexPrism;
	}
	/**
	 * Copies dst.length elements, so src must be at least as long as dst.
	 */
	protected void copyVect(int[] src, int[] dst){
		for(int i = 0; i < dst.length; i++)
			dst[i] = src[i];
	}
	
	/**
	 * Replaces both coordinate arrays with zeroed ones, so the anchor returns to the origin; no
	 * layout is triggered.
	 */
	public void setIndexPrism(XpIndexPrism prism){
		this.indexPrism = prism;
		int dims = prism.getDimensions();
		position = new int[dims];
		anchorPosition = new int[dims];
	}
	
	/**
	 * In grid mode the Z plane wraps by ammount; for example, zSize 5, zPos 1, ammount -3 gives
	 * -2, then 3. In snake mode the flat index wraps by the frame count; for example, 10 frames,
	 * index 8, ammount 4 gives 2.
	 */
	public void flip(int ammount){
		copyVect(this.anchorPosition, this.position);
		int vCnt = getIndexPrism().getSize(prismXDirection);
		if(prismXDirection!=prismYDirection){
			int zPos = this.position[prismZDirection];
			int zSize = getIndexPrism().getSize(prismZDirection);
			int offset = zPos+ammount;
			if(offset<0)
				 offset+=zSize; 
			offset = offset % zSize;
			this.position[prismZDirection]=offset;
		}
		else{
			int index = getIndexPrism().getIndex(position);
			int nf = getNumFrames();
			int nIdx = index+ammount;
			if(nIdx<0)
				nIdx = nf+nIdx;	
			nIdx = nIdx % nf;
			getIndexPrism().findIndex(nIdx, position);
		}
		setPrismStartPosition(this.position);
		callRepaint();
	}
	protected final int getIndexMapValue(int val){
		if(indexMap!=null)
			return indexMap[val];
		return val;
	}
	/**
	 * A map of the wrong length is silently rejected, while null restores the identity mapping.
	 */
	public void setIndexMap(int[] map){
		if(map!=null&&map.length!=getNumFrames())
			return;
		this.indexMap = map;
	}
	
	
	public int getPrismDimensions(){
		if(getIndexPrism()!=null)			
			return getIndexPrism().getDimensions();
		return 0;
	}
	
	public final int getPrismXDirection(){
		return this.prismXDirection;
	}
	
	/**
	 * Changing X or Y re-lays the ports out at once; setPrismZDirection does not.
	 */
	public final boolean setPrismXDirection(int xDir){
		if(xDir < 0 || xDir >= getPrismDimensions())
			return false;
		this.prismXDirection = xDir;
		layoutImages();
		return true;
	}
	
	public final int getPrismYDirection(){
		return this.prismYDirection;
	}
	
	public final boolean setPrismYDirection(int yDir){
		int pDim = getPrismDimensions();
		if(yDir < 0 || yDir >= pDim)
			return false;
		this.prismYDirection = yDir;
		layoutImages();
		return true;
	}
	
	public final int getPrismZDirection(){
		return this.prismZDirection;
	}
	
	public final boolean setPrismZDirection(int zDir){
		if(zDir < 0 || zDir >= getPrismDimensions())
			return false;
		this.prismZDirection = zDir;
		return true;
	}
	
	/**
	 * pos may be anchorPosition itself, as it is when setFrameIndex passes position after a copy,
	 * so the self-copy is skipped. Lengths must match the prism dimensions or nothing happens.
	 */
	public final void setPrismStartPosition(int[] pos){
		if(pos.length != anchorPosition.length){
			return;
		}
		if(pos != anchorPosition)
		    copyVect(pos, this.anchorPosition);
		layoutImages();
		int i = getFrameIndex();
		// Listeners are notified only when the frame index actually changes. The cine offset
		// follows the anchor's Z plane.
		if(i!=currentFrameIndex){
			notifyFrameIndexListeners(currentFrameIndex, i);
			currentFrameIndex=i;
			this.cineOffset = this.anchorPosition[this.prismZDirection];
		}
	}
	
	/**
	 * Reuses out when its length matches, allocates when it is null, and returns null when its
	 * length is wrong.
	 */
	public final int[] getPrismStartPosition(int[] out){
		int[] rtn = out;
		if(rtn == null)
			rtn = new int[anchorPosition.length];
		if(rtn.length != anchorPosition.length){
			return null;
		}
		copyVect(this.anchorPosition, rtn);
		return rtn;
	}
	/**
	 * Returns null, not an empty array, when no port's scene is selected.
	 */
	public final int[] getComponentSelections(){
	   ArrayList data = new ArrayList();
	   int portIdx = -1;
	   int numPorts = getNumPorts();
	   for(int i=0;i<numPorts;i++) {
	   	   XpImageScene scene = getPort(i).getScene();
		   if(scene!=null&&scene.getSelectedState()>0){
			   data.add(new Integer(i));
		   	}
	   }
	   int[] rtn = null;
	   int size = data.size();
	   if(size > 0){
		   rtn = new int[size];
		   for(int i = 0; i < size; i++){
			   Integer lm = (Integer)data.get(i);
			rtn[i] = lm.intValue();
		   }
	   }	   
	   return rtn;
	}

	/**
	 * Each port gets its own selector bound to its index.
	 */
	protected MouseListener getSelectionHandler(int portIdx){
		return new VpSelector(this, portIdx);
	}
	
	/**
	 * Negative offsets are ignored. Others wrap by the Z-axis size, so size 8 with offset 10 gives
	 * 2, and a size of 0 skips the wrap.
	 */
	public void setOffset(int off){
		if(off<0)
			return;
		int maxFrame =  getMaxFrame();
		if(maxFrame!=0)
		    off = off%maxFrame;
		this.cineOffset =off;
		copyVect(this.anchorPosition, this.position);
		this.position[this.prismZDirection]=off;
		setPrismStartPosition(this.position);
	}
	public int getOffset(){
		return cineOffset;
	}
	public int getMaxFrame(){
		return getIndexPrism().getSize(this.prismZDirection);
	}
	
	/**
	 * On a press, Ctrl sets selection state 2, a plain press sets state 1, Shift alone leaves the
	 * selection alone, and focus always moves to the clicked view. A double click without Ctrl
	 * sets state 1 with the extra flag, and a release pushes render attributes and repaints.
	 */
	private static class VpSelector implements MouseListener{
		private XpSeriesDisplayer displayer = null;
		private int portIdx = 0;
		public VpSelector(XpSeriesDisplayer vp, int idx){
			displayer = vp;
			portIdx = idx;
		}
		public void mouseClicked(MouseEvent e){
			if(e.getClickCount() == 2){
				XpImage2DVc vc=(XpImage2DVc)e.getSource();
				int modifiers = e.getModifiers();
				boolean ctrlDown  = (modifiers & InputEvent.CTRL_MASK) != 0;
		        boolean shiftDown = (modifiers & InputEvent.SHIFT_MASK) != 0;
		        if(!ctrlDown){
					displayer.setPortSelection(portIdx, 1, true);
		        }
			}
		}
		public void mouseEntered(MouseEvent e){
		}
		public void mouseExited(MouseEvent e){
		}
		public void mousePressed(MouseEvent e){
			XpImage2DVc vc=(XpImage2DVc)e.getSource();
			int modifiers = e.getModifiers();
			boolean ctrlDown  = (modifiers & InputEvent.CTRL_MASK) != 0;
	        boolean shiftDown = (modifiers & InputEvent.SHIFT_MASK) != 0;
			if(ctrlDown){
				displayer.setPortSelection(portIdx, 2, false);
			}
			else if(!shiftDown){
				displayer.setPortSelection(portIdx, 1, false);
			}
			vc.requestFocus();
		}
		public void mouseReleased(MouseEvent e){
			XpImage2DVc vc=(XpImage2DVc)e.getSource();
			vc.getImageRenderAttributes();
			displayer.updatePropRenderAttributes();
			displayer.callRepaint();
		}
	}
	
	public final int getSceneSkip() {
		return sceneSkip;
	}

	public final void setSceneSkip(int sceneSkip) {
		this.sceneSkip = sceneSkip;
	}
	
	/**
	 * Repaints only on a change from off to on, so changes made while auto repaint was off become
	 * visible.
	 */
	public final void setAutoRepaint(boolean autoRp){
		boolean  olddisp = this.isAutoRepaint();
		super.setAutoRepaint(autoRp);
		
		if(olddisp==false&&isAutoRepaint())
			callRepaint();			
	}
   /**
    * Posted with invokeLater so listeners run on the event dispatch thread; only the new index is
    * handed to the dispatcher.
    */
   private void  notifyFrameIndexListeners(int oldIndex, int newIndex){
		framedispatcher.setValues(this, newIndex);
		SwingUtilities.invokeLater(framedispatcher);
	}  
	

}
