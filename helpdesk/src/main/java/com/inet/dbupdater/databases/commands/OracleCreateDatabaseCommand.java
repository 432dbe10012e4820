package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Create a new database (user) in Oracle.
 *
 */
public class OracleCreateDatabaseCommand implements IComposedCommand {

    private final String name;

    private DatabaseInfos dbInfo;

    /**
     * Create a new database in Oracle.
     *
     * @param dbInfo to access infos about Oracle
     * @param databaseName the database element with the new name
     */
    public OracleCreateDatabaseCommand( DatabaseInfos dbInfo, Node databaseName ) {
        this.name = databaseName.getParameter( IDatabaseInfos.DATABASE_PARAM.name.name() );
        this.dbInfo = dbInfo;
    }

    /**
     * create the command
     */
    @Override
    public int execute() throws SQLException {
        DBConnection dbCon = dbInfo.getDBConnection();
        String accountPassword = dbCon.getAccountPassword();

        // "_ORACLE_SCRIPT" may not be available, errors are ignored
        try {
            dbCon.execute( "alter session set \"_ORACLE_SCRIPT\"=true" );
        } catch( SQLException e ) {
            // ignore
        }

        String quotedName = dbInfo.getQuoteIdentiferIfNeeded( name );
        // The second argument is what gets logged, so the password stays out of the log.
        dbCon.executeUpdate( "CREATE USER " + quotedName + " IDENTIFIED BY " + quotePassword( accountPassword ),
            "CREATE USER " + quotedName );
        dbCon.executeUpdate( "GRANT DBA TO " + quotedName );

        // Closing also drops the owned statement. The new user becomes the JDBC user, so later
        // commands on this DBConnection run as that user.
        dbCon.closeConnection();
        // reconnect with the credentials of the new account
        dbCon.setJdbcUser( name );
        dbCon.setJdbcPassword( accountPassword );
        Connection con = dbCon.openConnection( dbInfo );
        // openConnection() signals failure with null, not with an exception.
        if( con == null ) {
            throw new SQLException( "Cannot connect to the Database with the new User" );
        }
        return 1;
    }

    /**
     * Quote a password for the IDENTIFIED BY clause.
     *
     * @param password the password
     * @return the quoted password
     * @throws SQLException if the password contains a double quote
     */
    private static String quotePassword( String password ) throws SQLException {
        if( password == null ) {
            // A null password yields the text null, unquoted.
            return String.valueOf( password );
        }
        // A double quote cannot be embedded in the double-quoted form, so such passwords are
        // rejected instead of escaped.
        if( password.indexOf( '"' ) >= 0 ) {
            throw new SQLException( "The password must not contain a double quote" );
        }
        return '"' + password + '"';
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement() {
        // This is only the display form, without the password. The real statements are built in
        // execute().
        return "CREATE USER " + name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDatabaseCommand.TIME getEvaluationTime() {
        return IDatabaseCommand.TIME.init;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        return element.getName() == NodeFactory.TAG.database && action == ICommandFactory.COMMAND_TYPE.create;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        // All work happens in execute(), so no dataset is collected.
        return null; // do nothing
    }
}
