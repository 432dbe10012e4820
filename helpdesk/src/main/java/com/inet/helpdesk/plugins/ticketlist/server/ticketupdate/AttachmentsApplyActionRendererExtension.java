package com.inet.helpdesk.plugins.ticketlist.server.ticketupdate;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererExtension;
import com.inet.helpdesk.shared.model.Actions;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Add an additional component to the apply action renderer for attachment uploads.
 *
 */
public class AttachmentsApplyActionRendererExtension implements ApplyActionRendererExtension {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getUpdateRendererIds( List<String> ids, @Nonnull ActionVO action, TicketVO ticket )
    {
        // no attachments renderer for the action with id -22
        if( action.getId() != Actions.AKTION_EDIT_REASTEP_TEXT) {
            // The given list is changed in place and the same instance is returned, so callers
            // must pass a modifiable list.
            ids.add( "attachments" );
        }
        return ids;
    }

}
