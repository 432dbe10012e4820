/*
 * Builds one ALTER TABLE statement that redefines a column through the dialect's alter clause, run
 * in the alterstructure phase.
 */
package com.inet.dbupdater.databases.commands;

import java.sql.SQLException;
import java.util.List;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * Changes the type, default and nullability of a column with the dialect's ALTER clause.
 */
public class DefaultAlterColumnCommand implements ITableCommand {

    private final DatabaseInfos        dbInfo;

    private final DefaultCommandSyntax syntax;

    private final Node                 table;

    private String                     statement;

    /**
     * @param dbInfo the database
     * @param syntax the dialect
     * @param table the table
     */
    public DefaultAlterColumnCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node table ) {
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
        return TIME.alterstructure;
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        // Only the first column element is taken; once the statement exists, further columns are
        // refused and need a command of their own.
        return element != null && element.getName() == NodeFactory.TAG.column && statement == null;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        // A diff target, when present, holds the column as it should become, so the new definition
        // is written rather than the current one.
        Node column = element.getDiffTarget() != null ? element.getDiffTarget() : element;
        statement = "ALTER TABLE " + ((ISchemaNode)table).getSourceName( dbInfo ) + " " + syntax.getAlterColumnClause() + " "
                    + DefaultAddColumnCommand.getColumnDefinition( dbInfo, syntax, column, true );
        return null;
    }
}
