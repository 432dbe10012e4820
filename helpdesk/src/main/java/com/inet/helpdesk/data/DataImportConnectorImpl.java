/*
 * Serves the helpdesk's data import screens and scheduler: it reads and saves the device and user
 * import configurations, lists the configured LDAP and database connections, and looks up the
 * tables, object classes, columns or attributes that an import can map. Table, column and object
 * class lookups open their own JDBC connection or LDAP context per call and close it before
 * returning, so no connection state is kept between calls. Names found over LDAP are counted in a
 * StringIntHashMap and returned sorted, case-insensitively, by sortElements. Starting imports and
 * keeping their jobs is handed to one DataImportRunner, whose job list isTimeForJob reads to
 * decide whether a scheduled run is due. Sample previews run the importers against a throwaway
 * DataImportJob, and an import's devices can be deleted with the plugins notified.
 */
package com.inet.helpdesk.data;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.config.RecoveryConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfoMap;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.helpdesk.config.LdapConnectionInfoMap;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.data.ImportedDeviceDeletionListener;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule.MainTimeOption;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule.SubTimeOption;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import srv.automatic.GeraeteImporter;
import srv.automatic.GeraeteImporter.SampleInvoker;
import srv.automatic.LdapUtilities;
import srv.automatic.StringIntHashMap;
import srv.automatic.UserImporter;
import srv.automatic.UserImporter.ReadRecordStateWithSamples;
import srv.automatic.UserImporter.ReadSampleRecordStateFactory;

/**
 * Implementation of the DataImportConnector interface from the core project.<br>
 * <br>
 * Executes automatic imports, e.g. starting them manually or from a schedule and
 * preloads some information for the WebGUI.
 */
public class DataImportConnectorImpl implements DataImportConnector
{
    /**
     * Width of the window after a scheduled time in which isTimeForJob still starts the job: 1000
     * * 60 * 30 = 1,800,000 ms, i.e. 30 minutes.
     */
    private static final long JOB_SCHEDULE_INTERVAL_IN_MS = 1000 * 60 * 30;

    /**
     * The read side of the stored import configurations; saveDeviceImports and saveUserImports
     * write under the same config keys, so a later get() returns what was saved.
     */
    private static final RecoveryConfigValue<DeviceImportConfigInfoMap> DEVICE_IMPORT_CONFIG_INFO_MAP =
        new RecoveryConfigValue<>( HDConfigKeys.DEVICE_IMPORT_CONFIGS );

    private static final RecoveryConfigValue<UserImportConfigInfoMap> USER_IMPORT_CONFIG_INFO_MAP =
        new RecoveryConfigValue<>( HDConfigKeys.USER_IMPORT_CONFIGS );

    /**
     * Named LDAP and database connections; both are looked up by the name held in a
     * ConnectionEntry.
     */
    private static final ConfigValue<LdapConnectionInfoMap> LDAP_CONNECTION_INFOS =
        new ConfigValue<>( HDConfigKeys.LDAP_CONNECTION_INFOS );

    private static final ConfigValue<DatabaseConfigInfoList> DATABASE_CONNECTION_INFOS =
        new ConfigValue<>( HDConfigKeys.DB_CONFIGS );

    /**
     * Import names come from the ImpName column; DISTINCT keeps one row per name, and the reading
     * loops further drop null and empty names.
     */
    private static final String SQL_GETUSERIMPORTNAMES =
        "SELECT DISTINCT ImpName from tblUser";

    private static final String SQL_GETDEVICEIMPORTNAMES =
        "SELECT DISTINCT ImpName from tblGeraeteBestand";

    /**
     * I18nMessages
     */
    public static final I18nMessages MSG =
        new I18nMessages( "com.inet.helpdesk.data.i18n.LanguageResources", DataImportConnectorImpl.class );

    /**
     * Owns the import jobs; starting imports, createJob and getJobs all delegate here, so every
     * job seen by isTimeForJob was created through this runner.
     */
    private DataImportRunner runner;

    private static final Logger logger = LogManager.getLogger( "Data Import" );

    /**
     * Default constructor
     */
    public DataImportConnectorImpl()
    {
        runner = new DataImportRunner();
    }

    @Override
    public DeviceImportConfigInfoMap getDeviceImports()
    {
        return DEVICE_IMPORT_CONFIG_INFO_MAP.get();
    }

    @Override
    public UserImportConfigInfoMap getUserImports()
    {
        return USER_IMPORT_CONFIG_INFO_MAP.get();
    }

