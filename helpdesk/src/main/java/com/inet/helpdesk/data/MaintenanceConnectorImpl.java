/*
 * Provides maintenance operations over the help desk database: finding and deleting tickets
 * (marked as deleted, by last-modified date, or by ID range), users tied to no tickets or
 * resources, deactivated users, and locations no user refers to, plus starting and reading the
 * ticket search indexers. Each find method builds SQL from a shared WHERE part and returns totals
 * together with at most six sample entries. Ticket deletion is handed to the ticket manager's
 * maintenance, while users are deleted through the user manager and locations through a DELETE
 * statement here. Every public find and delete method is synchronized on this instance, so two
 * maintenance runs on the same connector never overlap.
 */
package com.inet.helpdesk.data;

import com.inet.editor.HtmlConverter;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.TicketValueIconConfigProperty;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.MaintenanceConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAOImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCheckScope;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.IndexerStatus;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class MaintenanceConnectorImpl implements MaintenanceConnector {

    /**
     * Maximum number of unrelated users that are processed when only searching for them. Deleting has no limit.
     */
    private static final int MAX_ENTRIES_TO_LOAD = 1000;

    /**
     * Source of every database connection; each method opens its own connection and closes it
     * through try-with-resources.
     */
    private ConnectionFactory connectionFactory;

    /**
     * Creates a new {@link MaintenanceConnectorImpl}.
     *
     * @param connectionFactory the {@link ConnectionFactory} used to access the database.
     */
    public MaintenanceConnectorImpl( ConnectionFactory connectionFactory )
    {
        // Rejecting null here means later getConnection calls can rely on the factory being
        // present.
        if( connectionFactory == null )
        {
            throw new IllegalArgumentException( "connection factory must not be null" );
        }
        this.connectionFactory = connectionFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void triggerIndexer()
    {
        // All three engines start re-indexing asynchronously, so this returns before any indexing
        // has finished.
        TicketReaderForSystem readerForSystem = TicketManager.getReaderForSystem();
        readerForSystem.getSearchEngine().reIndexAsync();
        readerForSystem.getSlaveInfoEngine().reIndexAsync();
        readerForSystem.getReaStepSearchEngine().reIndexAsync();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexerStatus getIndexerStatus()
    {
        // The status is computed against the number of IDs currently waiting in the index, read
        // just before the status is requested.
        IndexSearchEngine<Integer> searchEngine = TicketManager.getReaderForSystem().getSearchEngine();
        long toBeIndexed = searchEngine.getIndexCountOfIDs();
        return searchEngine.getIndexerStatus( toBeIndexed );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexerStatus getReaStepIndexerStatus()
    {
        IndexSearchEngine<Integer> searchEngine = TicketManager.getReaderForSystem().getReaStepSearchEngine();
        long toBeIndexed = searchEngine.getIndexCountOfIDs();
        return searchEngine.getIndexerStatus( toBeIndexed );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized TicketsToDelete findAllTicketsMarkedAsDeleted() throws ServerDataException
    {
        // This WHERE part takes no date parameter, so null is passed and findTickets binds nothing
        // before running the queries.
        String wherePartOfSqlStatement = TicketReadDAOImpl.createWherePartOfSqlStatementThatFindsAllTicketsMarkedAsDeleted();

        return findTickets( wherePartOfSqlStatement, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void deleteAllTicketsMarkedAsDeleted() throws ServerDataException
    {
        try
        {
            // PersistenceException is wrapped into ServerDataException so callers see the same
            // exception type as for the SQL-based find methods.
            TicketManager.getMaintenance().deleteAllTicketsMarkedAsDeleted();
        }
        catch( PersistenceException ex )
        {
            throw new ServerDataException( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized TicketsToDelete findTicketsByDate( Date lastModified ) throws ServerDataException
    {
        if( lastModified == null )
        {
            throw new IllegalArgumentException( "lastModified must not be null" );
        }

        // The date goes in as epoch milliseconds; findTickets turns it back into a Timestamp and
        // binds it as the first parameter of the date WHERE part.
        return findTickets( TicketReadDAOImpl.createWherePartOfSqlStatementThatFindsTicketsByDate(), lastModified.getTime() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void deleteTicketsByDate( Date lastModified ) throws ServerDataException
    {
        if( lastModified == null )
        {
            throw new IllegalArgumentException( "lastModified must not be null" );
        }

        try
        {
            // Same millisecond value as findTicketsByDate, so a find followed by a delete with the
            // same Date covers the same cutoff.
            TicketManager.getMaintenance().deleteTicketsByDate( lastModified.getTime() );
        }
        catch( PersistenceException ex )
        {
            throw new ServerDataException( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized TicketsToDelete findTicketsById( int fromId, int toId ) throws ServerDataException
    {
        // The ID range is already built into the WHERE part, so no date is bound afterwards.
        String wherePartOfSqlStatement = TicketReadDAOImpl.createWherePartOfSqlStatementThatFindsTicketsById( fromId, toId );

        return findTickets( wherePartOfSqlStatement, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void deleteTicketsById( int fromId, int toId ) throws ServerDataException
    {
        try
        {
            // Ticket deletion by ID range is handed to the ticket maintenance rather than executed
            // here.
            TicketManager.getMaintenance().deleteTicketsByID( fromId, toId );
        }
        catch( PersistenceException ex )
        {
            throw new ServerDataException( ex );
        }
    }

    /**
     * Runs three queries on one connection: a count split into master and slave tickets, an ID
     * list sorted by BearbeitungsDatum newest first, and a full row load for each of the first six
     * IDs, which are turned into sample tickets. When lastModified is non-null, the WHERE part
     * must hold exactly one placeholder for it.
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "internally created statement" )
    private TicketsToDelete findTickets( String wherePartOfSqlStatement, @Nullable Long lastModified ) throws ServerDataException
    {
        // load the count
        String findTicketsSql = "SELECT tblAuftraege.AufID FROM tblBuendel, tblAuftraege " + wherePartOfSqlStatement
                                + " ORDER BY tblBuendel.BearbeitungsDatum DESC";
        // TicketCount counts all matching rows; MasterCount counts rows whose AufID equals their
        // BunID. COALESCE turns the SUM of an empty result, which is NULL, into 0.
        String countSql = "                        SELECT COUNT(*) AS TicketCount, COALESCE( SUM( CASE WHEN tblAuftraege.AufID = tblAuftraege.BunID THEN 1 ELSE 0 END ), 0 ) AS MasterCount\n" +
                "                        FROM tblBuendel JOIN tblAuftraege ON tblAuftraege.BunID = tblBuendel.BunID\n\n";
        countSql = countSql + wherePartOfSqlStatement;


        // prepare the query to load all data for the exemplary tickets
        StringBuilder loadDataSqlBuilder = new StringBuilder();
        // Loads the columns that getTicketForResultSet reads, restricted to one AufID through the
        // trailing placeholder that comes after the WHERE part's own parameters.
        loadDataSqlBuilder.append( "SELECT tblBuendel.BunID, tblAuftraege.ResID, tblAuftraege.DerBetreff, tblBuendel.BearbeitungsDatum, " +
                "tblAuftraege.PriID, tblBuendel.Status, " ).append( "tblAuftraege.AufID, tblAuftraege.ishtml, " +
                "tblAuftraege.Auftrag, tblAuftraege.BetID, tblBuendel.AnfrageDatum, tblAuftraege.UsrID, " )
                          .append( "tblBuendel.Bearbeiter, tblAuftraege.EmailEingang, tblAuftraege.WFID, tblBuendel.SummeZeit, " +
                                  "tblBuendel.BunFeld1, tblBuendel.BunFeld2, " )
                          .append( "tblBuendel.BunFeld3, tblBuendel.BunFeld4, tblAuftraege.spezFeld, tblAuftraege.KlaID, tblAuftraege.ItiID, " +
                                  "tblBuendel.SollZeit, tblAuftraege.DeadlineZeit, " )
                          .append( "tblBuendel.Anlagen, tblAuftraege.Master, tblBuendel.subAuftraege, tblBuendel.TerminVereinbarung " )
                          .append( "FROM tblBuendel, tblAuftraege " ).append( wherePartOfSqlStatement )
                          .append( " AND tblAuftraege.AufID = ?").append( " ORDER BY tblBuendel.BearbeitungsDatum DESC" );

        ArrayList<Ticket> selectedExemplaryTickets = new ArrayList<>();
        int masterTicketCount = 0;
        int slaveTicketCount = 0;
        // now query the tickets and get infos about the first 6 entries
        try( Connection con = connectionFactory.getConnection();
             PreparedStatement pstm = con.prepareStatement(findTicketsSql);
             PreparedStatement countSqlPstm = con.prepareStatement(countSql); )
        {
            // Kept outside the if so the per-ticket statement can bind the same date again inside
            // the loop.
            Timestamp timestamp = null;

            if ( lastModified != null )
            {
                timestamp = new Timestamp( lastModified );
                pstm.setTimestamp( 1, timestamp );
                countSqlPstm.setTimestamp( 1, timestamp );
            }


            // The count query yields a single row; if none comes back, both counts stay 0.
            try( ResultSet rs = countSqlPstm.executeQuery() )
            {
                if( rs.next() )
                {
                    int ticketCount = rs.getInt( 1 );
                    masterTicketCount = rs.getInt( 2 );
                    // Slave tickets are the remainder, for example 10 matching rows with 3 masters
                    // gives 7 slaves.
                    slaveTicketCount = ticketCount - masterTicketCount;
                }
            }

            // The load statement is prepared once and re-bound for each sampled ticket.
            try( ResultSet rs = pstm.executeQuery();
                 PreparedStatement loadDataPstm = con.prepareStatement( loadDataSqlBuilder.toString() ); )
            {
                // get the first 6 entries
                while ( rs.next() && selectedExemplaryTickets.size() < 6 )
                {
                    // IDs arrive newest first, so the samples are the six most recently changed
                    // tickets. Once six are collected the loop stops without reading the remaining
                    // IDs.
                    int aufId = rs.getInt( "AufID" );

                    // prepare the statement
                    if (timestamp != null)
                    {
                        // Parameter positions shift with the date: with a date, 1 is the timestamp
                        // in the WHERE part and 2 the AufID; without one, the AufID is 1.
                        loadDataPstm.setTimestamp( 1, timestamp );
                        loadDataPstm.setInt( 2, aufId );
                    }
                    else {
                        loadDataPstm.setInt( 1, aufId );
                    }

                    try (ResultSet loadDataRs = loadDataPstm.executeQuery())
                    {
                        // If the second query finds no row for the ID, no sample is added and the
                        // loop moves on to the next ID.
                        if ( loadDataRs.next() )
                        {
                            // create a ticket instance based on the data set
                            Ticket ticket = getTicketForResultSet( loadDataRs, con, true, -1 );

                            // The sample is built with request text (for the preview) and version
                            // -1, so its version comes from its last-modified time.
                            selectedExemplaryTickets.add( ticket );
                        }
                    }
                }
            }
        }
        catch( SQLException ex )
        {
            throw new ServerDataException( ex );
        }

        // The counts cover all matching tickets, while the list holds at most six of them.
        return new TicketsToDelete(masterTicketCount, slaveTicketCount, selectedExemplaryTickets);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized EntriesToDelete<UnrelatedUser> findUnrelatedUsers() throws ServerDataException
    {
        // Counts and samples only, with no ImpName filter; scanning stops after
        // MAX_ENTRIES_TO_LOAD users.
        return findUnrelatedUsers( false, Optional.empty() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void deleteUnrelatedUsers() throws ServerDataException
    {
        // Reuses the search with deletion switched on, which lifts the limit; the returned summary
        // is discarded.
        findUnrelatedUsers( true, Optional.empty() );
    }

    /**
     * Deletes every account found with UsrID above 1 and geloescht = 1, except where no account
     * can be found, where the account is locked or where it is of type Temp. Unlike the
     * unrelated-user search, there is no limit and no check for ticket references.
     */
    @Override
    public synchronized void deleteDeactivatedUsers() throws ServerDataException
    {
        // Deletes the users that are deactivated in help desk, unless they are locked or temporary.

        final String findUnrelatedUsersSql = "SELECT UsrID, geloescht FROM tblUser "
                                             + "Where tblUser.UsrID > 1 AND tblUser.geloescht = 1";

        // The same manager is used both to look up each account and to delete it.
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
        try( Connection con = connectionFactory.getConnection();
             PreparedStatement pstmFindUnrelatedUsers = con.prepareStatement( findUnrelatedUsersSql );
             ResultSet rs = pstmFindUnrelatedUsers.executeQuery() )
        {
            while( rs.next() )
            {
                // Columns are read by position in the order of the SELECT: UsrID, then geloescht.
                int userID = rs.getInt( 1 );
                int geloescht = rs.getInt( 2 );
                // An ID with no account is logged and skipped, so one missing account does not
                // abort the run.
                UserAccount userAccount = HDUsersAndGroups.getUserAccount( userID, userManager );
                if( userAccount == null )
                {
                    HDLogger.warn( "Could not obtain account for user with ID " + userID );
                    continue;
                }
                // Any non-null value in the locked field counts as locked, whatever the value is.
                if( userAccount.getValue( UsersAndGroups.FIELD_USER_LOCKED ) != null )
                {
                    // if a user is locked, we should not delete it
                    continue;
                }
                if( userAccount.getAccountType() == UserAccountType.Temp )
                {
                    // if a user is a temp user, we should not delete it
                    continue;
                }

                boolean isActiveUser = geloescht == 0;
                if( isActiveUser )
                {
                    // if a user is active, we check if it is a dispatcher,
                    // that could give the user some permissions
                    boolean isDispatcher = SystemPermissionChecker.hasAnyPermission( new PermissionCheckScope( userAccount, groupManager ),
                                                                                     HdPermissions.DISPATCHER );
                    if( isDispatcher )
                    {
                        // if user is a dispatcher, we should not delete it
                        continue;
                    }

                    // collect the groups of the user apart from "all users" and "end user"
                    Set<GUID> groupsForUser = groupManager.getGroupsForUser( userAccount.getID() ).stream().map( UserGroupInfo::getID ).collect( Collectors.toSet() );
                    groupsForUser.remove( UsersAndGroups.GROUPID_ALLUSERS );
                    groupsForUser.remove( HDUsersAndGroups.GROUPID_ENDUSER );

                    if( !groupsForUser.isEmpty() )
                    {
                        // if user is in other groups than "all users" or "end user", we should not delete it
                        continue;
                    }
                }

                // Deletion happens while the result set is still open, one account per row.
                userManager.deleteUserAccount( userAccount.getID() );
            }
        }
        catch( SQLException ex )
        {
            // SQL failures are wrapped; accounts deleted before the failure stay deleted.
            throw new ServerDataException( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized EntriesToDelete<UnrelatedUser> findUnrelatedUsers( String impName ) throws ServerDataException
    {
        // Restricts the search to rows whose tblUser.ImpName equals the given name, bound as the
        // only parameter.
        return findUnrelatedUsers( false, Optional.of( impName ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void deleteUnrelatedUsers( String impName ) throws ServerDataException
    {
        // Same filter as the find variant, with deletion on and no limit.
        findUnrelatedUsers( true, Optional.of( impName ) );
    }

    /**
     * Selects users not referenced by the tables in the query, applies the account checks, then
     * either deletes each user that passes or records at most six samples and stops after
     * MAX_ENTRIES_TO_LOAD passing users. Returns the number of users that passed, whether more
     * rows were left and the samples.
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "internally created statement" )
    private EntriesToDelete<UnrelatedUser> findUnrelatedUsers( boolean shouldDeleteFoundUsers, Optional<String> impName )
            throws ServerDataException
    {
        // UsrID 1 and below are never selected. The tblGeraeteBestand clause is added only when
        // that table can be queried, and the ImpName placeholder only when a name is given, so the
        // name is then parameter 1.
        final String findUnrelatedUsersSql =
                "SELECT UsrID, geloescht FROM tblUser " +
                        "Where tblUser.UsrID > 1 " +
                        "AND Not tblUser.UsrID IN" +
                        "(Select tblAuftraege.UsrID AS UsrID1 FROM tblAuftraege WHERE tblAuftraege.UsrID IS NOT NULL group by tblAuftraege.UsrID) " +
                        "AND Not tblUser.UsrID IN" +
                        "(Select tblRessourcenUser.UsrID AS UsrID2 FROM tblRessourcenUser group by tblRessourcenUser.UsrID) " +
                        "AND Not tblUser.UsrID IN" +
                        "(Select tblBGSuperUser.UsrID AS UsrID3 FROM tblBGSuperUser group by tblBGSuperUser.UsrID) " +
                        (tblGeraeteBestandExists() ? ( "AND Not tblUser.UsrID IN" +
                                "(Select tblGeraeteBestand.UserID AS UsrID5 FROM tblGeraeteBestand " +
                                "WHERE tblGeraeteBestand.UserID IS NOT NULL group by tblGeraeteBestand.UserID)" ): "") +
                        ( impName.isPresent() ? " AND tblUser.ImpName = ?" : "" ) +
                        " ORDER BY tblUser.UsrID DESC";

        // Counts only users that passed every check (deleted or counted), not rows read, so
        // skipped rows do not use up the limit.
        int processedUserCount = 0;
        ArrayList<UnrelatedUser> exemplaryUsers = new ArrayList<>();
        // Becomes true only in search mode, when a row remains after the limit is reached.
        boolean foundMore = false;

        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
        try( Connection con = connectionFactory.getConnection();
             PreparedStatement pstmFindUnrelatedUsers = con.prepareStatement( findUnrelatedUsersSql ) )
        {
            if( impName.isPresent() )
            {
                // Bound before execution because the placeholder exists in the SQL only when
                // impName is present.
                pstmFindUnrelatedUsers.setString( 1, impName.get() );
            }
            try( ResultSet rs = pstmFindUnrelatedUsers.executeQuery() )
            {
                while( rs.next() )
                {
                    // In search mode, reaching 1000 counted users stops the scan as soon as one
                    // more row exists, before that row is checked; for example 1000 passing users
                    // followed by a locked one still sets foundMore.
                    if( !shouldDeleteFoundUsers && processedUserCount == MAX_ENTRIES_TO_LOAD )
                    {
                        foundMore = true;
                        break;
                    }
                    int userID = rs.getInt( 1 );
                    int geloescht = rs.getInt( 2 );
                    UserAccount userAccount = HDUsersAndGroups.getUserAccount( userID, userManager );
                    if( userAccount == null )
                    {
                        HDLogger.warn( "Could not obtain account for user with ID " + userID );
                        continue;
                    }
                    if( userAccount.getValue( UsersAndGroups.FIELD_USER_LOCKED ) != null )
                    {
                        // if a user is locked, we should not delete it
                        continue;
                    }
                    if( userAccount.getAccountType() == UserAccountType.Temp )
                    {
                        // if a user is a temp user, we should not delete it
                        continue;
                    }

                    // Rows with geloescht 0 are treated as active and must pass the extra checks
                    // below; any other value goes straight to deletion or counting.
                    boolean isActiveUser = geloescht == 0;
                    // An active user is kept if it holds the dispatcher permission or belongs to
                    // any group beyond all users and end user. For example, groups {all users, end
                    // user} leave an empty set and the user qualifies, while {all users, X} keeps
                    // the user.
                    if( isActiveUser )
                    {
                        // if a user is active, we check if it is a dispatcher, that could give the user some permissions
                        boolean isDispatcher = SystemPermissionChecker.hasAnyPermission( new PermissionCheckScope( userAccount, groupManager ),
                                HdPermissions.DISPATCHER );
                        if( isDispatcher )
                        {
                            // if user is a dispatcher, we should not delete it
                            continue;
                        }

                        // collect the groups of the user apart from "all users" and "end user"
                        Set<GUID> groupsForUser = groupManager.getGroupsForUser( userAccount.getID() ).stream().map( UserGroupInfo::getID ).collect(
                                Collectors.toSet() );
                        // Both default groups are removed so only extra memberships remain to be
                        // tested.
                        groupsForUser.remove( UsersAndGroups.GROUPID_ALLUSERS );
                        groupsForUser.remove( HDUsersAndGroups.GROUPID_ENDUSER );

                        if( !groupsForUser.isEmpty() )
                        {
                            // if user is in other groups than "all users" or "end user", we should not delete it
                            continue;
                        }
                    }

                    // In delete mode no samples are built, so the returned list stays empty.
                    if( shouldDeleteFoundUsers )
                    {
                        userManager.deleteUserAccount( userAccount.getID() );
                    }
                    else if (exemplaryUsers.size() < 6)
                    {
                        // The first six qualifying users become samples, filled from the account
                        // by the converter; later ones are only counted.
                        UnrelatedUser user = new UnrelatedUser( userAccount.getID() );
                        UserModelConverter.convertUserAccount( userAccount, user );
                        exemplaryUsers.add( user );
                    }

                    // Incremented for deleted and counted users alike, which is what the limit
                    // check above compares against.
                    processedUserCount++;
                }
            }
        }
        catch( SQLException ex )
        {
            throw new ServerDataException( ex );
        }

        // In delete mode foundMore is always false, because the limit check is skipped.
        return new EntriesToDelete<>(processedUserCount, foundMore, exemplaryUsers);
    }

    /**
     * Probes whether tblGeraeteBestand can be queried by running a select on it. Success returns
     * true whether or not any rows match, and any SQLException returns false after debug logging.
     * Each call opens its own connection, and each query builder that uses it calls it again.
     */
    private boolean tblGeraeteBestandExists()
    {
        String sql = "SELECT 1 FROM tblGeraeteBestand WHERE GerID < 0 ";

        try( Connection con = connectionFactory.getConnection();
             PreparedStatement pstm = con.prepareStatement( sql );
             ResultSet rs = pstm.executeQuery() )
        {
            return true;
        }
        catch( SQLException e )
        {
            // The failure is logged only at debug level, because the caller simply leaves out the
            // clauses for this table.
            UsersAndGroups.LOGGER.debug( e );
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "SQL Statement is fixed" )
    public synchronized List<Integer> findUnrelatedLocations() throws ServerDataException
    {
        // Lists the IDs that deleteUnrelatedLocations would remove without extra conditions,
        // highest GebID first.
        String query = "SELECT GebID FROM tblGebaeude " + createWherePartOfSqlStatementThatFindsUnrelatedLocations() +
                " ORDER BY tblGebaeude.GebID DESC";

        ArrayList<Integer> locations = new ArrayList<>();
        try( Connection con = connectionFactory.getConnection();
             PreparedStatement pstm = con.prepareStatement( query );
             ResultSet rs = pstm.executeQuery() )
        {
            while( rs.next() )
            {
                locations.add( rs.getInt( "GebID" ) );
            }
        }
        catch( SQLException ex )
        {
            throw new ServerDataException( ex );
        }

        return locations;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "internally created statement" )
    public synchronized void deleteUnrelatedLocations( ArrayList<String> additionalSQL ) throws ServerDataException
    {
        // The same snippets are appended verbatim to both the SELECT and the DELETE, so both
        // statements cover the same rows. Each snippet must fit after a WHERE part that ends in a
        // space, for instance by starting with AND.
        StringBuilder selectIds = new StringBuilder();
        selectIds.append( "SELECT GebID FROM tblGebaeude " );
        selectIds.append( createWherePartOfSqlStatementThatFindsUnrelatedLocations() );
        for( String querySnipped : additionalSQL )
        {
            selectIds.append( querySnipped );
        }

        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append( "DELETE FROM tblGebaeude " );
        sqlQuery.append( createWherePartOfSqlStatementThatFindsUnrelatedLocations() );
        for( String querySnipped : additionalSQL )
        {
            sqlQuery.append( querySnipped );
        }
        try( Connection con = connectionFactory.getConnection(); )
        {
            // IDs are read before the DELETE, since the rows cannot be queried once they are
            // removed.
            ArrayList<Integer> deletedGebIds = new ArrayList<>();
            try( PreparedStatement pstm = con.prepareStatement( selectIds.toString().trim() );
                 ResultSet rs = pstm.executeQuery(); )
            {
                while ( rs.next() )
                {
                    deletedGebIds.add( rs.getInt( "GebID" ) );
                }
            }
            try( PreparedStatement pstm = con.prepareStatement( sqlQuery.toString().trim() ) )
            {
                // Runs on the same connection as the ID select just before it.
                pstm.executeUpdate();
            }
            for( Integer gebId : deletedGebIds )
            {
                // Stored icons are removed only after the DELETE succeeded; if executeUpdate
                // throws, this loop is never reached.
                TicketValueIconConfigProperty.removeStoredIconsForEntry( 5, gebId );
            }
        }
        catch( SQLException ex )
        {
            throw new ServerDataException( ex );
        }
    }

    /**
     * Excludes locations used by any user or, when the table can be queried, by tblGeraeteBestand,
     * and also the location field's default value. The default must be an Integer for the cast to
     * work. The tblGeraeteBestand probe runs again on every call.
     */
    private String createWherePartOfSqlStatementThatFindsUnrelatedLocations()
    {
        String sql = "Where Not tblGebaeude.GebID IN" +
                "(Select tblUser.GebID AS GebID1 FROM tblUser WHERE tblUser.GebID IS NOT NULL group by tblUser.GebID) " +
                ( tblGeraeteBestandExists() ? ( "AND Not tblGebaeude.GebID IN" +
                        "(Select tblGeraeteBestand.GebID AS GebID2 FROM tblGeraeteBestand " +
                        "WHERE tblGeraeteBestand.GebID IS NOT NULL group by tblGeraeteBestand.GebID) " ): "") +
                " AND tblGebaeude.GebID <> " + ( (Integer)HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue() ).intValue() + " ";

        return sql;
    }

    private Ticket getTicketForResultSet( ResultSet rs, Connection con, boolean requestText, int ticketVersion ) throws ServerDataException
    {
        try
        {
            int ticketId = rs.getInt( "AufID" );
            String subject = rs.getString( "DerBetreff" );
            boolean htmlContent = rs.getInt( "ishtml" ) != 0;

            // Stays empty when text is not requested, which also turns off the subject fallback
            // below.
            String aufText = "";
            if( requestText )
            {
                aufText = rs.getString( "Auftrag" );
                if( aufText != null && aufText.length() > 0 )
                {
                    if( htmlContent )
                    {
                        // HTML text is compacted and plain text trimmed; a null or empty Auftrag
                        // becomes an empty string.
                        aufText = HtmlConverter.getCompactHtmlText( aufText, null );
                    }
                    else
                    {
                        aufText = aufText.trim();
                    }
                }
                else
                {
                    aufText = "";
                }
            }

            // A blank subject is replaced by the first 50 characters of the request text,
            // converted from HTML to plain text first when needed.
            if( ( subject == null || subject.trim().length() == 0 ) && aufText.length() > 0 )
            {
                if( htmlContent )
                {
                    subject = HtmlConverter.html2text( aufText );
                    // The cut happens after the HTML conversion, so the 50 characters are visible
                    // text and not markup.
                    subject = subject.substring( 0, Math.min( 50, subject.length() ) );
                }
                else
                {
                    subject = aufText.substring( 0, Math.min( 50, aufText.length() ) );
                }
            }

            if( subject == null )
            {
                subject = "";
            }
            else
            {
                // Carriage returns are dropped, newlines and tabs become spaces, and runs of
                // whitespace collapse to one, so "a\r\nb\t\tc" becomes "a b c".
                subject = subject.replace( "\r", "" ).replace( "\n", " " ).replace( "\t", " " ).replaceAll( "\\s+", " " );
                subject = subject.trim();
            }

            // BearbeitungsDatum must not be NULL here, otherwise getTime throws.
            Date lastModifiedDate = new Date( rs.getTimestamp( "BearbeitungsDatum" ).getTime() );

            if( ticketVersion < 0 )
            {
                // A negative version is replaced by the last-modified time in seconds, for example
                // 5,000,000 ms gives version 5000.
                ticketVersion = (int)( lastModifiedDate.getTime() / 1000 );
            }
            int resID = rs.getInt( "ResID" );
            Ticket ticket = new Ticket( ticketVersion, ticketId, resID, subject, lastModifiedDate, rs.getInt( "Status" ),
                    rs.getInt( "PriID" ) );
            // A BetID of 0 (which is also what getInt returns for NULL) is stored as a null
            // category.
            Integer categoryId = Integer.valueOf( rs.getInt( "BetID" ) );
            if( categoryId.intValue() == 0 )
            {
                categoryId = null;
            }
            ticket.addData( Field.TICKETDATA_CATEGORYID, categoryId );
            // AnfrageDatum must not be NULL, for the same reason as BearbeitungsDatum.
            ticket.addData( Field.TICKETDATA_INQUIRYDATE, new Date( rs.getTimestamp( "AnfrageDatum" ).getTime() ) );
            ticket.setHtmlContent( htmlContent );
            ticket.addData( Field.TICKETDATA_PREVIEW, aufText );
            // Looks up the owner by the row's UsrID; the lookup returns null for an unknown user.
            UserAccount userAccount = getUserAccountFromResultSetViaId( rs );
            User ticketOwner = UserModelConverter.convertUserAccount( userAccount );
            ticket.addData( Field.TICKETDATA_OWNER, ticketOwner );
            String lastEditor = rs.getString( "Bearbeiter" );
            // When Bearbeiter is NULL, the owner's display name is used, provided an owner was
            // found.
            if( lastEditor == null && ticketOwner != null )
            {
                lastEditor = ticketOwner.getDisplayName();
            }
            ticket.addData( Field.TICKETDATA_LASTTEXTEDITOR, lastEditor );
            ticket.addData( Field.TICKETDATA_REQUESTMAILACCOUNT, rs.getString( "EmailEingang" ) );
            int sumTimes = rs.getInt( "SummeZeit" );
            // Only positive time sums are stored; 0 (or NULL) leaves the field unset.
            if( sumTimes > 0 )
            {
                ticket.addData( Field.TICKETDATA_SUMTIMES, sumTimes );
            }
            ticket.addData( Field.TICKETDATA_TICKETFIELD1, rs.getString( "BunFeld1" ) );
            ticket.addData( Field.TICKETDATA_TICKETFIELD2, rs.getString( "BunFeld2" ) );
            ticket.addData( Field.TICKETDATA_TICKETFIELD3, rs.getString( "BunFeld3" ) );
            ticket.addData( Field.TICKETDATA_TICKETFIELD4, rs.getString( "BunFeld4" ) );
            ticket.addData( Field.TICKETDATA_SPECIALFIELD, rs.getString( "spezFeld" ) );
            ticket.addData( Field.TICKETDATA_CLASSIFICATIONID, Integer.valueOf( rs.getInt( "KlaID" ) ) );
            ticket.addData( Field.TICKETDATA_ITILID, Integer.valueOf( rs.getInt( "ItiID" ) ) );
            // Adds the resource's display name only when a resource exists for ResID.
            UserGroupInfo resource = getResource( resID );
            if( resource != null )
            {
                ticket.addData( Field.TICKETDATA_RESOURCEID_DISPLAYNAME, resource.getDisplayName() );
            }
            Object dueTime = rs.getObject( "SollZeit" );
            // SollZeit is added only when the driver returns it as an Integer greater than 0; any
            // other type is ignored.
            if( dueTime instanceof Integer && ( (Integer)dueTime ).intValue() > 0 )
            {
                ticket.addData( Field.TICKETDATA_DUETIME, dueTime );
            }
            Timestamp timestamp = rs.getTimestamp( "DeadlineZeit" );
            if( timestamp != null )
            {
                ticket.addData( Field.TICKETDATA_DEADLINE, new Date( timestamp.getTime() ) );
            }
            Timestamp termin = rs.getTimestamp( "TerminVereinbarung" );
            if( termin != null )
            {
                ticket.addData( Field.TICKETDATA_TERMINVEREINBARUNG, new Date( termin.getTime() ) );
            }
            // These three flags map any non-zero integer to true.
            ticket.addData( Field.TICKETDATA_HASATTACHMENTS, Boolean.valueOf( rs.getInt( "Anlagen" ) != 0 ) );
            ticket.addData( Field.TICKETDATA_MASTERTICKET, Boolean.valueOf( rs.getInt( "Master" ) != 0 ) );
            ticket.addData( Field.TICKETDATA_HASSUBTICKETS, Boolean.valueOf( rs.getInt( "subAuftraege" ) != 0 ) );
            return ticket;
        }
        catch( SQLException ex )
        {
            throw new ServerDataException( ex );
        }
    }

    /**
     * @param resID the resource ID
     * @return the {@link UserGroupInfo}, or <code>null</code> if there is none
     */
    protected UserGroupInfo getResource( int resID )
    {
        return HDUsersAndGroups.getResourceFromRecoveryEnabledManager( resID );
    }

    /**
     * @param rs the {@link ResultSet}
     * @return the {@link UserAccount}, or <code>null</code> if it is not known
     */
    protected @Nullable UserAccount getUserAccountFromResultSetViaId( ResultSet rs ) throws SQLException
    {
        UserManager manager = HelpDeskUserManager.getRecoveryEnabledInstance();
        // Reads UsrID from the current row and resolves it through the help desk user manager.
        return HDUsersAndGroups.getUserAccount( rs.getInt( "UsrID" ), manager );
    }
}
