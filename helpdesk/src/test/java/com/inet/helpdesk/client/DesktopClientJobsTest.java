package com.inet.helpdesk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentListRequest;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentsConnect;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.communication.DbWriter;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.ticket.ReaStepData;
import com.inet.helpdesk.shared.model.user.UserDataSet;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.shared.search.rpc.UserListRequestData;
import com.inet.helpdesk.shared.search.rpc.UserSearchResponse;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.jj.cli.JJConnection;
import com.inet.jj.cli.JJDriver;
import com.inet.jj.cli.JJPreparedStatement;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The server side of the desktop client's jobs ({@link TestServer}), called as the client calls it: a new ticket in the
 * dispatch through /konnekter, its dispatching step and state, an attachment of the dispatch's attachments tab, and the
 * user search and user data over /rpc.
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
    }

    @Test
    public void searchesAndEditsUsers() throws Exception {
        String lastName = affected.getValue( UsersAndGroups.FIELD_LASTNAME );
        UserSearchResponse found = rpc.invoke( "usersearch", new UserListRequestData( lastName, 100, null, false ), UserSearchResponse.class );
        int userId = HDUsersAndGroups.getUserID( affected );
        assertTrue( found.getResult().stream().map( UserListEntry2::getIdName ).anyMatch( String.valueOf( userId )::equals ), "user search: " + found.getResult() );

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
}
