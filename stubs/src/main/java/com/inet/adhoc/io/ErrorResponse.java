// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

/**
 * The answer to a request that failed.
 */
public class ErrorResponse extends Response {

    private final Throwable cause;

    /**
     * @param request the request
     * @param message what failed
     */
    public ErrorResponse( IRequest request, String message ) {
        this( request, null, message );
    }

    /**
     * @param request the request
     * @param cause what failed
     */
    public ErrorResponse( IRequest request, Throwable cause ) {
        this( request, cause, cause == null ? null : cause.getMessage() );
    }

    /**
     * @param request the request
     * @param cause what failed
     * @param message the message to show
     */
    public ErrorResponse( IRequest request, Throwable cause, String message ) {
        super( request == null ? null : request.getCurrentPage() );
        this.cause = cause;
        setError( message != null ? message : cause != null ? cause.toString() : "error" );
    }

    /**
     * @return what failed, or null; it is not sent to the client
     */
    public Throwable getCause() {
        return cause;
    }
}
