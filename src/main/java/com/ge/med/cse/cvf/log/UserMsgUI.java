package com.ge.med.cse.cvf.log;

import java.awt.Container;
import java.util.logging.Handler;
import java.util.logging.Logger;

/** this class will register itself to the log handler
 *  so that the log handler does not open up and disturb the behavior
 *  of the best handler - the right approach is to make the log manager
 *  aware of this class and the best reoprt is used (for instance in-datasegment 
 *  display is better and used, then the overlay text)
 * 
 */


public abstract class UserMsgUI extends Handler  {
	
	/**
	 * Shared by all instances: the first UserMessageHandler found on the root logger, looked up
	 * lazily.
	 */
	protected static UserMessageHandler logHandler = null;

	/**
	 * Registers and activates at once, so the most recently created UI becomes the active one.
	 */
	protected UserMsgUI(){

		UserMessageHandler hndler = getHandler();
		if (hndler != null){
			hndler.registerCallBack(this);
			hndler.setActiveCallBack(this);
		}

	}
	
    public void close() throws SecurityException{}
	
    public void flush() {}
	
	
	public abstract Container getComponent();
	
	protected final void setActive(){
		UserMessageHandler logHandler_ = getHandler();
		if (logHandler_ != null) 
			logHandler_.setActiveCallBack(this);		
	}
	

	/**
	 * Returns null while the root logger has no UserMessageHandler, and then searches again on
	 * each call.
	 */
	protected static UserMessageHandler getHandler(){
		if (logHandler != null) return logHandler;
		Handler[] handler = Logger.getLogger("").getHandlers(); //$NON-NLS-1$
		for (int i = 0;i<handler.length;i++){
			if (handler[i] instanceof UserMessageHandler) {
				logHandler = (UserMessageHandler) handler[i];
				break;
			}
		}
		return logHandler;
	}
    
    public void dispose(){
        UserMessageHandler hndler = getHandler();
        if (hndler != null){
            hndler.removeCallBack(this);
        }
        // Clears the cache for every instance; the next getHandler searches the root logger again.
        logHandler = null;
        
    }
}
