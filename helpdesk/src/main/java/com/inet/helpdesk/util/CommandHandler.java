/*
 * Opens and keeps named database connections to a helpdesk server, whose address is built from the
 * client's base URL. It hands out statement wrappers that count the executions running on each
 * connection. The constructor starts a background ConnectionTester that registers the HDS
 * connection, and waitForHelpDeskConnection blocks until that is done. getConnection is the
 * central path: on first use it creates and registers a connection through setConnection, and when
 * a ConnectObject reports itself invalid it calls reConnect. reConnect retries with a growing
 * pause; for the main connection it also reloads server settings and checks the version. A failed
 * version check sets versionConflict, and after that the getters and wrappers refuse to run work
 * on that connection.
 */
package com.inet.helpdesk.util;

import com.inet.helpdesk.Constants;
import com.inet.helpdesk.loader.ServerSettingsLoader;
import com.inet.jj.cli.JJConnection;
import com.inet.jj.cli.JJDriver;
import com.inet.jj.cli.JJPreparedStatement;
import com.inet.jj.cli.JJResultSet;
import com.inet.jj.cli.JJStatement;

import inet.HelpDeskClient;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;



/**
 * Keeps one ConnectObject per connection name in allConnections, shared by every thread that asks
 * for statements, and replaces its JDBC connection in place on reconnect.
 */
public class CommandHandler {

    /**
     * UNCONNECTED is set when a ConnectObject is built without a connection or is closed,
     * CONNECTED after a connect or reset, and CONNECTION_LOST from the start of reConnect until it
     * succeeds.
     */
    static public enum CONNECTION_STATE {
        UNCONNECTED, CONNECTED, CONNECTION_LOST
    }

    private static Logger logger = Logger.getLogger( CommandHandler.class.getName() );

    public static final String INVALID_CONNECTION_MESSAGE = "No valid Connection";

    /**
     * Used in seconds both as the DriverManager login timeout and as each statement's query
     * timeout.
     */
    public static final int CONNECTION_TIMEOUT = 30;

    /**
     * These names are both keys of allConnections and the database part of the connect string; the
     * main connection is recognized by finding "HDS" inside its connect string.
     */
    public static final String HD_CONNECTION = "HDS";
    public static final String SMS_CONNECTION = "SMS";

    /**
     * Static, so it is shared by all handlers; setConnection fills it once, from the metadata of
     * the first connection it registers.
     */
    private static String drvVersion;

    private URL baseUrl;
    private JJDriver drv;
    private Hashtable<String, ConnectObject> allConnections = new Hashtable<String, ConnectObject>();
    /**
     * Incremented on each first registration and on each successful reconnect, so it counts
     * connects made, not connections currently open.
     */
    private int connectionCount = 0;
    /**
     * Backoff factor shared by all connections: each failed reconnect attempt raises it (capped at
     * 40) and sleeps sleepCount * 250 ms, so the pause is at most 10 s.
     */
    private int sleepCount = 1;
    private HelpDeskClient instanz;
    private ConnectionTester tester;

    /**
     * The login timeout is set before the driver is first used. The tester is started last on the
     * pool, so HDS may be registered before or after the constructor returns.
     */
    public CommandHandler(HelpDeskClient instanz, ThreadPool pool, URL baseUrl)
    {
        this.instanz = instanz;
        this.baseUrl = baseUrl;
        if( HelpDeskClient.isDebugSession() )
            DriverManager.setLogWriter( new PrintWriter( System.out ) );
        DriverManager.setLoginTimeout( CONNECTION_TIMEOUT );
        drv = new JJDriver();
        tester = new ConnectionTester();
        pool.start( tester );
    }

    private String getConnectString(String dbname)
    {
        try
        {
            return "jdbc:inetjj:" + new URL( baseUrl + "konnekter/" ) + "?loglevel=warning" + ";" + dbname;
        }
        catch( Exception er )
        {
            // A URL that cannot be built is logged and yields null instead of an exception.
            HelpDeskClient.stacktraceOut( er, "CommandHandler", null );
            return null;
        }
    }

