package com.inet.dbupdater.jobrunner.jobs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.databases.commands.IDatabaseCommand;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;

/**
 * Runs the scripts of a version element at the end of an update: its sql children run if the condition child (a
 * query) returns a row when the scripts are due, or always if there is no condition.
 */
public class JobVersionScript implements IJob {

    private final boolean       isUpdate;

    private final DatabaseInfos sourceDB;

    /**
     * @param isUpdate true while updating, false while installing
     * @param sourceDB the database data is copied from, or null
     */
    public JobVersionScript( boolean isUpdate, DatabaseInfos sourceDB ) {
        this.isUpdate = isUpdate;
        this.sourceDB = sourceDB;
    }

    @Override
    public JobStructure createCommands( final DatabaseInfos targetCon, Node model ) {
        JobStructure commands = new JobStructure();
        List<? extends Node> conditions = model.getChildren( NodeFactory.TAG.condition );
        final String condition = conditions == null || conditions.isEmpty() ? null : conditions.get( 0 ).getContent();
        final List<String> statements = new ArrayList<>();
        for( Node sql : model.getChildren( NodeFactory.TAG.sql ) ) {
            statements.addAll( splitStatements( sql.getContent() ) );
        }
        if( statements.isEmpty() ) {
            return commands;
        }
        final String name = model.getParameter( "name" );
        commands.add( new IComposedCommand() {

            @Override
            public int execute() throws SQLException {
                if( condition != null ) {
                    try( ResultSet rs = targetCon.getDBConnection().executeQuery( condition ) ) {
                        if( !rs.next() ) {
                            return 0;
                        }
                    }
                }
                LogManager.getLogger( "DB Updater" ).info( "Running the scripts of version " + name + (isUpdate ? " (update)" : " (install)") );
                int count = 0;
                for( String statement : statements ) {
                    targetCon.getDBConnection().execute( statement );
                    count++;
                }
                return count;
            }

            @Override
            public String getSqlStatement() {
                return String.join( ";\n", statements );
            }

            @Override
            public IDatabaseCommand.TIME getEvaluationTime() {
                return IDatabaseCommand.TIME.finalize;
            }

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

    /**
     * @param content SQL statements, each ending with a semicolon at the end of a line
     * @return the statements without the semicolons
     */
    static List<String> splitStatements( String content ) {
        List<String> result = new ArrayList<>();
        if( content == null ) {
            return result;
        }
        for( String statement : content.split( ";\\s*(\\r?\\n|$)" ) ) {
            if( !statement.trim().isEmpty() ) {
                result.add( statement.trim() );
            }
        }
        return result;
    }
}
