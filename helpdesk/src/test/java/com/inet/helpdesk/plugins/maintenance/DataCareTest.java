/*
 * Drives the maintenance servlet's data-care and login-modification methods over HTTP through one
 * administrator client, then checks the outcome with direct SQL on the help desk tables. The
 * ticket test creates two tickets and previews their id range. It then executes the deletion and
 * polls a status method until the background task reports completion. The login test creates a
 * user whose system login carries a fresh domain, renames that domain and counts the stored user
 * data. The server must be started before the client is built, which the setup does in that order.
 */
package com.inet.helpdesk.plugins.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The data care of the maintenance page as an administrator uses it: the preview names the tickets of an id range,
 * the deletion runs in the background and removes them; the login modification lists the domains of the system logins
 * and renames one.
 */
public class DataCareTest {

    /**
     * Built once after the server runs and shared by every test, so each test works only on the
     * tickets, users or domains it creates itself.
     */
    private static WebClient web;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        web = WebClient.admin( "caretaker" );
    }

    /**
     * Builds the JSON body for the "datacare.ticket" key with the TICKETS_BY_ID selection; from
     * and to are pasted in unescaped, so they must be plain ids or empty. Example: range("12",
     * "13") sets delTicketsByIDStart to "12" and delTicketsByIDEnd to "13".
     */
    private static String range( String from, String to ) {
        return "{\"key\":\"datacare.ticket\",\"params\":{\"activeSelection\":\"TICKETS_BY_ID\",\"delTicketsByIDStart\":\"" + from + "\",\"delTicketsByIDEnd\":\"" + to + "\"}}";
    }

    @Test
    public void previewsAndDeletesTheTicketsOfAnIdRange() throws Exception {
        // The create call's body is the new ticket's id, which is used as it stands in the JSON
        // ranges and in the SQL below.
        String first = web.send( "POST", "/api/ticket/create", "{\"text\":\"Old request\",\"ticketFields\":{\"subject\":\"Old one\"}}" ).body();
        String second = web.send( "POST", "/api/ticket/create", "{\"text\":\"Old request\",\"ticketFields\":{\"subject\":\"Old two\"}}" ).body();

        // The preview gets the ids in the opposite order to the execute call below, and the
        // assertion still expects both tickets in it.
        HttpResponse<String> preview = web.send( "POST", "/maintenance?method=maintenance_datacare_getpreview", range( second, first ) );
        assertEquals( 200, preview.statusCode(), preview.body() );
        // Each previewed ticket is expected as "#", its id, a space and its subject.
        assertTrue( preview.body().contains( "#" + first + " Old one" ) && preview.body().contains( "#" + second + " Old two" ), preview.body() );

        HttpResponse<String> execute = web.send( "POST", "/maintenance?method=maintenance_datacare_execute", range( first, second ) );
        assertEquals( 200, execute.statusCode(), execute.body() );
        // The execute answer carries the id of the background task, which every status call below
        // must send back.
        Matcher taskId = Pattern.compile( "\"taskId\":\"([^\"]+)\"" ).matcher( execute.body() );
        assertTrue( taskId.find(), execute.body() );
        String status = "";
        // Polls at most 100 times with 100 ms pauses, about ten seconds, and stops once the status
        // reports completion; the assertion after the loop fails on a timeout.
        for( int i = 0; i < 100 && !status.contains( "\"completed\":true" ); i++ ) {
            Thread.sleep( 100 );
            status = web.send( "POST", "/maintenance?method=maintenance_datacare_status", "{\"key\":\"datacare.ticket\",\"taskId\":\"" + taskId.group( 1 ) + "\"}" ).body();
        }
        assertTrue( status.contains( "\"completed\":true" ), status );
        // A count of zero for both ids means the deletion removed both ticket rows.
        assertEquals( List.of( "0" ), TestServer.list( "SELECT COUNT(*) FROM tblAuftraege WHERE AufID IN (" + first + "," + second + ")" ) );
    }

    @Test
    public void theLoginModificationRenamesTheDomainOfTheSystemLogins() throws Exception {
        // nanoTime makes the domain unique, so accounts left by earlier runs cannot match the
        // counts below.
        String domain = "D" + System.nanoTime();
        // The Java literal "\\" is one backslash, so the login reads domain\jdoe.
        UserManager.getInstance().createUserAccount( UserAccountType.Temp, new MutableUserData(), new LoginSettings( "system", domain + "\\jdoe", null ) );
        String init = web.call( "/maintenance", "maintenance_loginmodification_init", "{}" );
        // The init answer must offer the rename operation and list the new domain as one of its
        // keys.
        assertTrue( init.contains( "\"key\":\"loginmodification.renamelogin\"" ) && init.contains( "\"key\":\"" + domain + "\"" ), init );

        web.call( "/maintenance", "maintenance_loginmodification_execute", "{\"key\":\"loginmodification.renamelogin\",\"params\":{\"existingDomain\":\"" + domain
                        + "\",\"newDomain\":\"N" + domain + "\"}}" );
        // The quote before the old domain matters: "N" + domain contains the old domain, but the
        // text quote + domain does not occur inside quote + "N" + domain, so the first count is 0
        // only when the old name is gone and the second is 1 for the renamed login.
        assertEquals( List.of( "0", "1" ), TestServer.list( "SELECT COUNT(*) FROM tblUserBinary WHERE Data LIKE '%\"" + domain + "%' UNION ALL SELECT COUNT(*) FROM tblUserBinary WHERE Data LIKE '%N" + domain + "%'" ) );
    }

    @Test
    public void aRangeWithoutStartIsRefusedWithItsMessage() throws Exception {
        HttpResponse<String> preview = web.send( "POST", "/maintenance?method=maintenance_datacare_getpreview", range( "", "" ) );
        // An empty start makes the preview answer with status 400.
        assertEquals( 400, preview.statusCode(), preview.body() );
    }
}
