// Stand-in for the platform's text form field of a user field, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.UserField;

/**
 * A text input for a user field.
 */
public class StringUserFieldDefinition extends UserFieldDefinition<String> {

    /**
     * @param groupKey the key of the panel
     * @param priority the order in the panel
     * @param field the user field
     */
    public StringUserFieldDefinition( String groupKey, int priority, UserField<String> field ) {
        this( groupKey, "fieldtype_string", priority, field );
    }

    /**
     * @param groupKey the key of the panel
     * @param fieldType the type of the input
     * @param priority the order in the panel
     * @param field the user field
     */
    public StringUserFieldDefinition( String groupKey, String fieldType, int priority, UserField<String> field ) {
        super( groupKey, fieldType, priority, field );
    }

    /**
     * @param groupKey the key of the panel
     * @param fieldKey the key of the field
     * @param priority the order in the panel
     */
    public StringUserFieldDefinition( String groupKey, String fieldKey, int priority ) {
        super( groupKey, fieldKey, "fieldtype_string", priority );
    }

    @Override
    public String convertFromString( String value ) {
        return value;
    }
}
