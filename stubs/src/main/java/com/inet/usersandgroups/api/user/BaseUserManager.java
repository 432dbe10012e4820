// Stand-in for the platform's user manager over a persistence, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.user;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.NoTokenTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.api.user.search.UserSearchDataCache;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;

/**
 * The user manager that does the work: it keeps the accounts in a {@link UserPersistence}, checks the changes,
 * tells the {@link UserEventListener listeners} and the search data of each change.
 */
public class BaseUserManager extends UserManager {

    /** binary data with the roles (authentication group names) of an account, one a line */
    public static final BinaryDataKey ROLES_KEY = new BinaryDataKey( "roles" );

    /** the login source of the master account */
    private static final String MASTER_SOURCE = "master";

    /** the login name of the master account */
    private static final String MASTER_LOGIN_ID = "Master";

    private final UserPersistence persistence;

    private final UserSearchEngine searchEngine;

    private final List<UserEventListener> listeners = new CopyOnWriteArrayList<>();

    private final Object lock = new Object();

    private UserSearchDataCache dataCache;

    /** the last account object handed out per ID: callers compare the current account by identity */
    private final Map<GUID, UserAccount> handedOut = new ConcurrentHashMap<>();

    /**
     * @param persistence the storage of the accounts
     * @param searchEngine the search engine, may be null
     */
    public BaseUserManager( UserPersistence persistence, UserSearchEngine searchEngine ) {
        if( persistence == null ) {
            throw new IllegalArgumentException( "persistence must not be null" );
        }
        this.persistence = persistence;
        this.searchEngine = searchEngine;
    }

    /**
     * Prepares the storage and the search data.
     * @throws IOException if the storage can not be prepared
     */
    public void init() throws IOException {
        persistence.init();
        dataCache = createSearchDataCache( persistence );
        if( searchEngine != null ) {
            for( UserField<Object> field : getAllFields() ) {
                addTag( searchEngine, field.getSearchTag() );
            }
            addTag( searchEngine, new SearchTag( UserSearchDataCache.KEY_ID, new NoTokenTokenizer(), 0 ) );
            addTag( searchEngine, new SearchTag( UserSearchDataCache.KEY_ACCOUNT_TYPE, new NoTokenTokenizer(), 10 ) );
            addTag( searchEngine, new SearchTag( UserSearchDataCache.KEY_ACTIVE, new NoTokenTokenizer(), 10 ) );
            addTag( searchEngine, new SearchTag( UserSearchDataCache.KEY_LOCKED, new NoTokenTokenizer(), 10 ) );
            addTag( searchEngine, new SearchTag( UserSearchDataCache.KEY_LOGINS, 100 ) );
            addTag( searchEngine, new SearchTag( UserSearchDataCache.KEY_LOGIN_SETTINGS, new NoTokenTokenizer(), 0 ) );
            addTag( searchEngine, new SearchTag( UserSearchDataCache.KEY_PERMISSIONS, new NoTokenTokenizer(), 10 ) );
            addTag( searchEngine, new SearchTag( UserSearchDataCache.KEY_LAST_ACCESS, SearchDataType.Date, true, 0 ) );
            // the storage may wait for its database, so the index is filled in the background
            UserSearchDataCache cache = dataCache;
            Thread indexer = new Thread( () -> searchEngine.setDataCache( cache ), "Users index" );
            indexer.setDaemon( true );
            indexer.start();
        }
    }

    /**
     * @param persistence the storage
     * @return the search data of the accounts
     */
    protected UserSearchDataCache createSearchDataCache( UserPersistence persistence ) {
        return new UserSearchDataCache( persistence );
    }

    private UserAccount requireAccount( GUID accountID ) {
        UserAccount account = accountID == null ? null : persistence.load( accountID );
        if( account == null ) {
            throw new IllegalArgumentException( UsersAndGroups.MSG.getMsg( "error.accountDoesNotExist", accountID ) );
        }
        return account;
    }

