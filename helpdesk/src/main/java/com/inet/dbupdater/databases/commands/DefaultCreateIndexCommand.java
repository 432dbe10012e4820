package com.inet.dbupdater.databases.commands;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.INDEX_PARAM;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * Creates an index. The model has one element for each column of an index: the command takes the columns of all
 * elements of the table with the same index name, so each of them gives the same statement.
 */
public class DefaultCreateIndexCommand implements ITableCommand {

    private final DatabaseInfos dbInfo;

    private final Node          table;

    private String              statement;

    /**
     * @param dbInfo the database
     * @param table the table
     */
    public DefaultCreateIndexCommand( DatabaseInfos dbInfo, Node table ) {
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
        return TIME.addindices;
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        return element != null && element.getName() == NodeFactory.TAG.index && statement == null;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        String indexName = element.getParameter( INDEX_PARAM.index_name.name() );
        List<String> columns = getColumns( element );
        StringBuilder b = new StringBuilder( "CREATE " );
        if( "false".equalsIgnoreCase( element.getParameter( INDEX_PARAM.non_unique.name() ) ) ) {
            b.append( "UNIQUE " );
        }
        b.append( "INDEX " ).append( dbInfo.getQuoteIdentiferIfNeeded( indexName ) ).append( " ON " ).append( ((ISchemaNode)table).getSourceName( dbInfo ) ).append( " (" );
        for( int i = 0; i < columns.size(); i++ ) {
            if( i > 0 ) {
                b.append( ',' );
            }
            b.append( dbInfo.getQuoteIdentiferIfNeeded( columns.get( i ) ) );
        }
        statement = b.append( ')' ).toString();
        return null;
    }

    /**
     * @param element one column element of an index
     * @return the columns of all elements of the same index in the element's table, in their order
     */
    static List<String> getColumns( Node element ) {
        String indexName = element.getParameter( INDEX_PARAM.index_name.name() );
        List<String> columns = new ArrayList<>();
        Node parent = element.getParent();
        List<? extends Node> siblings = parent == null ? null : parent.getChildren( NodeFactory.TAG.index );
        if( siblings != null && indexName != null ) {
            for( Node index : siblings ) {
                if( index.getState() != Node.STATE_REMOVED && indexName.equalsIgnoreCase( index.getParameter( INDEX_PARAM.index_name.name() ) ) ) {
                    String column = index.getParameter( INDEX_PARAM.column_name.name() );
                    if( column != null && !columns.contains( column ) ) {
                        columns.add( column );
                    }
                }
            }
        }
        if( columns.isEmpty() ) {
            columns.add( element.getParameter( INDEX_PARAM.column_name.name() ) );
        }
        return columns;
    }
}
