// Stand-in for the platform's user manager, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.user;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.groups.UserGroupKey;

/**
 * Keeps the user accounts. The instance is created by the {@link UserManagerFactory} that a plugin registers; the
 * work is done by {@link BaseUserManager} over a persistence.
 */
public abstract class UserManager implements AuthGroupMembersProvider {

    /** the ID of the privileged system account, used by {@link UserAccountScope#createPrivileged()} */
    public static final GUID PRIVILEGED_ACCOUNT_ID = GUID.valueOf( "sys00privilegedaccount000" );

    /** the ID of the master account, the first administrator */
    public static final GUID MASTER_ACCOUNT_ID = GUID.valueOf( "sys01masteraccount0000000" );

    private static volatile UserManager instance;

    /** the account that {@link #getCurrentUserAccount()} answered in the request that this thread serves */
    private static final ThreadLocal<UserAccount> REQUEST_ACCOUNT = new ThreadLocal<>();

    private static boolean creating;

    /**
     * @return the user manager, created on first use by the registered factory
     * @throws IllegalStateException if no factory is registered
     */
    public static UserManager getInstance() {
        UserManager manager = instance;
        if( manager == null ) {
            synchronized( UserManager.class ) {
                manager = instance;
                if( manager == null ) {
                    UserManagerFactory factory = ServerPluginManager.getInstance().getOptionalInstance( UserManagerFactory.class );
                    if( factory == null ) {
                        throw new IllegalStateException( "No user manager factory is registered." );
                    }
                    if( creating ) {
                        throw new IllegalStateException( "The user manager is used while it is created." );
                    }
                    creating = true;
                    try {
                        instance = manager = factory.createManager( false, null );
                    } finally {
                        creating = false;
                    }
                }
            }
        }
        return manager;
    }

    /**
     * There is no separate recovery mode here: this is the same manager as {@link #getInstance()}.
     * @return the user manager
     */
    public static UserManager getRecoveryEnabledInstance() {
        return getInstance();
    }

    /**
     * @return the platform's own user fields and those that plugins registered
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static List<UserField<Object>> getAllFields() {
        Set<UserField<Object>> fields = new LinkedHashSet<>();
        for( UserField<?> field : UsersAndGroups.getBuiltInUserFields() ) {
            fields.add( (UserField<Object>)field );
        }
        List registered = DynamicExtensionManager.getInstance().get( UserField.class );
        fields.addAll( registered );
        return new java.util.ArrayList<>( fields );
    }

    /**
     * @return the ID of the user of this thread: the innermost {@link UserAccountScope}, else the signed in user, else null
     */
    public GUID getCurrentUserAccountID() {
        if( UserAccountScope.isScopeOpen() ) {
            return UserAccountScope.getCurrentAccountID();
        }
        LoginProcessor processor = LoginProcessor.getCurrent();
        return processor == null ? null : processor.getUserAccountID();
    }

    /**
     * @return the account of the user of this thread, or null
     */
    public UserAccount getCurrentUserAccount() {
        GUID id = getCurrentUserAccountID();
        if( id == null || UserAccountScope.isScopeOpen() ) {
            return id == null ? null : getUserAccount( id );
        }
        // the request keeps the account object that it got first, as callers compare it by identity: a change that
        // another thread makes meanwhile (such as the background write of a sign-in) does not replace it
        UserAccount account = REQUEST_ACCOUNT.get();
        if( account == null || !account.getID().equals( id ) ) {
            account = getUserAccount( id );
            REQUEST_ACCOUNT.set( account );
        }
        return account;
    }

    /**
     * Forgets the account that {@link #getCurrentUserAccount()} keeps for this thread: when a request starts or ends
     * and when this thread changes an account.
     */
    public static void clearRequestAccount() {
        REQUEST_ACCOUNT.remove();
    }

