// Stand-in for the platform's user event listener, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.user;

/**
 * Is told of the changes of user accounts.
 */
public interface UserEventListener {

    /**
     * @param userAccount the new account
     */
    void userAccountCreated( UserAccount userAccount );

    /**
     * Called before the account is changed.
     * @param userAccount the account as it is
     */
    default void userAccountBeforeUpdate( UserAccount userAccount ) {
    }

    /**
     * @param userAccountBefore the account before the change
     * @param userAccountAfter the account after the change
     */
    void userAccountUpdated( UserAccount userAccountBefore, UserAccount userAccountAfter );

    /**
     * @param userAccount the deactivated account
     */
    void userAccountDeactivated( UserAccount userAccount );

    /**
     * @param userAccount the reactivated account
     */
    void userAccountReactivated( UserAccount userAccount );

    /**
     * Called before the account is deleted.
     * @param userAccount the account
     */
    default void userAccountBeforeDeleted( UserAccount userAccount ) {
    }

    /**
     * @param userAccount the deleted account
     */
    void userAccountDeleted( UserAccount userAccount );
}
