/*
 * Starts the full server once for the whole class and drives it in two ways: over HTTP with basic
 * authentication, and directly through the ticket manager inside a user scope. Results are checked
 * in the database with TestServer.list. Each test creates its own accounts under distinct names,
 * all with the password "pw", and each creates its own tickets. The HTTP helpers send requests to
 * localhost at TestServer.PORT, and auth builds the header from an account's first login.
 * resourceAndStatus and dispatch are shared by the dispatch and completion tests.
 */
package com.inet.helpdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManager.ServerPluginManagerState;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The server as bin/server starts it ({@link TestServer}) brings up the core plugin and the other plugins, makes the
 * schema and serves HTTP; then the core's jobs on it: tickets over the web API, what an end user may see, the search,
 * the dispatch and escalation of a ticket and its automatic completion. Accounts are administrators or temporary
 * accounts, which the licence check lets through without a licence.
 */
public class HelpDeskServerTest {

    /**
     * A single client serves all requests of all tests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    public static void startServer() throws Exception {
        // Runs once, before any test, so every test uses the same running server and database.
        TestServer.start();
    }

    @Test
    public void startsAllPluginsAndAsksForSignIn() throws Exception {
        ServerPluginManager plugins = ServerPluginManager.getInstance();
        // INIT is the state the plugin manager is expected to report once the server is up.
        assertEquals( ServerPluginManagerState.INIT, plugins.getState() );
        assertTrue( plugins.isPluginLoaded( "ticketlist" ) && plugins.isPluginLoaded( "knowledgebase" ), plugins.getAvailablePlugins().toString() );
        assertEquals( List.of( "279" ), TestServer.list( "SELECT `Release` FROM tblOptionen" ) );
        // With a null auth, get sends no Authorization header, so the API has to refuse the
        // request with 401.
        assertEquals( 401, get( "/api", null ).statusCode() );
    }

    @Test
    public void createsCommentsAndClosesATicketOverTheWebApi() throws Exception {
        String auth = auth( account( "supporter", UserAccountType.Administrator ) );
        // The body of a successful create is the new ticket's ID, which later paths and SQL use.
        HttpResponse<String> created = post( "/api/ticket/create", auth, "{\"text\":\"The printer is out of paper\",\"ticketFields\":{\"subject\":\"Printer\"}}" );
        assertEquals( 200, created.statusCode(), created.body() );
        String id = created.body();
        // Action -12 adds a comment and action 2 closes the ticket; the close makes the status
        // 300.
        HttpResponse<String> comment = post( "/api/ticket/" + id + "/apply", auth, "{\"actionId\":\"-12\",\"text\":\"Paper is ordered\"}" );
        assertEquals( 200, comment.statusCode(), comment.body() );
        HttpResponse<String> close = post( "/api/ticket/" + id + "/apply", auth, "{\"actionId\":\"2\",\"text\":\"Paper refilled\"}" );
        assertEquals( 200, close.statusCode(), close.body() );

        HttpResponse<String> read = get( "/api/ticket/" + id, auth );
        assertEquals( 200, read.statusCode(), read.body() );
        assertTrue( read.body().contains( "\"subject\":\"Printer\"" ) && read.body().contains( "\"statusid\":300" ), read.body() );
        // The subject is stored in the ticket row, while the status is stored in the bundle row
        // joined on BunID.
        assertEquals( List.of( "Printer 300" ), TestServer.list( "SELECT CONCAT_WS(' ', a.DerBetreff, b.Status) FROM tblAuftraege a JOIN tblBuendel b ON a.BunID=b.BunID WHERE a.AufID=" + id ) );
        // Every step is a row in tblRealisierung; the creation itself is recorded with action 4,
        // and ordering by ReaID gives the order of the steps.
        assertEquals( List.of( "4 The printer is out of paper", "-12 Paper is ordered", "2 Paper refilled" ),
                      TestServer.list( "SELECT CONCAT_WS(' ', r.AktID, r.was) FROM tblRealisierung r JOIN tblAuftraege a ON a.BunID=r.BunID WHERE a.AufID=" + id + " ORDER BY r.ReaID" ) );
    }

    @Test
    public void anEndUserReadsOnlyHisOwnTicketsAndAppliesNoSupporterAction() throws Exception {
        String supporter = auth( account( "dispatcher", UserAccountType.Administrator ) );
        UserAccount endUser = account( "enduser", UserAccountType.Temp );
        String foreign = post( "/api/ticket/create", supporter, "{\"text\":\"The server room is too warm\"}" ).body();
        HttpResponse<String> own = post( "/api/ticket/create", auth( endUser ), "{\"text\":\"My mouse is broken\"}" );
        assertEquals( 200, own.statusCode(), own.body() );

        assertEquals( 200, get( "/api/ticket/" + own.body(), auth( endUser ) ).statusCode() );
        // The end user may read his own ticket but may not apply action 5, the action dispatch
        // uses; the API answers 400.
        assertEquals( 400, post( "/api/ticket/" + own.body() + "/apply", auth( endUser ), "{\"actionId\":\"5\",\"text\":\"Authorize it\"}" ).statusCode() );
        // A ticket created by another user is refused with 403.
        assertEquals( 403, get( "/api/ticket/" + foreign, auth( endUser ) ).statusCode() );
        // Setting an owner is refused for an end user, so the database must hold only his one
        // ticket, as the next check shows.
        assertEquals( 400, post( "/api/ticket/create", auth( endUser ), "{\"text\":\"For him\",\"ownerGUID\":\"" + endUser.getID() + "\"}" ).statusCode() );
        assertEquals( List.of( "My mouse is broken" ), TestServer.list( "SELECT a.Auftrag FROM tblAuftraege a JOIN tblUser u ON u.UsrID=a.UsrID WHERE u.UserUUID='" + endUser.getID() + "'" ) );
    }

    @Test
    public void searchFindsTheTicketsThatTheUserMaySee() throws Exception {
        String supporter = auth( account( "searcher", UserAccountType.Administrator ) );
        String endUser = auth( account( "asker", UserAccountType.Temp ) );
        String scanner = post( "/api/ticket/create", supporter, "{\"text\":\"It jams\",\"ticketFields\":{\"subject\":\"Scanner\"}}" ).body();
        String phone = post( "/api/ticket/create", supporter, "{\"text\":\"It rings twice\",\"ticketFields\":{\"subject\":\"Phone\"}}" ).body();
        String ownPhone = post( "/api/ticket/create", endUser, "{\"text\":\"It is silent\",\"ticketFields\":{\"subject\":\"Phone\"}}" ).body();

        // The supporter finds a ticket both by a word of its subject and by a word of its text.
        assertEquals( Set.of( scanner ), search( supporter, "scanner" ) );
        assertEquals( Set.of( scanner ), search( supporter, "jams" ) );
        // A field query on the subject matches the end user's ticket as well as the supporter's.
        assertEquals( Set.of( phone, ownPhone ), search( supporter, "subject:phone" ) );
        // The end user's search finds only his own ticket, although the supporter's "Phone" ticket
        // also matches.
        assertEquals( Set.of( ownPhone ), search( endUser, "phone" ) );
    }

    /** @return the IDs of the tickets that a search finds */
    private static Set<String> search( String auth, String query ) throws Exception {
        HttpResponse<String> found = post( "/api/ticket/search", auth, "{\"query\":\"" + query + "\",\"limit\":100,\"start\":0,\"locale\":\"en\"}" );
        assertEquals( 200, found.statusCode(), found.body() );
        // The regex keeps only the contents of the ticketList array, and the split turns it into
        // IDs. For example, "ticketList":[12,15] gives {"12","15"}; an empty array gives {""}, and
        // Set.of throws if an ID occurs twice.
        return Set.of( found.body().replaceAll( ".*\"ticketList\":\\[([^]]*)].*", "$1" ).split( "," ) );
    }

