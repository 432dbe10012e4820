package com.inet.helpdesk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.data.ProcessingImp;
import com.inet.helpdesk.shared.model.ticket.NewTicketData;
import com.inet.helpdesk.shared.model.ticket.ReaStepData;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountType;

import srv.ResultSetCommand;
import srv.ServerUtilities;

/**
 * The server side of the desktop client's "Create New Inquiry" ({@code Anfrage}): the inquiry with its category path
 * becomes a ticket of that category with its inquiry date, and the dispatch's list of open inquiries ("offene") lists it
 * with the way it came in.
 */
public class DesktopClientInquiryTest {

    @BeforeAll
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void anInquiryWithACategoryReachesTheDispatch() throws Exception {
        int parent = CategoryManager.getInstance().add( new CategoryVO( -1, "Devices" + System.nanoTime(), 0, 0, false, false, null ) );
        int category = CategoryManager.getInstance().add( new CategoryVO( -1, "Scanner", parent, 0, false, false, null ) );
        int userId = HDUsersAndGroups.getUserID( TestServer.account( "inquirer", UserAccountType.Administrator ) );
        // MajorTabPanelConstructor.neuerAuftrag: the user's inquiry without resource
        NewTicketData ticket = new NewTicketData();
        ticket.setUserId( userId );
        ticket.setPriorityId( 60 );
        ticket.setSubject( "Scanner is offline" );
        ticket.setTicketText( "The scanner does not answer." );
        ticket.setCategory( CategoryManager.getInstance().findCategoryPathOrThrow( category ) );
        ticket.setTicketType( "User_Ticket" );
        ReaStepData step = new ReaStepData();
        step.setActionId( 4 );
        step.setBunId( -1 );
        step.setUserID( userId );
        step.setVon( System.currentTimeMillis() );
        step.setBis( System.currentTimeMillis() );
        int ticketId = processing().createTicket( ticket, step ).getBunId();
        assertEquals( List.of( category + " Scanner is offline 1" ),
                      TestServer.list( "SELECT CONCAT_WS(' ', a.BetID, a.DerBetreff, b.AnfrageDatum IS NOT NULL) FROM tblAuftraege a JOIN tblBuendel b ON b.BunID = a.BunID WHERE a.AufID = " + ticketId ) );

        // HelpDeskClient.meldeChangeInOffenen (command "anfrageChanges"), then the dispatch's tree (command "offene")
        ServerUtilities.conti.changeInRequest( ticketId, 0, userId, 1, 24 );
        ResultSetCommand open = new ResultSetCommand( "offene", null );
        open.setObject( "usrID", userId );
        open.setObject( "sessionID", 1 );
        ResultSet rs = open.executeQuery();
        List<String> rows = new ArrayList<>();
        while( rs.next() ) {
            if( rs.getInt( 2 ) == ticketId ) {
                rows.add( rs.getString( 13 ) + " " + rs.getString( 14 ) );
            }
        }
        assertEquals( List.of( "Scanner is offline User_Ticket" ), rows );
    }

    private static ProcessingImp processing() {
        for( PacketHandler handler : ServerPluginManager.getInstance().get( PacketHandler.class ) ) {
            if( handler instanceof ProcessingImp ) {
                return (ProcessingImp)handler;
            }
        }
        throw new AssertionError( "Processing is not served" );
    }
}
