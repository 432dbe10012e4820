package com.inet.helpdesk.core.data;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A {@link ReactivationListener} will be informed if a ticket was reactivated. This can only be used to trigger some
 * action if a ticket was reactivated. Never add some action that will reactivate a other field than the
 * deadline_reaktivierung. This may cause a endless loop.
 * 
 *
 */
public interface ReactivationListener
{

    /**
     * This method is called if a ticket is reactivated.
     * 
     * @param connection The connection of the running transaction
     * @param ticketID the ticket that is reactivated
     * @throws SQLException an exception that is forwarded
     */
    public void ticketReactivated( Connection connection, int ticketID ) throws SQLException;
}
