package com.inet.helpdesk.core.error;

import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;

/**
 * An {@link IllegalStateException} with an error code, so the client gets the code with the message.
 */
public class IllegalStateExceptionWithErrorCode extends IllegalStateException implements HasErrorCode
{
    private final ErrorCode code;

    /**
     * @param message the message
     * @param code the error code
     */
    public IllegalStateExceptionWithErrorCode( String message, ErrorCode code )
    {
        super( message );
        this.code = code;
    }

    /**
     * @param message the message
     * @param cause the cause
     * @param code the error code
     */
    public IllegalStateExceptionWithErrorCode( String message, Throwable cause, ErrorCode code )
    {
        super( message, cause );
        this.code = code;
    }

    @Override
    public int getErrorCode()
    {
        return code.getErrorCodeNumber();
    }
}
