package com.inet.helpdesk.data;

import com.inet.dbupdater.UpdaterCore;
import com.inet.dbupdater.UpdaterListener;
import com.inet.dbupdater.data.StateDescription;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.DatabaseInfosMsSQL;
import com.inet.dbupdater.databases.DatabaseInfosMySQL;
import com.inet.dbupdater.databases.DatabaseInfosOracle;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.lib.util.IOFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import srv.ServerUtilities;

/**
 * Class for updating the database.
 */
public class DBUpdateComponent implements DBUpdateBackdoor
{
    /**
     * Name of the temporary data source registered for one update run; it is removed again in the
     * finally block of updateorMigrateDB.
     */
    private static final String TEST_DB_UPDATE = "TestDBUpdate";

    // ------------------------ DBUpdateBackdoor Implementation------------------------

    /**
     * Updates a database with the default structure in <code>cmd/installHD71.xml</code>. The source system DB
     * usually is an older HD database and the target system DB usually is HD 7.1.
     *
     * @param sourceInfo the source database info
     * @param systemUser an optional user for creating the schema or DB
     * @param systemPassword the password for the systemUser
     * @param ulistener if not <code>null</code> you get some progress information of updating
     * @throws SQLException if updating has failed
     */
    @Override
    public void updateDB( DatabaseConfigInfo sourceInfo, String systemUser, String systemPassword, UpdaterListener ulistener )
            throws SQLException
    {
        // A null target means the structure file alone describes the desired state.
        updateorMigrateDBWithDefaultStructure( sourceInfo, null, systemUser, systemPassword, ulistener );
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.core.data.DBUpdateBackdoor#updateDB(com.inet.helpdesk.config.DatabaseConfigInfo,
     * java.net.URL, java.lang.String, java.lang.String, com.inet.dbupdater.UpdaterListener) */
    @Override
    public void updateDB( DatabaseConfigInfo sourceInfo, URL structureResource, String systemUser, String systemPassword,
            UpdaterListener ulistener ) throws SQLException
    {
        File installFile = null;
        try
        {
            try
            {
                // UpdaterCore takes a File, so the structure resource is copied into a temporary
                // file first.
                installFile = File.createTempFile( "DBUpdateDatabaseStructure", "xml" ); //$NON-NLS-1$ //$NON-NLS-2$
                try (InputStream input = structureResource.openStream();
                        FileOutputStream output = new FileOutputStream( installFile ))
                {
                    IOFunctions.copyData( input, output );
                }
            }
            catch( IOException ex )
            {
                // IOException is wrapped so that callers only have to handle SQLException.
                throw new SQLException( "Cannot extract the given database structure file", ex ); //$NON-NLS-1$
            }
            updateorMigrateDB( sourceInfo, null, installFile, systemUser, systemPassword, ulistener );
        }
        finally
        {
            // The temporary copy is deleted whether the update succeeds or fails.
            if( installFile != null )
            {
                installFile.delete();
            }
        }
    }

    /**
     * Migrates a old HD installation to a new HD installation. The new HD installation could be on another server.<br>
     * If the target system is <code>null</code> then the source system is migrated to a new HD system.
     *
     * @param sourceInfo the source database info
     * @param targetInfo optional target database info. If of <code>null</code> then the structure file in
     *            <code>cmd/installHD71.xml</code> file is used.
     * @param systemUser an optional user for creating the schema or DB
     * @param systemPassword the password for the systemUser
     * @param ulistener if not <code>null</code> you get some progress information of updating
     * @throws SQLException if updating has failed
     * @see DBUpdateBackdoor#migrateDB(DatabaseConfigInfo, DatabaseConfigInfo, String, String, UpdaterListener)
     */
    @Override
    public void migrateDB( DatabaseConfigInfo sourceInfo, DatabaseConfigInfo targetInfo, String systemUser, String systemPassword,
            UpdaterListener ulistener ) throws SQLException
    {
        // Delegates with the default structure file, so targetInfo may be null here as well.
        updateorMigrateDBWithDefaultStructure( sourceInfo, targetInfo, systemUser, systemPassword, ulistener );
    }

    // ------------------------ internal methods ---------------------------

