// Stand-in for the platform's search data of user accounts, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.user.search;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagLocked;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

/**
 * Gives the search engine the values of the accounts, by field key, and tells it of changes. Besides the fields:
 * ID, account type, active and locked state (1 or 0), last access, logins and permission keys.
 */
public class UserSearchDataCache extends AbstractSearchDataCache<GUID> {

    /** the key of the account type in the search data */
    public static final String KEY_ACCOUNT_TYPE = "useraccounttype";

    /** the key of the account ID in the search data */
    public static final String KEY_ID = "useraccountid";

    /** the key of the active state (1 or 0) in the search data */
    public static final String KEY_ACTIVE = "active";

    /** the key of the lock state (1 or 0) in the search data */
    public static final String KEY_LOCKED = "locked";

    /** the key of the login names in the search data */
    public static final String KEY_LOGINS = "login";

    /** the key of the logins as source and name in the search data */
    public static final String KEY_LOGIN_SETTINGS = "loginsettings";

    /** the key of the time of the last access in the search data */
    public static final String KEY_LAST_ACCESS = "lastaccess";

    /** the key of the permission keys in the search data */
    public static final String KEY_PERMISSIONS = "permissions";

    private final UserPersistence persistence;

    /**
     * @param persistence the storage of the accounts
     */
    public UserSearchDataCache( UserPersistence persistence ) {
        this.persistence = persistence;
    }

    @Override
    public Map<String, Object> getCacheEntry( GUID id ) {
        UserAccount account = persistence.load( id );
        return account == null ? null : toMap( account, false );
    }

    @Override
    public Iterator<GUID> iterator() {
        return persistence.getUserAccountIdIterator( null );
    }

    /**
     * Converts an account into its search data: the value of each field by key, and type, state, logins and
     * permissions.
     * @param userAccount the account
     * @param hasAuthGroupNames whether the account belongs to authentication groups
     * @return the search data
     */
    protected Map<String, Object> toMap( UserAccount userAccount, boolean hasAuthGroupNames ) {
        Map<String, Object> map = new HashMap<>();
        for( UserField<Object> field : userAccount.getIncludedFields() ) {
            map.put( field.getKey(), userAccount.getValue( field ) );
        }
        map.put( KEY_ID, userAccount.getID().toString() );
        map.put( KEY_ACCOUNT_TYPE, userAccount.getAccountType().name() );
        map.put( KEY_ACTIVE, Integer.valueOf( SearchTagActive.valueAsInt( userAccount.isActive() ) ) );
        String lockNote = userAccount.getValue( UsersAndGroups.FIELD_USER_LOCKED );
        map.put( KEY_LOCKED, Integer.valueOf( SearchTagLocked.valueAsInt( lockNote != null && !lockNote.isEmpty() ) ) );
        map.put( KEY_LAST_ACCESS, Long.valueOf( userAccount.getLastAccess() ) );
        Set<String> logins = new LinkedHashSet<>();
        Set<String> loginSettings = new LinkedHashSet<>();
        for( LoginSettings settings : userAccount.getLoginSettings() ) {
            logins.add( settings.getLoginID() );
            loginSettings.add( SearchTagLoginSettings.settingsAsToken( settings.getLoginSource(), settings.getLoginID() ) );
        }
        map.put( KEY_LOGINS, logins );
        map.put( KEY_LOGIN_SETTINGS, loginSettings );
        Set<String> permissions = new LinkedHashSet<>();
        userAccount.getPermissions().forEach( p -> permissions.add( p.getKey() ) );
        map.put( KEY_PERMISSIONS, permissions );
        return map;
    }

    /**
     * Tells the listeners of a new account.
     * @param account the account
     */
    public void fireAdded( UserAccount account ) {
        Map<String, Object> data = toMap( account, false );
        for( SearchDataCacheChangeListener<GUID> listener : getListeners() ) {
            listener.entryAdded( account.getID(), data );
        }
    }

    /**
     * Tells the listeners of a changed account.
     * @param before the account before
     * @param after the account after
     */
    public void fireChanged( UserAccount before, UserAccount after ) {
        Map<String, Object> oldData = before == null ? new HashMap<>() : toMap( before, false );
        Map<String, Object> newData = toMap( after, false );
        for( SearchDataCacheChangeListener<GUID> listener : getListeners() ) {
            listener.entryChanged( after.getID(), oldData, newData );
        }
    }

    /**
     * Tells the listeners of a deleted account.
     * @param account the account
     */
    public void fireRemoved( UserAccount account ) {
        Map<String, Object> data = toMap( account, false );
        for( SearchDataCacheChangeListener<GUID> listener : getListeners() ) {
            listener.entryRemoved( account.getID(), data );
        }
    }
}
