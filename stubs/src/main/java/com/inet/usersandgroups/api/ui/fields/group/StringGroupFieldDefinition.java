// Stand-in for the platform's text form field of a group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.group;

/**
 * A text input for a group field.
 */
public class StringGroupFieldDefinition extends GroupFieldDefinition<String> {

    /**
     * @param groupKey the key of the panel
     * @param fieldKey the key of the group field
     * @param priority the order in the panel
     */
    public StringGroupFieldDefinition( String groupKey, String fieldKey, int priority ) {
        super( groupKey, fieldKey, "fieldtype_string", priority );
    }

    @Override
    public String convertFromString( String value ) {
        return value;
    }
}
