// Stand-in for the platform's restriction of the user search, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.user;

import com.inet.search.command.SearchCommand;

/**
 * Restricts what the current user finds and sees of other accounts; a plugin registers one.
 */
public interface UserSearchFilter {

    /**
     * Adds the restrictions of the current user to a search.
     * @param command the search
     */
    void customizeUserSearch( SearchCommand command );

    /**
     * @param user an account
     * @throws com.inet.permissions.AccessDeniedException if the current user may not see it
     */
    void checkCanSeeUserDetails( UserAccount user );
}
