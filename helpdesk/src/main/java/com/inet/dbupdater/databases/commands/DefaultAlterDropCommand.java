/*
 * Builds one drop statement for a single column, index, primary key or foreign key of a table and
 * runs it through the shared connection. The phase reported by getEvaluationTime depends on what
 * was added: dropreferences by default, dropstructure once a column is dropped. Index statements
 * follow the dialect's syntax object, and foreign keys use the database's own drop statement.
 */
package com.inet.dbupdater.databases.commands;

import java.sql.SQLException;
import java.util.List;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.COLUMN_PARAM;
import com.inet.dbupdater.databases.IDatabaseInfos.INDEX_PARAM;
import com.inet.dbupdater.databases.IDatabaseInfos.REFERENCE_PARAM;
import com.inet.dbupdater.databases.IDatabaseInfos.TABLE_PARAM;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * Drops a column, an index, a primary key or a foreign key of a table.
 */
public class DefaultAlterDropCommand implements ITableCommand {

    private final DatabaseInfos        dbInfo;

    private final DefaultCommandSyntax syntax;

    private final Node                 table;

    private String                     statement;

    /**
     * Stays dropreferences for indexes and foreign keys; only a column switches it.
     */
    private TIME                       time = TIME.dropreferences;

    /**
     * @param dbInfo the database
     * @param syntax the dialect
     * @param table the table
     */
    public DefaultAlterDropCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node table ) {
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
        return time;
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        // One element per command: after the statement is set, every further element is refused.
        return element != null && statement == null
               && (element.getName() == NodeFactory.TAG.column || element.getName() == NodeFactory.TAG.index || element.getName() == NodeFactory.TAG.reference);
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        String tableName = ((ISchemaNode)table).getSourceName( dbInfo );
        switch( element.getName() ) {
            case column:
                time = TIME.dropstructure;
                statement = "ALTER TABLE " + tableName + " DROP COLUMN " + dbInfo.getQuoteIdentiferIfNeeded( element.getParameter( COLUMN_PARAM.column_name.name() ) );
                break;
            case reference:
                // The drop statement gets the table's plain name parameter rather than the quoted,
                // schema-prefixed name used in the other branches.
                statement = dbInfo.getDropForeignKeyStatement( table.getParameter( TABLE_PARAM.name.name() ), element.getParameter( REFERENCE_PARAM.fk_name.name() ) );
                break;
            case index:
                if( "true".equalsIgnoreCase( element.getParameter( INDEX_PARAM.isprimarykey.name() ) ) ) {
                    // An element flagged as primary key drops the key itself, whatever its index
                    // name.
                    statement = "ALTER TABLE " + tableName + " DROP PRIMARY KEY";
                } else {
                    String index = dbInfo.getQuoteIdentiferIfNeeded( element.getParameter( INDEX_PARAM.index_name.name() ) );
                    // With the default syntax an index idx on t gives ALTER TABLE t DROP INDEX
                    // idx; a dialect that answers false gives DROP INDEX idx ON t.
                    statement = syntax.useTableNameOnDropIndex() ? "ALTER TABLE " + tableName + " DROP " + syntax.getDropNameOnDropIndex() + " " + index
                                    : "DROP " + syntax.getDropNameOnDropIndex() + " " + index + " ON " + tableName;
                }
                break;
            default:
                // Any other tag, such as a table, is rejected with an SQLException and the
                // statement stays as it was.
                throw new SQLException( "Can't drop a " + element.getName() );
        }
        return null;
    }
}
