package com.inet.dbupdater.dbconnection;

import com.inet.classloader.LoaderUtils;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Data Connection to a database
 */
public class DBConnection implements Cloneable {
    /**
     * URL used to connect to the database
     */
    private String jdbcUrl;

    /**
     * Username to connect to database
     */
    private String jdbcUser;

    /**
     * Password to connect to database
     */
    private String jdbcPassword;

    /**
     * JDBC driver class to load
     */
    private String jdbcDriverClass;

    /**
     * the current connection to database
     */
    private Connection connection;

    /**
     * Shared statement reused by createStatement and the execute methods; at most one is cached
     * per instance.
     */
    private Statement statement;

    /**
     * the database that should be used for the connection
     */
    private String databaseName;

    private String accountUser;

    private String accountPassword;

    private static Logger logger = LogManager.getLogger( "DB Updater" );

    /**
     * constructor
     */
    public DBConnection() {
    }

    /**
     * constructor
     */
    public DBConnection( Connection openConnection ) {
        // Wraps an already open connection; the JDBC fields stay null, so openConnection is not
        // needed before use.
        this.connection = openConnection;
    }

    /**
     * @return the username for account
     */
    public String getAccountUser() {
        return accountUser;
    }

    /**
     * Sets the username for the account
     *
     * @param accountUser the username
     */
    public void setAccountUser( String accountUser ) {
        this.accountUser = accountUser;
    }

    /**
     * @return the password for the account
     */
    public String getAccountPassword() {
        return accountPassword;
    }

    /**
     * Sets the password for the account
     *
     * @param accountPassword the password
     */
    public void setAccountPassword( String accountPassword ) {
        this.accountPassword = accountPassword;
    }

    /**
     * @return the class name of the jdbc driver
     */
    public String getJdbcDriverClass() {
        return jdbcDriverClass;
    }

    /**
     * sets the class name of the jdbc driver
     *
     * @param jdbcDriverClass the class name
     */
    public void setJdbcDriverClass( String jdbcDriverClass ) {
        this.jdbcDriverClass = jdbcDriverClass;
    }

    /**
     * @return the jdbc password
     */
    public String getJdbcPassword() {
        return jdbcPassword;
    }

    /**
     * Sets the jdbc password
     *
     * @param jdbcPassword the password
     */
    public void setJdbcPassword( String jdbcPassword ) {
        this.jdbcPassword = jdbcPassword;
    }

    /**
     * @return the url used by jdbc
     */
    public String getJdbcUrl() {
        return jdbcUrl;
    }

    /**
     * sets the url used by jdbc
     *
     * @param jdbcUrl the url
     */
    public void setJdbcUrl( String jdbcUrl ) {
        this.jdbcUrl = jdbcUrl;
    }

    /**
     * @return the jdbc user
     */
    public String getJdbcUser() {
        return jdbcUser;
    }

    /**
     * sets the jdbc user
     *
     * @param jdbcUser the user
     */
    public void setJdbcUser( String jdbcUser ) {
        this.jdbcUser = jdbcUser;
    }

    /**
     * opens the connection to database and activates the set database on it
     *
     * @param dbinfo database specific infos object
     * @return the connection or null if it was not possible to connect to database
     */
    public Connection openConnection( DatabaseInfos dbinfo ) {
        //load the driver class if needed
        if( jdbcDriverClass != null ) {
            // Any failure to load or register the driver is logged only; the connection is still
            // attempted with the drivers DriverManager already knows.
            try {
                //load the jdbc driver class
                Class<Driver> driverClass = LoaderUtils.classForName( this.jdbcDriverClass, this );

                //register the driver with JdbcManager
                DriverManager.registerDriver( driverClass.newInstance() );
            } catch( Throwable ex ) {
                //catch exceptions that fails to instantiate classes
                DBConnection.logger.error( ex );
            }
        }

        //load the jdbc-odbc bridge driver to allow to load non jdbc connections
        try {
            // Only loading is attempted here, and every failure is ignored.
            LoaderUtils.classForName( "sun.jdbc.odbc.JdbcOdbcDriver", this );
        } catch( Throwable t ) {
            // only try to load, do nothing on problems
        }

        //open the connection
        this.logger.debug( "try to open the connection to " + jdbcUrl + " with user " + jdbcUser );
        try {
            // On failure the field keeps its previous value, so an earlier connection may be
            // returned; null comes back only if none is held.
            connection = DriverManager.getConnection( jdbcUrl, jdbcUser, jdbcPassword );

            //log messages and informations about the connection
            DBConnection.logger.info( "Connection established." );
            try {
                DatabaseMetaData metaData = connection.getMetaData();
                DBConnection.logger.info( "DatabaseProductName:      " + metaData.getDatabaseProductName() );
                DBConnection.logger.info( "DatabaseProductVersion:   " + metaData.getDatabaseProductVersion() );
                DBConnection.logger.info( "DriverName:               " + metaData.getDriverName() );
                DBConnection.logger.info( "DriverVersion:            " + metaData.getDriverVersion() );
            } catch( Throwable t ) {
                //failing meta data should not cancel processing
                DBConnection.logger.error( t );
            }
        } catch( SQLException e ) {
            this.logger.warn( "Connection not possible" );
            this.logger.warn( e );
        }

        //if the database to use is set, it has to be activated to ensure all other calls are on the right database
        if( connection != null && dbinfo != null && databaseName != null ) {
            try {
                // A failed activation is logged only; the connection is still returned and may
                // point at the default database.
                dbinfo.activateDatabase( connection, databaseName );
            } catch( SQLException e ) {
                DBConnection.logger.error( e );
            }
        }
        return connection;
    }

