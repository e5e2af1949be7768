package com.ge.med.cse.cvf.base;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpViewportDirector;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Keeps the linked cursors of all connected viewports at the same RAS point */
public class LinkedCursorDirector implements XpViewportDirector, ChangeListener, PropertyChangeListener {

    /**
     * portList and cursorList are parallel: a cursor sits at the same index as its port.
     */
    private ArrayList<XpCompositePort> portList=new ArrayList<XpCompositePort>();
    private ArrayList<LinkedCursorVc> cursorList=new ArrayList<LinkedCursorVc>();
    boolean isVisble = false;
    boolean attached = false;

        
    /* (non-Javadoc)
     * @see com.ge.med.terra.jami.XpViewportDirector#connectViewport(com.ge.med.terra.jami.XpViewport)
     */
    public void connectViewport(XpViewport viewport) {
        // Null, non-composite or already connected viewports are ignored, so each port gets one
        // cursor.
        if (viewport == null || !(viewport instanceof XpCompositePort) || portList.contains(viewport))
            return;

        // We only accept a IMAGE Viewport
           XpCompositePort imageVp = (XpCompositePort)viewport;
           portList.add(imageVp);

           LinkedCursorVc cursor = new LinkedCursorVc();
           // The cursor goes into the image of sub-port 0 only.
           imageVp.getPort(0).getMedicalImageVc().getImageVc().add(cursor);
           imageVp.addPropertyChangeListener("Cine", this);
       
           cursor.addChangeListener(this);
           cursorList.add(cursor);
    
           imageVp.updateUI();
           if(portList.size() > 0 && attached != true) {
               attached = true;
           }
       
           
    }


    
    /* (non-Javadoc)
     * @see com.ge.med.terra.jami.XpViewportDirector#disconnectAllViewports()
     */
    public void disconnectAllViewports() {
        for(int index = 0; index < portList.size(); index++)
        {
            // Removal uses the shared index, so the pairing of the two lists must hold here.
            portList.get(index).getPort(0).getMedicalImageVc().getImageVc().remove(cursorList.get(index));
            portList.get(index).removePropertyChangeListener("Cine",this);
            cursorList.get(index).removeChangeListener(this);
            attached = false;
        }
        cursorList.clear();
        portList.clear();
    }

    /* (non-Javadoc)
     * @see com.ge.med.terra.jami.XpViewportDirector#disconnectViewport(com.ge.med.terra.jami.XpViewport)
     */
    public void disconnectViewport(XpViewport viewport) {
            // We only accept a Image Viewport -- only in this case we search viewport in list.
            if (viewport == null || !(viewport instanceof XpCompositePort) || !portList.contains(viewport))
                return;

            // Both entries are removed at the same index to keep the lists aligned.
            int index = portList.indexOf(viewport);

            portList.get(index).getPort(0).getMedicalImageVc().getImageVc().remove(cursorList.get(index));
            cursorList.get(index).removeChangeListener(this);
            cursorList.remove(index);
            portList.remove(index);

            viewport.removePropertyChangeListener("Cine",this);
            attached = false;
       
    }
    
      /* (non-Javadoc)
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    public void stateChanged(ChangeEvent e) {
        // Get the new RAS point, regardless of which cursor fired the change event,
        // and apply it to all cursors.


           LinkedCursorVc cursor = (LinkedCursorVc)e.getSource();
           CPoint newRasPt = cursor.getRASPoint();


           // The source cursor is set as well, so every cursor ends up on the same point.
           for (LinkedCursorVc linkedCursor : cursorList) {
               linkedCursor.setRASPoint(newRasPt);
           }   
            
    }
     public void propertyChange(PropertyChangeEvent evt) {   
    	 int size = cursorList.size();
    	 LinkedCursorVc cvctemp;
    	 if (size == 0) return;    	 
    	 cvctemp = cursorList.get(0);
    	 
    	 // Cine state is read from the port that fired the change, for all cursors.
    	 XpCompositePort imageVp = (evt.getSource() instanceof XpCompositePort)
    	         ? (XpCompositePort)evt.getSource() : portList.get(0);
         
        // During cine all cursors are hidden. The first cursor's visibility is recorded before
        // hiding.
        if(imageVp.getCine()) {
            //record the visibility of cursor
            isVisble = cvctemp.isVisible();
            
            // Set the cursor in all images to invisible:
            for (int i = 0; i < size; i++) {
                LinkedCursorVc cvc = cursorList.get(i);           
                cvc.setVisible(false);
            }
        } else {
            // When cine stops, every cursor is made visible, whatever its state was before.
            for (int i = 0; i < size; i++) {
                cursorList.get(i).setVisible(true);
                cursorList.get(i).revalidate();
            }       

        }

     }

    
}
