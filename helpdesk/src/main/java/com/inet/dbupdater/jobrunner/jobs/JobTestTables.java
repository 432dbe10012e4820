/*
 * Produces a read check for one schema node that is not removed. The check runs a query on the
 * node's source name in the target database and is scheduled for the finalize evaluation time. A
 * missing or unreadable object makes its execute throw.
 */
package com.inet.dbupdater.jobrunner.jobs;

import java.sql.SQLException;
import java.util.List;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.databases.commands.IDatabaseCommand;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;

/**
 * Checks at the end of the update that a created or changed table can be read.
 */
public class JobTestTables implements IJob {

    @Override
    public JobStructure createCommands( final DatabaseInfos targetCon, final Node model ) {
        JobStructure commands = new JobStructure();
        // A removed node or one without a schema name yields an empty structure, so nothing is
        // checked.
        if( model.getState() == Node.STATE_REMOVED || !(model instanceof ISchemaNode) ) {
            return commands;
        }
        // With the condition 1=0 the query returns no rows, so the database only has to resolve
        // the object and its columns. For a source name of T this gives SELECT * FROM T WHERE 1=0.
        final String sql = "SELECT * FROM " + ((ISchemaNode)model).getSourceName( targetCon ) + " WHERE 1=0";
        commands.add( new IComposedCommand() {

            @Override
            public int execute() throws SQLException {
                // The result set is closed at once and a failing query surfaces as the
                // SQLException of execute. The command reports one executed statement.
                targetCon.getDBConnection().executeQuery( sql ).close();
                return 1;
            }

            @Override
            public String getSqlStatement() {
                return sql;
            }

            @Override
            public IDatabaseCommand.TIME getEvaluationTime() {
                return IDatabaseCommand.TIME.finalize;
            }

            // The command never accepts other nodes, so no dataset is merged into it and
            // addDataset is never expected to be used.
            @Override
            public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
                return false;
            }

            @Override
            public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) {
                return null;
            }
        } );
        return commands;
    }
}
