/*
 * Defines the ticket column for the last editor's user. It passes the last-editor GUID attribute
 * to the user-field base, which supplies the display behaviour. Only sorting and the
 * field-settings type are set here.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.JoinFieldSortedIteratorDefinition;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nullable;

/**
 * Implementation of the ticket field last editor.
 */
public class TicketFieldDefinitionLastEditorId extends AbstractTicketFieldDefinitionWithUser {

    /**
     * Creates an instance.
     */
    public TicketFieldDefinitionLastEditorId(int prio)
    {
        super(Tickets.ATTRIBUTE_LAST_EDITOR_GUID, prio);
    }

    @Override
    public FieldSortedIteratorDefinition getSortedDefinition()
    {
        // The "lasteditorid" key is joined to user accounts, so rows are ordered by the editor's
        // display name. Unlike the last-changed column, an empty editor gets no fallback text
        // here.
        return new JoinFieldSortedIteratorDefinition( "lasteditorid",
                                                      UserManager.getInstance().getSearchEngine(),
                                                      "useraccountdisplayname" );
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        return TicketFieldSettings.TYPE_OTHER;
    }
}
