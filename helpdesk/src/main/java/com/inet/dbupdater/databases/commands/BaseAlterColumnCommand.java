package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Base alter column implementation
 *
 */
public abstract class BaseAlterColumnCommand implements ITableCommand {

    private DatabaseInfos dbInfo;

    /**
     * @param dbInfo global Database informations
     */
    public BaseAlterColumnCommand( DatabaseInfos dbInfo ) {
        this.dbInfo = dbInfo;
    }

    protected DatabaseInfos getDbInfo() {
        return dbInfo;
    }

    /**
     * Base command has to unbind and bind all references to a column, because of primary and foreign references all
     * references are frist droped and later created like PK and FK.
     * This methdo gives all refernces available to the given ColumnNode. This list query the Target _and_ the sourcde
     * element for all References. For each change it gives back an instance of the SOURCE and TARGET definition.
     *
     * @param column the column to query all references
     * @param onTable all references for a table or only for the column. When for a table the parameter 'column_name'
     *            isn't used.
     * @return list of references
     */
    protected List<ReferenceNodeData> getAllRefs( Node column, boolean onTable ) {
        // references for a column > search a source and destination element for each table
        String refColumn = onTable ? null : column.getParameter( IDatabaseInfos.COLUMN_PARAM.column_name.name() );
        String refTable = column.getParent().getParameter( IDatabaseInfos.TABLE_PARAM.name.name() );
        Node thisTable = column.getParent();
        Node database = thisTable.getParent();

        // get all tables of source and target
        Map<String, Node> allTablesSource =
                database.getDiffSource().getChildren( NodeFactory.TAG.table ).stream().collect( Collectors.toMap( node -> node.getParameter( IDatabaseInfos.TABLE_PARAM.name.name() ), item -> item ) );
        Map<String, Node> allTablesTarget =
                database.getDiffTarget().getChildren( NodeFactory.TAG.table ).stream().collect( Collectors.toMap( node -> node.getParameter( IDatabaseInfos.TABLE_PARAM.name.name() ), item -> item ) );

        // search all source refernces, region table is present in target
        Map<String, Node> sourceRefs = new HashMap<>();
        List<ReferenceNodeData> refs = new ArrayList<>();
        for( Map.Entry<String, ?extends Node> table : allTablesSource.entrySet() ) {
            Node ref = getReferenceBind( table.getValue(), refColumn, refTable );
            if( ref != null ) {
                // A reference in a table that still exists in the target waits for pairing. If the
                // table is gone, the reference is only dropped (newNode null).
                if( allTablesTarget.containsKey( table.getKey() ) ) {
                    sourceRefs.put( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.fk_name.name() ), ref );
                } else {
                    // table was delete in target model, add delete command
                    refs.add( new ReferenceNodeData( ref, null ) );
                }
            }
        }

