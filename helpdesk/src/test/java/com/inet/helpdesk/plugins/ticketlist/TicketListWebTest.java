/*
 * Drives the web ticket list as a browser does, through one admin WebClient made in start. A POST
 * to /websocket?pollingid=<connection> sends an event, a GET on the same URL fetches the events
 * queued for that connection, and ticketlist methods are called through web.call. The helpers
 * build on this: events repeats GETs and joins their bodies until a text appears or ten seconds
 * pass, list first starts a view's list update, and views keeps re-sending a view update start.
 * Tests assert on substrings of the collected JSON or on rows read by TestServer.list, and each
 * uses its own connection names so the events of one test do not reach another's polls.
 */
package com.inet.helpdesk.plugins.ticketlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.Tasks;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The web ticket list as the browser uses it: the views and the list of a view come over the event connection, a
 * search phrase filters the list, and a change of a listed ticket comes live; the list of a sub view holds the tickets of
 * its node, and a view grouped by process shows each process with its runs; actions, fields and appointments are
 * applied from the list, the fields of selected tickets are offered though one of them is gone, an end user's new ticket
 * offers a field that only supporters may not edit, and a move on a
 * kanban board runs the action that leads to its column; an extension of the page layout that is marked hidden is no
 * longer hidden once it is enabled; tickets are linked to an ITIL master ticket and unlinked again.
 */
public class TicketListWebTest {

