// Stand-in for the platform's record of a sign-in, written from the program's calls; not the maker's code.
package com.inet.authentication;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A successful sign-in: which account signed in with which login. The sign-in of the request that this thread
 * serves is its current one.
 */
public class LoginProcessor {

    private static final ThreadLocal<LoginProcessor> CURRENT = new ThreadLocal<>();

    private final GUID userAccountID;

    private final String loginID;

    private final String loginSource;

    private final boolean withSession;

    /**
     * @param userAccountID the account
     * @param loginID the login name
     * @param loginSource the login source
     * @param withSession whether the sign-in is kept in an HTTP session
     */
    public LoginProcessor( GUID userAccountID, String loginID, String loginSource, boolean withSession ) {
        this.userAccountID = userAccountID;
        this.loginID = loginID;
        this.loginSource = loginSource;
        this.withSession = withSession;
    }

    /**
     * @return the sign-in of this thread, or null
     */
    public static LoginProcessor getCurrent() {
        return CURRENT.get();
    }

    /**
     * Sets the sign-in of this thread.
     * @param processor the sign-in, null to clear it
     */
    public static void setCurrent( LoginProcessor processor ) {
        UserManager.clearRequestAccount();
        if( processor == null ) {
            CURRENT.remove();
        } else {
            CURRENT.set( processor );
        }
    }

    /**
     * @return the ID of the account
     */
    public GUID getUserAccountID() {
        return userAccountID;
    }

    /**
     * @return the login name
     */
    public String getLoginID() {
        return loginID;
    }
}
