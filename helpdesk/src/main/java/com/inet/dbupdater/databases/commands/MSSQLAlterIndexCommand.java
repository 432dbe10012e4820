package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;

/**
 * Changes an index of a SQL Server table: drops it and creates it anew.
 */
public class MSSQLAlterIndexCommand extends DefaultAlterIndexCommand {

    /**
     * Creates the command.
     */
    public MSSQLAlterIndexCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node table ) {
        super( dbInfo, syntax, table );
    }
}