    @Override
    public void saveDeviceImports( DeviceImportConfigInfoMap deviceImports )
    {
        // Stores the map in its string form under the key that DEVICE_IMPORT_CONFIG_INFO_MAP reads
        // from.
        ConfigurationManager.getInstance()
                            .getCurrent()
                            .put( HDConfigKeys.DEVICE_IMPORT_CONFIGS.getKey(), deviceImports.toString() );
    }

    @Override
    public void saveUserImports( UserImportConfigInfoMap userImports )
    {
        // Same as saveDeviceImports, for the user import key.
        ConfigurationManager.getInstance()
                            .getCurrent()
                            .put( HDConfigKeys.USER_IMPORT_CONFIGS.getKey(), userImports.toString() );
    }

    @Override
    public ArrayList<ConnectionEntry> getConnections()
    {
        ArrayList<ConnectionEntry> entries = new ArrayList<>();

        // LDAP connections come first in the result, then database connections, each in the order
        // its container yields them.
        LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
        for( Map.Entry<String, LdapConnectionInfo> entry : ldapConns.entrySet() )
        {
            // The entry carries the name stored in the LdapConnectionInfo, not the map key;
            // getTables and getColumns later look the connection up by this name.
            entries.add( new ConnectionEntry( ConnectionType.ldap, entry.getValue().getName() ) );
        }

        DatabaseConfigInfoList dbConns = DATABASE_CONNECTION_INFOS.get();
        for( DatabaseConfigInfo dbConnection : dbConns )
        {
            // The database configuration named "HDS" is never offered as an import source.
            if( "HDS".equals( dbConnection.getDbName() ) )
            {
                continue;
            }
            entries.add( new ConnectionEntry( ConnectionType.database, dbConnection.getDbName() ) );
        }

        return entries;
    }

    @Override
    public ArrayList<String> getTables( final ConnectionEntry connection ) throws ServerDataException
    {
        ArrayList<String> list = new ArrayList<>();
        try
        {
            Vector<String> vec = new Vector<>();

            // An LDAP connection lists its object classes in place of tables; a database
            // connection lists tables and views, or stored procedures if it has none.
            if( connection.getConnectionType() == ConnectionType.ldap )
            {
                LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
                LdapConnectionInfo ldapConnectionInfo = ldapConns.get( connection.getName() );
                // An unknown connection name is reported with a localised message rather than a
                // NullPointerException.
                if( ldapConnectionInfo == null )
                    throw new ServerDataException( new Exception( MSG.getMsg( "dataImport.noConnectionFound", connection.getName() ) ) );

                getObjectClasses( vec, ldapConnectionInfo );
            }
            else if( connection.getConnectionType() == ConnectionType.database )
            {
                // The connection is opened only for this lookup and closed by try-with-resources,
                // also when the metadata calls throw.
                try( Connection dbConnection = getDatabaseConnection( connection ) )
                {
                    DatabaseConfigInfo dbInfo =
                        DATABASE_CONNECTION_INFOS.get().get( connection.getName() );

                    getTables( dbConnection, dbInfo, vec );
                    // Procedures are listed only when no table or view was found at all; each gets
                    // the prefix "Procedure: ", which getColumns later recognises and strips to
                    // ask for procedure columns, e.g. "Procedure: GETUSERS" becomes the procedure
                    // name "GETUSERS".
                    if( vec.isEmpty() )
                    {
                        ResultSet rs = dbConnection.getMetaData().getProcedures( null, null, null );
                        while( rs.next() )
                        {
                            vec.add( "Procedure: " + rs.getString( "PROCEDURE_NAME" ) );
                        }
                    }
                }
            }

            for( Object table : vec )
            {
                list.add( table.toString() );
            }
            return list;
        }
        catch( SQLException | NamingException e )
        {
            // The message of the innermost cause is reported, so a driver error wrapped in several
            // exceptions shows its root text rather than the outer wrapper's.
            String message = e.getMessage() == null ? "" : e.getMessage();
            Throwable cause = e.getCause();
            while( cause != null )
            {
                message = cause.getMessage();
                cause = cause.getCause();
            }
            throw new ServerDataException( message, e );
        }
    }

