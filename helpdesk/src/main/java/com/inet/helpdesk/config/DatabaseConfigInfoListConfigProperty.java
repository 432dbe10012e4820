/*
 * Builds the configuration-UI list of additional database connections and converts between
 * DatabaseConfigInfo objects and the string maps the UI edits. getObjectListValue takes either
 * unsaved edits from the settings or the stored JSON list, skipping the entry named "HDS", and
 * marks every row Invalid. Unless the settings are in filter mode, it starts one daemon thread per
 * row that tests the connection and overwrites the status, then waits about 3 seconds in total.
 * Per-driver port fields (portmssql, portmysql, portoracle) are folded into "port" and back by
 * setPortForDatabase, portFieldForDatabase and the converters. getRowAction defines the
 * add-connection dialog, with field visibility depending on the chosen driver.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import srv.ServerUtilities;

/**
 * This property is used for all configproperties that are stored in internal JavaScript array.
 */
@JsonData
public class DatabaseConfigInfoListConfigProperty extends ItemListConfigProperty
{
    /**
     * Action id attached to the dialog's property group for testing a connection that is being
     * added.
     */
    private static final String ACTION_TEST_DB_NEW = "helpdesk.db.testdb.new";

    /**
     * Create a JavaScript property.
     * @param settings A not null instance of the settings.
     * @param translator an instance of a translator.
     */
    @SuppressWarnings( "unchecked" )
    public DatabaseConfigInfoListConfigProperty( ConfigStructureSettings settings, Translator translator )
    {
        // Row values are computed before the superclass is built, so the connection checks run
        // during construction and can delay it by up to the 3-second wait.
        super( 0, HDConfigKeys.DB_CONFIGS.getKey(), "DB_CONFIGS", getObjectListValue( settings ), translator.translate( "dbconfigs.add.new" ), getRowAction( settings, translator ) );
    }

    @SuppressWarnings( "unchecked" )
    static Object getObjectListValue( ConfigStructureSettings settings )
    {
        // Unsaved edits are corrected in place, and the same array is returned.
        HashMap<String, String>[] changedValue = settings.getChangedValue( HDConfigKeys.DB_CONFIGS, HashMap[].class );
        List<Thread> checkingThreads = new ArrayList<>();
        if( changedValue != null )
        {
            for( HashMap<String, String> account : changedValue )
            {
                String driver = account.get( "driver" );
                // A custom URL is kept only for driver "other". For every other driver it is
                // removed, so convertToEntry passes null to setCustomUrl.
                if( !"other".equals( driver ) )
                    account.remove( "url" );

                // Copies the driver-specific port field into "port" before convertToEntry reads
                // "port".
                setPortForDatabase( account );

                DatabaseConfigInfo hds = convertToEntry( account );
                // The status starts as Invalid and stays so unless a checking thread writes Valid.
                account.put( "status", DatabaseConfigInfo.Status.Invalid.name() );
                // In filter mode no connection is tested, so every row reports Invalid.
                if( !settings.isFilter() )
                {
                    createAndStartConnectionCheckingThreadAndAddItToTheList( account, hds, checkingThreads );
                }
            }
            if( !settings.isFilter() )
            {
                waitForCheckingThreadsToBeDone( checkingThreads );
            }
            return changedValue;
        }
        String valueStr = settings.getValue( HDConfigKeys.DB_CONFIGS );
        DatabaseConfigInfoList dbConfigInfoList = new Json().fromJson( valueStr, DatabaseConfigInfoList.class );
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        for( DatabaseConfigInfo dbc : dbConfigInfoList )
        {
            // The connection named "HDS" is left out of the list.
            if( "HDS".equals( dbc.getDbName() ) )
                continue;
            HashMap<String, String> entry = convertToHashmap( dbc );
            entry.put( "status", DatabaseConfigInfo.Status.Invalid.name() );
            if( !settings.isFilter() )
            {
                createAndStartConnectionCheckingThreadAndAddItToTheList( entry, dbc, checkingThreads );
            }
            result.add( entry );
        }
        if( !settings.isFilter() )
        {
            waitForCheckingThreadsToBeDone( checkingThreads );
        }
        return result;
    }

