package com.inet.jj.srv;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Creates the {@link JavaCommand} of a command that the server registered under a name (see
 * {@link JJServer#addCommand(String, JavaCommandFactory)}): a command that runs Java code instead of a fixed SQL
 * statement, on the connection it is prepared for.
 */
public abstract class JavaCommandFactory {

    /**
     * @param con the connection the command runs on
     * @return a new command
     * @throws SQLException if the command can't be prepared
     */
    public abstract JavaCommand prepareCommand( Connection con ) throws SQLException;

    /**
     * @param con the connection the command runs on
     * @param rsType the type of the result sets
     * @param rsConcur the concurrency of the result sets
     * @return a new command; by default the same as {@link #prepareCommand(Connection)}
     * @throws SQLException if the command can't be prepared
     */
    public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException {
        return prepareCommand( con );
    }

    /**
     * @param con the connection the command runs on
     * @return a new command that is called like a stored procedure; by default the plain command
     * @throws SQLException if the command can't be prepared
     */
    public JavaCommand prepareCallCommand( Connection con ) throws SQLException {
        return prepareCommand( con );
    }

    /**
     * @param con the connection the command runs on
     * @param rsType the type of the result sets
     * @param rsConcur the concurrency of the result sets
     * @return a new command that is called like a stored procedure; by default the plain command
     * @throws SQLException if the command can't be prepared
     */
    public JavaCommand prepareCallCommand( Connection con, int rsType, int rsConcur ) throws SQLException {
        return prepareCommand( con, rsType, rsConcur );
    }
}
