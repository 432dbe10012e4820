// Stand-in for the platform's forbidden-access error, written from the program's calls; not the maker's code.
package com.inet.authentication;

import com.inet.permissions.AccessDeniedException;

/**
 * Thrown if the signed in user may not access something (HTTP 403).
 */
public class AccessForbiddenException extends AccessDeniedException {

    private static final long serialVersionUID = 1L;

    /**
     * Without message.
     */
    public AccessForbiddenException() {
        super( "Access forbidden." );
    }

    /**
     * @param message the message
     */
    public AccessForbiddenException( String message ) {
        super( message );
    }
}