    /**
     * Updates a database. The source system DB usually is an older HD database and the target system DB usually
     * is HD 7.1.
     *
     * @param sourceInfo the source database info
     * @param targetInfo optional target database info. If of <code>null</code> then the structure file in
     *            <code>cmd/installHD71.xml</code> file is used.
     * @param systemUser an optional user for creating the schema or DB
     * @param systemPassword the password for the systemUser
     * @param ulistener if not <code>null</code> you get some progress information of updating
     * @throws SQLException if updating has failed
     */
    private void updateorMigrateDBWithDefaultStructure( DatabaseConfigInfo sourceInfo, DatabaseConfigInfo targetInfo,
            String systemUser, String systemPassword, UpdaterListener ulistener ) throws SQLException
    {
        File installFile = null;
        boolean deleteFileAtTheEnd = false;
        try
        {
            try
            {
                // This works only if the resource is a plain file on disk. A resource inside a jar
                // has a "jar:" URI, which the File constructor rejects with
                // IllegalArgumentException, and that leads into the extraction branch below.
                installFile = new File( getClass().getClassLoader().getResource( "cmd/installHD71.xml" ).toURI() ); //$NON-NLS-1$
            }
            catch( URISyntaxException | IllegalArgumentException e )
            {
                try
                {
                    // Fallback: the bundled structure file is extracted into a temporary file.
                    installFile = File.createTempFile( "DBUpdateInstallHD71", "xml" ); //$NON-NLS-1$ //$NON-NLS-2$
                    URL resource = getClass().getClassLoader().getResource( "cmd/installHD71.xml" ); //$NON-NLS-1$
                    try (InputStream input = resource.openStream(); FileOutputStream output = new FileOutputStream( installFile ))
                    {
                        IOFunctions.copyData( input, output );
                    }
                }
                catch( IOException ex )
                {
                    // An unchecked exception is thrown here, not SQLException, so it passes
                    // through the throws clause unchanged.
                    throw new IllegalStateException( "Cannot extract the installHD71.xml file", ex ); //$NON-NLS-1$
                }
                // Only set after a successful extraction, so the resource file itself on disk is
                // never deleted.
                deleteFileAtTheEnd = true;
            }
            updateorMigrateDB( sourceInfo, targetInfo, installFile, systemUser, systemPassword, ulistener );
        }
        finally
        {
            if( deleteFileAtTheEnd && installFile != null )
            {
                installFile.delete();
            }
        }
    }

