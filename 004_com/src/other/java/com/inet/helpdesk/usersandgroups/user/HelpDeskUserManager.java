/*
 * Wraps a BaseUserManager and passes most calls through to it, adding help desk rules around them:
 * a named-user license limit, per-account version bumps in UserVersionManager, license count
 * resets, and notifications to the open order controller when fields that orders depend on change.
 * While no valid database connection exists, the master account is served as an in-memory
 * administrator whose data updates are buffered in customDataOfTempMasterUser. init must run
 * exactly once before any delegating method. connectionCreated may arrive before or after init,
 * and both orders hand the connection factory to the persistence layer.
 */
package com.inet.helpdesk.usersandgroups.user;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.data.UserDataConnectorImpl;
import com.inet.helpdesk.login.FirstUserPermissionsHandler;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.user.persistence.HelpDeskUserPersistence;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.UserAvatar;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import srv.HdLicenseObserver;
import srv.ServerUtilities;
import srv.controller.OpenOrderController;
import srv.controller.UserVersionManager;

public class HelpDeskUserManager extends UserManager implements ConnectionCreationListener, LoginListener {

    /**
     * Messages used for the license limit errors thrown when creating or reactivating accounts.
     */
    public final static I18nMessages MSG = new I18nMessages("com.inet.helpdesk.data.i18n.LanguageResources",
        UserDataConnectorImpl.class);

    /**
     * GUID of Admin account.
     */
    public final static GUID ADMIN_ACCOUNT_ID = new GUID("sys02qmoxwlwprnnovhrxtx7n");

    /**
     * Kept only so init can pass it to the BaseUserManager it builds.
     */
    private final UserSearchEngine searchEngine;

    private final FirstUserPermissionsHandler firstUserPermissionsHandler;

    /**
     * Null until init; every method that delegates to it needs init to have run first, and a
     * second init call throws.
     */
    private BaseUserManager manager;

    private HelpDeskUserPersistence userPersistence;

    /**
     * Set only by connectionCreated and never reset here, so on its own it cannot show that the
     * connection was later lost; hasConnection also checks validity.
     */
    private boolean connectionEstablished = false;

    private ConnectionFactory connectionFactory;

    /**
     * Holds field values written to the master account while there is no connection; each read and
     * write synchronizes on this object, and createTempMasterAccount copies from it.
     */
    private final MutableUserData customDataOfTempMasterUser = new MutableUserData();

    /**
     * Create the help desk user manager.
     *
     * @param searchEngine                 the search engine
     * @param firstUserPermissionsHandler permission handler
     */
    public HelpDeskUserManager( UserSearchEngine searchEngine,
                                FirstUserPermissionsHandler firstUserPermissionsHandler ) {
        if (searchEngine == null) {
            throw new IllegalArgumentException("search engine must not be null");
        }
        if (firstUserPermissionsHandler == null) {
            throw new IllegalArgumentException("firstUserPermissionsHandler must not be null");
        }
        this.searchEngine = searchEngine;
        this.firstUserPermissionsHandler = firstUserPermissionsHandler;
    }

    private boolean hasConnection() {
        // Both conditions are needed: the flag says the connection was announced, the factory says
        // it is currently usable.
        return connectionEstablished && getConnectionFactory().isHelpDeskDatabaseConnectionValid();
    }

    private ConnectionFactory getConnectionFactory() {
        // Looked up lazily from the plugin manager on first use and cached for later calls.
        if (connectionFactory == null) {
            connectionFactory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
        }
        return connectionFactory;
    }

    public void init( List<UserField<Object>> userFields ) throws IOException {
        if (manager != null) {
            throw new IllegalStateException("manager is already initialized");
        }
        if (userFields == null) {
            throw new IllegalArgumentException("list of fields must not be null");
        }

        userPersistence = new HelpDeskUserPersistence();
        // If connectionCreated already fired before init, the new persistence object would
        // otherwise never receive the factory, because connectionCreated only passes it to an
        // existing persistence.
        if (connectionEstablished) {
            userPersistence.connectionCreated(getConnectionFactory());
        }
        manager = new BaseUserManager(userPersistence, searchEngine);
        manager.init(userFields);
    }

