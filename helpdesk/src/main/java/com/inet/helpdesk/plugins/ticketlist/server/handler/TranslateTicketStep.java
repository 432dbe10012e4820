package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketStepContentResponse;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketStepTranslationData;
import com.inet.helpdesk.plugins.ticketlist.server.translation.ReaStepTranslationService;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Translates a ticket step and returns the translated content.
 */
public class TranslateTicketStep extends AbstractTicketListHandler<TicketStepTranslationData, TicketStepContentResponse> {

    /**
     * The name of the method related to this command.
     */
    @Override
    public String getMethodName() {
        return "ticketlist.ticketpagesteptranslation";
    }

    /**
     * Handles the call of the method.
     * @param request  the http servlet request
     * @param response the http servlet response
     * @param input    the ticket and step id and the selected provider
     * @return the translated step as response object
     */
    @Override
    protected TicketStepContentResponse handleRequest(HttpServletRequest request, HttpServletResponse response, TicketStepTranslationData input, UserAccount currentUser)
            throws ClientMessageException, ServerDataException {

        ReaStepTranslationService translationService = new ReaStepTranslationService();
        translationService.checkAccess(input.getTicketId(), input.getStepId());

        try {
            String language = translationService.translate(input.getStepId(), input.getProviderId());

            ReaStepTextVO translation = translationService.get(input.getStepId(), language);
            if (translation == null) {
                throw new ClientMessageException("The translation could not be stored.");
            }
            return new TicketStepContentResponse(
                    input.getStepId(),
                    translationService.render(translation),
                    language,
                    translationService.getLanguages(input.getStepId()),
                    translationService.getAvailableProviders(),
                    translationService.getSessionLanguage()
            );
        } catch (IOException ex) {
            throw new ClientMessageException(ex.getMessage());
        }
    }
}
