/*
 * Runs a signed-in administrator's ticket work through the web API against the shared test server
 * and checks each outcome where it lands: rows in the database, mail caught by a local SMTP
 * server, a system property set by a trigger script, or the count of the desktop client's
 * controller command. start runs once before all tests and makes the account whose client every
 * helper uses. A test creates a ticket with ticket, then applies actions to it by its text ID with
 * apply, often the dispatch that dispatchTo builds. The tests share one server, database and
 * configuration, so each makes its own tickets and resources, with nanoTime in names that must be
 * unique. Search answers, tree counts and the trigger's property are polled rather than read once.
 */
package com.inet.helpdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.mail.internet.MimeMessage;
import srv.ResultSetCommand;
import srv.ServerUtilities;
import srv.automatic.trigger.TriggerHandler;

/**
 * A supporter's ticket jobs over the web API: the search finds the words of every step and, with the phrase of the
 * closed-tickets view, the closed ticket; a dispatch that sets the field resourceid sends the resource its mail,
 * uploads carry their JSON in the part "json", a number in the ticket fields is read as its text, the search tags of
 * tickets and assets are listed as plain values, the status trigger
 * runs on the event of the change, and the desktop client's tree of open tickets follows a dispatch and a close.
 */
public class TicketWebApiJobsTest {

    /**
     * The client signed in as the account from start; set once before any test and used by every
     * helper.
     */
    private static WebClient web;

    /**
     * The ID of that account, which the ticket's editor attributes are compared with.
     */
    private static GUID             user;

