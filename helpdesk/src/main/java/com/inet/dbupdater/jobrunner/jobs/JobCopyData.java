/*
 * Copies the rows of every table in the target model from a source database into a target database
 * as one job. createCommands wraps the job itself into a job structure. execute checks both
 * connections, resolves each model to its database node, and then, for each target table, finds
 * the matching source table and hands it to copyTable. copyTable opens a SELECT over the source
 * and passes its rows to copyTableByPreparedInsert, which inserts them one by one inside a manual
 * transaction between the target's prepareInsertInto and finishInsertInto calls. execute rewrites
 * the fromModel and toModel fields and copyTable rewrites maxFetchSize, so the copy methods depend
 * on that order.
 */
package com.inet.dbupdater.jobrunner.jobs;

import com.inet.dbupdater.IEventDispatchable;
import com.inet.dbupdater.UpdaterEvent;
import com.inet.dbupdater.UpdaterEventDispatcher;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.databases.commands.IDatabaseCommand;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Diff;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Job that copies the data of all tables of the target model from a source
 * database into a target database.
 */
public class JobCopyData implements IJob, IComposedCommand, IEventDispatchable
{
    /**
     * Logger of this class
     */
    private static final Logger LOGGER = LogManager.getLogger( "DB Updater" );

    /**
     * Source side; its connection runs the SELECT over each table, and its getSourceName supplies
     * the source table names.
     */
    private final DatabaseInfos copyFrom;

    private final DatabaseInfos copyTo;

    /**
     * Starts as the model passed in, which may be a dbupdater root or a database node; execute
     * replaces it with the resolved database node.
     */
    private Node fromModel;

    private Node toModel;

    /**
     * Shared limit: the default fetch size, the commit interval of the prepared-insert copy and
     * the interval of the progress debug log.
     */
    private static final int DEFAULT_MAXFETCHSIZE = 500;

    /**
     * Set per table in copyTable from the source statement's row limit, then reused as the fetch
     * size hint for the target statements.
     */
    private int maxFetchSize;

    /**
     * Stays null unless setDispatcher is called; every use checks for null first.
     */
    private UpdaterEventDispatcher dispatcher;


    /**
     * Create a JobCopyData.
     * 
     * @param copyTo where the data should send
     * @param copyFrom the source database where the data should be read from
     * @param fromModel the source data model
     * @param toModel the target data model
     */
    public JobCopyData( DatabaseInfos copyFrom, DatabaseInfos copyTo, Node fromModel, Node toModel )
    {
        this.copyFrom = copyFrom;
        this.copyTo = copyTo;
        this.fromModel = fromModel;
        this.toModel = toModel;
    }

    /**
     * 
     * set the event callback
     * 
     * @param dispatch the event callback
     */
    @Override
    public void setDispatcher( UpdaterEventDispatcher dispatch )
    {
        this.dispatcher = dispatch;
    }

