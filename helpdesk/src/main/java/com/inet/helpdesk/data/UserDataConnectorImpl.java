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
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import jakarta.servlet.http.HttpSession;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Implementation of the {@link UserDataConnector}.
 */
public class UserDataConnectorImpl implements UserDataConnector
{

    /**
     * Instance of the messages.
     */
    public static final I18nMessages MSG =
            new I18nMessages( "com.inet.helpdesk.data.i18n.LanguageResources", UserDataConnectorImpl.class );

    /**
     * SQL statement used to get the resource group IDs when the given resource member is supervisor
     */
    private static final String SQL_SELECT_GROUPS_WHERE_SUPERVISOR = "SELECT BgrID FROM tblBGSuperUser WHERE UsrID = ?";

    /**
     * Source of JDBC connections; used only when group-based pruning needs the supervisor groups.
     */
    private final ConnectionFactory connectionFactory;

    /**
     * Read on each call, so a config change takes effect on the next search. Value 2 is the one
     * that triggers group-based pruning below.
     */
    private static final ConfigValue<Integer> USER_ACCESS_FILTER =
            new ConfigValue<>( HDConfigKeys.USER_ACCESS_FILTER );

    /**
     * Instance to the {@link UserSearchController} object for user and group lookup
     */
    private UserSearchController userSearchController;

