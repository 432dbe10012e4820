package com.inet.helpdesk.core.utils;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientException;

/**
 * A class to execute a set of methods as a transaction.
 * <p>
 * Usage:
 *
 * <pre>
 * DatabaseTransactionUtils.executeAsTransaction(this.connectionFactory, con->{
 *     // many code that will be run as a transaction
 *     return null;
 * });
 * </pre>
 *
 */
public class DatabaseTransactionUtils {

    /**
     * Execute a block of code in a database transaction. If all goes ok the transaction will be committed. If an exception occurs
     * the transaction will be rollbacked.
     *
     * @param connectionFactory the connection factory
     * @param executable the executable
     * @throws SQLException if an error occurs
     */
    public static <R> R executeAsTransaction(ConnectionFactory connectionFactory, ExecutableAsTransaction<R> executable)
            throws SQLException {
        // The connection taken here is closed by the overload below, so the caller never closes
        // it.
        Connection con = connectionFactory.getConnection();
        return executeAsTransaction(con, executable);
    }

    /**
     * Execute a block of code in a database transaction. If all goes ok the transaction will be committed. If an exception occurs
     * the transaction will be rollbacked.
     *
     * @param con the connection
     * @param executable the executable
     * @throws SQLException if an error occurs
     */
    public static <R> R executeAsTransaction(Connection con, ExecutableAsTransaction<R> executable) throws SQLException {
        // Always closes con, even one supplied by the caller, so the connection must not be used
        // after this returns.
        // The transaction's connection is the thread's current one while it runs (ConnectionFactory).
        Connection outer = ConnectionFactory.getCurrentConnectionWithTransaction();
        try {
            con.setAutoCommit(false);
            ConnectionFactory.setCurrentConnectionWithTransaction(con);
            R result = executable.execute(con);
            con.commit();
            return result;
        } catch (Throwable e) {
            try {
                con.rollback();
            } catch (SQLException ex) {
                // A failed rollback is only logged so it does not hide the original exception.
                HDLogger.error(ex);
            }
            throw e;
        } finally {
            ConnectionFactory.setCurrentConnectionWithTransaction(outer);
            try {
                // Auto-commit is restored after commit and after rollback, before the connection
                // is closed.
                con.setAutoCommit(true);
            } catch (SQLException ex) {
                HDLogger.error(ex);
            }
            try {
                con.close();
            } catch (SQLException e) {
                // maybe connection is closed
            }
        }
    }

    /**
     * Runs a database operation and runs it again if it fails with a transient error (e.g. a deadlock or a lost
     * connection), at most 3 more times.
     * @param operation the operation
     * @param <R> the type of the result
     * @return the result of the operation
     * @throws SQLException the error of the last attempt, or a permanent error
     */
    public static <R> R executeWithToleranceOfTransientExceptions( SqlOperation<R> operation ) throws SQLException {
        return executeWithToleranceOfTransientExceptions( operation, 3, 50 );
    }

    /**
     * Runs a database operation and runs it again if it fails with a transient error (e.g. a deadlock or a lost
     * connection).
     * @param operation the operation
     * @param retries how often a failed operation runs again
     * @param waitMillis the pause before each new attempt
     * @param <R> the type of the result
     * @return the result of the operation
     * @throws SQLException the error of the last attempt, or a permanent error
     */
    public static <R> R executeWithToleranceOfTransientExceptions( SqlOperation<R> operation, int retries, long waitMillis ) throws SQLException {
        for( int attempt = 0;; attempt++ ) {
            try {
                return operation.execute();
            } catch( SQLException ex ) {
                if( attempt >= retries || !isTransient( ex ) ) {
                    throw ex;
                }
                HDLogger.debug( "Transient database error, attempt " + (attempt + 1) + ": " + ex );
                try {
                    Thread.sleep( waitMillis );
                } catch( InterruptedException ie ) {
                    Thread.currentThread().interrupt();
                    throw ex;
                }
            }
        }
    }

    /**
     * A transient error: the JDBC transient and recoverable exceptions, and the SQL states of serialization
     * failures and deadlocks (class 40).
     */
    private static boolean isTransient( SQLException ex ) {
        if( ex instanceof SQLTransientException || ex instanceof SQLRecoverableException ) {
            return true;
        }
        String state = ex.getSQLState();
        return state != null && state.startsWith( "40" );
    }

    /**
     * A database operation
     * @param <R> the type of the result
     */
    @FunctionalInterface
    public interface SqlOperation<R> {
        /**
         * @return the result
         * @throws SQLException if the database fails
         */
        R execute() throws SQLException;
    }

    /**
     * An executable with a return value that will be executed as a transaction.<br>
     * Can throw {@link SQLException}.
     *
     */
    public interface ExecutableAsTransaction<R> {

        /**
         * Execute the implementation.
         *
         * @param con transactional connection
         */
        R execute(Connection con) throws SQLException;
    }
}
