// Stand-in for the platform's registry of URL protocols, written from the program's calls; not the maker's code.
package com.inet.lib.io;

import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of URL protocol handlers. The first registration installs a factory for the JVM's URLs.
 */
public class URLProtocolManager {

    private static final Map<String, URLStreamHandler> HANDLERS = new ConcurrentHashMap<>();

    private static boolean                             installed;

    /**
     * Registers a handler.
     * @param protocol the protocol
     * @param handler the handler
     */
    public static synchronized void register( String protocol, URLStreamHandler handler ) {
        HANDLERS.put( protocol, handler );
        if( !installed ) {
            installed = true;
            try {
                URL.setURLStreamHandlerFactory( HANDLERS::get );
            } catch( Error e ) {
                // a factory is already set in this JVM
            }
        }
    }
}
