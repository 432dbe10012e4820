package com.inet.dbupdater.databases.commands;

import java.sql.SQLException;
import java.util.List;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.REFERENCE_PARAM;
import com.inet.dbupdater.databases.IDatabaseInfos.TABLE_PARAM;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * Changes a foreign key: drops the current one and adds it as the model describes it.
 */
public class DefaultAlterReferenceCommand implements ITableCommand {

    private final DatabaseInfos              dbInfo;

    private final Node                       table;

    private final DefaultAddReferenceCommand add;

    private String                           drop;

    private String                           refTableName;

    /**
     * @param dbInfo the database
     * @param syntax the dialect
     * @param table the table
     */
    public DefaultAlterReferenceCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node table ) {
        this.dbInfo = dbInfo;
        this.table = table;
        this.add = new DefaultAddReferenceCommand( dbInfo, syntax, table );
    }

    @Override
    public int execute() throws SQLException {
        if( drop == null ) {
            return 0;
        }
        try {
            dbInfo.getDBConnection().executeUpdate( drop );
        } catch( SQLException e ) {
            // the old key may be gone already; adding the new one tells whether the change worked
        }
        return add.execute();
    }

    @Override
    public String getSqlStatement() {
        return drop == null ? null : drop + ";" + add.getSqlStatement();
    }

    @Override
    public TIME getEvaluationTime() {
        return TIME.alterreferences;
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        return element != null && element.getName() == NodeFactory.TAG.reference && drop == null;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        Node old = element.getDiffSource() != null ? element.getDiffSource() : element;
        Node target = element.getDiffTarget() != null ? element.getDiffTarget() : element;
        drop = dbInfo.getDropForeignKeyStatement( table.getParameter( TABLE_PARAM.name.name() ), old.getParameter( REFERENCE_PARAM.fk_name.name() ) );
        add.addDataset( target, ICommandFactory.COMMAND_TYPE.create );
        refTableName = add.getRefName();
        return null;
    }

    /**
     * @return the referenced table, quoted, or null before a reference was added
     */
    public String getRefTableName() {
        return refTableName;
    }
}
