/*
 * Collects timing per statement text: put stores a text for each tracker object, and addInvocation
 * resolves it through get and adds the duration to the QueryStatistic kept under that text.
 */
package com.inet.jj.srv;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class QueryTrackerImpl extends QueryTracker
{

    private final Map map = new ConcurrentHashMap();

    /**
     * Weak keys let an entry disappear once its tracker object is unreachable; get then falls back
     * to toString of the id.
     */
    private final Map sqlMap = Collections.synchronizedMap( new WeakHashMap() );

    void addInvocation( Object trackerId, int duration )
    {
        String sql = get( trackerId );
        QueryStatistic qs = (QueryStatistic)map.computeIfAbsent( sql, key -> new QueryStatistic() );
        qs.addInvocation( duration );
    }

    void put( Object tracer, Object sql )
    {
        sqlMap.put( tracer, toString( sql ) );
    }

    String get( Object id )
    {
        String sql = (String)sqlMap.get( id );
        if( sql == null )
        {
            sql = toString( id );
        }
        return sql;
    }

    Map getStatistics()
    {
        return map;
    }

    private static String toString( Object o )
    {
        if( o instanceof String || o == null )
        {
            return String.valueOf( o );
        }
        return o.getClass().getSimpleName();
    }

}
