/*
 * Starts the test server and calls the statistics endpoints as an administrator through WebClient.
 * First the list of event logs must name the ticket and asset logs. Then a ticket is created
 * through the ticket API, and the ticket event log's table must show its column headers and a row
 * for the creation.
 */
package com.inet.helpdesk.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The statistics application at "/statistics": the event logs that the program describes, with the lines that its
 * events wrote.
 */
public class StatisticsTest {

    @Test
    public void theTicketEventLogShowsACreatedTicket() throws Exception {
        TestServer.start();
        UserAccount admin = TestServer.account( "statistician", UserAccountType.Administrator );
        WebClient web = new WebClient( admin );
        String logs = web.send( "POST", "/statistics?method=statistics.eventlogs", "" ).body();
        assertTrue( logs.contains( "{\"name\":\"helpdeskticket\"" ) && logs.contains( "{\"name\":\"asset\"" ), logs );

        // The create call's response body is taken as the new ticket's ID, which the row's last
        // cell must equal.
        String id = web.send( "POST", "/api/ticket/create", "{\"text\":\"The scanner is offline\",\"ticketFields\":{\"subject\":\"Scanner\"}}" ).body();
        String table = web.send( "POST", "/statistics?method=statistics.eventlog", "{\"name\":\"helpdeskticket\"}" ).body();
        assertTrue( table.contains( "{\"key\":\"statistics.entry.eventlog.ticketlog.colName\"" ), table );
        assertTrue( table.contains( "{\"key\":\"statistics.entry.eventlog.time\",\"title\":\"Time\"" ), table );
        // The row is matched by two fragments: the Created action cell directly followed by the
        // user cell with the administrator's display name, and the ID cell that closes the row's
        // array.
        assertTrue( table.contains( "{\"value\":\"Created\",\"display\":\"Created\",\"link\":null},{\"value\":\"" + admin.getDisplayName() + "\"" )
                        && table.contains( "{\"value\":\"" + id + "\",\"display\":\"" + id + "\",\"link\":null}]" ), table );
    }
}
