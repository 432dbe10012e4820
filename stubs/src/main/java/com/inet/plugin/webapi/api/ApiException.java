// Stand-in for the platform's web API error, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api;

import java.util.List;

import jakarta.servlet.http.HttpServletResponse;

/**
 * An error that the web API answers with its HTTP status, code, message and details.
 */
public class ApiException extends RuntimeException {

    private final int status;
    private final String code;
    private final List<ApiErrorDetail> details;

    /**
     * @param status the HTTP status
     * @param code the error code
     * @param message the message
     * @param details the details, may be null
     * @param cause the cause, may be null
     */
    public ApiException( int status, String code, String message, List<ApiErrorDetail> details, Throwable cause ) {
        super( message, cause );
        this.status = status;
        this.code = code;
        this.details = details == null ? List.of() : List.copyOf( details );
    }

    /**
     * @param code the error code
     * @param message the message
     * @return a 400 error
     */
    public static ApiException badRequest( String code, String message ) {
        return new ApiException( HttpServletResponse.SC_BAD_REQUEST, code, message, List.of(), null );
    }

    /**
     * @param code the error code
     * @param message the message
     * @param location where the wrong value is, for example "body"
     * @param path the property path of the wrong value
     * @return a 400 error with one detail
     */
    public static ApiException badRequest( String code, String message, String location, String path ) {
        return new ApiException( HttpServletResponse.SC_BAD_REQUEST, code, message, List.of( new ApiErrorDetail( location, path, code, message ) ), null );
    }

    /**
     * @param code the error code
     * @param message the message
     * @return a 403 error
     */
    public static ApiException forbidden( String code, String message ) {
        return new ApiException( HttpServletResponse.SC_FORBIDDEN, code, message, List.of(), null );
    }

    /**
     * @param code the error code
     * @param message the message
     * @return a 404 error
     */
    public static ApiException notFound( String code, String message ) {
        return new ApiException( HttpServletResponse.SC_NOT_FOUND, code, message, List.of(), null );
    }

    /**
     * @param code the error code
     * @param message the message
     * @return a 409 error
     */
    public static ApiException conflict( String code, String message ) {
        return new ApiException( HttpServletResponse.SC_CONFLICT, code, message, List.of(), null );
    }

    /**
     * @return the HTTP status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return the error code
     */
    public String getCode() {
        return code;
    }

    /**
     * @return the details
     */
    public List<ApiErrorDetail> getDetails() {
        return details;
    }
}
