/*
 * Configures and runs the database part of the setup wizard. updateConfiguration proposes settings
 * from the current configuration and falls back to the last valid settings when the stored
 * connection fails validation. findProblemsWithConfig checks the user's choice: only the system
 * password when a local SQL Server Express install is requested, otherwise a full connection check
 * through validateConnection. execute may install SQL Server Express, then writes the connection
 * into the "HDS" entry of the database config list, updates the database, calls the setup finisher
 * and runs the upgrade actions, so setSetupFinisher must have been called before execute.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database;

import static com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin.MSG;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfo.DatabaseType;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseSettingsExtractor;
import com.inet.helpdesk.plugins.setupwizard.migrators.reports.FileUtils;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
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
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.CommandExecutor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Step to initialize the DataBase.
 */
public class DatabaseSetupStep extends SetupStep<DatabaseSettings>
{

    public static final StepKey KEY = new StepKey("database");

    /**
     * Relative path, so it resolves against the working directory; installSqlExpress extracts this
     * archive into a temporary directory and expects SETUP.exe in its SQLEXPR_x64_DEU folder.
     */
    public static final Path SQL_EXPRESS_ZIP_PATH = Paths.get("SQLEXPR_x64_DEU.zip");

    /**
     * Passed to the MySQL and Oracle testers and to DatabaseUpgradeActions; validateConnection
     * declares a local of the same name taken from the plugin manager, which shadows this field
     * there.
     */
    private DatabaseConnectionFactory connectionFactory;

    /**
     * Its finish method is called in execute only after updateDB returns without an SQLException;
     * set through setSetupFinisher.
     */
    private DatabaseSetupVeto setupFinisher;

