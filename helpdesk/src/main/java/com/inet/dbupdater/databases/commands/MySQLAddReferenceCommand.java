package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.SQLException;

/**
 * Creates a command to add a reference to mysql databases. Must set innodb (foreign key) before.
 *
 */
public class MySQLAddReferenceCommand extends DefaultAddReferenceCommand {

    private final DatabaseInfos dbInfo2;

    private final Node tableName;

    /**
     * @param dbInfo
     *            the related database connection
     * @param syntax
     *            the generator to use
     * @param tableName
     *            the table to add the reference to
     */
    public MySQLAddReferenceCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName ) {
        super( dbInfo, syntax, tableName );
        dbInfo2 = dbInfo;
        this.tableName = tableName;
    }

    /**
     * Both tables are switched to InnoDB first because the reference needs that engine. A failure
     * is only logged, and super.execute() still runs.
     */
    @Override
    public int execute() throws SQLException {
        // cannot create reference if there are unsupported ENGINES

        // Check local table
        try {
            dbInfo2.getDBConnection().executeUpdate( "ALTER TABLE " + ( (ISchemaNode)tableName ).getSourceName( dbInfo2 ) + " ENGINE = InnoDB" );
        } catch( SQLException e ) {
            Logger logger = LogManager.getLogger( "DB Updater" );
            logger.error( "Set Engine to INNODB for " + tableName + "." );
            logger.error( e );
        }

        // check ref table
        try {
            // Same for the referenced table named by getRefName().
            dbInfo2.getDBConnection().executeUpdate( "ALTER TABLE " + getRefName() + " ENGINE = InnoDB" );
        } catch( SQLException e ) {
            Logger logger = LogManager.getLogger( "DB Updater" );
            logger.error( "Set Engine to INNODB for " + getRefName() + "." );
            logger.error( e );
        }

        return super.execute();
    }

}