    /**
     * Collects the distinct objectClass values of every entry below each configured search context
     * and appends them to data sorted case-insensitively, ignoring the classes "top" and "person";
     * per-class counts are gathered but not returned. The LDAP context is opened here and closed
     * before returning, whether the search succeeds or throws.
     */
    @SuppressFBWarnings( value = "LDAP_INJECTION", justification = "Internal API structure" )
    public static void getObjectClasses( Vector<String> data, LdapConnectionInfo ldapConnectionInfo )
                                                                                                      throws NamingException
    {
        DirContext m_ldapctx;
        SearchControls m_ctls;
        NamingEnumeration<SearchResult> m_ans;
        String[] q;

        m_ldapctx = LdapUtilities.getDirContext( ldapConnectionInfo );

        StringIntHashMap hm = new StringIntHashMap();
        try
        {
            String searchContextValues = ldapConnectionInfo.getSearchContext();
            // The configured search context string can expand to several base names; each is
            // searched separately and the counts are merged in one map.
            q = LdapUtilities.getSearchContext( m_ldapctx, searchContextValues );

            Attributes attrs = null;

            for( int aQ = 0; aQ < q.length; aQ++ )
            {
                String[] filter = { "objectClass" };

                // Only the objectClass attribute is requested and the filter matches every entry,
                // so each entry's class list is read without its other attributes.
                m_ctls = LdapUtilities.getSearchControls( filter );
                m_ans = m_ldapctx.search( q[aQ], "objectClass=*", m_ctls );

                // A NamingException from hasMore, e.g. when a server size or time limit is
                // reached, ends the scan of this context instead of failing the whole lookup, so
                // the classes seen so far are kept.
                boolean work;
                try
                {
                    work = m_ans.hasMore();
                }
                catch( NamingException ex )
                {
                    work = false;
                }
                while( work )
                {
                    SearchResult si = m_ans.nextElement();
                    attrs = si.getAttributes();

                    Attribute objKlasse = attrs.get( "objectClass" );
                    if( objKlasse != null )
                    {
                        int anzKlassen = objKlasse.size();

                        for( int ii = 0; ii < anzKlassen; ii++ )
                        {
                            String mName = attrs.get( "objectClass" ).get( ii ).toString();
                            // putCounter counts how often a class occurs; a class appearing on 40
                            // entries is still listed only once.
                            if( !mName.equals( "top" ) && !mName.equals( "person" ) )
                            {
                                hm.putCounter( mName );
                            }
                        }
                    }

                    try
                    {
                        work = m_ans.hasMore();
                    }
                    catch( NamingException ex )
                    {
                        work = false;
                    }
                }

                // Failing to close one result enumeration is logged and the next search context is
                // still processed.
                try
                {
                    m_ans.close();
                }
                catch( NamingException e )
                {
                    logger.error( e );
                }
            }
        }
        finally
        {
            // Closed also when a search throws.
            try
            {
                m_ldapctx.close();
            }
            catch( NamingException e )
            {
                logger.error( e );
            }
        }

        Vector<String> counterVec = new Vector<>();
        // The counts vector is filled by sortElements but dropped; callers only get the names.
        sortElements( hm, data, counterVec );
    }

