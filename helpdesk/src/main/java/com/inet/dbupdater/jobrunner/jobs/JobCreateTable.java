/*
 * Builds the commands that create one table node. The database's command factory supplies one
 * composed create command, and each column, index and reference child of the node is fed into it.
 * Commands returned while feeding those children are added to the structure before the composed
 * command itself.
 */
package com.inet.dbupdater.jobrunner.jobs;

import java.sql.SQLException;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * Creates a table with its columns and primary key; its other indexes and its references follow in later phases.
 */
public class JobCreateTable implements IJob {

    @Override
    public JobStructure createCommands( DatabaseInfos targetCon, Node model ) {
        // Enum constants are compared by identity, so a node built for any other tag is rejected
        // before any command is made.
        if( model.getName() != NodeFactory.TAG.table ) {
            throw new IllegalArgumentException( "The JobCreateTable can be used only for tables!" );
        }
        JobStructure commands = new JobStructure();
        IComposedCommand command = targetCon.getCommandFactory().getCommand( ICommandFactory.COMMAND_TYPE.create, NodeFactory.TAG.table, null, model, null );
        try {
            // Children go in a fixed order of columns, then indexes, then references.
            for( NodeFactory.TAG tag : new NodeFactory.TAG[] { NodeFactory.TAG.column, NodeFactory.TAG.index, NodeFactory.TAG.reference } ) {
                for( Node child : model.getChildren( tag ) ) {
                    commands.addCommands( command.addDataset( child, ICommandFactory.COMMAND_TYPE.create ) );
                }
            }
        } catch( SQLException e ) {
            // createCommands declares no checked exception, so a failure while adding a child is
            // rethrown unchecked and no structure is returned.
            throw new IllegalStateException( e );
        }
        commands.add( command );
        return commands;
    }
}