        // search all target references for delete declared references
        Map<String, Node> targetRefs = new HashMap<>();
        for( Node table : allTablesTarget.values() ) {
            Node ref = getReferenceBind( table, refColumn, refTable );
            if( ref != null ) {
                // When several target tables reference with the same fk_name, the last one
                // overwrites the earlier ones.
                targetRefs.put( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.fk_name.name() ), ref );
            }
        }

        // Source references are paired with target references by fk_name. A source reference with
        // no target of the same name is left out entirely, and target-only references are never
        // returned.
        for( Map.Entry<String, Node> e : sourceRefs.entrySet() ) {
            Node newRef = targetRefs.get( e.getKey() );
            if( newRef != null ) {
                Node mergeNode = newRef.replicate( newRef.getState() );
                mergeNode.setDiffReferences( e.getValue(), newRef );

                refs.add( new ReferenceNodeData( e.getValue(), newRef ) );
            }
        }
        return refs;
    }

    private Node getReferenceBind( Node table, String refColumn, String refTable ) {
        List<? extends Node> refs = table.getChildren( NodeFactory.TAG.reference );
        if( refs == null || refs.size() == 0 ) {
            return null;
        }
        for( Node ref : refs ) {
            // Only the first matching reference per table is returned. refTable must not be null.
            if( ( refColumn == null || refColumn.equalsIgnoreCase(
                    ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.pkcolumn_name.name() ) ) )
                    && refTable.equalsIgnoreCase( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.pktable_name.name() ) ) ) {
                // ^ check if pkcolumn_name == refColumn and pktable_name == refTable
                // this is given for table/ and column reference
                return ref;
            }
        }
        return null;
    }

    /**
     * The base command and its dependent REFERNCEs will be wrapped with an unbind and bind command for its eferences.
     *
     * @param element the element to query references
     * @param unbindIndices in some alter case, the references will be dropped automatsch when the index will droped.
     *            For these Commands this false.
     * @return a list of ICommand or null when unbind isn't required
     * @throws SQLException on any SQL error
     */
    @SuppressWarnings("unchecked")
    protected List<IComposedCommand> wrapInReferenceUnbind( Node element, boolean unbindIndices ) throws SQLException {
        ICommandFactory factory = dbInfo.getCommandFactory();

        // collect unbind and bind for references
        List<ReferenceNodeData> allRefs = getAllRefs( element, false );
        // bind all referincing indices and unique keys
        List<Node> indices = unbindIndices ? getIndexBind( element ) : new ArrayList<>();
        // null tells the caller that this command can run unwrapped.
        if( allRefs.isEmpty() && indices.isEmpty() ) {
            return null;
        }

        List<IComposedCommand> commands = new ArrayList<>();
        // collect unbinde commands for references
        for( ReferenceNodeData ref : allRefs ) {
            IComposedCommand dropRef = factory.getCommand( ICommandFactory.COMMAND_TYPE.alter, NodeFactory.TAG.reference,
                IDatabaseCommand.TIME.dropreferences, ref.getOldNode().getParent(), null );
            commands.add( dropRef );
            // addToList merges any follow-up commands that addDataset returns.
            IComposedCommand.addToList( commands, dropRef.addDataset( ref.getOldNode(), ICommandFactory.COMMAND_TYPE.remove ) );
        }
        // collect unbind commands for indices
        Set<String> droppedNames = new HashSet<>();
        for( Node index : indices ) {
            String indexName = index.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() );
            // A multi-column index appears as one node per column but is dropped only once by
            // name.
            if( droppedNames.contains( indexName ) ) {
                continue;
            }
            droppedNames.add( indexName );
            IComposedCommand dropIndex = factory.getCommand( ICommandFactory.COMMAND_TYPE.alter, NodeFactory.TAG.index,
                IDatabaseCommand.TIME.dropreferences, index.getParent(), indexName );
            commands.add( dropIndex );
            IComposedCommand.addToList( commands, dropIndex.addDataset( index, ICommandFactory.COMMAND_TYPE.remove ) );
        }
        // add orginal command
        commands.add( this );

        // collect rebind commands for indices
        Map<String, IComposedCommand> indexCommands2 = new HashMap<>();
        for( Node index : indices ) {
            String indexName = index.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() );
            // Further column nodes of the same index join its create command, so the index is
            // recreated with all its columns.
            if( indexCommands2.containsKey( indexName ) ) {
                IComposedCommand command = indexCommands2.get( indexName );
                // join command for matching indices
                command.addDataset( index, ICommandFactory.COMMAND_TYPE.create );
            } else {
                ICommandFactory.COMMAND_TYPE type = ICommandFactory.COMMAND_TYPE.create;
                IDatabaseCommand.TIME time = IDatabaseCommand.TIME.addindices;
                if( indexName != null && indexName.equals( "PRIMARY" ) ) {
                    // primary keys will be resolved with alter table and add index in after references
                    type = ICommandFactory.COMMAND_TYPE.alter;
                    time = IDatabaseCommand.TIME.addreferences;
                }
                IComposedCommand addIndex = factory.getCommand( type, NodeFactory.TAG.index, time, index.getParent(),
                    indexName );
                commands.add( addIndex );
                IComposedCommand.addToList( commands, addIndex.addDataset( index, ICommandFactory.COMMAND_TYPE.create ) );
                indexCommands2.put( indexName, addIndex );
            }
        }
        // bind references add create bind after commands for references
        for( ReferenceNodeData ref : allRefs ) {
            if( ref.getNewNode() == null ) {
                continue;
                // bind command isn't needed
            }
            IComposedCommand addRicf = factory.getCommand( ICommandFactory.COMMAND_TYPE.alter, NodeFactory.TAG.reference,
                IDatabaseCommand.TIME.addreferences, ref.getOldNode().getParent(), null );
            commands.add( addRicf );
            IComposedCommand.addToList( commands, addRicf.addDataset( ref.getNewNode(), ICommandFactory.COMMAND_TYPE.create ) );
        }

        return commands;
    }

    /**
     * Search an index element which requires the given element. Means the given element will be changed and make the
     * index invalid, so the index has to dropped and recreate after the ALTER TABLE statement.
     *
     * @param element the column element to query indices
     * @return if an index requires an the alter the index will be dropped)
     */
    @SuppressWarnings("unchecked")
    List<Node> getIndexBind( Node element ) {
        String refColumn = element.getParameter( IDatabaseInfos.COLUMN_PARAM.column_name.name() );
        // The element must have both a diff source and a diff target, because both parents are
        // read.
        Node sourceTable = element.getDiffSource().getParent();

        // collect all index names which referenceing the current column
        List<? extends Node> indices = sourceTable.getChildren( NodeFactory.TAG.index );
        List<Node> toBeRemoved = new ArrayList<>();
        if( indices == null || indices.size() == 0 ) {
            return toBeRemoved;
        }
        List<? extends Node> tIndices = element.getDiffTarget().getParent().getChildren( NodeFactory.TAG.index );

        Set<String> indexNames = new HashSet<>();
        // In the first pass, collect the names of indices covering the column. In the second pass,
        // take every column node of those indices so the whole index is dropped and recreated.
        for( Node index : indices ) {
            // 1. identify is index indexes the element
            if( !isIndexOf( index, element, refColumn ) ) {
                continue;
            }
            indexNames.add( index.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() ) );
        }
        for( Node index : indices ) {
            String indexName = index.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() );
            if( !indexNames.contains( indexName ) ) {
                continue;
            }
            // try to find TARGET of the index
            Node tIndex = null;
            if( tIndices != null ) {
                for( Node toCheck : tIndices ) {
                    if( toCheck.equals( index ) ) {
                        tIndex = toCheck;
                        break;
                    }
                }
            }
            // When the target holds an equal index, a linked replica on the element's table is
            // used. Otherwise the source index node is used as is.
            if( tIndex != null ) {
                Node newIndex = index.replicate( 1 );
                newIndex.setDiffReferences( index, tIndex );
                newIndex.setParent( element.getParent() );
                toBeRemoved.add( newIndex );
            } else {
                toBeRemoved.add( index );
            }
        }

        return toBeRemoved;
    }

    private boolean isIndexOf( Node indexNode, Node columnNode, String column ) {
        // column must not be null, and the index column name is compared ignoring case.
        if( !column.equalsIgnoreCase( indexNode.getParameter( IDatabaseInfos.INDEX_PARAM.column_name.name() ) ) ) {
            return false;
        }
        // The diff of the column's table lists only changed indices: an index without an entry there is unchanged
        // and covers the column.
        List<? extends Node> indices = columnNode.getParent().getChildren( NodeFactory.TAG.index );
        if( indices == null || indices.size() == 0 ) {
            return true;
        }
        for( Node ref : indices ) {
            // An equal index without diff links is unchanged and covers the column.
            if( ref.equals( indexNode ) && ref.getDiffSource() == null && ref.getDiffTarget() == null ) {
                // nodes are equal with additional flag for column
                return true;
            }
            // A diff entry for this exact node counts only if its target still indexes the same
            // column, so a renamed column yields false.
            if( ref.getDiffSource() == indexNode ) {
                // ^ use identity = (==) no equals
                // handling if an diffSource is given, joined diffmap needs to search diffTarget
                if( ref.getDiffTarget() != null
                        && column.equalsIgnoreCase(
                                ref.getDiffTarget().getParameter( IDatabaseInfos.INDEX_PARAM.column_name.name() ) ) ) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    public static class ReferenceNodeData {

        private Node oldNode;

        private Node newNode;

        public ReferenceNodeData( Node oldNode, Node newNode ) {
            this.oldNode = oldNode;
            this.newNode = newNode;
        }

        public Node getOldNode() {
            return oldNode;
        }

        public Node getNewNode() {
            return newNode;
        }
    }
}
