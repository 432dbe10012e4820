// Stand-in for the platform's ServletErrorHandler, written from the program's calls; not the maker's code.
package com.inet.http.error;

import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Answers a failed request with an error page.
 */
public class ServletErrorHandler {

    /**
     * @param th an error
     * @return true if the error only says that the client went away
     */
    public static boolean isClientAbort( Throwable th ) {
        for( Throwable t = th; t != null; t = t.getCause() ) {
            if( t instanceof EOFException || t.getClass().getName().endsWith( "EofException" ) ) {
                return true;
            }
            String msg = t.getMessage();
            if( msg != null && (msg.contains( "Broken pipe" ) || msg.contains( "Connection reset" )) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers the request with an error page for the error, if the response is not committed.
     * @param request the request
     * @param response the response
     * @param th the error
     */
    public static void sendErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable th ) {
        if( response.isCommitted() || isClientAbort( th ) ) {
            return;
        }
        int status = th instanceof ClientMessageException ? HttpServletResponse.SC_BAD_REQUEST
                        : th instanceof SecurityException ? HttpServletResponse.SC_FORBIDDEN
                        : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        String message = th.getMessage() == null ? th.getClass().getSimpleName() : th.getMessage();
        try {
            response.reset();
            response.setStatus( status );
            response.setContentType( "text/plain;charset=UTF-8" );
            response.getOutputStream().write( message.getBytes( StandardCharsets.UTF_8 ) );
        } catch( IOException | IllegalStateException e ) {
            // the client is gone or the response is already written
        }
    }
}
