/*
 * Runs user searches on behalf of a supporter and reads the groups a user supervises from the
 * database. A search goes through the private getUserSearchResult. It adjusts the request text and
 * derives an access-filter level from the searching account. The lazily created
 * UserSearchController then runs the query. Afterwards the hits are pruned to allowed groups when
 * the level is 2. The desktop path then prepends suggested tags, while the mobile path rebuilds
 * each hit from live account data. Supervisor groups are read from tblBGSuperUser through the
 * ConnectionFactory, and two static helpers format field values and validate semicolon-separated
 * address lists.
 */
package com.inet.helpdesk.data;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.search.rpc.UserListEntry;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;
import com.inet.helpdesk.shared.search.rpc.UserSearchResponse;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpSession;

/**
 * This is special data connector. It implements only the features that also a common supporter needs. Its purpose is to
 * perform few data transfers between server and client.
 */
public class UserDataConnectorImpl implements UserDataConnector
{

    /**
     * Static reference to support internationalization.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.data.i18n.LanguageResources",
                                                             UserDataConnectorImpl.class );

    /**
     * Returns only the group IDs the given user ID supervises; used to widen the allowed-group
     * list when search results are pruned.
     */
    private static final String SQL_SELECT_GROUPS_WHERE_SUPERVISOR = "SELECT BgrID FROM tblBGSuperUser WHERE UsrID = ?";

    /**
     * Returns ID and name of each supervised group, skipping groups whose geloescht is not 0,
     * except group 0, which is returned regardless of that flag.
     */
    private static final String SQL_SELECT_SUPERVISORGROUPS =
                                                            "SELECT tblBenutzerGruppe.BgrID, tblBenutzerGruppe.GroupName FROM tblBenutzerGruppe INNER JOIN tblBGSuperUser ON tblBenutzerGruppe.BgrID = tblBGSuperUser.BgrID WHERE tblBGSuperUser.UsrID = ? AND (geloescht = 0 OR tblBenutzerGruppe.BgrID=0)";

    /**
     * Each query method takes its own connection from here and closes it in its finally block.
     */
    private final ConnectionFactory connectionFactory;

    /**
     * Read on every call to getUserAccessFilter, so a changed setting applies from the next search
     * on.
     */
    private static final ConfigValue<Integer> USER_ACCESS_FILTER = new ConfigValue<Integer>( HDConfigKeys.USER_ACCESS_FILTER );

    /**
     * Null until first requested; created and cached under the instance lock by
     * getUserSearchController.
     */
    private UserSearchController userSearchController;

    /**
     * Constructor
     *
     * @param connectionFactory the connection will be used to read or write data to database
     *
     */
    public UserDataConnectorImpl( ConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;

    }

    /**
     * Override point for a different controller; called at most once per instance because the
     * result is cached.
     */
    protected UserSearchController createUserSearchController()
    {
        return new UserSearchController();
    }

    /**
     * Synchronized so two concurrent first searches cannot each create a controller.
     */
    private synchronized UserSearchController getUserSearchController()
    {
        if( userSearchController == null )
        {
            userSearchController = createUserSearchController();
        }
        return userSearchController;
    }

