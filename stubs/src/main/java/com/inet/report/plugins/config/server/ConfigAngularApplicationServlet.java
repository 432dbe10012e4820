// Stand-in for the servlet of the platform's configuration application, written from the program's calls; not the maker's code.
package com.inet.report.plugins.config.server;

import java.io.IOException;
import java.util.HashMap;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.inet.remote.gui.angular.AngularApplicationServlet;

/**
 * The servlet of the browser configuration application at "/config"; other plugins add their service
 * methods to it. The stand-in serves no pages of its own, only the service methods.
 */
public class ConfigAngularApplicationServlet extends AngularApplicationServlet {

    /**
     * Creates the servlet at "/config".
     */
    public ConfigAngularApplicationServlet() {
        super( "/config" );
    }

    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String subPath, HashMap<String, String> replacements )
                    throws IOException {
        response.sendError( HttpServletResponse.SC_NOT_FOUND );
    }
}
