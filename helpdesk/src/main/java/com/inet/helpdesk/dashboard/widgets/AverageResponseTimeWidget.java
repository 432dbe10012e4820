package com.inet.helpdesk.dashboard.widgets;

import com.inet.dashboard.api.AbstractSingleValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.field.SelectOption;
import com.inet.helpdesk.config.DatabaseConfigInfo.DatabaseType;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.dashboard.WidgetDataDelegate;
import com.inet.helpdesk.dashboard.widgets.util.HDWidgetUtils;
import com.inet.helpdesk.dashboard.widgets.util.TicketFilterUIBuilder;
import com.inet.helpdesk.dashboard.widgets.util.TimeWindow;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Displays the average response time for tickets within a configurable time window.
 * Response time is calculated from the first step with action 4 to the first step with action -7.
 */
public class AverageResponseTimeWidget extends AbstractSingleValueDashboardWidget implements AbstractTicketWidget {

  private static final String OPTION_TIME_WINDOW = "timeWindow";

  private WidgetDataDelegate<Double, TicketEventListener> delegate = new WidgetDataDelegate<Double, TicketEventListener>(
      true) {

    @Override
    protected TicketEventListener createAndRegisterListener( WidgetUser widgetUser,
                                                             @Nonnull Map<String, Object> settings )
    {
      TicketEventListener listener = new TicketEventListener()
      {
        @Override
        public void handleEvent( TicketEvent event )
        {
          // Only the newest step of each changed ticket is inspected, and a recalculation happens
          // only when that step carries action -7; other steps, including action 4, never trigger
          // one.
          List<ChangedTicketVO> list = event.getChangedTickets();
          boolean shouldRecalc = false;
          for( ChangedTicketVO t : list )
          {
            Set<Integer> reaStepIDs = t.getReaStepIDs();
            if( reaStepIDs == null )
            {
              continue;
            }
            // get the last step
            Integer reaStepId = reaStepIDs.stream().max( Integer::compareTo ).orElse( null );
            // An empty step set has no maximum, so the ticket is skipped.
            if( reaStepId == null )
            {
              continue;
            }
            int reaStepInt = reaStepId;
            try
            {
              // if the last step contains an action, check if it should trigger recalculation
              ReaStepVO reaStep = TicketManager.getReader().getReaStep( reaStepInt );
              // A step or action that cannot be resolved counts as no trigger.
              ActionVO action = reaStep != null ? ActionManager.getInstance().get( reaStep.getActionID() ) : null;
              if( action == null || action.getId() != -7 )
              {
                continue;
              }
              else
              {
                shouldRecalc = true;
              }
            }
            catch( AccessDeniedException e )
            {
              // ignore, no access to the ticket
              continue;
            }
            // the last step caused a recalc - so break
            break;
          }
          // One recalculation per event is enough because the query covers all tickets, which is
          // why the loop stops at the first triggering ticket.
          if( shouldRecalc )
          {
            queryAndSendIfHasChanged( widgetUser, settings );
          }
        }
      };

      // The listener stays registered until unregisterListener removes this same instance.
      TicketManager.getManipulator().addTicketChangeListener( listener );
      return listener;
    }

    @Override
    protected void unregisterListener( TicketEventListener listener )
    {
      TicketManager.getManipulator().removeTicketChangeListener( listener );
    }

    @Override
    protected Object queryData( WidgetUser widgetUser, @Nonnull Map<String, Object> settings )
    {
      return calculateAverageSeconds(settings);
    }

    @Override
    protected Double convertToValue( Object rawData, @Nonnull Map<String, Object> settings )
    {
      // Missing raw data becomes the -1 marker for "no average".
      return (Double)(rawData == null ? -1.0 : rawData);
    }

    @Override
    protected void onDataChanged( @Nonnull Double avgSeconds, @Nonnull ClientWidgetKey clientKey, @Nonnull Map<String, Object> settings )
    {
      if( avgSeconds == null )
      {
        return;
      }
      // -1 means no data; the value and the format are sent as null.
      if( avgSeconds.intValue() == -1 )
      {
        sendValue( clientKey, null, (String)null, settings);
        return;
      }
      
      // Falls back to Hours, matching the default set in appendSetting.
      String unit = (String)settings.getOrDefault( "unit", "Hours" );
      Double convertedValue = convertSecondsToUnit( avgSeconds, unit );

      // The suppliers give the format with the long and with the short unit name; e.g.
      // numberFormat "2" and unit Hours give "%.2f h" as the short one.
      sendValue( clientKey, convertedValue, () -> getFormat( settings, false ), () -> getFormat( settings, true ), settings );
    }
    
    /**
     * Gets the format string for display.
     * 
     * @param settings the widget settings
     * @param shortUnitName {@code true} to return the short unit name, {@code false} for the full unit name
     */
    @Nonnull
    private String getFormat( @Nonnull Map<String, Object> settings, boolean shortUnitName )
    {
      // numberFormat holds the decimal places as a string; a missing or unparseable value falls
      // back to one place.
      String numberFormatStr = (String)settings.getOrDefault( "numberFormat", "1" );
      int decimalPlaces;
      try
      {
        decimalPlaces = Integer.parseInt( numberFormatStr );
      }
      catch( NumberFormatException e )
      {
        decimalPlaces = 1;
      }
      String unit = (String)settings.getOrDefault( "unit", "Hours" );
      String unitSuffix = "";
      switch( unit )
      {
        // Seconds shares its branch with default, so an unknown unit is labelled as seconds,
        // consistent with convertSecondsToUnit.
        case "Seconds":
        default:
          unitSuffix = " " + (shortUnitName ? "s" : MSG.getMsg( "helpdesk.averageresponsetime.seconds" ));
          break;
        case "Minutes":
          unitSuffix = " " + (shortUnitName ? "m" : MSG.getMsg( "helpdesk.averageresponsetime.minutes" ));
          break;
        case "Hours":
          unitSuffix = " " + (shortUnitName ? "h" : MSG.getMsg( "helpdesk.averageresponsetime.hours" ));
          break;
        case "Days":
          unitSuffix = " " + (shortUnitName ? "d" : MSG.getMsg( "helpdesk.averageresponsetime.days" ));
          break;
      }
      return "%." + decimalPlaces + "f" + unitSuffix;
    }

    /**
     * Converts seconds to the specified unit.
     * 
     * @param seconds the value in seconds
     * @param unit the target unit (Seconds, Minutes, Hours, Days)
     */
    @Nonnull
    private Double convertSecondsToUnit( @Nonnull Double seconds, @Nonnull String unit )
    {
      double secondsValue = seconds;
      // Example: 5400 seconds give 90 minutes, 1.5 hours or 0.0625 days; an unknown unit leaves
      // the value in seconds.
      switch( unit )
      {
        case "Seconds":
          return seconds;
        case "Minutes":
          return secondsValue / 60.0;
        case "Hours":
          return secondsValue / 3600.0;
        case "Days":
          return secondsValue / 86400.0;
        default:
          return seconds; // default to seconds
      }
    }

    @Override
    protected Set<String> dataRelevantKeys()
    {
      // Only the filter and the time window change the queried seconds; unit and numberFormat
      // affect only the formatting in onDataChanged and are not listed.
      Set<String> set = new HashSet<>();
      set.add( "ticketFilter" );
      set.add( OPTION_TIME_WINDOW );
      return set;
    }
  };

