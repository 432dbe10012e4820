/*
 * Moves user identity in the helpdesk database from username text to user IDs and login settings,
 * then removes the username columns. hasPendingTasks and willPerformIrreversibleMigration both
 * read the DB_CONFIGS JSON and, when an "HDS" entry exists, probe table metadata for a leftover
 * Username column. execute runs its phases in a fixed order: fill the UserID columns with
 * per-driver SQL and drop the user triggers, wait for the user manager, write login settings for
 * users, move Frei5 passwords when DB_AUTH is active, call WindowsGroupMigrator, and finally drop
 * the old columns in one transaction. Each phase opens and closes its own connection from the
 * shared factory, and progress is reported at fixed percentages between phases.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.user;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfo.DatabaseType;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseSettingsExtractor;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.setupwizard.basicsteps.persistence.user.UserNameToLoginIDConversion;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Migration Step to set the UserId in all tables with a column "Username".
 */
public class UsernameMigrationStep extends SetupStep<EmptyStepConfig>
{
  /**
   * Source of every connection this step opens; no connection is kept between calls.
   */
  private DatabaseConnectionFactory connectionFactory;

  /**
   * Creates this step with the given database connection factory.
   * 
   * @param connectionFactory The connection factory.
   */
  public UsernameMigrationStep( DatabaseConnectionFactory connectionFactory )
  {
    this.connectionFactory = connectionFactory;
  }

