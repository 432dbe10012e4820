/*
 * Defines the ticket attribute registered under KEY that holds an Integer knowledge base value,
 * stored in the Wissensbasis column of the TBLBUENDEL table.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.StorageLocationInfo;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;

import javax.annotation.Nonnull;

/**
 * {@link TicketAttribute} for knowledge base
 */
public class TicketAttributeKnowledgeBase
    extends TicketAttribute<Integer>
{
    public static final String KEY = "attribute_knowledgebase";

    /**
     * Create default instance
     */
    public TicketAttributeKnowledgeBase() {
        super( KEY );
    }

    @Override
    public @Nonnull TicketVOSingle getValueSourceForSlaveTicketForEnduser( @Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave ) {
        // For an end user viewing a slave ticket, the value is read from the slave itself rather
        // than from its master.
        return slave;
    }

    @Override
    public StorageLocationInfo<Integer> getStorageLocationInfo()
    {
        return new StorageLocationInfo<Integer>( StorageLocationInfo.DbTable.TBLBUENDEL, "Wissensbasis" );
    }

}
