/*
 * Describes the ticket subject as a plain text field that end users can see. Its edit definition
 * writes the submitted text into the ticket data and fills in the current value for the form. A
 * missing subject is shown as an empty string, and a missing ticket is shown with the field's
 * default value. For lists, tickets are grouped by the first letter of the subject and sorted
 * case-insensitively, with null subjects first.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByFirstLetterSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.id.GUID;

import java.util.Comparator;
import java.util.Map;

import javax.annotation.Nullable;

public class TicketFieldDefinitionSubject extends AbstractTicketFieldDefinitionWithField<String>
{
    /**
     * Creates a new instance for the fixed ticket attribute {@link Tickets#FIELD_SUBJECT}.
     *
     * @param prio the priority for this field definition. Fields with a higher priority are sorted higher in list view.
     */
    public TicketFieldDefinitionSubject( int prio )
    {
        super( Tickets.FIELD_SUBJECT, true, false, prio );
        setVisibility( FIELD_VISIBILITY.ENDUSER );
    }


    @Override
    public FieldEditDefinition getEditDefinition()
    {
        return new FieldEditDefinition( this )
        {
            @Override
            public void updateTicketData( MutableTicketData ticketData, Map<String, String> data )
            {
                // If the key is absent from the submitted data, the subject is left unchanged. An
                // empty string is present, so it is written and clears the subject.
                String value = data.get( getFieldKey() );
                if( value != null )
                {
                    ticketData.put( Tickets.FIELD_SUBJECT, value );
                }
            }

            @Override
            public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> currentData )
            {
                if( ticket != null )
                {
                    String subject = ticket.getSubject();
                    // A null subject becomes "" so the text input always receives a string.
                    currentData.put( getFieldKey(), subject != null ? subject : "" );
                }
                else
                {
                    // With no ticket, for example when a new ticket is being created, the form is
                    // prefilled with the field's default value, cast to String.
                    currentData.put( getFieldKey(), (String)TicketFieldDefinitionSubject.this.defaultValue() );
                }
            }

            @Override
            public String getFieldKey()
            {
                return TicketFieldDefinitionSubject.this.getKey();
            }

            @Override
            public String getDisplayType()
            {
                // This is the editor widget type, a plain text input. It is separate from the
                // FieldSettingsType returned by the outer getDisplayType below.
                return "textinput";
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionSubject.this.getDisplayName();
            }
        };
    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        return new ByFirstLetterSortGroupInformation( this );
    }

    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Nulls sort before every subject, and the rest compare ignoring case, so "apple" sorts
        // before "Banana", which would not happen with plain compareTo.
        final Comparator<String> nullsFirst = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
        return ( a, b ) -> nullsFirst.compare( getDisplayValue( a ), getDisplayValue( b ) );
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        // The subject is returned as stored and can be null; the comparator above handles that
        // case.
        return ticket.getSubject();
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        return FieldSettingsType.TYPE_TEXT;
    }
}
