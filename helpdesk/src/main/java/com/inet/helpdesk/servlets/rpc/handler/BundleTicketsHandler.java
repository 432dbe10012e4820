/*
 * Merges sub tickets into a master ticket for a user session. executeBundlingTickets parses the
 * comma-separated sub ticket IDs and moves the matching tblAuftraege rows and most tblRealisierung
 * activities to the master's BunID. It then lets the OpenOrderController bundle the tickets and
 * announces the affected IDs to TicketDataChangeListener. Next it writes a localized activity on
 * the master and on each slave, and updates the tblBuendel row. Finally it notifies the indexer
 * and sends the "changed" event. SQL failures leave the method as IOException.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.shared.communication.BundleTickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import srv.ServerUtilities;
import srv.controller.MetaController;
import srv.controller.OpenOrderController;
import srv.controller.UserSession;

/**
 * RPC handler for class {@link BundleTickets}
 */
public class BundleTicketsHandler extends ProxyPacketHandler implements BundleTickets
{

    /**
     * SQL statement to update a bundle
     * 
     */
    protected static final String BUNDLE_UPDATE = "UPDATE tblBuendel SET Indiziert = 0, subAuftraege = 1, Bearbeiter = ?, BearbeitungsDatum = ?, Anlagen = ? WHERE BunID = ?";

    /**
     * SQL statement to query an empty result set of the table tblRealisierung
     */
    protected static final String REA_RESULTSET = "SELECT * FROM tblRealisierung WHERE 1=0";

    /**
     * Loaded once when the class is initialized, using the server's default locale. The texts for
     * "Buendelt" and "Buendelto" therefore do not depend on the requester's locale.
     */
    private static ResourceBundle bundle;
    static
    {
        bundle = ListResourceBundle.getBundle( "com.inet.helpdesk.i18n.Lang", Locale.getDefault() ); //$NON-NLS-1$
    }

    private final ConnectionFactory connectionFactory;

    private final OpenOrderController controller;

    private final MetaController metaDataController;

