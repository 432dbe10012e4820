package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;

/**
 * The primary key clause of a MySQL CREATE TABLE statement.
 */
public class MySQLCreatePrimaryIndexCommand extends DefaultCreatePrimaryIndexCommand {

    /**
     * @param dbInfo the database
     */
    public MySQLCreatePrimaryIndexCommand( DatabaseInfos dbInfo ) {
        super( dbInfo );
    }
}
