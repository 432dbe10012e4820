/*
 * Decides whether the ad-hoc report store needs migrating and performs the migration as an
 * automatic setup step. hasPendingTasks checks the recorded database structure version, the stored
 * configuration, the table and then every stored identifier, and caches a definite answer in
 * hasPendingTask. execute creates or updates the tbl_adhoc_userstore structure through
 * DBUpdateBackdoor and records the new version. It then walks the rows with an updatable result
 * set, rewriting each identifier that is not a known user GUID or deleting its row. Both scans
 * share the lazily built store factory and use a GUIDChecker to look up repeated identifiers once.
 */
package com.inet.helpdesk.adhoc.server.migration;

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
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.HdDatabaseCheck;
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
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * A setup step to migrate the ad-hoc report store in the database.
 */
public class AdHocStoreMigrationStep extends AutoSetupStep {

    private static final Logger LOG = LogManager.getLogger("Ad-Hoc Plugin");
    /**
     * Key under which DatabaseVersionChecker tracks this structure; both methods compare against
     * it, and execute marks it after a successful update.
     */
    private static final String DATABASE_STRUCTURE_KEY = "adhocreporting";
    /**
     * Resolved through getClass().getResource, so the file is looked up relative to this class's
     * package.
     */
    private static final String STRUCTURE_PATH = "databasestructure.xml";
    private static final StepKey KEY = new StepKey("adhocMigration");
    /**
     * Created on first use by getFactory and then reused by both identifier scans.
     */
    private HDDatabaseStoreFactory userStore;

