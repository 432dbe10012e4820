package com.inet.dbupdater.databases.commands;

import java.sql.SQLException;
import java.util.List;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.COLUMN_PARAM;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * Adds a column to an existing table. A new NOT NULL column without a default gets the type's default value, so
 * that the existing rows can take it.
 */
public class DefaultAddColumnCommand implements ITableCommand {

    private final DatabaseInfos        dbInfo;

    private final DefaultCommandSyntax syntax;

    private final Node                 table;

    private String                     statement;

    /**
     * @param dbInfo the database
     * @param syntax the dialect
     * @param table the table
     */
    public DefaultAddColumnCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node table ) {
        this.dbInfo = dbInfo;
        this.syntax = syntax;
        this.table = table;
    }

    @Override
    public int execute() throws SQLException {
        return statement == null ? 0 : dbInfo.getDBConnection().executeUpdate( statement );
    }

    @Override
    public String getSqlStatement() {
        return statement;
    }

    @Override
    public TIME getEvaluationTime() {
        return TIME.addstructure;
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        return element != null && element.getName() == NodeFactory.TAG.column && statement == null;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        statement = "ALTER TABLE " + ((ISchemaNode)table).getSourceName( dbInfo ) + " ADD " + getColumnDefinition( dbInfo, syntax, element, true );
        return null;
    }

    /**
     * @param dbInfo the database
     * @param syntax the dialect
     * @param column the column node
     * @param forExistingRows true if the table may have rows: a NOT NULL column then gets a default
     * @return name, type, default and NOT NULL of the column
     * @throws SQLException if the column has no name or type
     */
    public static String getColumnDefinition( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node column, boolean forExistingRows ) throws SQLException {
        String name = column.getParameter( COLUMN_PARAM.column_name.name() );
        String dataType = column.getParameter( COLUMN_PARAM.data_type.name() );
        if( name == null || dataType == null ) {
            throw new SQLException( "A column needs a name and a data type: " + column );
        }
        int type = Integer.parseInt( dataType );
        StringBuilder b = new StringBuilder();
        b.append( dbInfo.getQuoteIdentiferIfNeeded( name ) ).append( ' ' ).append( syntax.getTypeString( column ) );
        boolean identity = "true".equalsIgnoreCase( column.getParameter( COLUMN_PARAM.isautoincrement.name() ) );
        boolean notNull = "true".equalsIgnoreCase( column.getParameter( COLUMN_PARAM.isnotnullable.name() ) );
        String def = column.getParameter( COLUMN_PARAM.column_def.name() );
        if( !identity ) {
            if( def != null && (def.length() > 0 || dbInfo.isQuoteableDataType( type )) ) {
                b.append( " DEFAULT " ).append( "null".equalsIgnoreCase( def ) ? def : dbInfo.getQuotedValue( def, type ) );
            } else if( notNull && forExistingRows && dbInfo.getDefaultStringByType( type ) != null ) {
                b.append( " DEFAULT " ).append( dbInfo.getDefaultStringByType( type ) );
            }
        }
        if( notNull ) {
            b.append( " NOT NULL" );
        }
        return b.toString();
    }
}
