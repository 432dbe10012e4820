package com.inet.helpdesk.plugin;

/**
 * Exception that is thrown if the creation or the injection process of an object failed.
 *
 */
public class InjectException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Create exception.
     *
     * @param cause the root exception
     */
    public InjectException( Throwable cause ) {
        // The message is taken from the cause's toString(), as Exception(Throwable) does.
        super( cause );
    }
}
