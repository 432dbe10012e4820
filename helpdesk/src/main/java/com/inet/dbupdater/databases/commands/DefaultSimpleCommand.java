package com.inet.dbupdater.databases.commands;

import java.sql.SQLException;
import java.util.List;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.logging.LogManager;

/**
 * Runs one statement as given, e.g. from the scripts of the model.
 */
public class DefaultSimpleCommand implements IComposedCommand {

    private final String        sql;

    private final DatabaseInfos dbInfo;

    private final TIME          time;

    private final boolean       mayFail;

    /**
     * @param sql the statement
     * @param dbInfo the database
     * @param isUpdate true while updating, false while installing
     * @param time the phase
     * @param mayFail true if a failure only counts as a warning
     */
    public DefaultSimpleCommand( String sql, DatabaseInfos dbInfo, boolean isUpdate, TIME time, boolean mayFail ) {
        this.sql = sql;
        this.dbInfo = dbInfo;
        this.time = time;
        this.mayFail = mayFail;
    }

    @Override
    public int execute() throws SQLException {
        try {
            dbInfo.getDBConnection().execute( sql );
            return 1;
        } catch( SQLException e ) {
            if( mayFail ) {
                LogManager.getLogger( "DB Updater" ).warn( "Statement failed, which is allowed: " + sql + ": " + e.getMessage() );
                return 0;
            }
            throw e;
        }
    }

    @Override
    public String getSqlStatement() {
        return sql;
    }

    @Override
    public TIME getEvaluationTime() {
        return time;
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        return false;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) {
        return null;
    }
}
