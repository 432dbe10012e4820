package com.inet.helpdesk.core.utils;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;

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
        try {
            con.setAutoCommit(false);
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
