/*
 * Sets up the help desk database as one step of the setup wizard. It fills in settings from the
 * current configuration, checks them, and on execution writes the HDS database entry into the
 * configuration. Depending on the settings it also installs or upgrades a local SQL Server Express
 * instance, then runs the schema update and the post-upgrade steps. updateConfiguration produces
 * the DatabaseSettings that findProblemsWithConfig checks and execute uses; execute repeats the
 * check and stops on any error. The shared DatabaseConnectionFactory serves both the checks and
 * the post-update work, and setPostUpdateTask must be called before execute, which completes that
 * veto at its end.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.dbupdater.UpdaterEvent;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.database.post.PostUpgradeSteps;
import com.inet.helpdesk.plugins.setupwizard.steps.precondition.SetupPreconditions;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepExecutionProgressListener;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.CommandExecutor;
import com.inet.shared.utils.ProductionEnvironmentCheck;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registered under DATABASE_STEP_KEY with priority40; every execution asks for a server restart,
 * and the service methods offer one SearchMsSqlServersMethod.
 */
public class DatabaseSetupStep extends SetupStep<DatabaseSettings>
{

    /**
     * Key under which the wizard stores and finds this step; stepKey always returns this one
     * instance.
     */
    public static final StepKey DATABASE_STEP_KEY = new StepKey("database");

    /**
     * The name of the file for the SQL server express installer.
     */
    public static final Path sqlExpressInstaller = Paths.get("SQLEXPR_x64_DEU.zip");

    /**
     * Opens connections from the current configuration and is handed to the MySQL, MariaDB and
     * Oracle checkers and to PostUpgradeSteps, so they all work on the database that saveHdsConfig
     * wrote.
     */
    private DatabaseConnectionFactory connectionFactory;

    /**
     * Set through setPostUpdateTask; execute calls completeVeto on it after the release has been
     * written, so it must be set before execute runs.
     */
    private DatabaseSetupVeto postUpdateTask;


