package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;

/**
 * The SQL Server dialect.
 */
public class MSSQLCommandSyntax extends DefaultCommandSyntax {

    /**
     * @param dbInfo the database
     */
    public MSSQLCommandSyntax( DatabaseInfos dbInfo ) {
        super( dbInfo );
    }

    @Override
    public String getDropNameOnDropIndex() {
        return "CONSTRAINT";
    }
}