    /**
     * Lets callers create the controller before the first search instead of during it.
     */
    public synchronized void initUserSearchController()
    {
        getUserSearchController();
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.core.data.UserDataConnector#getUserSearchResultForMobileClient(String, String)
     */
    @Override
    public UserSearchResponse getUserSearchResultForMobileClient( String request, String sortLanguage )
        throws ServerDataException
    {
        // The searching account is always the current user; sortLanguage is not passed on.
        UserAccount supporterUserAccount = UserManager.getInstance().getCurrentUserAccount();
        HttpSession session = SessionStore.getHttpSession();
        // Mobile variant: maxResults 0 and an empty boosting list are passed unchanged, email
        // prefixing is off, and the search ID is the HTTP session ID, or null without a session.
        return getUserSearchResult( supporterUserAccount, request, 0, true, new ArrayList<UserListFilterCondition>(),
                                    false, session == null ? null : new SearchID( session.getId() ) );
    }

    /**
     * Get the user access filter setting.
     *
     * @param supporterAccount the account
     * @return setting as in {@link HDConfigKeys}
     */
    private int getUserAccessFilter( @Nonnull UserAccount supporterAccount )
    {
        // Dispatchers and user-and-group managers always get level 0, whatever the configured
        // value.
        if( SystemPermissionChecker.hasAnyPermission( supporterAccount,
                                                     new Permission[] { HdPermissions.DISPATCHER,
                                                         UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER } ) )
        {
            return 0;
        }

        // Only resource members receive the configured level; every other account falls through to
        // 0.
        if( HDUsersAndGroups.isResourceMember( supporterAccount ) )
        {
            return USER_ACCESS_FILTER.get();
        }

        return 0;
    }

    /**
     * Desktop variant; sortLanguage is accepted but not used by the shared implementation.
     */
    @Override
    public UserSearchResponse getUserSearchResult( UserAccount supporterUserAccount, String request, int maxResults,
                                                   String sortLanguage,
                                                   List<UserListFilterCondition> boostingConditions,
                                                   boolean requestEmailAddresses, SearchID searchID )
        throws ServerDataException
    {
        return getUserSearchResult( supporterUserAccount, request, maxResults, false, boostingConditions,
                                    requestEmailAddresses, searchID );

    }

    private UserSearchResponse getUserSearchResult( UserAccount supporterAccount, String request, int maxResults,
                                                    boolean mobile,
                                                    List<UserListFilterCondition> boostingConditions,
                                                    boolean requestEmailAddresses, SearchID searchID )
        throws ServerDataException
    {
        // A null request becomes empty so the prefixing and the isEmpty check below cannot fail.
        if( request == null )
        {
            request = "";
        }

        // Example: "smith" with email addresses requested becomes "hasemail:1 smith". Because the
        // later isEmpty check sees the prefixed text, an empty request with this flag still
        // triggers suggested tags.
        if( requestEmailAddresses == true )
        {
            request = "hasemail:1 " + request;
        }

        // The level is used twice: UserAccessFilter shapes the search itself, and the post-filter
        // below acts only on level 2.
        int userAccessFilter = getUserAccessFilter( supporterAccount );
        UserAccessFilter uaf = UserAccessFilter.createIfRequired( userAccessFilter, supporterAccount );

        UserSearchResponse searchResponse = getUserSearchController().runSearch( request, boostingConditions,
                                                                                 requestEmailAddresses, maxResults,
                                                                                 uaf,
                                                                                 searchID );
        // This list is changed in place below by the group filter and tag insertion, then wrapped
        // in a new response that keeps the partial-result flag.
        ArrayList<UserListEntry2> searchResult = searchResponse.getResult();

        removeUsersNotInAllowedGroupsIfRequired( userAccessFilter, supporterAccount, searchResult );

        if( !mobile )
        {
            if( !request.isEmpty() )
            {
                // Suggested tags are placed ahead of all user entries.
                searchResult.addAll( 0, getUserSearchController().generateSuggestedTags( request ) );
            }
            return new UserSearchResponse( searchResult, searchResponse.isPartialResult() );
        }

        // Mobile results are rebuilt from current account data. Entries with a non-numeric ID, no
        // helpdesk account, or an unknown or inactive account are dropped rather than reported.
        ArrayList<UserListEntry2> result = new ArrayList<>();

        UserManager userManager = UserManager.getInstance();
        for( UserListEntry2 entry : searchResult )
        {
            int userID;
            try
            {
                userID = Integer.parseInt( entry.getIdName() );
            }
            catch( NumberFormatException ex )
            {
                continue;
            }

            // The helpdesk user ID is resolved to an account, whose GUID is then looked up again
            // through the UserManager.
            UserAccount hdAccount = HDUsersAndGroups.getUserAccount( userID );
            if( hdAccount == null )
            {
                continue;
            }
            GUID accountID = hdAccount.getID();

            UserAccount hduser = userManager.getUserAccount( accountID );

            if( hduser == null || !hduser.isActive() )
            {
                continue;
            }

            String userName = hduser.getDisplayName();
            String displayText = hduser.getDisplayName();
            // The email field becomes the detail line. When it is null, the detail falls back to
            // the display name, so both lines show the same text.
            String detailDisplayText = (String)hduser.getValue( (UserField)UsersAndGroups.FIELD_EMAIL );
            if( detailDisplayText == null )
            {
                detailDisplayText = userName;
            }
            UserListEntry2 e = new UserListEntry2( entry.getIdName(), "", displayText, detailDisplayText,
                                                   UserListEntry.UserListEntryType.User );
            result.add( e );
        }

        return new UserSearchResponse( result, searchResponse.isPartialResult() );
    }

    /**
     * Remove users from the search results that are not member of any allowed group.
     *
     * @param userAccessFilter the filter to apply
     * @param currentUserAccount the supporter searching
     * @param search the result to reduce
     */
    private void removeUsersNotInAllowedGroupsIfRequired( int userAccessFilter, UserAccount currentUserAccount,
                                                          ArrayList<UserListEntry2> search )
        throws ServerDataException
    {
        // Only level 2 prunes; any other level leaves the list as returned by the search.
        if( userAccessFilter != 2 )
        {
            return;
        }

        // build list of allowed groups
        List<Integer> allowedGroups = new ArrayList<>();

        // A missing group value falls back to the field default, so the searcher's own group is
        // always in the allowed list.
        Integer groupId = (Integer)currentUserAccount.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
        if( groupId == null )
        {
            groupId = (Integer)HDUsersAndGroups.FIELD_GROUP_ID.getDefaultValue();
        }

        // The helpdesk user ID keys the supervisor query.
        int usrID = HDUsersAndGroups.getUserID( currentUserAccount );

        // add users own group id
        allowedGroups.add( groupId.intValue() );

        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try
        {
            // Any failure is wrapped in ServerDataException; connection, statement and result set
            // are closed in finally either way.
            con = connectionFactory.getConnection();

            pst = con.prepareStatement( SQL_SELECT_GROUPS_WHERE_SUPERVISOR );
            pst.setInt( 1, usrID );
            rs = pst.executeQuery();

            // gather the user groups supervised by the user
            while( rs.next() )
            {
                int bgrID = rs.getInt( 1 );
                allowedGroups.add( bgrID );
            }
        }
        catch( Exception ex )
        {
            throw new ServerDataException( ex );
        }
        finally
        {
            ServerDataConnectorImpl.closeAll( con, pst, rs );
        }

        // search result filter based on allowed groups
        for( Iterator<UserListEntry2> it = search.iterator(); it.hasNext(); )
        {
            UserListEntry2 entry = it.next();
            try
            {
                usrID = Integer.valueOf( entry.getIdName() );

                UserAccount userAccount = HDUsersAndGroups.getUserAccount( usrID );
                // Unknown or inactive accounts skip the group check and therefore stay in the
                // list.
                if( userAccount == null || !userAccount.isActive() )
                {
                    continue;
                }

                Integer groupID = (Integer)userAccount.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
                // The comparison uses Integer equality; an active account with no group value is
                // not in the list and is removed.
                if( !allowedGroups.contains( groupID ) )
                {
                    it.remove();
                }
            }
            catch( NumberFormatException exc )
            {
                // Entries with non-numeric IDs are logged at debug level and kept.
                HDLogger.debug( "unknown user id during search: " + exc.getMessage() );
            }
        }

    }

    /**
     * This method returns all values of a field as a string representation.
     *
     * @param data the data that field returns.
     * @return can be NULL if the data can not be converted into a String
     */
    public static String getFieldValueAsString( Object data )
    {
        // A String is returned as is; a String[] is joined with "; ", so {"a", "b"} gives "a; b";
        // any other type, including null, yields null.
        if( data instanceof String )
        {
            return (String)data;
        }
        else if( data instanceof String[] )
        {
            return String.join( "; ", (String[])data );
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.core.data.UserDataConnector#getSupervisorGroups(int)
     */
    @Override
    public HashMap<Integer, String> getSupervisorGroups( int usrID )
        throws ServerDataException
    {
        // Keyed by group ID; stays empty when the user supervises no groups.
        HashMap<Integer, String> groups = new HashMap<>();

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        try
        {
            con = connectionFactory.getConnection();

            st = con.prepareStatement( SQL_SELECT_SUPERVISORGROUPS );
            st.setInt( 1, usrID );
            rs = st.executeQuery();
            while( rs.next() )
            {
                Integer groupId = rs.getInt( 1 );
                String groupName = rs.getString( 2 );
                groups.put( groupId, groupName );
            }

        }
        catch( SQLException e )
        {
            // Only SQLException is wrapped; other runtime exceptions propagate, with resources
            // still closed in finally.
            throw new ServerDataException( e );
        }
        finally
        {
            ServerDataConnectorImpl.closeAll( con, st, rs );
        }
        return groups;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.core.data.UserDataConnector#getSupervisorGroups()
     */
    @Override
    public HashMap<Integer, String> getSupervisorGroups()
        throws ServerDataException
    {
        // Resolves the current user's helpdesk ID and delegates to the ID-based lookup.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        return getSupervisorGroups( HDUsersAndGroups.getUserID( currentUserAccount ) );
    }

    /**
     * Check if the semicolon separated email addresses are valid.
     *
     * @param emailaddresses The email addresses.
     * @throws AddressException if an address is wrong
     */
    public static void checkEmailReceivers( String emailaddresses )
        throws AddressException
    {
        // Empty pieces are skipped after trimming, so trailing or doubled semicolons are accepted.
        String mails[] = emailaddresses.split( ";" );

        if( mails != null && mails.length > 0 )
        {
            for( String mail : mails )
            {
                mail = mail.trim();
                if( mail.length() > 0 )
                {
                    try
                    {
                        // The strict parse comes first. Then there must be at least one character
                        // before the first '@' and a '.' somewhere after it, so "name@host" fails
                        // for lack of a dot.
                        new InternetAddress( mail, true );
                        int index = mail.indexOf( '@' );
                        if( index > 0 )
                        {
                            index = mail.indexOf( '.', index );
                            if( index == -1 )
                            {
                                throw new AddressException( mail );
                            }
                        }
                        else
                        {
                            throw new AddressException( mail );
                        }
                    }
                    catch( final AddressException ae )
                    {
                        // Every failure is rethrown with only the trimmed offending entry as
                        // message, dropping the parser's detail text.
                        throw new AddressException( mail );
                    }
                }
            }
        }
    }

}
