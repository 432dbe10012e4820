/*
 * Creates a database from a database node during the init phase and then prepares it for use. The
 * constructor reads the database name. execute runs the CREATE DATABASE text from getSqlStatement
 * and makes the new database the active one when the connection reports a name. It then hands any
 * configured account user to the subclass hook createDBUser.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.SQLException;
import java.util.List;

public abstract class DefaultCreateDatabaseCommand implements IComposedCommand {

    /** The logger of the <b>DB Updater</b>. */
    protected static Logger logger = LogManager.getLogger( "DB Updater" );

    private DatabaseInfos dbInfo;

    private final String name;

    public DefaultCreateDatabaseCommand( DatabaseInfos dbInfo, Node dbNode )
    {
        // Read once, so later edits to the node do not reach the statement.
        name = dbNode.getParameter( IDatabaseInfos.DATABASE_PARAM.name.name() );
        this.dbInfo = dbInfo;
    }

    @Override
    public int execute() throws SQLException
    {
        DBConnection dbCon = dbInfo.getDBConnection();
        String sqlStatement = getSqlStatement();
        logger.info( "DefaultCreateDatabaseCommand: " + sqlStatement ); //$NON-NLS-1$
        dbCon.executeUpdate( sqlStatement );
        // Activation is skipped unless the connection has both a JDBC connection and a database
        // name.
        if( dbCon.getConnection() != null && dbCon.getDatabaseName() != null )
        {
            dbInfo.activateDatabase( dbCon, dbCon.getConnection(), dbCon.getDatabaseName() );
        }

        String accountUser = dbCon.getAccountUser();
        String accountPassword = dbCon.getAccountPassword();
        // A user is only created when the account user is non-empty and a database name is known;
        // a null password is passed on as an empty string.
        if( accountUser != null && !accountUser.isEmpty() && dbCon.getDatabaseName() != null )
        {
            createDBUser( dbInfo, accountUser, accountPassword == null ? "" : accountPassword );
        }

        // Always reports one change, whatever the update count was.
        return 1;
    }

    /**
     * Called by execute after the database was created and possibly activated; the password
     * argument is never null, at worst empty.
     */
    protected abstract void createDBUser( DatabaseInfos dbInfo, String accountUser, String accountPassword )
        throws SQLException;

    @Override
    public String getSqlStatement()
    {
        try
        {
            // When quoting throws, the bare name is used instead.
            return "CREATE DATABASE " + dbInfo.getQuoteIdentiferIfNeeded( name );
        }
        catch( SQLException e )
        {
            return "CREATE DATABASE " + name;
        }
    }

    @Override
    public TIME getEvaluationTime()
    {
        return IDatabaseCommand.TIME.init;
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action )
    {
        if( !(element.getName() == NodeFactory.TAG.database && action == COMMAND_TYPE.create) )
        {
            return false;
        }
        return true;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException
    {
        // No follow-up commands; the node was already read in the constructor.
        return null;
    }
}
