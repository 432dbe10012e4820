package com.inet.dbupdater.dbconnection;

import com.inet.classloader.LoaderUtils;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Connection to a jdbc database
 */
public class DBConnection implements Cloneable {

    private String jdbcUrl;

    private String jdbcUser;

    private String jdbcPassword;

    private String jdbcDriverClass;

    private Connection connection;

    private Statement statement;

    private String databaseName;

    private String accountUser;

    private String accountPassword;

    private static Logger logger = LogManager.getLogger( "DB Updater" );

    /**
     * Empty Connection
     *
     */
    public DBConnection() {
        // first open the connection after setting the parameters.
    }

    /**
     * Create a new connection for an open connection(not cloned!).
     *
     * @param openConnection the open connection
     */
    public DBConnection( Connection openConnection ) {
        this.connection = openConnection;
    }

    /**
     * @return the accountUser
     */
    public String getAccountUser() {
        return accountUser;
    }

    /**
     * Account with admin rights
     *
     * @param accountUser the accountUser to set
     */
    public void setAccountUser( String accountUser ) {
        this.accountUser = accountUser;
    }

    /**
     * @return the accountPassword
     */
    public String getAccountPassword() {
        return accountPassword;
    }

    /**
     * Account with admin rights
     *
     * @param accountPassword the accountPassword to set
     */
    public void setAccountPassword( String accountPassword ) {
        this.accountPassword = accountPassword;
    }

    /**
     * @return the jdbcDriverClass
     */
    public String getJdbcDriverClass() {
        return jdbcDriverClass;
    }

    /**
     * @param jdbcDriverClass the jdbcDriverClass to set
     */
    public void setJdbcDriverClass( String jdbcDriverClass ) {
        this.jdbcDriverClass = jdbcDriverClass;
    }

    /**
     * @return the jdbcPassword
     */
    public String getJdbcPassword() {
        return jdbcPassword;
    }

    /**
     * @param jdbcPassword the jdbcPassword to set
     */
    public void setJdbcPassword( String jdbcPassword ) {
        this.jdbcPassword = jdbcPassword;
    }

    /**
     * @return the jdbcUrl
     */
    public String getJdbcUrl() {
        return jdbcUrl;
    }

    /**
     * @param jdbcUrl the jdbcUrl to set
     */
    public void setJdbcUrl( String jdbcUrl ) {
        this.jdbcUrl = jdbcUrl;
    }

    /**
     * @return the jdbcUser
     */
    public String getJdbcUser() {
        return jdbcUser;
    }

    /**
     * @param jdbcUser the jdbcUser to set
     */
    public void setJdbcUser( String jdbcUser ) {
        this.jdbcUser = jdbcUser;
    }

    /**
     * create the connection to the database. Try to load the driver class for the driver manager if defined in
     * {@link #setJdbcDriverClass(String)}.
     *
     * @param dbinfo the DatabaseInfo for the database in use or null
     * @return the new connection
     */
    public Connection openConnection( DatabaseInfos dbinfo ) {
        boolean connect = false;
        try {
            // The connection is opened when none exists or it is closed. A failing isClosed() is
            // treated as closed.
            connect = connection == null || connection.isClosed();
        } catch( SQLException e ) {
            connect = true;
        }
        if( connect ) {
            if( jdbcDriverClass != null ) {
                try {
                    Class<Driver> driverClass = LoaderUtils.classForName( jdbcDriverClass, this );
                    // Registering an instance explicitly makes the driver known to DriverManager
                    // even when it was loaded through another class loader. Failures are only
                    // logged, and the connect attempt still follows.
                    DriverManager.registerDriver( driverClass.newInstance() );
                } catch( Throwable th ) {
                    logger.error( th );
                }
            }

            try {
                // This only tries to load the ODBC bridge class. A missing class is ignored.
                LoaderUtils.classForName( "sun.jdbc.odbc.JdbcOdbcDriver", this );
            } catch( Throwable e ) {
                // do not output an exception if the driver is not found. Problems in connections to a database will follow
            }
            logger.debug( "try to open the connection to " + jdbcUrl + " with user " + jdbcUser );
            try {
                connection = DriverManager.getConnection( jdbcUrl, jdbcUser, jdbcPassword );
                logger.info( "Connection established." );
                try {
                    DatabaseMetaData metaData = connection.getMetaData();
                    logger.info( "DatabaseProductName:      " + metaData.getDatabaseProductName() );
                    logger.info( "DatabaseProductVersion:   " + metaData.getDatabaseProductVersion() );
                    logger.info( "DriverName:               " + metaData.getDriverName() );
                    logger.info( "DriverVersion:            " + metaData.getDriverVersion() );
                } catch( Throwable t ) {
                    logger.error( t ); // not critical
                }
            } catch( SQLException e ) {
                logger.warn( "Connection not possible" );
                logger.warn( e );
                // Callers must check for null; connection errors are only logged.
                return null;
            }
        }
        // This also runs for an already open connection, so every call re-activates the configured
        // database. Activation errors are logged at debug level only.
        if( dbinfo != null && databaseName != null ) {
            // activate the configured database on the connection
            try {
                dbinfo.activateDatabase( dbinfo.getDBConnection(), connection, databaseName );
            } catch( SQLException e ) {
                logger.debug( e );
            }
        }
        return connection;
    }

