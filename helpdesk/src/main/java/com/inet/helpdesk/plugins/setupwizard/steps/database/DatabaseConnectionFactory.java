/*
 * Opens JDBC connections to the HDS database described by the current configuration, routing them
 * through the inetpool URL prefix. getConnectionFromCurrentConfiguration loads the settings with
 * DatabaseConfigLoader and calls createConnection. It records any SQLException in
 * lastConnectionError, and while no setup execution runs, that error is thrown again without a new
 * attempt. The setup listener callbacks switch setupInProgress and clear the error when an
 * execution ends. connectionCreated clears it when a creation is signalled through
 * ConnectionCreationListener.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepKey;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

/**
 * Creates connections to the HDS database. Outside of a running setup execution the last connection error is
 * remembered and rethrown until a connection was created or the setup execution state changes.
 *
 */
@InternalApi
public class DatabaseConnectionFactory implements ConnectionCreationListener, SetupStepsExecutionListener
{

    /**
     * True from executionStarted until that execution finishes or fails; while true, a recorded
     * error does not block new attempts.
     */
    private boolean setupInProgress;

    /**
     * Null means the next call really tries to connect; it is set only by a failed attempt in
     * getConnectionFromCurrentConfiguration.
     */
    private SQLException lastConnectionError;

    /**
     * Creates a connection to db.
     *
     * @param dbInfo the target.
     * @return the connection.
     */
    public Connection createConnection(DatabaseConfigInfo dbInfo) throws ClassNotFoundException, SQLException
    {
        LoaderUtils.classForName(dbInfo.getDriverClassName(), this);
        int currentLoginTimeout = DriverManager.getLoginTimeout();
        // The login timeout is global to DriverManager, so the previous value is saved and
        // restored in finally even when connecting fails.
        DriverManager.setLoginTimeout(10);
        try
        {
            String hdsUrl = dbInfo.getUrl();
            if (hdsUrl.startsWith("jdbc:") && !hdsUrl.startsWith("jdbc:inetpool:"))
            {
                hdsUrl = "jdbc:inetpool:" + hdsUrl.substring(5);
            }
            return DriverManager.getConnection(hdsUrl, dbInfo.getUser(), dbInfo.getDecodedPassword());
        }
        finally
        {
            DriverManager.setLoginTimeout(currentLoginTimeout);
        }
    }

    /**
     * @return the current database configuration.
     */
    public DatabaseConfigInfo getCurrentDatabaseConfigInfo()
    {
        Configuration config = ConfigurationManager.getInstance().getCurrent();

        // Null when the configuration holds no database settings.
        return new DatabaseConfigLoader().loadConfig(config);
    }

    /**
     * Gets a connection from the current configuration.
     *
     * @return the connection.
     * @throws ClassNotFoundException
     * @throws SQLException
     * @throws IllegalStateException if the current configuration has no database settings
     */
    public Connection getConnectionFromCurrentConfiguration() throws ClassNotFoundException, SQLException
    {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        DatabaseConfigInfo dbInfo = new DatabaseConfigLoader().loadConfig(config);
        if (dbInfo != null)
        {
            // Fails fast with the earlier error as cause. executionStarted does not clear the
            // error; it only lifts this check until the execution ends.
            if (!setupInProgress && lastConnectionError != null)
            {
                throw new SQLException("Connecting to database failed, see the cause", lastConnectionError);
            }
            try
            {
                return createConnection(dbInfo);
            }
            catch (SQLException e)
            {
                // Only SQLException is recorded; a ClassNotFoundException passes through and
                // leaves no block.
                lastConnectionError = e;
                throw e;
            }
        }
        else
        {
            throw new IllegalStateException(
                String.format("Cannot create a connection to HDS because there are no settings for the database in the current configuration %s/%s",
                              ConfigurationManager.getScopeName(config.getScope()), config.getName()));
        }
    }

    @Override
    public void executionFailed(String failingStepMessage, Throwable error, List<StepKey> executedSteps)
    {
        // Both end callbacks reset the state, so the first attempt after a setup is made fresh.
        setupInProgress = false;
        lastConnectionError = null;
    }

    @Override
    public void executionPhaseFinished(boolean serverWillRestart, List<StepKey> executedSteps) throws Exception
    {
        setupInProgress = false;
        lastConnectionError = null;
    }

    @Override
    public void executionStarted(List<StepKey> stepsToExecute)
    {
        setupInProgress = true;
    }

    @Override
    public void connectionCreated()
    {
        lastConnectionError = null;
    }
}
