package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;

/**
 * Creates a view in SQL Server.
 */
public class MSSQLCreateViewCommand extends DefaultCreateRoutineCommand {

    /**
     * Creates the command.
     */
    public MSSQLCreateViewCommand( DatabaseInfos dbInfo ) {
        super( dbInfo );
    }
}