    /**
     * Reads the column names of one table by running SELECT * on it and taking them from the
     * result set metadata, then appends them to vec sorted case-insensitively. The SQLException
     * from creating or running the statement propagates to the caller; failures while closing are
     * ignored.
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "Table name is quoted" )
    public static void getColumns( Connection conlocal, Vector<String> vec, String tabelle ) throws SQLException
    {
        StringIntHashMap hm = new StringIntHashMap();
        // With quote character ", a table named a"b becomes a""b and the query is Select * From
        // "a""b". When the driver reports a blank quote string the name is used unchanged.
        String quote = conlocal.getMetaData().getIdentifierQuoteString();
        // quote characters inside the name are doubled so the name can't leave the quoted identifier
        String name = tabelle == null || quote == null || quote.trim().isEmpty() ? tabelle : tabelle.replace( quote, quote + quote );
        String sql = "Select * From " + quote + name + quote;

        Statement st = conlocal.createStatement();
        ResultSet rs = st.executeQuery( sql );
        ResultSetMetaData rsMeta = rs.getMetaData();

        // JDBC column indexes start at 1, hence the loop from 1 to the column count inclusive.
        for( int i = 1, colCount = rsMeta.getColumnCount(); i <= colCount; i++ )
        {
            hm.putCounter( rsMeta.getColumnName( i ) );
        }

        // Errors while closing are swallowed so that a close failure doesn't hide columns that
        // were already read.
        try
        {
            rs.close();
        }
        catch( Throwable e )
        {
        }

        try
        {
            st.close();
        }
        catch( Throwable e )
        {
        }

        Vector<String> counterVec = new Vector<>();
        sortElements( hm, vec, counterVec );
    }

    /**
     * Appends the names of the tables and views visible to the connection to vec, in the order the
     * driver returns them. Catalog and schema are chosen per driver; when dbInfo is null both stay
     * null, meaning no restriction on catalog or schema.
     */
    private static void getTables( Connection conlocal, DatabaseConfigInfo dbInfo, Vector<String> vec )
                                                                                                        throws SQLException
    {
        String schema = null;
        String catalog = null;
        if( dbInfo != null )
        {
            switch( dbInfo.getDriver() )
            {
                case inetora :
                    // Oracle user are schemas
                    schema = dbInfo.getUser(); // this is the Oracle schema
                    break;
                case inetdae7 :
                    catalog = conlocal.getCatalog();
                    break;
                // MySQL and MariaDB treat databases as catalogs, so only the catalog restricts the
                // listing.
                case mysql :
                case mariadb :
                    catalog = conlocal.getCatalog();
                    break;
                case odbc :
                    // neither catalog nor schema is set for ODBC
                    break;
                // Any other driver is restricted to both the connection's current catalog and
                // current schema.
                default :
                    catalog = conlocal.getCatalog();
                    schema = conlocal.getSchema();
                    break;
            }
        }

        ResultSet tables = null;
        // Only tables and views are asked for first; system objects and other types are included
        // only by the fallback below.
        String[] types = {"TABLE", "VIEW"};
        DatabaseMetaData dbmd = conlocal.getMetaData();
        HDLogger.info( "DatabaseMetaData " + dbmd.getDatabaseProductName() + "-" + dbmd.getDatabaseProductVersion() + "-"
            + dbmd.getDriverName() + "-" + dbmd.getDriverVersion() );

        tables = dbmd.getTables( catalog, schema, null, types );
        HDLogger.info( "DatabaseMetaData.getTables " + catalog + " " + schema );

        // next() already moves to the first row, so that row is either consumed here or the
        // metadata query is repeated with no type filter, which makes drivers that use other type
        // names still return their objects.
        if( !tables.next() )
        {
            try
            {
                tables.close();
            }
            catch( Throwable e )
            {
                HDLogger.debug( e );
            }
            HDLogger.debug( "No tables" );

            tables = conlocal.getMetaData().getTables( catalog, schema, null, null );
        }
        else
        {
            // Column 3 of DatabaseMetaData.getTables is TABLE_NAME; the first row is added here
            // because the loop below starts from the row after it.
            String table = tables.getString( 3 );
            HDLogger.info( "Table: " + table );
            vec.addElement( table );
        }

        while( tables.next() )
        {
            String table = tables.getString( 3 );
            HDLogger.info( "Table: " + table );
            vec.addElement( table );
        }
        HDLogger.info( "Number of tables " + vec.size() );

        try
        {
            tables.close();
        }
        catch( Throwable e )
        {
        }
    }

    /**
     * Resolves the entry's name to its stored database configuration and opens a new JDBC
     * connection that the caller must close; a name with no configuration fails with the same
     * localised message as the LDAP lookups.
     */
    private Connection getDatabaseConnection( ConnectionEntry connection ) throws SQLException, ServerDataException
    {
        DatabaseConfigInfo dbInfo = DATABASE_CONNECTION_INFOS.get().get( connection.getName() );
        if( dbInfo == null )
        {
            throw new ServerDataException( new Exception( MSG.getMsg( "dataImport.noConnectionFound", connection.getName() ) ) );
        }
        return UserImporter.getConnection( dbInfo );
    }

