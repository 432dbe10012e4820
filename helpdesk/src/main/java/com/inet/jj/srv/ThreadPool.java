package com.inet.jj.srv;

import java.util.ArrayList;

/**
 * This is a thread pool shared between threads.
 * If a thread has finished its work it will wait for
 * new work. Work is simply added by calling {@link #start(Runnable)}.
 * This thread pool also allows to limit the amount of running threads in the pool.
 */
public class ThreadPool
{

    /**
     * The maximum amount of running threads
     */
    private int maxThreadCount;

    /**
     * The amount of running threads
     */
    private int currentThreadCount;

    /**
     * The amount of running unused threads
     */
    private int idleWorkerThreadCount = 0;

    /**
     * The list of jobs
     */
    private ArrayList runnables = new ArrayList();

    /**
     * The name of this pool
     */
    private String name;

    private int threadID = 0;

    /**
     * Constructor
     * @param name the name description for this pool
     * @param maxNumberOfThreads The maximum number of threads used by this pool.
     * Use 0 to have no limit.
     */
    public ThreadPool( String name, int maxNumberOfThreads )
    {
        this.maxThreadCount = maxNumberOfThreads;
        this.name = name;
    }

    /**
     * Remove all jobs
     */
    public synchronized void clear()
    {
        // Drops queued jobs not yet taken. Running jobs continue.
        runnables.clear();
    }

    /**
     * Returns a runnable from the pool.
     * Waits up to 100 seconds if no runnable is available.
     * @return The runnable or null if no runnable has been retrieved from the pool
     */
    synchronized Runnable getNextThread()
    {
        // Must run on a WorkerThread, because the current thread is cast to one. Returning null
        // ends that worker.
        Runnable r = null;
        // Counted as idle while waiting, so start() can hand a job to a waiting worker instead of
        // creating a thread.
        idleWorkerThreadCount++;
        try
        {
            // Counts wake-ups of at most 1000 ms each. An idle worker gives up after at most about
            // 100 s and exits.
            int waitTime = 0;

            // wait for a jobs runnable
            while( runnables.size() == 0 && waitTime < 100 )
            {
                WorkerThread workerThread = (WorkerThread)Thread.currentThread();
                try
                {
                    // is the thread to shutdown?
                    if( workerThread.hasBeenShutdown() )
                    {
                        // The shutdown flag takes the same path as a real interrupt.
                        throw new InterruptedException();
                    }
                    // wait max 100 seconds for a new runnable
                    wait( 1000 );
                    waitTime++;
                }
                catch( InterruptedException e )
                {
                    // shutdown wanted
                    workerThread.shutdown();
                    return null;
                }
                catch( Throwable e )
                {
                    // ignore timeout, but stay in loop to try again.
                }
            }
            if( runnables.size() > 0 )
            {
                r = (Runnable)runnables.remove( 0 );
            }
        }
        finally
        {
            idleWorkerThreadCount--;
        }
        return r;
    }

    /**
     * Starts the given runnable using an existing or a new thread.
     * @param r The runnable to execute as soon as possible. This value must be a not-null value.
     */
    public synchronized void start( Runnable r )
    {
        runnables.add( r );
        // A new thread starts only when queued jobs outnumber idle workers and the limit allows
        // it. Example: 2 idle and 3 queued starts one thread if currentThreadCount is below
        // maxThreadCount or the limit is 0.
        if( idleWorkerThreadCount < runnables.size() )
        {
            // If all existing threads seem to be already busy and a new thread may be started,
            // then do start a new thread if needed.
            if( currentThreadCount < maxThreadCount || maxThreadCount == 0 )
            {
                // threadID is incremented under the pool lock, so thread names are unique per
                // pool: "name-0", "name-1", and so on.
                WorkerThread t = new WorkerThread( this, name, threadID++ );
                t.start();
                currentThreadCount++;
            }
        }
        // Wakes one waiting worker to take the job.
        notify();
    }

    /**
     * Internal help class for a runnable
     */
    public static class WorkerThread extends Thread
    {

        private final ThreadPool threadPool;

        public Runnable currentRunnable;

        private boolean shutdown;

        /**
         * Constructor
         * @param threadPool The parent
         * @param name the name description for this pool
         * @param id to enumerate threads
         */
        public WorkerThread( ThreadPool threadPool, String name, int id )
        {
            super( name + "-" + id );
            this.threadPool = threadPool;
            shutdown = false;
            try
            {
                // Daemon threads do not keep the JVM alive.
                setDaemon( true );
                setPriority( Thread.NORM_PRIORITY );
            }
            catch( Exception e )
            {
                // non-critical failure
            }
        }

        /**
         * Check if thread has been shut down
         * @return true if shut down
         */
        public boolean hasBeenShutdown()
        {
            return shutdown;
        }

        /**
         * Interrupt the thread
         */
        public void interrupt()
        {
            // The flag is set before interrupting, so a worker that is not waiting right now still
            // exits at its next check.
            shutdown();
            super.interrupt();
        }

        public void run()
        {
            try
            {
                for( ;; )
                {
                    currentRunnable = threadPool.getNextThread();
                    if( currentRunnable == null )
                    {
                        return; // shutdown
                    }
                    currentRunnable.run();
                    currentRunnable = null; // help Garbage Collector
                }
            }
            catch( Throwable e )
            {
                e.printStackTrace();
            }
            finally
            {
                synchronized( threadPool )
                {
                    threadPool.currentThreadCount--;
                }
                currentRunnable = null; // help Garbage Collector
            }
        }

        public void shutdown()
        {
            shutdown = true;
        }

    }
}
