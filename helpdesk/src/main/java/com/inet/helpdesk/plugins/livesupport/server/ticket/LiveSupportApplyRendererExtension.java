/*
 * Supplies field changes that the ticket list applies before the two live support
 * convert-to-ticket actions run, and registers itself as an apply-action renderer extension. For
 * those two actions it returns a one-entry map for the owner field, and for every other action it
 * returns an empty map.
 */
package com.inet.helpdesk.plugins.livesupport.server.ticket;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererExtension;
import com.inet.plugin.ServerPluginManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class LiveSupportApplyRendererExtension implements ApplyActionRendererExtension {

    @Override
    public List<String> getUpdateRendererIds( List<String> rendererIds, @Nonnull ActionVO action, TicketVO ticket ) {
        // Leaves the renderer ids to update unchanged for every action and ticket.
        return rendererIds;
    }

    @Override
    public Map<TicketField<?>, String> getFieldsToChangeBeforeAction(TicketVO ticket, ActionVO action) {
        // Ids are compared with ==, so both sides are numeric ids matched against the two convert
        // actions.
        if (LiveSupportTicketActionExtension.LIVE_SUPPORT_CONVERT_TO_TICKET.getId() == action.getId()
                || LiveSupportTicketActionExtension.LIVE_SUPPORT_FINISH_CONVERT_TO_TICKET.getId() == action.getId()) {
            // A HashMap is used because the owner entry may hold a null value, which Map.of would
            // reject.
            return new HashMap<>() {{
                // A ticket without an owner gets a localized "has no owner" message for the owner
                // field. A ticket that has an owner gets null.
                put(Tickets.FIELD_OWNER_GUID, ticket.getOwnerID() == null ?
                        LiveSupportServerPlugin.MSG.getMsg("livessupport.ticket.hasNoOwner")
                        : null);
            }};
        }
        // All other actions change no fields before they run.
        return Collections.emptyMap();
    }

    /**
     * Register
     *
     * @param spm server plugin manager
     */
    public static void registerExtension( ServerPluginManager spm ) {
        // Registers a new instance under the ApplyActionRendererExtension type with the given
        // plugin manager.
        spm.register( ApplyActionRendererExtension.class, new LiveSupportApplyRendererExtension() );
    }

}
