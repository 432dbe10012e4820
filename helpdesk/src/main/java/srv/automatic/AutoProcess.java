/*
 * Runs one pass of periodic helpdesk maintenance on a given database connection, guarded by a
 * watchdog thread that the constructor starts. work(), which run() does not call, picks its tasks
 * from the counter. Reminders are queued on every pass. Closing auto-finishable tickets, the user
 * and device import, and clearing search results and Kanban ordering states run only when the
 * counter is divisible by 48, 3 and 36. Whether work() succeeds or fails, it sets the volatile
 * finish flag; if that flag is still unset ten minutes after construction, the watchdog closes the
 * connection and logs an error.
 */
package srv.automatic;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketview.kanban.KanbanService;
import com.inet.helpdesk.ticketview.kanban.KanbanServiceImpl;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.timeline.TimelineJobExecuter;

/**
 * class to do main actions of the time schedule
 *
 *
 */
public class AutoProcess implements Runnable
{
  final static long MILLIS_PER_DAY = 60 * 60 * 1000L * 24L;

  final static long TEN_MINUTES = 1000 * 60 * 10L;

  /**
   * Equals MILLIS_PER_DAY / TEN_MINUTES, that is 86,400,000 / 600,000; work() divides it by 4, so
   * search results are cleared when counter % 36 == 0.
   */
  private final static int CYCLES_PER_DAY = 144;

  private final static ConfigValue<Boolean> MAIL_WIEDERVORLAGE_RES = new ConfigValue<>(HDConfigKeys.MAIL_WIEDERVORLAGE_RES);

  private static final ConfigValue<Integer> REMINDER_STATUS = new ConfigValue<>(HDConfigKeys.REMINDER_STATUS);

  private final static ConfigValue<DatabaseConfigInfoList> DATABASE_CONFIG_INFO_LIST = new ConfigValue<>(HDConfigKeys.DB_CONFIGS);

  /**
   * Static and shared by all instances: each work() pass overwrites it with the number of
   * connected "HDS" hosts, and it stays 0 until a pass has run.
   */
  private static int clientCount = 0;

  /**
   * Base for both the ten-minute deadline in run() and the reminder cutoff in wiederVorlage.
   */
  private long tStart;

  private UserImporter usimp;

  private GeraeteImporter gerimp;

  /**
   * Volatile because work() sets it on the calling thread while the watchdog thread polls it in
   * run().
   */
  private volatile boolean finish;

  private ResultSet rsRea;

  private Statement stRea;

  private Thread autoProcess;

  /**
   * work() tests its remainders to choose the tasks of this pass; a counter of 0 runs all of them.
   */
  private int counter;

  private Timestamp zeitpunkt;

  /**
   * Shared by work() and the watchdog, which closes it when the pass overruns, so SQL still
   * running in work() then fails.
   */
  private Connection con;

  /**
   * init
   *
   * @param counter the number of the current timer cycle
   * @param connection the database connection to use
   */
  public AutoProcess( int counter, Connection connection )
  {
    super();
    this.counter = counter;
    this.con = connection;

    autoProcess = new Thread( this, "AutoProcess" );
    try
    {
      autoProcess.setPriority( Thread.MIN_PRIORITY );
    }
    catch( Exception e )
    {
      ServerUtilities.systemOut( "AutoProcess", e, "Could not set the priority of this thread" );
      HDLogger.error( new HelpDeskServerException( e, HelpDeskErrorCodes.TIMER_THREAD_ERROR ) );
    }
    try
    {
      autoProcess.setName( "AutoProcess" );
    }
    catch( Exception e )
    {
      ServerUtilities.systemOut( "AutoProcess", e, "Could not set the name of this thread" );
      HDLogger.error( new HelpDeskServerException( e, HelpDeskErrorCodes.TIMER_THREAD_ERROR ) );
    }
    // tStart must be set before start(): with a start time of 0 the deadline would already be
    // past, and the watchdog would close the connection after its first 4-second sleep.
    tStart = System.currentTimeMillis();
    autoProcess.start();
  }

  /**
   * Watches the work of this process. If it is not finished after 10 minutes, the database connection is closed
   * and an error is logged.
   *
   */
  @Override
  public void run()
  {
    // The loop wakes every 4 s and stops once finish is set or 60000 × 10 = 600,000 ms have passed
    // since tStart.
    int maxProcessTime = 10;
    do
    {
      try
      {
        Thread.sleep( 4000 );
      }
      catch( Throwable er )
      {
        // just log the error. Here is nothing to take care of
        HDLogger.error( new HelpDeskServerException( er, HelpDeskErrorCodes.TIMER_THREAD_ERROR ) );
      }
    } while( !finish && ( tStart + 60000 * maxProcessTime ) > System.currentTimeMillis() );

    if( !finish )
    {
      //close database connection to be able to get the connection back
      try
      {
        con.close();
      }
      catch( Throwable e )
      {
        // ignore Exceptions on closing the connection
      }

      HDLogger.error( new HelpDeskServerException( "Autoprocess: AutoProcess nach 10 min nicht beendet!",
                                                   HelpDeskErrorCodes.UNFINISHED_PROCESS_ERROR ) );
    }
  }

