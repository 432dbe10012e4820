/*
 * Watches the AWT event dispatch thread from a daemon monitor thread and writes a stack dump of
 * every live thread while that thread stays blocked. Each cycle, the monitor takes the next
 * dispatch counter value and posts a DeadLockCheck carrying it to the event queue. When the event
 * dispatch thread runs that check, it commits the value. After sleeping detectorInterval, the
 * monitor compares the two counters and dumps if they differ. startMonitoring keeps one shared
 * instance and always stops and joins the previous monitor before restarting it.
 */
package com.inet.helpdesk.util;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.swing.SwingUtilities;

/**
 * This dead lock detector will print the thread dump until the blocked thread is resolved
 * 
 */
public class DeadLockDetector {

	/**
	 * Count of check tasks posted so far. It is changed only by init and by the synchronized
	 * incAndGetDispatcher.
	 */
	private long dispatchCounter = 0;

	/**
	 * Counter value of the most recent check task that actually ran. It equals dispatchCounter
	 * only when the last posted task has been processed.
	 */
	private long commitCounter = 0;

	/**
	 * Writable temporary directory for dump files, or null, in which case dumps go to System.err.
	 */
	private String tempDir = null;

	/**
	 * Milliseconds the monitor sleeps after posting a check; the monitor rereads it at every
	 * sleep, so setDetectorInterval takes effect on the next cycle.
	 */
	private int detectorInterval = 10000;

	private Thread monitorThread = null;

	private boolean run = true;

	private static DeadLockDetector defaultInstance = null;

	/**
	 * Reads java.io.tmpdir once. tempDir stays null when the property is unset, the directory is
	 * missing or not writable, or reading the property throws SecurityException.
	 */
	@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No path traversal. System temp dir is checked for existence")
	private DeadLockDetector() {
		try {
			tempDir = System.getProperty("java.io.tmpdir");
			if (tempDir != null) {
				File tmp = new File(tempDir);
				if (!tmp.exists() || !tmp.canWrite()) {
					tempDir = null;
				}
			}
		} catch (SecurityException e) {
		}
	}

	/**
	 * Resetting both counters to zero makes a fresh run start with matching values, so the first
	 * check posted by it has value 1.
	 */
	private void init() {
		dispatchCounter = 0;
		commitCounter = 0;
		run = true;
	}

	/**
	 * stop the detector
	 */
	public void stop() {
		// Clearing run alone would leave the monitor asleep for up to two intervals; the interrupt
		// wakes it, and its InterruptedException handlers leave the loop at once.
		run = false;
		if (monitorThread != null) {
			monitorThread.interrupt();
		}
	}

	/**
	 * Start the detection.
	 * 
	 * @param initialDelay as long: the initial delay before the monitor will start
	 */
	public void start(long initialDelay) {
		// Creates a new daemon thread on every call, so the monitor never keeps the JVM alive.
		// start does not stop an earlier monitor thread; startMonitoring stops and joins it before
		// calling start.
		init();

		MonitorThread monitorTask = new MonitorThread();
		monitorTask.setInitialDelay(initialDelay);

		monitorThread = new Thread(monitorTask);
		monitorThread.setDaemon(true);
		monitorThread.start();
	}

	/**
	 * @return long
	 */
	private synchronized long incAndGetDispatcher() {
		return ++dispatchCounter;
	}

	/**
	 * @param newCounter as a long
	 */
	private synchronized void commit(long newCounter) {
		commitCounter = newCounter;
	}

	/**
	 * Dumps all threads if the last check was not yet committed by the event dispatch thread.
	 * 
	 * @return true, if a thread dump was written
	 */
	private boolean checkTimeout() {
		// Example: the monitor posted check 5, so dispatchCounter is 5. If the event dispatch
		// thread ran it, commitCounter is 5 and nothing is written; if that thread is stuck,
		// commitCounter stays at 4 and a dump is written.
		if (commitCounter != dispatchCounter) {
			dumpThread();
			return true;
		}
		return false;
	}

	/**
	 * @return OutputStream the stream to print the dead lock dump
	 */
	@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No path traversal. System temp dir and hard coded file names are used")
	private OutputStream getOutputStream() {
		File outFile;

		if (tempDir != null) {
			// The millisecond timestamp in the name gives each dump its own file, so repeated
			// dumps do not overwrite each other.
			outFile = new File(new File(tempDir), "thread_dump" + "_" + System.currentTimeMillis() + ".txt");

			try {
				return new FileOutputStream(outFile);
			} catch (FileNotFoundException e) {
			}
		}

		// Reached when there is no usable temp directory or the file cannot be created.
		return System.err;
	}

