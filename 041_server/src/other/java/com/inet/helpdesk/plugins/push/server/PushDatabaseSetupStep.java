/*
 * Setup wizard step that creates or updates the push token table in the help desk database.
 * hasPendingTasks reports work when the bundled structure file differs from the last recorded one,
 * when no "HDS" database config is stored, or when tblIOSPushTokens is missing or cannot be
 * checked. execute applies the structure file through DBUpdateBackdoor, forwards progress job
 * names to the wizard, and then records the structure as applied, so the first check in
 * hasPendingTasks passes on the next run.
 */
package com.inet.helpdesk.plugins.push.server;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.helpdesk.core.utils.DatabaseVersionChecker;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.HdDatabaseCheck;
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

import java.util.Map;

/**
 * Defines the changes for the database required by this plugin as a {@link com.inet.setupwizard.api.SetupStep}.
 */
public class PushDatabaseSetupStep extends AutoSetupStep
{
    /**
     * Key under which DatabaseVersionChecker records the applied state of STRUCTURE_PATH.
     */
    private static final String DB_STRUCTURE_KEY = "push";

    private static final String STRUCTURE_PATH = "/com/inet/helpdesk/plugins/push/server/databasestructure.xml";

    @Override
    public StepKey stepKey()
    {
        return new StepKey( "helpdeskpush.database" );
    }

    @Override
    public String getStepDisplayName()
    {
        return HelpDeskPushServerPlugin.MSG.getMsg( "helpdeskpush.database.displayname" );
    }

    @Override
    public boolean hasPendingTasks()
    {
        // Compares the bundled structure file against what was recorded for the "push" key by an
        // earlier execute.
        final boolean changed = new DatabaseVersionChecker().isDatabaseStructureChanged( DB_STRUCTURE_KEY,
                getClass().getResource( STRUCTURE_PATH ) );
        if( changed )
        {
            return true;
        }

        String dbConfigs = ConfigurationManager.getInstance()
                                               .getCurrent()
                                               .get( HDConfigKeys.DB_CONFIGS.getKey() );
        // Without stored database configs the table cannot be checked, so the step reports pending
        // work.
        if( dbConfigs == null || dbConfigs.isEmpty() )
        {
            return true;
        }

        // The configs are a JSON list; only the entry named "HDS" is relevant to this step.
        DatabaseConfigInfoList list = new Json().fromJson( dbConfigs, DatabaseConfigInfoList.class );
        DatabaseConfigInfo dbInfo = list.get( "HDS" );
        if( dbInfo == null )
        {
            return true;
        }

        try
        {
            DatabaseConnectionFactory connectionFactory = ServerPluginManager.getInstance()
                                                                             .getSingleInstance(
                                                                                     DatabaseConnectionFactory.class );
            // Reports pending work for as long as the token table does not exist.
            return !HdDatabaseCheck.tableExists( connectionFactory, "tblIOSPushTokens" );
        }
        catch( Throwable t )
        {
            // Any failure, including a missing connection factory, is logged and treated as
            // pending work, so the step runs rather than being skipped.
            SetupLogger.LOGGER.error( t );
            return true;
        }
    }

    @SuppressWarnings( "resource" )
    @Override
    public void execute( EmptyStepConfig stepConfig, Map<String, String> map ) throws StepExecutionException
    {
        final String dbConfigs = ConfigurationManager.getInstance()
                                                     .getCurrent()
                                                     .get( HDConfigKeys.DB_CONFIGS.getKey() );
        // Reads the same "HDS" entry that hasPendingTasks checked; the list and entry are used
        // here as parsed.
        DatabaseConfigInfoList list = new Json().fromJson( dbConfigs, DatabaseConfigInfoList.class );
        DatabaseConfigInfo dbInfo = list.get( "HDS" );
        try
        {
            // Loads the configured JDBC driver class before the structure update opens
            // connections.
            LoaderUtils.classForName( dbInfo.getDriverClassName(), this );

            DBUpdateBackdoor dbUpdater = ServerPluginManager.getInstance().getSingleInstance( DBUpdateBackdoor.class );
            // Each update event becomes a progress update with value 0; the job name is resolved
            // lazily in the thread's client locale when the wizard reads it.
            dbUpdater.updateDB( dbInfo, this.getClass().getResource( STRUCTURE_PATH ), null, null,
                    event -> getStepExecutionProgressListener().progressInfoUpdated( new StepExecutionProgressInfo( 0,
                            () -> event.getCurrentJobName( ClientLocale.getThreadLocale() ) ) ) );

            DatabaseVersionChecker versionChecker = new DatabaseVersionChecker();
            // Runs only after updateDB succeeds; if the update throws, nothing is recorded and
            // hasPendingTasks keeps reporting the change.
            versionChecker.markDatabaseStructureChanged( DB_STRUCTURE_KEY, this.getClass().getResource( STRUCTURE_PATH ) );
        }
        catch( Throwable t )
        {
            // Every failure, checked or not, reaches the wizard as a StepExecutionException.
            throw new StepExecutionException( t );
        }
    }

    @Override
    public SetupStepPriority getPriority()
    {
        // Fixed priority that the wizard uses to order this step among the other setup steps.
        return new SetupStepPriority( 59 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
    {
        return () -> HelpDeskPushServerPlugin.MSG.getMsg( "setup.database.info" );
    }
}
