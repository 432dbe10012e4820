// Stand-in for the platform's report viewer, written from the program's calls; not the maker's code.
package com.inet.viewer.client;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;

/**
 * The cookie handler of the client: Java's cookie manager, which accepts all cookies.
 */
public class InetCookieHandler extends CookieManager {

    /**
     * Creates a handler that accepts all cookies.
     */
    public InetCookieHandler() {
        super( null, CookiePolicy.ACCEPT_ALL );
    }

    /**
     * Forgets all cookies.
     */
    public void clear() {
        getCookieStore().removeAll();
    }

    /**
     * Installs an InetCookieHandler as default handler (if none is) and stores a cookie for a server.
     * @param uri the server
     * @param cookie the cookie, "name=value"
     */
    public static void setInitialCookie( URI uri, String cookie ) {
        CookieHandler handler = CookieHandler.getDefault();
        if( !( handler instanceof InetCookieHandler ) ) {
            handler = new InetCookieHandler();
            CookieHandler.setDefault( handler );
        }
        for( HttpCookie c : HttpCookie.parse( cookie ) ) {
            if( c.getPath() == null ) {
                c.setPath( "/" );
            }
            ( (InetCookieHandler)handler ).getCookieStore().add( uri, c );
        }
    }
}
