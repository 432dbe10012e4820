// Stand-in for the platform's sign-in method, written from the program's calls; not the maker's code.
package com.inet.authentication;

import java.util.Locale;

/**
 * A way to sign in, registered by a plugin.
 */
public interface AuthenticationProvider {

    /**
     * @return the name that the authentication settings use
     */
    String name();

    /**
     * @param locale the language, null for the default
     * @return the name to show
     */
    String getDisplayName( Locale locale );

    /**
     * @return the order among the providers, low first
     */
    int getPriority();
}
