package com.inet.helpdesk.usersandgroups.user;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.data.ImagesConnectorImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.user.persistence.HelpDeskUserPersistence;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.notification.NotificationSettings;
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
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.api.user.search.UserSearchDataCache;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.HdLicenseObserver;

/**
 * The implementation of a {@link UserManager} for HelpDesk: Delegates most work to {@link BaseUserManager},
 * but some methods are overridden to throw an {@link IllegalStateException} or {@link IllegalArgumentException}
 * if there are too many users for the license or if invalid {@link UserField UserFields} are defined,
 * or to provide a temporary master account if no database connection is available.
 * Also overridden is the creating of the {@link UserSearchDataCache}.
 */
public class HelpDeskUserManager extends UserManager implements ConnectionCreationListener, LoginListener
{
  public static final I18nMessages MSG = new I18nMessages(
          "com.inet.helpdesk.data.i18n.LanguageResources", ImagesConnectorImpl.class);

  private final UserSearchEngine searchEngine;
  private BaseUserManager manager;
  private HelpDeskUserPersistence userPersistence;

  private boolean connectionEstablished = false;
  private ConnectionFactory connectionFactory;

  private final MutableUserData customDataOfTempMasterUser = new MutableUserData();

  /**
   * Create a new manager.
   *
   * @param searchEngine the search engine, must not be null
   * @throws IllegalArgumentException if the search engine is null
   */
  public HelpDeskUserManager( final UserSearchEngine searchEngine )
  {
    // A null engine is rejected here so the failure shows at construction, not later in init.
    if( searchEngine == null )
    {
      throw new IllegalArgumentException( "search engine must not be null" );
    }
    this.searchEngine = searchEngine;
  }

  private boolean hasConnection()
  {
    // Both conditions are needed: the flag only says a connection was once created, so if the
    // database later becomes invalid the temporary master account is used again.
    return connectionEstablished && getConnectionFactory().isHelpDeskDatabaseConnectionValid();
  }

  private ConnectionFactory getConnectionFactory()
  {
    // The factory is looked up on first use and then kept for all later calls.
    if( connectionFactory == null )
    {
      connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
    }
    return connectionFactory;
  }

  /**
   * Creates the persistence implementation, which is connected if a database connection is already available,
   * as well as the underlying base user manager.
   *
   * @throws IOException defer from  {@link BaseUserManager#init()}
   * @throws IllegalStateException if the manager is already initialized
   */
  public void init() throws IOException
  {
    // init may run only once; a second call throws instead of replacing the manager and its
    // persistence.
    if( manager != null )
    {
      throw new IllegalStateException( "manager is already initialized" );
    }

    userPersistence = new HelpDeskUserPersistence();
    // If connectionCreated arrived before init, no persistence existed yet to be told, so the
    // connection is handed to the new persistence here.
    if( connectionEstablished )
    {
      userPersistence.connectionCreated( getConnectionFactory() );
    }

    // The anonymous subclass only swaps in the HelpDesk search data cache; everything else stays
    // with the base manager.
    manager = new BaseUserManager( userPersistence, searchEngine )
    {
      @Override
      protected UserSearchDataCache createSearchDataCache( UserPersistence persistence )
      {
        return new HelpDeskUserSearchDataCache( persistence );
      }
    };
    manager.init();
  }

  /**
   * Create an user account with the provided data. Default values are added
   * where necessary.
   *
   * @param type of the account
   * @param userData the base data
   * @return new account
   * @throws IllegalStateException if maximal users are reached
   * @throws IllegalArgumentException if the userData is null or already contains the field {@link HDUsersAndGroups#FIELD_USER_ID}
   */
  @Override
  public UserAccount createUserAccount( UserAccountType type, MutableUserData userData )
  {
    // Administrator and Temp accounts are created even when the license limit is reached; all
    // other types are checked first.
    if( type != UserAccountType.Administrator && type != UserAccountType.Temp )
    {
      throwIfNoMoreUsersAllowed( false );
    }
    // The null check comes first in this condition, so null data ends up in the second branch with
    // its own message.
    if( userData != null && userData.containsField( HDUsersAndGroups.FIELD_USER_ID ) )
    {
      String msg = "User account could not be created because field \"%s\" is already defined";
      throw new IllegalArgumentException( String.format( msg, HDUsersAndGroups.FIELD_USER_ID.getKey() ) );
    }
    else if( userData == null )
    {
      throw new IllegalArgumentException( "userData cannot be null!" );
    }
    // The returned object must be used from here on, since the settings are added to it.
    userData = activateSystemNotificationForEmail( userData );

    UserAccount account = manager.createUserAccount( type, userData );
    // Resets the license count after every change that can alter the number of named users.
    HdLicenseObserver.resetLicenseCount();
    return account;
  }

