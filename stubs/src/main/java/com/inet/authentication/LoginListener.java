// Stand-in for the platform's sign-in listener, written from the program's calls; not the maker's code.
package com.inet.authentication;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Is told when a user signed in; plugins register it.
 */
public interface LoginListener {

    /**
     * @param userAccount the account that signed in
     * @param loginProcessor the sign-in
     */
    void userLoggedIn( UserAccount userAccount, LoginProcessor loginProcessor );
}
