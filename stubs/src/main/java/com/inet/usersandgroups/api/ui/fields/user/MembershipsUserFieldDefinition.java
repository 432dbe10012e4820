// Stand-in for the platform's form field of the group memberships of a user, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Shows the groups of one type that an account is a member of.
 */
public class MembershipsUserFieldDefinition extends UserFieldDefinition<String> {

    private final GroupType groupType;

    /**
     * @param groupKey the key of the panel
     * @param fieldType the type of the input
     * @param groupType the group type
     * @param fieldKey the key of the field
     * @param priority the order in the panel
     */
    public MembershipsUserFieldDefinition( String groupKey, String fieldType, GroupType groupType, String fieldKey, int priority ) {
        super( groupKey, fieldKey, fieldType, priority );
        this.groupType = groupType;
    }

    @Override
    public FieldValue getFieldValue( UserAccount userAccount ) {
        StringBuilder names = new StringBuilder();
        if( userAccount != null ) {
            for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( userAccount.getID() ) ) {
                if( group.getType().equals( groupType ) ) {
                    if( names.length() > 0 ) {
                        names.append( ", " );
                    }
                    names.append( group.getDisplayName() );
                }
            }
        }
        return new FieldValue( names.toString() );
    }

    @Override
    public String convertFromString( String value ) {
        return value;
    }
}