    /**
     * The 3000 ms budget is shared by all threads, not given to each one. For example, if the
     * first join takes 2500 ms, the second thread gets at most 500 ms, and each later thread is
     * interrupted without waiting.
     */
    private static void waitForCheckingThreadsToBeDone( List<Thread> checkingThreads )
    {
        long restZeit = 3000;
        long startingToWaitTime = System.currentTimeMillis();
        for( Thread t : checkingThreads )
        {
            // remaining time of the total wait budget
            restZeit = 3000 - ( System.currentTimeMillis() - startingToWaitTime );
            if( restZeit <= 0 )
            {
                t.interrupt();
                continue;
            }
            try
            {
                t.join( restZeit );
                if( t.isAlive() )
                    t.interrupt();
            }
            catch( InterruptedException e )
            {
                // If the waiting thread itself is interrupted, the exception is logged and the
                // loop moves on to the next checking thread.
                HDLogger.error( e );
            }
        }
    }

    /**
     * The thread reports its result only by writing "status" into the row map that
     * getObjectListValue returns.
     */
    private static void createAndStartConnectionCheckingThreadAndAddItToTheList( HashMap<String, String> account, DatabaseConfigInfo hds, List<Thread> checkingThreads )
    {
        Thread checkingThread = new Thread( () -> {
            // The check runs inside a privileged user account scope, which try-with-resources
            // closes when the check ends.
            try( UserAccountScope scope = UserAccountScope.createPrivileged() )
            {
                String className = hds.getDriverClassName();
                // A catalog is required unless the driver class is com.inet.ora.OraDriver or the
                // driver is odbc or other. For example, MySQL with an empty catalog and no custom
                // URL is marked Invalid without contacting any server.
                boolean emptyDbForNonOracle = !"com.inet.ora.OraDriver".equals( className ) && !DatabaseConfigInfo.DatabaseType.odbc.equals( hds.getDriver() ) && !DatabaseConfigInfo.DatabaseType.other.equals( hds.getDriver() ) && hds.getCatalog().isEmpty();
                if( emptyDbForNonOracle && hds.getCustomUrl() == null )
                {
                    account.put( "status", DatabaseConfigInfo.Status.Invalid.name() );
                }
                else if( hds.getHost().isEmpty() && !DatabaseConfigInfo.DatabaseType.odbc.equals( hds.getDriver() ) && !DatabaseConfigInfo.DatabaseType.other.equals( hds.getDriver() ) && hds.getCustomUrl() == null )
                {
                    // An empty host likewise yields Invalid for drivers other than odbc and other
                    // when no custom URL is set.
                    account.put( "status", DatabaseConfigInfo.Status.Invalid.name() );
                }
                else
                {
                    // A null result from ServerUtilities.testDB is treated as a successful
                    // connection, and any other result as a failure.
                    if( ServerUtilities.testDB( hds.getUrl(), hds.getDecodedPassword(), hds.getUser(), hds.getDriverClassName(), null, false ) != null )
                    {
                        account.put( "status", DatabaseConfigInfo.Status.Invalid.name() );
                    }
                    else
                    {
                        account.put( "status", DatabaseConfigInfo.Status.Valid.name() );
                    }
                }
            }

        }, "connectionChecker" + ( checkingThreads.size() + 1 ) );
        // The thread is a daemon, so a hanging check does not keep the JVM alive.
        checkingThread.setDaemon( true );
        checkingThread.start();
        // The name uses the list size before this thread is added, which gives connectionChecker1,
        // connectionChecker2 and so on.
        checkingThreads.add( checkingThread );
    }


    /**
     * Copies the driver's own port field into "port" when it is present and is not the text
     * "null". For example, driver "mysql" with portmysql "3307" sets port to "3307". An unknown
     * driver leaves the map untouched.
     */
    static private void setPortForDatabase( HashMap<String, String> account )
    {
        if( account.get( "driver" ) != null )
        {
            String protocol = account.get( "driver" );
            String portField = portFieldForDatabase( protocol );
            if( portField != null && account.get( portField ) != null )
            {
                String portString = account.get( portField );
                if( !"null".equals( portString.trim() ) )
                {
                    account.put( "port", portString );
                }
            }
        }
    }

