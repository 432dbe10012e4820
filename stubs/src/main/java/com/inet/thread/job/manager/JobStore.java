// Stand-in for the platform's store of running jobs, written from the program's calls; not the maker's code.
package com.inet.thread.job.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.thread.job.Job;

/**
 * Keeps the progress of the running jobs.
 */
public class JobStore {

    private static final Map<Job<?>, JobStore> STORES = new ConcurrentHashMap<>();

    private volatile int                       progress;

    /**
     * Updates the progress of a job.
     */
    public interface JobProgressUpdater {

        /**
         * @param percent the progress in percent
         */
        void updateProgress( int percent );
    }

    static void register( Job<?> job ) {
        STORES.putIfAbsent( job, new JobStore() );
    }

    static void unregister( Job<?> job ) {
        STORES.remove( job );
    }

    /**
     * @param job a job
     * @return the store of the job
     */
    public static JobStore get( Job<?> job ) {
        return STORES.computeIfAbsent( job, k -> new JobStore() );
    }

    /**
     * @return the updater of the progress
     */
    public JobProgressUpdater getJobProgressUpdater() {
        return percent -> progress = percent;
    }
}
