package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.UserField;

/**
 * {@link UserField} which uses the {@link HDFieldDisplayNameProvider} for its label.
 */
public abstract class HDUserField<T> extends UserField<T>
{
    /**
     * Create this field
     */
    public HDUserField( String key, T defaultValue, FieldTypeFactory factory )
    {
        super( key, defaultValue, factory );
    }

    /**
     * @param searchTag the search tag, whose key is the key of the field
     * @param defaultValue the default value
     */
    public HDUserField( SearchTag searchTag, T defaultValue )
    {
        super( searchTag, defaultValue );
    }

    /**
     * Use the {@link HDFieldDisplayNameProvider} for the label.
     */
    @Override
    public final String getLabel()
    {
        // Final, so every subclass takes its label from its key through the shared provider; key
        // "groupid" looks up the label for "groupid".
        return HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( getKey() );
    }
}
