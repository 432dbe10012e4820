package com.inet.helpdesk.usersearch.bubbles;

/**
 * Interface that aims to notify the {@link UserSearch} currently active (locker) user search component which is the
 * number of inserted users inside the component and whether the limit is reached in order to disable the possibility
 * for insertion of additional users in the component (if it has been set). Additionally, handles the error message that
 * should be displayed on the corresponding {@link SearchPane} in case a user attempt to insert unaccepted user entries.
 *
 */
public interface NumberOfInsertedUsersListener {
    /**
     * Used by the {@link CustomPlainDocument} to notify the {@link UserSearchComponent} whether the number of inserted
     * users has been reached.
     *
     * @param limitReached whether the upper limit of inserted users is reached or not
     */
    public void notifyWhetherLimitOfInsertedUsersIsReachedOrNot(boolean limitReached);

    /**
     * Notifies the usersearch based on the actual number of inserted users when its updated.
     *
     * @param user the {@link UserIdent} being inserted into the document
     */
    public void notifySingleUserIsInserted(UserIdent user);

    /**
     * Error messages that might occur during user ident extraction when the user is entering text either correct or
     * not.
     *
     * @param errormessage the error messages stored
     */
    public void handleErrorMessage(String errormessage);
};
