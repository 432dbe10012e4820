package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.series.Series;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Series to collect all devices which warranty will end in a certain time period.
 * 
 */
public class DeviceWarrantyEndApproachingSeries implements Series
{
  /**
   * Suffix of the state-property key under which the end of the last real run is stored in
   * milliseconds; see lastExecutionKey().
   */
  final static String LAST_EXECUTION = "lastexecutiontime";

  public static final String PROPERTY_WARRANTY_TIME = "warrantytime";

  public static final String WARRANTY_TIME_1_WEEK = "1week";

  public static final String WARRANTY_TIME_2_WEEK = "2week";

  public static final String WARRANTY_TIME_3_WEEK = "3week";

  public static final String WARRANTY_TIME_4_WEEK = "4week";

  // this sql statement returns all devices whose warranty ends within the next x weeks 
  // it is optimized to catch yet not collected devices
  private static final String SQL_GET_DEVICES_WITH_WARRANTY_BEFORE_DATE = "SELECT GerID, GerBezeichnung FROM tblGeraeteBestand WHERE Gewaehrleistung < ? AND Gewaehrleistung > ?";

  private final GUID guid;

  private final GUID seriesGuid;

  private int numberOfWeeks;

  private List<Map<String, String>> devices = new ArrayList<>();

  private boolean queryFailed;

  /**
   * Create a new series object
   * 
   * @param guid
   * @param seriesGuid
   * @param warrantyTime
   */
  public DeviceWarrantyEndApproachingSeries( GUID guid, GUID seriesGuid, String warrantyTime )
  {
    this.guid = guid;
    this.seriesGuid = seriesGuid;

    // Any value other than the four keys leaves numberOfWeeks at 0, and a null value makes the
    // String switch throw NullPointerException.
    switch( warrantyTime )
    {
      case WARRANTY_TIME_1_WEEK:
        this.numberOfWeeks = 1;
        break;
      case WARRANTY_TIME_2_WEEK:
        this.numberOfWeeks = 2;
        break;
      case WARRANTY_TIME_3_WEEK:
        this.numberOfWeeks = 3;
        break;
      case WARRANTY_TIME_4_WEEK:
        this.numberOfWeeks = 4;
        break;
    }
  }

  /**
   * 
   * {@inheritDoc}
   */
  @Override
  public void cleanUp( boolean wasPreview ) throws Exception
  {
    // iterator() appends to this list, so it is reset here before the next run starts.
    devices = new ArrayList<>();
    boolean failed = queryFailed;
    queryFailed = false;
    // Preview runs and runs whose query failed do not store a timestamp, so they do not move the
    // query window of the next real run.
    if( !wasPreview && !failed )
    {
      TaskExecution taskExecution = getTaskPlanner().getTaskExecution( guid );
      if( taskExecution != null )
      {
        Map<String, String> stateProperties = taskExecution.getStateProperties();
        stateProperties.put( lastExecutionKey(), "" + System.currentTimeMillis() );
      }
    }
  }

  private String lastExecutionKey()
  {
    // Task GUID and series GUID together keep separate timestamps for several series in one task,
    // e.g. "<task>/<series>/lastexecutiontime".
    return guid + "/" + seriesGuid + "/" + LAST_EXECUTION;
  }

  /**
   * Returns 0 when no timestamp is stored yet, which puts the lower bound of the query at epoch
   * plus the chosen weeks. A non-numeric stored value makes Long.valueOf throw
   * NumberFormatException.
   */
  private long getLastExecutionTime()
  {
    TaskExecution taskExecution = getTaskPlanner().getTaskExecution( guid );
    if( taskExecution != null )
    {
      Map<String, String> stateProperties = taskExecution.getStateProperties();
      String property = stateProperties.get( lastExecutionKey() );
      if( property != null && !property.isEmpty() )
      {
        return Long.valueOf( property );
      }
    }
    return 0;
  }

  /**
   * 
   * {@inheritDoc}
   */
  @Override
  public Iterator<Map<String, String>> iterator()
  {
    ConnectionFactory connectionFactory = getConnectionFactory();

    try( Connection connection = connectionFactory.getConnection();
         PreparedStatement statement = connection.prepareStatement( SQL_GET_DEVICES_WITH_WARRANTY_BEFORE_DATE ); )
    {
      // 604,800,000 ms still fits in an int. The product with numberOfWeeks is computed as a long,
      // e.g. 4 weeks = 2,419,200,000.
      long weekMilliseconds = 1000 * 60 * 60 * 24 * 7;
      // now
      long currentTime = System.currentTimeMillis();
      // The window is (last run + N weeks, now + N weeks), exclusive at both ends. With N = 2, a
      // last run on Monday and now Wednesday, only warranties ending between the Monday and the
      // Wednesday two weeks ahead are returned.
      statement.setDate( 1, new Date( currentTime + weekMilliseconds * this.numberOfWeeks ) );

      // last execution of the series
      statement.setDate( 2, new Date( getLastExecutionTime() + weekMilliseconds * this.numberOfWeeks ) );

      try( ResultSet resultSet = statement.executeQuery(); )
      {
        while( resultSet.next() )
        {
          Map<String, String> map = new HashMap<>();
          map.put( DeviceWarrantyEndApproachingSeriesFactory.KEY_DEVICE_ID, resultSet.getInt( 1 ) + "" );
          map.put( DeviceWarrantyEndApproachingSeriesFactory.KEY_DEVICE_NAME, resultSet.getString( 2 ) );

          // Rows accumulate in the field until cleanUp replaces the list.
          this.devices.add( map );
        }

        return this.devices.iterator();
      }
    }
    catch( SQLException e )
    {
      // On a database error the run gets an empty iterator instead of an exception.
      HDLogger.error( e );
      queryFailed = true;
    }
    return new ArrayList<Map<String, String>>().iterator();
  }

  /**
   * @return For detailed information see {@link ConnectionFactory} interface.
   */
  protected ConnectionFactory getConnectionFactory()
  {
    return ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
  }

  /**
   * @return For detailed information see {@link TaskPlanner} interface.
   */
  protected TaskPlanner getTaskPlanner()
  {
    return TaskPlanner.getInstance();
  }
}
