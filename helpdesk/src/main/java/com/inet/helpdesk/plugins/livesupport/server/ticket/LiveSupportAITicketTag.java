/*
 * Tags a ticket with key 124 when its inbound email field equals "LiveSupportAI", ignoring case,
 * which is the same value the AI callback checks before it adds reply steps.
 */
package com.inet.helpdesk.plugins.livesupport.server.ticket;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;

/**
 * For live support tickets with automatic replies
 */
public class LiveSupportAITicketTag implements SearchTagTicketTags.TicketTag {

    /**
     * Protected so that the AI view in this package can filter the tickettags index on this same
     * key.
     */
    protected static final Integer KEY = 124;

    @Override
    public Integer getKey() {
        return KEY;
    }

    @Override
    public String getDisplayName() {
        return LiveSupportServerPlugin.MSG.getMsg( "tag.displayName.ai" );
    }

    @Override
    public boolean checkFor( TicketVO ticket ) {
        // Calling equalsIgnoreCase on the literal gives false instead of throwing when the
        // ticket's inbound field is null.
        return "LiveSupportAI".equalsIgnoreCase( ticket.getEmailEingang() );
    }
}
