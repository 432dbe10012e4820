/*
 * Stores a new inquiry sent by an end user, including uploaded attachments. The submitted field
 * map gets the caller's id and a prepared preview text: attachment links turned back from relative
 * to absolute and, for HTML input, wrapped in a full document with a style block for the default
 * font. Attachment handling lives in a Consumer passed to createNewTicket along with the fields;
 * it reads the request's multipart parts, attaches them to the first step whose state id is 0 and
 * converts external images in HTML text. A ServerDataException inside the consumer is written to
 * the response instead of being thrown.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.SaveInquiryRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.SaveInquiryResponseData;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AttachmentDescription;
import com.inet.usersandgroups.api.user.UserAccount;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

/**
 * save new inquiry from the client
 *
 */
public class SaveInquiryHandler
		extends
		AbstractTicketListHandler<SaveInquiryRequestData, SaveInquiryResponseData>
{
	private static final String COMMAND = "web_saveinquiry";

	/**
	 * Attaches uploaded files and external images to ticket steps; it is created once with the
	 * handler.
	 */
	private TicketAttachmentAdder adder = new TicketAttachmentAdder();

	@Override
	public String getMethodName()
	{
		return COMMAND;
	}

	@Override
	protected SaveInquiryResponseData handleRequest(
			final HttpServletRequest request,
			HttpServletResponse response,
			final SaveInquiryRequestData input,
			UserAccount currentUser )
			throws ClientMessageException, ServerDataException
	{
		final SaveInquiryResponseData responseData = new SaveInquiryResponseData();
		final ServerPluginManager spm = ServerPluginManager.getInstance();
		TicketDataConnector ticketDataConnector = spm
				.getSingleInstance( TicketDataConnector.class );
		HashMap<String, String> fields = input.getValues();

		// Replaces any user id the client sent, so the stored user id is always the caller's.
		fields.put( Field.USERDATA_USERID.name(),
				String.valueOf( currentUser.getID() ) );

		String previewText = fields.get( Field.TICKETDATA_PREVIEW.name() );
		if( previewText != null )
		{
			// Undoes the relative rewrite made for display, e.g. "../Attachments/5 becomes
			// "/Attachments/5 again.
			previewText = previewText.replace( "\"../Attachments/",
					"\"/Attachments/" );
			previewText = previewText.replace( "\"../Attachments_",
					"\"/Attachments_" );
			if( input.getHtmlFields() != null && input.getHtmlFields()
					.contains( Field.TICKETDATA_PREVIEW.name() ) )
			{
				// A fragment gets a full html, head and body frame; text that already contains
				// "<body" is kept as it is, and the style block below then lands only if it also
				// has a "<head>" tag.
				if( previewText.indexOf( "<body" ) == -1 )
				{
					previewText = "<html><head></head><body>" + previewText
							+ "</body></html>";
				}
				ServerValuesConnector svc = spm.getSingleInstance(
						ServerValuesConnector.class );
				Font defaultFont = svc.getDefaultFont();
				// Without a default font the text is stored with no style block.
				if( defaultFont != null )
				{
					// Example: a 10 pt default font named Serif gives
					// body{font-size:10pt;font-family:Serif;...}, inserted right after the opening
					// head tag.
					String styleTag = "<style>\np.hddefault{margin-top:0px;margin-bottom:0px;}";
					styleTag += "\nbody{font-size:" + defaultFont.getSize()
							+ "pt;font-family:" + defaultFont.getName()
							+ ";font-style:normal;font-weight:normal;line-height:normal;}";
					styleTag += "</style>";
					previewText = previewText.replace( "<head>",
							"<head>\n" + styleTag );
				}

			}
			fields.put( Field.TICKETDATA_PREVIEW.name(), previewText );
		}

		Consumer<Ticket> attachmentAddingConsumer = new Consumer<Ticket>()
		{
			@Override
			public void accept( Ticket ticket )
			{
				// Nothing is attached when no ticket was produced or the attachments plugin is not
				// loaded.
				if( ticket == null || !spm.isPluginLoaded( "attachments" ) )
				{
					return;
				}

				try
				{
					// Keeps each stream handed out by getStream so the finally block can close it
					// after the adder has read it.
					ArrayList<InputStream> openStream = new ArrayList<>();
					List<LargeContent> addedAttachments = new ArrayList<>();
					try
					{
						int attachmentNumber = 0;
						if( input.getAttachments() != null )
						{
							for( AttachmentDescription ad : input
									.getAttachments() )
							{
								try
								{
									// Parts are named by position: the first description maps to
									// attachment0, the next to attachment1. The counter advances
									// before getPart runs, so a part that fails still uses up its
									// index and later parts stay aligned.
									final Part f = request.getPart(
											"attachment" + attachmentNumber++ );
									// The part's stream is opened only when the LargeContent is
									// read; a failure to open is logged and yields null.
									LargeContent lc = new LargeContent(
											new LargeContent.InputStreamProvider()
									{
										@Override
										public InputStream getStream()
										{
											try
											{
												InputStream inputStream = f
														.getInputStream();
												openStream
														.add( inputStream );
												return inputStream;
											}
											catch( Exception e )
											{
												TicketListServerPlugin.LOGGER.error( e );
											}
											return null;
										}

										@Override
										public long getSize()
										{
											return f.getSize();
										}
									} );
									// Maps by constant name, so both attachment type enums must
									// share names; valueOf throws IllegalArgumentException
									// otherwise.
									lc.setContentType(
											LargeContent.LargeContentType
													.valueOf( ad
															.getAttachmentType()
															.name() ) );
									lc.setLastModified( ad.getLastModified() );
									lc.setName( ad.getName() );

									addedAttachments.add( lc );
								}
								catch( IOException | ServletException e )
								{
									// ignore exceptions
								}
							}
						}

						// Text of the newly created ticket; the adder's result may replace it
						// below.
						String stepContent = (String)ticket.getValue(
								Field.TICKETDATA_PREVIEW,
								String.class );
						// Stays -1 when no step has state id 0, and that value is then passed to
						// the adder as it is.
						int stepId = -1;
						List<ReaStep> reaSteps = ticketDataConnector
								.getReaSteps( input.getContext(),
										ticket.getId() );
						for( ReaStep step : reaSteps )
						{
							if( step.getStateId() == 0 )
							{
								stepId = step.getReaStepId();
								break;
							}
						}
						if( !addedAttachments.isEmpty() )
						{
							String resultingStepContent = adder
									.addAttachmentsToTicket(
											request,
											ticket.getId(),
											stepId,
											stepContent,
											addedAttachments.toArray(
													new LargeContent[addedAttachments
															.size()] ) );
							// A null result keeps the previous text for the image conversion that
							// follows.
							if( resultingStepContent != null )
							{
								stepContent = resultingStepContent;
							}
						}
						// External images are converted only for HTML preview text, the same check
						// that added the style block.
						if( stepContent != null
								&& input.getHtmlFields() != null
								&& input.getHtmlFields()
										.contains( Field.TICKETDATA_PREVIEW
												.name() ) )
						{
							adder.convertExternalImagesToAttachments(
									ticket.getId(),
									stepId,
									stepContent );
						}
					}
					finally
					{
						// Runs even when adding fails; each opened stream is closed, and close
						// errors are logged without stopping the loop.
						for( InputStream stream : openStream )
						{
							try
							{
								stream.close();
							}
							catch( IOException e )
							{
								TicketListServerPlugin.LOGGER.error( e );
							}
						}
					}
				}
				catch( ServerDataException e )
				{
					// The error goes back through the response with the ticket id; a null or empty
					// message becomes "Error".
					responseData.setTicket( ticket.getId() );
					String localizedMessage = e.getLocalizedMessage();
					if( localizedMessage == null
							|| localizedMessage.isEmpty() )
					{
						localizedMessage = "Error";
					}
					responseData.setErrormessage( localizedMessage );
				}
			}
		};

		// Only createInquiry creates a ticket; any other action returns an empty response.
		switch( input.getAction() )
		{
			case createInquiry :
				Ticket t = ticketDataConnector.createNewTicket(
						input.getContext(), currentUser, currentUser, fields,
						input.getHtmlFields(), input.shouldDispatch(),
						attachmentAddingConsumer );
				// Records the id of the new ticket, the same field that the consumer's error path
				// sets.
				responseData.setTicket( t.getId() );
				break;
			default :
				break;
		}
		return responseData;
	}
}
