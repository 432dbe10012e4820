/*
 * Registers the report viewer at /viewer and turns away requests lacking a current user account
 * before the inherited report servlet handles them.
 */
package com.inet.helpdesk.plugins.reporting.server;

import com.inet.permissions.AccessDeniedException;
import com.inet.report.servlets.ReportPluginServlet;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Serves the report viewer for logged-in users.
 */
public class ViewerPluginServlet extends ReportPluginServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public @Nonnull String getPathSpec() {
        return "/viewer";
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        // Checked before super.service, so a request without an account throws
        // AccessDeniedException and the viewer never runs.
        if( UserManager.getInstance().getCurrentUserAccountID() == null ) {
            throw new AccessDeniedException();
        }
        super.service( request, response );
    }
}
