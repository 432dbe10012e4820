package com.inet.jj.srv;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
The JJServer receives a client tcp connection, creates the responses and can close all active
connections. You can start and stop the server many times, and re-start.
Example:
public static void main( String[] args ) {
    try {
        server=new JJServer( 9876 ); // tcp port number
        server.addUDS( "my first user-data-source","oracle.jdbc.driver.OracleDriver","jdbc:oracle:thin:@localhost:1521:orcl","scott","tiger" );
        server.setLogStream( System.out );
        server.start();
        System.out.println( server+" started..." );
    }
    catch( Exception e ) {
        e.printStackTrace();
    }
}
 */
public class JJServer implements Runnable {
    private static final String LICENSE = "Application license.";
    private static final Date licDate = null;

    private static final String licMsg = null;

    static final int MAX_CON = 0;

    /**
     * Indicates that the current level of logging is to log only FATAL messages.
     */
    public static final int LOG_FATAL = 0;

    /**
     * Indicates that the current level of logging is to log FATAL and WARNING messages.
     * This is the default log-level.
     */
    public static final int LOG_WARNING = 1;

    /**
     * Indicates that the current level of logging is to log FATAL, WARNING and
     * INFO messages.
     */
    public static final int LOG_INFO = 2;

    /**
     * Indicates that the current level of logging is debug. Caution,
     * debugging will require more server resources and slow down executing.
     */
    public static final int LOG_DEBUG = 3;

    /**
     * Static, so every JJServer instance in one JVM shares this session table. The counts and host
     * lists below cover the sessions of all instances, and so does the clearing in stop().
     */
    static final JJHashtable session_table = new JJHashtable();

    private final int port;

    private final ClassLoader loader;

    private volatile ServerSocket ss;

    private volatile boolean isClosed;

    /**
     * Idle timeout in milliseconds. The default 900000 is 900 seconds. setInactiveTimeout and
     * getInactiveTimeout convert from and to seconds.
     */
    int timeout = 900000;

    /**
     * A null stream turns off WARNING, INFO and DEBUG output. fatal() then falls back to
     * System.out.
     */
    private PrintStream debug_writer = System.out;

    private int logLevel = LOG_WARNING;

    /**
     * Created by the first addUDS call and set back to null by removeAllUDS, so readers check for
     * null first. Keys are lower-case UDS names.
     */
    private Hashtable uds;

    PoolManager pm = new PoolManager();

    /**
     * commands and prepared_commands are created together in addCommand and dropped together in
     * removeAllCommands. Code that finds commands non-null relies on prepared_commands being
     * non-null as well.
     */
    private Hashtable commands;

    Hashtable prepared_commands;

    private boolean onlyCmd;

    private boolean lobToStream;

    private static final String APP_NAME = "i-net KONNEKTER(server) 2.24";

    /**
     * Changed only through the synchronized conCount method.
     */
    static int conCounter;

    private ClientObserver observer;

    /**
     * QueryStatistics, disabled by default.
     */
    private QueryTracker queryTracker = new QueryTracker();
    /**
     * Constuctor of the JJServer with default port is 9876
     */
    public JJServer() {
        this( 9876 );
    }

    /**
     * Constuctor of the JJServer
     * @param tcpPort the tcp-port, normally 9876
     */
    public JJServer( int tcpPort ) {
        this( tcpPort, null );
    }

    /**
     * Constuctor of the JJServer
     * @param tcpPort the tcp-port, normally 9876
     * @param loader the ClassLoader
     */
    public JJServer( int tcpPort, ClassLoader loader ) {
        port = tcpPort;
        this.loader = loader;
    }

    /**
     * Adds a JavaCommand for execution. If a command with the same name
     * already exists in this table, the old java-command is replaced.
     * <pre>
     * server.addCommand( "myjava", new JavaCommandFactory() {
     *    public JavaCommand newInstance() {
     *        return null; // you have to implement :-)
     *    }
     * } );
     * </pre>
     * @param commandName the command name
     * @param cmd the JavaCommandFactory
     * @return the previous command with the same name
     */
    public Object addCommand( String commandName, JavaCommandFactory cmd ) {
        // Both tables are created together, so removeCommand can use prepared_commands whenever
        // commands exists.
        if ( commands == null ) {
            commands = new Hashtable();
            prepared_commands = new Hashtable();
        }
        // Names are stored in lower case, which makes getCommand and removeCommand
        // case-insensitive.
        return commands.put( commandName.toLowerCase(), cmd );
    }

