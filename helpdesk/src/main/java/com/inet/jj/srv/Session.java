package com.inet.jj.srv;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class describe a session. A session are in two classes connected: First a connection to
 * a database is needed, this is shared with the instance connection. So one connection can be shared
 * to many client during a web client use this mostly
 */
class Session
{
    /**
     * Attributes in this client table
     */
    final JJHashtable jj_table = new JJHashtable();

    /**
     * Server
     */
    private JJServer srv;

    /**
     * Connection to database server
     */
    Connection con;

    /**
     * Used character encoding
     */
    int codierung;
    
    /**
     * True on connection is a proxy connection
     */
    boolean isProxyConnection;

    /**
     * Current command
     */
    String current_cmd;

    /**
     * Hostname of active client
     */
    private String clientHostName;

    /**
     * Is true if a sessionRequester is active
     */
    private boolean isClientHostRequester = true;

    /**
     * URL that the client is using for connection
     */
    String clientUrl;

    /**
     * Statement count
     */
    int stCount;

    /**
     * ResultSet count
     */
    int rsCount;

    /**
     * CallableStatement count
     */
    int cstCount;

    /**
     * PreparedStatement count
     */
    int pstCount;

    /**
     * JDBC Connection count
     */
    int jcCount;

    /**
     * Initialization Time
     */
    long iniTime;

    /**
     * Commands opened in this session.
     */
    Hashtable openedCommands;

    /**
     * time in ms for last request
     */
    long lastRequestTime;

    /**
     * is true if the connection are closed
     */
    private boolean isClosed;

    /**
     * the session identifikator
     */
    int hashValue;

    /** 
     * Constructor. Creates a new Session
     * @param srv the instance to the server who creates this class
     * @throws IOException on IO errors
     */
    Session ( JJServer srv ) throws IOException
    {
        this.srv = srv;
        lastRequestTime = iniTime = System.currentTimeMillis();
    }

    /**
     * IMPORTANT: ONLY THE CHECKER SESSION IS ALLOWED TO CLOSE THIS FUNCTION.
     */
    void close(String cause)
    {
        // Only the first call does the work, so the session-table removal and the connection count
        // decrement happen once.
        if(isClosed)
        {
            return;
        }
        isClosed = true;
        // Removed first, so the session can no longer be looked up by its id while it is being
        // torn down.
        JJServer.session_table.remove(hashValue);
        if(srv.isDebug())
        {
        	srv.debug("Connection to "+ getClientHostNameDebug()+" closed. Session ID "+hashValue );
        }
        try
        {		
	        // Each Statement or ResultSet is closed separately, with failures ignored, so one
	        // failing close does not leave the rest open. The outer catch covers the enumeration
	        // itself.
	        for(Enumeration enumeration = jj_table.elements(); enumeration.hasMoreElements();)
	        {
	            Object next = enumeration.nextElement();
	            if( next instanceof Statement )
	            {
	                try
	                { ((Statement)next).close(); } catch( Exception n ){}
	            }
	            if( next instanceof ResultSet )
	            {
	                try
	                { ((ResultSet)next).close(); } catch( Exception n ){}
	            }
	        }
        } 
        catch(Exception e){}
        // The connection is closed only after the statements and result sets opened on it.
        try { con.close(); } catch( Exception ign ){}
        jj_table.clear();
        JJServer.conCount(false);
        if(srv.isWarning())
        {
        	srv.warning("Session "+hashValue+" to "+getClientHostNameDebug()+" closed. Last use: "+new Timestamp(lastRequestTime) +" cause: "+cause );
        }
    }

    /**
     * Get the current ClientHostName. If the server has no clienthost name in answer
     * waits until answer are here or return &quot;Unknown Client&quot; is time is out.
     * @return the client host name
     */
    String getClientHostName()
    {
        if(isClientHostRequester)
        {
            // The flag is rechecked under the lock before waiting. setClientHostName needs the
            // same lock to notify, so its wake-up cannot slip in between the check and wait().
            synchronized(this)
            {
                if(isClientHostRequester)
                {
                    try
                    {
                        // Waits at most 20000 ms. If no name has arrived by then, "Unknown Client"
                        // is returned.
                        wait(20000);
                    }
                    catch(InterruptedException ie)
                    {
                    }
                }
                if(isClientHostRequester)
                {
                    return "Unknown Client";
                }
            }
        }
        return clientHostName;
    }

    /**
     * Get the ClientHostName of this session without waiting
     * @return the client host name
     */
    String getClientHostNameDebug()
    {
        return clientHostName;
    }

    void setClientHostName(String hostname)
    {
        // The name is stored before the flag is cleared, then all waiters are woken.
        clientHostName = hostname;
        isClientHostRequester = false;
        synchronized(this)
        {
            notifyAll();
        }
        if(srv.isWarning())
        {
        	srv.warning("Session "+hashValue+" client is: "+hostname );
        }
    }
}
