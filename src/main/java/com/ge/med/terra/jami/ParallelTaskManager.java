package com.ge.med.terra.jami;

import java.util.Vector;

/**
 * Manages parallel tasks on a predefined number of system workers. This is a robust mechanism with a fixed thread-pool but it is convenient
 * for normal jami application.
 *   
 */
public class ParallelTaskManager
{
	/**
	 * The global number of available CPUs (for image parallelism)
	 */
	public static int NCPUS = 1;
	
	/**
	 * NCPUS comes from the "jami.ncpus" property, with the detected processor count as its
	 * default. A value of zero or less falls back to the detected count.
	 */
	static
   {
		// Reset to 0 so that a failed parse can be recognised below. For example, with
		// jami.ncpus=abc the parse throws, NCPUS stays 0 and ends up as 2.
		NCPUS = 0;
	   try {
		    int detected = Runtime.getRuntime().availableProcessors();
			NCPUS = Integer.parseInt(System.getProperty("jami.ncpus",detected+""));
			if (NCPUS<=0) NCPUS = detected;
        }
        catch (Exception e) {
	    }
		if (NCPUS<=0) NCPUS = 2;
   }

	/**
	 * The shared lock among the working threads
	 */
	public Object lock = new Object ();
	
	/**
	 * Counter of the tasks handed to the thread-pool
	 */
	public int notDone=0;
	
	/**
	 * The inner workers
	 */
	public Worker[] workers = null;
	
	/**
	 * Running data used by each worker
	 */
	public Object rundata = null;
	
	/**
	 * The parallel tasks launcher
	 */
	private ThreadPool pool = null;
	
	/**
	 * Sets the internal array of workers. 
	 * @param ws
	 */
	public final void setWorkers(Worker[] ws)
	{
		workers = ws;
	}
	
	/**
	 * Shutdowns the task manager
	 */
	public final void shutdown()
	{
		workers = null;
		rundata = null;
	}
	
	/**
	 * Creates a single task manager using all the available CPUs
	 */
	public ParallelTaskManager ()
	{
		// One pool thread per NCPUS. launch also uses the calling thread, so up to NCPUS + 1
		// workers can run at once.
		pool = new ThreadPool(NCPUS);
	}
	
	/**
	 * Returns the number of available CPUS
	 * @return the number of CPUs used for parallel tasks
	 */
	public static int getNumCPU()
	{
		return NCPUS;
	}
	
	public void destroy()
    {
        pool.destroy();
    }
	
	@Override
	protected void finalize() throws Throwable
    {
	    // Ends the pool threads if destroy was never called explicitly.
	    destroy();
        super.finalize();
    }
	
	/**
	 * Launches the workers on the given data and waits for all of them to finish
	 * @param data The task (common) input/output data
	 * @return the elapsed time in milliseconds
	 */
	public long launch(Object data)
	{
		long init = System.currentTimeMillis();
		rundata = data;
		// All workers but the last are queued on the pool. workers must be set and non-empty; with
		// one worker nothing is queued and the caller does all the work. Example: 4 workers means
		// 3 queued tasks and runCount 3.
		for (int i=0;i<workers.length-1; i++)
		{
			notDone++;
			pool.add(workers[i]);
		}

		// the last worker runs on the calling thread
		int last_index = workers.length - 1;
		// The last worker gets index length-1 and the total worker count.
		workers[last_index].work(last_index, workers.length, rundata);
		
		// Returns only after every queued worker has run. The elapsed time therefore covers both
		// the caller's share and the pool's share.
		pool.waitfordone();
		long end = System.currentTimeMillis();
		
		return end-init;
	}
	
	/**
	 * The thread-pool which holds the threads
	 */
	private static class ThreadPool
	{

		private transient Vector taskList = new Vector();
		transient boolean done = false;
		transient int runCount = 0;
		Object runCountLock = new Object();
		
		public void add(Runnable worker)
		{
			synchronized (runCountLock)
	        {
	            // Counted before the task is queued. Otherwise waitfordone could see zero while
	            // the task is still waiting in the list.
	            runCount++;
	        }
			
			synchronized(taskList)
			{
				taskList.add(worker);
				// notify wakes one idle thread per added task.
				taskList.notify();
			}
		}
		
		public void destroy()
		{
				// Threads blocked waiting for work return once woken. A thread already running a
				// task finishes that task first.
				done = true;
				synchronized ( taskList )
	            {
	                taskList.notifyAll();
	            }
		}
		
	   /**
	    * Waits until all the added tasks have run
	    */
		public void waitfordone()
	    {
	        synchronized ( runCountLock )
	        {
	            // The loop makes the wait robust against early wakeups. An interrupt is printed
	            // and the wait continues; it does not cancel.
	            while ( runCount > 0 )
	            {
	                try
	                {
	                    runCountLock.wait();
	                }
	                catch ( InterruptedException e )
	                {
	                    e.printStackTrace();
	                }
	            }
	        }
	    }
		
	    private void notifyRunCount()
	    {
	        synchronized ( runCountLock )
	        {
	            runCount--;
	            runCountLock.notify();
	        }
	    }
			
		/**
		 * Creates the workers thread-pool
		 * @param n The number pf worker threads
		 */
		public ThreadPool(int n)
		{
		    for (int i=0;i<n;i++)
			{
				final Thread t = new Thread()
                {
                    @Override
                    public void run()
                    {
                        Runnable worker;
                        
                        while (true)
                        {
                           try 
                           {
                                worker = null;
                                synchronized (taskList)
                                {
                                    // done is checked only while the list is empty, so a thread
                                    // that finds queued tasks keeps taking them.
                                    while (taskList.isEmpty())
                                    {
                                        if (done)
                                          return;
                                        
                                        taskList.wait();
                                    }
                                    
                                    worker = (Runnable)taskList.remove(0);
                                }
        	        
                                worker.run();
                                // Each finished task decrements runCount and wakes waitfordone.
                                notifyRunCount();
                           }
                           catch (Throwable e)
                           {
                                if (done)
                                  return;
                                else
                                   e.printStackTrace();
                                
                                // A task that throws is still counted as done, so
                                // launch does not block forever.
                                notifyRunCount();
                           }
                        }
                    }
                };
            
                // Daemon threads do not keep the JVM alive if destroy is never called.
                t.setDaemon(true);
                t.setName("JAMI ThreadPool Thread"+i);
                t.start();
			}
		}
    }
}
