// Stand-in for the platform's provider of additional details, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.details;

import java.util.List;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Adds information to the display of users and groups; plugins register it.
 */
public interface UserOrGroupAdditionalDetailProvider {

    /**
     * @param user an account
     * @return its additional details
     */
    List<UserOrGroupAdditionalDetail> getAdditionalUserDetails( UserAccount user );

    /**
     * @param group a group
     * @return its additional details
     */
    List<UserOrGroupAdditionalDetail> getAdditionalGroupDetails( UserGroupInfo group );
}
