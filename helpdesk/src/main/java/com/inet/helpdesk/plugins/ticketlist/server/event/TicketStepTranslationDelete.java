/*
 * Deletes the stored translation of one step in the given language and replies with the step's
 * original HTML. The order is access check, delete, then read. The language list is therefore
 * fetched after the removal, and the reply goes out under the step-content event name so it has
 * the same shape as TicketStepContent's response.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketStepContentResponse;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketStepTranslationDeleteData;
import com.inet.helpdesk.plugins.ticketlist.server.translation.ReaStepTranslationService;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;

import java.util.Collections;

/**
 * Deletes a stored translation of a step and returns the default rendering of the step.
 */
public class TicketStepTranslationDelete extends TicketListWebSocketEvent<TicketStepTranslationDeleteData>
{
  @Override
  public String getEventName()
  {
    return "ticketlist.ticketpagesteptranslationdelete";
  }

  @Override
  protected void handleEvent(String clientID, TicketStepTranslationDeleteData payload)
  {
    ReaStepTranslationService translationService = new ReaStepTranslationService();
    translationService.checkAccess(payload.getTicketId(), payload.getStepId());
    // Deleting before building the response keeps the removed language out of getLanguages below.
    translationService.delete(payload.getStepId(), payload.getLanguage());

    String content = TicketFunctions.getStepContentAsHTML(payload.getTicketId(), payload.getStepId());
    // Language is null because the returned content is the original, not a translation.
    TicketStepContentResponse response = new TicketStepContentResponse(payload.getStepId(),
                                                                       content,
                                                                       null,
                                                                       translationService.getLanguages(payload.getStepId()),
                                                                       translationService.hasTextualContent(payload.getStepId()) ? translationService.getAvailableProviders()
                                                                                                                                 : Collections.emptyList(),
                                                                       translationService.getSessionLanguage());

    WebSocketEventHandler.getInstance().sendEvent(clientID, () -> new WebSocketEventData("ticketlist.ticketpagestepcontent", response));
  }
}
