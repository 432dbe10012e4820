/*
 * Drives the getCurrentUser RPC of a running TestServer over plain HTTP with Basic authentication,
 * as the desktop client does. Each test makes its own administrator account and signs it in,
 * either through StartInfo or by calling getCurrentUser directly. After a sign-in the tests wait
 * for the common ForkJoinPool to go quiet, so that work queued there has finished before the
 * account is read. The tests check, in turn, the user fields against the tblUser row, that an
 * unchanged repeat sign-in keeps the cached account object, and that twenty parallel sign-ins with
 * different User-Agent values all still get their user back.
 */
package com.inet.helpdesk.servlets.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.CurrentUserResponse;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The RPC of the desktop client: the signed-in account as the client reads it.
 */
public class CurrentUserRpcTest {

    /**
     * Runs once before any test of the class; every test here sends its requests to this server.
     */
    @BeforeAll
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void getCurrentUserAnswersTheAccountWithItsFieldsGroupAndDates() throws Exception {
        UserAccount account = TestServer.account( "rpcuser", UserAccountType.Administrator );
        // The credentials are the account's first login ID with the password "pw", joined by a
        // colon as Basic authentication requires.
        String login = account.getLoginSettings().get( 0 ).getLoginID() + ":pw";
        // The CookieManager keeps cookies that the StartInfo answer sets and sends them with the
        // getCurrentUser request, so both behave like one client session.
        HttpClient client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        // The builder is kept rather than built, so that its POST body "null" and its
        // Authorization header are reused for the second request with only the URI changed.
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( TestServer.url() + "/rpc/StartInfo" ) ).POST( HttpRequest.BodyPublishers.ofString( "null" ) )
                        .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( login.getBytes( StandardCharsets.UTF_8 ) ) );
        // as the desktop client: it signs in with StartInfo, whose sign-in stores the client's computer in the background
        assertEquals( 200, client.send( request.build(), HttpResponse.BodyHandlers.ofString() ).statusCode() );
        // Waits up to 10 seconds for the common pool to have no active tasks; without this wait,
        // getCurrentUser could read the account while the background store started by StartInfo is
        // still running.
        ForkJoinPool.commonPool().awaitQuiescence( 10, TimeUnit.SECONDS );
        String body = client.send( request.uri( URI.create( TestServer.url() + "/rpc/getCurrentUser" ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();

        // A body that cannot be read gives null, and assertNotNull then shows the raw body as its
        // message.
        CurrentUserResponse response = new Json().fromJson( body, CurrentUserResponse.class );
        assertNotNull( response, body );
        User user = response.getUser();
        assertEquals( account.getLoginSettings().get( 0 ).getLoginID(), user.getUserName() );
        // A freshly created account is expected to be in group 0 named "Default userclass", with
        // language "xx" and an empty string, not null, as its room.
        assertEquals( Integer.valueOf( 0 ), user.getValue( Field.USERDATA_GROUP, Integer.class ), body );
        assertEquals( "Default userclass", user.getValue( Field.USERDATA_GROUP_DISPLAYNAME, String.class ), body );
        assertEquals( "xx", user.getValue( Field.USERDATA_LANGUAGE, String.class ), body );
        assertEquals( "", user.getValue( Field.USERDATA_ROOM, String.class ), body );
        // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f…", so its first 19 characters are the
        // date and the time to the whole second, which is compared with the Aenderung column as
        // TestServer.list returns it.
        assertEquals( List.of( new Timestamp( response.getLastModified().getTime() ).toString().substring( 0, 19 ) ),
                      TestServer.list( "SELECT Aenderung FROM tblUser WHERE UserUUID='" + account.getID() + "'" ) );
        // After the master account has been looked up, its tblUser row is expected to hold 0 in
        // both BgrID and GebID.
        UserManager.getInstance().findActiveUserAccount( "master", "Master" );
        assertEquals( List.of( "0 0" ), TestServer.list( "SELECT CONCAT_WS(' ', BgrID, GebID) FROM tblUser WHERE UserUUID='sys01masteraccount0000000'" ) );
    }

    @Test
    public void aSignInThatChangesNoValueKeepsTheAccountThatGetCurrentUserChecks() throws Exception {
        UserAccount account = TestServer.account( "rpcagain", UserAccountType.Administrator );
        String login = "Basic " + Base64.getEncoder().encodeToString( (account.getLoginSettings().get( 0 ).getLoginID() + ":pw").getBytes( StandardCharsets.UTF_8 ) );
        HttpRequest startInfo = HttpRequest.newBuilder( URI.create( TestServer.url() + "/rpc/StartInfo" ) ).POST( HttpRequest.BodyPublishers.ofString( "null" ) )
                        .header( "Authorization", login ).build();
        // A new HttpClient has no cookies, so each send is a separate sign-in with the same
        // credentials and the same default headers.
        HttpClient.newHttpClient().send( startInfo, HttpResponse.BodyHandlers.ofString() );
        ForkJoinPool.commonPool().awaitQuiescence( 10, TimeUnit.SECONDS );
        // This is the account object the user manager holds after the first sign-in has fully
        // finished.
        UserAccount before = UserManager.getInstance().getUserAccount( account.getID() );
        // a sign-in of the same client again (its computer and client details unchanged), e.g. while another request asks getCurrentUser
        HttpClient.newHttpClient().send( startInfo, HttpResponse.BodyHandlers.ofString() );
        ForkJoinPool.commonPool().awaitQuiescence( 10, TimeUnit.SECONDS );
        // assertSame demands the very same instance, so a sign-in that changes no stored value
        // must not replace the account in the user manager.
        assertSame( before, UserManager.getInstance().getUserAccount( account.getID() ) );
    }

    @Test
    public void getCurrentUserAnswersTheUserWhileSignInsFromOtherClientsChangeTheAccount() throws Exception {
        UserAccount account = TestServer.account( "rpcagents", UserAccountType.Administrator );
        String login = "Basic " + Base64.getEncoder().encodeToString( (account.getLoginSettings().get( 0 ).getLoginID() + ":pw").getBytes( StandardCharsets.UTF_8 ) );
        // The futures are collected first so that all 20 requests are in flight together before
        // any answer is read.
        List<CompletableFuture<HttpResponse<String>>> answers = new ArrayList<>();
        for( int i = 0; i < 20; i++ ) {
            // each call signs in anew with another User-Agent, which the sign-in stores in the account in the background
            answers.add( HttpClient.newHttpClient().sendAsync( HttpRequest.newBuilder( URI.create( TestServer.url() + "/rpc/getCurrentUser" ) )
                            .POST( HttpRequest.BodyPublishers.ofString( "null" ) ).header( "Authorization", login ).header( "User-Agent", "client " + i ).build(),
                                                               HttpResponse.BodyHandlers.ofString() ) );
        }
        // Answers are read in sending order; get() blocks until each one arrives.
        for( CompletableFuture<HttpResponse<String>> answer : answers ) {
            CurrentUserResponse response = new Json().fromJson( answer.get().body(), CurrentUserResponse.class );
            // An unreadable body gives a null response, which is mapped to a null name so that the
            // assertion reports it instead of throwing a NullPointerException.
            assertEquals( account.getLoginSettings().get( 0 ).getLoginID(), response == null ? null : response.getUser().getUserName() );
        }
    }
}