    /**
     * Returns the columns of a table, procedure parameters, or the LDAP attributes of an object
     * class, plus flags for picture and hide-from-address-lists attributes. A null connection
     * gives an empty list with both flags false. The method is synchronized, so only one such
     * lookup runs at a time on this instance.
     */
    @Override
    public synchronized ColumnsOrAttributes getColumns( final ConnectionEntry connection, final String tableName,
                                                        final boolean useUserSyntax, final String userSyntax )
                                                                                                              throws ServerDataException
    {
        long start = System.currentTimeMillis();

        boolean picturesAvailable = false;
        boolean hideFromAddressListsAvailable = false;

        ArrayList<String> columns = new ArrayList<>();
        try
        {
            Vector<String> vec = new Vector<>();
            if( connection != null )
            {
                if( connection.getConnectionType() == ConnectionType.ldap )
                {
                    LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
                    LdapConnectionInfo ldapConnectionInfo = ldapConns.get( connection.getName() );
                    if( ldapConnectionInfo == null )
                        throw new ServerDataException( new Exception( MSG.getMsg( "dataImport.noConnectionFound", connection.getName() ) ) );

                    // The user syntax arguments are passed through unchanged to the LDAP attribute
                    // lookup.
                    UserImporter.getLdapAttributs( vec, ldapConnectionInfo, tableName, useUserSyntax, userSyntax );

                    // Both picture attributes are removed (| evaluates both operands). Picture
                    // attributes are reported through the flag rather than as columns.
                    picturesAvailable = vec.remove( "jpegPhoto" ) | vec.remove( "thumbnailPhoto" );
                    // This attribute stays in the list and is additionally reported by its flag.
                    hideFromAddressListsAvailable = vec.contains( "msExchHideFromAddressLists" );
                }
                else if( connection.getConnectionType() == ConnectionType.database )
                {
                    try( Connection dbConnection = getDatabaseConnection( connection ) )
                    {
                        // Table names with the "Procedure: " prefix come from the getTables
                        // fallback; their parameters are read through getProcedureColumns with no
                        // catalog or schema filter.
                        if( tableName.startsWith( "Procedure: " ) )
                        {
                            String procedureName = tableName.substring( "Procedure: ".length() );
                            ResultSet rs = dbConnection.getMetaData().getProcedureColumns( null, null, procedureName, null );
                            while( rs.next() )
                            {
                                vec.add( rs.getString( "COLUMN_NAME" ) );
                            }
                        }
                        else
                        {
                            getColumns( dbConnection, vec, tableName );
                        }
                    }
                }
                // Vector order is kept: sorted for tables and LDAP classes read by getColumns,
                // driver order for procedure columns.
                columns.addAll( vec );
            }
        }
        catch( SQLException | NamingException e )
        {
            throw new ServerDataException( e );
        }

        // Logs the elapsed time of the lookup, including opening and closing the connection.
        logger.debug( "Column request: " + (System.currentTimeMillis() - start) + "ms" );

        ColumnsOrAttributes result = new ColumnsOrAttributes();
        result.setColumnsOrAttributes( columns );
        result.setContainsPicturAttribute( picturesAvailable );
        result.setContainsHideFromAddressListsAttribute( hideFromAddressListsAvailable );
        return result;
    }

    /**
     * Copies every key of hm and its count into two parallel vectors, sorted by the lower-cased
     * key, so names.get(i) and counts.get(i) belong together. Both vectors are appended to, not
     * cleared. An empty map adds nothing.
     */
    public static void sortElements( StringIntHashMap hm, Vector<String> names, Vector<String> counts )
    {
        int size = hm.size();
        int pos = 0;
        String[][] all = null;
        // One row more than there are keys: row [size] is used as scratch space while two rows are
        // swapped. Each row holds the lower-cased key for sorting, the key as stored, and its
        // count as text.
        all = new String[size + 1][3];
        hm.moveToStart();
        while( hm.hasMore() )
        {
            String theKey = hm.getCurrentKey();
            all[pos][0] = theKey.toLowerCase();
            all[pos][1] = theKey;
            all[pos][2] = String.valueOf( hm.getCurrentValue() );
            pos++;
        }

        // Exchange sort in O(n²) comparisons on the lower-cased keys, so case doesn't affect
        // order: keys "b" and "A" compare as "b" and "a", are swapped, and come out as A, b.
        for( int i = 0; i < size - 1; i++ )
        {
            for( int n = i + 1; n < size; n++ )
            {
                if( all[i][0].compareTo( all[n][0] ) > 0 )
                {
                    for( int z = 0; z < 3; z++ )
                    {
                        all[size][z] = all[i][z];
                        all[i][z] = all[n][z];
                        all[n][z] = all[size][z];
                    }
                }
            }
        }

        // Only the first size rows are copied; the scratch row is left out.
        for( int i = 0; i < size; i++ )
        {
            names.addElement( all[i][1] );// key
            counts.addElement( all[i][2] ); // count
        }
    }

    /**
     * Runs through the shared runner, so the started job is listed by getJobs and counted by
     * isTimeForJob.
     */
    @Override
    public void startDeviceImport( DeviceImportConfigInfo deviceConfig, String importName, ConnectionEntry connection )
    {
        runner.executeJob( deviceConfig, importName, connection );
    }