    /**
     * Adds a command for execution. If a command with the same name
     * already exists in this table, the old command is replaced.
     * <pre>
     * server.addCommand( "MyQuery","select * from the_table where id = [?my_param]" );
     * </pre>
     * @param commandName the command name
     * @param cmd the SQL-command
     * @return the previous command with the same name
     */
    public Object addCommand( String commandName, String cmd ) {
        if ( commands == null ) {
            commands = new Hashtable();
            prepared_commands = new Hashtable();
        }
        return commands.put( commandName.toLowerCase(), cmd );
    }

    /**
     * Adds a user-data-source. If the udsName already exists in this table,
     * the old UDS is replaced.
     * Example for Oracle:
     * <pre>
     * server.addUDS( "my first user-data-source","oracle.jdbc.driver.OracleDriver","jdbc:oracle:thin:@localhost:1521:orcl","scott","tiger" );
     * </pre>
     * You can use a 'normal' JDBC (datasource) here:
     * <pre>
     * Properties udsProp=server.getUDS( source.getDescription() );
     * if( udsProp!=null ) {
     *     server.removeUDS( source.getDescription() );
     * }
     *
     * server.addUDS( source.getDescription(), null, "jdbc:konnekt:", source.getConnection() );
     * </pre>
     * @param udsName the user-data-source name
     * @param driver the driver class name, null if already loaded
     * @param url the url for the driver
     * @return the previous UDS properties with the same name
     */
    public Properties addUDS( String udsName, String driver, String url ) {
        return addUDS( udsName, driver, url, null );
    }

    /**
     * Adds a user-data-source with user and password. If the udsName already
     * exists in this table, the old UDS is replaced.
     * Example for Oracle:
     * <pre>
     * server.addUDS( "my first user-data-source","oracle.jdbc.driver.OracleDriver","jdbc:oracle:thin:@localhost:1521:orcl","scott","tiger" );
     * </pre>
     * @param udsName the user-data-source name
     * @param driver the driver class name, null if already loaded
     * @param url the url for the driver
     * @param user the user-name
     * @param password the password
     * @return the previous UDS properties with the same name
     */
    public Properties addUDS( String udsName, String driver, String url,
            String user, String password ) {
        Properties prp = new Properties();
        // Properties extends Hashtable, which rejects null values, so user and password must both
        // be non-null here.
        prp.put( "user", user );
        prp.put( "password", password );
        return addUDS( udsName, driver, url, prp );
    }

    /**
     * Adds a user-data-source with driver properties. If the udsName already
     * exists in this table, the old UDS is replaced.
     * Example for Oracle:
     * <pre>
     * try {
     *    Properties oracleProp=new Properties();
     *    oracleProp.put( "implicitCachingEnabled","true" );
     *    oracleProp.put( "queryTimeout","120" );
     *    server.addUDS( "my first user-data-source","oracle.jdbc.driver.OracleDriver","jdbc:oracle:thin:@localhost:1521:orcl",oracleProp );
     * }
     * catch( Exception e ) {
     *    e.printStackTrace();
     * }
     * </pre>
     * @param udsName the user-data-source name
     * @param driver the driver class name, null if already loaded
     * @param url the url for the driver
     * @param prop the Properties for the driver
     * @return the previous UDS properties with the same name
     */
    public Properties addUDS( String udsName, String driver, String url, Properties prop ) {
        if ( uds == null ) uds = new Hashtable();
        // A Properties object passed in by the caller is changed in place. The driver and url
        // entries are written into it, and that same object is kept in the table.
        if ( prop == null ) prop = new Properties();
        if ( driver != null ) prop.put( "driver", driver );
        // url must not be null, for the same Hashtable reason.
        prop.put( "url", url );
        // The pool for this name is closed before the entry is added or replaced.
        pm.close( udsName );
        return (Properties)uds.put( udsName.toLowerCase(), prop );
    }

