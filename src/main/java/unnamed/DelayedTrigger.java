/*
 * Calls owner.refresh once after a delay in seconds, unless cancel or a later schedule comes
 * first. Each schedule starts its own thread, which waits on this object's monitor.
 */
package unnamed;

public final class DelayedTrigger implements Runnable {

	private Thread worker = null;
	private int delayMillis = 1;
	public boolean pending = false;
	private StreamController owner = null;
	
	public DelayedTrigger(StreamController o) {
		owner = o;
	}

	public final synchronized void schedule(int delaySec) {
		pending = true;
		// Zero or negative seconds become 1 ms because wait(0) would have no timeout; 3 becomes
		// 3000.
		delayMillis = delaySec > 0 ? delaySec * 1000 : 1;
		worker = new Thread(this);
		worker.start();
	}

	public final void run() {
		try {

			synchronized(this){
				this.wait(delayMillis);
			}
			// a later schedule has its own thread and delay
			if (worker != Thread.currentThread()) return;
			
			if (pending) owner.refresh(); 
			
			pending = false;
		} catch (InterruptedException e) {
			pending = false;
		}
	}
	
	/**
	 * notifyAll wakes a waiting thread early, and because pending is cleared it ends without
	 * calling refresh.
	 */
	public final synchronized void cancel() {

		pending = false;
		notifyAll();
	}

}