    @Override
    public void startUserImport( UserImportConfigInfo userConfig, String importName, ConnectionEntry connection )
    {
        runner.executeJob( userConfig, importName, connection );
    }

    /**
     * Jobs are kept per uid; createJob and getJobs pass it to the runner unchanged.
     */
    @Override
    public DataImportJob createJob( String uid )
    {
        return runner.createJob( uid );
    }

    @Override
    public ArrayList<DataImportJob> getJobs( String uid )
    {
        return runner.getJobs( uid );
    }

    /**
     * Runs the device importer in sample mode and returns the sample records it collected, one map
     * per record. Nothing from the run is kept besides the returned samples.
     */
    @Override
    public List<Map<String, String>> getExamples( DeviceImportConfigInfo dici, String importName ) throws ServerDataException
    {
        try
        {
            SampleInvoker sampleInvoker = new SampleInvoker();
            DataImportJob job = new DataImportJob();
            // The importer object is not kept; its results are read afterwards from job, for
            // errors and counts, and from sampleInvoker, for the samples.
            new GeraeteImporter( dici, importName, sampleInvoker, job );
            if( job.getError() != null && !job.getError().isEmpty() )
            {
                throw new ServerDataException( new Exception( job.getError() ) );
            }
            // Fails only when every read entry lacks the name reference, e.g. 5 of 5; with 3 of 5
            // the samples are returned, and with no entries at all the check doesn't fire.
            if( (job.getEntriesMissingReference() > 0) && (job.getEntriesMissingReference() == job.getEntriesCount()) )
            {
                throw new ServerDataException( new Exception( MSG.getMsg( "error.missingNameReference" ) ) );
            }
            return sampleInvoker.getResult();
        }
        catch( Exception e )
        {
            throw new ServerDataException( e );
        }
    }

    /**
     * Runs the user importer over LDAP or JDBC with a factory that records samples instead of
     * importing, and returns those samples, or null when the run yields no record state. Entry
     * errors are only logged; a job error or a missing user reference on every entry raises
     * ServerDataException.
     */
    @Override
    public List<Map<String, String>> getExamples( UserImportConfigInfo uici ) throws ServerDataException
    {
        DatabaseConfigInfoList list = DATABASE_CONNECTION_INFOS.get();

        ReadRecordStateWithSamples readRecordStateWithSamples;
        DataImportJob job = new DataImportJob();
        // The connection is chosen by the configuration's LDAP flag and looked up by its
        // connection name in the matching list.
        if( uici.isLdap() )
        {
            LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
            LdapConnectionInfo ldapConn = ldapConns.get( uici.getConnectionName() );
            readRecordStateWithSamples = (ReadRecordStateWithSamples)new UserImporter( uici ).runForLdap( job,
                                                                                                          new ReadSampleRecordStateFactory(),
                                                                                                          ldapConn );
        }
        else // jdbc
        {
            DatabaseConfigInfo dbConn = list.get( uici.getConnectionName() );
            readRecordStateWithSamples = (ReadRecordStateWithSamples)new UserImporter( uici ).runForSqlDb( job,
                                                                                                           new ReadSampleRecordStateFactory(),
                                                                                                           dbConn );
        }
        if( job.getEntriesError() > 0 )
        {
            logger.warn( "had " + job.getEntriesError() + " issues while importing!" );
        }

        if( job.getError() != null && !job.getError().isEmpty() )
        {
            throw new ServerDataException( new Exception( job.getError() ) );
        }
        if( (job.getEntriesMissingReference() > 0) && (job.getEntriesMissingReference() == job.getEntriesCount()) )
        {
            throw new ServerDataException( new Exception( MSG.getMsg( "dataImport.userImport.noUserReference" ) ) );
        }
        // Null when the importer returned no state; callers have to handle a null list.
        return readRecordStateWithSamples == null ? null : readRecordStateWithSamples.getSamples();
    }

