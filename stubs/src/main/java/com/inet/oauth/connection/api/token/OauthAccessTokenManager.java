// Stand-in for the platform's OAuth access tokens; no outside sign-in service is reached, written from the program's calls; not the maker's code.
package com.inet.oauth.connection.api.token;

import java.util.function.Consumer;

/**
 * Gets OAuth access tokens from an outside provider. This stand-in reaches no outside sign-in service: it never has a
 * token, so a connection that needs one fails to sign in as it would without a provider.
 */
public class OauthAccessTokenManager {

    private OauthAccessTokenManager() {
    }

    /**
     * @param provider the OAuth provider
     * @param refreshToken the refresh token of the account
     * @param minValiditySeconds how long the token must stay valid
     * @param refreshTokenSaver saves a new refresh token
     * @return the access token; always null here
     */
    public static String getAccessToken( Object provider, String refreshToken, int minValiditySeconds, Consumer<String> refreshTokenSaver ) {
        return null;
    }

    /**
     * @param provider the OAuth provider
     * @param scopes the scopes
     * @param minValiditySeconds how long the token must stay valid
     * @return the access token; always null here
     */
    public static String getAccessTokenWithClientCredentials( Object provider, String scopes, int minValiditySeconds ) {
        return null;
    }

    /**
     * Forgets a token that the server rejected.
     * @param accessToken the token
     */
    public static void removeAccessToken( String accessToken ) {
        // no tokens are kept
    }
}
