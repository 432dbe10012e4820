// Stand-in for the platform's task planner job, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.job;

import java.util.ArrayList;

import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.error.TaskExecutionException;

/**
 * One job of a task: runs and gives results, and then checks its condition.
 */
public abstract class Job {

    private final ConditionDefinition condition;
    private volatile int progress;

    /**
     * Creates a job without a condition.
     */
    protected Job() {
        this( null );
    }

    /**
     * @param condition the condition or null
     */
    protected Job( @Nullable ConditionDefinition condition ) {
        this.condition = condition;
    }

    /**
     * Runs the job.
     * @return the results
     * @throws TaskExecutionException if it fails
     */
    protected abstract JobResultContainer run() throws TaskExecutionException;

    /**
     * Checks the condition after the run.
     * @param condition the condition
     * @return true if the results are to be handed on
     */
    protected boolean evaluateCondition( ConditionDefinition condition ) {
        return true;
    }

    /**
     * @param progress the progress in percent
     */
    protected void setProgress( int progress ) {
        this.progress = progress;
    }

    /**
     * Runs the job and checks its condition.
     * @return the results, empty if the job gave none, or null if the condition is not fulfilled
     * @throws TaskExecutionException if the job fails
     */
    public JobResultContainer execute() throws TaskExecutionException {
        JobResultContainer result = run();
        if( condition != null && !evaluateCondition( condition ) ) {
            return null;
        }
        setProgress( 100 );
        return result == null ? new ResultContainer( new ArrayList<>() ) : result;
    }
}
