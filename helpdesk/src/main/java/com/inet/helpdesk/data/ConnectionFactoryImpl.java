/*
 * Supplies JDBC connections for the help desk from named database entries in the configuration,
 * with "HDS" as the default name. A request first reuses any open connection bound to the current
 * transaction, wrapped so that close is ignored. Otherwise it resolves the named entry, loads its
 * driver, routes the URL through the "jdbc:inetpool:" prefix, and wraps the result so every
 * created statement gets a 30-second query timeout. HDS attempts record their outcome in hdsValid,
 * which the validity check reads. Other methods open connections from ad hoc parameters and
 * prepare callable statements from commands registered with the server.
 */
package com.inet.helpdesk.data;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigurationManager;
import com.inet.config.RecoveryConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import srv.ServerUtilities;
import com.inet.jj.srv.JavaCommandFactory;
import java.sql.CallableStatement;

public class ConnectionFactoryImpl implements ConnectionFactory {

    /**
     * get() is called at every connection attempt to read the list of named database entries.
     */
    private static final RecoveryConfigValue<DatabaseConfigInfoList> DATABASE_CONNECTION_INFOS =
            new RecoveryConfigValue<DatabaseConfigInfoList>(HDConfigKeys.DB_CONFIGS);

    /**
     * In seconds, as expected by Statement.setQueryTimeout.
     */
    private static final int DEFAULT_QUERY_TIMEOUT = 30; // in seconds
    /**
     * Null until an HDS connection has been attempted outside a transaction, then true or false
     * from the latest such attempt.
     */
    private Boolean hdsValid;

