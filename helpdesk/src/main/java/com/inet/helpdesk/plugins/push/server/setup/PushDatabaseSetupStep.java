/*
 * Creates or updates the push plugin's database tables as a setup wizard step. hasPendingTasks
 * decides whether the step must run from the version checker, the stored database configuration
 * and whether the table tblIOSPushTokens exists; any missing piece or error counts as pending.
 * execute reads the same "HDS" configuration entry, loads its JDBC driver and runs the plugin's
 * database update, forwarding job names as progress. It then marks the structure through the
 * version checker. Both methods read the configuration afresh on each call and share no fields.
 */
package com.inet.helpdesk.plugins.push.server.setup;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.helpdesk.core.utils.DatabaseVersionChecker;
import com.inet.helpdesk.plugins.push.server.HelpDeskPushServerPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.database.HdDatabaseCheck;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepKey;

import java.sql.SQLException;
import java.util.Map;

public class PushDatabaseSetupStep extends AutoSetupStep
{

  /**
   * {@inheritDoc}
   */
  @Override
  public StepKey stepKey()
  {
    return new StepKey( "helpdeskpush.database" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getStepDisplayName()
  {
    return HelpDeskPushServerPlugin.MSG.getMsg( "helpdeskpush.database.displayname" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPendingTasks()
  {
    // A reported structure change makes the step pending without consulting the configuration or
    // the table.
    boolean push_isDBChanged = new DatabaseVersionChecker().isDatabaseStructureChanged( HelpDeskPushServerPlugin.class );
    if( push_isDBChanged )
    {
      return true;
    }
    else
    {
      // With no stored database configurations the step stays pending.
      String dbConfigsStr = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.DB_CONFIGS.getKey() );
      if( dbConfigsStr == null || dbConfigsStr.isEmpty() )
      {
        return true;
      }
      else
      {
        DatabaseConfigInfoList list = new Json().fromJson( dbConfigsStr, DatabaseConfigInfoList.class );

        // Only the entry keyed "HDS" is considered; other entries are ignored.
        DatabaseConfigInfo dbInfo = list.get( "HDS" );
        if( dbInfo == null )
        {
          return true;
        }

        try
        {
          DatabaseConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( DatabaseConnectionFactory.class );
          // The presence of this table is the only test that the schema is already installed.
          if( HdDatabaseCheck.tableExists( factory, "tblIOSPushTokens" ) )
          {
            return false;
          }
          else
          {
            return true;
          }
        }
        catch( SQLException ex )
        {
          // SQL failures are logged at debug level and other errors at error level; both leave the
          // step pending.
          SetupLogger.LOGGER.debug( ex );
          return true;
        }
        catch( Throwable t )
        {
          SetupLogger.LOGGER.error( t );
          return true;
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metadata ) throws StepExecutionException
  {
    // Reads the same "HDS" entry that hasPendingTasks inspects.
    String dbConfigsStr = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.DB_CONFIGS.getKey() );
    DatabaseConfigInfoList list = new Json().fromJson( dbConfigsStr, DatabaseConfigInfoList.class );
    DatabaseConfigInfo dbInfo = list.get( "HDS" );

    try
    {
      // The driver class is loaded, with this step given as the loader context, before the update
      // runs.
      LoaderUtils.classForName( dbInfo.getDriverClassName(), this );
      DBUpdateBackdoor dbUpdater = ServerPluginManager.getInstance().getSingleInstance( DBUpdateBackdoor.class );
      // Each update event becomes a progress report with a fixed value of 0, and its job name is
      // resolved lazily in the current thread's locale.
      dbUpdater.updateDB( dbInfo, HelpDeskPushServerPlugin.class, null, null, event -> {
        getStepExecutionProgressListener()
            .progressInfoUpdated( new StepExecutionProgressInfo( 0, () -> event.getCurrentJobName( ClientLocale.getThreadLocale() ) ) );
      } );

      // Reached only when updateDB returns normally, so a failed update leaves the mark unchanged.
      new DatabaseVersionChecker().markDatabaseStructureChanged( HelpDeskPushServerPlugin.class );
    }
    catch( Throwable t )
    {
      // Any failure, including driver loading, is rethrown wrapped in StepExecutionException.
      throw new StepExecutionException( t );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 59 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    return () -> HelpDeskPushServerPlugin.MSG.getMsg( "setup.database.info" );
  }
}
