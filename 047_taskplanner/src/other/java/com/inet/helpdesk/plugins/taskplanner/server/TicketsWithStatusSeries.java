package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.thread.SessionLocal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Yields one row per ticket whose bundle has the configured status. Each row maps
 * TicketCreatedSeries.PROPERTY_TICKETID to the ticket ID as a decimal string.
 */
public class TicketsWithStatusSeries implements Series
{
    /**
     * Selects the IDs of all tickets whose bundle has the given status
     */
    static final String SQL_GET_TICKETS_WITH_STATUS = //
            "SELECT AufID FROM tblAuftraege INNER JOIN tblBuendel b ON tblAuftraege.BunID = b.BunID WHERE b.Status = ?";

    private List<Map<String, String>> tickets = new ArrayList<Map<String, String>>();

    private Integer statusFilter;

    /**
     * Contains the IDs of the tickets changed by the current task. These tickets are skipped by this series.
     */
    public static SessionLocal<Set<Integer>> TICKET_IDS_CHANGED_BY_THIS_TASK =
            new SessionLocal<Set<Integer>>();

    /**
     * This is just the dummy value used as the item of the set stored in {@link #TICKET_IDS_CHANGED_BY_THIS_TASK}
     * if the task is currently changing *any* ticket.
     */
    private static Integer CHANGING_TICKET_ID = -1;

    /**
     * @return just answers the question: is this task currently changing a ticket
     */
    public static boolean isCurrentlyChangingTicket()
    {
        Set<Integer> ticketIds = TICKET_IDS_CHANGED_BY_THIS_TASK.get();
        // The marker -1 shares the set with real ticket IDs. A null set means nothing was
        // registered for this session, which reads as not changing.
        return ticketIds != null && ticketIds.contains(CHANGING_TICKET_ID);
    }

    /**
     * Marks in the session local whether the current task is changing a ticket
     * 
     * @param currentlyCreatingTicket true if the task is currently changing a ticket
     */
    public static void setIsCurrentlyChangingTicket(boolean currentlyCreatingTicket)
    {
        Set<Integer> ticketIds = TICKET_IDS_CHANGED_BY_THIS_TASK.get();
        if( ticketIds == null )
        {
            // The first call in a session creates the set; set() below stores it so the marker
            // survives.
            ticketIds = new HashSet<>();
        }
        if( currentlyCreatingTicket )
        {
            ticketIds.add(CHANGING_TICKET_ID);
        }
        else
        {
            ticketIds.remove(CHANGING_TICKET_ID);
        }
        // Stores the set back so a set created above is registered; later calls store the same
        // instance again.
        TICKET_IDS_CHANGED_BY_THIS_TASK.set(ticketIds);
    }

    /**
     * Creates a new instance of this class with the provided status filter
     * 
     * @param statusFilter the status the returned tickets must have
     */
    public TicketsWithStatusSeries(Integer statusFilter)
    {
        this.statusFilter = statusFilter;
    }

    @Override
    public void cleanUp(boolean reset) throws Exception
    {
        // Drops collected rows, since iterator() appends to this list rather than replacing it.
        tickets = new ArrayList<Map<String, String>>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<Map<String, String>> iterator()
    {
        ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance(
                ConnectionFactory.class);
        try (Connection connection = connectionFactory.getConnection())
        {
            try (PreparedStatement sqlStatement = connection.prepareStatement(SQL_GET_TICKETS_WITH_STATUS))
            {
                // The only placeholder is the bundle status; Status is compared with b.Status from
                // the join.
                sqlStatement.setInt(1, statusFilter);
                try (ResultSet rs = sqlStatement.executeQuery())
                {
                    while (rs.next())
                    {
                        Map<String, String> map = new HashMap<>();

                        int ticketId = rs.getInt(1);
                        // Tickets changed by *this* task are skipped
                        Set<Integer> createdIds = TICKET_IDS_CHANGED_BY_THIS_TASK.get();
                        // The session-local set is read per row, so IDs added while rows are read
                        // also take effect.
                        if( createdIds != null && createdIds.contains(ticketId) )
                        {
                            continue;
                        }
                        // The ID is stored as text, e.g. 42 becomes "42", because row maps hold
                        // strings only.
                        map.put(TicketCreatedSeries.PROPERTY_TICKETID, "" + ticketId);
                        tickets.add(map);
                    }
                    return tickets.iterator();
                }
            }
        }
        catch (SQLException e)
        {
            // Only SQLException is caught: the task then sees an empty iterator instead of an
            // exception.
            HDLogger.error(e);
        }
        return new ArrayList<Map<String, String>>().iterator();
    }
}
