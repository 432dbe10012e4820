/*
 * Sends a client the preview data of one ticket. The ticket ID and last-text flag from the payload
 * select the data through TicketFunctions. If data is found, author, action description, end date,
 * text, description and attachments are returned under this handler's event name.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPreviewTextData;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPreviewTextResponse;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;

/**
 * Returns preview text of a specific step to a client.
 */
public class TicketPreviewText extends TicketListWebSocketEvent<TicketPreviewTextData>
{
  @Override
  public String getEventName()
  {
    return "ticketlist.ticketpreviewtext";
  }

  @Override
  protected void handleEvent(String clientID, TicketPreviewTextData payload)
  {
    // Without a ticket ID the request ends and the client gets no reply.
    if (payload.getTicketID() == null)
    {
      return;
    }

    // The second argument is the negation of isLastText, so a request for the last text passes
    // false. The third argument is always false here.
    TicketFunctions.PreviewInformation previewInformation = TicketFunctions.getTicketPreviewInformation(payload.getTicketID(), !payload.isLastText(), false);
    // A null result also ends the request without any reply.
    if (previewInformation != null)
    {
      // The raw action is converted to a description before it goes into the response.
      WebSocketEventHandler.getInstance().sendEvent(clientID,
                                                    () -> new WebSocketEventData(getEventName(),
                                                                                 new TicketPreviewTextResponse(
                                                                                   previewInformation.getUserIdentifier(),
                                                                                   TicketFunctions.convertToActionDescription(previewInformation.getAction()),
                                                                                   previewInformation.getEndDate(),
                                                                                   previewInformation.getPreviewText(),
                                                                                   previewInformation.getDescription(),
                                                                                   previewInformation.getAttachments())));
    }
  }
}
