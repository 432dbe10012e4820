/*
 * Builds the commands that create or alter a view, trigger, function or sequence node, choosing
 * create or alter from the state given at construction. It looks up the command with the node's
 * name as the tag, then collects that command and the commands from its addDataset call in one
 * JobStructure.
 */
package com.inet.dbupdater.jobrunner.jobs;

import java.sql.SQLException;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Node;

/**
 * Creates or replaces a view, trigger, function or sequence.
 */
abstract class JobCreateRoutine implements IJob {

    private final int state;

    /**
     * @param state the state of the node: new or changed
     */
    JobCreateRoutine( int state ) {
        this.state = state;
    }

    @Override
    public JobStructure createCommands( DatabaseInfos targetCon, Node model ) {
        JobStructure commands = new JobStructure();
        // Any state other than Node.STATE_NEW, such as a changed node, maps to alter.
        ICommandFactory.COMMAND_TYPE type = state == Node.STATE_NEW ? ICommandFactory.COMMAND_TYPE.create : ICommandFactory.COMMAND_TYPE.alter;
        IComposedCommand command = targetCon.getCommandFactory().getCommand( type, model.getName(), null, model, null );
        // No command for this name and type means there is nothing to do, so null is returned.
        if( command == null ) {
            return null;
        }
        try {
            commands.add( command );
            // The checked SQLException from addDataset is rethrown unchecked because
            // createCommands declares none.
            commands.addCommands( command.addDataset( model, type ) );
        } catch( SQLException e ) {
            throw new IllegalStateException( e );
        }
        return commands;
    }
}