  @Override
  public StepKey stepKey()
  {
    return new StepKey( "usernameremoval" );
  }

  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "usernameMigration.displayName" );
  }

  public SetupStepPriority getPriority()
  {
    return StepPriorities.PRIORITY_41;
  }

  @Override
  public boolean hasPendingTasks()
  {
    // A missing or empty DB_CONFIGS value counts as pending, so the step is offered even when no
    // database list is configured.
    String dbConfigsStr = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.DB_CONFIGS.getKey() );
    if( dbConfigsStr == null || dbConfigsStr.isEmpty() )
    {
      // @HDS@ does not exist 
      return true;
    }

    DatabaseConfigInfoList databaseConfigsList = new Json().fromJson( dbConfigsStr, DatabaseConfigInfoList.class );
    if( databaseConfigsList.get( "HDS" ) == null )
    {
      // only @HD@ exists
      return true;
    }

    // With an "HDS" entry present, the step is pending exactly while tblGeraeteBestand still has a
    // Username column, or while that check fails.
    return hasUsernameColumn();
  }

  /**
   * Opens a fresh connection on each call, so every caller (hasPendingTasks,
   * willPerformIrreversibleMigration, getExecutionInfoMessage) pays for a database round trip.
   */
  private boolean hasUsernameColumn()
  {
    // rough detection if the user has migrated already by checking whether there are still columns with "USERNAME".
    try( Connection db = connectionFactory.getConnectionFromCurrentConfiguration();)
    {
      // Null catalog and schema tell JDBC getColumns not to narrow the search by them; only the
      // inetora and mysql drivers narrow it below.
      String catalog = null;
      String schema = null;
      Configuration configuration = ConfigurationManager.getInstance().getCurrent();
      DatabaseConfigInfo databaseConfigInfo = new DatabaseSettingsExtractor().extract( configuration );
      switch( databaseConfigInfo.getDriver() )
      {
        case inetora :
          // For inetora the schema is the configured database user, so only that user's tables are
          // searched.
          schema = databaseConfigInfo.getUser();
          break;
        case mysql :
          // For mysql the search is limited to the catalog the connection currently uses.
          catalog = db.getCatalog();
          break;
        default :
          break;
      }
      DatabaseMetaData meta = db.getMetaData();
      // True when metadata returns at least one row for the table and column pattern, i.e. the
      // column is still there.
      return meta.getColumns( catalog, schema, "tblGeraeteBestand", "Username" ).next();
    }
    catch( Throwable e )
    {
      // failed to open the connection info OR failed to find out if the column exists
      // to avoid severe configuration problems here, display the migration step
      SetupLogger.LOGGER.warn( e );
      // Any failure, including Errors since Throwable is caught, is logged and answered with true
      // so the step stays visible rather than hidden.
      return true;
    }
  }

  @Override
  public boolean willPerformIrreversibleMigration( EmptyStepConfig stepConfig )
  {
    // Same checks as hasPendingTasks, but a missing config or missing "HDS" entry yields false
    // here, so such a setup shows the step as pending without flagging it as irreversible.
    String dbConfigsStr = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.DB_CONFIGS.getKey() );
    if( dbConfigsStr == null || dbConfigsStr.isEmpty() )
    {
      // @HDS@ does not exist 
      return false;
    }

    DatabaseConfigInfoList databaseConfigsList = new Json().fromJson( dbConfigsStr, DatabaseConfigInfoList.class );
    if( databaseConfigsList.get( "HDS" ) == null )
    {
      // only @HD@ exists
      return false;
    }

    return hasUsernameColumn();
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> configurationMap ) throws StepExecutionException
  {
    try
    {
      // Runs first, while tblGeraeteBestand.Username and tblRealisierung.Wer still exist;
      // dropUsernameColumns at the end removes them.
      migrateUsernamesToUserIds();

      // update the progress monitor
      int progressStart = 10;
      // Login-settings progress is spread over 10 to 50 percent; the later phases report 70 and 90
      // at fixed points.
      int progressEnd = 50;
      getStepExecutionProgressListener()
        .progressInfoUpdated( new StepExecutionProgressInfo( progressStart, () -> "" ) );

      // always wait for the user manager veto
      UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );

      // Reads tblUser.Username, so it must run before dropUsernameColumns removes that column.
      migrateUsernamesToLoginSettings( progressStart, progressEnd );

      getStepExecutionProgressListener()
        .progressInfoUpdated( new StepExecutionProgressInfo( progressEnd, () -> "" ) );

      migrateDbPasswords();

      getStepExecutionProgressListener()
        .progressInfoUpdated( new StepExecutionProgressInfo( 70, () -> "" ) );

      // The returned flag decides whether dropUsernameColumns also drops tblUserWindowsGroups.
      boolean dropWindowsGroups = WindowsGroupMigrator.migrateWindowsGroups( connectionFactory );

      getStepExecutionProgressListener()
        .progressInfoUpdated( new StepExecutionProgressInfo( 90, () -> "" ) );

      // Runs last because every earlier phase still reads a Username, Wer or Frei5 value.
      dropUsernameColumns( dropWindowsGroups );
    }
    catch( Throwable e )
    {
      // Every failure, checked or not, reaches the wizard as a StepExecutionException; changes
      // made by earlier phases are not undone here.
      throw new StepExecutionException( e );
    }

  }

  private void migrateUsernamesToUserIds() throws SQLException, ClassNotFoundException
  {
    SetupLogger.LOGGER.info( "[Username to UserID] Migrate Usernames to UserId in helpdesk tables" );
    Configuration configuration = ConfigurationManager.getInstance().getCurrent();
    DatabaseConfigInfo databaseConfigInfo = new DatabaseSettingsExtractor().extract( configuration );
    try( Connection db = connectionFactory.getConnectionFromCurrentConfiguration(); )
    {
      try( Statement stmt = db.createStatement(); )
      {
        DatabaseType databaseType = databaseConfigInfo.getDriver();
        // Ordering by geloescht ascending then UsrID descending picks a non-deleted user before a
        // deleted one, newest first; e.g. "jdoe" with UsrID 5 deleted and UsrID 3 active gets 3.
        // Rows with no matching user get NULL from the subquery.
        if( DatabaseType.inetdae7 == databaseType )
        {
          String sql = "UPDATE tblGeraeteBestand "
              + "SET UserID = (SELECT TOP 1 UsrID FROM tblUser u WHERE u.Username = tblGeraeteBestand.Username "
              + "ORDER BY geloescht, UsrID DESC)";
          stmt.executeUpdate( sql );

          sql = "UPDATE tblRealisierung "
              + "SET UserID = (SELECT TOP 1 UsrID FROM tblUser u WHERE u.Username = tblRealisierung.Wer "
              + "ORDER BY geloescht, UsrID DESC)";
          stmt.executeUpdate( sql );

        }
        else if( DatabaseType.inetora == databaseType )
        {
          String sql;
          try( PreparedStatement geraeteb = db.prepareStatement(
              "UPDATE tblGeraeteBestand g SET UserID = (SELECT * FROM (SELECT UsrID FROM tblUser u "
                  + "WHERE u.Username = ? ORDER BY u.geloescht, u.UsrID DESC) WHERE ROWNUM <= 1)"
                  + " WHERE g.USERNAME = ?" ); )
          {
            sql = "SELECT DISTINCT Username FROM tblGeraeteBestand";
            // The plain statement is reused for the username query while the prepared update runs
            // on the same connection.
            try( ResultSet usernames = stmt.executeQuery( sql ); )
            {
              while( usernames.next() )
              {
                String username = usernames.getString( 1 );
                geraeteb.setString( 1, username );
                // The same username fills both the lookup and the row filter; a NULL username
                // matches no row through "=", so those rows keep their UserID.
                geraeteb.setString( 2, username );
                geraeteb.executeUpdate();
              }
            }
          }

          try( PreparedStatement realisier = db
              .prepareStatement( "UPDATE tblRealisierung r SET UserID = (SELECT * FROM (SELECT UsrID "
                  + "FROM tblUser u WHERE u.Username = ? ORDER BY u.geloescht, u.UsrID DESC) "
                  + "WHERE ROWNUM <= 1) WHERE r.Wer = ?" ); )
          {
            sql = "SELECT DISTINCT Wer FROM tblRealisierung";
            try( ResultSet usernames = stmt.executeQuery( sql ); )
            {
              while( usernames.next() )
              {
                String username = usernames.getString( 1 );
                realisier.setString( 1, username );
                realisier.setString( 2, username );
                realisier.executeUpdate();
              }
            }
          }
        }
        else if( DatabaseType.mysql == databaseType )
        {
          // Same selection rule as the inetdae7 branch, with LIMIT 1 in place of TOP 1.
          String sql = "UPDATE tblGeraeteBestand "
              + "SET UserID = (SELECT UsrID FROM tblUser u WHERE u.Username = tblGeraeteBestand.Username "
              + "ORDER BY geloescht, UsrID DESC LIMIT 1)";
          stmt.executeUpdate( sql );

          sql = "UPDATE tblRealisierung "
              + "SET UserID = (SELECT UsrID FROM tblUser u WHERE u.Username = tblRealisierung.Wer "
              + "ORDER BY geloescht, UsrID DESC LIMIT 1)";
          stmt.executeUpdate( sql );
        }
        else
        {
          // Thrown before any trigger is dropped; execute wraps it into a StepExecutionException.
          throw new IllegalStateException( "unsupported database type, driver name is \"" + databaseType + "\"" );
        }
        if( DatabaseType.inetora == databaseType )
        {
          try
          {
            // Only user_cascade is dropped for inetora, and a failure here is just logged so the
            // migration goes on.
            stmt.execute( "DROP TRIGGER user_cascade" );
          }
          catch( Throwable t )
          {
            SetupLogger.LOGGER.warn( t );
          }
        }
        else if( DatabaseType.inetdae7 == databaseType )
        {
          // The sys.triggers checks make these drops no-ops when the triggers are absent.
          stmt.executeUpdate( "IF EXISTS (SELECT * FROM sys.triggers WHERE name = 'user_cascade') DROP TRIGGER user_cascade;" );
          stmt.executeUpdate( "IF EXISTS (SELECT * FROM sys.triggers WHERE name = 'tblUser_UTrig') DROP TRIGGER tblUser_UTrig;" );
        }
        else
        {
          // Reached only for mysql, since every other driver has already thrown above.
          stmt.executeUpdate( "DROP TRIGGER IF EXISTS user_cascade" );
          stmt.executeUpdate( "DROP TRIGGER IF EXISTS tblUser_UTrig" );
        }
      }
    }
  }

  /**
   * Advances progress from progressStart to progressEnd, one step per migrated user row.
   */
  private void migrateUsernamesToLoginSettings( int progressStart, int progressEnd )
      throws ClassNotFoundException, SQLException
  {
    SetupLogger.LOGGER.info( "[Username to UserID] Migrate Usernames to Login Settings." );

    try( Connection db = connectionFactory.getConnectionFromCurrentConfiguration(); )
    {
      UserManager userManager = UserManager.getInstance();

      boolean isReadOnly = db.isReadOnly();
      // The connection is set to read-only for the reads below; the previous flag is restored in
      // the finally block even when migration fails.
      db.setReadOnly( true );

      // Counts every row of tblUser, deleted or not; a failed count returns 0.
      int max = countUsers( db );

      // No-op default used when the count is 0, which also avoids dividing by zero below.
      Runnable progressShouldAdvance = () -> {
      };
      if( max > 0 )
      {
        int progressRange = progressEnd - progressStart;
        AtomicInteger currentCount = new AtomicInteger();
        progressShouldAdvance = () -> {

          int i = currentCount.incrementAndGet();
          // Multiplies before dividing to keep integer precision; e.g. start 10, end 50, max 200
          // and i 50 gives 10 + 40 * 50 / 200 = 20.
          int currentProgress = progressStart + progressRange * i / max;
          getStepExecutionProgressListener().progressInfoUpdated( new StepExecutionProgressInfo( currentProgress,
              () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "usernameMigration.loginsettingsprogress", i, max ) ) );
        };
      }

      try
      {
        // Non-deleted users go first and deleted ones second, each newest first, so when two users
        // yield clashing login settings the active, newest user is updated first.
        migrateUserLoginSettings( db, userManager, "SELECT UserUUID, Username from tblUser WHERE geloescht=0 ORDER BY UsrID DESC", //
                                  progressShouldAdvance );
        migrateUserLoginSettings( db, userManager, "SELECT UserUUID, Username from tblUser WHERE geloescht=1 ORDER BY UsrID DESC", //
                                  progressShouldAdvance );
      }
      finally
      {
        db.setReadOnly( isReadOnly );
      }
    }
  }

  /**
   * Returns 0 when the query fails or yields no row, which turns off progress updates.
   */
  private int countUsers( Connection db )
  {
    try( Statement stmt = db.createStatement(); )
    {
      try( ResultSet countRS = stmt.executeQuery( "SELECT COUNT(*) FROM tblUser" ); )
      {
        if( countRS.next() )
        {
          return countRS.getInt( 1 );
        }
      }
    }
    catch( SQLException e )
    {
      SetupLogger.LOGGER.warn( "[Username to UserID] Could not count rows in tblUser:" );
      SetupLogger.LOGGER.warn( e );
    }
    return 0;
  }

  /**
   * Shared by both user passes; a clash for one user is logged and skipped so the remaining rows
   * are still migrated.
   */
  private void migrateUserLoginSettings( Connection db,
                                         UserManager userManager,
                                         final String sql,
                                         Runnable progressShouldAdvance )
    throws SQLException
  {
    try( Statement stmt = db.createStatement(); )
    {
      // Hint to fetch rows in batches of 1000 instead of loading the whole user table at once.
      stmt.setFetchSize( 1_000 );
      try( ResultSet rs = stmt.executeQuery( sql ); )
      {
        while( rs.next() )
        {
          GUID userId = GUID.valueOf( rs.getString( "UserUUID" ) );
          String username = rs.getString( "Username" );

          UserNameToLoginIDConversion conversion = new UserNameToLoginIDConversion( username );
          List<LoginSettings> loginSettings = new ArrayList<>();
          // The conversion's settings are copied into a fresh list before being passed on.
          loginSettings.addAll( conversion.settings() );

          try
          {
            userManager.updateLoginSettings( userId, loginSettings, Collections.emptyList() );
            SetupLogger.LOGGER
              .info( String.format( "[UsernameMigration] Migrated User %s with ID %s", username, userId ) );
          }
          catch( IllegalArgumentException e )
          {
            // An IllegalArgumentException from updateLoginSettings is logged as settings already
            // in use; other exceptions propagate and end the step.
            SetupLogger.LOGGER
              .warn( String.format( "[UsernameMigration] User %s with ID %s"
                  + " does not get updated login settings, because they appear to be already in use: %s", username, userId,
                                    e.getMessage() ) );
          }

          // Runs after success and after a logged clash alike, so the counter tracks rows read.
          progressShouldAdvance.run();
        }
      }
    }
  }

  @Override
  public EmptyStepConfig updateConfiguration( StepConfigurationStorage configurationStorage, StepsRepository stepsRepo,
                                              EmptyStepConfig stepConfiguration, StepKey changedStepKey )
  {
    // The step has no settings, so every update returns a new empty config.
    return new EmptyStepConfig();
  }

  @Override
  public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig stepConfig )
  {
    return true;
  }

  private void migrateDbPasswords() throws ClassNotFoundException, SQLException
  {
    // Runs only when the DB_AUTH value is above zero; otherwise nothing is read or cleared.
    if( (Integer)HDConfigKeys.DB_AUTH.getCurrent() > 0 )
    {
      SetupLogger.LOGGER.info( "[DB-Auth] Migrate DB passwords" );
      UserManager userManager = UserManager.getInstance();

      try( Connection db = connectionFactory.getConnectionFromCurrentConfiguration(); )
      {
        try( Statement stmt = db.createStatement(); )
        {
          // Frei5 holds the password, aliased to Password; users with a NULL Frei5 are skipped.
          String sql = "SELECT UserUUID, Username, Frei5 as Password from tblUser WHERE Frei5 IS NOT NULL";
          try( ResultSet rs = stmt.executeQuery( sql ); )
          {
            while( rs.next() )
            {
              GUID userId = GUID.valueOf( rs.getString( "UserUUID" ) );
              String username = rs.getString( "Username" );
              String password = rs.getString( "Password" );
              UserAccount userAccount = userManager.getUserAccount( userId );
              // Users that already have "product" login settings keep them and are not given the
              // Frei5 password.
              if( userAccount.getLoginSettingsFor( "product" ).isEmpty() )
              {
                SetupLogger.LOGGER
                  .info( String.format( "[DB-Auth] Migrate password for user %s", userAccount.getDisplayName() ) );
                // Builds "product" settings from the old username and the Frei5 password.
                LoginSettings loginSettings = new LoginSettings( "product", username, password );
                try
                {
                  userManager.updateLoginSettings( userId, Arrays.asList( loginSettings ), Collections.emptyList() );
                }
                catch( IllegalArgumentException e )
                {
                  String message = HelpDeskSetupWizardPlugin.MSG.getMsg( "usernameMigration.userAlreadyExists",
                                                                         userAccount.getDisplayName(), username );
                  SetupLogger.LOGGER.warn( message );
                  // Besides the log, the warning is shown to the user in the wizard.
                  StepExecutionWarnings.get().warn( () -> message ); // show the warning to the user
                }
              }
              else
              {
                SetupLogger.LOGGER.info(
                                         String.format( "[DB-Auth] User %s will not get a password because has already one",
                                                        userAccount.getDisplayName() ) );
              }
            }
          }
        }
      }

      SetupLogger.LOGGER.info( "[DB-Auth] Drop all values from FreiFeld5" );

      // Clears Frei5 for every user on a second connection, including users that were skipped or
      // whose update was rejected above.
      try( Connection db2 = connectionFactory.getConnectionFromCurrentConfiguration(); )
      {
        try( Statement stmt2 = db2.createStatement(); )
        {
          stmt2.execute( "UPDATE tblUser SET Frei5 = null" );
        }
      }
    }
    else
    {
      SetupLogger.LOGGER.info( "[DB-Auth] No Migration of DB passwords because is not active" );
    }
  }

  private void dropUsernameColumns( boolean dropWindowsGroupsTable ) throws SQLException, ClassNotFoundException
  {
    try( Connection db = connectionFactory.getConnectionFromCurrentConfiguration(); )
    {
      // All drops run in a single transaction; the callback returns null because it must yield a
      // value.
      DatabaseTransactionUtils.executeAsTransaction( db, c -> {
        try( Statement stmt = c.createStatement(); )
        {
          // tblGeraeteBestand.Username is the column hasUsernameColumn probes, so once it is gone
          // the step stops reporting pending work.
          stmt.executeUpdate( "ALTER TABLE tblGeraeteBestand DROP COLUMN Username" );
          stmt.executeUpdate( "ALTER TABLE tblRealisierung DROP COLUMN Wer" );
          if( dropWindowsGroupsTable )
          {
            stmt.executeUpdate( "DROP TABLE tblUserWindowsGroups" );
          }
          // tblUser.Username is dropped last, after the dependent tables have lost their username
          // columns.
          stmt.executeUpdate( "ALTER TABLE tblUser DROP COLUMN Username" );
        }
        return null;
      } );
    }
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    // Runs the same metadata probe as hasPendingTasks; with no Username column left, no info
    // message is shown.
    if(!hasUsernameColumn())
    {
      return null;      
    }
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "usernameMigration.executionMessage" );
  }

}
