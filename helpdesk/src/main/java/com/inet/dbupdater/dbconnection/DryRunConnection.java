package com.inet.dbupdater.dbconnection;

import java.sql.SQLException;

import com.inet.logging.LogManager;

/**
 * The connection of a dry run: the statements that would change the database are logged instead of run.
 */
public class DryRunConnection extends DBConnection {

    @Override
    public boolean execute( String sql ) throws SQLException {
        LogManager.getLogger( "DB Updater" ).info( "Dry run: " + sql );
        return false;
    }

    @Override
    public int executeUpdate( String sql ) throws SQLException {
        LogManager.getLogger( "DB Updater" ).info( "Dry run: " + sql );
        return 0;
    }

    @Override
    public int executeUpdate( String sql, String logStatement ) throws SQLException {
        LogManager.getLogger( "DB Updater" ).info( "Dry run: " + logStatement );
        return 0;
    }
}