  /**
   * Creates a new {@link NotificationSettings} which has an active
   * entry for the system sender {@code notificationdispatcher.email}.
   * The result is added to a copy of the given {@link MutableUserData} as JSON-String under the {@link UsersAndGroups#FIELD_NOTIFICATIONSETTINGS}
   * key and the copy is returned.
   */
  private @Nonnull MutableUserData activateSystemNotificationForEmail( @Nonnull MutableUserData data )
  {
    NotificationSettings settings;
    Map<String, Map<String, Boolean>> activeStatesMap = new HashMap<>();
    Map<String, Boolean> map = new HashMap<>();
    map.put( "notificationdispatcher.email", Boolean.TRUE );
    activeStatesMap.put( "system", map );
    settings = new NotificationSettings( activeStatesMap, true );
    // The settings are put on this copy, so the caller's object does not carry them.
    data = data.copy();
    data.put( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS, new Json().toJson( settings ) );
    return data;
  }

  private void throwIfNoMoreUsersAllowed( boolean reactivating ) throws IllegalStateException
  {
    int userCount = HdLicenseObserver.getCountOfNamedUsers( this );
    // A negative maximum disables the check. With a maximum of 10, creating or reactivating fails
    // once 10 named users are counted.
    if( HdLicenseObserver.getMaxUsers() > -1 && userCount >= HdLicenseObserver.getMaxUsers() )
    {
      throw new IllegalStateException( reactivating ? MSG.getMsg( "error.maxusers.exceeded.reactivate" )
              : MSG.getMsg( "error.maxusers.exceeded.newuser" ) );
    }
  }

  /**
   * Update the data of an account. If this is the master user and no connection is established yet,
   * the data is only kept in memory for the temporary master account.
   *
   * @param accountID ID of the account
   * @param userData {@link MutableUserData} with changes
   * @throws IllegalArgumentException if userData contains a field with key {@link HDUsersAndGroups#FIELD_USER_ID}
   */
  @Override
  public void updateUserData( GUID accountID, MutableUserData userData )
  {
    // Without a connection, changes to the master account are only merged into memory, where
    // createTempMasterAccount reads them; nothing is passed on to the base manager.
    if( !hasConnection() && MASTER_ACCOUNT_ID.equals( accountID ) )
    {
      // This lock is the same one that createTempMasterAccount uses, so a read never sees a
      // half-merged update.
      synchronized( customDataOfTempMasterUser )
      {
        userData.getIncludedFields()
                .forEach( field -> customDataOfTempMasterUser.put( field, userData.get( field ) ) );
      }
      return;
    }
    if( userData != null && userData.containsField( HDUsersAndGroups.FIELD_USER_ID ) )
    {
      String msg = "Data of user account with ID \"%s\" could not be updated because field \"%s\" may not be redefined";
      throw new IllegalArgumentException( String.format( msg, accountID, HDUsersAndGroups.FIELD_USER_ID.getKey() ) );
    }

    manager.updateUserData( accountID, userData );
  }

  /**
   * Update data field for a user identified by given accountID. The function uses the
   * old value to calculate the new value. Delegates directly to the BaseUserManager.
   *
   * @param <VALUE> of the field to change
   * @param accountID of the user
   * @param field to change
   * @param func function that converts the old value to the new value
   */
  public <VALUE> void updateUserData( GUID accountID, UserField<VALUE> field, Function<VALUE, VALUE> func )
  {
    manager.updateUserData( accountID, field, func );
  }

  /**
   * Update the data of a UserAccount by adding or removing the specified LoginSettings.
   * <p>
   * Delegates directly to the BaseUserManager.
   *
   * @param accountID  UserAccount to modify
   * @param settingsToAdd  list of LoginSettings to link with the UserAccount
   * @param settingsToRemove  list of LoginSettings to remove from the UserAccount
   * @param toEventLog whether the change is written to the event log
   */
  public void updateLoginSettings( GUID accountID, List<LoginSettings> settingsToAdd, List<LoginSettings> settingsToRemove,
                                   boolean toEventLog )
  {
    manager.updateLoginSettings( accountID, settingsToAdd, settingsToRemove, toEventLog );
  }

