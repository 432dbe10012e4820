// Part of the stand-in for the platform's browser applications: calls service methods by name; not the maker's code.
package com.inet.remote.gui.angular;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.ClientMessageException;
import com.inet.http.JsonAccess;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Calls a service method by the name in the request's "method" parameter: the input is the JSON of the
 * request body (or of the parameter "data"), the result is written as JSON. A method that is not anonymous
 * needs a signed-in user.
 */
public final class ServiceMethodDispatcher {

    private ServiceMethodDispatcher() {
    }

    /**
     * @param name a method name
     * @param app the application whose methods come first, may be null
     * @return the method or null
     */
    public static ServiceMethod<?, ?> find( String name, AngularApplicationServlet app ) {
        ServiceMethod<?, ?> method = app == null ? null : app.getServiceMethod( name );
        if( method != null ) {
            return method;
        }
        for( ServiceMethod<?, ?> m : ServerPluginManager.getInstance().get( ServiceMethod.class ) ) {
            if( name.equals( m.getMethodName() ) ) {
                return m;
            }
        }
        return null;
    }

    /**
     * Answers a request with the service method it names.
     * @param request the request with the parameter "method"
     * @param response the response
     * @param app the application the request went to, may be null
     * @throws IOException if writing fails
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static void dispatch( HttpServletRequest request, HttpServletResponse response, AngularApplicationServlet app ) throws IOException {
        String name = request.getParameter( "method" );
        ServiceMethod method = name == null ? null : find( name, app );
        if( method == null ) {
            writeError( response, HttpServletResponse.SC_NOT_FOUND, "Unknown method: " + name );
            return;
        }
        if( LoginProcessor.getCurrent() == null && !method.isAnonymousAllowed() && !LoginManager.forceLogin( request, response ) ) {
            return;
        }
        try {
            Object input = JsonAccess.fromJson( readInput( request ), method.getInputType() );
            Object result = method.invoke( request, response, input );
            if( method.getMethodType() != ServiceMethod.METHOD_TYPE_STREAM && !response.isCommitted() ) {
                byte[] data = JsonAccess.toJson( result ).getBytes( StandardCharsets.UTF_8 );
                response.setContentType( "application/json;charset=UTF-8" );
                response.setContentLength( data.length );
                response.getOutputStream().write( data );
            }
        } catch( ClientMessageException e ) {
            writeError( response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
        } catch( SecurityException e ) {
            writeError( response, HttpServletResponse.SC_FORBIDDEN, e.getMessage() );
        } catch( RuntimeException e ) {
            Throwable cause = e;
            while( cause.getCause() != null && cause.getCause() != cause && !(cause instanceof SecurityException) ) {
                cause = cause.getCause();
            }
            writeError( response, cause instanceof SecurityException ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        String.valueOf( e.getMessage() ) );
        }
    }

    /**
     * The input text: the parameter "data", else the body unless it is a form or multipart upload.
     */
    private static String readInput( HttpServletRequest request ) throws IOException {
        String data = request.getParameter( "data" );
        if( data != null ) {
            return data;
        }
        String type = request.getContentType();
        if( "GET".equals( request.getMethod() ) || (type != null && (type.startsWith( "multipart/" ) || type.startsWith( "application/x-www-form-urlencoded" ))) ) {
            return null;
        }
        return new String( request.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
    }

    /**
     * Writes an error as JSON {"error": message}.
     * @param response the response
     * @param status the HTTP status
     * @param message the message
     * @throws IOException if writing fails
     */
    static void writeError( HttpServletResponse response, int status, String message ) throws IOException {
        if( response.isCommitted() ) {
            return;
        }
        response.resetBuffer();
        response.setStatus( status );
        response.setContentType( "application/json;charset=UTF-8" );
        response.getOutputStream().write( ("{\"error\":" + JsonAccess.quote( message ) + "}").getBytes( StandardCharsets.UTF_8 ) );
    }
}
