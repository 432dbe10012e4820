/*
 * Builds the full visibility list for one column group of the ticket list from a page setting:
 * saved entries whose key is still an available column come first, in their saved order, followed
 * by every other available column of that group, added with a false flag. Both methods take the
 * same steps and differ only in the group they filter on, TICKET or TICKET_OWNER, and in the saved
 * list they read.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.PageSettings;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketFieldVisibility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class FieldDisplayHelper {

    public static ArrayList<TicketFieldVisibility> getHiddenTicketTicketFields( PageSettings pageSetting )
    {
        List<TicketListColumnDescription> allAvailableColumns =
                TicketListLayoutManager.getInstance().getAllAvailableColumns( false );

        // All columns that pass the filter share one grouping key, so in practice this orders them
        // by display name, ignoring case.
        Comparator<TicketListColumnDescription> compareByGroupAndDisplayName =
                Comparator.comparing( TicketListColumnDescription::getGroupingKey )
                        .thenComparing( TicketListColumnDescription::getDisplayName, String.CASE_INSENSITIVE_ORDER );

        ArrayList<TicketFieldVisibility> hiddenTicketFields = pageSetting.getHiddenTicketFields();
        ArrayList<TicketFieldVisibility> newHiddenTicketFields = new ArrayList<TicketFieldVisibility>();

        List<String> columnKeysTicket = allAvailableColumns.stream()
                .filter( c -> c.getGroupingKey().equals( TicketFieldDefinition.FIELD_GROUPING.TICKET.name() ) )
                .sorted( compareByGroupAndDisplayName )
                .map( TicketListColumnDescription::getKey )
                .collect( Collectors.toList() );

        for( TicketFieldVisibility hiddenField : hiddenTicketFields )
        {
            // remove succeeds only once per key, so null entries, keys that are no longer
            // available and repeated keys are dropped; with saved [b, x, b] and available [a, b],
            // only the first b is kept.
            if( hiddenField != null && columnKeysTicket.remove( hiddenField.getTicketFieldKey() ) )
            {
                newHiddenTicketFields.add( hiddenField );
            }
        }

        // Columns missing from the saved settings are appended in display-name order, so a newly
        // available column appears at the end.
        for( String columnKey : columnKeysTicket )
        {
            newHiddenTicketFields.add( new TicketFieldVisibility( columnKey, false ) );
        }
        return newHiddenTicketFields;
    }

    public static ArrayList<TicketFieldVisibility> getHiddenTicketOwnerFields( PageSettings pageSetting )
    {
        List<TicketListColumnDescription> allAvailableColumns =
                TicketListLayoutManager.getInstance().getAllAvailableColumns( false );

        Comparator<TicketListColumnDescription> compareByGroupAndDisplayName =
                Comparator.comparing( TicketListColumnDescription::getGroupingKey )
                        .thenComparing( TicketListColumnDescription::getDisplayName, String.CASE_INSENSITIVE_ORDER );

        ArrayList<TicketFieldVisibility> hiddenTicketOwnerFields = pageSetting.getHiddenTicketOwnerFields();
        ArrayList<TicketFieldVisibility> newHiddenTicketOwnerFields = new ArrayList<TicketFieldVisibility>();

        // Same steps as the ticket group, restricted to columns grouped as TICKET_OWNER.
        List<String> columnKeysTicketOwner = allAvailableColumns.stream()
                .filter( c -> c.getGroupingKey().equals( TicketFieldDefinition.FIELD_GROUPING.TICKET_OWNER.name() ) )
                .sorted( compareByGroupAndDisplayName )
                .map( TicketListColumnDescription::getKey )
                .collect( Collectors.toList() );

        for( TicketFieldVisibility hiddenField : hiddenTicketOwnerFields )
        {
            // Null entries, keys that are no longer available and repeated keys are skipped, as in
            // the ticket group.
            if( hiddenField != null && columnKeysTicketOwner.remove( hiddenField.getTicketFieldKey() ) )
            {
                newHiddenTicketOwnerFields.add( hiddenField );
            }
        }

        for( String columnKey : columnKeysTicketOwner )
        {
            // Owner columns never saved get a false flag, which makes them visible in
            // getResultSet's filter.
            newHiddenTicketOwnerFields.add( new TicketFieldVisibility( columnKey, false ) );
        }
        return newHiddenTicketOwnerFields;

    }

}
