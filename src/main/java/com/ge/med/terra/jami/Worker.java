/*
 * Runs the subclass's work with its id, the manager's worker count and run data; then, holding the
 * manager's lock, it decrements the pending count and wakes one waiter.
 */
package com.ge.med.terra.jami;

/**
 * Slave worker used in a ParallelTaskManager.
 * @see ParallelTaskManager
 */
public abstract class Worker implements Runnable {
	private ParallelTaskManager ptm=null;
	private int workerId=-1;

	public Worker(ParallelTaskManager ptm, int workerId) {
		this.ptm=ptm;
		this.workerId=workerId;
	}
	
	public abstract void work(int workerId, int workers, Object rundata);

	public final void run() {
		work(workerId,ptm.workers.length,ptm.rundata);
		synchronized(ptm.lock) {
			ptm.notDone--;
			ptm.lock.notify();
		}
	}
}
