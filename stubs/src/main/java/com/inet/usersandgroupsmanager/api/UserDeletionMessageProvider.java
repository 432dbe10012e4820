// Stand-in for the platform's warning before a user is deleted, written from the program's calls; not the maker's code.
package com.inet.usersandgroupsmanager.api;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Tells what deleting a user would affect; plugins register it.
 */
public interface UserDeletionMessageProvider {

    /**
     * @param user the account to delete
     * @return the message, or null if nothing is affected
     */
    String getUserDeletionMessage( UserAccount user );
}
