package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * Gives the command of a database dialect for each change of the model.
 */
public interface ICommandFactory {

    /**
     * The kind of change.
     */
    enum COMMAND_TYPE {
        create, alter, remove
    }

    /**
     * @param action the kind of change
     * @param type the kind of node that changes
     * @param purpose the phase the command is for, may be null
     * @param containerNode the node that holds the changed node, e.g. the table of a column
     * @param name a special name, e.g. PRIMARY for a primary key, or null
     * @return the command, or null if the dialect has none for the change
     */
    IComposedCommand getCommand( COMMAND_TYPE action, NodeFactory.TAG type, IDatabaseCommand.TIME purpose, Node containerNode, String name );

    /**
     * @param command a statement given by the model
     * @param isUpdate true while updating, false while installing
     * @param execTime the phase
     * @param mayFail true if a failure is no error
     * @return the command that runs the statement
     */
    IComposedCommand getPresetCommand( String command, boolean isUpdate, IDatabaseCommand.TIME execTime, boolean mayFail );
}
