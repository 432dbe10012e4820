package com.inet.helpdesk.plugins.setupwizard.migrators;

/**
 * Thrown when an exception occurs during data migration.
 *
 */
public class MigrationException extends Exception {

    /**
     * Constructor. Exception's message will be taken from cause.
     */
    public MigrationException(Throwable exceptionCause) {
        // The message becomes the cause's toString(), or null when the cause is null.
        super(exceptionCause);
    }

    /**
     * Constructor with a custom message.
     */
    public MigrationException(String customMessageForCause) {
        super(customMessageForCause);
    }
}
