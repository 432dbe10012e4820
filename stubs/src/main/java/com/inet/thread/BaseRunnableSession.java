// Stand-in for the platform's session of a background thread, written from the program's calls; not the maker's code.
package com.inet.thread;

/**
 * A plain session, optionally of a user account.
 */
public class BaseRunnableSession implements RunnableSession {

    private final Object userAccountID;

    /**
     * Creates a session without a user.
     */
    public BaseRunnableSession() {
        this( null );
    }

    /**
     * Creates a session of a user.
     * @param userAccountID the id of the user account
     */
    public BaseRunnableSession( Object userAccountID ) {
        this.userAccountID = userAccountID;
    }
}