    /**
     * Updates a database. The source system DB usually is an older HD database and the target system DB usually
     * is HD 7.1.
     *
     * @param sourceInfo the source database info
     * @param targetInfo optional target database info. If of <code>null</code> then only the given structure file
     *            is used as target.
     * @param structureFile the structure file
     * @param systemUser an optional user for creating the schema or DB
     * @param systemPassword the password for the systemUser
     * @param ulistener if not <code>null</code> you get some progress information of updating
     * @throws SQLException if updating has failed
     */
    private void updateorMigrateDB( DatabaseConfigInfo sourceInfo, DatabaseConfigInfo targetInfo, File structureFile,
            String systemUser, String systemPassword, UpdaterListener ulistener ) throws SQLException
    {
        String url = sourceInfo.getUrl();
        String user = sourceInfo.getUser();
        String pwd = sourceInfo.getDecodedPassword();
        // Null credentials become empty strings before the data source is registered.
        if( user == null )
        {
            user = ""; //$NON-NLS-1$
        }
        if( pwd == null )
        {
            pwd = ""; //$NON-NLS-1$
        }
        // Registered before connecting; every path out of the try below removes it again.
        ServerUtilities.getJJServer().addUDS( TEST_DB_UPDATE, null, url, user, pwd );

        //create db if necessary and possible
        Connection dbCon = null;
        try
        {
            StateDescription currentDB;
            try
            {
                // If connecting fails, the catch block describes the source only by its connection
                // data, so the updater can still work on a database it cannot open yet.
                dbCon = ServerUtilities.getJJServer().getConnection( TEST_DB_UPDATE );
                currentDB = createCurrentStateDescription( sourceInfo, dbCon, null );
            }
            catch( SQLException sql )
            {
                String jdbcUser;
                String jdbcPassword;
                String accountUser;
                String accountPassword;
                // Without a complete system account the configured user connects itself. For
                // inetora the original connection error is rethrown instead, so no further attempt
                // is made.
                if( systemUser == null || systemUser.isEmpty() || systemPassword == null )
                {
                    if( DatabaseConfigInfo.DatabaseType.inetora.equals( sourceInfo.getDriver() ) )
                    {
                        throw sql;
                    }
                    jdbcUser = user;
                    jdbcPassword = pwd;
                    accountUser = null;
                    accountPassword = null;
                }
                else
                {
                    // The system account does the JDBC work, and the configured user is passed as
                    // the account user and password.
                    jdbcUser = systemUser;
                    jdbcPassword = systemPassword;

                    accountUser = user;
                    accountPassword = pwd;
                }

                // no connection to the database, describe the current state by the connection data only
                String catalog = DatabaseConfigInfo.DatabaseType.inetora.equals( sourceInfo.getDriver() )
                        ? sourceInfo.getUser()
                        : sourceInfo.getCatalogForConnection();
                currentDB = new StateDescription( catalog, sourceInfo.getDriverClassName(), jdbcUser, jdbcPassword,
                        sourceInfo.getUrlWithoutDB(), null, null, accountUser, accountPassword );
            }
            // This is checked only after the source state is built; an opened connection is still
            // closed in finally.
            if( structureFile == null || !structureFile.canRead() )
            {
                throw new IllegalStateException( "DB-Update: no structure file " + //$NON-NLS-1$
                        ( structureFile == null ? "provided" : "'" + structureFile.getAbsolutePath() + "'" ) ); //$NON-NLS-1$
            }

            StateDescription targetState = null;
            if( targetInfo == null )
            {
                // With no target database, the structure file alone is the target state.
                targetState = new StateDescription( null, null, null, null, null, structureFile, null, null, null );
            }
            else
            {
                String catalog = DatabaseConfigInfo.DatabaseType.inetora.equals( targetInfo.getDriver() )
                        ? targetInfo.getUser()
                        : targetInfo.getCatalogForConnection();
                String jdbcUser;
                String jdbcPassword;
                String accountUser;
                String accountPassword;
                // Unlike the source branch, a null systemPassword does not disable the system
                // account here; it becomes an empty string.
                if( systemUser == null || systemUser.isEmpty() )
                {
                    jdbcUser = targetInfo.getUser();
                    jdbcPassword = targetInfo.getDecodedPassword();
                    accountUser = null;
                    accountPassword = null;

                }
                else
                {
                    jdbcUser = systemUser;
                    jdbcPassword = systemPassword == null ? "" : systemPassword; //$NON-NLS-1$

                    accountUser = targetInfo.getUser();
                    accountPassword = targetInfo.getDecodedPassword();
                }
                targetState = new StateDescription( catalog, targetInfo.getDriverClassName(), jdbcUser, jdbcPassword,
                        targetInfo.getUrlWithoutDB(), structureFile, null, accountUser, accountPassword );
            }

            UpdaterCore updater = new UpdaterCore( currentDB, targetState );
            if( ulistener != null )
            {
                // The listener is attached before prepare() and execute() run.
                updater.addUpdaterListener( ulistener );
            }
            updater.prepare();
            HDLogger.info( "Db Update: executing" ); //$NON-NLS-1$
            boolean success = updater.execute();
            HDLogger.info( "Db Update: " + ( success ? "success" : "FAILED" ) ); //$NON-NLS-1$ //$NON-NLS-2$
            if( !success )
            {
                // Only the first caught exception becomes the cause; any further ones are dropped.
                List<Exception> ex = updater.getCatchedExceptions();
                if( ex != null && !ex.isEmpty() )
                {
                    throw new SQLException( ex.get( 0 ) );
                }
                else
                {
                    throw new SQLException( "Db Update failed" ); //$NON-NLS-1$
                }
            }
        }
        finally
        {
            // Runs on success, failure and exception alike, so the temporary data source never
            // outlives the call.
            ServerUtilities.getJJServer().removeUDS( TEST_DB_UPDATE );
            if( dbCon != null )
            {
                try
                {
                    // Close errors are ignored so they cannot replace the exception of the update
                    // itself.
                    dbCon.close();
                }
                catch( SQLException sql )
                {
                    // ignore exception on close
                }
            }
        }
    }

    /**
     * Builds the state of a reachable database from its live connection. With a null modelFile
     * only the database is described; the only caller here passes null.
     */
    private StateDescription createCurrentStateDescription( DatabaseConfigInfo dbInfo, Connection dbCon, File modelFile )
    {
        // create StateDescription object for the current database state
        DBConnection connectionInfo = new DBConnection( dbCon );

        DatabaseConfigInfo.DatabaseType driver = dbInfo.getDriver();
        connectionInfo
                .setDatabaseName( DatabaseConfigInfo.DatabaseType.inetora.equals( driver )
                        ? dbInfo.getUser()
                        : dbInfo.getCatalogForConnection() );
        connectionInfo.setJdbcDriverClass( null ); // automatic detection
        connectionInfo.setJdbcPassword( dbInfo.getDecodedPassword() );
        connectionInfo.setJdbcUrl( dbInfo.getUrl() );
        connectionInfo.setJdbcUser( dbInfo.getUser() );

        DatabaseInfos dbInfos;
        // Known driver types get database-specific infos; every other type uses the generic
        // DatabaseInfos.
        switch( driver )
        {
            case mysql :
                dbInfos = new DatabaseInfosMySQL( connectionInfo );
                break;
            case inetora :
                dbInfos = new DatabaseInfosOracle( connectionInfo );
                break;
            case inetdae7 :
                dbInfos = new DatabaseInfosMsSQL( connectionInfo );
                break;
            default :
                dbInfos = new DatabaseInfos( connectionInfo );
                break;
        }

        StateDescription currentDB = modelFile == null ? new StateDescription( dbInfos )
                : new StateDescription( dbInfos, modelFile );
        return currentDB;
    }
}
