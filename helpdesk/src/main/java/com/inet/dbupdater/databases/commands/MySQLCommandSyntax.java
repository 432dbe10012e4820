package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;

/**
 * The MySQL and MariaDB dialect.
 */
public class MySQLCommandSyntax extends DefaultCommandSyntax {

    /**
     * @param dbInfo the database
     */
    public MySQLCommandSyntax( DatabaseInfos dbInfo ) {
        super( dbInfo );
    }

    @Override
    public String getAlterColumnClause() {
        return "MODIFY COLUMN";
    }
}