    private void fireUpdated( UserAccount before, UserAccount after ) {
        clearRequestAccount();
        if( after == null ) {
            return;
        }
        for( UserEventListener listener : listeners ) {
            listener.userAccountUpdated( before, after );
        }
        if( dataCache != null ) {
            dataCache.fireChanged( before, after );
        }
    }

    @Override
    public UserAccount createUserAccount( UserAccountType type, MutableUserData userData ) {
        if( type == null || userData == null ) {
            throw new IllegalArgumentException( "type and user data must not be null" );
        }
        for( UserField<Object> field : userData.getIncludedFields() ) {
            field.validate( userData.get( field ) );
        }
        GUID id = GUID.generateNew();
        long now = System.currentTimeMillis();
        UserAccount account;
        synchronized( lock ) {
            account = persistence.saveNew( id, type, now, now, true, withDefaults( userData ) );
        }
        for( UserEventListener listener : listeners ) {
            listener.userAccountCreated( account );
        }
        if( dataCache != null ) {
            dataCache.fireAdded( account );
        }
        return account;
    }

    /**
     * @param userData the values of a new account
     * @return a copy with the default value of each field that the values leave out and that has one, so that a new
     *         account is stored with the values that it reads
     */
    private static MutableUserData withDefaults( MutableUserData userData ) {
        MutableUserData data = userData.copy();
        for( UserField<Object> field : getAllFields() ) {
            Object value = field.getDefaultValue();
            if( value != null && !data.containsField( field ) ) {
                data.put( field, field.copyValue( value ) );
            }
        }
        return data;
    }

    @Override
    public void updateUserData( GUID accountID, MutableUserData userData ) {
        if( userData == null ) {
            throw new IllegalArgumentException( "user data must not be null" );
        }
        for( UserField<Object> field : userData.getIncludedFields() ) {
            field.validate( userData.get( field ) );
        }
        UserAccount before;
        UserAccount after;
        synchronized( lock ) {
            before = requireAccount( accountID );
            if( userData.getIncludedFields().stream().allMatch( f -> java.util.Objects.equals( before.getValue( f ), userData.get( f ) ) ) ) {
                // no value changes: the account is not stored again, so it keeps its change time and object
                return;
            }
            for( UserEventListener listener : listeners ) {
                listener.userAccountBeforeUpdate( before );
            }
            after = persistence.updateData( accountID, System.currentTimeMillis(), userData.copy() );
        }
        for( UserField<Object> field : userData.getIncludedFields() ) {
            if( field.isValueChangeLoggable() && after != null && !java.util.Objects.equals( before.getValue( field ), after.getValue( field ) ) ) {
                UsersAndGroups.LOGGER.info( "User account " + accountID + ": value of field \"" + field.getKey() + "\" changed" );
            }
        }
        fireUpdated( before, after );
    }

    @Override
    public <VALUE> void updateUserData( GUID accountID, UserField<VALUE> field, Function<VALUE, VALUE> func ) {
        synchronized( lock ) {
            UserAccount account = requireAccount( accountID );
            updateUserData( accountID, MutableUserData.of( field, func.apply( account.getValue( field ) ) ) );
        }
    }

    @Override
    public void updateLoginSettings( GUID accountID, List<LoginSettings> settingsToAdd, List<LoginSettings> settingsToRemove, boolean toEventLog ) {
        List<LoginSettings> add = settingsToAdd == null ? Collections.emptyList() : settingsToAdd;
        List<LoginSettings> remove = settingsToRemove == null ? Collections.emptyList() : settingsToRemove;
        UserAccount before;
        UserAccount after;
        synchronized( lock ) {
            before = requireAccount( accountID );
            for( LoginSettings settings : add ) {
                if( settings.getLoginID() == null || settings.getLoginID().trim().isEmpty() ) {
                    throw new IllegalArgumentException( "The login name must not be empty." );
                }
                UserAccount other = findActiveUserAccount( settings.getLoginSource(), settings.getLoginID() );
                if( other != null && !other.getID().equals( accountID ) ) {
                    throw new IllegalArgumentException( "The login \"" + settings + "\" is already used by another account." );
                }
            }
            after = persistence.updateLoginSettings( accountID, System.currentTimeMillis(), add, remove );
        }
        if( toEventLog ) {
            UsersAndGroups.LOGGER.info( "Logins of the account " + accountID + " changed: added " + add + ", removed " + remove );
        }
        fireUpdated( before, after );
    }