    /**
     * Creates a new instance
     *
     * @param connectionFactory the connection factory
     */
    public DatabaseSetupStep( DatabaseConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public StepKey stepKey()
    {
        return DATABASE_STEP_KEY;
    }

    @Override
    public DatabaseSettings updateConfiguration( StepConfigurationStorage stepConfigurationStorage,
                                                 StepsRepository stepsRepository, DatabaseSettings stepConfig,
                                                 StepKey stepKey )
    {
        SetupLogger.LOGGER.info( "[Database] start Db Step init" );
        // Read from the os.name system property; only Windows hosts can get the SQL Server Express
        // options below.
        boolean windows = System.getProperty( "os.name" ).toLowerCase().startsWith( "windows" );

        // Settings already edited in this wizard session win over the stored configuration, so
        // returning to the step keeps the user's input and skips the Express detection.
        if( stepConfig != null )
        {
            SetupLogger.LOGGER.info( "[Database] Take the previous settings" );
            return stepConfig;
        }
        DatabaseSettings settings = loadSettings( stepConfigurationStorage );
        boolean enableAutoSQLExpress = false;
        boolean enableAutoUpdateSQLExpressDe = false;
        if( windows && Locale.getDefault().getLanguage().equals( Locale.GERMAN.getLanguage() ) ) //We support only installing german version of SQLEXPR at the moment
        {
            // The install option is offered only when no SQL Server is detected, and update mode
            // only when canUpdateSqlExpress recognizes the instance this step itself would create.
            enableAutoSQLExpress = !new SqlServerInstallDetector().isInstalled();
            enableAutoUpdateSQLExpressDe = canUpdateSqlExpress( settings );
        }
        // Both flags are set even when false, so systems that are not Windows, or not German,
        // never get the Express options.
        settings.setUpdateSQLExpressMode( enableAutoUpdateSQLExpressDe );
        settings.setOptionInstallSQLExpressEnabled( enableAutoSQLExpress );
        return settings;
    }

    private DatabaseSettings loadSettings( StepConfigurationStorage stepConfigurationStorage )
    {
        // Reads the database entry of the current configuration; null means none is configured
        // yet, and then only the default catalog is filled in.
        DatabaseConfigInfo oldConfigInfo =
            new DatabaseConfigLoader().loadConfig( ConfigurationManager.getInstance().getCurrent() );
        DatabaseSettings settings = new DatabaseSettings();
        if( oldConfigInfo == null )
        {
            settings.databaseInfo().setCatalog( "InetHelpDesk" );
        }
        else
        {
            settings.databaseInfo().setCatalog( oldConfigInfo.getCatalog() );
            settings.databaseInfo().setDecodedPassword( oldConfigInfo.getDecodedPassword().toCharArray() );
            settings.databaseInfo().setDriver( oldConfigInfo.getDriver() );
            settings.databaseInfo().setHost( oldConfigInfo.getHost() );
            settings.databaseInfo().setPort( oldConfigInfo.getPort() );
            settings.databaseInfo().setSid( oldConfigInfo.getSid() );
            settings.databaseInfo().setCustomUrl( oldConfigInfo.getCustomUrl() );
            settings.databaseInfo().setUser( oldConfigInfo.getUser() );
            // An inetdae7 driver with no user name gives createNewUser 2, any other existing
            // configuration 0; the value 1, which selects the system-user branch of
            // validateConnection, is never set here.
            boolean userDatabase =
                oldConfigInfo.getDriver() == DatabaseConfigInfo.DatabaseType.inetdae7 && (oldConfigInfo.getUser() == null
                    || oldConfigInfo.getUser().isEmpty());
            settings.setCreateNewUser( userDatabase ? 2 : 0 );
            // In a production environment the loaded settings are marked read-only.
            settings.setReadOnly( ProductionEnvironmentCheck.inProduction() );
        }
        return settings;
    }

    @Override
    public SetupStepProblems findProblemsWithConfig( DatabaseSettings settings )
    {
        // When the Express install is requested nothing else is checked, as the server does not
        // exist yet; the sa password needs at least 8 characters, so a 7-character password adds
        // one error.
        if( isSqlExpressInstallRequested( settings ) )
        {
            SetupStepProblems userProblems = new SetupStepProblems();
            String saPassword = settings.databaseInfo().getDecodedSystemPassword();
            if( saPassword == null || saPassword.length() < 8 )
            {
                userProblems.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.error.password", 8 ) );
            }
            return userProblems;
        }
        // Update mode yields only a warning, which never blocks execute.
        if( settings.isUpdateSQLExpressMode() )
        {
            SetupStepProblems userProblems = new SetupStepProblems();
            userProblems.addWarning( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.warn.updateSQLExpress" ) );
            return userProblems;
        }

        return validateConnection( settings );
    }

    private SetupStepProblems validateConnection( DatabaseSettings settings )
    {
        // Checks run in a fixed order and most return at the first error, so the user sees one
        // cause at a time: driver, host, catalog, custom URL, then the connection itself.
        ConnectionFactory instance =
            ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        DatabaseConfigInfoW databaseInfo = settings.databaseInfo();
        SetupStepProblems userProblems = new SetupStepProblems();
        // A set custom URL stands in for host and catalog, so the host and catalog checks below
        // are skipped for it.
        boolean isCustomUrl = settings.databaseInfo().getCustomUrl() != null;
        if( databaseInfo.getDriver() == null || databaseInfo.getDriver() == DatabaseConfigInfo.DatabaseType.unknown )
        {
            userProblems.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.noDriver" ) );
            return userProblems;
        }

        if( !isCustomUrl && (databaseInfo.getHost() == null || databaseInfo.getHost().isEmpty()) )
        {
            userProblems.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.noHost" ) );
            return userProblems;
        }

        // Only MySQL, MariaDB and inetdae7 need a catalog; other drivers pass this check without
        // one.
        if( !isCustomUrl
            && (databaseInfo.getDriver() == DatabaseConfigInfo.DatabaseType.mysql
                || databaseInfo.getDriver() == DatabaseConfigInfo.DatabaseType.mariadb
                || databaseInfo.getDriver() == DatabaseConfigInfo.DatabaseType.inetdae7)
            && (databaseInfo.getCatalog() == null || databaseInfo.getCatalog().trim().isEmpty()) )
        {
            userProblems.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.noCatalog" ) );
            return userProblems;
        }

        // isCustomUrl only means non-null, so this catches an empty custom URL.
        if( isCustomUrl && (databaseInfo.getCustomUrl() == null || databaseInfo.getCustomUrl().isEmpty()) )
        {
            userProblems.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.noCustomUrl" ) );
            return userProblems;
        }

        if( isCustomUrl
            && !databaseInfo.getCustomUrl().contains( ":" + databaseInfo.getDriver().name() + ":" ) )
        {
            userProblems.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.customUrlWrongType" ) );
            return userProblems;
        }

        DatabaseChecker dbHelper = createDatabaseHelper( databaseInfo.getDriver() );
        final String jdbcUrl =
            databaseInfo.getUrl();
        // Any createNewUser value except 1 tests the configured user as it is; value 1 goes to the
        // branch that works with the system user.
        if( settings.createNewUser() != 1 )
        {
            String connectionError =
                instance.testDBConnection( jdbcUrl, databaseInfo.getDecodedPassword(), databaseInfo.getUser(),
                    databaseInfo.getDriverClassName(), null );

            if( connectionError != null )
            {
                // With a custom URL the driver checker is not asked, so the raw connection error
                // and an extra hint are returned.
                if( isCustomUrl )
                {
                    userProblems.addError( connectionError );
                    userProblems.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.customUrlExtraMessage" ) );
                    return userProblems;
                }
                // A failed connection is diagnosed by the driver-specific checker from
                // createDatabaseHelper.
                String errorMessage =
                    dbHelper.testConnection( instance, databaseInfo );

                if( errorMessage != null )
                {
                    userProblems.addError( errorMessage );
                }
                // The database name is checked even if testConnection reported an error, so both
                // messages can appear together before the return below.
                errorMessage = dbHelper.checkDatabaseName( databaseInfo );
                if( errorMessage != null )
                {
                    userProblems.addError( errorMessage );
                    return userProblems;
                }
                if( userProblems.hasErrors() )
                {
                    return userProblems;
                }
            }
            else
            {
                // A working connection means the database exists; its release is read and anything
                // below 206 is rejected with the minimum version in the message. An SQLException
                // while reading is ignored and validation goes on.
                try
                {
                    int version = PostUpgradeSteps.readRelease( connectionFactory, databaseInfo );
                    if( version < 206 )
                    {
                        userProblems.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.helpdeskversion.outofdate", SetupPreconditions.minimumVersion ) );
                        return userProblems;
                    }
                }
                catch( SQLException ignore )
                {
                    //that is ok
                }
                catch( Exception ex )
                {
                    SetupLogger.LOGGER.error( ex );
                    userProblems.addError( ex.getMessage() );
                    return userProblems;
                }
                // The warning names what identifies the database: the user for inetora, the
                // catalog otherwise, and an empty name for a custom URL.
                String dbDisplayName = "";
                if( !isCustomUrl )
                {
                    dbDisplayName =
                        databaseInfo.getDriver() == DatabaseConfigInfo.DatabaseType.inetora
                            ? databaseInfo.getUser()
                            : databaseInfo.getCatalog();
                }

                userProblems.addWarning( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.databaseAlreadyExists",
                        dbDisplayName ) );
            }
            // Reached when the configured connection works or its diagnosis found no error; a
            // server version error is added without an early return.
            String errorMessage = dbHelper.checkServerVersion( databaseInfo );
            if( errorMessage != null )
            {
                userProblems.addError( errorMessage );
            }
        }
        else
        {
            if( isCustomUrl )
            {
                // A custom URL cannot be combined with creating a new user.
                userProblems.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.customUrlCannotCreateUser" ) );
                return userProblems;
            }

            // A copy of the connection data with the system user and password, used for every
            // check that must run before the new user exists.
            DatabaseConfigInfo systemUserDatabaseInfo = new DatabaseConfigInfo();
            systemUserDatabaseInfo.setDriver( databaseInfo.getDriver() );
            systemUserDatabaseInfo.setHost( databaseInfo.getHost() );
            systemUserDatabaseInfo.setPort( databaseInfo.getPort() );
            systemUserDatabaseInfo.setSid( databaseInfo.getSid() );
            systemUserDatabaseInfo.setCatalog( databaseInfo.getCatalog() );
            systemUserDatabaseInfo.setUser( databaseInfo.getSystemUser() );
            systemUserDatabaseInfo.setDecodedPassword( databaseInfo.getDecodedSystemPassword().toCharArray() );

            String errorMessage = dbHelper.testConnection( instance, systemUserDatabaseInfo );

            if( errorMessage != null )
            {
                userProblems.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.error.systemuserconnect" ) );
                userProblems.addError( errorMessage );
                return userProblems;
            }

            // The user to be created needs both a name and a password; an empty string counts as
            // missing.
            boolean credentialsValid =
                hasCredentials( databaseInfo.getUser(),
                    databaseInfo.getDecodedPassword() );

            if( !credentialsValid )
            {
                userProblems.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.invalidUserPassword" ) );
                return userProblems;
            }

            if( dbHelper.isUserNameTooLong( databaseInfo.getUser() ) )
            {
                // For inetora the length error speaks of the database instead of the user name.
                if( databaseInfo.getDriver() == DatabaseConfigInfo.DatabaseType.inetora )
                {
                    userProblems.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.databaseExceededLengthLimit",
                        dbHelper.getMaxUserNameLength() ) );
                }
                else
                {
                    userProblems.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.userNameExceededLengthLimit",
                        dbHelper.getMaxUserNameLength() ) );
                }
            }
            else if( dbHelper.testSystemConnection( instance, databaseInfo ) )
            {
                if( databaseInfo.getDriver() == DatabaseConfigInfo.DatabaseType.inetora )
                {
                    userProblems.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.alreadyexistsOra" ) );
                }
                else
                {
                    userProblems.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.alreadyexists" ) );
                }
            }
            else
            {
                // Only when the target is new are the server version and database name checked,
                // both with the system user's connection data.
                errorMessage = dbHelper.checkServerVersion( systemUserDatabaseInfo );
                if( errorMessage != null )
                {
                    userProblems.addError( errorMessage );
                    return userProblems;
                }
                errorMessage = dbHelper.checkDatabaseName( systemUserDatabaseInfo );
                if( errorMessage != null )
                {
                    userProblems.addError( errorMessage );
                    return userProblems;
                }
            }
        }

        return userProblems;
    }

    private boolean hasCredentials( String user, String password )
    {
        // True only when both values are non-null and non-empty; user "hd" with password "" gives
        // false.
        boolean hasUser = user != null && !user.isEmpty();
        boolean hasPassword = password != null && !password.isEmpty();

        return hasUser && hasPassword;
    }

    private DatabaseChecker createDatabaseHelper( DatabaseConfigInfo.DatabaseType databaseType )
    {
        // Types without a special checker, such as other, get the base DatabaseChecker.
        switch( databaseType )
        {
            case inetdae7:
                return new MssqlChecker();
            case mysql:
                return new MySqlChecker( connectionFactory );
            case mariadb:
                return new MariaDbChecker( connectionFactory );
            case inetora:
                return new OracleDatabaseValidator( connectionFactory );
            default:
                return new DatabaseChecker();
        }
    }

    @Override
    public void execute( DatabaseSettings stepConfig, Map<String, String> map )
        throws StepExecutionException
    {
        // Validation is repeated here; only errors stop execution, while warnings such as the
        // update-mode one do not.
        SetupStepProblems setupStepProblems = findProblemsWithConfig( stepConfig );
        if( setupStepProblems.hasErrors() )
        {
            throw new StepExecutionException( setupStepProblems.getErrors().toString() );
        }

        DBUpdateBackdoor dbUpdateBackdoor =
            ServerPluginManager.getInstance().getSingleInstance( DBUpdateBackdoor.class );

        DatabaseConfigInfoW toWriteDbConfig = stepConfig.databaseInfo();
        // Each of the three paths runs saveHdsConfig before the update, which matters because
        // writeDbVersion and checkUtf8mb4Support open connections from the current configuration.
        if( isSqlExpressInstallRequested( stepConfig ) )
        {
            getStepExecutionProgressListener().progressInfoUpdated( new StepExecutionProgressInfo( 0,
                () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "database.installingSqlExpress" ) ) );

            // For the install path the entered settings are replaced by a fixed local
            // configuration: instance HELPDESK on localhost, user sa and the chosen sa password.
            toWriteDbConfig =
                createSqlExpressConfig( "HELPDESK", stepConfig.databaseInfo().getDecodedSystemPassword() );
            saveHdsConfig( toWriteDbConfig );

            installSqlExpress( "HELPDESK", stepConfig.databaseInfo().getDecodedSystemPassword(),
                sqlExpressInstaller );
        }
        else if( stepConfig.isUpdateSQLExpressMode() )
        {
            getStepExecutionProgressListener().progressInfoUpdated( new StepExecutionProgressInfo( 0,
                () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "database.updatingSqlExpress" ) ) );
            saveHdsConfig( toWriteDbConfig );
            upgradeSqlExpress( "HELPDESK" );
        }
        else
        {
            saveHdsConfig( toWriteDbConfig );
        }
        try
        {

            SetupLogger.LOGGER.info( "update DB " + new Json().toJson( toWriteDbConfig.getDriver() ) );
            // The schema update runs with the system user and password of the configuration to
            // write and reports each updater job as progress.
            dbUpdateBackdoor.updateDB( toWriteDbConfig, toWriteDbConfig.getSystemUser(),
                toWriteDbConfig.getDecodedSystemPassword(), ( UpdaterEvent event ) ->
                {
                    int totalJobsCount = event.getJobCount();
                    // With more than 10 jobs the update fills 0 to 60: job 5 of 20 gives 60*5/20 =
                    // 15; with 10 jobs or fewer a fixed 103 is reported.
                    int progress = totalJobsCount > 10 ? 60 * event.getCurrentJob() / totalJobsCount : 103;
                    getStepExecutionProgressListener().progressInfoUpdated(
                        new StepExecutionProgressInfo( progress,
                            () -> event.getCurrentJobName( ClientLocale.getThreadLocale() ) ) );
                }, new ArrayList<>() );
            // After the update the progress sits at 60, and the post-upgrade steps get the range
            // 60 to 79.
            getStepExecutionProgressListener().progressInfoUpdated( new StepExecutionProgressInfo( 60,
                () -> getExecutionInfoMessage( stepConfig ).getMsg() ) );
            PostUpgradeSteps.runUpgrades( connectionFactory, this, 60, 79 );

            // The release is written only after the upgrades returned without an exception, then
            // collations are checked and finally the veto is completed.
            writeDbVersion();
            checkUtf8mb4Support( toWriteDbConfig.getDriver() );

            postUpdateTask.completeVeto();


        }
        catch( SQLException e )
        {
            // Only SQLException is turned into a step failure here; writeDbVersion wraps its
            // failures in RuntimeException, which passes through unchanged.
            throw new StepExecutionException( e );
        }

    }

    void checkUtf8mb4Support( DatabaseConfigInfo.DatabaseType driver )
    {
        // Only MySQL and MariaDB are checked; the query lists the four named tables of the current
        // schema, matched case-insensitively through LOWER.
        if( driver != DatabaseConfigInfo.DatabaseType.mysql && driver != DatabaseConfigInfo.DatabaseType.mariadb )
        {
            return;
        }

        List<String> tables = new ArrayList<>();
        List<String> onlyTables = new ArrayList<>();

        try( Connection connection = connectionFactory.getConnectionFromCurrentConfiguration();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(
                 "SELECT TABLE_NAME, TABLE_COLLATION FROM information_schema.TABLES"
                     + " WHERE TABLE_SCHEMA = DATABASE()"
                     + " AND LOWER(TABLE_NAME) IN ('tblauftraege', 'tblrealisierung', 'tblknowledgebase', 'tblknowledgebaseproblem')"))
        {
            while( resultSet.next() )
            {
                String tableName = resultSet.getString( "TABLE_NAME" );
                String collation = resultSet.getString( "TABLE_COLLATION" );
                // A missing collation or one not starting with utf8mb4_ marks the table:
                // tblAuftraege with latin1_swedish_ci becomes "tblAuftraege (latin1_swedish_ci)"
                // in the message and tblAuftraege in the SQL list.
                if( collation == null || !collation.toLowerCase( Locale.ROOT ).startsWith( "utf8mb4_" ) )
                {
                    tables.add( tableName + " (" + collation + ")" );
                    onlyTables.add( tableName );
                }
            }
        }
        catch( ClassNotFoundException | SQLException e )
        {
            // A failed check only logs and returns, so it never fails the step.
            SetupLogger.LOGGER.warn( "[Database] Could not check utf8mb4 support: " + e.getMessage() );
            SetupLogger.LOGGER.warn( e );
            return;
        }

        if( !tables.isEmpty() )
        {
            String dbName = driver == DatabaseConfigInfo.DatabaseType.mysql ? "MySQL" : "MariaDB";
            String stringTables = String.join( ", ", tables );
            // The warning text is built lazily; the messages are HTML-encoded, while the generated
            // ALTER TABLE statements, one per line, go into a pre block.
            StepExecutionWarnings.get().warn( () -> {
                String warningMessage =
                    StringFunctions.encodeHTML( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.warn.noUtf8mb4", stringTables ) );
                String howTo =
                    StringFunctions.encodeHTML( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.warn.noUtf8mb4.howto", dbName ) );
                String convertMessage =
                    StringFunctions.encodeHTML( HelpDeskSetupWizardPlugin.MSG.getMsg( "database.warn.noUtf8mb4.convert" ) );
                StringBuilder sqlBuilder = new StringBuilder();
                onlyTables.forEach( table -> {
                    sqlBuilder.append(
                        String.format( "ALTER TABLE %s CONVERT TO CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;", table ) ).append(
                        "\n" );
                } );
                return warningMessage + "<p>" + howTo + "</p>" + "<p>" + convertMessage + "</p>" + "<pre>" + sqlBuilder + "</pre>";
            } );
        }
    }

    private void writeDbVersion()
    {
        try
        {
            try( Connection connection = connectionFactory.getConnectionFromCurrentConfiguration();
                 Statement statement = connection.createStatement() )
            {
                Configuration current = ConfigurationManager.getInstance().getCurrent();
                // Reloads the database entry from the current configuration to pick the SQL form:
                // MySQL and MariaDB quote the column in backticks, since RELEASE is a reserved
                // word there, while other drivers use it bare.
                DatabaseConfigInfo databaseConfigInfo = new DatabaseConfigLoader().loadConfig( current );
                String sql = "";
                int dbVersion = UtilityFunctions.getDBVersion();
                switch( databaseConfigInfo.getDriver() )
                {
                    case mysql:
                    case mariadb:
                        sql = String.format( "Update tblOptionen Set `Release` = %d", dbVersion );
                        break;
                    default:
                        sql = String.format( "Update tblOptionen Set Release = %d", dbVersion );
                }

                // Updates every row of tblOptionen, as the statement has no WHERE clause.
                statement.executeUpdate( sql );
                SetupLogger.LOGGER.info( "[Database] Set database version in DB: " + dbVersion );
            }
        }
        catch( ClassNotFoundException e )
        {
            // Both checked failures are logged and rethrown unchecked, and execute does not catch
            // them.
            SetupLogger.LOGGER.error( e );
            throw new RuntimeException( e );
        }
        catch( SQLException e )
        {
            SetupLogger.LOGGER.error( e );
            throw new RuntimeException( e );
        }

    }

    @Override
    public StepExecutionProgressListener getStepExecutionProgressListener()
    {
        return super.getStepExecutionProgressListener();
    }

    private void installSqlExpress( String dbNewName, String saPassword, Path installer )
        throws StepExecutionException
    {
        // The sa password goes in double quotes: each run of backslashes before a quote is doubled
        // and the quote escaped, so a"b becomes a\"b and a\"b becomes a\\\"b.
        String argumentsInstall = " /Q /IACCEPTSQLSERVERLICENSETERMS /ACTION=Install "
            + "/SECURITYMODE=SQL /SAPWD=\"" + saPassword.replaceAll( "(\\\\*)\"", "$1$1\\\\\"" ) + "\" "
            + "/FEATURES=SQL,AS,RS,IS,Tools /SQLSVCACCOUNT=\"NT AUTHORITY\\SYSTEM\" "
            + "/SQLSYSADMINACCOUNTS=\"BUILTIN\\ADMINISTRATORS\" /INSTANCENAME=" + dbNewName
            + " /ADDCURRENTUSERASSQLADMIN /TCPENABLED=1";
        runSetupCommand( argumentsInstall, installer );
    }

    private void upgradeSqlExpress( String instanceName )
        throws StepExecutionException
    {
        // Upgrades the existing HELPDESK instance with the same installer archive that the install
        // path uses.
        String upgradeArguments = " /Q /ACTION=upgrade /INSTANCEID=" + instanceName + " "
            + "/INSTANCENAME=" + instanceName + " "
            + "/ISSVCAccount=\"NT Authority\\Network Service\" "
            + "/IACCEPTSQLSERVERLICENSETERMS";

        runSetupCommand( upgradeArguments, sqlExpressInstaller );
    }

    private void runSetupCommand( String setupParameters, Path installer )
        throws StepExecutionException
    {
        try
        {
            // The installer archive is unpacked into a fresh temporary directory and SETUP.exe
            // from there runs with the arguments appended; the finally block deletes the directory
            // whether setup succeeded or not.
            Path tempDir = Files.createTempDirectory( "helpDeskSetupWizardTempFiles" );
            try
            {
                String directory = tempDir.toAbsolutePath().toString();
                // Joined with a backslash, since the Express options are only offered on Windows.
                String pathToExecutable = directory + "\\" + "SETUP.exe";
                String command = pathToExecutable + setupParameters;
                new Unzipper().unzip( installer, tempDir );

                new CommandExecutor().executeCommand( command );
            }
            finally
            {
                IOFunctions.deleteDir( tempDir );
            }
        }
        catch( IOException e )
        {
            throw new StepExecutionException( "Could not install Microsoft SQL Server Express.", e );
        }
        catch( CommandExecutor.UnsuccessfulExecutionException e )
        {
            // A missing exit status counts as 0 and gives the generic message; a positive code
            // goes into the message, and 3010 gets its own text.
            int errorCode = e.getExitStatus().orElse( 0 );
            if( errorCode > 0 )
            {
                String errorMessage =
                    String.format( "Could not install Microsoft SQL Server Express. The error code is %d",
                        errorCode );
                if( errorCode == 3010 )
                {
                    // exit code 3010: the installation was successful, but a restart is required before it can be used
                    errorMessage =
                        String.format( "The SQL Server Express was successfully installed, "
                            + "but now the System must be restarted before we can continue. Please restart the server system and "
                            + "then go to this setup page again (open HelpDesk startpage, then add /setup in the browser address bar). "
                            + "Then follow the shown instructions.", errorCode );
                }
                throw new StepExecutionException( errorMessage, e );
            }
            throw new StepExecutionException( "Could not install Microsoft SQL Server Express.", e );
        }
    }

    private DatabaseConfigInfoW createSqlExpressConfig( String dbNewName, String saPassword )
    {
        // The instance name is stored in the port field; canUpdateSqlExpress recognizes this
        // configuration by that value together with host localhost and driver inetdae7.
        return new DatabaseConfigInfoW()
        {
            {
                this.setCatalog( "InetHelpDesk" );
                this.setPort( dbNewName );
                this.setDriver( DatabaseConfigInfo.DatabaseType.inetdae7 );
                this.setHost( "localhost" );
                this.setUser( "sa" );
                this.setDecodedPassword( saPassword.toCharArray() );
            }
        };
    }

    private boolean isSqlExpressInstallRequested( DatabaseSettings databaseSettings )
    {
        // Both flags must hold: enabled by updateConfiguration and selected by the user; null
        // settings count as not requested.
        return databaseSettings != null && databaseSettings.isOptionInstallSQLExpressEnabled()
            && databaseSettings.isOptionInstallSQLExpressSelected();
    }

    private boolean canUpdateSqlExpress( DatabaseSettings settings )
    {
        // Matches only the shape written by createSqlExpressConfig, then asks the detector whether
        // that server is installed and outdated.
        if( settings.databaseInfo().getDriver() == DatabaseConfigInfo.DatabaseType.inetdae7
            && "HELPDESK".equals( settings.databaseInfo().getPort() )
            && "localhost".equals( settings.databaseInfo().getHost() ) )
        {
            SqlServerInstallDetector detector = new SqlServerInstallDetector();
            return detector.isInstalled() && detector.isVersionOutdated();
        }
        return false;
    }

    private void saveHdsConfig( DatabaseConfigInfo configInfo )
    {
        // Copies the connection fields into the DB_CONFIGS entry named HDS, creating it when
        // absent, and writes the whole list back as JSON, keeping the other entries. The password
        // is copied in its encoded form.
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        DatabaseConfigInfoList list = DatabaseConfigInfoList.valueOf(
            current.get( HDConfigKeys.DB_CONFIGS.getKey() ) );
        DatabaseConfigInfo hdsconfig = list.get( "HDS" );
        if( hdsconfig == null )
        {
            hdsconfig = new DatabaseConfigInfo();
            hdsconfig.setDbName( "HDS" );
            list.add( hdsconfig );
        }
        hdsconfig.setCatalog( configInfo.getCatalog() );
        hdsconfig.setEncodedPassword( configInfo.getEncodedPassword() );
        hdsconfig.setDriver( configInfo.getDriver() );
        hdsconfig.setHost( configInfo.getHost() );
        hdsconfig.setPort( configInfo.getPort() );
        hdsconfig.setSid( configInfo.getSid() );
        hdsconfig.setCustomUrl( configInfo.getCustomUrl() );
        hdsconfig.setUser( configInfo.getUser() );
        current.put( HDConfigKeys.DB_CONFIGS.getKey(), new Json().toJson( list ) );

    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( DatabaseSettings stepConfig )
    {
        // Built lazily, so the text reflects the settings when it is shown; a non-empty custom URL
        // replaces the usual message.
        return () -> {
            String customUrl = stepConfig.databaseInfo().getCustomUrl();
            if( customUrl != null && !customUrl.isEmpty() )
            {
                return HelpDeskSetupWizardPlugin.MSG.getMsg( "database.executionMessage.custom", customUrl );
            }
            DatabaseConfigInfoW databaseInfo = stepConfig.databaseInfo();

            String catalogOrDatabaseName = null;
            switch( databaseInfo.getDriver() )
            {
                case inetdae7:
                case mysql:
                case mariadb:
                    catalogOrDatabaseName = databaseInfo.getCatalog();
                    break;
                case inetora:
                    catalogOrDatabaseName = databaseInfo.getUser();
                    break;
                case other:
                    // For the driver other, an inetora URL prefix decides that the user, not the
                    // catalog, names the database.
                    if( databaseInfo.getUrl().startsWith( "jdbc:inetora:" ) )
                    {
                        catalogOrDatabaseName = databaseInfo.getUser();
                    }
                    else
                    {
                        catalogOrDatabaseName = databaseInfo.getCatalog();
                    }
                    break;
                default:
                    // Any other driver yields no message, only a debug log.
                    SetupLogger.LOGGER.debug( String.format( "[Database] Unknown Driver: %s", databaseInfo.getDriver() ) );
                    return null;
            }

            // The user-change warning is dropped when createNewUser is 1 or the Express install is
            // selected; this tests only the selected flag, not the enabled one.
            boolean appendUserChangeWarning = true;
            if( stepConfig.createNewUser() == 1 )
            {
                appendUserChangeWarning = false;
            }
            if( stepConfig.isOptionInstallSQLExpressSelected() )
            {
                appendUserChangeWarning = false;
            }

            return HelpDeskSetupWizardPlugin.MSG.getMsg( "database.executionMessage", appendUserChangeWarning,
                catalogOrDatabaseName, getDisplayHost( stepConfig ) );
        };
    }

    private String getDisplayHost( DatabaseSettings stepConfig )
    {
        // An Express install always targets localhost, whatever host was entered.
        if( isSqlExpressInstallRequested( stepConfig ) )
        {
            return "localhost";
        }
        return stepConfig.databaseInfo().getHost();
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return SetupStepPriorities.priority40;
    }

    @Override
    public boolean hasPendingTasks()
    {

        // Tasks are pending when the current configuration cannot open a connection; any exception
        // counts, and a working connection is closed at once.
        try
        {
            Connection connectionFromCurrentConfiguration =
                connectionFactory.getConnectionFromCurrentConfiguration();
            if( connectionFromCurrentConfiguration != null )
            {
                connectionFromCurrentConfiguration.close();
            }
        }
        catch( Exception e )
        {
            return true;
        }
        return hasHdsConnection();
    }

    public boolean hasHdsConnection()
    {
        // Returns true when there is no HDS entry or its connection test returns an error text,
        // and false only when that test passes; hasPendingTasks returns this as its result.
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        DatabaseConfigInfo hds = DatabaseConfigInfoList.valueOf(
            current.get( HDConfigKeys.DB_CONFIGS.getKey() ) ).get( "HDS" );
        if( hds == null )
        {
            return true;
        }

        String connectionTest = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).testDBConnection(
            hds.getUrl(), hds.getDecodedPassword(), hds.getUser(),
            hds.getDriverClassName(), "HDS" );
        return connectionTest != null;
    }


    @Override
    public boolean willPerformIrreversibleMigration( DatabaseSettings settings )
    {
        // Tests the entered settings twice, first under the HDS name, then with no name. Only when
        // the HDS test reports an error and the unnamed test passes is the result true; missing
        // databaseInfo or a passing HDS test gives false.
        DatabaseConfigInfoW databaseInfo = settings.databaseInfo();
        if( databaseInfo == null )
        {
            return false;
        }
        ConnectionFactory instance = ServerPluginManager.getInstance().getSingleInstance(
            ConnectionFactory.class );
        String connectionTest =
            instance.testDBConnection( databaseInfo.getUrl(), databaseInfo.getDecodedPassword(),
                databaseInfo.getUser(),
                databaseInfo.getDriverClassName(),
                "HDS" );
        if( connectionTest == null )
        {
            return false;
        }
        connectionTest =
            instance.testDBConnection( databaseInfo.getUrl(), databaseInfo.getDecodedPassword(),
                databaseInfo.getUser(),
                databaseInfo.getDriverClassName(),
                null );

        if( connectionTest == null )
        {
            return true;
        }

        return false;
    }

    @Override
    public String getStepDisplayName()
    {
        return HelpDeskSetupWizardPlugin.MSG.getMsg( "database.displayname" );
    }


    @Override
    public boolean doesRequireToRestartServerAfterExecution( DatabaseSettings settings )
    {
        // Every execution asks for a server restart, whatever the settings.
        return true;
    }

    @Override
    public List<ServiceMethod<?, ?>> getServiceMethods()
    {
        List<ServiceMethod<?, ?>> methods = new ArrayList<>();

        methods.add( new SearchMsSqlServersMethod() );

        return methods;
    }

    public void setPostUpdateTask( DatabaseSetupVeto postUpdateTask )
    {
        // Replaces the task completed at the end of execute; the last one set is used.
        this.postUpdateTask = postUpdateTask;
    }

    @Override
    public SetupStep.ExecutionRestriction getExecutionRestriction()
    {
        return SetupStep.ExecutionRestriction.ALWAYS;
    }

}
