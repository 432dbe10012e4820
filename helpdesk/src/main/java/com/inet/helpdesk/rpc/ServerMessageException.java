package com.inet.helpdesk.rpc;

import java.io.IOException;

/**
 * A message that the server sent back as an error answer (content type application/helpdesk-error-json),
 * together with the HTTP status of that answer.
 */
public class ServerMessageException extends IOException {

    private final int statusCode;

    /**
     * @param message the server's message
     * @param statusCode the HTTP status code of the answer
     */
    public ServerMessageException( String message, int statusCode ) {
        super( message );
        this.statusCode = statusCode;
    }

    /**
     * @return the HTTP status code of the server's answer
     */
    public int getStatusCode() {
        return statusCode;
    }
}
