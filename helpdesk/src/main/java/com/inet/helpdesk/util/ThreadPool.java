package com.inet.helpdesk.util;

import inet.HelpDeskClient;

import java.util.Vector;

/**
 * Pool von {@link WorkerThread}s, die die uebergebenen {@link Runnable}s abarbeiten.
 */
public class ThreadPool {
    private String name;

    /**
     * Number of workers created so far and also the next free slot in threads; it never exceeds
     * threads.length.
     */
    private int currentThreadCount = 0;

    /**
     * Workers currently inside getNextThread. start creates a new worker only while this is
     * smaller than the number of queued runnables.
     */
    private int idleWorkerThreadCount = 0;

    private ThreadGroup threadGroup; // Threadgruppe der WorkerThreads

    private boolean working = true; // Pool update flag

    private WorkerThread[] threads; // erzeugte WorkerThreads

    /**
     * Liste von {@link Runnable}s, alle werden an {@link WorkerThread}n ausgefuehrt.
     **/
    public Vector<Runnable> runnables = new Vector<>();

    /**
     * @param _name Name der {@link ThreadPool}-Gruppe
     * @param count Anzahl der zur Verfuegung stehenden {@link WorkerThread}s
     * @param tg my ThreadGroup
     */
    public ThreadPool(String _name, int count, ThreadGroup tg) {
        threads = new WorkerThread[count];
        name = _name;
        threadGroup = tg;
    }

    /**
     * Alle {@link WorkerThread} von {@link #runnables} loesen und alle {@link #threads} interrupten.
     */
    public synchronized void shutDown() {
        // Cleared first so that woken workers leave the wait loop and get null instead of a
        // runnable.
        working = false;
        runnables.removeAllElements();
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] != null) {
                // The interrupt wakes a worker blocked in wait(). The exception is swallowed
                // there, but the loop then sees working as false and ends.
                threads[i].interrupt();
            }
        }
    }

    /**
     * Fuegt das Runnable in {@link #runnables} hinzu und erzeugt bei Bedarf einen {@link WorkerThread}.
     *
     * @param r ein {@link Runnable} welches gestartet wird
     */
    public synchronized void start(Runnable r) {
        // Fuege das Runnable der Liste hinzu
        runnables.addElement(r);

        // Wenn nicht genug Threads warten und das Limit nicht erreicht ist
        if (idleWorkerThreadCount < runnables.size() && currentThreadCount < threads.length) {
            // Erzuege einen neunen Thread
            threads[currentThreadCount] = new WorkerThread(name);
            // Und starte ihn
            threads[currentThreadCount++].start();
        }

        // Wakes one waiting worker. A worker created just above takes work without needing this.
        notify();
    }

    /**
     * Laesst den naechten Thread aus der Liste zurueckgeben.
     *
     * @return den Runnale welche verarbeitet wird
     */
    private synchronized Runnable getNextThread() {
        // increment idle count
        idleWorkerThreadCount++;

        // Wait until a Runnable is available
        while (runnables.size() == 0 && working) {
            try {
                // wait() releases the pool monitor, so start can queue runnables meanwhile.
                wait();
            } catch (Exception ex) { // whatever happens I just continue to
                                     // wait
            }
        }

        Runnable r = null;

        // If was notified but thread pool is no longer working
        // I just return null

        if (working) {
            // Runnables are taken first in, first out.
            r = runnables.elementAt(0);
            runnables.removeElementAt(0);

            // decrement idle counter
            idleWorkerThreadCount--;
        }

        // This is null only after shutDown; the idle count is then left incremented.
        return r;
    }

    static int counter = 0;

    /**
     * WorkerThread.
     */
    class WorkerThread extends Thread {

        /**
         * @param name Threadbezeichnung
         */
        public WorkerThread(String name) {
            super(threadGroup, name);
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            try {
                Runnable r = null;
                while (working) {
                    try {
                        r = getNextThread();

                        // Run the runnable!
                        if (r != null)

                        {
                            // Runs outside the pool monitor, so start and the other workers are
                            // not blocked by a long task.
                            r.run();
                        }

                    } catch (Exception ex) {
                        // A failing runnable is only logged, and the worker goes on with the next
                        // one.
                        HelpDeskClient.stacktraceOut(ex, "ThreadPool", null);
                    }
                }
            } catch (Exception e) {
                HelpDeskClient.stacktraceOut(e, "ThreadPool", null);
            }
            if (working) {
                HelpDeskClient.debugOut(this, "WorkerThread stoped", true);
            }
        }
    }
}
