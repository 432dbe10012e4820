package com.inet.helpdesk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.Tasks;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.data.ProcessingImp;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.db.databuilder.ResourceDataBuilder;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.notification.GetUnreadNotificationsResponseData;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.userselection.UserNode;
import com.inet.helpdesk.dialogs.userselection.UserNodeComparator;
import com.inet.helpdesk.notification.TicketShareNotificationGroup;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentListRequest;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentsConnect;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLA;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLAManager;
import com.inet.helpdesk.plugins.process.client.ProcessDataHandler;
import com.inet.helpdesk.plugins.process.client.ProcessReaStepGenerator;
import com.inet.helpdesk.plugins.process.client.TaskTooltipDisplayAction;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessTicketData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.process.DBAccessor;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.communication.DbWriter;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.communication.ServerDataAccess;
import com.inet.helpdesk.shared.communication.UpdateTicketLinks;
import com.inet.helpdesk.shared.communication.UserGroupDataAccess;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.shared.model.UserGroupDataSet;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.ticket.NewTicketData;
import com.inet.helpdesk.shared.model.ticket.ReaStepData;
import com.inet.helpdesk.shared.model.user.UserDataSet;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.shared.rpc.QueryParameter;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.shared.search.rpc.UserListRequestData;
import com.inet.helpdesk.shared.search.rpc.UserSearchResponse;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.helpdesk.util.Logging;
import com.inet.id.GUID;
import com.inet.jj.cli.JJConnection;
import com.inet.jj.cli.JJDriver;
import com.inet.jj.cli.JJPreparedStatement;
import com.inet.jj.cli.JJStatement;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import inet.HelpDeskClient;

import srv.NewOrderCommand;
import srv.ResultSetCommand;
import srv.ServerUtilities;

/**
 * The server side of the desktop client's jobs ({@link TestServer}), called as the client calls it: a new ticket in the
 * dispatch through /konnekter, its dispatching step and state, an attachment of the dispatch's attachments tab, and the
 * user search and user data over /rpc, the Customize Dialog's labels, the options dialogs' user groups and SLAs,
 * Create New Inquiry with a category, the dispatch's new inquiry through the timer's scan, and its Finish Request, and
 * the process part's list of processes, a process started on a request and an escalation by its next-task command,
 * the group names of the notifications that the client shows, the last editor of an open request in the heartbeat, the
 * ticket list of a resource, its Reactivate of a request completed through the web API, and the client's resources
 * with a sub-resource.
 */
public class DesktopClientJobsTest {

    private static Authenticator before;

    private static CookieHandler cookiesBefore;

    private static UserAccount   supporter;

    private static UserAccount   affected;

    private static JsonRpcClient rpc;