    @BeforeAll
    public static void start() throws Exception {
        // Returns at once when the plugin manager is already in its INIT state, so a server
        // started earlier in the JVM is reused.
        TestServer.start();
        // the owner of the tickets, with the address and language that the status trigger hands on
        MutableUserData data = new MutableUserData();
        data.put( UsersAndGroups.FIELD_EMAIL, "supporter@support.test" );
        data.put( HDUsersAndGroups.FIELD_LANGUAGE, "en" );
        // The login name gets System.nanoTime() so each run makes a new account; "pw" is the
        // password WebClient signs in with.
        UserAccount account = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, data, new LoginSettings( "product", "webapi" + System.nanoTime(), "pw" ) );
        user = account.getID();
        web = new WebClient( account );
    }

    /** Posts the JSON as the part "json" and a file as the part "attachment0", as the web API's clients upload. */
    private static HttpResponse<String> upload( String path, String json, String fileName, String content ) throws Exception {
        // The boundary "b" must match the one named in the content type below; each part ends with
        // CRLF and "--b--" closes the body.
        String body = "--b\r\nContent-Disposition: form-data; name=\"json\"\r\nContent-Type: application/json\r\n\r\n" + json
                        + "\r\n--b\r\nContent-Disposition: form-data; name=\"attachment0\"; filename=\"" + fileName + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--b--\r\n";
        return web.send( "POST", path, "multipart/form-data; boundary=b", body );
    }

    private static String ticket( String subject, String text ) throws Exception {
        // The numeric ID becomes text because the tests put it into paths, SQL and JSON.
        return String.valueOf( web.ticket( subject, text ) );
    }

    private static void apply( String ticket, String json ) throws Exception {
        // post asserts status 200, so an action the server refuses fails the test here.
        web.post( "/api/ticket/" + ticket + "/apply", json );
    }

    private static String dispatchTo( GUID resource ) {
        // The resource's GUID goes in as text under ticketFields.resourceid, e.g. GUID G gives
        // "resourceid":"G".
        return "{\"actionId\":\"5\",\"text\":\"for you\",\"ticketFields\":{\"resourceid\":\"" + resource + "\"}}";
    }

    @Test
    public void theSearchFindsAWordOfTheFirstStepAfterTwoLaterSteps() throws Exception {
        String id = ticket( "Plotter", "The plotter smudges" );
        // Two more steps follow the first, so a word of the first step ("smudges") and one of a
        // later step must both still be found.
        apply( id, "{\"actionId\":\"-12\",\"text\":\"Head cleaned\"}" );
        apply( id, "{\"actionId\":\"-12\",\"text\":\"Cartridge ordered\"}" );
        for( String word : List.of( "smudges", "cartridge" ) ) {
            HttpResponse<String> found = web.send( "POST", "/api/ticket/search", "{\"query\":\"" + word + "\",\"limit\":10,\"start\":0,\"locale\":\"en\"}" );
            // The answer must list this one ticket and no other; unlike the closed-tickets test it
            // is read once, not polled.
            assertTrue( found.body().contains( "\"ticketList\":[" + id + "]" ), word + ": " + found.body() );
        }
    }

    @Test
    public void theTicketsAnswerHoldsItsGuidFieldsAndAttributes() throws Exception {
        // Looked up by name, so this resource must already exist on the server; no test makes it.
        GUID resource = UserGroupManager.getInstance().getGroup( "First Level Support", HDUsersAndGroups.RESOURCE ).getID();
        String id = ticket( "Scanner", "The scanner jams" );
        apply( id, dispatchTo( resource ) );
        Map<?, ?> answer = new Json().fromJson( web.send( "GET", "/api/ticket/" + id, null ).body(), Map.class );
        assertEquals( resource.toString(), ((Map<?, ?>)answer.get( "fields" )).get( "resourceid" ), answer.toString() );
        Map<?, ?> attributes = (Map<?, ?>)answer.get( "attributes" );
        // The account of web both created and dispatched the ticket, so it is expected as last
        // editor and last changer.
        assertEquals( user.toString(), attributes.get( "lasteditorid" ), answer.toString() );
        assertEquals( user.toString(), attributes.get( "lastchangedbyid" ), answer.toString() );
        // The privileged scope lets the reader fetch the ticket, whose GUID must equal the
        // answer's ticketguid.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            assertEquals( TicketManager.getReader().getTicket( Integer.parseInt( id ) ).getGUID().toString(), attributes.get( "ticketguid" ), answer.toString() );
        }
    }

    @Test
    public void theClosedTicketsViewsPhraseFindsTheClosedTicket() throws Exception {
        String open = ticket( "Toner", "The toner is low" );
        String closed = ticket( "Toner", "The toner is empty" );
        apply( closed, "{\"actionId\":\"2\",\"text\":\"Toner replaced\"}" );
        // The view's phrase holds quotes, escaped as \" to stay inside the JSON string; the open
        // ticket with the same word makes the phrase, not the word, narrow the list to the closed
        // one.
        String query = "{\"query\":\"toner " + CustomTicketViewDefinition.GLOBAL_CLOSED_14.replace( "\"", "\\\"" ) + "\",\"limit\":10,\"start\":0,\"locale\":\"en\"}";
        // Retried every 100 ms for up to thirty seconds until the answer holds "[closed]"; the
        // assertion then checks the full ticketList.
        String found = WebClient.poll( "[" + closed + "]", () -> web.send( "POST", "/api/ticket/search", query ).body() );
        assertTrue( found.contains( "\"ticketList\":[" + closed + "]" ), open + " open, " + closed + " closed: " + found );
    }

    @Test
    public void aDispatchSetsTheResourceAndSendsItsMail() throws Exception {
        // dynamicPort picks a free port, which the SMTP settings below are pointed at.
        GreenMail mailServer = new GreenMail( ServerSetupTest.SMTP.dynamicPort() );
        mailServer.start();
        try {
            ConfigurationManager.getInstance().getCurrent().put( ConfigKey.MAIL_SMTPHOST, "localhost" );
            ConfigurationManager.getInstance().getCurrent().put( ConfigKey.MAIL_SMTPPORT, String.valueOf( mailServer.getSmtp().getPort() ) );
            // These settings go into the current configuration and stay there for later tests in
            // the same JVM.
            ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.MAIL_AUTORISIERUNG_RES, "true" );
            ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER, "helpdesk@support.test" );
            GUID resource;
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                MutableUserGroupData data = new MutableUserGroupData();
                data.put( HDUsersAndGroups.RES_FIELD_EMAIL, "network@support.test" );
                data.put( HDUsersAndGroups.RES_FIELD_WORKING_HOURS, ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS );
                resource = UserGroupManager.getInstance().createGroup( "Network " + System.nanoTime(), HDUsersAndGroups.RESOURCE, data );
            }
            String id = ticket( "Switch", "The switch blinks" );
            apply( id, dispatchTo( resource ) );

            // The ticket's row must carry the numeric ResID that getResourceId gives for the
            // resource's GUID.
            assertEquals( List.of( String.valueOf( HDUsersAndGroups.getResourceId( resource ) ) ), TestServer.list( "SELECT ResID FROM tblAuftraege WHERE AufID=" + id ) );
            // Waits up to twenty seconds for one mail; only the first received message is checked.
            assertTrue( mailServer.waitForIncomingEmail( 20_000, 1 ), "no mail to the resource" );
            MimeMessage mail = mailServer.getReceivedMessages()[0];
            assertEquals( "network@support.test", mail.getAllRecipients()[0].toString() );
            assertTrue( mail.getSubject().contains( "Switch" ), mail.getSubject() );
        } finally {
            // Stops the mail server even when an assertion fails; the SMTP settings stay as set.
            mailServer.stop();
        }
    }

    @Test
    public void theDesktopClientsTreeFollowsADispatchAndACloseOfTheWebApi() throws Exception {
        GUID resource;
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            MutableUserGroupData data = new MutableUserGroupData();
            data.put( HDUsersAndGroups.RES_FIELD_WORKING_HOURS, ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS );
            resource = UserGroupManager.getInstance().createGroup( "Tree " + System.nanoTime(), HDUsersAndGroups.RESOURCE, data );
        }
        String resId = String.valueOf( HDUsersAndGroups.getResourceId( resource ) );
        String id = ticket( "Router", "The router reboots" );
        apply( id, dispatchTo( resource ) );
        // Tasks.poll rereads every 200 ms for up to twenty seconds until the count is "1";
        // assertEquals then shows the last count read.
        assertEquals( "1", Tasks.poll( () -> treeCount( resId ), "1"::equals ) );
        // the version that the client's refresh compares (DIALOG103) rises with the close
        String version = ServerUtilities.getOpenOrderController().getVersion( resId );
        // The version is read before this close so that the rise can be checked afterwards.
        apply( id, "{\"actionId\":\"2\",\"text\":\"Router replaced\"}" );
        assertEquals( "0", Tasks.poll( () -> treeCount( resId ), "0"::equals ) );
        // Compared as numbers, e.g. "7" before and "8" after passes.
        assertTrue( Integer.parseInt( ServerUtilities.getOpenOrderController().getVersion( resId ) ) > Integer.parseInt( version ) );
    }

    /** The count of the resource's open tickets in the desktop client's tree (command "controller", by resource). */
    private static String treeCount( String resId ) throws Exception {
        ResultSetCommand tree = new ResultSetCommand( "controller", null );
        tree.setObject( "ResID", resId );
        tree.setObject( "typ", 10 );
        ResultSet rs = tree.executeQuery();
        // No row counts as "0" open tickets for the resource.
        return rs.next() ? rs.getString( "anzahl" ) : "0";
    }

    @Test
    public void theSearchTagsOfTicketsAndAssetsAreListedAsPlainValues() throws Exception {
        // Each value is the text expected between "name": and ,"dataType"; Map.of gives no order,
        // which only decides which failure shows first.
        for( Map.Entry<String, String> tag : Map.of( "ticket", "\"subject\",\"displayName\":\"Subject\"", "inventory", "\"name\",\"displayName\":\"Name\"" ).entrySet() ) {
            HttpResponse<String> tags = web.send( "GET", "/api/" + tag.getKey() + "/search/searchtags", null );
            assertEquals( 200, tags.statusCode(), tags.body() );
            assertTrue( tags.body().contains( "{\"name\":" + tag.getValue() + ",\"dataType\":\"String\",\"suggested\":false}" ), tags.body() );
        }
    }

    @Test
    public void aNumberInTheTicketFieldsIsReadAsItsText() throws Exception {
        // priorityid goes in as a JSON number, not a string; post answers the new ticket's ID,
        // used as is in the SQL.
        String id = web.post( "/api/ticket/create", "{\"text\":\"The beamer is dim\",\"ticketFields\":{\"subject\":\"Beamer\",\"priorityid\":90}}" );
        assertEquals( List.of( "90" ), TestServer.list( "SELECT PriID FROM tblAuftraege WHERE AufID=" + id ) );
    }

    @Test
    public void uploadsCarryTheirJsonAndTheAttachmentsApiHandsOutTheFile() throws Exception {
        HttpResponse<String> ticket = upload( "/api/ticket/create", "{\"text\":\"See the log\",\"ticketFields\":{\"subject\":\"Upload\"},"
                        + "\"attachments\":[{\"name\":\"disk.log\",\"lastModified\":1,\"type\":\"Attachment\"}]}", "disk.log", "disk full" );
        assertEquals( 200, ticket.statusCode(), ticket.body() );
        // Exactly one attachment row named disk.log must belong to the new ticket; its secondId
        // becomes part of the download path.
        List<String> step = TestServer.list( "SELECT secondId FROM tblAttachments WHERE fileName='disk.log' AND ownerId=" + ticket.body() );
        assertEquals( 1, step.size() );
        // The path joins the ticket ID, the secondId and the file name.
        HttpResponse<String> file = web.send( "GET", "/api/attachments/ticket/" + ticket.body() + "/" + step.get( 0 ) + "/disk.log", null );
        assertEquals( "disk full", file.body() );

        // nanoTime keeps the asset's name unique across runs.
        HttpResponse<String> asset = upload( "/api/inventory/create", "{\"name\":\"Laptop " + System.nanoTime() + "\",\"type\":1}", "manual.txt", "read me" );
        assertEquals( 200, asset.statusCode(), asset.body() );
        assertTrue( asset.body().contains( "\"hasAttachments\":true" ), asset.body() );
    }

    @Test
    public void theStatusTriggerRunsWhenADispatchChangesTheStatus() throws Exception {
        // getStatus answers '100', and checkData writes the ticket's status to the system property
        // statustrigger.<aufid>, which the test thread can then read.
        new TriggerHandler().readTriggers( Map.of( "STATUS_CHANGE", "function getStatus() { return '100'; }"
                        + " function checkData( t, log ) { java.lang.System.setProperty( 'statustrigger.' + t.get( 'aufid' ), t.get( 'status' ) ); }" ) );
        try {
            String id = ticket( "Fax", "The fax is silent" );
            apply( id, dispatchTo( UserGroupManager.getInstance().getGroup( "First Level Support", HDUsersAndGroups.RESOURCE ).getID() ) );
            // Waits until the property exists, then it must be "100".
            assertEquals( "100", Tasks.poll( () -> System.getProperty( "statustrigger." + id ), Objects::nonNull ) );
        } finally {
            // An empty trigger map is read in finally, whatever the outcome of the test.
            new TriggerHandler().readTriggers( Map.of() );
        }
    }
}
