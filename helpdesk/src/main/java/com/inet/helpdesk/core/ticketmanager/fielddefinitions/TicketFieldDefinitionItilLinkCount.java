/*
 * Provides a read-only ticket column showing how many ITIL entries are linked to a ticket, read
 * from the ITIL-count attribute. Its label is built at request time by inserting the current ITIL
 * field label into a localized message, so no fixed translation key is returned. Display and
 * sorting read the same attribute.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.classloader.translations.TranslationKey;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;
import com.inet.http.servlet.ClientLocale;

import java.util.Comparator;

import javax.annotation.Nullable;

/**
 * ticket field for the count of itils that are assigned to a ticket
 */
public class TicketFieldDefinitionItilLinkCount extends TicketFieldDefinition implements TicketFieldDefinitionHDCore
{

    /**
     * default constructor
     *
     * @param prio the prio for sorting
     */
    public TicketFieldDefinitionItilLinkCount( int prio )
    {
        super( TicketFieldDefinition.FIELD_GROUPING.TICKET, "itillinkcount", true, false, prio );
    }

    @Override
    public String getLabel()
    {
        // Resolves the key "field.itillinkcount" in the client's thread locale, with the ITIL
        // field's label as its parameter.
        String itilDisplayName = Tickets.FIELD_ITIL_ID.getLabel();
        String msgKey = "field." + getKey();
        return Tickets.MSG.getMsg( ClientLocale.getThreadLocale(), msgKey, itilDisplayName );
    }

    @Override
    public TranslationKey getLabelTranslationKey()
    {
        return null;
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        return String.valueOf( ticket.getAttribute( Tickets.ATTRIBUTE_ITIL_COUNT ) );
    }

    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Numeric ascending order of the counts, e.g. 2 before 10, unlike the string order of the
        // shown values.
        return ( t1, t2 ) -> Integer.compare( t1.getAttribute( Tickets.ATTRIBUTE_ITIL_COUNT ),
                                              t2.getAttribute( Tickets.ATTRIBUTE_ITIL_COUNT ) );
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        return TicketFieldSettings.TYPE_OTHER;
    }

}
