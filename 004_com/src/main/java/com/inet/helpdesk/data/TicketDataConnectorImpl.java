package com.inet.helpdesk.data;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import srv.ServerUtilities;
import srv.controller.OpenOrderController;
import srv.controller.ticket.Auftrag;

public class TicketDataConnectorImpl implements TicketDataConnector
{
    /**
     * Only bundles with status above 99 and rows with Master <> 0 are returned. tblUser is joined
     * only to require an existing user.
     */
    private static final String SQL_GET_TICKET_OF_SEARCHRESULT =
        "SELECT tblBuendel.Status, tblBuendel.subAuftraege, tblBuendel.Anlagen, tblBuendel.BearbeitungsDatum, tblBuendel.AnfrageDatum, tblBuendel.SummeZeit, tblBuendel.Bearbeiter, tblAuftraege.AufID, tblBuendel.BunFeld1, tblBuendel.BunFeld2, tblBuendel.BunFeld3, tblBuendel.BunFeld4, tblBuendel.Sollzeit, tblAuftraege.spezFeld, tblAuftraege.DeadlineZeit, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.Betreff, tblAuftraege.Auftrag, tblAuftraege.WFID, tblAuftraege.ishtml, tblAuftraege.PriID, tblAuftraege.UsrID, tblAuftraege.ResID, tblAuftraege.KlaID, tblAuftraege.ItiID " //NO I18N
            + ", tblAuftraege.EmailEingang " //NO I18N
            + "FROM tblAuftraege, tblBuendel, tblUser, tblSearchresult " + //NO I18N
            "WHERE tblSearchresult.SearchID = ? AND " + //NO I18N
            "tblBuendel.BunID = tblSearchresult.BunID AND " + //NO I18N
            "tblBuendel.Status > 99 AND " + //NO I18N
            "tblBuendel.BunID = tblAuftraege.BunID AND " + //NO I18N
            "tblAuftraege.Master <> 0 AND " + //NO I18N
            "tblAuftraege.UsrID = tblUser.UsrID "; //NO I18N

    /**
     * Both tables are selected with *, so columns present in both, such as BunID, appear twice in
     * the result set.
     */
    protected static final String SQL_GET_TICKET_FOR_AUFID = "SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND tblAuftraege.BunID = tblBuendel.BunID"; //NO I18N

    private static final String SQL_GET_BLOCKED_EMAILS_FOR_AUFID = "SELECT SperrListe FROM tblBuendel WHERE tblBuendel.BunID = ?"; //NO I18N


    static final String SQL_GET_REASTEPS_FOR_AUFID_SUPPORTER = "SELECT ReaID, BunID, OrgBunID, EndZeit, UserID, DisplayName, Description, ishtml, tblRealisierung.AktID, tblAktionen.Status as aktStatus FROM tblRealisierung INNER JOIN tblAktionen ON tblRealisierung.AktID = tblAktionen.AktID WHERE BunID = ?"; //NO I18N

    /**
     * End users see only actions with UserInVis=0. Steps that originate from this bundle
     * (OrgBunID) are always listed, but the bundle's own steps exclude the listed action IDs. The
     * same ticket ID must be bound to both parameters.
     */
    static final String SQL_GET_REASTEPS_FOR_AUFID_ENDUSER = "SELECT ReaID, BunID, OrgBunID, EndZeit, UserID, DisplayName, Description, ishtml, tblRealisierung.AktID, tblAktionen.Status as aktStatus From tblRealisierung INNER JOIN tblAktionen ON tblRealisierung.AktID = tblAktionen.AktID WHERE tblAktionen.UserInVis=0 AND  (OrgBunID = ? OR (BunID = ? AND tblRealisierung.AktID NOT IN (-17, -16, -15, -14, -13, -10, -8, -6, -5, -4, -2, -1, 3, 4, 5, 6)))"; //NO I18N

    /**
     * A single ID is bound twice, to match the ticket itself or any ticket of that bundle.
     */
    static final String SQL_GET_TICKETS_FOR_BUNID = "SELECT AufID, BunID, AnfReaID, ishtml FROM tblAuftraege WHERE AufID = ? OR BunID = ?"; //NO I18N