    /** Cached result of the pending task check or {@code null} if it has to be checked */
    private Boolean hasPendingTask = null;

    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    /**
     * Builds the store factory from the ConnectionFactory registered with the plugin manager on
     * the first call; later calls return the same instance.
     */
    private HDDatabaseStoreFactory getFactory() {
        if (userStore != null) {
            return userStore;
        }

        ConnectionFactory conFactory =
                (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
        userStore = new HDDatabaseStoreFactory(conFactory);
        return userStore;
    }

    @Override
    public String getStepDisplayName()
    {
        return AdHocServerPlugin.MSG.getMsg("adhocMigration.displayName");
    }

    /**
     * Checks run cheapest first, and only definite answers are cached: TRUE for a changed
     * structure or an invalid identifier, and FALSE after a full clean scan. Missing
     * configuration, a missing table, errors and a non-operational factory return without caching,
     * so the next call checks again. Example: a row with identifier "abc" fails GUID parsing, so
     * isValid is false and true is cached.
     */
    @Override
    public boolean hasPendingTasks()
    {
        if (hasPendingTask != null) {
            return hasPendingTask;
        }

        boolean dbRequiresUpdate = new DatabaseVersionChecker().isDatabaseStructureChanged(DATABASE_STRUCTURE_KEY, getClass().getResource(STRUCTURE_PATH));
        if (dbRequiresUpdate) {
            hasPendingTask = Boolean.TRUE;
            return true;
        }

        try {
            String dbConfigs = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.DB_CONFIGS.getKey());
            // Without a stored database configuration the step reports work but leaves the cache
            // empty.
            if (dbConfigs == null) {
                return true;
            }

            if (!HdDatabaseCheck.tableExists((DatabaseConnectionFactory)ServerPluginManager.getInstance().getSingleInstance(DatabaseConnectionFactory.class),
                                            "tbl_adhoc_userstore")) {
                return true;
            }
        } catch (Throwable t) {
            SetupLogger.LOGGER.error(t);
            return true;
        }

        HDDatabaseStoreFactory factory = getFactory();
        // An unusable store cannot be scanned, so the step reports nothing to do, uncached.
        if (!factory.operational()) {
            return false;
        }

        try (Connection connection = factory.getSessionFactory().getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT identifier FROM tbl_adhoc_userstore"))
        {
            // One checker for the whole scan, so an identifier that occurs in many rows is
            // resolved against the user manager once.
            GUIDChecker checker = new GUIDChecker();
            while (resultSet.next()) {
                String identifier = resultSet.getString(1);
                if (!checker.isValid(identifier)) {
                    hasPendingTask = Boolean.TRUE;
                    return true;
                }
            }
        } catch (Exception e) {
            // A failed scan of the identifiers is logged and reported as pending work without caching.
            LOG.error(e);
            return true;
        }
        hasPendingTask = Boolean.FALSE;
        return false;
    }

    @Override
    public void execute(EmptyStepConfig stepConfig, Map<String, String> metaData) throws StepExecutionException
    {

        // The table lookup connects directly through JDBC with the "HDS" configuration entry
        // rather than through the store factory.
        String dbConfigs = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.DB_CONFIGS.getKey());
        DatabaseConfigInfoList list = (DatabaseConfigInfoList)new Json().fromJson(dbConfigs, DatabaseConfigInfoList.class);
        DatabaseConfigInfo dbInfo = list.get("HDS");
        boolean adHocTableExists = false;
        try {
            LoaderUtils.classForName(dbInfo.getDriverClassName(), this);
            try (Connection connection =
                    DriverManager.getConnection(dbInfo.getUrl(), dbInfo.getUser(), dbInfo.getDecodedPassword())) {
                try (ResultSet tables =
                        connection.getMetaData().getTables(dbInfo.getCatalogForConnection(),
                                                           DatabaseConfigInfo.DatabaseType.inetora.equals(dbInfo.getDriver()) ? dbInfo.getUser().toUpperCase() : null,
                                                           "tbl_adhoc_userstore",
                                                           new String[]{"TABLE"})) {
                    if (tables.next()) {
                        adHocTableExists = true;
                    }
                } catch (Throwable t) {
                    // A failed metadata query is logged only at debug level and leaves
                    // adHocTableExists false, which sends the step down the create path.
                    SetupLogger.LOGGER.debug(t);
                }
            }
        } catch (Throwable t) {
            // Driver or connection failures are logged but not rethrown; the table is then also
            // treated as missing.
            SetupLogger.LOGGER.error(t);
        }

        boolean dbRequiresUpdate = new DatabaseVersionChecker().isDatabaseStructureChanged(DATABASE_STRUCTURE_KEY, getClass().getResource(STRUCTURE_PATH));
        // Only an existing table with an unchanged structure skips the update; both a missing
        // table and a changed structure go through updateDB.
        if (adHocTableExists && !dbRequiresUpdate) {
            LOG.info("Ad Hoc storage table structure is up to date");
        } else {
            if (!adHocTableExists) {
                LOG.info("Ad Hoc storage table structure need to be created");
            } else {
                LOG.info("Ad Hoc storage table structure need to be updated");
            }

            try {
                DBUpdateBackdoor dbUpdater = (DBUpdateBackdoor) ServerPluginManager.getInstance().getSingleInstance(DBUpdateBackdoor.class);
                // Progress events are forwarded with a fixed value of 0, and the job name is
                // localized lazily with the thread's client locale when the listener asks for it.
                dbUpdater.updateDB(dbInfo, getClass().getResource(STRUCTURE_PATH), null, null,
                                   event -> getStepExecutionProgressListener()
                                           .progressInfoUpdated(new StepExecutionProgressInfo(0,
                                                                      () -> event.getCurrentJobName(
                                                                              ClientLocale.getThreadLocale()))));
                // Recorded only after updateDB returns, so a later hasPendingTasks no longer sees
                // a structure change.
                new DatabaseVersionChecker().markDatabaseStructureChanged(DATABASE_STRUCTURE_KEY,
                                                                          getClass().getResource(STRUCTURE_PATH));
            } catch (Throwable t) {
                // Any update failure aborts the step before the identifier scan, and the version
                // marker is not written.
                throw new StepExecutionException(t);
            }
        }

        // The identifier scan runs only when the metadata lookup found the table at the start of
        // this run.
        if (adHocTableExists) {
            LOG.info("Checking user identifiers for User-ID format.");
            try {
                try (Connection con = getFactory().getSessionFactory().getConnection()) {
                    // CONCUR_UPDATABLE is required for the in-place updateString, updateRow and
                    // deleteRow calls below.
                    try (Statement stm = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE)) {
                        try (ResultSet rs = stm.executeQuery("SELECT identifier, name, id FROM tbl_adhoc_userstore")) {
                            GUIDChecker checker = new GUIDChecker();
                            while (rs.next()) {
                                String identifier = rs.getString(1);
                                // The last element of the returned array is what gets written
                                // back, or logged, as the report name.
                                String[] name = HDDatabaseStore.getUserAndStoreName(rs.getString(2));
                                if (!checker.isValid(identifier)) {
                                    // An identifier that is not a valid user GUID is looked up as
                                    // an active account; if one is found, its GUID replaces the
                                    // identifier and the name is cut to its last element,
                                    // otherwise the row is deleted.
                                    UserAccount user = UserManager.getRecoveryEnabledInstance().
                                            findActiveUserAccount("system", identifier);
                                    if (user != null) {
                                        rs.updateString(1, user.getID().toString());
                                        rs.updateString(2, name[name.length-1]);
                                        rs.updateRow();
                                    } else {
                                        LOG.info("Deleting stored ad-hoc report '" + name[name.length-1] + "' of unknown user '" + identifier + "'");
                                        rs.deleteRow();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failed scan is logged, and the step still ends with no pending work.
                hasPendingTask = Boolean.FALSE;
                LOG.error(e);
            }
        }

        // Marking the step done makes later hasPendingTasks calls return the cached false without
        // rescanning.
        hasPendingTask = Boolean.FALSE;
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return new SetupStepPriority(10000000);
    }

    @Override
    public boolean willPerformIrreversibleMigration(EmptyStepConfig settings) {
        String dbConfigs = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.DB_CONFIGS.getKey());
        if (dbConfigs != null && !dbConfigs.isEmpty()) {
            DatabaseConfigInfoList list = (DatabaseConfigInfoList)new Json().fromJson(dbConfigs, DatabaseConfigInfoList.class);
            DatabaseConfigInfo dbInfo = list.get("HDS");
            if (dbInfo == null) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig) {
        // The message is resolved each time the getter is called, not when this method runs.
        return ()->AdHocServerPlugin.MSG.getMsg("adhocMigration.executionMessage");
    }

    /**
     * A caching check that a String is a valid GUID of a user.
     */
    private static class GUIDChecker {
        /**
         * Holds only identifiers that parsed as GUIDs; unparsable strings are not cached and are
         * parsed again on each call.
         */
        private Map<String, Boolean> checked = new HashMap<>();

        /**
         * Check if this String is a valid GUID of a user.
         *
         * @param someID the user identifier
         * @return true if this is a valid GUID an is associated to a user
         */
        public boolean isValid(String someID) {
            Boolean result = checked.get(someID);
            if (result == null) {
                try {
                    // GUID.valueOf throws IllegalArgumentException for text that is not a GUID,
                    // which the catch below turns into false.
                    GUID id = GUID.valueOf(someID);
                    // An identifier is valid only if it parses and the user manager returns an
                    // account for it; a parsed GUID with no account is cached as false.
                    result = UserManager.getInstance().getUserAccount(id) != null;
                    checked.put(someID, result);
                } catch (IllegalArgumentException e) {
                    result = Boolean.FALSE;
                }
            }
            return result.booleanValue();
        }
    }



}