    @Override
    public UserAccount createUserAccount( UserAccountType type, MutableUserData userData ) {
        // The license check comes first, so nothing is created when the limit is reached.
        throwIfNoMoreUsersAllowed( false );

        // The help desk user ID is assigned elsewhere; callers may not preset it.
        if (userData != null && userData.containsField(HDUsersAndGroups.FIELD_USER_ID)) {
            String msg = String.format(
                    "User account could not be created because field \"%s\" is already defined", HDUsersAndGroups.FIELD_USER_ID.getKey());
            throw new IllegalArgumentException(msg);
        }
        UserAccount account = manager.createUserAccount(type, userData);
        UserVersionManager.getInstance().incUserVersion(account.getID());

        // Grants every permission to the account when it looks like the first real standard user
        // of a fresh installation.
        if (isFirstStandardLogin(type)) {
            firstUserPermissionsHandler.giveFirstUserAllPermissions(account.getID(), this, UserGroupManager.getInstance());
        }
        // Forces the license observer to recount, so the next throwIfNoMoreUsersAllowed sees the
        // new account.
        HdLicenseObserver.resetLicenseCount();
        return account;
    }

    private void throwIfNoMoreUsersAllowed(boolean reactivating) throws IllegalStateException {
        int userCount = HdLicenseObserver.getCountOfNamedUsers();
        // A maximum of -1 or lower skips the check. Example: max 10 with 10 named users throws;
        // with 9 users it passes.
        if (HdLicenseObserver.getMaxUsers()> -1 && userCount >= HdLicenseObserver.getMaxUsers()) {
            throw new IllegalStateException(reactivating 
                    ? MSG.getMsg("error.maxusers.exceeded.reactivate")
                    : MSG.getMsg("error.maxusers.exceeded.newuser"));
        }
    }

    /**
     * Only standard accounts qualify. The master and admin accounts must each be absent or never
     * accessed (last access 0), and a search capped at 3 hits must find at most 2 standard
     * accounts; for example, 3 hits give false.
     */
    private boolean isFirstStandardLogin( UserAccountType accounttype ) {
        if (accounttype != UserAccountType.Standard) {
            return false;
        }

        UserAccount masterAccount = getUserAccount(MASTER_ACCOUNT_ID);
        if (masterAccount != null && masterAccount.getLastAccess() != 0) {
            return false;
        }

        UserAccount adminAccount = getUserAccount(ADMIN_ACCOUNT_ID);
        if (adminAccount != null && adminAccount.getLastAccess() != 0) {
            return false;
        }

        SearchCommand command = new SearchCommand("useraccounttype", SearchCondition.SearchTermOperator.Equals, UserAccountType.Standard.name());
        command.setResultLimit(3);
        SearchResult<GUID> result = getSearchEngine().search(command);

        int count = result.getEntries().size();
        return count <= 2;
    }

    @Override
    public void updateUserData( GUID accountID, MutableUserData userData ) {
        // Without a connection, master account updates only go to the in-memory buffer. They skip
        // the user ID check, the version bump and the order notification, and later show up in
        // createTempMasterAccount.
        if (!hasConnection() && MASTER_ACCOUNT_ID.equals(accountID)) {
            synchronized (customDataOfTempMasterUser) {
                userData.getIncludedFields().forEach(field -> customDataOfTempMasterUser.put(field, userData.get(field)));
            }
            return;
        }
        // The help desk user ID may not be changed once set.
        if(userData != null && userData.containsField(HDUsersAndGroups.FIELD_USER_ID)) {
            String msg = String.format(
                    "Data of user account with ID \"%s\" could not be updated because field \"%s\" may not be redefined",
                    accountID, HDUsersAndGroups.FIELD_USER_ID.getKey());
            throw new IllegalArgumentException(msg);
        }
        // Persist first, then bump the version, so readers that see the new version also see the
        // new data.
        manager.updateUserData( accountID, userData );
        UserVersionManager.getInstance().incUserVersion(accountID);
        // Orders hold copies of location, group and the configured selectable user field, so a
        // change to any of these is pushed to the account's orders.
        OpenOrderController ooc = ServerUtilities.getOpenOrderController();
        UserField<?> freiauswahlUserField = ooc.getFreiauswahlUserField();
        boolean changeOfSelectedFreiauswahlField = freiauswahlUserField != null && userData.containsField( freiauswahlUserField );
        if( changeOfSelectedFreiauswahlField ||
                userData.containsField( HDUsersAndGroups.FIELD_LOCATION_ID ) ||
                userData.containsField( HDUsersAndGroups.FIELD_GROUP_ID ) ) {
            ooc.notifyUserChangeToOrders( accountID );
        }
    }

