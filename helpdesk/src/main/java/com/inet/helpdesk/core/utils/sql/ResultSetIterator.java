package com.inet.helpdesk.core.utils.sql;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This class is used to read large SQL results in chunks. Getting the data in chunks is only useful, if the SQL
 * statement will work on an index and the full size of the index is known in advance. Column values have to be unique.
 * To know the index size in advance use SQL like
 * <code>select min(ID), max(ID) from &lt;table&gt; where &lt;filter&gt;</code>.
 * Concurrent operations that change the data while being iterated can effect the results.
 * <p>
 * The SQL statement must contain a WHERE clause with a column name and the index values as parameters.
 * <p>
 * To prevent GC while using a large fetch size it is recommended to use a SQL statement with columns names instead of
 * just using SELECT * for reducing the object allocation during iteration.
 *
 * @param <T> the type of the objects to iterate over
 */
public class ResultSetIterator<T> implements Iterator<T>
{
    /**
     * Chunk width in index values, not rows. Each query covers this many consecutive index values,
     * so gaps in the IDs give smaller chunks.
     */
    private static final int FETCHSIZE = 10_000;

    private ConnectionFactory connectionFactory;

    private ResultSet rs;

    private PreparedStatement st;

    private Connection con;

    private T currentValue;

    private String sql;

    private int min;

    private int max;

    private final boolean ascending;

    private SqlFunction<ResultSet, T> entryFactory;

    private boolean next;

    /**
     * Create an iterator.
     *
     * @param <T>               the return type of the iterator
     * @param connectionFactory the connection factory
     * @param minMaxSql         an SQL to read the min/max index values. Must return two values.
     * @param sql               a SQL to get the data. Must contain a WHERE clause with a column name and index values
     *                          as parameters.
     * @param entryFactory      the factory for the entry entry
     * @return the new iterator
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "internally created statement" )
    public static <T> @Nonnull ResultSetIterator<T> create( ConnectionFactory connectionFactory, String minMaxSql,
                                                            String sql, SqlFunction<ResultSet, T> entryFactory )
    {
        try
        {
            // If the min/max query returns no row, both bounds stay 0 and the iterator still runs
            // one chunk query for the range around 0.
            int min = 0;
            int max = 0;
            // This connection is closed before the iterator is returned. Iteration opens its own
            // connection on the first hasNext call.
            try( Connection con = connectionFactory.getConnection();
                 Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery( minMaxSql ) )
            {
                if( rs.next() )
                {
                    min = rs.getInt( 1 );
                    max = rs.getInt( 2 );
                }
            }

            return new ResultSetIterator<>( connectionFactory, sql, min, max, entryFactory );
        }
        catch( SQLException ex )
        {
            throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
        }
    }

    /**
     * @param connectionFactory the connection factory
     * @param sql               a SQL to get the data. Must contain a WHERE clause with a column name and index values
     *                          as parameters.
     * @param min               the minimum index value
     * @param max               the maximum index value
     * @param entryFactory      the factory for the entry
     */
    public ResultSetIterator( ConnectionFactory connectionFactory, String sql, int min, int max,
                              SqlFunction<ResultSet, T> entryFactory )
    {
        this.connectionFactory = connectionFactory;
        this.sql = sql;
        // The bounds are stored so that min <= max. The ascending flag keeps the requested
        // direction, and descending iteration walks down from max.
        if( min <= max )
        {
            this.min = min;
            this.max = max;
            ascending = true;
        }
        else
        {
            this.min = max;
            this.max = min;
            ascending = false;
        }
        this.entryFactory = entryFactory;
    }

    @Override
    public T next()
    {
        if( hasNext() )
        {
            // Clearing the flag makes the next hasNext advance the result set. Repeated hasNext
            // calls without next keep returning the same pending value.
            next = false;
            return currentValue;
        }
        throw new NoSuchElementException();
    }

    /**
     * Get the next result set.
     * 
     * @throws SQLException
     */
    private void nextResultSet() throws SQLException
    {
        // Parameter 1 is the lower bound and parameter 2 the upper bound of the chunk. Ascending
        // with min 1 queries 1 to 10000 and sets min to 10001. Descending with max 25000 queries
        // 15001 to 25000 and sets max to 15000.
        if( ascending )
        {
            st.setInt( 1, min );
            st.setInt( 2, min + FETCHSIZE - 1 );
            min += FETCHSIZE;
        }
        else
        {
            st.setInt( 1, max - FETCHSIZE + 1 );
            st.setInt( 2, max );
            max -= FETCHSIZE;
        }
        rs = st.executeQuery();
    }

    @Override
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "internally created statement" )
    public boolean hasNext()
    {
        if( next )
        {
            return true;
        }
        try
        {
            // The loop continues while unqueried ranges remain or the current chunk is still open.
            // An empty chunk only closes its result set, so gaps in the index do not end iteration
            // early.
            while( min <= max || rs != null )
            {
                // The connection and prepared statement are created once and reused for every
                // chunk.
                if( con == null )
                {
                    // first call
                    con = connectionFactory.getConnection();
                    st = con.prepareStatement( sql );
                }

                if( rs == null )
                {
                    nextResultSet();
                }

                next = rs.next();
                if( next )
                {
                    // The entry factory gets the result set positioned on the current row.
                    currentValue = entryFactory.apply( rs );
                    return true;
                }
                else
                {
                    try
                    {
                        rs.close();
                    }
                    catch( Exception e )
                    {
                        // ignore;
                    }
                    // A null result set tells the loop to query the next chunk.
                    rs = null;
                }
            }
        }
        catch( SQLException ex )
        {
            HDLogger.error( "min: " + min + ", max: " + max + ", currentValue: " + currentValue + ", sql: " + sql );
            HDLogger.error( ex );
            // Resources are released before the error is rethrown, so a failed iteration does not
            // hold the connection.
            finalize();
            throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
        }
        // After exhaustion min > max and rs is null, so any later hasNext call returns false
        // without querying.
        finalize();
        return false;
    }

    @Override
    public void finalize()
    {
        try
        {
            rs.close();
        }
        catch( Exception e )
        {
            // ignore;
        }
        try
        {
            st.close();
        }
        catch( Exception e )
        {
            // ignore;
        }
        try
        {
            con.close();
        }
        catch( Exception e )
        {
            // ignore;
        }
    }

    /**
     * a function that convert a singe object of type <T> to a result
     *
     * @param <T> the input value
     * @param <R> the resulting value
     */
    @FunctionalInterface
    public interface SqlFunction<T, R>
    {

        /**
         * Applies this function to the given argument.
         *
         * @param t the function argument
         * @return the function result
         * @throws SQLException if any error occurs
         */
        R apply( T t ) throws SQLException;
    }

}
