/*
 * A translucent rounded panel that appears when the mouse moves over it or over a port component
 * it listens to, then fades out. Mouse events from the panel, its children and the port all go
 * through one shared listener to this_mouseMoved, which calls fire. fire sets uiLevel to 255 and
 * starts a 100 ms Swing timer. Each tick lowers uiLevel by goAwayRate and turns it into a
 * background alpha through displayLevel. The static colour, alpha and decay settings are shared by
 * every panel and can be loaded from Properties before any panel is built.
 */
package com.ge.med.terra.xpv.onport;

import com.ge.med.idc.Capable;
import com.ge.med.idc.OnPortControl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * <b>Purpose:</b><br>
 * Class to contain on port controls
 */
public abstract class XPopPanel extends JPanel implements OnPortControl  {
    int uiLevel;
    Timer timer2 = null;

    /**
     * Peak background alpha, which displayLevel passes to the Color constructor, so it must stay
     * within 0..255.
     */
    static int maxValue = 120;

    private static int backGroundR =100;

    private static int backGroundG =128;
    
    private static int backGroundB = 180;
    
    /**
     * Decay per 100 ms tick. Each fire lowers goAwayRate by 20, but not below minDecayRate, and it
     * returns to maxDecayRate once the panel has faded to zero, so repeated triggers make the fade
     * slower.
     */
    static int minDecayRate = 20;
    static int maxDecayRate = 50;
    /**
     * Milliseconds that must pass after firstEvent before an event may call fire.
     */
    static int startDelay = 50; //don't pop up immidiately if mouse is crossing screen

    /**
     * Reads optional integer keys and overwrites the static settings for all panels. A non-numeric
     * value makes Integer.parseInt throw NumberFormatException, and the keys after it are left
     * unread. goAwayRate copies maxDecayRate when a panel is constructed, so call this before
     * creating panels.
     */
    public static void setProperties(Properties properties){
        String fs;
        fs = properties.getProperty("minDecayRate");
        if(fs != null){
            minDecayRate = Integer.parseInt(fs);
        }
        fs = properties.getProperty("maxValue");
        if(fs != null){
            maxValue = Integer.parseInt(fs);
        }
        fs = properties.getProperty("backGroundR");
        if(fs != null){
        	XPopPanel.setBackGroundR(Integer.parseInt(fs));
        }
        fs = properties.getProperty("backGroundG");
        if(fs != null){
        	XPopPanel.setBackGroundG(Integer.parseInt(fs));
        }
        fs = properties.getProperty("backGroundB");
        if(fs != null){
        	XPopPanel.setBackGroundB(Integer.parseInt(fs));
        }
        fs = properties.getProperty("maxDecayRate");
        if(fs != null){
            maxDecayRate = Integer.parseInt(fs);
        }
        fs = properties.getProperty("startDelay");
        if(fs != null){
            startDelay = Integer.parseInt(fs);
        }
    }
    
    
    private boolean firstTime = true;
    
    protected int level = 0;
    boolean in_ = false;
    int goAwayRate = maxDecayRate;
    /**
     * Event times in milliseconds. firstEvent is 0 until the first event after construction, and
     * again after each completed fade.
     */
    long lastEvent;
    long firstEvent;
    /**
     * Reused by getBounds in this_mouseMoved so that no Rectangle is allocated per event.
     */
    Rectangle bounds  = new Rectangle();
	
	protected boolean ctlAdded = false;

