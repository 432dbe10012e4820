/*
 * Describes the identifier text column of tickets. Sorting compares values as case-insensitive
 * strings, with missing values first. The edit definition moves the identifier between the ticket
 * and the string map used by the edit form. For a new ticket, the initial value comes from a
 * configured user field of the owner's account when one is set and yields a value, and otherwise
 * from the field default. updateTicketData writes back whatever string arrives under the field
 * key.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Comparator;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * ticket field for identifier
 */
public class TicketFieldDefinitionIdentifier extends AbstractTicketFieldDefinitionWithField<String>
{
    /**
     * default constructor
     *
     * @param prio the prio for sorting
     */
    public TicketFieldDefinitionIdentifier( int prio )
    {
        super( Tickets.FIELD_IDENTIFIER, true, false, prio );
    }

    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Compares the toString of the raw values ignoring case, with nulls ahead of all non-null
        // values; e.g. null, "abc", "ABD" sort in that order, and "abc" ties with "ABC".
        Comparator<String> comp = String.CASE_INSENSITIVE_ORDER;
        final Comparator<String> nullsFirst = Comparator.nullsFirst( comp );
        return ( a, b ) -> {
            Object valA = a.getForKey( getKey() );
            Object valB = b.getForKey( getKey() );
            String strA = valA == null ? null : valA.toString();
            String strB = valB == null ? null : valB.toString();
            return nullsFirst.compare( strA, strB );
        };
    }

    @Override
    public FieldEditDefinition getEditDefinition()
    {
        return new FieldEditDefinition( this )
        {
            @Override
            public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
            {
                String identifier = values.get( getFieldKey() );
                // Only a missing key skips the update; an empty string is stored as is, whereas
                // the deadline field treats empty as clearing.
                if( identifier != null )
                {
                    ticketData.put( Tickets.FIELD_IDENTIFIER, identifier );
                }
            }

            @Override
            public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
            {
                if( ticket != null )
                {
                    String identifier = ticket.getIdentifier();
                    // An absent identifier is shown as an empty input.
                    values.put( getFieldKey(), identifier == null ? "" : identifier );
                }
                else
                {
                    // Starts from the field default and replaces it only when a user field for
                    // identifiers is configured, the owner ID is known, the owner has an account,
                    // and the account value converts to a non-null string.
                    String value = defaultValue();
                    DefaultValuesManager defaultValuesManager = (DefaultValuesManager)ServerPluginManager.getInstance()
                                                                                                         .getSingleInstance( DefaultValuesManager.class );
                    UserField<Object> fieldForIdentifierValue = defaultValuesManager.getFieldForIdentifierValue();
                    if( fieldForIdentifierValue != null && ownerId != null )
                    {
                        UserAccount userAccount = UserManager.getInstance().getUserAccount( ownerId );
                        if( userAccount != null )
                        {
                            // The user field's own type renders the stored account value as text,
                            // and the cast expects that text to be a String.
                            String fieldValue = (String)fieldForIdentifierValue.getFieldType().asString( userAccount.getValue( fieldForIdentifierValue ) );
                            if( fieldValue != null )
                            {
                                value = fieldValue;
                            }
                        }
                    }
                    values.put( getFieldKey(), value );
                }
            }

            @Override
            public String getFieldKey()
            {
                return TicketFieldDefinitionIdentifier.this.getKey();
            }

            @Override
            public String getDisplayType()
            {
                return "textinput";
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionIdentifier.this.getDisplayName();
            }
        };
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        return FieldSettingsType.TYPE_TEXT;
    }
}
