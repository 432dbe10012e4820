/*
 * Builds the one command that creates a database node's database, first filling in the
 * connection's database name when the model names none.
 */
package com.inet.dbupdater.jobrunner.jobs;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * Creates the database of the connection. A model that names no database gets the name of the connection's database.
 */
public class JobCreateDB implements IJob {

    @Override
    public JobStructure createCommands( DatabaseInfos targetCon, Node model ) {
        JobStructure commands = new JobStructure();
        // Only a missing name is filled in, so a name given in the model wins; without a
        // DBConnection the model is left unchanged.
        if( model.getParameter( IDatabaseInfos.DATABASE_PARAM.name.name() ) == null && targetCon.getDBConnection() != null ) {
            model.readParameter( IDatabaseInfos.DATABASE_PARAM.name.name(), targetCon.getDBConnection().getDatabaseName() );
        }
        // The database tag, together with the create type, selects the command from the target's
        // command factory.
        IComposedCommand command = targetCon.getCommandFactory().getCommand( ICommandFactory.COMMAND_TYPE.create, NodeFactory.TAG.database, null, model, null );
        commands.add( command );
        return commands;
    }
}