    /**
     * Update the user account using the specified updater.
     *
     * @param accountID   id of the account to update
     * @param field       the field to update the value
     * @param func        function to convert to the current value to the new one
     * @param <VALUE>     value type
     */
    public <VALUE> void updateUserData( GUID accountID, UserField<VALUE> field, Function<VALUE, VALUE> func ) {
        // Unlike the other overload, this one bumps no version and sends no order notification.
        manager.updateUserData( accountID, field, func );
    }

    @Override
    public void updateLoginSettings( GUID accountID, List<LoginSettings> settingsToAdd, List<LoginSettings> settingsToRemove ) {
        manager.updateLoginSettings( accountID, settingsToAdd, settingsToRemove );
        UserVersionManager.getInstance().incUserVersion(accountID);
    }

    @Override
    public void updateUserPermissions( GUID accountID, Set<Permission> permissionsToAdd, Set<Permission> permissionsToRemove ) {
        manager.updateUserPermissions( accountID, permissionsToAdd, permissionsToRemove );
        UserVersionManager.getInstance().incUserVersion(accountID);
        HdLicenseObserver.resetLicenseCount();
    }

    @Override
    public void deleteUserAccount( GUID accountID ) {
        // The administrator account can never be deleted; the message is localized to the calling
        // thread's locale.
        if (ADMIN_ACCOUNT_ID.equals(accountID)) {
            throw new IllegalArgumentException(
                    HDFieldDisplayNameProvider.MSG.getMsg(ClientLocale.getThreadLocale(), "forbiddenaccountdeletion.administrator"));
        }
        // Deleting an unknown account is a silent no-op.
        UserAccount account = manager.getUserAccount(accountID);
        if (account == null) {
            return;
        }
        // Any non-null lock note blocks deletion; the note is HTML-encoded before it is placed in
        // the message.
        String sperrvermerk = (String)account.getValue((UserField)UsersAndGroups.FIELD_USER_LOCKED);
        if(sperrvermerk != null) {
            throw new IllegalArgumentException("Cannot delete because user is LOCKED: " + StringFunctions.encodeHTML(sperrvermerk));
        }
        manager.deleteUserAccount( accountID );
        // The account is gone, so its version entries are removed instead of incremented.
        UserVersionManager.getInstance().removeVersions(accountID);
        HdLicenseObserver.resetLicenseCount();
        // Orders referencing the deleted user are told to refresh.
        ServerUtilities.getOpenOrderController().notifyUserChangeToOrders( accountID );
    }

    @Override
    public void setUserAccountActive( GUID accountID ) {
        // Reactivation counts against the license like a new user, but reports the reactivation
        // message.
        throwIfNoMoreUsersAllowed( true );
        manager.setUserAccountActive( accountID );
        UserVersionManager.getInstance().incUserVersion( accountID );
        HdLicenseObserver.resetLicenseCount();
    }

    @Override
    public void setUserAccountInactive( GUID accountID ) {
        manager.setUserAccountInactive( accountID );
        UserVersionManager.getInstance().incUserVersion( accountID );
        HdLicenseObserver.resetLicenseCount();
    }

    public InputStream getBinaryData( GUID accountID, BinaryDataKey key ) {
        // The temporary master account has no stored avatar while the database is unavailable.
        if (!hasConnection() && UserAvatar.BINARYKEY_USERAVATAR.equals( key ) && MASTER_ACCOUNT_ID.equals(accountID)) {
            return null;
        }
        return manager.getBinaryData( accountID, key );
    }

    public void storeBinaryData( GUID accountID, BinaryDataKey key, InputStream in ) {
        manager.storeBinaryData( accountID, key, in );
    }

    public void deleteBinaryData( GUID accountID, BinaryDataKey key ) {
        manager.deleteBinaryData( accountID, key );
    }

    public UserAccount getUserAccount( GUID accountID, boolean fromSessionCache ) {
        // Unless the requested ID is the same object as PRIVILEGED_ACCOUNT_ID, a master lookup
        // without a connection returns a freshly built temporary account instead of reading
        // persistence.
        if (PRIVILEGED_ACCOUNT_ID != accountID && !hasConnection() && MASTER_ACCOUNT_ID.equals(accountID)) {
            return createTempMasterAccount();
        }
        return manager.getUserAccount( accountID, fromSessionCache );
    }

