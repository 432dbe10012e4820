// Stand-in for the platform's ClientMessageException, written from the program's calls; not the maker's code.
package com.inet.http;

/**
 * An error whose message is meant for the user of the client; the servlets answer it with its message.
 */
public class ClientMessageException extends RuntimeException {

    private final boolean expected;

    /**
     * @param message the message for the user
     */
    public ClientMessageException( String message ) {
        this( message, false );
    }

    /**
     * @param message the message for the user
     * @param expected true if the error is part of the normal flow and needs no logging
     */
    public ClientMessageException( String message, boolean expected ) {
        super( message );
        this.expected = expected;
    }

    /**
     * @param message the message for the user
     * @param cause the cause
     */
    public ClientMessageException( String message, Throwable cause ) {
        super( message, cause );
        this.expected = false;
    }
}