    public DatabaseSetupStep( DatabaseConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    @Override
    public DatabaseSettings updateConfiguration( StepConfigurationStorage configStorage, StepsRepository stepsRepository,
                                                 DatabaseSettings lastValidSettings, StepKey keyToResolve )
    {
        // The SQL Server Express option is offered only when os.name starts with "windows". On
        // Windows the previous choice is kept from lastValidSettings; without one, the option is
        // enabled only if no local SQL Server instance is detected.
        String system = System.getProperty( "os.name" ).toLowerCase();
        boolean isSqlExpressEnablePrevious;
        if( system.startsWith( "windows" ) )
        {
            if( lastValidSettings != null )
            {
                isSqlExpressEnablePrevious = lastValidSettings.isOptionInstallSQLExpressEnabled();
            }
            else
            {
                isSqlExpressEnablePrevious = !new SqlServerInstanceDetector().hasLocalSqlServer();
            }
        }
        else
        {
            isSqlExpressEnablePrevious = false;
        }
        // The stored settings are checked with the same live connection test used by
        // findProblemsWithConfig, so this call may open database connections.
        DatabaseSettings databaseSettings = loadSettingsFromConfiguration( configStorage );
        if( !validateConnection( databaseSettings ).hasErrors() )
        {
            // Selected configuration is compatible
            databaseSettings.setOptionInstallSQLExpressEnabled( isSqlExpressEnablePrevious );
            return databaseSettings;
        }
        else
        {
            SetupLogger.LOGGER.info( "[Database] DB-Settings from selected configuration are not valid" );
            if( lastValidSettings != null )
            {
                // Take the previous settings
                SetupLogger.LOGGER.info( "[Database] Take the previous settings" );
                // Returned unchanged, so its own SQL Express flag is kept and
                // isSqlExpressEnablePrevious is not applied.
                return lastValidSettings;
            }
            // With no earlier valid settings, the failing settings from the configuration are
            // still returned so they can be corrected in the wizard.
            databaseSettings.setOptionInstallSQLExpressEnabled( isSqlExpressEnablePrevious );
            return databaseSettings;
        }
    }

    private DatabaseSettings loadSettingsFromConfiguration( StepConfigurationStorage configStorage )
    {
        DatabaseSettingsExtractor dbExtractor = new DatabaseSettingsExtractor();
        DatabaseConfigInfo databaseConfigInfo = dbExtractor.extract( ConfigurationManager.getInstance().getCurrent() );
        DatabaseSettings settings = new DatabaseSettings();

        // No stored database entry: only the default catalog "InetHelpDesk" is set and the driver
        // stays unset, so validateConnection reports database.noDriver for these settings.
        if( databaseConfigInfo == null )
        {
            settings.databaseInfo().setCatalog( "InetHelpDesk" );
            return settings;
        }

        settings.databaseInfo().setCatalog( databaseConfigInfo.getCatalog() );
        settings.databaseInfo().setDecodedPassword( databaseConfigInfo.getDecodedPassword().toCharArray() );
        settings.databaseInfo().setDriver( databaseConfigInfo.getDriver() );
        settings.databaseInfo().setHost( databaseConfigInfo.getHost() );
        settings.databaseInfo().setPort( databaseConfigInfo.getPort() );
        settings.databaseInfo().setSid( databaseConfigInfo.getSid() );
        settings.databaseInfo().setCustomUrl( databaseConfigInfo.getCustomUrl() );
        settings.databaseInfo().setUser( databaseConfigInfo.getUser() );

        // Custom URL mode is switched on only for a non-empty stored URL; null and "" both leave
        // it off.
        settings.setCustomDatabaseUrl( databaseConfigInfo.getCustomUrl() != null && !databaseConfigInfo.getCustomUrl().isEmpty() );

        // 2 only for SQL Server (inetdae7) with a null or empty stored user, otherwise 0. Example:
        // inetdae7 with user "" gives 2, mysql with user "" gives 0. The value 1 selects the
        // create-new-user path in validateConnection.
        settings.setCreateNewUser(
                databaseConfigInfo.getDriver() == DatabaseType.inetdae7 && (databaseConfigInfo.getUser() == null || databaseConfigInfo.getUser().isEmpty())
                        ? 2
                        : 0 );

        return settings;
    }

    @Override
    public SetupStepProblems findProblemsWithConfig( DatabaseSettings config )
    {
        // No connection is tested when Express is requested; the only rule is a system password of
        // at least 8 characters, so null or a 7-character password yields exactly one error.
        if( isSqlExpressRequested( config ) )
        {
            SetupStepProblems problemsMS = new SetupStepProblems();
            String sysPassword = config.databaseInfo().getDecodedSystemPassword();
            // Check only the password.
            if( sysPassword == null || sysPassword.length() < 8 )
            {
                problemsMS.addError( MSG.getMsg( "database.error.password", 8 ) );
            }
            return problemsMS;
        }
        return validateConnection( config );
    }

    /**
     * Checks run in a fixed order and most failures return at once, so the result usually holds a
     * single error. After the structural checks, createNewUser() == 1 takes the create-new-user
     * path; any other value tests the given user against an existing database.
     */
    private SetupStepProblems validateConnection( DatabaseSettings config )
    {
        ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        DatabaseConfigInfoW dbConfig = config.databaseInfo();
        SetupStepProblems errors = new SetupStepProblems();
        boolean customUrl = config.isCustomDatabaseUrl();

        // Must come first: the custom URL check below calls getDriver().name(), and
        // createDriverSetup switches on the driver.
        if( dbConfig.getDriver() == null || dbConfig.getDriver() == DatabaseType.unknown )
        {
            errors.addError( MSG.getMsg( "database.noDriver" ) );
            return errors;
        }

        // A host is required only without a custom URL, since the URL then carries the address.
        if( !customUrl && (dbConfig.getHost() == null || dbConfig.getHost().isEmpty()) )
        {
            errors.addError( MSG.getMsg( "database.noHost" ) );
            return errors;
        }

        // A catalog is required only for MySQL and SQL Server without a custom URL; a catalog of
        // only spaces counts as missing because of trim().
        if( !customUrl && (dbConfig.getDriver() == DatabaseType.mysql || dbConfig.getDriver() == DatabaseType.inetdae7)
                && (dbConfig.getCatalog() == null || dbConfig.getCatalog().trim().isEmpty()) )
        {
            errors.addError( MSG.getMsg( "database.noCatalog" ) );
            return errors;
        }

        if( customUrl && (dbConfig.getCustomUrl() == null || dbConfig.getCustomUrl().isEmpty()) )
        {
            errors.addError( MSG.getMsg( "database.noCustomUrl" ) );
            return errors;
        }

        if( customUrl && !dbConfig.getCustomUrl().contains( ":" + dbConfig.getDriver().name() + ":" ) )
        {
            errors.addError( MSG.getMsg( "database.customUrlWrongType" ) );
            return errors;
        }

        // The tester is chosen by driver type; url is built from dbConfig and only used in the
        // existing-database branch.
        DatabaseConnectionTester driver = createDriverSetup( dbConfig.getDriver() );
        String url = dbConfig.getUrl();

        // Creating a new user cannot be combined with a custom URL, so that case is rejected
        // before any connection is made.
        if( config.createNewUser() == 1 )
        {
            if( customUrl )
            {
                errors.addError( MSG.getMsg( "database.customUrlCannotCreateUser" ) );
                return errors;
            }

            // System User Connect
            DatabaseConfigInfo systemPartDatabaseConfigInfo = new DatabaseConfigInfo();
            // Copies the connection fields but uses the system user and system password, so the
            // tests below connect with administrative credentials, not the new user.
            systemPartDatabaseConfigInfo.setDriver( dbConfig.getDriver() );
            systemPartDatabaseConfigInfo.setHost( dbConfig.getHost() );
            systemPartDatabaseConfigInfo.setPort( dbConfig.getPort() );
            systemPartDatabaseConfigInfo.setSid( dbConfig.getSid() );
            systemPartDatabaseConfigInfo.setCatalog( dbConfig.getCatalog() );
            systemPartDatabaseConfigInfo.setUser( dbConfig.getSystemUser() );
            systemPartDatabaseConfigInfo.setDecodedPassword( dbConfig.getDecodedSystemPassword().toCharArray() );

            // testConnection returns null on success; otherwise its message is added after the
            // generic system-user error.
            String result = driver.testConnection( connectionFactory, systemPartDatabaseConfigInfo );
            if( result != null )
            {
                errors.addError( MSG.getMsg( "database.error.systemuserconnect" ) );
                errors.addError( result );
                return errors;
            }

            // Validate username & password
            if( !hasCredentials( dbConfig.getUser(), dbConfig.getDecodedPassword() ) )
            {
                errors.addError( MSG.getMsg( "database.invalidUserPassword" ) );
                return errors;
            }

            // Username validation
            if( driver.isUserNameTooLong( dbConfig.getUser() ) )
            {
                // For Oracle the length limit is reported as a database limit, matching
                // getExecutionInfoMessage, which names the database after the user for inetora.
                if( dbConfig.getDriver() == DatabaseType.inetora )
                {
                    errors.addError( MSG.getMsg( "database.databaseExceededLengthLimit", driver.getMaxUserNameLength() ) );
                }
                else
                {
                    errors.addError( MSG.getMsg( "database.userNameExceededLengthLimit", driver.getMaxUserNameLength() ) );
                }
                return errors;
            }

            // Database already exists
            if( driver.isSupported( connectionFactory, dbConfig ) )
            {
                if( dbConfig.getDriver() == DatabaseType.inetora )
                {
                    errors.addError( MSG.getMsg( "database.alreadyexistsOra" ) );
                }
                else
                {
                    errors.addError( MSG.getMsg( "database.alreadyexists" ) );
                }
                return errors;
            }

            // Database version validation
            String versionError = driver.getDatabaseMajorVersion( systemPartDatabaseConfigInfo );
            // Version and catalog name are both checked with the system-user config, since the new
            // user is not created during validation.
            if( versionError != null )
            {
                errors.addError( versionError );
                return errors;
            }

            // Catalog name validation
            String catalogError = driver.validateCatalogName( systemPartDatabaseConfigInfo );
            if( catalogError != null )
            {
                errors.addError( catalogError );
                return errors;
            }
        }
        else
        {
            // Direct test with the entered user; a null result means the connection succeeded,
            // otherwise it is the error text.
            String connectionErrorMsg = connectionFactory.testDBConnection( url, dbConfig.getDecodedPassword(), dbConfig.getUser(), dbConfig.getDriverClassName(),
                    null,
                    false );
            if( connectionErrorMsg != null )
            {
                // With a custom URL the connection error and a hint are reported without any
                // driver-specific checks.
                if( customUrl )
                {
                    errors.addError( connectionErrorMsg );
                    errors.addError( MSG.getMsg( "database.customUrlExtraMessage" ) );
                    return errors;
                }

                // The driver-specific error is added but does not return; the catalog check still
                // runs, and if it passes the version check below may add a further error.
                String result = driver.testConnection( connectionFactory, dbConfig );
                if( result != null )
                {
                    errors.addError( result );
                }
                String catalogError = driver.validateCatalogName( dbConfig );
                if( catalogError != null )
                {
                    errors.addError( catalogError );
                    return errors;
                }
            }
            else if( !customUrl )
            {
                // A working connection without a custom URL is only a warning, so it does not
                // block the step; Oracle names the user, other drivers the catalog.
                errors.addWarning( MSG.getMsg( "database.databaseAlreadyExists", (dbConfig.getDriver() == DatabaseType.inetora ?
                        dbConfig.getUser() :
                        dbConfig.getCatalog()) ) );
            }

            // Runs whether or not the first connection test failed, as long as no check above
            // returned early.
            String versionError = driver.getDatabaseMajorVersion( dbConfig );
            if( versionError != null )
            {
                errors.addError( versionError );
            }
        }
        return errors;
    }

    private boolean hasCredentials( String user, String password )
    {
        // Both values must be non-null and non-empty; whitespace is accepted.
        boolean isUsernameNotEmpty = user != null && !user.isEmpty();
        boolean isPasswordNotEmpty = password != null && !password.isEmpty();
        return isUsernameNotEmpty && isPasswordNotEmpty;
    }

    private DatabaseConnectionTester createDriverSetup( DatabaseType type )
    {
        switch( type )
        {
            case inetdae7:
                return new SqlServerDriverSetup();
            case mysql:
                return new MysqlDriverSetup( connectionFactory );
            case inetora:
                return new OracleDatabaseCheck( connectionFactory );
            // Every other type, including other, gets the generic tester; unknown never reaches
            // here because validateConnection rejects it first.
            default:
                return new DatabaseConnectionTester();
        }
    }

    @Override
    public void execute( DatabaseSettings config, Map<String, String> storage ) throws StepExecutionException
    {
        DBUpdateBackdoor backdoor = ServerPluginManager.getInstance().getSingleInstance( DBUpdateBackdoor.class );
        DatabaseConfigInfoW hdDbConfig = config.databaseInfo();
        // For Express the entered settings are replaced by a fixed local SQL Server config with
        // instance "HELPDESK". The config is saved before the installer runs, so it already points
        // at the new instance even if installSqlExpress throws.
        if( isSqlExpressRequested( config ) )
        {
            getStepExecutionProgressListener().progressInfoUpdated( new StepExecutionProgressInfo( 0,
                    () -> MSG.getMsg( "database.installingSqlExpress" ) ) );
            String instanceName = "HELPDESK";
            hdDbConfig = createSqlExpressConfig( instanceName, config.databaseInfo().getDecodedSystemPassword() );
            saveDatabaseConfig( hdDbConfig );
            installSqlExpress( instanceName, config.databaseInfo().getDecodedSystemPassword(), SQL_EXPRESS_ZIP_PATH );
        }
        else
        {
            saveDatabaseConfig( hdDbConfig );
        }
        try
        {
            // The database is updated with the system user and password. Each progress event is
            // forwarded with value 0 and the job name in the thread's client locale, so only the
            // text changes.
            backdoor.updateDB( hdDbConfig, hdDbConfig.getSystemUser(), hdDbConfig.getDecodedSystemPassword(), event -> {
                getStepExecutionProgressListener()
                        .progressInfoUpdated( new StepExecutionProgressInfo( 0, () -> event.getCurrentJobName( ClientLocale.getThreadLocale() ) ) );
            } );

            // remove the setup veto after the database installation
            setupFinisher.finish();
            // Runs after the finisher; this step is passed so the actions can report through the
            // public progress listener.
            DatabaseUpgradeActions.run( this.connectionFactory, this );
        }
        catch( SQLException e )
        {
            // On SQLException the finisher and upgrade actions are skipped and the step fails with
            // the cause kept.
            throw new StepExecutionException( e );
        }
    }

    /**
     * {@inheritDoc} Made public so that the listener is accessible from outside.
     */
    @Override
    public StepExecutionProgressListener getStepExecutionProgressListener()
    {
        // Overridden only to widen access to public, with no change in behaviour.
        return super.getStepExecutionProgressListener();
    }

    private void installSqlExpress( String instance, String pass, Path archiveBytes ) throws StepExecutionException
    {
        try
        {
            Path tempDirectory = Files.createTempDirectory( "helpDeskSetupWizardTempFiles" );

            // Built with Windows separators, so it matches the Windows-only Express option.
            String sqlExpressSetupPath = tempDirectory.toAbsolutePath().toString() + "\\SQLEXPR_x64_DEU\\SETUP.exe";
            // Each double quote in the password is escaped together with any backslashes before
            // it: the backslashes are doubled and the quote becomes \". Example: ab"c becomes
            // ab\"c, and a\"b becomes a\\\"b, so the value stays inside the quoted /SAPWD
            // argument.
            String setupCommand = sqlExpressSetupPath
                    + " /Q /IACCEPTSQLSERVERLICENSETERMS"
                    + " /ACTION=Install"
                    + " /SECURITYMODE=SQL"
                    + " /SAPWD=\"" + pass.replaceAll( "(\\\\*)\"", "$1$1\\\\\"" ) + "\""
                    + " /FEATURES=SQL,AS,RS,IS,Tools"
                    + " /SQLSVCACCOUNT=\"NT AUTHORITY\\SYSTEM\""
                    + " /SQLSYSADMINACCOUNTS=\"BUILTIN\\ADMINISTRATORS\""
                    + " /INSTANCENAME=" + instance
                    + " /ADDCURRENTUSERASSQLADMIN"
                    + " /TCPENABLED=1";

            try
            {
                new ZipExtractor().extractZip( archiveBytes, tempDirectory );
                new CommandExecutor().executeCommand( setupCommand );
            }
            finally
            {
                // In finally, so the extracted installer is removed whether extraction or setup
                // succeeds or fails.
                FileUtils.deleteRecursively( tempDirectory.toAbsolutePath().toString() );
            }
        }
        catch( IOException e )
        {
            throw new StepExecutionException( "Could not install Microsoft SQL Server Express.", e );
        }
        catch( CommandExecutor.UnsuccessfulExecutionException e )
        {
            // A missing exit status counts as 0 and gives the generic message. Exit status 3010
            // gives a restart instruction instead of the error code, and still fails the step with
            // an exception.
            int exitStatus = e.getExitStatus().orElse( 0 );
            if( exitStatus > 0 )
            {
                String msg = String.format( "Could not install Microsoft SQL Server Express. The error code is %d", exitStatus );
                if( exitStatus == 3010 )
                {
                    msg = String.format(
                            "The SQL Server Express was successfully installed, but now the System must be restarted before we can continue. "
                                    + "Please restart the server system and then go to this setup page again (open HelpDesk startpage, then add /setup "
                                    + "in the browser address bar). Then follow the shown instructions.",
                            exitStatus );
                }
                throw new StepExecutionException( msg, e );
            }
            else
            {
                throw new StepExecutionException( "Could not install Microsoft SQL Server Express.", e );
            }
        }
    }

    private DatabaseConfigInfoW createSqlExpressConfig( String instanceName, String pass )
    {
        // Anonymous subclass with an instance initializer; the instance name is stored in the port
        // field and the login is "sa" with the entered system password.
        return new DatabaseConfigInfoW()
        {
            {
                setCatalog( "InetHelpDesk" );
                setPort( instanceName );
                setDriver( DatabaseType.inetdae7 );
                setHost( "localhost" );
                setUser( "sa" );
                setDecodedPassword( pass.toCharArray() );
            }
        };
    }

    private boolean isSqlExpressRequested( DatabaseSettings config )
    {
        // Requires both that the option is offered (enabled) and that the user selected it; a null
        // config counts as not requested.
        return config != null && config.isOptionInstallSQLExpressEnabled() && config.isOptionInstallSQLExpressSelected();
    }

    private void saveDatabaseConfig( DatabaseConfigInfo dbConfigInfo )
    {
        // write the database config into the current configuration
        Configuration currentConfig = ConfigurationManager.getInstance().getCurrent();
        // Only the entry named "HDS" is changed, and it is created if missing; other entries in
        // the list are kept and the whole list is written back as JSON.
        DatabaseConfigInfoList configInfoList = DatabaseConfigInfoList
                .valueOf( currentConfig.get( HDConfigKeys.DB_CONFIGS.getKey() ) );
        DatabaseConfigInfo reportDbConfig = configInfoList.get( "HDS" );
        if( reportDbConfig == null )
        {
            reportDbConfig = new DatabaseConfigInfo();
            reportDbConfig.setDbName( "HDS" );
            configInfoList.add( reportDbConfig );
        }

        reportDbConfig.setCatalog( dbConfigInfo.getCatalog() );
        // The encoded password is copied as is, so no decoding takes place here.
        reportDbConfig.setEncodedPassword( dbConfigInfo.getEncodedPassword() );
        reportDbConfig.setDriver( dbConfigInfo.getDriver() );
        reportDbConfig.setHost( dbConfigInfo.getHost() );
        reportDbConfig.setPort( dbConfigInfo.getPort() );
        reportDbConfig.setSid( dbConfigInfo.getSid() );
        reportDbConfig.setCustomUrl( dbConfigInfo.getCustomUrl() );
        reportDbConfig.setUser( dbConfigInfo.getUser() );

        currentConfig.put( HDConfigKeys.DB_CONFIGS
                .getKey(), new Json().toJson( configInfoList ) );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( DatabaseSettings config )
    {
        // Evaluated when the message is requested, not when the getter is created. A custom URL
        // takes precedence over the driver-based name.
        return () -> {
            String url = config.databaseInfo().getCustomUrl();
            if( url != null && !url.isEmpty() )
            {
                return MSG.getMsg( "database.executionMessage.custom", url );
            }
            String dbName = null;
            DatabaseConfigInfo databaseInfo = config.databaseInfo();
            switch( databaseInfo.getDriver() )
            {
                case inetdae7:
                case mysql:
                    dbName = databaseInfo.getCatalog();
                    break;
                case inetora:
                    dbName = databaseInfo.getUser();
                    break;
                case other:
                    // For driver other, a URL starting with "jdbc:inetora:" is named by user, like
                    // Oracle, otherwise by catalog.
                    dbName = databaseInfo.getUrl().startsWith( "jdbc:inetora:" )
                            ? databaseInfo.getUser()
                            : databaseInfo.getCatalog();
                    break;
                default:
                    SetupLogger.LOGGER.debug( String
                            .format( "[Database] Unknown Driver: %s", databaseInfo.getDriver() ) );
                    return null;
            }
            // 1 only when no new user is created and Express is not selected, i.e. an existing
            // database is used. Example: createNewUser 0 with Express unselected gives 1;
            // createNewUser 1 gives 0.
            int warningNeeded = config.createNewUser() != 1 && !config.isOptionInstallSQLExpressSelected() ? 1 : 0;
            return MSG.getMsg( "database.executionMessage", warningNeeded, dbName, resolveHost( config ) );
        };
    }

    private String resolveHost( DatabaseSettings dbConfig )
    {
        // Express always installs locally, so the entered host is ignored in that case.
        if( isSqlExpressRequested( dbConfig ) )
        {
            return "localhost";
        }
        return dbConfig.databaseInfo().getHost();
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return StepPriorities.PRIORITY_40;
    }

    @Override
    public boolean hasPendingTasks()
    {
        // Pending when there is no "HDS" entry or when testing its connection with the name "HDS"
        // returns an error.
        DatabaseConfigInfoList dbInfos = DatabaseConfigInfoList
                .valueOf( ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.DB_CONFIGS.getKey() ) );
        DatabaseConfigInfo hdsConf = dbInfos.get( "HDS" );
        if( hdsConf == null )
        {
            return true;
        }
        ConnectionFactory provider = ServerPluginManager.getInstance()
                .getSingleInstance( ConnectionFactory.class );
        return provider.testDBConnection( hdsConf.getUrl(), hdsConf.getDecodedPassword(),
                    hdsConf.getUser(), hdsConf.getDriverClassName(),
                    "HDS", false ) != null;
    }

    @Override
    public boolean willPerformIrreversibleMigration( DatabaseSettings configInfo )
    {
        DatabaseConfigInfo databaseConfigInfo = configInfo.databaseInfo();
        if( databaseConfigInfo == null )
        {
            // no database configuration available
            return false;
        }
        ConnectionFactory connectionFactory = ServerPluginManager
                .getInstance().getSingleInstance( ConnectionFactory.class );
        // First test passes "HDS" as the name argument, the second below passes null. Returns true
        // only when the first fails and the second succeeds; false when the first succeeds or both
        // fail.
        String error = connectionFactory
                .testDBConnection( databaseConfigInfo.getUrl(),
                        databaseConfigInfo.getDecodedPassword(),
                        databaseConfigInfo.getUser(),
                        databaseConfigInfo.getDriverClassName(),
                        "HDS", false );
        if( error == null )
        {
            return false;
        }

        error = connectionFactory.testDBConnection( databaseConfigInfo.getUrl(),
                databaseConfigInfo.getDecodedPassword(), databaseConfigInfo.getUser(),
                databaseConfigInfo.getDriverClassName(), null, false );
        if( error == null )
        {
            return true;
        }
        return false;
    }

    @Override
    public String getStepDisplayName()
    {
        return MSG.getMsg( "database.displayname" );
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution( DatabaseSettings config )
    {
        // Always true, regardless of the settings.
        return true;
    }

    @Override
    public List<ServiceMethod<?, ?>> getServiceMethods()
    {
        List<ServiceMethod<?, ?>> methods = new ArrayList<>();
        // Exposes a single service method to the wizard client.
        methods.add( new MsSqlServerSearchMethod() );
        return methods;
    }

    public void setSetupFinisher( DatabaseSetupVeto setupFinisher )
    {
        this.setupFinisher = setupFinisher;
    }
}
