package com.inet.helpdesk.core;

import com.inet.error.HasErrorCode;

/**
 * Like a ServerDataException, but for runtime-data.
 *
 */
public class HelpDeskServerException extends Exception implements HasErrorCode
{
    /**
     * Default error code
     */
    public static final int MAIL_ACCOUNT_OPEN_ERROR = 7001;

    /**
     * Default error code
     */
    public static final int MAIL_ACCOUNT_CLOSE_ERROR = 7002;

    /**
     * Default error code
     */
    public static final int MAIL_CREATION_ERROR = 7003;

    /**
     * Default error code
     */
    public static final int SQL_CONNECTION_INIT_ERROR = 7010;

    /**
     * Default error code
     */
    public static final int SQL_CONNECTION_TEST_ERROR = 7011;

    /**
     * Default error code
     */
    public static final int SQL_EXECUTION_ERROR = 7012;

    /**
     * Default error code
     */
    public static final int TIMER_EXECUTION_ERROR = 7020;

    /**
     * Default error code
     */
    public static final int TIMER_THREAD_ERROR = 7021;

    /**
     * Default error code
     */
    public static final int UNFINISHED_PROCESS_ERROR = 7022;

    /**
     * Default error code
     */
    public static final int ATTACHMENT_FILE_ERROR = 7030;

    /**
     * Default error code
     */
    public static final int ATTACHMENT_DATA_ERROR = 7031;

    /**
     * Default error code
     */
    public static final int ATTACHMENT_DATABASE_ERROR = 7032;

    /**
     * Default error code
     */
    public static final int FATAL_ERROR = 7777;

    /**
     * Assigned only in the constructors and never checked. The constants above are conventions,
     * and any int is accepted.
     */
    private int code;

    /**
     * Instantiates a new help desk server error.
     *
     * @param message the message
     * @param cause the cause
     * @param code the error code
     */
    public HelpDeskServerException( String message, Throwable cause, int code )
    {
        super( message, cause );
        this.code = code;
    }

    /**
     * Instantiates a new help desk server error.
     *
     * @param cause the cause
     * @param code the error code
     */
    public HelpDeskServerException( Throwable cause, int code )
    {
        // Throwable then uses cause.toString() as the message, or null if cause is null.
        super( cause );
        this.code = code;
    }

    /**
     * Instantiates a new help desk server error.
     *
     * @param cause the cause
     * @param code the error code
     */
    public HelpDeskServerException( String cause, int code )
    {
        // Here the string is only the message. No cause is attached, so getCause() returns null
        // unless initCause is called later.
        super( cause );
        this.code = code;
    }

    /**
     * Returns the code given to the constructor, unchanged.
     */
    @Override
    public int getErrorCode()
    {
        return code;
    }
}
