/*
 * Builds a throwaway custom ticket view from the request's parent ID, phrase, grouping key and
 * flags, giving it a freshly generated ID, and reads the localized name, description and "may be
 * slow" state from it. The view is only queried here and is never stored.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.plugins.ticketlist.server.data.LoadTicketViewLocalizedNameRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.LoadTicketViewLocalizedNameResponse;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler that loads localized name, description and the "may be slow" state of a ticketview.
 */
public class LoadTicketViewLocalizedName
        extends AbstractTicketListHandler<LoadTicketViewLocalizedNameRequest, LoadTicketViewLocalizedNameResponse> {

    @Override
    public String getMethodName() {
        return "ticketlist.loadticketviewlocalizedname";
    }

    @Override
    protected LoadTicketViewLocalizedNameResponse handleRequest(HttpServletRequest request,
                                                                HttpServletResponse response,
                                                                LoadTicketViewLocalizedNameRequest input,
                                                                UserAccount currentUser)
            throws ClientMessageException, ServerDataException {

        // The unique ID is what lets the fallback check below recognise a missing localized name;
        // name and description are passed empty and the remaining arguments as null.
        CustomTicketViewDefinition dummyView = new CustomTicketViewDefinition(GUID.generateNew().toString(), // random id
                input.getParentId(), // correct parent
                "",
                "",
                input.getPhrase(),
                input.getSubViewGroupingKey(),
                input.isTokenizeGroupingValues(),
                input.isHideSubnodeTickets(),
                null,
                null,
                null);
        String localizedDisplayName = dummyView.getDisplayName();
        // if no localized name exists, the id is returned as display name
        if (localizedDisplayName.equals(dummyView.getID())) {
            // The client gets an empty name rather than the random GUID, since that ID belongs to
            // no stored view.
            localizedDisplayName = "";
        }
        String localizedDescription = dummyView.getDescription();
        // Evaluated on the temporary definition, so it reflects the phrase and grouping settings
        // from the request.
        boolean mightBeSlow = dummyView.mayBeSlow();
        return new LoadTicketViewLocalizedNameResponse(localizedDisplayName, localizedDescription, mightBeSlow);
    }
}