	private void dumpThread() {
		PrintWriter out = null;
		Thread thread;
		StackTraceElement[] stack;
		Map<Thread, StackTraceElement[]> stackMap = null;

		OutputStream stream = getOutputStream();
		out = new PrintWriter(stream);

		// Snapshot of all live threads and their stacks at this moment. It is taken before the
		// header is printed.
		stackMap = Thread.getAllStackTraces();

		out.println("Begin of thread dump, time is " + DateFormat.getInstance().format(new Date()));

		try {
			out.println("Operating System: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
			out.println("JVM Version     : " + System.getProperty("java.version"));
		} catch (SecurityException e) {
		}

		out.println();

		if (stackMap != null) {
			for (Map.Entry<Thread, StackTraceElement[]> entry : stackMap.entrySet()) {
				thread = entry.getKey();
				stack = entry.getValue();

				if (thread != null) {
					out.println("Thread: '" + thread.getName() + "', State is '" + thread.getState().toString() + "'");
				}

				if (stack != null) {
					for (StackTraceElement elem : stack) {
						out.println("\t" + elem);
					}
				}

				out.println();
			}
		}

		out.println("End of thread dump");
		// System.err is only flushed so that later error output still works; a file stream is
		// closed, which also flushes it.
		if (stream == System.err) {
			out.flush();
		} else {
			out.close();
		}
	}

	/**
	 * @param initialDelay as a long
	 */
	public static void startMonitoring(long initialDelay) {
		// The old thread is joined before init so that it cannot commit or read counters after
		// they are reset. An interrupted join restores the caller's interrupt flag and continues
		// with the restart.
		if (defaultInstance == null) {
			defaultInstance = new DeadLockDetector();
		} else {
			Thread oldThread = defaultInstance.monitorThread;
			defaultInstance.stop();
			if (oldThread != null) {
				try {
					oldThread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			defaultInstance.init();
		}

		defaultInstance.start(initialDelay);
	}

	/**
	 * @return DeadLockDetector
	 */
	public static DeadLockDetector getDefaultInstance() {
		// Creates the shared instance lazily but does not start monitoring.
		if (defaultInstance == null) {
			defaultInstance = new DeadLockDetector();
		}
		return defaultInstance;
	}

	/**
	 * @return int
	 */
	public int getDetectorInterval() {
		return detectorInterval;
	}

	/**
	 * @param detectorInterval as int
	 */
	public void setDetectorInterval(int detectorInterval) {
		this.detectorInterval = detectorInterval;
	}

	/**
	 * Task posted to the event queue. It carries the counter value it was created with.
	 */
	private class DeadLockCheck implements Runnable {

		private final long dispatchCounter;

		/**
		 * Integer.MIN_VALUE means the task has not run on the event dispatch thread; the monitor
		 * copies the priority only when the value has changed.
		 */
		private int prio = Integer.MIN_VALUE;

		/**
		 * @param dispatchCounter as a long
		 */
		private DeadLockCheck(long dispatchCounter) {
			super();
			this.dispatchCounter = dispatchCounter;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Committing first records that the event queue reached this task, whatever thread
			// runs it.
			commit(dispatchCounter);

			if (SwingUtilities.isEventDispatchThread()) {
				prio = Thread.currentThread().getPriority();
			}
		}

		/**
		 * @return int
		 */
		public int getEDTPrio() {
			return prio;
		}

	}

	private class MonitorThread implements Runnable {

		private long initialDelay = 1000;

		/**
		 * @param initialDelay as a long
		 */
		public void setInitialDelay(long initialDelay) {
			this.initialDelay = initialDelay;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			DeadLockCheck deadLockCheck;

			Thread.currentThread().setName("DeadLock Detector");

			// Wait for the initial delay
			try {
				Thread.sleep(initialDelay);
			} catch (InterruptedException e) {
				// An interrupt during the initial delay clears run, so the loop is skipped
				// entirely.
				run = false;
			}

			while (run) {
				deadLockCheck = new DeadLockCheck(incAndGetDispatcher());
				// The task is queued behind any pending events, so it runs only after the event
				// dispatch thread finishes its current work.
				EventQueue.invokeLater(deadLockCheck);

				try {
					Thread.sleep(detectorInterval);
				} catch (InterruptedException e) {
					break;
				}

				// The monitor adopts the priority reported by the last check that ran. A
				// SecurityException leaves the current priority unchanged.
				if (deadLockCheck != null && deadLockCheck.getEDTPrio() > Integer.MIN_VALUE) {
					try {
						if (Thread.currentThread().getPriority() != deadLockCheck.getEDTPrio()) {
							Thread.currentThread().setPriority(deadLockCheck.getEDTPrio());
						}
					} catch (SecurityException e) {
					}
				}

				// After a dump, the monitor waits one more interval before posting again. While
				// the event dispatch thread stays blocked, counters keep differing, so dumps
				// repeat about every two intervals (20 seconds at the default). Dumps stop once
				// the queued checks run and commitCounter catches up.
				if (checkTimeout()) {
					try {
						Thread.sleep(detectorInterval);
					} catch (InterruptedException e) {
						break;
					}
				}
			}

			// Leaves run false after any exit path, including the break on interrupt.
			run = false;
		}
	}
}
