/*
 * Builds the job structure that creates or alters a single stored procedure node. createCommands
 * rejects nodes that are not procedures and skips unnamed ones. For the rest it asks the target's
 * command factory for a create or alter command, chosen by state_new, and returns that command
 * followed by the commands its addDataset supplies.
 */
package com.inet.dbupdater.jobrunner.jobs;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.SQLException;
import java.util.List;

/**
 *
 * Job for the (re) creation of a stored procedure
 *
 */
public class JobCreateProcedure implements IJob
{

    /**
     * 0 selects create; any other value, for example 1 or -1, selects alter.
     */
    private final int state_new;

    /**
     * Create a Job composite for a new or changed stored procedure.
     * 
     * @param state_new 0=new, otherwise updated
     */
    public JobCreateProcedure( int state_new )
    {
        this.state_new = state_new;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobStructure createCommands( DatabaseInfos targetCon, Node model )
    {
        if( model.getName() != NodeFactory.TAG.procedure ) {
            throw new IllegalArgumentException( "The JobCreateProcedure can be used only for procedures!" );
        }
        JobStructure commands = new JobStructure();
        // The name is the value of the node's first key parameter.
        String name = model.getParameter( model.getKeyParamNames()[0] );
        if( name == null ) {
            // a procedure without a name is ignored silently
            return null;
        }

        ICommandFactory.COMMAND_TYPE command_type = state_new == 0 ? ICommandFactory.COMMAND_TYPE.create : ICommandFactory.COMMAND_TYPE.alter;
        IComposedCommand command = targetCon.getCommandFactory().getCommand( command_type, NodeFactory.TAG.procedure, null, model, null );
        try {
            // addDataset runs before anything is added, and an SQLException returns null, just as
            // an unnamed procedure does.
            List<IComposedCommand> composedCommand = command.addDataset( model, command_type );
            commands.add( command );
            // The main command comes before the commands that addDataset returned.
            commands.addCommands( composedCommand );
            return commands;
        } catch( SQLException e ) {
            Logger logger = LogManager.getLogger( "DB Updater" );
            logger.error( "Job create / alter procedure failed" );
            logger.error( e );
            return null;
        }
    }
}
