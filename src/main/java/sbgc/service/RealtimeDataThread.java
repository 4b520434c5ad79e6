/*
 * Polls the board for realtime data on one background thread. Each cycle sends a request and
 * sleeps 1000/frameRate ms, then waits in 10 ms steps, up to 100 of them, until the realtime
 * record's timestamp changes. While paused, the loop blocks until pause(false) notifies it, and an
 * interrupt ends it.
 */
package sbgc.service;

import java.util.Date;

import org.apache.log4j.Logger;

import sbgc.object.RealtimeData;

public class RealtimeDataThread {
	static final Logger logger = Logger.getLogger(RealtimeDataThread.class.getName());
	
	private static Integer frameRate;
	private static Thread thread = null;
	private static volatile boolean paused = false;
	
	public static void start(int rate) {
		// Restarting interrupts the old loop, which exits at its next sleep or wait.
		if (thread != null) thread.interrupt();
		logger.info("Starting realtime data thread..");
		frameRate = rate;
		thread = new Thread() {
			public void run() {
				Thread.currentThread().setName("RealtimeData");
				while (!isInterrupted()) {
					SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommand.CMD_REALTIME_DATA));
					Date lastDate = RealtimeData.getRealtimeData().regDate;
					try {
						// Integer division: a rate of 25 gives a 40 ms sleep.
						Thread.sleep(1000 / frameRate);
						int cnt = 100;
						while (RealtimeData.getRealtimeData().regDate.equals(lastDate) && cnt-- > 0) {
							logger.info("No response, waiting 10ms..");
							Thread.sleep(10);
						}
						synchronized(thread) {
							while (paused) {
								wait();
							}
						}
					} catch (InterruptedException ignore) {
						break;
					}
				}
				logger.info("thread finished.");
			}
		};
		thread.start();
	}
	
	public static void stop() {
		logger.info("Finishing realtime data thread..");
		if (thread != null) thread.interrupt();
	}
	
	public static void setFrameRate(int rate) {
		frameRate = rate;
	}

	public static void pause(boolean state) {
		paused = state;
		if (thread != null && !paused) {
		    synchronized(thread) {
		        thread.notify();
		    }		    
		}
	}
}
