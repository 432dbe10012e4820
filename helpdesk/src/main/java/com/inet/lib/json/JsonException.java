package com.inet.lib.json;

/**
 * Thrown when JSON or BON data can't be read or written, or can't be bound to the requested Java type.
 */
public class JsonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the error text
     */
    public JsonException( String message ) {
        super( message );
    }

    /**
     * @param message the error text
     * @param cause the cause
     */
    public JsonException( String message, Throwable cause ) {
        super( message, cause );
    }

    /**
     * Returns the throwable itself if it is a JsonException, else a JsonException that wraps it.
     * @param cause the cause
     * @return the exception to throw
     */
    public static JsonException create( Throwable cause ) {
        if( cause instanceof JsonException ) {
            return (JsonException)cause;
        }
        return new JsonException( String.valueOf( cause ), cause );
    }
}
