/*
 * Defines the ticket column for the user who last changed a ticket. It passes the last-changed-by
 * GUID attribute to the shared user-field base. When no user is recorded, the display shows a
 * localized "automatically" text; otherwise the base class handles it. Sorting joins user accounts
 * and orders by display name.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.JoinFieldSortedIteratorDefinition;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nullable;

/**
 * Implementation of the ticket field for last changed by user.
 */
public class TicketFieldDefinitionLastChangedById extends AbstractTicketFieldDefinitionWithUser {

    /**
     * Creates an instance.
     */
    public TicketFieldDefinitionLastChangedById(int prio)
    {
        super(Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID, prio);
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        // The raw attribute is checked before the base lookup, so a ticket without a recorded
        // changer gets the fallback text instead of an empty user display.
        Object fieldOrAttributeValue = ticket.getFieldOrAttributeValue( Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID );
        if( fieldOrAttributeValue == null )
        {
            return Tickets.MSG.getMsg( "field.lastchangedbyid.automatically" );
        }
        return super.getDisplayValue( ticket );
    }

    @Override
    public FieldSortedIteratorDefinition getSortedDefinition()
    {
        // Sorting joins the "lastchangedbyid" key to the user search engine and orders by
        // "useraccountdisplayname", so rows sort by user name rather than by GUID.
        return new JoinFieldSortedIteratorDefinition( "lastchangedbyid",
                                                      UserManager.getInstance().getSearchEngine(),
                                                      "useraccountdisplayname" );
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        // Reported to the field settings as the generic other type.
        return TicketFieldSettings.TYPE_OTHER;
    }
}
