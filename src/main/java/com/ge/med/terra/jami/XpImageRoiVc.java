/*
 * Swing visual component that shows one ROI through a RoiActor: it installs the actor's mouse
 * listener, repaints whenever the actor reports an ROI_MODEL property change, lets the actor paint
 * with antialiasing and hit-test points, and exposes the actor as its single selectable item.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.Selectable;
import com.ge.med.terra.jami.capable.TooltipCapable;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.MouseInputListener;

public class XpImageRoiVc extends XpVisualComponent implements PropertyChangeListener,XpSelectableOwner {

	/**
	 * Shared counter, starting at 1000, that gives each instance a distinct name suffix; init
	 * takes the current value and then increments it.
	 */
	private static int roi_id = 1000;

    private RoiActor roiActor = null;

    /**
     * Single-slot array reused by getSelectable; the slot holds null when no actor is set.
     */
    private Selectable[] sel = new Selectable[1];
    private int roiNum = -1;

    public XpImageRoiVc(){
        super();
        init();
    }
    public XpImageRoiVc(RoiActor actor) {
        super();
        init();
        setRoiActor(actor);
    }

    private void init(){
        setName("XpImageRoiVc_" + roi_id);
        roi_id++;
    }

    public final void setRoiNumber(int i) {
        roiNum = i;
    }
    public final int getRoiNumber() {
       return roiNum;
    }

    /**
     * Both clip getters borrow from an XpImage2DVc parent and return null under any other parent
     * or none.
     */
    public final Shape getImageClip() {
        Container c = getParent();
        if( c instanceof XpImage2DVc ) {
            return ((XpImage2DVc)c).getImageClip();
        }
        return null;
    }

    public final Shape getClipShape() {
        Container c = getParent();
        if( c instanceof XpImage2DVc ) {
            return ((XpImage2DVc)c).getClipShape();
        }
        return null;
    }
    

    /**
     * A point counts as inside when the actor claims it; otherwise the component's default bounds
     * test decides.
     */
    public boolean contains(int x, int y) {
        if( roiActor != null && roiActor.contains(this, x, y) ) {
            return true;
        }else{
            return super.contains(x, y);
        }
    }
    
    

    /**
     * Detaching the old actor first keeps listeners from piling up, and passing null only
     * detaches; the same actor returns early so nothing is registered twice.
     */
    public void setRoiActor(RoiActor actor) {
        if( actor == roiActor ) return;

        if( roiActor != null ) {
            roiActor.removePropertyChangeListener("ROI_MODEL", this);
            MouseInputListener mil = roiActor.getMouseInputListener();
            setToolTipText("");
            if( mil != null ) {
                removeMouseListener(mil);
                removeMouseMotionListener(mil);
            }
        }

        roiActor = actor;

        if( roiActor != null ) {
            MouseInputListener mil = actor.getMouseInputListener();
            // Only a TooltipCapable actor supplies text; otherwise the tooltip is left as it was,
            // which is empty when an old actor was replaced.
            if( actor instanceof TooltipCapable ) 
                setToolTipText(((TooltipCapable)actor).getToolTipText());
            if( mil != null ) {
                addMouseListener(mil);
                addMouseMotionListener(mil);
            }
            roiActor.addPropertyChangeListener("ROI_MODEL", this);
        }        
    }

    public final RoiActor getRoiActor() {
        return roiActor;
    }

    public void propertyChange(PropertyChangeEvent arg0) {
        repaint();
    }

	public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    if( roiActor != null ) {
	        roiActor.paintRoi(this,g2d);
	    }
	}
	
	public final Selectable[] getSelectable() {
	    sel[0] = roiActor;
	    return sel;
	}
}
