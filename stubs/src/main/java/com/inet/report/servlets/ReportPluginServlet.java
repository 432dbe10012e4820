// Stand-in for the platform's report servlet, written from the program's calls; not the maker's code.
package com.inet.report.servlets;

import com.inet.http.PluginServlet;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

/**
 * A plugin servlet of the reporting engine: it renders the report that the parameter "report" names with the other
 * parameters as its properties ("export_fmt", default "pdf"; "prompt&lt;name&gt;" or "prompt&lt;index&gt;";
 * "locale") and sends the document. The registered {@link PropertiesChecker}s see the properties before and after the
 * report is loaded. A report is run if it lies in the print folder of the data folder, in the report repository
 * ("repo:" and "drive:" URLs), or where a registered {@link PluginPermissionChecker} allows it.
 */
public abstract class ReportPluginServlet extends HttpServlet implements PluginServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        Properties props = new Properties();
        for( String name : Collections.list( request.getParameterNames() ) ) {
            props.setProperty( name, request.getParameter( name ) );
        }
        if( props.getProperty( "report", "" ).isEmpty() ) {
            response.sendError( HttpServletResponse.SC_BAD_REQUEST, "No report given" );
            return;
        }
        if( props.getProperty( "export_fmt", "" ).isEmpty() ) {
            props.setProperty( "export_fmt", "pdf" );
        }
        try {
            PropertiesChecker checker = Cache.getPropertiesChecker();
            checker.checkProperties( props, request );
            String report = props.getProperty( "report" );
            URL url = report.matches( "[a-zA-Z]{2,}:.*" ) ? new URL( report ) : new File( report ).toURI().toURL();
            if( !isAllowed( url ) ) {
                response.sendError( HttpServletResponse.SC_FORBIDDEN, "The report can't be run from here: " + report );
                return;
            }
            if( "file".equals( url.getProtocol() ) && !new File( report ).isFile() ) {
                response.sendError( HttpServletResponse.SC_NOT_FOUND, "No report " + report );
                return;
            }
            Engine engine = Cache.getEngineFactory().createEngine( props );
            checker.checkProperties( engine, props, request );
            engine.execute();
            boolean text = props.getProperty( "export_fmt" ).toLowerCase().matches( "txt|text|email" );
            String name = props.getProperty( "filename", new File( url.getPath() ).getName().replaceAll( "\\.rpt$", "" ) );
            response.setContentType( text ? "text/plain;charset=UTF-8" : "application/pdf" );
            response.setHeader( "Content-Disposition", "inline; filename=\"" + name.replaceAll( "[\"\\\\\r\n]", "_" ) + (text ? ".txt" : ".pdf") + "\"" );
            for( int i = 1; i <= engine.getPageCount(); i++ ) {
                response.getOutputStream().write( engine.getPageData( i ) );
            }
        } catch( ReportException e ) {
            log( "Report " + props.getProperty( "report" ) + " failed", e );
            response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage() );
        }
    }

    /**
     * @param url the report
     * @return whether it may be run
     */
    private static boolean isAllowed( URL url ) {
        if( "repo".equals( url.getProtocol() ) || "drive".equals( url.getProtocol() ) ) {
            return true;
        }
        if( "file".equals( url.getProtocol() ) ) {
            Path print = ((FilePersistence)Persistence.getInstance()).getPersistenceFolder().resolve( "print" );
            if( new File( url.getPath() ).toPath().toAbsolutePath().normalize().startsWith( print ) ) {
                return true;
            }
        }
        for( PluginPermissionChecker checker : ServerPluginManager.getInstance().get( PluginPermissionChecker.class ) ) {
            if( checker.checkReportLocation( url ) ) {
                return true;
            }
        }
        return false;
    }
}
