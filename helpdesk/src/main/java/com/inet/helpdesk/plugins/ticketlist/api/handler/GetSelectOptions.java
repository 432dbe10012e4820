/*
 * Answers a client request for the choices of one ticket field. It looks up the registered field
 * definition whose key matches the request. When that field is edited through a select, the select
 * definition builds the options from the requested tickets, the search term and the chunk and
 * current sizes; any other case yields an empty result.
 */
package com.inet.helpdesk.plugins.ticketlist.api.handler;

import com.inet.annotations.InternalApi;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.api.data.SelectOptionsRequest;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@InternalApi
public class GetSelectOptions extends ServiceMethod<SelectOptionsRequest, SelectOptionResult> {

    @Override
    public String getMethodName() {
        return "ticketlist.selectoptions";
    }

    @Override
    public SelectOptionResult invoke(HttpServletRequest request, HttpServletResponse response, SelectOptionsRequest input) {
        TicketFieldDefinition fieldDefinition = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class)
                .stream().filter(tfd -> tfd.getKey().equals(input.getFieldKey())).findFirst().orElse(null);
        if (fieldDefinition != null) {
            FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
            if (editDefinition instanceof SelectEditDefinition) {
                // Stays null when the request names no tickets, so the select definition then
                // receives null rather than an empty list.
                List<TicketVO> tickets = null;
                List<Integer> ticketIds = input.getTicketIds();
                if (ticketIds != null && !ticketIds.isEmpty()) {
                    // Null ids are dropped, and each remaining id is loaded through the ticket
                    // reader in request order.
                    tickets = ticketIds.stream().filter(tId -> tId != null).map(tId -> TicketManager.getReader().getTicket(tId)).collect(Collectors.toList());
                }
                return ((SelectEditDefinition) editDefinition).getSelectOptions(tickets, input.getSearchTerm(), input.getChunkSize(), input.getCurrentSize());
            }
        }
        // Used for an unknown field key or a field without a select editor: a count of zero and no
        // options.
        return new SelectOptionResult(0, Collections.emptyList());
    }

    @Override
    public short getMethodType() {
        return 1;
    }


}
