/*
 * Decides whether the ad-hoc user store table needs to be created or updated, and does that work
 * through the shared database updater when the step runs. hasPendingTasks first checks the
 * plugin's recorded structure-change state, then the configured database list, then whether the
 * table exists. It caches a negative answer in hasPendingTask only after all of these checks pass.
 * execute reads the "HDS" connection settings from the JSON database configuration and probes the
 * table over a direct JDBC connection. It runs the update when the table is missing or the
 * structure changed, records the change, and then caches that no task is pending.
 */
package com.inet.helpdesk.adhoc.server.setup;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.adhoc.server.AdHocServerPlugin;
import com.inet.helpdesk.adhoc.server.store.HDDatabaseStore;
import com.inet.helpdesk.adhoc.server.store.HDDatabaseStoreFactory;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.helpdesk.core.utils.DatabaseVersionChecker;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.database.HdDatabaseCheck;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepKey;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates or updates the database table of the ad-hoc user store.<br>
 * 
 */
public class AdHocStoreMigrationStep extends AutoSetupStep
{

    private static final Logger LOG = LogManager.getLogger("Ad-Hoc Plugin");

    private static final StepKey KEY = new StepKey("adhocMigration");

    /**
     * Created lazily by getFactory on first use and reused afterwards; here it is only consulted
     * for operational() in hasPendingTasks.
     */
    private HDDatabaseStoreFactory userStore;

    /**
     * Cache for hasPendingTasks, where null means not decided yet. Only TRUE (a structure change)
     * or FALSE (all checks passed, or execute finished) is stored. The paths that return true for
     * missing config, a missing table or an exception leave it null, so the next call checks
     * again.
     */
    private Boolean hasPendingTask = null;

    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    /**
     * Whatever the plugin manager returns for ConnectionFactory on the first call is wrapped and
     * kept; if that is null, operational() on the result reports false.
     */
    private HDDatabaseStoreFactory getFactory()
    {
        if (userStore != null)
        {
            return userStore;
        }
        ConnectionFactory conFactory =
                ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
        userStore = new HDDatabaseStoreFactory(conFactory);
        return userStore;
    }

    @Override
    public String getStepDisplayName()
    {
        return AdHocServerPlugin.MSG.getMsg("adhocMigration.displayName");
    }