    /**
     * Decides whether a scheduled import for uid is due at currentCal: the last scheduled time at
     * or before now is computed from the schedule, and the job runs if no job for uid has started
     * since then and now is less than 30 minutes after that time. MANUAL schedules are never due.
     */
    @Override
    public boolean isTimeForJob( String uid, DataImportSchedule schedule, Calendar currentCal )
    {
        ArrayList<DataImportJob> jobs = getJobs( uid );
        // Latest start time among this uid's jobs; stays 0 when there are none, so the first due
        // slot always qualifies.
        long timeLastRun = 0;
        for( DataImportJob job : jobs )
        {
            timeLastRun = Math.max( timeLastRun, job.getStartTime() );
        }

        final int endHour = schedule.getEndHour();
        final int hourOfDay = schedule.getHourOfDay();
        final int startHour = schedule.getStartHour();
        final MainTimeOption mainOption = schedule.getMainOption();
        final SubTimeOption subOption = schedule.getSubOption();

        // startCal begins as a copy of the current time and is moved to the scheduled slot;
        // currentCal itself is not changed.
        Calendar startCal = Calendar.getInstance();

        startCal.setTimeInMillis( currentCal.getTimeInMillis() );
        switch( mainOption )
        {
            case MANUAL :
                return false;
            case WEEKLY :
                {
                    // Maps the sub option's ordinal to a Calendar day: ordinal 0 gives 1 + 1 % 7 =
                    // 2, Calendar.MONDAY, and ordinal 6 gives 1 + 7 % 7 = 1, Calendar.SUNDAY. The
                    // slot lies in the current calendar week at hourOfDay:00, so a slot later in
                    // the week than now gives a negative difference below and is not due.
                    startCal.set( Calendar.DAY_OF_WEEK, 1 + (1 + subOption.ordinal()) % 7 );
                    startCal.set( Calendar.HOUR_OF_DAY, hourOfDay );
                    startCal.set( Calendar.MINUTE, 0 );
                    break;
                }
            case DAILY :
                {
                    startCal.set( Calendar.HOUR_OF_DAY, hourOfDay );
                    startCal.set( Calendar.MINUTE, 0 );
                    break;
                }

            case HOURLY :
                {
                    // With start 8 and end 18, hours 0 to 7 and 18 to 23 return false and 8 to 17
                    // go on. A start or end of 0 lifts that side's limit.
                    if( startHour <= endHour )
                    {
                        if( startCal.get( Calendar.HOUR_OF_DAY ) < startHour && startHour > 0 )
                        {
                            return false;
                        }
                        if( startCal.get( Calendar.HOUR_OF_DAY ) >= endHour && endHour > 0 )
                        {
                            return false;
                        }
                    }
                    else
                    {
                        if( startCal.get( Calendar.HOUR_OF_DAY ) > startHour
                            && startHour > 0
                            && startCal.get( Calendar.HOUR_OF_DAY ) < endHour
                            && endHour > 0 )
                        {
                            return false;
                        }
                        if( startCal.get( Calendar.HOUR_OF_DAY ) < startHour
                            && startHour > 0
                            && startCal.get( Calendar.HOUR_OF_DAY ) >= endHour
                            && endHour > 0 )
                        {
                            return false;
                        }
                    }
                    // The slot is the start of the current hour; with a run already started after
                    // 14:00, 14:20 is not due but 15:05 is.
                    startCal.set( Calendar.MINUTE, 0 );
                    break;
                }
            case HALFHOUR :
                {
                    if( startHour <= endHour )
                    {
                        if( startCal.get( Calendar.HOUR_OF_DAY ) < startHour && startHour > 0 )
                        {
                            return false;
                        }
                        if( startCal.get( Calendar.HOUR_OF_DAY ) >= endHour && endHour > 0 )
                        {
                            return false;
                        }
                    }
                    else
                    {
                        if( startCal.get( Calendar.HOUR_OF_DAY ) > startHour
                            && startHour > 0
                            && startCal.get( Calendar.HOUR_OF_DAY ) < endHour
                            && endHour > 0 )
                        {
                            return false;
                        }
                        if( startCal.get( Calendar.HOUR_OF_DAY ) < startHour
                            && startHour > 0
                            && startCal.get( Calendar.HOUR_OF_DAY ) >= endHour
                            && endHour > 0 )
                        {
                            return false;
                        }
                    }
                    // The slot is the last full or half hour: 14:47 becomes 14:30 and 14:12
                    // becomes 14:00.
                    startCal.set( Calendar.MINUTE, startCal.get( Calendar.MINUTE ) >= 30 ? 30 : 0 );
                    break;
                }

            default :
                break;
        }

        // We have to neglect the seconds and milliseconds for the following
        // formula to be ok.
        startCal.set( Calendar.SECOND, 0 );
        startCal.set( Calendar.MILLISECOND, 0 );

        // if this time's job has already run, don't execute again
        if( timeLastRun >= startCal.getTimeInMillis() )
            return false;

        // check if we are still inside the allowed execution interval
        // since the scheduled time stamp
        long timeSinceStart = currentCal.getTimeInMillis() - startCal.getTimeInMillis();
        // Example for DAILY at 9: at 9:10 the slot is 9:00 and the difference is 600,000 ms, so
        // the job is due unless one started at or after 9:00; at 9:40 the difference is 2,400,000
        // ms, beyond the 30 minute window, and it is not. Before 9:00 the difference is negative
        // and the result is false.
        return timeSinceStart >= 0 && timeSinceStart < JOB_SCHEDULE_INTERVAL_IN_MS;
    }