    /**
     * Increases or decreases the connection counter.
     * @param c true increase, otherwise decrease
     */
    static synchronized void conCount( boolean c ) {
        // Synchronized on the class because conCounter is static and shared by all instances, and
        // ++ and -- are not atomic on their own.
        if ( c ) {
            conCounter++;
        }
        else {
            conCounter--;
        }
    }

    /**
     * Writes a debug-message into the current debug-stream.
     */
    final void debug( Object msg )
    {
        if( isDebug() ) writeLog( msg );
    }

    /**
     * @param e the exception
     * return a String report for all exceptions, including nested exceptions.
     */
    String errorToString( Throwable e ) {
        // Captures the whole printed stack trace as text, including any causes that
        // printStackTrace writes.
        StringWriter baos = new StringWriter();
        e.printStackTrace( new PrintWriter( baos ) );
        baos.flush();
        return baos.toString();
    }

    final void fatal( Object msg )
    {
        // Fatal messages ignore the log level. With no log stream set they still go to System.out.
        if ( debug_writer == null ) {
            writeLog( msg, System.out );
        }
        else {
            writeLog( msg, debug_writer );
        }
    }

    /**
     * Returns the command for execution.
     * @param commandName the command name
     * @return the command object that has been set as command
     * @see #addCommand
     * @see #addUDS
     */
    public Object getCommand( String commandName ) {
        if ( commands != null ) return commands.get( commandName.toLowerCase() );
        return null;
    }

    /**
     * get number of connect clients
     * @return the connected client count.
     */
    public int getConnectedClientCount() {
        return session_table.size();
    }

    /**
     * get all client host names
     * @return a Vector of Strings with host names.
     */
    public Vector getConnectedHostNames() {
        Vector out = new Vector();
        Enumeration enu = session_table.elements();
        Session s;
        while ( enu.hasMoreElements() ) {
            s = (Session)enu.nextElement();
            // Sessions without a host name are skipped, and each name is listed once. The indexOf
            // check is linear in the size of the result.
            if ( s.getClientHostName() != null && out.indexOf( s.getClientHostName(), 0 ) == -1 ) {
                out.add( s.getClientHostName() );
            }
        }
        return out;
    }

    /**
     * get all client host names of the specified UDS
     * @param uds the UDS
     * @return a Vector of Strings with host names
     */
    public Vector getConnectedHostNames( final String uds ) {
        Vector out = new Vector();
        // The argument is lowercased before it is compared with clientUrl, in line with the
        // lower-case keys of the UDS table.
        String udsV = uds.toLowerCase();
        Enumeration enu = session_table.elements();
        Session s;
        while ( enu.hasMoreElements() ) {
            s = (Session)enu.nextElement();
            if ( s.clientUrl != null && s.clientUrl.equals( udsV )
                    && out.indexOf( s.getClientHostName(), 0 ) == -1 ) {
                out.add( s.getClientHostName() );
            }
        }
        return out;
    }

    /**
     *  Method getConnection
     * @param uds the uds
     * @return a Connection
     */
    public Connection getConnection( String uds ) throws SQLException {
        Properties uds1 = getUDS( uds );
        // An unknown name fails with SQLSTATE IM002 instead of returning null.
        if ( uds1 == null ) {
            throw new SQLException( "[JJServer] User data source '" + uds
                    + "' not found.", "IM002" );
        }

        // The pool gets the UDS name as given, while the table lookup above ignores case.
        return pm.getConnection( uds1.getProperty( "driver" ), uds1.getProperty( "url" ),
                uds1, uds, loader );
    }

    /**
     * Gets all commands that are currently executing.
     * @return a Vector of Strings of all currently executing commands
     * @see #getOpenedCommands
     */
    public Vector getCurrentExecutingCommands() {
        Vector out = new Vector();
        Enumeration enu = session_table.elements();
        Session s;
        String o;
        while ( enu.hasMoreElements() ) {
            s = (Session)enu.nextElement();
            // current_cmd is read once into a local, so the null check and the add see the same
            // value.
            o = s.current_cmd;
            if ( o != null ) {
                out.add( o );
            }
        }
        return out;
    }

