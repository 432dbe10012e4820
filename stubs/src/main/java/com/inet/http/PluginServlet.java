// Stand-in for the platform's PluginServlet, written from the program's calls; not the maker's code.
package com.inet.http;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A servlet that a plugin registers; the web server serves it below its path spec.
 */
public interface PluginServlet {

    /**
     * @return the path below which the servlet is served, for example "/images"; "" for the root
     */
    @Nonnull
    String getPathSpec();

    /**
     * Called once before the first request.
     * @param config the servlet configuration
     * @throws ServletException if the servlet can not start
     */
    default void init( @Nonnull ServletConfig config ) throws ServletException {
        // nothing to do by default
    }

    /**
     * Handles a request below the path spec.
     * @param request the request
     * @param response the response
     * @throws ServletException on servlet errors
     * @throws IOException on I/O errors
     */
    void service( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) throws ServletException, IOException;

    /**
     * Called when the server stops.
     */
    default void destroy() {
        // nothing to do by default
    }
}
