// Stand-in for the platform's search tag of the logins of accounts, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.user.search;

import java.util.Locale;

/**
 * The values of the search tag of the logins of accounts.
 */
public class SearchTagLoginSettings {

    private SearchTagLoginSettings() {
    }

    /**
     * @param loginSource the login source
     * @param loginID the login name
     * @return the token of the login in the search index; case is ignored
     */
    public static String settingsAsToken( String loginSource, String loginID ) {
        return (loginSource == null ? "" : loginSource.toLowerCase( Locale.ROOT )) + ":" + (loginID == null ? "" : loginID.toLowerCase( Locale.ROOT ));
    }
}