    public void waitForHelpDeskConnection()
    {
        // Polls every 100 ms until ConnectionTester or getConnection has registered the HDS
        // connection, or ConnectionTester has finished without it.
        while( allConnections.get( HD_CONNECTION ) == null && !tester.finished )
        {

            try
            {
                Thread.sleep( 100 );
            }
            catch( Throwable e )
            {
            }
        }

        // The tester has finished without registering HDS; its stored failure, if any, is printed.
        // The method returns normally either way, so callers still have to check the connection.
        if( allConnections.get( HD_CONNECTION ) == null )
        {
            tester.showException();
        }
    }

    /**
     * True only when a connection could be found, created or reconnected (with the error box
     * forced) and it has no version conflict.
     */
    public boolean checkConnection(String connectionName)
    {
        ConnectObject con;
        con = getConnection( connectionName, true );
        return (con != null && !con.versionConflict);
    }

    public StatementWrapper getStatement(String connectionName, boolean scrollable)
    {
        return getStatement( connectionName, scrollable, true );
    }

    /**
     * An SQLException while creating the statement is logged and the loop tries again, so the next
     * getConnection can see an invalid connection and reconnect. A missing or conflicting
     * connection leaves the loop as IllegalStateException.
     */
    public StatementWrapper getStatement(String connectionName, boolean scrollable, boolean forceErrorBox)
    {
        JJStatement jjst = null;
        ConnectObject conobj = null;
        while( jjst == null )
        {
            try
            {
                conobj = getConnection( connectionName, forceErrorBox );

                if( conobj == null || conobj.versionConflict )
                    throw new IllegalStateException( INVALID_CONNECTION_MESSAGE );
                if( scrollable )
                    jjst = (JJStatement)conobj.con.createStatement( java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                    java.sql.ResultSet.CONCUR_READ_ONLY );
                else
                    jjst = (JJStatement)conobj.con.createStatement();
                // Every statement, scrollable or not, gets CONNECTION_TIMEOUT seconds.
                jjst.setQueryTimeout( CONNECTION_TIMEOUT );
            }
            catch( SQLException ex )
            {

                HelpDeskClient.stacktraceOut( ex, "CommandHandler", null );
            }
        }
        // The wrapper keeps the ConnectObject so executions are counted and the version conflict
        // is checked again at execution time.
        return new StatementWrapper( conobj, jjst );
    }

    public PreparedStatementWrapper getPreparedStatement(String connectionName, String commandName,
                                                         int paramCount, boolean scrollable)
    {
        return getPreparedStatement( connectionName, commandName, paramCount, scrollable, true );
    }

    public PreparedStatementWrapper getPreparedStatement(String connectionName, String commandName,
                                                         int paramCount, boolean scrollable, boolean forceErrorBox)
    {
        JJPreparedStatement jjpst = null;
        ConnectObject conobj = null;
        // SQLException repeats the attempt when the connection was lost, so that getConnection
        // reconnects. A command that an open connection refuses would fail again, so that
        // failure escapes as IllegalStateException, as a missing or conflicting connection does.
        while( jjpst == null )
        {
            try
            {
                conobj = getConnection( connectionName, forceErrorBox );
                if( conobj == null || conobj.versionConflict )
                    throw new IllegalStateException( INVALID_CONNECTION_MESSAGE );
                if( scrollable )
                    jjpst = conobj.con.prepareCommand( commandName, paramCount,
                                                                            java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                            java.sql.ResultSet.CONCUR_READ_ONLY );
                else
                    jjpst = conobj.con.prepareCommand( commandName, paramCount );
                jjpst.setQueryTimeout( CONNECTION_TIMEOUT );
            }
            catch( SQLException ex )
            {
                HelpDeskClient.stacktraceOut( ex, "CommandHandler", null );
                // conobj is non-null here, because a null one is rejected by
                // IllegalStateException, not SQLException. If only setQueryTimeout failed, jjpst
                // is already set, so the loop ends and that statement is returned.
                if( jjpst == null && !conobj.con.isClosed() )
                    throw new IllegalStateException( ex );
            }
        }
        return new PreparedStatementWrapper( conobj, jjpst, commandName );
    }

