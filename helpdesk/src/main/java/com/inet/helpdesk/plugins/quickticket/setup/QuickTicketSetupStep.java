/*
 * Registers a setup wizard step that makes sure the quick ticket table exists under its current
 * name and moves rows out of the legacy table. hasPendingTasks reports no work in only one case:
 * the table utils flag no structure change, the stored database config JSON has an "HDS" entry,
 * the legacy table is absent and the new table is present. execute first creates or updates the
 * table, forwarding updater job names as progress. It then runs one transaction that either copies
 * legacy rows and drops the legacy table, or, on a new installation without a legacy table,
 * migrates one built-in data set.
 */
package com.inet.helpdesk.plugins.quickticket.setup;

import com.inet.config.ConfigurationManager;
import com.inet.dbupdater.UpdaterEvent;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupMode;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupModeChecker;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.database.HdDatabaseCheck;
import com.inet.helpdesk.shared.model.QuickTicketDataSet;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class QuickTicketSetupStep extends AutoSetupStep
{
  /**
   * Legacy table whose presence means rows still need migrating; execute drops it once its rows
   * are migrated.
   */
  private static final String OLD_TABLE_NAME = "tblQuickTicket";
  private static final String NEW_TABLE_NAME = "tblQuickTickets";

  /**
   * Registers the {@link QuickTicketSetupStep}.
   */
  public static void register( final ServerPluginManager spm )
  {
    spm.register( SetupStep.class, new QuickTicketSetupStep() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StepKey stepKey()
  {
    return new StepKey( "quickticket.setup" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getStepDisplayName()
  {
    return QuickTicketServerPlugin.MSG.getMsg( "setup.displayname" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPendingTasks()
  {
    // A flagged structure change counts as pending work before any configuration is read.
    if( QuickTicketDbTableUtils.hasDatabaseStructureChanged() )
    {
      return true;
    }
    final String dbConfigs =
        ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.DB_CONFIGS.getKey() );
    // A missing or empty config string skips this block and ends in return true, so the step stays
    // pending until a database is configured.
    if( dbConfigs != null && !dbConfigs.isEmpty() )
    {
      DatabaseConfigInfoList list = new Json().fromJson( dbConfigs, DatabaseConfigInfoList.class );
      DatabaseConfigInfo dbInfo = list.get( "HDS" );
      if( dbInfo == null )
      {
        return true;
      }
      else
      {
        try
        {
          DatabaseConnectionFactory conFactory = ServerPluginManager.getInstance().getSingleInstance(
              DatabaseConnectionFactory.class);

          // A remaining legacy table, or a missing new table, each mean execute still has work to
          // do.
          if( HdDatabaseCheck.tableExists(conFactory, OLD_TABLE_NAME) ){
            return true;
          }
          if( !HdDatabaseCheck.tableExists(conFactory, NEW_TABLE_NAME) ) {
            return true;
          }
          return false;
        }
        catch( SQLException t )
        {
          // SQL errors are logged at debug level and other throwables at error level; both fall
          // through to return true, so an unreadable state runs the step rather than skipping it.
          SetupLogger.LOGGER.debug(t);
        }
        catch( Throwable e )
        {
          SetupLogger.LOGGER.error( e );
        }
        return true;
      }
    }
    return true;
  }

  @Override
  public void execute(EmptyStepConfig stepConfig, Map<String,String> metaData) throws StepExecutionException
  {
    try
    {
      // Table creation runs before the transaction, so migrated rows go into an up-to-date table;
      // each updater event becomes a progress update whose job name is resolved lazily in the
      // current thread's locale.
      QuickTicketDbTableUtils.createOrUpdateTableForQuickTickets(
          (UpdaterEvent event) -> getStepExecutionProgressListener().progressInfoUpdated(
              new StepExecutionProgressInfo( 0, () -> event.getCurrentJobName( ClientLocale.getThreadLocale())))
      );

    }
    catch( Throwable t )
    {
      // A failure here aborts the step before any connection is opened.
      throw new StepExecutionException( t );
    }
    DatabaseConnectionFactory conFactory = ServerPluginManager.getInstance().getSingleInstance(
        DatabaseConnectionFactory.class);
    // try-with-resources closes the connection after the transaction finishes or fails.
    try( Connection con = conFactory.getConnectionFromCurrentConfiguration() )
    {
      DatabaseTransactionUtils.executeAsTransaction( con,
          ( connection ) ->
          {
            // Without a legacy table there is nothing to copy; only when the last mode check found
            // a new installation is the single data set from
            // createDataOfQuickTicketPasswordZurucksetzen migrated.
            if( !HdDatabaseCheck.tableExists( connection, OLD_TABLE_NAME ) )
            {
              if( HelpDeskSetupModeChecker.isModeOfTheLastCheck( HelpDeskSetupMode.NEW_INSTALLATION ) )
              {
                final OldQuickTicketTableMigrator migrator = new OldQuickTicketTableMigrator();
                final List<QuickTicketDataSet> data = Collections.singletonList( migrator.createDataOfQuickTicketPasswordZurucksetzen() );
                migrator.migrateData( data );
              }
              return null;
            }

            final OldQuickTicketTableMigrator migrator = new OldQuickTicketTableMigrator();
            // All legacy rows are loaded and migrated before the drop, so an exception in
            // migrateData propagates and the drop is never reached, leaving the legacy table for a
            // later run.
            final List<QuickTicketDataSet> data = migrator.loadData( con );
            migrator.migrateData( data );
            try( Statement stm = con.createStatement() )
            {
              stm.executeUpdate( "DROP TABLE " + OLD_TABLE_NAME );
            }
            return null;
          } );
    }
    catch( Throwable t )
    {
      throw new StepExecutionException( t );
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 5700 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    // The message is looked up each time the getter is invoked, not when this method runs.
    return () -> QuickTicketServerPlugin.MSG.getMsg( "setup.info" );
  }
}