    private static final String SQL_GET_REASTEPSRECEIVERS_FOR_AUFID  = "SELECT tblRealisierung.EmailIn, tblRealisierung.EmailAn, tblRealisierung.EmailCC, tblRealisierung.AktID FROM tblRealisierung, tblBuendel, tblAuftraege " + //NO I18N
                                                                            "WHERE tblAuftraege.AufID = ? AND " + //NO I18N
                                                                            "tblAuftraege.BunID = tblBuendel.BunID AND " + //NO I18N
                                                                            "tblBuendel.BunID = tblRealisierung.BunID"; //NO I18N

    /**
     * The LEFT JOIN keeps the step when no ticket uses it as its inquiry step, in which case
     * Auftrag is null.
     */
    private static final String SQL_GET_REASTEP_CONTENT_FOR_REAID = "SELECT was, Auftrag FROM tblRealisierung LEFT JOIN tblAuftraege ON tblRealisierung.ReaID=tblAuftraege.AnfReaID WHERE ReaID = ?"; //NO I18N

    /**
     * The third parameter names one step ID that is included whatever its action status. Results
     * are newest first.
     */
    static final String SQL_GET_REASTEP_CONTENTS_FOR_AUFID_SUPPORTER = "SELECT was, tblRealisierung.ishtml, tblRealisierung.DisplayName, tblRealisierung.ReaID FROM tblRealisierung INNER JOIN tblAktionen ON tblRealisierung.AktID=tblAktionen.AktID WHERE (BunID = ? or OrgBunID = ?) AND (Status >= 100 OR Status = 0 OR tblRealisierung.ReaID = ?) ORDER BY ReaID DESC"; //NO I18N
    /**
     * This matches the supporter variant but also hides actions with UserInVis other than 0.
     */
    static final String SQL_GET_REASTEP_CONTENTS_FOR_AUFID_ENDUSER = "SELECT was, tblRealisierung.ishtml, tblRealisierung.DisplayName, tblRealisierung.ReaID FROM tblRealisierung INNER JOIN tblAktionen ON tblRealisierung.AktID=tblAktionen.AktID WHERE tblAktionen.UserInVis=0 AND (BunID = ? or OrgBunID = ?) AND (Status >= 100 OR Status = 0 OR tblRealisierung.ReaID = ?) ORDER BY ReaID DESC"; //NO I18N

    static final String SQL_UPDATE_HTMLFLAG_FOR_AUFID = "UPDATE tblAuftraege SET ishtml=? WHERE AufID = ?"; //NO I18N

    static final String SQL_UPDATE_INQUIRYTEXT_FOR_AUFID = "UPDATE tblAuftraege SET Auftrag=? WHERE AufID = ?"; //NO I18N

    static final String SQL_UPDATE_REASTEP_CONTENTS_FOR_REASTEPID = "UPDATE tblRealisierung SET was=? WHERE ReaID = ?"; //NO I18N

    static final String SQL_GET_INQUIRYSTEPID_FOR_AUFID = "SELECT AnfReaID FROM tblAuftraege WHERE AufID = ?"; //NO I18N

    static final String SQL_GET_MASTERAUFID_FOR_AUFID = "SELECT BunID FROM tblAuftraege WHERE AufID = ?"; //NO I18N

    private static final String SQL_GET_SYNC_TICKETS_OF_SEARCHRESULT_SELECT = "SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.UsrID, tblAuftraege.DerBetreff, tblAuftraege.PriID, tblBuendel.Status, tblBuendel.BearbeitungsDatum"; //NO I18N
    private static final String SQL_GET_SYNC_TICKETS_OF_SEARCHRESULT_FROM = "FROM tblAuftraege, tblBuendel, tblUser, tblSearchresult"; //NO I18N
    /**
     * Takes one parameter (SearchID). It keeps only rows with Master <> 0 and has no status
     * filter.
     */
    private static final String SQL_GET_SYNC_TICKETS_OF_SEARCHRESULT_WHERE_SUPPORTER =  "WHERE tblSearchresult.SearchID = ? AND " + //NO I18N
                                                                    "tblBuendel.BunID = tblSearchresult.BunID AND " + //NO I18N
                                                                    "tblBuendel.BunID = tblAuftraege.BunID AND " + //NO I18N
                                                                    "tblAuftraege.UsrID = tblUser.UsrID AND tblAuftraege.Master <> 0"; //NO I18N