    /**
     * Gets all commands that are currently executing of the client.
     * @param host host name or IP
     * @return a Vector of Strings of all currently executing commands
     * @see #getOpenedCommands()
     */
    public Vector getCurrentExecutingCommands( String host ) {
        Vector out = new Vector();
        Enumeration enu = session_table.elements();
        Session s;
        String o;
        while ( enu.hasMoreElements() ) {
            s = (Session)enu.nextElement();
            if ( host.equals( s.getClientHostName() ) ) {
                o = s.current_cmd;
                if ( o != null ) {
                    out.add( o );
                }
            }
        }
        return out;
    }

    /**
     * get the connection count of the db
     * @return a connection  count
     */
    public int getDBConnectionCount() {
        return pm.conCount;
    }

    /**
     * get the connection count of the db of one client
     * @param host client host
     * @return a connection count
     */
    public int getDBConnectionCount( String host ) {
        int count = 0;
        Enumeration enu = session_table.elements();
        Session s;
        while ( enu.hasMoreElements() ) {
            s = (Session)enu.nextElement();
            // Unlike the other per-host filters in this class, this one ignores case. It counts
            // matching sessions, one per session.
            if ( host.equalsIgnoreCase( s.getClientHostName() ) ) {
                count++;
            }
        }
        return count;
    }

    /**
     * get the number of free db connections in pool
     * @return a connection  count
     */
    public int getDBFreeConnectionCount() {
        return pm.getFreeConCount();
    }

    /**
     * The idle timeout.
     * @return the inactive Timeout in seconds
     */
    public int getInactiveTimeout() {
        // Integer division. For example, 900000 ms gives 900, and any sub-second remainder is
        // dropped.
        return timeout / 1000;
    }

    /**
     * Returns the connection time of the first found client from given IP or host name.
     * @param host host name or IP
     * @return a UTC time in ms, or zero
     */
    public long getInitialTime( String host ) {
        Enumeration enu = session_table.elements();
        Session s;
        while ( enu.hasMoreElements() ) {
            s = (Session)enu.nextElement();
            // With several sessions from one host, whichever the table enumerates first is used. 0
            // means no session matched.
            if ( host.equals( s.getClientHostName() ) ) {
                return s.iniTime;
            }
        }
        return 0;
    }

    /**
     * Returns the current level of logging.
     * @return get the current log level.
     */
    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Returns the current debug-stream.
     */
    public PrintStream getLogStream()
    {
        return debug_writer;
    }

    /**
     * get the max connectiuon count
     * @return a max connection  count
     */
    public int getMaxConnectionCount() {
        return pm.getMaxConnectionCount();
    }

    /**
     * Check whether the only-command access mode is active, or not.
     * @return a boolean is only command mode
     * @see #setOnlyCommandMode
     */
    public boolean getOnlyCommandMode() {
        return onlyCmd;
    }

    /**
     * get the number of open callable statements
     * @return a count
     * @see #getOpenedCommands
     */
    public int getOpenCallableStatementCount() {
        int c = 0;
        for ( final Enumeration enu = session_table.elements(); enu.hasMoreElements(); ) {
            // Sums the per-session counter over all sessions. The per-host variant compares host
            // names with a case-sensitive equals.
            c += ( (Session)enu.nextElement() ).cstCount;
        }
        return c;
    }

    /**
     * get the number of open callable statements from one client
     * @param host client host
     * @return a count
     * @see #getOpenedCommands(String)
     */
    public int getOpenCallableStatementCount( String host ) {
        int c = 0;
        Enumeration enu = session_table.elements();
        Session s;
        while ( enu.hasMoreElements() ) {
            s = (Session)enu.nextElement();
            if ( host.equals( s.getClientHostName() ) ) {
                c += s.cstCount;
            }
        }
        return c;
    }

    /**
     * get the number of open java commands
     * @return a count
     * @see #getOpenedCommands
     */
    public int getOpenJavaCommandCount() {
        int c = 0;
        for ( final Enumeration enu = session_table.elements(); enu.hasMoreElements(); ) {
            c += ( (Session)enu.nextElement() ).jcCount;
        }
        return c;
    }

    /**
     * get the number of open java commands from one client
     * @param host client host
     * @return a count
     * @see #getOpenedCommands(String)
     */
    public int getOpenJavaCommandCount( String host ) {
        int c = 0;
        for ( final Enumeration enu = session_table.elements(); enu.hasMoreElements(); ) {
            Session s = (Session)enu.nextElement();
            if ( host.equals( s.getClientHostName() ) ) {
                c += s.jcCount;
            }
        }
        return c;
    }

