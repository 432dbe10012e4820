/*
 * Reads tickets, rea steps, rea step texts and e-mail data from the help desk's relational
 * database through JDBC. Each public method opens its own connection from the ConnectionFactory,
 * runs one or more queries and turns any SQLException into a PersistenceException with
 * SQL_EXECUTION_ERROR. The main path is loadTickets: getTicket and getTickets pass it a WHERE
 * condition on the ticket ID, and it builds one SELECT over the ticket, bundle, user, resource and
 * binary-detail tables, then maps each row into ticket attributes and data, filling defaults for
 * missing or unreadable values. Rea steps share one query and the mapper
 * createReaStepVoFromResultSet. Step texts may read duplicated content from a legacy binary column
 * and write it back into tblRealisierung. init must run before any ticket or rea step is loaded,
 * because the attribute lists it sets are read during every load.
 */
package com.inet.helpdesk.ticketmanager.dao;

import com.inet.config.ConfigValue;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.ticketmanager.ReaStepEmailAddresses;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPersistenceUnit;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.DuplicateRange;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.GeneratedTicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.StorageLocationInfo;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.core.utils.sql.ResultSetIterator;
import com.inet.helpdesk.shared.TicketEmailSenderInformationCreator;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.ticketmanager.internal.util.PerformanceCheck;
import com.inet.helpdesk.ticketmanager.model.RegisteredTicketFieldsContainer;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Implementation of all read operations to the persistence layer regarding tickets, rea steps
 * and rea step emails.
 */
public class TicketReadDAOImpl implements TicketReadDAO {

    /**
     * SQL dialect of the database configured under the key "HDS" in the DB_CONFIGS setting.
     * getReaStepIdIterator and getSqlForReaStepTextLength switch on it to pick the text-length
     * expression.
     */
    private static final ConfigValue<DatabaseConfigInfo.DatabaseType> DB_TYPE =
        new ConfigValue<>(HDConfigKeys.DB_CONFIGS) {

        // Parses the JSON list of database configurations and returns the driver of the "HDS"
        // entry. A missing entry or a missing driver gives unknown, which the switches in this
        // class handle through their default branch.
        @Override
        protected DatabaseConfigInfo.DatabaseType convert(@Nonnull String dbConfigs) throws IllegalArgumentException {
            //get config of the "HDS" database
            DatabaseConfigInfoList list = new Json().fromJson(dbConfigs, DatabaseConfigInfoList.class);
            DatabaseConfigInfo hdDb = list.get("HDS"); //may be null

            // Returning unknown instead of null matters, because a Java switch on a null enum
            // throws a NullPointerException.
            if(hdDb == null || hdDb.getDriver() == null) {
                return DatabaseConfigInfo.DatabaseType.unknown;
            }

            return hdDb.getDriver();
        }
    };
    
    /**
     * Only the factory is kept, not a connection. Every method takes a new connection and closes
     * it through try-with-resources.
     */
    private final ConnectionFactory connectionFactory;
    /**
     * Set by init and null until then. loadTickets and getAdditionalFieldColumnsForSelect iterate
     * it, so tickets can only be loaded after init.
     */
    private List<TicketAttribute> ticketAttributes;
    /**
     * Set by init. createReaStepVoFromResultSet iterates it to fill default values, so rea steps
     * can only be loaded after init.
     */
    private List<ReaStepAttribute> reaStepAttributes;

    /**
     * Rejects a null factory right away, so the failure does not surface later at the first query.
     */
    public TicketReadDAOImpl(ConnectionFactory connectionFactory) {
        if(connectionFactory == null) {
            throw new IllegalArgumentException("connection factory must not be null");
        }

        this.connectionFactory = connectionFactory;
    }

    /**
     * Stores unmodifiable views of the caller's lists. Because they are views and not copies,
     * later changes the caller makes to its own lists still show through.
     */
    public void init(@Nonnull List<TicketAttribute> ticketAttributes,
                     @Nonnull List<ReaStepAttribute> reaStepAttributes) {
        this.ticketAttributes = Collections.unmodifiableList(ticketAttributes);
        this.reaStepAttributes = Collections.unmodifiableList(reaStepAttributes);
    }

    /**
     * Joins the ticket to its bundle and then to every rea step whose BunID is that bundle. The
     * result therefore holds the In, To and CC addresses of all steps in the ticket's bundle, not
     * only the ticket's own steps. There is no ORDER BY, and a ticket with no steps gives an empty
     * list.
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL is fixed")
    @Override
    public List<ReaStepEmailAddresses> getAllReaStepEmailAddresses(int ticketID) {
        try (Connection con = this.connectionFactory.getConnection()){

            String sqlSelectPart = "SELECT EmailIn, EmailAn, EmailCC FROM tblRealisierung, tblBuendel, tblAuftraege";
            String sqlWherePart = " WHERE tblAuftraege.AufID = ? AND tblAuftraege.BunID = tblBuendel.BunID" +
                    " AND tblBuendel.BunID = tblRealisierung.BunID";

            String SQL_GET_REASTEPSRECEIVERS_FOR_AUFID = sqlSelectPart + sqlWherePart;

            List<ReaStepEmailAddresses> receivers = new ArrayList<>();

            try (PreparedStatement pst = con.prepareStatement(SQL_GET_REASTEPSRECEIVERS_FOR_AUFID)) {

                pst.setInt(1, ticketID);
                // Runs through the tolerant helper at the end of the class instead of a plain
                // executeQuery.
                try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pst)) {
                    while (rs.next()) {
                        receivers.add(createReaStepEmailAddressesFromResultSet(rs));
                    }
                }
            }
            return receivers;
        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
    }
    /**
     * Throws a ServerDataException that wraps an IllegalStateException when no user is logged in
     * for the current call.
     */
    private UserAccount getCurrentUserAccountOrThrow() throws ServerDataException {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if(account == null) {
            throw new ServerDataException(new IllegalStateException("No user is logged in."));
        }
        return account;
    }
    
    /**
     * Loads the ticket through the system reader of TicketManager, not through this DAO. An
     * unknown ticket returns an empty list before the login check, so that case does not throw
     * even without a logged-in user.
     */
    @Override
    public List<TicketEmailSenderInformation> getSenderInformationForTicket(int ticketID) throws ServerDataException {
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketID);
        if(ticket == null) {
            return new ArrayList<>();
        }
        UserAccount userAccount = getCurrentUserAccountOrThrow();
        GUID resourceID = ticket.getResourceID();
        Integer categoryID = ticket.getCategoryID();
        String requestMailAccount = ticket.getEmailEingang();