    /**
     * Binds the ints to parameters 1..n in array order, e.g. {7, 3} sets parameter 1 to 7 and 2 to
     * 3. An SQLException is held until the statement has been closed and is then rethrown.
     */
    public void executePreparedStatement(String connectionName, String commandName, int[] parameter) throws SQLException
    {
        PreparedStatementWrapper pst = null;
        SQLException exep = null;
        try
        {
            pst = getPreparedStatement( connectionName, commandName, parameter.length, false );
            for( int i = 0; i < parameter.length; i++ )
            {
                pst.setInt( i + 1, parameter[i] );
            }
            pst.execute();
        }
        catch( SQLException e )
        {
            exep = e;
        }
        finally
        {
            try
            {
                // pst is still null when getPreparedStatement threw; the NullPointerException is
                // swallowed, so cleanup never hides the original exception.
                pst.close();
            }
            catch( Throwable r )
            {
            }
        }
        if( exep != null )
        {
            throw exep;
        }
    }

    /**
     * Runs the single-parameter query and returns column 1 of the first row as an int; exceptions
     * propagate once both objects have been closed.
     */
    public int executePreparedStatementQuery(String connectionName, String commandName, int parameter) throws SQLException
    {
        PreparedStatementWrapper pst = null;
        ResultSet rs = null;
        int result = 0;
        try
        {
            pst = getPreparedStatement( connectionName, commandName, 1, false );
            pst.setInt( 1, parameter );
            rs = pst.executeQuery();
            rs.next();
            result = rs.getInt( 1 );
        }
        finally
        {
            try
            {
                // rs or pst is null if an earlier step failed; catching Throwable keeps cleanup
                // from replacing the exception that is already propagating.
                rs.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                pst.close();
            }
            catch( Throwable e )
            {
            }
        }
        return result;
    }

    /**
     * Returns the ConnectObject's current connection. That is null when none could be made, and
     * also after a version conflict closed it.
     */
    public JJConnection getDBConnection(String connectionName)
    {
        ConnectObject conObj = getConnection( connectionName, true );
        if( conObj != null )
            return conObj.con;
        else
            return null;
    }

    /**
     * Creates the connection on first use and reconnects an invalid one. Only SQLException and
     * IOException are caught, so the result may be null and callers must check it.
     */
    private ConnectObject getConnection(String connectionName, boolean forceErrorBox)
    {
        ConnectObject conobj = allConnections.get( connectionName );
        String connectString;
        try
        {
            // Connecting and reconnecting can block for a long time (reConnect sleeps), so calls
            // from the Swing event thread are reported outside debug sessions.
            if( EventQueue.isDispatchThread() && !HelpDeskClient.isDebugSession() )
                System.err.println( "[CommandHandler]: Connection access in Event Queue" );
            if( conobj == null )
            {
                connectString = getConnectString( connectionName );
                logger.info( "connect: " + connectString );
                // Another thread may register the same name first; setConnection then closes this
                // new connection, and reading the table again returns whichever connection was
                // registered.
                setConnection( (JJConnection)drv.connect( connectString, new Properties() ), connectionName,
                               connectString );
                conobj = allConnections.get( connectionName );
            }
            else if( !conobj.isValid() )
            {
                // The lock and the repeated validity check stop concurrent callers from each
                // reconnecting: a second caller waits and then finds a valid connection.
                synchronized( conobj )
                {
                    if( !conobj.isValid() && !conobj.versionConflict )
                        reConnect( conobj, forceErrorBox );
                }
            }
        }
        catch( SQLException ex )
        {
            // HDS failures are not logged while that connection is absent or invalid; the tester
            // reports startup failures through showException instead.
            if( !HD_CONNECTION.equals( connectionName ) || (conobj != null && conobj.isValid()) )
                HelpDeskClient.stacktraceOut( ex, "CommandHandler", null );
        }
        catch( IOException ex )
        {
            HelpDeskClient.stacktraceOut( ex, "CommandHandler", null );
        }
        return conobj;
    }

