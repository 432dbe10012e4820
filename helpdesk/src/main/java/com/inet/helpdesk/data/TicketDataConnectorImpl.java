/*
 * Reads, creates and changes help desk tickets over JDBC, using tblAuftraege, tblBuendel,
 * tblRealisierung, tblSearchresult and related tables, and keeps the in-memory order controller,
 * the inquiry data in ServerUtilities.conti, the search indexer and open views in step with each
 * write. List views start from a source of Auftrag objects: controller groups, group or user SQL,
 * stored search results or dispatcher inquiries. convertAndFillAuftragToTicket turns them into
 * Tickets, fully loading only the first ones the client lacks and reading the newest step text as
 * their preview. Writes run through setTicketFields, createReaStepForAction and
 * changeTicketStatus, followed by notify and refresh calls. createReaStepForAction works on a
 * connection its caller owns, while the status change it triggers opens its own. Mail helpers
 * build reply receivers and sender choices from step addresses, mail accounts, resources and block
 * lists.
 */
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
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import java.sql.Timestamp;
import java.util.Date;
import srv.controller.MetaController;
import srv.controller.ticket.attributes.Category;
import srv.controller.ticket.attributes.Classification;
import srv.controller.ticket.attributes.Itil;
import srv.controller.ticket.attributes.LastEditor;
import srv.controller.ticket.attributes.Priority;
import srv.controller.ticket.attributes.Resource;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.utils.SubListTaskExecutor;
import javax.annotation.Nonnull;
import srv.SpecialSqlCommand;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.shared.model.Actions;
import java.util.Comparator;
import java.util.Iterator;
import srv.controller.UserSession;
import srv.controller.ticket.attributes.UserDefined;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.data.TicketViewController;
import com.inet.helpdesk.core.model.ticket.QuickTicket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionFilter;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinitionImpl;
import java.io.IOException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Consumer;
import com.inet.helpdesk.core.model.ticket.BillingInformation;
import com.inet.helpdesk.core.model.ticket.TicketActionFilter;
import com.inet.helpdesk.core.model.ticket.TicketActionHandler;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;
import java.math.BigDecimal;
import java.util.Vector;
import java.util.function.BiConsumer;
import javax.mail.internet.AddressException;
import srv.mail.Mail;
import com.inet.helpdesk.core.model.ticket.EmailReceiverAdder;
import com.inet.helpdesk.core.model.ticket.SenderInformation;
import com.inet.id.GUID;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.user.search.SearchTagActive;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.general.FieldSetting;
import com.inet.helpdesk.shared.model.DataField;
import java.sql.CallableStatement;
import java.util.StringTokenizer;
import srv.automatic.trigger.TriggerHandler;
import srv.controller.ticket.attributes.Usergroup;

/**
 * Database based implementation of the ticket data connector.
 * Reads tickets from the help desk tables for group views and stored searches. Each method opens
 * its own connection from the connection factory and closes it before returning.
 * Implements TicketDataConnector over JDBC. Each public method takes its own connection from the
 * connection factory and closes it in a finally block through ServerDataConnectorImpl.closeAll, so
 * callers never receive an open connection.
 */
public class TicketDataConnectorImpl implements TicketDataConnector
{
    /**
     * Joins a stored search result to its tickets and keeps only rows with Status above 99 and a
     * nonzero Master, so status-0 rows and non-master rows never appear. The column list covers
     * every column getTicketForResultSet reads, including Auftrag, EmailEingang, Sollzeit and
     * AnfrageDatum. getSearchedTickets runs the same text written inline.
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
     * Loads every column of one tblAuftraege row together with its tblBuendel row.
     * convertAndFillAuftragToTicket prepares it once per call and runs it again for each ticket it
     * fills. The same text appears inline in several methods that need the full row, such as
     * getTicket and setNewestReastepContentForPreview.
     */
    protected static final String SQL_GET_TICKET_FOR_AUFID = "SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND tblAuftraege.BunID = tblBuendel.BunID"; //NO I18N

    /**
     * Reads the per-ticket block list column. getReceivers runs the same text inline and splits
     * its ';'-separated entries into the blocked addresses.
     */
    private static final String SQL_GET_BLOCKED_EMAILS_FOR_AUFID = "SELECT SperrListe FROM tblBuendel WHERE tblBuendel.BunID = ?"; //NO I18N


    /**
     * Supporter form of the step query: every step stored under the given BunID together with its
     * action's Status as aktStatus, with no visibility filter.
     */
    static final String SQL_GET_REASTEPS_FOR_AUFID_SUPPORTER = "SELECT ReaID, BunID, OrgBunID, EndZeit, UserID, DisplayName, Description, ishtml, tblRealisierung.AktID, tblAktionen.Status as aktStatus FROM tblRealisierung INNER JOIN tblAktionen ON tblRealisierung.AktID = tblAktionen.AktID WHERE BunID = ?"; //NO I18N

    /**
     * End-user form: only steps whose action has UserInVis 0, and of those either steps that came
     * from the ticket through OrgBunID or steps stored under the BunID whose AktID is outside the
     * fixed list. It needs two parameters, the ticket id and the BunID.
     */
    static final String SQL_GET_REASTEPS_FOR_AUFID_ENDUSER = "SELECT ReaID, BunID, OrgBunID, EndZeit, UserID, DisplayName, Description, ishtml, tblRealisierung.AktID, tblAktionen.Status as aktStatus From tblRealisierung INNER JOIN tblAktionen ON tblRealisierung.AktID = tblAktionen.AktID WHERE tblAktionen.UserInVis=0 AND  (OrgBunID = ? OR (BunID = ? AND tblRealisierung.AktID NOT IN (-17, -16, -15, -14, -13, -10, -8, -6, -5, -4, -2, -1, 3, 4, 5, 6)))"; //NO I18N

    /**
     * Matches the ticket's own row by AufID and every row whose BunID equals the given id, so a
     * master id also returns the rows stored under it.
     */
    static final String SQL_GET_TICKETS_FOR_BUNID = "SELECT AufID, BunID, AnfReaID, ishtml FROM tblAuftraege WHERE AufID = ? OR BunID = ?"; //NO I18N

    /**
     * Collects the stored sender, to and cc address columns plus AktID of all steps that share the
     * ticket's BunID.
     */
    private static final String SQL_GET_REASTEPSRECEIVERS_FOR_AUFID  = "SELECT tblRealisierung.EmailIn, tblRealisierung.EmailAn, tblRealisierung.EmailCC, tblRealisierung.AktID FROM tblRealisierung, tblBuendel, tblAuftraege " + //NO I18N
                                                                            "WHERE tblAuftraege.AufID = ? AND " + //NO I18N
                                                                            "tblAuftraege.BunID = tblBuendel.BunID AND " + //NO I18N
                                                                            "tblBuendel.BunID = tblRealisierung.BunID"; //NO I18N

    /**
     * The LEFT JOIN finds a tblAuftraege row only when this step is some ticket's inquiry step
     * (AnfReaID), so Auftrag is null for all other steps. getReaStepContent uses that to prefer
     * the inquiry text over was.
     */
    private static final String SQL_GET_REASTEP_CONTENT_FOR_REAID = "SELECT was, Auftrag FROM tblRealisierung LEFT JOIN tblAuftraege ON tblRealisierung.ReaID=tblAuftraege.AnfReaID WHERE ReaID = ?"; //NO I18N

    /**
     * The third parameter is the inquiry step id, which passes even when its action Status is
     * neither 0 nor at least 100. Rows come newest first so the first usable one is the latest
     * text entry.
     */
    static final String SQL_GET_REASTEP_CONTENTS_FOR_AUFID_SUPPORTER = "SELECT was, tblRealisierung.ishtml, tblRealisierung.DisplayName, tblRealisierung.ReaID FROM tblRealisierung INNER JOIN tblAktionen ON tblRealisierung.AktID=tblAktionen.AktID WHERE (BunID = ? or OrgBunID = ?) AND (Status >= 100 OR Status = 0 OR tblRealisierung.ReaID = ?) ORDER BY ReaID DESC"; //NO I18N
    /**
     * Same as the supporter form with the extra UserInVis=0 condition, so end users only get steps
     * whose action is visible to them.
     */
    static final String SQL_GET_REASTEP_CONTENTS_FOR_AUFID_ENDUSER = "SELECT was, tblRealisierung.ishtml, tblRealisierung.DisplayName, tblRealisierung.ReaID FROM tblRealisierung INNER JOIN tblAktionen ON tblRealisierung.AktID=tblAktionen.AktID WHERE tblAktionen.UserInVis=0 AND (BunID = ? or OrgBunID = ?) AND (Status >= 100 OR Status = 0 OR tblRealisierung.ReaID = ?) ORDER BY ReaID DESC"; //NO I18N

    /**
     * Takes 1 or 0 for the flag, as written by updateHtmlFlag.
     */
    static final String SQL_UPDATE_HTMLFLAG_FOR_AUFID = "UPDATE tblAuftraege SET ishtml=? WHERE AufID = ?"; //NO I18N

    /**
     * Inquiry text is stored in tblAuftraege.Auftrag rather than in a step row, so changes to the
     * inquiry step must go here.
     */
    static final String SQL_UPDATE_INQUIRYTEXT_FOR_AUFID = "UPDATE tblAuftraege SET Auftrag=? WHERE AufID = ?"; //NO I18N

    /**
     * Text of any step other than the inquiry step.
     */
    static final String SQL_UPDATE_REASTEP_CONTENTS_FOR_REASTEPID = "UPDATE tblRealisierung SET was=? WHERE ReaID = ?"; //NO I18N

    /**
     * AnfReaID is the step id of the ticket's inquiry; comparing a step id with it tells whether
     * that step is the inquiry.
     */
    static final String SQL_GET_INQUIRYSTEPID_FOR_AUFID = "SELECT AnfReaID FROM tblAuftraege WHERE AufID = ?"; //NO I18N

    /**
     * For a ticket that is not a master, createReaStepForAction reads this BunID as the master
     * ticket id and stores new steps under it.
     */
    static final String SQL_GET_MASTERAUFID_FOR_AUFID = "SELECT BunID FROM tblAuftraege WHERE AufID = ?"; //NO I18N

    /**
     * Only the columns getAuftragForRS reads from the row; the full data is loaded later by id in
     * convertAndFillAuftragToTicket.
     */
    private static final String SQL_GET_SYNC_TICKETS_OF_SEARCHRESULT_SELECT = "SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.UsrID, tblAuftraege.DerBetreff, tblAuftraege.PriID, tblBuendel.Status, tblBuendel.BearbeitungsDatum"; //NO I18N
    /**
     * Includes tblUser so the end-user forms can filter by owner or by the owner's group.
     */
    private static final String SQL_GET_SYNC_TICKETS_OF_SEARCHRESULT_FROM = "FROM tblAuftraege, tblBuendel, tblUser, tblSearchresult"; //NO I18N
    /**
     * Supporter filter: the only parameter is the search id, and only rows with a nonzero Master
     * are kept.
     */
    private static final String SQL_GET_SYNC_TICKETS_OF_SEARCHRESULT_WHERE_SUPPORTER =  "WHERE tblSearchresult.SearchID = ? AND " + //NO I18N
                                                                    "tblBuendel.BunID = tblSearchresult.BunID AND " + //NO I18N
                                                                    "tblBuendel.BunID = tblAuftraege.BunID AND " + //NO I18N
                                                                    "tblAuftraege.UsrID = tblUser.UsrID AND tblAuftraege.Master <> 0"; //NO I18N

    /**
     * End-user filter: parameter 2 is the user id, and rows with Status -200 or lower are dropped.
     */
    private static final String SQL_GET_SYNC_TICKETS_OF_SEARCHRESULT_WHERE_ENDUSER =    "WHERE tblSearchresult.SearchID = ? AND " + //NO I18N
                                                                    "tblBuendel.BunID = tblSearchresult.BunID AND " + //NO I18N
                                                                    "tblBuendel.BunID = tblAuftraege.BunID AND " + //NO I18N
                                                                    "tblAuftraege.UsrID = tblUser.UsrID AND " + //NO I18N
                                                                    "tblUser.UsrID = ? AND tblBuendel.Status>-200"; //NO I18N

    /**
     * The %BgrIDs% marker must be replaced by a comma list of group ids before the text is
     * prepared; only rows with Status above -1 are kept.
     */
    private static final String SQL_GET_SYNC_TICKETS_OF_SEARCHRESULT_WHERE_USERGROUP =  "WHERE tblSearchresult.SearchID = ? AND " + //NO I18N
                                                                    "tblBuendel.BunID = tblSearchresult.BunID AND " + //NO I18N
                                                                    "tblBuendel.BunID = tblAuftraege.BunID AND " + //NO I18N
                                                                    "tblAuftraege.UsrID = tblUser.UsrID AND " + //NO I18N
                                                                    "tblUser.BgrID IN (%BgrIDs%) AND tblBuendel.Status>-1"; //NO I18N

    /**
     * Tickets of all users in the given groups, newest AufID first. Rows with Status -200 or lower
     * are dropped, and only rows whose WFID is null or equal to their own AufID are kept.
     */
    private static final String SQL_GET_INQUIRIES_OF_USERGROUPS = "SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.Betreff, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblBuendel.*, tblUser.Nachname " + //NO I18N
            "FROM tblAuftraege, tblBuendel, tblUser " + //NO I18N
            "WHERE tblUser.BgrID IN (%BgrIDs%) " + //NO I18N
            "AND tblUser.UsrID = tblAuftraege.UsrID " + //NO I18N
            "AND tblBuendel.BunID = tblAuftraege.BunID " + //NO I18N
            "AND tblBuendel.Status>-200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) " + //NO I18N
            "ORDER BY AufID DESC"; //NO I18N

    /**
     * Same selection for one owner given as parameter 1 instead of a group list.
     */
    private static final String SQL_GET_INQUIRIES_OF_USER = "SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.Betreff, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblBuendel.*, tblUser.Nachname " + //NO I18N
            "FROM tblAuftraege, tblBuendel, tblUser " + //NO I18N
            "WHERE tblAuftraege.UsrID = ? AND tblBuendel.Status>-200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) " + //NO I18N
            "AND tblUser.UsrID = tblAuftraege.UsrID " + //NO I18N
            "AND tblBuendel.BunID = tblAuftraege.BunID " + //NO I18N
            "ORDER BY AufID DESC"; //NO I18N

    /**
     * Id and name of every quick ticket, as read by getAllQuickTickets.
     */
    private static final String SQL_GET_QUICKTICKETS_ID_AND_NAME = "SELECT QuiID, Bezeichnung FROM tblQuickTicket"; //NO I18N

    /**
     * Stored values of one quick ticket; createNewTicketWithQuickTicket reads its columns by
     * position in this order.
     */
    private static final String SQL_GET_QUICKTICKET_DATA = "SELECT ResID, PriID, Aufwand, Kategorie, Betreff, BunFeld1, BunFeld2, BunFeld3, BunFeld4, spezFeld, Auftrag, ishtml, BearbeitungsText, ishtmlBT, DefAktID, KlaID, Automails, ItiID FROM tblQuickTicket WHERE QuiID = ?"; //NO I18N


   /** the connection factory to create connections */
    private final ConnectionFactory connectionFactory;

