/*
 * Background thread that cleans shared state, waits (5 seconds by default) and then ends the
 * process with System.exit(0), unless stopQuitThread cancels it first. Only the most recently
 * started thread is kept in the static field. Cancelling sets the flag and notifies under the same
 * monitor as the wait, so the waiting thread wakes early and skips the exit.
 */
package org.brivaza.narau;

import android.util.Log;

import org.brivaza.narau.common.Common;

public class QuitThread extends Thread {
	
	private final static int WAIT_TIME_SECONDS=5;
	/**
	 * Wait time in milliseconds, as Object.wait expects: 5 × 1000 = 5000.
	 */
	private final static int WAIT_TIME=WAIT_TIME_SECONDS*1000;
	
	private final static String TAG=QuitThread.class.getSimpleName();
	
	private static QuitThread quitThread;
	
	private boolean haveToExit=true;
	private int exitTime;
	
	public static void startQuitThread() {
		quitThread=new QuitThread();
		quitThread.start();
	}
	
	public static void startQuitThread(int time) {
		quitThread=new QuitThread(time);
		quitThread.start();
	}
	
	public static void stopQuitThread() {
		if (quitThread!=null) {
			quitThread.finallyNotNow();
		}
	}
	
	private QuitThread() {
		this(WAIT_TIME);
	}
	
	private QuitThread(int time) {
		super(TAG);
		this.exitTime=time;
	}
	
	@Override
	public void run() {
		Common.clean();
		synchronized(this) {
			try {
				// wait releases the monitor, so finallyNotNow can take it, clear haveToExit and
				// notify. If cancellation comes before the wait starts, the thread waits the full
				// time and then skips the exit.
				this.wait(this.exitTime);
			}
			catch(InterruptedException ie) {
				// nothing to do
			}
			if (haveToExit) {
				// Integer division gives whole seconds; for example, 5000 ms is logged as 5s.
				Log.i(TAG,"Stop application after "+this.exitTime/1000+"s of inactivity");
				System.exit(0);
			}
		}
	}
		
	private synchronized void finallyNotNow() {
		this.haveToExit=false;
		if (this.isAlive()) {
			this.notify();
		}
	}
}
