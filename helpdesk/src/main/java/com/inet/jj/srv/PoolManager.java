package com.inet.jj.srv;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * The PoolManager holds all connections to an underling databses by data source.
 */
class PoolManager
{

    /**
     * Vector with all pooled data sources.
     */
    private Vector poolDS = new Vector();

    /**
     * Vector with all Vectors of Connection. All connection of one data source are in
     * one vector.
     */
    Vector poolEntryList = new Vector();

    /**
     * Table with all loaded Drivers.
     */
    private Hashtable poolDrivers = new Hashtable();

    /**
     * All unused connections will be closed after the timeout, or 0 to leave them open. 
     */
    long poolTimeout = 600000; // 10 minutes

    /**
     * Maximum number of connection to database or 0 if no limit
     */
    private int maxConCount = 0;

    /**
     * The maximum time in ms to wait for a connection to the pooling database from the pool
     */
    private long loginTimeout = 10000; // 10 s

    /**
     * The object on which are waiting for a free connection
     */
    final Object waitForFreeCon = new Object();;

    /**
     * Thread to close unused connections.
     */
    private Timeout thread = new Timeout( this );

    /**
     * Counter for open connections.
     */
    int conCount;

    /**
     * Close all connetions in the pool for the given data source.
     * @param url the data source
     */
    void close( String url )
    {
        // poolDS and poolEntryList are parallel: index i of one belongs to index i of the other.
        // Both are removed at the same index. Entries are closed whether or not they are in use.
        synchronized( this )
        {
            for( int i = 0; i < poolDS.size(); i++ )
            {
                if( poolDS.elementAt( i ).equals( url ) )
                {
                    Vector ve = (Vector)poolEntryList.elementAt( i );
                    poolDS.remove( i );
                    poolEntryList.remove( i );
                    for( int r = 0; r < ve.size(); r++ )
                    {
                        ((PoolEntry)ve.elementAt( r )).close();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Gets a new connection from the pool given to the pool. 
     * @param driver is the class name of the driver or &null;s if we should try to load it. 
     * @param coninfo is the SQL-URL of the connection
     * @param props are the connected properties.
     * @param dataSource the key of the pool the connection belongs to
     * @param loader the class loader to search drivers with, or null
     * @return The correct connection 
     * @throws SQLException if we could'nt connect to the database by the given url.
     */
    Connection getConnection( String driver, String coninfo, Properties props, String dataSource,
                                     ClassLoader loader ) throws SQLException
    {
        // Order: resolve the driver, find or create the data source's entry vector, reuse a free
        // entry, wait if the limit is reached, otherwise open a new physical connection.
        Driver d = null;

        // Load driver if necessary
        Vector vp = null; // PoolEntry-Vector
        try
        {
            // With no driver name given, drivers registered for the loader are tried first through
            // ServiceLoader, then DriverManager. The resolved class name is cached and also
            // written into the caller's props under "driver".
            if( driver == null )
            {
                Class<?> cService = null;
                Class<?> cClass = null, cDriver = null;
                Class<?> cClassLoader = null;
                if( loader != null )
                {
                    cService = Class.forName( "java.util.ServiceLoader" );
                    cClass = PoolManager.classForName( "java.lang.Class" );
                    cClassLoader = PoolManager.classForName( "java.lang.ClassLoader" );
                    cDriver = PoolManager.classForName( "java.sql.Driver" );
                    Method load = cService.getMethod( "load", new Class[] { cClass, cClassLoader } );
                    Object service = load.invoke( null, new Object[] { cDriver, loader } );
                    Method iterator = cService.getMethod( "iterator", new Class[0] );
                    Object result = iterator.invoke( service );

                    Iterator<?> iter = (Iterator<?>)result;
                    while( iter.hasNext() )
                    {
                        // Throwable also covers errors raised while the service iterator loads a
                        // provider. One broken provider only skips that candidate.
                        try
                        {
                            Driver candidate = (Driver)iter.next();
                            if( candidate.acceptsURL( coninfo ) )
                            {
                                d = candidate;
                                break;
                            }
                        }
                        catch( Throwable t )
                        {
                            // Ignore any failures
                        }
                    }
                }
                if( d == null )
                {
                    // Throws SQLException when no driver accepts the URL. That exception is
                    // rewrapped below with SQLState 08001.
                    d = DriverManager.getDriver( coninfo );
                }
                driver = d.getClass().getName();
                poolDrivers.put( driver, d );
                props.put( "driver", driver );
            }
            else
            {
                synchronized( this )
                {
                    // One Driver instance per class name, shared by all data sources.
                    d = (Driver)poolDrivers.get( driver );
                    if( d == null )
                    {
                        Class<?> driverClass = Class.forName( driver );
                        d = (Driver)driverClass.newInstance();
                        poolDrivers.put( driver, d );
                    }
                }
            }
        }
        catch( Exception e )
        {
            throw new SQLException( "[JJServer] Can't load driver: " + driver
                    + " for this URL: " + coninfo + " - " + e, "08001" );
        }

        // Load PoolEnties for given data source
        synchronized( this )
        {
            // A new data source is appended to both parallel vectors under the same lock, keeping
            // their indices aligned.
            for( int i = 0; i < poolDS.size(); i++ )
            {
                if( poolDS.elementAt( i ).equals( dataSource ) )
                {
                    vp = (Vector)poolEntryList.elementAt( i );
                    break;
                }
            }
            if( vp == null )
            {
                vp = new Vector();
                poolDS.addElement( dataSource );
                poolEntryList.addElement( vp );
            }
        }

        // Search free connection
        Connection con = null;
        if( (con = searchForFreeCon( vp )) != null )
        {
            return con;
        }

        // no free connection found, if maxConCount is not reached create a new connection
        final PoolEntry pe = new PoolEntry( this );
        // maxConCount 0 means no limit. The limit applies per data source (vp.size()), not to
        // conCount.
        if( maxConCount != 0 )
        {
            int size;
            synchronized( vp )
            {
                size = vp.size();
            }
            // if all connection in use try to wait for close of other connections
            if( maxConCount <= size )
            {
                long waitTime = System.currentTimeMillis();
                long tmpTime = 0;
                synchronized( waitForFreeCon )
                {
                    // Waits while inside loginTimeout (0 means wait without end) and the vector is
                    // still full. Each wake retries the free search; an interrupt ends the wait.
                    // Example: loginTimeout 10000 with 3000 ms elapsed waits at most 7000 ms.
                    while( (tmpTime < loginTimeout || loginTimeout == 0)
                            && maxConCount != 0 && maxConCount <= vp.size() )
                    {
                        try
                        {
                            waitForFreeCon.wait( loginTimeout == 0 ? 0
                                                                  : (loginTimeout - tmpTime) );
                        }
                        catch( InterruptedException e )
                        {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        if( (con = searchForFreeCon( vp )) != null )
                        {
                            return con;
                        }
                        tmpTime = System.currentTimeMillis() - waitTime;
                    }
                }
            }
            // throw a proper exception
            if( maxConCount != 0 && maxConCount <= vp.size() )
            {
                throw new SQLException( "[JJServer] All connections(" + maxConCount
                        + ") in use. Login timeout " + (loginTimeout / 1000) + " s.", "08002" );
            }
        }
        try
        {
            // The entry is added before the physical connect, so it already counts toward the
            // limit. Its constructor sets isUsing, so searches skip it. If init fails, the entry
            // is removed to free the slot.
            boolean added;
            synchronized( vp )
            {
                // Checked again under the lock: another thread may have filled the last slot
                // meanwhile, and then this request searches and waits again.
                added = maxConCount == 0 || vp.size() < maxConCount;
                if( added )
                {
                    vp.addElement( pe ); // add entry and call init to make a physical connection
                }
            }
            if( !added )
            {
                return getConnection( driver, coninfo, props, dataSource, loader );
            }
            return pe.init( d, coninfo, props );
        }
        catch( SQLException sqle )
        {
            vp.removeElement( pe );
            throw sqle;
        }
    }

    /**
     * Get the count of unused connections.
     * @return the count of unused connections.
     */
    int getFreeConCount()
    {
        // Counts free entries across all data sources.
        int count = 0;
        for( int i = 0; i < poolEntryList.size(); i++ )
        {
            Vector v = (Vector)poolEntryList.elementAt( i );
            for( int t = 0; t < v.size(); t++ )
            {
                PoolEntry pe = (PoolEntry)v.elementAt( t );
                if( !pe.isUsing )
                {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Gets the maximum time in seconds that this data source can wait
     * for a connection to the pooling database from the pool.
     *
     * @return The login timeout
     * @see #setLoginTimeout
     */
    int getLoginTimeout()
    {
        return (int)(loginTimeout / 1000);
    }

    /**
     * Gets the maximum number of connections the pool will contain.
     *
     * @return The maximum number of connections the pool will contain.
     *         If there is no limit, the return value will be 0.
     * @see #setMaxConnectionCount
     */

    int getMaxConnectionCount()
    {
        return maxConCount;
    }

    /**
     * Get the max duration a connection can be idle
     * @return the timeout in seconds
     */
    int getPoolTimeout()
    {
        return (int)(poolTimeout / 1000);
    }

    /**
     * Searching for free connection.
     * @param vp the Vector with all PoolEntry of this data source.
     * @return a unused connection or &null;, if all are in use.
     */
    private Connection searchForFreeCon( Vector vp ) throws SQLException
    {
        // Claims the first free entry. The index is rechecked under the vector lock because the
        // timer thread may shrink the vector between the loop test and elementAt.
        for( int i = 0; i < vp.size(); i++ )
        {
            PoolEntry pe;
            synchronized( vp )
            {
                if( i >= vp.size() )
                {
                    return null;
                }
                pe = (PoolEntry)vp.elementAt( i );
            }
            // The unlocked read only skips busy entries cheaply. The check-and-set under this lock
            // makes the claim exclusive, and the timer thread removes idle entries under the same
            // lock.
            if( pe.isUsing )
            {
                continue;
            }
            synchronized( this )
            {
                if( pe.isUsing )
                {
                    continue;
                }
                pe.isUsing = true;
                pe.lastUse = System.currentTimeMillis();
            }
            final Connection con = pe.con;
            // con is null when the entry was closed after being listed. Stepping i back accounts
            // for the shift caused by the removal.
            if( con == null )
            { // if the con was deleted in the meantime
                vp.removeElement( pe );
                i--;
                continue;
            }

            // check if connection is still valid.
            // (catch all if isValid is not working)
            boolean isClosed = true;
            try
            {
                // A missing isValid method also lands in the catch and falls back to isClosed. If
                // both fail, isClosed stays true and the entry is discarded.
                isClosed = !((Boolean)isValid.invoke( con, new Object[] { new Integer( 5 ) } )).booleanValue();
            }
            catch( Exception e )
            {
                // isValid is not available, fall back to isClosed
                try
                {
                    isClosed = con.isClosed();
                }
                catch( Throwable t )
                {
                    // ignore
                }
            }

            if( isClosed )
            {
                try
                {
                    pe.close();
                }
                catch( Throwable t )
                { /* ignore */ }
                vp.removeElement( pe );
                i--;
                continue;
            }
            // Every borrow gets a fresh handle. Earlier handles for this entry were already
            // cleared by their own close().
            return new PoolConnection( con, pe );
        }
        return null;
    }

    /**
     * Sets the maximum time in seconds that this data source will wait
     * for a connection to the pooling database from the pool.
     *
     * @param seconds The login timeout
     * @see #getLoginTimeout
     */

    void setLoginTimeout( int seconds )
    {
        if( seconds < 0 )
        {
            throw new IllegalArgumentException( "Negative login timeout value " + seconds );
        }

        // Computed in long arithmetic: 3,000,000 s is 3,000,000,000 ms, which is more than an int
        // holds.
        loginTimeout = seconds * 1000L;
    }

    /**
     * Sets the maximum number of connections the pool will contain.  The default
     * setting of 0 means the pool will contain an unlimited number of connections.
     *
     * @param max The maximum number of connections the pool will contain. If there
     *            is no limit, then the maximum number is 0.
     * @see #getMaxConnectionCount
     */

    void setMaxConnectionCount( int max )
    {
        if( max < 0 )
        {
            throw new IllegalArgumentException( "Negative maximum connection count value " + max );
        }

        maxConCount = max;
    }

    /**
     * Set the time in secounds timeout for idle connections.
     * @param seconds the timeout in sec. 0 means no timeout.
     */
    synchronized void setPoolTimeout( int seconds )
    {
        if( seconds < 0 )
        {
            throw new IllegalArgumentException( "Negative timeout value " + seconds );
        }

        long oldTimeout = poolTimeout;
        // Also computed in long arithmetic to avoid int overflow.
        poolTimeout = seconds * 1000L; // convert in ms
        // start timer if it was not started
        if( oldTimeout == 0 && seconds != 0 )
        {
            thread = new Timeout( this );
        }
    }

    /**
     * Class to enable initialize of class reference without performance issues for a classes search.
     * @param name is the class name to get the class for.
     * @return the found class or throws a NoClassDefFoundError exception.
     */
    static final Class<?> classForName( String name )
    {
        // Turns the checked exception into an unchecked Error, so field and constructor code need
        // no throws clause.
        try
        {
            return Class.forName( name );
        }
        catch( ClassNotFoundException ex )
        {
            throw new NoClassDefFoundError( ex.getMessage() );
        }
    }

    // special object for java >= 1.6

    private static Class<?> classConnection;
    private Method isValid; // JDBC API 1.6 method

    /**
     * Standard constructor to prepare for the 1.6 API.
     */
    PoolManager()
    {
        try
        {
            if( classConnection == null )
            {
                classConnection = classForName( "java.sql.Connection" );
            }
            // isValid stays null when Connection has no such method. searchForFreeCon then uses
            // isClosed.
            isValid = classConnection.getMethod( "isValid", new Class[] { Integer.TYPE } ); // JDBC API 1.6 method

        }
        catch( Throwable e )
        {
            // isValid is not available
        }
    }
}