    public List<UserAccount> getUserAccounts( List<GUID> accountIDs ) {
        return manager.getUserAccounts( accountIDs );
    }

    public Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey key ) {
        return manager.getIteratorOverUserAccountIDs( key );
    }

    @Override
    public void registerListener( UserEventListener listener ) {
        manager.registerListener( listener );
    }

    /**
     * Unregister the listener.
     *
     * @param listener unregister the listener
     */
    public void unregisterListener( UserEventListener listener ) {
        manager.unregisterListener( listener );
    }

    /**
     * Get a list of all fields from the user data  
     *
     * @return a list of all fields of a user from this user manager
     */
    public List<UserField<?>> getAllFields() {
        return manager.getAllFields();
    }

    /**
     * Get UserData field by fieldKey
     *
     * @param fieldKey to search UserData field
     * @return UserField or null if fieldKey is not registered
     */
    @Override
    public UserField<Object> getField( String fieldKey ) {
        return manager.getField( fieldKey );
    }

    @Override
    public SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions,
                                      List<SearchExpression> boostingExpressions, int maxResults, SearchID searchID ) {
        return manager.search( phrase, additionalExpressions, boostingExpressions, maxResults, searchID );
    }

    @Override
    public IndexSearchEngine<GUID> getSearchEngine() {
        return manager.getSearchEngine();
    }

    @Override
    public UserAccount findActiveUserAccount( String loginSource, String loginID ) {
        // Lets the master log in with source "master" and ID "Master" even when the database is
        // down.
        if ("master".equals(loginSource) && "Master".equals(loginID) && !hasConnection()) {
            return createTempMasterAccount();
        }
        return manager.findActiveUserAccount( loginSource, loginID );
    }

    /**
     * Builds a new administrator account on every call, with creation and last access set to now,
     * a single master/Master login setting and no permissions. Its data is the buffered master
     * data restricted to the registered user fields minus the help desk user ID, copied under the
     * buffer's lock so a concurrent update cannot interleave.
     */
    private UserAccount createTempMasterAccount() {
        long currentTimeMillis = System.currentTimeMillis();
        List<LoginSettings> loginSettings = new ArrayList<>();
        loginSettings.add(new LoginSettings("master", "Master", ""));
        List userFields = ServerPluginManager.getInstance().get(UserField.class);
        userFields.remove(HDUsersAndGroups.FIELD_USER_ID);
        final MutableUserData userData;
        synchronized (customDataOfTempMasterUser) {
            userData = customDataOfTempMasterUser.copyWithSpecifiedFieldsOnly(userFields, true);
        }
        return UserAccount.createForActiveUser(MASTER_ACCOUNT_ID, UserAccountType.Administrator,
                currentTimeMillis, currentTimeMillis, userData, loginSettings, Collections.emptySet());
    }

    public void userLoggedIn( UserAccount userAccount, LoginProcessor loginProcessor ) {
        // Without a connection, login processing is skipped and only a warning is logged, so auth
        // groups keep their old state.
        if (!hasConnection()) {
            HDLogger.warn(
                    "Cannot update current User's authentication groups because connection to the database is not established.");
            return;
        }
        manager.userLoggedIn( userAccount, loginProcessor );
        // A login can change the named-user count, so the license count is recomputed.
        HdLicenseObserver.resetLicenseCount();
    }

    public LoginProcessor getNonSessionLoginProcessor( GUID accountID ) {
        return manager.getNonSessionLoginProcessor( accountID );
    }

    @Override
    public void connectionCreated() {
        // Marks the connection as available and, when init has already run, gives the persistence
        // its factory; otherwise init does that later.
        connectionEstablished = true;
        if (userPersistence != null) {
            userPersistence.connectionCreated(getConnectionFactory());
        }
        HdLicenseObserver.resetLicenseCount();
    }

    public Set<GUID> getAuthGroupMemberIDs( String authGroupName ) {
        return manager.getAuthGroupMemberIDs( authGroupName );
    }

    public Set<String> getAuthGroupsForUser( GUID accountID ) {
        return manager.getAuthGroupsForUser( accountID );
    }

    public List<LoginSettings> findConflictingLoginSettings( GUID accountID ) {
        return manager.findConflictingLoginSettings( accountID );
    }

    public long getAccountFileSize( GUID accountId ) {
        return manager.getAccountFileSize( accountId );
    }

}