    @Test
    public void anInquiryIsDispatchedBeforeItIsEscalated() throws Exception {
        UserAccount supporter = account( "escalator", UserAccountType.Administrator );
        // The groups are looked up by name among the resources.
        GUID first = UserGroupManager.getInstance().getGroup( "First Level Support", HDUsersAndGroups.RESOURCE ).getID();
        GUID second = UserGroupManager.getInstance().getGroup( "Second Level Support", HDUsersAndGroups.RESOURCE ).getID();
        TicketManipulator manipulator = TicketManager.getManipulator();
        // Every manipulator call inside the scope acts as the supporter; the scope ends when the
        // try block is left.
        try( UserAccountScope scope = UserAccountScope.create( supporter.getID() ) ) {
            int id = manipulator.createTicket( ReaStepTextVO.of( "The VPN drops", false ), new MutableTicketData(), null, ExtensionArguments.create() ).getID();
            // Escalating before the ticket is dispatched is refused with AccessDeniedException.
            assertThrows( AccessDeniedException.class, () -> manipulator.escalateTicket( id, second, ReaStepTextVO.empty(), true ) );

            dispatch( id, first );
            // Dispatching puts the ticket at First Level Support with status 100.
            assertEquals( List.of( "First Level Support 100" ), resourceAndStatus( id ) );

            manipulator.escalateTicket( id, second, ReaStepTextVO.of( "for the second level", false ), true );
            // Escalating moves the ticket to Second Level Support with status 101.
            assertEquals( List.of( "Second Level Support 101" ), resourceAndStatus( id ) );
            // Escalating again to the resource the ticket already has fails with
            // IllegalArgumentException.
            assertThrows( IllegalArgumentException.class, () -> manipulator.escalateTicket( id, second, ReaStepTextVO.empty(), true ) );
        }
    }

