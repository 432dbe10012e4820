// Stand-in for the platform's changes of a user from the users and groups manager, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields;

import com.inet.usersandgroups.api.user.MutableUserData;

/**
 * The changes of a user account that a form collects before they are saved.
 */
public class UserUpdateData {

    private final MutableUserData userData = new MutableUserData();

    /**
     * @return the changed field values
     */
    public MutableUserData getUserData() {
        return userData;
    }
}
