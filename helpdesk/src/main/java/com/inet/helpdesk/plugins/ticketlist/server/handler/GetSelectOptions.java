/*
 * Answers a ticket-list request for the select options of one editable field. It looks up the
 * registered field definition whose key matches the request, and only when that field's edit
 * definition is a select definition does it load the requested tickets and pass them, together
 * with the search term, chunk size and current size, to that definition. An unknown key or a field
 * of any other edit type yields an empty result with count zero.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.server.data.SelectOptionsRequest;
import com.inet.http.ClientMessageException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Read select options of a field for a specific ticket.
 */

public class GetSelectOptions extends AbstractTicketListHandler<SelectOptionsRequest, SelectOptionResult> {

    @Override
    public String getMethodName() {
        return "ticketlist.selectoptions";
    }

    @Override
    protected SelectOptionResult handleRequest(HttpServletRequest request, HttpServletResponse response, SelectOptionsRequest input, UserAccount currentUser) throws ClientMessageException, ServerDataException {
        // The first definition with a matching key wins; a null field key matches none, because
        // equals on a null argument returns false.
        TicketFieldDefinition fieldDefinition = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class).stream().filter(tfd -> tfd.getKey().equals(input.getFieldKey())).findFirst().orElse(null);
        if (fieldDefinition != null) {
            FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
            if (editDefinition instanceof SelectEditDefinition) {
                // Stays null when the request carries no ids, so the select definition receives
                // null rather than an empty list.
                List<TicketVO> tickets = null;
                List<Integer> ticketIds = input.getTicketIds();
                if (ticketIds != null && !ticketIds.isEmpty()) {
                    // Null ids are dropped before each remaining id is read from the ticket reader
                    // one at a time.
                    tickets = ticketIds.stream().filter(tId -> tId != null).map(tId -> TicketManager.getReader().getTicket(tId)).collect(Collectors.toList());
                }
                return ((SelectEditDefinition)editDefinition).getSelectOptions(tickets, input.getSearchTerm(), input.getChunkSize(), input.getCurrentSize());
            }
        }
        // Fallback for an unknown key or a non-select field.
        return new SelectOptionResult(0, Collections.emptyList());
    }
}
