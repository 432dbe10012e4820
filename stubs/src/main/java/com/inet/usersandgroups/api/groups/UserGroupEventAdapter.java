// Stand-in for the platform's empty group event listener, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups;

/**
 * A {@link UserGroupEventListener} that does nothing; subclasses override what they need.
 */
public class UserGroupEventAdapter implements UserGroupEventListener {

    @Override
    public void groupCreated( UserGroupInfo groupInfo ) {
    }

    @Override
    public void groupRenamed( String previousGroupName, UserGroupInfo groupInfo ) {
    }

    @Override
    public void groupParentChanged( UserGroupInfo groupInfo ) {
    }

    @Override
    public void groupDataUpdated( UserGroupInfo groupInfo ) {
    }

    @Override
    public void groupDeleted( UserGroupInfo groupInfo ) {
    }
}
