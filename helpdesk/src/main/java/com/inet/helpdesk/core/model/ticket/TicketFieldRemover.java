package com.inet.helpdesk.core.model.ticket;

import java.util.List;

import com.inet.helpdesk.shared.model.Field;

/**
 * Removes fields that a plugin does not want to show from a list of ticket fields; registered at the server
 * plugin manager.
 */
public interface TicketFieldRemover
{
    /**
     * @param fields the fields, to remove from
     */
    void removeUnwantedFields( List<Field> fields );
}
