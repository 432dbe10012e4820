package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;

/**
 * Adds a column to a SQL Server table.
 */
public class MSSQLAddColumnCommand extends DefaultAddColumnCommand {

    /**
     * Creates the command.
     */
    public MSSQLAddColumnCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node table ) {
        super( dbInfo, syntax, table );
    }
}
