/*
 * Fixed numeric codes for help desk server errors; each constant keeps its number, which the
 * exceptions with an error code report through getErrorCodeNumber.
 */
package com.inet.helpdesk.core.error;

import com.inet.error.ErrorCode;

/**
 * The error codes of the help desk server.
 */
public enum HelpDeskErrorCodes implements ErrorCode
{
    /**
     * Codes are grouped by area in steps of ten: 700x mail, 701x SQL, 702x timers and processes,
     * 703x attachments, 704x tickets.
     */
    MAIL_ACCOUNT_OPEN_ERROR( 7001 ),
    MAIL_ACCOUNT_CLOSE_ERROR( 7002 ),
    MAIL_CREATION_ERROR( 7003 ),
    SQL_CONNECTION_INIT_ERROR( 7010 ),
    SQL_CONNECTION_TEST_ERROR( 7011 ),
    SQL_EXECUTION_ERROR( 7012 ),
    TIMER_EXECUTION_ERROR( 7020 ),
    TIMER_THREAD_ERROR( 7021 ),
    UNFINISHED_PROCESS_ERROR( 7022 ),
    ATTACHMENT_FILE_ERROR( 7030 ),
    ATTACHMENT_DATA_ERROR( 7031 ),
    ATTACHMENT_DATABASE_ERROR( 7032 ),
    TICKET_FIELD_VALUE_NOT_VALID( 7040 ),
    TICKET_DATA_CORRUPTED_DETAILS( 7041 ),
    TICKET_OPERATION_NOT_POSSIBLE_WRONG_STATE( 7042 ),
    TICKET_OPERATION_NOT_POSSIBLE_WRONG_SETTING( 7043 ),
    TICKET_OPERATION_NOT_POSSIBLE_CORRUPTED_SETTING( 7044 ),
    FATAL_ERROR( 7777 );

    private final int number;

    HelpDeskErrorCodes( int number )
    {
        this.number = number;
    }

    /**
     * For example, TICKET_OPERATION_NOT_POSSIBLE_WRONG_STATE yields 7042, which
     * IllegalStateExceptionWithErrorCode.getErrorCode passes on.
     */
    @Override
    public int getErrorCodeNumber()
    {
        return number;
    }
}
