/*
 * Base for the process-related ticket field definitions. It passes the attribute, the text and
 * icon support flags and the priority straight to TicketFieldDefinition. It resolves the label,
 * description and label translation key from the ticket process message bundle, keyed by the field
 * key, while subclasses supply display values, sorting and grouping.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.fields;

import com.inet.classloader.translations.TranslationKey;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.usersandgroups.api.FieldDisplayNameProvider;

/**
 * Base class to implement process fields.
 */
public abstract class AbstractTicketDefinitionForProcessAttributes extends TicketFieldDefinition
{

    protected AbstractTicketDefinitionForProcessAttributes( TicketAttribute<?> attribute, boolean supportsText,
                                                            boolean supportsIcon, int prio )
    {
        super( attribute, supportsText, supportsIcon, prio );
    }

    @Override
    public String getLabel()
    {
        return FieldDisplayNameProvider.getDisplayNameFor( TicketProcessManager.MSG, getFieldKey() );
    }

    @Override
    public String getDescription()
    {
        // The key is built as field.<fieldKey>.description, so field key process gives
        // field.process.description; getMsgAllowMissing is used so a field without such an entry
        // does not fail the lookup.
        return TicketProcessManager.MSG.getMsgAllowMissing( "field." + getFieldKey() + ".description" );
    }

    @Override
    public TranslationKey getLabelTranslationKey()
    {
        return new TranslationKey( "ticketprocess", TicketProcessManager.MSG.getBundle().getBaseBundleName(),
                                   "en", "field." + getFieldKey() );
    }
}