    /**
     * Creates new the UserDataConnectorImpl.
     *
     * @param connectionFactory the connection factory {@link ConnectionFactory}
     */
    public UserDataConnectorImpl( ConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Creates a new instance to the {@link UserSearchController} object for user and group lookup
     *
     * @return instance to the new {@link UserSearchController} object
     */
    protected UserSearchController createUserSearchController()
    {
        // Protected so a subclass can supply its own controller; it is called at most once per
        // instance, from the synchronized getter.
        return new UserSearchController();
    }

    /**
     * get the current {@link UserSearchController} object, created a new one if not already initialized
     *
     * @return instance to the {@link UserSearchController} object
     */
    @SuppressWarnings( "squid:S2444" )
    private synchronized UserSearchController getUserSearchController()
    {
        // Synchronized lazy creation, so concurrent first callers share one controller.
        if( userSearchController == null )
        {
            userSearchController = createUserSearchController();
        }
        return userSearchController;
    }

    /**
     * Init the user search controller
     */
    public synchronized void initUserSearchController()
    {
        // Forces the controller to be created now instead of on the first search.
        getUserSearchController();
    }

    @Override
    public UserSearchResponse getUserSearchResultForMobileClient( final String request, final String sortLanguage )
                    throws ServerDataException
    {
        UserAccount supporterUserAccount = UserManager.getInstance().getCurrentUserAccount();
        HttpSession session = SessionStore.getHttpSession();
        // Mobile search has no result limit (0), no boosting, no email filter, and no SearchID
        // when there is no HTTP session.
        return getUserSearchResult( supporterUserAccount, request, 0, true, new ArrayList<>(), false,
                                    session == null ? null : new SearchID( session.getId() ) );
    }

    /**
     * Only resource members holding neither dispatcher nor users-and-groups manager permission get
     * the configured filter; everyone else gets 0, which the group pruning ignores.
     */
    private int getUserAccessFilter( @Nonnull UserAccount supporterAccount )
    {
        if( !SystemPermissionChecker.hasAnyPermission( supporterAccount, HdPermissions.DISPATCHER,
                                                       UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
        {
            boolean isResourceMember = HDUsersAndGroups.isResourceMember( supporterAccount );
            if( isResourceMember )
            {
                return USER_ACCESS_FILTER.get();
            }
        }
        return 0;
    }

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

    /**
     * Gets the user list entry sorted suggestions for an auto complete output filtered by the users rights.
     *
     * @param supporterAccount    the current user account.
     * @param request             the key words.
     * @param maxResults          the maximum number of results to query or 0 for no limitation.
     * @param mobile              specify if the request comes from a mobile client.
     * @param boostingConditions  the optional conditions that boosts results based on field values, weight and
     *                            comparison operation that falls back to a comparison of 'equals'.
     * @param requestEmailAddresses boolean flag that specifies if users should have valid email address.
     * @return the list of UserListEntry from equivalent to the given key words.
     * @throws ServerDataException if anything went wrong.
     */
    private UserSearchResponse getUserSearchResult( UserAccount supporterAccount, String request,
                                                    int maxResults, boolean mobile,
                                                    List<UserListFilterCondition> boostingConditions,
                                                    boolean requestEmailAddresses,
                                                    SearchID searchID )
                    throws ServerDataException
    {
        // A null request is treated as an empty query, so the prefixes below still apply.
        if( request == null )
        {
            request = "";
        }

        // if only user accounts with valid email are wanted insert a filter phrase
        if( requestEmailAddresses )
        {
            request = "hasemail:1 " + request;
        }

        // Always excludes temporary accounts. The prefixes stack in front of the user's words:
        // "smith" with email required becomes "useraccounttype:<>Temp hasemail:1 smith".
        request = "useraccounttype:<>" + UserAccountType.Temp.name() + " " + request;

        int userAccessFilter = getUserAccessFilter( supporterAccount );
        UserAccessFilter uaf = UserAccessFilter.createIfRequired( userAccessFilter, supporterAccount );
        UserSearchResponse searchResponse = getUserSearchController().runSearch( request, boostingConditions,
                                                                                 requestEmailAddresses, maxResults, uaf,
                                                                                 searchID );

        ArrayList<UserListEntry2> searchResult = searchResponse.getResult();
        // Pruning runs after the search, so the list may end up shorter than maxResults.
        removeUsersNotInAllowedGroupsIfRequired( userAccessFilter, supporterAccount, searchResult );

        if( !mobile )
        {
            if( !request.isEmpty() )
            {
                // Suggested tags go in at index 0, ahead of the user entries.
                searchResult.addAll( 0, getUserSearchController().generateSuggestedTags( request ) );
            }
            return new UserSearchResponse( searchResult, searchResponse.isPartialResult() );
        }

        ArrayList<UserListEntry2> result = new ArrayList<>();

        UserManager userManager = UserManager.getInstance();

        // Mobile entries are rebuilt from the account, and unknown or inactive accounts are
        // dropped.
        for( UserListEntry2 entry : searchResult )
        {
            int userID;
            try
            {
                userID = Integer.parseInt( entry.getIdName() );
            }
            catch( NumberFormatException ex )
            {
                // ignore entries without a numeric user id
                continue;
            }
            UserAccount hdAccount = HDUsersAndGroups.getUserAccount( userID );
            if( hdAccount == null )
            {
                continue;
            }
            GUID accountID = hdAccount.getID();
            UserAccount hduser = userManager.getUserAccount( accountID );
            if( hduser != null && hduser.isActive() )
            {
                String userName = hduser.getDisplayName();
                String displayText = hduser.getDisplayName();
                // The detail line shows the email address and falls back to the display name when
                // no email is set.
                String detailDisplayText = (String)hduser.getValue( (UserField)UsersAndGroups.FIELD_EMAIL );
                if( detailDisplayText == null )
                {
                    detailDisplayText = userName;
                }
                UserListEntry2 e = new UserListEntry2( entry.getIdName(), "", displayText, detailDisplayText,
                                                       UserListEntry.UserListEntryType.User );
                result.add( e );
            }
        }

        return new UserSearchResponse( result, searchResponse.isPartialResult() );
    }

    /**
     * removes all users from the search which are not member of the current groups/resources and the supervisors groups
     * if {@link HDConfigKeys#USER_ACCESS_FILTER} is set to USERS_AND_GROUP_RIGHTS
     *
     * @param userAccessFilter the value of the {@link HDConfigKeys#USER_ACCESS_FILTER}
     * @param currentUserAccount the current user account
     * @param search the search entry list
     * @throws ServerDataException
     */
    private void removeUsersNotInAllowedGroupsIfRequired( int userAccessFilter, UserAccount currentUserAccount,
                                                          ArrayList<UserListEntry2> search )
                    throws ServerDataException
    {
        // 2 = USERS_AND_GROUP_RIGHTS
        if( userAccessFilter != 2 )
        {
            return;
        }

        // Allowed groups are the caller's own group (or the field's default when unset) plus every
        // group the caller supervises. A duplicate is harmless because the list is only used with
        // contains().
        List<Integer> allowedGroups = new ArrayList<>();
        Integer groupId = (Integer)currentUserAccount.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
        if( groupId == null )
        {
            groupId = (Integer)HDUsersAndGroups.FIELD_GROUP_ID.getDefaultValue();
        }
        int usrID = HDUsersAndGroups.getUserID( currentUserAccount );
        allowedGroups.add( groupId.intValue() );
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try
        {
            con = connectionFactory.getConnection();

            pst = con.prepareStatement( SQL_SELECT_GROUPS_WHERE_SUPERVISOR );
            pst.setInt( 1, usrID );
            rs = pst.executeQuery();
            while( rs.next() )
            {
                int bgrID = rs.getInt( 1 );
                allowedGroups.add( bgrID );
            }
        }
        catch( Exception ex )
        {
            // Any failure while reading the groups, SQL or otherwise, is wrapped so callers see a
            // single exception type.
            throw new ServerDataException( ex );
        }
        finally
        {
            // Runs on success and on failure, so the connection, statement and result set are
            // always released.
            ServerDataConnectorImpl.closeAll( con, pst, rs );
        }

        Iterator<UserListEntry2> it = search.iterator();
        while( it.hasNext() )
        {
            UserListEntry2 entry = it.next();
            try
            {
                Integer userID = Integer.valueOf( entry.getIdName() );
                UserAccount userAccount = HDUsersAndGroups.getUserAccount( userID.intValue() );
                // Entries with no account or an inactive account are kept; only active accounts
                // outside the allowed groups are removed.
                if( userAccount != null && userAccount.isActive() )
                {
                    Integer groupID = (Integer)userAccount.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
                    // An active account with no group value (null) never matches and is removed.
                    if( !allowedGroups.contains( groupID ) )
                    {
                        it.remove();
                    }
                }
            }
            catch( NumberFormatException exc )
            {
                // Entries whose id is not numeric are kept and only logged.
                HDLogger.debug( "unknown user id during search: " + exc.getMessage() );
            }
        }
    }

    /**
     * Converts the given object to a string, if possible. Returns
     * <code>null</code> if not supported.
     *
     * @param data the data object to convert to a string
     * @return null or the string
     */
    public static String getFieldValueAsString( Object data )
    {
        // Any other type, including null, yields null.
        if( data instanceof String )
        {
            return (String)data;
        }
        else if( data instanceof String[] )
        {
            // For example, {"a", "b"} becomes "a; b".
            return String.join( "; ", ( (String[])data ) );
        }
        return null;
    }

    /**
     * The method checks if the given <code>emailaddresses</code> consisting of a single or multiple
     * email addresses separated by a semicolon ";". If the address(es) are not valid, an AddressException
     * will be thrown.
     * If emailaddresses is empty, no check will be processed.
     *
     * @param emailaddresses the emails to check
     * @throws AddressException invalid address
     */
    public static void checkEmailReceivers( String emailaddresses )
                    throws AddressException
    {
        String[] mails = emailaddresses.split( ";" );
        if( mails != null && mails.length > 0 )
        {
            for( String mail : mails )
            {
                mail = mail.trim();
                if( mail.length() > 0 )
                {
                    // The address must pass strict parsing and also have a non-leading '@'
                    // followed later by a '.'.
                    try
                    {
                        // check if the email address is valid
                        new InternetAddress( mail, true );

                        // check if the email address contains an '@'
                        int index = mail.indexOf( '@' );
                        // Rejects a missing '@' (-1) and an '@' in the first position (0).
                        if( index <= 0 )
                        {
                            throw new AddressException( mail );
                        }
                        // make sure that there exists at least on dot after the '@'
                        index = mail.indexOf( '.', index );
                        if( index == -1 )
                        {
                            throw new AddressException( mail );
                        }
                    }
                    catch( AddressException ae )
                    {
                        // Every failure is rethrown with only the offending address as its
                        // message, so the parser's own reason is dropped.
                        throw new AddressException( mail );
                    }
                }
            }
        }
    }

    /**
     * Ids and names of the groups the user supervises. Unlike SQL_SELECT_GROUPS_WHERE_SUPERVISOR, this one skips
     * deleted groups, but group 0 is always kept.
     */
    private static final String SQL_SELECT_SUPERVISORGROUPS =
                                                            "SELECT tblBenutzerGruppe.BgrID, tblBenutzerGruppe.GroupName FROM tblBenutzerGruppe INNER JOIN tblBGSuperUser ON tblBenutzerGruppe.BgrID = tblBGSuperUser.BgrID WHERE tblBGSuperUser.UsrID = ? AND (geloescht = 0 OR tblBenutzerGruppe.BgrID=0)";

    /* (non-Javadoc)
     * @see com.inet.helpdesk.core.data.UserDataConnector#getSupervisorGroups(int)
     */
    @Override
    public HashMap<Integer, String> getSupervisorGroups( int usrID )
        throws ServerDataException
    {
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
                // A group id seen twice keeps the last name read. The map is empty when the user
                // supervises no group.
                groups.put( groupId, groupName );
            }

        }
        catch( SQLException e )
        {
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
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        return getSupervisorGroups( HDUsersAndGroups.getUserID( currentUserAccount ) );
    }
}
