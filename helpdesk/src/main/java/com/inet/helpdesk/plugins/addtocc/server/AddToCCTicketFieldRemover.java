package com.inet.helpdesk.plugins.addtocc.server;

import com.inet.helpdesk.core.model.ticket.TicketFieldRemover;
import com.inet.helpdesk.shared.model.Field;

import java.util.List;

/**
 * Implementation of {@link TicketFieldRemover} registered to prevent TICKETDATA_TICKETFIELD4 from being used as a field that can actually
 * contain values.
 */
public class AddToCCTicketFieldRemover implements TicketFieldRemover
{

    @Override
    public void removeUnwantedFields( List<Field> fields )
    {
        // Every field with this name is removed, not just the first.
        fields.removeIf(f -> "TICKETDATA_TICKETFIELD4".equals(f.name()));
    }
}
