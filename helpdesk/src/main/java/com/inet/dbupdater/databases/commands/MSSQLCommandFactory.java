/*
 * Picks SQL Server command classes for the database update and hands every other case to
 * DefaultCommandFactory. The constructor installs MSSQLCommandSyntax, which getSyntax later passes
 * to the column, index and drop commands built here. getCommand chooses by action, node type and
 * evaluation phase, and for indexes also by whether the name is exactly "PRIMARY".
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

/**
 * create a set of commands, that are used to update mssql databases.
 *
 */
public class MSSQLCommandFactory extends DefaultCommandFactory {

    /**
     * Kept for the command constructors, which need the database infos.
     */
    private DatabaseInfos dbInfo;

    /**
     * @param dbInfo
     *            the database info
     */
    public MSSQLCommandFactory( DatabaseInfos dbInfo ) {
        super( dbInfo );
        this.dbInfo = dbInfo;
        // Set here so that every command built by getCommand receives the SQL Server syntax
        // through getSyntax.
        setSyntax( new MSSQLCommandSyntax( dbInfo ) );
    }

    @Override
    public IComposedCommand getCommand( COMMAND_TYPE action, TAG type, TIME purpose, Node containerNode, String name ) {

        // For create actions, trigger, view, function, procedure and database get SQL Server
        // classes; other types go to the superclass.
        if( action == COMMAND_TYPE.create ) {
            if( type == TAG.trigger ) {
                return new MSSQLCreateTriggerCommand( dbInfo );
            } else if( type == TAG.view ) {
                return new MSSQLCreateViewCommand( dbInfo );
            } else if( type == TAG.function ) {
                return new MSSQLCreateFunctionCommand( dbInfo );
            } else if( type == TAG.procedure ) {
                return new MSSQLCreateProcedureCommand( dbInfo );
            }
            if( type == TAG.database ) {
                return new MSSQLCreateDatabaseCommand( dbInfo, containerNode );
            }
        }
        if( action == COMMAND_TYPE.alter ) {
            if( type == TAG.column ) {
                // A column alter is chosen by phase: add, alter or drop; any other phase falls
                // through to the superclass.
                if( purpose == TIME.addstructure ) {
                    return new MSSQLAddColumnCommand( dbInfo, getSyntax(), containerNode );
                } else if( purpose == TIME.alterstructure ) {
                    return new MSSQLAlterColumnCommand( dbInfo, getSyntax(), containerNode );
                } else if( purpose == TIME.dropstructure ) {
                    return new MSSQLAlterDropCommand( dbInfo, getSyntax(), containerNode );
                }
            }
            if( type == TAG.reference ) {
                // References are only handled here for dropping; adding them is left to the
                // superclass.
                if( purpose == TIME.dropstructure || purpose == TIME.dropreferences ) {
                    return new MSSQLAlterDropCommand( dbInfo, getSyntax(), containerNode );
                }
            }
            if( type == TAG.index ) {
                // The name check is exact and case-sensitive: "PRIMARY" in an add phase creates a
                // primary key, while an add for another name, e.g. IX_a, goes to the superclass.
                if( ( purpose == TIME.addreferences || purpose == TIME.addstructure ) && name != null && name.equals( "PRIMARY" ) ) {
                    // Create primary key
                    return new MSSQLAddPrimaryCommand( dbInfo, containerNode );
                } else if( purpose == TIME.alterstructure || purpose == TIME.alterreferences ) {
                    // Alter primary key
                    if( name != null && name.equals( "PRIMARY" ) ) {
                        return new MSSQLAlterPrimaryCommand( dbInfo, getSyntax(), containerNode );
                    }
                    // Any other index name in an alter phase, e.g. IX_a at alterreferences, gets
                    // the index alter command.
                    return new MSSQLAlterIndexCommand( dbInfo, getSyntax(), containerNode );
                } else if( purpose == TIME.dropstructure || purpose == TIME.dropreferences ) {
                    return new MSSQLAlterDropCommand( dbInfo, getSyntax(), containerNode );

                }
            }
        }
        // Every case not handled above, including all remove actions, uses the default factory.
        return super.getCommand( action, type, purpose, containerNode, name );
    }
}
