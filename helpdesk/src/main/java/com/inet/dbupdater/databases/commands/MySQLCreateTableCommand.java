package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;

/**
 * Creates a MySQL table with the InnoDB engine, which foreign keys need, and the utf8mb4 character set.
 */
public class MySQLCreateTableCommand extends DefaultCreateTableCommand {

    /**
     * @param dbInfo the database
     * @param syntax the dialect
     * @param table the table
     */
    public MySQLCreateTableCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node table ) {
        super( dbInfo, syntax, table );
    }

    @Override
    public String getSqlStatement() {
        return super.getSqlStatement() + " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
    }
}