        // The ticket's resource, category and incoming mail account, together with the current
        // user, decide which sender options are returned.
        return TicketEmailSenderInformationCreator.getSenderInformation(userAccount, resourceID, categoryID, requestMailAccount);
    }

    /**
     * Reads the three address columns by name. A NULL column stays null in the result.
     */
    private ReaStepEmailAddresses createReaStepEmailAddressesFromResultSet(ResultSet rs) throws SQLException {

        String emailIn = rs.getString("EmailIn");
        String emailAn = rs.getString("EmailAn");
        String emailCC = rs.getString("EmailCC");

        return new ReaStepEmailAddresses(emailIn, emailAn, emailCC);
    }

    /**
     * Issues one full loadTickets query per member ticket. IDs for which getTicket returns null,
     * because the ticket was filtered out or its data was corrupted, are dropped silently.
     */
    @Override
    public List<TicketVOSingle> getTicketsInBundle(int bundleID, boolean includeMasterTicket) {
        try {
            List<TicketVOSingle> bundleTickets = new ArrayList<>();
            for (int ticketID : getIdsOfTicketsInBundle(bundleID, includeMasterTicket)) {
                TicketVOSingle ticket = getTicket(ticketID);
                if (ticket != null) {
                    bundleTickets.add(ticket);
                }
            }
            return bundleTickets;
        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
    }

    /**
     * The query excludes the row whose ID equals the bundle ID, which is the master. The master is
     * added back at index 0 only if at least one other member was found. Example: bundle 10 with
     * tickets 10, 11 and 12 gives [11, 12], and with the master included [10, 11, 12]. A lone
     * ticket 7 gives [] in both cases.
     */
    private List<Integer> getIdsOfTicketsInBundle(int bundleID, boolean includeMasterTicketID) throws SQLException {
        List<Integer> ticketIDs = new ArrayList<>();
        final String statement = "SELECT AufID FROM tblAuftraege WHERE BunID = ? AND AufID <> ?";
        try (final Connection con = this.connectionFactory.getConnection();
             final PreparedStatement pstm = con.prepareStatement(statement)) {
            pstm.setInt(1, bundleID);
            pstm.setInt(2, bundleID);

            // Unlike most queries in this class, this one does not use the tolerant helper.
            try (ResultSet rs = pstm.executeQuery()) {
                while (rs.next()) {
                    int aufID = rs.getInt(1);
                    ticketIDs.add(aufID);
                }
            }
        }

        if(includeMasterTicketID && !ticketIDs.isEmpty()) {
            ticketIDs.add(0, bundleID);
        }

        return ticketIDs;
    }

    /**
     * Returns every ticket of the bundle, with the master moved to the front as it appears.
     * Example: rows 12, 10, 11 for bundle 10 give [10, 12, 11]. If no row equals the bundle ID,
     * the database order is kept.
     */
    @Override
    public List<Integer> getTicketIDsForBundleID(int bundleID) {
        try (Connection con = this.connectionFactory.getConnection();
             PreparedStatement pstm = con.prepareStatement("SELECT AufID FROM tblAuftraege WHERE BunID = ?")) {
            pstm.setInt(1, bundleID);

            List<Integer> ticketIDs = new ArrayList<>();
            try (ResultSet rs = pstm.executeQuery()) {
                while (rs.next()) {
                    int aufID = rs.getInt(1);
                    if (bundleID == aufID) {
                        ticketIDs.add(0, aufID);
                    } else {
                        ticketIDs.add(aufID);
                    }
                }
            }
            return ticketIDs;
        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
    }

    /**
     * Loads the tickets whose ID matches the given WHERE condition
     *
     * @param whereAufIDCondition condition on the ticket ID, may contain a single "?" placeholder
     * @param id value for the placeholder in the condition
     * @return the tickets for the given where clause
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
    private List<TicketVOSingle> loadTickets(String whereAufIDCondition, int id) {
        // Starts a timing phase. It is closed by finishPhase("ExecuteQuery") after the query and
        // by finishPhase("Fields") after each row.
        PerformanceCheck.GETTICKETS.get().beginPhase();
        RegisteredTicketFieldsContainer registeredFields = RegisteredTicketFieldsContainer.get();

        // Each ticket row is joined to the bundle row whose BunID equals the ticket's own AufID,
        // not its BunID column. The join is INNER, so a ticket without that bundle row is not
        // returned at all.
        String join_tblAuf_with_tblBun =
            "tblAuftraege auf INNER JOIN tblBuendel bun ON auf.AufID = bun.BunID";

        // LEFT JOINs keep the ticket when the owner, last editor, last changer or resource row is
        // missing. The matching UUID column is then NULL, and the row mapping skips it.
        String join_with_tblUser =
            join_tblAuf_with_tblBun
                + " LEFT JOIN tblUser userOwner ON userOwner.UsrID = auf.UsrID " +
                //join tblbundele & tblauftrage with tblUser
                " LEFT JOIN tblUser userLastEditor ON userLastEditor.UsrID = bun.LastEditorID " +
                " LEFT JOIN tblUser userLastChanged ON userLastChanged.UsrID = bun.LastChangedByID " +
                //join the three previous with tblResource
                " LEFT JOIN tblRessourcen res ON res.ResID = auf.ResID ";

        // Only the binary row with DataKey 'ticketdetails' is joined. The LEFT JOIN gives Data =
        // NULL for tickets without details, and the row mapping then uses replacement details.
        String join_all_tables =
            String.format("(%s) LEFT JOIN tblTicketBinary ON auf.AufID = tblTicketBinary.TicketID" +
                              " AND DataKey = '%s'",
                          join_with_tblUser, "ticketdetails");
        
        final String columnsAuf = "auf.AufID, auf.DeadlineZeit, auf.ResID, auf.ItiID, auf.KlaID, " +
            "auf.PriID, auf.DerBetreff, auf.spezFeld, auf.BetID, auf.AnfReaID, auf.AutorisierenReaID, " +
            "auf.BunID, auf.EmailEingang, auf.WFID, auf.WFStartDate, auf.AutoEscalated";

        final String columnsBun = "bun.Anlagen, bun.Status, bun.SollZeit, bun.AnfrageDatum, bun.SummeZeit, " +
            "bun.BearbeitungsDatum, bun.WiedervorlageDatum, bun.TerminVereinbarung, bun.CloseDate, " +
            "bun.subAuftraege, bun.BunFeld1, bun.BunFeld2, bun.BunFeld3, bun.BunFeld4, " +
            "bun.BunFeld5, bun.BunFeld6, bun.BunFeld7, bun.Anmerkung";
        
        // Each dynamic column ends in ", ", so it can go directly before "tblTicketBinary.Data" in
        // the format string. The string is empty when no field or attribute is stored in
        // tblBuendel.
        String columnsDynamicFields = getAdditionalFieldColumnsForSelect(registeredFields);

        // When the plugin named "knowledgebase" is loaded, no status filter is added. Otherwise
        // rows with bundle status -200 are excluded. The trailing "AND " joins onto the "auf.AufID
        // ..." condition that follows.
        String kbArticle = (ServerPluginManager.getInstance().isPluginLoaded("knowledgebase")) ? "" :
                           "bun.Status <> -200 AND ";
        // Result shape: SELECT columns FROM (joins) WHERE [bun.Status <> -200 AND] auf.AufID
        // <condition>. For getTicket(42) the condition is " = ?" with 42 bound. For getTickets([3,
        // 5]) it is " IN (3,5)" with nothing bound.
        String sql = String.format("SELECT %s, %s, %s tblTicketBinary.Data, " +
                                       //For the UUID User ID and RessourceID Join
                                       "userOwner.UserUUID ownerUUID, " +
                                       "userLastEditor.UserUUID lastEditorUUID, " +
                                       "userLastChanged.UserUUID lastChangedByUUID, " +
                                       "res.GroupUUID resUUID " +
                                       "FROM (%s) WHERE %s auf.AufID %s",
                                   columnsAuf, columnsBun, columnsDynamicFields, join_all_tables,
                                   kbArticle, whereAufIDCondition);

        List<TicketVOSingle> result = new ArrayList<>();
        // The parameter is bound inside the lambda, so every attempt the utility makes rebinds it
        // before executing. This overload is called without the 10, 100 arguments that
        // executeQueryWithToleranceOfTransientExceptions passes.
        try (Connection con = this.connectionFactory.getConnection();
             PreparedStatement pstm = con.prepareStatement(sql);
             ResultSet rs = DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> {

                     // Only the " = ?" form has a placeholder. IN lists carry literal IDs, which
                     // is why getTickets passes -1 as the unused id.
                     if (whereAufIDCondition.contains("?")) {
                         pstm.setInt(1, id);
                     }

                     return pstm.executeQuery();
                 })){
            PerformanceCheck.GETTICKETS.get().finishPhase("ExecuteQuery");
            // Rows are mapped one by one. A FieldValidationException skips only that ticket after
            // logging it, while an SQLException aborts the whole load.
            while (rs.next()) {
                int ticketID = rs.getInt("AufID");
                try {


                    MutableTicketAttributes attributes = new MutableTicketAttributes();
                    MutableTicketData data = new MutableTicketData();

                    // The deadline is stored as epoch milliseconds, and only when it is present
                    // and the field is not hidden.
                    Timestamp timestamp = rs.getTimestamp("DeadlineZeit");
                    if (timestamp != null && isFieldVisible(Tickets.FIELD_DEADLINE)) {
                        data.put(Tickets.FIELD_DEADLINE, timestamp.getTime());
                    }

                    // The resource GUID comes from the joined tblRessourcen row. A null or empty
                    // UUID leaves the field unset.
                    String resUUID = rs.getString("resUUID");
                    if (!StringFunctions.isEmpty(resUUID)) {
                        data.put(Tickets.FIELD_RESOURCE_GUID, GUID.valueOf(resUUID));
                    }

                    attributes.put(Tickets.ATTRIBUTE_STATUS_ID, rs.getInt("Status"));

                    // getInt returns 0 for SQL NULL, so a NULL target time and a target time of 0
                    // are both left out.
                    int targetTime = rs.getInt("SollZeit");
                    if (targetTime > 0 && isFieldVisible(Tickets.FIELD_TARGET_TIME)) {
                        data.put(Tickets.FIELD_TARGET_TIME, targetTime);
                    }

                    // getInt gives 0 for NULL, so wasNull is what tells a real 0 from a missing
                    // value. A missing value falls back to the field's default and logs a warning,
                    // and the result is stored only when the field is visible.
                    Integer itilID = rs.getInt("ItiID");
                    if (rs.wasNull()) {
                        HDLogger.warn(String.format("[TicketReadDAO] Default itilID will be used for ticket with ID=\"%d\" because its original value is missing.", ticketID));
                        itilID = (Integer) Tickets.FIELD_ITIL_ID.getDefaultValue();
                    }
                    if (isFieldVisible(Tickets.FIELD_ITIL_ID)) {
                        data.put(Tickets.FIELD_ITIL_ID, itilID);
                    }

                    Integer classificationID = rs.getInt("KlaID");
                    if (rs.wasNull()) {
                        HDLogger.warn(String.format("[TicketReadDAO] Default classificationID will be used for ticket with ID=\"%d\" because its original value is missing.", ticketID));
                        classificationID = (Integer) Tickets.FIELD_CLASSIFICATION_ID.getDefaultValue();
                    }
                    if (isFieldVisible(Tickets.FIELD_CLASSIFICATION_ID)) {
                        data.put(Tickets.FIELD_CLASSIFICATION_ID, classificationID);
                    }

                    // Unlike the ITIL and classification IDs, the priority is stored even when its
                    // field is hidden. Its fallback comes from DefaultValueManagerImpl, not from
                    // the field definition.
                    Integer priorityID = rs.getInt("PriID");
                    if (rs.wasNull()) {
                        HDLogger.warn(String.format("[TicketReadDAO] Default priorityID will be used for ticket with ID=\"%d\" because its original value is missing.", ticketID));
                        priorityID = DefaultValueManagerImpl.getInstance().getPriorityDefault();
                    }
                    data.put(Tickets.FIELD_PRIORITY_ID, priorityID);

                    // The subject is stored whatever the field's visibility.
                    data.putValidOrDefaultValue(Tickets.FIELD_SUBJECT, rs.getString("DerBetreff"));

                    if (isFieldVisible(Tickets.FIELD_IDENTIFIER)) {
                        data.putValidOrDefaultValue(Tickets.FIELD_IDENTIFIER, rs.getString("spezFeld"));
                    }

                    if (isFieldVisible(Tickets.FIELD_CATEGORY_ID)) {
                        data.putValidOrDefaultValue(Tickets.FIELD_CATEGORY_ID, rs.getInt("BetID"));
                    }

                    // The date columns become epoch milliseconds. NULL is passed on as null, not
                    // as 0.
                    Date date = rs.getTimestamp("WiedervorlageDatum");
                    attributes.putValidOrDefaultValue(Tickets.ATTRIBUTE_WIEDERVORLAGEDATE, (date == null) ? null : date.getTime());

                    Date termin = rs.getTimestamp("TerminVereinbarung");
                    attributes.putValidOrDefaultValue(Tickets.ATTRIBUTE_TERMINVEREINBARUNG, (termin == null) ? null : termin.getTime());

                    Date closeDate = rs.getTimestamp("CloseDate");
                    attributes.putValidOrDefaultValue(Tickets.ATTRIBUTE_CLOSE_DATE, (closeDate == null) ? null : closeDate.getTime());

                    // A NULL AnfReaID is stored as 0 through getInt. The dispatching step below
                    // keeps NULL as null instead.
                    attributes.put(Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID, rs.getInt("AnfReaID"));

                    Integer reaID = rs.getInt("AutorisierenReaID");
                    if (rs.wasNull()) {
                        reaID = null;
                    }
                    attributes.put(Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID, reaID);

                    attributes.put(Tickets.ATTRIBUTE_ATTACHMENTS, rs.getBoolean("Anlagen"));
                    // A missing inquiry date is replaced by the time of loading. Two loads of the
                    // same ticket can therefore report different inquiry dates.
                    Timestamp inquiryDate = rs.getTimestamp("AnfrageDatum");
                    if (inquiryDate == null) {
                        HDLogger.warn(String.format("[TicketReadDAO] Current time will be used as inquiry date of ticket with ID=\"%d\" because its original value is missing.", ticketID));
                        inquiryDate = new Timestamp(System.currentTimeMillis());
                    }
                    attributes.put(Tickets.ATTRIBUTE_INQUIRY_DATE, inquiryDate.getTime());

                    attributes.put(Tickets.ATTRIBUTE_EMAIL_EINGANG, rs.getString("EmailEingang"));

                    // The summed time is stored only when it is positive, so NULL and 0 both leave
                    // it unset.
                    int sumTimes = rs.getInt("SummeZeit");

                    if (sumTimes > 0) {
                        attributes.put(Tickets.ATTRIBUTE_SUM_TIME, sumTimes);
                    }
                    // A missing last-change time is likewise replaced by the current time, with a
                    // warning that carries no ticket ID.
                    Timestamp lastModifiedDate = rs.getTimestamp("BearbeitungsDatum");
                    if (lastModifiedDate == null) {
                        HDLogger.warn("[TicketReadDAO] Column value BearbeitungsDatum is missing! Current time will be used instead.");
                        lastModifiedDate = new Timestamp(System.currentTimeMillis());
                    }
                    long lastModified = lastModifiedDate.getTime();
                    attributes.put(Tickets.ATTRIBUTE_LAST_CHANGED, lastModified);

                    // A ticket is a sub ticket when its BunID differs from its own ID. It is a
                    // master when the two match and subAuftraege is positive. Examples: AufID 5,
                    // BunID 5, subAuftraege 2 gives bundle 5. AufID 6, BunID 5 gives bundle 5.
                    // AufID 7, BunID 7, subAuftraege 0 gives null, a standalone ticket.
                    int bunID = rs.getInt("BunID");
                    boolean isSubInBundle = ticketID != bunID;
                    boolean hasSubTickets = rs.getInt("subAuftraege") > 0;

                    boolean isMasterInBundle = (!isSubInBundle && hasSubTickets);

                    Integer bundleID = (isSubInBundle || isMasterInBundle) ? bunID : null;
                    attributes.put(Tickets.ATTRIBUTE_BUNDLE_ID, bundleID);

                    // The fields custom1 to custom7 are read from BunFeld1 to BunFeld7, each only
                    // when visible, and decoded by readOpenFieldValue.
                    if (isFieldVisible("custom1")) {
                        data.putValidOrDefaultValue("custom1", readOpenFieldValue(Tickets.getFieldByKey("custom1"), rs.getString("BunFeld1")));
                    }
                    if (isFieldVisible("custom2")) {
                        data.putValidOrDefaultValue("custom2", readOpenFieldValue(Tickets.getFieldByKey("custom2"), rs.getString("BunFeld2")));
                    }
                    if (isFieldVisible("custom3")) {
                        data.putValidOrDefaultValue("custom3", readOpenFieldValue(Tickets.getFieldByKey("custom3"), rs.getString("BunFeld3")));
                    }
                    if (isFieldVisible("custom4")) {
                        data.putValidOrDefaultValue("custom4", readOpenFieldValue(Tickets.getFieldByKey("custom4"), rs.getString("BunFeld4")));
                    }
                    if (isFieldVisible("custom5")) {
                        data.putValidOrDefaultValue("custom5", readOpenFieldValue(Tickets.getFieldByKey("custom5"), rs.getString("BunFeld5")));
                    }
                    if (isFieldVisible("custom6")) {
                        data.putValidOrDefaultValue("custom6", readOpenFieldValue(Tickets.getFieldByKey("custom6"), rs.getString("BunFeld6")));
                    }
                    if (isFieldVisible("custom7")) {
                        data.putValidOrDefaultValue("custom7", readOpenFieldValue(Tickets.getFieldByKey("custom7"), rs.getString("BunFeld7")));
                    }

                    data.putValidOrDefaultValue(Tickets.FIELD_ANNOTATION, rs.getString("Anmerkung"));

                    //put those with UUID
                    String ticketOwner = rs.getString("ownerUUID");
                    // The owner GUID comes from the user row joined on auf.UsrID. It is set only
                    // when that row exists and has a UUID.
                    if(ticketOwner != null) {
                        data.put(Tickets.FIELD_OWNER_GUID, GUID.valueOf(ticketOwner));
                    }
                    String lastEditor = rs.getString("lastEditorUUID");
                    if(lastEditor != null) {
                        attributes.put(Tickets.ATTRIBUTE_LAST_EDITOR_GUID, GUID.valueOf(lastEditor));
                    }
                    String lastChangedBy = rs.getString("lastChangedByUUID");
                    if(lastChangedBy != null) {
                        attributes.put(Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID, GUID.valueOf(lastChangedBy));
                    }
                    // getBoolean returns false for NULL, so a missing flag reads as not
                    // auto-escalated.
                    boolean autoEscalated = rs.getBoolean("AutoEscalated");
                    attributes.put(Tickets.ATTRIBUTE_AUTOESCALATED, autoEscalated);

                    //iterate over baseFields of Type tblBundle and add them
                    for (TicketField<Object> field : registeredFields.getBaseFields()) {
                        // Only base fields stored in tblBuendel are read here.
                        // getAdditionalFieldColumnsForSelect added exactly these columns to the
                        // SELECT using the same filter, so the two must stay in sync or getObject
                        // fails on an unknown column.
                        StorageLocationInfo<Object> storageLocationInfo = field.getStorageLocationInfo();
                        if (storageLocationInfo != null && StorageLocationInfo.DbTable.TBLBUENDEL.equals(
                            storageLocationInfo.getTable())) {
                            Object value = rs.getObject(storageLocationInfo.getColumnName());
                            value = storageLocationInfo.convertStoredValueToDesiredType(value, field.getValueType());
                            data.putValidOrDefaultValue(field, value);
                        }
                    }

                    //iterate over base attributes of type tblBundle and add them
                    for (TicketAttribute<Object> att : this.ticketAttributes) {
                        // Same for registered ticket attributes stored in tblBuendel. Their
                        // columns were added to the SELECT by the same filter.
                        StorageLocationInfo<Object> storageLocationInfo = att.getStorageLocationInfo();
                        if (storageLocationInfo != null && StorageLocationInfo.DbTable.TBLBUENDEL.equals(
                            storageLocationInfo.getTable())) {
                            Object value = rs.getObject(storageLocationInfo.getColumnName());
                            value = storageLocationInfo.convertStoredValueToDesiredType(value, att.getValueType());
                            attributes.putValidOrDefaultValue(att, value);
                        }
                    }

                    // A NULL details blob is logged at debug level. Unparsable JSON is logged as a
                    // warning with TICKET_DATA_CORRUPTED_DETAILS. Both cases use replacement
                    // details and keep loading the ticket.
                    TicketPersistenceUnit details;
                    try {
                        InputStream inputStream = rs.getBinaryStream("Data");
                        if (inputStream == null) {
                            HDLogger.debug("[TicketReadDAO] Missing details of ticket with ID: " + ticketID + ". Default values will be used instead.");
                            details = TicketPersistenceUnit.createReplacementForCorruptedData();
                        } else {
                            details = new Json().fromJson(inputStream, TicketPersistenceUnit.class);
                        }
                    } catch (JsonException | IOException ex) {
                        String msg = "[TicketReadDAO] Could not read details of ticket with ID: " + ticketID + ". Default values will be used instead.";
                        HDLogger.warn(new HelpDeskServerException(msg, ex, HelpDeskErrorCodes.TICKET_DATA_CORRUPTED_DETAILS));
                        details = TicketPersistenceUnit.createReplacementForCorruptedData();
                    }

                    // Maps each additional field or attribute key to its value serialized as JSON.
                    HashMap<String, String> persistedAdditionalFields = details.getFields();

                    // An additional field is read only when its key is persisted and the field is
                    // visible. A value that fails JSON parsing or validation is dropped with a
                    // warning, and the default pass below may fill it.
                    for (TicketField<Object> field : registeredFields.getAdditionalFields()) {

                        String fieldKey = field.getKey();

                        if (persistedAdditionalFields.containsKey(fieldKey)
                            && isFieldVisible(field)) {

                            String jsonData = persistedAdditionalFields.get(fieldKey);
                            try {
                                Object value = IOFunctions.fromJsonNullable(jsonData, field.getGenericType());

                                data.put(field, value);
                            } catch (JsonException | FieldValidationException ex) {
                                //this value will be ignored -> ticket will be loaded normally
                                String msg = String.format("[TicketReadDAO] Could not deserialize value of field \"%s\" defined for ticket with ID \"%d\".", fieldKey, ticketID);
                                HDLogger.warn(msg);
                                HDLogger.debug(ex);
                            }
                        }
                    }

                    // Additional attributes are read without a visibility check. Unknown JSON
                    // properties collected in extraFieldsMap are logged only in debug mode. On a
                    // JsonException the attribute stays unset and receives its default in the next
                    // loop.
                    for (TicketAttribute<Object> field : registeredFields.getAdditionalAttributes()) {

                        String fieldKey = field.getKey();
                        if (persistedAdditionalFields.containsKey(fieldKey)) {

                            String jsonData = persistedAdditionalFields.get(fieldKey);
                            try {
                                Map<Object, Map<String, String>> extraFieldsMap = new HashMap<>();

                                Object value = IOFunctions.fromJsonNullable(jsonData, field.getGenericType(), extraFieldsMap);
                                attributes.putValidOrDefaultValue(field, value);
                                if (!extraFieldsMap.isEmpty() && HDLogger.isDebug()) {
                                    String msg = String.format("[TicketReadDAO] Could not deserialize all fields of attribute \"%s\" defined for ticket with ID \"%d\". Json seems to be changed. Unknown fields are: %s ",
                                                               fieldKey, ticketID, extraFieldsMap.toString());
                                    HDLogger.debug(msg);
                                }
                            } catch (JsonException ex) {
                                //this attribute will contain a default value if deserialization fails
                                String msg = String.format("[TicketReadDAO] Could not deserialize value of attribute \"%s\" defined for ticket with ID \"%d\". Default value will be used instead.", fieldKey, ticketID);
                                HDLogger.warn(msg);
                                HDLogger.warn(ex);
                            }
                        }
                    }
                    // Ensures that every attribute given to init has a value, using its default
                    // when no earlier step set one.
                    for (TicketAttribute<Object> att : this.ticketAttributes) {
                        if (!attributes.containsAttribute(att)) {
                            attributes.put(att, att.getDefaultValue());
                        }
                    }

                    // For each visible field that is still missing, validate(null) decides the
                    // outcome. If null is accepted, the field stays absent. If it is rejected, the
                    // default value is stored. This way only fields that refuse null receive
                    // defaults.
                    for (TicketField<Object> field : registeredFields.getAllFields()) {
                        if (!data.containsKey(field) && isFieldVisible(field)) {
                            try {
                                field.validate(null);
                            } catch (FieldValidationException ex) {
                                data.put(field, field.getDefaultValue());
                            }
                        }
                    }
                    // Links are read with a separate query per ticket on the same connection.
                    // Loading 1000 tickets therefore runs 1000 extra queries. Target IDs are
                    // collected in a set, so duplicates collapse, and the set is stored even when
                    // empty.
                    try (PreparedStatement linkStmt = con.prepareStatement("SELECT ToAufID FROM tblFreeLinks WHERE FromAufID = " + ticketID);
                        ResultSet linkRS = DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() ->  linkStmt.executeQuery())) {

                        Set<Integer> links = new HashSet<>();
                        while (linkRS.next()) {
                            links.add(linkRS.getInt(1));
                        }

                        data.put(Tickets.FIELD_LINKS, links);
                    }
                    // Generated attributes are computed from the ticket ID last. They overwrite
                    // any value set earlier, including defaults.
                    for (TicketAttribute<Object> att : this.ticketAttributes) {
                        if (att instanceof GeneratedTicketAttribute) {
                            Object v = ((GeneratedTicketAttribute<?>)att).getValueFor(ticketID);
                            attributes.put(att, v);
                        }
                    }

                    // A ticket without a stored GUID gets one derived from its ID by
                    // getFallbackValueForTicketID.
                    if (attributes.get(Tickets.ATTRIBUTE_TICKET_GUID) == null) {
                        attributes.put(Tickets.ATTRIBUTE_TICKET_GUID, getFallbackValueForTicketID(ticketID));
                    }

                    result.add(TicketVOSingle.create(ticketID, attributes, data));
                } catch (FieldValidationException ex) {
                    String msg = String.format("[TicketReadDAO] Ticket with ID=\"%d\" could not be loaded due to corrupted data.", ticketID);
                    HDLogger.error(new HelpDeskServerException(msg, ex, HelpDeskErrorCodes.TICKET_DATA_CORRUPTED_DETAILS));
                }
                // Runs for every row, including rows skipped by the validation catch above.
                PerformanceCheck.GETTICKETS.get().finishPhase("Fields");
            }
        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
        return result;
    }

    /**
     * Delegates to the key-based check. Only a field whose definition is marked HIDDEN counts as
     * invisible.
     */
    private boolean isFieldVisible(TicketField<?> field) {
        return isFieldVisible(field.getKey());
    }

    private boolean isFieldVisible(String key) {
        // A key with no registered definition counts as visible.
        TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey(key);
        return definition == null || definition.getVisibility() != TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN;
    }

    // ID used as random seed to create GUID
    private static GUID getFallbackValueForTicketID(int ticketId) {
        // The seed is the ticket ID times 73, for example ticket 5 gives seed 365. The
        // multiplication is done in int arithmetic, so IDs above 29,417,420 wrap around to other
        // seeds.
        return GUID.generateFor(ticketId * 73);
    }

    /**
     * A NULL column gives null. For String-typed fields the raw column text is used as it is.
     * Other types are parsed as JSON, and invalid JSON is logged and also gives null. The cast to
     * T is unchecked.
     */
    private <T> @Nullable T readOpenFieldValue(TicketField<T> fieldCustom, String columnValue) {
        try {
            if (columnValue == null) {
                return null;
            } else if (fieldCustom.getGenericType() == String.class) {
                return (T)columnValue;
            } else {
                return IOFunctions.fromJsonNullable(columnValue, fieldCustom.getGenericType());
            }
        } catch (JsonException ex) {
            HDLogger.warn(String.format("Invalid value in open field '%s': %s ", fieldCustom.getKey(), columnValue));
        }
        return null;
    }

    /**
     * Produces "bun.<column>, " for each base field and each registered attribute stored in
     * tblBuendel. Example: columns A and B give "bun.A, bun.B, ". loadTickets reads these same
     * columns back by name with the same filter.
     */
    private String getAdditionalFieldColumnsForSelect(RegisteredTicketFieldsContainer registeredFields) {
        StringBuilder builder = new StringBuilder();
        Consumer<StorageLocationInfo<Object>> appendColumnName = (storageLocationInfo) -> {
            if (storageLocationInfo != null && StorageLocationInfo.DbTable.TBLBUENDEL.equals(
                storageLocationInfo.getTable())) {
                builder.append("bun.");
                builder.append(storageLocationInfo.getColumnName());
                builder.append(", ");
            }
        };

        // iterate over baseFields of Type tblBundle and add them
        registeredFields.getBaseFields().stream()
            .forEach(field -> appendColumnName.accept(field.getStorageLocationInfo()));
        // iterate over base attributes of type tblBundle and add them
        this.ticketAttributes.stream()
            .forEach(att -> appendColumnName.accept(att.getStorageLocationInfo()));
        return builder.toString();
    }

    /**
     * Returns null when no row matches. That happens when the ID is unknown, when the status
     * filter excludes the ticket, or when the ticket was skipped for corrupted data.
     */
    @Override
    public TicketVOSingle getTicket(int ticketID) {
        final String whereAufIdPart = " = ?";
        List<TicketVOSingle> tickets = loadTickets(whereAufIdPart, ticketID);
        if (tickets.isEmpty()) {
            return null;
        }
        return tickets.get(0);
    }
    
    /**
     * Counts the rea steps whose OrgBunID is the ticket ID.
     */
    @Override
    public int getReaStepCountForTicket(int ticketId) {
        String sql = "SELECT COUNT(ReaID) FROM tblRealisierung WHERE OrgBunID = ?";
        try (Connection con = this.connectionFactory.getConnection();
            PreparedStatement pstm = con.prepareStatement(sql)) {
            pstm.setInt(1, ticketId);

            try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)) {
                // COUNT always returns exactly one row, so next() is called without checking its
                // result.
                rs.next();
                return rs.getInt(1);
            }
        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
    }
    
    /**
     * Returns the rea step IDs whose OrgBunID is the ticket. There is no ORDER BY, so the order is
     * whatever the database returns.
     */
    @Override
    public List<Integer> getReaStepIDsForTicket(int ticketId) {
        List<Integer> result = new ArrayList<>();
        String sql = "SELECT ReaID FROM tblRealisierung WHERE OrgBunID = ?";
        try (Connection con = this.connectionFactory.getConnection();
            PreparedStatement pstm = con.prepareStatement(sql)) {
            pstm.setInt(1, ticketId);

            try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)) {
                while (rs.next()) {
                    result.add(rs.getInt(1));
                }
            }
            return result;
        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
    }

    /**
     * Appends the OrgBunID condition to the shared rea step query and maps each row with
     * createReaStepVoFromResultSet.
     */
    @Override
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
    public List<ReaStepVO> getReaStepsForTicket(int ticketId) {
        List<ReaStepVO> result = new ArrayList<>();
        String sql = createQueryForReaStepWithoutWherePart();
        String wherePart = "WHERE OrgBunID = ?";
        sql += wherePart;
        try (Connection con = this.connectionFactory.getConnection();
                PreparedStatement pstm = con.prepareStatement(sql)) {
            pstm.setInt(1, ticketId);

            try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)) {
                while (rs.next()) {
                    ReaStepVO reaStep = createReaStepVoFromResultSet(rs);
                    result.add(reaStep);
                }
            }
            return result;
        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
    }
    
    /**
     * The RIGHT JOIN keeps every step of the ticket and adds the tblAuftraege columns only for
     * steps that are some ticket's initial step. Results are keyed by step ID. The open connection
     * is passed on so that legacy duplicated content can be read while this result set is still
     * being iterated.
     */
    @Override
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
    public Map<Integer, ReaStepTextVO> getReaStepTextsForTicket(int ticketId) {
        Map<Integer, ReaStepTextVO> result = new HashMap<>();
        String sqlSelectPart = "SELECT ReaID, was, Auftrag, tblRealisierung.ReaStepDuplicatedContent, tblAuftraege.ishtml AS aih, tblRealisierung.ishtml AS rih FROM tblAuftraege";
        String sqlJoinPart = " RIGHT JOIN tblRealisierung ON tblRealisierung.ReaID=tblAuftraege.AnfReaID WHERE OrgBunID = ?";
        String sql = sqlSelectPart + sqlJoinPart;
        try (Connection con = this.connectionFactory.getConnection();
                PreparedStatement pstm = con.prepareStatement(sql)) {
            pstm.setInt(1, ticketId);

            try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)) {
                while (rs.next()) {
                    int stepID = rs.getInt("ReaID");
                    result.put(stepID, createReaStepTextFromResultSet(rs, stepID, con));
                }
            }
            return result;
        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
    }

    /**
     * IDs are written literally into a single IN list, without the 1000-ID paging that getTickets
     * uses. The result follows database order, not the order of the collection.
     */
    @Override
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
    public List<ReaStepTextVO> getReaStepTexts(Collection<Integer> reaStepIDs) {
        List<ReaStepTextVO> result = new ArrayList<>();
        String sqlSelectPart = "SELECT ReaID, was, Auftrag, tblRealisierung.ReaStepDuplicatedContent, "
            + "tblAuftraege.ishtml AS aih, tblRealisierung.ishtml AS rih FROM tblRealisierung";
        String sqlJoinPart = " LEFT JOIN tblAuftraege ON tblRealisierung.ReaID=tblAuftraege.AnfReaID "
            + "WHERE ReaID IN (" + reaStepIDs.stream().map(id -> id.toString()).collect(Collectors.joining(",")) + ")";
        String sql = sqlSelectPart + sqlJoinPart;
        try (Connection con = this.connectionFactory.getConnection();
            PreparedStatement pstm = con.prepareStatement(sql);
            ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)) {
            while (rs.next()) {
                int stepID = rs.getInt("ReaID");
                result.add(createReaStepTextFromResultSet(rs, stepID, con));
            }
            return result;
        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
    }

    /**
     * Returns null when the step does not exist. Otherwise it returns the text built by
     * createReaStepTextFromResultSet, using the same connection.
     */
    @Override
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
    public ReaStepTextVO getReaStepText(int reaStepId) {
        String sqlSelectPart = "SELECT was, Auftrag, tblRealisierung.ReaStepDuplicatedContent, "
                + "tblAuftraege.ishtml AS aih, tblRealisierung.ishtml AS rih FROM tblRealisierung";
        String sqlJoinPart = " LEFT JOIN tblAuftraege ON tblRealisierung.ReaID=tblAuftraege.AnfReaID WHERE ReaID = ?";
        String sql = sqlSelectPart + sqlJoinPart;
        try (Connection con = this.connectionFactory.getConnection();
            PreparedStatement pstm = con.prepareStatement(sql)) {
            pstm.setInt(1, reaStepId);

            try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)) {
                if (rs.next()) {
                    return createReaStepTextFromResultSet(rs, reaStepId, con);
                }
                return null;
            }
        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
    }

    /**
     * Null is rejected both as the collection and as an element, because every ID is written into
     * the SQL through toString.
     */
    @Override
    public List<TicketVOSingle> getTickets(Collection<Integer> ticketIds) {
        if (ticketIds == null) {
            throw new IllegalArgumentException("list of ticket IDs must not be null");
        }
        if (ticketIds.contains(null)) {
            throw new IllegalArgumentException("list of ticket IDs must not contain null");
        }

        List<Integer> remaining = new ArrayList<>(ticketIds);
        List<TicketVOSingle> result = new ArrayList<>(ticketIds.size());

        // Loads in pages of at most 1000 IDs. Example: 2500 IDs take three queries of 1000, 1000
        // and 500. IDs that are not found are simply missing from the result, and duplicate IDs
        // appear twice in the IN list.
        while (!remaining.isEmpty()) {

            final int pageSize = 1_000; // maximum number of IDs in the IN(...) clause of a single query
            final List<Integer> toLoad = remaining.subList(0, Math.min(remaining.size(), pageSize));

            String whereAUfIdCondition = " IN ("
                + toLoad.stream().map(id -> id.toString()).collect(Collectors.joining(",")) + ")";
            List<TicketVOSingle> loadedTickets = loadTickets(whereAUfIdCondition, -1);
            result.addAll(loadedTickets);
            // clear on the subList view removes the loaded IDs from remaining. Without it the loop
            // would never end.
            toLoad.clear();
            PerformanceCheck.GETTICKETS.get().finishPhase("DAO: getTickets amount:" + toLoad.size());

        }

        return result;
    }
    
    /**
     * The master ID is formatted into the SQL as an int. The query returns the bundles linked to
     * the master in tblItilLinks whose status lies in the range 0 to 299 and whose ticket row has
     * Master = 1.
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
    @Override
    public List<Integer> getITILSlaves(int masterTicketID) {
        List<Integer> slaveIDs = new ArrayList<>();
        String sqlSelectPart = "SELECT tblBuendel.BunID FROM tblAuftraege, tblBuendel, tblItilLinks";
        String sqlWherePartOne = String.format(" WHERE tblItilLinks.MasterAufID = %d AND tblBuendel.BunID = tblItilLinks.SlaveAufID", masterTicketID);
        String sqlWherePartTwo = " AND tblBuendel.Status >=0" +
            " AND tblBuendel.Status < 300" +
            " AND tblBuendel.BunID = tblAuftraege.AufID AND tblAuftraege.Master = 1";
        String sql = sqlSelectPart + sqlWherePartOne + sqlWherePartTwo;
        try (Connection con = this.connectionFactory.getConnection();
            PreparedStatement stm = con.prepareStatement(sql);
            ResultSet rs =  executeQueryWithToleranceOfTransientExceptions(stm)) {
            
            while(rs.next()) {
                slaveIDs.add(rs.getInt(1));
            }
            return slaveIDs;
        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
    }
    
    /**
     * ResultSetIterator receives the MIN/MAX query and a range query with two placeholders for
     * AufID bounds, and reads the ticket IDs in ascending order.
     */
    @Override
    public @Nonnull Iterator<Integer> getTicketIdIterator() {
        String minMaxSQL = "SELECT MIN(AufID), MAX(AufID) FROM tblAuftraege";
        String sql = "SELECT AufID FROM tblAuftraege WHERE AufID BETWEEN ? AND ? "
            + "ORDER BY AufID";
        return ResultSetIterator.create(this.connectionFactory, minMaxSQL, sql, rs -> rs.getInt(1));
    }
    
    /**
     * Lists only tickets whose AufID differs from their BunID. Owner and resource GUIDs are those
     * of the master ticket m. The outer joins give null GUIDs when the user or resource row is
     * missing.
     */
    @Override
    public @Nonnull Iterator<SlaveInfo> getSlaveInfoIterator() {
        String minMaxSQL = "SELECT MIN(AufID),MAX(AufID) FROM tblAuftraege";        
        String sql = "SELECT a.AufID, a.BunID, UserUUID, GroupUUID FROM ((tblAuftraege a "
                + "INNER JOIN tblAuftraege m ON a.BunID = m.AufID) LEFT OUTER JOIN tblRessourcen r on "
                + "m.ResID = r.ResID) LEFT OUTER JOIN tblUser u on m.UsrID = u.UsrID "
                + "WHERE a.AufID != a.BunID AND a.AufID BETWEEN ? AND ? "
            + "ORDER BY a.AufID";
        
        return ResultSetIterator.create(this.connectionFactory, minMaxSQL, sql, rs -> {
            int aufID = rs.getInt(1);
            int bunID = rs.getInt(2);
            String uuid = rs.getString(3);
            GUID ownerID = uuid == null ? null : GUID.valueOf(uuid);
            uuid = rs.getString(4);
            GUID resID = uuid == null ? null : GUID.valueOf(uuid);
            return new SlaveInfo(aufID, bunID, ownerID, resID);
        });
    }
    
    /**
     * Iterates the IDs of rea steps that have text in was or Auftrag, the latter through a ticket
     * that uses the step as its initial step.
     */
    @Override
    public @Nonnull Iterator<Integer> getReaStepIdIterator() {
        String minMaxSQL = "SELECT MIN(ReaID), MAX(ReaID) FROM tblRealisierung";

        String columnSql;
        // The inetdae7 branch uses DATALENGTH and the inetora branch checks only for NULL. Every
        // other type, including unknown, uses LENGTH.
        switch(DB_TYPE.get()) {
            case inetdae7:
                columnSql = "((was IS NOT NULL AND DATALENGTH(was) >0) OR (Auftrag IS NOT NULL AND DATALENGTH(Auftrag) > 0))";
                break;
            case inetora:
                columnSql = "((was IS NOT NULL) OR (Auftrag IS NOT NULL))";
                break;
            default:
                columnSql = "((was IS NOT NULL AND LENGTH(was) >0) OR (Auftrag IS NOT NULL AND LENGTH(Auftrag) > 0))";
                break;
        }
        
        final String filter = columnSql;

        final String sql = String.format("SELECT ReaID FROM tblRealisierung LEFT JOIN tblAuftraege ON "
                + "tblRealisierung.ReaID=tblAuftraege.AnfReaID\nWHERE (ReaID BETWEEN ? AND ?) AND %s\nORDER BY ReaID", filter);
        return ResultSetIterator.create(this.connectionFactory, minMaxSQL, sql, rs -> rs.getInt(1));
    }

    /**
     * Returns null when no row matches the ID.
     */
    @Override
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
    public @Nullable ReaStepVO getReaStep(int reaId) {
        String sql = createQueryForReaStepWithoutWherePart();
        String wherePart = "WHERE tblRealisierung.ReaID = ?";
        sql += wherePart;
        try (Connection con = this.connectionFactory.getConnection()) {
            try (PreparedStatement pstm = con.prepareStatement(sql)) {
                pstm.setInt(1, reaId);

                try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)) {
                    if (rs.next()) {
                        return createReaStepVoFromResultSet(rs);
                    }
                }
            }
            return null;
        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
    }

    /**
     * Shared SELECT for rea steps. The LEFT JOIN to tblAuftraege adds the Auftrag text when the
     * step is a ticket's initial step. The details blob is joined with the key 'reastepdetails'.
     * Callers append a WHERE clause.
     */
    private String createQueryForReaStepWithoutWherePart() {
        String sql = "SELECT tblRealisierung.ReaID, AktID, tblRealisierung.BunID, Description, EmailAn, EmailBCC, "
            + "EmailCC, EmailIn, " + getSqlForReaStepTextLength() + ", Stundensatz, Pauschale, OrgBunID, "
            + "RessID, UserID, DisplayName, StartZeit, EndZeit, bundleVisible, tblReaStepBinary.Data FROM "
            + "tblRealisierung LEFT JOIN tblAuftraege ON tblRealisierung.ReaID=tblAuftraege.AnfReaID "
            + String.format("LEFT JOIN tblReaStepBinary ON tblRealisierung.ReaID = tblReaStepBinary.ReaID AND DataKey = '%s'", "reastepdetails");
        return sql;
    }

    /**
     * Always produces the aliases textlength and textlengthAuftrag. The inetora branch yields 0/1
     * flags instead of lengths, which works because createReaStepVoFromResultSet only tests
     * whether they are above 0.
     */
    private String getSqlForReaStepTextLength() {
        String columnSql;
        switch(DB_TYPE.get()) {
            case inetdae7:
                columnSql = "datalength(was) as textlength, datalength(Auftrag) as textlengthAuftrag";
                break;
            case inetora:
                columnSql = "(CASE WHEN was IS NULL THEN 0 ELSE 1 END) as textlength, (CASE WHEN Auftrag IS NULL THEN 0 ELSE 1 END) as textlengthAuftrag";
                break;
            default:
                columnSql = "length(was) as textlength, length(Auftrag) as textlengthAuftrag";
                break;
        }
        return columnSql;
    }

    /**
     * Maps one row of the shared rea step query. Missing AktID, BunID or OrgBunID values are
     * logged, but 0 is still stored because getInt returns 0 for NULL.
     */
    private ReaStepVO createReaStepVoFromResultSet(ResultSet rs) throws SQLException {
        final int reaStepID = rs.getInt("ReaID");

        Consumer<String> logWarningAboutMissingValue = name -> HDLogger.warn(String.format("[TicketReadDAO] Missing %s of rea step with ID \"%d\".", name, reaStepID));

        MutableReaStepAttributes attributes = new MutableReaStepAttributes();

        attributes.put(ReaStepVO.ATTRIBUTE_ACTION_ID, rs.getInt("AktID"));
        if (rs.wasNull()) {
            logWarningAboutMissingValue.accept("AktID");
        }

        attributes.put(ReaStepVO.ATTRIBUTE_BUN_ID, rs.getInt("BunID"));
        if (rs.wasNull()) {
            logWarningAboutMissingValue.accept("BunID");
        }

        attributes.put(ReaStepVO.ATTRIBUTE_ORG_BUN_ID, rs.getInt("OrgBunID"));
        if (rs.wasNull()) {
            logWarningAboutMissingValue.accept("OrgBunID");
        }

        // getDouble returns 0.0 for NULL, so a missing rate or lump sum reads as zero.
        attributes.put(ReaStepVO.ATTRIBUTE_HOURLY_RATE, rs.getDouble("Stundensatz"));

        attributes.put(ReaStepVO.ATTRIBUTE_LUMP_SUM, rs.getDouble("Pauschale"));

        attributes.putValidOrDefaultValue(ReaStepVO.ATTRIBUTE_RES_ID, rs.getInt("RessID"));

        attributes.putValidOrDefaultValue(ReaStepVO.ATTRIBUTE_BUNDLE_VISIBLE, rs.getBoolean("bundleVisible"));

        MutableReaStepData stepData = new MutableReaStepData();
        stepData.putValidOrDefaultValue(ReaStepVO.FIELD_DESC, rs.getString("Description"));

        stepData.putValidOrDefaultValue(ReaStepVO.FIELD_EMAIL_AN, rs.getString("EmailAn"));

        stepData.putValidOrDefaultValue(ReaStepVO.FIELD_EMAIL_BCC, rs.getString("EmailBCC"));

        stepData.putValidOrDefaultValue(ReaStepVO.FIELD_EMAIL_CC, rs.getString("EmailCC"));

        stepData.putValidOrDefaultValue(ReaStepVO.FIELD_EMAIL_IN, rs.getString("EmailIn"));

        // The numeric user ID is turned into the account GUID. A NULL ID is stored as null without
        // a message, and an ID with no account is stored as null with a warning.
        int userID = rs.getInt("UserID");
        if (rs.wasNull()) {
            attributes.put(ReaStepVO.ATTRIBUTE_USER_ID, null);
        } else {
            UserAccount userAccount = HDUsersAndGroups.getUserAccount(userID);
            GUID accountID;
            if (userAccount != null) {
                accountID = userAccount.getID();
            } else {
                accountID = null;
                String msg = String.format("[TicketReadDAO] Could not find account for user with ID \"%d\", which is referenced by rea step with ID \"%d\".", userID, reaStepID);
                HDLogger.warn(msg);
            }
            attributes.put(ReaStepVO.ATTRIBUTE_USER_ID, accountID);
        }

        stepData.putValidOrDefaultValue(ReaStepVO.FIELD_USER_DISPLAY_NAME, rs.getString("DisplayName"));


        // With both times present, the range is used. If start is after end, for example start
        // 10:00 and end 09:00, only the end time is kept. If either time is missing, a warning is
        // logged and 0 is used.
        Timestamp startTime = rs.getTimestamp("StartZeit");
        Timestamp endTime = rs.getTimestamp("EndZeit");
        if (startTime != null && endTime != null) {
            ProcessingTime processingTime;
            if (startTime.after(endTime)) {
                HDLogger.warn(String.format("[TicketReadDAO] Step %d of ticket %d contains corrupted time data (start is after end), now using only endTime", reaStepID, attributes.get(ReaStepVO.ATTRIBUTE_BUN_ID)));
                processingTime = ProcessingTime.of(endTime.getTime());
            } else {
                processingTime = ProcessingTime.of(startTime, endTime);
            }

            stepData.put(ReaStepVO.FIELD_PROCESSING_TIME, processingTime);
        }
        else {
            logWarningAboutMissingValue.accept("processing time");
            stepData.put(ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of(0L));
        }

        RegisteredTicketFieldsContainer registeredFields = RegisteredTicketFieldsContainer.get();
        // Additional fields are loaded before the default loops below, so the defaults only fill
        // gaps.
        loadReaStepAdditionalFields(rs, reaStepID, stepData, registeredFields);

        // Gives every rea step attribute given to init a value.
        for (ReaStepAttribute<Object> att : this.reaStepAttributes) {
            if (!attributes.containsAttribute(att)) {
                attributes.put(att, att.getDefaultValue());
            }
        }

        // Gives every registered default field a value. Unlike the ticket path, this does not
        // depend on whether null validates.
        for (ReaStepField<Object> field : registeredFields.getReaStepDefaultFields()) {
            if (!stepData.containsField(field)) {
                stepData.put(field, field.getDefaultValue());
            }
        }

        // getInt returns 0 for a NULL length. A step therefore has text only when was or Auftrag
        // is non-empty, or with inetora non-null.
        int length = rs.getInt("textlength");
        int lengthAuftrag = rs.getInt("textlengthAuftrag");
        attributes.put(ReaStepVO.ATTRIBUTE_HAS_TEXT, (length > 0 || lengthAuftrag > 0));
        return ReaStepVO.create(reaStepID, attributes, stepData);
    }

    /**
     * Prefers the Auftrag column, which is present only when the step is a ticket's initial step,
     * and falls back to was.
     */
    private @Nonnull ReaStepTextVO createReaStepTextFromResultSet(
            ResultSet rs, int reaStepId, @Nullable Connection connection) throws SQLException {
        String text = rs.getString("Auftrag");
        if (text == null) {
            text = rs.getString("was");
        }

        // The content counts as HTML when either the ticket flag or the step flag is non-zero. A
        // missing ticket row reads 0.
        boolean htmlContent =
            rs.getInt("aih") != 0 ||
            rs.getInt("rih") != 0;

        List<DuplicateRange> duplicatedContent = loadDuplicatedContent(rs, reaStepId, connection);

        return ReaStepTextVO.of(text, htmlContent, duplicatedContent);
    }

    /**
     * The ReaStepDuplicatedContent column is checked first. Only when it is null or empty, and a
     * connection is given, is the legacy binary consulted. Otherwise the result is an empty list.
     */
    private @Nonnull List<DuplicateRange> loadDuplicatedContent(
            ResultSet rs, int reaStepId, @Nullable Connection connection) throws SQLException {
        String json = rs.getString("ReaStepDuplicatedContent");
        if (json != null && !json.isEmpty()) {
            return deserializeDuplicatedContent(json);
        }

        if (connection != null) {
            return loadDuplicatedContentFromLegacyBinary(reaStepId, connection);
        }
        return Collections.emptyList();
    }

    /**
     * Turns the null that signals a parse failure into an empty list.
     */
    private @Nonnull List<DuplicateRange> deserializeDuplicatedContent(@Nonnull String json) {
        List<DuplicateRange> duplicatedContent = tryDeserializeDuplicatedContent(json);
        return (duplicatedContent == null) ? Collections.emptyList() : duplicatedContent;
    }

    /**
     * Reads duplicated content from the legacy 'reastepdetails' blob and writes it into the
     * column. An empty list is also written when nothing exists, so the next load takes the column
     * path. When the JSON fails to parse, or an IOException or JsonException occurs, nothing is
     * written and the legacy path runs again on the next load.
     */
    private @Nonnull List<DuplicateRange> loadDuplicatedContentFromLegacyBinary(
            int reaStepId, @Nonnull Connection connection) throws SQLException {
        String sql = "SELECT Data FROM tblReaStepBinary WHERE ReaID = ? AND DataKey = ?";
        // The legacy read uses the caller's connection. The migration opens its own connection
        // from the factory, so the UPDATE runs outside the connection whose result set the caller
        // is iterating.
        try (PreparedStatement pstm = connection.prepareStatement(sql)) {
            pstm.setInt(1, reaStepId);
            pstm.setString(2, "reastepdetails");
            try (ResultSet binaryRs = pstm.executeQuery()) {
                if (!binaryRs.next()) {
                    migrateDuplicatedContentToTblRealisierung(reaStepId, Collections.emptyList());
                    return Collections.emptyList();
                }
                try (InputStream binaryStream = binaryRs.getBinaryStream("Data")) {
                    if (binaryStream == null) {
                        migrateDuplicatedContentToTblRealisierung(reaStepId, Collections.emptyList());
                        return Collections.emptyList();
                    }

                    ReaStepPersistenceUnit details = new Json().fromJson(binaryStream, ReaStepPersistenceUnit.class);
                    String jsonData = details.getFields().get("reastepduplicatedcontent");
                    if (jsonData == null || jsonData.isEmpty()) {
                        migrateDuplicatedContentToTblRealisierung(reaStepId, Collections.emptyList());
                        return Collections.emptyList();
                    }

                    List<DuplicateRange> duplicatedContent = tryDeserializeDuplicatedContent(jsonData);
                    if (duplicatedContent == null) {
                        return Collections.emptyList();
                    }
                    migrateDuplicatedContentToTblRealisierung(reaStepId, duplicatedContent);
                    return duplicatedContent;
                } catch (IOException | JsonException ex) {
                    HDLogger.warn("[TicketReadDAO] Could not read legacy duplicated content for reaStep with ID: " + reaStepId + ". Empty list will be used instead.");
                    HDLogger.warn(ex);
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns an empty list for JSON that is null or empty, and null only on a JsonException. This
     * lets the legacy path skip the migration when parsing failed.
     */
    private @Nullable List<DuplicateRange> tryDeserializeDuplicatedContent(@Nonnull String json) {
        try {
            List<DuplicateRange> duplicatedContent = IOFunctions.fromJsonNullable(json,
                new JsonParameterizedType(List.class, new Type[]{DuplicateRange.class}));
            return (duplicatedContent == null || duplicatedContent.isEmpty()) ?
                   Collections.emptyList() : duplicatedContent;
        } catch (JsonException ex) {
            HDLogger.warn("[TicketReadDAO] Could not deserialize ReaStepDuplicatedContent. Empty list will be used instead.");
            HDLogger.warn(ex);
            return null;
        }
    }

    /**
     * Failures are logged and not thrown, so the loaded data is still returned to the reader.
     */
    private void migrateDuplicatedContentToTblRealisierung(
            int reaStepId, @Nonnull List<DuplicateRange> duplicatedContent) {
        String sql = "UPDATE tblRealisierung SET ReaStepDuplicatedContent = ? WHERE ReaID = ?";
        try (Connection con = this.connectionFactory.getConnection();
            PreparedStatement pstm = con.prepareStatement(sql)) {
            pstm.setString(1, new Json().toJson(duplicatedContent));
            pstm.setInt(2, reaStepId);
            pstm.executeUpdate();
        } catch (SQLException ex) {
            HDLogger.warn("[TicketReadDAO] Could not migrate ReaStepDuplicatedContent for reaStep with ID: " + reaStepId + ". Loaded legacy data will still be returned.");
            HDLogger.warn(ex);
        }
    }

    /**
     * A missing or unreadable blob gives replacement details. Each registered additional step
     * field found in the persisted map is parsed, and fields that fail to parse are logged and
     * left unset. No visibility check is made here.
     */
    private void loadReaStepAdditionalFields(ResultSet rs,
                                             int reaStepId,
                                             MutableReaStepData stepData,
                                             RegisteredTicketFieldsContainer registeredFields)
        throws SQLException {

        ReaStepPersistenceUnit details;
        try {
            InputStream inputStream = rs.getBinaryStream("Data");
            if(inputStream == null) {
                HDLogger.debug("[TicketReadDAO] Missing details of reaStep with ID: " + reaStepId + ". Default values will be used instead.");
                details = ReaStepPersistenceUnit.createReplacementForCorruptedData();
            } else {
                details = new Json().fromJson(inputStream, ReaStepPersistenceUnit.class);
            }
        } catch (JsonException | IOException ex) {
            String msg = "[TicketReadDAO] Could not read details of reaStep with ID: " + reaStepId + ". Default values will be used instead.";
            HDLogger.warn(new HelpDeskServerException(msg, ex, HelpDeskErrorCodes.TICKET_DATA_CORRUPTED_DETAILS));
            details = ReaStepPersistenceUnit.createReplacementForCorruptedData();
        }

        HashMap<String, String> persistedAdditionalFields = details.getFields();

        for (ReaStepField<Object> field : registeredFields.getReaStepAdditionalFields()) {
            String fieldKey = field.getKey();
            if (persistedAdditionalFields.containsKey(fieldKey)) {
                String jsonData = persistedAdditionalFields.get(fieldKey);
                try {
                    Object value = IOFunctions.fromJsonNullable(jsonData, field.getGenericType());
                    stepData.putValidOrDefaultValue(field, value);
                } catch (JsonException ex) {
                    //this value will be ignored -> reaStep will be loaded normally
                    String msg = String.format("[TicketReadDAO] Could not deserialize value of field \"%s\" defined for reaStep with ID \"%d\". Default value will be used instead.", fieldKey, reaStepId);
                    HDLogger.warn(msg);
                    HDLogger.warn(ex);
                }
            }
        }
    }
    
    @Override
    public List<Integer> findTicketBundlesInRangeOfTicketIDs(int fromID, int toID) {
        // The three finders share findTicketBundlesBy. Only the date variant has a placeholder, so
        // only it passes a non-null lastModified.
        return findTicketBundlesBy(createWherePartOfSqlStatementThatFindsTicketsById(fromID, toID), null);
    }
    
    @Override
    public List<Integer> findTicketBundlesByDate(long lastModified) {
        return findTicketBundlesBy(createWherePartOfSqlStatementThatFindsTicketsByDate(), lastModified);
    }
    
    @Override
    public List<Integer> findTicketBundlesMarkedAsDeleted() {
        return findTicketBundlesBy(createWherePartOfSqlStatementThatFindsAllTicketsMarkedAsDeleted(), null);
    }
    
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Argument sql is generated without input-strings")
    private List<Integer> findTicketBundlesBy(String wherePartOfSqlStatement, @Nullable Long lastModified) {
        // Joining with tblAuftraege keeps only bundles that have at least one ticket row. DISTINCT
        // removes bundles that match several rows, and the IDs come back ascending.
        String sql = "SELECT DISTINCT tblBuendel.BunID FROM tblBuendel, tblAuftraege " + wherePartOfSqlStatement 
            + " ORDER BY tblBuendel.BunID";
        
        try (Connection con = this.connectionFactory.getConnection();
             PreparedStatement pstm = con.prepareStatement(sql)) {
            
            if (lastModified != null) {
                // Binds the only placeholder, which the date condition provides.
                pstm.setTimestamp(1, new Timestamp(lastModified));
            }
            
            try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)){
                List<Integer> foundTicketBundleIDs = new ArrayList<>();
                while (rs.next()) {
                    foundTicketBundleIDs.add(rs.getInt(1));
                }
                return foundTicketBundleIDs;
            }
        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
    }
    
    /**
     * BETWEEN includes both ends. For example 100 and 200 match bundles 100 through 200, both
     * included.
     */
    public static String createWherePartOfSqlStatementThatFindsTicketsById(int fromID, int toID) {
        return String.format("WHERE tblBuendel.BunID = tblAuftraege.BunID AND tblBuendel.BunID BETWEEN %d AND %d", fromID, toID);
    }
    
    /**
     * Matches bundles whose last change is at or before the bound timestamp.
     */
    public static String createWherePartOfSqlStatementThatFindsTicketsByDate() {
        return "WHERE tblBuendel.BunID = tblAuftraege.BunID AND tblBuendel.BearbeitungsDatum <= ?";
    }
    
    /**
     * Matches bundles whose status equals 400.
     */
    public static String createWherePartOfSqlStatementThatFindsAllTicketsMarkedAsDeleted() {
        return String.format("WHERE (tblBuendel.Status = %d ) AND tblBuendel.BunID = tblAuftraege.BunID", 400);
    }

    /**
     * Both queries format the int resource ID directly into the SQL and run on one Statement, one
     * after the other.
     */
    @Override
    public TicketsInResource listTicketsInResource(int resourceID) {

        try (Connection con = this.connectionFactory.getConnection();
             Statement stm = con.createStatement()) {

            Map<Integer, List<Integer>> ticketIdToSlaveTicketIDs = new HashMap<>();
            // Selects tickets of the resource whose bundle master is also in the resource. Masters
            // map to a list that may stay empty, and slaves are appended under their master's ID.
            // Example: tickets 10 and 11 (BunID 10), both in resource 3, give {10: [11]}.
            String sql = String.format(
                "SELECT AufID, BunID FROM tblAuftraege" +
                    " WHERE ResID=%d AND BunID IN (SELECT AufID FROM tblAuftraege WHERE ResID=%d)", resourceID, resourceID);
            try (ResultSet rs = stm.executeQuery(sql)) {
                while (rs.next()) {
                    int ticketID = rs.getInt(1);
                    int bundleID = rs.getInt(2);
                    if (ticketID == bundleID) {
                        //ticket or master ticket
                        if (!ticketIdToSlaveTicketIDs.containsKey(ticketID)) {
                            ticketIdToSlaveTicketIDs.put(ticketID, new ArrayList<>());
                        }
                    } else {
                        //slave ticket whose master is in the same resource
                        if (!ticketIdToSlaveTicketIDs.containsKey(bundleID)) {
                            ticketIdToSlaveTicketIDs.put(bundleID, new ArrayList<>());
                        }
                        ticketIdToSlaveTicketIDs.get(bundleID).add(ticketID);
                    }
                }
            }

            List<Integer> idsOfSlaveTicketsWithMastersInOtherResources = new ArrayList<>();
            // Tickets of the resource whose BunID is not among the resource's ticket IDs. These
            // are slaves whose master lies in another resource.
            sql = String.format(
                "SELECT AufID FROM tblAuftraege" +
                    " WHERE ResID=%d AND BunID NOT IN (SELECT AufID FROM tblAuftraege WHERE ResID=%d)", resourceID, resourceID);
            try (ResultSet rs = stm.executeQuery(sql)) {
                while (rs.next()) {
                    int ticketID = rs.getInt(1);
                    idsOfSlaveTicketsWithMastersInOtherResources.add(ticketID);
                }
            }

            return new TicketsInResource(ticketIdToSlaveTicketIDs, idsOfSlaveTicketsWithMastersInOtherResources);

        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
    }
    
    /**
     * Result of listTicketsInResource. The map and the list are unmodifiable views, but the
     * per-master lists inside the map are the original ArrayLists.
     */
    public static class TicketsInResource {

        private Map<Integer, List<Integer>> ticketIdToSlaveTicketIDs;
        private List<Integer> idsOfSlaveTicketsWithMastersInOtherResources;

        private TicketsInResource(Map<Integer, List<Integer>> ticketIdToSlaveTicketIDs,
            List<Integer> idsOfSlaveTicketsWithMastersInOtherResources) {

            this.ticketIdToSlaveTicketIDs = Collections.unmodifiableMap(ticketIdToSlaveTicketIDs);
            this.idsOfSlaveTicketsWithMastersInOtherResources = Collections.unmodifiableList(
                idsOfSlaveTicketsWithMastersInOtherResources);
        }

        public Map<Integer, List<Integer>> getTicketIdToSlaveTicketIDs() {
            return ticketIdToSlaveTicketIDs;
        }
        
        public List<Integer> getIDsOfSlaveTicketsWithMastersInOtherResources() {
            return this.idsOfSlaveTicketsWithMastersInOtherResources;
        }
    }
    
    @Override
    public List<Integer> listTicketsWithReferencesToUser(int userID) {
        Set<Integer> result = new HashSet<>();
        // A ticket is returned when the user is its owner, or when the user is the last editor or
        // last changer of the bundle row with the same ID.
        String sql = ""
            + "SELECT tblAuftraege.AufID FROM tblAuftraege\n"
            + "WHERE tblAuftraege.UsrID = ?\n"
            + "\n"
            + "UNION ALL\n"
            + "\n"
            + "SELECT tblBuendel.BunID as AufID\n"
            + "FROM tblBuendel\n"
            + "WHERE tblBuendel.LastEditorID = ? OR tblBuendel.LastChangedByID = ?\n";
        
        // UNION ALL can return the same ID more than once. The HashSet removes duplicates, so the
        // returned list has no guaranteed order.
        try (Connection con = this.connectionFactory.getConnection();
                PreparedStatement pstm = con.prepareStatement(sql)) {
            pstm.setInt(1, userID);
            pstm.setInt(2, userID);
            pstm.setInt(3, userID);

            try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)) {
                while (rs.next()) {
                    result.add(rs.getInt(1));
                }
            }
        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
        
        return new ArrayList<>(result);
    }

    @Override
    public List<Integer> listAutoFinishableTickets(long currentTimeMillis, int requiredIdleDays) {

        // The cutoff is now minus the idle days, cut to midnight by formatting and reparsing in
        // the default time zone. Example: 15:30 with 7 days gives 00:00 of the day seven days
        // earlier.
        Date zeitEnde = new Date(currentTimeMillis - TimeUnit.DAYS.toMillis(requiredIdleDays));
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        try {
            zeitEnde = df.parse(df.format(zeitEnde));
        } catch(ParseException ex){
            // A parse failure is logged and gives an empty result instead of throwing.
            HDLogger.error(ex);
            return new ArrayList<>();
        }

        //For each ticket only the rea step with the highest ID is considered; the ticket is added if that step ended before the idle limit
        String sql = "SELECT tblAuftraege.AufID, tblRealisierung.EndZeit FROM tblAuftraege " +
                "LEFT JOIN tblBuendel ON tblAuftraege.BunID = tblBuendel.BunID " +
                "LEFT JOIN tblRealisierung ON tblRealisierung.OrgBunID = tblAuftraege.AufID " +
                "WHERE tblAuftraege.AufID = tblAuftraege.BunID " +
                "AND tblBuendel.Status = 293" +
                " AND tblRealisierung.AktID IN (SELECT AktID FROM tblAktionen WHERE Status = 293)" +
                " ORDER BY AufID, ReaID DESC";

        List<Integer> result = new ArrayList<>();
        try (Connection con = this.connectionFactory.getConnection();
             PreparedStatement stm = con.prepareStatement(sql);
             ResultSet rs = executeQueryWithToleranceOfTransientExceptions(stm)) {

            // Rows are sorted by AufID and then by ReaID descending, so the first row of each
            // ticket holds its newest matching step. The sentinel only has to differ from the
            // first AufID.
            int lastProcessedAufID = -999;

            while (rs.next()) {
                int aufID = rs.getInt(1);
                // Later rows of a ticket already seen are skipped. This happens even when the
                // first row had a NULL EndZeit, so such a ticket is never added.
                if(lastProcessedAufID == aufID){
                    continue;
                }
                lastProcessedAufID = aufID;

                Timestamp timestamp = rs.getTimestamp(2);
                if(timestamp == null){
                    continue;
                }

                Date actionExecTime = new Date(timestamp.getTime());
                // The comparison is strict, so a step that ended exactly at the cutoff does not
                // qualify.
                if(actionExecTime.compareTo(zeitEnde) < 0){
                    result.add(aufID);
                }

            }
        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
        return result;
    }
    
    /**
     * Used by most single-statement queries in this class. The lambda reruns executeQuery on the
     * same PreparedStatement, and parameters bound earlier stay set for every attempt.
     */
    private ResultSet executeQueryWithToleranceOfTransientExceptions(PreparedStatement pstm)
        throws SQLException {
        
        return DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(
            () -> pstm.executeQuery(), 10, 100);
    }
}
