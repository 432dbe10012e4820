/*
 * Handles a ticket-list request that detaches one slave ticket from its master bundle. It gets the
 * ticket access provider, takes write access on the master and then on the slave, and asks the
 * ticket manipulator to unbundle that single slave. Lock failures and rejected unbundles reach the
 * client as ClientMessageException.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.UnbundleTicketRequest;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;

/**
 *  unbundle ticket
 */
public class UnbundleTicket extends AbstractTicketListHandler<UnbundleTicketRequest, Void> {

    @Override
    protected Void handleRequest( HttpServletRequest req, HttpServletResponse response, UnbundleTicketRequest data, UserAccount currentUser )
            throws ClientMessageException, ServerDataException {

        TicketAccessInformationsProvider ticketAccess = //
                ServerPluginManager.getInstance().getSingleInstance( TicketAccessInformationsProvider.class );

        try {
            // A false result means write access was not granted. The client gets the localized
            // lock-failed message with the master id, and the slave is never checked.
            if( !ticketAccess.accessTicketWrite( data.getClientId(), data.getMasterTicketId() ) ) {
                throw new ClientMessageException( //
                        TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.lock.failed", String.valueOf( data.getMasterTicketId() ) ) );
            }

            if( !ticketAccess.accessTicketWrite( data.getClientId(), data.getSlaveTicketId() ) ) {
                throw new ClientMessageException( //
                        TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.lock.failed", String.valueOf( data.getSlaveTicketId() ) ) );
            }

            try {
                // The manipulator takes a list of slaves, so the one id is wrapped to limit the
                // call to this single ticket.
                TicketManager.getManipulator().unbundleTickets( data.getMasterTicketId(),
                        Collections.singletonList( data.getSlaveTicketId() ) );
            } catch( IllegalArgumentException | IllegalStateException iae ) {
                // Argument and state errors from the manipulator are logged at debug level, and
                // their message goes to the client unchanged.
                TicketListServerPlugin.LOGGER.debug( iae );
                throw new ClientMessageException( iae.getMessage() );
            }
        } finally {
            // Runs on success and on every exception path, so the slave ticket is handed back to
            // the access provider even when a lock check or the unbundle fails.
            ticketAccess.leaveTickets( data.getClientId(), new int[]{ data.getSlaveTicketId() } );
        }

        return null;
    }

    @Override
    public String getMethodName() {
        return "ticketlist.extension.links.unbundleticket";
    }

}
