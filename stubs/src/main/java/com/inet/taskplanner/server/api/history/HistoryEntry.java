// Stand-in for the platform's task planner execution history entry, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One run of a task.
 */
public class HistoryEntry implements Serializable {

    private final long executionStartTime;
    private long executionEndTime;
    private final boolean manual;
    private final List<String> errors = new ArrayList<>();

    /**
     * @param executionStartTime the start in milliseconds
     * @param manual true if a user started the run
     */
    public HistoryEntry( long executionStartTime, boolean manual ) {
        this.executionStartTime = executionStartTime;
        this.manual = manual;
    }

    /**
     * @return the start in milliseconds
     */
    public long getExecutionStartTime() {
        return executionStartTime;
    }

    /**
     * @param executionEndTime the end in milliseconds
     */
    public void setExecutionEndTime( long executionEndTime ) {
        this.executionEndTime = executionEndTime;
    }

    /**
     * @return the errors of the run
     */
    public List<String> getErrors() {
        return errors;
    }

    /**
     * @param error an error of the run
     */
    public void addError( String error ) {
        errors.add( error );
    }
}
