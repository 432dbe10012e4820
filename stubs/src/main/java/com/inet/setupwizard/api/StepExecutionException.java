// Stand-in for the platform's setup step failure, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

/**
 * A setup step failed.
 */
public class StepExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public StepExecutionException( String message ) {
        super( message );
    }

    /**
     * @param cause the cause
     */
    public StepExecutionException( Throwable cause ) {
        super( cause );
    }

    /**
     * @param message the message
     * @param cause the cause
     */
    public StepExecutionException( String message, Throwable cause ) {
        super( message, cause );
    }
}
