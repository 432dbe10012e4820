/*
 * Error codes for ticket processes; each constant carries a fixed number that getErrorCodeNumber
 * returns, with DEAD_PATH as 544.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.api.model;

import com.inet.error.ErrorCode;

public enum TicketProcessErrorCodes implements ErrorCode
{

    DEAD_PATH(544);

    private int code;

    private TicketProcessErrorCodes( int code )
    {
        this.code = code;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCodeNumber()
    {
        return code;
    }

}