    /**
     * @param connectionFactory for database access
     * @param controller to bundle with
     * @param metaDataController to get the user
     */
    public BundleTicketsHandler( ConnectionFactory connectionFactory, OpenOrderController controller,
            MetaController metaDataController )
    {
        // All three collaborators are checked up front, so a misconfigured handler fails at
        // construction rather than during a request.
        if( connectionFactory == null )
        {
            throw new IllegalArgumentException( "connection factory must not be null" );
        }
        if( controller == null )
        {
            throw new IllegalArgumentException( "OpenOrderController must not be null" );
        }
        if( metaDataController == null )
        {
            throw new IllegalArgumentException( "MetaController must not be null" );
        }
        this.connectionFactory = connectionFactory;
        this.controller = controller;
        this.metaDataController = metaDataController;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeBundlingTickets( Integer masterTicket, String subTickets, boolean attFlag, Integer sessionId )
            throws IOException
    {
        // The statement is created scroll-sensitive and updatable. The result set it yields for
        // REA_RESULTSET is handed to ServerUtilities.addRealisierung.
        try (Connection con = connectionFactory.getConnection();
                Statement st = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
                PreparedStatement pst = con.prepareStatement( BUNDLE_UPDATE ))
        {
            UserSession session = metaDataController.getUserSession( sessionId );
            if( session == null )
            {
                // An unknown session id aborts the request before any row is changed; the
                // resources opened above are still closed by try-with-resources.
                throw new IOException( "unknown requester" );
            }
            UserAccount usr = session.getOwner();
            Timestamp current = new Timestamp( System.currentTimeMillis() );

            // Input " 12, 15" gives ids [12, 15], placeholders "?,?" and subTicketList "12,15".
            // Both the SQL and the controller therefore get the trimmed numbers.
            int[] subTicketIds = parseTicketIds( subTickets );
            String placeholders = String.join( ",", Collections.nCopies( subTicketIds.length, "?" ) );
            String subTicketList = Arrays.stream( subTicketIds ).mapToObj( Integer::toString ).collect( Collectors.joining( "," ) );

            // create bundle in database
            executeWithIds( con, "UPDATE tblAuftraege SET BunID = ?, Master = 0 WHERE BunID IN (" + placeholders + ")", masterTicket, subTicketIds );

            // move the activities of the sub tickets to the master ticket
            executeWithIds( con, "UPDATE tblRealisierung SET BunID = ? WHERE (AktID NOT IN (-11, -10, -8, -6, -5, -4, -2, 3, 4, 5, 6, 7, 8) OR AktID < -12) AND BunID IN (" + placeholders + ")", masterTicket, subTicketIds );
            // The returned slave ids, together with the master, form the list used for both change
            // notifications and for the per-slave activities.
            int[] slaveIds = controller.buendeln( con, masterTicket, subTicketList );
            List<Integer> ticketIDs = new ArrayList<Integer>();
            ticketIDs.add( masterTicket );
            Arrays.stream( slaveIds ).forEach( id -> ticketIDs.add( id ) );
            // Sent only after the two UPDATEs above have already run, but before the activities
            // and the bundle row are written. sendTicketsChanged at the end closes this pair.
            TicketDataChangeListener.sendTicketsWillChange( ticketIDs );
            ResultSet rs = st.executeQuery( REA_RESULTSET );
            // The message uses the caller's original subTickets string, not the normalized list.
            String text = MessageFormat.format( bundle.getString( "Buendelt" ), subTickets );
            ServerUtilities.addRealisierung( null, rs, masterTicket, masterTicket, -1, 0, current, current, null,
                                             HDUsersAndGroups.getUserID( usr ),
                                             usr.getDisplayName(), null, null, null, null, 0, null, 0, text, null );

            // Each slave receives an activity that names the master ticket.
            text = MessageFormat.format( bundle.getString( "Buendelto" ), masterTicket );
            for( int id : slaveIds )
                ServerUtilities.addRealisierung( null, rs, id, id, -1, 0, current, current, null,
                                                 HDUsersAndGroups.getUserID( usr ),
                                                 usr.getDisplayName(), null, null, null, null, 0, null, 0, text, null );
            // Closing errors are ignored, since the statement that produced rs is closed by
            // try-with-resources anyway.
            try
            {
                rs.close();
            }
            catch( Throwable e )
            {
            }
            // update the bundle
            pst.setString( 1, usr.getDisplayName() );
            // A fresh timestamp is taken here, so BearbeitungsDatum can be slightly later than the
            // activity times in current.
            pst.setTimestamp( 2, new Timestamp( System.currentTimeMillis() ) );
            // The Anlagen column stores attFlag as 1 or 0.
            pst.setInt( 3, attFlag ? 1 : 0 );
            pst.setInt( 4, masterTicket );
            pst.execute();
            ServerUtilities.indexer.notifyChanges();
            TicketDataChangeListener.sendTicketsChanged( ticketIDs );
        }
        catch( SQLException sqex )
        {
            // IOExceptions such as the ones from parseTicketIds pass through unchanged; only
            // SQLException is wrapped.
            throw new IOException( sqex );
        }
    }

    /**
     * A null input is rejected, and each part is trimmed before parsing. For example, "7, x"
     * throws "invalid ticket id:  x", with the untrimmed part in the message.
     */
    private static int[] parseTicketIds( String subTickets ) throws IOException
    {
        if( subTickets == null )
        {
            throw new IOException( "no sub tickets" );
        }
        String[] parts = subTickets.split( "," );
        int[] ids = new int[parts.length];
        for( int i = 0; i < parts.length; i++ )
        {
            try
            {
                ids[i] = Integer.parseInt( parts[i].trim() );
            }
            catch( NumberFormatException e )
            {
                throw new IOException( "invalid ticket id: " + parts[i], e );
            }
        }
        return ids;
    }

    /**
     * Parameter 1 is always the master and parameters 2 to n+1 are the ids in order. With ids [12,
     * 15] that gives 1=master, 2=12, 3=15. The sql must contain exactly one leading placeholder
     * plus one per id.
     */
    private static void executeWithIds( Connection con, String sql, Integer masterTicket, int[] ids ) throws SQLException
    {
        try (PreparedStatement ps = con.prepareStatement( sql ))
        {
            ps.setInt( 1, masterTicket );
            for( int i = 0; i < ids.length; i++ )
            {
                ps.setInt( i + 2, ids[i] );
            }
            ps.execute();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getRemoteInterface()
    {
        return BundleTickets.class;
    }
}
