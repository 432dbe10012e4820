// Stand-in for the platform's task planner error codes, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.error;

/**
 * Error codes of task executions.
 */
public enum TaskPlannerCodes {
    /** Any failure while a task runs. */
    GenericExecutionError,
    /** A mail could not be sent. */
    CannotSendEmail;

    /**
     * @return the numeric code
     */
    public int getCode() {
        return 1000 + ordinal();
    }
}
