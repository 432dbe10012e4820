package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.INDEX_PARAM;
import com.inet.dbupdater.databases.IDatabaseInfos.REFERENCE_PARAM;
import com.inet.dbupdater.databases.IDatabaseInfos.TABLE_PARAM;
import com.inet.dbupdater.databases.commands.BaseAlterColumnCommand.ReferenceNodeData;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

/**
 * Handles altering a primary-key index. It drops the key and hands re-creation to a separate index
 * command.
 */
public class DefaultAlterIndexCommand implements ITableCommand {

    private DatabaseInfos dbInfo;

    private final DefaultCommandSyntax syntax;

    private final Node name;

    private String statement;

    public DefaultAlterIndexCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node name )
    {
        this.syntax = syntax;
        this.name = name;
        this.dbInfo = dbInfo;
    }

    @Override
    public TIME getEvaluationTime()
    {
        return IDatabaseCommand.TIME.alterstructure;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException
    {
        // The statement is rebuilt on every call, so execute and getSqlStatement reflect the last
        // dataset added. Before the first call the statement is null.
        String refName = INDEX_PARAM.index_name.toString();
        statement = "";
        // Without the table prefix the statement starts with " DROP ...", including the leading
        // space.
        if( syntax.useTableNameOnDropIndex() )
        {
            statement = "ALTER TABLE " + ((ISchemaNode)name).getSourceName( dbInfo );
        }
        statement += " DROP " + syntax.getDropNameOnDropIndex() + " " + dbInfo.getQuote( element.getParameter( refName ) );
        // The re-create command is requested for the addreferences phase, not this command's
        // alterstructure phase.
        IComposedCommand command = dbInfo.getCommandFactory().getCommand( action, NodeFactory.TAG.index, TIME.addreferences,
            name, refName );
        return IComposedCommand.createCommandList( command, element, action );
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action )
    {
        // Only alter actions on index nodes flagged isprimarykey "true" are accepted. A null
        // element is rejected.
        if( action == COMMAND_TYPE.alter && element != null && element.getName() == NodeFactory.TAG.index )
        {
            if( "true".equals( element.getParameter( INDEX_PARAM.isprimarykey.toString() ) ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int execute() throws SQLException
    {
        return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
    }

    @Override
    public String getSqlStatement()
    {
        return statement;
    }

    /**
     * Wrap for that command additional commands that are binding using the column for reference. The references are
     * dropped before the wrapped commands and created again afterwards.
     * 
     * @param indexElement the index node
     * @param statementToWrap the command for the index
     * @return a list of commands, according the index
     * @throws SQLException
     */
    public List<IComposedCommand> wrapInReferenceUnbind( Node indexElement, List<IComposedCommand> statementToWrap )
        throws SQLException
    {
        ICommandFactory factory = dbInfo.getCommandFactory();
        List<ReferenceNodeData> allRefs = getAllRefs( indexElement, false );
        // With no referencing foreign keys, the given list instance is returned unchanged.
        if( !allRefs.isEmpty() )
        {
            List<IComposedCommand> cs = new ArrayList<IComposedCommand>();
            // Each referencing foreign key is dropped from its old definition before the wrapped
            // commands run.
            for( ReferenceNodeData ref : allRefs )
            {
                IComposedCommand dropRef = factory.getCommand( COMMAND_TYPE.alter, NodeFactory.TAG.reference,
                    TIME.dropreferences, ref.getOldNode().getParent(), null );
                cs.add( dropRef );
                IComposedCommand.addToList( cs, dropRef.addDataset( ref.getOldNode(), COMMAND_TYPE.remove ) );
            }
            cs.addAll( statementToWrap );
            // Re-creation uses the new node, so changed foreign key definitions take effect.
            for( ReferenceNodeData ref : allRefs )
            {
                if( ref.getNewNode() == null )
                {
                    // the referencing table does not exist in the target, so the new node is not available
                    continue;
                }
                IComposedCommand addRef = factory.getCommand( COMMAND_TYPE.alter, NodeFactory.TAG.reference,
                    TIME.addreferences, ref.getOldNode().getParent(), null );
                cs.add( addRef );
                IComposedCommand.addToList( cs, addRef.addDataset( ref.getNewNode(), COMMAND_TYPE.create ) );
            }
            return cs;
        }
        return statementToWrap;
    }

    /**
     * Search after all referenced nodes in all tables
     * 
     * @param index the index node that should removed
     * @param onTable true to match references on the table regardless of the column
     * @return all reference nodes that use the index as reference
     */
    protected List<ReferenceNodeData> getAllRefs( Node index, boolean onTable )
    {
        // A null column makes getReferenceBind match any column that references this table.
        String refColumn = onTable ? null : index.getParameter( INDEX_PARAM.column_name.name() );
        String refTable = index.getParent().getParameter( TABLE_PARAM.name.name() );
        Node thisTable = index.getParent();
        Node database = thisTable.getParent();

        // Collectors.toMap throws IllegalStateException if two tables share a name.
        Map<String, Node> allTablesSource = database.getDiffSource()
            .getChildren( NodeFactory.TAG.table )
            .stream()
            .collect(
                Collectors.toMap( node -> node.getParameter( IDatabaseInfos.TABLE_PARAM.name.name() ), item -> item ) );
        Map<String, Node> allTablesTarget = database.getDiffTarget()
            .getChildren( NodeFactory.TAG.table )
            .stream()
            .collect(
                Collectors.toMap( node -> node.getParameter( IDatabaseInfos.TABLE_PARAM.name.name() ), item -> item ) );

        Map<String, Node> sourceRefs = new HashMap<String, Node>();
        List<ReferenceNodeData> refs = new ArrayList<ReferenceNodeData>();
        // A reference in a table that still exists is paired by table name and fk_name below. A reference in a
        // dropped table gets a null new node, so it is dropped but never re-created.
        for( Entry<String, ? extends Node> table : allTablesSource.entrySet() )
        {
            // All matching references of each table are taken.
            for( Node ref : getReferenceBinds( table.getValue(), refColumn, refTable ) )
            {
                if( allTablesTarget.containsKey( table.getKey() ) )
                {
                    // References are keyed by table name and fk_name.
                    sourceRefs.put( table.getKey() + '\0' + ref.getParameter( REFERENCE_PARAM.fk_name.name() ), ref );
                }
                else
                {
                    refs.add( new ReferenceNodeData( ref, null ) );
                }
            }
        }
        Map<String, Node> targetRefs = new HashMap<String, Node>();
        for( Entry<String, Node> table : allTablesTarget.entrySet() )
        {
            for( Node ref : getReferenceBinds( table.getValue(), refColumn, refTable ) )
            {
                targetRefs.put( table.getKey() + '\0' + ref.getParameter( REFERENCE_PARAM.fk_name.name() ), ref );
            }
        }
        // A source reference with no target reference of the same fk_name is left out of the
        // result. It is neither dropped nor re-created. The result order follows HashMap
        // iteration.
        for( Entry<String, Node> e : sourceRefs.entrySet() )
        {
            Node newRef = targetRefs.get( e.getKey() );
            if( newRef != null )
            {
                refs.add( new ReferenceNodeData( e.getValue(), newRef ) );
            }
        }
        return refs;
    }

    private List<Node> getReferenceBinds( Node table, String refColumn, String refTable )
    {
        List<Node> result = new ArrayList<Node>();
        List<? extends Node> refs = table.getChildren( NodeFactory.TAG.reference );
        if( refs != null )
        {
            for( Node ref : refs )
            {
                // Column and table names are compared case-insensitively.
                if( (refColumn == null || refColumn.equalsIgnoreCase(
                    ref.getParameter( REFERENCE_PARAM.pkcolumn_name.name() ) ))
                    && refTable.equalsIgnoreCase( ref.getParameter( REFERENCE_PARAM.pktable_name.name() ) ) )
                {
                    result.add( ref );
                }
            }
        }
        return result;
    }
}
