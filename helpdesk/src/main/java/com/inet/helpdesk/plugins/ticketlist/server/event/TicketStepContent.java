/*
 * Sends a client the HTML of one ticket step, choosing between two response shapes. When the
 * translations plugin is loaded and translation is available for the current user, the step is
 * access-checked. The content is then a stored translation for the requested language, if one
 * exists, or the original HTML. The reply also carries the stored languages, the providers and the
 * session language. Otherwise only the step ID and the original HTML are sent.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketStepContentData;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketStepContentResponse;
import com.inet.helpdesk.plugins.ticketlist.server.translation.ReaStepTranslationService;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.plugin.ServerPluginManager;

import java.util.Collections;

/**
 * Returns the content of a specific step to a client.
 * When the translation plugin is loaded and translation is available for the current user, a stored translation for the
 * requested language is rendered if present.
 */
public class TicketStepContent extends TicketListWebSocketEvent<TicketStepContentData>
{
  @Override
  public String getEventName()
  {
    return "ticketlist.ticketpagestepcontent";
  }

  @Override
  protected void handleEvent(String clientID, TicketStepContentData payload)
  {
    String content;
    String language = null;
    TicketStepContentResponse response;
    if (ServerPluginManager.getInstance().isPluginLoaded("translations") && ReaStepTranslationService.isAvailableForCurrentUser())
    {
      ReaStepTranslationService translationService = new ReaStepTranslationService();
      // On the translation path the access check comes before any content is read.
      translationService.checkAccess(payload.getTicketId(), payload.getStepId());
      String requestedLanguage = payload.getLanguage();
      // A null or blank language means the original content is requested.
      if (requestedLanguage == null || requestedLanguage.isBlank())
      {
        content = TicketFunctions.getStepContentAsHTML(payload.getTicketId(), payload.getStepId());
      }
      else
      {
        // The stored translation is looked up by step ID and language.
        ReaStepTextVO storedTranslation = translationService.get(payload.getStepId(), requestedLanguage);
        if (storedTranslation == null)
        {
          // no stored translation for the requested language, return the original content
          content = TicketFunctions.getStepContentAsHTML(payload.getTicketId(), payload.getStepId());
        }
        else
        {
          // language stays null unless a stored translation is used, so the response names a
          // language only for translated content.
          language = requestedLanguage;
          content = translationService.render(storedTranslation);
        }
      }

      // Providers are offered only when the step has textual content; otherwise an empty list is
      // sent.
      response = new TicketStepContentResponse(payload.getStepId(),
                                               content,
                                               language,
                                               translationService.getLanguages(payload.getStepId()),
                                               translationService.hasTextualContent(payload.getStepId()) ? translationService.getAvailableProviders() : Collections.emptyList(),
                                               translationService.getSessionLanguage());
    }
    else
    {
      // translation not available, just return the content in its raw version
      content = TicketFunctions.getStepContentAsHTML(payload.getTicketId(), payload.getStepId());
      // The two-argument constructor carries no translation data.
      response = new TicketStepContentResponse(payload.getStepId(), content);
    }

    WebSocketEventHandler.getInstance().sendEvent(clientID, () -> new WebSocketEventData(getEventName(), response));
  }
}
