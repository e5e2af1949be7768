/*
 * Plays a cine loop for a CineCapable on its own thread. start() launches run(), and each pass of
 * run() first waits while paused. It then keeps the frame inside the capable's start and end
 * offsets by wrapping or bouncing, pushes the offset and repaints, then sleeps for the rest of the
 * frame delay. pause, resume and stopProjection only flip volatile flags that the loop polls.
 * setCineRate and setCineFps keep the delay in milliseconds and the frames-per-second value in
 * step.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.CineCapable;

public class XpCineMotor implements Runnable
{
	  /**
	   * Shared across all motors; it only numbers the thread names.
	   */
	  private static int motorCnt = 0;

     protected int frame = 0;

     private long delayFrame = 0L;

     protected volatile boolean projection = true;

     private volatile boolean pause = false;

     protected long frameCount = 0L;

     private int fps = 30;

     private CineCapable cc = null;

     private Thread projectorThread = null;

	 public XpCineMotor(CineCapable cc, int delay)
	 {
	     this.cc = cc;
	     setCineRate(delay);
	 }

	  public boolean isPause()
	  {
	      return pause;
	  }
	  public CineCapable getCineCapable()
	  {
		  return cc;
	  }

	  public void pause()
	  {
	      pause = true;
	  }

	  public void resume()
	  {
	      pause = false;
	  }

	  /**
	   * Each call makes a new thread, named with the counter value before it is incremented, so
	   * the first motor's thread gets [0]. projection is set to true so a stopped motor can be
	   * started again.
	   */
	  public void start()
	  {
		  
	      projectorThread = new Thread(this);
	      projectorThread.setName("JAMI CINE ["+(motorCnt)+"]");
	      motorCnt++;
	      projection = true;
	      projectorThread.start();

	  }

	  public void run()
	  {
		  int cineRate;
		  
		  // The skip is read once per run; afterwards only the bounce logic changes it, and it
		  // writes each change back to the capable.
		  cineRate = cc.getCineSkip();
		  
		  
		  long time;

		  frame = cc.getOffset();
		  while (projection)
		  {
			  // Polls every 100 ms, and a stop also ends this wait.
			  while (pause && projection)
			  {
				  try
				  {
					  Thread.sleep(100);
				  }
				  catch (InterruptedException ie) {}
			  }

			  time = System.currentTimeMillis();

			  final int minFrame = cc.getStartOffset();
			  final int maxFrame = cc.getEndOffset();

			  // mode 0 loops around, any other mode bounces between the limits
			  if (cc.getCineMode()==0)
			  {
				  // With start 0, end 9 and skip 2, frame 10 wraps to 0. Forcing the skip positive
				  // keeps loop mode running forward.
				  if (frame > maxFrame)
				  {
					  frame = minFrame;
				  }
				  if (frame < minFrame)
				  {
					  frame = maxFrame;
				  }
				  
				  
				  cineRate = Math.abs(cineRate);
				  
			  }
			  else
			  {
				  // With end 9, frame 10 becomes 8 and the skip turns negative. Passing below the
				  // start reverses it again the same way.
				  if (frame > maxFrame)
				  {
					  frame = maxFrame - 1;
					  cineRate = -Math.abs(cineRate);
					  cc.setCineSkip(cineRate);
					  
				  }
				  else if (frame < minFrame)
				  {
					  frame = minFrame + 1;
					  cineRate = Math.abs(cineRate);
					  
					  cc.setCineSkip(cineRate);
					  
				  }
			  }
			  cc.setOffset(frame);
			  cc.repaint();
			  frame += cineRate;

			  frameCount++;

			  // Only the time left is slept: with a 40 ms delay and 15 ms spent it sleeps 25 ms,
			  // and it does not sleep at all when painting overran.
			  long spent = System.currentTimeMillis() - time;
			  long left = this.delayFrame - spent;
			  if (left > 0L)
			  {
				  try
				  {
					  Thread.sleep(left);
				  }
				  catch (InterruptedException ie) {}
			  }
		  }
	  }

	 	/**
	 	 * 1000 / fps is truncated, so 30 fps gives a 33 ms delay. An fps of 0 gives Infinity,
	 	 * which the int cast turns into Integer.MAX_VALUE.
	 	 */
	 	public void setCineFps(int _fps)
	 	{
	 	    delayFrame = (int) (1000.0 / (double) _fps);
	 	    fps = _fps;

	 	}

	 	/**
	 	 * The delay is in milliseconds: 40 gives 25 fps, and a delay of 0 gives an fps of
	 	 * Integer.MAX_VALUE through the same cast.
	 	 */
	 	public void setCineRate(int delay)
	 	{
	 	    delayFrame = delay;
	 	    fps = (int) (1000.0 / (double) delayFrame);

	 	}

	   public double getCineRate()
	   {
	       return delayFrame;
	   }

	   public double getCineFps()
	   {
	       return fps;
	   }

	   /**
	    *
	    * <p>Returns the total number of frames paged.</p>
	    *
	    * @return A frames number.
	   */
	   public long getFramesPaged()
	   {
	       return frameCount;
	   }

	   public int getFrame()
	   {
	       return frame;
	   }

	   /**
	    *
	    * <p>Indicates if the projection is active or not.</p>
	    *
	    * @return <strong>true</strong> if the projection is still active,
	    * 			<strong>false</strong> otherwise.
	   */
	   public boolean isProjecting()
	   {
	       return projection;
	   }

	    /**
	     * The loop ends once the current pass, or its sleep, is over; the thread is not joined.
	     */
	    public void stopProjection()
	    {
	        projection = false;
	        projectorThread = null;
	    }
}
