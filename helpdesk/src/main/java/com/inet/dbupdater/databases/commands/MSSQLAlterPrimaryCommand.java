package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;

/**
 * Changes the primary key of a SQL Server table: drops its constraint and adds it anew.
 */
public class MSSQLAlterPrimaryCommand extends DefaultAlterIndexCommand {

    /**
     * Creates the command.
     */
    public MSSQLAlterPrimaryCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node table ) {
        super( dbInfo, syntax, table );
    }
}
