/*
 * Returns the content of one step of a ticket to a mobile client, together with the ticket
 * version, the users in the ticket and the caller's ticket permissions. The ticket is loaded in
 * the supporter context and must exist and be readable. The session is then logged into the ticket
 * and the permissions are read again. Step content is fetched only when the step id belongs to the
 * requested ticket. Quoted attachment links in that content are rewritten, and HTML content also
 * has its styles inlined.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.ReaStepContentRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.ReaStepContentResponseData;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handler for MobileRPCServerPlugin
 *
 */
public class ReaStepContentHandler extends AbstractMobileRPCHandler<ReaStepContentRequestData, ReaStepContentResponseData> {

	public static final String COMMAND = "mobile_getreastepcontent";

	public ReaStepContentHandler( MobileRPCServerPlugin mobileRPCServerPlugin )
	{
		super( mobileRPCServerPlugin );
	}

	@Override
	public String getCommand()
	{
		return COMMAND;
	}

	@Override
	protected ReaStepContentResponseData handleRequest( HttpServletRequest request, ReaStepContentRequestData input, MobileRPCLocalization localization )
			throws ClientMessageException, ServerDataException
	{
		int sessionId = SessionUtils.getIntSessionID( request );
		int ticketId = input.getTicketId();
		int reaStepId = input.getReaStepId();

		TicketDataConnector ticketDataConnector = mobileRPCServerPlugin.getTicketDataConnector();
		Ticket ticket = ticketDataConnector.getTicket( ContextType.supporter, ticketId, TicketDataConnector.TicketText.LASTSTEP );
		if( ticket == null )
		{
			throw new ClientMessageException( localization.getTranslation( "error.ticket_does_not_exist" ) );
		}

		TicketPermissionsInfo permissions = ticketDataConnector.getTicketPermissionsInfo( ticket, sessionId, ContextType.supporter );
		// An unreadable ticket gets the same message as a missing one, so the response does not
		// show whether the ticket exists.
		if( !permissions.isReadable() )
		{
			throw new ClientMessageException( localization.getTranslation( "error.ticket_does_not_exist" ) );
		}
		// Logging in happens only after the read check, so a session without read access is never
		// logged into the ticket.
		ticketDataConnector.logIntoTicket( ticketId, sessionId );

		// update permissions as they may have changed now
		permissions = ticketDataConnector.getTicketPermissionsInfo( ticket, sessionId, ContextType.supporter );

		// add all participants that could be found here useing user ids
		ArrayList<UserAccount> usersInTicketIds = ticketDataConnector.getUsersInTicket( ticketId );
		// find all the corresponding users.
		ArrayList<User> usersInTicket = new ArrayList<User>();
		// Each account is converted to the shared User model, in the order the connector returns
		// them.
		for( UserAccount userAccount : usersInTicketIds )
		{
			User userInfoById = UserModelConverter.convertUserAccount( userAccount );
			usersInTicket.add( userInfoById );
		}

		// send the requested rea step, only if it belongs to this ticket
		ReaStep reaStep = null;
		// Matching against this ticket's own steps keeps a step id from another ticket from
		// returning content. With no match, reaStep stays null and so does content.
		for( ReaStep step : ticketDataConnector.getReaSteps( ContextType.supporter, ticketId ) )
		{
			if( step.getReaStepId() == reaStepId )
			{
				reaStep = step;
				break;
			}
		}
		String content = reaStep != null ? ticketDataConnector.getReaStepContent( reaStepId ) : null;

		if( content != null )
		{
			// replace relevant stuff
			content = content.replace( "\"/Attachments_", "\"images/Attachments_" );
			// Together with the line above, this turns a quoted "/Attachments_x reference into
			// "images/Attachments_x and "/Attachments/x into "../Attachments/x. Only occurrences
			// that start with a double quote change.
			content = content.replace( "\"/Attachments/", "\"../Attachments/" );

			// content is only non-null when a matching step was found, so reaStep is set at this
			// point.
			if( reaStep.isHtmlContent() )
			{
				// now convert the content: Move relevant style tags to style attributes
				content = HtmlConverter.html2inlinedHtml( content, false );
			}
		}

		// Content is null in the response when the step was not found or had no content. The
		// version sent is that of the ticket loaded at the start of the request.
		ReaStepContentResponseData rsrd = new ReaStepContentResponseData( content, ticket.getVersion(), usersInTicket, permissions );

		return rsrd;
	}

}
