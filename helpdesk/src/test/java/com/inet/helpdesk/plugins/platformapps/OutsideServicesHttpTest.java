/*
 * Creates one administrator account at start and a client on it; the outside services answer with
 * fixed "not configured" errors. Most tests call one feature over HTTP and check either its answer
 * or that exact error text. The push test copies the log stream into a buffer, makes a resource
 * notify its devices and waits for the push error in the log. The last test writes two ad hoc
 * layouts through HDDatabaseStore and reads the table back with SQL.
 */
package com.inet.helpdesk.plugins.platformapps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.adhoc.server.store.HDDatabaseStore;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ResourceNotificationListener;
import com.inet.helpdesk.plugins.push.server.UserDeviceTokenConnector;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The platform plugins of the chat bots, the AI provider, the translation service, mobile push and the ad hoc
 * reporting, as their users reach the program's registrations over HTTP: the outside services answer that they are
 * not configured once the program's own code has run up to them.
 */
public class OutsideServicesHttpTest {

    /**
     * Kept because the push test adds this account to a resource group and registers a device for
     * it.
     */
    private static UserAccount account;

    private static WebClient   web;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        account = TestServer.account( "outside", UserAccountType.Administrator );
        web = new WebClient( account );
    }

    @Test
    public void aBotCommandFindsATicket() throws Exception {
        // nanoTime makes the word unique, so the search finds this ticket and no older one.
        String word = "plotter" + System.nanoTime();
        String ticket = web.post( "/api/ticket/create", "{\"text\":\"The " + word + " jams\",\"ticketFields\":{\"subject\":\"Plotter\"}}" );

        // The command "ticket #" plus id answers with a card list whose first title is the
        // subject, followed by the id in parentheses.
        String info = web.post( "/api?method=collaboration.message", "{\"text\":\"ticket #" + ticket + "\"}" );
        assertTrue( info.startsWith( "[{\"title\":\"Plotter (#" + ticket + ")\"" ), info );
        // The search command's answer links each hit by its ticket list path.
        String found = web.post( "/api?method=collaboration.message", "{\"text\":\"search " + word + "\"}" );
        assertTrue( found.contains( "/ticketlist/ticket/" + ticket + "\"" ), found );
    }

    @Test
    public void theAIRewriteRunsUpToTheProvider() throws Exception {
        // The rewrite is refused with 400 and the exact error JSON, since no AI provider is set.
        HttpResponse<String> response = web.send( "POST", "/api?method=rewriteTextWithAI", "{\"text\":\"the printer are broken\",\"tone\":\"grammar\"}" );
        assertEquals( 400, response.statusCode() );
        assertEquals( "{\"error\":\"No AI provider is configured.\"}", response.body() );
    }

    @Test
    public void theTranslationOfATicketStepRunsUpToTheService() throws Exception {
        String ticket = web.post( "/api/ticket/create", "{\"text\":\"Der Drucker hat kein Papier\",\"ticketFields\":{\"subject\":\"Drucker\"}}" );
        String steps = web.send( "GET", "/api/ticket/" + ticket + "/steps", null ).body();
        // Cuts the first step's id out of the steps JSON; (?s) lets .* span line breaks. If the
        // body does not start with an id object, the whole body is left unchanged.
        String step = steps.replaceFirst( "(?s)^\\[\\{\"id\":(\\d+),.*", "$1" );
        HttpResponse<String> response = web.send( "POST", "/ticketlist?method=ticketlist.ticketpagesteptranslation",
                                                  "{\"ticketId\":" + ticket + ",\"stepId\":" + step + ",\"providerId\":\"machinetranslation\"}" );
        assertEquals( 400, response.statusCode() );
        assertEquals( "{\"error\":\"The translation service is not configured.\"}", response.body() );
    }

    @Test
    public void aPushToTheDevicesOfAResourceRunsUpToThePushService() throws Exception {
        // Collects the log output so the test can wait for the push service's message.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream logStream = LogManager.getLogStream();
        // Copies each byte to the buffer and to the previous log stream; autoflush on println
        // keeps the buffer current.
        LogManager.setLogStream( new PrintStream( new OutputStream() {

            @Override
            public void write( int b ) {
                log.write( b );
                logStream.write( b );
            }
        }, true ) );
        // Push must be active for the notification to try the push service.
        ConfigurationManager.getInstance().getCurrent().put( "push.activate", "true" );
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            // A new resource group with a unique name, so its only member is this account.
            GUID resource = UserGroupManager.getInstance().createGroup( "Mobile " + System.nanoTime(), HDUsersAndGroups.RESOURCE, null );
            UserGroupManager.getInstance().addUserToGroup( account.getID(), resource, HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_WRITE );
            // Registers a device with the token "device1" and language "en" for the account's
            // user.
            ServerPluginManager.getInstance().getSingleInstance( UserDeviceTokenConnector.class ).addDeviceToken( "device1", HDUsersAndGroups.getUserID( account ), "en" );

            // Each registered listener is told about the resource.
            for( ResourceNotificationListener listener : ServerPluginManager.getInstance().get( ResourceNotificationListener.class ) ) {
                listener.notifyResource( HDUsersAndGroups.getResourceId( resource ), true, -1, 1 );
            }
            // Waits at most ten seconds, checking every 50 ms, for the error to appear in the log.
            long end = System.currentTimeMillis() + 10_000;
            while( !log.toString().contains( "The push service is not configured." ) && System.currentTimeMillis() < end ) {
                Thread.sleep( 50 );
            }
            assertTrue( log.toString().contains( "The push service is not configured." ), log.toString() );
        } finally {
            // Undone in finally, even when the assertion fails, so later tests run with push
            // inactive and the log stream reset.
            ConfigurationManager.getInstance().getCurrent().put( "push.activate", null );
            LogManager.setLogStream( null );
        }
    }

    @Test
    public void theAdHocReportingLoadsAndItsHandlersAnswer() throws Exception {
        // The data views offered must include the open tickets view.
        assertTrue( web.post( "/api?method=adhoc.dataviews", "" ).contains( "\"extensionName\":\"Tickets_open\"" ) );
        // The RPC body is a JSON array with one string, an XML Init request whose quotes are
        // escaped for both Java and JSON.
        String answer = web.post( "/rpc/com.inet.helpdesk.adhoc.shared.AdHocConnector/postRequest", "[\"<Request command=\\\"Init\\\"/>\"]" );
        // The engine answer is escaped inside the JSON result, so it is matched as valid=\"false\"
        // together with its message.
        assertTrue( answer.contains( "valid=\\\"false\\\"" ) && answer.contains( "The reporting engine is not available" ), answer );
    }

    @Test
    public void anAdHocLayoutNamedWithAnUnderscoreLeavesAnotherLayoutAsItIs() throws Exception {
        // A new GUID as owner, so the query sees only the two rows added here.
        GUID user = GUID.generateNew();
        HDDatabaseStore store = new HDDatabaseStore( ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ), user );
        store.add( "Q1X2", "first", List.of() );
        // As a SQL LIKE pattern, where _ matches any one character, "Q1_2" also matches "Q1X2";
        // the query expects both rows, each keeping its own layout, in insertion order.
        store.add( "Q1_2", "second", List.of() );
        assertEquals( List.of( "Q1X2 first", "Q1_2 second" ),
                      TestServer.list( "SELECT CONCAT(name, ' ', layoutTarget) FROM tbl_adhoc_userstore WHERE identifier='" + user + "' ORDER BY id" ) );
    }
}
