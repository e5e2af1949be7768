package com.ge.med.terra.jami.plot;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

/**
  * Provides support for tracking events with the mouse.
  */
public abstract class XpMouseTrackerSupport implements MouseListener, MouseMotionListener, XpExternalDrawerIF {

    /** 
     * Tracks whether the first mouse button is pressed.
     */
    private boolean mouse1Pressed = false;

    /** 
     * Tracks whether the second mouse button is pressed.
     */
    private boolean mouse2Pressed = false;

    /** 
     * Tracks whether the third mouse button is pressed.
     */
    private boolean mouse3Pressed = false;

    /** 
     * Tracks the X location of the most recent mouse event.
     * This value starts on <code>-1</code> to mean <i>undefined</i>.
     */
    private int currX = -1;

    /** 
     * Tracks the Y location of the most recent mouse event.
     * This value starts on <code>-1</code> to mean <i>undefined</i>.
     */
    private int currY = -1;

    /**
      * The <code>Plotter</code> on which this <code>MouseTracker</code> is
      * listening.  This field is needed to solve some problems 
      * pertaining to the location of the axes with respect to
      * the Java Swing components surrounding them.
      */
    protected XpPlotter thePlotter = null;

    /**
      * Constructs a new <code>MouseTrackerSupport</code>
      * for the given <code>XpPlotter</code>.
      * @param thePlotter	the <code>XpPlotter</code> on which listens.
      */
    public XpMouseTrackerSupport(XpPlotter thePlotter) {
        // The plotter must not be null, because every press, release and drag asks it for the
        // plot-area origin.
        this.thePlotter = thePlotter;
    }

    /**
      * @return <code>mouse1Pressed</code>, to reveal
      *         if the first mouse button is depressed.
      */
    protected final boolean isMouse1Down() {return mouse1Pressed;}
    
    /**
      * @return <code>mouse2Pressed</code>, to reveal
      *         if the second mouse button is depressed.
      */
    protected final boolean isMouse2Down() {return mouse2Pressed;}
    
    /**
      * @return <code>mouse3Pressed</code>, to reveal
      *         if the third mouse button is depressed.
      */
    protected final boolean isMouse3Down() {return mouse3Pressed;}
    
    /**
      * Does nothing, as this class does
      * not track mouse clicks.
      */
    public final void mouseClicked(MouseEvent e) {}

    /**
      * Does nothing, as this class does
      * not use the mouse entered event.
      */
    public final void mouseEntered(MouseEvent e) {}

    /**
      * Does nothing, as this class does
      * not use the mouse exited event.
      */
    public final void mouseExited(MouseEvent e) {}

    /**
      * Invoked when a mouse button has been pressed on a component.
      */
    public final void mousePressed(MouseEvent e) {
        // The listener methods are final. Subclasses react by overriding the pressMouseN,
        // releaseMouseN and dragMouseN hooks instead.
        Point2D plotAreaOrigin = thePlotter.getPlotAreaOrigin();
        // Coordinates are made relative to the plot-area origin, which is truncated to int. An
        // event at (120,80) with origin (40.7,10.2) gives (80,70).
        currX = e.getX() - (int)plotAreaOrigin.getX();
        currY = e.getY() - (int)plotAreaOrigin.getY();
        
        // Only the button that changed state is handled.
        if (e.getButton() == MouseEvent.BUTTON1) {
            mouse1Pressed = true;
            pressMouse1(currX, currY);
        } else 
        if (e.getButton() == MouseEvent.BUTTON2) {
            mouse2Pressed = true;
            pressMouse2(currX, currY);
        } else
        if (e.getButton() == MouseEvent.BUTTON3) {
            mouse3Pressed = true;
            pressMouse3(currX, currY);
        }
    }

    /**
     * Invoked when a mouse button has been released on a component.
     */
    public final void mouseReleased(MouseEvent e) {
        Point2D plotAreaOrigin = thePlotter.getPlotAreaOrigin();
        currX = e.getX() - (int)plotAreaOrigin.getX();
        currY = e.getY() - (int)plotAreaOrigin.getY();
        
        if (e.getButton() == MouseEvent.BUTTON1) {
            // Only the flag of the button that was released is cleared, as in mousePressed().
            mouse1Pressed = false;
            releaseMouse1(currX, currY);
        } else 
        if (e.getButton() == MouseEvent.BUTTON2) {
            mouse2Pressed = false;
            releaseMouse2(currX, currY);
        } else
        if (e.getButton() == MouseEvent.BUTTON3) {
            mouse3Pressed = false;
            releaseMouse3(currX, currY);
        }
    }

	/**
     * Invoked when a mouse button is pressed on a component 
	 * and then dragged.  This method passes off the event
	 * to the most appropriate method handler.
     */
    public final void mouseDragged(MouseEvent e) {
        // If several buttons are held, only the drag handler of the lowest-numbered one runs.
        // mouseMoved() does nothing, so the stored position changes only on press, release and
        // drag.
        int mods = e.getModifiersEx();
        Point2D plotAreaOrigin = thePlotter.getPlotAreaOrigin();
        currX = e.getX() - (int)plotAreaOrigin.getX();
        currY = e.getY() - (int)plotAreaOrigin.getY();
        
        if ((mods & InputEvent.BUTTON1_DOWN_MASK) != 0) {
            dragMouse1(currX, currY);
        } else 
        if ((mods & InputEvent.BUTTON2_DOWN_MASK) != 0) {
            dragMouse2(currX, currY);
        } else
        if ((mods & InputEvent.BUTTON3_DOWN_MASK) != 0) {
            dragMouse3(currX, currY);
        }
	}
    /**
     * Invoked when the mouse cursor has been moved onto a component
     * but no buttons have been pushed.  Does nothing
     * in the current version of <code>MouseTrackerSupport</code>.
     */
    public final void mouseMoved(MouseEvent e){
    }

	/**
	 * Subclasses supply the drawing. This class keeps only the button state and the last position.
	 */
	public abstract void draw(Graphics2D g);

	/**
      * Empty method for subclasses to use.  Does 
	  * nothing by default.
	  */
	public void dragMouse1(int x, int y) {}

	/**
      * Empty method for subclasses to use.  Does 
	  * nothing by default.
	  */
	public void dragMouse2(int x, int y) {}

	/**
      * Empty method for subclasses to use.  Does 
	  * nothing by default.
	  */
	public void dragMouse3(int x, int y) {}

	/**
      * Empty method for subclasses to use.  Does 
	  * nothing by default.
	  */
	public void pressMouse1(int x, int y) {}

	/**
      * Empty method for subclasses to use.  Does 
	  * nothing by default.
	  */
	public void pressMouse2(int x, int y) {}

	/**
      * Empty method for subclasses to use.  Does 
	  * nothing by default.
	  */
	public void pressMouse3(int x, int y) {}

	/**
      * Empty method for subclasses to use.  Does 
	  * nothing by default.
	  */
	public void releaseMouse1(int x, int y) {}

	/**
      * Empty method for subclasses to use.  Does 
	  * nothing by default.
	  */
	public void releaseMouse2(int x, int y) {}

	/**
      * Empty method for subclasses to use.  Does 
	  * nothing by default.
	  */
	public void releaseMouse3(int x, int y) {}
}