    /**
     * @return the open connection.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Close {@link #getConnection()} and the owned {@link #createUpdatableStatement()}.
     *
     */
    public void closeConnection() {
        try {
            // The owned statement is closed before its connection.
            if( statement != null ) {
                try {
                    statement.close();
                } catch( SQLException e ) {
                    logger.error( e );
                }
                statement = null;
            }
            if( connection != null && !connection.isClosed() ) {
                try {
                    // java.net.URL usually rejects the jdbc: scheme, and then the full JDBC URL is
                    // logged instead of the host.
                    logger.debug( "Closing connection to " + new URL( jdbcUrl ).getHost() );
                } catch( Exception e ) {
                    logger.debug( "Closing connection to " + jdbcUrl );
                }
                connection.close();
                // Clearing the field lets the next openConnection() reconnect.
                connection = null;
            }
        } catch( SQLException e ) {
            // exceptions when closing the connection are only logged
            logger.error( e );
        }
    }

    /**
     * Clean up {@link #getConnection()} owned statement instance.
     *
     * @param statement the statement to close created with {@link #createStatement()} or null for the
     *            {@link #getConnection()} owned statement.
     */
    public void close( Statement statement ) {
        // Passing null means the owned statement. The field is cleared only when the closed
        // statement is the owned one.
        if( statement == null ) {
            statement = this.statement;
        }
        if( statement != null ) {
            try {
                statement.close();
            } catch( SQLException e ) {
                // do nothing
            }
        }
        if( statement == this.statement ) {
            this.statement = null;
        }
    }

    /**
     * Create and store a Statement for later usage in the owner. This must be used {@link Statement#close()} after
     * usage.
     *
     * @return the created statement.
     */
    public Statement createStatement() {
        if( statement != null ) {
            try {
                // getWarnings() serves as a probe: if it throws, for example on a closed
                // statement, a new one is created.
                statement.getWarnings();
            } catch( SQLException e ) {
                statement = null;
            }
        }
        if( statement == null && connection != null ) {
            try {
                statement = connection.createStatement();
            } catch( SQLException e ) {
                logger.error( e );
            }
        }
        // All execute methods share this one statement. Running another statement on it closes a
        // ResultSet returned earlier by executeQuery(). The result is null when no connection is
        // open or creation failed.
        return statement;
    }

    /**
     * Create and store a full updatable Statement for later usage in the owner. This must be used
     * {@link Statement#close()} after usage.
     *
     * @return the created statement.
     */
    public Statement createUpdatableStatement() {
        // This replaces the owned statement and closes the old one, along with any result set
        // still open from it.
        if( statement != null ) {
            try {
                statement.close();
            } catch( SQLException e ) {
                // do nothing
            }
            statement = null;
        }
        if( statement == null && connection != null ) {
            try {
                statement = connection.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE );
            } catch( SQLException e ) {
                logger.error( e );
                logger.error( "Message: " + e.getMessage() );
            }
        }
        return statement;
    }

    /**
     * Execute a sql query from {@link #getConnection()}. The statement is not closed by this method.
     *
     * @param sql the statement
     * @return the result
     * @exception SQLException
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "internal api" )
    public ResultSet executeQuery( String sql ) throws SQLException {
        logger.debug( sql );
        try {
            return createStatement().executeQuery( sql );
        } catch( SQLException e ) {
            logger.debug( "Exception executing: " + sql + ": " + e.getMessage() );
            throw e;
        }
    }

    /**
     * Execute a sql query from {@link #getConnection()}. The statement is not closed by this method.
     *
     * @param sql the statement
     * @return the result
     * @exception SQLException
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "internal api" )
    public boolean execute( String sql ) throws SQLException {
        logger.debug( sql );
        try {
            return createStatement().execute( sql );
        } catch( SQLException e ) {
            logger.debug( "Exception executing: " + sql + ": " + e.getMessage() );
            throw e;
        }
    }

    /**
     * Execute a sql update from {@link #getConnection()}.
     *
     * @param sql the statement
     * @return the number of updates
     * @exception SQLException
     */
    public int executeUpdate( String sql ) throws SQLException {
        // The SQL is logged in full. Use the two-argument form for statements that contain
        // passwords.
        return executeUpdate( sql, sql );
    }

    /**
     * Execute a sql update from {@link #getConnection()}.
     *
     * @param sql the statement
     * @param logStatement the logstatement (may be without passwords)
     * @return the number of updates
     * @exception SQLException
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "internal api" )
    public int executeUpdate( String sql, String logStatement ) throws SQLException {
        logger.debug( logStatement );
        try {
            return createStatement().executeUpdate( sql );
        } catch( SQLException e ) {
            logger.debug( "Exception executing: " + logStatement + ": " + e.getMessage() );
            throw e;
        }
    }

    /**
     * Create a PreparedStatement.
     *
     * @param sql
     * @return the statement or null
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "internal api" )
    public PreparedStatement prepareStatement( String sql ) {
        try {
            if( connection == null ) {
                return null;
            }
            // The caller owns the returned statement. closeConnection() does not close it.
            return connection.prepareStatement( sql );
        } catch( SQLException e ) {
            logger.error( e );
        }
        return null;
    }

    /**
     * The database name.
     *
     * @return the name or null
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * The database name.
     *
     * @param databaseName for the next execution
     */
    public void setDatabaseName( String databaseName ) {
        // This is only a warning. The name takes effect on the next openConnection() through
        // activateDatabase().
        if( connection != null ) {
            logger.warn( "Changing the database while a connection is active is discouraged" );
        }
        this.databaseName = databaseName;
    }

    /**
     * clone with a closed connection.
     *
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone() already copies all fields, including the account credentials. Connection
        // and statement are cleared so the clone opens its own.
        DBConnection obj = (DBConnection)super.clone();
        obj.setDatabaseName( this.databaseName );
        obj.setJdbcDriverClass( this.jdbcDriverClass );
        obj.setJdbcPassword( this.jdbcPassword );
        obj.setJdbcUrl( this.jdbcUrl );
        obj.setJdbcUser( this.jdbcUser );
        obj.connection = null;
        obj.statement = null;
        return obj;
    }
}
