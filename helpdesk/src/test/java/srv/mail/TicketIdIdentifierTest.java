package srv.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * Ticket IDs carry a checksum (e.g. "123KII") so that a mistyped ID reaches no other ticket: the mail reader finds
 * the ticket of an answer by the ID in its subject, the web API by the ID in its path.
 */
public class TicketIdIdentifierTest {

    private static final String[] IDS = { "TicketID", "Ticket Nr" };

    @Test
    public void mailSubjectNamesItsTicketOnlyWithTheRightChecksum() {
        String id = Tickets.encodeTicketId( 4711 );
        assertEquals( 4711, TicketIdIdentifier.testForIDs( "Re: AW: Printer [TicketID " + id + "]", IDS ) );
        assertEquals( 4711, TicketIdIdentifier.testForIDs( "Re: Printer (Ticket_Nr " + id + ")", IDS ) );
        assertEquals( 0, TicketIdIdentifier.testForIDs( "Re: Printer [TicketID 4712" + id.substring( 4 ) + "]", IDS ) );
        assertEquals( -1, TicketIdIdentifier.testForIDs( "Re: Printer [Ticket " + id + "]", IDS ) );
        assertEquals( -1, TicketIdIdentifier.testForIDs( "Re: Printer 4711", IDS ) );
    }

    @Test
    public void pathTokenNeedsTheChecksumOnlyWhereItIsRequired() {
        for( int ticketID : new int[] { 1, 9, 10, 123, 90817, Integer.MAX_VALUE } ) {
            assertEquals( ticketID, Tickets.decodeTicketID( Tickets.encodeTicketId( ticketID ), true ) );
        }
        assertEquals( "123KII", Tickets.encodeTicketId( 123 ) );
        assertEquals( 123, Tickets.decodeTicketID( "123kii", true ) );
        assertEquals( -1, Tickets.decodeTicketID( "124KII", true ) );
        assertEquals( -1, Tickets.decodeTicketID( "123", true ) );
        assertEquals( 123, Tickets.decodeTicketID( "123", false ) );
        assertEquals( -1, Tickets.decodeTicketID( "0123", false ) );
    }
}
