/*
 * Serves report printing under "/print". It refuses any request without a logged-in user account
 * before passing the request to the inherited report servlet handling.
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
 * Servlet for printing reports, only usable by logged in users.
 */
public class PrintServlet extends ReportPluginServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public @Nonnull String getPathSpec() {
        return "/print";
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The check runs before super.service, so no report work starts for a request without an
        // account; refusal is signalled by throwing AccessDeniedException.
        if(UserManager.getInstance().getCurrentUserAccountID() == null) {
            throw new AccessDeniedException();
        }
        super.service(request, response);
    }
}
