package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;

/**
 * Creates a trigger in SQL Server.
 */
public class MSSQLCreateTriggerCommand extends DefaultCreateRoutineCommand {

    /**
     * Creates the command.
     */
    public MSSQLCreateTriggerCommand( DatabaseInfos dbInfo ) {
        super( dbInfo );
    }
}
