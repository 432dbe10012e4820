package com.inet.dbupdater.databases.commands;

import java.sql.SQLException;
import java.util.List;

import com.inet.dbupdater.model.Node;

/**
 * A command whose {@link #addProvider(Node, ICommandFactory.COMMAND_TYPE)} takes in each node: the nodes it
 * {@link #accepts(Node, ICommandFactory.COMMAND_TYPE) accepts} become part of its statement, for the others it hands back
 * further commands.
 */
public abstract class BaseComposedCommand implements IComposedCommand {

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        return addProvider( element, action );
    }

    /**
     * @param element the node
     * @param action the kind of change
     * @return further commands, or null
     * @throws SQLException if the node can't be changed so
     */
    public abstract List<IComposedCommand> addProvider( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException;
}
