/*
 * Disables user field values based on who is viewing whose account and on two server option bits;
 * group field values are left unchanged. A non-user-manager viewing another account gets every
 * field disabled when option 32768 is set. Otherwise, dispatchers and resource members keep every
 * field editable. Anyone else viewing their own account gets every field disabled when option 64
 * is set.
 */
package com.inet.helpdesk.usersandgroups;

import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Map;

/**
 * {@link FieldValueModifier} that can be used to modify the enabled state of FieldValues.
 */
public class DisableMyUserFieldsModifier implements FieldValueModifier {
    @Override
    public void modifyGroupFieldValues(UserGroupInfo group, Map<String, FieldValue> fieldValues) {
    }

    @Override
    public void modifyUserFieldValues(UserAccount info, Map<String, FieldValue> fieldValues) {
        UserAccount currentUser = UserManager.getRecoveryEnabledInstance().getCurrentUserAccount();
        // Without a current user or a target account nothing is changed.
        if (currentUser == null || info == null) {
            return;
        }

        ServerOptions serverOptions = new ServerOptions();
        if (!HDUsersAndGroups.isUserManager(currentUser)
                && !currentUser.getID().equals(info.getID()) /* viewing the data of another user */
                && serverOptions.isOptionSet(32768)) {
            for (Map.Entry<String, FieldValue> entry : fieldValues.entrySet()) {
                entry.getValue().setEnabled(false);
            }
            return;
        } else if (HDUsersAndGroups.isDispatcher(currentUser) || HDUsersAndGroups.isResourceMember(currentUser)) {
            return;
        } else {
            // can't edit own user data?
            if (currentUser.getID().equals(info.getID()) && serverOptions.isOptionSet(64)) {
                for (Map.Entry<String, FieldValue> entry : fieldValues.entrySet()) {
                    entry.getValue().setEnabled(false);
                }
            }
        }
    }
}