  public AverageResponseTimeWidget() {
    super( "helpdesk.averageresponsetime", null, null );
  }

  @Override
  public URL getIcon() {
    return getClass().getResource( "tickets_reaction.svg" );
  }
  
  @Nonnull
  @Override
  public UIBuilder getUIBuilder()
  {
    return new TicketFilterUIBuilder( MSG, getExtensionName() + "." );
  }

  @Override
  protected void appendSetting( @Nonnull UIBuilder ui )
  {
    UIGroup labelSettings = ui.group( "widget.label.group", MSG.getMsg( "helpdesk.averageresponsetime.widget.label.group" ) );
    // unit selector
    List<SelectOption> unitOptions = new ArrayList<>();
    unitOptions.add( new SelectOption( "Seconds", MSG.getMsg( "helpdesk.averageresponsetime.seconds" ) ) );
    unitOptions.add( new SelectOption( "Minutes", MSG.getMsg( "helpdesk.averageresponsetime.minutes" ) ) );
    unitOptions.add( new SelectOption( "Hours", MSG.getMsg( "helpdesk.averageresponsetime.hours" ) ) );
    unitOptions.add( new SelectOption( "Days", MSG.getMsg( "helpdesk.averageresponsetime.days" ) ) );
    labelSettings.select().options( "unit", MSG.getMsg( "helpdesk.averageresponsetime.unit" ), null, unitOptions );
    ui.defaultValue( "unit", "Hours" );

    // Group for widget-specific data options
    UIGroup group = ui.group("settings.group", MSG.getMsg("helpdesk.averageresponsetime.settings"));

    UIGroup timeWindowGroup = ui.group("", null);
    // Build time window options (only relative time windows with negative days)
    List<SelectOption> timeWindowOptions = Arrays.stream( TimeWindow.values() )
                                                 .filter( w -> w.getDays() < 0 ) // Only show relative time windows
                                                 .map( w -> new SelectOption( w.getKey(),
                                                                               MSG.getMsg(
                                                                                           "helpdesk.option.timeWindow."
                                                                                             + w.getKey() ) ) )
                                                 .collect( Collectors.toList() );
    
    timeWindowGroup.select().options(
                                      OPTION_TIME_WINDOW,
                                      MSG.getMsg( "helpdesk.option.timeWindow" ),
                                      null,
                                      timeWindowOptions );
    // Same default as the fallback in calculateAverageSeconds.
    ui.defaultValue( OPTION_TIME_WINDOW, TimeWindow.PREVIOUS_28_DAYS.getKey() );

    HDWidgetUtils.appendTicketFilterOption( ui, MSG, group );
    HDWidgetUtils.appendDecimalPlacesOption( ui, 3, MSG );
  }