  /**
   * Update the permissions of an account.
   *
   * @param accountID ID of the account
   * @param permissionsToAdd list of {@link Permission Permissions} to add
   * @param permissionsToRemove  list of {@link Permission Permissions} to remove
   */
  public void updateUserPermissions( GUID accountID, Set<Permission> permissionsToAdd, Set<Permission> permissionsToRemove )
  {
    manager.updateUserPermissions( accountID, permissionsToAdd, permissionsToRemove );
    HdLicenseObserver.resetLicenseCount();
  }

  /**
   * Delete the field value in each {@link UserAccount} for given field list.
   *
   * @param removedFields {@link UserField}
   */
  public void deleteValuesOfRemovedCustomFields( List<UserField<?>> removedFields )
  {
    // The supplier lets the base manager ask the persistence only for accounts that actually hold
    // values for the removed fields.
    manager.deleteValuesOfRemovedCustomFields( removedFields, () ->
      userPersistence.getIteratorOverIDsOfUserAccountWithValuesForSpecifiedFields( removedFields )
    );
  }

  /**
   * Delete an account.
   *
   * @param accountID to delete
   * @throws IllegalArgumentException if the user is locked
   */
  @Override
  public void deleteUserAccount( GUID accountID )
  {
    // If the account is unknown, nothing is deleted and no error is raised.
    UserAccount account = manager.getUserAccount( accountID );
    if( account == null )
    {
      return;
    }

    String sperrvermerk = account.getValue( UsersAndGroups.FIELD_USER_LOCKED );

    // A locked account cannot be deleted: any non-null lock note blocks the deletion.
    if( sperrvermerk != null )
    {
      // The lock note is HTML-encoded because it goes into a message text.
      throw new IllegalArgumentException( "Cannot delete because user is LOCKED: " + StringFunctions.encodeHTML( sperrvermerk ) );
    }

    manager.deleteUserAccount( accountID );
    HdLicenseObserver.resetLicenseCount();
  }

  /**
   * Set the account as active again
   *
   * @param accountID to reactivate
   * @throws IllegalStateException if maximal users are reached
   */
  @Override
  public void setUserAccountActive( GUID accountID )
  {
    // The check runs before any change, so when the limit is reached the account stays inactive.
    throwIfNoMoreUsersAllowed( true );

    manager.setUserAccountActive( accountID );

    HdLicenseObserver.resetLicenseCount();
  }

  /**
   * Set the account as inactive.
   *
   * @param accountID to deactivate
   */
  @Override
  public void setUserAccountInactive( GUID accountID )
  {
    manager.setUserAccountInactive( accountID );
    // Deactivating never needs a limit check, but the count still changes.
    HdLicenseObserver.resetLicenseCount();
  }

  /**
   * Get the binary data of an account. Returns null for the master account if no connection is established.
   *
   * @param accountID ID of the account
   * @param key to which the binary should be retrieved
   * @return stream with data
   */
  @Override
  public InputStream getBinaryData( GUID accountID, BinaryDataKey key )
  {
    // The temporary master account has no stored binary data, so null is returned without asking
    // the base manager.
    if( !hasConnection() && MASTER_ACCOUNT_ID.equals( accountID ) )
    {
      return null;
    }
    return manager.getBinaryData( accountID, key );
  }

  /**
   * Update the binary data of an account.
   *
   * @param accountID ID of the account
   * @param key to which the binary should be stored
   * @param in stream of the data to write
   * @param length length of the new data in bytes
   */
  @Override
  public void storeBinaryData( GUID accountID, BinaryDataKey key, InputStream in, int length )
  {
    manager.storeBinaryData( accountID, key, in, length );
  }

  /**
   * Delete the binary data of an account.
   *
   * @param accountID ID of the account
   * @param key to which the binary should be removed
   */
  @Override
  public void deleteBinaryData( GUID accountID, BinaryDataKey key )
  {
    manager.deleteBinaryData( accountID, key );
  }

