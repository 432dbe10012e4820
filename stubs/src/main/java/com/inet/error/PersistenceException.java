// Stand-in for the platform's unchecked exception of the persistence, written from the program's calls; not the maker's code.
package com.inet.error;

import javax.annotation.Nullable;

/**
 * Unchecked exception of the persistence layer.
 */
public class PersistenceException extends RuntimeException implements HasErrorCode {

    private final ErrorCode code;

    /**
     * @param cause the cause
     */
    public PersistenceException( Throwable cause ) {
        this( cause, null );
    }

    /**
     * @param message the message
     */
    public PersistenceException( String message ) {
        super( message );
        this.code = null;
    }

    /**
     * @param message the message
     * @param cause the cause
     */
    public PersistenceException( String message, Throwable cause ) {
        super( message, cause );
        this.code = null;
    }

    private PersistenceException( Throwable cause, @Nullable ErrorCode code ) {
        super( cause == null ? null : cause.getMessage(), cause );
        this.code = code;
    }

    /**
     * @param cause the cause
     * @param code the error code
     * @return the exception
     */
    public static PersistenceException createWithCode( Throwable cause, ErrorCode code ) {
        return new PersistenceException( cause, code );
    }

    @Override
    public int getErrorCode() {
        return code == null ? 0 : code.getErrorCodeNumber();
    }
}
