/*
 * Shows the latest published log message in one read-only, word-wrapped text area and blanks it
 * when a Swing timer fires. The UserMsgUI constructor registers each new instance as the active
 * callback of the root logger's UserMessageHandler. After that, publish replaces the text and
 * rearms the timer, actionPerformed clears the text, and dispose stops the timer before the
 * registration is dropped.
 */
package com.ge.med.cse.cvf.log;

import com.ge.med.cse.cvf.util.CvPropertiesManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.logging.LogRecord;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 *
 * Simple single jtextarea implementation to display log messages in UI
 */

public class SimpleUsrMsgUI extends UserMsgUI implements ActionListener , ComponentListener {

	protected Timer timer ;
	
	private JTextArea comp = new JTextArea(2,1);
	
	/**
	 * Read once at class load, in milliseconds; the property must parse as an int or the class
	 * fails to initialize.
	 */
	private static final int defaultTimeout = Integer.parseInt(CvPropertiesManager.getProperty(
            "cvf.SimpleUsrMsgUI.defaulttimeout", "10000" )) ;
	
	public SimpleUsrMsgUI(){

		super();
		comp.setEditable(false);
		comp.setBorder(BorderFactory.createLineBorder(Color.BLACK));

		comp.setFocusable(false);
		comp.setLineWrap(true);
		comp.setWrapStyleWord(true);
		comp.setName("userMessageTextBox"); //$NON-NLS-1$
		comp.setBackground(UIManager.getColor("P8")); //$NON-NLS-1$
		comp.setOpaque(true);
		timer = new javax.swing.Timer(defaultTimeout,this);
	}

	public Container getComponent() {
		return comp;
	}

	/**
	 * An optional first parameter such as "MSGUITIMEOUT=3000" sets a 3000 ms delay for this
	 * message; an unparsable number keeps the default. A timeout of zero or less leaves the timer
	 * stopped, so the text stays until the next publish.
	 */
	public void publish(final LogRecord record) {
        Object[] params = record.getParameters() ;
        timer.stop();
    
        int timeout = defaultTimeout ;
        if((params != null) && (params.length > 0) &&
                (params[0] instanceof String) &&
                    ((String)params[0]).startsWith("MSGUITIMEOUT=")){ //$NON-NLS-1$
            try{
                timeout = Integer.parseInt(((String)params[0]).split("=")[1]); //$NON-NLS-1$
            } catch(Exception igore){
            }
        }
    
        if(timeout > 0){
            timer.setDelay(timeout);
            timer.restart();
        }
 		// The text is set on the event dispatch thread, and is queued there when publish is called
 		// from another thread.
 		if (!SwingUtilities.isEventDispatchThread() ){
            SwingUtilities.invokeLater(
				new Runnable(){ public void run(){
					comp.setText("");
					comp.setText(record.getMessage());
				}}
			);
		}
		else {
			comp.setText("");
			comp.setText(record.getMessage());
		}
	}
    
    public void actionPerformed(ActionEvent e){
        comp.setText("");
    }
	public void componentShown(ComponentEvent e) {
		setActive();
	}
    
    public void componentHidden(ComponentEvent e){}
	
	public void componentMoved(ComponentEvent e){}
	
	public void componentResized(ComponentEvent e){}
    
    public void dispose(){
        if(null != timer){
            timer.stop();
            timer.removeActionListener(this);
            timer = null;
        }
        super.dispose();
    }
}
