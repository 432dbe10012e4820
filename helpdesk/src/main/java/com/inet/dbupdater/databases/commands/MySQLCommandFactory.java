/*
 * Picks MySQL-specific command classes by action, node tag, evaluation phase and object name, and
 * hands every other combination to DefaultCommandFactory. The constructor installs
 * MySQLCommandSyntax, so getSyntax() passes it to the commands created here.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * The command factory for MySQL databases.
 */
public class MySQLCommandFactory extends DefaultCommandFactory
{

    /**
     * Passed to every command this factory creates.
     */
    private DatabaseInfos dbInfo;

    /**
     * Create a mysql command factory.
     * 
     * @param dbInfo the database connection
     */
    public MySQLCommandFactory( DatabaseInfos dbInfo )
    {
        super( dbInfo );
        this.dbInfo = dbInfo;

        setSyntax( new MySQLCommandSyntax( dbInfo ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IComposedCommand getCommand( ICommandFactory.COMMAND_TYPE action, NodeFactory.TAG type, IDatabaseCommand.TIME purpose, Node containerNode, String name )
    {
        // For create, an index gets the MySQL primary-key command only when its name equals
        // "PRIMARY" exactly, case-sensitive.
        if( action == ICommandFactory.COMMAND_TYPE.create )
        {
            if( type == NodeFactory.TAG.table )
            {
                return new MySQLCreateTableCommand( dbInfo, getSyntax(), containerNode );
            }
            else if( type == NodeFactory.TAG.index && name != null && name.equals( "PRIMARY" ) )
            {
                return new MySQLCreatePrimaryIndexCommand( dbInfo );
            }
            else if( type == NodeFactory.TAG.database )
            {
                return new MySQLCreateDatabaseCommand( dbInfo, containerNode );
            }
        }
        if( action == ICommandFactory.COMMAND_TYPE.alter )
        {
            if( type == NodeFactory.TAG.column && purpose == IDatabaseCommand.TIME.alterstructure )
            {
                return new MySQLAlterColumnCommand( dbInfo, getSyntax(), containerNode );
            }
            // Example: an altered index named "PRIMARY" in phase addreferences gives
            // MySQLAddPrimaryCommand. Any index in phase dropstructure gives
            // MySQLAlterDropCommand, whatever its name.
            if( type == NodeFactory.TAG.index )
            {
                if( ( purpose == IDatabaseCommand.TIME.addstructure || purpose == IDatabaseCommand.TIME.addreferences ) && name != null
                    && name.equals( "PRIMARY" ) )
                {
                    return new MySQLAddPrimaryCommand( dbInfo, containerNode );
                }
                if( purpose == IDatabaseCommand.TIME.dropstructure || purpose == IDatabaseCommand.TIME.dropreferences )
                {
                    return new MySQLAlterDropCommand( dbInfo, getSyntax(), containerNode );
                }
            }
        }
        // Reference nodes are matched by phase alone, for every action that reached this point.
        if( type == NodeFactory.TAG.reference )
        {
            if( purpose == IDatabaseCommand.TIME.addstructure || purpose == IDatabaseCommand.TIME.addreferences )
            {
                return new MySQLAddReferenceCommand( dbInfo, getSyntax(), containerNode );
            }
            else if( purpose == IDatabaseCommand.TIME.alterstructure || purpose == IDatabaseCommand.TIME.alterreferences )
            {
                return new MySQLAlterReferenceCommand( dbInfo, getSyntax(), containerNode );
            }

        }
        // Any combination not matched above, e.g. an alter of a column in phase addstructure, goes
        // to the default factory.
        return super.getCommand( action, type, purpose, containerNode, name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IComposedCommand getPresetCommand( String command, boolean isUpdate, IDatabaseCommand.TIME execTime, boolean mayFail )
    {
        // Preset SQL is wrapped as a DefaultSimpleCommand with the caller's update, phase and
        // may-fail flags.
        return new DefaultSimpleCommand( command, dbInfo, isUpdate, execTime, mayFail );
    }

}
