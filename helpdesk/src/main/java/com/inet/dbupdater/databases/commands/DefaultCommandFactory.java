/*
 * Chooses the command that carries out one change of the model by the element's tag, the kind of
 * change and the phase it is planned for, and hands each command the same database and syntax
 * object. For columns, indexes and references, removals and drop phases lead to a drop command,
 * alter phases to an alter command and the rest to create or add commands; tags without a case
 * give null.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

/**
 * The commands in standard SQL; the dialects' factories replace those that differ.
 */
public class DefaultCommandFactory implements ICommandFactory {

    private final DatabaseInfos  dbInfo;

    /**
     * Not final, so a dialect can swap it; commands already built keep the syntax they were given.
     */
    private DefaultCommandSyntax syntax;

    /**
     * @param dbInfo the database
     */
    public DefaultCommandFactory( DatabaseInfos dbInfo ) {
        this.dbInfo = dbInfo;
        this.syntax = new DefaultCommandSyntax( dbInfo );
    }

    /**
     * @return the dialect's syntax
     */
    public DefaultCommandSyntax getSyntax() {
        return syntax;
    }

    /**
     * @param syntax the dialect's syntax
     */
    protected void setSyntax( DefaultCommandSyntax syntax ) {
        // Only commands created after this call use the new syntax, so it has to be set before
        // getCommand is first called for it to apply everywhere.
        this.syntax = syntax;
    }

    @Override
    public IComposedCommand getCommand( COMMAND_TYPE action, TAG type, IDatabaseCommand.TIME purpose, Node containerNode, String name ) {
        switch( type ) {
            case table:
                // Tables are only created here; altering or removing a table yields null.
                return action == COMMAND_TYPE.create ? new DefaultCreateTableCommand( dbInfo, syntax, containerNode ) : null;
            case column:
                if( action == COMMAND_TYPE.remove || purpose == IDatabaseCommand.TIME.dropstructure ) {
                    return new DefaultAlterDropCommand( dbInfo, syntax, containerNode );
                }
                // A column that is not dropped is added in the addstructure phase and altered in
                // every other phase.
                if( purpose == IDatabaseCommand.TIME.addstructure ) {
                    return new DefaultAddColumnCommand( dbInfo, syntax, containerNode );
                }
                return new DefaultAlterColumnCommand( dbInfo, syntax, containerNode );
            case index:
                if( action == COMMAND_TYPE.remove || purpose == IDatabaseCommand.TIME.dropstructure || purpose == IDatabaseCommand.TIME.dropreferences ) {
                    return new DefaultAlterDropCommand( dbInfo, syntax, containerNode );
                }
                if( "PRIMARY".equals( name ) ) {
                    // Matched by the exact, case-sensitive name PRIMARY: a create with no phase
                    // gets DefaultCreatePrimaryIndexCommand, and every other case gets the ALTER
                    // TABLE ... ADD PRIMARY KEY command.
                    return action == COMMAND_TYPE.create && purpose == null ? new DefaultCreatePrimaryIndexCommand( dbInfo ) : new DefaultAddPrimaryCommand( dbInfo, containerNode );
                }
                if( action == COMMAND_TYPE.alter && purpose == IDatabaseCommand.TIME.alterstructure ) {
                    return new DefaultAlterIndexCommand( dbInfo, syntax, containerNode );
                }
                // Any remaining index change, including an alter outside alterstructure, creates
                // the index.
                return new DefaultCreateIndexCommand( dbInfo, containerNode );
            case reference:
                if( action == COMMAND_TYPE.remove || purpose == IDatabaseCommand.TIME.dropstructure || purpose == IDatabaseCommand.TIME.dropreferences ) {
                    return new DefaultAlterDropCommand( dbInfo, syntax, containerNode );
                }
                if( purpose == IDatabaseCommand.TIME.alterstructure || purpose == IDatabaseCommand.TIME.alterreferences ) {
                    return new DefaultAlterReferenceCommand( dbInfo, syntax, containerNode );
                }
                return new DefaultAddReferenceCommand( dbInfo, syntax, containerNode );
            case function:
                return new DefaultCreateFunctionCommand( dbInfo );
            case view:
            case procedure:
            case trigger:
            case sequence:
                // These four tags share one routine command.
                return new DefaultCreateRoutineCommand( dbInfo );
            default:
                return null;
        }
    }

    @Override
    public IComposedCommand getPresetCommand( String command, boolean isUpdate, IDatabaseCommand.TIME execTime, boolean mayFail ) {
        // Literal SQL is wrapped as it is, with the caller's phase and its flags for updates and
        // allowed failure.
        return new DefaultSimpleCommand( command, dbInfo, isUpdate, execTime, mayFail );
    }
}
