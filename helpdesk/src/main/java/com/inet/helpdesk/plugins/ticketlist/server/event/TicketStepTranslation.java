/*
 * Translates one ticket step with the provider chosen by the client and replies with the rendered
 * result. After an access check, the service translates the step. The stored text is then read
 * back in the language that translate returns, rendered, and sent under the step-content event
 * name that TicketStepContent also uses.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketStepContentResponse;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketStepTranslationData;
import com.inet.helpdesk.plugins.ticketlist.server.translation.ReaStepTranslationService;
import com.inet.http.ClientMessageException;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;

import java.io.IOException;

/**
 * Translates a specific step with the requested provider and returns the rendered result.
 */
public class TicketStepTranslation extends TicketListWebSocketEvent<TicketStepTranslationData>
{
  @Override
  public String getEventName()
  {
    return "ticketlist.ticketpagesteptranslation";
  }

  @Override
  protected void handleEvent(String clientID, TicketStepTranslationData payload)
  {
    ReaStepTranslationService translationService = new ReaStepTranslationService();
    translationService.checkAccess(payload.getTicketId(), payload.getStepId());
    try
    {
      // translate returns the language of the new translation, which is the key used to read it
      // back.
      String language = translationService.translate(payload.getStepId(), payload.getProviderId());
      ReaStepTextVO storedTranslation = translationService.get(payload.getStepId(), language);
      if (storedTranslation == null)
      {
        // A null read-back means nothing was stored, and this is reported to the client as a
        // message.
        throw new ClientMessageException("The translation could not be stored.");
      }
      // Unlike the content and delete handlers, this response lists the providers without a
      // hasTextualContent check.
      TicketStepContentResponse response = new TicketStepContentResponse(payload.getStepId(),
                                                                         translationService.render(storedTranslation),
                                                                         language,
                                                                         translationService.getLanguages(payload.getStepId()),
                                                                         translationService.getAvailableProviders(),
                                                                         translationService.getSessionLanguage());

      WebSocketEventHandler.getInstance().sendEvent(clientID, () -> new WebSocketEventData("ticketlist.ticketpagestepcontent", response));
    }
    catch (IOException ex)
    {
      // IO failures during translation become a ClientMessageException carrying the original
      // message.
      throw new ClientMessageException(ex.getMessage());
    }
  }
}
