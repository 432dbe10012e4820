package com.inet.helpdesk.usersandgroups;

import java.util.Map;

import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldParentID;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Disables the parent of a resource for users who are no manager of users and groups: moving a resource changes
 * the rights on its tickets.
 */
public class UnchangeableParentFieldValueModifier implements FieldValueModifier {

    @Override
    public void modifyUserFieldValues( UserAccount info, Map<String, FieldValue> fieldValues ) {
        // users have no parent resource
    }

    @Override
    public void modifyGroupFieldValues( UserGroupInfo group, Map<String, FieldValue> fieldValues ) {
        if( group == null || !HDUsersAndGroups.RESOURCE.equals( group.getType() ) ) {
            return;
        }
        FieldValue parent = fieldValues.get( ResourceFieldParentID.KEY );
        UserAccount currentUser = UserManager.getRecoveryEnabledInstance().getCurrentUserAccount();
        if( parent != null && (currentUser == null || !HDUsersAndGroups.isUserManager( currentUser )) ) {
            parent.setEnabled( false );
        }
    }
}
