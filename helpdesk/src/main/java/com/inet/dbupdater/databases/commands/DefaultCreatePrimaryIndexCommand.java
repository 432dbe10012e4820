/*
 * Builds the PRIMARY KEY column list from index nodes passed in one at a time. accepts takes any
 * index node. addDataset records each node's column_name once, in arrival order, and
 * getSqlStatement joins the recorded names with quoting. execute changes nothing and isFutile
 * reports true, so the clause only takes effect inside its enclosing statement during the
 * addstructure phase.
 */
package com.inet.dbupdater.databases.commands;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.INDEX_PARAM;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * The primary key clause of a CREATE TABLE statement; it collects the key's columns. It runs as part of the table's
 * statement, so on its own it does nothing.
 */
public class DefaultCreatePrimaryIndexCommand implements IComposedCommand {

    private final DatabaseInfos dbInfo;

    /**
     * Column names in the order they were added, without duplicates; this order is the key's
     * column order.
     */
    private final List<String>  columns = new ArrayList<>();

    /**
     * @param dbInfo the database
     */
    public DefaultCreatePrimaryIndexCommand( DatabaseInfos dbInfo ) {
        this.dbInfo = dbInfo;
    }

    @Override
    public int execute() {
        return 1;
    }

    @Override
    public boolean isFutile() {
        return true;
    }

    @Override
    public String getSqlStatement() {
        StringBuilder b = new StringBuilder( "PRIMARY KEY (" );
        // For example, columns ID and NAME give "PRIMARY KEY (ID,NAME)" when neither needs
        // quoting; with no columns the result is "PRIMARY KEY ()".
        for( int i = 0; i < columns.size(); i++ ) {
            if( i > 0 ) {
                b.append( ',' );
            }
            try {
                b.append( dbInfo.getQuoteIdentiferIfNeeded( columns.get( i ) ) );
            } catch( SQLException e ) {
                // If quoting only when needed throws, the name is always quoted instead.
                b.append( dbInfo.getQuote( columns.get( i ) ) );
            }
        }
        return b.append( ')' ).toString();
    }

    @Override
    public TIME getEvaluationTime() {
        return TIME.addstructure;
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        return element != null && element.getName() == NodeFactory.TAG.index;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) {
        String column = element.getParameter( INDEX_PARAM.column_name.name() );
        // Nodes without column_name are skipped, and a repeated column is kept only once.
        if( column != null && !columns.contains( column ) ) {
            columns.add( column );
        }
        return null;
    }
}