    /**
     * mysql and mariadb share portmysql. odbc, other and unknown drivers return null, which means
     * there is no separate port field.
     */
    private static String portFieldForDatabase( String protocol )
    {
        String portField;
        switch( protocol )
        {
            case "inetora":
                portField = "portoracle";
                break;
            case "inetdae7":
                portField = "portmssql";
                break;
            case "mysql":
            case "mariadb":
                portField = "portmysql";
                break;
            default:
                portField = null;
                break;
        }
        return portField;
    }


    /**
     * Converts a connection into a row for the UI. The catalog goes into both catalog and
     * odbcsource, and the host into both host and hostmssql, so whichever field the driver shows
     * is filled. The port is copied into the driver's field and the other port fields are cleared.
     * For example, inetora with port "1521" gives portoracle "1521" and empty portmysql and
     * portmssql. isNewlyCreated "false" keeps dbName read-only through the dialog's enable
     * condition.
     */
    public static HashMap<String, String> convertToHashmap( DatabaseConfigInfo dbc )
    {
        HashMap<String, String> entry = new HashMap<String, String>();

        entry.put( "catalog", dbc.getCatalog() );
        entry.put( "odbcsource", dbc.getCatalog() );
        entry.put( "dbName", dbc.getDbName() );
        entry.put( "password", dbc.getDecodedPassword() );
        entry.put( "driver", dbc.getDriver().name() );
        entry.put( "host", dbc.getHost() );
        entry.put( "hostmssql", dbc.getHost() );
        entry.put( "port", dbc.getPort() );
        entry.put( "status", dbc.getStatus().name() );

        entry.put( "portoracle", "" );
        entry.put( "portmysql", "" );
        entry.put( "portmssql", "" );
        String portField = portFieldForDatabase( entry.get( "driver" ) );
        if( portField != null )
            entry.put( portField, entry.get( "port" ) );

        entry.put( "sid", dbc.getSid() );
        entry.put( "url", dbc.getUrl() );
        entry.put( "user", dbc.getUser() );
        entry.put( "isNewlyCreated", "false" );
        return entry;
    }

    /**
     * Create a database configuration list from JSON.
     *
     * @param value a JSON string.
     * @return a filled database configuration list.
     */
    @SuppressWarnings( "unchecked" )
    public static DatabaseConfigInfoList convertToList( String value )
    {
        // Parses a JSON array of objects into maps, then delegates to the map-array overload.
        HashMap<String, String>[] result = (HashMap<String, String>[])new Json().fromJson( value, HashMap[].class );
        return convertToList( result );
    }

    /**
     * Create a database configuration list from the given entries.
     *
     * @param result the database configurations as maps.
     * @return a filled database configuration list.
     */
    public static DatabaseConfigInfoList convertToList( HashMap<String, String>[] result )
    {
        DatabaseConfigInfoList list = new DatabaseConfigInfoList();
        for( HashMap<String, String> entry : result )
        {
            DatabaseConfigInfo dbc = convertToEntry( entry );
            list.add( dbc );
        }
        return list;
    }

