package com.inet.http.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Holds the HTTP request that the current thread serves, so that code deep in a request's call chain can reach the
 * request, its session and the server's root URL.
 */
public class SessionStore {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private SessionStore() {
    }

    /**
     * Sets the request that the current thread serves; null clears it.
     * @param request the request or null
     */
    public static void setHttpServletRequest( HttpServletRequest request ) {
        if( request == null ) {
            REQUEST.remove();
        } else {
            REQUEST.set( request );
        }
    }

    /**
     * @return the request that the current thread serves, or null outside a request
     */
    public static HttpServletRequest getHttpServletRequest() {
        return REQUEST.get();
    }

    /**
     * @return the session of the current request, created if needed; null outside a request
     */
    public static HttpSession getHttpSession() {
        return getHttpSession( true );
    }

    /**
     * @param create whether to create a session if the request has none
     * @return the session of the current request, or null outside a request or if there is none and create is false
     */
    public static HttpSession getHttpSession( boolean create ) {
        HttpServletRequest request = REQUEST.get();
        return request == null ? null : request.getSession( create );
    }

    /**
     * @return the address of the client of the current request, or null outside a request
     */
    public static String getRemoteAddr() {
        HttpServletRequest request = REQUEST.get();
        return request == null ? null : request.getRemoteAddr();
    }

    /**
     * The URL under which the client reached the server: scheme, host, port and context path, ending with a slash,
     * e.g. <code>http://localhost:8080/</code>. Outside a request it is <code>/</code>.
     * @return the root URL
     */
    public static String getRootURL() {
        HttpServletRequest request = REQUEST.get();
        if( request == null ) {
            return "/";
        }
        StringBuilder url = new StringBuilder();
        String scheme = request.getScheme();
        int port = request.getServerPort();
        url.append( scheme ).append( "://" ).append( request.getServerName() );
        if( port > 0 && !("http".equalsIgnoreCase( scheme ) && port == 80) && !("https".equalsIgnoreCase( scheme ) && port == 443) ) {
            url.append( ':' ).append( port );
        }
        String contextPath = request.getContextPath();
        if( contextPath != null ) {
            url.append( contextPath );
        }
        if( url.charAt( url.length() - 1 ) != '/' ) {
            url.append( '/' );
        }
        return url.toString();
    }
}
