package com.inet.helpdesk.core.ticketmanager.model.operation;

/**
 * This Exception indicates that the writing of an operation failed but the operation can be performed again.
 *
 */
public class TicketOperationRetryException extends RuntimeException {

    /**
     * This exception is unchecked, so it passes through operation code without declarations.
     * Catching it means the operation may be run again.
     */
    public TicketOperationRetryException( String message ) {
        super( message );
    }

    public TicketOperationRetryException( Throwable cause ) {
        super( cause );
    }

}
