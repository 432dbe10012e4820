// Stand-in for the platform's per-thread current user, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.user;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.Deque;

import com.inet.id.GUID;

/**
 * Makes an account the current user of this thread until the scope is closed. Scopes nest: closing one restores
 * the user that was current before.
 */
public class UserAccountScope implements Closeable {

    private static final ThreadLocal<Deque<UserAccountScope>> SCOPES = ThreadLocal.withInitial( ArrayDeque::new );

    private final GUID accountID;

    private boolean closed;

    private UserAccountScope( GUID accountID ) {
        this.accountID = accountID;
        SCOPES.get().push( this );
    }

    /**
     * @param accountID the account that is the current user in the scope; null for nobody
     * @return the open scope
     */
    public static UserAccountScope create( GUID accountID ) {
        return new UserAccountScope( accountID );
    }

    /**
     * @return a scope in which the privileged system account, which has every permission, is the current user
     */
    public static UserAccountScope createPrivileged() {
        return new UserAccountScope( UserManager.PRIVILEGED_ACCOUNT_ID );
    }

    /**
     * @return the account of the innermost open scope of this thread, null if there is none or it names nobody
     */
    static GUID getCurrentAccountID() {
        UserAccountScope scope = SCOPES.get().peek();
        return scope == null ? null : scope.accountID;
    }

    /**
     * @return whether a scope is open in this thread
     */
    static boolean isScopeOpen() {
        return !SCOPES.get().isEmpty();
    }

    /**
     * Ends the scope; scopes opened inside it and not closed end with it.
     */
    @Override
    public void close() {
        if( closed ) {
            return;
        }
        closed = true;
        Deque<UserAccountScope> scopes = SCOPES.get();
        if( scopes.contains( this ) ) {
            while( scopes.pop() != this ) {
                // drop the inner scopes that were not closed
            }
        }
        if( scopes.isEmpty() ) {
            SCOPES.remove();
        }
    }
}
