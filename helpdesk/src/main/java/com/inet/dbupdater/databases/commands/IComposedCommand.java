package com.inet.dbupdater.databases.commands;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.inet.dbupdater.model.Node;

/**
 * A command that collects the nodes it changes (see {@link #addDataset(Node, ICommandFactory.COMMAND_TYPE)}) and may
 * need further commands, e.g. a table with its indexes.
 */
public interface IComposedCommand extends IDatabaseCommand {

    /**
     * @param element a node
     * @param action the kind of change
     * @return true if this command can take the node in
     */
    boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action );

    /**
     * Takes a node into this command.
     * @param element the node
     * @param action the kind of change
     * @return further commands that the change needs, or null
     * @throws SQLException if the node can't be changed so
     */
    List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException;

    /**
     * @return true if the command has nothing to do and need not run
     */
    default boolean isFutile() {
        return false;
    }

    /**
     * @return the text that names the command in the log
     */
    default String getCommandKey() {
        String sql = getSqlStatement();
        return sql != null ? sql : getClass().getSimpleName();
    }

    /**
     * Hands the node to the command and lists the command with the further commands it needs.
     * @param command the command, may be null
     * @param element the node
     * @param action the kind of change
     * @return the commands, or null without a command
     * @throws SQLException if the node can't be changed so
     */
    static List<IComposedCommand> createCommandList( IComposedCommand command, Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        if( command == null ) {
            return null;
        }
        List<IComposedCommand> list = new ArrayList<>();
        list.add( command );
        addToList( list, command.addDataset( element, action ) );
        return list;
    }

    /**
     * @param list the list to add to
     * @param commands the commands to add, may be null
     */
    static void addToList( List<IComposedCommand> list, List<IComposedCommand> commands ) {
        if( commands != null ) {
            list.addAll( commands );
        }
    }
}