    /**
     * Checks only the recorded state; isConnected additionally calls isValid, which may probe
     * con.isClosed().
     */
    public boolean isStateConnected(String connectionName)
    {
        ConnectObject conobj = allConnections.get( connectionName );
        return conobj != null && conobj.state == CONNECTION_STATE.CONNECTED;
    }

    public boolean isConnected(String connectionName)
    {
        if( isStateConnected( connectionName ) && allConnections.get( connectionName ).isValid() )
            return true;
        else
            return false;
    }

    /**
     * For the main connection with the flag set, handleConnectionLost runs before the first
     * attempt. Without it, the client is notified once sleepCount reaches 2, i.e. after the first
     * failed attempt and a 500 ms sleep, when sleepCount starts at 1.
     */
    private void reConnect(ConnectObject conobj, boolean forceImmediatelyBlocking) throws IOException
    {
        JJConnection connection;
        boolean mainConnection;

        conobj.state = CONNECTION_STATE.CONNECTION_LOST;
        connection = null;
        // The main connection is identified by "HDS" appearing anywhere in its connect string, not
        // by its table key.
        mainConnection = conobj.urlString.indexOf( HD_CONNECTION ) > -1;
        if( mainConnection && forceImmediatelyBlocking )
        {
            // Another caller may already have restored the connection while this one waited for
            // the lock.
            if( conobj.isValid() )
                return;
            if( instanz.isFullyInitialized() )
                instanz.handleConnectionLost();
        }

        // There is no attempt limit: the calling thread stays in this loop until the driver
        // returns a connection.
        while( connection == null )
        {
            logger.log( Level.WARNING, "try reconnect: " + conobj.urlString );
            try
            {
                connection = (JJConnection)drv.connect( conobj.urlString, new Properties() );
            }
            catch( SQLException sqlex )
            {
                HelpDeskClient.stacktraceOut( sqlex, "CommandHandler", null );
            }
            logger.log( Level.FINEST, "after reconnect: " + connection );
            if( connection == null )
            {
                // Successive failures sleep 500, 750, 1000 ms and so on, up to 40 * 250 = 10000
                // ms.
                if( sleepCount < 40 )
                    sleepCount++;
                try
                {
                    Thread.sleep( sleepCount * 250 );
                }
                catch( Exception e )
                {
                }

                if( mainConnection && !forceImmediatelyBlocking && sleepCount == 2 && instanz.isFullyInitialized() )
                {
                    instanz.handleConnectionLost();
                }
            }
        }
        // resetConnection closes the old connection first, then clears the invalid flag and the
        // running count.
        conobj.resetConnection( connection );
        connectionCount++;

        if( mainConnection )
        {
            // LoopCount is read before the settings are reloaded and again after; if the old value
            // was 0 or the new one is smaller (e.g. 5 then 2), a server restart is logged.
            int oldLoop = instanz.getSystemPropertyInt( "LoopCount", 0 );
            int newLoopCount = 0;
            boolean showError = true;

            // If the stored version is already invalid, settings are not reloaded and no dialog is
            // shown, but the conflict below is still recorded. If it becomes invalid only after
            // reloading, the error dialog appears.
            if( Constants.isValidVersion( instanz.getInstanceProperty( "CurrentVersion" ) ) )
            {
                ServerSettingsLoader serverLoader = new ServerSettingsLoader( instanz );
                serverLoader.loadServerPropertySettings();
                newLoopCount = instanz.getSystemPropertyInt( "LoopCount", 0 );
            }
            else
                showError = false;
            if( !Constants.isValidVersion( instanz.getInstanceProperty( "CurrentVersion" ) ) )
            {
                // The conflict is permanent for this ConnectObject: getConnection and
                // rebuildAllDatabaseConnections no longer reconnect it, and both wrappers throw
                // IllegalStateException.
                conobj.versionConflict = true;
                conobj.closeConnection();
                if( showError )
                {
                    instanz.showMajorError( "FehlerVersion",
                                            instanz.getInstanceProperty( "CurrentVersion" ),
                                            "22.4.265" );
                }
                return;
            }

            if( oldLoop == 0 || newLoopCount < oldLoop )
            {
                logger.log( Level.WARNING, "reconnected: " + conobj.urlString + " Server restart" );
            }

            // handleReconnect is queued on the Swing event thread, and only once the client is
            // fully initialized.
            if( instanz.isFullyInitialized() )
            {
                SwingUtilities.invokeLater( new Runnable()
                {
                    public void run()
                    {
                        instanz.handleReconnect();
                    }
                } );
            }
        }
        // After a successful reconnect the shared backoff starts again from the shortest pause.
        sleepCount = 1;
    }

