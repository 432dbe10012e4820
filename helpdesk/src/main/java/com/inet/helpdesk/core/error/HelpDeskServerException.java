package com.inet.helpdesk.core.error;

import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;

/**
 * An error of the help desk server, with its error code.
 */
public class HelpDeskServerException extends Exception implements HasErrorCode
{
    private final int code;

    /**
     * @param message the message
     * @param cause the cause
     * @param code the error code
     */
    public HelpDeskServerException( String message, Throwable cause, ErrorCode code )
    {
        this( message, cause, code.getErrorCodeNumber() );
    }

    /**
     * @param cause the cause
     * @param code the error code
     */
    public HelpDeskServerException( Throwable cause, ErrorCode code )
    {
        this( cause, code.getErrorCodeNumber() );
    }

    /**
     * @param message the message
     * @param code the error code
     */
    public HelpDeskServerException( String message, ErrorCode code )
    {
        this( message, code.getErrorCodeNumber() );
    }

    /**
     * @param message the message
     * @param cause the cause
     * @param code the number of the error code
     */
    public HelpDeskServerException( String message, Throwable cause, int code )
    {
        super( message, cause );
        this.code = code;
    }

    /**
     * @param cause the cause
     * @param code the number of the error code
     */
    public HelpDeskServerException( Throwable cause, int code )
    {
        super( cause );
        this.code = code;
    }

    /**
     * @param message the message
     * @param code the number of the error code
     */
    public HelpDeskServerException( String message, int code )
    {
        super( message );
        this.code = code;
    }

    @Override
    public int getErrorCode()
    {
        return code;
    }
}