    /**
     * A database node is returned as is, a dbupdater root is searched for the database matching
     * dbInfos' type, and any other node throws; a null model gives null.
     */
    private Node findDatabase( DatabaseInfos dbInfos, Node model ) throws SQLException {
        if( model == null ) {
            return null;
        }
        if( model.getName() == NodeFactory.TAG.database ) {
            return model;
        }
        if( model.getName() == NodeFactory.TAG.dbupdater ) {
            model = Diff.findDatabaseByType( model, dbInfos );
            if( model != null ) {
                return model;
            }
            throw new SQLException( "Invalid datamodel for a copy operation!" );
        }
        throw new SQLException( "Could not determine datamodel for a copy operation! Current model is '"
            + model.getName() + ":" + model.getKeyValueOriginalCase() + "'" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobStructure createCommands( DatabaseInfos targetCon, Node node )
    {
        // The job is its own single command, so targetCon and node are not used.
        JobStructure struct = new JobStructure();
        struct.add( this );
        return struct;
    }

    @Override
    public int execute() throws SQLException
    {
        // Both sides are checked first; checkConnection also opens a connection that is not yet
        // open.
        checkConnection( copyFrom, fromModel );
        checkConnection( copyTo, toModel );

        // The DriverManager log writer is detached for the whole copy, and the finally block puts
        // it back only if one was set.
        PrintWriter logWriter = DriverManager.getLogWriter();
        DriverManager.setLogWriter( null );
        try {
            fromModel = findDatabase( copyFrom, fromModel );
            toModel = findDatabase( copyTo, toModel );

            boolean failed = false;
            // Only tables present in the target model are copied; source tables missing from it
            // are ignored.
            List<? extends Node> children = toModel.getChildren( NodeFactory.TAG.table );
            if( children == null ) {
                throw new SQLException( "There was no table to copy" );
            }
            // The job count grows by one per table, matching the one "copyingTable" event that
            // copyTable sends per table.
            if( dispatcher != null ) {
                dispatcher.setJobCount( dispatcher.getJobCount() + children.size() );
            }
            for( Node toTable : children ) {
                String tableName = toTable.getKeyValueOriginalCase();

                // A missing source table is logged and marks the run as failed, but the remaining
                // tables are still copied.
                Node fromTable = fromModel.findChildMatching( tableName, NodeFactory.TAG.table );
                if( fromTable == null ) {
                    LOGGER.error( "Table '" + tableName + "' not found in source database!" );
                    failed = true;
                    continue;
                }
                // A table that returns false only sets the flag; an SQLException from copyTable
                // ends the loop and propagates.
                failed |= !copyTable( fromTable, toTable );
            }
            // Gives -1 if any table failed and 1 otherwise, so an empty table list gives 1.
            return failed ? -1 : 1;
        } finally {
            if( logWriter != null ) {
                DriverManager.setLogWriter( logWriter );
            }
        }
    }

    /**
     * With table T and columns a and b, this yields "INSERT INTO T (qa, qb) VALUES (?, ?)", where
     * qa is copyTo.getQuote("a"); the table name is used unchanged.
     */
    private String buildPreparedInsert( String table, List<String> colNames )
    {
        StringBuilder b = new StringBuilder();
        b.append( "INSERT INTO " );
        b.append( table );
        b.append( " (" );
        for( int i = 0; i < colNames.size(); i++ ) {
            b.append( copyTo.getQuote( colNames.get( i ) ) );
            if( i < colNames.size() - 1 ) {
                b.append( ", " );
            }
        }
        b.append( ") VALUES (" );

        for( int i = 0; i < colNames.size(); i++ ) {
            b.append( "?" );
            if( i < colNames.size() - 1 ) {
                b.append( ", " );
            }
        }
        b.append( ")" );
        return b.toString();
    }

    private boolean copyTable( Node fromTable, Node toTable ) throws SQLException
    {
        // The event number is the dispatcher's current job plus one.
        String nameFrom = ((ISchemaNode)fromTable).getSourceName( copyFrom );
        if( dispatcher != null ) {
            dispatcher.notifyListeners(
                new UpdaterEvent( dispatcher.getCurrentJob() + 1, "copyingTable", new Object[]{ nameFrom } ) );
        }

        PreparedStatement stm = copyFrom.getDBConnection().prepareStatement( "SELECT * FROM " + nameFrom );
        // getMaxRows is 0 when there is no limit, which makes the minimum 0 and resets it to 500;
        // a limit of 100 gives a fetch size of 100.
        maxFetchSize = Math.min( DEFAULT_MAXFETCHSIZE, stm.getMaxRows() );
        if( maxFetchSize == 0 ) {
            maxFetchSize = DEFAULT_MAXFETCHSIZE;
        }
        LOGGER.debug( "Setting fetchsize to: " + maxFetchSize );
        try {
            // The fetch size is only a hint, so a driver that rejects it is logged and the copy
            // continues.
            stm.setFetchSize( maxFetchSize );
        } catch( SQLException sqle ) {
            LOGGER.debug( "Source statement does not support fetchsize: " + sqle.getMessage() );
        }
        ResultSet source = null;
        try {
            source = stm.executeQuery();
            if( source == null ) {
                LOGGER.error( "Could not open source table '" + fromTable.getParameter( "name" ) + "'" );
                return false;
            }

            boolean result = false;

            //do copy the simple way
            LOGGER.debug( "Copy datasets by prepared insert" );
            // The result is returned as is; on an exception the finally block still closes the
            // result set and the statement.
            result = copyTableByPreparedInsert( fromTable, toTable, source );
            return result;
        } finally {
            if( source != null ) {
                source.close();
            }
            stm.close();
        }
    }

    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "programatically created sql" )
    private boolean copyTableByPreparedInsert( Node fromTable, Node toTable, ResultSet source ) throws SQLException
    {
        String nameFrom = ((ISchemaNode)fromTable).getSourceName( copyFrom );
        String nameTo = ((ISchemaNode)toTable).getSourceName( copyTo );

        List<String> colNames = new ArrayList<>();
        List<Integer> colTypes = new ArrayList<>();
        List<Boolean> colRequiresNullReplace = new ArrayList<>();

        // The columns come from the target model, and list index i-1 lines up with JDBC parameter
        // i in the insert below.
        for( Node column : (toTable.getChildren( NodeFactory.TAG.column ) ) ) {
            colNames.add( column.getKeyValueOriginalCase() );
            try {
                // A missing or non-numeric data_type makes Integer.valueOf throw, and the column
                // is then treated as Types.INTEGER.
                colTypes.add( Integer.valueOf( column.getParameter( IDatabaseInfos.COLUMN_PARAM.data_type.name() ) ) );
            } catch( Exception e ) {
                colTypes.add( Integer.valueOf( Types.INTEGER ) ); //fall back to integer
            }
            // Null replacement is requested only when the column has no default and isnotnullable
            // is exactly "true".
            colRequiresNullReplace
                .add( Boolean
                    .valueOf( column.getParameter( IDatabaseInfos.COLUMN_PARAM.column_def.name() ) == null && "true".equals( column
                        .getParameter( IDatabaseInfos.COLUMN_PARAM.isnotnullable.name() ) ) ) );
        }

        String toQuery = "SELECT * FROM " + nameTo;
        // WHERE 1=0 returns no rows; the query is only run to get the target's column metadata for
        // prepareInsertInto.
        ResultSet rs1 = copyTo.getDBConnection().executeQuery( toQuery + " WHERE 1=0" );

        copyTo.prepareInsertInto( nameTo, rs1.getMetaData() );

        String query = buildPreparedInsert( nameTo, colNames );

        Connection connection = copyTo.getDBConnection().getConnection();
        // Auto-commit is switched off so rows are committed in chunks of 500. It is switched back
        // on after finishInsertInto, or when the copy fails.
        connection.setAutoCommit( false );
        // Auto-commit was turned off just before, so every insert on this statement belongs to the
        // manual transaction.
        PreparedStatement target = connection.prepareStatement( query );

        try {
            target.setFetchSize( maxFetchSize );
        } catch( SQLException sqle ) {
            LOGGER.debug( "Target statement does not support fetchsize: " + sqle.getMessage() );
        }

        boolean success = true;
        long cnt = 0;

        int batchCount = 0;
        try {
            while( source.next() ) {
                boolean atLeastOneSet = false;
                cnt++;
                // The running count drives three intervals: a debug line every 500 rows, an event
                // every 10 rows and a commit every 500 rows.
                if( cnt % DEFAULT_MAXFETCHSIZE == 0 ) {
                    LOGGER.debug( "datasets copied: " + cnt );
                }

                // With 25 rows, events are sent at rows 10 and 20.
                if( (cnt % 10) == 0 && dispatcher != null ) {
                    dispatcher.notifyListeners( new UpdaterEvent( "copyingTableDetails", new Object[]{ nameFrom, cnt } ) );
                }

                for( int i = 1; i <= colNames.size(); i++ ) {
                    try {
                        String colName = colNames.get( i - 1 );
                        // Values are read by target column name, so the source result must have
                        // columns with the same names.
                        Object data = source.getObject( colName );
                        boolean convertNull = colRequiresNullReplace.get( i - 1 );
                        data = copyTo.convertData( data, colTypes.get( i - 1 ), convertNull );

                        target.setObject( i, data );
                        atLeastOneSet = true;
                    } catch( SQLException e ) {
                        LOGGER.error(
                            "Could not read column " + i + " of table '" + nameFrom + "', reason was: " + e.getMessage() );
                        // A column that fails is bound as null and the row goes on; the flag stays
                        // false only if every column of the row failed.
                        target.setObject( i, null );
                    }
                }

                if( !atLeastOneSet ) {
                    // This is thrown inside the try, so the catch below rolls back and rethrows it
                    // with the table name added.
                    throw new SQLException( "One dataset of table '" + nameFrom + "' could not be copied!" );
                }

                ++batchCount;
                // A row that reports zero updated rows sets success to false but does not stop the
                // copy.
                success &= (target.executeUpdate() > 0);

                // With 1200 rows, commits happen after rows 500 and 1000, and the final commit
                // after the loop covers the last 200.
                if( (cnt % DEFAULT_MAXFETCHSIZE) == 0 ) {
                    connection.commit();
                }
            }

            if( batchCount > 0 ) {
                connection.commit();
            }
            LOGGER.debug( "datasets copied (sum): " + cnt );
        } catch( SQLException e ) {
            LOGGER.error( e );
            rs1.close();
            target.close();
            connection.rollback();
            connection.setAutoCommit( true );
            throw new SQLException( e.getMessage() + ", table " + nameTo );
        }

        // The target metadata is read again for finishInsertInto, after all rows have been
        // committed.
        ResultSet rs2 = copyTo.getDBConnection().executeQuery( toQuery + " WHERE 1=0" );

        copyTo.finishInsertInto( nameTo, rs2.getMetaData() );

        rs1.close();
        rs2.close();
        target.close();
        // Auto-commit is turned back on only after finishInsertInto has run.
        connection.setAutoCommit( true );

        return success;
    }

    /**
     * Returns true as soon as any column is auto-increment; metadata with no columns gives false.
     */
    boolean hasPrimary( ResultSetMetaData meta ) throws SQLException
    {
        int columnCount = meta.getColumnCount();
        for( int i = 1; i <= columnCount; i++ ) {
            if( meta.isAutoIncrement( i ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts through an updatable result set on the target instead of a prepared INSERT, with
     * columns taken from the source metadata and a commit every 1000 rows. The name is quoted for
     * the SELECT but passed unquoted to prepareInsertInto and finishInsertInto.
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "argument is quoted" )
    boolean copyTableByInsertRow( String name, ResultSet source ) throws SQLException
    {
        String toQuery = "SELECT * FROM " + copyTo.getQuote( name );
        DBConnection targetCon = copyTo.getDBConnection();

        ResultSet rs1 = targetCon.executeQuery( toQuery + " WHERE 1=0" );
        copyTo.prepareInsertInto( name, rs1.getMetaData() );

        Connection connection = targetCon.getConnection();
        connection.setAutoCommit( false );
        Statement insertStm = targetCon.createUpdatableStatement();
        // Without an updatable statement nothing is inserted; auto-commit is restored and false is
        // returned.
        if( insertStm == null ) {
            LOGGER.error( "Could not open target table '" + name + "'" );
            rs1.close();
            connection.setAutoCommit( true );
            return false;
        }
        try {
            insertStm.setFetchSize( maxFetchSize );
        } catch( SQLException sqle ) {
            LOGGER.debug( "Insert statement does not support fetchsize: " + sqle.getMessage() );
        }
        // This selects the whole target table, and the result is used only as the cursor that
        // moveToInsertRow and insertRow work on.
        ResultSet target = insertStm.executeQuery( toQuery );
        try {
            target.setFetchSize( maxFetchSize );
        } catch( SQLException sqle ) {
            LOGGER.debug( "Target resultset does not support fetchsize: " + sqle.getMessage() );
        }

        ResultSetMetaData sourceMetaData = source.getMetaData();
        int columns = sourceMetaData.getColumnCount();
        String[] colNames = new String[columns];
        for( int i = 1; i <= columns; i++ ) {
            colNames[i - 1] = sourceMetaData.getColumnName( i );
        }

        long cnt = 0;

        try {
            // A forward-only source is advanced with next().
            // Otherwise first() rewinds it. An empty source inserts nothing but still commits and
            // calls finishInsertInto.
            if( source.getStatement().getResultSetType() == ResultSet.TYPE_FORWARD_ONLY ? source.next() : source
                .first() ) {
                do {
                    cnt++;
                    if( (cnt % DEFAULT_MAXFETCHSIZE) == 0 ) {
                        LOGGER.debug( "datasets copied: " + cnt );
                    }

                    if( (cnt % 10) == 0 && dispatcher != null ) {
                        dispatcher.notifyListeners( new UpdaterEvent( "copyingTableDetails", new Object[]{ name, cnt } ) );
                    }

                    target.moveToInsertRow();

                    for( int i = 1; i <= columns; i++ ) {
                        String colName = colNames[i - 1];
                        Object data = source.getObject( colName );
                        // The target type is looked up by position i while the value is written by
                        // name, so the source and target column orders must match.
                        data = copyTo.convertData( data, target.getMetaData().getColumnType( i ), false );

                        target.updateObject( colName, data );
                    }
                    target.insertRow();

                    // With 2500 rows, commits happen after rows 1000 and 2000, and the last 500
                    // are committed after the loop.
                    if( (cnt % 1000) == 0 ) {
                        connection.commit();
                    }
                } while( source.next() );
            }
        } catch( SQLException e ) {
            LOGGER.error( e );
            // The error is rethrown with the table name appended; only its message is kept.
            throw new SQLException( e.getMessage() + ", table " + name );
        }

        connection.commit();
        LOGGER.debug( "datasets copied (sum): " + cnt );

        ResultSet rs2 = targetCon.executeQuery( toQuery + " WHERE 1=0" );

        copyTo.finishInsertInto( name, rs2.getMetaData() );

        rs1.close();
        rs2.close();
        target.close();
        targetCon.close( insertStm );
        connection.setAutoCommit( true );

        return true;
    }

    /**
     * Checks for missing infos, model and connection holder, then opens the connection if none is
     * open and fails if that still yields no connection.
     */
    private void checkConnection( DatabaseInfos dbInfo, Node model ) throws SQLException {
        if( dbInfo == null ) {
            throw new SQLException( "Database not set" );
        }
        if( model == null ) {
            throw new SQLException( "Missing structure data" );
        }
        if( dbInfo.getDBConnection() == null ) {
            throw new SQLException( "Database connection not set" );
        }
        DBConnection connection = dbInfo.getDBConnection();
        Connection con = connection.getConnection();
        if( con == null ) {
            con = connection.openConnection( dbInfo );
        }
        if( con == null ) {
            throw new SQLException( "No connection to database " + connection.getJdbcUrl() );
        }
    }

    @Override
    public IDatabaseCommand.TIME getEvaluationTime()
    {
        // Places this job in the copydata phase of command evaluation.
        return IDatabaseCommand.TIME.copydata;
    }

    @Override
    public String getSqlStatement()
    {
        // There is no single SQL text, because the work runs in execute.
        return null;
    }

    /**
     * this composed command have not a list of singles statements.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action )
    {
        return false;
    }

    /**
     * this composed command have not a list of singles statements.
     *
     * {@inheritDoc}
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException
    {
        // Gives null rather than an empty list, so callers must handle null.
        return null;
    }
}
