/*
 * Turns a numeric "touchedticket" token value into a ticket recipient filter.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.data.userfilter.TicketRecipientFilter;
import com.inet.helpdesk.data.userfilter.UserFilter;

/**
 * UserFilterTokenMatcher for the token "touchedticket"
 */
public class TouchedTicketUFTM extends UserFilterTokenMatcher
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getToken()
    {
        return "touchedticket";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected UserFilter createFilter( String value )
    {
        // Values that do not parse as an int, such as "abc" or an empty string, give null and no
        // filter.
        try
        {
            Integer.valueOf( value );
        }
        catch( NumberFormatException exc )
        {
            return null;
        }

        try
        {
            return new TicketRecipientFilter( value );
        }
        catch( ServerDataException e )
        {
            // A ServerDataException from building the filter is passed on through
            // ErrorCode.throwAny rather than being swallowed.
            ErrorCode.throwAny( e );
            return null;
        }
    }
}
