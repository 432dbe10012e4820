package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This command will drop a index that is used by a reference
 */
public class MySQLAlterDropCommand extends DefaultAlterDropCommand
{

    private DatabaseInfos         dbInfo;

    private final DefaultCommandSyntax syntax;

    /**
     * Create a command to drop an index.
     * 
     * @param dbInfo database connection
     * @param syntax from the database
     * @param tableName the name of the table the index belongs to
     */
    protected MySQLAlterDropCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName )
    {
        super( dbInfo, syntax, tableName );
        this.syntax = syntax;
        this.dbInfo = dbInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException
    {
        // Only one index drop per instance. A second call must neither replace the statement nor
        // build a second drop/re-create chain.
        if( getSqlStatement() != null )
        {
            // a statement is already set for this command
            return null;
        }
        // The parent records the index drop itself. The code below only wraps that drop when a
        // foreign key depends on the index.
        super.addDataset( element, action );

        // The diff source must be non-null because getReferenceBind reads its parent.
        if( element.getName() == NodeFactory.TAG.index && element.getDiffSource() != null )// a index was removed from the source
        {
            Node dependentReference = getReferenceBind( element );
            if( dependentReference == null )
            {
                return null;
            }
            // Only the first index of the table bound to the same foreign key builds the chain.
            // Later ones return null, so the foreign key is not dropped and re-created twice.
            for( Node index : element.getParent().getChildren( NodeFactory.TAG.index ) )
            {
                if( index == element )
                {
                    break; // only the first altered index must run this command
                }
                if( index.getDiffSource() != null && dependentReference == getReferenceBind( index ) )
                {
                    return null;
                }
            }

            // Order matters: MySQL refuses to drop an index a foreign key needs. So the key is
            // dropped first, then this index, then the key is re-created.
            List<IComposedCommand> commands = new ArrayList<IComposedCommand>();

            DefaultAlterDropCommand dropCommand = new DefaultAlterDropCommand( dbInfo, syntax, dependentReference.getParent() );
            MySQLAddReferenceCommand addReferenceCommand = new MySQLAddReferenceCommand( dbInfo, syntax, dependentReference.getParent() );

            commands.add( dropCommand );
            // addToList adds any follow-up commands the nested addDataset calls return.
            IComposedCommand.addToList( commands, dropCommand.addDataset( dependentReference, ICommandFactory.COMMAND_TYPE.remove ) );

            commands.add( this );

            commands.add( addReferenceCommand );

            IComposedCommand.addToList( commands, addReferenceCommand.addDataset( dependentReference, ICommandFactory.COMMAND_TYPE.create ) );
            return commands;
        }
        return null;
    }

    /**
     * Return the reference that depant to the index. If the index is alterd. null will be returned.
     * 
     * @param element the index node
     * @return the reference or null
     */
    private Node getReferenceBind( Node element )
    {
        // The index column is compared case-insensitively with the foreign key columns. A null
        // column name here throws NullPointerException.
        String refColumn = element.getParameter( IDatabaseInfos.INDEX_PARAM.column_name.name() );

        // Searches the existing (source) table for a foreign key on the same column. The first
        // match wins.
        List<? extends Node> refs = element.getDiffSource().getParent().getChildren( NodeFactory.TAG.reference );
        if( refs == null || refs.size() == 0 )
        {
            return null; // no reference that can depend to the index
        }
        Node dependentReference = null; //reference that may depend on the removed index.
        for( Node ref : refs )
        {
            if( refColumn.equalsIgnoreCase( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.fkcolumn_name.name() ) ) )
            {
                dependentReference = ref;
                break;
            }
        }
        if( dependentReference == null )
        {
            return null; // no reference that can depend to the index
        }
        // If that key is removed (no diff target) or moves to another column, it is not re-created
        // for this index, so no rebinding is needed.
        refs = element.getParent().getChildren( NodeFactory.TAG.reference );
        if( refs != null && refs.size() != 0 )
        {
            for( Node ref : refs )
            {
                if( ref.getDiffSource() == dependentReference ) //referenced deleted but it is altered in the target
                {
                    if( ref.getDiffTarget() == null
                        || !refColumn.equalsIgnoreCase( ref.getDiffTarget().getParameter( IDatabaseInfos.REFERENCE_PARAM.fkcolumn_name.name() ) ) )
                    {
                        return null; // no reference to this index
                    }
                    break;
                }
            }
        }
        // If another existing index on the same column survives with an unchanged column name, the
        // foreign key can use it. In that case nothing needs to be rebound.
        refs = element.getDiffSource().getParent().getChildren( NodeFactory.TAG.index );
        if( refs == null || refs.size() == 0 )
        {
            return null; // no index for the reference column
        }
        for( Node ref : refs )
        {
            if( ref == element.getDiffSource() )
            {
                continue;
            }
            if( !refColumn.equalsIgnoreCase( ref.getParameter( IDatabaseInfos.INDEX_PARAM.column_name.name() ) ) )
            {
                continue;
            }
            List<? extends Node> changes = element.getParent().getChildren( NodeFactory.TAG.index );
            // With at most one changed index, only this one is altered, so the other index is not
            // checked.
            if( changes == null || changes.size() <= 1 )
            {
                continue;
            }
            for( Node index : changes )
            {
                if( index.getDiffSource() == ref )
                {
                    if( index.getDiffTarget() != null && index.getParameter( IDatabaseInfos.INDEX_PARAM.column_name.name() ) == null )
                    {
                        return null; // index will not be dropped
                    }
                }
            }
        }
        return dependentReference;
    }

}
