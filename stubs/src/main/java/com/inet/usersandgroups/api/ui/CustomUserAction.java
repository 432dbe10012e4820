// Stand-in for the platform's action on a user account, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * An action that the users and groups manager offers for an account; plugins register it.
 */
public interface CustomUserAction {

    /**
     * @return the key of the action
     */
    String getActionKey();

    /**
     * @return the label to show
     */
    String getActionLabel();

    /**
     * @param userAccount an account
     * @return whether the action is offered for it
     */
    boolean isAvailable( UserAccount userAccount );

    /**
     * @param userAccount the account to act on
     */
    void performUserAction( UserAccount userAccount );
}