    /**
     * Creates an account with one login.
     * @param type the type
     * @param userData the field values
     * @param loginSettings the logins
     * @return the new account
     */
    public UserAccount createUserAccount( UserAccountType type, MutableUserData userData, LoginSettings... loginSettings ) {
        UserAccount account = createUserAccount( type, userData );
        if( loginSettings.length > 0 ) {
            updateLoginSettings( account.getID(), Arrays.asList( loginSettings ), java.util.Collections.emptyList() );
            account = getUserAccount( account.getID() );
        }
        return account;
    }

    /**
     * Adds and removes logins, written to the event log.
     * @param accountID the account
     * @param settingsToAdd the logins to add
     * @param settingsToRemove the logins to remove
     */
    public void updateLoginSettings( GUID accountID, List<LoginSettings> settingsToAdd, List<LoginSettings> settingsToRemove ) {
        updateLoginSettings( accountID, settingsToAdd, settingsToRemove, true );
    }

    /**
     * @return the IDs of all accounts
     */
    public Iterator<GUID> getIteratorOverUserAccountIDs() {
        return getIteratorOverUserAccountIDs( null );
    }

    /**
     * Stores binary data of unknown length.
     * @param accountID the account
     * @param key the key
     * @param in the data
     */
    public void storeBinaryData( GUID accountID, BinaryDataKey key, InputStream in ) {
        byte[] data;
        try {
            data = in.readAllBytes();
        } catch( java.io.IOException ex ) {
            throw new IllegalStateException( ex );
        }
        storeBinaryData( accountID, key, new java.io.ByteArrayInputStream( data ), data.length );
    }

    /**
     * @return the count of active accounts
     */
    public int getActiveIndexCount() {
        int count = 0;
        Iterator<GUID> ids = getIteratorOverUserAccountIDs( null );
        while( ids.hasNext() ) {
            UserAccount account = getUserAccount( ids.next() );
            if( account != null && account.isActive() ) {
                count++;
            }
        }
        return count;
    }

    /**
     * @param type the type
     * @param userData the field values
     * @return the new account
     */
    public abstract UserAccount createUserAccount( UserAccountType type, MutableUserData userData );

    /**
     * @param accountID the account
     * @param userData the values to change
     */
    public abstract void updateUserData( GUID accountID, MutableUserData userData );

    /**
     * Changes one value with a function of the old one.
     * @param accountID the account
     * @param field the field
     * @param func computes the new value from the old one
     * @param <VALUE> the value type
     */
    public abstract <VALUE> void updateUserData( GUID accountID, UserField<VALUE> field, Function<VALUE, VALUE> func );

    /**
     * @param accountID the account
     * @param settingsToAdd the logins to add
     * @param settingsToRemove the logins to remove
     * @param toEventLog whether the change is written to the event log
     */
    public abstract void updateLoginSettings( GUID accountID, List<LoginSettings> settingsToAdd, List<LoginSettings> settingsToRemove, boolean toEventLog );

    /**
     * @param accountID the account
     * @param permissionsToAdd the permissions to give
     * @param permissionsToRemove the permissions to take
     */
    public abstract void updateUserPermissions( GUID accountID, Set<Permission> permissionsToAdd, Set<Permission> permissionsToRemove );

    /**
     * @param removedFields the fields whose values are removed from all accounts
     */
    public abstract void deleteValuesOfRemovedCustomFields( List<UserField<?>> removedFields );

    /**
     * @param accountID the account to delete
     */
    public abstract void deleteUserAccount( GUID accountID );

    /**
     * @param accountID the account to activate
     */
    public abstract void setUserAccountActive( GUID accountID );

    /**
     * @param accountID the account to deactivate
     */
    public abstract void setUserAccountInactive( GUID accountID );

    /**
     * @param accountID the account
     * @param key the key
     * @return the data or null
     */
    public abstract InputStream getBinaryData( GUID accountID, BinaryDataKey key );

    /**
     * @param accountID the account
     * @param key the key
     * @param in the data
     * @param length the length in bytes
     */
    public abstract void storeBinaryData( GUID accountID, BinaryDataKey key, InputStream in, int length );

    /**
     * @param accountID the account
     * @param key the key
     */
    public abstract void deleteBinaryData( GUID accountID, BinaryDataKey key );

