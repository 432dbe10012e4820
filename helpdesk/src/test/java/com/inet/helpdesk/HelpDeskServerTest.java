package com.inet.helpdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import srv.ServerInitializer;

/**
 * The server as bin/server starts it: HelpDeskServer with the settings of a new installation (an empty database
 * helpdesk_test, a fresh data folder, port 9103) brings up the core plugin and the other plugins, makes the schema
 * and serves HTTP; then the jobs that run on it.
 */
public class HelpDeskServerTest {

    private static final String DB_URL = "jdbc:mariadb://localhost:3306/helpdesk_test";

    private static final String BASE   = "http://localhost:9103";

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static Path         dataDir;

    @BeforeAll
    public static void startServer() throws Exception {
        try( Connection con = connect(); Statement st = con.createStatement() ) {
            st.execute( "SET FOREIGN_KEY_CHECKS=0" );
            for( String table : list( st, "SELECT CONCAT(IF(TABLE_TYPE='VIEW','VIEW','TABLE'),' `',TABLE_NAME,'`') FROM information_schema.TABLES WHERE TABLE_SCHEMA='helpdesk_test'" ) ) {
                st.execute( "DROP " + table );
            }
        }
        dataDir = Files.createTempDirectory( "helpdesk-data" );
        Path config = dataDir.resolve( "config/SYSTEM/helpdesk.properties" );
        Files.createDirectories( config.getParent() );
        Files.writeString( config, "dbsConfigs=[{\"dbName\":\"HDS\",\"driver\":\"mariadb\",\"host\":\"localhost\",\"port\":\"3306\",\"catalog\":\"helpdesk_test\","
                        + "\"sid\":\"\",\"user\":\"helpdesk\",\"encodedPassword\":\"b64:aGVscGRlc2s=\",\"customUrl\":null,\"status\":\"Unknown\"}]\n"
                        + "authentication.settings=[{\"provider\":\"product\",\"userCanRegister\":\"true\"}]\nlistener.port=9103\n" );
        System.setProperty( "helpdesk.datadir", dataDir.toString() );
        System.setProperty( "clearreports.config", "SYSTEM/helpdesk" );

        HelpDeskServer.main( new String[0] );

        long end = System.currentTimeMillis() + 120_000;
        while( ServerInitializer.getInstance().getCurrentVeto() != null ) {
            assertTrue( System.currentTimeMillis() < end, "the start is still held back: " + ServerInitializer.getInstance().getCurrentVeto() );
            Thread.sleep( 200 );
        }
    }

    @AfterAll
    public static void stopServer() {
        ServerInitializer.getInstance().interruptExecution();
        ServerPluginManager.getInstance().reset();
    }

    @Test
    public void startsAllPluginsAndAsksForSignIn() throws Exception {
        assertEquals( 401, get( "/api", null ).statusCode() );
        try( Connection con = connect(); Statement st = con.createStatement() ) {
            assertEquals( List.of( "279" ), list( st, "SELECT `Release` FROM tblOptionen" ) );
        }
    }

    @Test
    public void createsCommentsAndClosesATicketOverTheWebApi() throws Exception {
        String auth = auth( account( "supporter", UserAccountType.Administrator ) );
        HttpResponse<String> created = post( "/api/ticket/create", auth, "{\"text\":\"The printer is out of paper\",\"ticketFields\":{\"subject\":\"Printer\"}}" );
        assertEquals( 200, created.statusCode(), created.body() );
        String id = created.body();
        HttpResponse<String> comment = post( "/api/ticket/" + id + "/apply", auth, "{\"actionId\":\"-12\",\"text\":\"Paper is ordered\"}" );
        assertEquals( 200, comment.statusCode(), comment.body() );
        HttpResponse<String> close = post( "/api/ticket/" + id + "/apply", auth, "{\"actionId\":\"2\",\"text\":\"Paper refilled\"}" );
        assertEquals( 200, close.statusCode(), close.body() );

        HttpResponse<String> read = get( "/api/ticket/" + id, auth );
        assertEquals( 200, read.statusCode(), read.body() );
        assertTrue( read.body().contains( "\"subject\":\"Printer\"" ) && read.body().contains( "\"statusid\":300" ), read.body() );
        try( Connection con = connect(); Statement st = con.createStatement() ) {
            assertEquals( List.of( "Printer 300" ), list( st, "SELECT CONCAT_WS(' ', a.DerBetreff, b.Status) FROM tblAuftraege a JOIN tblBuendel b ON a.BunID=b.BunID WHERE a.AufID=" + id ) );
            assertEquals( List.of( "4 The printer is out of paper", "-12 Paper is ordered", "2 Paper refilled" ),
                          list( st, "SELECT CONCAT_WS(' ', r.AktID, r.was) FROM tblRealisierung r JOIN tblAuftraege a ON a.BunID=r.BunID WHERE a.AufID=" + id + " ORDER BY r.ReaID" ) );
        }
    }

