// Stand-in for the platform's web API access provider, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api;

import com.inet.plugin.NamedExtension;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lets a plugin grant web API access to requests without a signed-in user, for example with a token.
 */
public interface WebAPIAccessProvider extends NamedExtension {

    /**
     * @return the provider's name
     */
    @Nonnull
    String getExtensionName();

    /**
     * @param request the request
     * @param response the response
     * @return true if this provider takes care of the request
     */
    boolean isWebApiAccessGranted( HttpServletRequest request, HttpServletResponse response );

    /**
     * @param apiExtension the extension the request goes to
     * @param request the request
     * @param response the response
     * @param pathTokens the path's tokens below the extension
     * @return true if the request may use the extension
     */
    boolean isAccessToExtensionGranted( WebAPIExtension apiExtension, HttpServletRequest request, HttpServletResponse response, List<String> pathTokens );

    /**
     * @param handler the handler that will run
     * @param request the request
     * @param response the response
     * @param pathTokens the path's tokens
     * @return the user scope to run the handler in, or null for none
     */
    default UserAccountScope getUserAccountScopeForHandler( RequestHandlerBase<?, ?> handler, HttpServletRequest request, HttpServletResponse response,
                                                            List<String> pathTokens ) {
        return null;
    }

    /**
     * Called after a handler ran.
     * @param <R> the result type
     * @param handler the handler
     * @param request the request
     * @param response the response
     * @param typedResponse the handler's result
     */
    default <R> void postProcessRequest( RequestHandlerBase<?, R> handler, HttpServletRequest request, HttpServletResponse response,
                                         @Nullable R typedResponse ) {
        // nothing by default
    }
}
