/*
 * Splits one job over a fixed pool of daemon threads. setWorkers wraps each Worker with its index,
 * and launch then queues every worker but the last on the pool. The last worker runs on the
 * calling thread, and launch blocks until the pool's run count falls back to zero. The pool size
 * comes from the jami.ncpus system property or else from the processor count, and all workers
 * receive the same rundata object.
 */
package com.ge.med.jnu;

import java.util.Vector;

public class JnParallelTaskManager {
  
  public static interface Worker {
    /**
     * threadId runs from 0 to threadCount-1; each worker should pick its share of data from these
     * two values.
     */
    public void work (int threadId, int threadCount, Object data);
  } 
  
  private static class JnWorker implements Runnable {
    private JnParallelTaskManager ptm = null;
    private Worker worker = null;
    private int workerId = -1;
    
    public JnWorker( JnParallelTaskManager mgr, Worker worker, int workerId ) {
      ptm = mgr;
      this.worker = worker;
      this.workerId = workerId;
    }
    
    public void work( int workerId, int workerCount, Object rundata ) { 
      worker.work(workerId, workerCount, rundata);
    }
    
    public final void run() {
      worker.work(workerId,ptm.workers.length,ptm.rundata);
      // Only pool-run workers pass through here, matching the notDone increments made in launch.
      synchronized (ptm.lock) { ptm.notDone--; ptm.lock.notify(); }
    }
  } 
  
  public static int NCPUS = 1;
  static {
    int NCPUS_tmp = 0;
    try { 
      int procs = Runtime.getRuntime().availableProcessors();
      // A non-positive value falls back to the processor count; a non-numeric one throws, and the
      // catch below leaves NCPUS at 2.
      NCPUS_tmp = Integer.parseInt( System.getProperty( "jami.ncpus", ""+procs ) );
      if ( NCPUS_tmp <= 0 ) NCPUS_tmp = procs;
    } catch (Exception ex) { ; }
    NCPUS = ( NCPUS_tmp > 0 ? NCPUS_tmp : 2 );
}
  
  public Object lock = new Object();
  public int notDone = 0;
  public JnWorker[] workers = null;
  public Object rundata = null;
  
  private ThreadPool pool = null;
  
  public JnParallelTaskManager() {
    pool = new ThreadPool(NCPUS);
  }
  
  public final void setWorkers( Worker[] rawWorkers ) {
    workers = new JnWorker[rawWorkers.length];
    for (int i = 0; i < rawWorkers.length; i++)
      workers[i] = new JnWorker(this, rawWorkers[i], i);        
  }
  
  public final void shutdown() {
    workers = null;
    rundata = null;
  }
  
  public static int getNumCPU() { return NCPUS; }
  public void destroy() { pool.destroy(); }
  
  protected void finalize() throws Throwable {
    destroy();
    super.finalize();
  }
  
  public long launch(Object rundata) {
    long st = System.currentTimeMillis();
    this.rundata = rundata;
    
    // setWorkers must have supplied at least one worker; with none, lastId is -1 and indexing
    // fails.
    for ( int w = 0; w < workers.length - 1; w++ ) {
      synchronized (lock) { notDone++; }
      pool.add(workers[w]);
    }
    int lastId = workers.length - 1;
    // The last worker runs inline through work, not run, so it changes neither notDone nor the
    // pool's run count.
    workers[lastId].work(lastId, workers.length, this.rundata);
    
    // Returns once every queued worker has finished or thrown; the result is elapsed wall-clock
    // milliseconds.
    pool.waitfordone();        
    long et= System.currentTimeMillis();
    return et-st;
  }
  
  private static class ThreadPool {
    
    private transient Vector taskList = new Vector();
    transient int runCount = 0;
    Object runCountLock = new Object();
    transient boolean done = false;
    
    public void add( Runnable r ) {
      // The count is raised before the task is queued, so waitfordone cannot return while the task
      // is still waiting.
      synchronized (runCountLock) { runCount++; }
      
      synchronized(taskList) {
        taskList.add(r);
        taskList.notify();
      }
    }
    
    public void destroy() {
      done = true;
      // Wakes idle threads so they see done; tasks still queued are drained first, because a
      // thread checks done only when the list is empty.
      synchronized (taskList) { taskList.notifyAll(); }
    }
    
    public void waitfordone() {
      synchronized (runCountLock) {
        while (runCount > 0) {
          try { runCountLock.wait(); }
          catch (InterruptedException e) { e.printStackTrace(); }
        }
      }
    }
    
    private void notifyRunCount() {
      synchronized (runCountLock) { runCount--; runCountLock.notify(); }
    }
    
    public ThreadPool( int numThreads ) {
      for ( int p = 0; p < numThreads; p++ ) {
        Thread thread = new Thread() {
          public void run() {
            while (true) {
              try {
         
                Runnable item = null;
                synchronized (taskList) {
                  while (taskList.isEmpty()) {
                    if (done) return;
                    taskList.wait();
                  }
                  item = (Runnable) taskList.remove(0);
                }
        
                item.run();
                notifyRunCount();    // signal job finished
              }catch (Throwable e) {
                // A task that throws still lowers the run count, so waitfordone is not left
                // waiting.
                if (done) return;
                e.printStackTrace();
                notifyRunCount(); // signal job died ungracefully
              }
            }
          }
        };
        // Daemon threads do not keep the JVM alive after the main program ends.
        thread.setDaemon(true);
        thread.setName( "JAMI ThreadPool Thread" + p );
        thread.start();
      }
    }
  }
}