    /**
     * Synchronized on the handler, so concurrent first connects for one name register exactly one
     * connection and the extra one is closed. Returns true only when this connection was
     * registered; failures are logged and give false.
     */
    private synchronized boolean setConnection(JJConnection con, String name, String connectString)
    {
        ConnectObject conobj;
        boolean retval = false;
        try
        {
            conobj = allConnections.get( name );
            if( conobj == null )
            {
                if( drvVersion == null )
                {
                    drvVersion = con.getMetaData().getDriverVersion();
                    HelpDeskClient.debugOut( this, "Konnekter Version: " + drvVersion, true );
                }
                connectionCount++;
                allConnections.put( name, new ConnectObject( con, connectString ) );
                HelpDeskClient.debugOut( this, "Got " + name + " Connection", true );
                retval = true;
            }
            else
            {
                con.close();
            }
        }
        catch( Exception er )
        {
            HelpDeskClient.stacktraceOut( er, "CommandHandler", null );
        }
        return retval;
    }

    public int getConnectionsCount()
    {
        return connectionCount;
    }

    /**
     * Rebuilds every connection except the main one and those with a version conflict. The true
     * flag affects only the main connection, which is excluded, and each reconnect blocks until
     * its server answers.
     */
    public void rebuildAllDatabaseConnections()
    {
        ConnectObject conobj;
        for( Enumeration<String> enumeration = allConnections.keys(); enumeration.hasMoreElements(); )
        {
            conobj = allConnections.get( enumeration.nextElement() );
            if( conobj.urlString.indexOf( HD_CONNECTION ) == -1 && !conobj.versionConflict )
            {
                conobj.closeConnection();
                synchronized( conobj )
                {
                    try
                    {
                        reConnect( conobj, true );
                    }
                    catch( IOException ex )
                    {
                        ex.printStackTrace();
                        HelpDeskClient.stacktraceOut( ex, "CommandHandler", instanz );
                    }
                }
            }
        }

    }

    /**
     * Closes each connection, carrying on past failures, then empties the table so the next
     * getConnection builds fresh connections.
     */
    public void closeConnections()
    {
        ConnectObject conobj;
        for( Enumeration<String> enumeration = allConnections.keys(); enumeration.hasMoreElements(); )
        {
            try
            {
                conobj = allConnections.get( enumeration.nextElement() );
                if( conobj != null )
                    conobj.closeConnection();
            }
            catch( Throwable e )
            {
                HelpDeskClient.stacktraceOut( e, "CommandHandler", null );
            }
        }
        allConnections.clear();
    }

    public static String getDrvVersion()
    {
        return drvVersion;
    }

    public class StatementWrapper
    {
        private ConnectObject conobj;
        private JJStatement st;

        private StatementWrapper(ConnectObject conobj, JJStatement st)
        {
            this.conobj = conobj;
            this.st = st;
        }