  @Override
  public void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition) {
    delegate.register(clientID, definition);
  }

  @Override
  public void unregister(@Nonnull String clientId, @Nonnull DashboardWidgetDefinition definition) {
    delegate.unregister(clientId, definition);
  }

  @Nonnull
  @Override
  public String getDefaultLabel( @Nonnull Map<String, Object> settings )
  {
    return "";
  }

  /**
   * Builds the individual response time calculation SQL query.
   * For each ticket, finds the earliest timestamp of a step with action 4 and the earliest timestamp of a step
   * with action -7, calculates the difference, and filters by the timestamp of the first one.
   * This query returns individual response times for each ticket, which can be filtered by ticket IDs.
   *
   * @param startTimestamp the Timestamp from which to start selecting tickets
   * @return the individual response time SQL query
   */
  @Nonnull
  private String buildIndividualResponseTimeQuery( @Nonnull Timestamp startTimestamp )
  {
    // Each dialect computes the same per-ticket difference in seconds. The inner JOIN drops
    // tickets lacking an action 4 or an action -7 step, and only the first action 4 step is tested
    // against the window start.
    DatabaseType type = HDWidgetUtils.DB_TYPE.get();
    String sql;
    if(type == DatabaseType.mysql || type == DatabaseType.mariadb) {
      sql = "SELECT first4.BunID, "
      + "TIMESTAMPDIFF(SECOND, first4.StartZeit, first7.StartZeit) AS response_seconds "
      + "FROM ("
      + "SELECT BunID, MIN(StartZeit) AS StartZeit "
      + "FROM tblRealisierung "
      + "WHERE AktID = 4 "
      + "GROUP BY BunID"
      + ") AS first4 "
      + "JOIN ("
      + "SELECT BunID, MIN(StartZeit) AS StartZeit "
      + "FROM tblRealisierung "
      + "WHERE AktID = -7 "
      + "GROUP BY BunID"
      + ") AS first7 ON first4.BunID = first7.BunID "
      + "WHERE first4.StartZeit >= ?";
    } else if(type == DatabaseType.inetdae7) {
      sql = "SELECT first4.BunID, "
      + "DATEDIFF(SECOND, first4.StartZeit, first7.StartZeit) AS response_seconds "
      + "FROM ("
      + "SELECT BunID, MIN(StartZeit) AS StartZeit "
      + "FROM tblRealisierung "
      + "WHERE AktID = 4 "
      + "GROUP BY BunID"
      + ") first4 "
      + "JOIN ("
      + "SELECT BunID, MIN(StartZeit) AS StartZeit "
      + "FROM tblRealisierung "
      + "WHERE AktID = -7 "
      + "GROUP BY BunID"
      + ") first7 ON first4.BunID = first7.BunID "
      + "WHERE first4.StartZeit >= ?";
    } else if(type == DatabaseType.inetora) {
      // Subtracting the timestamps in this dialect gives days, so the factor 86400 yields seconds;
      // e.g. 0.5 days becomes 43200.
      sql = "SELECT first4.BunID, "
      + "((first7.StartZeit - first4.StartZeit) * 86400) AS response_seconds "
      + "FROM ("
      + "SELECT BunID, MIN(StartZeit) AS StartZeit "
      + "FROM tblRealisierung "
      + "WHERE AktID = 4 "
      + "GROUP BY BunID"
      + ") first4 "
      + "JOIN ("
      + "SELECT BunID, MIN(StartZeit) AS StartZeit "
      + "FROM tblRealisierung "
      + "WHERE AktID = -7 "
      + "GROUP BY BunID"
      + ") first7 ON first4.BunID = first7.BunID "
      + "WHERE first4.StartZeit >= ?";
    } else {
      // This exception is not caught in this class and propagates out of queryData.
      throw new IllegalStateException("unknown db type " + type);
    }
    return sql;
  }

  /**
   * Calculates the average response time from the individual response times, filtered by ticket IDs.
   *
   * @param sql the individual response time SQL query
   * @param startTimestamp the time from which to start
   * @param filteredTicketIDs set of ticket IDs to include in the average calculation
   * @return the average response time in seconds, or {@code null}
   */
  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "we provide the sql" )
  @Nullable
  private Double calculateAverageFromFilteredResults( @Nonnull String sql,
                                                       @Nonnull Timestamp startTimestamp,
                                                       @Nonnull Set<Integer> filteredTicketIDs )
  {
    // An active filter that matches no tickets returns null before any connection is opened; the
    // caller turns that into -1.
    if( filteredTicketIDs.isEmpty() )
    {
      return null;
    }

    ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
    double sum = 0;
    int count = 0;
    //noinspection SqlSourceToSinkFlow
    try( Connection c = factory.getConnection();
         PreparedStatement pstm = c.prepareStatement( sql ) )
    {
      // The window start is the only parameter; the query returns every ticket in the window and
      // the filter is applied row by row below.
      pstm.setTimestamp( 1, startTimestamp );
      try( ResultSet rs = pstm.executeQuery() )
      {
        while( rs.next() )
        {
          int bunID = rs.getInt( 1 ); // BunID is first column
          // wasNull refers to the most recently read column, so it has to follow the read of
          // column 2.
          double responseSeconds = rs.getDouble( 2 ); // response_seconds is second column
          if( filteredTicketIDs.contains( bunID ) && !rs.wasNull() )
          {
            sum += responseSeconds;
            count++;
          }
        }
      }
    }
    catch( SQLException e )
    {
      // A database error is logged and reported as "no average" rather than thrown.
      HDLogger.error( "Failed to calculate average response time from filtered results", e );
      return null;
    }

    // None of the returned tickets is in the filter set.
    if( count == 0 )
    {
      return null;
    }

    return sum / count;
  }

  /**
   * Calculates the average response time in seconds based on the configured time window
   * and ticket filter settings.
   * Uses individual ticket response times if a ticket filter is active,
   * otherwise uses database AVG for optimal performance.
   *
   * @param settings the widget settings containing timeWindow and ticket filter
   * @return the average response time in seconds
   */
  @Nonnull
  private Double calculateAverageSeconds( @Nonnull Map<String, Object> settings )
  {
    // Defaults to the same window as the UI.
    String timeWindowKey = (String)settings.getOrDefault( OPTION_TIME_WINDOW,
                                                          TimeWindow.PREVIOUS_28_DAYS.getKey() );
    TimeWindow window = TimeWindow.fromKey( timeWindowKey );
    // getDays() is negative for the offered windows, so this moves the start back; e.g. -28 days
    // subtracts 2,419,200,000 ms.
    long startTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis( window.getDays() );
    Timestamp startTimestamp = new Timestamp( startTime );

    // null means no ticket filter is configured; a non-null set, even an empty one, means a filter
    // is active.
    Set<Integer> filteredTicketIDs = AverageCountOfEmailsReceivedWidget.getFilteredTicketIDs( settings );

    Double result;
    if( filteredTicketIDs == null )
    {
      // No ticket filter - use original database AVG for optimal performance
      result = calculateAverageSecondsOriginal( startTimestamp );
    }
    else
    {
      // Ticket filter active - use individual ticket results and filter by IDs
      String sql = buildIndividualResponseTimeQuery( startTimestamp );
      result = calculateAverageFromFilteredResults( sql, startTimestamp, filteredTicketIDs );
    }
    // null from either path becomes -1.0, which onDataChanged treats as "no data".
    return result == null ? -1.0 : result;
  }

  /**
   * Original calculation method using database AVG for optimal performance when no ticket filter is active.
   *
   * @param startTimestamp the Timestamp from which to start selecting
   * @return the average response time in seconds, or {@code null}
   */
  @Nullable
  private Double calculateAverageSecondsOriginal( @Nonnull Timestamp startTimestamp )
  {
    // Same per-ticket difference as buildIndividualResponseTimeQuery, but averaged in the
    // database; e.g. response times of 600 and 1800 seconds give 1200.
    DatabaseType type = HDWidgetUtils.DB_TYPE.get();
    String sql;
    if( type == DatabaseType.mysql || type == DatabaseType.mariadb )
    {
      sql = "SELECT AVG(TIMESTAMPDIFF(SECOND, first4.StartZeit, first7.StartZeit)) AS avg_seconds "
        + "FROM ("
        + "SELECT BunID, MIN(StartZeit) AS StartZeit "
        + "FROM tblRealisierung "
        + "WHERE AktID = 4 "
        + "GROUP BY BunID"
        + ") AS first4 "
        + "JOIN ("
        + "SELECT BunID, MIN(StartZeit) AS StartZeit "
        + "FROM tblRealisierung "
        + "WHERE AktID = -7 "
        + "GROUP BY BunID"
        + ") AS first7 ON first4.BunID = first7.BunID "
        + "WHERE first4.StartZeit >= ?";
    }
    else if( type == DatabaseType.inetdae7 )
    {
      sql = "SELECT AVG(DATEDIFF(SECOND, first4.StartZeit, first7.StartZeit)) AS avg_seconds "
        + "FROM ("
        + "SELECT BunID, MIN(StartZeit) AS StartZeit "
        + "FROM tblRealisierung "
        + "WHERE AktID = 4 "
        + "GROUP BY BunID"
        + ") first4 "
        + "JOIN ("
        + "SELECT BunID, MIN(StartZeit) AS StartZeit "
        + "FROM tblRealisierung "
        + "WHERE AktID = -7 "
        + "GROUP BY BunID"
        + ") first7 ON first4.BunID = first7.BunID "
        + "WHERE first4.StartZeit >= ?";
    }
    else if( type == DatabaseType.inetora )
    {
      sql = "SELECT AVG((first7.StartZeit - first4.StartZeit) * 86400) AS avg_seconds "
        + "FROM ("
        + "SELECT BunID, MIN(StartZeit) AS StartZeit "
        + "FROM tblRealisierung "
        + "WHERE AktID = 4 "
        + "GROUP BY BunID"
        + ") first4 "
        + "JOIN ("
        + "SELECT BunID, MIN(StartZeit) AS StartZeit "
        + "FROM tblRealisierung "
        + "WHERE AktID = -7 "
        + "GROUP BY BunID"
        + ") first7 ON first4.BunID = first7.BunID "
        + "WHERE first4.StartZeit >= ?";
    }
    else
    {
      throw new IllegalStateException( "unknown db type " + type );
    }

    ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
    //noinspection SqlSourceToSinkFlow
    try( Connection c = factory.getConnection();
         PreparedStatement pstm = c.prepareStatement( sql ) )
    {
      pstm.setTimestamp( 1, startTimestamp );
      try( ResultSet rs = pstm.executeQuery() )
      {
        if( rs.next() )
        {
          double val = rs.getDouble( 1 );
          // AVG over no joined rows returns SQL NULL, which getDouble reads as 0, so wasNull
          // separates "no tickets" from a real zero average.
          if( rs.wasNull() )
          {
            return null;
          }
          return val;
        }
        else
        {
          return null;
        }
      }
    }
    catch( SQLException e )
    {
      // Errors are logged and reported as "no average" rather than thrown.
      HDLogger.error( "Failed to calculate average response time", e );
      return null;
    }
  }

}
