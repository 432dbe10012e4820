/*
 * Shows, among the ticket owner columns, the comment of the location that the owner's user account
 * refers to. getDisplayValue goes from the ticket's owner to the user account, then the account's
 * location ID, then the location entry. It returns null as soon as any of these is missing. The
 * label comes from the ticket messages under "field." plus the key.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import javax.annotation.Nullable;

import com.inet.classloader.translations.TranslationKey;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The column of the ticket list that shows the comment of the location of the ticket's owner.
 */
public class TicketFieldDefinitionTicketOwnerLocationInfo extends TicketFieldDefinition implements TicketFieldDefinitionHDCore
{
    /** The key of the column */
    public static final String KEY = AbstractTicketFieldDefinitionForTicketOwner.TICKETOWNER_PREFIX + "locationinfo";

    /**
     * @param prio the sort priority of the column
     */
    public TicketFieldDefinitionTicketOwnerLocationInfo( int prio )
    {
        super( FIELD_GROUPING.TICKET_OWNER, KEY, true, false, prio );
    }

    @Override
    public String getLabel()
    {
        // The key already carries the ticket owner prefix, so the message looked up is "field."
        // followed by that whole key.
        return Tickets.MSG.getMsg( "field." + getKey() );
    }

    @Override
    public TranslationKey getLabelTranslationKey()
    {
        // No translation key is given, so the label text comes only from getLabel.
        return null;
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        GUID ownerID = ticket.getOwnerID();
        if( ownerID == null )
        {
            // A ticket without an owner gives null here, not the empty string that the links
            // column uses.
            return null;
        }
        // The user and location lookups run again on every call, once for each row shown.
        UserAccount account = UserManager.getInstance().getUserAccount( ownerID );
        if( account == null )
        {
            return null;
        }
        // The location ID is read from the account's helpdesk location field. An account without a
        // location gives null.
        Integer locationID = account.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
        if( locationID == null )
        {
            return null;
        }
        LocationVO location = LocationManager.getInstance().get( locationID.intValue() );
        // An ID that the location manager does not resolve gives null. Otherwise the location's
        // comment is returned as it is.
        return location == null ? null : location.getComment();
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        return TicketFieldSettings.TYPE_OTHER;
    }
}
