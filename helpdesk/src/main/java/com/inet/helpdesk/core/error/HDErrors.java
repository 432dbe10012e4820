package com.inet.helpdesk.core.error;

import javax.annotation.Nonnull;

import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.permissions.AccessDeniedException;

/**
 * Creates the exceptions for the errors of ticket operations.
 */
public class HDErrors
{
    private HDErrors()
    {
    }

    /**
     * @param error the error of an action check
     * @return the exception to throw for it
     */
    public static RuntimeException createExceptionForCode( @Nonnull ActionCheckError error )
    {
        return createExceptionForCode( error.getErrorMessage(), error.getErrorCode() );
    }

    /**
     * @param message the message
     * @param code the error code
     * @return the exception to throw for it: an access denied exception for a refused access, else an illegal
     *         state exception with the code
     */
    public static RuntimeException createExceptionForCode( String message, @Nonnull ErrorCode code )
    {
        if( code == BaseErrorCode.forbidden )
        {
            return new AccessDeniedException( message );
        }
        return new IllegalStateExceptionWithErrorCode( message, code );
    }

    /**
     * @param message the message
     * @return the exception for an operation that the state of the ticket does not allow
     */
    public static IllegalStateExceptionWithErrorCode createIllegalTicketStateException( String message )
    {
        return new IllegalStateExceptionWithErrorCode( message, HelpDeskErrorCodes.TICKET_OPERATION_NOT_POSSIBLE_WRONG_STATE );
    }
}
