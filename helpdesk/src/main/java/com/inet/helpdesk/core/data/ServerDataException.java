package com.inet.helpdesk.core.data;

/**
 * An error while reading or writing the data of the server, with its cause.
 */
public class ServerDataException extends Exception
{
    /**
     * @param cause the cause
     */
    public ServerDataException( Throwable cause )
    {
        super( cause == null ? null : cause.getMessage(), cause );
    }

    /**
     * @param message the message
     * @param cause the cause
     */
    public ServerDataException( String message, Throwable cause )
    {
        super( message, cause );
    }

    /**
     * @param message the message
     */
    public ServerDataException( String message )
    {
        super( message );
    }
}
