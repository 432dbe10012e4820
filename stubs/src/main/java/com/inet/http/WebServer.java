// Part of the stand-in for the platform's web serving: the embedded servlet container (Jetty); not the maker's code.
package com.inet.http;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;

import jakarta.servlet.MultipartConfigElement;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Serves the plugins' servlets over HTTP on localhost, at the port of the configuration key "listener.port",
 * through {@link PluginDispatcherServlet}. The plugin host starts it once the plugins are initialized.
 */
public final class WebServer {

    private static Server server;

    private WebServer() {
    }

    /**
     * Starts the web server at the configured port, if it does not run.
     * @return the port it listens at
     * @throws Exception if the server can not start, for example if the port is in use
     */
    public static synchronized int start() throws Exception {
        String value = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LISTENER_PORT );
        int port = value == null || value.isBlank() ? Integer.parseInt( String.valueOf( ConfigKey.LISTENER_PORT.getDefault() ) ) : Integer.parseInt( value.trim() );
        return start( port );
    }

    /**
     * Starts the web server at a port, if it does not run.
     * @param port the port, 0 for any free one
     * @return the port it listens at
     * @throws Exception if the server can not start
     */
    public static synchronized int start( int port ) throws Exception {
        if( server != null ) {
            return getPort();
        }
        Server jetty = new Server();
        ServerConnector connector = new ServerConnector( jetty );
        connector.setHost( "localhost" );
        connector.setPort( port );
        jetty.addConnector( connector );

        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( "/" );
        context.addEventListener( new ExpandableHttpSessionListener() );
        ServletHolder holder = new ServletHolder( "plugins", new PluginDispatcherServlet() );
        holder.getRegistration().setMultipartConfig( new MultipartConfigElement( System.getProperty( "java.io.tmpdir" ) ) );
        context.addServlet( holder, "/*" );
        jetty.setHandler( context );
        jetty.start();
        server = jetty;
        return getPort();
    }

    /**
     * @return the port the server listens at, -1 if it does not run
     */
    public static synchronized int getPort() {
        if( server == null ) {
            return -1;
        }
        return ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Stops the web server.
     * @throws Exception if stopping fails
     */
    public static synchronized void stop() throws Exception {
        if( server != null ) {
            server.stop();
            server = null;
        }
    }
}
