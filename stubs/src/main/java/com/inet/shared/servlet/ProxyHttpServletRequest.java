// Stand-in for the platform's helpers for requests behind a proxy, written from the program's calls; not the maker's code.
package com.inet.shared.servlet;

/**
 * Reads the address of the server as the browser sees it, also behind a proxy that sends the X-Forwarded headers.
 */
public class ProxyHttpServletRequest {

    private static String serverPort( String forwardedProto, String forwardedHost, String scheme, String host, int port ) {
        String proto = forwardedProto != null && !forwardedProto.isEmpty() ? forwardedProto.split( "," )[0].trim() : scheme;
        if( forwardedHost != null && !forwardedHost.isEmpty() ) {
            return proto + "://" + forwardedHost.split( "," )[0].trim();
        }
        boolean defaultPort = ( "http".equals( proto ) && port == 80 ) || ( "https".equals( proto ) && port == 443 );
        return proto + "://" + host + ( defaultPort || port <= 0 ? "" : ":" + port );
    }

    private static String contextPath( String prefix, String contextPath ) {
        String path = prefix != null && !prefix.isEmpty() ? prefix + contextPath : contextPath;
        return path == null ? "" : path;
    }

    /**
     * @param req a request
     * @return scheme, host and port of the server, such as "http://localhost:8080"
     */
    public static String getHttpServerPort( jakarta.servlet.http.HttpServletRequest req ) {
        return serverPort( req.getHeader( "X-Forwarded-Proto" ), req.getHeader( "X-Forwarded-Host" ), req.getScheme(), req.getServerName(), req.getServerPort() );
    }

    /**
     * @param req a request
     * @return the context path with the prefix of a proxy
     */
    public static String getContextPath( jakarta.servlet.http.HttpServletRequest req ) {
        return contextPath( req.getHeader( "X-Forwarded-Prefix" ), req.getContextPath() );
    }
}