        /**
         * The running count is raised for the whole call so isValid does not probe the connection
         * mid-query. On failure the count is lowered and isValid is called to refresh the invalid
         * flag, so the next getConnection can reconnect.
         */
        public JJResultSet executeQueryCommand(String name) throws SQLException
        {
            JJResultSet result;
            if( conobj.versionConflict )
                throw new IllegalStateException( INVALID_CONNECTION_MESSAGE );

            try
            {
                conobj.beforeExecution();
                long start = System.currentTimeMillis();
                result = st.executeQueryCommand( name );
                conobj.afterExecution();
                if( HelpDeskClient.isDebugSession() )
                    System.out.println( "+executeQueryCommand: " + name + " "
                                        + (System.currentTimeMillis() - start) );
            }
            catch( SQLException ex )
            {
                conobj.afterExecution();
                conobj.isValid();
                throw ex;
            }
            return result;
        }

        public void setQueryTimeout(int timeOut) throws SQLException
        {
            st.setQueryTimeout( timeOut );
        }

        public void close() throws SQLException
        {
            st.close();
        }
    }

    public class PreparedStatementWrapper
    {
        private ConnectObject conobj;
        private JJPreparedStatement pst;
        private String statementName;

        protected PreparedStatementWrapper()
        {
        }

        private PreparedStatementWrapper(ConnectObject conobj, JJPreparedStatement pst, String statementName)
        {
            this.conobj = conobj;
            this.pst = pst;
            this.statementName = statementName;
        }

        /**
         * Returns false when a reconnect has replaced the ConnectObject's connection, so this
         * statement belongs to the old one; otherwise it reports isValid.
         */
        public boolean isConnectionValid() throws SQLException
        {
            if( pst.getConnection() != conobj.con )
            {
                System.out.println( "Error connection object changed" );
                return false;
            }
            return conobj.isValid();
        }

        /**
         * These setters forward unchanged to the prepared statement and use JDBC's 1-based
         * parameter indices.
         */
        public void setMaxRows(int count) throws SQLException
        {
            pst.setMaxRows( count );
        }

        public void setBinaryStream(int index, InputStream value, int length) throws SQLException
        {
            pst.setBinaryStream( index, value, length );
        }

        public void setCharacterStream(int index, Reader reader, int length) throws SQLException
        {
            pst.setCharacterStream( index, reader, length );
        }

        public void setBoolean(int index, boolean value) throws SQLException
        {
            pst.setBoolean( index, value );
        }

        public void setBytes(int index, byte[] value) throws SQLException
        {
            pst.setBytes( index, value );
        }

        public void setObject(int index, Object value) throws SQLException
        {
            pst.setObject( index, value );
        }

        public void setTimestamp(int index, Timestamp value) throws SQLException
        {
            pst.setTimestamp( index, value );
        }

        /**
         * Binds by parameter name instead of by position.
         */
        public void setObject(String name, Object value) throws SQLException
        {
            pst.setObject( name, value );
        }

        public void setString(int index, String value) throws SQLException
        {
            pst.setString( index, value );
        }

        public void setInt(int index, int value) throws SQLException
        {
            pst.setInt( index, value );
        }

        public void setLong(int index, long value) throws SQLException
        {
            pst.setLong( index, value );
        }

        /**
         * Counts the execution like StatementWrapper does; unlike it, a failure here does not call
         * isValid.
         */
        public JJResultSet executeQuery() throws IllegalStateException, SQLException
        {
            JJResultSet result;
            if( conobj.versionConflict )
                throw new IllegalStateException( INVALID_CONNECTION_MESSAGE );
            try
            {
                conobj.beforeExecution();
                long start = System.currentTimeMillis();
                result = (JJResultSet)pst.executeQuery();
                if( HelpDeskClient.isDebugSession() )
                    System.out.println( "+executeQuery: " + statementName + " " + (System.currentTimeMillis() - start) );
                conobj.afterExecution();
            }
            catch( SQLException ex )
            {

                conobj.afterExecution();
                throw ex;
            }
            return result;
        }

