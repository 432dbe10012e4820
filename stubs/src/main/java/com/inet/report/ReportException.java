// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * A failure of the reporting engine.
 */
public class ReportException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    /**
     * @param message the message
     * @param errorCode the number of the error
     */
    public ReportException( String message, int errorCode ) {
        super( message );
        this.errorCode = errorCode;
    }

    /**
     * @param message the message
     * @param errorCode the number of the error
     * @param cause what failed
     */
    public ReportException( String message, int errorCode, Throwable cause ) {
        super( message, cause );
        this.errorCode = errorCode;
    }

    /**
     * @return the number of the error
     */
    public int getErrorCode() {
        return errorCode;
    }
}