    /**
     * {@inheritDoc}
     */
    @Override
    public Connection getConnection() throws SQLException {
        return getConnection("HDS");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHelpDeskDatabaseConnectionValid() {
        // A probe connection is opened only while no HDS attempt has been recorded. After that,
        // the stored result of the most recent attempt is returned without connecting.
        if (hdsValid == null) {
            try {
                final Connection con = getConnection();
                // Closing releases a newly opened connection. If the transaction connection came
                // back, the proxy makes close a no-op and hdsValid stays null.
                if (con != null) {
                    con.close();
                }
            } catch (SQLException e) {
                // expected might not be ready
                return false;
            }
        }
        // Still null only when the probe got the open transaction connection, so it counts as valid.
        return !Boolean.FALSE.equals(hdsValid);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Connection getConnection(String database) throws SQLException {
        // Help center mode refuses every request, before any transaction reuse or configuration
        // lookup.
        if (ConfigurationManager.isHelpCenterMode()) {
            throw new SQLException("No connection in help center mode");
        }

        // access inside the same transaction can cause database locking with in memory databases
        final Connection alreadyExistingConnection = ConnectionFactory.getCurrentConnectionWithTransaction();
        // This path returns the transaction's connection whatever database name was asked for, and
        // it leaves hdsValid unchanged.
        if (alreadyExistingConnection != null && !alreadyExistingConnection.isClosed()) {
            // create a proxy which will not close the returned connection
            // but leave that responsibility to the caller method
            Connection nonCloseableConnection = (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(),
                                                                                   new Class[]{Connection.class},
                                                                                   ( proxy, method, methodArgs ) -> {
                                                                                       // Only close is swallowed. Every other call,
                                                                                       // including commit and rollback, reaches the shared
                                                                                       // transaction connection.
                                                                                       if (method.getName()
                                                                                               .equals("close")) {
                                                                                           return null;
                                                                                       }
                                                                                       return method.invoke(
                                                                                                            alreadyExistingConnection,
                                                                                                            methodArgs);
                                                                                   });
            return nonCloseableConnection;
        }

        // A null name is treated as "HDS", so it also updates hdsValid.
        if (database == null) {
            database = "HDS";
        }
        if (database.equals("HDS")) {
            try {
                Connection connection = wrappedConnectionWithDefaultQueryTimeout(getConnectionFromConfiguration("HDS"));
                // Set only after the connection and its wrapper exist, so a true value means a
                // real connection was obtained.
                hdsValid = true;
                return connection;
            } catch (SQLException e) {
                // The failure is recorded before the exception is rethrown, so the validity check
                // reports false without a new attempt.
                hdsValid = false;
                throw e;
            }
        } else {
            // Connections for other names never touch hdsValid.
            return wrappedConnectionWithDefaultQueryTimeout(getConnectionFromConfiguration(database));
        }
    }

    /**
     * Creates a proxy for the given connection and sets the DEFAULT_QUERY_TIMEOUT to every
     * {@link Statement} created by this connection
     * 
     * @param connection the original connection
     * @return the new connection that must be used for query processing
     */
    protected Connection wrappedConnectionWithDefaultQueryTimeout( final Connection connection )
    {
        // Every Connection method goes through this handler, but only the statement factories are
        // treated specially.
        final Connection wrappedConnection =
                            (Connection)Proxy.newProxyInstance( Connection.class.getClassLoader(),
                                                                new Class[]{ Connection.class },
                                                                ( proxy, method, methodArgs ) -> {
                                                                    try
                                                                    {
                                                                        // set the query timeout any statement after creation
                                                                        String methodName = method.getName();
                                                                        if( methodName.equals( "createStatement" )
                                                                            || methodName.equals( "prepareStatement" )
                                                                            || methodName.equals( "prepareCall" ) )
                                                                        {
                                                                            // Matching by name covers every overload of the
                                                                            // three methods, whatever their arguments.
                                                                            Statement st = (Statement)method.invoke( connection,
                                                                                                                    methodArgs );
                                                                            try
                                                                            {
                                                                                // A driver that rejects the timeout still returns
                                                                                // its statement. The failure is logged only at debug
                                                                                // level.
                                                                                st.setQueryTimeout( DEFAULT_QUERY_TIMEOUT );
                                                                            }
                                                                            catch( SQLException exc )
                                                                            {
                                                                                HDLogger.debug( exc );
                                                                                // driver does not support the query timeout
                                                                            }
                                                                            return st;
                                                                        }
                                                                        else
                                                                        {
                                                                            return method.invoke( connection,
                                                                                                  methodArgs );
                                                                        }
                                                                    }
                                                                    catch( InvocationTargetException ex )
                                                                    {
                                                                        // Rethrowing the real cause means callers see the
                                                                        // SQLException from the connection itself. Otherwise
                                                                        // the proxy would wrap it as an undeclared
                                                                        // throwable.
                                                                        throw ex.getTargetException();
                                                                    }
                                                                } );
        return wrappedConnection;
    }

    private Connection getConnectionFromConfiguration(String connName) throws SQLException {
        DatabaseConfigInfoList list = DATABASE_CONNECTION_INFOS.get();
        // A missing or empty list fails below with "No connection in DB Configuration.".
        if (list != null && !list.isEmpty()) {
            DatabaseConfigInfo dbInfo = list.get(connName);
            // A name without a configured entry fails with an SQLException before any driver work.
            if (dbInfo == null) {
                throw new SQLException("No HDS connection in Configuration.");
            }
            try {
                // The driver class is loaded by name first so that it is available to
                // DriverManager. A missing class surfaces as an SQLException with the original
                // cause.
                LoaderUtils.classForName(dbInfo.getDriverClassName(), this);
            } catch (ClassNotFoundException e) {
                throw new SQLException(e);
            }
            String url = dbInfo.getUrl();
            // URLs with this prefix get the lastUpdateCount=true parameter appended with "&",
            // unless the URL already contains that name.
            if (url.startsWith("jdbc:inetdae7:") && !url.contains("lastUpdateCount")) {
                url += "&lastUpdateCount=true";
            }
            if (url.startsWith("jdbc:") && !url.startsWith("jdbc:inetpool:")) {
                // substring(5) drops "jdbc:", so "jdbc:xyz:db" becomes "jdbc:inetpool:xyz:db".
                // URLs that already use the pool prefix, or are not JDBC URLs, stay as they are.
                url = "jdbc:inetpool:" + url.substring(5);
            }
            // The properties come from the final rewritten URL, the user, the decoded password and
            // the driver class.
            Properties props = ServerUtilities.generateConnectionProperties(url, dbInfo.getUser(),
                                                                            dbInfo.getDecodedPassword(),
                                                                            dbInfo.getDriverClassName());
            return DriverManager.getConnection(url, props);
        } else {
            throw new SQLException("No connection in DB Configuration.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String testDBConnection(String url, String pwd, String user, String driverClassName, String databaseName) {
        return ServerUtilities.testDB(url, pwd, user, driverClassName, databaseName, false);
    }

    /**
     * {@inheritDoc}
     * 
     * @throws SQLException
     */
    @Override
    public Connection getConnection(String url, String pwd, String user, String driverClassName, String databaseName)
            throws SQLException {
        // Unlike the named path, this uses the URL as given: no pool prefix, no query timeout
        // wrapper, no transaction reuse and no explicit driver loading.
        Properties props = ServerUtilities.generateConnectionProperties(url,
                                                                        user,
                                                                        pwd,
                                                                        driverClassName);
        return DriverManager.getConnection(url, props);
    }

    @Override
    public Object getCommand(String cmd) {
        return ServerUtilities.getJJServer().getCommand(cmd);
    }

    @Override
    public CallableStatement getCallableStatement(String commandName, Connection con) throws SQLException {
        Object command = getCommand(commandName);
        // Only commands that are JavaCommandFactory instances can produce a statement here.
        // Unknown names and other command types fail the same way.
        if (command == null || !(command instanceof JavaCommandFactory)) {
            throw new SQLException("There is no suitable callable command '" + commandName + "' registered");
        }
        JavaCommandFactory javaCommandFactory = (JavaCommandFactory)command;
        // Checked after the command lookup, so an unknown command is reported even when the
        // connection is also null.
        if (con == null) {
            throw new SQLException("Failed to aquire a connection to the server database.");
        }
        try {
            return javaCommandFactory.prepareCallCommand(con);
        } catch (SQLException e) {
            // prepareCallCommand is tried first. If it throws, the exception is discarded and the
            // plain prepareCommand result is returned instead.
            return javaCommandFactory.prepareCommand(con);
        }
    }
}
