// Stand-in for the platform's empty user event listener, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.user;

/**
 * A {@link UserEventListener} that does nothing; subclasses override what they need.
 */
public class UserEventAdapter implements UserEventListener {

    @Override
    public void userAccountCreated( UserAccount userAccount ) {
    }

    @Override
    public void userAccountUpdated( UserAccount userAccountBefore, UserAccount userAccountAfter ) {
    }

    @Override
    public void userAccountDeactivated( UserAccount userAccount ) {
    }

    @Override
    public void userAccountReactivated( UserAccount userAccount ) {
    }

    @Override
    public void userAccountDeleted( UserAccount userAccount ) {
    }
}