    @BeforeAll
    public static void startServer() throws Exception {
        TestServer.start();
        supporter = TestServer.account( "desk", UserAccountType.Administrator );
        MutableUserData data = new MutableUserData();
        data.put( UsersAndGroups.FIELD_FIRSTNAME, "Jonas" );
        data.put( UsersAndGroups.FIELD_LASTNAME, "Quandt" + System.nanoTime() );
        affected = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, data, new LoginSettings( "product", "quandt" + System.nanoTime(), "pw" ) );
        String login = supporter.getLoginSettings().get( 0 ).getLoginID();
        before = Authenticator.getDefault();
        cookiesBefore = CookieHandler.getDefault();
        // the session of the signed-in client
        CookieHandler.setDefault( new CookieManager() );
        Authenticator.setDefault( new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication( login, "pw".toCharArray() );
            }
        } );
        rpc = new JsonRpcClient( new URL( TestServer.url() + "/rpc/" ) );
    }

    @AfterAll
    public static void restore() {
        Authenticator.setDefault( before );
        CookieHandler.setDefault( cookiesBefore );
    }

    @Test
    public void makesAndDispatchesATicket() throws Exception {
        int userId = HDUsersAndGroups.getUserID( affected );
        int supporterId = HDUsersAndGroups.getUserID( supporter );
        int ticketId = newRequest( "Monitor flickers", "The monitor flickers since today." );
        assertTrue( ticketId > 1, "ticket id " + ticketId );
        // the installation's default priority (tblOptionen) and no resource yet
        assertEquals( List.of( userId + " 60 0 0 Monitor flickers" ),
                      TestServer.list( "SELECT CONCAT_WS(' ', a.UsrID, a.PriID, a.ResID, b.Status, a.DerBetreff) FROM tblAuftraege a JOIN tblBuendel b ON b.BunID = a.BunID WHERE a.AufID = " + ticketId ) );

        // Dispatch.autorisieren: the dispatching step through the client's step writer
        ReaStepData step = new ReaStepData();
        step.setBunId( ticketId );
        step.setSlaveId( ticketId );
        step.setActionId( 5 );
        step.setUserID( supporterId );
        step.setDisplayName( "Desk" );
        step.setVon( System.currentTimeMillis() );
        step.setBis( System.currentTimeMillis() );
        int stepId = rpc.createRPCProxy( Processing.class ).insertProcessingStep( "letzterBearbeiterIndex", step );
        assertEquals( List.of( stepId + " Desk" ), TestServer.list( "SELECT CONCAT_WS(' ', a.AutorisierenReaID, b.Bearbeiter) FROM tblAuftraege a JOIN tblBuendel b ON b.BunID = a.BunID WHERE a.AufID = " + ticketId ) );

        // a request without subject gets its text as subject (HelpDeskDialog.getDefaultBetreff), whole when it fits
        String text = "The printer on the second floor jams on every page";
        int untitledId = newRequest( HelpDeskDialog.getDefaultBetreff( text, false, 0 ), text );
        assertEquals( List.of( text ), TestServer.list( "SELECT DerBetreff FROM tblAuftraege WHERE AufID = " + untitledId ) );
    }

    /**
     * The heartbeat's access information of a request that the client holds open names its last editor (here through
     * the web API) by the user id, by which the client tells its own change of the request from another's.
     */
    @Test
    public void theHeartbeatNamesTheLastEditorOfAnOpenRequest() throws Exception {
        int supporterId = HDUsersAndGroups.getUserID( supporter );
        int ticketId = newRequest( "Headset crackles", "The headset crackles." );
        GUID resource = UserGroupManager.getInstance().getGroup( "First Level Support", HDUsersAndGroups.RESOURCE ).getID();
        new WebClient( supporter ).post( "/api/ticket/" + ticketId + "/apply", "{\"actionId\":\"5\",\"ticketFields\":{\"resourceid\":\"" + resource + "\"}}" );
        Properties questions = new Properties();
        questions.setProperty( "UsrID", String.valueOf( supporterId ) );
        questions.setProperty( "hdsession", "4712" );
        questions.setProperty( "DIALOG101", String.valueOf( ticketId ) );
        String access = rpc.createRPCProxy( ServerDataAccess.class ).checkUpdateState( questions ).getProperty( String.valueOf( ticketId ) );
        assertEquals( String.valueOf( supporterId ), access.split( ";" )[3], access );
    }

    /**
     * The ticket list's Reactivate (AuftragsListe, status 100, the resource kept) of a request that the web API made
     * without a resource and completed: the step is written and the request is open again in the client's tree.
     */
    @Test
    public void reactivatesARequestCompletedThroughTheWebApi() throws Exception {
        int supporterId = HDUsersAndGroups.getUserID( supporter );
        WebClient web = new WebClient( supporter );
        int ticketId = web.ticket( "Phone is dead", "The phone is dead." );
        web.post( "/api/ticket/" + ticketId + "/apply", "{\"actionId\":\"2\",\"text\":\"Replaced\"}" );
        Properties questions = new Properties();
        questions.setProperty( "UsrID", String.valueOf( supporterId ) );
        questions.setProperty( "hdsession", "4713" );
        rpc.createRPCProxy( ServerDataAccess.class ).checkUpdateState( questions );
        ReaStepData step = new ReaStepData();
        step.setBunId( ticketId );
        step.setSlaveId( ticketId );
        step.setActionId( -2 );
        step.setUserID( supporterId );
        step.setDisplayName( "Desk" );
        step.setVon( System.currentTimeMillis() );
        step.setBis( System.currentTimeMillis() );
        int[] answer = rpc.createRPCProxy( Processing.class ).reactivateTicket( step, -1, 100, false, 4713 );
        assertEquals( List.of( answer[0] + " 100" ), TestServer.list( "SELECT CONCAT_WS(' ', r.ReaID, b.Status) FROM tblRealisierung r JOIN tblBuendel b ON b.BunID = r.BunID WHERE r.AktID = -2 AND r.BunID = " + ticketId ) );
        assertEquals( 100, ServerUtilities.getOpenOrderController().getAuftrag( ticketId ).getStatus() );
    }

    /**
     * NotificationLoader (command "hdapplication_getunreadnotifications"): the notification window's title names the
     * registered group of the notification's grouping key, else (no group, as the licence notice's) the notification.
     */
    @Test
    public void namesTheGroupOfANotification() throws Exception {
        Notification shared = new Notification( "Ticket shared", "A ticket was shared with you." );
        shared.setGroupingKey( TicketShareNotificationGroup.KEY );
        NotificationManager.getInstance().sendNotification( supporter.getID(), shared );
        Notification licence = new Notification( "Licence", "Too many users." );
        licence.setGroupingKey( "hdlicenseerror" );
        NotificationManager.getInstance().sendNotification( supporter.getID(), licence );
        List<String> titles = new ArrayList<>();
        GetUnreadNotificationsResponseData response = rpc.invoke( "hdapplication_getunreadnotifications", null, GetUnreadNotificationsResponseData.class );
        for( Map<String, String> unread : response.getUnreadNotifications() ) {
            titles.add( unread.get( "title" ) + ": " + unread.get( "grouping" ) );
        }
        assertTrue( titles.containsAll( List.of( "Ticket shared: Shared tickets", "Licence: Licence" ) ), titles.toString() );
    }

    @Test
    public void fillsATextBlockOfADialogWithoutATicket() throws Exception {
        // HelpDeskDialog.modifyTextbaustein of the e-mail window, which has no ticket and no step of its own
        String filled = rpc.createRPCProxy( Processing.class ).fillAutoTextPlaceholders( "<p>Regards, {currentuser.displayname}</p>", null, null );
        assertEquals( "<p>Regards, " + supporter.getDisplayName() + "</p>", filled );
    }

    @Test
    public void searchesAndEditsUsers() throws Exception {
        String lastName = affected.getValue( UsersAndGroups.FIELD_LASTNAME );
        UserSearchResponse found = rpc.invoke( "usersearch", new UserListRequestData( lastName, 100, null, false ), UserSearchResponse.class );
        int userId = HDUsersAndGroups.getUserID( affected );
        assertTrue( found.getResult().stream().map( UserListEntry2::getIdName ).anyMatch( String.valueOf( userId )::equals ), "user search: " + found.getResult() );
        // the user selection's type-ahead (list by surname, first name) finds the user by "Surname, First name"
        UserModel model = new UserModel( userId );
        model.setSurname( lastName );
        model.setFirstname( "Jonas" );
        assertEquals( 0, new UserNodeComparator( 1, Collator.getInstance( Locale.ENGLISH ) ).compare( new UserNode( model ), lastName + ", Jonas" ) );

        // the user data tab: the client writes the edited fields of the user
        UserDataSet data = new UserDataSet();
        data.setUsrId( userId );
        data.setFirstname( "Jonas" );
        data.setLastname( lastName );
        data.setDepartment( "Accounting" );
        data.setLocationId( 0 );
        data.setLanguageKey( "en" );
        UserDataSet written = rpc.createRPCProxy( DbWriter.class ).writeUserData( data, "desk01", 1 );
        assertEquals( userId, written.getUsrId() );
        assertEquals( List.of( "Accounting en" ), TestServer.list( "SELECT CONCAT_WS(' ', Abteilung, SprID) FROM tblUser WHERE UsrID = " + userId ) );
    }

    @Test
    public void customizesARequestField() throws Exception {
        // the Customize Dialog edits the installation's row of the field; its label goes into the field's settings
        assertEquals( List.of( "0 0" ), TestServer.list( "SELECT CONCAT_WS(' ', Pflichtfeld, Selektion) FROM tblSettings WHERE SetID = 17" ) );
        rpc.createRPCProxy( DbWriter.class ).updateLabelSettings( 17, "Order number", "en" );
        // the dialog reads it back by the field's translation key
        try( JJConnection con = connect(); JJPreparedStatement pst = con.prepareCommand( "DialogLabels", 1 ) ) {
            pst.setString( 1, "TF_custom1" );
            ResultSet rs = pst.executeQuery();
            assertTrue( rs.next() );
            assertEquals( List.of( "en", "Order number" ), List.of( rs.getString( "LanguageID" ), rs.getString( "Text" ) ) );
        }
    }

    @Test
    public void attachesAFileToARequest() throws Exception {
        int ticketId = newRequest( "Scanner jams", "The scanner jams on every page." );
        // the ticket's state as the processing asks it ("StatusBuendel"): status, resource, user and the user's group
        try( JJConnection con = connect(); JJPreparedStatement pst = con.prepareCommand( "StatusBuendel", 1 ) ) {
            pst.setInt( 1, ticketId );
            ResultSet rs = pst.executeQuery();
            assertTrue( rs.next() );
            assertEquals( List.of( 0, HDUsersAndGroups.getUserID( affected ), 0 ), List.of( rs.getInt( "Status" ), rs.getInt( "UsrID" ), rs.getInt( "BgrID" ) ) );
        }

        // AttachmentListHandler: the attachments tab of the dispatch adds a file and reloads the list
        AttachmentsConnect attachments = rpc.createRPCProxy( AttachmentsConnect.class );
        AttachmentListRequest request = new AttachmentListRequest();
        request.setKey( ticketId );
        request.setLocation( AttachmentOwnerType.TicketAttachment );
        request.setType( ContextType.supporter );
        // the client is signed in when it uploads: the upload streams its content and can not answer a login challenge
        assertEquals( 0, attachments.getAttachmentsForRequest( request ).getAttachments().size() );
        LargeContent file = new LargeContent( "page 1".getBytes( StandardCharsets.UTF_8 ) );
        file.setName( "scan.txt" );
        file.setLastModified( System.currentTimeMillis() );
        AttachmentDescription[] added = attachments.addAttachments( AttachmentOwnerType.TicketAttachment, ticketId, -1, new LargeContent[] { file } );
        assertEquals( 1, added.length );
        assertEquals( AttachmentOwnerType.TicketAttachment, added[0].getAttachmentType() );
        List<String> names = new ArrayList<>();
        for( AttachmentDescription description : attachments.getAttachmentsForRequest( request ).getAttachments().getAll() ) {
            names.add( description.getFileName() );
        }
        assertEquals( List.of( "scan.txt" ), names );
        assertEquals( List.of( "scan.txt" ), TestServer.list( "SELECT fileName FROM tblAttachments WHERE type = 1 AND ownerId = " + ticketId ) );
    }

    /** The process part's task info button clicked twice within 300 ms: the client's tooltips dismiss again as before. */
    @Test
    public void restoresTheTooltipDelayAfterTwoClicksOnTheTaskInfo() throws Exception {
        ToolTipManager tooltips = ToolTipManager.sharedInstance();
        int dismiss = tooltips.getDismissDelay();
        var info = new TaskTooltipDisplayAction( null, null, null ) {
            void click() throws Exception {
                SwingUtilities.invokeAndWait( () -> displayTooltip( new ActionEvent( new JButton( this ), ActionEvent.ACTION_PERFORMED, "" ), "Order" ) );
            }
        };
        info.click();
        Thread.sleep( 100 );
        info.click();
        Thread.sleep( 1000 );
        SwingUtilities.invokeAndWait( () -> {} );
        assertEquals( dismiss, tooltips.getDismissDelay() );
    }

    @Test
    public void startsAProcessOnARequest() throws Exception {
        // the client's process part: the processes of its list, then one started on a request
        DBAccessor processes = rpc.createRPCProxy( DBAccessor.class );
        DataObjectDescription meeting = Arrays.stream( processes.getIdNamePairs() ).filter( p -> p.getDisplayString().endsWith( "Meeting organisieren" ) ).findFirst().orElseThrow();
        int ticketId = newRequest( "Team meeting", "We need a team meeting." );
        processes.updateProcessOfTicket( ticketId, meeting.getValueString() );
        assertEquals( meeting.getValueString(), processes.getCurrentProcessForTicket( ticketId ).getId().toString() );
        assertEquals( List.of( "1" ), TestServer.list( "SELECT COUNT(*) FROM tblRealisierung WHERE AktID = -19 AND BunID = " + ticketId ) );
        // a save of the ticket's dialog, whose process field holds no loaded value and shows the empty entry, keeps the process
        new ProcessReaStepGenerator( new ProcessDataHandler( rpc, Logging.getStatic() ) ).reaStepFor( ticketId, "process.processfield", null, new DataObjectDescription( 0, "" ) );
        assertEquals( meeting.getValueString(), processes.getCurrentProcessForTicket( ticketId ).getId().toString() );
    }

    /**
     * The process part's next-task command with an escalation (action 8): the transition escalates the request to the
     * resource that the next activity assigns, in one step with the command's text.
     */
    @Test
    public void escalatesARequestWithTheNextTaskCommand() throws Exception {
        GUID analyse = GUID.generateNew();
        GUID implement = GUID.generateNew();
        GUID done = GUID.generateNew();
        ProcessTicketData toAdmins = new ProcessTicketData();
        toAdmins.put( Tickets.FIELD_RESOURCE_GUID, UserGroupManager.getInstance().getGroup( "Netzadministrator", HDUsersAndGroups.RESOURCE ).getID() );
        TicketProcess process = new TicketProcess( GUID.generateNew(), "VPN", "", List.of(
            new Activity( analyse, null, Activity.Type.Standard, List.of(), List.of( new ActivityTransition( implement, "To the admins", 8 ) ), "Analyse", "", List.of( -12 ), new ProcessTicketData() ),
            new Activity( implement, null, Activity.Type.Standard, List.of(), List.of( new ActivityTransition( done, "Done", -36 ) ), "Implement", "", List.of( -12 ), toAdmins ),
            new Activity( done, null, Activity.Type.FinishProcess, List.of(), List.of(), "Done", "", List.of(), new ProcessTicketData() ) ), analyse, List.of(),
                                                   TicketProcess.AdditionalResourceAccess.NONE, false );
        int ticketId = newRequest( "VPN down", "The VPN does not connect." );
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class ).createProcess( process );
            TicketManager.getManipulator().applyAction( ticketId, new MutableReaStepData(), ReaStepTextVO.empty(), ActionManager.getInstance().get( 5 ), ExtensionArguments.ofSingleArg(
                ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA, ExtensionArguments.ResourceActionExtensionData.forAuthorizationOfTicket( UserGroupManager.getInstance().getGroup( "First Level Support", HDUsersAndGroups.RESOURCE ).getID() ) ) );
        }
        DBAccessor processes = rpc.createRPCProxy( DBAccessor.class );
        processes.updateProcessOfTicket( ticketId, process.getId().toString() );
        int step = processes.applyActionForTicket( ticketId, 8, "Implement", "Please set up the VPN", null, -1 );
        assertEquals( List.of( "8 Please set up the VPN" ), TestServer.list( "SELECT CONCAT_WS(' ', AktID, was) FROM tblRealisierung WHERE BunID = " + ticketId + " AND ReaID >= " + step ) );
        assertEquals( List.of( "Netzadministrator" ), TestServer.list( "SELECT r.ResBezeichnung FROM tblAuftraege a JOIN tblRessourcen r ON r.ResID = a.ResID WHERE a.AufID = " + ticketId ) );
        assertEquals( "Implement", processes.getCurrentTaskForTicket( ticketId ).getName() );
    }

    /**
     * Dispatch.setOrderDefaultValues: a new request of the dispatcher for the affected user, without resource.
     * @return the id of the request
     */
    private static int newRequest( String subject, String text ) throws Exception {
        try( JJConnection con = connect(); JJPreparedStatement pst = con.prepareCommand( "New_Order", 10 ) ) {
            int supporterId = HDUsersAndGroups.getUserID( supporter );
            pst.setObject( "UsrID", HDUsersAndGroups.getUserID( affected ) );
            pst.setObject( "ResID", 0 );
            pst.setObject( "typString", "Disp_Ticket" );
            pst.setObject( "DispID", supporterId );
            pst.setObject( "producer", supporterId );
            pst.setObject( "hdsession", 1 );
            pst.setObject( "spezFeld", "" );
            pst.setObject( "html", 0 );
            pst.setObject( "Betreff", subject );
            pst.setObject( "Auftrag", text );
            return pst.executeUpdate();
        }
    }

    /** Connects as the client does, which tries again until the command server has started (after the setup run). */
    private static JJConnection connect() throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        while( true ) {
            try {
                return (JJConnection)new JJDriver().connect( "jdbc:inetjj:http://localhost:" + TestServer.PORT + "/konnekter/?loglevel=warning;HDS", new Properties() );
            } catch( SQLException e ) {
                if( System.currentTimeMillis() > end ) {
                    throw e;
                }
                Thread.sleep( 500 );
            }
        }
    }

    /**
     * The ticket list (AuftragsListe.prepareLoadList, command "AdminEdit_IO": the open requests of a resource), loaded
     * again within the 30 seconds of its cache, lists the request that the web API dispatched to the resource meanwhile.
     */
    @Test
    public void theTicketListShowsARequestDispatchedMeanwhile() throws Exception {
        GUID resource = Tasks.resource( "Field service" );
        int ticketId = newRequest( "Beamer stays dark", "The beamer stays dark." );
        assertEquals( List.of(), openRequests( resource ) );
        new WebClient( supporter ).post( "/api/ticket/" + ticketId + "/apply", "{\"actionId\":\"5\",\"ticketFields\":{\"resourceid\":\"" + resource + "\"}}" );
        assertEquals( List.of( ticketId ), openRequests( resource ) );
    }

    private static List<Integer> openRequests( GUID resource ) throws Exception {
        try( JJConnection con = connect(); JJPreparedStatement pst = con.prepareCommand( "AdminEdit_IO", 1 ) ) {
            pst.setObject( "ResID", RPCUtils.toJson( new QueryParameter[] { new QueryParameter( "ResID", HDUsersAndGroups.getResourceId( resource ) ) } ) );
            ResultSet rs = pst.executeQuery();
            List<Integer> ids = new ArrayList<>();
            while( rs.next() ) {
                ids.add( rs.getInt( "AufID" ) );
            }
            return ids;
        }
    }

    /**
     * The client's resources (command "RessourcenAll", read row by row into its cache's models, and once more as at a
     * reload): a sub-resource is listed once under its parent, whose sub-resources the ticket tree and the memberships take.
     */
    @Test
    public void theClientListsASubResourceOnceUnderItsParent() throws Exception {
        GUID parent = Tasks.resource( "Second level" );
        GUID child;
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            MutableUserGroupData data = new MutableUserGroupData();
            data.put( HDUsersAndGroups.RES_FIELD_WORKING_HOURS, ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS );
            child = UserGroupManager.getInstance().createGroup( parent, "Printers " + System.nanoTime(), HDUsersAndGroups.RESOURCE, data );
        }
        TypespecificIntMap<ResourceModel> resources = new TypespecificIntMap<>();
        ResourceDataBuilder builder = new ResourceDataBuilder( resources, null, null );
        try( JJConnection con = connect() ) {
            for( int load = 0; load < 2; load++ ) {
                ResultSet rs = ((JJStatement)con.createStatement()).executeQueryCommand( "RessourcenAll" );
                while( rs.next() ) {
                    builder.readData( rs, null );
                }
            }
        }
        ResourceModel model = resources.get( HDUsersAndGroups.getResourceId( parent ) );
        List<Integer> subResources = new ArrayList<>();
        for( int i = 0; i < model.getSubResourceCount(); i++ ) {
            subResources.add( model.getSubResourceAt( i ).getResourceId() );
        }
        assertEquals( List.of( HDUsersAndGroups.getResourceId( child ) ), subResources );
    }

    /**
     * Benutzergruppen.neu: a new user group (no id yet) gets its id from the database; the setup's default group 0
     * keeps its id.
     */
    @Test
    public void addsAUserGroup() throws Exception {
        UserGroupDataSet group = new UserGroupDataSet();
        group.setBgrId( -1 );
        group.setName( "Field service" );
        UserGroupDataSet saved = rpc.createRPCProxy( UserGroupDataAccess.class ).updateUserGroupData( group );
        assertTrue( saved.getBgrId() > 0, "id " + saved.getBgrId() );
        assertEquals( List.of( "Field service" ), TestServer.list( "SELECT GroupName FROM tblBenutzerGruppe WHERE BgrID = " + saved.getBgrId() ) );
        assertEquals( List.of( "0" ), TestServer.list( "SELECT BgrID FROM tblBenutzerGruppe WHERE BgrID = 0" ) );
    }

    /**
     * JsonRpcClient.createRPCProxy: a proxy answers equals, hashCode and toString itself, as a caller that keeps or logs
     * it calls them; they are not sent to the server.
     */
    @Test
    public void anRpcProxyAnswersObjectMethodsItself() {
        UserGroupDataAccess access = rpc.createRPCProxy( UserGroupDataAccess.class );
        assertEquals( access, access );
        assertEquals( access.hashCode(), access.hashCode() );
        assertTrue( access.toString().startsWith( UserGroupDataAccess.class.getName() ), access.toString() );
    }

    /**
     * DefinitionSLA (inventory settings): the panel inserts its row itself and the database gives the id; the client's
     * next heartbeat reports the change (ALG_EINSTELLUNGEN, SLA bit) and the server's SLA manager then holds the row.
     */
    @Test
    public void serverSeesAnSlaOfTheClient() throws Exception {
        AssetSLAManager.getInstance().getAll( false ); // the server's cache is loaded before the client writes
        int id;
        try( Connection con = TestServer.connect(); Statement st = con.createStatement() ) {
            st.executeUpdate( "INSERT INTO tblSLA (Bezeichnung, ResID) VALUES ('Hotline 24h', 0)", Statement.RETURN_GENERATED_KEYS );
            try( ResultSet keys = st.getGeneratedKeys() ) {
                keys.next();
                id = keys.getInt( 1 );
            }
        }
        Properties questions = new Properties();
        questions.setProperty( "UsrID", TestServer.list( "SELECT MIN(UsrID) FROM tblUser" ).get( 0 ) );
        questions.setProperty( "hdsession", "4711" );
        questions.setProperty( "ALG_EINSTELLUNGEN", "1024" );
        rpc.createRPCProxy( ServerDataAccess.class ).checkUpdateState( questions );
        AssetSLA sla = AssetSLAManager.getInstance().get( id );
        assertEquals( "Hotline 24h", sla == null ? null : sla.getBezeichnung() );
    }

    /**
     * Create New Inquiry ({@code Anfrage}): the inquiry with its category path becomes a ticket of that category with its
     * inquiry date, and the dispatch's list of open inquiries ("offene") lists it with the way it came in.
     */
    @Test
    public void anInquiryWithACategoryReachesTheDispatch() throws Exception {
        int parent = CategoryManager.getInstance().add( new CategoryVO( -1, "Devices" + System.nanoTime(), 0, 0, false, false, null ) );
        int category = CategoryManager.getInstance().add( new CategoryVO( -1, "Scanner", parent, 0, false, false, null ) );
        int userId = HDUsersAndGroups.getUserID( TestServer.account( "inquirer", UserAccountType.Administrator ) );
        // MajorTabPanelConstructor.neuerAuftrag: the user's inquiry without resource
        NewTicketData ticket = new NewTicketData();
        ticket.setUserId( userId );
        ticket.setPriorityId( 60 );
        ticket.setSubject( "Scanner is offline" );
        ticket.setTicketText( "The scanner does not answer." );
        ticket.setCategory( CategoryManager.getInstance().findCategoryPathOrThrow( category ) );
        ticket.setTicketType( "User_Ticket" );
        ReaStepData step = new ReaStepData();
        step.setActionId( 4 );
        step.setBunId( -1 );
        step.setUserID( userId );
        step.setVon( System.currentTimeMillis() );
        step.setBis( System.currentTimeMillis() );
        int ticketId = processing().createTicket( ticket, step ).getBunId();
        assertEquals( List.of( category + " Scanner is offline 1" ),
                      TestServer.list( "SELECT CONCAT_WS(' ', a.BetID, a.DerBetreff, b.AnfrageDatum IS NOT NULL) FROM tblAuftraege a JOIN tblBuendel b ON b.BunID = a.BunID WHERE a.AufID = " + ticketId ) );

        // HelpDeskClient.meldeChangeInOffenen (command "anfrageChanges"), then the dispatch's tree (command "offene")
        ServerUtilities.conti.changeInRequest( ticketId, 0, userId, 1, 24 );
        ResultSetCommand open = new ResultSetCommand( "offene", null );
        open.setObject( "usrID", userId );
        open.setObject( "sessionID", 1 );
        ResultSet rs = open.executeQuery();
        List<String> rows = new ArrayList<>();
        while( rs.next() ) {
            if( rs.getInt( 2 ) == ticketId ) {
                rows.add( rs.getString( 13 ) + " " + rs.getString( 14 ) );
            }
        }
        assertEquals( List.of( "Scanner is offline User_Ticket" ), rows );
    }

    private static ProcessingImp processing() {
        for( PacketHandler handler : ServerPluginManager.getInstance().get( PacketHandler.class ) ) {
            if( handler instanceof ProcessingImp ) {
                return (ProcessingImp)handler;
            }
        }
        throw new AssertionError( "Processing is not served" );
    }

    /**
     * The dispatch's new inquiry (command "New_Order") of the user, as its dispatcher, without resource.
     * @return the id
     */
    private static int newInquiry( Connection con, int userId, int session ) throws Exception {
        NewOrderCommand newOrder = new NewOrderCommand( con );
        newOrder.setObject( "UsrID", userId );
        newOrder.setObject( "ResID", 0 );
        newOrder.setObject( "typString", "Disp_Ticket" );
        newOrder.setObject( "DispID", userId );
        newOrder.setObject( "producer", userId );
        newOrder.setObject( "hdsession", session );
        return newOrder.executeUpdate();
    }

    /**
     * The dispatch's list of open inquiries ("offene").
     */
    private static ResultSet openInquiries( int userId, int session ) throws Exception {
        ResultSetCommand open = new ResultSetCommand( "offene", null );
        open.setObject( "usrID", userId );
        open.setObject( "sessionID", session );
        return open.executeQuery();
    }

    /**
     * The dispatch's "New" ({@code Dispatch.setOrderDefaultValues}, command "New_Order"): the new inquiry has its inquiry
     * date and the resource 0 (no resource yet) that the dispatch's resource field finds, and it stays in the list of
     * open inquiries ("offene") through the server timer's scan.
     */
    @Test
    public void aNewInquiryOfTheDispatchStaysOpenThroughTheScan() throws Exception {
        int userId = HDUsersAndGroups.getUserID( TestServer.account( "dispatcher", UserAccountType.Administrator ) );
        int ticketId;
        try( Connection con = ServerUtilities.getJJServer().getConnection( ServerUtilities.HELPDESK_DB ) ) {
            ticketId = newInquiry( con, userId, 7 );
            // the timer's scan of the open inquiries
            ServerUtilities.conti.checkOpenOrders( false, con );
        }
        assertEquals( List.of( "1 0" ), TestServer.list( "SELECT CONCAT_WS(' ', b.AnfrageDatum IS NOT NULL, r.ResID) FROM tblAuftraege a JOIN tblBuendel b ON b.BunID = a.BunID "
                        + "JOIN tblRessourcen r ON r.ResID = a.ResID WHERE a.AufID = " + ticketId ) );

        ResultSet rs = openInquiries( userId, 7 );
        List<Integer> ids = new ArrayList<>();
        while( rs.next() ) {
            ids.add( rs.getInt( 2 ) );
        }
        assertEquals( true, ids.contains( ticketId ), ids.toString() );
    }

    /**
     * The dispatch's lock on an inquiry (command "anfrageChanges" with flag 1) stays through the server timer's scan
     * while the dispatcher's session is open, for an inquiry of today and one that came in two days ago.
     */
    @Test
    public void theDispatchersLockOnAnInquiryStaysThroughTheScan() throws Exception {
        int userId = HDUsersAndGroups.getUserID( TestServer.account( "dispatcher", UserAccountType.Administrator ) );
        List<String> locks = new ArrayList<>();
        try( Connection con = ServerUtilities.getJJServer().getConnection( ServerUtilities.HELPDESK_DB ) ) {
            int today = newInquiry( con, userId, 11 );
            int older = newInquiry( con, userId, 12 );
            try( Statement st = con.createStatement() ) {
                st.executeUpdate( "UPDATE tblBuendel SET AnfrageDatum = DATE_SUB(NOW(), INTERVAL 2 DAY) WHERE BunID = " + older );
            }
            // read again from the database, as after a restart of the server
            ServerUtilities.conti.removeRequest( older );
            ServerUtilities.conti.checkOpenOrders( false, con );
            for( int[] inquiry : new int[][] { { today, 11 }, { older, 12 } } ) {
                ServerUtilities.conti.changeInRequest( inquiry[0], 0, userId, inquiry[1], 1 );
                ServerUtilities.conti.checkOpenOrders( false, con );
                ResultSet rs = openInquiries( userId, inquiry[1] );
                while( rs.next() ) {
                    if( rs.getInt( 2 ) == inquiry[0] ) {
                        locks.add( rs.getString( 5 ) );
                    }
                }
            }
        }
        assertEquals( List.of( "11", "12" ), locks );
    }

    /**
     * The timer's scan of an inquiry whose user had no location that the list knew when it was read (as at the server's
     * start, before the locations are loaded) and has one now: the inquiry stays in the list ("offene") with it.
     */
    @Test
    public void anInquiryStaysOpenThroughTheScanWhenItsUserGetsALocation() throws Exception {
        MutableUserData data = new MutableUserData();
        data.put( HDUsersAndGroups.FIELD_LOCATION_ID, 999 );
        UserAccount user = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, data );
        int userId = HDUsersAndGroups.getUserID( user );
        int ticketId;
        try( Connection con = ServerUtilities.getJJServer().getConnection( ServerUtilities.HELPDESK_DB ) ) {
            ticketId = newInquiry( con, userId, 8 );
            ServerUtilities.conti.checkOpenOrders( true, con );
            data.put( HDUsersAndGroups.FIELD_LOCATION_ID, 0 );
            UserManager.getInstance().updateUserData( user.getID(), data );
            ServerUtilities.conti.checkOpenOrders( true, con );
        }
        ResultSet rs = openInquiries( userId, 8 );
        List<String> locations = new ArrayList<>();
        while( rs.next() ) {
            if( rs.getInt( 2 ) == ticketId ) {
                locations.add( rs.getString( 4 ) );
            }
        }
        assertEquals( List.of( "0" ), locations );
    }

    /**
     * The dispatch's new request and its Finish Request, through the command server, reach the ticket manager (its
     * cache holds the request once the command server has told it) and its search at once.
     */
    @Test
    public void finishingARequestInTheDispatchSetsTheCloseDate() throws Exception {
        int ticketId = newRequest( "Mouse broken", "The mouse does not move." );
        assertEquals( 0, TicketManager.getReaderForSystem().getTicket( ticketId ).getStatusID() );
        // Dispatch.autorisieren after Finish Request: HelpDeskClient.setBuendelStatus, the state 300 of the finish action
        try( JJConnection con = connect(); JJPreparedStatement pst = con.prepareCommand( "SetBuendelStatus", 6 ) ) {
            pst.setInt( 1, 0 );
            pst.setInt( 2, 300 );
            pst.setInt( 3, ticketId );
            pst.setInt( 4, -1 );
            pst.setInt( 5, HDUsersAndGroups.getUserID( supporter ) );
            pst.setString( 6, null );
            pst.executeUpdate();
        }
        assertEquals( List.of( "300 1" ), TestServer.list( "SELECT CONCAT_WS(' ', Status, CloseDate IS NOT NULL) FROM tblBuendel WHERE BunID = " + ticketId ) );
        assertEquals( 300, TicketManager.getReaderForSystem().getTicket( ticketId ).getStatusID() );
        String found = WebClient.admin( "searcher" ).send( "POST", "/api/ticket/search", "{\"query\":\"mouse statusid:300\",\"limit\":10,\"start\":0,\"locale\":\"en\"}" ).body();
        assertTrue( found.contains( "\"ticketList\":[" + ticketId + "]" ), found );
    }

    /**
     * Geraetebestand: a device without user, as the inventory saves it (UserID -1), is listed without a user name
     * ("GeraeteBestandTest"), and its row ("GeraeteBestand") read into a device field leaves an empty column unchanged,
     * so the inventory neither asks to save the device nor writes its empty columns.
     */
    @Test
    public void theInventoryReadsADeviceWithoutUserUnchanged() throws Exception {
        int id = Integer.parseInt( TestServer.list( "SELECT COALESCE(MAX(GerID), 0) + 1 FROM tblGeraeteBestand" ).get( 0 ) );
        try( Connection con = TestServer.connect(); Statement st = con.createStatement() ) {
            st.executeUpdate( "INSERT INTO tblGeraeteBestand (GerID, GerBezeichnung, GTyID, UserID) VALUES (" + id + ", 'Label printer', 2, -1)" );
        }
        try( JJConnection con = connect() ) {
            List<String> names = new ArrayList<>();
            try( JJPreparedStatement pst = con.prepareCommand( "GeraeteBestandTest", 1 ) ) {
                pst.setObject( "Column", "" );
                ResultSet rs = pst.executeQuery();
                while( rs.next() ) {
                    if( rs.getInt( "GerID" ) == id ) {
                        names.add( rs.getString( "Username" ) );
                    }
                }
            }
            assertEquals( Collections.singletonList( null ), names );

            DbFieldValues room = DbFieldValuesFactory.createDbFieldValuesInstance( 0, new String[] { "tblGeraeteBestand", "Zimmer" }, null, null, 1 );
            room.setFieldTyp( 1, null );
            try( JJPreparedStatement pst = con.prepareCommand( "GeraeteBestand", 1 ) ) {
                pst.setInt( 1, id );
                ResultSet rs = pst.executeQuery();
                assertTrue( rs.next() );
                room.setValue( rs.getObject( "Zimmer" ) );
            }
            assertEquals( false, room.isValueChanged() );
        }
    }

    /**
     * Ticket processing, "Link to further request" (LinkedItemsPanel.createNewLink, visible in both requests): the link
     * stands in both requests.
     */
    @Test
    public void linksARequestToAFurtherOne() throws Exception {
        int ticketId = newRequest( "Printer jams", "The printer jams." );
        int furtherId = newRequest( "Printer jams again", "The printer jams again." );
        assertEquals( -1, rpc.createRPCProxy( UpdateTicketLinks.class ).createTicketlinks( 3, ticketId, furtherId ).intValue() );
        assertEquals( List.of( ticketId + " " + furtherId, furtherId + " " + ticketId ),
                      TestServer.list( "SELECT CONCAT_WS(' ', FromAufID, ToAufID) FROM tblFreeLinks WHERE FromAufID IN (" + ticketId + ", " + furtherId + ") ORDER BY FromAufID" ) );

        // the link box first asks the state of the typed request number ("StatusBuendel"): a number without a request
        // has no row, which the client reads as -1 and refuses the link with its message
        try( JJConnection con = connect(); JJPreparedStatement pst = con.prepareCommand( "StatusBuendel", 1 ) ) {
            pst.setInt( 1, 999999 );
            assertFalse( pst.executeQuery().next() );
        }
    }

    /**
     * Inventory tab (209), New Device: the device's DataEditHandler inserts its row without a key (command
     * "MetaSelectCommand") and reads the key that the database gives.
     */
    @Test
    public void addsADevice() throws Exception {
        try( JJConnection con = connect();
                        JJPreparedStatement pst = con.prepareCommand( "MetaSelectCommand", 2, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY ) ) {
            pst.setObject( 1, "* FROM tblGeraeteBestand WHERE GerID = ?" );
            pst.setObject( 2, -1 );
            ResultSet rs = pst.executeQuery();
            rs.moveToInsertRow();
            rs.updateString( "GerBezeichnung", "Scanner A4" );
            rs.insertRow();
            rs.last();
            assertEquals( List.of( "Scanner A4" ), TestServer.list( "SELECT GerBezeichnung FROM tblGeraeteBestand WHERE GerID = " + rs.getInt( "GerID" ) ) );
        }
    }

    /**
     * The Customize Dialog saves the label of a user field (45, Department) where the client reads the user fields'
     * labels ("SprachLabels", by the key "__45"), and reads it back by that key ("DialogLabels"); the server names the
     * field so too (the data import's columns).
     */
    @Test
    public void customizesAUserField() throws Exception {
        rpc.createRPCProxy( DbWriter.class ).updateLabelSettings( 45, "Division", "en" );
        try( JJConnection con = connect(); JJPreparedStatement pst = con.prepareCommand( "SprachLabels", 1 ) ) {
            pst.setString( 1, "en" );
            ResultSet rs = pst.executeQuery();
            List<String> labels = new ArrayList<>();
            while( rs.next() ) {
                labels.add( rs.getString( "TextKey" ) + " " + rs.getString( "Text" ) );
            }
            assertTrue( labels.contains( "__45 Division" ), labels.toString() );
        }
        try( JJConnection con = connect(); JJPreparedStatement pst = con.prepareCommand( "DialogLabels", 1 ) ) {
            pst.setString( 1, "__45" );
            ResultSet rs = pst.executeQuery();
            assertTrue( rs.next() );
            assertEquals( List.of( "en", "Division" ), List.of( rs.getString( "LanguageID" ), rs.getString( "Text" ) ) );
        }
        String columns = WebClient.admin( "customizer" ).call( "/dataimport", "dataimport_getimportlist", "{\"initialRequest\":true}" );
        assertTrue( columns.contains( "{\"key\":\"Abteilung\",\"displayName\":\"Division\"}" ), columns );
    }

    /**
     * The Customize Dialog saves the label of a device field (49, Device Field 8; 34, the standard Asset Number) into its
     * asset field's settings (custom8; assetnumber), by which the web API and the client ("SprachLabels", by the keys
     * "DF_custom8", "DF_plantnumber") name the field.
     */
    @Test
    public void customizesADeviceField() throws Exception {
        rpc.createRPCProxy( DbWriter.class ).updateLabelSettings( 49, "Insurance number", "en" );
        rpc.createRPCProxy( DbWriter.class ).updateLabelSettings( 34, "Inventory tag", "en" );
        String fields = new WebClient( supporter ).send( "GET", "/api/inventory/fields", null ).body();
        assertTrue( fields.contains( "{\"key\":\"custom8\",\"label\":\"Insurance number\"" ) && fields.contains( "{\"key\":\"assetnumber\",\"label\":\"Inventory tag\"" ), fields );
        try( JJConnection con = connect(); JJPreparedStatement pst = con.prepareCommand( "SprachLabels", 1 ) ) {
            pst.setString( 1, "en" );
            ResultSet rs = pst.executeQuery();
            List<String> labels = new ArrayList<>();
            while( rs.next() ) {
                labels.add( rs.getString( "TextKey" ) + " " + rs.getString( "Text" ) );
            }
            assertTrue( labels.containsAll( List.of( "DF_custom8 Insurance number", "DF_plantnumber Inventory tag" ) ), labels.toString() );
        }
    }

    /**
     * Create New Inquiry, Time ("hh:mm" or a minute count): the field (format 16) takes a minute count of one digit when
     * its edit is committed, as on leaving the field, as it takes longer ones.
     */
    @Test
    public void theTimeFieldTakesAOneDigitMinuteCount() throws Exception {
        JFormattedTextField aufwand = new JFormattedTextField( HelpDeskClient.getFormatInstance( HelpDeskClient.STUNTEN_MINUTEN ) );
        List<Object> values = new ArrayList<>();
        for( String typed : List.of( "5", "01:30 h" ) ) {
            aufwand.setText( typed );
            aufwand.commitEdit();
            values.add( aufwand.getValue() );
        }
        assertEquals( List.of( 5, 90 ), values );
    }}
