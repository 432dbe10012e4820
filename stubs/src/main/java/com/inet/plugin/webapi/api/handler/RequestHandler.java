// Stand-in for the platform's web API request handler, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api.handler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A handler that takes no path token of its own.
 * @param <INPUT> the type of the request body
 * @param <OUTPUT> the type of the result
 */
public abstract class RequestHandler<INPUT, OUTPUT> extends RequestHandlerBase<INPUT, OUTPUT> {

    /**
     * @param names the path tokens the handler answers to
     */
    public RequestHandler( String... names ) {
        super( names );
    }

    @Override
    public OUTPUT handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable INPUT inputObject,
                          @Nonnull List<String> pathTokens, boolean previewModeEnabled ) throws IOException {
        return handle( request, response, inputObject, previewModeEnabled );
    }

    /**
     * Handles a request.
     * @param request the request
     * @param response the response
     * @param inputObject the request body, or null
     * @param previewModeEnabled true if the call must change nothing
     * @return the result
     * @throws IOException on errors
     */
    public OUTPUT handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable INPUT inputObject,
                          boolean previewModeEnabled ) throws IOException {
        return null;
    }

    /**
     * A handler for a path token that is a value, for example a ticket ID: the generic handler of its parent.
     * @param <INPUT> the type of the request body
     * @param <OUTPUT> the type of the result
     * @param <TOKEN> the type of the token's value
     */
    public abstract static class WithCurrentPathToken<INPUT, OUTPUT, TOKEN> extends RequestHandlerBase<INPUT, OUTPUT> {

        private final ThreadLocal<TOKEN> current = new ThreadLocal<>();

        /**
         * @param names the names of the handler
         */
        public WithCurrentPathToken( String... names ) {
            super( names );
        }

        /**
         * @param token the token
         * @return the token's value
         */
        public abstract TOKEN typeFor( String token );

        @Override
        public void setCurrentPathToken( String token ) {
            current.set( token == null ? null : typeFor( token ) );
        }

        @Override
        public Object getCurrentPathTokenValue() {
            return current.get();
        }

        @Override
        public OUTPUT handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable INPUT inputObject,
                              @Nonnull List<String> pathTokens, boolean previewModeEnabled ) throws IOException {
            return handle( request, response, inputObject, current.get(), pathTokens, previewModeEnabled );
        }

        /**
         * Handles a request.
         * @param request the request
         * @param response the response
         * @param inputObject the request body, or null
         * @param token the value of the handler's path token
         * @param pathTokens the path tokens after the handler's own, in lower case
         * @param previewModeEnabled true if the call must change nothing
         * @return the result
         * @throws IOException on errors
         */
        public OUTPUT handle( HttpServletRequest request, HttpServletResponse response, @Nullable INPUT inputObject, @Nullable TOKEN token,
                              List<String> pathTokens, boolean previewModeEnabled ) throws IOException {
            return handle( request, response, inputObject, token, previewModeEnabled );
        }

        /**
         * Handles a request.
         * @param request the request
         * @param response the response
         * @param inputObject the request body, or null
         * @param token the value of the handler's path token
         * @param previewModeEnabled true if the call must change nothing
         * @return the result
         * @throws IOException on errors
         */
        public OUTPUT handle( HttpServletRequest request, HttpServletResponse response, @Nullable INPUT inputObject, @Nullable TOKEN token,
                              boolean previewModeEnabled ) throws IOException {
            return null;
        }
    }

    /**
     * A handler below a handler with a path token, which gets the parent's token value.
     * @param <INPUT> the type of the request body
     * @param <OUTPUT> the type of the result
     * @param <TOKEN> the type of the parent's token value
     */
    public abstract static class WithParentPathToken<INPUT, OUTPUT, TOKEN> extends RequestHandlerBase<INPUT, OUTPUT> {

        private final ThreadLocal<TOKEN> parent = new ThreadLocal<>();

        /**
         * @param names the path tokens the handler answers to
         */
        public WithParentPathToken( String... names ) {
            super( names );
        }

        /**
         * @param value the parent's token value
         */
        @SuppressWarnings( "unchecked" )
        public void setParentPathTokenValue( Object value ) {
            parent.set( (TOKEN)value );
        }

        @Override
        public OUTPUT handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable INPUT inputObject,
                              @Nonnull List<String> pathTokens, boolean previewModeEnabled ) throws IOException {
            return handle( request, response, inputObject, parent.get(), pathTokens, previewModeEnabled );
        }

        /**
         * Handles a request.
         * @param request the request
         * @param response the response
         * @param inputObject the request body, or null
         * @param parentToken the value of the parent's path token
         * @param pathTokens the path tokens after the handler's own, in lower case
         * @param previewModeEnabled true if the call must change nothing
         * @return the result
         * @throws IOException on errors
         */
        public OUTPUT handle( HttpServletRequest request, HttpServletResponse response, @Nullable INPUT inputObject, @Nullable TOKEN parentToken,
                              List<String> pathTokens, boolean previewModeEnabled ) throws IOException {
            return handle( request, response, inputObject, parentToken, previewModeEnabled );
        }

        /**
         * Handles a request.
         * @param request the request
         * @param response the response
         * @param inputObject the request body, or null
         * @param parentToken the value of the parent's path token
         * @param previewModeEnabled true if the call must change nothing
         * @return the result
         * @throws IOException on errors
         */
        public OUTPUT handle( HttpServletRequest request, HttpServletResponse response, @Nullable INPUT inputObject, @Nullable TOKEN parentToken,
                              boolean previewModeEnabled ) throws IOException {
            return null;
        }
    }
}
