package com.inet.helpdesk.usersandgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The users and groups application as its pages use it, at "/usersandgroups": the program's service methods and its
 * handler that deletes a resource.
 */
public class UsersAndGroupsManagerTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static HttpResponse<String> call( String auth, String method, String json ) throws Exception {
        HttpRequest request = HttpRequest.newBuilder( URI.create( TestServer.url() + "/usersandgroups?method=" + method ) ).header( "Authorization", auth )
                        .header( "Content-Type", "application/json" ).POST( HttpRequest.BodyPublishers.ofString( json ) ).build();
        return HTTP.send( request, HttpResponse.BodyHandlers.ofString() );
    }

    private static GUID resource( String name ) {
        MutableUserGroupData data = new MutableUserGroupData();
        data.put( HDUsersAndGroups.RES_FIELD_WORKING_HOURS, ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS );
        data.put( HDUsersAndGroups.RES_FIELD_PARENT_ID, 0 );
        data.put( HDUsersAndGroups.RES_FIELD_HOURLY_RATE, 0d );
        data.put( HDUsersAndGroups.RES_FIELD_SETTINGS, 3 );
        data.put( HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS, 0 );
        return HelpDeskUserGroupManager.getInstance().createGroup( name + " " + System.nanoTime(), HDUsersAndGroups.RESOURCE, data );
    }

    @Test
    public void aResourceWithTicketsIsDeletedOnlyWithATargetThatTakesTheTickets() throws Exception {
        TestServer.start();
        UserAccount admin = TestServer.account( "groupsadmin", UserAccountType.Administrator );
        String auth = "Basic " + Base64.getEncoder().encodeToString( (admin.getLoginSettings().get( 0 ).getLoginID() + ":pw").getBytes( StandardCharsets.UTF_8 ) );
        GUID printing, office;
        int ticket;
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            printing = resource( "Printing" );
            office = resource( "Office" );
            MutableTicketData data = new MutableTicketData();
            data.put( Tickets.FIELD_SUBJECT, "Toner empty" );
            data.put( Tickets.FIELD_RESOURCE_GUID, printing );
            ticket = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "The toner is empty.", false ), data, null, ExtensionArguments.create() ).getID();
        }

        assertEquals( "{\"hasTickets\":true}", call( auth, "usersandgroupsmanager_resourcehastickets", "{\"hash\":{\"type\":\"group\",\"id\":\"" + printing + "\"}}" ).body() );
        HttpResponse<String> refused = call( auth, "usersandgroupsmanager_deletegroup", "{\"groupId\":\"" + printing + "\"}" );
        assertEquals( 400, refused.statusCode(), refused.body() );
        assertEquals( 200, call( auth, "usersandgroupsmanager_deletegroup", "{\"groupId\":\"" + printing + "\",\"data\":{\"targetid\":\"" + office + "\"}}" ).statusCode() );
        assertEquals( List.of( String.valueOf( HDUsersAndGroups.getResourceId( office ) ) ), TestServer.list( "SELECT ResID FROM tblAuftraege WHERE AufID=" + ticket ) );
        assertEquals( List.of(), TestServer.list( "SELECT ResID FROM tblRessourcen WHERE GroupUUID='" + printing + "'" ) );
    }
}
