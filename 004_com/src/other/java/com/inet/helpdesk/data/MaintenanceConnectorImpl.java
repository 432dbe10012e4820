package com.inet.helpdesk.data;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.IndexerStatus;
import com.inet.helpdesk.core.data.MaintenanceConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDeletionMaintenanceListener;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCheckScope;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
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

import javax.annotation.Nullable;

import srv.ServerUtilities;
import srv.controller.MetaController;
import srv.controller.ticket.Auftrag;

/**
 * Implementation of a maintenance connector. A maintenance connector provides methods to help to maintain and clean up
 * all the data of HELPDESK.
 */
public class MaintenanceConnectorImpl implements MaintenanceConnector {

    /**
     * only return these many exemplary tickets from e.g. findAllTicketsMarkedAsDeleted etc.
     */
    private static final int SELECTED_EXEMPLARY_ENTRIES_LIMIT = 6;

    /**
     * Max number of unrelated users to process when only searching without deleting
     */
    private static final int MAX_ENTRIES_TO_LOAD = 1000;

    /**
     * Source of all database connections used by this connector.
     */
    private ConnectionFactory connectionFactory;

    /**
     * Creates a new MaintenanceConnector that receive all their connections from the specified factory.
     *
     * @param connectionFactory the connectionFactory to use. Must not be null.
     */
    public MaintenanceConnectorImpl(ConnectionFactory connectionFactory) {
        // Rejecting null here lets every later getConnection call rely on a factory being present.
        if (connectionFactory == null) {
            throw new IllegalArgumentException("connection factory must not be null");
        }

        this.connectionFactory = connectionFactory;
    }

    /** {@inheritDoc} */
    @Override
    public void triggerIndexer() {
        // Without an indexer there is nothing to rebuild, so this call does nothing.
        if (ServerUtilities.indexer != null) {
            ServerUtilities.indexer.initNewIndex();
        }
    }

