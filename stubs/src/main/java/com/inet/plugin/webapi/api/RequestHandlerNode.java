// Part of the stand-in for the platform's web API: the tree of request handlers, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api;

import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the handlers of the path tokens below a web API extension or handler.
 */
public abstract class RequestHandlerNode {

    private final Map<String, RequestHandlerBase<?, ?>> handlers = new ConcurrentHashMap<>();
    private volatile RequestHandlerBase<?, ?> genericHandler;

    /**
     * Adds a handler for the tokens that are its names.
     * @param handler the handler
     */
    public void registerRequestHandler( RequestHandlerBase<?, ?> handler ) {
        for( String name : handler.getNames() ) {
            handlers.put( name.toLowerCase( Locale.ROOT ), handler );
        }
    }

    /**
     * Sets the handler for any token that no named handler takes.
     * @param handler the handler
     */
    public void setGenericRequestHandler( RequestHandlerBase<?, ?> handler ) {
        this.genericHandler = handler;
    }

    /**
     * @param token a path token in lower case
     * @return the named handler for the token, or null
     */
    public RequestHandlerBase<?, ?> getRequestHandler( String token ) {
        return handlers.get( token );
    }

    /**
     * @return the generic handler or null
     */
    public RequestHandlerBase<?, ?> getGenericRequestHandler() {
        return genericHandler;
    }
}
