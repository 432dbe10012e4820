/*
 * Makes sure three predefined actions with fixed negative IDs exist in the action table.
 * hasPendingTasks and execute share one check, isLiveSupportActionMissing, which counts rows in
 * tblAktionen for a given AktID over a fresh connection from the current configuration. execute
 * repeats that check for each action and registers only the missing ones through ActionManager, so
 * a second run after success adds nothing. Failures are wrapped in SQLException for the pending
 * check and in StepExecutionException for execution.
 */
package com.inet.helpdesk.plugins.livesupport.setup;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.database.PluginDatabaseStep;
import com.inet.logging.LogManager;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Configure the LiveSupport DB
 *
 */
public class LiveSupportUpdateDatabaseSetupStep extends PluginDatabaseStep
{

  /**
   *  Aktions id of the SupporterAction
   */
  public static final int LIVE_SUPPORT_SUPPORTER_ACTION = -123;

  /**
   * Action ID of the convert-to-ticket action, checked and created alongside the supporter action.
   */
  public static final int LIVE_SUPPORT_CONVERT_TO_TICKET = -124;

  /**
   * Action ID of the finish-and-convert action, the third ID this step checks for.
   */
  public static final int LIVE_SUPPORT_FINISH_CONVERT_TO_TICKET = -125;

  private static final StepKey KEY = new StepKey( "livesupport.database" );

  /**
   * Counting rows means a missing action shows up as a count of zero rather than as an empty
   * result.
   */
  private static final String CHECK_STATEMENT = "SELECT COUNT(*) FROM tblAktionen WHERE AktID=?";

  /**
   * {@inheritDoc}
   */
  @Override
  public StepKey stepKey()
  {
    return KEY;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getStepDisplayName()
  {
    return LiveSupportServerPlugin.MSG.getMsg( "livesupport.supporteraction.setupstep" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPendingTasks( DatabaseConnectionFactory cf ) throws SQLException
  {
    try
    {
      // Short-circuits: the step is pending as soon as one ID has no row, and the later IDs are
      // not queried.
      return isLiveSupportActionMissing( LIVE_SUPPORT_SUPPORTER_ACTION ) ||
             isLiveSupportActionMissing( LIVE_SUPPORT_CONVERT_TO_TICKET ) ||
             isLiveSupportActionMissing( LIVE_SUPPORT_FINISH_CONVERT_TO_TICKET );
    }
    catch( ClassNotFoundException e )
    {
      // Getting the connection can throw ClassNotFoundException, which this method's signature
      // does not allow, so it is wrapped in the declared SQLException.
      throw new SQLException( e );
    }
  }

  /**
   * Returns true when no row with the given AktID exists; each call opens and closes its own
   * connection and statement.
   */
  private boolean isLiveSupportActionMissing( int actionID ) throws ClassNotFoundException, SQLException
  {
    try (
         Connection connection = connectionfactory().getConnectionFromCurrentConfiguration();
         PreparedStatement pstm = connection.prepareStatement( CHECK_STATEMENT );
        )
    {
      pstm.setInt( 1, actionID );
      try (ResultSet rs = pstm.executeQuery())
      {
        if( rs.next() )
        {
          // For example, a count of 1 for -123 returns false, meaning the supporter action is
          // already present.
          return rs.getInt( 1 ) == 0;
        }
        // COUNT(*) normally yields one row; if none comes back, the action is treated as missing.
        return true;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute( Map<String, String> metaData ) throws StepExecutionException
  {
    try
    {
      // Each action is checked separately, so after a partial earlier run only the actions still
      // absent are added.
      if( isLiveSupportActionMissing( LIVE_SUPPORT_SUPPORTER_ACTION ) )
      {
        ActionVO liveSupportAction = new ActionVO( LIVE_SUPPORT_SUPPORTER_ACTION, "Live Support Antwort", 200, true,
                                                   0, 0, 0.0, false, 0, false );
        ActionManager.getInstance().addPredefined( liveSupportAction, true );
      }
      if( isLiveSupportActionMissing( LIVE_SUPPORT_CONVERT_TO_TICKET ) )
      {
        ActionVO liveSupportToTicket = new ActionVO( LIVE_SUPPORT_CONVERT_TO_TICKET, "Live Support in Ticket umwandeln",
                                                     100, true, 0, 0, 0.0, false, 0, false );
        ActionManager.getInstance().addPredefined( liveSupportToTicket, true );
      }
      if( isLiveSupportActionMissing( LIVE_SUPPORT_FINISH_CONVERT_TO_TICKET ) )
      {
        ActionVO liveSupportToTicket = new ActionVO( LIVE_SUPPORT_FINISH_CONVERT_TO_TICKET, "Beenden und in Ticket umwandeln",
                                                     300, true, 0, 0, 0.0, false, 0, false );
        ActionManager.getInstance().addPredefined( liveSupportToTicket, true );
      }
    }
    catch( SQLException | ClassNotFoundException e )
    {
      // The message is logged before rethrowing, so the cause also appears in the application log.
      LogManager.getApplicationLogger().error( "Could not run LiveSupport Setup Step: " + e.getMessage() );
      throw new StepExecutionException( e );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 5001 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    // Returned as a lambda, so the message text is looked up only when the getter is called.
    return () -> LiveSupportServerPlugin.MSG.getMsg( "livesupport.supporteraction.registration" );
  }

}