    @Override
    public void updateUserPermissions( GUID accountID, Set<Permission> permissionsToAdd, Set<Permission> permissionsToRemove ) {
        Set<String> add = new HashSet<>();
        Set<String> remove = new HashSet<>();
        if( permissionsToAdd != null ) {
            permissionsToAdd.forEach( p -> add.add( p.getKey() ) );
        }
        if( permissionsToRemove != null ) {
            permissionsToRemove.forEach( p -> remove.add( p.getKey() ) );
        }
        UserAccount before;
        UserAccount after;
        synchronized( lock ) {
            before = requireAccount( accountID );
            after = persistence.updatePermissions( accountID, System.currentTimeMillis(), add, remove );
        }
        fireUpdated( before, after );
    }

    @Override
    public void deleteValuesOfRemovedCustomFields( List<UserField<?>> removedFields ) {
        deleteValuesOfRemovedCustomFields( removedFields, () -> persistence.getIteratorOverIDsOfUserAccountWithValuesForSpecifiedFields( removedFields ) );
    }

    /**
     * Removes the values of the given fields from the accounts that the supplier names.
     * @param removedFields the fields
     * @param accountIDs supplies the IDs of the accounts with values for the fields
     */
    public void deleteValuesOfRemovedCustomFields( List<UserField<?>> removedFields, Supplier<Iterator<GUID>> accountIDs ) {
        if( removedFields == null || removedFields.isEmpty() ) {
            return;
        }
        List<GUID> ids = new ArrayList<>();
        accountIDs.get().forEachRemaining( ids::add );
        for( GUID id : ids ) {
            UserAccount before;
            UserAccount after;
            synchronized( lock ) {
                before = persistence.load( id );
                if( before == null ) {
                    continue;
                }
                persistence.removeData( id, removedFields );
                after = persistence.setLastModified( id, System.currentTimeMillis() );
            }
            fireUpdated( before, after );
        }
    }

    @Override
    public void deleteUserAccount( GUID accountID ) {
        UserAccount account;
        synchronized( lock ) {
            account = persistence.load( accountID );
            if( account == null ) {
                return;
            }
            for( UserEventListener listener : listeners ) {
                listener.userAccountBeforeDeleted( account );
            }
            persistence.delete( accountID );
        }
        for( UserEventListener listener : listeners ) {
            listener.userAccountDeleted( account );
        }
        if( dataCache != null ) {
            dataCache.fireRemoved( account );
        }
    }

    @Override
    public void setUserAccountActive( GUID accountID ) {
        setActive( accountID, true );
    }

    @Override
    public void setUserAccountInactive( GUID accountID ) {
        setActive( accountID, false );
    }

    private void setActive( GUID accountID, boolean active ) {
        UserAccount before;
        UserAccount after;
        synchronized( lock ) {
            before = requireAccount( accountID );
            if( before.isActive() == active ) {
                return;
            }
            after = persistence.setAccountActive( accountID, System.currentTimeMillis(), active );
        }
        for( UserEventListener listener : listeners ) {
            if( active ) {
                listener.userAccountReactivated( after );
            } else {
                listener.userAccountDeactivated( after );
            }
        }
        fireUpdated( before, after );
    }

    @Override
    public InputStream getBinaryData( GUID accountID, BinaryDataKey key ) {
        return persistence.loadBinaryData( accountID, key.getKey() );
    }

