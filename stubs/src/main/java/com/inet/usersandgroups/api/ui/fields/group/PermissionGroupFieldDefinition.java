// Stand-in for the platform's permissions form field of a group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The permissions of a group.
 */
public class PermissionGroupFieldDefinition extends GroupFieldDefinition<String> {

    /**
     * @param groupKey the key of the panel
     * @param fieldType the type of the input
     * @param priority the order in the panel
     */
    public PermissionGroupFieldDefinition( String groupKey, String fieldType, int priority ) {
        super( groupKey, "permissions", fieldType, priority );
    }

    @Override
    public FieldValue getFieldValue( UserGroupInfo group ) {
        StringBuilder keys = new StringBuilder();
        if( group != null ) {
            for( Permission permission : group.getPermissions() ) {
                if( keys.length() > 0 ) {
                    keys.append( ',' );
                }
                keys.append( permission.getKey() );
            }
        }
        return new FieldValue( keys.toString() );
    }

    @Override
    public String convertFromString( String value ) {
        return value;
    }
}
