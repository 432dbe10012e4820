// Stand-in for the platform's members form field of a group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The members of a group.
 */
public class MembersGroupFieldDefinition extends GroupFieldDefinition<String> {

    private final GroupType groupType;

    /**
     * @param groupKey the key of the panel
     * @param groupType the group type
     * @param fieldType the type of the input
     * @param priority the order in the panel
     */
    public MembersGroupFieldDefinition( String groupKey, GroupType groupType, String fieldType, int priority ) {
        super( groupKey, "members", fieldType, priority );
        this.groupType = groupType;
    }

    @Override
    public FieldValue getFieldValue( UserGroupInfo group ) {
        StringBuilder ids = new StringBuilder();
        if( group != null ) {
            for( GUID id : group.getMemberIDs() ) {
                if( ids.length() > 0 ) {
                    ids.append( ',' );
                }
                ids.append( id );
            }
        }
        return new FieldValue( ids.toString() );
    }

    @Override
    public String convertFromString( String value ) {
        return value;
    }
}
