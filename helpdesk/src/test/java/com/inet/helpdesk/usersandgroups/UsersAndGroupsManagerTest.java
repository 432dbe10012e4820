/*
 * Deletes a resource group through the "/usersandgroups" handler with an administrator's web
 * session. The test first creates two resources and a ticket on one of them directly through the
 * managers, inside a privileged scope. It then asks whether the resource has tickets, tries a
 * delete without a target (refused with 400) and a delete with the other resource as target (200).
 * Finally it reads the database to check that the ticket now has the target's ResID and that no
 * tblRessourcen row is left for the deleted group.
 */
package com.inet.helpdesk.usersandgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The users and groups application as its pages use it, at "/usersandgroups": the program's service methods and its
 * handler that deletes a resource.
 */
public class UsersAndGroupsManagerTest {

    /**
     * Fills the fields a resource group is given here before createGroup is called; the nanoTime
     * suffix keeps the name unique across runs.
     */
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
        // There is no @BeforeAll in this class, so the server is started inside the test.
        TestServer.start();
        WebClient web = WebClient.admin( "groupsadmin" );
        GUID printing, office;
        int ticket;
        // The scope is closed before the HTTP calls, so it covers only the direct manager calls;
        // the handler calls run under the web session's own rights.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            printing = resource( "Printing" );
            office = resource( "Office" );
            MutableTicketData data = new MutableTicketData();
            data.put( Tickets.FIELD_SUBJECT, "Toner empty" );
            data.put( Tickets.FIELD_RESOURCE_GUID, printing );
            // The first step is plain text (false); the ticket id is kept for the SQL check at the
            // end.
            ticket = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "The toner is empty.", false ), data, null, ExtensionArguments.create() ).getID();
        }

        // The handler reads the group from a "hash" object of the form {"type":"group","id":…}.
        assertEquals( "{\"hasTickets\":true}", web.send( "POST", "/usersandgroups?method=usersandgroupsmanager_resourcehastickets", "{\"hash\":{\"type\":\"group\",\"id\":\"" + printing + "\"}}" ).body() );
        // A resource that still has tickets cannot be deleted without a target to move them to.
        HttpResponse<String> refused = web.send( "POST", "/usersandgroups?method=usersandgroupsmanager_deletegroup", "{\"groupId\":\"" + printing + "\"}" );
        assertEquals( 400, refused.statusCode(), refused.body() );
        assertEquals( 200, web.send( "POST", "/usersandgroups?method=usersandgroupsmanager_deletegroup", "{\"groupId\":\"" + printing + "\",\"data\":{\"targetid\":\"" + office + "\"}}" ).statusCode() );
        // The target's GUID is mapped to its numeric ResID, and compared as a string because
        // TestServer.list returns strings.
        assertEquals( List.of( String.valueOf( HDUsersAndGroups.getResourceId( office ) ) ), TestServer.list( "SELECT ResID FROM tblAuftraege WHERE AufID=" + ticket ) );
        // An empty list means that no resource row remains for the deleted group's GUID.
        assertEquals( List.of(), TestServer.list( "SELECT ResID FROM tblRessourcen WHERE GroupUUID='" + printing + "'" ) );
    }
}