    /**
     * Admin client shared by all tests and helpers; every request here except the end user's and
     * the layout user's goes through it.
     */
    private static WebClient web;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        web = WebClient.admin( "lister" );
    }

    /** @return the events of the connection "list1" until one of them has the text, at most for ten seconds */
    private static String events( String text ) throws Exception {
        return events( "list1", text );
    }

    /** @return the events of the connection until one of them has the text, at most for ten seconds */
    private static String events( String connection, String text ) throws Exception {
        StringBuilder events = new StringBuilder();
        long end = System.currentTimeMillis() + 10_000;
        // The check runs on the whole buffer, so a text split across two poll answers is still
        // found; on timeout the partial text is returned without an error, so callers that ignore
        // the result simply go on.
        while( events.indexOf( text ) < 0 && System.currentTimeMillis() < end ) {
            events.append( web.send( "GET", "/websocket?pollingid=" + connection, null ).body() );
        }
        return events.toString();
    }

    /** @return the events of the connection after it opened the list of the view, until one of them has the text */
    private static String list( String connection, String viewId, String text ) throws Exception {
        // An empty phrase with a window of 50 asks for the view's list without filtering.
        web.send( "POST", "/websocket?pollingid=" + connection, "{\"event\":\"ticketlist.ticketlistupdatestart\",\"data\":{\"viewId\":\"" + viewId + "\",\"phrase\":\"\",\"windowSize\":50}}" );
        return events( connection, text );
    }

    /** @return the view states that a new start of the connection's view updates lists, once they have the text, at most for thirty seconds */
    private static String views( String connection, String text ) throws Exception {
        // Each round re-sends viewupdatestart and then reads one batch of events, so the views are
        // asked for again until their state holds the text.
        return WebClient.poll( text, () -> {
            web.send( "POST", "/websocket?pollingid=" + connection, "{\"event\":\"ticketlist.viewupdatestart\"}" );
            return web.send( "GET", "/websocket?pollingid=" + connection, null ).body();
        } );
    }

    @Test
    public void listsTheTicketsOfAViewFilteredByPhrase() throws Exception {
        // The body of the create call is the new ticket's ID and is used below in matches such as
        // "id":<printer>,.
        String printer = web.send( "POST", "/api/ticket/create", "{\"text\":\"The printer jams\",\"ticketFields\":{\"subject\":\"Printer\"}}" ).body();
        web.send( "POST", "/api/ticket/create", "{\"text\":\"The phone is silent\",\"ticketFields\":{\"subject\":\"Phone\"}}" ).body();

        // The views must include mytickets before that view's list is opened.
        assertEquals( 200, web.send( "POST", "/websocket?pollingid=list1", "{\"event\":\"ticketlist.viewupdatestart\"}" ).statusCode() );
        String views = web.send( "GET", "/websocket?pollingid=list1", null ).body();
        assertTrue( views.contains( "\"id\":\"mytickets\"" ), views );

        // The phrase printer filters the list; the wait text ends in a comma so that, for example,
        // id 12 does not match a ticket 123.
        assertEquals( 200, web.send( "POST", "/websocket?pollingid=list1", "{\"event\":\"ticketlist.ticketlistupdatestart\",\"data\":{\"viewId\":\"mytickets\",\"phrase\":\"printer\",\"windowSize\":50}}" ).statusCode() );
        String list = events( "\"id\":" + printer + "," );
        // The phone ticket must be missing from the same events, which shows that the phrase
        // filtered the list.
        assertTrue( list.contains( "\"viewId\":\"mytickets\"" ) && list.contains( "The printer jams" ) && !list.contains( "The phone is silent" ), list );

        // Asking for the ticket page must bring a ticketpageupdate event that holds the ticket's
        // text.
        assertEquals( 200, web.send( "POST", "/websocket?pollingid=list1", "{\"event\":\"ticketlist.ticketpageupdatestart\",\"data\":{\"ticketID\":" + printer + "}}" ).statusCode() );
        String page = events( "\"event\":\"ticketlist.ticketpageupdate\"" );
        assertTrue( page.contains( "\"event\":\"ticketlist.ticketpageupdate\"" ) && page.contains( "The printer jams" ), page );
    }

    @Test
    public void aTicketOpenInTwoTabsOfOneUserStillComesOverTheWebApi() throws Exception {
        int id = web.ticket( "Keyboard", "A key sticks" );
        // The same ticket page is opened on two connections of one user, as two browser tabs would
        // do.
        for( String tab : List.of( "tab1", "tab2" ) ) {
            web.send( "POST", "/websocket?pollingid=" + tab, "{\"event\":\"ticketlist.ticketpageupdatestart\",\"data\":{\"ticketID\":" + id + "}}" );
            assertTrue( events( tab, "\"event\":\"ticketlist.ticketpageupdate\"" ).contains( "A key sticks" ), tab );
        }
        // With both sessions reading, the REST read must still answer 200 and list readSessions.
        HttpResponse<String> ticket = web.send( "GET", "/api/ticket/" + id, null );
        assertEquals( 200, ticket.statusCode(), ticket.body() );
        assertTrue( ticket.body().contains( "\"readSessions\":{" ), ticket.body() );
    }

    @Test
    public void theListOfASubViewHoldsTheTicketsOfItsNode() throws Exception {
        // The resource's GUID becomes the last part of the sub view node's id.
        String resource = UserGroupManager.getInstance().getGroup( "Second Level Support", HDUsersAndGroups.RESOURCE ).getID().toString();
        int dispatched = web.ticket( "Router", "The router blinks" );
        int waiting = web.ticket( "Mouse", "The mouse is slow" );
        // Action 5 with resourceid Second Level Support is applied only to the dispatched ticket,
        // so only it belongs to that resource's node.
        web.call( "/ticketlist", "ticketlist.executeaction", "{\"ticketIds\":[" + dispatched + "],\"actionId\":\"5\",\"values\":{\"resourceid\":\"{\\\"value\\\":\\\"" + resource + "\\\"}\"}}" );
        // Saves a new view new1 sub-grouped by resourceid, whose nodes have ids ending in "." plus
        // the resource's GUID.
        web.call( "/ticketlist/", "ticketlist.saveticketviewsortsettings", "{\"ticketViewSortDescriptions\":[],\"newCreatedIds\":[\"new1\"],\"viewIconReset\":[],\"putTicketViewDescriptions\":[{\"id\":\"new1\","
                        + "\"rawDisplayName\":\"By resource\",\"searchCommand\":\"\",\"subGrouping\":\"resourceid\",\"groups\":{\"value\":null}}],\"hiddenDashboards\":[],\"dashboardSorting\":[]}" );
        // The regex captures the full node id ending in "." plus the resource's GUID from the
        // views sent on connection node.
        Matcher node = Pattern.compile( "\"id\":\"([^\"]+\\." + resource + ")\"" ).matcher( views( "node", "." + resource + "\"" ) );
        assertTrue( node.find() );
        String list = list( "node", node.group( 1 ), "\"id\":" + dispatched + "," );
        // The waiting ticket was never given that resource, so it must be absent from the node's
        // list.
        assertTrue( list.contains( "\"id\":" + dispatched + "," ) && !list.contains( "\"id\":" + waiting + "," ), list );
    }

    @Test
    public void aViewGroupedByProcessShowsEachProcessWithItsRuns() throws Exception {
        // The regex reduces the process list to the id of the process with that name; with no such
        // process, replaceAll returns the body unchanged.
        String process = web.send( "GET", "/api/helpdesk/processes", null ).body().replaceAll( ".*\"id\":\"(\\w+)\",\"name\":\"Beispiel: Meeting organisieren\".*", "$1" );
        int id = web.ticket( "Meeting", "Plan the meeting" );
        // Action -19 sets ticketprocess to {"id":<process>}; the value is JSON inside a JSON
        // string inside the request body, hence three levels of escaping.
        web.call( "/ticketlist", "ticketlist.executeaction", "{\"ticketIds\":[" + id + "],\"actionId\":\"-19\",\"values\":{\"ticketprocess\":\"{\\\"value\\\":\\\"{\\\\\\\"id\\\\\\\":\\\\\\\""
                        + process + "\\\\\\\"}\\\"}\"}}" );
        // The search confirms that the ticket carries the process before the views are checked.
        assertTrue( web.search( "ticketprocess:\\\"Beispiel: Meeting organisieren\\\"", "[" + id ).contains( "[" + id ) );
        // Makes the view statusid.lt300.statusid.ge0 visible, under which the process and run
        // nodes appear.
        web.call( "/ticketlist/", "ticketlist.saveticketviewsortsettings", "{\"ticketViewSortDescriptions\":[{\"id\":\"statusid.lt300.statusid.ge0\",\"visible\":true}],\"newCreatedIds\":[],"
                        + "\"viewIconReset\":[],\"putTicketViewDescriptions\":[],\"hiddenDashboards\":[],\"dashboardSorting\":[]}" );
        // A run node's id is the view id plus ".s" and the ticket ID; ticket 42 gives
        // statusid.lt300.statusid.ge0.s42.
        String run = "statusid.lt300.statusid.ge0.s" + id;
        String views = views( "process", "\"id\":\"" + run + "\"" );
        // Needs a process node "p..." shown as the process name with "(n active)", followed later
        // by the run node whose parentId is that same node through the back-reference \1.
        assertTrue( Pattern.compile( "\"id\":\"(statusid\\.lt300\\.statusid\\.ge0\\.p[^\"]+)\",[^}]*\\},\"displayName\":\"Beispiel: Meeting organisieren \\(\\d+ active\\)\".*\"id\":\""
                        + Pattern.quote( run ) + "\",\"parentId\":\"\\1\"" ).matcher( views ).find(), views );
        // Opening the run's list must insert exactly this ticket.
        assertTrue( list( "process", run, "\"insertTickets\":[" + id + "]" ).contains( "\"insertTickets\":[" + id + "]" ) );
    }

    @Test
    public void aChangedTicketOfAWatchedViewComesLive() throws Exception {
        // The ticket exists before the list opens, and the wait below ensures the list holds it
        // before it changes.
        int id = web.ticket( "Scanner", "The scanner is offline" );
        web.send( "POST", "/websocket?pollingid=live", "{\"event\":\"ticketlist.viewupdatestart\"}" );
        web.send( "POST", "/websocket?pollingid=live", "{\"event\":\"ticketlist.ticketlistupdatestart\",\"data\":{\"viewId\":\"mytickets\",\"phrase\":\"\",\"windowSize\":50}}" );
        events( "live", "\"id\":" + id + "," );

        // A change through the REST apply endpoint must reach the open list as a
        // ticketlistupdatedata event whose displayValue is the new text.
        web.send( "POST", "/api/ticket/" + id + "/apply", "{\"actionId\":\"-12\",\"text\":\"Cable replaced\"}" );
        String live = events( "live", "Cable replaced" );
        assertTrue( live.contains( "\"event\":\"ticketlist.ticketlistupdatedata\"" ) && live.contains( "\"displayValue\":\"Cable replaced\"" ), live );
    }

    @Test
    public void theActionsOfASelectionAreAskedForAgainOnAChangeOfEachSelectedTicketOnly() throws Exception {
        int first = web.ticket( "Beamer", "The beamer is dark" );
        int second = web.ticket( "Speaker", "The speaker hums" );
        // applyactionstart for both tickets registers the selection; once its applyaction answer
        // has come, a change of the first ticket must make the server send applyactionstart again.
        web.send( "POST", "/websocket?pollingid=select", "{\"event\":\"ticketlist.applyactionstart\",\"data\":{\"ticketIds\":[" + first + "," + second + "]}}" );
        events( "select", "\"event\":\"ticketlist.applyaction\"" );
        web.send( "POST", "/api/ticket/" + first + "/apply", "{\"actionId\":\"-12\",\"text\":\"Lamp checked\"}" );
        assertTrue( events( "select", "applyactionstart" ).contains( "\"event\":\"ticketlist.applyactionstart\"" ) );

        // The selection is narrowed to the second ticket, so a change of the first must bring no
        // applyactionstart within the ten-second wait.
        web.send( "POST", "/websocket?pollingid=select", "{\"event\":\"ticketlist.applyactionstart\",\"data\":{\"ticketIds\":[" + second + "]}}" );
        events( "select", "\"event\":\"ticketlist.applyaction\"" );
        web.send( "POST", "/api/ticket/" + first + "/apply", "{\"actionId\":\"-12\",\"text\":\"Lamp replaced\"}" );
        String events = events( "select", "applyactionstart" );
        assertTrue( !events.contains( "applyactionstart" ), events );
    }

    @Test
    public void actionsFieldsAndAnAppointmentAreAppliedFromTheList() throws Exception {
        int id = web.ticket( "Printer", "The printer jams" );
        String resource = UserGroupManager.getInstance().getGroup( "First Level Support", HDUsersAndGroups.RESOURCE ).getID().toString();
        // Request template: the first %s takes the action ID, the second the raw JSON of the
        // values.
        String apply = "{\"ticketIds\":[" + id + "],\"actionId\":\"%s\",\"values\":{%s}}";
        // Action 5 with First Level Support as the resource must answer with status 100.
        assertTrue( web.call( "/ticketlist", "ticketlist.executeaction", String.format( apply, 5, "\"resourceid\":\"{\\\"value\\\":\\\"" + resource + "\\\"}\"" ) )
                        .contains( "\"newStatusId\":100" ) );
        web.call( "/ticketlist", "ticketlist.executeaction", String.format( apply, -12, "\"htmleditor\":\"Paper ordered\"" ) );
        web.call( "/ticketlist", "ticketlist.saveproperties", "{\"ticketIds\":[" + id + "],\"values\":{\"subject\":\"Printer on floor 2\"}}" );
        // Three days ahead, cut to whole seconds: 1700000000123 ms becomes 1700000000 s, plus
        // 259200 s, back to 1700259200000 ms.
        long friday = (System.currentTimeMillis() / 1000 + 3 * 24 * 3600) * 1000;
        assertTrue( web.call( "/ticketlist", "ticketlist.executeaction", String.format( apply, 10, "\"htmleditor\":\"Visit on Friday\",\"appointment\":\"" + friday + "\"" ) )
                        .contains( "\"newStatusId\":260" ) );

        String ticket = web.send( "GET", "/api/ticket/" + id, null ).body();
        // The appointment date must come back as that same millisecond value.
        assertTrue( ticket.contains( "\"subject\":\"Printer on floor 2\"" ) && ticket.contains( "\"terminvereinbarungdate\":" + friday ), ticket );
        // Steps in ReaID order: creation 4 with the text, 5, -12 and 10 with their texts;
        // CONCAT_WS skips a null text, which is why step 5 reads "5" alone, and AktID>-13 leaves
        // out lower action IDs.
        assertEquals( List.of( "4 The printer jams", "5", "-12 Paper ordered", "10 Visit on Friday" ),
                      TestServer.list( "SELECT CONCAT_WS(' ', r.AktID, r.was) FROM tblRealisierung r JOIN tblAuftraege a ON a.BunID=r.BunID WHERE r.AktID>-13 AND a.AufID=" + id + " ORDER BY r.ReaID" ) );
    }

    @Test
    public void anEndUsersNewTicketOffersAFieldThatOnlySupportersMayNotEdit() throws Exception {
        // custom7 is made visible and editable for end users, but not editable by supporters.
        assertEquals( 200, web.send( "PATCH", "/api/helpdesk/ticket-fields/custom7", "{\"visibility\":\"ENDUSER\",\"supporterCanEdit\":false,"
                        + "\"enduserEditable\":\"VISIBLE\",\"enduserEditableDefaultChange\":\"VISIBLE\"}" ).statusCode() );
        WebClient enduser = new WebClient( TestServer.account( "enduser", UserAccountType.Temp ) );
        // An end user's new-ticket form must offer custom7, and the admin's form below must not.
        String fields = enduser.call( "/ticketlist", "ticketlist.editproperties", "{\"clientID\":\"newticket\"}" );
        assertTrue( fields.contains( "\"fieldKey\":\"custom7\"" ), fields );
        assertTrue( !web.call( "/ticketlist", "ticketlist.editproperties", "{\"clientID\":\"newticket\"}" ).contains( "\"fieldKey\":\"custom7\"" ) );
    }

    @Test
    public void theFieldsOfSelectedTicketsAreOfferedWhenTheFirstOfThemIsGone() throws Exception {
        int id = web.ticket( "Lamp", "The lamp is dark" );
        // Ticket 12345 comes first and does not exist (a later test asserts that), yet the fields
        // are still offered with the existing ticket's subject.
        String fields = web.call( "/ticketlist", "ticketlist.editproperties", "{\"clientID\":\"edit1\",\"ticketIds\":[12345," + id + "]}" );
        assertTrue( fields.contains( "\"fieldKey\":\"subject\"" ) && fields.contains( "\"Lamp\"" ), fields );
    }

    @Test
    public void aSearchedResourceIsOfferedWithItsParent() throws Exception {
        GUID parent = Tasks.resource( "Hardware" );
        MutableUserGroupData data = new MutableUserGroupData();
        data.put( HDUsersAndGroups.RES_FIELD_WORKING_HOURS, ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS );
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            // System.nanoTime() makes a new child name on each run; the group gets the default
            // working hours.
            UserGroupManager.getInstance().createGroup( parent, "Scanners " + System.nanoTime(), HDUsersAndGroups.RESOURCE, data );
        }
        // Searching for Scanners must also offer the parent's GUID among the options.
        String options = web.call( "/ticketlist", "ticketlist.selectoptions", "{\"fieldKey\":\"resourceid\",\"searchTerm\":\"Scanners\",\"chunkSize\":50,\"currentSize\":0}" );
        assertTrue( options.contains( "\"value\":\"" + parent + "\"" ), options );
    }

    @Test
    public void aMoveOnAKanbanBoardRunsTheActionOfItsColumn() throws Exception {
        // The kanban board is based on statusid with autoExecuteActionIfPossible on, so a move to
        // a column may run an action.
        web.call( "/ticketlist", "ticketlist.saveticketviewsortsettings", "{\"putTicketViewDescriptions\":[{\"id\":\"board\",\"rawDisplayName\":\"Board\",\"searchCommand\":\"\","
                        + "\"viewSubtype\":\"kanban\",\"subtypeProperties\":{\"kanbanType\":\"fieldBased\",\"fieldKey\":\"statusid\",\"autoExecuteActionIfPossible\":\"true\"}}],"
                        + "\"ticketViewSortDescriptions\":[],\"newCreatedIds\":[],\"viewIconReset\":[]}" );
        int id = web.ticket( "Monitor", "The monitor flickers" );
        // Moving the ticket to column 300 must report success.
        String moved = web.call( "/ticketlist", "ticketlist.kanban.move", "{\"viewId\":\"board\",\"ticketId\":" + id + ",\"targetValue\":\"300\"}" );
        assertTrue( moved.contains( "\"success\":true" ), moved );
        // The bundle's status is 300 on both rows; the steps with AktID>0 are the creation step 4
        // and then action 2, which the move ran.
        assertEquals( List.of( "300 4", "300 2" ), TestServer.list( "SELECT CONCAT_WS(' ', b.Status, r.AktID) FROM tblBuendel b JOIN tblAuftraege a ON a.BunID=b.BunID "
                        + "JOIN tblRealisierung r ON r.BunID=b.BunID WHERE r.AktID>0 AND a.AufID=" + id + " ORDER BY r.ReaID" ) );
    }

    @Test
    public void anExtensionOfTheLayoutThatIsMarkedHiddenIsNoLongerHiddenWhenEnabled() throws Exception {
        WebClient user = WebClient.admin( "layouter" );
        // timeline is both listed as an extension of fullview and marked hidden there.
        user.call( "/ticketlist", "ticketlist.ticketlayoutsettings.save", "{\"selectedLayout\":\"fullview\",\"layouts\":{\"fullview\":{\"layoutKey\":\"fullview\","
                        + "\"extensions\":[{\"id\":\"ticketdetails\"},{\"id\":\"timeline\"}],\"hiddenExtensions\":[\"timeline\"]}}}" );
        user.call( "/ticketlist", "ticketlist.extensions.enable", "{\"extensionId\":\"timeline\"}" );
        String settings = user.call( "/ticketlist", "ticketlist.ticketlayoutsettings", "{}" );
        // The regex cuts the settings down to the hiddenExtensions array of fullview, and (?s)
        // lets .*? cross line breaks; timeline must no longer be in it.
        assertTrue( !settings.replaceAll( "(?s).*?\"fullview\":\\{.*?\"hiddenExtensions\":(\\[[^\\]]*\\]).*", "$1" ).contains( "timeline" ), settings );
    }

    @Test
    public void anIncidentIsLinkedToItsProblemAndUnlinkedButNotTheOtherWayRound() throws Exception {
        // Creates a master ITIL type and takes its numeric id from the start of the response.
        String type = web.send( "POST", "/api/helpdesk/itil-types", "{\"name\":\"Problem\",\"masterType\":true}" ).body().replaceAll( "^\\{\"id\":(\\d+),.*", "$1" );
        String problem = web.send( "POST", "/api/ticket/create", "{\"text\":\"Mail server down\",\"ticketFields\":{\"subject\":\"Mail\",\"itilid\":\"" + type + "\"}}" ).body();
        int incident = web.ticket( "No mail", "I get no mail" );
        String links = "{\"currentTicketId\":%s,\"opponentTicketIds\":[%s],\"itil\":true,\"unlink\":%s}";

        // With the incident as the current ticket, linking fails, because the incident has no ITIL
        // master type.
        HttpResponse<String> wrong = web.send( "POST", "/ticketlist?method=ticketlist.extension.links.changeticketlinks", String.format( links, incident, problem, false ) );
        assertTrue( wrong.statusCode() >= 400 && wrong.body().contains( "The ticket " + incident + " does not have an ITIL master type" ), wrong.body() );
        // A method on a ticket that does not exist must fail with a message naming it.
        HttpResponse<String> missing = web.send( "POST", "/ticketlist?method=ticketlist.setunread", "{\"ticketIds\":[12345]}" );
        assertTrue( missing.statusCode() >= 400 && missing.body().contains( "The ticket 12345 does not exist." ), missing.body() );
        // With the problem as the current ticket and the incident as the opponent, linking
        // succeeds.
        web.call( "/ticketlist", "ticketlist.extension.links.changeticketlinks", String.format( links, problem, incident, false ) );
        // tblItilLinks must then hold just this one link, master problem and slave incident.
        assertEquals( List.of( problem + " " + incident ), TestServer.list( "SELECT CONCAT_WS(' ', MasterAufID, SlaveAufID) FROM tblItilLinks" ) );
        // The same call with unlink true must leave tblItilLinks empty.
        web.call( "/ticketlist", "ticketlist.extension.links.changeticketlinks", String.format( links, problem, incident, true ) );
        assertEquals( List.of(), TestServer.list( "SELECT SlaveAufID FROM tblItilLinks" ) );
    }
}
