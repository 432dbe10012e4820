// Stand-in for the platform's web API response writer, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api;

import com.inet.http.JsonAccess;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the answers of the web API.
 */
public class ResponseWriter {

    /**
     * Writes a value as JSON with status 200.
     * @param response the response
     * @param value the value
     * @throws IOException if writing fails
     */
    public static void json( HttpServletResponse response, Object value ) throws IOException {
        json( response, HttpServletResponse.SC_OK, value );
    }

    /**
     * Writes a value as JSON.
     * @param response the response
     * @param status the HTTP status
     * @param value the value
     * @throws IOException if writing fails
     */
    static void json( HttpServletResponse response, int status, Object value ) throws IOException {
        byte[] data = JsonAccess.toJson( value ).getBytes( StandardCharsets.UTF_8 );
        response.setStatus( status );
        response.setContentType( "application/json;charset=UTF-8" );
        // no content length: the response stays in the buffer, so that an access provider can still set headers
        response.getOutputStream().write( data );
    }

    /**
     * Answers 200 with no content.
     * @param response the response
     */
    public static void ok( HttpServletResponse response ) {
        response.setStatus( HttpServletResponse.SC_OK );
    }

    /**
     * Answers 403.
     * @param response the response
     */
    public static void forbidden( HttpServletResponse response ) {
        response.setStatus( HttpServletResponse.SC_FORBIDDEN );
    }

    /**
     * Answers 503.
     * @param response the response
     */
    public static void unavailable( HttpServletResponse response ) {
        response.setStatus( HttpServletResponse.SC_SERVICE_UNAVAILABLE );
    }

    /**
     * Writes an error as JSON with its status.
     * @param response the response
     * @param status the HTTP status
     * @param code the error code
     * @param message the message
     * @throws IOException if writing fails
     */
    public static void error( HttpServletResponse response, int status, String code, String message ) throws IOException {
        if( response.isCommitted() ) {
            return;
        }
        response.resetBuffer();
        response.setStatus( status );
        response.setContentType( "application/json;charset=UTF-8" );
        String body = "{\"status\":" + status + ",\"code\":" + JsonAccess.quote( code ) + ",\"message\":" + JsonAccess.quote( message ) + "}";
        response.getOutputStream().write( body.getBytes( StandardCharsets.UTF_8 ) );
    }
}
