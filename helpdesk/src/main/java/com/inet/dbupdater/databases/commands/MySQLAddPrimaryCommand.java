package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;

/**
 * Adds a primary key to an existing MySQL table.
 */
public class MySQLAddPrimaryCommand extends DefaultAddPrimaryCommand {

    /**
     * @param dbInfo the database
     * @param table the table
     */
    public MySQLAddPrimaryCommand( DatabaseInfos dbInfo, Node table ) {
        super( dbInfo, table );
    }
}
