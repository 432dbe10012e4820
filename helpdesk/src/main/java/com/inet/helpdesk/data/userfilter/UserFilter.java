package com.inet.helpdesk.data.userfilter;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * A condition of a user search that rates the users.
 */
public interface UserFilter {

    /**
     * @param userAccount a user
     * @return how well the user meets the condition, 0 if not at all
     */
    int score( UserAccount userAccount );
}