    /**
     * @param accountID the ID
     * @return the account or null
     */
    public abstract UserAccount getUserAccount( GUID accountID );

    /**
     * @param accountIDs the IDs
     * @return the accounts that exist
     */
    public abstract List<UserAccount> getUserAccounts( List<GUID> accountIDs );

    /**
     * @param binaryDataKey a key of binary data, or null for all accounts
     * @return the IDs of the accounts that hold data for the key
     */
    public abstract Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey binaryDataKey );

    /**
     * @param listener the listener to add
     */
    public abstract void registerListener( UserEventListener listener );

    /**
     * @param listener the listener to remove
     */
    public abstract void unregisterListener( UserEventListener listener );

    /**
     * @param fieldKey the key
     * @param <T> the value type that the caller expects
     * @return the user field or null
     */
    public abstract <T> UserField<T> getField( String fieldKey );

    /**
     * @param phrase the search phrase
     * @param additionalExpressions filtering expressions
     * @param boostingExpressions expressions that change the score
     * @param maxResults the maximum count of results
     * @param searchID to cancel, may be null
     * @return the result
     */
    public abstract SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions, int maxResults,
                                               SearchID searchID );

    /**
     * @param phrase the search phrase
     * @param additionalExpressions filtering expressions
     * @param boostingExpressions expressions that change the score
     * @param maxResults the maximum count of results
     * @param cancelObserver to cancel, may be null
     * @param searchTags the tags for "is:" tokens
     * @param tokenMatcher additional token matchers or null
     * @return the result
     */
    public abstract SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions, int maxResults,
                                               SearchID cancelObserver, Set<SearchTag> searchTags, List<TokenMatcher<GUID>> tokenMatcher );

    /**
     * Searches with the restrictions of the current user.
     * @param phrase the search phrase
     * @param additionalExpressions filtering expressions
     * @param boostingExpressions expressions that change the score
     * @param maxResults the maximum count of results
     * @param cancelObserver to cancel, may be null
     * @return the result
     */
    public abstract SearchResult<GUID> searchAsUser( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions, int maxResults,
                                                     SearchID cancelObserver );

    /**
     * Searches with the restrictions of the current user.
     * @param searchCommand the command
     * @return the result
     */
    public abstract SearchResult<GUID> searchAsUser( SearchCommand searchCommand );

    /**
     * @return the search engine of the accounts
     */
    public abstract IndexSearchEngine<GUID> getSearchEngine();

    /**
     * @param loginSource the login source
     * @param loginID the login name, case is ignored
     * @return the active account with this login, or null
     */
    public abstract UserAccount findActiveUserAccount( String loginSource, String loginID );

    /**
     * Records a sign-in.
     * @param userAccount the account
     * @param loginProcessor the login
     */
    public abstract void userLoggedIn( UserAccount userAccount, LoginProcessor loginProcessor );

    /**
     * @param accountID the account
     * @param loginID the login name
     * @param loginSource the login source
     * @return a login for the account without a session
     */
    public abstract LoginProcessor getNonSessionLoginProcessor( GUID accountID, String loginID, String loginSource );

    /**
     * @param accountGroupName the name of an authentication group
     * @return the IDs of its member accounts
     */
    @Override
    public abstract Set<GUID> getAuthGroupMemberIDs( String accountGroupName );

    /**
     * @param accountID the account
     * @return the authentication groups of the account
     */
    public abstract Set<UserGroupKey> getAuthGroupsForUser( GUID accountID );

    /**
     * @param accountID the account
     */
    public abstract void clearUserAuthGroupNames( GUID accountID );

    /**
     * @param userID the account
     * @return its logins that other accounts use too
     */
    public abstract List<LoginSettings> findConflictingLoginSettings( GUID userID );

    /**
     * @param accountId the account
     * @return the size of its stored binary data in bytes
     */
    public abstract long getAccountFileSize( GUID accountId );

    /**
     * @param accountID the account
     * @return its binary data by key
     */
    public abstract Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( GUID accountID );
}