    @Override
    public void storeBinaryData( GUID accountID, BinaryDataKey key, InputStream in, int length ) {
        UserAccount before;
        UserAccount after;
        synchronized( lock ) {
            before = requireAccount( accountID );
            persistence.saveBinaryData( accountID, key.getKey(), in, length );
            after = persistence.setLastModified( accountID, System.currentTimeMillis() );
        }
        fireUpdated( before, after );
    }

    @Override
    public void deleteBinaryData( GUID accountID, BinaryDataKey key ) {
        UserAccount before;
        UserAccount after;
        synchronized( lock ) {
            before = requireAccount( accountID );
            persistence.deleteBinaryData( accountID, key.getKey() );
            after = persistence.setLastModified( accountID, System.currentTimeMillis() );
        }
        fireUpdated( before, after );
    }

    @Override
    public UserAccount getUserAccount( GUID accountID ) {
        if( accountID == null ) {
            return null;
        }
        if( PRIVILEGED_ACCOUNT_ID.equals( accountID ) ) {
            return keep( accountID, createPrivilegedAccount() );
        }
        return keep( accountID, persistence.load( accountID ) );
    }

    /**
     * @param accountID the ID
     * @param loaded the account as loaded now, null if there is none
     * @return the object handed out before for this ID while the account is unchanged, else the loaded one
     */
    private UserAccount keep( GUID accountID, UserAccount loaded ) {
        if( loaded == null ) {
            handedOut.remove( accountID );
            return null;
        }
        UserAccount before = handedOut.putIfAbsent( accountID, loaded );
        if( before == null || before == loaded ) {
            return loaded;
        }
        // the last access that each sign-in stores is no change of the account
        boolean same = before.equals( loaded );
        if( !same && PRIVILEGED_ACCOUNT_ID.equals( accountID ) ) {
            // made anew on each call: only its values count
            same = before.getIncludedFields().equals( loaded.getIncludedFields() )
                && before.getIncludedFields().stream().allMatch( f -> java.util.Objects.equals( before.getValue( f ), loaded.getValue( f ) ) );
        }
        if( same ) {
            return before;
        }
        handedOut.put( accountID, loaded );
        return loaded;
    }

    /**
     * @return the privileged system account: an administrator with the privileged value of each field
     */
    private UserAccount createPrivilegedAccount() {
        MutableUserData data = new MutableUserData();
        for( UserField<Object> field : getAllFields() ) {
            try {
                data.put( field, field.getValueForPrivilegedUser() );
            } catch( RuntimeException ex ) {
                // a field without a valid privileged value stays empty
            }
        }
        long now = System.currentTimeMillis();
        return UserAccount.createForActiveUser( PRIVILEGED_ACCOUNT_ID, UserAccountType.Administrator, now, now, data,
                                                Collections.singletonList( new LoginSettings( "system", "system", null ) ),
                                                Collections.singleton( Permission.CONFIGURATION ) );
    }

    @Override
    public List<UserAccount> getUserAccounts( List<GUID> accountIDs ) {
        if( accountIDs == null || accountIDs.isEmpty() ) {
            return new ArrayList<>();
        }
        List<UserAccount> accounts = persistence.load( accountIDs, accountIDs.size() );
        accounts.replaceAll( account -> keep( account.getID(), account ) );
        return accounts;
    }

