// Stand-in for the platform's storage interface of user accounts, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.user.persistence;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * Stores the user accounts for the {@link com.inet.usersandgroups.api.user.BaseUserManager}. Each changing method
 * returns the account as it is stored afterwards.
 */
public interface UserPersistence {

    /**
     * Prepares the storage.
     */
    void init();

    /**
     * @param accountID the new ID
     * @param type the type
     * @param lastModified the time of the change
     * @param lastAccess the time of the last access
     * @param active whether the account is active
     * @param userData the field values
     * @return the stored account
     */
    UserAccount saveNew( GUID accountID, UserAccountType type, long lastModified, long lastAccess, boolean active, MutableUserData userData );

    /**
     * @param accountID the account
     * @param lastModified the time of the change
     * @param userData the values to change
     * @return the stored account
     */
    UserAccount updateData( GUID accountID, long lastModified, MutableUserData userData );

    /**
     * @param accountID the account
     * @param fields the fields whose values are removed
     */
    void removeData( GUID accountID, List<UserField<?>> fields );

    /**
     * @param fields the fields
     * @return the IDs of the accounts that hold a value for one of the fields
     */
    Iterator<GUID> getIteratorOverIDsOfUserAccountWithValuesForSpecifiedFields( List<UserField<?>> fields );

    /**
     * @param accountID the account
     * @param lastModified the time of the change
     * @param settingsToAdd the logins to add
     * @param settingsToRemove the logins to remove
     * @return the stored account
     */
    UserAccount updateLoginSettings( GUID accountID, long lastModified, List<LoginSettings> settingsToAdd, List<LoginSettings> settingsToRemove );

    /**
     * @param accountID the account
     * @param lastModified the time of the change
     * @param permissionsToAdd the keys of the permissions to give
     * @param permissionsToRemove the keys of the permissions to take
     * @return the stored account
     */
    UserAccount updatePermissions( GUID accountID, long lastModified, Set<String> permissionsToAdd, Set<String> permissionsToRemove );

    /**
     * @param accountID the account
     * @param lastModified the time of the change
     * @param active the new state
     * @return the stored account
     */
    UserAccount setAccountActive( GUID accountID, long lastModified, boolean active );

    /**
     * @param accountID the account
     * @param lastModified the time of the change
     * @return the stored account
     */
    UserAccount setLastModified( GUID accountID, long lastModified );

    /**
     * @param accountID the account
     * @param lastAccess the time of the access
     * @return the stored account
     */
    UserAccount setLastAccess( GUID accountID, long lastAccess );

    /**
     * @param accountID the account to delete
     */
    void delete( GUID accountID );

    /**
     * Deletes all accounts.
     */
    void deleteAll();

    /**
     * @param accountID the account
     * @return the account or null
     */
    UserAccount load( GUID accountID );

    /**
     * @param accountIDs the accounts
     * @param limit the maximum count
     * @return the accounts found
     */
    List<UserAccount> load( List<GUID> accountIDs, int limit );

    /**
     * @param key a key of binary data, or null for all accounts
     * @return the IDs of the accounts that hold data for the key
     */
    Iterator<GUID> getUserAccountIdIterator( String key );

    /**
     * @param accountID the account
     * @return whether the account is stored
     */
    boolean hasUserDataFor( GUID accountID );

    /**
     * @param accountID the account
     * @param key the key
     * @return the data or null
     */
    InputStream loadBinaryData( GUID accountID, String key );

    /**
     * @param accountID the account
     * @param key the key
     * @param in the data
     * @param length the length in bytes
     */
    void saveBinaryData( GUID accountID, String key, InputStream in, int length );

    /**
     * @param accountID the account
     * @param key the key
     */
    void deleteBinaryData( GUID accountID, String key );

    /**
     * @param accountID the account
     * @return its binary data by key
     */
    Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( GUID accountID );
}
