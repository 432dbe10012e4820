package com.inet.helpdesk.search;

import com.inet.helpdesk.core.HDLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;

/**
 * Thread to execute a SQL query.
 * 
 */
public class SqlQueryThread extends Thread
{

    private String query = "";

    private Statement queryStatement;

    private ResultSet results;

    private LinkedHashSet<String> resultids = new LinkedHashSet<String>();

    private boolean returnResultset = true;

    private SQLException error;

    /**
     * Create a new SQL Query thread
     * @param query the SQL query
     * @param con the database connection
     * @param resultset true if a resultset is needed, for update statements and others no resultset is needed
     * @throws SQLException a SQL exception that occur while creating the query statement
     */
    public SqlQueryThread( String query, Connection con, boolean resultset ) throws SQLException
    {
        this.query = query;
        this.returnResultset = resultset;
        // The statement is created in the constructor, so a failure there reaches the caller
        // directly instead of being recorded inside the thread.
        queryStatement = con.createStatement();
        // JDBC query timeout in seconds.
        queryStatement.setQueryTimeout( 30 );
    }

    /**
     * The SQL query run
     */
    @Override
    public void run()
    {
        try
        {
            if( returnResultset )
            {
                results = queryStatement.executeQuery( query );

                // Every row must carry a BunID column. The LinkedHashSet keeps first-seen order
                // and drops repeated IDs.
                while( results.next() )
                {
                    resultids.add( results.getString( "BunID" ) );
                }
            }
            else
            {
                queryStatement.execute( query );
            }
        }
        catch( SQLException sx )
        {
            HDLogger.debug( query );
            error = sx;
            HDLogger.error( sx );
        }
        finally
        {
            if( results != null )
            {
                try
                {
                    results.close();
                }
                catch( SQLException e )
                {
                    //ignore, ResultSet can't be closed.
                }
            }
            if( queryStatement != null )
            {
                try
                {
                    queryStatement.close();
                }
                catch( SQLException e )
                {
                    //ignore, Statement can't be closed.
                }
            }
        }
    }

    /**
     * Read only after the thread has been joined. The fields are not volatile, and the join is
     * what makes the results visible to the caller.
     */
    LinkedHashSet<String> getBunIDs()
    {
        return resultids;
    }

    boolean wasError()
    {
        return error != null;
    }

    SQLException getError()
    {
        return error;
    }
}