    /**
     * get the number of open prepared statements
     * @return a count of open prepared statements
     * @see #getOpenedCommands
     */
    public int getOpenPreparedStatementCount() {
        int c = 0;
        for ( final Enumeration enu = session_table.elements(); enu.hasMoreElements(); ) {
            c += ( (Session)enu.nextElement() ).pstCount;
        }
        return c;
    }

    /**
     * get the number of open prepared statements from one client
     * @param host client host
     * @return a count of open prepared statements
     * @see #getOpenedCommands(String)
     */
    public int getOpenPreparedStatementCount( String host ) {
        int c = 0;
        for ( final Enumeration enu = session_table.elements(); enu.hasMoreElements(); ) {
            Session s = (Session)enu.nextElement();
            if ( host.equals( s.getClientHostName() ) ) {
                c += s.pstCount;
            }
        }
        return c;
    }

    /**
     * get the number of open result sets
     * @return a count
     * @see #getOpenedCommands
     */
    public int getOpenResultSetCount() {
        int c = 0;
        for ( final Enumeration enu = session_table.elements(); enu.hasMoreElements(); ) {
            c += ( (Session)enu.nextElement() ).rsCount;
        }
        return c;
    }

    /**
     * get the number of open result sets from one client
     * @param host client host
     * @return a count
     * @see #getOpenedCommands(String)
     */
    public int getOpenResultSetCount( String host ) {
        int c = 0;
        for ( final Enumeration enu = session_table.elements(); enu.hasMoreElements(); ) {
            Session s = (Session)enu.nextElement();
            if ( host.equals( s.getClientHostName() ) ) {
                c += s.rsCount;
            }
        }
        return c;
    }

    /**
     * get the number of open statements
     * @return a count of statements
     * @see #getOpenedCommands
     */
    public int getOpenStatementCount() {
        int c = 0;
        for ( final Enumeration enu = session_table.elements(); enu.hasMoreElements(); ) {
            c += ( (Session)enu.nextElement() ).stCount;
        }
        return c;
    }

    /**
     * get the number of open statements from one client
     * @param host client host
     * @return a count of statements
     * @see #getOpenedCommands(String)
     */
    public int getOpenStatementCount( String host ) {
        int c = 0;
        for ( final Enumeration enu = session_table.elements(); enu.hasMoreElements(); ) {
            Session s = (Session)enu.nextElement();
            if ( host.equals( s.getClientHostName() ) ) {
                c += s.stCount;
            }
        }
        return c;
    }

    /**
     * Returns all open statement objects.
     * @return a Vector of commands that are opened
     * @see #getCurrentExecutingCommands
     */
    public Vector getOpenedCommands() {
        Vector out = new Vector();
        Enumeration enu = session_table.elements();
        Session s;
        Hashtable htable;
        Enumeration enu2;
        while ( enu.hasMoreElements() ) {
            s = (Session)enu.nextElement();
            htable = s.openedCommands;
            // Sessions whose openedCommands table is null are skipped.
            if ( htable != null ) {
                enu2 = htable.elements();
                while ( enu2.hasMoreElements() ) {
                    out.add( enu2.nextElement() );
                }
            }
        }
        return out;
    }

    /**
     * Returns all open statement objects of one client.
     * @param host client host
     * @return a Vector of commands that are opened by the client
     * @see #getOpenedCommands()
     */
    public Vector getOpenedCommands( String host ) {
        Vector out = new Vector();
        Enumeration enu = session_table.elements();
        Session s;
        Hashtable htable;
        Enumeration enu2;
        while ( enu.hasMoreElements() ) {
            s = (Session)enu.nextElement();
            if ( host.equals( s.getClientHostName() ) ) {
                htable = s.openedCommands;
                if ( htable != null ) {
                    enu2 = htable.elements();
                    while ( enu2.hasMoreElements() ) {
                        out.add( enu2.nextElement() );
                    }
                }
            }
        }
        return out;
    }

    /**
     * Get login Timeout in seconds of the db
     * @return a login Timeout in seconds
     */
    public int getPoolLoginTimeout() {
        return pm.getLoginTimeout();
    }

