package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.common.CategoryMessageProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provider for category messages to be used in the frontend.
 */
@InternalApi
public class HelpDeskTaskPlannerCategoryMessageProvider implements CategoryMessageProvider
{
    /**
     * Resolved with the message key "category.tickets"
     */
    public static final String TICKETS = "tickets";

    /**
     * Resolved with the message key "category.ticket_management"
     */
    public static final String TICKET_MANAGEMENT = "ticket_management";

    @Override
    public @Nullable String getCategory( @Nonnull String id )
    {
        // Both known ids share one lookup: the message key is "category." plus the id, so
        // "tickets" resolves "category.tickets". Any other id returns null.
        switch( id )
        {
            case TICKETS :
            case TICKET_MANAGEMENT :
                return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "category." + id );
            default :
                return null;
        }
    }
}
