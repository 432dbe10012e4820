package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.classloader.translations.TranslationKey;
import com.inet.field.ConfigurableField;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;

/**
 * Automatically fills the description text of an user field with the sites default description text, if it exists in the
 * properties file. Also automatically fills the displayName of the field with the same mechanism.
 */
public interface HDUserFieldDefinition extends ConfigurableField
{
    /** {@inheritDoc} */
    @Override
    default String getDescription()
    {
        // The description is looked up by getFieldKey(), so the field key decides which properties
        // entry is used.
        return HDFieldDisplayNameProvider.getUserFieldDisplayDescription( getFieldKey() );
    }

    /** {@inheritDoc} */
    @Override
    default TranslationKey getLabelTranslationKey()
    {
        // The label key comes from the same field key as the description.
        return HDFieldDisplayNameProvider.getFieldDisplayNameKey( getFieldKey() );
    }

}
