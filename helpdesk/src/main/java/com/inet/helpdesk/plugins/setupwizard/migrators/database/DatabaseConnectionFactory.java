package com.inet.helpdesk.plugins.setupwizard.migrators.database;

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
 * This class is responsible to create database connections to configured HDS databases. After a failed connection attempt outside of a running setup
 * execution, further attempts fail with the last error until a connection was created elsewhere or the execution ends.
 */
@InternalApi
public class DatabaseConnectionFactory implements ConnectionCreationListener, SetupStepsExecutionListener {

    /**
     * Set from executionStarted until the execution finishes or fails. While it is set, every call
     * tries to connect, even after a failure.
     */
    private boolean migrating;

    /**
     * The last connection failure. It is cleared when a connection is created elsewhere, or when
     * an execution finishes or fails.
     */
    private SQLException lastError;

    /**
     * Creates a connection to the HDS database, using the inetpool connection pool.
     *
     * @return a connection for {@code dbInfo}
     */
    public Connection createConnection( DatabaseConfigInfo dbInfo ) throws ClassNotFoundException, SQLException {
        // make sure the driver class is loaded before we want to instantiate it
        LoaderUtils.classForName( dbInfo.getDriverClassName(), this );
        String url = dbInfo.getUrl();
        // ensure pool is used
        if( url.startsWith("jdbc:") && !url.startsWith("jdbc:inetpool:")) {
            url = "jdbc:inetpool:"+ url.substring(5);
        }
        return DriverManager.getConnection( url, dbInfo.getUser(), dbInfo.getDecodedPassword() );
    }

    /**
     * Creates a database connection, using the settings from the currently valid configuration. If a previous attempt failed and no setup execution
     * is running, the last error is thrown again as the cause.
     * <p>
     * The connection itself is created with {@link #createConnection(DatabaseConfigInfo)}.
     *
     * @return a connection with the configuration settings in the current config file/db.
     * @throws ClassNotFoundException in case the driver class of the new configuration isn't known
     * @throws SQLException in case the database connection could not be established with the configured settings
     */
    public Connection getConnectionFromCurrentConfiguration() throws ClassNotFoundException, SQLException {
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        DatabaseConfigInfo dbInfo = new DatabaseSettingsExtractor().extract( current );
        if( dbInfo != null ) {

            // do not execute probes after failure
            if( migrating || lastError == null ) {
                try {
                    return createConnection( dbInfo );
                } catch( SQLException e ) {
                    // This is stored even while migrating. Ending the execution clears it again.
                    lastError = e;
                    throw e;
                }
            } else {
                // Carrying the stored error as cause shows callers the original failure without
                // another connection attempt.
                throw new SQLException( "Connecting to database failed, see the cause", lastError );
            }
        }

        // Missing HDS settings are signalled unchecked, not as SQLException, so callers that only
        // catch SQL errors do not see this.
        throw new IllegalStateException(
            String.format( "Cannot create a connection to HDS because there are no settings for the database in the current configuration %s/%s",
                ConfigurationManager.getScopeName( current.getScope() ), current.getName() ) );
    }

    @Override
    public void executionFailed( String failingStepMessage, Throwable error, List<StepKey> executedSteps ) {
        // A failed execution also resets both fields, so the next attempt connects again.
        migrating = false;
        lastError = null;
    }

    @Override
    public void executionPhaseFinished( boolean serverWillRestart, List<StepKey> executedSteps ) throws Exception {
        // Both fields are reset, so attempts after the execution start without a blocking error.
        migrating = false;
        lastError = null;
    }

    @Override
    public void executionStarted( List<StepKey> stepsToExecute ) {
        migrating = true;
    }

    @Override
    public void connectionCreated() {
        lastError = null;
    }
}
