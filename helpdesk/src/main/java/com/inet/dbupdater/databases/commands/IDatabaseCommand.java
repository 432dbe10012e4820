package com.inet.dbupdater.databases.commands;

import java.sql.SQLException;

/**
 * A statement that changes the database.
 */
public interface IDatabaseCommand {

    /**
     * The phases of an update, in the order they run.
     */
    enum TIME {
        /** creating the database */
        init,
        /** dropping foreign keys and indexes that stand in the way */
        dropreferences,
        /** dropping columns */
        dropstructure,
        /** creating tables and adding columns */
        addstructure,
        /** changing columns */
        alterstructure,
        /** copying the data of a migration */
        copydata,
        /** inserting the data of the model */
        createdata,
        /** adding indexes */
        addindices,
        /** adding foreign keys */
        addreferences,
        /** changing foreign keys */
        alterreferences,
        /** creating views, procedures, functions, triggers and sequences */
        createroutines,
        /** creating triggers */
        createtriggers,
        /** the version scripts */
        finalize
    }

    /**
     * @return a count of changed rows, or a negative value if the command failed
     * @throws SQLException if the database refuses the statement
     */
    int execute() throws SQLException;

    /**
     * @return the statement, may be null before the command has its data
     */
    String getSqlStatement();

    /**
     * @return the phase in which the command runs
     */
    TIME getEvaluationTime();
}