    /**
     * Builds a DatabaseConfigInfo from a row map and also rewrites the map's host and port fields
     * to the normalized values.
     */
    static private DatabaseConfigInfo convertToEntry( HashMap<String, String> entry )
    {
        DatabaseConfigInfo dbc = new DatabaseConfigInfo();

        dbc.setCatalog( entry.get( "catalog" ) );
        dbc.setDbName( entry.get( "dbName" ) );
        String decodedPassword = entry.get( "password" );
        // A plain "password" is preferred. "encodedPassword" is used only when the "password" key
        // is absent.
        if( decodedPassword != null )
        {
            dbc.setDecodedPassword( decodedPassword.toCharArray() );
        }
        else
        {
            String encodedPassword = entry.get( "encodedPassword" );
            if( encodedPassword != null )
                dbc.setEncodedPassword( encodedPassword );
        }


        // A missing or unknown driver name is logged and falls back to inetdae7. Enum.valueOf
        // throws on null as well, and that exception is caught here too.
        DatabaseConfigInfo.DatabaseType driver = DatabaseConfigInfo.DatabaseType.inetdae7;
        try
        {
            driver = DatabaseConfigInfo.DatabaseType.valueOf( entry.get( "driver" ) );
        }catch( Exception e )
        {
            HDLogger.error( e.getMessage() );
        }
        dbc.setDriver( driver );

        // For ODBC, the catalog is replaced by the ODBC source name. For inetdae7, the host is
        // read from hostmssql instead of host.
        if( "odbc".equals( entry.get( "driver" ) ) )
            dbc.setCatalog( entry.get( "odbcsource" ) );
        if( "inetdae7".equals( entry.get( "driver" ) ) )
            dbc.setHost( entry.get( "hostmssql" ) );
        else
            dbc.setHost( entry.get( "host" ) );
        // Writes the chosen host back, so "host" in the map matches the object.
        entry.put( "host", dbc.getHost() );

        String portString = entry.get( "port" );
        dbc.setPort( portString );

        // This runs after the port is stored on the object, so it affects only the map. The
        // per-driver fields are then cleared, and if a port was given, "port" and the matching
        // driver field are refilled from dbc.getPort().
        setPortForDatabase( entry );
        entry.put( "portoracle", "" );
        entry.put( "portmysql", "" );
        entry.put( "portmssql", "" );
        if( portString != null && portString.trim().length() > 0 )
        {
            entry.put( "port", dbc.getPort() );
            String portField = portFieldForDatabase( entry.get( "driver" ) );
            if( portField != null )
                entry.put( portField, dbc.getPort() );
        }

        // A missing status becomes Unknown. Text that names no Status constant makes Enum.valueOf
        // throw IllegalArgumentException.
        dbc.setStatus( DatabaseConfigInfo.Status.valueOf( entry.get( "status" ) == null ? "Unknown" : entry.get( "status" ) ) );

        dbc.setSid( entry.get( "sid" ) );
        dbc.setCustomUrl( entry.get( "url" ) );
        dbc.setUser( entry.get( "user" ) );
        return dbc;
    }


    private static ConfigRowAction getRowAction( ConfigStructureSettings settings, Translator translator )
    {

        // Defines the add-connection dialog: a single group with a test-connection action, its
        // fields, and the visibility and enable conditions keyed on the "driver" value.
        ConfigAction action = new ConfigAction( "dbconfig.new", translator.translate( "AddDatabaseConnection" ) );
        ConfigCategory category = new ConfigCategory( 0, "dbconfig.new", translator.translate( "Datenbankverbindung" ), "system.database.new-dbconfig" );

        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
        propertyGroups.add( new ConfigPropertyGroup( 0, "dbconfig.new.group", "", new ConfigAction( ACTION_TEST_DB_NEW, translator.translate( "helpdesk.db.testdb.new" ) ) ) );

        HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
        List<ConfigProperty> propertyList = new ArrayList<>();
        properties.put( "dbconfig.new.group", propertyList );

        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();

        ConditionGenerator g = new ConditionGenerator();
        ConfigCondition isOracle = g.createCondition().property( "driver" ).equals().value( "inetora" );
        ConfigCondition isMssql = g.createCondition().property( "driver" ).equals().value( "inetdae7" );
        ConfigCondition isMysql = g.createCondition().property( "driver" ).equals().value( "mysql" );
        ConfigCondition isOther = g.createCondition().property( "driver" ).equals().value( "other" );
        ConfigCondition isODBC = g.createCondition().property( "driver" ).equals().value( "odbc" );
        ConfigCondition isOtherOrODBCOrMssql = g.createCondition().or( isOther, isODBC, isMssql );
        ConfigCondition isMariaDB = g.createCondition().property( "driver" ).equals().value( "mariadb" );

        // "host" is shown for every driver except other, ODBC and MS SQL Server. MS SQL Server
        // uses "hostmssql" instead.
        conditions.add( g.visibleActionFor( g.createCondition().not( isOtherOrODBCOrMssql ), "host" ) );
        conditions.add( g.visibleActionFor( isMssql, "hostmssql" ) );
        conditions.add( g.visibleActionFor( isMssql, "portmssql" ) );
        // MySQL and MariaDB share the portmysql field.
        conditions.add( g.visibleActionFor( g.createCondition().or( isMariaDB, isMysql ), "portmysql" ) );
        conditions.add( g.visibleActionFor( isOracle, "portoracle" ) );
        // "catalog" is hidden for ODBC, Oracle and other. ODBC uses "odbcsource" instead.
        conditions.add( g.visibleActionFor( g.createCondition().not( g.createCondition().or( isODBC, isOracle, isOther ) ), "catalog" ) );
        conditions.add( g.visibleActionFor( isODBC, "odbcsource" ) );
        // User name and password are hidden only for ODBC.
        conditions.add( g.visibleActionFor( g.createCondition().not( isODBC ), "user" ) );
        conditions.add( g.visibleActionFor( g.createCondition().not( isODBC ), "password" ) );
        conditions.add( g.visibleActionFor( isOracle, "sid" ) );
        conditions.add( g.visibleActionFor( isOther, "url" ) );
        // dbName is editable only while isNewlyCreated is "true". The hidden field defaults to
        // "true" for new rows, and convertToHashmap sets "false" for existing rows.
        conditions.add( g.enableActionFor( g.createCondition().property( "isNewlyCreated" ).equals().value( "true" ), "dbName" ) );

        ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties, conditions );
        propertyList.add( propWith( "SimpleText", translator.translate( "DBName" ), "dbName", "DB1" ) );

