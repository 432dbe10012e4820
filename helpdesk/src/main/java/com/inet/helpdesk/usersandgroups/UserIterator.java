package com.inet.helpdesk.usersandgroups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Reads the user accounts with their system logins (login source "system", e.g. "DOMAIN\\user"), as the user
 * import and the maintenance of logins need them.
 */
public class UserIterator {

    private static final String SYSTEM_LOGIN_SOURCE = "system";

    /**
     * A system login of an account.
     */
    public static class LoginData {

        private final String originalName;

        /**
         * @param originalName the login id as it is stored
         */
        LoginData( String originalName ) {
            this.originalName = originalName;
        }

        /**
         * @return the login id as it is stored
         */
        public String getOriginalName() {
            return originalName;
        }

        /**
         * @return the login id in upper case with '/' replaced by '\', to compare logins
         */
        public String getNormalizedUserName() {
            return originalName.toUpperCase().replace( '/', '\\' );
        }

        /**
         * @return the domain of the login in upper case, null if the login has none
         */
        public String getDomain() {
            String domain = getOriginalDomain();
            return domain == null ? null : domain.toUpperCase();
        }

        /**
         * @return the domain of the login as it is stored ("Corp" of "Corp\\jdoe" or "jdoe@Corp"), null if it has none
         */
        public String getOriginalDomain() {
            String name = originalName.replace( '/', '\\' );
            int backslash = name.indexOf( '\\' );
            if( backslash >= 0 ) {
                return name.substring( 0, backslash );
            }
            int at = name.lastIndexOf( '@' );
            return at >= 0 ? name.substring( at + 1 ) : null;
        }

        /**
         * @return the user name of the login without its domain, as it is stored ("jdoe" of "Corp\\jdoe")
         */
        public String getSimpleUserName() {
            String name = originalName.replace( '/', '\\' );
            int backslash = name.indexOf( '\\' );
            if( backslash >= 0 ) {
                return name.substring( backslash + 1 );
            }
            int at = name.lastIndexOf( '@' );
            return at >= 0 ? name.substring( 0, at ) : name;
        }
    }

    /**
     * An account with its system logins.
     */
    public static class AccountLogins {

        private final UserAccount     userAccount;

        private final List<LoginData> systemLogins;

        AccountLogins( UserAccount userAccount, List<LoginData> systemLogins ) {
            this.userAccount = userAccount;
            this.systemLogins = systemLogins;
        }

        /**
         * @return the account
         */
        public UserAccount getUserAccount() {
            return userAccount;
        }

        /**
         * @return the system logins of the account, may be empty
         */
        public List<LoginData> getSystemLogins() {
            return systemLogins;
        }
    }

    /**
     * @param manager the user manager
     * @return every account with its system logins
     */
    public List<AccountLogins> getUserSystemLogins( UserManager manager ) {
        List<AccountLogins> result = new ArrayList<>();
        Iterator<GUID> ids = manager.getIteratorOverUserAccountIDs();
        while( ids.hasNext() ) {
            add( result, manager.getUserAccount( ids.next() ) );
        }
        return result;
    }

    /**
     * @param manager the user manager
     * @param filter the condition on the accounts
     * @return the accounts that meet the condition, with their system logins
     */
    public List<AccountLogins> getUserSystemLogins( UserManager manager, SearchExpression filter ) {
        List<AccountLogins> result = new ArrayList<>();
        for( SearchResultEntry<GUID> entry : manager.search( "", Collections.singletonList( filter ), null, 0, null ).getEntries() ) {
            add( result, manager.getUserAccount( entry.getId() ) );
        }
        return result;
    }

    private static void add( List<AccountLogins> result, UserAccount account ) {
        if( account == null ) {
            return;
        }
        List<LoginData> logins = new ArrayList<>();
        for( LoginSettings login : account.getLoginSettings() ) {
            if( SYSTEM_LOGIN_SOURCE.equals( login.getLoginSource() ) && login.getLoginID() != null ) {
                logins.add( new LoginData( login.getLoginID() ) );
            }
        }
        result.add( new AccountLogins( account, logins ) );
    }
}
