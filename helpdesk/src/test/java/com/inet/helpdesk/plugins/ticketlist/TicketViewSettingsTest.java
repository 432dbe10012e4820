/*
 * Exercises the web ticket list's view settings through an admin web client. Each test writes view
 * descriptions with ticketlist.saveticketviewsortsettings, then reads the settings back with
 * ticketlist.loadticketviewsortsettings and checks the returned JSON text by substring or regex.
 * The server and the client are set up once for all tests. All tests write to the same stored
 * settings, so each one looks only for its own view.
 */
package com.inet.helpdesk.plugins.ticketlist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;

/**
 * The view editor of the web ticket list saves a new view at its place in the sorted view list, and a view with the groups
 * that it is for; a view grouped by process has the description of the grouping.
 */
public class TicketViewSettingsTest {

    /**
     * Shared by every test and assigned in start, which JUnit runs before any test.
     */
    private static WebClient web;

    @BeforeAll
    public static void start() throws Exception {
        // The server must be running before the client can log in.
        TestServer.start();
        web = WebClient.admin( "viewer" );
    }

    @Test
    public void savesANewViewAtItsPlaceInTheViewList() throws Exception {
        // The sort list places the new view "new1" between two existing views with their
        // visibility flags. The same id also appears in newCreatedIds and
        // putTicketViewDescriptions, so the server treats it as a view to create from that
        // description.
        web.call( "/ticketlist/", "ticketlist.saveticketviewsortsettings", "{\"ticketViewSortDescriptions\":[{\"id\":\"newtickets\",\"visible\":true},{\"id\":\"new1\",\"visible\":true},"
                        + "{\"id\":\"opentickets\",\"visible\":false}],\"newCreatedIds\":[\"new1\"],\"viewIconReset\":[],\"putTicketViewDescriptions\":[{\"id\":\"new1\","
                        + "\"grouping\":{\"key\":\"myviews\",\"displayName\":\"My views\",\"description\":null},\"rawDisplayName\":\"Printer tickets\","
                        + "\"searchCommand\":\"printer\",\"groups\":{\"value\":null}}],\"hiddenDashboards\":[],\"dashboardSorting\":[]}" );

        String views = web.call( "/ticketlist/", "ticketlist.loadticketviewsortsettings", "{}" );
        // The server gives the view its own id, so the regex finds the saved view by its grouping
        // key and display name and captures that id. The [^}]* part only matches if the grouping
        // object holds no nested braces.
        Matcher id = Pattern.compile( "\"id\":\"([^\"]+)\",\"grouping\":\\{\"key\":\"myviews\"[^}]*\\},\"displayName\":\"Printer tickets\"" ).matcher( views );
        assertTrue( id.find(), views );
        // The stored order must hold the captured id second, between newtickets and opentickets,
        // with the visibility flags exactly as they were sent.
        assertTrue( views.contains( "\"ticketViewSortDescriptions\":[{\"id\":\"newtickets\",\"visible\":true},{\"id\":\"" + id.group( 1 )
                        + "\",\"visible\":true},{\"id\":\"opentickets\",\"visible\":false}" ), views );
    }

    @Test
    public void aViewGroupedByProcessHasTheDescriptionOfTheGrouping() throws Exception {
        // The sort list is empty here, and only one new view is put: it has an empty search and
        // subGrouping ticketprocess, and its description is not set.
        web.call( "/ticketlist/", "ticketlist.saveticketviewsortsettings", "{\"ticketViewSortDescriptions\":[],\"newCreatedIds\":[\"new2\"],\"viewIconReset\":[],"
                        + "\"putTicketViewDescriptions\":[{\"id\":\"new2\",\"grouping\":{\"key\":\"myviews\",\"displayName\":\"My views\",\"description\":null},"
                        + "\"rawDisplayName\":\"By process\",\"searchCommand\":\"\",\"subGrouping\":\"ticketprocess\",\"groups\":{\"value\":null}}],\"hiddenDashboards\":[],\"dashboardSorting\":[]}" );

        String views = web.call( "/ticketlist/", "ticketlist.loadticketviewsortsettings", "{}" );
        // The description was never sent, yet the loaded view must carry this fixed grouping text
        // next to its names.
        assertTrue( views.contains( "\"displayName\":\"By process\",\"rawDisplayName\":\"By process\",\"description\":\"Tickets grouped by their process, and within a process by its runs.\"" ), views );
    }

    @Test
    public void savesAViewWithTheGroupsThatItIsFor() throws Exception {
        // Lazily skips from the key of the existing view statusid.lt300.statusid.ge0 to its first
        // groups entry. Group 1 captures that whole entry, but only with a string value, which may
        // contain backslash escapes. A null value does not match.
        Pattern processView = Pattern.compile( "\"statusid\\.lt300\\.statusid\\.ge0\":\\{.*?(\"groups\":\\{\"value\":\"(\\\\.|[^\"\\\\])+\"\\})" );
        Matcher groups = processView.matcher( web.call( "/ticketlist/", "ticketlist.loadticketviewsortsettings", "{}" ) );
        // The view must already carry groups before this test, because the test resends that entry
        // unchanged.
        assertTrue( groups.find() );
        // The captured groups entry is spliced in verbatim, while the name, search and subGrouping
        // are replaced.
        web.call( "/ticketlist/", "ticketlist.saveticketviewsortsettings", "{\"ticketViewSortDescriptions\":[],\"newCreatedIds\":[],\"viewIconReset\":[],\"putTicketViewDescriptions\":[{"
                        + "\"id\":\"statusid.lt300.statusid.ge0\",\"rawDisplayName\":\"Processes\",\"searchCommand\":\"Status<300 Status>=0\",\"subGrouping\":\"ticketprocess\"," + groups.group( 1 )
                        + "}],\"hiddenDashboards\":[],\"dashboardSorting\":[]}" );

        Matcher saved = processView.matcher( web.call( "/ticketlist/", "ticketlist.loadticketviewsortsettings", "{}" ) );
        // After the save, the same view must show the new display name and a groups entry equal,
        // character for character, to the one sent.
        assertTrue( saved.find() && saved.group().contains( "\"displayName\":\"Processes\"" ) && saved.group( 1 ).equals( groups.group( 1 ) ), groups.group() );
    }
}