    @Test
    public void aTicketInAutomaticCompletionIsClosedWhenItsIdleDaysHavePassed() throws Exception {
        UserAccount supporter = account( "finisher", UserAccountType.Administrator );
        GUID first = UserGroupManager.getInstance().getGroup( "First Level Support", HDUsersAndGroups.RESOURCE ).getID();
        TicketManipulator manipulator = TicketManager.getManipulator();
        int id;
        try( UserAccountScope scope = UserAccountScope.create( supporter.getID() ) ) {
            id = manipulator.createTicket( ReaStepTextVO.of( "The screen flickers", false ), new MutableTicketData(), null, ExtensionArguments.create() ).getID();
            dispatch( id, first );
            // Action -32 puts the dispatched ticket into automatic completion, which the next
            // checks see as status 293.
            manipulator.applyAction( id, new MutableReaStepData(), ReaStepTextVO.of( "New cable; closes itself", false ), ActionManager.getInstance().get( -32 ), ExtensionArguments.create() );
        }
        // Milliseconds per day; the 24L makes the product a long.
        long day = 24L * 60 * 60 * 1000;
        // as the automatic process runs it, 13 and 15 days later: the default is 14 idle days
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            // At 13 days, one day short of the default, the ticket keeps status 293.
            TicketManager.getMaintenance().closeAutoFinishableTickets( System.currentTimeMillis() + 13 * day );
            assertEquals( List.of( "First Level Support 293" ), resourceAndStatus( id ) );
            // At 15 days the ticket is closed with status 300 and keeps its resource.
            TicketManager.getMaintenance().closeAutoFinishableTickets( System.currentTimeMillis() + 15 * day );
            assertEquals( List.of( "First Level Support 300" ), resourceAndStatus( id ) );
        }
    }

    /** Authorizes the inquiry for the resource, as the current user. */
    private static void dispatch( int ticketID, GUID resource ) {
        // The resource travels as authorization data in the extension arguments; action 5 is then
        // applied with an empty text as the user of the caller's scope.
        ExtensionArguments args = ExtensionArguments.create();
        args.put( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA, ExtensionArguments.ResourceActionExtensionData.forAuthorizationOfTicket( resource ) );
        TicketManager.getManipulator().applyAction( ticketID, new MutableReaStepData(), ReaStepTextVO.empty(), ActionManager.getInstance().get( 5 ), args );
    }

    private static List<String> resourceAndStatus( int ticketID ) throws SQLException {
        // The LEFT JOIN still yields a row for a ticket without a resource, and CONCAT_WS then
        // gives the status alone, e.g. "100".
        return TestServer.list( "SELECT CONCAT_WS(' ', r.ResBezeichnung, b.Status) FROM tblAuftraege a JOIN tblBuendel b ON a.BunID=b.BunID "
                        + "LEFT JOIN tblRessourcen r ON r.ResID=a.ResID WHERE a.AufID=" + ticketID );
    }

    /** An account that signs in with its name and the password "pw". */
    private static UserAccount account( String name, UserAccountType type ) {
        return UserManager.getInstance().createUserAccount( type, new MutableUserData(), new LoginSettings( "product", name, "pw" ) );
    }

    private static String auth( UserAccount account ) {
        // For the account "supporter" this encodes "supporter:pw" in Base64 behind "Basic ".
        String login = account.getLoginSettings().get( 0 ).getLoginID() + ":pw";
        return "Basic " + Base64.getEncoder().encodeToString( login.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static HttpResponse<String> get( String path, String auth ) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( "http://localhost:" + TestServer.PORT + path ) );
        // The header is added only when credentials are given, which lets the first test send an
        // unauthenticated request.
        if( auth != null ) {
            request.header( "Authorization", auth );
        }
        return HTTP.send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static HttpResponse<String> post( String path, String auth, String json ) throws Exception {
        HttpRequest request = HttpRequest.newBuilder( URI.create( "http://localhost:" + TestServer.PORT + path ) ).header( "Authorization", auth ).header( "Content-Type", "application/json" )
                        .POST( HttpRequest.BodyPublishers.ofString( json ) ).build();
        return HTTP.send( request, HttpResponse.BodyHandlers.ofString() );
    }

}
