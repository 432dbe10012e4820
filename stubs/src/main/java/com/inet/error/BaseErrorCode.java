// Stand-in for the platform's basic error codes, written from the program's calls; not the maker's code.
package com.inet.error;

/**
 * Basic error codes of access checks.
 */
public enum BaseErrorCode implements ErrorCode {
    /** The user has no access. */
    forbidden( 403 ),
    /** The file does not exist or the user has no access to it. */
    AccessDeniedOrFileNotExists( 404 ),
    /** No user is logged in. */
    UserNotLoggedIn( 401 ),
    /** The user must log in first. */
    UserLoginRequired( 4010 );

    private final int number;

    BaseErrorCode( int number ) {
        this.number = number;
    }

    @Override
    public int getErrorCodeNumber() {
        return number;
    }
}
