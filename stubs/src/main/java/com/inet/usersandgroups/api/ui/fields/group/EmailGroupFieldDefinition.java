// Stand-in for the platform's e-mail form field of a group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.group;

/**
 * An e-mail input for a group field.
 */
public class EmailGroupFieldDefinition extends GroupFieldDefinition<String> {

    /**
     * @param groupKey the key of the panel
     * @param fieldKey the key of the group field
     * @param priority the order in the panel
     */
    public EmailGroupFieldDefinition( String groupKey, String fieldKey, int priority ) {
        super( groupKey, fieldKey, "fieldtype_email", priority );
    }

    @Override
    public String convertFromString( String value ) {
        return value;
    }
}
