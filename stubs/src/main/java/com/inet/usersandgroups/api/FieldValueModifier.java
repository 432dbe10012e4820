// Stand-in for the platform's changer of shown field values, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api;

import java.util.Map;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Changes the field values that the users and groups manager shows; plugins register it.
 */
public interface FieldValueModifier {

    /**
     * @param info the account
     * @param fieldValues the shown values by field key, changed in place
     */
    void modifyUserFieldValues( UserAccount info, Map<String, FieldValue> fieldValues );

    /**
     * @param group the group
     * @param fieldValues the shown values by field key, changed in place
     */
    void modifyGroupFieldValues( UserGroupInfo group, Map<String, FieldValue> fieldValues );
}
