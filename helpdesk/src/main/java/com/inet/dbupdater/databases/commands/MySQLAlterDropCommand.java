package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Delete columns and fks in MySQL
 *
 */
public class MySQLAlterDropCommand extends DefaultAlterDropCommand {

    private DatabaseInfos dbInfo;

    private final DefaultCommandSyntax syntax;

    private boolean skip = false;

    protected MySQLAlterDropCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName ) {
        super( dbInfo, syntax, tableName );
        this.syntax = syntax;
        this.dbInfo = dbInfo;
    }

    /**
     * add delete column command.
     *
     * @param element the element representing one database object.
     * @param action the action specify the action for the element.
     * @return additional commands or null
     * @throws SQLException if an exception occurs
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        // Once a statement exists this command already holds its one dataset, so later elements
        // add nothing and no extra commands are returned.
        if( getSqlStatement() != null ) {
            return null;
        }
        super.addDataset( element, action );
        // MySQL refuses to drop an index that a foreign key still needs, so an index that came
        // from a diff is checked for an FK on the same column.
        if( element.getName() == NodeFactory.TAG.index && element.getDiffSource() != null ) {
            // May be a removed FK target, then we need to also delete the index here in MySQL
            Node dependentReference = getReferenceBind( element );
            if( dependentReference == null ) {
                return null;
            }
            // When the names match, the skip flag makes execute() run no SQL and isFutile() return
            // true.
            if( element.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() ).equals(
                dependentReference.getParameter( IDatabaseInfos.REFERENCE_PARAM.fk_name.name() ) ) ) {
                // the index name is exactly the same as the fk-constraint name, then this command is skipped
                skip = true;
                return null;
            }
            // Only the first index in the parent's list that binds to this FK builds the drop and
            // recreate sequence. Later ones return null so the FK is not dropped and recreated
            // twice.
            for( Node index : element.getParent().getChildren( NodeFactory.TAG.index ) ) {
                if( index == element ) {
                    break;
                }
                if( dependentReference == getReferenceBind( index ) ) {
                    return null;
                }
            }
            // The order matters: drop the FK, then its follow-up commands, then this index drop,
            // then recreate the FK, then its follow-up commands.
            List<IComposedCommand> commands = new ArrayList<>();
            DefaultAlterDropCommand alterDropCommand = new DefaultAlterDropCommand( dbInfo, syntax,
                dependentReference.getParent() );
            DefaultAddReferenceCommand addReferenceCommand = new DefaultAddReferenceCommand( dbInfo, syntax,
                dependentReference.getParent() );
            commands.add( alterDropCommand );
            // drop the fk for the referenced index in mysql
            IComposedCommand.addToList( commands, alterDropCommand.addDataset( dependentReference, ICommandFactory.COMMAND_TYPE.remove ) );
            commands.add( this );
            // recreate the fk again after the column is altered
            commands.add( addReferenceCommand );
            IComposedCommand.addToList( commands,
                addReferenceCommand.addDataset( dependentReference, ICommandFactory.COMMAND_TYPE.create ) );
            return commands;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int execute() throws SQLException {
        // A skipped drop reports one processed unit without touching the database.
        if( skip ) {
            return 1;
        }
        return super.execute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFutile() {
        return skip;
    }

    /**
     * Look for a FK that is the target of the index to be dropped.
     *
     * @param element a index
     * @return a fk or null
     */
    private Node getReferenceBind( Node element ) {
        // FK and index are matched only by column name, ignoring case.
        String refColumn = element.getParameter( IDatabaseInfos.INDEX_PARAM.column_name.name() );
        Node source = element.getDiffSource();
        if( source == null ) {
            return null;
        }
        List<? extends Node> refs = source.getParent().getChildren( NodeFactory.TAG.reference );
        if( refs == null || refs.size() == 0 ) {
            return null;
        }
        Node dependentReference = null;
        // Search for a previous FK with the same column.
        for( Node ref : refs ) {
            if( refColumn.equalsIgnoreCase( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.fkcolumn_name.name() ) ) ) {
                dependentReference = ref;
                break;
            }
        }
        if( dependentReference == null ) {
            return null;
        }
        // A changed reference derived from the found FK must still use the same column
        refs = element.getParent().getChildren( NodeFactory.TAG.reference );
        if( refs != null && refs.size() > 0 ) {
            for( Node ref : refs ) {
                if( ref.getDiffSource() == dependentReference ) {
                    if( ref.getDiffTarget() != null
                        && refColumn.equalsIgnoreCase( ref.getDiffTarget().getParameter( IDatabaseInfos.REFERENCE_PARAM.fkcolumn_name.name() ) ) ) {
                        break;
                    }
                    return null;
                }
            }
        }

        refs = source.getParent().getChildren( NodeFactory.TAG.index );
        if( refs == null || refs.size() == 0 ) {
            return null;
        }
        // Check other source indexes with the same column name
        for( Node ref : refs ) {
            if( ref != source && refColumn.equalsIgnoreCase( ref.getParameter( IDatabaseInfos.INDEX_PARAM.column_name.name() ) ) ) {
                List<? extends Node> changes = element.getParent().getChildren( NodeFactory.TAG.index );
                // The check only applies when the change list holds more than one index.
                if( changes != null && changes.size() > 1 ) {
                    for( Node index : changes ) {
                        if( index.getDiffSource() == ref && index.getDiffTarget() != null ) {
                            if( index.getParameter( IDatabaseInfos.INDEX_PARAM.column_name.name() ) == null ) {
                                // Index exists in both but with no column name => no dependent reference
                                return null;
                            }
                        }
                    }
                }
            }
        }
        return dependentReference;
    }
}
