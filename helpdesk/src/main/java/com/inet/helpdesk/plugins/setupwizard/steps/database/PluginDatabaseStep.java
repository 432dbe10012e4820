package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.StepExecutionException;

import java.sql.SQLException;
import java.util.Map;

/**
 * Small helper class for plugins which need DB access to be setup
 *
 */
@InternalApi
public abstract class PluginDatabaseStep extends AutoSetupStep {

    /**
     * Creates a instance.
     */
    public PluginDatabaseStep() {
        super();
    }

    /**
     * Final, so the checks here always run first. It returns true when the configuration has no
     * HDS entry or the database cannot be queried. Only otherwise does the abstract overload
     * decide.
     */
    public final boolean hasPendingTasks() {
        String dbConfigsJson = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.DB_CONFIGS.getKey());
        // Missing or empty DB_CONFIGS means the database has not been set up yet.
        if(dbConfigsJson == null || dbConfigsJson.isEmpty()) {
            // no database info, we need db tests anyhow
            return true;
        }

        DatabaseConfigInfoList dbInfos = new Json().fromJson(dbConfigsJson, DatabaseConfigInfoList.class);
        // Only the entry stored under "HDS" is considered.
        DatabaseConfigInfo info = dbInfos.get("HDS");
        if(info == null) {
            // no database info, we need db tests anyhow
            return true;
        }

        try {
            return hasPendingTasks(connectionfactory());
        } catch(SQLException e) {
            // no database connection -> we need db tests
            return true;
        }
    }

    /**
     * Check if database preparation is needed
     *
     * @param connectionFactory to check with
     * @return true if some task needs the database prepared
     * @throws SQLException if the database could not be queried
     */
    protected abstract boolean hasPendingTasks(DatabaseConnectionFactory connectionFactory) throws SQLException;

    @Override
    public void execute(EmptyStepConfig configuration, Map<String, String> data) throws StepExecutionException {
        try {
            // Unlike hasPendingTasks(), a failing query here fails the step instead of counting as
            // pending work.
            if(hasPendingTasks(connectionfactory())) {
                execute(data);
            }
        } catch(SQLException e) {
            throw new StepExecutionException(e);
        }
    }

    /**
     * Execute the change
     *
     * @param data the data provided by other steps
     * @throws StepExecutionException
     */
    protected abstract void execute(Map<String, String> data) throws StepExecutionException;

    /**
     * @return the connection factory to check if the database needs to be upgraded.
     */
    protected DatabaseConnectionFactory connectionfactory() {
        // Looked up from the plugin manager on every call.
        return ServerPluginManager.getInstance().getSingleInstance(DatabaseConnectionFactory.class);
    }
}
