package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.series.Series;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Series of tickets whose time budget is overused.
 */
public class TargetTimePassedSeries implements Series {

    /**
     * Selects ticket ids whose bundle has a positive SollZeit below its SummeZeit and a Status
     * from 100 up to but not including 300. For example, SollZeit 60 with SummeZeit 90 and Status
     * 100 is included; SollZeit 0 never is.
     */
    private static final String SQL_GET_TICKETS_WITH_TARGET_TIME_PASSED
        = "SELECT AufID FROM tblAuftraege INNER JOIN tblBuendel b ON tblAuftraege.BunID = b.BunID "
          + "WHERE b.SollZeit > 0 AND b.SollZeit < b.SummeZeit AND b.Status < 300 AND b.Status >= 100";

    /**
     * Filled by iterator(). Each map holds only the ticket id.
     */
    private List<Map<String, String>> tickets = new ArrayList<>();

    /**
     * {@inheritDoc}
     */
    public void cleanUp( boolean force ) throws Exception
    {
        // tickets list is not needed anymore. (it's already created again here so that cleanUp() can be called twice)
        tickets = new ArrayList<>();
    }

    /**
     * {@inheritDoc}
     */
    public Iterator<Map<String, String>> iterator()
    {
        ConnectionFactory conFactory = getConnectionFactory();

        // Connection, statement and result set close when the block ends. The rows are copied into
        // the list first, so the returned iterator stays usable.
        try(Connection con = conFactory.getConnection();
            PreparedStatement stmt = con.prepareStatement( SQL_GET_TICKETS_WITH_TARGET_TIME_PASSED );
            ResultSet rs = stmt.executeQuery())
        {
            // iterate the results and add them to the list
            while( rs.next() )
            {
                Map<String, String> map = new HashMap<>();
                // The id is stored as decimal text, e.g. 42 becomes "42".
                map.put( TicketCreatedSeries.PROPERTY_TICKETID, "" + rs.getInt( 1 ) );
                tickets.add( map );
            }

            return tickets.iterator();
        }
        catch (SQLException e)
        {
            HDLogger.error( e );
        }

        // only reached if exception was thrown
        return new ArrayList<Map<String, String>>().iterator();
    }

    /**
     * Get the connection factory
     * @return the connection factory
     */
    protected ConnectionFactory getConnectionFactory() {
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        // Protected, so subclasses can supply a different connection factory.
        return (ConnectionFactory)pluginManager.getSingleInstance(  ConnectionFactory.class );
    }
}