  /**
   * If no connection is established and the masteraccount was requested,
   * {@link #createTempMasterAccount()} is invoked.
   *
   * @param accountID ID of the account
   * @return the {@link UserAccount} created with the {@link BaseUserManager}
   */
  @Override
  public UserAccount getUserAccount( GUID accountID )
  {
    // Without a valid connection, the master account ID gives a temporary account built in memory
    // instead of a lookup.
    if( PRIVILEGED_ACCOUNT_ID != accountID && !hasConnection() && MASTER_ACCOUNT_ID.equals( accountID ) )
    {
      return createTempMasterAccount();
    }
    return manager.getUserAccount( accountID );
  }

  public List<UserAccount> getUserAccounts( List<GUID> accountIDs )
  {
    return manager.getUserAccounts( accountIDs );
  }

  /**
   * Get an iterator over all IDs of UserAccounts that contain a value for the passed BinaryDataKey.
   * <p>
   * Delegates directly to the BaseUserManager.
   *
   * @param binaryDataKey to filter
   * @return iterator over all AccountIDs
   */
  public Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey binaryDataKey )
  {
    return manager.getIteratorOverUserAccountIDs( binaryDataKey );
  }

  @Override
  public void registerListener( UserEventListener listener )
  {
    manager.registerListener( listener );
  }

  @Override
  public void unregisterListener( UserEventListener listener )
  {
    manager.unregisterListener( listener );
  }

  @Override
  public UserField<Object> getField( String fieldKey )
  {
    return manager.getField( fieldKey );
  }

  @Override
  public SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions,
                                    List<SearchExpression> boostingExpressions, int maxResults, SearchID searchID )
  {
    return manager.search( phrase, additionalExpressions, boostingExpressions, maxResults, searchID );
  }

  /**
   * Searches for user accounts with additional search tags and token matchers.
   *
   * @param phrase the search phrase
   * @param additionalExpressions additional search expressions that filter, but have no influence on the relevance (score)
   * @param boostingExpressions additional search expressions that influence the relevance (score)
   * @param maxResults the maximal number of results
   * @param cancelObserver to cancel or null
   * @param searchTags may be used to filter the result based on "is:"-tokens
   * @param tokenMatcher additional token matchers or null
   * @return the search result
   */
  public SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions,
                                    List<SearchExpression> boostingExpressions, int maxResults,
                                    @Nullable SearchID cancelObserver, @Nonnull  Set<SearchTag> searchTags,
                                    @Nullable List<TokenMatcher<GUID>> tokenMatcher )
  {
    return manager.search( phrase, additionalExpressions, boostingExpressions, maxResults, cancelObserver, searchTags, tokenMatcher );
  }

  @Override
  public IndexSearchEngine<GUID> getSearchEngine()
  {
    return manager.getSearchEngine();
  }

  @Override
  public UserAccount findActiveUserAccount( String loginSource, String loginID )
  {
    // Only the exact pair "master"/"Master" can log in without a connection; with a connection it
    // is looked up normally.
    if( "master".equals( loginSource ) && "Master".equals( loginID ) )
    {
      if( !hasConnection() )
      {
        return createTempMasterAccount();
      }
    }
    return manager.findActiveUserAccount( loginSource, loginID );
  }

  private UserAccount createTempMasterAccount()
  {
    // A new account object is built on each call, and both timestamps are set to the current time.
    long currentTimeMillis = System.currentTimeMillis();
    List<LoginSettings> loginSettings = new ArrayList<>();
    loginSettings.add( new LoginSettings( "master", "Master", "" ) );
    List userFields = DynamicExtensionManager.getInstance().get( UserField.class );
    // The temporary master account never carries the HelpDesk user ID field, even if one was
    // stored in memory.
    userFields.remove( HDUsersAndGroups.FIELD_USER_ID );
    MutableUserData userData;
    synchronized( customDataOfTempMasterUser )
    {
      // Only values of currently registered user fields are copied from the in-memory data.
      userData = customDataOfTempMasterUser.copyWithSpecifiedFieldsOnly( userFields, true );
    }
    return UserAccount.createForActiveUser( MASTER_ACCOUNT_ID, UserAccountType.Administrator, currentTimeMillis,
                                            currentTimeMillis,
                                            userData,
                                            loginSettings, Collections.emptySet() );
  }

  @Override
  public void userLoggedIn( UserAccount userAccount, LoginProcessor loginProcessor )
  {
    // Without a connection the login is not passed to the base manager, and the license count is
    // not reset.
    if( !hasConnection() )
    {
      HDLogger.warn( "Cannot update current User's authentication groups because connection to the database is not established." );
      return;
    }

    manager.userLoggedIn( userAccount, loginProcessor );
    HdLicenseObserver.resetLicenseCount();
  }

  /**
   * Returns a {@link LoginProcessor} without a session for the given account.
   * <p>
   * Delegates directly to the BaseUserManager.
   *
   * @param accountID   {@link GUID} to be used
   * @param loginID     login ID
   * @param loginSource login source
   * @return {@link LoginProcessor} instance
   */
  public LoginProcessor getNonSessionLoginProcessor( GUID accountID, String loginID, String loginSource )
  {
    return manager.getNonSessionLoginProcessor( accountID, loginID, loginSource );
  }

  @Override
  public void connectionCreated()
  {
    // The flag is set even before init; init then passes the connection to the persistence it
    // creates.
    connectionEstablished = true;
    // Before init there is no persistence yet; init will pick up the connection through the flag.
    if( userPersistence != null )
    {
      userPersistence.connectionCreated( getConnectionFactory() );
    }
    HdLicenseObserver.resetLicenseCount();
  }

  /**
   * Returns a {@link Set} that contains IDs of {@link UserAccount UserAccounts} that belong to given authorization group.
   * <p>
   * Delegates directly to the BaseUserManager.
   *
   * @param accountGroupName name of the authorization group for which the member IDs are requested
   * @return {@link Set} of all IDs of {@link UserAccount UserAccounts} that belong to given account group
   * @see BaseUserManager#getAuthGroupMemberIDs(String)
   */
  public Set<GUID> getAuthGroupMemberIDs( String accountGroupName )
  {
    return manager.getAuthGroupMemberIDs( accountGroupName );
  }

  /**
   * Method returns a {@link Set} that holds authorization groups of given user account.
   * <p>
   * Delegates directly to the BaseUserManager.
   *
   * @param accountID of the {@link UserAccount} that is queried
   * @return {@link Set} of authorization groups
   * @see BaseUserManager#getAuthGroupsForUser(GUID)
   */
  public Set<UserGroupKey> getAuthGroupsForUser( GUID accountID )
  {
    return manager.getAuthGroupsForUser( accountID );
  }

  /**
   * Find all login settings of the given account that are also used by other user accounts.
   * <p>
   * Delegates directly to the BaseUserManager.
   *
   * @param userID the user to query
   * @return list of conflicting settings
   * @see BaseUserManager#findConflictingLoginSettings(GUID)
   */
  public List<LoginSettings> findConflictingLoginSettings( GUID userID )
  {
    return manager.findConflictingLoginSettings( userID );
  }

  /**
   * Method returns the size of account file for given account ID
   * <p>
   * Delegates directly to the BaseUserManager.
   *
   * @param accountId of the {@link UserAccount} that is queried
   * @return file size
   */
  public long getAccountFileSize( GUID accountId )
  {
    return manager.getAccountFileSize( accountId );
  }

  /**
   * Returns an iterator for binary data that are stored in a {@link UserAccount} known by AccountID.
   * <p>
   * Delegates directly to the BaseUserManager.
   *
   * @param accountID to be used to get binary data
   * @return iterator of binary data (key, value)
   */
  public Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( GUID accountID )
  {
    return manager.getBinaryDataIterator( accountID );
  }

  /**
   * This method clears the authentication group names of a {@link UserAccount} that is looked up by AccountID.
   * <p>
   * Delegates directly to the BaseUserManager.
   *
   * @param accountID of the {@link UserAccount} that is equipped with authentication groups
   */
  public void clearUserAuthGroupNames( GUID accountID )
  {
    manager.clearUserAuthGroupNames( accountID );
  }

  /**
   * Performs the search on behalf of a user.
   */
  public SearchResult<GUID> searchAsUser( String phrase, List<SearchExpression> additionalExpressions,
                                          List<SearchExpression> boostingExpressions, int maxResults,
                                          @Nullable SearchID cancelObserver )
  {
    return manager.searchAsUser( phrase, additionalExpressions, boostingExpressions, maxResults, cancelObserver );
  }

  /**
   * Performs the given search command on behalf of a user.
   */
  public SearchResult<GUID> searchAsUser( SearchCommand searchCommand )
  {
    return manager.searchAsUser( searchCommand );
  }

  /**
   * GUID of Admin account.
   */
  public final static GUID ADMIN_ACCOUNT_ID = new GUID("sys02qmoxwlwprnnovhrxtx7n");
}
