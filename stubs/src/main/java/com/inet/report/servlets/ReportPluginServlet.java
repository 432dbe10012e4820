// Stand-in for the platform's report servlet, written from the program's calls; not the maker's code.
package com.inet.report.servlets;

import com.inet.http.PluginServlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A plugin servlet of the reporting engine. The engine is not part of the stand-ins, so it answers that no
 * report can be rendered. (Smallest form, made for the web serving stand-in; the owner of com.inet.report fills it in.)
 */
public abstract class ReportPluginServlet extends HttpServlet implements PluginServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        response.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED, "No reporting engine" );
    }
}
