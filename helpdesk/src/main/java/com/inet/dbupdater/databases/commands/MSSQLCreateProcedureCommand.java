package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;

/**
 * Creates a procedure in SQL Server.
 */
public class MSSQLCreateProcedureCommand extends DefaultCreateRoutineCommand {

    /**
     * Creates the command.
     */
    public MSSQLCreateProcedureCommand( DatabaseInfos dbInfo ) {
        super( dbInfo );
    }
}
