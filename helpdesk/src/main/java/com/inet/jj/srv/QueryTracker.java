package com.inet.jj.srv;

import java.util.Map;

/**
 * Base implementation for query tracking.
 */
class QueryTracker
{

    /**
     * Add a query invocation duration.
     * 
     * @param trackerId id to identify the query
     * @param duration of query invocation (in ms)
     */
    void addInvocation( Object trackerId, int duration )
    {
        // ignore
    }

    /**
     * Add a query.
     * 
     * @param tracer id to identify the query
     * @param sql of query statement
     */
    void put( Object tracer, Object sql )
    {
        // ignore
    }

    /**
     * Get a sql statement depending on its id. 
     * @param id the sql id
     * @return the sql statement
     */
    String get( Object id )
    {
        // Keeps no SQL text, so the id's own string form serves as the query name. A null id gives
        // "null".
        return String.valueOf( id );
    }

    /**
     * Get statistics per query.
     * 
     * @return statistics per query or {@code null}; {@code null} is returned if Query Tracker is not supported.
     */
    Map getStatistics()
    {
        return null;
    }

}