    /**
     * Returns every distinct non-empty import name stored on users in the helpdesk's own database,
     * reached through the ConnectionFactory plugin; SQL errors are wrapped in ServerDataException.
     */
    @Override
    public HashSet<String> getUserImportNamesFromDatabase() throws ServerDataException
    {
        HashSet<String> importNames = new HashSet<>();

        ConnectionFactory connectionFactory =
                                            (ConnectionFactory)ServerPluginManager.getInstance()
                                                                                  .getSingleInstance( ConnectionFactory.class );

        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try
        {
            con = connectionFactory.getConnection();
            st = con.createStatement();
            rs = st.executeQuery( SQL_GETUSERIMPORTNAMES );

            String impName;
            while( rs.next() )
            {
                impName = rs.getString( 1 );
                // Rows whose ImpName is null or empty were not created by a named import and are
                // skipped.
                if( impName != null && impName.length() > 0 )
                {
                    importNames.add( impName );
                }
            }

        }
        catch( SQLException e )
        {
            throw new ServerDataException( e );
        }
        finally
        {
            // Connection, statement and result set are released on both the normal and the
            // exception path; any of them may still be null here if an earlier step failed.
            ServerDataUtil.closeAll( con, st, rs );
        }
        return importNames;
    }

    /**
     * Same as getUserImportNamesFromDatabase, for the device inventory table.
     */
    @Override
    public HashSet<String> getDeviceImportNamesFromDatabase() throws ServerDataException
    {
        HashSet<String> importNames = new HashSet<>();

        ConnectionFactory connectionFactory =
                                            (ConnectionFactory)ServerPluginManager.getInstance()
                                                                                  .getSingleInstance( ConnectionFactory.class );

        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try
        {
            con = connectionFactory.getConnection();
            st = con.createStatement();
            rs = st.executeQuery( SQL_GETDEVICEIMPORTNAMES );

            String impName;
            while( rs.next() )
            {
                impName = rs.getString( 1 );
                if( impName != null && impName.length() > 0 )
                {
                    importNames.add( impName );
                }
            }

        }
        catch( SQLException e )
        {
            throw new ServerDataException( e );
        }
        finally
        {
            ServerDataUtil.closeAll( con, st, rs );
        }
        return importNames;
    }

    /**
     * Physically deletes every asset whose import name equals importName and then tells each
     * registered ImportedDeviceDeletionListener the int IDs of the deleted assets. An import name
     * with no assets still notifies the listeners, with an empty list.
     */
    @Override
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "Parameter is only Integer" )
    public void deleteDevicesFromImport( String importName ) throws ServerDataException
    {
        // The privileged scope lets the search and deletion see and remove all assets regardless
        // of the calling user's rights; it is closed when the block ends.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            AssetManager manager = AssetManager.getInstance();
            IndexSearchEngine<GUID> searchEngine = manager.getSearchEngine();
            Set<GUID> guids = searchEngine.simpleSearch( new SearchCommand( new SearchExpression[] {
                new SearchCondition( AssetFields.FIELD_IMPORT_NAME.getEntrySearchKey(), SearchTermOperator.Equals, importName ) } ) );
            // The int IDs are read while the assets still exist; GUIDs whose asset can't be loaded
            // are left out, so this list can be shorter than the set of deleted GUIDs.
            List<Integer> intIds =
                                 guids.stream()
                                      .map( manager::getAsset )
                                      .filter( Objects::nonNull )
                                      .map( AssetView::getIntID )
                                      .collect( Collectors.toList() );

            // Deletion runs over every GUID found by the search, including those whose asset view
            // was null above.
            guids.forEach( g -> manager.maintenance().physicallyDeleteDevice( g ) );

            ServerPluginManager spm = ServerPluginManager.getInstance();
            // Listeners are called in the order the plugin manager returns them, each with the
            // same list.
            for( ImportedDeviceDeletionListener listener : spm.get( ImportedDeviceDeletionListener.class ) )
            {
                listener.devicesDeleted( intIds );
            }
        }
    }
}