    /**
     * @return the connection to database
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * closes the connection to jdbc
     */
    public void closeConnection() {
        //close the connection, if the connection was opened
        try {
            // The statement is closed before its connection; both share one try, so an exception
            // from the statement skips closing the connection.
            if( statement != null ) {
                statement.close();
                this.statement = null;
            }
            // A connection that is already closed keeps its reference.
            if( connection != null && !connection.isClosed() ) {
                connection.close();
                connection = null;
            }
        } catch( SQLException e ) {
            DBConnection.logger.error( e );
        }
    }

    /**
     * close a statement
     *
     * @param statement the statement (can be null)
     */
    public void close( Statement statement ) {
        // A null argument means the cached statement.
        if( statement == null )
            statement = this.statement;
        if( statement != null ) {
            try {
                statement.close();
            } catch( SQLException e2 ) {
                //close on a closed connection throws an exception
            }
        }
        // The cache is cleared only when the closed statement is the cached one; closing any other
        // statement leaves it in place.
        if( statement == this.statement )
            this.statement = null;
    }

    /**
     * creates a statement
     *
     * @return the statement or null if there is no connections for it.
     */
    public Statement createStatement() {
        if( statement != null ) {
            try {
                // getWarnings serves as a probe: it throws on a closed statement, which drops the
                // cached one so a fresh statement is created below.
                statement.getWarnings();
            } catch( SQLException e ) {
                this.statement = null;
            }
        }
        if( statement == null ) {
            if( connection != null ) {
                try {
                    statement = connection.createStatement();
                } catch( SQLException e ) {
                    DBConnection.logger.error( e );
                }
            }
        }

        // Null when there is no connection or creation failed.
        return statement;
    }

    /**
     * creates a statement, which can create an updatable forward only resultset
     *
     * @return the Statement
     */
    public Statement createUpdatableStatement() {
        // The cached statement is always closed and replaced, so later createStatement calls and
        // the execute methods reuse this updatable one.
        if( statement != null ) {
            try {
                statement.close();
            } catch( SQLException e ) {
            }
            statement = null;
        }
        if( statement == null ) {
            if( connection != null ) {
                try {
                    statement = connection.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE );
                } catch( SQLException e ) {
                    DBConnection.logger.error( e );
                    DBConnection.logger.error( "Message: " + e.getMessage() );
                }
            }
        }

        return statement;
    }

    /**
     * executes the statement.
     *
     * @param sql the statement
     * @return the Resultset
     * @throws SQLException
     */
    public ResultSet executeQuery( String sql ) throws SQLException {
        this.logger.debug( sql );
        try {
            // All three execute methods run on the single cached statement, so a new call closes
            // the ResultSet of an earlier executeQuery. Without a connection createStatement
            // returns null and this fails with a NullPointerException instead of an SQLException.
            return createStatement().executeQuery( sql );
        } catch( SQLException e ) {
            DBConnection.logger.error( "Exception executing: " + sql + ": " + e.getMessage() );
            throw e;
        }
    }

    /**
     * executes the statement
     *
     * @param sql the statment
     * @return true if the first result is a rowset
     * @throws SQLException
     */
    public boolean execute( String sql ) throws SQLException {
        this.logger.debug( sql );
        try {
            return createStatement().execute( sql );
        } catch( SQLException e ) {
            DBConnection.logger.error( "Exception executing: " + sql + ": " + e.getMessage() );
            throw e;
        }
    }

    /**
     * execute a update statement
     *
     * @param sql the statement
     * @return counted rows
     * @throws SQLException
     */
    public int executeUpdate( String sql ) throws SQLException {
        this.logger.debug( sql );
        try {
            return createStatement().executeUpdate( sql );
        } catch( SQLException e ) {
            DBConnection.logger.error( "Exception executing: " + sql + ": " + e.getMessage() );
            throw e;
        }
    }

    /**
     * creates a prepared statement
     *
     * @param sql the statment for prepare
     * @return the PrepredStatement
     */
    public PreparedStatement prepareStatement( String sql ) {
        try {
            if( connection == null ) {
                return null;
            }
            // The prepared statement is not cached; the caller owns and closes it. Null is
            // returned without a connection or on failure.
            return connection.prepareStatement( sql );
        } catch( SQLException e ) {
            DBConnection.logger.error( e );
        }
        return null;
    }

    /**
     * @return the name of database that should be connected to
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * sets the name of database that should be connected to
     *
     * @param databaseName the database name
     */
    public void setDatabaseName( String databaseName ) {
        this.databaseName = databaseName;
    }

    /**
     * Clones the object (without connection)
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DBConnection obj = (DBConnection)super.clone();
        obj.setDatabaseName( this.databaseName );
        obj.setJdbcDriverClass( this.jdbcDriverClass );
        obj.setJdbcPassword( this.jdbcPassword );
        obj.setJdbcUrl( this.jdbcUrl );
        obj.setJdbcUser( this.jdbcUser );
        // super.clone already copied every field; only the connection and the cached statement are
        // reset, so the clone must call openConnection before use.
        obj.connection = null;
        obj.statement = null;
        return obj;
    }
}
