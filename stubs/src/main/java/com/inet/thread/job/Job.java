// Stand-in for the platform's managed job, written from the program's calls; not the maker's code.
package com.inet.thread.job;

import java.util.concurrent.Callable;

import com.inet.thread.RunnableSession;
import com.inet.thread.job.manager.JobManager;

/**
 * A job that the {@link JobManager} runs and may end.
 * @param <T> the result type
 */
public interface Job<T> extends Callable<T> {

    /** @return the session the job runs in */
    RunnableSession getSession();

    /** @return the estimated memory need */
    int estimatedMemory();

    /** @return the memory size */
    long memorySize();

    /** @return the swap size */
    long swapSize();

    /** @return the count of object handles */
    long objectHandles();

    /** @return the name of the job */
    String name();

    /** @return the type of the job */
    String jobType();

    /**
     * Ends the job.
     * @param terminatedBy who ends it
     */
    void terminate( TerminatedBy terminatedBy );

    /** @return the data the manager returned on submit */
    JobManager.JobSubmitData<T> getJobData();

    /** @param jobData the data the manager returned on submit */
    void setJobData( JobManager.JobSubmitData<T> jobData );
}
