package com.inet.jj.srv;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The PoolEntry holds one Connection of the Pool.
 */
class PoolEntry
{
    /**
     * The Manager who is the owner of this poolEntry
     */
    PoolManager pm;

    /**
     * The connection form the poolEntry 
     */
    Connection con;

    /**
     * if true then the con is in use 
     */
    boolean isUsing;

    /**
     * the time in millisecound when the con was last used
     */
    long lastUse;

    /**
     * Standard constructor
     * @param pm is the holder of all connection in this Pool.
     */
    PoolEntry( PoolManager pm )
    {
        this.pm = pm;
        isUsing = true;
        lastUse = System.currentTimeMillis();
    }

    /**
     * Close the this PoolEntry
     */
    void close()
    {
        // Retires this entry: the physical connection is closed with errors ignored, one waiter is
        // woken and the pool count is lowered. The entry stays in its vector with con null, and
        // the next free-connection search drops it.
        try
        {
            con.close();
        }
        catch( Throwable trw ) { /* ingnore */ }
        con = null;
        isUsing = false;
        synchronized( pm.waitForFreeCon )
        {
            pm.waitForFreeCon.notify();
        }
        pm.conCount--;
    }

    /**
     * This method is called when the PooledConnection is closed. if isUsing is 
     * set to false all PM.waitForFreeCon listeners will be notified.
     */
    public void connectionClosed()
    {
        // lastUse is refreshed on return, so the idle timeout counts from here, not from when the
        // connection was borrowed.
        isUsing = false;
        lastUse = System.currentTimeMillis();
        synchronized( pm.waitForFreeCon )
        {
            pm.waitForFreeCon.notify();
        }
    }

    /**
     * This method is needed to open the initial connection to the underling
     * database.
     * @param d the driver to connect with
     * @param url the SQL-URL of the connection
     * @param props the connection properties
     * @return the new PooledConnection
     * @throws SQLException if the connection could not be opened
     */
    PoolConnection init( Driver d, String url, Properties props ) throws SQLException
    {
        // The driver gets its own copy of the properties. Driver.connect returns null when the URL
        // is not one it handles.
        this.con = d.connect( url, (Properties)props.clone());
        if( con == null )
        {
            throw new SQLException( "[JJServer] Invalid Driver Url: " + url );
        }
        // initSQL runs once per physical connection, not once per borrow. A failure here
        // propagates before conCount is raised.
        String sql = props.getProperty( "initSQL" );
        if( sql != null && sql.length() > 0 )
        {
            Statement st = con.createStatement();
            st.execute( sql );
            st.close();
        }
        pm.conCount++;
        return new PoolConnection( con, this );
    }
}