    /**
     * Takes two parameters, SearchID then the user ID. Bundles with status -200 or lower are
     * excluded.
     */
    private static final String SQL_GET_SYNC_TICKETS_OF_SEARCHRESULT_WHERE_ENDUSER =    "WHERE tblSearchresult.SearchID = ? AND " + //NO I18N
                                                                    "tblBuendel.BunID = tblSearchresult.BunID AND " + //NO I18N
                                                                    "tblBuendel.BunID = tblAuftraege.BunID AND " + //NO I18N
                                                                    "tblAuftraege.UsrID = tblUser.UsrID AND " + //NO I18N
                                                                    "tblUser.UsrID = ? AND tblBuendel.Status>-200"; //NO I18N

    /**
     * %BgrIDs% is not a bind parameter and has to be replaced with the ID list before preparing.
     * Only SearchID is bound.
     */
    private static final String SQL_GET_SYNC_TICKETS_OF_SEARCHRESULT_WHERE_USERGROUP =  "WHERE tblSearchresult.SearchID = ? AND " + //NO I18N
                                                                    "tblBuendel.BunID = tblSearchresult.BunID AND " + //NO I18N
                                                                    "tblBuendel.BunID = tblAuftraege.BunID AND " + //NO I18N
                                                                    "tblAuftraege.UsrID = tblUser.UsrID AND " + //NO I18N
                                                                    "tblUser.BgrID IN (%BgrIDs%) AND tblBuendel.Status>-1"; //NO I18N

    /**
     * %BgrIDs% must be replaced before preparing. The WFID condition keeps tickets outside a
     * workflow or the workflow's own root ticket.
     */
    private static final String SQL_GET_INQUIRIES_OF_USERGROUPS = "SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.Betreff, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblBuendel.*, tblUser.Nachname " + //NO I18N
            "FROM tblAuftraege, tblBuendel, tblUser " + //NO I18N
            "WHERE tblUser.BgrID IN (%BgrIDs%) " + //NO I18N
            "AND tblUser.UsrID = tblAuftraege.UsrID " + //NO I18N
            "AND tblBuendel.BunID = tblAuftraege.BunID " + //NO I18N
            "AND tblBuendel.Status>-200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) " + //NO I18N
            "ORDER BY AufID DESC"; //NO I18N

    /**
     * Takes the user ID as its only parameter. The status and WFID filters match the user group
     * variant.
     */
    private static final String SQL_GET_INQUIRIES_OF_USER = "SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.Betreff, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblBuendel.*, tblUser.Nachname " + //NO I18N
            "FROM tblAuftraege, tblBuendel, tblUser " + //NO I18N
            "WHERE tblAuftraege.UsrID = ? AND tblBuendel.Status>-200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) " + //NO I18N
            "AND tblUser.UsrID = tblAuftraege.UsrID " + //NO I18N
            "AND tblBuendel.BunID = tblAuftraege.BunID " + //NO I18N
            "ORDER BY AufID DESC"; //NO I18N

    private static final String SQL_GET_QUICKTICKETS_ID_AND_NAME = "SELECT QuiID, Bezeichnung FROM tblQuickTicket"; //NO I18N

    private static final String SQL_GET_QUICKTICKET_DATA = "SELECT ResID, PriID, Aufwand, Kategorie, Betreff, BunFeld1, BunFeld2, BunFeld3, BunFeld4, spezFeld, Auftrag, ishtml, BearbeitungsText, ishtmlBT, DefAktID, KlaID, Automails, ItiID FROM tblQuickTicket WHERE QuiID = ?"; //NO I18N


    private final ConnectionFactory connectionFactory;
    private final ServerDataConnector serverDataConnector;
    private final UserDataConnector userDataConnector;
    private final ServerValuesConnector serverValuesConnector;
    private final ServerPluginManager spm;

    /**
     * Double-brace initialization creates an anonymous ArrayList subclass. The list stays mutable
     * and is shared by every user of this constant.
     */
    private static final List<Field> FIELDS_AUFTRAEGE = new ArrayList<Field>(){{
        add(Field.TICKETDATA_TICKETID);
        add(Field.TICKETDATA_RESOURCEID);
        add(Field.TICKETDATA_PRIORITYID);
        add(Field.TICKETDATA_SUBJECT);
        add(Field.TICKETDATA_OWNER);
        add(Field.TICKETDATA_PREVIEW);
        add(Field.TICKETDATA_CATEGORY);
        add(Field.TICKETDATA_SPECIALFIELD);
        add(Field.TICKETDATA_DEADLINE);
        add(Field.TICKETDATA_ITILID);
        add(Field.TICKETDATA_CLASSIFICATIONID);
    }};