    /** {@inheritDoc} */
    @Override
    public IndexerStatus getIndexerStatus() {
        // With no indexer, the status reports running=true, 0 indexed and -1 to be indexed instead
        // of failing.
        boolean running = ServerUtilities.indexer == null ? true : ServerUtilities.indexer.isCurrentlyIndexing();
        long indexed = ServerUtilities.indexer == null ? 0 : ServerUtilities.indexer.getNumberOfIndexedEntries();
        long toBeIndexed = ServerUtilities.indexer == null ? -1
                : ServerUtilities.indexer.getNumberOfToBeIndexedEntries();
        return new IndexerStatus(running, indexed, toBeIndexed);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized TicketsToDelete findAllTicketsMarkedAsDeleted() throws ServerDataException {
        // Find and delete build the same WHERE clause, so the preview counts exactly the rows the
        // delete walks. All public find and delete methods lock this instance, so only one
        // maintenance run executes at a time per connector.
        final String wherePartOfSqlStatement = createWherePartOfSqlStatementThatFindsAllTicketsMarkedAsDeleted();
        return findTickets(wherePartOfSqlStatement, null);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void deleteAllTicketsMarkedAsDeleted() throws ServerDataException {
        final String wherePartOfSqlStatement = createWherePartOfSqlStatementThatFindsAllTicketsMarkedAsDeleted();
        deleteTickets(wherePartOfSqlStatement, null);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized TicketsToDelete findTicketsByDate(Date lastModified) throws ServerDataException {
        if (lastModified == null) {
            throw new IllegalArgumentException("lastModified must not be null");
        }

        // The epoch milliseconds are bound to the single "?" of the date clause.
        return findTickets(createWherePartOfSqlStatementThatFindsTicketsByDate(), lastModified.getTime());
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void deleteTicketsByDate(Date lastModified) throws ServerDataException {
        if (lastModified == null) {
            throw new IllegalArgumentException("lastModified must not be null");
        }

        deleteTickets(createWherePartOfSqlStatementThatFindsTicketsByDate(), lastModified.getTime());
    }

    /** {@inheritDoc} */
    @Override
    public synchronized TicketsToDelete findTicketsById(int fromId, int toId) throws ServerDataException {
        final String wherePartOfSqlStatement = createWherePartOfSqlStatementThatFindsTicketsById(fromId, toId);
        return findTickets(wherePartOfSqlStatement, null);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void deleteTicketsById(int fromId, int toId) throws ServerDataException {
        final String wherePartOfSqlStatement = createWherePartOfSqlStatementThatFindsTicketsById(fromId, toId);
        deleteTickets(wherePartOfSqlStatement, null);
    }

    /**
     * Finds tickets that match the specified sql where condition and that is <b>older</b> than the specified date.
     *
     * @param wherePartOfSqlStatement including the keyword "WHERE". Must not be null.
     * @param lastModified optional date, can be null.
     *
     * @return numbers and exemplary object of the tickets that would be deleted.
     * @throws ServerDataException on communcation errors.
     */
    private TicketsToDelete findTickets(final String wherePartOfSqlStatement,
            @Nullable final Long lastModified) throws ServerDataException {

        final StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT tblBuendel.BunID, tblAuftraege.ResID, tblAuftraege.DerBetreff, ");
        sqlBuilder.append("tblBuendel.BearbeitungsDatum, tblAuftraege.PriID, tblBuendel.Status, ");
        sqlBuilder.append("tblAuftraege.AufID, tblAuftraege.ishtml, tblAuftraege.Auftrag, ");
        sqlBuilder.append("tblAuftraege.Betreff, tblBuendel.AnfrageDatum, tblAuftraege.UsrID, ");
        sqlBuilder.append("tblBuendel.Bearbeiter, tblAuftraege.EmailEingang, tblAuftraege.WFID, ");
        sqlBuilder.append("tblBuendel.SummeZeit, tblBuendel.BunFeld1, tblBuendel.BunFeld2, ");
        sqlBuilder.append("tblBuendel.BunFeld3, tblBuendel.BunFeld4, tblAuftraege.spezFeld, ");
        sqlBuilder.append("tblAuftraege.KlaID, tblAuftraege.ItiID, tblBuendel.Sollzeit, ");
        sqlBuilder.append("tblAuftraege.DeadlineZeit, tblBuendel.Anlagen, tblAuftraege.Master, ");
        sqlBuilder.append("tblBuendel.subAuftraege ");
        sqlBuilder.append("FROM tblBuendel, tblAuftraege ");
        sqlBuilder.append(wherePartOfSqlStatement);
        // Newest edits come first, so the exemplary tickets are the most recently modified ones.
        sqlBuilder.append(" ORDER BY tblBuendel.BearbeitungsDatum DESC");

        final ArrayList<Ticket> selectedExemplaryTickets = new ArrayList<>();
        int masterTicketCount = 0;
        int slaveTicketCount = 0;

        try (
                // make sure connection get's closed, even if there are exceptions
                Connection con = this.connectionFactory.getConnection();
                PreparedStatement pstm = con.prepareStatement(sqlBuilder.toString());) {

            // Only the date clause holds a placeholder; the other clauses carry their values as
            // literals, so nothing is bound for them.
            if (lastModified != null) {
                pstm.setTimestamp(1, new Timestamp(lastModified));
            }

            try (ResultSet rs = pstm.executeQuery()) {
                while (rs.next()) {
                    // Only the first six rows become full Ticket objects, but every row is still
                    // counted.
                    if (selectedExemplaryTickets.size() < SELECTED_EXEMPLARY_ENTRIES_LIMIT) {
                        final Ticket ticket = TicketDataConnectorImpl.getTicketForResultSet(rs, con, true, -1);
                        selectedExemplaryTickets.add(ticket);
                    }

                    final int aufId = rs.getInt("AufID");
                    final int bunId = rs.getInt("BunID");
                    // A ticket whose AufID equals its BunID is the master of its bundle; every
                    // other ticket counts as a slave.
                    if (aufId == bunId) {
                        masterTicketCount++;
                    } else {
                        slaveTicketCount++;
                    }
                }
            }
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        }

        return new TicketsToDelete(masterTicketCount, slaveTicketCount, selectedExemplaryTickets);
    }

    /**
     * Implementation for {@link #findAllTicketsMarkedAsDeleted()} and {@link #deleteAllTicketsMarkedAsDeleted()}.
     *
     * @return a SQL WHERE clause <b>including</b> the WHERE keyword to find and delete all tickets marked as deleted.
     */
    private String createWherePartOfSqlStatementThatFindsAllTicketsMarkedAsDeleted() {
        // The status is formatted into the SQL as a literal, so findTickets and deleteTickets bind
        // no parameter for it.
        return String.format("WHERE (tblBuendel.Status = %d ) AND tblBuendel.BunID = tblAuftraege.BunID",
                Integer.valueOf(400));
    }

    /**
     * Implementation for {@link #findTicketsById(int, int)} and {@link #deleteTicketsById(int, int)}.
     *
     * @param fromId minimum tick id to include, inclusive.
     * @param toId maximum tick id to include, inclusive.
     *
     * @return a SQL WHERE clause <b>including</b> the WHERE keyword.
     */
    private String createWherePartOfSqlStatementThatFindsTicketsById(int fromId, int toId) {
        // The ids are formatted as int literals. BETWEEN is inclusive on both ends, so fromId 10
        // and toId 12 select bundles 10, 11 and 12, and fromId greater than toId selects nothing.
        return String.format("WHERE tblBuendel.BunID = tblAuftraege.BunID AND tblBuendel.BunID BETWEEN %d AND %d",
                Integer.valueOf(fromId), Integer.valueOf(toId));
    }

    /**
     * Implementation for {@link #findTicketsByDate(java.util.Date)} and {@link #deleteTicketsByDate(java.util.Date)}.
     *
     * @return a SQL WHERE clause <b>including</b> the WHERE keyword, with one timestamp parameter.
     */
    private String createWherePartOfSqlStatementThatFindsTicketsByDate() {
        // <= makes the cut-off inclusive, so a bundle edited exactly at lastModified is included.
        // This "?" is the only placeholder among the WHERE clauses.
        return "WHERE tblBuendel.BunID = tblAuftraege.BunID AND tblBuendel.BearbeitungsDatum <= ?";

    }

    /**
     * Deletes tickets matching the specified sql where condition and that is <b>older</b> than the specified date.
     *
     * @param wherePartOfSqlStatement including the keyword "WHERE". Must not be null.
     * @param lastModified optional date, can be null.
     * @throws ServerDataException on communcation errors.
     */
    private void deleteTickets(final String wherePartOfSqlStatement,
            @Nullable final Long lastModified) throws ServerDataException {
        // Ordering by BunID is required: the loop detects the end of a bundle by a change of
        // BunID, so all tickets of one bundle must arrive as consecutive rows.
        String findTicketsToDeleteSql = "SELECT tblAuftraege.AufID, tblAuftraege.BunID FROM tblAuftraege, tblBuendel "
                + wherePartOfSqlStatement + " ORDER BY tblAuftraege.BunID";

        // The connection is opened outside try-with-resources because the finally block still
        // needs it to reset auto-commit and close it after the statements are closed.
        Connection con;
        try {
            con = this.connectionFactory.getConnection();
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        }

        // collects the ids of all deleted tickets
        List<Integer> deletedTicketIds = new ArrayList<>();
        try (
                // make sure all statements get closed always
                PreparedStatement pstmRemoveFromActiveWorkFlows = con
                        .prepareStatement("DELETE FROM tblWFaktiv WHERE HauptAuftrag = ? OR TeilAuftrag = ?");
                PreparedStatement pstmUpdateEnd1RefInActiveWorkFlows = con
                        .prepareStatement("UPDATE tblWFaktiv SET Ende1 = null WHERE Ende1 = ?");
                PreparedStatement pstmUpdateEnd2RefInActiveWorkFlows = con
                        .prepareStatement("UPDATE tblWFaktiv SET Ende2 = null WHERE Ende2 = ?");
                PreparedStatement pstmRemoveFromFreeLinks = con
                        .prepareStatement("DELETE FROM tblFreeLinks WHERE FromAufID = ? OR ToAufID = ?");
                PreparedStatement pstmRemoveFromItilLinks = con
                        .prepareStatement("DELETE FROM tblItilLinks WHERE MasterAufID = ? OR SlaveAufID = ?");
                PreparedStatement pstmRemoveReaSteps = con.prepareStatement("DELETE FROM tblRealisierung WHERE BunID = ?");
                PreparedStatement pstmRemoveTicketBundle = con.prepareStatement("DELETE FROM tblBuendel WHERE BunID = ?");
                PreparedStatement pstmRemoveTicket = con.prepareStatement("DELETE FROM tblAuftraege WHERE BunID = ?");
                PreparedStatement pstmFindTicketsToDelete = con.prepareStatement(findTicketsToDeleteSql);) {
            // With auto-commit off, each bundle becomes its own transaction, committed in the
            // loop. A failure rolls back only the bundle in progress, and bundles committed
            // earlier stay deleted.
            con.setAutoCommit(false);

            final List<Integer> idsOfTicketsInCurrentBundle = new ArrayList<>();
            // -1 means no bundle has been seen yet, which relies on no real BunID being -1.
            int previousBunId = -1;

            if (lastModified != null) {
                pstmFindTicketsToDelete.setTimestamp(1, new Timestamp(lastModified));
            }

            try (ResultSet rs = pstmFindTicketsToDelete.executeQuery()) {
                while (rs.next()) {
                    // load current row
                    final int aufId = rs.getInt(1);
                    final int bunId = rs.getInt(2);

                    // remove all inactive and active links to this ticket
                    pstmRemoveFromActiveWorkFlows.setInt(1, aufId);
                    pstmRemoveFromActiveWorkFlows.setInt(2, aufId);
                    // Links and workflow references are removed for every ticket, master or slave,
                    // before its rows are deleted.
                    pstmRemoveFromActiveWorkFlows.execute();
                    pstmUpdateEnd1RefInActiveWorkFlows.setInt(1, aufId);
                    pstmUpdateEnd1RefInActiveWorkFlows.execute();
                    pstmUpdateEnd2RefInActiveWorkFlows.setInt(1, aufId);
                    pstmUpdateEnd2RefInActiveWorkFlows.execute();
                    pstmRemoveFromFreeLinks.setInt(1, aufId);
                    pstmRemoveFromFreeLinks.setInt(2, aufId);
                    pstmRemoveFromFreeLinks.execute();
                    pstmRemoveFromItilLinks.setInt(1, aufId);
                    pstmRemoveFromItilLinks.setInt(2, aufId);
                    pstmRemoveFromItilLinks.execute();

                    // delete entries from tblRealisierung and tblBuendel for ticket
                    if (aufId != bunId) {
                        // don't delete in realisierung for master tickets!
                        pstmRemoveReaSteps.setInt(1, aufId);
                        pstmRemoveReaSteps.execute();
                        // A slave also has tblRealisierung and tblBuendel rows keyed by its own
                        // AufID. The master's rows, keyed by the BunID, are removed with the whole
                        // bundle once the bundle ends.
                        pstmRemoveTicketBundle.setInt(1, aufId);
                        pstmRemoveTicketBundle.execute();
                    }

                    idsOfTicketsInCurrentBundle.add(Integer.valueOf(aufId));

                    // check if we are now loading another ticket bundle
                    if (bunId != previousBunId && previousBunId != -1) {
                        // the previous row was the end of the previous ticket bundle

                        // all ticket bundle entries in the database can be removed
                        pstmRemoveTicket.setInt(1, previousBunId);
                        pstmRemoveTicket.execute();
                        pstmRemoveReaSteps.setInt(1, previousBunId);
                        pstmRemoveReaSteps.execute();
                        pstmRemoveTicketBundle.setInt(1, previousBunId);
                        pstmRemoveTicketBundle.execute();
                        // This commit also covers the link removals already done for the current
                        // row, which starts the next bundle. That row's id was added before this
                        // check, so it is reported with this batch.
                        con.commit();

                        // mark bundle as deleted and save status
                        deletedTicketIds.addAll(idsOfTicketsInCurrentBundle);
                        idsOfTicketsInCurrentBundle.clear();
                        // Cache entries are dropped only after the commit, so a rollback never
                        // leaves the cache missing a bundle that is still stored.
                        removeTicketBundleFromCache(previousBunId);
                    }

                    // now mark this bundle as the current one
                    previousBunId = bunId;
                }
            } // result set get's closed here

            // This handles the last bundle, whose end no change of BunID signals. When no row
            // matched, previousBunId is still -1 and nothing is deleted.
            if (previousBunId != -1) {
                // there was at least one ticket, the last bundle has not yet been committed

                // all ticket bundle entries in the database can be removed
                pstmRemoveTicket.setInt(1, previousBunId);
                pstmRemoveTicket.execute();
                pstmRemoveReaSteps.setInt(1, previousBunId);
                pstmRemoveReaSteps.execute();
                pstmRemoveTicketBundle.setInt(1, previousBunId);
                pstmRemoveTicketBundle.execute();
                con.commit();

                // mark bundle as deleted and save status
                deletedTicketIds.addAll(idsOfTicketsInCurrentBundle);
                idsOfTicketsInCurrentBundle.clear();
                removeTicketBundleFromCache(previousBunId);
            }

            // apply the pending changes of the open order controller
            ServerUtilities.getOpenOrderController().realizeAllChanges();

            // refresh index to get rid of deleted tickets that are still inside
            triggerIndexer();
        } catch (SQLException ex) {
            try {
                // Rollback undoes only the work since the last commit, which is the bundle in
                // progress.
                con.rollback();
            } catch (SQLException ignore) {
                // fail silent, ex has the info
            }
            throw new ServerDataException(ex);
        } finally {
            // prefer the original exception in the try block, hence ignore exceptions here
            try {
                con.setAutoCommit(true);
            } catch (SQLException ignore) {
                // ignore
            }
            try {
                con.close();
            } catch (SQLException ignore) {
                // ignore
            }

            // notify listeners about the committed deletions, even if an exception is thrown
            for (TicketDeletionMaintenanceListener listener : ServerPluginManager.getInstance()
                    .get(TicketDeletionMaintenanceListener.class)) {
                // Listeners receive only ids whose bundle was committed. After a failure this is a
                // partial list, and when nothing matched it is an empty list.
                listener.ticketsDeleted(deletedTicketIds);
            }

        }
    }

    /**
     * Removes the specified ticket bundle from the server's caches.
     *
     * @param bunId to remove from the cache.
     */
    private void removeTicketBundleFromCache(int bunId) {
        // A bundle is looked up first among the open orders and otherwise among the requests held
        // by ServerUtilities.conti. A bundle found in neither is left alone.
        Auftrag auftrag = ServerUtilities.getOpenOrderController().getAuftrag(bunId);
        if (auftrag != null) {
            ServerUtilities.getOpenOrderController().remove(bunId);
        } else {
            MetaController.NichtAutorisierteAnfrage request = ServerUtilities.conti.getRequest(bunId);
            if (request != null) {
                ServerUtilities.conti.removeRequest(bunId);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public synchronized EntriesToDelete<User> findUnrelatedUsers() throws ServerDataException {
        // An empty Optional means the search is not restricted to one import.
        return findUnrelatedUsers(false, Optional.empty());
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void deleteUnrelatedUsers() throws ServerDataException {
        findUnrelatedUsers(true, Optional.empty());
    }

    /** {@inheritDoc} */
    @Override
    public synchronized EntriesToDelete<User> findUnrelatedUsers(String impName) throws ServerDataException {
        // Optional.of throws a NullPointerException on a null impName, so a name must always be
        // given.
        return findUnrelatedUsers(false, Optional.of(impName));
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void deleteUnrelatedUsers(String impName) throws ServerDataException {
        findUnrelatedUsers(true, Optional.of(impName));
    }

    /**
     * Routine that finds and optionally deletes all users that are unrelated to any list or table in this database.
     *
     * @param shouldDeleteFoundUsers eigther delete found users or mark them as being found und return the total number
     * of found users.
     * @param impName if present, the search is restricted to the specified import. May be empty.
     * @return number of found users that res related to no other data.
     * @throws com.inet.helpdesk.core.data.ServerDataException if SQL errors occur.
     */
    private EntriesToDelete<User> findUnrelatedUsers(boolean shouldDeleteFoundUsers,
            Optional<String> impName) throws ServerDataException {

        // UsrID > 1 leaves out ids 0 and 1. The IS NOT NULL filters keep NULLs out of those
        // subqueries; under SQL rules a single NULL in a NOT IN list makes the test unknown for
        // every user, and nothing would be returned.
        String findUnrelatedUsersSql = "SELECT UsrID, geloescht FROM tblUser "
                // "geloescht" = deleted
                // don't include system users
                + "Where tblUser.UsrID > 1 AND "
                // Return all requesters that do no longer exist in tblAuftraege
                + "Not tblUser.UsrID IN(Select tblAuftraege.UsrID AS UsrID1 FROM tblAuftraege WHERE tblAuftraege.UsrID IS NOT NULL group by tblAuftraege.UsrID) AND "
                // Return all users that are not in tblRessourcenUser
                + "Not tblUser.UsrID IN(Select tblRessourcenUser.UsrID AS UsrID2 FROM tblRessourcenUser group by tblRessourcenUser.UsrID) AND "
                // Return all users that are not in tblBGSuperUser
                + "Not tblUser.UsrID IN(Select tblBGSuperUser.UsrID AS UsrID3 FROM tblBGSuperUser group by tblBGSuperUser.UsrID) AND "
                // Return all users that are no longer involved in recurring tasks
                + "Not tblUser.UsrID IN(Select tblSerienaufgaben.UsrID AS UsrID4 FROM tblSerienaufgaben group by tblSerienaufgaben.UsrID) AND "
                // Return all users that are no longer related to any devices
                + "Not tblUser.UsrID IN(Select tblGeraeteBestand.UserID AS UsrID5 FROM tblGeraeteBestand WHERE tblGeraeteBestand.UserID IS NOT NULL group by tblGeraeteBestand.UserID)";

        // This adds the only placeholder, which is bound as parameter 1 below.
        if (impName.isPresent()) {
            // import was specified
            findUnrelatedUsersSql += " AND tblUser.ImpName = ?";
        }

        // always order by id for the sake of consistency, return most recent entities first
        findUnrelatedUsersSql += " ORDER BY tblUser.UsrID DESC";

        int processedUserCount = 0;
        ArrayList<User> exemplaryUsers = new ArrayList<>();
        boolean foundMore = false;

        final UserManager userManager = UserManager.getRecoveryEnabledInstance();
        final UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();

        try (Connection con = this.connectionFactory.getConnection();
                PreparedStatement pstmFindUnrelatedUsers = con.prepareStatement(findUnrelatedUsersSql);) {

            if (impName.isPresent()) {
                pstmFindUnrelatedUsers.setString(1, impName.get());
            }

            try (ResultSet rs = pstmFindUnrelatedUsers.executeQuery()) {
                while (rs.next()) {
                    // The cap applies only when searching; deletion walks every row. The check
                    // runs before a row is read, so foundMore is set only when a 1001st matching
                    // row exists.
                    if (!shouldDeleteFoundUsers && processedUserCount == MAX_ENTRIES_TO_LOAD) {
                        // there are more than MAX_ENTRIES_TO_LOAD entries that need to be deleted
                        foundMore = true;
                        break;
                    }

                    final int userID = rs.getInt(1);
                    final int geloescht = rs.getInt(2);

                    final UserAccount userAccount = HDUsersAndGroups.getUserAccount(userID, userManager);
                    // Rows skipped here or below (no account, locked, dispatcher, more than one
                    // group) are never counted in processedUserCount.
                    if (userAccount == null) {
                        HDLogger.warn("Could not obtain account for user with ID " + userID);
                        // can't process that account
                        continue;
                    }

                    // Any non-null lock value counts as locked.
                    if (userAccount.getValue((UserField) UsersAndGroups.FIELD_USER_LOCKED) != null) {
                        // this account is locked, don't do anything about that
                        continue;
                    }

                    // geloescht 0 marks an active user. Users already flagged as deleted skip the
                    // dispatcher and group checks and go straight to deletion or sampling.
                    final boolean isActiveUser = geloescht == 0;
                    if (isActiveUser) {
                        // active user have additional checks

                        boolean isDispatcher = SystemPermissionChecker.hasAnyPermission(
                                new PermissionCheckScope(userAccount, groupManager),
                                new Permission[] { HdPermissions.DISPATCHER });
                        if (isDispatcher) {
                            // don't check further just ignore dispatchers
                            continue;
                        }

                        // if user belongs to more than one group it is no longer unrelated
                        if (groupManager.getGroupsForUser(userAccount.getID()).size() > 1) {
                            // don't check further just ignore user that are connected to more than 1 group
                            continue;
                        }
                    }

                    // don't let the main administrator delete himself accidentally
                    if (shouldDeleteFoundUsers
                            && !HelpDeskUserManager.ADMIN_ACCOUNT_ID.equals(userAccount.getID())) {
                        userManager.deleteUserAccount(userAccount.getID());
                    } else if (exemplaryUsers.size() < SELECTED_EXEMPLARY_ENTRIES_LIMIT) {
                        // collect a sample of exemplary users
                        User user = UserModelConverter.convertUserAccount(userAccount);
                        exemplaryUsers.add(user);
                    }

                    // This counts users deleted or found, including the main administrator whom
                    // delete mode leaves in place. In delete mode the samples can therefore only
                    // be that administrator.
                    processedUserCount++;
                }
            }
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        }

        return new EntriesToDelete<>(processedUserCount, foundMore, exemplaryUsers);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized EntriesToDelete<Entry> findUnrelatedLocations() throws ServerDataException {
        // Highest ids come first, so the six samples are the newest locations. Every matching row
        // is still counted.
        final String query = "SELECT GebID, GebBezeichnung, Kommentar FROM tblGebaeude "
                + createWherePartOfSqlStatementThatFindsUnrelatedLocations()
                + " ORDER BY tblGebaeude.GebID DESC";
        int foundLocationsCount = 0;
        ArrayList<Entry> locationNames = new ArrayList<>();

        try (Connection con = this.connectionFactory.getConnection();
                PreparedStatement pstm = con.prepareStatement(query);
                ResultSet rs = pstm.executeQuery()) {

            while (rs.next()) {
                if (locationNames.size() < SELECTED_EXEMPLARY_ENTRIES_LIMIT) {
                    int id = rs.getInt(1);
                    String name = rs.getString(2);
                    String comment = rs.getString(3);

                    // 5 is the entry type of locations
                    Entry entry = new Entry(5, id, name);
                    // An empty comment is not attached as a data field.
                    if (comment != null && comment.length() > 0) {
                        entry.getDataFields().add(new DataField(Field.LOCATION_COMMENT, comment));
                    }

                    locationNames.add(entry);
                }

                // new location has been found
                foundLocationsCount++;
            }
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        }

        return new EntriesToDelete<>(foundLocationsCount, locationNames);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void deleteUnrelatedLocations(ArrayList<String> additionalSQL) throws ServerDataException {
        final StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("DELETE FROM tblGebaeude ");
        sqlQuery.append(createWherePartOfSqlStatementThatFindsUnrelatedLocations());
        // Snippets are appended verbatim after the WHERE part, which ends with a space. Each
        // snippet must therefore start with its own connective, such as AND. An empty list deletes
        // every location the base condition matches.
        for (String querySnipped : additionalSQL) {
            sqlQuery.append(querySnipped);
        }

        // trim drops the trailing space that the WHERE part leaves when no snippet follows.
        try (Connection con = this.connectionFactory.getConnection();
                PreparedStatement pstm = con.prepareStatement(sqlQuery.toString().trim())) {
            pstm.executeUpdate();
            // This runs only after executeUpdate returned, whether or not any row was deleted.
            ServerUtilities.conti.setChanged(2, true);
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        }
    }

    /**
     * Returns a SQL WHERE statement that identifies all unrelated entries in tblGebaeude
     *
     * @return a partial WHERE statement to find unrelated Locations
     */
    private String createWherePartOfSqlStatementThatFindsUnrelatedLocations() {
        // The string ends with a space so that appended snippets do not run into the last
        // parenthesis.
        return "Where Not tblGebaeude.GebID IN(Select tblUser.GebID AS GebID1 FROM tblUser group by tblUser.GebID) AND "
                // Return all Locations that have no longer devices related to them
                + "Not tblGebaeude.GebID IN(Select tblGeraeteBestand.GebID AS GebID2 FROM tblGeraeteBestand group by tblGeraeteBestand.GebID) AND "
                // Return all Locations that are not referenced in tblOptionen
                + "Not tblGebaeude.GebID IN(Select tblOptionen.GebID AS GebID3 FROM tblOptionen) ";
    }
}
