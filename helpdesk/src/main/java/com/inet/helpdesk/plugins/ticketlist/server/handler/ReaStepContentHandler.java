package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.ReaStepContentRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.ReaStepContentResponseData;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Get the content of a single step of a ticket
 *
 */
public class ReaStepContentHandler
		extends
		AbstractTicketListHandler<ReaStepContentRequestData, ReaStepContentResponseData>
{

	/**
	 * Command name that routes a client request to this handler.
	 */
	public static final String COMMAND = "web_getreastepcontent";

	@Override
	public String getMethodName()
	{
		return COMMAND;
	}

	/**
	 * Returns the content of one step. The content is only read after confirming that the ticket
	 * exists and that the step belongs to it.
	 */
	@Override
	protected ReaStepContentResponseData handleRequest(
			HttpServletRequest request,
			HttpServletResponse response,
			ReaStepContentRequestData input,
			UserAccount currentUser )
			throws ClientMessageException, ServerDataException
	{
		int ticketId = input.getTicketId();
		int reaStepId = input.getReaStepId();
		TicketDataConnector ticketDataConnector = ServerPluginManager
				.getInstance().getSingleInstance(
						TicketDataConnector.class );
		// TicketText.NONE is used because this lookup only checks that the ticket exists in the
		// end-user context.
		Ticket ticket = ticketDataConnector.getTicket( ContextType.enduser,
				ticketId, TicketDataConnector.TicketText.NONE );
		if( ticket == null )
		{
			throw new ClientMessageException(
					TicketListServerPlugin.PLUGIN_MSG.getMsg(
							"error.ticket_does_not_exist" ) );
		}

		// getReaStepContent takes only a step id, so this check keeps a request from reading a
		// step of a different ticket. Both failures produce the same message.
		if( !isStepOfTicket( ticketDataConnector, ticketId, reaStepId ) )
		{
			throw new ClientMessageException(
					TicketListServerPlugin.PLUGIN_MSG.getMsg(
							"error.ticket_does_not_exist" ) );
		}

		String content = ticketDataConnector.getReaStepContent( reaStepId );

		// A null content is returned unchanged.
		if( content != null )
		{
			content = content.replace( "\"/Attachments/", "\"../Attachments/" );
			content = content.replace( "\"/Attachments_",
					"\"../Attachments_" );
			// Whether to inline the HTML is decided by the client's flag, not by the stored
			// ticket.
			if( input.isHtmlContent() )
			{
				content = HtmlConverter.html2inlinedHtml( content, false );
			}
		}

		return new ReaStepContentResponseData( content );
	}

	/**
	 * Checks whether the given step is one of the steps of the given ticket
	 * @param ticketDataConnector the ticket data connector
	 * @param ticketId the ticket ID
	 * @param reaStepId the step ID
	 * @return true if the step belongs to the ticket
	 * @throws ServerDataException if the steps can not be read
	 */
	private static boolean isStepOfTicket( TicketDataConnector ticketDataConnector, int ticketId, int reaStepId )
			throws ServerDataException
	{
		List<ReaStep> reaSteps = ticketDataConnector.getReaSteps( ContextType.enduser, ticketId );
		// A null step list counts as "not a step of this ticket".
		if( reaSteps != null )
		{
			for( ReaStep step : reaSteps )
			{
				if( step.getReaStepId() == reaStepId )
				{
					return true;
				}
			}
		}
		return false;
	}

}
