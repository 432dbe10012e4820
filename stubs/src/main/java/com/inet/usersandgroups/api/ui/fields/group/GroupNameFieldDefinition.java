// Stand-in for the platform's name form field of a group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The name of a group.
 */
public class GroupNameFieldDefinition extends GroupFieldDefinition<String> {

    /** the key of the field */
    public static final String KEY = "groupname";

    /**
     * @param groupKey the key of the panel
     * @param priority the order in the panel
     */
    public GroupNameFieldDefinition( String groupKey, int priority ) {
        super( groupKey, KEY, "fieldtype_string", priority );
    }

    @Override
    public FieldValue getFieldValue( UserGroupInfo group ) {
        return new FieldValue( group == null ? "" : group.getName() );
    }

    @Override
    public void validate( Object value ) {
        if( value == null || value.toString().trim().isEmpty() ) {
            throw new com.inet.usersandgroups.api.FieldValidationException( "The group name must not be empty." );
        }
    }

    @Override
    public void save( UserGroupInfo group, UserGroupUpdateData data, Object value ) {
        if( group != null && value != null && !value.toString().equals( group.getName() ) ) {
            UserGroupManager.getInstance().renameGroup( group.getID(), value.toString() );
        }
    }

    @Override
    public String convertFromString( String value ) {
        return value;
    }
}
