package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;

/**
 * Adds a primary key to a SQL Server table.
 */
public class MSSQLAddPrimaryCommand extends DefaultAddPrimaryCommand {

    /**
     * Creates the command.
     */
    public MSSQLAddPrimaryCommand( DatabaseInfos dbInfo, Node table ) {
        super( dbInfo, table );
    }
}
