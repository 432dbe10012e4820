package com.inet.helpdesk.core.ticketfieldsettings;

import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

/**
 * Interface definition of mandatory field that is also configurable by field settings API.
 * This is typically to provide a shortcut for direct access to a specific generic field.
 *
 * @param <T> type of field value
 */
public interface ConfigurableMandatoryField<T> {

    /**
     * Get the related field.
     *
     * @return field
     */
    TicketField<T> getField();

}
