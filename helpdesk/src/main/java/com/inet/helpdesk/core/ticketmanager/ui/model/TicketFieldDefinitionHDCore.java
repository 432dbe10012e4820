/*
 * Supplies default label, description and translation key for ticket fields, each derived only
 * from getFieldKey(), so implementers need to provide just that key.
 */
package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.classloader.translations.TranslationKey;
import com.inet.field.ConfigurableField;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;

/**
 * An interface for default methods for {@link ConfigurableField} of ticket fields.
 */
public interface TicketFieldDefinitionHDCore extends ConfigurableField
{

    @Override
    default String getLabel()
    {
        // The label depends only on the field key, not on any ticket or user.
        return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( getFieldKey() );
    }

    @Override
    default String getDescription()
    {
        return HDFieldDisplayNameProvider.getTicketFieldDisplayDescription( getFieldKey() );
    }

    /**
     * @return The {@link TranslationKey} for {@link #getLabel()}.
     */
    default TranslationKey getLabelTranslationKey()
    {
        // Built from the ticket message bundle's base name and the fixed value "de"; a field key
        // "subject" yields the entry name "field.subject".
        return new TranslationKey( "helpdesk", Tickets.MSG.getBundle().getBaseBundleName(),
                                   "de",
                                   "field." + getFieldKey() );
    }
}