        // The option keys match the DatabaseType names and the cases in portFieldForDatabase.
        propertyList.add( new SelectConfigProperty( 123, "driver", "SimpleText", translator.translate( "Treiber" ), "", null, new ArrayList<LocalizedKey>()
        {
            {
                add( new LocalizedKey( "inetdae7", "MS SQL Server" ) );
                add( new LocalizedKey( "mariadb", "MariaDB" ) );
                add( new LocalizedKey( "mysql", "MySQL" ) );
                add( new LocalizedKey( "inetora", "Oracle" ) );
                add( new LocalizedKey( "odbc", "ODBC" ) );
                add( new LocalizedKey( "other", translator.translate( "Other" ) ) );
            }
        } ) );
        // Both host fields carry the same label, and the conditions above show at most one of them
        // for a given driver.
        propertyList.add( propWith( "SelectEdit", translator.translate( "DatabaseHost" ), "hostmssql", "" ) );
        propertyList.add( propWith( "SimpleText", translator.translate( "DatabaseHost" ), "host", "" ) );
        // Each port field starts from the current settings value and shows the usual default port
        // as a placeholder. For example, 1433 is shown for MS SQL Server.
        propertyList.add( propWith( "SimpleText", translator.translate( "Port_oder_Instanz" ), "portmssql", settings.getValue( "portmssql" ), "1433" ) );
        propertyList.add( propWith( "SimpleText", translator.translate( "Port" ), "portmysql", settings.getValue( "portmysql" ), "3306" ) );
        propertyList.add( propWith( "SimpleText", translator.translate( "Port" ), "portoracle", settings.getValue( "portoracle" ), "1521" ) );
        propertyList.add( propWith( "SimpleText", translator.translate( "ODBCSource" ), "odbcsource", "" ) );
        propertyList.add( propWith( "SimpleText", translator.translate( "Catalog" ), "catalog", "" ) );
        propertyList.add( propWith( "SimpleText", translator.translate( "SID" ), "sid", "" ) );
        propertyList.add( propWith( "SimpleText", translator.translate( "URL" ), "url", "" ) );
        propertyList.add( propWith( "SimpleText", translator.translate( "Benutzername" ), "user", "" ) );
        propertyList.add( propWith( "Password", translator.translate( "Passwort" ), "password", "" ) );
        propertyList.add( propWith( "Hidden", "isNewlyCreated", "isNewlyCreated", "true" ) );

        return rowAction;
    }


    private static ConfigProperty propWith( String type, String label, String keyName, String value )
    {
        return new ConfigProperty( 0, keyName, type, label, value, null, null );
    }

    /**
     * Same as the four-argument overload, but also passes a placeholder text to the property.
     */
    private static ConfigProperty propWith( String type, String label, String keyName, String value, String placeholder )
    {
        return new ConfigProperty( 0, keyName, type, label, value, null, placeholder );
    }
}