    /**
     * Get Timeout in seconds of the db
     * @return a Timeout in seconds
     */
    public int getPoolTimeout() {
        return pm.getPoolTimeout();
    }

    /**
     * Returns all statistic objects.
     * @return A Map with the statistics.
     */
    public Map getQueryStatistics() {
        return queryTracker.getStatistics();
    }

    QueryTracker getQueryTracker() {
        return queryTracker;
    }

    /**
     * Returns the specified UDS.
     * @param uds name of the user-data-source
     * @return the UDS Properties
     */
    public Properties getUDS( String uds ) {
        if ( this.uds != null ) return (Properties)this.uds.get( uds.toLowerCase() );
        return null;
    }

    /**
     * Writes an information-message into the current debug-stream.
     */
    final void info( Object msg )
    {
        if( isInfo() ) writeLog( msg );
    }

    /**
     * Indicates whether the logging is at the DEBUG level or higher.
     *
     * @return true if logging is at the DEBUG log level or higher.
     */
    final boolean isDebug()
    {
        // Every level check also requires a log stream, so a null stream switches off everything
        // below fatal.
        return debug_writer != null && logLevel >= LOG_DEBUG;
    }

    /**
     * @return true if logging is at the INFO log level or higher.
     */
    final boolean isInfo()
    {
        return debug_writer != null && logLevel >= LOG_INFO;
    }

    /**
     * @return true if LOBs are sent as stream to the Java Command, false if sent as bytes.
     */
    public boolean isLobToStream() {
        return lobToStream;
    }

    /**
     * Indicates whether the logging is at the WARNING level or higher.
     *
     * @return true if logging is at the WARNING log level or higher.
     */
    final boolean isWarning()
    {
        return debug_writer != null && logLevel >= LOG_WARNING;
    }

    /**
     * Replaces %name% placeholders outside of quotes with '?' and remembers the parameter names.
     */
    String prepareCommand( String uds, String cmd ) {
        // Requires that addCommand has been called at least once, because prepared_commands and
        // commands exist only after that.
        uds = uds.toLowerCase();
        // Once a name has been rewritten, its parameter names are cached. Later calls return cmd
        // as passed in, without scanning again.
        Object o = prepared_commands.get( uds );
        if ( o != null ) {
            return cmd;
        }
        char[] c = cmd.toCharArray();
        int len = c.length;
        // cm holds the quote character that opened the current literal, or 0 outside quotes.
        // Inside a literal the other kind of quote is plain text.
        char cm = 0;
        Vector v = new Vector();
        StringBuffer sb = new StringBuffer( len );
        int idx = 0, lastIdx = 0;
        for ( int i = 0; i < len; i++ ) {
            switch ( c[i] ) {
            case '"':
            case '\'':
                if ( cm == 0 ) {
                    cm = c[i];
                }
                else {
                    if ( c[i] == cm ) {
                        cm = 0;
                    }
                }
                break;
            case '%':
                // Only a '%' outside quotes opens or closes a placeholder. A '%' inside a literal
                // stays as text.
                if ( cm == 0 || c[i] == cm ) {
                    // idx is 0 while no placeholder is open.
                    if ( idx == 0 ) {
                        idx = i;
                    }
                    else {
                        // An empty pair "%%" is kept as text and adds no parameter.
                        if ( i > idx + 1 ) {
                            // Example: "select * from t where id=%id% and n='%x%'" becomes "select
                            // * from t where id=? and n='%x%'", with the parameter names {"id"}.
                            sb.append( c, lastIdx, idx - lastIdx );
                            sb.append( '?' );
                            v.addElement( new String( c, idx + 1, i - idx - 1 ) );
                            lastIdx = i + 1;
                        }
                        idx = 0;
                    }
                }
                break;
            default:
            }
        }
        // Without placeholders nothing is cached or replaced, so such a command is scanned again
        // on every call.
        if ( v.size() != 0 ) {
            // Copies the text after the last closing '%', including an unclosed '%' and everything
            // after it.
            sb.append( c, lastIdx, len - lastIdx );

            prepared_commands.put( uds, v.toArray() );
            cmd = sb.toString();
            // The rewritten text replaces the stored command, so getCommand returns the '?' form
            // from now on.
            commands.put( uds, cmd );
        }
        return cmd;
    }

