/*
 * Builds and runs one ALTER TABLE ... ADD PRIMARY KEY statement for a table, scheduled in the
 * addreferences phase. The key's columns come from every index element of the table that shares
 * the given element's index name, so the statement does not depend on which of those elements is
 * added.
 */
package com.inet.dbupdater.databases.commands;

import java.sql.SQLException;
import java.util.List;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * Adds a primary key to an existing table, with the columns of all its elements.
 */
public class DefaultAddPrimaryCommand implements ITableCommand {

    private final DatabaseInfos dbInfo;

    private final Node          table;

    private String              statement;

    /**
     * @param dbInfo the database
     * @param table the table
     */
    public DefaultAddPrimaryCommand( DatabaseInfos dbInfo, Node table ) {
        this.dbInfo = dbInfo;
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
        return TIME.addreferences;
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        // Unlike the other commands, this one keeps accepting index elements after the first; each
        // later addDataset rebuilds the statement and replaces the earlier one.
        return element != null && element.getName() == NodeFactory.TAG.index;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        StringBuilder b = new StringBuilder( "ALTER TABLE " ).append( ((ISchemaNode)table).getSourceName( dbInfo ) ).append( " ADD PRIMARY KEY (" );
        List<String> columns = DefaultCreateIndexCommand.getColumns( element );
        for( int i = 0; i < columns.size(); i++ ) {
            if( i > 0 ) {
                b.append( ',' );
            }
            b.append( dbInfo.getQuoteIdentiferIfNeeded( columns.get( i ) ) );
        }
        // Columns a and b of one key give ALTER TABLE t ADD PRIMARY KEY (a,b).
        statement = b.append( ')' ).toString();
        return null;
    }
}
