package com.belnenex.mirror.frame;

/**
 * Subclasses do one unit of work per process() call; run() repeats it until stopped or
 * interrupted.
 */
public abstract class WorkerThread extends Thread {
	
	public volatile boolean running = false;
	protected abstract void process();
    
    public void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    public boolean isRunning() {
        // interrupted() clears the flag, so calling this consumes a pending interrupt.
        return running && !interrupted();
    }
    
	/**
	 * Starts the thread and waits until it is running.
	 */
	public void startAndWait() {
		start();
		// Polls every 25 ms until run() sets running; blocks forever if run() never starts.
		while (!running)
			sleepMillis(25);
	}

	// stop
	public void stopAndJoin() {
		if (running) {
			running = false;
			interrupt();
			// join the thread -> wait for run() to expire
			try {
				// Waits at most 2 seconds; the thread may still be alive afterwards.
				join(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void run() {
	    long initialTime = System.currentTimeMillis();
	    running = true;
		try {
			while(!interrupted() && running){
                process();
            }
        }
        catch (Exception e) {
            // any failure ends the work loop
        }
	    
	    // Keeps the thread alive at least about 100 ms so startAndWait can observe running as true
	    // even when the loop ends at once.
	    if (System.currentTimeMillis() - initialTime <= 100)
	        sleepMillis(100);
	    
	    running = false;
    }
}
