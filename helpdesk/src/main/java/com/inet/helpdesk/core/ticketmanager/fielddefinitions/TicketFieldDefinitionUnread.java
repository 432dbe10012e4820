/*
 * Shows whether a ticket has steps that supporters have not read. The flag appears as the text
 * "true" or "false", as a Boolean plain value, and as a boolean sort order.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import java.util.Comparator;

import javax.annotation.Nullable;

import com.inet.classloader.translations.TranslationKey;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;

/**
 * The column of the ticket list that shows whether a ticket has unread steps for supporters.
 */
public class TicketFieldDefinitionUnread extends TicketFieldDefinition implements TicketFieldDefinitionHDCore
{
    /** The key of the column */
    public static final String KEY = "unread";

    /**
     * @param prio the sort priority of the column
     */
    public TicketFieldDefinitionUnread( int prio )
    {
        super( FIELD_GROUPING.TICKET, KEY, true, false, prio );
    }

    @Override
    public String getLabel()
    {
        // With the key "unread" the message looked up is "field.unread".
        return Tickets.MSG.getMsg( "field." + getKey() );
    }

    @Override
    public TranslationKey getLabelTranslationKey()
    {
        return null;
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        // The display text is the literal "true" or "false" and is not translated.
        return String.valueOf( ticket.isUnreadForSupporter() );
    }

    @Override
    public Object getPlainValue( TicketVO ticket )
    {
        // Boxes the same flag as a Boolean, for callers that need the raw value rather than its
        // text.
        return Boolean.valueOf( ticket.isUnreadForSupporter() );
    }

    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Boolean.compare puts false before true. In ascending order, read tickets therefore come
        // first and unread tickets last.
        return ( t1, t2 ) -> Boolean.compare( t1.isUnreadForSupporter(), t2.isUnreadForSupporter() );
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        return TicketFieldSettings.TYPE_OTHER;
    }
}
