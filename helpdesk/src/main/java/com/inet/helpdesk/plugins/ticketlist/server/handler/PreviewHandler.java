/*
 * Returns the preview text of one ticket for the end-user list, either the inquiry text or the
 * last step, depending on a flag in the request. An unknown ticket id becomes a localized client
 * message. Attachment links are rewritten to the relative form, and HTML content is inlined before
 * it is sent together with its HTML flag and the echoed request values.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.PreviewRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.PreviewResponseData;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Show HTML preview
 *
 */
public class PreviewHandler extends
		AbstractTicketListHandler<PreviewRequestData, PreviewResponseData>
{
	private static final String COMMAND = "web_htmlpreview";

	@Override
	public String getMethodName()
	{
		return COMMAND;
	}

	@Override
	protected PreviewResponseData handleRequest( HttpServletRequest request,
			HttpServletResponse response,
			PreviewRequestData input,
			UserAccount currentUser )
			throws ClientMessageException, ServerDataException
	{
		TicketDataConnector ticketDataConnector = ServerPluginManager
				.getInstance().getSingleInstance(
						TicketDataConnector.class );
		// When isPreviewLastStep is true the LASTSTEP text is loaded, otherwise the INQUIRY text.
		Ticket ticket = ticketDataConnector.getTicket( ContextType.enduser,
				input.getTicketId(), input.isPreviewLastStep()
						? TicketDataConnector.TicketText.LASTSTEP : TicketDataConnector.TicketText.INQUIRY );
		if( ticket == null )
		{
			// The localized "ticket does not exist" text is thrown as a client message and no
			// response data is built.
			throw new ClientMessageException(
					TicketListServerPlugin.PLUGIN_MSG.getMsg(
							"error.ticket_does_not_exist" ) );
		}
		boolean htmlContent = ticket.isHtmlContent();
		String content = ticket.getValue( Field.TICKETDATA_PREVIEW,
				String.class );
		// A ticket without preview text sends null content; its HTML flag is still passed on.
		if( content != null )
		{
			// Same rewrite as in InquiryHandler, e.g. "/Attachments_x becomes "../Attachments_x.
			content = content.replace( "\"/Attachments/",
					"\"../Attachments/" );
			content = content.replace( "\"/Attachments_",
					"\"../Attachments_" );
			if( htmlContent )
			{
				// Only HTML content goes through html2inlinedHtml; plain text is sent as it is.
				content = HtmlConverter.html2inlinedHtml( content, false );
			}
		}
		PreviewResponseData responseData = new PreviewResponseData( content, htmlContent );
		// The flag and ticket id of the request are echoed back unchanged.
		responseData.setPreviewLastStep( input.isPreviewLastStep() );
		responseData.setTicketId( input.getTicketId() );
		return responseData;
	}

}