    /**
     * Removes all commands.
     */
    public void removeAllCommands() {
        if ( commands != null ) {
            commands.clear();
            commands = null;
            prepared_commands.clear();
            prepared_commands = null;
        }
    }

    /**
     * Removes all UDS.
     */
    public void removeAllUDS() {
        if ( uds != null ) {
            uds.clear();
            uds = null;
        }
    }

    /**
     * Removes the command.
     * @param commandName the command name
     * @return the command object or null
     */
    public Object removeCommand( String commandName ) {
        if ( commands == null ) return null;
        commandName = commandName.toLowerCase();
        // prepared_commands is non-null whenever commands is, so it needs no separate check.
        prepared_commands.remove( commandName );
        return commands.remove( commandName );
    }

    /**
     * Removes the entry of the specified UDS.
     * @param uds name of the user-data-source
     * @return the old property of the user-data-source
     */
    public Properties removeUDS( String uds ) {
        if ( this.uds == null ) return null;
        // The pool is closed under the name as given, while the table entry is removed by its
        // lower-case key.
        pm.close( uds );
        return (Properties)this.uds.remove( uds.toLowerCase() );
    }

    /**
     * Accepts client connections until the server is closed.
     */
    public void run()
    {

        Socket sck;
        ServerSocket server = ss;
        try {
            while( !isClosed ) {
                // Blocks until a client connects. When stop() closes ss, this call throws, which
                // ends the loop.
                sck = server.accept();
                // A failure while setting up one client is logged, and the loop goes on accepting.
                try {
                    Response response = new Response( sck, this );
                    if( isDebug() ) {
                        debug( "Socket to '"+response.getClientHostNameDebug()+"' accepted." );
                    }
                }
                catch( Throwable t ) {
                    fatal( t );
                }

            }
        }
        catch( Throwable t )
        {
            // An exception after stop() has set isClosed is the normal shutdown path and is not
            // logged. Any other failure is logged and shuts the server down.
            if( !isClosed && server == ss )
            {
                fatal( t );
                stop();
            }
        }
    }

    /**
     * Enables and disables gather query statistics. The default is <code>false</code>.
     * @param enableQueryStatistics The enabled flag.
     */
    public void setEnableQueryStatistics( boolean enableQueryStatistics ) {
        if ( enableQueryStatistics ) {
            try {
                // The tracker is replaced only after it is built without error. On failure the
                // current tracker is kept.
                QueryTracker tmpTracker = new QueryTrackerImpl();
                // assign on success
                queryTracker = tmpTracker;
            }
            catch ( Throwable t ) {
                // statistics implementation not available
            }
        }
        else {
            // Disabling replaces the tracker, so the statistics gathered so far are dropped.
            queryTracker = new QueryTracker();
        }
    }

    /**
     * The idle timeout in seconds. If a user does not send a command the connection will be closed.
     * Default is 900 seconds.
     * @param timeout the timeout in seconds
     */
    public void setInactiveTimeout( int timeout )
    {
        // Stored in milliseconds, so 900 s becomes 900000. Values above 2147483 s overflow int.
        this.timeout = timeout * 1000;
    }

    /**
     * @param lobToStream false if LOBs are send as bytes(over max size in JJCP) to the Java Command, true to stream.
     */
    public void setLobToStream( boolean lobToStream ) {
        this.lobToStream = lobToStream;
    }

    /**
     * Sets the level of logging to use. The only levels of logging available are:
     * <pre>
     * LOG_FATAL          FATAL
     * LOG_WARNING        FATAL, WARNING
     * LOG_INFO           FATAL, WARNING, INFO
     * LOG_DEBUG          FATAL, WARNING, INFO, DEBUG
     * </pre>
     * @param logLevel the log level LOG_...
     */
    public void setLogLevel( int logLevel )
    {
        // The value is not range-checked. Any value of LOG_DEBUG or more enables every level, and
        // fatal messages are written at any value.
        this.logLevel = logLevel;
    }

    /**
     * Sets the debug stream. If this is null, no debug messages are written.
     * By default this is System.out.
     */
    public void setLogStream( PrintStream p )
    {
        this.debug_writer = p;
    }

    /**
     * Set the max connectiuon count
     * @param count a new max connection  count
     */
    public void setMaxConnectionCount( int count ) {
        pm.setMaxConnectionCount( count );
    }

