package com.inet.helpdesk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccountType;

import srv.NewOrderCommand;
import srv.ResultSetCommand;
import srv.ServerUtilities;

/**
 * The server side of the dispatch's "New" ({@code Dispatch.setOrderDefaultValues}, command "New_Order"): the new
 * inquiry has its inquiry date and the resource 0 (no resource yet) that the dispatch's resource field finds, and it
 * stays in the list of open inquiries ("offene") through the server timer's scan.
 */
public class DesktopClientDispatchTest {

    @BeforeAll
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void aNewInquiryOfTheDispatchStaysOpenThroughTheScan() throws Exception {
        int userId = HDUsersAndGroups.getUserID( TestServer.account( "dispatcher", UserAccountType.Administrator ) );
        int ticketId;
        try( Connection con = ServerUtilities.getJJServer().getConnection( ServerUtilities.HELPDESK_DB ) ) {
            NewOrderCommand newOrder = new NewOrderCommand( con );
            newOrder.setObject( "UsrID", userId );
            newOrder.setObject( "ResID", 0 );
            newOrder.setObject( "typString", "Disp_Ticket" );
            newOrder.setObject( "DispID", userId );
            newOrder.setObject( "producer", userId );
            newOrder.setObject( "hdsession", 7 );
            ticketId = newOrder.executeUpdate();
            // the timer's scan of the open inquiries
            ServerUtilities.conti.checkOpenOrders( false, con );
        }
        assertEquals( List.of( "1 0" ), TestServer.list( "SELECT CONCAT_WS(' ', b.AnfrageDatum IS NOT NULL, r.ResID) FROM tblAuftraege a JOIN tblBuendel b ON b.BunID = a.BunID "
                        + "JOIN tblRessourcen r ON r.ResID = a.ResID WHERE a.AufID = " + ticketId ) );

        ResultSetCommand open = new ResultSetCommand( "offene", null );
        open.setObject( "usrID", userId );
        open.setObject( "sessionID", 7 );
        ResultSet rs = open.executeQuery();
        List<Integer> ids = new ArrayList<>();
        while( rs.next() ) {
            ids.add( rs.getInt( 2 ) );
        }
        assertEquals( true, ids.contains( ticketId ), ids.toString() );
    }
}
