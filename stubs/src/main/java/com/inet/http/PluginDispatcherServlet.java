// Stand-in for the platform's dispatcher servlet, written from the program's calls; not the maker's code.
package com.inet.http;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.websocket.WebSocketEventServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.WebApiDispatcher;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.ServiceMethodDispatcher;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one servlet of the web server. Each request is set as the program's current request
 * (com.inet.http.servlet.SessionStore) while it is served, passes the filters that the plugins registered, is signed in
 * from its session or its basic authentication (wrong credentials are answered with 401), and goes by its path to: the web API ("/api", service methods
 * with the parameter "method"), the event connection ("/websocket"), or the plugin servlet with the longest
 * path spec that holds the path.
 */
public class PluginDispatcherServlet extends HttpServlet {

    private static final Set<Object> INITIALIZED = ConcurrentHashMap.newKeySet();

    /** The program's holder of the request that the current thread serves. */
    private static final String SESSION_STORE = "com.inet.http.servlet.SessionStore";

    private static volatile Method setRequest;

    private static volatile ServletContext context;

    @Override
    public void init() throws ServletException {
        context = getServletContext();
    }

    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        LoginManager.initRequest( request );
        setCurrentRequest( request );
        try {
            String authorization = request.getHeader( "Authorization" );
            if( LoginProcessor.getCurrent() == null && authorization != null && authorization.regionMatches( true, 0, "Basic ", 0, 6 )
                            && !LoginManager.forceLogin( request, response ) ) {
                return;
            }
            List<Filter> filters = ServerPluginManager.getInstance().get( Filter.class );
            new Chain( filters, 0 ).doFilter( request, response );
        } catch( ServletException | IOException | RuntimeException e ) {
            if( !ServletErrorHandler.isClientAbort( e ) ) {
                log( "Request " + request.getRequestURI() + " failed", e );
            }
            ServletErrorHandler.sendErrorPage( request, response, e );
        } finally {
            setCurrentRequest( null );
            LoginManager.endRequest();
        }
    }

    /**
     * Sets the request that the current thread serves in the program's own request holder
     * ({@value #SESSION_STORE}), which the stand-ins can not see when they are compiled; null clears it.
     * @param request the request or null
     */
    private static void setCurrentRequest( HttpServletRequest request ) {
        Method method = setRequest;
        if( method == null ) {
            try {
                method = Class.forName( SESSION_STORE, true, PluginDispatcherServlet.class.getClassLoader() )
                                .getMethod( "setHttpServletRequest", HttpServletRequest.class );
                setRequest = method;
            } catch( ReflectiveOperationException | LinkageError e ) {
                return; // the program's holder is not there: there is nothing to set
            }
        }
        try {
            method.invoke( null, request );
        } catch( InvocationTargetException e ) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException)cause : new IllegalStateException( cause );
        } catch( IllegalAccessException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Runs the plugins' filters, then dispatches.
     */
    private final class Chain implements FilterChain {

        private final List<Filter> filters;
        private final int index;

        Chain( List<Filter> filters, int index ) {
            this.filters = filters;
            this.index = index;
        }

        @Override
        public void doFilter( jakarta.servlet.ServletRequest request, jakarta.servlet.ServletResponse response ) throws IOException, ServletException {
            if( index < filters.size() ) {
                Filter filter = filters.get( index );
                initOnce( filter );
                filter.doFilter( request, response, new Chain( filters, index + 1 ) );
                return;
            }
            HttpServletRequest req = (HttpServletRequest)request;
            String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
            forward( path, req, (HttpServletResponse)response );
        }
    }

    /**
     * Hands a request to the target of a path.
     * @param path the path below the server's context, for example "/api/ticket/12"
     * @param request the request
     * @param response the response
     * @throws ServletException on servlet errors
     * @throws IOException on I/O errors
     */
    public static void forward( String path, HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        if( path == null || path.isEmpty() ) {
            path = "/";
        }
        String api = WebAPIExtension.getCoreServletPathSpac();
        if( path.equals( api ) || path.startsWith( api + "/" ) ) {
            HttpServletRequest wrapped = new PathRequest( request, api, path.length() > api.length() ? path.substring( api.length() ) : null );
            if( wrapped.getParameter( "method" ) != null ) {
                ServiceMethodDispatcher.dispatch( wrapped, response, null );
            } else {
                WebApiDispatcher.dispatch( wrapped, response );
            }
            return;
        }
        if( path.equals( WebSocketEventServlet.PATH ) ) {
            WebSocketEventServlet.service( request, response );
            return;
        }
        PluginServlet target = null;
        String targetSpec = null;
        for( PluginServlet servlet : ServerPluginManager.getInstance().get( PluginServlet.class ) ) {
            String spec = normalize( servlet.getPathSpec() );
            if( (spec.isEmpty() || path.equals( spec ) || path.startsWith( spec + "/" )) && (targetSpec == null || spec.length() > targetSpec.length()) ) {
                target = servlet;
                targetSpec = spec;
            }
        }
        if( target == null ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        initOnce( target );
        String pathInfo = path.length() > targetSpec.length() ? path.substring( targetSpec.length() ) : null;
        HttpServletRequest wrapped = new PathRequest( request, targetSpec, pathInfo );
        if( target instanceof AngularApplicationServlet && wrapped.getParameter( "method" ) != null ) {
            ServiceMethodDispatcher.dispatch( wrapped, response, (AngularApplicationServlet)target );
            return;
        }
        target.service( wrapped, response );
    }

    /**
     * Stops the plugin servlets and filters that were started.
     */
    @Override
    public void destroy() {
        for( Object o : INITIALIZED ) {
            if( o instanceof PluginServlet ) {
                ((PluginServlet)o).destroy();
            } else if( o instanceof Filter ) {
                ((Filter)o).destroy();
            }
        }
        INITIALIZED.clear();
    }

    private static String normalize( String spec ) {
        if( spec == null || spec.equals( "/" ) || spec.equals( "/*" ) ) {
            return "";
        }
        if( spec.endsWith( "/*" ) ) {
            spec = spec.substring( 0, spec.length() - 2 );
        }
        if( spec.endsWith( "/" ) ) {
            spec = spec.substring( 0, spec.length() - 1 );
        }
        return spec.isEmpty() || spec.startsWith( "/" ) ? spec : "/" + spec;
    }

    /**
     * Starts a plugin servlet or filter before its first request.
     */
    private static void initOnce( Object target ) throws ServletException {
        if( !INITIALIZED.add( target ) ) {
            return;
        }
        String name = target.getClass().getName();
        class Config implements jakarta.servlet.ServletConfig, FilterConfig {
            @Override
            public String getServletName() {
                return name;
            }

            @Override
            public String getFilterName() {
                return name;
            }

            @Override
            public ServletContext getServletContext() {
                return context;
            }

            @Override
            public String getInitParameter( String key ) {
                return null;
            }

            @Override
            public Enumeration<String> getInitParameterNames() {
                return Collections.emptyEnumeration();
            }
        }
        if( target instanceof PluginServlet ) {
            ((PluginServlet)target).init( new Config() );
        } else if( target instanceof Filter ) {
            ((Filter)target).init( new Config() );
        }
    }

    /**
     * A request as the target sees it: the target's path spec as servlet path and the rest as path info.
     */
    private static final class PathRequest extends HttpServletRequestWrapper {

        private final String servletPath;
        private final String pathInfo;

        PathRequest( HttpServletRequest request, String servletPath, String pathInfo ) {
            super( request );
            this.servletPath = servletPath;
            this.pathInfo = pathInfo;
        }

        @Override
        public String getServletPath() {
            return servletPath;
        }

        @Override
        public String getPathInfo() {
            return pathInfo;
        }
    }
}
