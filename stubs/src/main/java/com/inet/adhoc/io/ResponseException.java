// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

/**
 * A failed answer of the ad hoc server, as exception.
 */
public class ResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient IResponse response;

    private final int type;

    private ResponseException( IResponse response, String message, Throwable cause, int type ) {
        super( message, cause );
        this.response = response;
        this.type = type;
    }

    /**
     * @param response a failed answer
     * @return the exception of it
     */
    public static ResponseException create( IResponse response ) {
        String message = response instanceof Response ? ( (Response)response ).getMessage() : null;
        Throwable cause = response instanceof ErrorResponse ? ( (ErrorResponse)response ).getCause() : null;
        return new ResponseException( response, message, cause, 1 );
    }

    /**
     * @return the kind of the failure: 0 for a plain message to the user, else an error
     */
    public int getType() {
        return type;
    }
}