    /**
     * Constructor
     */
    public XPopPanel() {
        super();
        try {
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // Listeners are attached on the first ancestorAdded only, and they reach only the children
        // present at that moment; children added later get none.
        addAncestorListener(new AncestorListener() 
        {
            public void ancestorAdded (AncestorEvent event)
            {
            		if (firstTime)
            		{
            			firstTime = false;
                		addMouseListeners();
            		}
            }

            public void ancestorMoved (AncestorEvent event) {

            }

            public void ancestorRemoved (AncestorEvent event) {

            }
        });
        // Starts hidden, with a fully transparent background.
        displayLevel(0);
        
    }
    
    private void addMouseListeners()
    {
    	realAddMouseListeners(this);
    }
    
    /**
     * Walks the component tree depth first and casts every child to JComponent.
     */
    private void realAddMouseListeners(JComponent comp)
    {
    	comp.addMouseListener(mouseAdapter);
    	comp.addMouseMotionListener(mouseAdapter);
    	Component[] components = comp.getComponents();
    	for(Component comp1:components)
    	{
    		realAddMouseListeners( (JComponent) comp1);
    	}
    	
    }
    
    public int getLevel()
    {
    	return level;
    }

    MouseInputListener mouseAdapter = new MouseInputAdapter() {
        public void mouseMoved(MouseEvent e){
        	this_mouseMoved(e);
        }
        // Drags are forwarded only when they start on this panel, so dragging over the port does
        // not trigger it.
        public void mouseDragged(MouseEvent e){
            
            if(e.getSource() == XPopPanel.this){
                this_mouseMoved(e);
            }
        }
        public void mouseEntered(MouseEvent e){
            this_mouseMoved(e);
        }
        
        public void mouseExited(MouseEvent e){
            this_mouseMoved(e);
        }
    };


    /**
     * Stores val as level and uses it as the background alpha. A val of 0 hides the panel and
     * makes contains return false. At design time only level is updated.
     */
    protected void displayLevel(int val){
        level = val;
        if (Beans.isDesignTime()) {
            return;
        }
        Color c = new Color(getBackGroundR(), getBackGroundG(),getBackGroundB(), val);
        setVisible(val > 0);
        setBackground(c);
    }

    /**
     * Restarts the fade from full strength. With the defaults (maxValue 120, goAwayRate 30 after
     * one fire), uiLevel runs 255, 225 … 105 at alpha 120. Then 75 gives alpha 90, 45 gives 54 and
     * 15 gives 18, and the next tick stops the timer at 0.
     */
    public void fire(){

        goAwayRate -= 20;
        if(goAwayRate < minDecayRate)
        	goAwayRate = minDecayRate;

        // The timer is built once and reused; later calls only reset uiLevel and restart it.
        if(timer2 == null){
            timer2 = new Timer(100, new ActionListener() {
                public void actionPerformed(ActionEvent e){
                    // While setStayOnMouseEnter is on and the pointer is inside, the level does
                    // not decay.
                    uiLevel -= setStayOnMouseEnter_ && in_  ? 0 : goAwayRate;
                    if(uiLevel <=0){
                        timer2.stop();
                        uiLevel = 0;
                        firstEvent = 0;
                    }
                    //keep max value visible if in_
                    int newLevel = setStayOnMouseEnter_ && in_  ? maxValue :
                    				(uiLevel > 100 ? maxValue : maxValue * uiLevel/100);

                    // Fully faded, so the next fire starts again from the slowest decay.
                    if(newLevel == 0) goAwayRate = maxDecayRate;
                    displayLevel(newLevel);
                }
            });
        }
        uiLevel = 255;
        displayLevel(maxValue);
        timer2.setDelay(100);
        timer2.setRepeats(true);
        timer2.start();

    }
    
    void this_mouseMoved(MouseEvent me){
        // in_ is tested in this panel's coordinates, whichever component reported the event.
        in_ = contains(SwingUtilities.convertPoint((Component)me.getSource(),me.getPoint(),this));

        //trigger only on short event bursts
        if(me.getWhen() - lastEvent < 2000 && me.getWhen() - firstEvent > startDelay) {
        	// The enclosing check passes only when the previous event came under 2000 ms earlier
        	// and more than startDelay ms have passed since firstEvent, so the first event ever
        	// seen never fires. Events on the panel then fire directly. Events on the port fire
        	// only when their coordinates, as the port reports them, fall within this panel's
        	// bounds.
        	if(me.getSource() == this){
                fire();
            }
        	else if(me.getSource() == listenTo){
                if(getBounds(bounds).contains(me.getX(),me.getY())) fire();
            }
        }
        // firstEvent marks the start of a burst and is cleared only when a fade ends.
        if(firstEvent == 0)firstEvent = me.getWhen();
        lastEvent = me.getWhen();
    }

    /**
     * Initializes class
     * @throws Exception On initialization failure
     */
    private void jbInit() throws Exception {
        this.setPreferredSize(new Dimension(140, 80));
    }

    public void addNotify() {
        super.addNotify();
    }
    
    protected Component listenTo = null;
	
    /**
     * Sets the JComponent this class is listening to.
     * @param comp JComponent
     */
    public void setPort(JComponent comp) {
        // Registers the shared listener on the port so its mouse events reach this_mouseMoved; a
        // Capable port is also passed to setCapable.
        listenTo=comp;
        comp.addMouseMotionListener(mouseAdapter);
        comp.addMouseListener(mouseAdapter);

        ctlAdded = true;
        if (comp instanceof Capable) {
            setCapable((Capable) comp);
        }
    }
    
    /**
     * Same registration as setPort, without the Capable check.
     */
    public void listenTo(Component comp) {
        listenTo=comp;
        comp.addMouseMotionListener(mouseAdapter);
        comp.addMouseListener(mouseAdapter);

        ctlAdded = true;
        
    }
    


    public Insets getInsets(){
        return new Insets(5,5,5,5);
    }
    
    public void paintChildren(Graphics g){
    	// Skips the children while fully transparent, so they do not show through a hidden panel.
    	if(getBackground().getAlpha() == 0) return;
    	super.paintChildren(g);
    }

    /**
     * Paints only a rounded rectangle in the translucent background colour, starting 2 pixels in
     * from the top left, instead of the default fill.
     */
    public void paintComponent(Graphics g)
    {
        Insets insets = getInsets();
        g.setColor(getBackground());
        g.fillRoundRect(2,2,getWidth()-2,getHeight()-2,20,20);
    }
    
    /**
     * Hit-testing fails while level is 0, so a faded panel takes no mouse events.
     */
    public boolean contains(int x, int y)
    {
    	if(level==0)
    		return false;
    	return super.contains(x,y);
    }
    
    /**
     * Sets the associated Capable object
     * @param cap Capable
     * @see com.ge.med.idc.Capable
     */
    public void setCapable(Capable cap) {
    }

    /**
     * Returns whether the Capable is supported
     *
     * @param capable Capable to check
     * @return Whether the Capable is supported
     */
    public abstract boolean isSupported(Capable capable);

    
    /**
     * Writes this panel's bounds into r, grown by 10 pixels on every side: 140x80 at (30,40)
     * becomes 160x100 at (20,30).
     */
    public Rectangle getActivationBounds(Rectangle r)
    {
        r = getBounds(r);
    	r.x -= 10;
    	r.y -= 10;
    	r.width += 20;
    	r.height += 20;
    	return r;
    }

	public static void setBackGroundR(int backGroundR) {
		 XPopPanel.backGroundR = backGroundR;
	}

	public static int getBackGroundR() {
		return backGroundR;
	}

	public static void setBackGroundG(int backGroundG) {
		XPopPanel.backGroundG = backGroundG;
	}

	public static int getBackGroundG() {
		return backGroundG;
	}

	public static void setBackGroundB(int backGroundB) {
		XPopPanel.backGroundB = backGroundB;
	}

	public static int getBackGroundB() {
		return backGroundB;
	}

    // whether the panel should stay active once mouse is in its bounds.
	private boolean setStayOnMouseEnter_ = false;
	
	/* Whether the panel should stay active once mouse is in its bounds. */
	public final void setStayOnMouseEnter(boolean flagValue)
	{
		this.setStayOnMouseEnter_ = flagValue;
	}
	
}
