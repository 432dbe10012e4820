package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.core.data.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Serves precompiled PreparedStatement for the attachment dao implementation.
 *
 */
public class AttachmentStatementProvider
{
    /**
     * Stores the precompiled PreparedStatement status, so that no new statements need to be recompiled.
     */
    @SuppressWarnings({"ThreadLocalNotStaticFinal", "MismatchedQueryAndUpdateOfCollection"})
    private ThreadLocal<HashMap<String, PreparedStatement>> threadLocalStatementCache = new ThreadLocal<>();

    // this value is set to a value != null if a connection was injected with setConnection.
    @SuppressWarnings({"ThreadLocalNotStaticFinal", "MismatchedQueryAndUpdateOfCollection"})
    private ThreadLocal<Connection> threadLocalConnection = new ThreadLocal<>();
    private ConnectionFactory connectionFactory;
    /**
     * Concurrent because it is shared across threads. It maps each statement made from a factory
     * connection to that connection, so closePreparedStatement can close both.
     */
    private ConcurrentHashMap<PreparedStatement, Connection> pstmToConMap = new ConcurrentHashMap<>();

    /**
     * Sets the connection factory, that can be used to get SQL Connections
     *
     * @param connectionFactory must not be null.
     */
    public void setConnectionFactory(@Nonnull ConnectionFactory connectionFactory)
    {
        if (connectionFactory == null)
        {
            throw new IllegalArgumentException("given connectionFactory must not be null");
        }
        this.connectionFactory = connectionFactory;
    }

    /**
     * Injects the given connection in the current thread and enables the statement cache if requested
     *
     * @param connection must use the current thread until resetConnectionToNull() is invoked again. Must not be null.
     */
    public void setConnection(@Nonnull Connection connection, boolean enableStatementCache)
    {
        if (connection == null)
        {
            throw new IllegalArgumentException("connection must not be null");
        }
        // Closes any statements cached for an earlier injection on this thread before the new
        // connection replaces it. The old connection itself stays open.
        resetConnectionToNull();
        threadLocalConnection.set(connection);
        // After the reset no cache is active, so requesting the cache always starts with an empty
        // map.
        if (enableStatementCache && !isStatementCacheEnabled())
        {
            threadLocalStatementCache.set(new HashMap<String, PreparedStatement>());
        }
        else
        {
            threadLocalStatementCache.set(null);
        }
    }


    /**
     * Releases all resources associated with the current thread. The given connection won't be closed. But all statements will be closed.
     * To ensure that the statements are closed, you have to invoke closePreparedStatement(pstm) or simply resetConnectionToNull() right after the
     * PreparedStatement object is no longer needed. This method must be invoked to ensure that ThreadLocal and prevent a memory leaks.
     */
    public void resetConnectionToNull()
    {
        // Cached statements are closed only here. closePreparedStatement leaves them open while
        // the cache is active.
        if (isStatementCacheEnabled())
        {
            for (PreparedStatement statement : threadLocalStatementCache.get().values())
            {
                try
                {
                    statement.close();
                }
                catch (SQLException e)
                {
                    // best effort
                }
            }
        }
        // Both values must be cleared, otherwise a pooled thread keeps them after the caller is
        // done.
        threadLocalConnection.set(null);
        threadLocalStatementCache.set(null);
    }

    public boolean isStatementCacheEnabled()
    {
        // A map alone does not count: the cache is only in effect while a connection is injected.
        return threadLocalStatementCache.get() != null && isConnectionSet();
    }

    public boolean isConnectionSet()
    {
        return threadLocalConnection.get() != null;
    }

    /**
     * This method has to be closed with {@link #closePreparedStatement(PreparedStatement)}.
     *
     * @param sql a SQL statement that might contain one or more '?' IN parameter placeholders
     * @return the new PreparedStatement object containing the pre-compiled statement.
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Internal API, caller must protect")
    public PreparedStatement getPreparedStatement(String sql) throws SQLException
    {
        // Sources in order: the per-thread cache, the injected connection, or a fresh factory
        // connection that closePreparedStatement must release.
        if (isStatementCacheEnabled())
        {
            return getPreparedStatementFromCache(sql);
        }
        if (isConnectionSet())
        {
            return threadLocalConnection.get().prepareStatement(sql);
        }
        // Requires setConnectionFactory to have been called.
        Connection connection = connectionFactory.getConnection();
        PreparedStatement pstm;
        try
        {
            pstm = connection.prepareStatement(sql);
        }
        catch (SQLException | RuntimeException e)
        {
            try
            {
                connection.close();
            }
            catch (SQLException ex)
            {
                e.addSuppressed(ex);
            }
            throw e;
        }
        pstmToConMap.put(pstm, connection);
        return pstm;
    }

    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Internal API, caller must protect")
    private PreparedStatement getPreparedStatementFromCache(String sql) throws SQLException
    {
        HashMap<String, PreparedStatement> statementCache = threadLocalStatementCache.get();
        // Keyed by the exact SQL text. Every caller on this thread gets the same statement object,
        // so parameters from an earlier use stay set until overwritten.
        PreparedStatement cachedStatement = statementCache.get(sql);
        if (cachedStatement != null)
        {
            return cachedStatement;
        }
        PreparedStatement newStatement = threadLocalConnection.get().prepareStatement(sql);
        statementCache.put(sql, newStatement);
        return newStatement;
    }

    /**
     * Closes the given PreparedStatement if the PreparedStatement-cache is inactive. If no connection was injected,
     * the connection the statement was created with is closed too. This method must be invoked as soon as the
     * PreparedStatement object is no longer needed.
     *
     * @param pstm a PreparedStatement object that is to be closed
     */
    public void closePreparedStatement(PreparedStatement pstm)
    {
        // While the cache is active this does nothing; resetConnectionToNull closes those
        // statements.
        if (pstm != null && !isStatementCacheEnabled())
        {
            try
            {
                try
                {
                    pstm.close();
                }
                catch (SQLException e)
                {
                    // best effort
                }
                // An injected connection belongs to the caller and is never closed here. Only
                // factory connections found in the map are closed and removed.
                if (!isConnectionSet())
                {
                    Connection connection = pstmToConMap.get(pstm);
                    if (connection != null)
                    {
                        pstmToConMap.remove(pstm);
                        connection.close();
                    }
                }
            }
            catch (SQLException e)
            {
                // best effort
            }
        }
    }

}