        public int executeUpdate() throws SQLException
        {
            int result;
            if( conobj.versionConflict )
                throw new IllegalStateException( INVALID_CONNECTION_MESSAGE );

            try
            {
                conobj.beforeExecution();
                result = pst.executeUpdate();
                conobj.afterExecution();
            }
            catch( SQLException ex )
            {
                conobj.afterExecution();
                throw ex;
            }
            return result;
        }

        public boolean execute() throws SQLException
        {
            boolean result;
            if( conobj.versionConflict )
                throw new IllegalStateException( INVALID_CONNECTION_MESSAGE );

            try
            {
                conobj.beforeExecution();
                result = pst.execute();
                conobj.afterExecution();
            }
            catch( SQLException ex )
            {
                conobj.afterExecution();
                throw ex;
            }
            return result;
        }

        public void close() throws SQLException
        {
            pst.close();
        }
    }

    /**
     * Holds the current connection for one name. Reconnects replace con inside this object, so the
     * table entry and existing wrappers still point to the same object.
     */
    private class ConnectObject
    {
        /**
         * Executions currently running on this connection, kept by beforeExecution and
         * afterExecution.
         */
        private int runningProcesses = 0;
        private CONNECTION_STATE state;
        private JJConnection con;
        private String urlString;
        private boolean invalidConnection = false;
        private boolean versionConflict = false;

        private ConnectObject(JJConnection conn, String url)
        {
            con = conn;
            state = con != null ? CONNECTION_STATE.CONNECTED : CONNECTION_STATE.UNCONNECTED;
            urlString = url;
        }

        private synchronized void beforeExecution()
        {
            runningProcesses++;
        }

        private synchronized void afterExecution()
        {
            runningProcesses--;
        }

        /**
         * Probes con.isClosed() only when there is no conflict, a connection exists, it is not
         * already marked invalid and nothing is running; otherwise it returns the cached flag.
         * Once set, the invalid flag stays set until resetConnection clears it.
         */
        private boolean isValid()
        {
            if( !versionConflict && con != null && !invalidConnection && runningProcesses == 0 )
                invalidConnection = con.isClosed();
            return !invalidConnection;
        }

        private void resetConnection(JJConnection conn)
        {
            closeConnection();
            logger.log( Level.WARNING, "new Connection: " + urlString );
            con = conn;
            state = CONNECTION_STATE.CONNECTED;
            invalidConnection = false;
            runningProcesses = 0;
        }

        /**
         * Does nothing when the connection is already null, so repeated calls are harmless.
         */
        private void closeConnection()
        {
            if( con != null )
            {
                state = CONNECTION_STATE.UNCONNECTED;
                con.close();
                con = null;
                invalidConnection = true;
            }
        }
    }

    /**
     * Runs once on a pool thread to register the HDS connection. In debug sessions a failure is
     * logged at once; otherwise it is kept for showException.
     */
    private class ConnectionTester implements Runnable
    {
        private Exception connectionExcetion;
        /**
         * Volatile so the polling loop in waitForHelpDeskConnection sees the value written by the
         * pool thread.
         */
        private volatile boolean finished = false;

        public ConnectionTester()
        {
        }

        public void run()
        {
            JJConnection con;
            try
            {
                String tempConnectString = getConnectString( HD_CONNECTION );
                con = (JJConnection)drv.connect( tempConnectString, new Properties() );
                setConnection( con, HD_CONNECTION, tempConnectString );
            }
            catch( Exception er )
            {
                if( HelpDeskClient.isDebugSession() )
                    HelpDeskClient.stacktraceOut( er, "CommandHandler", null );
                else
                    connectionExcetion = er;
            }
            finally
            {
                // Set in finally so waiters stop polling even when connecting failed.
                finished = true;
            }
        }

        private void showException()
        {
            if( connectionExcetion != null )
            {
                // The connect string is rebuilt here only for the message.
                System.out.println( "Failed to connect with: " + getConnectString( HD_CONNECTION ) );
                connectionExcetion.printStackTrace();
            }
        }
    }
}
