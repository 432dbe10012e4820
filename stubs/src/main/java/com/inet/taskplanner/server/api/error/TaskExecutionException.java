// Stand-in for the platform's task planner execution error, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.error;

import java.text.MessageFormat;

/**
 * A failure while a part of a task runs.
 */
public class TaskExecutionException extends Exception {

    private final int errorCode;

    /**
     * @param cause the cause
     */
    public TaskExecutionException( Throwable cause ) {
        this( cause, TaskPlannerCodes.GenericExecutionError );
    }

    /**
     * @param cause the cause
     * @param code the code
     */
    public TaskExecutionException( Throwable cause, TaskPlannerCodes code ) {
        super( cause == null ? null : cause.getMessage(), cause );
        this.errorCode = code.getCode();
    }

    /**
     * @param code the code
     * @param cause the cause
     * @param params the parameters of the message; the first one is the message
     */
    public TaskExecutionException( TaskPlannerCodes code, Throwable cause, Object... params ) {
        super( params.length > 0 && params[0] != null ? String.valueOf( params[0] ) : cause == null ? null : cause.getMessage(), cause );
        this.errorCode = code.getCode();
    }

    /**
     * @param errorCode the code
     * @param message the message, a pattern for the parameters
     * @param cause the cause
     * @param params the parameters of the message
     */
    public TaskExecutionException( int errorCode, String message, Throwable cause, Object... params ) {
        super( params.length == 0 || message == null ? message : MessageFormat.format( message, params ), cause );
        this.errorCode = errorCode;
    }
}
