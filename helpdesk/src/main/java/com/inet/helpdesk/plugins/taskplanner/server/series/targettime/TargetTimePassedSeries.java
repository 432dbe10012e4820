/*
 * Lists the tickets selected by one SQL query as placeholder maps for the task planner. iterator
 * runs the query on a fresh connection from getConnectionFactory. It reads each returned ticket ID
 * through the ticket reader, skips IDs that are unreadable or come back null, and adds the
 * ticket's placeholder values to the shared tickets list, whose iterator it returns. cleanUp
 * replaces that list with an empty one.
 */
package com.inet.helpdesk.plugins.taskplanner.server.series.targettime;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.series.Series;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Series of all open tickets with a passed target time.
 */
public class TargetTimePassedSeries implements Series
{
  /**
   * Matches rows whose bundle has SollZeit above zero and below SummeZeit, with Status from 100
   * inclusive to 300 exclusive. For example, SollZeit 60 with SummeZeit 90 at Status 100 matches,
   * while a row with SollZeit 0 never does.
   */
  private static final String SQL_GET_TICKETS_WITH_TARGET_TIME_PASSED =
          "SELECT AufID FROM tblAuftraege INNER JOIN tblBuendel b ON tblAuftraege.BunID = b.BunID WHERE b.SollZeit > 0 AND b.SollZeit < b.SummeZeit AND b.Status < 300 AND b.Status >= 100";

  @Override
  public void cleanUp( boolean previewOnly ) throws Exception
  {
    tickets = new ArrayList<>();
  }

  private List<Map<String, String>> tickets = new ArrayList<>();

  @Override
  public Iterator<Map<String, String>> iterator()
  {
    ConnectionFactory connectionFactory = getConnectionFactory();
    // get all ticketIDs matching the condition in a new connection
    try ( Connection connection = connectionFactory.getConnection();
          PreparedStatement st = connection.prepareStatement( SQL_GET_TICKETS_WITH_TARGET_TIME_PASSED );
          ResultSet rs = st.executeQuery() )
    {
      while( rs.next() )
      {
        int ticketId = rs.getInt( 1 );
        // if error, ticket will be null
        TicketVO ticket;
        try
        {
          ticket = TicketManager.getReader().getTicket( ticketId );
        }
        catch( AccessDeniedException e )
        {
          // An ID the reading user may not access is logged and skipped, so one such ticket does
          // not end the whole listing.
          HDLogger.warn( "Access denied when reading ticket " + ticketId + " in TargetTimePassedSeries: " + e.getMessage() );
          continue;
        }
        if( ticket == null )
        {
          continue;
        }
        tickets.add( HDPlaceholderUtils.fillPlaceholderValuesFor( ticket ) );
      }
      return tickets.iterator();
    }
    catch( SQLException e )
    {
      // On a database failure the error is logged and an empty iterator is returned instead of
      // propagating the exception to the caller.
      HDLogger.error( e );
      return new ArrayList<Map<String, String>>().iterator();
    }
  }

  /**
   * @return the registered connectionfactory to access the database
   */
  protected ConnectionFactory getConnectionFactory()
  {
    return ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class);
  }
}
