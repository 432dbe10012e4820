package com.inet.dbupdater.databases.commands;

import java.sql.SQLException;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.COLUMN_PARAM;
import com.inet.dbupdater.model.Node;

/**
 * The parts of statements that differ between the dialects.
 */
public class DefaultCommandSyntax {

    private final DatabaseInfos dbInfo;

    /**
     * @param dbInfo the database
     */
    public DefaultCommandSyntax( DatabaseInfos dbInfo ) {
        this.dbInfo = dbInfo;
    }

    /**
     * @param column a column node
     * @return its type in this dialect, e.g. varchar(50)
     * @throws SQLException if the type can't be mapped
     */
    public String getTypeString( Node column ) throws SQLException {
        int type = Integer.parseInt( column.getParameter( COLUMN_PARAM.data_type.name() ) );
        int size = parse( column.getParameter( COLUMN_PARAM.column_size.name() ) );
        int scale = parse( column.getParameter( COLUMN_PARAM.decimal_digits.name() ) );
        boolean identity = "true".equalsIgnoreCase( column.getParameter( COLUMN_PARAM.isautoincrement.name() ) );
        return dbInfo.getDestDataType( type, size, scale, column.getParameter( COLUMN_PARAM.type_name.name() ), identity );
    }

    private static int parse( String value ) {
        if( value == null || value.trim().isEmpty() ) {
            return 0;
        }
        try {
            return Integer.parseInt( value.trim() );
        } catch( NumberFormatException e ) {
            return 0;
        }
    }

    /**
     * @return true if an index is dropped with ALTER TABLE table DROP ..., false for DROP ... without the table
     */
    public boolean useTableNameOnDropIndex() {
        return true;
    }

    /**
     * @return the word after DROP for an index
     */
    public String getDropNameOnDropIndex() {
        return "INDEX";
    }

    /**
     * @return the words after ALTER TABLE table that change a column's type
     */
    public String getAlterColumnClause() {
        return "ALTER COLUMN";
    }
}
