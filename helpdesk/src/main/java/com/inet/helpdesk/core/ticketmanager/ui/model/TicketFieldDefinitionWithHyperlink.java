package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import javax.annotation.Nonnull;

/**
 * If a {@link TicketFieldDefinition} implements this interface then the value get a hyperlink.
 */
@InternalApi
public interface TicketFieldDefinitionWithHyperlink
{

    /**
     * Returns the hyperlink to be used.
     *
     * @param ticketVO the related {@link TicketVO}, should be used to retrieve the actual field value.
     * @return a hyperlink.
     */
    String getHyperlink( @Nonnull TicketVO ticketVO );

    /**
     * Returns true if the field should have an link.
     *
     * @return true if the field should have an link
     */
    boolean isLinkField();

}
