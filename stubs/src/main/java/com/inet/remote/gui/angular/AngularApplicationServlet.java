// Stand-in for the platform's servlet of a browser application, written from the program's calls; not the maker's code.
package com.inet.remote.gui.angular;

import com.inet.http.PluginServlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Serves the page of a browser application at its path; the subclasses serve the page in {@link #handleGet}.
 */
public abstract class AngularApplicationServlet implements PluginServlet {

    private final String path;
    private final Map<String, ServiceMethod<?, ?>> serviceMethods = new ConcurrentHashMap<>();

    /**
     * @param path the application's path, for example "/ticketlist"
     */
    public AngularApplicationServlet( String path ) {
        this.path = path;
    }

    /**
     * @return the application's path
     */
    public String getPath() {
        return path;
    }

    /**
     * Adds a service method that the application's pages call by name.
     * @param method the method
     */
    public void addServiceMethod( ServiceMethod<?, ?> method ) {
        serviceMethods.put( method.getMethodName(), method );
    }

    /**
     * @param name a method name
     * @return the application's service method of that name, or null
     */
    public ServiceMethod<?, ?> getServiceMethod( String name ) {
        return serviceMethods.get( name );
    }

    @Override
    public @Nonnull String getPathSpec() {
        return path;
    }

    @Override
    public void service( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) throws ServletException, IOException {
        String subPath = request.getPathInfo() == null ? "" : request.getPathInfo();
        switch( request.getMethod() ) {
            case "GET":
            case "HEAD":
                handleGet( request, response, subPath, null );
                break;
            case "POST":
                handlePost( request, response, subPath, null );
                break;
            default:
                response.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
        }
    }

    /**
     * Serves the application's page.
     * @param request the request
     * @param response the response
     * @param subPath the path below the application's path
     * @param replacements values for the page's placeholders, may be null
     * @throws IOException on errors
     */
    public abstract void handleGet( HttpServletRequest request, HttpServletResponse response, String subPath, HashMap<String, String> replacements )
                    throws IOException;

    /**
     * Answers a POST like a GET.
     * @param request the request
     * @param response the response
     * @param subPath the path below the application's path
     * @param replacements values for the page's placeholders, may be null
     * @throws IOException on errors
     */
    public void handlePost( HttpServletRequest request, HttpServletResponse response, String subPath, HashMap<String, String> replacements )
                    throws IOException {
        handleGet( request, response, subPath, replacements );
    }
}