    private static final List<Field> FIELDS_BUENDEL = new ArrayList<Field>(){{
        add(Field.TICKETDATA_STATUSID);
        add(Field.TICKETDATA_TICKETFIELD1);
        add(Field.TICKETDATA_TICKETFIELD2);
        add(Field.TICKETDATA_TICKETFIELD3);
        add(Field.TICKETDATA_TICKETFIELD4);
        add(Field.TICKETDATA_TICKETFIELD5);
        add(Field.TICKETDATA_TICKETFIELD6);
        add(Field.TICKETDATA_TICKETFIELD7);
        add(Field.TICKETDATA_DUETIME);
        add(Field.TICKETDATA_DISPATCHERID);
    }};

    private static final List<Field> FIELDS_USERDATA_TRIGGER = new ArrayList<Field>(){{
        add(Field.USERDATA_USERNAME);
        add(Field.USERDATA_LASTNAME);
        add(Field.USERDATA_FIRSTNAME);
        add(Field.USERDATA_COMPUTERNAME);

        add(Field.USERDATA_LANGUAGE);
        add(Field.USERDATA_EMAIL);
        add(Field.USERDATA_TELEPHONE);
        add(Field.USERDATA_ROOM);
        add(Field.USERDATA_DEPARTMENT);
        add(Field.USERDATA_COSTCENTRE);
        add(Field.USERDATA_LOCATION);
        add(Field.USERDATA_GROUP);
        add(Field.USERDATA_USERFIELD1);
        add(Field.USERDATA_USERFIELD2);
        add(Field.USERDATA_USERFIELD3);
        add(Field.USERDATA_USERFIELD4);
        add(Field.USERDATA_USERFIELD5);
    }};
    private final static ConfigValue<Boolean> MAIL_AUTORISIERUNG_USER = new ConfigValue<>(HDConfigKeys.MAIL_AUTORISIERUNG_USER ); //NO I18N
    private final static ConfigValue<Boolean> MAIL_BEENDEN_USER = new ConfigValue<>(HDConfigKeys.MAIL_BEENDEN_USER ); //NO I18N
    private final static ConfigValue<String> SPERRLIST = new ConfigValue<>(HDConfigKeys.SPERRLIST ); //NO I18N
    private final static ConfigValue<String> CLIENT_MAIL = new ConfigValue<>(HDConfigKeys.CLIENT_MAIL ); //NO I18N
    private final static ConfigValue<String> MAIL_HOST = new ConfigValue<>(HDConfigKeys.MAIL_HOST ); //NO I18N

    public TicketDataConnectorImpl( ConnectionFactory connectionFactory,
                                    ServerDataConnector serverDataConnector,
                                    UserDataConnector userDataConnector,
                                    ServerValuesConnector serverValuesConnector,
                                    ServerPluginManager spm) {
        this.connectionFactory = connectionFactory;
        this.serverDataConnector = serverDataConnector;
        this.userDataConnector = userDataConnector;
        this.serverValuesConnector = serverValuesConnector;
        this.spm = spm;
    }

