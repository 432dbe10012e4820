// Stand-in for the platform's task planner result action, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.action;

import java.util.List;

import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;

/**
 * What a task does with the results of its jobs.
 */
public abstract class ResultAction {

    private volatile int progress;

    /**
     * Handles the results.
     * @param results the results of the jobs of the run (of one entry where the task has a series)
     * @throws TaskExecutionException if it fails
     */
    protected abstract void handle( List<JobResultContainer> results ) throws TaskExecutionException;

    /**
     * @param progress the progress in percent
     */
    protected void setProgress( int progress ) {
        this.progress = progress;
    }

    /**
     * Handles the results.
     * @param results the results of the jobs of the run (of one entry where the task has a series)
     * @throws TaskExecutionException if it fails
     */
    public void execute( List<JobResultContainer> results ) throws TaskExecutionException {
        handle( results );
    }
}