    /**
     * Turns a missing login into a ServerDataException, so callers such as changeTicketStatus,
     * getReceivers and getTicketPermissionsInfo can use the returned account without a null check.
     */
    private UserAccount getCurrentUserAccountOrThrow() throws ServerDataException
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if (account == null)
        {
            throw new ServerDataException(new IllegalStateException("No user is logged in."));
        }
        return account;
    }

    /**
     * Create a new ticket based on the field settings and default values. Values given in the fields
     * overrule the default values.
     *
     * @param contextType The context type from where the ticket is created. For end users the trigger and the
     *            dispatching by category or user group are applied.
     * @param supporter The account that creates the ticket. It is required.
     * @param targetUser The owner of the new ticket. If <code>null</code> the user id from the fields is used.
     * @param fields the field values by field name
     * @param htmlFields the names of the fields with HTML content
     * @param shouldDispatch if the inquiry should be dispatched directly
     * @param consumer an optional action that is called when the ticket has been created and before the ticket status is changed
     * @return the ticket meta data object of the created ticket
     * @throws ServerDataException if the ticket could not be created
     */
    @Override
    public Ticket createNewTicket( ContextType contextType,
                                   UserAccount supporter,
                                   UserAccount targetUser,
                                   HashMap<String, String> fields,
                                   ArrayList<String> htmlFields,
                                   boolean shouldDispatch,
                                   Consumer<Ticket> consumer ) throws ServerDataException
    {
        // The supporter supplies the creator id, the display names and the context for default
        // values, so a null supporter is rejected before anything is read.
        if( supporter == null )
        {
            throw new ServerDataException( new IllegalArgumentException( "No valid supporter provided!" ) );
        }
        // use fields to read additional values
        int usrID = 0;
        // An explicit target user wins. Otherwise the owner id is parsed from USERDATA_USERID in
        // the map; a missing value also ends in NumberFormatException, because
        // Integer.parseInt(null) throws it, and both cases are reported as a missing owner.
        if( targetUser != null )
        {
            usrID = HDUsersAndGroups.getUserID( targetUser );
        }
        else
        {
            String userIdStr = fields.get( Field.USERDATA_USERID.name() );
            try
            {
                usrID = Integer.parseInt( userIdStr );
            }
            catch( NumberFormatException ex )
            {
                throw new ServerDataException( new IllegalArgumentException( "An owner for the ticket is required!" ) );
            }
            targetUser = HDUsersAndGroups.getUserAccount( usrID );
        }
        // Also catches an id from the map for which no account was found.
        if( targetUser == null )
        {
            throw new ServerDataException( new IllegalArgumentException( "A valid owner for the ticket is required!" ) );
        }
        // End users do not choose a resource, so a category that has a resource with a positive id
        // puts that id into the fields and forces dispatching.
        if( contextType == ContextType.enduser )
        {
            String kategorie = fields.get( Field.TICKETDATA_CATEGORY.name() );
            if( kategorie != null )
            {
                // The category text is matched through its compare string; a key of -1 is treated
                // as no match and skips the attribute lookup.
                int categoryKey = ServerUtilities.getOpenOrderController().getKey(
                                                                                   new Category( kategorie ).getCompareString(),
                                                                                   Auftrag.Field.KATEGORIE,
                                                                                   true );
                if( categoryKey != -1 )
                {
                    Category category = ServerUtilities.getOpenOrderController().getAttribute( Category.class,
                                                                                               categoryKey );
                    if( category != null )
                    {
                        int categoryResId = category.getResId();
                        if( categoryResId > 0 )
                        {
                            fields.put( Field.TICKETDATA_RESOURCEID.name(), String.valueOf( categoryResId ) );
                            shouldDispatch = true;
                        }
                    }
                }
            }
            // Only when the category gave no resource, the default authorisation resource of the
            // owner's user group is tried the same way, again forcing dispatching when it is
            // positive.
            if( !shouldDispatch )
            {
                // The group id is stored on the account as an Integer; when it is null no group
                // fallback is tried and the ticket stays undispatched.
                Integer bgrObj = (Integer)targetUser.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
                if( bgrObj != null )
                {
                    Usergroup usergroup = ServerUtilities.getOpenOrderController().getAttribute( Usergroup.class,
                                                                                                 bgrObj.intValue() );
                    if( usergroup != null )
                    {
                        int authorisationResource = usergroup.getDefaultAuthorisationResource();
                        if( authorisationResource > 0 )
                        {
                            fields.put( Field.TICKETDATA_RESOURCEID.name(), String.valueOf( authorisationResource ) );
                            shouldDispatch = true;
                        }
                    }
                }
            }
        }

        String plainText = null;
        String previewField = fields.get( Field.TICKETDATA_PREVIEW.name() );
        // The preview's HTML flag comes from htmlFields and is later written as the new ticket's
        // ishtml value.
        boolean htmlContent = htmlFields != null && htmlFields.contains( Field.TICKETDATA_PREVIEW.name() );
        String subjectField = fields.get( Field.TICKETDATA_SUBJECT.name() );
        // Without a subject one is derived from the body text: cut at the first '.' or line break
        // if it sits at index 5 or later, else take up to 255 characters. Example: "Printer
        // broken. Please help" has its dot at 14 and gives "Printer broken"; "Hi. Printer broken"
        // has the dot at 2 and no line break, so the whole text is used before the 50-character
        // cut.
        if( subjectField == null || subjectField.length() == 0 )
        {
            if( previewField != null && previewField.length() > 0 )
            {
                // HTML text is converted to plain text first so that tags do not end up in the
                // subject or shift the '.' and line-break positions.
                plainText = htmlContent ? HtmlConverter.html2text( previewField ) : previewField;
                int pointIndex = plainText.indexOf( '.' );
                int breakIndex = plainText.indexOf( '\n' );
                if( pointIndex >= 5 )
                {
                    subjectField = plainText.substring( 0, pointIndex );
                }
                else if( breakIndex >= 5 )
                {
                    subjectField = plainText.substring( 0, breakIndex );
                }
                else
                {
                    subjectField = plainText.length() > 255 ? plainText.substring( 0, 255 ) : plainText;
                }
                // Carriage returns are removed and line breaks and tabs become blanks before the
                // cut, so the 50-character limit counts the flattened text; e.g. "Line\r\nTwo"
                // becomes "Line Two".
                subjectField = subjectField.replace( "\r", "" ).replace( "\n", " " ).replace( "\t", " " );
                // check for 50 char limit
                subjectField = subjectField.substring( 0, Math.min( 50, subjectField.length() ) );
            }
            else if( shouldDispatch )
            {
                // A ticket that is to be dispatched must have a subject or some body text; an
                // undispatched one may be created with neither.
                throw new ServerDataException( new IllegalArgumentException( "The subject or the body text has to be set when dispatching an inquiry." ) );
            }
        }

        // Each value is raw text from the map; null means not supplied and leads to the default
        // lookups below, while a supplied ID value must be numeric or Integer.parseInt throws
        // NumberFormatException out of this method.
        String resField = fields.get( Field.TICKETDATA_RESOURCEID.name() );
        String priField = fields.get( Field.TICKETDATA_PRIORITYID.name() );
        String klaField = fields.get( Field.TICKETDATA_CLASSIFICATIONID.name() );
        String itilField = fields.get( Field.TICKETDATA_ITILID.name() );
        String spezFeld = fields.get( Field.TICKETDATA_SPECIALFIELD.name() );
        // read the field settings and the defaults
        Map<Integer, FieldSetting> fieldSettings = serverDataConnector.getFieldSettings();
        // add default values
        final UserAccount supporterAccount = UserManager.getInstance().getUserAccount( supporter.getID() );
        // Resource, priority and classification each fall back to the serverValuesConnector
        // default for creating an inquiry in this context and stay 0 when no default entry exists.
        int resID = 0;
        if( resField == null )
        {
            final Entry defaultValue = serverValuesConnector.getDefaultValue( Field.TICKETDATA_RESOURCEID,
                                                                              0,
                                                                              targetUser,
                                                                              supporterAccount,
                                                                              contextType,
                                                                              ActionType.createInquiry,
                                                                              fieldSettings );
            if( defaultValue != null )
            {
                resID = defaultValue.getId();
            }
        }
        else
        {
            resID = Integer.parseInt( resField );
        }
        int priID = 0;
        if( priField == null )
        {
            final Entry defaultValue = serverValuesConnector.getDefaultValue( Field.TICKETDATA_PRIORITYID,
                                                                              0,
                                                                              targetUser,
                                                                              supporterAccount,
                                                                              contextType,
                                                                              ActionType.createInquiry,
                                                                              fieldSettings );
            if( defaultValue != null )
            {
                priID = defaultValue.getId();
            }
        }
        else
        {
            priID = Integer.parseInt( priField );
        }

        int klaID = 0;
        if( klaField == null )
        {

            final Entry defaultValue = serverValuesConnector.getDefaultValue( Field.TICKETDATA_CLASSIFICATIONID,
                                                                              0,
                                                                              targetUser,
                                                                              supporterAccount,
                                                                              contextType,
                                                                              ActionType.createInquiry,
                                                                              fieldSettings );
            if( defaultValue != null )
            {
                klaID = defaultValue.getId();
            }
        }
        else
        {
            klaID = Integer.parseInt( klaField );
        }

        // The ITIL id has no per-field default; without a supplied value it is read from the first
        // row of tblOptionen and stays 0 if that table has no row.
        int itiID = 0;
        if( itilField == null )
        {
            // This block takes a ConnectionFactory from the plugin manager rather than using the
            // injected field, and closes its own connection before continuing.
            final ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
                                                                           .getSingleInstance( ConnectionFactory.class );

            Connection con = null;
            Statement st = null;
            ResultSet rs = null;
            try
            {
                con = connectionFactory.getConnection();
                st = con.createStatement();
                rs = st.executeQuery( "SELECT ItiID FROM tblOptionen" );
                if( rs.next() )
                {
                    itiID = rs.getInt( 1 );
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
        }
        else
        {
            itiID = Integer.parseInt( itilField );
        }

        // The special field default uses the entry's string key rather than its numeric id, since
        // the field holds text.
        if( spezFeld == null )
        {
            // ticketdata.specialfield
            final Entry defaultValue = serverValuesConnector.getDefaultValue( Field.TICKETDATA_SPECIALFIELD,
                                                                              0,
                                                                              targetUser,
                                                                              supporterAccount,
                                                                              contextType,
                                                                              ActionType.createInquiry,
                                                                              fieldSettings );
            if( defaultValue != null )
            {
                spezFeld = defaultValue.getStringKey();
            }
        }

        // All values are collected into locals so that the end-user trigger below can replace
        // every one of them before the ticket rows are written.
        String kategorie = fields.get( Field.TICKETDATA_CATEGORY.name() );
        String betreff = subjectField;
        String auftrag = fields.get( Field.TICKETDATA_PREVIEW.name() );
        String bunFeld1 = fields.get( Field.TICKETDATA_TICKETFIELD1.name() );
        String bunFeld2 = fields.get( Field.TICKETDATA_TICKETFIELD2.name() );
        String bunFeld3 = fields.get( Field.TICKETDATA_TICKETFIELD3.name() );
        String bunFeld4 = fields.get( Field.TICKETDATA_TICKETFIELD4.name() );
        String deadlineField = fields.get( Field.TICKETDATA_DEADLINE.name() );
        // The deadline arrives as epoch milliseconds in text form; a non-numeric value throws
        // NumberFormatException.
        Date deadline = deadlineField != null ? new Date( Long.parseLong( deadlineField ) ) : null;
        // Creator name and last-processor name are both the supporter's display name, or null when
        // that name is empty or longer than 50 characters.
        String supporterDisplayName = get50CharacterDisplayName( supporter );
        String lastProcessor = get50CharacterDisplayName( supporter );
        String inTyp = null;

        // For end users, when TriggerHandler has a trigger under key 4, a database trigger gets
        // the current values and returns replacements for all of them.
        if( contextType == ContextType.enduser )
        {
            // let the trigger configure the ticket
            if( TriggerHandler.getTrigger( 4 ) != null )
            {
                Connection triggerCon = null;
                CallableStatement triggerSt = null;
                ResultSet triggerRs = null;
                try
                {
                    triggerCon = connectionFactory.getConnection();
                    // The named callable statement takes parameters by name, and each Field's key
                    // serves as the parameter name.
                    triggerSt = connectionFactory.getCallableStatement( "ExecuteNewTrigger", triggerCon );
                    triggerSt.setObject( Field.TICKETDATA_CATEGORY.getKey(), kategorie );
                    triggerSt.setObject( Field.TICKETDATA_CLASSIFICATIONID.getKey(), klaID );
                    triggerSt.setObject( Field.TICKETDATA_ITILID.getKey(), itiID );
                    triggerSt.setObject( Field.TICKETDATA_RESOURCEID.getKey(), resID );
                    triggerSt.setObject( Field.TICKETDATA_PRIORITYID.getKey(), priID );
                    triggerSt.setObject( Field.TICKETDATA_SPECIALFIELD.getKey(), spezFeld );
                    triggerSt.setObject( Field.TICKETDATA_TICKETFIELD1.getKey(), bunFeld1 );
                    triggerSt.setObject( Field.TICKETDATA_TICKETFIELD2.getKey(), bunFeld2 );
                    triggerSt.setObject( Field.TICKETDATA_TICKETFIELD3.getKey(), bunFeld3 );
                    triggerSt.setObject( Field.TICKETDATA_TICKETFIELD4.getKey(), bunFeld4 );
                    triggerSt.setObject( Field.TICKETDATA_SUBJECT.getKey(), betreff );
                    triggerSt.setObject( Field.TICKETDATA_PREVIEW.getKey(), auftrag );
                    // Owner data is converted to a User and only the fields listed in
                    // FIELDS_USERDATA_TRIGGER with a non-empty key are added as further named
                    // parameters.
                    ArrayList<DataField> data = UserModelConverter.convertUserAccount( targetUser ).getData();
                    for( DataField df : data )
                    {
                        Field field = df.getField();
                        if( field != null && FIELDS_USERDATA_TRIGGER.contains( field ) )
                        {
                            String key = field.getKey();
                            if( key != null && key.length() != 0 )
                            {
                                Object value = df.getValue( field.getClassType() );
                                // Multi-valued fields such as e-mail come back as String[] and are
                                // joined with ';', e.g. {"a@b", "c@d"} becomes "a@b;c@d".
                                if( value instanceof String[] )
                                {
                                    String[] emails = (String[])value;
                                    StringBuilder sb = new StringBuilder();
                                    for( String em : emails )
                                    {
                                        if( sb.length() > 0 )
                                        {
                                            sb.append( ';' );
                                        }
                                        sb.append( em );
                                    }
                                    value = sb.toString();
                                }
                                // A null value leaves that named parameter unset.
                                if( value != null )
                                {
                                    triggerSt.setObject( key, value );
                                }
                            }
                        }
                    }
                    // The trigger's first row is read by position: category, classification, ITIL,
                    // resource, priority, special field, four ticket fields, subject and text. The
                    // Integer casts for the four ID columns need non-null values.
                    triggerRs = triggerSt.executeQuery();
                    triggerRs.next();
                    kategorie = (String)triggerRs.getObject( 1 );
                    klaID = ((Integer)triggerRs.getObject( 2 )).intValue();
                    itiID = ((Integer)triggerRs.getObject( 3 )).intValue();
                    resID = ((Integer)triggerRs.getObject( 4 )).intValue();
                    priID = ((Integer)triggerRs.getObject( 5 )).intValue();
                    spezFeld = (String)triggerRs.getObject( 6 );
                    bunFeld1 = (String)triggerRs.getObject( 7 );
                    bunFeld2 = (String)triggerRs.getObject( 8 );
                    bunFeld3 = (String)triggerRs.getObject( 9 );
                    bunFeld4 = (String)triggerRs.getObject( 10 );
                    betreff = (String)triggerRs.getObject( 11 );
                    auftrag = (String)triggerRs.getObject( 12 );
                    // After the trigger, dispatching depends only on whether it left a positive
                    // resource id, replacing any decision made from the category, the group or the
                    // caller.
                    shouldDispatch = resID > 0;
                }
                catch( SQLException e )
                {
                    throw new ServerDataException( e );
                }
                finally
                {
                    ServerDataConnectorImpl.closeAll( triggerCon, triggerSt, triggerRs );
                }
            }
        }

        // A dispatcher id is recorded only when a supporter creates a dispatched ticket; end-user
        // tickets and undispatched ones get 0.
        int disID = shouldDispatch && contextType == ContextType.supporter
                                                                          ? HDUsersAndGroups.getUserID( supporterAccount )
                                                                          : 0;
        // Undispatched tickets start at status 0 with action 4, dispatched ones at status 100 with
        // action 5. changeTicketStatus picks its mail flag from this action.
        int status = 0;
        int action = 4;
        if( shouldDispatch )
        {
            status = 100;
            action = 5;
        }
        {
            Connection con = null;
            PreparedStatement st = null;
            ResultSet rs = null;
            try
            {
                // This connection is used for buildAuftrag and the deadline and due-time updates,
                // and is closed in the finally below.
                con = connectionFactory.getConnection();
                Timestamp zeitpunkt = new Timestamp( System.currentTimeMillis() );
                // buildAuftrag writes the new rows and returns the new ticket id; -1 is reported
                // as a failure right after.
                int ticketID = ServerUtilities.buildAuftrag( con,
                                                             usrID,
                                                             disID,
                                                             resID,
                                                             priID,
                                                             klaID,
                                                             itiID,
                                                             htmlContent ? 1 : 0,
                                                             kategorie,
                                                             betreff,
                                                             auftrag,
                                                             spezFeld,
                                                             bunFeld1,
                                                             bunFeld2,
                                                             bunFeld3,
                                                             bunFeld4,
                                                             zeitpunkt,
                                                             HDUsersAndGroups.getUserID( supporterAccount ),
                                                             supporterDisplayName,
                                                             lastProcessor,
                                                             inTyp,
                                                             status );
                if( ticketID == -1 )
                {
                    throw new ServerDataException( new IllegalArgumentException( "Could not create request!" ) );
                }
                // Deadline and due time are not parameters of buildAuftrag, so they are written by
                // separate updates on the same connection.
                if( deadline != null )
                {
                    st = con.prepareStatement( "UPDATE tblAuftraege SET DeadLineZeit=? WHERE AufID = ?" );
                    st.setTimestamp( 1, new Timestamp( deadline.getTime() ) );
                    st.setInt( 2, ticketID );
                    st.execute();
                    // The statement is closed here because st is reused for the due-time update
                    // and only the last one is closed by closeAll in finally.
                    st.close();
                }
                String duetimeField = fields.get( Field.TICKETDATA_DUETIME.name() );
                if( duetimeField != null )
                {
                    // The due time is a whole number of minutes written to tblBuendel.Sollzeit,
                    // addressed by the new ticket id; a non-numeric value throws
                    // NumberFormatException.
                    int dueminutes = Integer.valueOf( duetimeField );
                    st = con.prepareStatement( "UPDATE tblBuendel SET Sollzeit=? WHERE BunID = ?" );
                    st.setInt( 1, dueminutes );
                    st.setInt( 2, ticketID );
                    st.execute();
                }

                // write the ticket states/actions
                MailNotification automailFlag = MailNotification.ALWAYS;
                // Supporters can turn mails off by sending AUTOMAILING "0"; end-user tickets
                // always use the server setting.
                if( contextType == ContextType.supporter )
                {
                    String autoMail = fields.get( Field.TICKETDATA_AUTOMAILING.name() );
                    if( "0".equals( autoMail ) )
                    {
                        automailFlag = MailNotification.NEVER;
                    }
                }
                else
                {
                    automailFlag = MailNotification.SERVERSETTING;
                }

                // The returned Ticket carries version 1 and only ids, resource, subject, the
                // current time, status, priority and the preview text; it is not re-read from the
                // database.
                Ticket ticket = new Ticket( 1, ticketID, resID, betreff, new Date(), status, priID );
                ticket.setData( Field.TICKETDATA_PREVIEW, auftrag );

                // A runtime exception from the consumer propagates and leaves the rows written but
                // the status change and notifications not done.
                if( consumer != null )
                {
                    consumer.accept( ticket );
                }

                // changeTicketStatus runs the SetBuendelStatus command on its own connection with
                // the start status and the action chosen above.
                changeTicketStatus( contextType, ticketID, status, action, automailFlag );

                // Only undispatched tickets at status 0 are read into conti as inquiries and
                // reported to the indexer.
                if( status == 0 )
                {
                    ServerUtilities.conti.readAuftrag( ticketID, true );
                    if( ServerUtilities.indexer != null )
                    {
                        ServerUtilities.indexer.notifyChanges();
                    }
                }
                // Listeners hear of the new id first; a failing view refresh is only logged, so
                // the created ticket is still returned.
                TicketDataChangeListener.sendTicketsAdded( Arrays.asList( ticketID ) );

                try
                {
                    ((TicketViewController)spm.getSingleInstance( TicketViewController.class )).updateForTicket( ticketID );
                }
                catch( ServerDataException e )
                {
                    HDLogger.error( e );
                }

                return ticket;
            }
            catch( SQLException e )
            {
                throw new ServerDataException( e );
            }
            finally
            {
                ServerDataConnectorImpl.closeAll( con, st, rs );
            }
        }
    }

    /**
     * The user DisplayName has a maximum length of 50 characters. Make sure we do not set a longer name.
     *
     * @param user the user account
     * @return the display name or <code>null</code> if it is empty or longer than 50 characters
     */
    private String get50CharacterDisplayName( UserAccount user )
    {
        if( user == null )
        {
            return null;
        }
        String displayName = user.getDisplayName();
        // An empty name and a name of 51 or more characters both give null; the name is never
        // shortened.
        if( displayName == null || displayName.length() <= 0 || displayName.length() > 50 )
        {
            return null;
        }
        return displayName;
    }

    /**
     * Writes map values into the ticket's tblBuendel row and then into its tblAuftraege row
     * through updatable result sets, as one transaction.
     */
    private void setTicketFields( int ticketId, HashMap<String, String> fields ) throws ServerDataException
    {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try
        {
            con = connectionFactory.getConnection();
            // Auto-commit is turned off so both row updates commit or roll back together; the
            // finally block turns it back on before the connection is released.
            con.setAutoCommit( false );
            // A scrollable, updatable result set lets updateRow write the changed columns back
            // without building UPDATE statements.
            st = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
            //
            // Fill ticket table (tblBuendel)
            //
            rs = st.executeQuery( "Select * From tblBuendel WHERE tblBuendel.BunID = " + ticketId );
            // use only the first object
            if( !rs.next() )
            {
                // This return still runs the finally block, so auto-commit is restored and the
                // connection closed.
                return;
            }
            updateFieldsForResultSet( fields, rs, FIELDS_BUENDEL );
            rs.updateRow();
            try
            {
                // The first result set is closed before the statement is reused; errors while
                // closing are ignored.
                rs.close();
            }
            catch( SQLException e )
            {
            }

            // Fill table tblAuftraege
            //
            rs = st.executeQuery( "Select * From tblAuftraege WHERE tblAuftraege.BunID = " + ticketId );
            // use only the first object
            if( !rs.next() )
            {
                return;
            }
            // If no tblAuftraege row exists, the tblBuendel change is not committed here, and the
            // return only restores auto-commit.
            updateFieldsForResultSet( fields, rs, FIELDS_AUFTRAEGE );
            rs.updateRow();
            // A single commit covers both tables.
            con.commit();
        }
        catch( Exception e )
        {
            // Any failure, including NumberFormatException from updateFieldsForResultSet, rolls
            // the transaction back and is rethrown as ServerDataException; a failing rollback is
            // only logged.
            if( con != null )
            {
                try
                {
                    con.rollback();
                }
                catch( SQLException e1 )
                {
                    HDLogger.error( e1 );
                }
            }
            throw new ServerDataException( e );
        }
        finally
        {
            // A failure to restore auto-commit is held until closeAll has run, so the connection
            // is still released before that exception is thrown.
            ServerDataException sdex = null;
            if( con != null )
            {
                try
                {
                    con.setAutoCommit( true );
                }
                catch( SQLException e )
                {
                    sdex = new ServerDataException( e );
                }
            }
            ServerDataConnectorImpl.closeAll( con, st, rs );
            if( sdex != null )
            {
                throw sdex;
            }
        }
    }

    /**
     * Update all fields by name in the result set.
     *
     * @param fields the fields by name
     * @param rs the resultset of the database query
     * @param fieldsToUpdate the fields to read the data for
     * @throws SQLException teh database query failed
     * @throws ServerDataException convert to update type failed
     */
    private void updateFieldsForResultSet( HashMap<String, String> fields, ResultSet rs, List<Field> fieldsToUpdate ) throws SQLException, ServerDataException
    {
        // Only fields present as map keys are touched. A key mapped to null, or an empty string
        // for a non-String field, writes SQL NULL, and a failure to write NULL is logged and
        // skipped.
        for( Field field : fieldsToUpdate )
        {
            if( fields.containsKey( field.name() ) )
            {
                Class<?> fieldClass = field.getClassType();
                String value = fields.get( field.name() );
                if( value != null && value.length() == 0 && !fieldClass.equals( String.class ) )
                {
                    value = null;
                }
                if( value == null )
                {
                    try
                    {
                        rs.updateNull( field.getKey() );
                    }
                    catch( SQLException sqle )
                    {
                        HDLogger.error( sqle );
                    }
                }
                else if( fieldClass.equals( Integer.class ) )
                {
                    // The ticket id field is written to the AufID column by name instead of
                    // through the field's key.
                    if( field == Field.TICKETDATA_TICKETID )
                    {
                        rs.updateInt( "AufID", Integer.parseInt( value ) );
                    }
                    else
                    {
                        rs.updateInt( field.getKey(), Integer.parseInt( value ) );
                    }
                }
                else if( fieldClass.equals( String.class ) )
                {
                    rs.updateString( field.getKey(), value );
                }
                else if( fieldClass.equals( Date.class ) )
                {
                    // Dates arrive as epoch milliseconds in text form and are stored as a
                    // Timestamp.
                    Date date = new Date( Long.parseLong( value ) );
                    rs.updateTimestamp( field.getKey(), new Timestamp( date.getTime() ) );
                }
                else if( fieldClass.equals( Boolean.class ) )
                {
                    // Boolean.parseBoolean gives true only for "true" in any case, so "1" or "yes"
                    // store false. Fields of any other class type are left as they are.
                    rs.updateBoolean( field.getKey(), Boolean.parseBoolean( value ) );
                }
            }
        }
    }

    /**
     * Routes a text change to tblAuftraege.Auftrag when the step is the ticket's inquiry step and
     * to tblRealisierung.was otherwise.
     */
    @Override
    public void updateReaStepContent( int ticketId, int stepId, String text ) throws ServerDataException
    {
        Connection con = null;
        PreparedStatement st = null;
        // A stepId of -1 is taken as the inquiry step without any lookup.
        boolean isInquiry = stepId == -1;

        // check if the current step is the inquiry step
        if( !isInquiry )
        {
            ResultSet rs = null;
            try
            {
                con = connectionFactory.getConnection();
                st = con.prepareStatement( "SELECT AnfReaID FROM tblAuftraege WHERE AufID = ?" );
                st.setInt( 1, ticketId );
                rs = st.executeQuery();
                // If the ticket row does not exist, isInquiry stays false and the step row is
                // updated instead.
                if( rs.next() )
                {
                    isInquiry = rs.getInt( 1 ) == stepId;
                }
            }
            catch( SQLException e )
            {
                throw new ServerDataException( e );
            }
            finally
            {
                // The lookup connection is closed here, and a second one is taken for the update
                // below.
                ServerDataConnectorImpl.closeAll( con, st, rs );
            }
        }

        try
        {
            con = connectionFactory.getConnection();
            if( isInquiry )
            {
                st = con.prepareStatement( "UPDATE tblAuftraege SET Auftrag=? WHERE AufID = ?" );
                st.setString( 1, text );
                st.setInt( 2, ticketId );
            }
            else
            {
                st = con.prepareStatement( "UPDATE tblRealisierung SET was=? WHERE ReaID = ?" );
                st.setString( 1, text );
                st.setInt( 2, stepId );
            }
            // Zero changed rows means the ticket or step was not found and is reported as an
            // error.
            int changedLines = st.executeUpdate();
            if( changedLines < 1 )
            {
                throw new ServerDataException( new IllegalArgumentException( "The ticket with id " + ticketId
                                                                             + " could not be updated. Please ensure that the ticket exists." ) );
            }
        }
        catch( SQLException e )
        {
            throw new ServerDataException( e );
        }
        finally
        {
            ServerDataConnectorImpl.closeAll( con, st, null );
        }
    }

  /**
   * @see TicketDataConnector#getGroupTicketsSync(ContextType,
   *      UserAccount, int[], GroupingParameter, Sorting,
   *      int, Map)
   */
  @Override
  public ArrayList<Ticket> getGroupTicketsSync( ContextType context,
                                                UserAccount user,
                                                int[] groupIds,
                                                GroupingParameter grouping,
                                                Sorting sorting,
                                                int numberOfTickets,
                                                Map<Integer, Integer> knownTickets ) throws ServerDataException {
    Connection con = null;
    PreparedStatement pst = null;
    ResultSet rs = null;
    ArrayList<Auftrag> auftraege = new ArrayList<Auftrag>();
    try {
      // Each row's owner is read from its UsrID column, so -1 is handed to getAuftragForRS, as in
      // the search path.
      con = connectionFactory.getConnection();
      // Lists tickets whose owners belong to the given groups, newest AufID first, without rows at
      // Status -200 or below and without rows whose WFID points to another ticket.
      String statement = "SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, "
                         + "tblAuftraege.Betreff, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, "
                         + "tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.UsrID, tblBuendel.*, tblUser.Nachname "
                         + "FROM tblAuftraege, tblBuendel, tblUser "
                         + "WHERE tblUser.BgrID IN (%BgrIDs%) AND tblUser.UsrID = tblAuftraege.UsrID "
                         + "AND tblBuendel.BunID = tblAuftraege.BunID AND tblBuendel.Status>-200 "
                         + "AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                         + "ORDER BY AufID DESC";
      // Builds the comma list for %BgrIDs%, e.g. {3, 7} becomes "3,7".
      StringBuilder sb = new StringBuilder();
      for( int gid : groupIds ) {
        if( sb.length() > 0 ) {
          sb.append( ',' );
        }
        sb.append( "" + gid );
      }
      statement = statement.replace( "%BgrIDs%", sb.toString() );
      pst = con.prepareStatement( statement );
      rs = pst.executeQuery();
      while( rs.next() ) {
        // getAuftragForRS returns the controller's cached Auftrag when it has one, otherwise a
        // light Auftrag built from this row.
        auftraege.add( getAuftragForRS( rs, sorting, con, -1 ) );
      }
    } catch( SQLException ex ) {
      throw new ServerDataException( ex );
    } finally {
      ServerDataConnectorImpl.closeAll( con, pst, rs );
    }
    // Sorting, filling of the first tickets and preview reading happen after this connection is
    // closed.
    ArrayList<Ticket> tickets = convertAndFillAuftragToTicket( context, sorting, numberOfTickets, knownTickets, auftraege );
    return tickets;
  }

  /**
   * Execute search
   *
   * @return the search ID if a match was found, otherwise -1
   * @throws ServerDataException
   */
  @Deprecated
  @Override
  public int executeSearch( int searchingUserId,
                            int searchID,
                            int searchIn,
                            String searchText,
                            boolean searchInRequest,
                            boolean searchInSubject,
                            boolean searchInComment,
                            boolean searchInEmailAddress,
                            boolean searchInNachname,
                            boolean searchInTicketID,
                            int ticketOwnerId,
                            int statusID,
                            int classificationID,
                            Date from,
                            Date to,
                            int[] groupIds,
                            boolean onlyOwnResources ) throws ServerDataException {
    // Resolves both ids to accounts and delegates; a null searching account ends in the private
    // overload's "user does not exist" error.
    UserAccount userAccount = HDUsersAndGroups.getUserAccount( searchingUserId );
    UserAccount ticketOwner = HDUsersAndGroups.getUserAccount( ticketOwnerId );

    return executeSearch( userAccount,
                          searchID,
                          searchIn,
                          searchText,
                          searchInRequest,
                          searchInSubject,
                          searchInComment,
                          searchInEmailAddress,
                          searchInNachname,
                          searchInTicketID,
                          ticketOwner,
                          statusID,
                          classificationID,
                          from,
                          to,
                          groupIds,
                          onlyOwnResources );
  }

  /**
   * Execute search for the current user
   * 
   * @return the search ID if a match was found, otherwise -1
   * @throws ServerDataException
   */
  @Override
  public int executeSearch( int searchID,
                            int searchIn,
                            String searchText,
                            boolean searchInRequest,
                            boolean searchInSubject,
                            boolean searchInComment,
                            boolean searchInEmailAddress,
                            boolean searchInNachname,
                            boolean searchInTicketID,
                            UserAccount ticketOwner,
                            int statusID,
                            int classificationID,
                            Date from,
                            Date to,
                            int[] groupIds,
                            boolean onlyOwnResources ) throws ServerDataException {
    // Uses the logged-in account; when nobody is logged in it is null and the private overload
    // rejects it.
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();

    return executeSearch( userAccount,
                          searchID,
                          searchIn,
                          searchText,
                          searchInRequest,
                          searchInSubject,
                          searchInComment,
                          searchInEmailAddress,
                          searchInNachname,
                          searchInTicketID,
                          ticketOwner,
                          statusID,
                          classificationID,
                          from,
                          to,
                          groupIds,
                          onlyOwnResources );
  }

  /**
   * Runs the MetaTreeSearch special command with the WHERE text from SqlBuilder and returns
   * searchID when the first column of its first row is positive, otherwise -1.
   */
  private int executeSearch( @Nonnull UserAccount userAccount,
                             int searchID,
                             int searchIn,
                             String searchText,
                             boolean searchInRequest,
                             boolean searchInSubject,
                             boolean searchInComment,
                             boolean searchInEmailAddress,
                             boolean searchInNachname,
                             boolean searchInTicketID,
                             UserAccount ticketOwner,
                             int statusID,
                             int classificationID,
                             Date from,
                             Date to,
                             int[] groupIds,
                             boolean onlyOwnResources ) throws ServerDataException {
    if( userAccount == null ) {
      throw new ServerDataException( new IllegalArgumentException( "The user does not exist." ) );
    }
    int searchingUserId = HDUsersAndGroups.getUserID( userAccount );
    int resultIDAnzahl = 0;
    // Without an explicit id the searching user's id is used, so repeated default searches of one
    // user share one search id.
    if( searchID == -1 ) {
      searchID = searchingUserId;
    }
    // Runs of '*' and '%' collapse to a single '*', and a text made only of wildcards becomes
    // empty; e.g. "ab**%c" becomes "ab*c", and "%%*" becomes "*" and then "".
    searchText = searchText == null ? "" : searchText.trim();
    searchText = searchText.replaceAll( "[*%]+", "*" );
    if( searchText.equals( "*" ) ) {
      searchText = "";
    }
    Connection con = null;
    SpecialSqlCommand ssc = null;
    ResultSet rs = null;
    StringBuilder buf = new StringBuilder();
    try {
      // The user's resources and the database type configure SqlBuilder; buildSql appends the
      // WHERE text to buf and returns the searchIn value that is used from here on.
      int[] requestedResources = ServerUtilities.getOpenOrderController().getResources( searchingUserId, true );
      SqlBuilder sqlBuild = new SqlBuilder( ServerUtilities.HD_db_Typ, requestedResources );

      int ticketOwnerId = HDUsersAndGroups.getUserID( ticketOwner );
      searchIn = sqlBuild.buildSql( searchIn,
                                    -1,
                                    null,
                                    -1,
                                    null,
                                    buf,
                                    searchText,
                                    searchInRequest,
                                    searchInSubject,
                                    searchInComment,
                                    searchInEmailAddress,
                                    searchInNachname,
                                    searchInTicketID,
                                    ticketOwnerId,
                                    statusID,
                                    classificationID,
                                    from,
                                    to,
                                    groupIds );
      String param;
      // The search text is appended to the parameter only for a positive searchIn and non-empty
      // text; e.g. id 12 with "printer" gives "12;printer", otherwise just "12".
      if( searchIn > 0 && searchText.length() > 0 ) {
        param = String.valueOf( searchID ) + ";" + searchText;
      } else {
        param = String.valueOf( searchID );
      }
      con = connectionFactory.getConnection();
      // SpecialSqlCommand is opened on the named MetaTreeSearch command with the count query as
      // its SQL text; the named values set below fill its WHERE, PARAM1, typ and SEARCHIN slots.
      ssc = new SpecialSqlCommand( con,
                                   "MetaTreeSearch",
                                   "SELECT count(BunID) FROM tblSearchresult WHERE SearchID = ?",
                                   true,
                                   0 );
      ssc.setObject( "WHERE", buf.toString() );
      ssc.setObject( "PARAM1", param );
      ssc.setObject( "typ", new Integer( 15 ) );
      ssc.setObject( "SEARCHIN", String.valueOf( searchIn ) );
      rs = ssc.executeQuery();
      if( rs.next() ) {
        resultIDAnzahl = rs.getInt( 1 );
      }
    } catch( SQLException ex ) {
      throw new ServerDataException( ex );
    } finally {
      ServerDataConnectorImpl.closeAll( con, ssc, rs );
    }
    return resultIDAnzahl > 0 ? searchID : -1;
  }

  /**
   * @see TicketDataConnector#getSearchedTickets(ContextType, int, Sorting, int, int)
   */
  @Override
  public ArrayList<Ticket> getSearchedTickets( ContextType context,
                                               int searchID,
                                               Sorting sorting,
                                               int afterTicketId,
                                               int numberOfTickets ) throws ServerDataException {
    // Delegates with the id of the logged-in account.
    return getSearchedTickets( context,
                               HDUsersAndGroups.getUserID( UserManager.getInstance().getCurrentUserAccount() ),
                               searchID,
                               sorting,
                               afterTicketId,
                               numberOfTickets );
  }

  /**
   * Reads all rows of a stored search in one query, keeps those this user may see, then sorts,
   * pages and adds previews for the page only.
   */
  public ArrayList<Ticket> getSearchedTickets( ContextType context,
                                               int userAccountID,
                                               int searchID,
                                               Sorting sorting,
                                               int afterTicketId,
                                               int numberOfTickets ) throws ServerDataException {
    ArrayList<Ticket> resultTickets = new ArrayList<Ticket>();
    // Same selection as SQL_GET_TICKET_OF_SEARCHRESULT; it includes Auftrag and EmailEingang
    // because getTicketForResultSet reads them.
    String pstString = "SELECT tblBuendel.Status, tblBuendel.subAuftraege, tblBuendel.Anlagen, tblBuendel.BearbeitungsDatum, "
                       + "tblBuendel.AnfrageDatum, tblBuendel.SummeZeit, tblBuendel.Bearbeiter, tblAuftraege.AufID, "
                       + "tblBuendel.BunFeld1, tblBuendel.BunFeld2, tblBuendel.BunFeld3, tblBuendel.BunFeld4, "
                       + "tblBuendel.Sollzeit, tblAuftraege.spezFeld, tblAuftraege.DeadlineZeit, tblAuftraege.Master, "
                       + "tblAuftraege.DerBetreff, tblAuftraege.Betreff, tblAuftraege.Auftrag, tblAuftraege.WFID, "
                       + "tblAuftraege.ishtml, tblAuftraege.PriID, tblAuftraege.UsrID, tblAuftraege.ResID, "
                       + "tblAuftraege.KlaID, tblAuftraege.ItiID , tblAuftraege.EmailEingang "
                       + "FROM tblAuftraege, tblBuendel, tblUser, tblSearchresult "
                       + "WHERE tblSearchresult.SearchID = ? AND tblBuendel.BunID = tblSearchresult.BunID "
                       + "AND tblBuendel.Status > 99 AND tblBuendel.BunID = tblAuftraege.BunID "
                       + "AND tblAuftraege.Master <> 0 AND tblAuftraege.UsrID = tblUser.UsrID ";
    Connection con = null;
    PreparedStatement pst = null;
    ResultSet rs = null;
    try {
      UserAccount userAccount = HDUsersAndGroups.getUserAccount( userAccountID );
      if( userAccount == null ) {
        throw new ServerDataException( new IllegalArgumentException( "The user #" + userAccountID + " does not exist." ) );
      }
      // The second argument true is the same choice getOrdersForGroup makes when onlyOwnResources
      // is false.
      int[] requestedResources = ServerUtilities.getOpenOrderController().getResources( userAccountID, true );
      con = connectionFactory.getConnection();
      pst = con.prepareStatement( pstString );
      pst.setInt( 1, searchID );
      rs = pst.executeQuery();
      while( rs.next() ) {
        // requestText false leaves the preview empty; previews are read later for the returned
        // page only. Version -1 lets getTicketForResultSet find or derive the version itself.
        Ticket ticketForResultSet = getTicketForResultSet( rs, con, false, -1 );
        Integer stateIdValue = ticketForResultSet.getValue( Field.TICKETDATA_STATUSID, Integer.class );
        int status = stateIdValue == null ? -1 : stateIdValue.intValue();
        Integer resIdValue = ticketForResultSet.getValue( Field.TICKETDATA_RESOURCEID, Integer.class );
        int resID = resIdValue == null ? -1 : resIdValue.intValue();
        // Tickets with status 0 or without a resource value are kept only for dispatchers; all
        // others must pass OpenOrderController.orderAvailable for this user's resources.
        if( status == 0 || resID == -1 ) {
          if( HDUsersAndGroups.isDispatcher( userAccount ) ) {
            resultTickets.add( ticketForResultSet );
          }
        } else if( OpenOrderController.orderAvailable( requestedResources, status, resID ) ) {
          resultTickets.add( ticketForResultSet );
        }
      }
    } catch( SQLException ex ) {
      throw new ServerDataException( ex );
    } finally {
      ServerDataConnectorImpl.closeAll( con, pst, rs );
    }
    // Sortieren
    ArrayList<Ticket> result = sortAndPartializeTickets( sorting, afterTicketId, numberOfTickets, resultTickets );
    // Clearing the input list does not affect result, which holds its own references to the page's
    // tickets.
    resultTickets.clear();
    setNewestReastepContentForPreview( context, result.toArray( new Ticket[0] ) ); //ticketdaten nachlesen, damit die vorschau angezeigt wird.
    return result;
  }

  @Override
  public SearchResultInfo getSearchedTicketsSync( ContextType contextType,
                                                  UserAccount searchingUser,
                                                  int searchID,
                                                  int[] groupIds,
                                                  int maxNumberOfResults,
                                                  Sorting sorting,
                                                  Map<Integer, Integer> knownTickets,
                                                  int numberOfTickets ) throws ServerDataException {
    // null means no restriction by id, unlike an empty list, which returns an empty result without
    // a query.
    List<Integer> idsOfTicketsToBeIncludedInResult = null;
    return getSearchedTicketsSyncWithOptionalLimitationOfResults( contextType,
                                                                  searchingUser,
                                                                  searchID,
                                                                  groupIds,
                                                                  maxNumberOfResults,
                                                                  sorting,
                                                                  knownTickets,
                                                                  numberOfTickets, 
                                                                  idsOfTicketsToBeIncludedInResult );
  }

  @Override
  public SearchResultInfo getSearchedTicketsSync( ContextType contextType,
                                                  UserAccount searchingUser,
                                                  int searchID,
                                                  int[] groupIds,
                                                  int maxNumberOfResults,
                                                  Sorting sorting,
                                                  Map<Integer, Integer> knownTickets,
                                                  int numberOfTickets,
                                                  List<Integer> idsOfTicketsToBeIncludedInResult ) throws ServerDataException {
    // Same as the overload above, with an optional list of BunIDs the result is restricted to.
    return getSearchedTicketsSyncWithOptionalLimitationOfResults( contextType,
                                                                  searchingUser,
                                                                  searchID,
                                                                  groupIds,
                                                                  maxNumberOfResults,
                                                                  sorting,
                                                                  knownTickets,
                                                                  numberOfTickets,
                                                                  idsOfTicketsToBeIncludedInResult );
  }

  /**
   * Loads matching rows of a stored search as Auftrag objects, optionally only for given ids,
   * applies the same visibility rules as getSearchedTickets for supporters, then builds the result
   * info.
   */
  private SearchResultInfo getSearchedTicketsSyncWithOptionalLimitationOfResults( ContextType contextType,
                                                                                  UserAccount searchingUser,
                                                                                  int searchID,
                                                                                  int[] groupIds,
                                                                                  int maxNumberOfResults,
                                                                                  Sorting sorting,
                                                                                  Map<Integer, Integer> knownTickets,
                                                                                  int numberOfTickets,
                                                                                  List<Integer> idsOfTicketsToBeIncludedInResult )
                                                                                                                                  throws ServerDataException {
    if( searchingUser == null ) {
      throw new ServerDataException( new IllegalArgumentException( "The user does not exist." ) );
    }
    int searchingUserId = HDUsersAndGroups.getUserID( searchingUser );

    boolean includeOnlySpecifiedTickets = idsOfTicketsToBeIncludedInResult != null;
    if( includeOnlySpecifiedTickets && idsOfTicketsToBeIncludedInResult.isEmpty() ) {
      //avoid performing a query if no tickets are to be included in result
      return new SearchResultInfo( new ArrayList<Ticket>(), 0 );
    }

    int[] requestedResources = ServerUtilities.getOpenOrderController().getResources( searchingUserId, true );
    // Decides whether the end-user query has a second parameter for the user id, matching the
    // branch chosen in prepareSQL.
    boolean hasGroupIDs = groupIds != null && groupIds.length > 0;

    ArrayList<Auftrag> auftraege = new ArrayList<Auftrag>();
    
    try{
      // One connection serves every sub-list query and is closed by try-with-resources.
      try( Connection con = connectionFactory.getConnection() ) {

        // The task appends to the shared auftraege list, so once maxNumberOfResults entries are
        // collected the check at its start makes later sub-lists return at once.
        SubListTaskExecutor.SubListExecutionTask<Integer> loadAuftreageTask = subList ->  {

          // A negative maxNumberOfResults means no limit.
          boolean shouldLimitNumberOfResults = maxNumberOfResults >= 0;
          if( shouldLimitNumberOfResults && auftraege.size() >= maxNumberOfResults ) {
            return;
          }

          // Each sub-list gets its own SQL text because its ids are written into an IN list.
          String pstString = prepareSQL( contextType, maxNumberOfResults, sorting, groupIds, subList );

          try( PreparedStatement pst = con.prepareStatement( pstString ) ) {
            pst.setInt( 1, searchID );
            // Only the end-user query without groups has a second placeholder, for the searching
            // user's id.
            if( contextType == ContextType.enduser && !hasGroupIDs ) {
              pst.setInt( 2, searchingUserId );
            }
            if( shouldLimitNumberOfResults ) {
              // setMaxRows limits rows per query, and the loop condition also stops once the
              // shared list is full, since rows rejected by the filter do not count toward the
              // limit.
              pst.setMaxRows( maxNumberOfResults );
            }
            try( ResultSet rs = pst.executeQuery() ) {
              while( rs.next() && ( !shouldLimitNumberOfResults || auftraege.size() < maxNumberOfResults ) ) {
                Auftrag auftragForRS = getAuftragForRS( rs, sorting, con, -1 );
                // End-user rows are taken as they are, because the SQL already restricted them to
                // the user's own tickets or those of the given groups.
                if( contextType == ContextType.enduser ) {
                  auftraege.add( auftragForRS );
                } else {
                  // A null resource is treated like status 0: only dispatchers see such tickets.
                  if( auftragForRS.getStatus() == 0 || auftragForRS.getResource() == null ) {
                    if( HDUsersAndGroups.isDispatcher( searchingUser ) ) {
                      auftraege.add( auftragForRS );
                    }
                  } else if( OpenOrderController.orderAvailable( requestedResources, auftragForRS ) ) {
                    auftraege.add( auftragForRS );
                  }
                }
              }
            }
          }
        };
        
        // Without an id list the task runs once with an empty list, which prepareSQL treats as no
        // IN clause; with a list, SubListTaskExecutor runs it per sub-list with 900 as the
        // sub-list size.
        if( idsOfTicketsToBeIncludedInResult == null ) {
          loadAuftreageTask.execute( new ArrayList<Integer>() );
        } else {
          new SubListTaskExecutor().executeForEachSubList( idsOfTicketsToBeIncludedInResult, 900, loadAuftreageTask );
        }

      }
    }catch( Exception ex){
      // Any exception, including an SQLException raised inside the task, is wrapped.
      throw new ServerDataException( ex );
    }
    return createSearchResultInfo( contextType, maxNumberOfResults, sorting, searchID, knownTickets, numberOfTickets, auftraege );
  }

  /**
   * Converts the collected orders to tickets and reports a total count, asking tblSearchresult for
   * the real number of hits only when the limit was reached.
   */
  private SearchResultInfo createSearchResultInfo( ContextType contextType,
                                                   int maxNumberOfResults,
                                                   Sorting sorting,
                                                   int searchID,
                                                   Map<Integer, Integer> knownTickets,
                                                   int numberOfTickets,
                                                   ArrayList<Auftrag> auftraege ) throws ServerDataException {
    Connection con = null;
    PreparedStatement pst = null;
    ResultSet rs = null;
    // Sorting is passed only when the sort field cannot be applied in SQL; otherwise the rows
    // already arrive in database order and are not sorted again.
    ArrayList<Ticket> tickets = convertAndFillAuftragToTicket( contextType, sorting.getSortField()
                                                                                   .isSortableOnDB() ? null : sorting, numberOfTickets, knownTickets, auftraege );
    int resultCount = tickets.size();
    // Example: limit 200 and 200 tickets means more hits may exist, so the stored count, say 450,
    // is reported; a failing count query is logged and 200 is kept.
    if( resultCount == maxNumberOfResults ) { // limit was reached
      try {
        con = connectionFactory.getConnection();
        pst = con.prepareStatement( "SELECT count(BunID) FROM tblSearchresult WHERE SearchID = ?" );
        pst.setInt( 1, searchID );
        rs = pst.executeQuery();
        if( rs.next() ) {
          resultCount = rs.getInt( 1 );
        }
      } catch( SQLException ex ) {
        HDLogger.error( ex );
      } finally {
        ServerDataConnectorImpl.closeAll( con, pst, rs );
      }
    }
    return new SearchResultInfo( tickets, resultCount );
  }

  /**
   * Builds the search SQL by context: supporters see master rows of any owner, end users with
   * groups see their groups' tickets above status -1, end users without groups see their own
   * tickets above status -200.
   */
  private String prepareSQL( ContextType contextType,
                             int maxNumberOfResults,
                             Sorting sorting,
                             int[] groupIds,
                             List<Integer> idsOfTicketsToBeIncludedInResult ) {
    boolean hasGroupIDs = groupIds != null && groupIds.length > 0;
    StringBuilder buf = new StringBuilder();
    buf.append( "SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.UsrID, tblAuftraege.DerBetreff, tblAuftraege.PriID, tblBuendel.Status, tblBuendel.BearbeitungsDatum" );
    buf.append( ' ' );
    buf.append( "FROM tblAuftraege, tblBuendel, tblUser, tblSearchresult" );
    buf.append( ' ' );
    if( contextType == ContextType.supporter ) {
      buf.append( "WHERE tblSearchresult.SearchID = ? AND tblBuendel.BunID = tblSearchresult.BunID AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.UsrID = tblUser.UsrID AND tblAuftraege.Master <> 0" );
    } else if( hasGroupIDs ) {
      // end user context: search the tickets of the given user groups
      buf.append( "WHERE tblSearchresult.SearchID = ? AND tblBuendel.BunID = tblSearchresult.BunID AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.UsrID = tblUser.UsrID AND tblUser.BgrID IN (%BgrIDs%) AND tblBuendel.Status>-1" );
    } else {
      buf.append( "WHERE tblSearchresult.SearchID = ? AND tblBuendel.BunID = tblSearchresult.BunID AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.UsrID = tblUser.UsrID AND tblUser.UsrID = ? AND tblBuendel.Status>-200" );
    }
    // The list's toString form "[1, 2, 3]" becomes "(1, 2, 3)" and is added as an IN filter on
    // BunID.
    if( !idsOfTicketsToBeIncludedInResult.isEmpty() ) {
      String ids = idsOfTicketsToBeIncludedInResult.toString();
      ids = "(" + ids.substring( 1, ids.length() - 1 ) + ")";
      buf.append( " AND tblBuendel.BunID IN " ).append( ids );
    }
    buf.append( ' ' );
    Sorting.SortField sortField = sorting.getSortField();
    // For sort fields the database can handle, the mapped column and direction are used and AufID
    // follows as a tie breaker.
    if( sortField.isSortableOnDB() ) {
      buf.append( "ORDER BY " );
      switch( sortField ) {
        case TICKETID:
          buf.append( "tblAuftraege.AufID" );
          break;
        case LASTMODIFIED:
          buf.append( "tblBuendel.BearbeitungsDatum" );
          break;
        case PRIOID:
          buf.append( "tblAuftraege.PriID" );
          break;
        case STATUSID:
          buf.append( "tblBuendel.Status" );
          break;
        default:
          break;
      }
      if( sorting.getSortType() == Sorting.SortType.ASCENDING ) {
        buf.append( " ASC" );
      } else if( sorting.getSortType() == Sorting.SortType.DESCENDING ) {
        buf.append( " DESC" );
      }
      if( sortField != Sorting.SortField.TICKETID ) {
        // unique secondary key for a deterministic order
        buf.append( ", tblAuftraege.AufID DESC" );
      }
    } else if( maxNumberOfResults >= 0 ) {
      buf.append( "ORDER BY " );
      buf.append( "tblAuftraege.AufID" );
      buf.append( " DESC" ); // in this case the order of tickets is determined by the AufID so it is best to get the most recent ones first
    }
    String pstString = buf.toString();
    // The %BgrIDs% marker exists only in the end-user group branch, so it is replaced only there.
    if( contextType == ContextType.enduser && hasGroupIDs == true ) {
      StringBuilder sb = new StringBuilder();
      for( int gid : groupIds ) {
        if( sb.length() > 0 ) {
          sb.append( ',' );
        }
        sb.append( "" + gid );
      }
      pstString = pstString.replace( "%BgrIDs%", sb.toString() );
    }
    return pstString;
  }

   /**
    * Get the tickets asked in the grouping from the orders.
    * 
    * @param context specifies context (in case of enduser some data is unwanted to be read).
    * @param ordersForTyp the orders to get tickets from.
    * @param sorting the sorting for the tickets.
    * @param afterTicketId the ticketId from which the tickets will to be.
    * @param numberOfTickets the maximum of how many tickets to get
    *
    * @return the requested tickets with prefilled data
    *
    * @throws ServerDataException if something goes wrong.
    */
   private ArrayList<Ticket> getChunkedPreFilledTickets( ContextType context, ArrayList<Auftrag> ordersForTyp, Sorting sorting, int afterTicketId, int numberOfTickets )
      throws ServerDataException
   {
      // this method gets more tickets as actually needed and then cuts it to the right amount
      ArrayList<Ticket> allTickets = new ArrayList<Ticket>();
      Connection con = null;
      PreparedStatement pst = null;
      ResultSet rs = null;
      try
      {
         // One statement is prepared and run again for each order, so every order in the group
         // costs one query before sorting and paging.
         con = connectionFactory.getConnection();

         //prepare request to read out further data not set in the ticket
         pst = con.prepareStatement( "SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND tblAuftraege.BunID = tblBuendel.BunID" );

         //read out the additional data (that is not set in auftrag)
         for( int i = 0; i < ordersForTyp.size(); i++ )
         {
            Auftrag auf = ordersForTyp.get( i );
            // The order id is bound as AufID; orders whose row no longer exists are skipped
            // silently.
            pst.setInt( 1, auf.getOrderID() );
            rs = pst.executeQuery();
            if( rs.next() )
            {
               // The Auftrag's version is passed, so getTicketForResultSet does not look one up or
               // derive it.
               Ticket ticket = getTicketForResultSet( rs, con, false, auf.getVersion() );
               allTickets.add( ticket );
            }

            // close resultset as soon as possible
            try
            {
               rs.close();
            }
            catch( Throwable e )
            {
               // ignore errors on closing
            }
         }
      }
      catch( SQLException ex )
      {
         throw new ServerDataException( ex );
      }
      finally
      {
         ServerDataConnectorImpl.closeAll( con, pst, rs );
      }

      // Paging happens on the full sorted list; preview reading then touches only the returned
      // page.
      ArrayList<Ticket> result = sortAndPartializeTickets( sorting, afterTicketId, numberOfTickets, allTickets );
      allTickets.clear();
      // set Preview and last text editor if text entry exits.
      setNewestReastepContentForPreview( context, result.toArray( new Ticket[0] ) );
      return result;
   }

   /**
    * Set newest text entry content in the preview to the tickets.
    * 
    * @param context specifies context (in case of enduser some data is unwanted to be read).
    * @param tickets the tickets to add the realization step data to.
    * 
    * @throws ServerDataException if something goes wrong.
    */
   private void setNewestReastepContentForPreview( ContextType context, Ticket... tickets ) throws ServerDataException
   {
      Connection con = null;
      PreparedStatement pst = null;
      PreparedStatement pstSingle = null;
      ResultSet singleRs = null;
      ResultSet rs = null;
      try
      {
         // One connection and two statements are prepared once and reused for every ticket in the
         // array.
         con = connectionFactory.getConnection();

         //read newest text entry in the ticket
         // order by descending ID
         // for endusers only actions visible to users are read (context == enduser)
         pst = con.prepareStatement( context == ContextType.enduser
            ? "SELECT was, tblRealisierung.ishtml, tblRealisierung.DisplayName, tblRealisierung.ReaID FROM tblRealisierung INNER JOIN tblAktionen "
               + "ON tblRealisierung.AktID=tblAktionen.AktID WHERE tblAktionen.UserInVis=0 AND (BunID = ? or OrgBunID = ?) AND (Status >= 100 OR Status = 0 OR tblRealisierung.ReaID = ?) ORDER BY ReaID DESC"
            : "SELECT was, tblRealisierung.ishtml, tblRealisierung.DisplayName, tblRealisierung.ReaID FROM tblRealisierung INNER JOIN tblAktionen "
               + "ON tblRealisierung.AktID=tblAktionen.AktID WHERE (BunID = ? or OrgBunID = ?) AND (Status >= 100 OR Status = 0 OR tblRealisierung.ReaID = ?) ORDER BY ReaID DESC" );

         // second prepared statement to get the AnfReaID and default preview and last text editor, if no preview was found above
         pstSingle = con.prepareStatement( "SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND tblAuftraege.BunID = tblBuendel.BunID" );
         //read out the additional data (that is not set in auftrag)
         for( Ticket t : tickets )
         {
            //read out the AnfReaID for the ticket needed for default preview and last text editor, if no preview was found yet.
            //and the AnfReaID is needed, to filter the newest displayable text entry.
            pstSingle.setInt( 1, t.getId() );
            // The ticket's full row supplies AnfReaID, the Auftrag text with its ishtml flag, and
            // Bearbeiter, all used as fallbacks below.
            singleRs = pstSingle.executeQuery();
            // A ticket without a row here makes the following getInt fail, which ends the whole
            // call with ServerDataException.
            singleRs.next();
            int anfReaId = singleRs.getInt( "AnfReaID" );

            //get the newest text entry
            pst.setInt( 1, t.getId() );
            pst.setInt( 2, t.getId() );
            // The third parameter lets the inquiry step pass the action status filter of the step
            // query.
            pst.setInt( 3, anfReaId );
            rs = pst.executeQuery();
            String text = null;
            boolean htmlContent = false;
            boolean hasPreviewText = false;
            // Rows come newest first; the first row that has text, or is the inquiry step,
            // supplies the preview and ends the loop.
            while( rs.next() )
            {
               // read the text of the entry
               text = rs.getString( "was" );
               htmlContent = rs.getInt( "ishtml" ) != 0;

               int reaID = rs.getInt( "ReaID" );
               // if there is a non-empty previewText or if it is initialText
               if( (text != null && text.length() > 0) || reaID == anfReaId )
               {
                  // If this is the initial entry AND text is empty, use Auftrag-text from master ticket as preview
                  if( reaID == anfReaId && (text == null || text.length() == 0) )
                  {
                     // An empty inquiry step falls back to the ticket's Auftrag text with the
                     // ticket's own HTML flag.
                     text = singleRs.getString( "Auftrag" );
                     htmlContent = singleRs.getInt( "ishtml" ) != 0;
                  }
                  // set the preview to the ticket
                  t.setHtmlContent( htmlContent );
                  if( text == null )
                  {
                     text = "";
                  }
                  // big html texts are not compacted
                  if( htmlContent && text.length() < 10000 )
                  {
                     text = HtmlConverter.getCompactHtmlText( text, null );
                  }
                  t.setData( Field.TICKETDATA_PREVIEW, text );

                  hasPreviewText = true;
                  // The step's DisplayName becomes the last text editor only when it is non-empty;
                  // otherwise the value set by getTicketForResultSet stays.
                  String textEditor = rs.getString( "DisplayName" );
                  if( textEditor != null && textEditor.length() > 0 )
                  {
                     // set the last editor to the ticket
                     t.setData( Field.TICKETDATA_LASTTEXTEDITOR, textEditor );
                  }
                  break;
               }
            }

            // With no usable step at all, the Auftrag text becomes the preview and
            // tblBuendel.Bearbeiter the last editor.
            if( !hasPreviewText )
            {
               // Use Auftrag-text from master ticket as preview
               // and the last text editor
               text = singleRs.getString( "Auftrag" );
               htmlContent = singleRs.getInt( "ishtml" ) != 0;
               // set the preview to the ticket
               t.setHtmlContent( htmlContent );
               if( text == null )
               {
                  text = "";
               }
               // big html texts are not compacted
               if( htmlContent && text.length() < 10000 )
               {
                  text = HtmlConverter.getCompactHtmlText( text, null );
               }
               t.setData( Field.TICKETDATA_PREVIEW, text );

               // set the last editor to the ticket
               String textEditor = singleRs.getString( "Bearbeiter" );
               if( textEditor != null && textEditor.length() > 0 )
               {
                  t.setData( Field.TICKETDATA_LASTTEXTEDITOR, textEditor );
               }
            }

            // If the subject of the found ticket is empty, we use the first 50 chars of the text for the subject
            String subject = t.getValue( Field.TICKETDATA_SUBJECT, String.class );
            // The check looks at the preview text, but the subject is always cut from Auftrag;
            // HTML is turned into plain text first. Example: "Line one\n\tLine two" becomes "Line
            // one Line two" after the blank replacement and the collapse of whitespace runs.
            if( (subject == null || subject.trim().length() == 0) && text != null && text.length() > 0 )
            {
               text = singleRs.getString( "Auftrag" );
               if( text != null )
               {
                  if( t.isHtmlContent() )
                  {
                     subject = HtmlConverter.html2text( text );
                     subject = subject.substring( 0, Math.min( 50, subject.length() ) );
                  }
                  else
                  {
                     subject = text.substring( 0, Math.min( 50, text.length() ) );
                  }
                  // replace tab and newlines with blank
                  // use condense blanks at the end
                  subject = subject.replace( "\r", "" ).replace( "\n", " " ).replace( "\t", " " ).replaceAll( "\\s+", " " );
                  subject = subject.trim();
                  t.setData( Field.TICKETDATA_SUBJECT, subject );
               }
            }

            // close resultset as soon as possible
            rs.close();
            singleRs.close();
         }
         pstSingle.close();
      }
      catch( SQLException ex )
      {
         throw new ServerDataException( ex );
      }
      finally
      {
         // closeAll runs twice so both statements and both result sets are released; only the
         // second call closes the connection.
         ServerDataConnectorImpl.closeAll( null, pstSingle, singleRs );
         ServerDataConnectorImpl.closeAll( con, pst, rs );
      }
   }

   /** Gets the ticket according to the resultSet and fills that data. Used in multiple cases so that its easier to editing.
    * @param rs the result set from the database.
    * @param con the connection to the database.
    * @param requestText if to load the ticket text as preview. 
    * @param ticketVersion the version to identify the ticket.
    * 
    * @return the loaded ticket with prefilled data.
    * @throws ServerDataException if reading from the result set fails.
    */
   public static Ticket getTicketForResultSet( ResultSet rs, Connection con, boolean requestText, int ticketVersion ) throws ServerDataException
   {
      try
      {
         // Columns are read by name, so any query passed in must select AufID, DerBetreff, ishtml,
         // BearbeitungsDatum, ResID, Status, PriID, Betreff, AnfrageDatum, UsrID, Bearbeiter,
         // EmailEingang, WFID, SummeZeit, the four BunFeld columns, spezFeld, KlaID, ItiID,
         // Sollzeit, DeadlineZeit, Anlagen, Master and subAuftraege.
         int ticketId = rs.getInt( "AufID" );

         String subject = rs.getString( "DerBetreff" );
         boolean htmlContent = rs.getInt( "ishtml" ) != 0;

         String aufText = "";
         // With requestText the preview is Auftrag, compacted when HTML and trimmed otherwise;
         // without it the preview is an empty string.
         if( requestText )
         {
            // Use Auftrag-text from master ticket as preview
            aufText = rs.getString( "Auftrag" );
            if( aufText != null && aufText.length() > 0 )
            {
               if( htmlContent )
               {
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

         // A blank subject is taken from the first 50 characters of that text, so without
         // requestText a blank subject stays empty.
         if( (subject == null || subject.trim().length() == 0) && aufText.length() > 0 )
         {
            if( htmlContent )
            {
               subject = HtmlConverter.html2text( aufText );
               subject = subject.substring( 0, Math.min( 50, subject.length() ) );
            }
            else
            {
               subject = aufText.substring( 0, Math.min( 50, aufText.length() ) );
            }
         }
         // Control characters are flattened and runs of whitespace collapsed, e.g. "Disk\tfull\r\n
         // now" becomes "Disk full now".
         if( subject == null )
         {
            subject = "";
         }
         else
         {
            // replace tab and newlines with blank
            // use condense blanks at the end
            subject = subject.replace( "\r", "" ).replace( "\n", " " ).replace( "\t", " " ).replaceAll( "\\s+", " " );
            subject = subject.trim();
         }

         //DataProcessing: Hack to get the version
         if( ticketVersion < 0 )
         {
            // The version is looked up in order: the cached Auftrag, then the inquiry held by
            // conti, then the last-modified time below.
            Auftrag auf = ServerUtilities.getOpenOrderController().getAuftrag( ticketId );
            if( auf != null )
            {
               ticketVersion = auf.getVersion();
            }
            else if( ServerUtilities.conti != null )
            {
               MetaController.NichtAutorisierteAnfrage inquiry = ServerUtilities.conti.getRequest( ticketId );
               if( inquiry != null )
               {
                  ticketVersion = inquiry.getVersion();
               }
            }
         }

         //create ticket
         Date lastModifiedDate = new Date( rs.getTimestamp( "BearbeitungsDatum" ).getTime() );

         //DataProcessing: SQL Hack to get the version
         if( ticketVersion < 0 )
         {
            // Example: a BearbeitungsDatum of 1,700,000,000,123 ms gives version 1,700,000,000.
            ticketVersion = (int)(lastModifiedDate.getTime() / 1000);
         }

         int resID = rs.getInt( "ResID" );
         // The constructor takes the version, ids, subject, change date, status and priority;
         // everything else is added as data fields below.
         Ticket ticket = new Ticket(
            ticketVersion,
            ticketId,
            resID,
            subject,
            lastModifiedDate,
            rs.getInt( "Status" ),
            rs.getInt( "PriID" ) );

         // The Betreff column is stored as the category, while DerBetreff above is the subject.
         String category = rs.getString( "Betreff" );
         ticket.addData( Field.TICKETDATA_CATEGORY, category != null ? category : "" );
         ticket.addData( Field.TICKETDATA_INQUIRYDATE, new Date( rs.getTimestamp( "AnfrageDatum" ).getTime() ) );
         ticket.setHtmlContent( htmlContent );
         ticket.addData( Field.TICKETDATA_PREVIEW, aufText );

         // The owner is converted from the account for UsrID, and the last editor falls back to
         // that owner's display name when Bearbeiter is null.
         User ticketOwner = UserModelConverter.convertUserAccount( HDUsersAndGroups.getUserAccount( rs.getInt( "UsrID" ) ) );

         ticket.addData( Field.TICKETDATA_OWNER, ticketOwner );
         // use the ticket owner as last editor if no editor is set
         String lastEditor = rs.getString( "Bearbeiter" );
         if( lastEditor == null )
         {
            lastEditor = ticketOwner.getDisplayName();
         }
         ticket.addData( Field.TICKETDATA_LASTTEXTEDITOR, lastEditor );
         ticket.addData( Field.TICKETDATA_REQUESTMAILACCOUNT,
            rs.getString( "EmailEingang" ));

         // WFID and SummeZeit are added only when positive, so a missing key means none.
         int workFlowID = rs.getInt( "WFID" );
         if( workFlowID > 0 )
         {
            ticket.addData( Field.TICKETDATA_WORKFLOWTICKETID, Integer.valueOf( workFlowID ) );
         }

         int sumTimes = rs.getInt( "SummeZeit" );
         if( sumTimes > 0 )
         {
            ticket.addData( Field.TICKETDATA_SUMTIMES, Integer.valueOf( sumTimes ) );
         }

         // ticket fields
         ticket.addData( Field.TICKETDATA_TICKETFIELD1,
            rs.getString( "BunFeld1" ) );

         ticket.addData( Field.TICKETDATA_TICKETFIELD2,
            rs.getString( "BunFeld2" ) );

         ticket.addData( Field.TICKETDATA_TICKETFIELD3,
            rs.getString( "BunFeld3" ) );

         ticket.addData( Field.TICKETDATA_TICKETFIELD4,
            rs.getString( "BunFeld4" ) );

         //Set SpezField to the ticket
         ticket.addData( Field.TICKETDATA_SPECIALFIELD,
            rs.getString( "spezFeld" ) );

         //set classification to ticket
         int klaId = rs.getInt( "KlaID" );
         ticket.addData( Field.TICKETDATA_CLASSIFICATIONID, Integer.valueOf( klaId ) );

         //set itil type to ticket
         int itilId = rs.getInt( "ItiID" );
         ticket.addData( Field.TICKETDATA_ITILID, Integer.valueOf( itilId ) );

         //set resource id display name to ticket
         Resource resource = ServerUtilities.getOpenOrderController().getResource( resID );
         if( resource != null )
         {
            ticket.addData( Field.TICKETDATA_RESOURCEID_DISPLAYNAME, resource.getDisplayValue() );
         }

         //set the due time
         Object dueTime = rs.getObject( "Sollzeit" );
         if( (dueTime instanceof Integer) && ((Integer)dueTime).intValue() > 0 )
         {
            ticket.addData( Field.TICKETDATA_DUETIME, dueTime );
         }

         //set the deadline date
         java.sql.Timestamp deadline = rs.getTimestamp( "DeadlineZeit" );
         // A NULL DeadlineZeit leaves the deadline key unset.
         if( deadline != null )
         {
            ticket.addData( Field.TICKETDATA_DEADLINE, new Date( deadline.getTime() ) );
         }

         // Flag columns hold 0 or non-zero integers and are exposed as Booleans.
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
    * {@inheritDoc}
    */
   @Override
   public ArrayList<Ticket> getDispatcherTickets( ContextType context, int firstGroupType, String firstGroupValue, int afterTicketId, Sorting sorting, int numberOfTickets, int sessionId )
      throws ServerDataException
   {
      //only collect inquiries if user is dispatcher
      UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
      if( currentAccount == null )
      {
         throw new ServerDataException( new IllegalArgumentException( "No user is logged in." ) );
      }
      // A user without the dispatcher permission gets null, not an empty list or an exception.
      if( !SystemPermissionChecker.hasAnyPermission( currentAccount, new Permission[] { HdPermissions.DISPATCHER } ) )
      {
         return null;
      }

      ArrayList<Auftrag> ordersForTyp = new ArrayList<>();
      Connection con = null;
      ResultSet inquiries = null;
      try
      {
         //req rs
         inquiries = ServerUtilities.conti.getOffene( HDUsersAndGroups.getUserID( currentAccount ), sessionId );

         con = connectionFactory.getConnection();

         // The conti result set is read by position: 2 is the ticket id, 3 the owner id, 4 the
         // location id, 7 the last change, 9 the priority, 12 the version and 13 the subject.
         while( inquiries.next() )
         {
            //location field
            if( firstGroupValue != null && !firstGroupValue.equals( "-1" ) )
            {
               Integer locationId = (Integer)inquiries.getObject( 4 );
               if( locationId == null || !firstGroupValue.equals( locationId.toString() ) )
               {
                  continue;
               }
            }

            //get data of inquiry (do not get auftraege anymore)
            int id = ((Integer)inquiries.getObject( 2 )).intValue();
            srv.controller.ticket.attributes.User user = new srv.controller.ticket.attributes.User( HDUsersAndGroups.getUserAccount( ((Integer)inquiries.getObject( 3 )).intValue() ) );
            Resource resource = new Resource( -1, "" ); //no resource for inquiries
            Priority prio = ServerUtilities.getOpenOrderController().getPriority(
               (Integer)inquiries.getObject( 9 ) );
            Category category = new Category( "" ); //no category for inquiries
            int version = ((Integer)inquiries.getObject( 12 )).intValue();
            String subject = (String)inquiries.getObject( 13 );
            Timestamp lastModified = (Timestamp)inquiries.getObject( 7 );
            // A minimal Auftrag with status 0 and no classification, editor or deadline;
            // getChunkedPreFilledTickets reads the full row again by id.
            Auftrag auftrag = new Auftrag(
               ServerUtilities.getOpenOrderController(),
               id,
               0,
               user,
               resource,
               prio,
               category,
               null,
               null,
               null,
               version,
               subject,
               null,
               lastModified,
               null, //no deadline
               null, //no inAccount for inquiries
               false );
            //add data
            ordersForTyp.add( auftrag );
         }
      }
      catch( SQLException e )
      {
         throw new ServerDataException( e );
      }
      finally
      {
         // closeAll also closes the result set obtained from conti.
         ServerDataConnectorImpl.closeAll( con, null, inquiries );
      }

      // Sorting, paging and filling follow the same path as the group views.
      return getChunkedPreFilledTickets( context, ordersForTyp, sorting, afterTicketId, numberOfTickets );
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ArrayList<Ticket> getDispatcherTicketsSync( ContextType context, GroupingParameter grouping, Sorting sorting, int numberOfTickets, Map<Integer, Integer> knownTickets, int sessionId )
      throws ServerDataException
   {
      // get inquiries for current user
      ArrayList<Auftrag> ordersForTyp = getInquiriesForGroup( grouping, sessionId );

      // Inquiries are filled through the same sync path as other groups, so knownTickets works the
      // same way.
      return convertAndFillAuftragToTicket( context, sorting, numberOfTickets, knownTickets, ordersForTyp );
   }

   /**
    * Gets the inquiries for group from the specified grouping.
    * @param grouping the grouping specification.
    * @param sessionId the session identifier.
    * @return the requested inquiries as auftrag objects.
    * @throws ServerDataException if something goes wrong.
    */
   private ArrayList<Auftrag> getInquiriesForGroup( GroupingParameter grouping, int sessionId ) throws ServerDataException
   {
      //only collect inquiries, if user is dispatcher
      UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
      if( currentAccount == null )
      {
         throw new ServerDataException( new IllegalArgumentException( "No user is logged in." ) );
      }
      if( !SystemPermissionChecker.hasAnyPermission( currentAccount, new Permission[] { HdPermissions.DISPATCHER } ) )
      {
         // Unlike getDispatcherTickets, a non-dispatcher is an error here; getTicketsSync with an
         // id list catches and ignores it.
         throw new ServerDataException( new IllegalArgumentException( "The user is not a dispatcher." ) );
      }

      ArrayList<Auftrag> ordersForTyp = new ArrayList<>();

      Connection con = null;
      ResultSet inquiries = null;
      PreparedStatement pst = null;
      try
      {
         OpenOrderController ooc = ServerUtilities.getOpenOrderController();

         //req rs
         inquiries = ServerUtilities.conti.getOffene( HDUsersAndGroups.getUserID( currentAccount ), sessionId );

         con = connectionFactory.getConnection();

         // Each inquiry is read again from tblAuftraege and tblBuendel so that the Auftrag carries
         // status, owner, resource, priority, category, classification, ITIL type, change time,
         // deadline and mail account.
         pst = con.prepareStatement( "SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND tblAuftraege.BunID = tblBuendel.BunID" );
         while( inquiries.next() )
         {
            //location field
            if( grouping.getFirstGroupValue() != null && !grouping.getFirstGroupValue().equals( "-1" ) )
            {
               Integer locationId = (Integer)inquiries.getObject( 4 );
               if( locationId == null || !grouping.getFirstGroupValue().equals( locationId.toString() ) )
               {
                  continue;
               }
            }

            //get data of inquiry
            int aufId = ((Integer)inquiries.getObject( 2 )).intValue();
            // The version still comes from the conti result set, not from the database row.
            int version = ((Integer)inquiries.getObject( 12 )).intValue();

            pst.setInt( 1, aufId );
            try( ResultSet rs = pst.executeQuery() )
            {
               rs.next();
               int status = rs.getInt( "Status" );
               srv.controller.ticket.attributes.User user = new srv.controller.ticket.attributes.User( HDUsersAndGroups.getUserAccount( rs.getInt( "UsrID" ) ) );
               Resource resource = ooc.getResource( rs.getInt( "ResID" ) );
               Priority priority = ooc.getPriority( rs.getInt( "PriID" ) );
               String category = rs.getString( "Betreff" );
               Category categoryObj = new Category( category != null ? category : "" );
               Classification classification = ooc.getClassification( rs.getInt( "KlaID" ) );
               Itil itilType = ooc.getItilType( rs.getInt( "ItiID" ) );
               String subject = rs.getString( "DerBetreff" );
               // The last editor is an empty entry with id 0.
               LastEditor lastEditor = new LastEditor( 0, "" );
               java.sql.Timestamp lastChange = rs.getTimestamp( "BearbeitungsDatum" );
               java.sql.Timestamp deadline = rs.getTimestamp( "DeadlineZeit" );
               String inAccount = rs.getString( "EmailEingang" );
               Auftrag auftrag = new Auftrag( null, aufId, status, user, resource, priority, categoryObj, classification, itilType, null, version, subject, lastEditor, lastChange, deadline, inAccount, false );
               //add data
               ordersForTyp.add( auftrag );
            }
         }
      }
      catch( SQLException e )
      {
         throw new ServerDataException( e );
      }
      finally
      {
         ServerDataConnectorImpl.closeAll( con, pst, inquiries );
      }
      return ordersForTyp;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ArrayList<Ticket> getUserTicketsSync( ContextType context, UserAccount user, GroupingParameter grouping, Sorting sorting, int numberOfTickets, Map<Integer, Integer> knownTickets )
      throws ServerDataException
   {
      Connection con = null;
      PreparedStatement pst = null;
      ResultSet rs = null;

      ArrayList<Auftrag> auftraege = new ArrayList<Auftrag>();
      try
      {

         con = connectionFactory.getConnection();

         // The user's own tickets, newest first, without rows at Status -200 or below and without
         // rows whose WFID points to another ticket.
         pst = con.prepareStatement( "SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.Betreff, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblBuendel.*, tblUser.Nachname FROM tblAuftraege, tblBuendel, tblUser WHERE tblAuftraege.UsrID = ? AND tblBuendel.Status>-200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) AND tblUser.UsrID = tblAuftraege.UsrID AND tblBuendel.BunID = tblAuftraege.BunID ORDER BY AufID DESC" );

         int usrId = HDUsersAndGroups.getUserID( user );
         pst.setInt( 1, usrId );
         rs = pst.executeQuery();
         while( rs.next() )
         {
            // The known owner id is passed, so getAuftragForRS need not read tblAuftraege.UsrID,
            // which this query does not select.
            auftraege.add( getAuftragForRS( rs, sorting, con, usrId ) );
         }

      }
      catch( SQLException ex )
      {
         throw new ServerDataException( ex );
      }
      finally
      {
         ServerDataConnectorImpl.closeAll( con, pst, rs );
      }

      ArrayList<Ticket> tickets = convertAndFillAuftragToTicket( context, sorting, numberOfTickets, knownTickets, auftraege );
      return tickets;
   }
    /**
     * Supplies field settings, actions and billing information.
     */
    private final ServerDataConnector serverDataConnector;

    /**
     * Holds per-row values from the AufID-or-BunID query that getReaSteps and its comparators
     * need: the row id, its BunID, its inquiry step id and the inquiry's HTML flag.
     */
    private static class TicketEnvelope {
        private int id;
        private int bunid;
        private int anfreadid;
        private boolean ishtml;
    }

    /**
     * Forwards straight to conti without any database work here.
     */
    @Override
    public void attachmenDataChanged( int ticketId, BooleanFlagOption attachmentsAvailable )
    {
        ServerUtilities.conti.attachmenDataChanged( ticketId, attachmentsAvailable );
    }

    /**
     * Splits a ';'-separated address string into trimmed parts and never returns null. Example: "
     * a@b ; c@d" gives {"a@b", "c@d"}; a string without ';' gives one trimmed entry; null, "" or
     * ";;" give an empty array.
     */
    @Nonnull
    private String[] convertMailsToAddressArray( String mailString )
    {
        if( mailString != null && mailString.length() > 0 )
        {
            if( mailString.indexOf( ';' ) <= -1 )
            {
                mailString = mailString.trim();
                return new String[]{mailString };
            }
            StringTokenizer emailTokens = new StringTokenizer( mailString, ";" );
            Vector<String> allAdresses = new Vector<>();
            while( emailTokens.hasMoreTokens() )
            {
                allAdresses.addElement( emailTokens.nextToken().trim() );
            }
            if( allAdresses.size() > 0 )
            {
                return allAdresses.toArray( new String[allAdresses.size()] );
            }
        }
        return new String[0];
    }

    /**
     * Create a ticket for ticket the overview queries
     */
    private Auftrag getAuftragForRS(ResultSet rs, Sorting sorting, Connection con, int usrID) throws SQLException {
        // The controller's cached Auftrag wins, so its full data and version are used instead of
        // the row.
        int id = rs.getInt("AufID");
        Auftrag auftrag = ServerUtilities.getOpenOrderController().getAuftrag(id);
        if(auftrag != null) {
            return auftrag;
        }
        int stat = rs.getInt("Status");

        int userID = (usrID == -1 ? rs.getInt("UsrID") : usrID);
        srv.controller.ticket.attributes.User user = new srv.controller.ticket.attributes.User(HDUsersAndGroups.getUserAccount(userID));
        // Owner and priority are filled only when sorting needs them, and so is the subject below;
        // the rest stays null, because this Auftrag is only sorted and then read again by id in
        // convertAndFillAuftragToTicket.
        srv.controller.ticket.attributes.User usr = (sorting.getSortField() == Sorting.SortField.TICKETOWNER ? user : null);

        // The resource is always resolved, using the open connection, because the visibility
        // checks in the search path read it.
        Resource res = ServerUtilities.getOpenOrderController().getResource(rs.getInt("ResID"), con);

        Priority pri = (sorting.getSortField() == Sorting.SortField.PRIOID ? ServerUtilities.getOpenOrderController().getPriority(rs.getInt("PriID")) : null);

        // here we will set all the "Einstellungen" items to null
        Category kat = null;
        Classification kla = null;
        Itil iti = null;
        UserDefined frei = null;

        int currentVersion = -1;
        // The version comes from the inquiry held by conti when there is one, otherwise from the
        // change time in seconds.
        MetaController.NichtAutorisierteAnfrage request = ServerUtilities.conti.getRequest(id);
        if(request != null){
            currentVersion = request.getVersion();
        }

        String subj = null;
        // The subject is built only for subject sorting; a blank DerBetreff is replaced by the
        // first 50 characters of the Auftrag text, read by an extra query on the same connection.
        if (sorting.getSortField() == Sorting.SortField.SUBJECT) {
            String subject = rs.getString("DerBetreff");
            
            // if there is no BETREFF use the task (Auftrag) as subject
            // at least the beginning as betreff
            if(subject == null || subject.trim().length() ==0) {
                boolean htmlContent = false;
                String aufText = "";
                
                // we need to work a bit to get the aufText  ;-(
                PreparedStatement innerPst = null;
                ResultSet innerRS = null;
                try {
                    innerPst = con.prepareStatement("SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND tblAuftraege.BunID = tblBuendel.BunID");
                    innerPst.setInt(1, id);
                    innerRS =  innerPst.executeQuery();
                    innerRS.next();
                    htmlContent =  innerRS.getInt("ishtml") != 0;;
                    aufText = innerRS.getString("Auftrag");
                } finally {
                    // Only the inner statement and result set are closed; the connection belongs
                    // to the caller.
                    ServerDataConnectorImpl.closeAll(null, innerPst, innerRS);
                }
                if(aufText != null && aufText.length() > 0) {
                    if(htmlContent) {
                        aufText =  HtmlConverter.getCompactHtmlText(aufText, null);
                        // HTML is compacted and then turned into plain text before the
                        // 50-character cut.
                        aufText = HtmlConverter.html2text(aufText);
                    } else {
                        aufText = aufText.trim();
                    }
                    subject = aufText.substring(0, Math.min(50, aufText.length()));
                }else {
                    subject = ""; // ultimativ fallback
                }
            }
            
            // some extra clean up for Betreff if it contains control chars etc
            if(subject == null) {
                subject = "";
            } else {
                // Example: "Mail\r\n\tdown" becomes "Mail down".
                subject = subject.replace("\r", "").replace("\n", " ").replace("\t",  " ").replaceAll("\\s+", " ");
                subject = subject.trim();
            }
            subj = subject;
        }
        
        
        LastEditor lastProcessor =  null;
        Timestamp lastChange = rs.getTimestamp("BearbeitungsDatum");
        if(currentVersion == -1) {
            // fall back to the last change time in seconds
            currentVersion = (int)(lastChange.getTime()/1000);
        } 
        String inAccount = null;
        // No editor, deadline or mail account is set in this light object.
        return new Auftrag(null, id, stat, usr, res, pri, kat, kla, iti, frei, currentVersion, subj, lastProcessor, lastChange, null, inAccount, false);
    }
    
    
    /**
     * Sort and partialize tickets
     * @param sorting
     * @param cursor  id of the ticket after which to start, or -1 to start at the beginning
     * @param limit  maximum number of tickets, 0 or less for all
     * @param resultTickets
     * @return
     */
    private ArrayList<Ticket>sortAndPartializeTickets(Sorting sorting, int cursor, int limit, ArrayList<Ticket>resultTickets ) {  
        // The list passed in is sorted in place.
        Collections.sort(resultTickets, sorting.getComparator(Ticket.class));
        // partialize, if necessary
        ArrayList<Ticket> result = new ArrayList<>();
        
        // Tickets are skipped up to and including the one whose id equals cursor; if that id is
        // not in the list nothing is returned. Example: ids [9, 7, 5, 3], cursor 7, limit 2 give
        // [5, 3].
        boolean canAdd = cursor == -1;
        for (int i = 0; i < resultTickets.size(); i++) {
            Ticket ticket = resultTickets.get(i);
            if (canAdd) {
                result.add(ticket);
            } else if (ticket.getId() == cursor) {
                canAdd = true;
            }
            if (limit > 0 && result.size() >= limit) {
                break;
            }
        }
        return result;

    }
  
    
    /**
     * Loads the steps of a ticket, and for supporters also the inquiry steps of rows stored under
     * it, then filters and orders them by context.
     */
    @Override
    public ArrayList<ReaStep> getReaSteps(ContextType contextType, int ticketID) throws ServerDataException {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        
        ArrayList<TicketEnvelope> tickets = new ArrayList<>();
        try {
            con = connectionFactory.getConnection();
            pst = con.prepareStatement("SELECT AufID, BunID, AnfReaID, ishtml FROM tblAuftraege WHERE AufID = ? OR BunID = ?");
            pst.setInt(1, ticketID);
            pst.setInt(2, ticketID);
            rs = pst.executeQuery();

            while (rs.next()) {
                TicketEnvelope te = new TicketEnvelope();
                te.id = rs.getInt(1);
                te.bunid = rs.getInt(2);
                te.anfreadid = rs.getInt(3);
                te.ishtml = rs.getBoolean(4);
                // End users only get the requested ticket's own row, not rows that have it as
                // BunID.
                if (contextType == ContextType.enduser && te.id != ticketID) {
                    continue;
                }
                tickets.add(te);
            }
        } catch (SQLException ex) {
            // On failure the connection is closed here, because the later finally that normally
            // closes it is never reached.
            ServerDataConnectorImpl.closeAll(con, null, null);
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(null, pst, rs);
        }
        ArrayList<ReaStep> result = new ArrayList<ReaStep>();
        try {
            for (TicketEnvelope te : tickets) {
                if (contextType == ContextType.supporter) {
                    // Supporters get every step stored under the row's AufID; end users get
                    // visible steps matched by OrgBunID or by the row's BunID with the listed
                    // AktIDs excluded.
                    pst = con.prepareStatement("SELECT ReaID, BunID, OrgBunID, EndZeit, UserID, DisplayName, Description, ishtml, tblRealisierung.AktID, tblAktionen.Status as aktStatus "
                            + "FROM tblRealisierung "
                            + "INNER JOIN tblAktionen ON tblRealisierung.AktID = tblAktionen.AktID "
                            + "WHERE BunID = ?");
                    pst.setInt(1, te.id);
                } else {
                    pst = con.prepareStatement("SELECT ReaID, BunID, OrgBunID, EndZeit, UserID, DisplayName, Description, ishtml, tblRealisierung.AktID, tblAktionen.Status as aktStatus "
                            + "From tblRealisierung "
                            + "INNER JOIN tblAktionen ON tblRealisierung.AktID = tblAktionen.AktID "
                            + "WHERE tblAktionen.UserInVis=0 AND  "
                            + "(OrgBunID = ? OR (BunID = ? AND tblRealisierung.AktID NOT IN (-17, -16, -15, -14, -13, -10, -8, -6, -5, -4, -2, -1, 3, 4, 5, 6)))");
                    pst.setInt(1, te.id);
                    pst.setInt(2, te.bunid);
                }
                rs = pst.executeQuery();
                while (rs.next()) {
                    int orgBunId = rs.getInt("OrgBunID");
                    int bunId = rs.getInt("BunID");
                    int reaStepId = rs.getInt("ReaID");
                    int stateId = rs.getInt("aktStatus");
                    // The label "Endzeit" differs in case from the selected EndZeit; JDBC matches
                    // column labels without regard to case.
                    Date endDate = new Date(rs.getTimestamp("Endzeit").getTime());

                    User sender = null;
                    // wasNull tells a NULL UserID apart from 0; only an existing, active account
                    // becomes the sender.
                    int userID = rs.getInt("UserID");
                    if(! rs.wasNull()) {
                        UserAccount userAccount = HDUsersAndGroups.getUserAccount(userID);
                        if(userAccount != null && userAccount.isActive()) { // deleted or disables use the fallback
                            sender = UserModelConverter.convertUserAccount(userAccount);
                        }
                    }
                    // The fallback sender is a bare User with id -1 and the stored DisplayName as
                    // both user name and display name.
                    if(sender == null) {
                        sender = new User();
                        String senderName = rs.getString("DisplayName");
                        sender.addData(Field.USERDATA_USERID, -1);
                        sender.addData(Field.USERDATA_USERNAME, senderName);
                        sender.addData(Field.USERDATA_DISPLAYNAME, senderName);
                    }
                    
                    // The action is looked up by AktID through serverDataConnector for every step
                    // row.
                    Action action = serverDataConnector.getAction(rs.getInt("AktID"));
                    String stepDescription = rs.getString("Description");
                    // Step text stays null here; getReaStepContent reads one step's text by id.
                    String content = null;
                    boolean htmlContent = rs.getBoolean("ishtml");
                    // The inquiry step takes its HTML flag from the ticket row rather than from
                    // the step row.
                    if (te.anfreadid == reaStepId) {
                        htmlContent = te.ishtml;
                    }
                    // For a row other than the requested ticket only its inquiry step is kept; its
                    // other steps are skipped.
                    if (te.id != ticketID) {
                        if (te.anfreadid == reaStepId) {
                            // eigentlich egal, da nie im Enduser Kontext wegen Aktionen
                            // wird einfach gemacht
                        } else {
                            // also der aufgeframte Schritt von einem Slave
                            continue;
                        }

                    } else {
                        // For supporters, steps of this ticket that came from another BunID are
                        // dropped when their action id is in Actions.SLAVE_TICKET_INTERNAL.
                        if (contextType == ContextType.supporter && orgBunId != bunId) {
                            boolean blocked = false;
                            for (int blockedSlaveAction : Actions.SLAVE_TICKET_INTERNAL) {
                                if (blockedSlaveAction == action.getId()) {
                                    blocked = true;
                                    break;
                                }
                            }
                            if (blocked) {
                                // we ignore all slave ACTIONS
                                continue;
                            }
                        }
                    }
                    // The last argument marks steps whose OrgBunID is not the requested ticket.
                    ReaStep reaStep = new ReaStep(reaStepId, action, stateId, endDate, sender, stepDescription, content, htmlContent, orgBunId != ticketID);
                    result.add(reaStep);
                }
                // Each iteration closes its statement and result set before the next prepare.
                ServerDataConnectorImpl.closeAll(null, pst, rs);
            }
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, rs);
        }
        // Supporter order: when either step has state 0, the requested ticket's inquiry step goes
        // first; otherwise steps sort by ascending ReaID. Example: inquiry step 50 at state 0
        // sorts before step 45.
        if (contextType == ContextType.supporter) {
            Collections.sort(result, new Comparator<ReaStep>() {
                @Override
                public int compare(ReaStep o1, ReaStep o2) {
                    if (o1 == null) {
                        return o2 == null ? 0 : -1;
                    }
                    if (o2 == null) {
                        return 1;
                    }

                    if (o1.getStateId() == 0 || o2.getStateId() == 0) {
                        // we may oriented it to the order of queries, but this is not save

                        boolean master1 = false;
                        boolean master2 = false;
                        for (TicketEnvelope te : tickets) {
                            if (te.id == ticketID) {
                                if (te.anfreadid == o1.getReaStepId()) {
                                    master1 = true;
                                }
                                if (te.anfreadid == o2.getReaStepId()) {
                                    master2 = true;
                                }
                            }
                        }
                        if (master1) {
                            return -1;
                        }
                        if (master2) {
                            return 1;
                        }
                    }

                    return o1.getReaStepId() - o2.getReaStepId();
                }
            });
        } 
        // End-user order: newest end time first, ties broken by ascending ReaID.
        if (contextType == ContextType.enduser) {
            Collections.sort(result, new Comparator<ReaStep>() {
                @Override
                public int compare(ReaStep o1, ReaStep o2) {
                    if (o1 == null) {
                        return o2 == null ? 0 : -1;
                    }
                    if (o2 == null) {
                        return 1;
                    }

                    long diff = o1.getEndDate().getTime() - o2.getEndDate().getTime();
                    if (diff == 0) {
                        return o1.getReaStepId() - o2.getReaStepId();
                    }
                    return diff < 0 ? 1 : -1;
                }
            });
            // we can not display redactions in end user mode which are older then the request.
            // so find the request for this ticket (if any)
            Date inquiryDate = null;
            // If the inquiry step is not among the visible steps, inquiryDate stays null and
            // nothing is removed.
            for (TicketEnvelope te : tickets) {
                if (te.id == ticketID) {
                    for (ReaStep reaStep : result) {
                        if (reaStep.getReaStepId() == te.anfreadid) {
                            inquiryDate = reaStep.getEndDate();
                            break;
                        }
                    }
                    break;
                }
            }
            if (inquiryDate != null) {
                Iterator<ReaStep> iterator = result.iterator();
                while (iterator.hasNext()) {
                    ReaStep reaStep = iterator.next();
                    // Steps that ended before the inquiry step are removed.
                    if (reaStep.getEndDate().before(inquiryDate)) {
                        iterator.remove();
                    }
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Logs the current user of the given session into the given ticket.
     *
     * @throws ServerDataException
     */
    @Override
    public void logIntoTicket(int ticketId, int sessionId) throws ServerDataException {
        // Throws when nobody is logged in, before any session work.
        UserAccount currentAccount = getCurrentUserAccountOrThrow();
        try {
            // The session is refreshed for the current user and marked as HD mobile.
            UserSession userSession = ServerUtilities.conti.aktualisiereUserSession(sessionId, HDUsersAndGroups.getUserID(currentAccount), null);
            userSession.setHdMobile(true);
            // When the order controller has no Auftrag for the id, the session's open tickets are
            // set through logOutFromTicket with no ids.
            if (ServerUtilities.getOpenOrderController().getAuftrag(ticketId) == null) {
                // well this is problem
                logOutFromTicket(sessionId);
                return;
            }
            // we use this, as we want to login one ticket an no one else
            ServerUtilities.conti.getTicketAccessController().handleOpendOrders(userSession, new int[]{ticketId}, null);
        } catch (SQLException e) {
            throw new ServerDataException(e);
        }
    }

    /**
     * Updates the opened tickets of the given session to the given ticket ids.
     *
     * @throws ServerDataException
     */
    @Override
    public void logOutFromTicket(int sessionId, int... ticketIDs) throws ServerDataException {
        // Throws when nobody is logged in, before the session is touched.
        UserAccount currentAccount = getCurrentUserAccountOrThrow();
        try {
            UserSession userSession = ServerUtilities.conti.aktualisiereUserSession(sessionId, HDUsersAndGroups.getUserID(currentAccount), null);
            ServerUtilities.conti.getTicketAccessController().handleOpendOrders(userSession, ticketIDs, null);
        } catch (SQLException e) {
            throw new ServerDataException(e);
        }
    }

    @Override
    public ArrayList<UserAccount> getUsersInTicket(int ticketId) {
        // Reads straight from conti's ticket access controller.
        return ServerUtilities.conti.getTicketAccessController().getUsersInTicket(ticketId);
    }

    /**
     * Hier geht es zu den details eines Ticket
     */
    @Override
    public Ticket getTicket(ContextType context, int ticketId, TicketText ticketText) throws ServerDataException {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            con = connectionFactory.getConnection();
            pst = con.prepareStatement("SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND tblAuftraege.BunID = tblBuendel.BunID");
            pst.setInt(1, ticketId);
            rs = pst.executeQuery();
            // An unknown id gives null rather than an exception.
            if (!rs.next()) {
                return null;
            }
            // INQUIRY loads Auftrag as preview in getTicketForResultSet; LASTSTEP replaces the
            // preview with the newest step text; any other value leaves the preview empty.
            Ticket ticket = getTicketForResultSet(rs, con, ticketText == TicketText.INQUIRY, -1);

            if (ticketText == TicketText.LASTSTEP) {
                setNewestReastepContentForPreview(context, ticket);
            }
            return ticket;
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, rs);
        }
    }

    @Override
    public String getReaStepContent(int reaStepId) throws ServerDataException {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;

        String content = null;
        try {
            con = connectionFactory.getConnection();
            pst = con.prepareStatement("SELECT was, Auftrag FROM tblRealisierung LEFT JOIN tblAuftraege ON tblRealisierung.ReaID=tblAuftraege.AnfReaID WHERE ReaID = ?");
            pst.setInt(1, reaStepId);
            rs = pst.executeQuery();
            // Auftrag is non-null only when the step is some ticket's inquiry step, so inquiry
            // text comes from tblAuftraege and other steps fall back to was; an unknown step id
            // gives null.
            if (rs.next()) {
                content = rs.getString("Auftrag");

                if (content == null) {
                    content = rs.getString("was");
                }
            }

        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, rs);
        }
        return content;
    }
    /**
     * Used for supervisor group lookups in getTicketPermissionsInfo.
     */
    private final UserDataConnector userDataConnector;
    /**
     * Source of default field values, placeholder filling and resource write checks.
     */
    private final ServerValuesConnector serverValuesConnector;
    /**
     * Plugin manager used to find action filters, action handlers, permission filters, receiver
     * adders and the TicketViewController.
     */
    private final ServerPluginManager spm;

    /**
     * Stores the flag as 1 or 0 in tblAuftraege.ishtml; an unknown id updates nothing and raises
     * no error.
     */
    private void updateHtmlFlag(int aufID, boolean ishtml) throws ServerDataException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        try
        {
            con = connectionFactory.getConnection();
            stmt = con.prepareStatement("UPDATE tblAuftraege SET ishtml=? WHERE AufID = ?");
            stmt.setInt(1, ishtml ? 1 : 0);
            stmt.setInt(2, aufID);
            stmt.executeUpdate();
        }
        catch (SQLException ex)
        {
            throw new ServerDataException(ex);
        }
        finally
        {
            ServerDataConnectorImpl.closeAll(con, stmt, null);
        }
    }

    @Override
    public void escalateTicket(int ticketID, int resourceid) throws ServerDataException
    {
        Connection con = null;
        PreparedStatement pst = null;
        try
        {
            // The old resource is read from the cached Auftrag before the update, so the step text
            // can show the change, e.g. "First Level -> Second Level".
            Auftrag auftrag = ServerUtilities.getOpenOrderController().getAuftrag(ticketID);
            Resource dr1 = auftrag.getResource();
            Resource dr2 = ServerUtilities.getOpenOrderController().getResource(resourceid);
            con = connectionFactory.getConnection();
            pst = con.prepareStatement("UPDATE tblAuftraege SET ResID=? WHERE AufID=?");
            // JDBC takes this timeout in seconds.
            pst.setQueryTimeout(25000);
            pst.setInt(1, resourceid);
            pst.setInt(2, ticketID);
            pst.executeUpdate();
            // Action 8 is the action recorded for the escalation.
            Action escalateAction = serverDataConnector.getAction(8);
            // The step is created on this method's connection with effort 0 and the resource
            // change as its text.
            createReaStepForAction(con, ContextType.supporter, getTicket(ContextType.supporter, ticketID, TicketText.NONE), escalateAction, 0, null, null, false, dr1
                    .getDisplayValue()
                    + " -> " + dr2.getDisplayValue(),
                    "", "", "", null);

            // checkOrders runs for this ticket on the same connection after the step is written.
            ServerUtilities.getOpenOrderController().checkOrders(con, new int[] { ticketID }, true);
        }
        catch (SQLException ex)
        {
            throw new ServerDataException(ex);
        }
        catch (IOException ex)
        {
            throw new ServerDataException(ex);
        }
        finally
        {
            ServerDataConnectorImpl.closeAll(con, pst, null);
        }
    }

    @Override
    public Action getTicketAction(Ticket ticket, int actionId) throws ServerDataException
    {
        // Searches the filtered list including internal actions; gives null when the id is not
        // offered for this ticket.
        ArrayList<Action> actions = getTicketActions(ticket, true);
        for( Action action : actions )
        {
            if (action.getId() == actionId)
                return action;
        }
        return null;
    }

    @Override
    public ArrayList<Action> getTicketActions(Ticket ticket, boolean includeInternal) throws ServerDataException
    {
        // Each TicketActionFilter may change the list in place; an IOException from one is logged
        // and the next filter still runs. The final list is sorted with LexicalComperator.
        ArrayList<Action> result = getAllActions(includeInternal);
        List<TicketActionFilter> filters = spm.get(TicketActionFilter.class);
        for( TicketActionFilter filter : filters )
        {
            try
            {
                filter.filterActions(ticket, result);
            }
            catch (IOException e)
            {
                HDLogger.error(e);
            }
        }
        Collections.sort(result, LexicalComperator.getComparator());
        return result;
    }

    /**
     * Return all actions that are not deleted and accessible for the current user, without applying the action filters.
     *
     * @param includeInternal if internal actions should be included
     * @return the actions
     * @throws ServerDataException if an error occurs
     */
    private ArrayList<Action> getAllActions(boolean includeInternal) throws ServerDataException
    {
        ArrayList<Action> result = new ArrayList<>();
        // The current user is read once and used for every action's permission check.
        ArrayList<Action> actions = serverDataConnector.getAllActions();
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        for( Action action : actions )
        {
            // Bit 1 of getSpecial marks actions limited to holders of ALL_ACTIONS; others are open
            // to everyone. Example: special 3 needs the permission, special 2 does not.
            boolean hasPermission = (action.getSpecial() & 1) == 0
                    || SystemPermissionChecker.hasAnyPermission(user, new Permission[] { HdPermissions.ALL_ACTIONS });
            if ((!action.isIntern() || includeInternal) && !action.isDeleted() && hasPermission)
                result.add(action);
        }
        return result;
    }

    @Override
    public int applyAction(ContextType contextType, int ticketId, Action action, int effortInMinutes, Date postbackDate, String displayText)
            throws ServerDataException
    {
        // A plain action without HTML, body text or update callback.
        return createStepByApplyingAction(contextType, ticketId, action, effortInMinutes, postbackDate, displayText, false, null, null);
    }

    @Override
    public int createStepByApplyingAction(ContextType contextType, int ticketId, Action action, int effortInMinutes, Date postbackDate, String displayText, boolean ishtml, String bodyText, BiConsumer<Ticket, Integer> updateAction)
            throws ServerDataException
    {
        Connection con = null;
        try
        {
            con = connectionFactory.getConnection();
            // The ticket is read again without text, and the step is created on this connection,
            // which is closed afterwards.
            return createReaStepForAction(con, contextType, getTicket(contextType, ticketId, TicketText.NONE), action, effortInMinutes, postbackDate, displayText,
                    ishtml, bodyText, null, null, null, updateAction);
        }
        catch (SQLException e)
        {
            throw new ServerDataException(e);
        }
        catch (IOException e)
        {
            throw new ServerDataException(e);
        }
        finally
        {
            ServerDataConnectorImpl.closeAll(con, null, null);
        }
    }

    /**
     * Create a REA Step for an Action.
     * 
     * @param con database connection
     * @param contextType the context in which the step is created
     * @param ticket ticket
     * @param action action
     * @param effortInMinutes effort in minutes, this might be 0
     * @param postbackDate date when the ticket should released from "Post back", this might be set only for certain kind of actions,
     *            other actions can ignore the value
     * @param answer logging text for this step, might be <code>null</code> if step has no special comment
     * @param ishtml is the answer a HTML text
     * @param bodyText the text for body, might be <code>null</code>.
     * @param emailto any expected receivers of an e-mail.
     * @param emailcc any expected CC receivers of an e-mail.
     * @param emailfrom any expected Sender of an e-mail.
     * @param updateAction an optional BiConsumer to update the created ReaSteps after creation but before ticket update is performed (e.g fill Rea Step with custom values)
     * @return the ID of the created step
     * @throws SQLException if a database error occurs
     * @throws IOException if an I/O error occurs
     * @throws ServerDataException if the ticket data can't be accessed or changed
     */
    protected int createReaStepForAction(Connection con, ContextType contextType, Ticket ticket, Action action, int effortInMinutes, Date postbackDate,
            String answer, boolean ishtml, String bodyText, String emailto, String emailcc, String emailfrom, BiConsumer<Ticket, Integer> updateAction)
            throws SQLException, IOException, ServerDataException
    {
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        int masterTicketID = -1;
        // For a ticket that is not a master, its BunID is read as the master id; the step is then
        // stored under the master, and the master's editor and status are updated as well.
        if (!ticket.getValue(Field.TICKETDATA_MASTERTICKET, Boolean.class))
        {
            PreparedStatement pst = null;
            ResultSet rs = null;
            try
            {
                pst = con.prepareStatement("SELECT BunID FROM tblAuftraege WHERE AufID = ?");
                pst.setInt(1, ticket.getId());
                rs = pst.executeQuery();
                if (rs.next())
                    masterTicketID = rs.getInt(1);
            }
            finally
            {
                ServerDataConnectorImpl.closeAll(null, pst, rs);
            }
        }
        Resource resource = ServerUtilities.getOpenOrderController().getResource(ticket.getValue(Field.TICKETDATA_RESOURCEID, Integer.class));
        int ticketId = ticket.getValue(Field.TICKETDATA_TICKETID, Integer.class);
        int statusId = ticket.getValue(Field.TICKETDATA_STATUSID, Integer.class);
        // Listeners are told that this ticket will change before any write happens.
        TicketDataChangeListener.sendTicketsWillChange(Arrays.asList(ticketId));
        Timestamp ende = new Timestamp(System.currentTimeMillis());
        Timestamp start = ende;
        // Parameter bit 1 moves the step start back by the effort, e.g. 30 minutes gives start =
        // end - 1,800,000 ms. Bit 2 is checked only when bit 1 is clear: a postback date sets both
        // start and end to it and is stored via setWiedervorlage.
        if ((action.getParameters() & 1) == 1)
        {
            if (effortInMinutes > 0)
                start = new Timestamp(start.getTime() - effortInMinutes * 60 * 1000);
        }
        else if ((action.getParameters() & 2) == 2)
        {
            if (postbackDate != null)
            {
                start = ende = new Timestamp(postbackDate.getTime());
                ServerUtilities.setWiedervorlage(con, postbackDate, ticketId);
            }
        }
        /*
         * TicketActionHandler can change the action to an other action.
         */
        List<TicketActionHandler> handlerList = spm.get(TicketActionHandler.class);
        // Each TicketActionHandler may return another action id, which is written into the Action
        // object passed in, so later handlers, the stored step and the caller's object all see the
        // new id.
        for( TicketActionHandler actionHandler : handlerList )
        {
            int actionID = actionHandler.actionPerformed(ticketId, action.getId());
            if (actionID != action.getId())
            {
                action.setId(actionID);
            }
        }
        // Billing decides the step's ResID and rate: with no lump sum and no effort the ResID is
        // 0, and the resource's hourly rate is stored only for positive effort with hourly
        // billing.
        BillingInformation billingInformation = serverDataConnector.getBilling(action, user);
        BigDecimal pauschale = billingInformation.getLumpSum();
        int ress = pauschale == null && effortInMinutes <= 0 ? 0 : resource.getKey();
        // The step's BunID is the master id for sub-tickets and the ticket id otherwise; the
        // returned value is the new step id.
        int realisierung = ServerUtilities.addRealisierung(con, null, masterTicketID != -1 ? masterTicketID : ticketId, // BunID
                ticketId, // BuAufID
                action.getId(), // AktID
                ress, // ResID
                start, // Von
                ende, // Bis
                effortInMinutes > 0 && billingInformation.isHourlyRated() ? resource.getHourlyRate() : null, // Hourly rate
                Integer.valueOf(HDUsersAndGroups.getUserID(user)), // BenutzerID
                get50CharacterDisplayName(user), // BenutzerName
                emailfrom, // Von
                emailto, // An
                emailcc, // CC
                null, // BCC
                0, // Art
                answer, // Beschreibung
                ishtml ? 1 : 0, // ISHTML
                bodyText,
                pauschale);

        /*
         * reset the deadlines if the option is set and the closed ticket gets the action -12
         */
        if (statusId >= 300 && action.getId() == -12)
        {
            // The resetDeadline command is fetched from the JJ server and run on this connection
            // with the ticket id bound as "id".
            ServerOptions opts = new ServerOptions();
            if (opts.isOptionSet(128))
            {
                JavaCommandFactory command = (JavaCommandFactory) ServerUtilities.getJJServer().getCommand("resetDeadline");
                JavaCommand prepareCallCommand = command.prepareCallCommand(con);
                prepareCallCommand.setObject("id", new Integer(ticketId));
                prepareCallCommand.execute();
            }
        }
        // Only actions with a state above 99 change the status; e.g. with the ticket at 200, an
        // action with state 0 keeps 200 and one with state 300 sets 300.
        int newStatus = action.getStateId() > 99 ? action.getStateId() : statusId;
        // The letzterBearbeiterIndex command text takes the editor name and a ticket id, and it
        // runs a second time for the master ticket.
        PreparedStatement pst = con.prepareStatement((String) ServerUtilities.getJJServer().getCommand("letzterBearbeiterIndex"));
        try
        {
            // The name is null when the display name is empty or over 50 characters.
            String bearbFullName = get50CharacterDisplayName(user);
            pst.setString(1, bearbFullName);
            pst.setInt(2, ticketId);
            pst.execute();
            if (masterTicketID != -1)
            {
                pst.setString(1, bearbFullName);
                pst.setInt(2, masterTicketID);
                pst.execute();
            }
        }
        finally
        {
            ServerDataConnectorImpl.closeAll(null, pst, null);
        }
        // Processing time is recalculated only when effort was booked.
        if (effortInMinutes > 0)
            ServerUtilities.calculateProcessingTime(con, ticketId);
        Auftrag auf = ServerUtilities.getOpenOrderController().getAuftrag(ticketId);
        Auftrag auf2;
        MetaController.NichtAutorisierteAnfrage anfrage = ServerUtilities.conti.getRequest(ticketId);
        // The new status is put into the Ticket before updateAction runs, so the callback sees the
        // status that is about to be written.
        ticket.setData(Field.TICKETDATA_STATUSID, newStatus);
        if (updateAction != null)
        {
            updateAction.accept(ticket, realisierung);
        }
        // changeTicketStatus opens its own connection rather than using con.
        changeTicketStatus(contextType, ticketId, newStatus, action.getId(), MailNotification.SERVERSETTING);
        if (auf != null)
            auf.setLastChanged(ServerUtilities.now());
        // Only tickets known to conti as inquiries are read again and announced through
        // sendTicketsChanged.
        if (anfrage != null)
        {
            ServerUtilities.conti.readAuftrag(ticketId, true);
            if (ServerUtilities.indexer != null)
                ServerUtilities.indexer.notifyChanges();
            TicketDataChangeListener.sendTicketsChanged(Arrays.asList(ticketId));
        }
        // The master gets the same status and action id but never sends mail.
        if (masterTicketID != -1)
        {
            auf2 = ServerUtilities.getOpenOrderController().getAuftrag(masterTicketID);
            anfrage = ServerUtilities.conti.getRequest(masterTicketID);
            changeTicketStatus(contextType, masterTicketID, newStatus, action.getId(), MailNotification.NEVER);
            if (auf2 != null)
                auf2.setLastChanged(ServerUtilities.now());
            if (anfrage != null)
            {
                ServerUtilities.conti.readAuftrag(masterTicketID, true);
                if (ServerUtilities.indexer != null)
                    ServerUtilities.indexer.notifyChanges();
            }
        }
        return realisierung;
    }

    @Override
    public int addRealisierung(int ticketId, ReaStepDefinition reaStepDefinition, Integer userId, String userDisplayName) throws ServerDataException
    {
        Connection con = null;
        try
        {
            Timestamp current = new Timestamp(System.currentTimeMillis());
            con = connectionFactory.getConnection();
            ((TicketViewController) spm.getSingleInstance(TicketViewController.class)).updateForTicket(ticketId);
            // Writes a step with equal start and end time, no resource and no mail addresses,
            // using the definition's action and description; TicketViewController.updateForTicket
            // runs before this insert.
            return ServerUtilities.addRealisierung(con, null, ticketId, ticketId, reaStepDefinition.getActionID(), 0, current, current, null, userId, userDisplayName,
                    null, null, null, null, 0, null, 0, reaStepDefinition.getDescription(), null);
        }
        catch (SQLException ex)
        {
            throw new ServerDataException(ex);
        }
        finally
        {
            ServerDataConnectorImpl.closeAll(con, null, null);
        }
    }

    @Override
    public void applyAnswer(int ticketId, int sklId, String to, String cc, String from, String subject, String textOrHTML,
            boolean isHTML, int timeSpend, AttachmentsProvider attProvider) throws ServerDataException
    {
        // Delegates with no follow-up action.
        applyAnswer(ticketId, sklId, to, cc, from, subject, textOrHTML, isHTML, timeSpend, 0, attProvider);
    }

    @Override
    public void applyAnswer(int ticketId, int sklId, String to, String cc, String from, String subject, String textOrHTML,
            boolean isHTML, int timeSpend, int followupActionId, AttachmentsProvider attProvider) throws ServerDataException
    {
        // Delegates to the overload without sklId.
        applyAnswer(ticketId, to, cc, from, subject, textOrHTML, isHTML, timeSpend, followupActionId, attProvider);
    }

    @Override
    public void applyAnswer(int ticketId, String to, String cc, String from, String subject, String textOrHTML,
            boolean isHTML, int timeSpend, int followupActionId, AttachmentsProvider attProvider) throws ServerDataException
    {
        Connection con = null;
        Ticket ticket = getTicket(ContextType.supporter, ticketId, TicketText.NONE);
        // Action -7 is looked up among the actions offered for this ticket; if a filter removed
        // it, the value is null.
        Action action = getTicketAction(ticket, -7);
        try
        {
            if (to != null)
            {
                try
                {
                    // Commas become ';' before validation, so "a@b, c@d" is checked and later
                    // stored as "a@b; c@d".
                    to = to.replace(',', ';');
                    UserDataConnectorImpl.checkEmailReceivers(to);
                }
                catch (AddressException ae)
                {
                    // The rethrown exception names which field held the invalid address.
                    throw new AddressException("Invalid \"to\" address: " + ae.getMessage());
                }
            }
            if (cc != null)
            {
                try
                {
                    cc = cc.replace(',', ';');
                    UserDataConnectorImpl.checkEmailReceivers(cc);
                }
                catch (AddressException ae)
                {
                    throw new AddressException("Invalid \"cc\" address: " + ae.getMessage());
                }
            }

            con = connectionFactory.getConnection();
            // The step is stored first so that its id can key the attachments and the mail.
            int reaStepId = createReaStepForAction(con, ContextType.supporter, ticket, action, timeSpend, null, textOrHTML, isHTML,
                    null, to, cc, from, null);
            // Without a provider both the path array and the name array are empty.
            String[][] attachmentsPath = attProvider == null ? new String[2][0] : attProvider.createAttachmentsForStep(reaStepId);
            Vector<Object> attachments = new Vector<>();
            for( String att : attachmentsPath[0] )
                attachments.add(att);

            Vector<Object> attachmentsName = new Vector<>();
            for( String name : attachmentsPath[1] )
                attachmentsName.add(name);

            // Paths and names go to Mail.send as parallel vectors, and from is passed for both
            // sender arguments.
            Mail.send(ticketId, reaStepId, textOrHTML, isHTML, subject, to, cc, "", from, from, attachments,
                    attachmentsName);
            // A non-zero follow-up action is applied afterwards as its own step with no effort.
            if (followupActionId != 0)
                applyAction(ContextType.supporter, ticketId, getTicketAction(ticket, followupActionId), 0, null, "");
        }
        catch (SQLException ex)
        {
            throw new ServerDataException(ex);
        }
        catch (IOException ex)
        {
            throw new ServerDataException(ex);
        }
        catch (AddressException ex)
        {
            throw new ServerDataException(ex);
        }
        finally
        {
            ServerDataConnectorImpl.closeAll(con, null, null);
        }
    }

    /**
     * Fields setTicketFields writes into the tblAuftraege row, each by its Field key, with the
     * ticket id going to AufID.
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

    /**
     * Fields setTicketFields writes into the tblBuendel row, including the dispatcher id that
     * editTicket adds when dispatching.
     */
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

    /**
     * Owner fields passed to the new-ticket trigger as named parameters.
     */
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
    /**
     * Chooses between mail flags 2 and 14 for action 5 when notification is ALWAYS.
     */
    private final static ConfigValue<Boolean> MAIL_AUTORISIERUNG_USER = new ConfigValue<>(HDConfigKeys.MAIL_AUTORISIERUNG_USER ); //NO I18N
    /**
     * Chooses between mail flags 4 and 16 for statuses of 300 and above when notification is
     * ALWAYS.
     */
    private final static ConfigValue<Boolean> MAIL_BEENDEN_USER = new ConfigValue<>(HDConfigKeys.MAIL_BEENDEN_USER ); //NO I18N
    /**
     * liste von mail-Adressen, die keine Mails erhalten sollen
     */
    private final static ConfigValue<String> SPERRLIST = new ConfigValue<>(HDConfigKeys.SPERRLIST ); //NO I18N
    /**
     * mail configuration item. It holds a number code for the behavior and the mail address, separated by ';'.
     * Code 1 makes the mail account with this address the fallback sender. Code 2 always prefers it.
     */
    private final static ConfigValue<String> CLIENT_MAIL = new ConfigValue<>(HDConfigKeys.CLIENT_MAIL ); //NO I18N

    /**
     * @see TicketDataConnector#getReceivers(com.inet.helpdesk.core.model.ticket.Ticket,
     *      RECEIVERTYP, boolean)
     */
    @Override
    public ArrayList<User> getReceivers(Ticket ticket,
                                        RECEIVERTYP receiverTyp,
                                        boolean answerAll)
        throws ServerDataException
    {
        // Plugin adders fill the list first; on the early returns below their entries are returned
        // unfiltered.
        ArrayList<User> receivers = new ArrayList<>();

        List<EmailReceiverAdder> adders = spm.get(EmailReceiverAdder.class);
        for (EmailReceiverAdder adder : adders) {
            adder.addReceivers(receivers, ticket, receiverTyp.ordinal(), answerAll);
        }

        // A CC list without reply-all is just what the adders supplied.
        if (receiverTyp == RECEIVERTYP.CC && !answerAll) {
            return receivers;
        }

        ServerOptions serverOptions = new ServerOptions();
        // Server option 524288 also returns only the adders' receivers.
        if (serverOptions.isOptionSet(524288)) {
            return receivers;
        }

        HashSet<String> usedAddresses = new HashSet<>();

        // The owner is added once when there is at least one address, and every owner address is
        // marked used in lower case so step addresses equal to them are not added again.
        User ticketOwner = ticket.getValue(Field.TICKETDATA_OWNER, User.class);
        String[] emails = ticketOwner.getValue(Field.USERDATA_EMAIL, String[].class);
        if (emails != null && emails.length > 0) {
            for (int i = 0; i < emails.length; i++) {
                String firstMail = emails[i];
                usedAddresses.add(firstMail.toLowerCase());
                if (i == 0) {
                    receivers.add(ticketOwner);
                }
            }
        }

        if (!answerAll) {
            return receivers;
        }

        // get mail addresses from the steps of the ticket's bundle
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            con = connectionFactory.getConnection();

            pst = con.prepareStatement(
                "SELECT tblRealisierung.EmailIn, tblRealisierung.EmailAn, "
                    + "tblRealisierung.EmailCC, tblRealisierung.AktID FROM tblRealisierung, "
                    + "tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND "
                    + "tblAuftraege.BunID = tblBuendel.BunID AND tblBuendel.BunID = tblRealisierung.BunID");
            pst.setInt(1, ticket.getId());
            rs = pst.executeQuery();

            while (rs.next()) {

                int actionId = rs.getInt("AktID");

                // System steps are skipped by their action id.
                if (Action.isSystemStep(actionId)) {
                    continue;
                }

                // TO and ALL take the sender and to addresses of earlier steps; CC and ALL take
                // their cc addresses.
                if (receiverTyp == RECEIVERTYP.TO || receiverTyp == RECEIVERTYP.ALL) {
                    checkAndAddEmailAddresses(receivers, usedAddresses, rs.getString("EmailIn"));
                    checkAndAddEmailAddresses(receivers, usedAddresses, rs.getString("EmailAn"));
                }
                if (receiverTyp == RECEIVERTYP.CC || receiverTyp == RECEIVERTYP.ALL) {
                    checkAndAddEmailAddresses(receivers, usedAddresses, rs.getString("EmailCC"));
                }
            }

        } catch (SQLException ex) {
            // On failure the connection is closed here, because the block-list query that would
            // close it is skipped.
            ServerDataConnectorImpl.closeAll(con, null, null);
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(null, pst, rs);
        }

        List<String> blockedList = new ArrayList<>();
        // get mail configuration
        String blockedMails = SPERRLIST.get();
        addMailList(blockedList, blockedMails);

        try {
            pst = con.prepareStatement("SELECT SperrListe FROM tblBuendel WHERE tblBuendel.BunID = ?");
            pst.setInt(1, ticket.getId());
            rs = pst.executeQuery();

            if (rs.next()) {
                addMailList(blockedList, rs.getString("SperrListe"));
            }
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            // This closeAll releases the connection opened for the step query.
            ServerDataConnectorImpl.closeAll(con, pst, rs);
        }

        // remove the current supporter
        UserAccount account = getCurrentUserAccountOrThrow();
        User currentUser = UserModelConverter.convertUserAccount(account);
        String[] userEmails = currentUser.getValue(Field.USERDATA_EMAIL, String[].class);
        if (userEmails != null && userEmails.length > 0) {
            for (String supporterMail : userEmails) {
                if (supporterMail != null && supporterMail.trim().length() > 0) {
                    blockedList.add(supporterMail.trim().toLowerCase());
                }
            }
        }

        // remove mail accounts
        ArrayList<MailAccount> mailAccounts = getMailAccounts();
        if (mailAccounts != null && mailAccounts.size() > 0) {
            for (MailAccount mAccount : mailAccounts) {
                addMailList(blockedList, mAccount.absender);
            }
        }

        // remove resource if possible
        Integer resourceIDValue = ticket.getValue(Field.TICKETDATA_RESOURCEID, Integer.class);
        int resourceId = resourceIDValue == null ? 0 : resourceIDValue;
        Resource res = ServerUtilities.getOpenOrderController().getResource(resourceId);
        if (res != null) {
            String email = res.getEmail();
            if (email != null && email.length() > 0) {
                User user = new User();
                user.addData(Field.USERDATA_USERNAME, res.getDisplayValue());
                user.addData(Field.USERDATA_DISPLAYNAME, res.getDisplayValue());
                String[] mails = convertMailsToAddressArray(email);
                if (mails != null) {
                    for (String mail : mails) {
                        blockedList.add(mail.trim().toLowerCase());
                    }
                }
            }
        }

        // The filter also skips the ticket owner, whose addresses are kept.
        if (blockedList.size() > 0) {
            receivers = filterReceivers(receivers, blockedList, ticketOwner);
        }

        return receivers;
    }

    private void addMailList(List<String> blockedList, String blockedMails)
    {
        if (blockedMails != null && blockedMails.length() > 0) {
            String[] parts = blockedMails.split(";");
            for (String part : parts) {
                part = part.trim();
                if (part.length() > 0) {
                    blockedList.add(part.trim().toLowerCase());
                }
            }
        }
    }

    /**
     * diese Methode fuegt fuer die mitgegebene mailadresse (bzw. mehrere!)
     * einen Empfaenger hinzu, sofern die Adresse laenger als 5 Zeichen ist
     * und noch nicht verwendet wurde.
     *
     * @param receivers Liste der Empfaenger
     * @param usedAddresses bereits verwendete Mailadressen in Kleinschreibung
     * @param emailAddress Mailaddresse die geprueft werden soll
     */
    private void checkAndAddEmailAddresses( ArrayList<User> receivers,
                                            HashSet<String> usedAddresses,
                                            String emailAddress)
        throws  ServerDataException
    {
        // Strings of five characters or fewer are ignored, both as a whole and per address.
        if (emailAddress != null && (emailAddress.length() > 5)) {

            String[] adressen = convertMailsToAddressArray(emailAddress);

            for (String currentAddress : adressen) {
                if (currentAddress != null && (currentAddress.length() > 5)) {

                    if (usedAddresses.contains(currentAddress.toLowerCase())) {
                        continue;
                    }

                    // An active user account with this exact string wins over a made-up receiver.
                    User user = findUserForEmail(currentAddress); // search for user in current email string

                    if (user == null) // if user do not exist, create a new user
                    {
                        String displayname = currentAddress;
                        String email = currentAddress;
                        String uname = currentAddress;

                        // For "Name <a@b>" the display name becomes "Name" and the address "a@b",
                        // which is checked against used addresses and looked up again.
                        int indexOf = email.indexOf('<');
                        if (indexOf >= 0) {
                            displayname = email.substring(0, indexOf).trim();

                            int lastIndex = email.lastIndexOf('>');
                            if (lastIndex > indexOf) {
                                email = email.substring(indexOf + 1, lastIndex).trim();

                                if (usedAddresses.contains(email.toLowerCase())) {
                                    continue;
                                }
                                user = findUserForEmail(email);
                            }
                        }

                        // The part before '@' becomes the user name, and also the display name
                        // when no separate display text was given; e.g. "a@b" gives user name and
                        // display name "a".
                        indexOf = email.indexOf('@');
                        if (indexOf > 0) {
                            uname = email.substring(0, indexOf);
                            if (email.equals(displayname)) {
                                displayname = uname;
                            }
                        }

                        if (user == null) {
                            user = new User();
                            user.addData(Field.USERDATA_USERNAME, uname);
                            user.addData(Field.USERDATA_DISPLAYNAME, displayname);
                            user.addData(Field.USERDATA_EMAIL, new String[] {email});
                            // Both the bare address and the full string are marked used, so either
                            // form appearing later is skipped.
                            usedAddresses.add(email.toLowerCase());
                        }
                    }
                    // Found users are added as they are, with all their stored addresses.
                    receivers.add(user);
                    usedAddresses.add(currentAddress.toLowerCase());
                }
            }
        }
    }

    /**
     * search for an active user with the given email address
     *
     * @param currentAddress the email address
     * @return the user or null if none is found
     */
    private User findUserForEmail(String currentAddress) {
        AndSearchExpression and = new AndSearchExpression();
        // The address is compared in lower case together with the active flag; up to 100 results
        // are requested and only the first is used.
        SearchCondition emailCond = new SearchCondition("email", SearchCondition.SearchTermOperator.Equals, currentAddress.toLowerCase());
        SearchCondition validCond = new SearchCondition("active",
            SearchCondition.SearchTermOperator.Equals,
                                                      String.valueOf(SearchTagActive.valueAsInt(true)));
        and.add(emailCond);
        and.add(validCond);
        SearchResult<GUID> results =
            UserManager.getInstance().search("", and, new ArrayList<>(), 100, null);
        List<SearchResultEntry<GUID>> resultEntries = results.getEntries();
        if (resultEntries.size() == 0) {
            return null;
        }

        SearchResultEntry<GUID> userEntry = resultEntries.get(0);
        UserAccount userAccount = UserManager.getInstance().getUserAccount(userEntry.getId());
        return UserModelConverter.convertUserAccount(userAccount);
    }

    /**
     * Determine receivers and filter blacklist
     *
     * @param receivers all available receivers
     * @param blockedList list of blocked email addresses, '*' matches any characters
     * @param ticketOwner owner of the ticket to filter the allowed addresses
     * @return the allowed receivers
     */
    ArrayList<User> filterReceivers( ArrayList<User> receivers,
                                     List<String> blockedList,
                                     User ticketOwner)
    {
        if (blockedList == null || blockedList.size() == 0) {
            return receivers;
        }

        ArrayList<User> filteredReceivers = new ArrayList<>();
        for (User emailUser : receivers) {
            String[] emails = emailUser.getValue(Field.USERDATA_EMAIL, String[].class);
            ArrayList<String> filteredMailAddresses = new ArrayList<>();
            Integer emailUserID = emailUser.getValue(Field.USERDATA_USERID, Integer.class);
            // The ticket owner keeps every address; all other receivers lose blocked addresses and
            // are dropped when none remain.
            if (ticketOwner != null && emailUserID != null
                && emailUserID.intValue() == ticketOwner.getUserID()) // do not filter ticket owner
            {
                for (String email : emails) {
                    filteredMailAddresses.add(email);
                }
                if (filteredMailAddresses.size() > 0) {
                    // Setting USERDATA_EMAIL changes the User objects from the input list.
                    emailUser.setData(Field.USERDATA_EMAIL,
                                              filteredMailAddresses.toArray(new String[filteredMailAddresses.size()]));
                    filteredReceivers.add(emailUser);
                }
            } else {
                for (String email : emails) {
                    boolean blocked = false;
                    for (String blockedPart : blockedList) {
                        // Each entry is quoted as a literal with '*' turned into '.*', e.g.
                        // "*@host.test" matches any address ending in "@host.test", while "a.b@x"
                        // matches only itself because the dot stays literal.
                        String quotedPattern = Pattern.quote(blockedPart.toLowerCase());
                        quotedPattern = quotedPattern.replace("*", "\\E.*\\Q");
                        if (email.toLowerCase().matches("^" + quotedPattern + "$")) {
                            blocked = true;
                            break;
                        }
                    }
                    if (!blocked) {
                        filteredMailAddresses.add(email);
                    }
                }
                if (filteredMailAddresses.size() > 0) {
                    emailUser.setData(Field.USERDATA_EMAIL,
                                              filteredMailAddresses.toArray(new String[filteredMailAddresses.size()]));
                    filteredReceivers.add(emailUser);
                }
            }
        }
        return filteredReceivers;
    }

    /**
     * @see TicketDataConnector#getAnswerSignature(Ticket, boolean,
     *      Locale)
     */
    @Override
    public String getAnswerSignature(Ticket ticket, boolean convertToPlainText,
                                     Locale locale)
        throws ServerDataException
    {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;

        String content = null;
        int selectedUserID = Integer.MIN_VALUE;
        try {
            UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
            int currentUserID = HDUsersAndGroups.getUserID(currentUser);
            con = connectionFactory.getConnection();
            // The Textbaustein command runs with the current user's id; rows with both bits 0x10
            // and 4 set in Typ are the candidates.
            pst = con.prepareStatement(connectionFactory.getCommand("Textbaustein").toString());
            pst.setInt(1, currentUserID);
            rs = pst.executeQuery();

            while (rs.next()) {
                int usrId = rs.getInt("UsrID");
                String langText = rs.getString("LangText");
                int typ = rs.getInt("Typ");
                if ((typ & 0x10) == 0x10 && (typ & 4) == 4) {
                    // The first candidate is taken; it is replaced only when that first one had
                    // UsrID -1 and a later one belongs to the current user, which ends the search.
                    // Example: rows (-1), (7) for user 7 pick the second; rows (3), (7) keep the
                    // first.
                    if (selectedUserID == Integer.MIN_VALUE) {
                        content = langText;
                        selectedUserID = usrId;
                    } else if (selectedUserID == -1 && usrId == currentUserID) {
                        content = langText;
                        selectedUserID = usrId;
                        break;
                    }
                }
            }

            if (content != null) {
                // Placeholders are filled before the optional conversion to plain text.
                content = serverValuesConnector.fillPlaceholders(content,
                                                                 ticket,
                                                                 currentUser,
                                                                 locale);
            }

            if (content != null && convertToPlainText) {
                content = HtmlConverter.html2text(content);
            }

            return content;

        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, rs);
        }
    }

    /**
     * @see TicketDataConnector#getSenderInformation(Ticket)
     */
    @Override
    public SenderInformation getSenderInformation(Ticket ticket)
        throws ServerDataException
    {
        SenderInformation senderInformation = new SenderInformation();

        // ermittle Mailadressen des angemeldeten Supporters
        ArrayList<User> sendersSupporter = new ArrayList<>();
        UserAccount userAccount = getCurrentUserAccountOrThrow();
        User currentUser = UserModelConverter.convertUserAccount(userAccount);
        String[] userEmails = currentUser.getValue(Field.USERDATA_EMAIL, String[].class);

        // The supporter counts as a sender only when the first address is non-empty.
        if (userEmails != null && userEmails.length > 0 && userEmails[0].length() > 0) {
            sendersSupporter.add(currentUser);
        }

        // check if we can only use user account for E-Mail
        ServerOptions serverOptions = new ServerOptions();
        // Option 268435456 restricts the senders to the supporter alone.
        if (serverOptions.isOptionSet(268435456)) {
            senderInformation.setSenders(sendersSupporter);
            if (sendersSupporter.size() > 0) {
                senderInformation.setPreferredSender(sendersSupporter.get(0));
            }
            return senderInformation;
        }

        // ermittle mails der Ressourcen
        ArrayList<User> sendersResource = new ArrayList<>();
        Integer resourceIDValue = ticket.getValue(Field.TICKETDATA_RESOURCEID, Integer.class);
        int resourceId = resourceIDValue == null ? 0 : resourceIDValue;
        Resource res = ServerUtilities.getOpenOrderController().getResource(resourceId);
        if (res != null) {
            String email = res.getEmail();
            if (email != null && email.length() > 0) {
                User user = new User();
                user.addData(Field.USERDATA_USERNAME, res.getDisplayValue());
                user.addData(Field.USERDATA_DISPLAYNAME, res.getDisplayValue());
                // The resource's address string may hold several ';'-separated addresses, all kept
                // on one User.
                String[] mails = convertMailsToAddressArray(email);
                user.addData(Field.USERDATA_EMAIL, mails);
                sendersResource.add(user);
            }
        }

        // use mail accounts as sender information
        ArrayList<User> sendersMail = new ArrayList<>();
        ArrayList<MailAccount> mailAccounts = getMailAccounts();
        // CLIENT_MAIL is parsed as "code;address"; e.g. "2;addr" gives code 2 and "addr", while
        // "x;addr", "2;" or ";addr" leave the code at 0.
        String clientMailOption = CLIENT_MAIL.get();
        int forcedFlag = 0;
        String forcedAddress = null;
        if (clientMailOption.length() > 0) {
            int indexOf = clientMailOption.indexOf(';');
            if (indexOf > 0 && indexOf < clientMailOption.length() - 1) {
                String flagPart = clientMailOption.substring(0, indexOf);
                String addressPart = clientMailOption.substring(indexOf + 1);
                try {
                    forcedFlag = Integer.parseInt(flagPart);
                    forcedAddress = addressPart;
                } catch (NumberFormatException e) {
                    // do not use number, forcedFlag is still 0.
                }
            }
        }

        User preferredSender = null;
        MailAccount preferredAccount = null;
        User fallBackSender = null;
        String category = ticket.getValue(Field.TICKETDATA_CATEGORY, String.class);
        String requestMailAccount = ticket.getValue(Field.TICKETDATA_REQUESTMAILACCOUNT, String.class);
        // With code 2 only the configured account can become preferred, and category matching is
        // skipped. With code 1 that account becomes the fallback; without a code, the account
        // whose "er_" + name equals the ticket's request mail account, ignoring case, is the
        // fallback.
        for (MailAccount account : mailAccounts) {
            User user = new User();
            user.addData(Field.USERDATA_USERNAME, account.name);
            user.addData(Field.USERDATA_DISPLAYNAME, account.alias);
            String[] mails = Mail.convertToAddressArray(account.absender);
            user.addData(Field.USERDATA_EMAIL, mails);
            sendersMail.add(user);

            if (forcedFlag == 2) {
                if (account.absender.equals(forcedAddress)) {
                    preferredSender = user;
                }
                continue;
            } else if (forcedFlag == 1) {
                if (account.absender.equals(forcedAddress)) {
                    fallBackSender = user;
                }
            } else if (requestMailAccount != null && requestMailAccount.length() > 0
                && requestMailAccount.equalsIgnoreCase("er_" + account.name)) {
                fallBackSender = user;
            }
            // An exact category match, ignoring case, makes the account preferred; otherwise an
            // account whose category is a backslash-separated prefix wins if it is longer than the
            // one chosen so far. Example: accounts "IT" and "IT\Net" for category "IT\Net\Wifi"
            // pick "IT\Net".
            if (category != null && category.length() > 0 && account.category != null
                && account.category.length() > 0) {
                if (account.category.equalsIgnoreCase(category)) {
                    preferredSender = user;
                    preferredAccount = account;
                } else if (category.toLowerCase().startsWith(account.category.toLowerCase() + "\\")) {
                    if (preferredAccount == null
                        || preferredAccount.category.length() < account.category.length()) {
                        preferredSender = user;
                        preferredAccount = account;
                    }
                }
            }
        }

        // The fallback is used only when no category match was found.
        if (fallBackSender != null && preferredSender == null) {
            preferredSender = fallBackSender;
        }

        // Each group is sorted by display name ignoring case and then joined as mail accounts,
        // resource, supporter; the first entry becomes preferred when nothing else was chosen.
        Comparator<User> userComparator = new Comparator<User>() {
            @Override
            public int compare( User o1, User o2)
            {
                return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
            }
        };
        Collections.sort(sendersMail, userComparator);
        Collections.sort(sendersResource, userComparator);
        Collections.sort(sendersSupporter, userComparator);

        ArrayList<User> senders = new ArrayList<>();
        senders.addAll(sendersMail);
        senders.addAll(sendersResource);
        senders.addAll(sendersSupporter);

        if (preferredSender == null && senders.size() > 0) {
            preferredSender = senders.get(0);
        }

        senderInformation.setSenders(senders);
        senderInformation.setPreferredSender(preferredSender);
        return senderInformation;
    }

    private ArrayList<MailAccount> getMailAccounts()
        throws ServerDataException
    {
        ArrayList<MailAccount> mailAccounts = new ArrayList<>();
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            con = connectionFactory.getConnection();
            // ImapAccounts is read by position: 2 sender address, 3 category, 4 alias, 5 name;
            // rows without sender address or alias are skipped.
            pst = connectionFactory.getCallableStatement("ImapAccounts", con);
            rs = pst.executeQuery();

            while (rs.next()) {
                String absender = (String)rs.getObject(2);
                String category = (String)rs.getObject(3);
                String alias = (String)rs.getObject(4);
                String name = (String)rs.getObject(5);

                if (absender != null && absender.length() != 0 && alias != null
                    && alias.length() != 0) {
                    MailAccount account = new MailAccount();
                    account.absender = absender;
                    account.category = category;
                    account.alias = alias;
                    account.name = name;
                    mailAccounts.add(account);
                }
            }
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, rs);
        }
        return mailAccounts;
    }

    /**
     * One mail account as read by getMailAccounts.
     */
    private static class MailAccount
    {
        private String absender;

        private String category;

        private String alias;

        private String name;

    }

    /**
     * @see TicketDataConnector#createNewTicket(ContextType,
     *      UserAccount, int, HashMap, ArrayList, boolean,
     *      Consumer)
     */
    @Override
    public Ticket createNewTicket(ContextType contextType,
                                  UserAccount supporter, int targetUserId,
                                  HashMap<String, String> fields,
                                  ArrayList<String> htmlFields, boolean shouldDispatch,
                                  Consumer<Ticket> consumer)
        throws ServerDataException
    {
        // Resolves the id first; a null account lets the main overload fall back to the owner id
        // in fields.
        return createNewTicket(contextType,
                               supporter,
                               HDUsersAndGroups.getUserAccount(targetUserId),
                               fields,
                               htmlFields,
                               shouldDispatch,
                               consumer);
    }
    /**
     * An empty or missing mail host turns off answering in getTicketPermissionsInfo.
     */
    private final static ConfigValue<String> MAIL_HOST = new ConfigValue<>(HDConfigKeys.MAIL_HOST ); //NO I18N

    /**
     * @see TicketDataConnector#getTicketPermissionsInfo(Ticket, int, ContextType)
     */
    @Override
    public TicketPermissionsInfo getTicketPermissionsInfo(Ticket ticket, int sessionId, ContextType contextType ) throws ServerDataException {
        // Throws when nobody is logged in, before the ticket argument is checked.
        UserAccount currentUser = getCurrentUserAccountOrThrow();

        if (ticket == null) {
            throw new ServerDataException(new IllegalArgumentException("No ticket is provided."));
        }

        boolean editable = false;
        boolean readable = false;
        boolean finishable = false;
        boolean answerable = false;
        boolean escalatable = false;
        boolean deletable = false;
        boolean commentable = false;
        boolean bundable = false;

        int status = ticket.getValue(Field.TICKETDATA_STATUSID, Integer.class);

        // The filtered action list, internal ones included, decides finishing, commenting,
        // escalation and answering below.
        ArrayList<Action> allActions = getTicketActions(ticket, true);

        if (contextType == ContextType.enduser) {
            // END USER

            User ticketOwner = ticket.getValue(Field.TICKETDATA_OWNER, User.class);
            // End users may read their own tickets, or tickets of owners in a group they
            // supervise.
            readable = ticketOwner != null && ticketOwner.getUserID() == HDUsersAndGroups.getUserID(currentUser);

            // Check if it is one of the supervisors
            if (!readable) {
                HashMap<Integer, String> supervisorGroups = userDataConnector.getSupervisorGroups(HDUsersAndGroups.getUserID(currentUser));
                Integer group = ticketOwner != null ? ticketOwner.getValue(Field.USERDATA_GROUP, Integer.class) : null;
                if (group != null && supervisorGroups.containsKey(group)) {
                    readable = true;
                }
            }

            boolean isMaster = ticket.getValue(Field.TICKETDATA_MASTERTICKET, Boolean.class);
            boolean hasSubTickets = ticket.getValue(Field.TICKETDATA_HASSUBTICKETS, Boolean.class);
            // Deletion needs a master ticket without sub-tickets, server option 8 cleared, and a
            // status below 300.
            deletable = isMaster && !hasSubTickets;
            ServerOptions options = new ServerOptions();
            deletable &= !options.isOptionSet(8);

            // Finishing needs option 512, a status from 100 to 299 and action 2 among the offered
            // actions.
            if (options.isOptionSet(512) && status >= 100 && status < 300) {
                for (Action action : allActions) {
                    if (action.getId() == 2) {
                        finishable = true;
                    }
                }
            }

            // Commenting in that status range needs action -12 among the offered actions.
            if (status >= 100 && status < 300) {
                for (Action action : allActions) {
                    if (action.getId() == -12) {
                        commentable = true;
                    }
                }
            }

            // A ticket at status exactly 300 stays commentable for reaktZeit days after its last
            // change; e.g. 7 days and a change 3 days ago allows it, 8 days ago does not.
            if (!commentable && status == 300) {
                Connection con = null;
                Statement st = null;
                ResultSet rs = null;
                try {
                    con = connectionFactory.getConnection();
                    st = con.createStatement();
                    rs = st.executeQuery("SELECT reaktZeit FROM tblOptionen");
                    if (rs.next()) {
                        final int daysToReactivate = rs.getInt(1);
                        if (daysToReactivate > 0) {
                            Date lastModified = ticket.getValue(Field.TICKETDATA_LASTMODIFIED, Date.class);
                            long reactivatableUntil = lastModified.getTime() + 86400000L * daysToReactivate;
                            if (System.currentTimeMillis() < reactivatableUntil) {
                                commentable = true;
                            }
                        }
                    }
                } catch (SQLException e) {
                    throw new ServerDataException(e);
                } finally {
                    ServerDataConnectorImpl.closeAll(con, st, rs);
                }
            }

            if (status >= 300) {
                deletable = false;
            }

        } else {
            // SUPPORTER

            Integer resourceIDValue = ticket.getValue(Field.TICKETDATA_RESOURCEID, Integer.class);
            int resourceId = resourceIDValue == null ? 0 : resourceIDValue;

            // Status-0 tickets are visible and editable only for dispatchers.
            if (status == 0) {
                // New tickets
                // Dispatcher
                boolean isDispatcher = HDUsersAndGroups.isDispatcher(currentUser);
                editable = isDispatcher;
                readable = isDispatcher;
            } else {

                // TICKET_RESOURCES_READ or TICKET_RESOURCES_READ_WRITE can read all tickets, users
                // who are no resource members read none, and members read tickets of their own
                // resources.
                if (SystemPermissionChecker.hasAnyPermission(currentUser, HdPermissions.TICKET_RESOURCES_READ, HdPermissions.TICKET_RESOURCES_READ_WRITE)) {
                    // Supervisors can view everything
                    readable = true;
                } else if (!HDUsersAndGroups.isResourceMember(currentUser)) {
                    // No resource member and no dispatcher and no supervisor
                    readable = false;
                } else {
                    // User seems to be a resource member
                    int[] visibleResources = ServerUtilities.getOpenOrderController().getResources(HDUsersAndGroups.getUserID(currentUser), false);

                    // Resource member can see all of their resources
                    if (visibleResources != null) {
                        for (int resID : visibleResources) {
                            if (resID == resourceId) {
                                readable = true;
                                break;
                            }
                        }
                    }
                }

                // Resource member
                editable = serverValuesConnector.isResourceWritable(resourceId, HDUsersAndGroups.getUserID(currentUser), 0);
                // Statuses of 300 and above and 251 are never editable.
                if (status >= 300 || status == 251) {
                    editable = false;
                }

                // Editable only if this session has opened the ticket or nobody has it open
                int openerTicketId = ServerUtilities.conti.getTicketAccessController().isOrderOpend(ticket.getId());
                if (openerTicketId != sessionId && openerTicketId != -1) {
                    editable = false;
                }

                // Check, whether or not ticket is finishable
                if (allActions != null) {
                    // Finishing and escalation follow editable, and escalation also needs a status
                    // from 100 to 299; answering needs action -7 that is not deleted.
                    for (Action action : allActions) {
                        if (action.getId() == 2 && !action.isIntern() && !action.isDeleted()
                            && ((action.getSpecial() & (short) 1) == 0 // or only limited persons can execute this action
                                || SystemPermissionChecker.hasAnyPermission(currentUser, HdPermissions.ALL_ACTIONS)))
                        {
                            finishable = editable;
                        } else if (action.getId() == 8 && !action.isDeleted()
                            && ((action.getSpecial() & (short) 1) == 0 // or only limited persons can execute this action
                                || SystemPermissionChecker.hasAnyPermission(currentUser, HdPermissions.ALL_ACTIONS)))
                        {
                            escalatable = editable && status >= 100 && status < 300;
                        } else if (action.getId() == -7 && !action.isDeleted()) {
                            answerable = true;
                        }
                    }
                }

                // Answering also needs editing rights and a configured mail host.
                answerable = answerable && editable && MAIL_HOST.get() != null && MAIL_HOST.get().length() > 0;
                bundable = status >= 100;
            }
        }

        // Deletable and commentable are added as extra permissions; plugin filters may then change
        // the result, and an IOException from one is only logged.
        TicketPermissionsInfo permInfo = new TicketPermissionsInfo(editable, finishable, answerable, escalatable, readable);
        if (deletable) {
            permInfo.addPermission(TicketPermissionsInfo.TicketPermission.DELETABLE);
        }
        if (commentable) {
            permInfo.addPermission(TicketPermissionsInfo.TicketPermission.COMMENTABLE);
        }

        // Check for extensions that can modify the permissions
        List<TicketPermissionFilter> permissionFilters = spm.get(TicketPermissionFilter.class);
        for (TicketPermissionFilter filter : permissionFilters) {
            try {
                filter.filterPermissions(ticket, permInfo);
            } catch (IOException e) {
                HDLogger.error(e);
            }
        }

        return permInfo;
    }

    @Override
    public void changeTicketStatus( int ticketId, int state, int action, MailNotification mailNotification ) throws ServerDataException {
        // External callers always run in supporter context.
        changeTicketStatus(ContextType.supporter, ticketId, state, action, mailNotification);
    }

    private void changeTicketStatus(ContextType contextType, int ticketId, int state, int actionId, MailNotification mailNotification )
        throws ServerDataException
    {
        Connection con = null;
        SpecialSqlCommand command = null;
        try {
            UserAccount account = getCurrentUserAccountOrThrow();
            User currentUser = UserModelConverter.convertUserAccount(account);

            con = connectionFactory.getConnection();
            // SetBuendelStatus gets six numbered values: a fixed 3, the new status, the ticket id,
            // the mail flag, a user id and an address.
            command = new SpecialSqlCommand(con, "SetBuendelStatus", "UPDATE tblBuendel SET Status=? WHERE BunID=?", -1, 0, false, 5, false);
            command.setInt(1, 3);
            command.setInt(2, state);
            command.setInt(3, ticketId);

            int mailFlag = 0;
            // NEVER leaves the mail flag at 0; otherwise the action picks it, e.g. action 8 gives
            // 3, and action 5 under ALWAYS gives 2 or 14 by MAIL_AUTORISIERUNG_USER.
            if (mailNotification != MailNotification.NEVER) {
                switch (actionId) {
                    case -12:
                    case -2:
                        mailFlag = 10;
                        break;
                    case 4:
                        mailFlag = 6;
                        break;
                    case 5:
                        if (mailNotification == MailNotification.ALWAYS) {
                            boolean mailAutorisierungUser = MAIL_AUTORISIERUNG_USER.get();
                            mailFlag = mailAutorisierungUser ? 2 : 14;

                        } else {
                            mailFlag = 2;
                        }
                        break;
                    case 8:
                        mailFlag = 3;
                        break;
                    // Other actions send mail only for statuses of 300 and above except 400, with
                    // 4 or 16 by MAIL_BEENDEN_USER under ALWAYS and 4 otherwise.
                    default:
                        // Usual mail
                        if (state >= 300 && state != 400) {

                            if (mailNotification == MailNotification.ALWAYS) {
                                boolean mailBeendenUser = MAIL_BEENDEN_USER.get();
                                mailFlag = mailBeendenUser ? 4 : 16;
                            } else {
                                mailFlag = 4;
                            }
                        }
                        break;
                }
            }
            command.setInt(4, mailFlag);

            // End-user changes record user -1 and no address; supporter changes record the user id
            // and first address, leaving value 6 unset when there is none.
            if (contextType == ContextType.enduser) {
                command.setInt(5, -1);
                command.setString(6, null);
            } else {
                command.setInt(5, currentUser.getValue(Field.USERDATA_USERID, Integer.class));
                String[] emails = currentUser.getValue(Field.USERDATA_EMAIL, String[].class);
                if (emails != null && emails.length > 0) {
                    command.setString(6, emails[0]);
                }
            }
            command.executeUpdate();
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, command, null);
        }

    }

    /**
     * Writes the editor name through letzterBearbeiterIndex on the caller's connection and updates
     * the cached Auftrag's change time.
     */
    private void updateLastChanged(int ticketId, Connection con, UserAccount currentUser) throws SQLException {
        PreparedStatement pst = con.prepareStatement(ServerUtilities.getJJServer().getCommand("letzterBearbeiterIndex").toString());
        try {
            pst.setString(1, get50CharacterDisplayName(currentUser));
            pst.setInt(2, ticketId);
            pst.execute();
        } finally {
            ServerDataConnectorImpl.closeAll(null, pst, null);
        }

        Auftrag auf = ServerUtilities.getOpenOrderController().getAuftrag(ticketId);
        if (auf != null) {
            // update date in own object
            auf.setLastChanged(ServerUtilities.now());
        }
    }

    @Override
    public void editTicket(int ticketId, HashMap<String, String> fields, int sessionId, ArrayList<String> htmlFields, boolean shouldDispatch )
        throws ServerDataException
    {
        // The HTML flag is written when the preview is marked HTML or a preview value is present,
        // so plain preview text resets it to 0.
        boolean htmlContent = htmlFields != null && htmlFields.contains(Field.TICKETDATA_PREVIEW.name());
        boolean shouldUpdateHtmlFlag = htmlContent
            || fields != null && fields.containsKey(Field.TICKETDATA_PREVIEW.name());

        // Dispatching requires an existing ticket, records the current user as dispatcher, fills a
        // missing subject, stores the fields and moves the ticket to status 100 with action 5.
        if (shouldDispatch) {
            Ticket ticket = getTicket(ContextType.supporter, ticketId, TicketText.NONE);
            if (ticket == null) {
                throw new ServerDataException(new Exception("Ticket could not be found."));
            }

            UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
            int userID = HDUsersAndGroups.getUserID(currentAccount);
            fields.put(Field.TICKETDATA_DISPATCHERID.name(), String.valueOf(userID));

            String previewField = fields.get(Field.TICKETDATA_PREVIEW.name());
            String subjectField = fields.get(Field.TICKETDATA_SUBJECT.name());

            // Is there a subject?
            if ((subjectField == null || subjectField.length() == 0) && previewField != null && previewField.length() > 0) {
                // No subject, get the subject from text

                String plainText = null;
                if (htmlContent) {
                    plainText = HtmlConverter.html2text(previewField);
                } else {
                    plainText = previewField;
                }

                // Look for a '.' or a line break
                int pointIndex = plainText.indexOf('.');
                int breakIndex = plainText.indexOf('\n');

                // Same subject rule as createNewTicket: cut at a '.' or line break at index 5 or
                // later, else up to 255 characters, then flatten and cap at 50.
                if (pointIndex >= 5) {
                    subjectField = plainText.substring(0, pointIndex);
                } else if (breakIndex >= 5) {
                    subjectField = plainText.substring(0, breakIndex);
                } else {
                    subjectField = plainText.length() > 255 ? plainText.substring(0, 255) : plainText;
                }

                subjectField = subjectField.replace("\r", "").replace("\n", " ").replace("\t", " ");
                subjectField = subjectField.substring(0, Math.min(50, subjectField.length()));

                fields.put(Field.TICKETDATA_SUBJECT.name(), subjectField);
            }

            // Save the ticket fields and update everything
            setTicketFields(ticketId, fields);

            if (shouldUpdateHtmlFlag) {
                updateHtmlFlag(ticketId, htmlContent);
            }

            MailNotification automailFlag = MailNotification.ALWAYS;
            // Check whether or not to go for mails
            String autoMail = fields.get(Field.TICKETDATA_AUTOMAILING.name());
            // Only "0" turns mails off; a missing value keeps ALWAYS.
            if ("0".equals(autoMail)) {
                automailFlag = MailNotification.NEVER;
            }

            // Add the additional step
            ReaStepDefinition reaStepDefinition = new ReaStepDefinitionImpl(5, "");
            // The action 5 step is written with an empty description under the current user's id
            // and display name.
            addRealisierung(ticketId, reaStepDefinition, HDUsersAndGroups.getUserID(currentAccount), currentAccount.getDisplayName());

            // Change the status and notify engine
            changeTicketStatus(ContextType.supporter, ticketId, 100, 5, automailFlag);
            // conti is told of the new status 100 for this session.
            ServerUtilities.conti.changeInRequest(ticketId, 100, userID, sessionId, 0);

        } else {
            // Without dispatching only the fields and the HTML flag change; status and steps stay
            // as they are.
            setTicketFields(ticketId, fields);
            if (shouldUpdateHtmlFlag) {
                updateHtmlFlag(ticketId, htmlContent);
            }
        }

        Connection con = null;
        try {

            // notifyChangeInTicket opens its own connection; this one is used for
            // updateLastChanged.
            con = connectionFactory.getConnection();

            // Refresh engine and all open views
            notifyChangeInTicket(ticketId);

            // Set last changed
            UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
            updateLastChanged(ticketId, con, currentUser);
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, null, null);
        }
    }

    /**
     * @see TicketDataConnector#notifyChangeInTicket(int)
     */
    @Override
    public void notifyChangeInTicket(int ticketID) throws ServerDataException {
        Connection con = null;
        try {
            con = connectionFactory.getConnection();

            // Increase engine version
            MetaController.NichtAutorisierteAnfrage request = ServerUtilities.conti.getRequest(ticketID);
            // For inquiries conti's version counter 7 is raised and copied into the request; for
            // orders the controller knows, checkOrders runs on this connection.
            if (request != null) {
                ServerUtilities.conti.setChanged(7, false);
                int version = ServerUtilities.conti.getVersion(7);
                request.setVersion(version);
            } else {
                Auftrag auftrag = ServerUtilities.getOpenOrderController().getAuftrag(ticketID);
                if (auftrag != null) {
                    // update indexer
                    ServerUtilities.getOpenOrderController().checkOrders(con, new int[] { ticketID }, true);
                }
            }

            // Refresh all open views
            try {
                // A failing view refresh is only logged, so the change still counts as done.
                TicketViewController controller = (TicketViewController) spm.getSingleInstance(TicketViewController.class);
                controller.updateForTicket(ticketID);
            } catch (ServerDataException e) {
                HDLogger.error(e);
            }

        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, null, null);
        }
    }

    /**
     * @see TicketDataConnector#updateTicketInIndex(int)
     */
    @Override
    public void updateTicketInIndex( int ticketId ) throws ServerDataException {
        try {
            Connection con = connectionFactory.getConnection();
            // The IndexFlag command runs for the ticket, then the indexer and every
            // TicketDataChangeListener are notified; any exception is wrapped.
            PreparedStatement pst = con.prepareStatement((String) ServerUtilities.getJJServer().getCommand("IndexFlag"));
            try {
                pst.setInt(1, ticketId);
                pst.execute();
            } finally {
                ServerDataConnectorImpl.closeAll(con, pst, null);
            }

            if (ServerUtilities.indexer != null) {
                ServerUtilities.indexer.notifyChanges();
            }
            ServerPluginManager.getInstance().get(TicketDataChangeListener.class).forEach(l -> l.ticketsChanged(Arrays.asList(ticketId)));
        } catch (Exception e) {
            throw new ServerDataException(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.helpdesk.core.data.TicketDataConnector#getAllQuickTickets()
     */
    @Override
    public List<QuickTicket> getAllQuickTickets() throws SQLException {
        List<QuickTicket> result = new ArrayList<>();
        Connection con = null;
        PreparedStatement pst = null;
        try {
            con = connectionFactory.getConnection();
            pst = con.prepareStatement("SELECT QuiID, Bezeichnung FROM tblQuickTicket");
            // The result set is closed together with its statement by closeAll.
            ResultSet rs = pst.executeQuery();
            while (rs.next()) {
                int id = rs.getInt(1);
                String name = rs.getString(2);
                result.add(new QuickTicket(id, name));
            }
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, null);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.helpdesk.core.data.TicketDataConnector#createNewTicketWithQuickTicket(com.inet.usersandgroups.api.user.UserAccount, int, java.lang.String)
     */
    @Override
    public Ticket createNewTicketWithQuickTicket( UserAccount userAccount, int quickTicketId,
                                                  String quickTicketSubject )
                                                                               throws SQLException,
                                                                               ServerDataException
    {
        Connection con = null;
        PreparedStatement pst = null;
        try {
            con = connectionFactory.getConnection();
            pst = con.prepareStatement(
                                       "SELECT ResID, PriID, Aufwand, Kategorie, Betreff, BunFeld1, BunFeld2, BunFeld3, BunFeld4, spezFeld, Auftrag, ishtml, BearbeitungsText, ishtmlBT, DefAktID, KlaID, Automails, ItiID FROM tblQuickTicket WHERE QuiID = ?");
            pst.setInt(1, quickTicketId);
            ResultSet rs = pst.executeQuery();

            int resID, priID, klaID, itiID;
            String kategorie, betreff, bunFeld1, bunFeld2, bunFeld3, bunFeld4, spezFeld, auftrag;
            boolean ishtml;
            // Columns are read by position in the order of the SELECT list; an unknown id is
            // reported as an error.
            if (rs.next()) {
                resID = rs.getInt(1);
                priID = rs.getInt(2);
                kategorie = rs.getString(4);
                betreff = rs.getString(5);
                // A null or empty subject argument falls back to the stored Betreff.
                if (quickTicketSubject == null || quickTicketSubject.isEmpty()) {
                    quickTicketSubject = betreff;
                }

                bunFeld1 = rs.getString(6);
                bunFeld2 = rs.getString(7);
                bunFeld3 = rs.getString(8);
                bunFeld4 = rs.getString(9);
                spezFeld = rs.getString(10);
                auftrag = rs.getString(11);
                ishtml = rs.getBoolean(12);
                klaID = rs.getInt(16);
                itiID = rs.getInt(18);
            } else {
                throw new ServerDataException(new IllegalArgumentException("No such QuickTicket found!"));
            }

            // Build the parameters for creation
            ContextType contextType = ContextType.supporter;
            UserAccount supporter = userAccount;
            // The calling account is both creator and owner of the new ticket.
            int targetUser = HDUsersAndGroups.getUserID(supporter);
            HashMap<String, String> fields = new HashMap<>();
            fields.put(Field.TICKETDATA_RESOURCEID.name(), "" + resID);
            fields.put(Field.TICKETDATA_PRIORITYID.name(), "" + priID);
            fields.put(Field.TICKETDATA_CATEGORY.name(), kategorie);
            fields.put(Field.TICKETDATA_SUBJECT.name(), quickTicketSubject);
            fields.put(Field.TICKETDATA_TICKETFIELD1.name(), bunFeld1);
            fields.put(Field.TICKETDATA_TICKETFIELD2.name(), bunFeld2);
            fields.put(Field.TICKETDATA_TICKETFIELD3.name(), bunFeld3);
            fields.put(Field.TICKETDATA_TICKETFIELD4.name(), bunFeld4);
            fields.put(Field.TICKETDATA_SPECIALFIELD.name(), spezFeld);
            fields.put(Field.TICKETDATA_PREVIEW.name(), auftrag);
            fields.put(Field.TICKETDATA_CLASSIFICATIONID.name(), "" + klaID);
            fields.put(Field.TICKETDATA_ITILID.name(), "" + itiID);
            // Auto-mailing follows MAIL_AUTORISIERUNG_USER; "0" makes createNewTicket pass NEVER.
            fields.put(Field.TICKETDATA_AUTOMAILING.name(), MAIL_AUTORISIERUNG_USER.get() ? "1" : "0");
            ArrayList<String> htmlFields = new ArrayList<>();
            if (ishtml) {
                htmlFields.add(Field.TICKETDATA_PREVIEW.name());
            }
            // The ticket is always dispatched, so it starts at status 100 with action 5, and the
            // consumer does nothing.
            boolean shouldDispatch = true;
            Consumer<Ticket> consumer = t -> {
            };

            // Create the ticket
            return createNewTicket(contextType, supporter, targetUser, fields, htmlFields, shouldDispatch, consumer);
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, null);
        }
    }

    /**
     * Only stores the collaborators; no database work happens here.
     */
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
     * Takes groups from the order controller's in-memory orders rather than from SQL; a group type
     * of -1 means that level is not used.
     */
    private ArrayList<Auftrag> getOrdersForGroup(GroupingParameter parameters, boolean onlyOwnResources) throws ServerDataException {
        UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentAccount == null) {
            throw new ServerDataException(new IllegalArgumentException("No user is logged in.")); //NO I18N
        }
        // onlyOwnResources true passes false to getResources.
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
        // Wraps the four grouping values, then loads, sorts, pages and fills in one step.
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
        // Unlike getTickets, paging is left to the client, and knownTickets decides which of the
        // first tickets are filled.
        ArrayList<Auftrag> ordersForTyp = getOrdersForGroup( grouping, onlyOwnResources );
        return convertAndFillAuftragToTicket( context, sorting, numberOfTickets, knownTickets, ordersForTyp );
    }

    @Override
    public ArrayList<Ticket> getTicketsSync( ContextType context, List<Integer> idsOfTicketsToBeIncludedInResult, Sorting sorting,
                                             int numberOfTickets, Map<Integer, Integer> knownTickets, boolean onlyOwnResources, int sessionId)
        throws ServerDataException
    {
        UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentAccount == null) {
            throw new ServerDataException(new IllegalArgumentException("No user is logged in.")); //NO I18N
        }

        final OpenOrderController controller = ServerUtilities.getOpenOrderController();
        int[] resources = controller.getResources( HDUsersAndGroups.getUserID(currentAccount), !onlyOwnResources);

        ArrayList<Auftrag> auftraege = new ArrayList<>();

        // Orders are kept only when the user's resources allow them; ids the controller does not
        // know are dropped here.
        for (int ticketId : idsOfTicketsToBeIncludedInResult) {
            Auftrag auf = controller.getAuftrag(ticketId);
            if (auf != null && OpenOrderController.orderAvailable(resources, auf)) {
                auftraege.add(auf);
            }
        }

        // Inquiries are added for dispatchers; for anyone else getInquiriesForGroup throws and the
        // exception is ignored. A grouping with null values applies no location filter.
        try {
            ArrayList<Auftrag> ordersForTyp = getInquiriesForGroup(new GroupingParameter(0, null, 0, null),
                                                                     sessionId);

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
        // A null sorting keeps the incoming order, as used when the database already sorted the
        // rows.
        if (sorting != null) {
            AuftragsSorter sorter = new AuftragsSorter(sorting.getSortField(), sorting.getSortType(), sorting.getClientLanguage(), sorting.getGroupByLastSync());
            Collections.sort(ordersForTyp, sorter.getComparator());
        }

        // create the result
        ArrayList<Ticket> tickets = new ArrayList<>( ordersForTyp.size() );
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
                // knownTickets maps ticket id to the version the client holds and must not be
                // null.
                Integer clientVersion = knownTickets.get( auf.getTicketID() );
                Ticket ticket = null;

                // Only the first numberOfTickets positions can be filled, and only when the client
                // lacks the ticket or holds another version; every other position gets a stub with
                // version and id. Example: numberOfTickets 2, known {10: 5}, orders 10 (v5), 11
                // (v1), 12 (v1) give a stub, a full ticket, a stub.
                if ( i < numberOfTickets && (clientVersion == null || clientVersion != auf.getVersion())) {

                    pst.setInt( 1, auf.getOrderID() );

                    rs = pst.executeQuery();
                    try
                    {
                        // A position meant to be filled whose row is missing is left out of the
                        // result, unlike stubs.
                        if ( rs.next() )
                        {
                            ticket = getTicketForResultSet( rs, con, false, auf.getVersion() );

                            filledTickets.add( ticket );
                        }
                    }
                    finally
                    {
                        rs.close();
                    }
                } else {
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
            ServerDataConnectorImpl.closeAll( con, pst, rs );
        }

        // Previews are read in one pass for the filled tickets only, after the connection is
        // closed.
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
        // Inquiry mode needs a dispatcher and throws otherwise.
        ArrayList<Auftrag> orders = inquiries ? getInquiriesForGroup(grouping, sessionId)
                                              : getOrdersForGroup(grouping, onlyOwnResources);

        // Returns the highest version and the number of orders; an empty group gives (0, 0).
        int maxVersion = 0;
        int count = 0;

        if (orders != null) {
            for (Auftrag order : orders) {
                maxVersion = Math.max(maxVersion, order.getVersion());
            }

            count = orders.size();
        }

        return new GroupVersionID( maxVersion, count );
    }

}
