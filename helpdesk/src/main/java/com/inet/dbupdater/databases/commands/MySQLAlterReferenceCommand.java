package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.SQLException;

/**
 * Command to alter an existing reference But MySQL references must use InnoDB Engine to work, so fix the problem here
 */
public class MySQLAlterReferenceCommand extends DefaultAlterReferenceCommand
{

    private final DatabaseInfos dbInfo;

    private final Node          tableName;

    /**
     * Create an instance of the command.
     * 
     * @param dbInfo database connection
     * @param syntax of the db
     * @param tableName the table the reference must be created.
     */
    public MySQLAlterReferenceCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName )
    {
        super( dbInfo, syntax, tableName );
        this.dbInfo = dbInfo;
        this.tableName = tableName;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.dbupdater.databases.commands.IComposedCommand#execute()
     */
    @Override
    public int execute() throws SQLException
    {
        // MySQL enforces foreign keys only with InnoDB, so both tables are converted first. A
        // failure is only logged, and super.execute still runs and may fail on its own.
        try
        {
            dbInfo.getDBConnection().executeUpdate( "ALTER TABLE " + ( (ISchemaNode)tableName ).getSourceName( dbInfo ) + " ENGINE = InnoDB" );
        }
        catch( SQLException e )
        {
            Logger logger = LogManager.getLogger( "DB Updater" );
            logger.error( "Set Engine to INNODB for " + tableName + "." );
            logger.error( e );
        }
        String refTableName = getRefTableName();
        if( refTableName != null )
        {
            try
            {
                // The referenced table name is used as getRefTableName returns it, without
                // getSourceName.
                dbInfo.getDBConnection().executeUpdate( "ALTER TABLE " + refTableName + " ENGINE = InnoDB" );
            }
            catch( SQLException e )
            {
                Logger logger = LogManager.getLogger( "DB Updater" );
                logger.error( "Set Engine to INNODB for " + refTableName + "." );
                logger.error( e );
            }
        }
        return super.execute();
    }

}
