/*
 * Hands out JDBC connections, stored-command callables and connection tests, mostly by passing the
 * work to the JJServer given at construction. A request for the HDS database that the server
 * cannot serve falls back to a direct DriverManager connection built from the stored database
 * configuration. Each HDS attempt records in hdsValid whether the server path worked. A null
 * database name is treated as HDS.
 */
package com.inet.helpdesk.data;

import com.inet.classloader.LoaderUtils;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.jj.srv.JJServer;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;
import com.inet.lib.json.Json;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import srv.ServerUtilities;

public class ConnectionFactoryImpl implements ConnectionFactory {

    private final JJServer jjServer;

    /**
     * Null until the first HDS connection attempt, then true or false depending on whether the
     * server handed out the last HDS connection; the configuration fallback never sets it to true.
     */
    private Boolean hdsValid;

    public ConnectionFactoryImpl(JJServer jjServer) {
        this.jjServer = jjServer;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection("HDS");
    }

    @Override
    public boolean isHelpDeskDatabaseConnectionValid() {
        // Probes only when no attempt has been made yet. If the server path fails but the
        // configuration fallback succeeds, the result is still false, because the flag reflects
        // the server path alone.
        if (hdsValid == null) {
            // opening a connection sets hdsValid as a side effect
            try (Connection con = getConnection()) {
            } catch (SQLException e) {
                return false;
            }
        }
        return hdsValid;
    }

    @Override
    public Connection getConnection(String database) throws SQLException {
        if (database == null) {
            database = "HDS";
        }
        try {
            Connection connection = jjServer.getConnection(database);
            if (database.equals("HDS")) {
                hdsValid = true;
            }
            return connection;
        } catch (SQLException exc) {
            if (database.equals("HDS")) {
                hdsValid = false;
                // The original exception is passed on so the fallback can rethrow it when there is
                // no usable HDS configuration.
                return getConnectionFromConfiguration(exc);
            } else {
                throw exc;
            }
        }
    }

    private Connection getConnectionFromConfiguration(SQLException originalException) throws SQLException {
        // In recovery mode the recovery configuration is preferred; if it is absent, or recovery
        // mode is off, the current configuration is used.
        Configuration config = ConfigurationManager.isRecoveryMode()
                ? ConfigurationManager.getInstance().get(ConfigurationManager.getRecoveryConfiguration())
                : null;
        if (config == null) {
            config = ConfigurationManager.getInstance().getCurrent();
        }
        String dbConfigs = config.get(HDConfigKeys.DB_CONFIGS.getKey());
        if (dbConfigs == null || dbConfigs.isEmpty()) {
            throw originalException;
        }

        DatabaseConfigInfoList list = (DatabaseConfigInfoList)new Json().fromJson(dbConfigs, DatabaseConfigInfoList.class);
        DatabaseConfigInfo dbInfo = list.get("HDS");
        if (dbInfo == null) {
            throw originalException;
        }
        try {
            // Loads the configured driver class so DriverManager can find it; a missing class
            // surfaces as an SQLException.
            LoaderUtils.classForName(dbInfo.getDriverClassName(), this);
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }
        String url = dbInfo.getUrl();
        if (url.startsWith("jdbc:") && !url.startsWith("jdbc:inetpool:")) {
            url = "jdbc:inetpool:" + url.substring(5);
        }
        return DriverManager.getConnection(url, dbInfo.getUser(), dbInfo.getDecodedPassword());
    }

    @Override
    public Object getCommand(String cmd) {
        return jjServer.getCommand(cmd);
    }

    @Override
    public CallableStatement getCallableStatement(String commandName, Connection con) throws SQLException {
        Object command = getCommand(commandName);
        if (command == null || !(command instanceof JavaCommandFactory)) {
            throw new SQLException("There is no suitable callable command '" + commandName + "' registered");
        }
        JavaCommandFactory javaCommandFactory = (JavaCommandFactory)command;
        if (con == null) {
            throw new SQLException("Failed to aquire a connection to the server database.");
        }
        // The prepared command is returned as the CallableStatement; if preparing it as a call
        // fails, it is prepared as a plain command instead, and a failure there propagates to the
        // caller.
        try {
            JavaCommand prepareCallCommand = javaCommandFactory.prepareCallCommand(con);
            return prepareCallCommand;
        } catch (SQLException e) {
            JavaCommand prepareCommand = javaCommandFactory.prepareCommand(con);
            return prepareCommand;
        }
    }

    @Override
    public String testDBConnection(String url, String pwd, String user, String driverClassName, String databaseName) {
        return testDBConnection(url, pwd, user, driverClassName, databaseName, true);
    }

    @Override
    public String testDBConnection(String url, String pwd, String user, String driverClassName, String databaseName, boolean logOnErrorLevel) {
        return ServerUtilities.testDB(url, pwd, user, driverClassName, databaseName, logOnErrorLevel);

    }
}
