// Stand-in for the platform's field validation error, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api;

/**
 * Thrown if a value of a field is not valid. The message is shown to the user.
 */
public class FieldValidationException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message for the user
     */
    public FieldValidationException( String message ) {
        super( message );
    }

    /**
     * @param message the message for the user
     * @param cause the cause
     */
    public FieldValidationException( String message, Throwable cause ) {
        super( message, cause );
    }
}