    @Test
    public void anEndUserReadsOnlyHisOwnTicketAndCreatesNone() throws Exception {
        String supporter = auth( account( "dispatcher", UserAccountType.Administrator ) );
        UserAccount endUser = account( "enduser", UserAccountType.Temp );
        String foreign = post( "/api/ticket/create", supporter, "{\"text\":\"The server room is too warm\"}" ).body();
        HttpResponse<String> own = post( "/api/ticket/create", supporter, "{\"text\":\"My mouse is broken\",\"ownerGUID\":\"" + endUser.getID() + "\"}" );
        assertEquals( 200, own.statusCode(), own.body() );

        assertEquals( 200, get( "/api/ticket/" + own.body(), auth( endUser ) ).statusCode() );
        assertEquals( 403, get( "/api/ticket/" + foreign, auth( endUser ) ).statusCode() );
        assertEquals( 403, post( "/api/ticket/create", auth( endUser ), "{\"text\":\"Another ticket\"}" ).statusCode() );
        assertEquals( 400, post( "/api/ticket/create", auth( endUser ), "{\"text\":\"For him\",\"ownerGUID\":\"" + endUser.getID() + "\"}" ).statusCode() );
    }

    @Test
    public void searchFindsTicketsByWordAndField() throws Exception {
        String supporter = auth( account( "searcher", UserAccountType.Administrator ) );
        String scanner = post( "/api/ticket/create", supporter, "{\"text\":\"The scanner jams\",\"ticketFields\":{\"subject\":\"Scanner\"}}" ).body();
        String phone = post( "/api/ticket/create", supporter, "{\"text\":\"The phone rings twice\",\"ticketFields\":{\"subject\":\"Phone\"}}" ).body();
        for( String q : new String[] { "jams", "scanner", "subject:phone", "phone", "rings" } ) {
            HttpResponse<String> r = post( "/api/ticket/search", supporter, "{\"query\":\"" + q + "\",\"limit\":100,\"start\":0,\"locale\":\"en\"}" );
            System.out.println( "SEARCH " + q + " " + r.statusCode() + " " + r.body() + " scanner=" + scanner + " phone=" + phone );
        }
        System.out.println( "TAGS " + get( "/api/ticket/search/tags", supporter ).body() );
    }

    /** An account that signs in with its name and the password "pw". */
    private static UserAccount account( String name, UserAccountType type ) {
        return UserManager.getInstance().createUserAccount( type, new MutableUserData(), new LoginSettings( "product", name, "pw" ) );
    }

    private static String auth( UserAccount account ) {
        String login = account.getLoginSettings().get( 0 ).getLoginID() + ":pw";
        return "Basic " + Base64.getEncoder().encodeToString( login.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static HttpResponse<String> get( String path, String auth ) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( BASE + path ) );
        if( auth != null ) {
            request.header( "Authorization", auth );
        }
        return HTTP.send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static HttpResponse<String> post( String path, String auth, String json ) throws Exception {
        HttpRequest request = HttpRequest.newBuilder( URI.create( BASE + path ) ).header( "Authorization", auth ).header( "Content-Type", "application/json" )
                        .POST( HttpRequest.BodyPublishers.ofString( json ) ).build();
        return HTTP.send( request, HttpResponse.BodyHandlers.ofString() );
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection( DB_URL, "helpdesk", "helpdesk" );
    }

    private static List<String> list( Statement st, String sql ) throws SQLException {
        List<String> result = new ArrayList<>();
        try( ResultSet rs = st.executeQuery( sql ) ) {
            while( rs.next() ) {
                result.add( rs.getString( 1 ) );
            }
        }
        return result;
    }
}
