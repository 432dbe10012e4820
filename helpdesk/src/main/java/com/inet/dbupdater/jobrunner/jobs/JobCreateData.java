package com.inet.dbupdater.jobrunner.jobs;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.IDatabaseCommand;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Node;

/**
 * Inserts the data of a data node: its content holds SQL statements, each ending with a semicolon at the end of a
 * line.
 */
public class JobCreateData implements IJob {

    @Override
    public JobStructure createCommands( DatabaseInfos targetCon, Node model ) {
        JobStructure commands = new JobStructure();
        for( String statement : JobVersionScript.splitStatements( model.getContent() ) ) {
            commands.add( targetCon.getCommandFactory().getPresetCommand( statement, false, IDatabaseCommand.TIME.createdata, false ) );
        }
        return commands;
    }
}