    /**
     * Throws when no user is logged in. The orders are limited to the resources returned for that
     * user's ID.
     */
    private ArrayList<Auftrag> getOrdersForGroup(GroupingParameter parameters, boolean onlyOwnResources) throws ServerDataException {
        UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentAccount == null) {
            throw new ServerDataException(new IllegalArgumentException("No user is logged in.")); //NO I18N
        }
        int[] requestedResources = ServerUtilities.getOpenOrderController().getResources(HDUsersAndGroups.getUserID(currentAccount),
                !onlyOwnResources);
        ArrayList<Auftrag> ordersForTyp = ServerUtilities.getOpenOrderController()
                .getOrdersForType(parameters.getFirstGroupType() == -1 ? null : OpenOrderController.getFieldForId(parameters.getFirstGroupType()),
                        parameters.getFirstGroupValue(),
                        parameters.getSecondGroupType() == -1 ? null : OpenOrderController.getFieldForId(parameters.getSecondGroupType()),
                        parameters.getSecondGroupValue(),
                        requestedResources);
        return ordersForTyp;
    }

    /**
     * Lazy loads tickets for a certain classification type. The first tickets
     * are returned filled with the data and the rest only with the minimal data needed
     * to identify them post load on the client side, but do not have their data filled.
     *
     * @param context The context identifying which session and user requested
     * @param firstGroupType the first type of classification
     * @param firstGroupValue the first type of classification value
     * @param secondGroupType the second type of classification (might be -1)
     * @param secondGroupValue the second type of classification value (might be null)
     * @param afterTicketId return all tickets in the group afer this ticket id (used for paging)
     * @param sorting sort all tickets by this order
     * @param numberOfTickets the total number of tickets (inclusive already filled ones) that should be delivered
     * @return a list of complete and incomplete Tickets
     * @throws ServerDataException on underlying exception or on data error
     */
    @Override
    public ArrayList<Ticket> getTickets( ContextType context, int firstGroupType, String firstGroupValue, int secondGroupType, String secondGroupValue,
                                         int afterTicketId, Sorting sorting, int numberOfTickets, boolean onlyOwnResources ) throws ServerDataException
    {
        GroupingParameter parameters = new TicketDataConnector.GroupingParameter( firstGroupType, firstGroupValue, secondGroupType, secondGroupValue );
        ArrayList<Auftrag> ordersForTyp = getOrdersForGroup( parameters, onlyOwnResources);
        return getChunkedPreFilledTickets(context, ordersForTyp, sorting, afterTicketId, numberOfTickets);
    }



    /**
     * Loads all tickets fitting the grouping data and prepares them for sending it via the sync call.
     * The first tickets are returned filled with the data if the client does not know them or knows
     * a different version of them. All other tickets are returned as incomplete.
     *
     * @param context The context identifying which session and user requested
     * @param grouping The parameters how to filter the results
     * @param sorting sort all tickets by this order
     * @param numberOfTickets the number of first tickets that may be delivered filled with data
     * @param knownTickets a map with the known tickets and their version to filter unused data
     * @param onlyOwnResources if true then only tickets from resources the users is contact for are loaded
     * @return a list of complete and incomplete Tickets
     * @throws ServerDataException on underlying exception or on data error
     */
    @Override
    public ArrayList<Ticket> getTicketsSync( ContextType context, GroupingParameter grouping, Sorting sorting, int numberOfTickets,
                                             Map<Integer, Integer> knownTickets, boolean onlyOwnResources) throws ServerDataException
    {
        ArrayList<Auftrag> ordersForTyp = getOrdersForGroup( grouping, onlyOwnResources );
        return convertAndFillAuftragToTicket( context, sorting, numberOfTickets, knownTickets, ordersForTyp );
    }

    @Override
    public ArrayList<Ticket> getTicketsSync( ContextType context, List<Integer> idsOfTicketsToBeIncludedInResult, Sorting sorting,
                                             int numberOfTickets, Map<Integer, Integer> knownTickets, boolean onlyOwnResources, int sessionId)
        throws ServerDataException
    {
        // The call is refused without a logged-in account, because the resource list is derived
        // from that user.
        UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentAccount == null) {
            throw new ServerDataException(new IllegalArgumentException("No user is logged in.")); //NO I18N
        }

        final OpenOrderController controller = ServerUtilities.getOpenOrderController();
        // The flag is passed inverted to the controller, as in getOrdersForGroup.
        int[] resources = controller.getResources( HDUsersAndGroups.getUserID(currentAccount), !onlyOwnResources);

        ArrayList<Auftrag> auftraege = new ArrayList<>();

        for (int ticketId : idsOfTicketsToBeIncludedInResult) {
            Auftrag auf = controller.getAuftrag(ticketId);
            // IDs the controller does not know, or whose order is not in the allowed resources,
            // are dropped without notice.
            if (auf != null && OpenOrderController.orderAvailable(resources, auf)) {
                auftraege.add(auf);
            }
        }

        try {
            // Inquiries of the session are added to the open orders. A ServerDataException here is
            // swallowed, leaving only the open orders in the result.
            ArrayList<Auftrag> ordersForTyp = getInquiriesForGroup(new GroupingParameter(0, null, 0, null),
                                                                     sessionId);

            // Only inquiries whose order ID was requested are kept. List.contains is a linear scan
            // for each inquiry.
            auftraege.addAll( ordersForTyp.stream()
                                            .filter(a -> idsOfTicketsToBeIncludedInResult.contains( a.getOrderID() ))
                                            .collect(Collectors.toList())
            );
        } catch (ServerDataException ignored) {}

        ArrayList<Ticket> result = convertAndFillAuftragToTicket(context, sorting, numberOfTickets, knownTickets, auftraege);
        return result;
    }

    private ArrayList<Ticket> convertAndFillAuftragToTicket( ContextType context,
                                                             Sorting sorting,
                                                             int numberOfTickets,
                                                             Map<Integer, Integer> knownTickets,
                                                             ArrayList<Auftrag> ordersForTyp)
        throws ServerDataException
    {
        if (sorting != null) {
            AuftragsSorter sorter = new AuftragsSorter(sorting.getSortField(), sorting.getSortType(), sorting.getClientLanguage(), sorting.getGroupByLastSync());
            // This sorts the caller's list in place before positions are counted, so "first
            // numberOfTickets" follows the requested order. With null sorting the controller's
            // order is kept.
            Collections.sort(ordersForTyp, sorter.getComparator());
        }

        // create the result
        ArrayList<Ticket> tickets = new ArrayList<>( ordersForTyp.size() );
        // This is kept apart from tickets so only the filled ones get the preview lookup.
        ArrayList<Ticket> filledTickets = new ArrayList<>();

        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;

        try {
            con = connectionFactory.getConnection();

            pst = con.prepareStatement( SQL_GET_TICKET_FOR_AUFID );

            for ( int i = 0; i < ordersForTyp.size(); i++ )
            {
                Auftrag auf = ordersForTyp.get( i );
                // knownTickets must not be null. It is keyed by ticket ID, while the query below
                // is bound with the order ID.
                Integer clientVersion = knownTickets.get( auf.getTicketID() );
                Ticket ticket = null;

                // Only the first numberOfTickets positions in sort order are loaded from the
                // database, and only when the client has no version or a different one. All others
                // become placeholders. For example, with numberOfTickets 2 and known versions
                // {5→3}, ticket 5 at version 3 in position 0 stays a placeholder, but at version 4
                // it is loaded.
                if ( i < numberOfTickets && (clientVersion == null || clientVersion != auf.getVersion())) {

                    pst.setInt( 1, auf.getOrderID() );

                    rs = pst.executeQuery();
                    try
                    {
                        // If no row matches, the ticket stays null and is skipped below, so the
                        // result can be shorter than ordersForTyp.
                        if ( rs.next() )
                        {
                            // The Auftrag's version is stored in the ticket so the next sync can
                            // compare it with the client's version.
                            ticket = getTicketForResultSet( rs, con, false, auf.getVersion() );

                            filledTickets.add( ticket );
                        }
                    }
                    finally
                    {
                        // The statement is reused for every ticket, so each result set is closed
                        // before the next execute.
                        rs.close();
                    }
                } else {
                    // The placeholder carries only version and order ID, with -1 and null
                    // elsewhere, so the client can request the data later.
                    ticket = new Ticket( auf.getVersion(), auf.getOrderID(), -1, null, null, -1, -1 );
                }

                if ( ticket != null )
                {
                    tickets.add( ticket );
                }
            }
        } catch ( SQLException ex ) {
            throw new ServerDataException( ex );
        } finally {
            // The connection, statement and last result set are released on both success and
            // SQLException.
            ServerDataConnectorImpl.closeAll( con, pst, rs );
        }

        // Previews are set in one pass after the connection is released, only for tickets loaded
        // with data, and the call is skipped when none were.
        if (filledTickets.size() > 0) {
            setNewestReastepContentForPreview( context, filledTickets.toArray(new Ticket[filledTickets.size()]) );
        }

        return tickets;
    }

    //gets the max version and the count of all tickets in the group defined by the param
    @Override
    public GroupVersionID getGroupVersion( GroupingParameter grouping, boolean onlyOwnResources, boolean inquiries, int sessionId )
        throws ServerDataException
    {
        // For inquiries onlyOwnResources is not used, and for open orders sessionId is not used.
        ArrayList<Auftrag> orders = inquiries ? getInquiriesForGroup(grouping, sessionId)
                                              : getOrdersForGroup(grouping, onlyOwnResources);

        // Starting at 0 means an empty group, or one with only negative versions, reports version
        // 0. For versions 3, 7 and 5 the result is version 7 and count 3.
        int maxVersion = 0;
        int count = 0;

        // A null list gives version 0 and count 0, the same as an empty one.
        if (orders != null) {
            for (Auftrag order : orders) {
                maxVersion = Math.max(maxVersion, order.getVersion());
            }

            count = orders.size();
        }

        return new GroupVersionID( maxVersion, count );
    }

}