    /**
     * Limits the access to the JJServer to only predefined commands.
     * @param onlyCmd a boolean to set the only-command mode.
     * @see #getOnlyCommandMode
     */
    public void setOnlyCommandMode( boolean onlyCmd ) {
        this.onlyCmd = onlyCmd;
    }

    /**
     * Sets login Timeout in seconds of the db
     * @param timeout a login Timeout in seconds
     */
    public void setPoolLoginTimeout( int timeout ) {
        pm.setLoginTimeout( timeout );
    }

    /**
     * Sets Timeout in seconds of the db
     * @param timeout a Timeout in seconds
     */
    public void setPoolTimeout( int timeout ) {
        pm.setPoolTimeout( timeout );
    }

    /**
     * Starts the JJServer that accepts new client connections.
     */
    public void start() throws Exception
    {

        Date currDate;
        try{
            // This check applies only when licMsg is set.
            if(licMsg!=null && (currDate=new Date()).after(licDate) )
            {

                throw new RuntimeException(APP_NAME+licMsg);
            }
            // A new ServerSocket is opened on every start, so a stopped server can be started
            // again on the same port.
            ss = new ServerSocket( port );
            // Must be cleared before the accept thread starts, or run() would return at once after
            // a restart.
            isClosed = false;
            Thread t = new Thread( this,"Konnekter server" );
            t.setPriority( Thread.NORM_PRIORITY );
            t.start();
            // Written through fatal so the start line appears at every log level.
            fatal( APP_NAME+" started... " );
            if( isInfo() ) {
                try {
                    info( LICENSE );
                    info( new Date() );
                    try {


                        info( "java.vendor = " + System.getProperty( "java.vendor" ) );


                    }
                    catch( Exception e ) {}

                    info( "java.version = " + System.getProperty( "java.version" ) );
                    info( "os.name = " + System.getProperty( "os.name" ) );
                    info( "os.arch = " + System.getProperty( "os.arch" ) );
                    info( "os.version = " + System.getProperty( "os.version" ) );
                }
                catch( Exception e ) {}
            }
        }
        catch( Exception e )
        {
            // Failures are logged as warnings and then rethrown to the caller.
            warning( e );
            throw e;
        }
        // Created only after the socket is open and the accept thread has started.
        observer = new ClientObserver( this );
    }

    /**
     * Closes all active connections to the server, closed all statements ans stops accepting new connections.
     */
    public void stop()
    {
        // Set first, so the accept thread treats the exception caused by ss.close as shutdown
        // rather than as an error.
        isClosed = true;
        Enumeration enu = session_table.elements();
        while ( enu.hasMoreElements() ) {
            ( (Session)enu.nextElement() ).close( "Shutdown" );
        }
        // Clears the shared static table, which also drops the sessions of any other JJServer
        // instance.
        session_table.clear();
        try {
            // Closing the socket unblocks accept() in run(). Errors from close are ignored.
            ss.close();
        }
        catch( Throwable t ) {}
        if( observer != null ) observer.stop();
        // Written through fatal so it appears at every log level.
        fatal( APP_NAME+" stopped. "+new Date() );
    }

    /**
     * Writes a warning-message into the current debug-stream.
     */
    final void warning( Object msg )
    {
        if( isWarning() ) writeLog( msg );
    }

    /**
     * Writes an message into the current debug-stream.
     *
     * @param msg WARNING, INFO, DEBUG, FATAL or a LOGGABLE exception.
     */
    private final void writeLog( Object msg ) {
        writeLog( msg, debug_writer );
    }

    private final void writeLog( Object msg, PrintStream out ) {
        if ( out == null ) {
            return;
        }
        try {
            // Every entry starts with the current time in Timestamp format, followed by a space.
            out.print( new Timestamp( System.currentTimeMillis() ) );
            out.print( ' ' );
            // A Throwable is written as its full stack trace, not just its message.
            if ( msg instanceof Throwable ) {
                ( (Throwable)msg ).printStackTrace( out );
            }
            else {
                out.println( msg );
            }

            out.flush();
        }
        catch( Exception e ) {
            // Errors while writing the log go to standard error and are not rethrown.
            e.printStackTrace();
        }
    }
}
