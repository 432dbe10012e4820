/*
 * Maps the "touchedticket" search tag to a ticket recipient filter for the given ticket number,
 * returning null for values that do not parse as an integer.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.data.userfilter.TicketRecipientFilter;
import com.inet.helpdesk.data.userfilter.UserFilter;

public class TouchedTicketUFTM extends UserFilterTokenMatcher {

    @Override
    public String getTag() {
        return "touchedticket";
    }

    public String getDisplayName() {
        return "touchedticket";
    }

    @Override
    protected UserFilter createFilter( String value ) {
        try {
            Integer.valueOf( value );
        } catch( NumberFormatException exc ) {
            return null;
        }
        try {
            return new TicketRecipientFilter( value );
        } catch( ServerDataException e ) {
            ErrorCode.throwAny( e );
        }
        return null;
    }
}
