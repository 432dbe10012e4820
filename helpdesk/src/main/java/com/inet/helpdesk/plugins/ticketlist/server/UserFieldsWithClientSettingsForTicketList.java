/*
 * Lists the user fields holding ticket list client settings (layouts, new-ticket, page, preview
 * and sorting settings) so that other code can handle them as client settings.
 */
package com.inet.helpdesk.plugins.ticketlist.server;

import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettings;
import com.inet.usersandgroups.api.UserField;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to specify the UserFields that contain client settings for the general behaviour of the TicketList on client
 * side.
 */
public class UserFieldsWithClientSettingsForTicketList implements UserFieldsWithClientSettings
{

    public List<UserField<String>> getUserFieldsWithClientSettings()
    {
        // A new list is built on each call, so a caller can change the returned list without
        // affecting later calls.
        List<UserField<String>> userFields = new ArrayList<>();
        userFields.add( TicketListServerPlugin.USERFIELD_TICKETLIST_LISTLAYOUTSETTINGS );
        userFields.add( TicketListServerPlugin.USERFIELD_TICKETLIST_NEWTICKETSETTING );
        userFields.add( TicketListServerPlugin.USERFIELD_TICKETLIST_PAGELAYOUTSETTINGS );
        userFields.add( TicketListServerPlugin.USERFIELD_TICKETLIST_PAGESETTING );
        userFields.add( TicketListServerPlugin.USERFIELD_TICKETLIST_PREVIEWSETTING );
        userFields.add( TicketListServerPlugin.USERFIELD_TICKETLIST_SORTING );
        userFields.add( TicketListServerPlugin.USERFIELD_TICKETLIST_VIEWSPECIFIC_SORTING );

        return userFields;
    }

}
