// Stand-in for the platform's web API request handler base, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api.handler;

import com.inet.plugin.webapi.api.RequestHandlerNode;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A handler of web API requests at a path token (its name). It may hold handlers for the tokens below it:
 * named ones and one generic handler that takes any other token.
 * @param <INPUT> the type of the request body, read from JSON
 * @param <OUTPUT> the type of the result, written as JSON
 */
public abstract class RequestHandlerBase<INPUT, OUTPUT> extends RequestHandlerNode {

    private final List<String> names;

    /**
     * @param names the path tokens the handler answers to
     */
    public RequestHandlerBase( String... names ) {
        this.names = Arrays.asList( names );
    }

    /**
     * @return the first path token the handler answers to
     */
    public String getName() {
        return names.isEmpty() ? null : names.get( 0 );
    }

    /**
     * @return the path tokens the handler answers to
     */
    public List<String> getNames() {
        return names;
    }

    /**
     * Handles a request.
     * @param request the request
     * @param response the response
     * @param inputObject the request body, or null
     * @param pathTokens the path tokens after the handler's own, in lower case
     * @param previewModeEnabled true if the call must change nothing
     * @return the result, written as JSON if {@link #shouldSendJsonResponse()}
     * @throws IOException on errors
     */
    public abstract OUTPUT handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable INPUT inputObject,
                                   @Nonnull List<String> pathTokens, boolean previewModeEnabled ) throws IOException;

    /**
     * Hands over the token of this handler's path position; used by handlers that take a path token.
     * @param token the token in its original case
     */
    public void setCurrentPathToken( String token ) {
        // handlers without a token ignore it
    }

    /**
     * @return the typed token for handlers below this one, or null
     */
    public Object getCurrentPathTokenValue() {
        return null;
    }

    /**
     * @return the key of the handler's help page
     */
    public String getHelpPageKey() {
        return null;
    }

    /**
     * @param request the request
     * @return true if the request's HTTP method may carry a body for this handler
     */
    public boolean isMethodAllowedForData( HttpServletRequest request ) {
        return "POST".equals( request.getMethod() ) || "PUT".equals( request.getMethod() ) || "PATCH".equals( request.getMethod() );
    }

    /**
     * @return true if the result is to be written as JSON
     */
    public boolean shouldSendJsonResponse() {
        return true;
    }

    /**
     * @param response a result of this handler, handed on without its type (as to a post-processor)
     * @return the result with this handler's result type
     */
    @SuppressWarnings( "unchecked" )
    public OUTPUT getTypedResponse( Object response ) {
        return (OUTPUT)response;
    }

    /**
     * @return the type of the request body, taken from the class's type arguments
     */
    public Type getInputType() {
        return typeArgument( 0 );
    }

    /**
     * Finds an actual type argument of this handler's base class.
     * @param index the index of the type parameter of {@link RequestHandlerBase}
     * @return the type, Object if unknown
     */
    protected Type typeArgument( int index ) {
        Type wanted = RequestHandlerBase.class.getTypeParameters()[index];
        for( Class<?> c = getClass(); c != null && c != RequestHandlerBase.class; c = c.getSuperclass() ) {
            Type sup = c.getGenericSuperclass();
            if( sup instanceof ParameterizedType ) {
                Class<?> raw = (Class<?>)((ParameterizedType)sup).getRawType();
                Type[] args = ((ParameterizedType)sup).getActualTypeArguments();
                TypeVariable<?>[] params = raw.getTypeParameters();
                if( raw == RequestHandlerBase.class || RequestHandlerBase.class.isAssignableFrom( raw ) ) {
                    // the base's first two type parameters are passed on in the same order by the subclasses here
                    if( args.length > index && !(args[index] instanceof TypeVariable) && params.length > index
                                    && params[index].getName().equals( ((TypeVariable<?>)wanted).getName() ) ) {
                        return args[index];
                    }
                    if( args.length > index && !(args[index] instanceof TypeVariable) ) {
                        return args[index];
                    }
                }
            }
        }
        return Object.class;
    }
}
