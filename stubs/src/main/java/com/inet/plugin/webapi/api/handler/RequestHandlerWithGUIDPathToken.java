// Stand-in for the platform's web API handler for a GUID path token, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;

/**
 * A handler whose path token is a GUID.
 * @param <INPUT> the type of the request body
 * @param <OUTPUT> the type of the result
 */
public abstract class RequestHandlerWithGUIDPathToken<INPUT, OUTPUT> extends RequestHandler.WithCurrentPathToken<INPUT, OUTPUT, GUID> {

    /**
     * @param names the names of the handler
     */
    public RequestHandlerWithGUIDPathToken( String... names ) {
        super( names );
    }

    @Override
    public GUID typeFor( String token ) {
        try {
            return GUID.valueOf( token );
        } catch( IllegalArgumentException e ) {
            throw new ClientMessageException( "Not an ID: " + token );
        }
    }
}
