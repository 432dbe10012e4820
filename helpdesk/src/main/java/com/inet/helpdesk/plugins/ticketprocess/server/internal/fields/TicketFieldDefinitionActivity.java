/*
 * Field definition for the process.activity attribute that looks up the ticket's current Activity
 * through TicketProcessManager and uses its name for display, sorting and grouping. The
 * description is the activity's own, falling back to the generic field description when the ticket
 * has no activity, and the field reports the other display type.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.fields;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;

import java.util.Comparator;

import javax.annotation.Nullable;

/**
 * Field definition to display the current Activity of processes.
 */
public class TicketFieldDefinitionActivity extends AbstractTicketDefinitionForProcessAttributes
{

    /**
     * Create a new TicketFieldDefinitionActivity.
     */
    public TicketFieldDefinitionActivity()
    {
        super( TicketProcessManager.ATTRIBUTE_ACTIVITY, true, false, 1000 );
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        // Null when the ticket has no activity, which the comparator below sorts first.
        Activity activity = TicketProcessManager.getActivityOfTicket( ticket );
        if( activity != null )
        {
            return activity.getName();
        }

        return null;
    }

    @Override
    public String getDescription( TicketVO ticket )
    {
        Activity activity = TicketProcessManager.getActivityOfTicket( ticket );
        if( activity == null )
        {
            return super.getDescription( ticket );
        }

        return activity.getDescription();
    }

    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Natural String order is case-sensitive, so upper-case names come before lower-case ones,
        // and tickets without an activity compare as null and come first, e.g. none, Review,
        // approve.
        Comparator<String> comp = Comparator.naturalOrder();
        Comparator<String> nullsFirst = Comparator.nullsFirst( comp );
        return (a, b) -> {
            return nullsFirst.compare( getDisplayValue( a ), getDisplayValue( b ) );
        };
    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        return new SortGroupInformation()
        {

            @Override
            public boolean supportsSortGroups()
            {
                return true;
            }

            @Override
            public String getSortGroupKey( TicketVO ticket )
            {
                Activity activity = TicketProcessManager.getActivityOfTicket( ticket );
                // Tickets without an activity share the empty key; each distinct activity name
                // forms its own group, and getSortGroupForKey turns the key straight into the
                // group label.
                return activity == null ? "" : activity.getName();
            }

            @Override
            public SortGroup getSortGroupForKey( String sortGroupKey )
            {
                return new SortGroup( sortGroupKey );
            }
        };
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        return TicketFieldSettings.TYPE_OTHER;
    }

}
