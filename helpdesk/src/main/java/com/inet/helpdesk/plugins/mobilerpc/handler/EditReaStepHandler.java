/*
 * Handles the mobile command that replaces the text of one step of a ticket for the calling
 * supporter session. It loads the ticket through the plugin's ticket data connector, checks the
 * session's permissions on it, and logs the session into the ticket when it is readable. It then
 * confirms that the step id belongs to that ticket before writing the new content. The connector
 * comes from the plugin, so the plugin's init must have run before a request arrives.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.EditReaStepRequestData;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;

public class EditReaStepHandler extends AbstractMobileRPCHandler<EditReaStepRequestData, Void>
{
    /**
     * Command for the client.
     */
    public static final String COMMAND = "mobile_editreastepcontent";

    /**
     * Creates a new instance of EditReaStepHandler.
     *
     * @param serverPlugin {@link MobileRPCServerPlugin}
     */
    public EditReaStepHandler( MobileRPCServerPlugin serverPlugin )
    {
        super( serverPlugin );
    }

    @Override
    public String getCommand()
    {
        return COMMAND;
    }

    @Override
    protected Void handleRequest( HttpServletRequest request, EditReaStepRequestData input, MobileRPCLocalization localization )
            throws ClientMessageException, ServerDataException
    {
        // The session id is what the permission checks and the ticket login below are keyed on.
        int sessionId = SessionUtils.getIntSessionID( request );

        int tid = input.getTicketId();
        int id = input.getReaStepId();

        TicketDataConnector dataConnector = mobileRPCServerPlugin.getTicketDataConnector();
        Ticket ticket = dataConnector.getTicket( ContextType.supporter, tid, TicketDataConnector.TicketText.LASTSTEP );
        if( ticket == null )
        {
            throw new ClientMessageException( localization.getTranslation( "error.ticket_does_not_exist" ), true );
        }
        TicketPermissionsInfo permissionInfo = dataConnector.getTicketPermissionsInfo( ticket, sessionId, ContextType.supporter );
        // Only a readable ticket is logged into, and the permissions are then read again because
        // the login may change them.
        if( permissionInfo.isReadable() )
        {
            dataConnector.logIntoTicket( tid, sessionId );
            permissionInfo = dataConnector.getTicketPermissionsInfo( ticket, sessionId, ContextType.supporter );
        }
        // -1 is the inquiry; any other step must be one of this ticket's steps
        if( !permissionInfo.isReadable() || ( id != -1 && dataConnector.getReaSteps( ContextType.supporter, tid ).stream().noneMatch( step -> step.getReaStepId() == id ) ) )
        {
            // This is the same message as for a missing ticket, so an unreadable ticket or a
            // foreign step looks to the client like a missing ticket; for example, step 42 on a
            // ticket whose steps are 7 and 9 ends here.
            throw new ClientMessageException( localization.getTranslation( "error.ticket_does_not_exist" ), true );
        }
        String content = input.getReaStepContent();
        dataConnector.updateReaStepContent( tid, id, content );
        // The handler's result type is Void, so null is the only value it can return.
        return null;
    }

}