    @Override
    public boolean hasPendingTasks()
    {
        if (hasPendingTask != null)
        {
            return hasPendingTask.booleanValue();
        }

        // A plugin-level structure change wins and is cached as pending without touching the
        // database at all.
        boolean databaseStructureChanged =
                new DatabaseVersionChecker().isDatabaseStructureChanged(AdHocServerPlugin.class);

        if (databaseStructureChanged)
        {
            hasPendingTask = Boolean.TRUE;
            return true;
        }
        else
        {
            try
            {
                // DB_CONFIGS holds the JSON list of database connections; execute parses this same
                // value to find the "HDS" entry.
                String dbConfigs = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.DB_CONFIGS.getKey());
                if (dbConfigs == null)
                {
                    // no db, so we need to create tables from scratch
                    return true;
                }

                // Probes the table through the setup wizard's DatabaseConnectionFactory, a
                // different route from the direct DriverManager probe in execute.
                if (!HdDatabaseCheck.tableExists(ServerPluginManager.getInstance()
                                                                    .getSingleInstance(DatabaseConnectionFactory.class),
                                                 HDDatabaseStore.TABLE_NAME))
                {
                    return true;
                }
            }
            catch (SQLException t)
            {
                // Any probe failure counts as pending so that execute gets a chance to create the
                // table; SQL errors are logged at debug, anything else at error.
                SetupLogger.LOGGER.debug(t);
                return true;
            }
            catch (Throwable e)
            {
                SetupLogger.LOGGER.error(e);
                return true;
            }

            // With the config and table present, an unusable store factory still yields false, but
            // that result is not cached, so a later call repeats all checks.
            HDDatabaseStoreFactory factory = getFactory();
            if (!factory.operational())
            {
                return false;
            }
            hasPendingTask = Boolean.FALSE;
            return false;
        }
    }

    @Override
    public void execute(EmptyStepConfig stepConfig, Map<String, String> metaData) throws StepExecutionException
    {
        // Expects DB_CONFIGS to be set and to contain an "HDS" entry; its driver, URL, user and
        // decoded password drive the probe and the update below.
        String dbConfigs = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.DB_CONFIGS.getKey());
        DatabaseConfigInfoList list =
                new Json().fromJson(dbConfigs,
                                    DatabaseConfigInfoList.class);
        DatabaseConfigInfo dbInfo = list.get("HDS");
        boolean adHocTableExists = false;
        try
        {
            // Loads the JDBC driver class so that DriverManager can resolve the URL in
            // getConnection.
            LoaderUtils.classForName(dbInfo.getDriverClassName(), this);
            try (Connection connection = DriverManager.getConnection(dbInfo.getUrl(), dbInfo.getUser(),
                                                                     dbInfo.getDecodedPassword()))
            {
                // Searches the entry's catalog for a TABLE named TABLE_NAME. For the inetora
                // driver the schema pattern is the upper-cased user name; otherwise it is null, so
                // no schema filter applies. A single returned row is enough to count the table as
                // existing.
                try (ResultSet tables = connection.getMetaData()
                                                  .getTables(dbInfo.getCatalogForConnection(),
                                                             DatabaseConfigInfo.DatabaseType.inetora.equals(dbInfo.getDriver())
                                                                                                           ? dbInfo.getUser().toUpperCase()
                                                                                                           : null,
                                                             HDDatabaseStore.TABLE_NAME, new String[]{ "TABLE" }))
                {
                    if (tables.next())
                    {
                        adHocTableExists = true;
                    }
                }
                catch (Throwable t)
                {
                    // A failing metadata query leaves adHocTableExists false, which leads to the
                    // create path below.
                    SetupLogger.LOGGER.debug(t);
                    // table not exists
                }
            }
        }
        catch (Throwable t)
        {
            // Driver loading or connection failures are logged and likewise leave adHocTableExists
            // false.
            SetupLogger.LOGGER.error(t);
        }
        boolean dbRequiresUpdate = new DatabaseVersionChecker().isDatabaseStructureChanged(AdHocServerPlugin.class);

        // A missing table and a recorded structure change both go through the same updateDB call;
        // for example, an existing table whose structure changed logs "updated" and runs the
        // identical path.
        if (!adHocTableExists || dbRequiresUpdate)
        {
            if (!adHocTableExists)
            {
                LOG.info("Ad Hoc storage table structure need to be created");
            }
            else
            {
                LOG.info("Ad Hoc storage table structure need to be updated");
            }
            try
            {
                DBUpdateBackdoor dbUpdater = ServerPluginManager.getInstance().getSingleInstance(DBUpdateBackdoor.class);
                // Runs the plugin's database update against the HDS entry. Each progress event is
                // forwarded to the wizard as a StepExecutionProgressInfo, whose job name is
                // resolved lazily in the thread's client locale.
                dbUpdater.updateDB(dbInfo, AdHocServerPlugin.class, null, null, event -> {
                    getStepExecutionProgressListener().progressInfoUpdated(new StepExecutionProgressInfo(0, () -> {
                        return event.getCurrentJobName(ClientLocale.getThreadLocale());
                    }));
                });

                // Recorded only after updateDB returns. Any Throwable from the updater becomes a
                // StepExecutionException, so the step fails and this mark and the cache reset
                // below are skipped.
                new DatabaseVersionChecker().markDatabaseStructureChanged(AdHocServerPlugin.class);
            }
            catch (Throwable t)
            {
                throw new StepExecutionException(t);
            }
        }
        else
        {
            LOG.info("Ad Hoc storage table structure is up to date");
        }

        // Reached only when no exception escaped, so later hasPendingTasks calls return false
        // without rechecking.
        hasPendingTask = Boolean.FALSE;
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return new SetupStepPriority(10000000);
    }

    /**
     * Returns true whenever an "HDS" entry is configured, whether or not the table already exists
     * or is current; a missing or empty DB_CONFIGS, or a list without "HDS", gives false.
     */
    @Override
    public boolean willPerformIrreversibleMigration(EmptyStepConfig settings)
    {
        String dbConfigs = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.DB_CONFIGS.getKey());
        if (dbConfigs == null || dbConfigs.isEmpty())
            return false;

        DatabaseConfigInfoList list =
                new Json().fromJson(dbConfigs,
                                    DatabaseConfigInfoList.class);
        DatabaseConfigInfo dbInfo = list.get("HDS");
        if (dbInfo == null)
        {
            return false;
        }

        return true;
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig)
    {
        // The message text is looked up each time the getter is invoked, not when the getter is
        // created.
        return () -> {
            return AdHocServerPlugin.MSG.getMsg("adhocMigration.executionMessage");
        };
    }

    private static class GUIDChecker
    {

        private Map<String, Boolean> checked = new HashMap<>();

        public boolean isValid(String someID)
        {
            Boolean result = checked.get(someID);
            if (result == null)
            {
                try
                {
                    GUID id = GUID.valueOf(someID);
                    result = UserManager.getInstance().getUserAccount(id) != null;
                    checked.put(someID, result);
                }
                catch (IllegalArgumentException e)
                {
                    result = Boolean.FALSE;
                }
            }
            return result.booleanValue();
        }
    }
}
