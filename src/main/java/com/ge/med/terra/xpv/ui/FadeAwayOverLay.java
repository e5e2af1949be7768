/*
 * Stacks a transparent panel of pop-up controls over a base component in a layered pane, and the
 * controls are placed by OnPortLayoutManager. Hit-testing goes through the overlay panel's
 * contains. It claims the mouse only over a visible pop-up's activation area, so other events
 * reach the base. When the pointer crosses the area of a hidden pop-up, it fires that pop-up.
 */
package com.ge.med.terra.xpv.ui;

import com.ge.med.terra.xpv.onport.XPopPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

/**
 * creates an overly layer that can hold onport controls that fade away
 *
 */public class FadeAwayOverLay extends JPanel {
    JLayeredPane layer = new JLayeredPane();

    JPanel fadePanel = new JPanel() {
        Rectangle rv = new Rectangle();
        int ox,oy;
        // ox and oy hold the last queried point, so repeated queries at the same point do not fire
        // again.
        public boolean contains(int x,int y){
            boolean same = ox == x && oy == y;
            ox = x;
            oy = y;
            int count = getComponentCount();
            for(int i = 0; i < count; i++){
                Component comp = getComponent(i);
                if(comp instanceof XPopPanel){
                	XPopPanel xpp = (XPopPanel)comp;
                	rv = xpp.getActivationBounds(rv);
                    if(rv.contains(x,y) && xpp.getLevel() > 0) return true;
                    else if(rv.contains(x,y)){
                    	if(!same) xpp.fire();
                    }
                }
            }
            return false;
        }
    };

    JComponent mainComp;

    public FadeAwayOverLay(){
    	super();
        setLayout(new BorderLayout());
        add(layer);
        // Added first to the same layer, the overlay stays above the base that addBase adds later.
        layer.add(fadePanel,new Integer(1));
        fadePanel.setLayout(new OnPortLayoutManager());
        fadePanel.setBackground(new Color(0,0,0,0));
        fadePanel.setOpaque(false);
    }

    public static void main(String[] args){
        FadeAwayOverLay f = new FadeAwayOverLay();
    }

    public void addBase(JComponent comp){
        mainComp = comp;
        layer.add(comp,new Integer(1));
    }

    /**
     * addBase must have been called first. Both children are stretched to fill this panel.
     */
    public void setBounds(int x, int y, int w, int h){
        super.setBounds(x,y,w,h);
        mainComp.setBounds(0,0,w,h);
        fadePanel.setBounds(0,0,w,h);
    }

    /**
     * con should be one of OnPortLayoutManager's direction strings; any other value leaves the
     * control unplaced.
     */
    public void addOnPortCtl(XPopPanel c, Object con){
        fadePanel.add(c,con);
    }
    
    public void removeOnPortCtl(XPopPanel c)
    {
    	fadePanel.remove(c);
    }
    
    public Component[] getOnPortComponents()
    {
    	return fadePanel.getComponents();
    }

}