  /**
   * method to handle all the timer actions
   *
   */
  public void work()
  {
    zeitpunkt = new Timestamp( System.currentTimeMillis() );
    Statement st = null;
    try
    {
      st = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
      clientCount = ServerUtilities.getJJServer().getConnectedHostNames( "HDS" ).size();
      // close auto finishable tickets every 48 cycles
      if( counter % 48 == 0 )
      {
        try (UserAccountScope scope = UserAccountScope.createPrivileged())
        {
          TicketManager.getMaintenance().closeAutoFinishableTickets( System.currentTimeMillis() );
        }
        wait300();
      }
      // Runs on every pass; an SQLException here skips all later steps and goes to the catch
      // below.
      wiederVorlage( con );
      wait300();

      //checking user and devices table every 3 cycles
      if( counter % 3 == 0 )
      {
        usimp = new UserImporter();
        // Unlike the device import this call has no own catch: an exception here reaches the outer
        // catch and skips the device import, the search-result cleanup and the status log.
        usimp.work();
        usimp = null;
        try
        {
          gerimp = new GeraeteImporter();
          gerimp.work();
        }
        catch( Throwable e )
        {
          HDLogger.error( new HelpDeskServerException( e, HelpDeskErrorCodes.UNFINISHED_PROCESS_ERROR ) );
        }
        gerimp = null;
      }
      wait300();
      wait300();
      //delete searchlogs every 36 cycles
      if( counter % ( CYCLES_PER_DAY / 4 ) == 0 )
      {
        st.execute( "TRUNCATE TABLE tblSearchresult" );
        try (UserAccountScope scope = UserAccountScope.createPrivileged())
        {
          ((KanbanServiceImpl)KanbanService.getInstance()).cleanupPersistedOrderingStates();
        }
        wait300();
      }

      ServerUtilities.systemOut( String.valueOf( counter + 1 ) + ". Autoprocess", null, null );
      // Runtime is measured from tStart, the time of construction, so it also includes any delay
      // before work() was called.
      HDLogger.info( "Unique Users: " + WebSocketEventHandler.getInstance().getAllConnectedUserIDs().size() + " | All Clients: "
                     + WebSocketEventHandler.getInstance().getAllConnections().size() + " | AutoProcess runtime: "
                     + ( System.currentTimeMillis() - tStart ) + " ms" );
    }
    catch( Exception e )
    {
      ServerUtilities.systemOut( "AutoProcess abgebrochen", e, "Exception in AutoProcess - Methode" );
      HDLogger.error( new HelpDeskServerException( e, HelpDeskErrorCodes.UNFINISHED_PROCESS_ERROR ) );

    }
    finally
    {
      try
      {
        st.close();
      }
      catch( Throwable e )
      {
      }
      if( stRea != null )
      {
        try
        {
          rsRea.close();
        }
        catch( Throwable e )
        {
        }
        try
        {
          stRea.close();
        }
        catch( Throwable e )
        {
        }
      }
    }
    // Reached on both the success and the error path, so the watchdog ends without closing the
    // connection if the ten minutes have not yet passed.
    finish = true;
  }

  /**
   * Short break
   *
   */
  private void wait300()
  {
    try
    {
      Thread.sleep( 300 );
    }
    catch( InterruptedException e )
    {
      ServerUtilities.systemOut( "AutoProcess - wait300", e, "Sleep in AutoProcess durch anderen Thread unterbrochen." );
    }
  }

  /**
   * Start der Wiedervorlage-Wecker
   *
   */
  private void wiederVorlage( Connection con ) throws SQLException
  {
    // The date bound is tStart + TEN_MINUTES, so a pass that starts at 12:00 also picks up
    // reminders due at 12:09; rows need status 150 and a joined ticket whose Master is not 0.
    String queryExecution =

                          "SELECT tblBuendel.BunID, tblBuendel.WiedervorlageDatum " + "FROM tblBuendel "
                                    + "INNER JOIN tblAuftraege " + "ON tblBuendel.BunID = tblAuftraege.AufID "
                                    + "WHERE tblBuendel.Status = 150 AND tblAuftraege.Master <> 0 "
                                    + "AND WiedervorlageDatum < ?";

    PreparedStatement pst = null;
    ResultSet rs = null;

    try
    {
    // Anfragen stellen
    pst = con.prepareStatement( queryExecution );
    pst.setTimestamp( 1, new Timestamp( tStart + TEN_MINUTES ) );
    rs = pst.executeQuery();

    // The configured reminder status is used only if it is a valid status from 100 to 299; otherwise 100.
    int resubmissionStatus = 100;
    try
    {
      int state = ServerUtilities.getOpenOrderController().checkKey( REMINDER_STATUS.get().intValue(), Auftrag.Field.STATUS );
      if( state > 99 && state < 300 )
      {
        resubmissionStatus = state;
      }
    }
    catch( Throwable er )
    {
      HDLogger.error( er );
    }

    while( rs.next() )
    {
      // Each row becomes one ResubmissionExecuter queued on the shared TimelineJobExecuter; this
      // method only queues jobs and changes no rows itself.
      ResubmissionExecuter executer = new ResubmissionExecuter( rs.getInt( "BunID" ), rs.getTimestamp( "WiedervorlageDatum" ), resubmissionStatus );
      TimelineJobExecuter.getInstance().addJob( executer );
    }
    }
    finally
    {
    try
    {
      // rs or pst is null if preparing or executing failed; the resulting exception is swallowed,
      // so the original SQLException still reaches work().
      rs.close();
    }
    catch( Throwable e )
    {
    }

    try
    {
      pst.close();
    }
    catch( Throwable e )
    {
    }
    }
  }

  /**
   * Liefert die Anzahl der angemeldeten Clients
   *
   * @return Anzahl der angemeldeten Clients
   */
  public static int getClientCount()
  {
    return clientCount;
  }
}