    @Override
    public Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey binaryDataKey ) {
        return persistence.getUserAccountIdIterator( binaryDataKey == null ? null : binaryDataKey.getKey() );
    }

    @Override
    public void registerListener( UserEventListener listener ) {
        if( listener != null && !listeners.contains( listener ) ) {
            listeners.add( listener );
        }
    }

    @Override
    public void unregisterListener( UserEventListener listener ) {
        listeners.remove( listener );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public <T> UserField<T> getField( String fieldKey ) {
        for( UserField<Object> field : getAllFields() ) {
            if( field.getKey().equals( fieldKey ) ) {
                return (UserField<T>)(UserField<?>)field;
            }
        }
        return null;
    }

    @Override
    public SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions, int maxResults,
                                      SearchID searchID ) {
        return search( phrase, additionalExpressions, boostingExpressions, maxResults, searchID, Collections.emptySet(), null );
    }

    /**
     * Searches with the search engine; without one, the accounts whose values contain every word of the phrase.
     */
    @Override
    public SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions, int maxResults,
                                      SearchID cancelObserver, Set<SearchTag> searchTags, List<TokenMatcher<GUID>> tokenMatcher ) {
        if( searchEngine == null ) {
            return plainSearch( phrase, maxResults, null );
        }
        return searchEngine.search( createCommand( searchEngine, phrase, additionalExpressions, boostingExpressions, maxResults, cancelObserver,
                                                                 searchTags, tokenMatcher ) );
    }

    /**
     * Adds a tag to the index unless it has one of that key; for the group manager too.
     * @param engine the index
     * @param tag the tag, may be null
     */
    public static void addTag( IndexSearchEngine<GUID> engine, SearchTag tag ) {
        if( tag != null && engine.getTag( tag.getTag() ) == null ) {
            try {
                engine.addTag( tag );
            } catch( IOException ex ) {
                UsersAndGroups.LOGGER.error( ex );
            }
        }
    }

    /**
     * @return the command that searches the phrase over the tags and token matchers of the index and the given ones
     */
    public static SearchCommand createCommand( IndexSearchEngine<GUID> engine, String phrase, List<SearchExpression> additionalExpressions,
                                               List<SearchExpression> boostingExpressions, int maxResults, SearchID searchID, Set<SearchTag> searchTags,
                                               List<TokenMatcher<GUID>> tokenMatcher ) {
        List<SearchTag> tags = new ArrayList<>( engine.getTags() );
        if( searchTags != null ) {
            tags.addAll( searchTags );
        }
        List<TokenMatcher<?>> matchers = new ArrayList<>( engine.getTokenMatcher() );
        if( tokenMatcher != null ) {
            matchers.addAll( tokenMatcher );
        }
        SearchCommand command = new TextSearchCommandBuilder( tags, matchers, phrase ).build();
        if( additionalExpressions != null ) {
            command.getSearchExpression().addAll( additionalExpressions );
        }
        if( boostingExpressions != null ) {
            boostingExpressions.forEach( command::addBoostingExpression );
        }
        command.setResultLimit( maxResults );
        command.setID( searchID );
        return command;
    }

    /**
     * @param words the words of the phrase
     * @param values the values of an entry
     * @return how many values contain the words, or -1 if a word is in none of them
     */
    public static int score( String[] words, Map<String, Object> values ) {
        int score = 0;
        for( String word : words ) {
            if( word.isEmpty() ) {
                continue;
            }
            int hits = 0;
            for( Object value : values.values() ) {
                if( value != null && String.valueOf( value ).toLowerCase( Locale.ROOT ).contains( word ) ) {
                    hits++;
                }
            }
            if( hits == 0 ) {
                return -1;
            }
            score += hits;
        }
        return score;
    }

    private SearchResult<GUID> filterForCurrentUser( SearchResult<GUID> result, UserSearchFilter filter ) {
        if( filter == null ) {
            return result;
        }
        List<SearchResultEntry<GUID>> entries = new ArrayList<>();
        for( SearchResultEntry<GUID> entry : result.getEntries() ) {
            try {
                UserAccount account = getUserAccount( entry.getId() );
                if( account != null ) {
                    filter.checkCanSeeUserDetails( account );
                    entries.add( entry );
                }
            } catch( AccessDeniedException ex ) {
                // the current user may not see this account
            }
        }
        return new SearchResult<>( entries, result.isPartialResult() );
    }

    private SearchResult<GUID> plainSearch( String phrase, int maxResults, UserSearchFilter filter ) {
        String[] words = phrase == null ? new String[0] : phrase.trim().toLowerCase( Locale.ROOT ).split( "\\s+" );
        List<SearchResultEntry<GUID>> entries = new ArrayList<>();
        boolean partial = false;
        UserSearchDataCache cache = dataCache != null ? dataCache : new UserSearchDataCache( persistence );
        Iterator<GUID> ids = persistence.getUserAccountIdIterator( null );
        while( ids.hasNext() ) {
            GUID id = ids.next();
            Map<String, Object> values = cache.getCacheEntry( id );
            if( values == null ) {
                continue;
            }
            int score = score( words, values );
            if( score < 0 ) {
                continue;
            }
            if( filter != null ) {
                UserAccount account = persistence.load( id );
                try {
                    filter.checkCanSeeUserDetails( account );
                } catch( AccessDeniedException ex ) {
                    continue;
                }
            }
            if( maxResults > 0 && entries.size() >= maxResults ) {
                partial = true;
                break;
            }
            entries.add( new SearchResultEntry<>( id, score ) );
        }
        Collections.sort( entries );
        return new SearchResult<>( entries, partial );
    }

    @Override
    public SearchResult<GUID> searchAsUser( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions, int maxResults,
                                            SearchID cancelObserver ) {
        if( getCurrentUserAccountID() == null ) {
            throw new AccessDeniedException();
        }
        UserSearchFilter filter = ServerPluginManager.getInstance().getOptionalInstance( UserSearchFilter.class );
        if( searchEngine == null ) {
            return plainSearch( phrase, maxResults, filter );
        }
        SearchCommand command = createCommand( searchEngine, phrase, additionalExpressions, boostingExpressions, maxResults, cancelObserver,
                                                             null, null );
        if( filter != null ) {
            filter.customizeUserSearch( command );
        }
        return filterForCurrentUser( searchEngine.search( command ), filter );
    }

    @Override
    public SearchResult<GUID> searchAsUser( SearchCommand searchCommand ) {
        if( getCurrentUserAccountID() == null ) {
            throw new AccessDeniedException();
        }
        UserSearchFilter filter = ServerPluginManager.getInstance().getOptionalInstance( UserSearchFilter.class );
        if( filter != null ) {
            filter.customizeUserSearch( searchCommand );
        }
        if( searchEngine == null ) {
            throw new IllegalStateException( "The user manager has no search engine." );
        }
        return filterForCurrentUser( searchEngine.search( searchCommand ), filter );
    }

    @Override
    public IndexSearchEngine<GUID> getSearchEngine() {
        return searchEngine;
    }

    /**
     * Finds the active account with a login. The master account (login "master"/"Master") is created when it is
     * looked for and the storage has none.
     */
    @Override
    public UserAccount findActiveUserAccount( String loginSource, String loginID ) {
        if( loginID == null ) {
            return null;
        }
        if( MASTER_SOURCE.equals( loginSource ) && MASTER_LOGIN_ID.equalsIgnoreCase( loginID ) ) {
            ensureMasterAccount();
        }
        LoginSettings wanted = new LoginSettings( loginSource, loginID, null );
        Iterator<GUID> ids = persistence.getUserAccountIdIterator( null );
        while( ids.hasNext() ) {
            UserAccount account = persistence.load( ids.next() );
            if( account == null || !account.isActive() ) {
                continue;
            }
            for( LoginSettings settings : account.getLoginSettings() ) {
                if( wanted.isSameLogin( settings ) ) {
                    return keep( account.getID(), account );
                }
            }
        }
        return null;
    }

    private void ensureMasterAccount() {
        synchronized( lock ) {
            if( persistence.hasUserDataFor( MASTER_ACCOUNT_ID ) ) {
                return;
            }
            long now = System.currentTimeMillis();
            UserAccount master = persistence.saveNew( MASTER_ACCOUNT_ID, UserAccountType.Administrator, now, now, true, withDefaults( new MutableUserData() ) );
            master = persistence.updateLoginSettings( MASTER_ACCOUNT_ID, now, Collections.singletonList( new LoginSettings( MASTER_SOURCE, MASTER_LOGIN_ID, "" ) ),
                                                      Collections.emptyList() );
            for( UserEventListener listener : listeners ) {
                listener.userAccountCreated( master );
            }
            if( dataCache != null ) {
                dataCache.fireAdded( master );
            }
        }
    }

    @Override
    public void userLoggedIn( UserAccount userAccount, LoginProcessor loginProcessor ) {
        if( userAccount == null || PRIVILEGED_ACCOUNT_ID.equals( userAccount.getID() ) || !persistence.hasUserDataFor( userAccount.getID() ) ) {
            return;
        }
        persistence.setLastAccess( userAccount.getID(), System.currentTimeMillis() );
    }

    @Override
    public LoginProcessor getNonSessionLoginProcessor( GUID accountID, String loginID, String loginSource ) {
        return new LoginProcessor( accountID, loginID, loginSource, false );
    }

    @Override
    public Set<GUID> getAuthGroupMemberIDs( String accountGroupName ) {
        Set<GUID> result = new HashSet<>();
        Iterator<GUID> ids = persistence.getUserAccountIdIterator( ROLES_KEY.getKey() );
        while( ids.hasNext() ) {
            GUID id = ids.next();
            for( String role : readRoles( id ) ) {
                if( role.equalsIgnoreCase( accountGroupName ) ) {
                    result.add( id );
                }
            }
        }
        return result;
    }

    @Override
    public Set<UserGroupKey> getAuthGroupsForUser( GUID accountID ) {
        Set<UserGroupKey> result = new LinkedHashSet<>();
        for( String role : readRoles( accountID ) ) {
            result.add( UserGroupKey.of( role, UsersAndGroups.GROUPTYPE_AUTH ) );
        }
        return result;
    }

    private List<String> readRoles( GUID accountID ) {
        List<String> roles = new ArrayList<>();
        try( InputStream in = persistence.loadBinaryData( accountID, ROLES_KEY.getKey() ) ) {
            if( in != null ) {
                for( String line : new String( in.readAllBytes(), StandardCharsets.UTF_8 ).split( "[\\r\\n]+" ) ) {
                    String role = line.trim();
                    if( role.startsWith( "[" ) || role.startsWith( "\"" ) ) {
                        role = role.replaceAll( "[\\[\\]\"]", "" ).trim();
                    }
                    for( String part : role.split( "," ) ) {
                        if( !part.trim().isEmpty() ) {
                            roles.add( part.trim() );
                        }
                    }
                }
            }
        } catch( IOException ex ) {
            UsersAndGroups.LOGGER.error( ex );
        }
        return roles;
    }

    @Override
    public void clearUserAuthGroupNames( GUID accountID ) {
        persistence.deleteBinaryData( accountID, ROLES_KEY.getKey() );
    }

    @Override
    public List<LoginSettings> findConflictingLoginSettings( GUID userID ) {
        List<LoginSettings> conflicts = new ArrayList<>();
        UserAccount account = persistence.load( userID );
        if( account == null ) {
            return conflicts;
        }
        for( LoginSettings settings : account.getLoginSettings() ) {
            UserAccount other = findActiveUserAccount( settings.getLoginSource(), settings.getLoginID() );
            if( other != null && !other.getID().equals( userID ) ) {
                conflicts.add( settings );
            }
        }
        return conflicts;
    }

    @Override
    public long getAccountFileSize( GUID accountId ) {
        long size = 0;
        Iterator<Map.Entry<String, InputStream>> entries = persistence.getBinaryDataIterator( accountId );
        while( entries.hasNext() ) {
            try( InputStream in = entries.next().getValue() ) {
                if( in != null ) {
                    size += in.transferTo( java.io.OutputStream.nullOutputStream() );
                }
            } catch( IOException ex ) {
                UsersAndGroups.LOGGER.error( ex );
            }
        }
        return size;
    }

    @Override
    public Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( GUID accountID ) {
        return persistence.getBinaryDataIterator( accountID );
    }
}
