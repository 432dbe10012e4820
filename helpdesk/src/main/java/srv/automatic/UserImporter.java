/*
 * Imports user accounts from an LDAP directory or a JDBC database according to the stored user
 * import configurations, or only collects preview samples. Scheduled runs start in work() and
 * manual runs in runNow(). Both build a private worker instance under one static lock, and its
 * constructor calls runForLdap or runForSqlDb. Each run calls setImportOptions, then
 * fetchStartData to load existing system logins into userLogins. It then matches each source
 * record with checkAvailability and hands it to a ReadRecordStateFactory that inserts, updates,
 * reactivates or buffers it. Afterwards delete() may deactivate unseen users of the import and
 * retry buffered ones.
 */
package srv.automatic;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.helpdesk.config.LdapConnectionInfoMap;
import com.inet.helpdesk.config.UserImportAdGroupMapping;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.config.UserImportConfigMigration;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.data.DataImportFailureNotifier;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserIterator;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.UserAvatar;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.imageio.ImageIO;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.Rdn;

import srv.HdLicenseObserver;
import srv.automatic.userimport.ImportUserDataStates;
import srv.automatic.userimport.UserImportData;

/**
 * Die Importklasse, die es erlaubt, sowohl LDAP als auch SQL- Daten mehrerer Quellen
 * zu importieren.
 *
 */
public class UserImporter
{
  /**
   * Name of the LDAP attribute that lists a user's group DNs. It is only requested and read when
   * the configuration has AD group resource mappings, and readUserData also tries its lower-case
   * form.
   */
  private static final String LDAP_MEMBER_OF_ATTRIBUTE = "memberOf";

  /**
   * Raised by applyAdGroupResourceMemberships when the membership update call fails. update()
   * rethrows it instead of catching it like other exceptions. That lets the LDAP loop and delete()
   * pass it to recordAdGroupMembershipFailure, which marks the whole job as failed.
   */
  private static final class AdGroupResourceMembershipException extends RuntimeException
  {
    private static final long serialVersionUID = 1L;

    private AdGroupResourceMembershipException( String message, Throwable cause )
    {
      super( message, cause );
    }
  }

  /**
   * Immutable outcome of planResourceMembershipChange for one resource: which membership types to
   * add, which to remove, and whether the user's whole membership in that resource should go.
   */
  static final class ResourceMembershipPlan
  {
    private final Set<MembershipType> membershipTypesToAdd;

    private final Set<MembershipType> membershipTypesToRemove;

    private final boolean removeWholeMembership;

    private ResourceMembershipPlan( Set<MembershipType> membershipTypesToAdd,
                                    Set<MembershipType> membershipTypesToRemove,
                                    boolean removeWholeMembership )
    {
      // Both sets are copied into unmodifiable insertion-ordered sets, so the caller may go on
      // changing its own sets. An empty input maps to the shared empty set.
      this.membershipTypesToAdd = membershipTypesToAdd.isEmpty()
          ? Collections.emptySet()
          : Collections.unmodifiableSet( new LinkedHashSet<>( membershipTypesToAdd ) );
      this.membershipTypesToRemove = membershipTypesToRemove.isEmpty()
          ? Collections.emptySet()
          : Collections.unmodifiableSet( new LinkedHashSet<>( membershipTypesToRemove ) );
      // When true, applyAdGroupResourceMemberships ignores the remove set and puts an empty type
      // set for the resource into its removal map.
      this.removeWholeMembership = removeWholeMembership;
    }

    Set<MembershipType> getMembershipTypesToAdd()
    {
      return membershipTypesToAdd;
    }

    Set<MembershipType> getMembershipTypesToRemove()
    {
      return membershipTypesToRemove;
    }

    boolean isRemoveWholeMembership()
    {
      return removeWholeMembership;
    }
  }

  // Anfangsbuchstaben für die Suche ohne Paged-Search
  static final char[] BUCHSTABEN = { 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'p', 'q', 'r', 't',
                                     'v', 'w', 'x', 'y', 'z' };

  /**
   * Set by setImportOptions only when the attribute scan lists userAccountControl.
   * executeLdapSearch then skips entries whose value has bit 2 set.
   */
  private boolean userAccountControlAvailable;

  /**
   * Set only when the scan lists msExchHideFromAddressLists and the configuration enables that
   * option. Entries whose value is "TRUE" are then skipped as hidden.
   */
  private boolean userHideFromListAvailable;

  /**
   * LDAP attribute that holds the user picture, or null when neither jpegPhoto nor thumbnailPhoto
   * is available. It is reset at the start of every setImportOptions call.
   */
  private String photoAttribute;

  /**
   * Pairs a target key (Username, SecondUsername, Supervisor or a user field key) with the source
   * column or LDAP attribute it is read from.
   */
  private record FieldRead(String targetKey, String sourceColumn) {}

  /**
   * Rebuilt by setImportOptions in a fixed order: Username, optional SecondUsername, the mapped
   * fields sorted by target key ignoring case, and Supervisor last. Both readUserData variants
   * walk this list for every record.
   */
  private final ArrayList<FieldRead> fieldReads = new ArrayList<>();

  /**
   * Source of the login name: the default sn column when configured, otherwise the configured
   * username column. An empty value makes runForSqlDb return before querying.
   */
  private String effectiveUsernameSource = "";

  /**
   * Alternative login column, or an empty string when none is configured. Readers only fall back
   * to it when it is non-empty.
   */
  private String effectiveAlternativeUsernameSource = "";

  /**
   * Number of entries requested per LDAP page when the server supports paged results.
   */
  private static final int PAGE_SIZE = 500;

  private static long ATTRIBUTE_BUFFER_TIME = 10000; // die Zeit in Millisekunden, wie lange Attribut-Abfragen gepuffert werden

  /**
   * Cache key of the last attribute scan in getLdapAttributs. It is the concatenation of host,
   * search context, object class and, when used, the user syntax.
   */
  private static String bufferKey;

  /**
   * Attribute names from the last scan. They are reused for ATTRIBUTE_BUFFER_TIME milliseconds
   * while the key matches, and being static they are shared by every instance.
   */
  private static ArrayList<String> bufferdAttributes;

  /**
   * Time in milliseconds of the last completed attribute scan, compared against
   * ATTRIBUTE_BUFFER_TIME.
   */
  private static long lastRequested;

  /**
   * Configuration of the running import. It is read throughout, and setImportOptions may switch
   * its picture import off.
   */
  private UserImportConfigInfo importConfigInfo;

  /**
   * True when a supervisor column is configured directly or through the "Supervisor" mapping. It
   * enables the user group lookup table and the supervisor membership sync.
   */
  private boolean supervisorDaten;

  /**
   * Counts users whose data, logins or memberships changed in this run; it is only logged at the
   * end.
   */
  private int userUpdateCounter;

  /**
   * Static stop flag, checked by the SQL row loop and before each LDAP search. Every constructor
   * resets it to false, and all instances share it.
   */
  private static boolean killed;

  /**
   * Counts locations created on the fly by getGebID; bgrInsertCounter does the same for user
   * groups created by getBgrID.
   */
  private int locationInsertCounter;

  private int bgrInsertCounter;

  /**
   * Distinct source columns and LDAP attributes to read, without the dnX pseudo attribute. It is
   * used as the SELECT list and as the attributes returned by LDAP searches.
   */
  private String[] attrListe;

  /**
   * Active user count. handleData takes it from the license observer, and it is adjusted as users
   * are inserted, reactivated or deactivated, then compared with the license maximum.
   */
  private int userCount;

  /**
   * How many users have already been accepted into the buffer of users held back for missing
   * licenses.
   */
  private int bufferedData;

  /**
   * Number of active accounts per import key, counted in handleData; a missing key reads as -1.
   */
  private StringIntHashMap entrysPerImport;

  /**
   * Maps each normalized (upper case, backslash) system login to its import data, and accounts
   * without a system login are keyed "UsrID" plus their id. fetchStartData fills it, and insert
   * and bufferImportableData extend it.
   */
  private HashMap<String, UserImportData> userLogins;

  /**
   * The "importname" user field that tags an account with the import that owns it.
   */
  private UserField<Object> importNameField;

  /**
   * Maps lower-case location names to ids, with "" mapped to the default. It is null when no
   * location mapping is configured.
   */
  private StringIntHashMap locations;

  /**
   * Maps lower-case user group names to ids, with "" mapped to 0. It is null unless a group
   * mapping or supervisor data is configured.
   */
  private StringIntHashMap benutzergruppen;

  /**
   * Standard für Geb und Ben der Benutzer
   */
  private int standardGeb;

  /**
   * Standard für Geb und Ben der Benutzer
   */
  private int standardBenGr;

  /**
   * Language value written into every newly inserted user; set in fetchStartData.
   */
  private String standardSprache;

  /**
   * es gibt keinen eindeutigen DN
   */
  private boolean needSpezialDN;

  /**
   * z.B. ,ou=groupwise wenn der User nicht eindeutig ist
   */
  private String spezialDNadd;

  /** to save the import configurations. */
  private static ConfigValue<UserImportConfigInfoMap> USER_IMPORT_CONFIGS = new ConfigValue<>( HDConfigKeys.USER_IMPORT_CONFIGS );

  /**
   * Named LDAP connections, looked up by the configuration's connection name.
   */
  private static final ConfigValue<LdapConnectionInfoMap> LDAP_CONNECTION_INFOS =
                                                                                new ConfigValue<>( HDConfigKeys.LDAP_CONNECTION_INFOS );

  /**
   * Named database connections, looked up the same way for SQL imports.
   */
  private static final ConfigValue<DatabaseConfigInfoList> DB_INFOS = new ConfigValue<>( HDConfigKeys.DB_CONFIGS );

  private static final Logger logger = LogManager.getLogger( "Data Import" );

  private static final String UNKNOWN_USERNAME = "<unknown>";

  // Lock, damit nicht mehrere Importe gleichzeitig laufen
  private static final Object MONITOR_OBJECT = new Object();

  private static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.data.i18n.LanguageResources", UserImporter.class );

  /**
   * Uses the library's user-friendly text for the throwable. When that text is empty, it falls
   * back to a generic translated import failure message.
   */
  private static String getFriendlyImportError( Throwable throwable )
  {
    String error = StringFunctions.getUserFriendlyErrorMessage( throwable );
    if( StringFunctions.isEmpty( error ) )
    {
      return MSG.getMsg( "dataImport.userImport.importFailed" );
    }
    return error;
  }

  /**
   * Logs a record-level read failure; an empty or null username is logged as "<unknown>".
   */
  static void logUserDataReadFailure( String username, Throwable throwable )
  {
    String usernameForLog = StringFunctions.isEmpty( username ) ? UNKNOWN_USERNAME : username;
    logger.error( "User import failed for username '" + usernameForLog + "'", throwable );
  }

  /**
   * Logs the membership failure, stores its message on the job, counts it as an error and marks
   * the whole execution as failed. Ordinary per-record errors do not fail the execution.
   */
  private static void recordAdGroupMembershipFailure( DataImportJob dataImportJob, AdGroupResourceMembershipException exception )
  {
    logger.error( exception );
    dataImportJob.setError( getFriendlyImportError( exception ) );
    dataImportJob.incrementErrorsCount();
    dataImportJob.setExecutionFailed( true );
  }

  /**
   * Konstruktor ohne Konfiguration.
   */
  public UserImporter()
  {
    // killed is static, so creating any instance re-enables stopped loops for all instances.
    killed = false;
  }

  /**
   * Konstruktor, der sich an die Config erinnert. Es werden alle Benutzer betrachtet.
   */
  public UserImporter( UserImportConfigInfo userImportConfigInfo )
  {
    importConfigInfo = userImportConfigInfo;
    // Forcing alle to true makes checkAvailability treat unknown users as candidates for creation
    // instead of marking them not relevant.
    userImportConfigInfo.setAlle( true );
    killed = false;
  }

  /**
   * Das ist der WorkerThread-Constructor.
   * Er startet den Import, wenn die Zeit für den nächsten Import passt oder keine Zeitprüfung verlangt ist.
   */
  private UserImporter( boolean zeitTest, UserImportConfigInfo userImportConfigInfo, DataImportJob dataImportJob )
  {
    // The whole import runs inside this constructor. The privileged scope is closed when it ends,
    // including on errors.
    try( UserAccountScope scope = UserAccountScope.createPrivileged() )
    {
      importConfigInfo = userImportConfigInfo;
      DataImportConnector dataImportConnector = ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
      // Scheduled runs pass zeitTest=true and return silently when the schedule says it is not
      // time yet. Manual runs skip this check.
      if( zeitTest
          && !dataImportConnector.isTimeForJob( userImportConfigInfo.getUid(), userImportConfigInfo.getSchedule(),
                                                Calendar.getInstance() ) )
      {
        return;
      }
      logger.info( "Start User Import" );
      // A missing named connection raises IllegalArgumentException, and the catch below turns it
      // into a failed job.
      if( userImportConfigInfo.isLdap() )
      {
        LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
        LdapConnectionInfo ldapConn = ldapConns.get( userImportConfigInfo.getConnectionName() );
        if( ldapConn == null )
        {
          throw new IllegalArgumentException(
                                              MSG.getMsg( "dataImport.noConnectionFound", userImportConfigInfo.getConnectionName() ) );
        }
        // A fresh ReadAndImportRecordStateFactory never reports finished, so every record is
        // processed and the deletion step runs.
        runForLdap( dataImportJob, new ReadAndImportRecordStateFactory(), ldapConn );
      }
      else
      {
        DatabaseConfigInfoList list = DB_INFOS.get();
        DatabaseConfigInfo dbConn = list.get( userImportConfigInfo.getConnectionName() );
        if( dbConn == null )
        {
          throw new IllegalArgumentException(
                                              MSG.getMsg( "dataImport.noConnectionFound", userImportConfigInfo.getConnectionName() ) );
        }
        runForSqlDb( dataImportJob, new ReadAndImportRecordStateFactory(), dbConn );
      }
    }
    catch( Throwable t )
    {
      // Any failure is logged and, when a job was given, recorded on it instead of propagating to
      // the scheduler.
      logger.error( t );
      if( dataImportJob != null )
      {
        dataImportJob.setError( getFriendlyImportError( t ) );
        dataImportJob.setExecutionFailed( true );
      }
    }
    finally
    {
      if( dataImportJob != null )
      {
        // Start and end times are filled in only if the run did not set them, for example when the
        // schedule check returned early or the connection was missing.
        if( dataImportJob.getStartTime() == 0 )
        {
          dataImportJob.setStartTime( System.currentTimeMillis() );
        }
        if( dataImportJob.getEndTime() == 0 )
        {
          dataImportJob.setEndTime( System.currentTimeMillis() );
        }
      }
      // The license count cache is reset after every attempt, because the run may have created,
      // reactivated or deactivated users.
      HdLicenseObserver.resetLicenseCount();
    }
  }

  /**
   * Der Import von SQl-Daten
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC",
      justification = "The SQL for ther query is internally created")
  public ReadRecordState runForSqlDb( DataImportJob dataImportJob, ReadRecordStateFactory readRecordStateFactory,
                                      DatabaseConfigInfo dbConn )
  {
    // Reads every row of the configured table or stored procedure, turns each row into import data
    // and passes it to the factory. It returns the factory state when the factory reports
    // finished, otherwise null.
    long start = System.currentTimeMillis();
    long endZeit;
    long dauer;
    Statement stQuelle = null;
    ResultSet rsQuelle = null;
    StringBuffer sql = new StringBuffer( "SELECT " );
    String quotString;
    String query;
    // Without a caller's job, a private one collects the counters, so the code below never checks
    // for null.
    if( dataImportJob == null )
    {
      dataImportJob = new DataImportJob();
    }
    try
    {
      dataImportJob.setStartTime( start );
      logger.debug( "SQL Import called" );

      try( Connection conQuelle = getConnection( dbConn ) )
      {
        // setImportOptions must run before fetchStartData, because fetchStartData uses
        // supervisorDaten to decide whether to load user groups and supervisor memberships.
        setImportOptions( false );
        if( effectiveUsernameSource.length() == 0 )
        {
          return null;
        }
        // work-Daten erzeugen
        fetchStartData( UserManager.getInstance(), importConfigInfo.getUid() );

        // Abfrage starten
        String tableName = importConfigInfo.getTable();
        // A table name with the "Procedure: " prefix names a stored procedure, and its result set
        // is read instead of a SELECT. For "Procedure: getUsers" the call is {call getUsers}.
        if( tableName != null && tableName.startsWith( "Procedure: " ) )
        {
          String procedureName = tableName.substring( "Procedure: ".length() );
          CallableStatement stm = conQuelle.prepareCall( "{call " + procedureName + "}" );
          stQuelle = stm;
          rsQuelle = stm.executeQuery();
        }
        else
        {

          // Builds a quoted column list. With attrListe [login, mail] and the quote string " it
          // yields SELECT "login", "mail" FROM, followed by the table.
          quotString = conQuelle.getMetaData().getIdentifierQuoteString();
          sql.append( quotString ).append( attrListe[0] ).append( quotString );
          for( int i = 1; i < attrListe.length; i++ )
          {
            sql.append( ", " ).append( quotString ).append( attrListe[i] ).append( quotString );
          }
          sql.append( " FROM " );
          // Only for ODBC is the table name quoted; other drivers get it as configured, so it may
          // include a schema.
          if( DatabaseConfigInfo.DatabaseType.odbc.equals( dbConn.getDriver() ) )
          {
            sql.append( quotString ).append( tableName ).append( quotString );
          }
          else
          {
            sql.append( tableName );
          }
          // For the inetora driver the whole statement, identifiers included, is sent in upper
          // case.
          query = DatabaseConfigInfo.DatabaseType.inetora.equals( dbConn.getDriver() ) ? sql.toString().toUpperCase()
                                                                                       : sql.toString();
          stQuelle = conQuelle.createStatement();
          rsQuelle = stQuelle.executeQuery( query );
        }

        // The static killed flag stops reading between rows.
        while( rsQuelle.next() && !killed )
        {
          UserImportData uid = readUserData( importConfigInfo.getUid(), effectiveUsernameSource,
                                             effectiveAlternativeUsernameSource, rsQuelle );
          // relevantForImport counts every row and only lets IN_PROGRESS, UNKNOWN and
          // INACTIVE_FOUND data through.
          if( relevantForImport( uid, dataImportJob ) )
          {
            try
            {
              ReadRecordState readRecordState = readRecordStateFactory.createReadRecordState( dataImportJob, importConfigInfo.getUid(),
                                                                                              uid ).invoke();
              // Only the sample factory can finish early, once it holds twenty samples.
              if( readRecordStateFactory.isFinished( true ) )
              {
                return readRecordState;
              }
            }
            catch( Throwable e )
            {
              // A failing record is logged and counted, and the loop continues with the next row.
              logger.error( e );
              String message = StringFunctions.getUserFriendlyErrorMessage( e );
              dataImportJob.setError( message );
              dataImportJob.incrementErrorsCount();
            }
          }
        }
        // After the rows, the sample factory always reports finished. A preview run therefore
        // returns its samples and never reaches deletion.
        if( readRecordStateFactory.isFinished( false ) )
        {
          return readRecordStateFactory.getLastState();
        }
        // Einträge löschen?
        if( importConfigInfo.isLoeschen() && !killed )
        {
          // Deactivating users no longer in the source is skipped when the run was stopped, since
          // then not every row was seen.
          delete( dataImportJob, importConfigInfo.isSupporterLoeschen(), importConfigInfo.getUid() );
        }
        logger.info( "Add " + dataImportJob.getEntriesAdded() + " count " + dataImportJob.getEntriesCount() + " errors "
                     + dataImportJob.getEntriesError() );

        if( supervisorDaten )
        {
          logger.info( "Supervisor add " + dataImportJob.getEntriesAddedSupervisors() + " supervisor remove "
                       + dataImportJob.getEntriesDeletedSupervisors() );
        }
        // Users held back for missing licenses are reported as the job error, while the execution
        // is not marked failed.
        if( dataImportJob.getEntriesMissingLicense() > 0 )
        {
          String errorMessage = MSG.getMsg( "dataImport.userImport.licenseCount",
                                            dataImportJob.getEntriesMissingLicense() );
          logger.error( errorMessage );
          dataImportJob.setError( errorMessage );
        }
      }
      catch( Throwable e )
      {
        // A failure of the connection, query or setup marks the whole execution failed and logs
        // the SQL built so far.
        logger.error( "SQL: " + sql.toString() );
        logger.error( e );
        String message = getFriendlyImportError( e );
        dataImportJob.setError( message );
        dataImportJob.setExecutionFailed( true );
      }
      finally
      {
        // Either resource may still be null when the failure happened early; any exception from
        // closing is ignored.
        try
        {
          rsQuelle.close();
        }
        catch( Throwable e )
        {
        }
        try
        {
          stQuelle.close();
        }
        catch( Throwable e )
        {
        }
      }
    }
    finally
    {
      // The end time is set on the job in every case, including early returns.
      endZeit = System.currentTimeMillis();
      dauer = (endZeit - start);
      dataImportJob.setEndTime( endZeit );
      logger.info( "User-Import fertig: " + dauer + "ms " + userUpdateCounter + " updates  "
                   + dataImportJob.getEntriesAdded() + " imports!" );
    }
    return null;
  }

  /**
   * Startet alle fälligen Benutzer-Importe nacheinander in einem eigenen Thread.
   */
  public void work()
  {
    // Works in two phases. On the calling thread it picks due configurations with no running job
    // and creates their jobs. A new thread then runs them one after another under MONITOR_OBJECT.
    UserImportConfigInfoMap userImportConfigs = USER_IMPORT_CONFIGS.get();
    DataImportConnector dataImportConnector = ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
    // jobs to run
    HashMap<String, DataImportJob> jobs = new HashMap<>();
    for( String userImportConfigKey : userImportConfigs.keySet() )
    {
      UserImportConfigInfo userImportConfigInfo = userImportConfigs.get( userImportConfigKey );
      // A configuration is skipped when any job for it is still running or its schedule is not
      // due.
      if( dataImportConnector.getJobs( userImportConfigInfo.getUid() ).stream().filter( DataImportJob::isRunning ).count() > 0
          || !dataImportConnector.isTimeForJob( userImportConfigInfo.getUid(), userImportConfigInfo.getSchedule(),
                                                Calendar.getInstance() ) )
      {
        continue;
      }
      jobs.put( userImportConfigKey, dataImportConnector.createJob( userImportConfigInfo.getUid() ) );
    }
    // The jobs are created before the thread starts, so they exist as pending even while another
    // import holds the lock.
    new Thread( () -> {
      synchronized( MONITOR_OBJECT )
      {
        for( String userImportConfigKey : userImportConfigs.keySet() )
        {
          UserImportConfigInfo userImportConfigInfo = userImportConfigs.get( userImportConfigKey );
          DataImportJob job = jobs.get( userImportConfigKey );
          if( job == null )
          {
            continue;
          }
          try
          {
            // zeitTest=true makes the worker check the schedule again once it holds the lock.
            new UserImporter( true, userImportConfigInfo, job );
          }
          catch( Throwable e )
          {
            logger.error( e );
            job.setError( getFriendlyImportError( e ) );
            job.setExecutionFailed( true );
            if( job.getStartTime() == 0 )
            {
              job.setStartTime( System.currentTimeMillis() );
            }
            if( job.getEndTime() == 0 )
            {
              job.setEndTime( System.currentTimeMillis() );
            }
          }
          finally
          {
            // The failure notifier is updated for every started job, whether it succeeded or not.
            DataImportFailureNotifier.updateForUserImport( userImportConfigInfo, userImportConfigKey, job );
          }
        }
      }
    }, "UserImport - Scheduled" ).start();
  }

  /**
   * Führt den gegebenen Import sofort aus.
   */
  public void runNow( UserImportConfigInfo userImportConfigInfo, DataImportJob dataImportJob )
  {
    // Holds the same lock as scheduled runs, so the caller blocks until any running import ends.
    synchronized( MONITOR_OBJECT )
    {
      logger.info( "Start manual User Import" );
      try
      {
        // zeitTest=false runs the import regardless of the schedule.
        new UserImporter( false, userImportConfigInfo, dataImportJob );
      }
      catch( Throwable e )
      {
        logger.error( e );
        dataImportJob.setError( getFriendlyImportError( e ) );
        dataImportJob.setExecutionFailed( true );
        if( dataImportJob.getStartTime() == 0 )
        {
          dataImportJob.setStartTime( System.currentTimeMillis() );
        }
        if( dataImportJob.getEndTime() == 0 )
        {
          dataImportJob.setEndTime( System.currentTimeMillis() );
        }
      }
    }
  }

  /**
   * Der LDAP Import
   */
  public ReadRecordState runForLdap( DataImportJob dataImportJob, ReadRecordStateFactory readRecordStateFactory,
                                     LdapConnectionInfo ldapConn )
  {
    // Searches the directory with either the configured user syntax lines or a default person
    // filter, turns each result into import data and passes it to the factory. If the server
    // rejects paged results before any search ran, it reconnects and repeats with the letter-split
    // non-paged filters.
    String errorMessage = "";
    long start = System.currentTimeMillis();
    InitialLdapContext ctx = null;
    long endZeit;
    long dauer;
    if( dataImportJob == null )
    {
      dataImportJob = new DataImportJob();
    }
    try
    {
      // A missing connection is turned into a failed job by the catch below.
      if( ldapConn == null )
      {
        throw new IllegalArgumentException(
                                            MSG.getMsg( "dataImport.userImport.nosuchconnection",
                                                        importConfigInfo.getConnectionName() ) );
      }
      dataImportJob.setStartTime( start );
      logger.info( "LDAP Import started" );

      setImportOptions( true );
      // work-Daten erzeugen
      fetchStartData( UserManager.getInstance(), importConfigInfo.getUid() );
      // LDAP- Daten lesen
      String[] searchItems;
      // Custom syntax lines are used only when the option is set and the syntax is non-empty.
      // Otherwise one organizationalPerson filter, extended by the configured AND syntax, is used.
      boolean useUserSyntax = importConfigInfo.isUseUserSyntax();
      if( useUserSyntax && importConfigInfo.getUserSyntax() != null && !importConfigInfo.getUserSyntax().isEmpty() )
      {
        searchItems = getUserDefinedSyntax( importConfigInfo.getUserSyntax() );
      }
      else
      {
        searchItems = getSearchQuery();
      }
      logger.debug( "LDAP Connect Host: " + ldapConn.getHost() + " Domaene: " + ldapConn.getDomaene() );
      ctx = LdapUtilities.getDirContext( ldapConn );
      LdapSearchOptions lso = new LdapSearchOptions();
      lso.importName = importConfigInfo.getUid();
      // The search context setting may expand to several base contexts, and each one is searched
      // with every filter.
      lso.searchContextValues = LdapUtilities.getSearchContext( ctx, ldapConn.getSearchContext() );
      try
      {
        // The first attempt uses paged results, since LdapSearchOptions starts with pagedSearch
        // true.
        ReadRecordState recordState = executeLdapSearch( ctx, searchItems, dataImportJob, ldapConn, readRecordStateFactory, lso );
        if( recordState != null )
        {
          return recordState;
        }
      }
      catch( OperationNotSupportedException onse )
      {
        logger.error( onse );
        // searchExecutions is still 0 only if the very first search call failed, so this fallback
        // never repeats records that were already processed.
        if( lso.searchExecutions == 0 )
        {
          // paged search is not supported -> backup option if paged search was tried
          try
          {
            ctx.close();
          }
          catch( Throwable e )
          {
          }
          // Each filter becomes 51 filters split by the start of the surname, so each query
          // returns only part of the entries.
          searchItems = getNonPagedSearchArray( searchItems );
          lso.pagedSearch = false;
          ctx = LdapUtilities.getDirContext( ldapConn );
          ReadRecordState recordState = executeLdapSearch( ctx, searchItems, dataImportJob, ldapConn, readRecordStateFactory, lso );
          if( recordState != null )
          {
            return recordState;
          }
        }
        else
        {
          // If searches had already run, the failure is passed to the outer catch and the job
          // fails.
          throw onse;
        }
      }

      try
      {
        ctx.close();
      }
      catch( Throwable e )
      {
      }

      // Einträge löschen?
      if( importConfigInfo.isLoeschen() )
      {
        // Deactivates users of this import that the search did not see.
        delete( dataImportJob, importConfigInfo.isSupporterLoeschen(), importConfigInfo.getUid() );
      }
      logger.info( "Add " + dataImportJob.getEntriesAdded() + " count " + dataImportJob.getEntriesCount() + " errors "
                   + dataImportJob.getEntriesError() );

      if( supervisorDaten )
      {
        logger.info( "Supervisor add " + dataImportJob.getEntriesAddedSupervisors() + " supervisor remove "
                     + dataImportJob.getEntriesDeletedSupervisors() );
      }
      if( dataImportJob.getEntriesMissingLicense() > 0 )
      {
        errorMessage = MSG.getMsg( "dataImport.userImport.licenseCount", dataImportJob.getEntriesMissingLicense() );
        logger.error( errorMessage );
        dataImportJob.setError( errorMessage );
      }
      // A null result means the import ran to the end rather than stopping for samples.
      return null;
    }
    catch( Throwable e )
    {
      // The error text here puts the raw exception message into a translated template, unlike the
      // SQL path.
      logger.error( e );
      errorMessage = MSG.getMsg( "dataImport.userImport.importFailedMsg", e.getMessage() );
      dataImportJob.setError( errorMessage );
      dataImportJob.setExecutionFailed( true );
      try
      {
        ctx.close();
      }
      catch( Throwable e1 )
      {
      }
    }
    finally
    {
      endZeit = System.currentTimeMillis();
      dauer = (endZeit - start);
      dataImportJob.setEndTime( endZeit );
      logger.info( "LDAP fertig: " + dauer + "ms " + userUpdateCounter + " updates " + dataImportJob.getEntriesAdded()
                   + " imports!" );
    }
    return null;
  }

  @SuppressFBWarnings(value = "LDAP_INJECTION", justification = "The LDAP statement is genrerated internally")
  private ReadRecordState executeLdapSearch( InitialLdapContext ctx, String[] searchItems, DataImportJob dataImportJob,
                                             LdapConnectionInfo ldapConn, ReadRecordStateFactory readRecordStateFactory,
                                             LdapSearchOptions lso ) throws NamingException, IOException
  {
    // Runs each filter against each base context. With paging on, each filter is repeated with the
    // server's cookie until no cookie comes back; without paging there is one pass per filter. It
    // returns the factory state when the factory reports finished, otherwise null.
    for( String searchContext : lso.searchContextValues )
    {
      // When the dnX pseudo attribute is mapped, readUserData appends the current base context to
      // each result's relative name.
      if( searchContext.length() > 0 && needSpezialDN )
      {
        spezialDNadd = "," + searchContext;
      }
      else
      {
        spezialDNadd = null;
      }
      for( String searchItem : searchItems )
      {
        // Checked once per filter, so a stop request only takes effect after the current filter's
        // pages are done.
        if( killed )
        {
          return null;
        }
        logger.debug( "SEARCH: " + searchContext + " - " + searchItem );
        // the LDAP page token
        byte[] cookie = null;
        if( lso.pagedSearch )
        {
          // The paged control is marked critical, so a server that cannot page rejects the search.
          // runForLdap relies on that to switch to non-paged filters.
          ctx.setRequestControls( new Control[]{ new PagedResultsControl( PAGE_SIZE, true ) } );
        }
        do
        {
          NamingEnumeration<SearchResult> enumeration = ctx.search( searchContext, searchItem,
                                                                    LdapUtilities.getSearchControls( attrListe ) );
          // Counted after search returns, so a call that throws leaves the count unchanged.
          lso.searchExecutions++;
          while( LdapUtilities.enumerationHasMore( enumeration ) )
          {
            SearchResult sr = enumeration.nextElement();
            // Benutzer in der Liste gefunden
            Attributes attrs = sr.getAttributes();

            // gilt als gelöscht?
            String invalidReason = "";
            // Here bit 2 of userAccountControl marks the entry as disabled; such entries are
            // skipped and only logged.
            if( userAccountControlAvailable )
            {
              Attribute attr = attrs.get( "userAccountControl" );
              if( attr != null )
              {
                Object uac = attr.get();
                if( uac != null && (Integer.parseInt( uac.toString() ) & 2) != 0 )
                {
                  invalidReason = "Disabled";
                }
              }
            }
            // Only the exact string "TRUE" marks the entry as hidden.
            if( userHideFromListAvailable )
            {
              Attribute attr = attrs.get( "msExchHideFromAddressLists" );
              if( attr != null )
              {
                Object uhfl = attr.get();
                if( uhfl != null && "TRUE".equals( uhfl ) )
                {
                  invalidReason = "Hidden";
                }
              }
            }

            if( invalidReason.length() == 0 )
            {
              // The disabled and hidden checks come first, so skipped entries never reach
              // checkAvailability.
              UserImportData uid = readUserData( lso.importName, effectiveUsernameSource, effectiveAlternativeUsernameSource,
                                                 attrs, sr );
              if( relevantForImport( uid, dataImportJob ) )
              {
                try
                {
                  String uName = uid.getData( "Username" );
                  if( uName != null && uName.length() > 0 )
                  {
                    uid.addData( "Username", plusDomain( uName ) );
                  }
                  // User needs to be checked for import
                  ReadRecordState recordState = readRecordStateFactory.createReadRecordState( dataImportJob, lso.importName, uid )
                                                                      .invoke();
                  if( readRecordStateFactory.isFinished( true ) )
                  {
                    return recordState;
                  }
                  continue;
                }
                catch( AdGroupResourceMembershipException e )
                {
                  // A failed membership update fails the whole job, but the search goes on with
                  // the next entry.
                  recordAdGroupMembershipFailure( dataImportJob, e );
                }
                catch( Exception e )
                {
                  // Other per-record errors are logged and counted without failing the job.
                  logger.error( e );
                  String message = StringFunctions.getUserFriendlyErrorMessage( e );
                  dataImportJob.setError( message );
                  dataImportJob.incrementErrorsCount();
                }
              }
              continue;

            }
            // Disabled or hidden account is not imported
            Attribute attr = attrs.get( effectiveUsernameSource );
            // Only disabled or hidden entries reach this point.
            logger.debug( invalidReason + " Account: " + (attr != null ? attr.get().toString() : "Unknown") );
          }
          try
          {
            enumeration.close();
          }
          catch( Exception e )
          {
          }
          // Checked once per page, so the sample factory finishes here even with fewer than twenty
          // samples.
          if( readRecordStateFactory.isFinished( false ) )
          {
            return readRecordStateFactory.getLastState();
          }
          // Takes the cookie from the page's response and requests the next page with it. The loop
          // ends once the response gives a null cookie.
          if( lso.pagedSearch )
          {
            Control[] controls = ctx.getResponseControls();
            if( controls != null )
            {
              for( Control control : controls )
              {
                if( control instanceof PagedResultsResponseControl )
                {
                  PagedResultsResponseControl prrc = (PagedResultsResponseControl)control;
                  cookie = prrc.getCookie();
                }
              }
            }
            ctx.setRequestControls( new Control[]{ new PagedResultsControl( PAGE_SIZE, cookie, true ) } );
          }
        }
        while( cookie != null );
      }
    }
    return null;
  }

  // LDAP-User mit Domain in Großbuchstaben zurückgeben, Gleichzeitig werden '/' durch '\' ersetzt
  protected String uppercasePlusDomain( String username )
  {
    // Same as plusDomain, then upper case: "dom/user1" becomes "DOM\USER1".
    username = plusDomain( username );
    return username.toUpperCase();
  }

  // LDAP-User mit Domain zurückgeben, Gleichzeitig werden '/' durch '\' ersetzt
  private String plusDomain( String username )
  {
    username = username.replace( '/', '\\' );
    if( username.indexOf( '\\' ) == -1 )
    {
      username = getDomain() + username;
    }
    return username;
  }

  /**
   * Returns the current LDAP connection's domain followed by a backslash. For SQL imports or an
   * unset domain it returns an empty string.
   */
  private String getDomain()
  {
    LdapConnectionInfo ldapConn = getCurrentLdapConnectionInfo();
    if( ldapConn != null && ldapConn.getDomaene() != null && ldapConn.getDomaene().length() > 0 )
    {
      return ldapConn.getDomaene() + "\\";
    }
    return "";
  }

  /**
   * @return the current LdapConnectionInfo
   */
  protected LdapConnectionInfo getCurrentLdapConnectionInfo()
  {
    // Looks the connection up again on every call; null for SQL imports.
    if( importConfigInfo.isLdap() )
    {
      LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
      return ldapConns.get( importConfigInfo.getConnectionName() );
    }
    return null;
  }

  /**
   * reaktiviert einen Benutzer, dessen Eintrag früher deaktiviert wurde.
   */
  private void reaktivieren( DataImportJob dataImportJob, String importName, UserImportData bufferedData )
  {

    // Reactivates and updates the user. A false result, such as for a locked account, is counted
    // as a missing license.
    String username = bufferedData.getData( "Username" );
    if( update( dataImportJob, importName, bufferedData, true ) )
    {
      userCount++;
      if( logger.isDebug() )
      {
        logger.debug( "User: " + username + " reactivation." );
      }
    }
    else
    {
      logger.debug( "User: " + username + " no reactivation." );
      dataImportJob.incrementMissingLicenseCount();
    }
  }

  /**
   * updatet den User mit den Daten im DataBuffer.
   *
   * @return <code>true</code>, wenn der Benutzer verarbeitet wurde; <code>false</code> bei Fehler oder gesperrtem Konto.
   */
  private boolean update( DataImportJob dataImportJob, String importName, UserImportData bufferedData, boolean reaktivieren )
  throws IllegalStateException
  {
    // Writes the changed mapped values, logins, import name, picture and AD group memberships of
    // an existing account. Returns true when processed, and false on failure or when a locked
    // account is reactivated. Membership failures are rethrown; all others are caught.
    boolean changedFlag = false;
    try
    {
      UserAccount userAccount = bufferedData.getAccount();
      GUID accountId = userAccount.getID();
      if( reaktivieren )
      {
        // Any value in the locked field blocks reactivation.
        if( userAccount.getValue( UsersAndGroups.FIELD_USER_LOCKED ) != null )
        {
          logger.warn( "Account " + accountId.toString() + " is locked and can not be reactivated!" );
          return false;
        }
        if( !userAccount.isActive() )
        {
          UserManager.getInstance().setUserAccountActive( userAccount.getID() );
          changedFlag = true;
          dataImportJob.incrementReactivatedCount();
        }
      }

      // Changed user fields are collected here and written with one updateUserData call.
      MutableUserData userData = new MutableUserData();
      boolean dataChanges = false;
      for( Map.Entry<String, String> entry : bufferedData.getDataEntrySet() )
      {
        String value = entry.getValue();
        String targetKey = entry.getKey();
        // Blank location and group values are ignored, so an empty source value never resets them.
        // Names are resolved to ids, and missing ones are created.
        if( "location".equals( targetKey ) )
        {
          if( value.trim().length() == 0 )
          {
            continue;
          }
          int neuerWert = getGebID( value );
          UserField<Integer> locationField = UserManager.getInstance().getField( "location" );
          // Location and group are compared by id, so a write happens only when the resolved id
          // differs.
          if( userAccount.getValue( locationField ) != neuerWert )
          {
            userData.put( locationField, neuerWert );
            dataChanges = true;
          }
        }
        else if( "groupid".equals( targetKey ) )
        {
          if( value.trim().length() == 0 )
          {
            continue;
          }
          int neuerWert = getBgrID( value );
          UserField<Integer> usergroupField = UserManager.getInstance().getField( "groupid" );
          if( userAccount.getValue( usergroupField ) != neuerWert )
          {
            userData.put( usergroupField, neuerWert );
            dataChanges = true;
          }
        }
        else if( "Username".equals( targetKey ) )
        {
          // Login names are only added here, never replaced.
          changedFlag = handleSystemLogin( userAccount, value, false ) || changedFlag;
        }
        else if( "SecondUsername".equals( targetKey ) )
        {
          changedFlag = handleSystemLogin( userAccount, value, true ) || changedFlag;
        }
        else if( !"Supervisor".equals( targetKey ) && !isCompletelyHiddenUserField( targetKey ) )
        {
          UserField<Object> field = resolveUserFieldForImport( targetKey );
          if( field == null )
          {
            continue;
          }
          Object oldValue = userAccount.getValue( field );
          Object newTyped;
          try
          {
            // Strings are converted to the field's type. A conversion error or a blank value
            // leaves the stored value unchanged.
            newTyped = parseImportedStringForUserField( field, value );
          }
          catch( Exception ex )
          {
            logger.warn( "User import update: cannot convert value for field " + targetKey + ": " + ex.getMessage() );
            continue;
          }
          if( newTyped == null )
          {
            continue;
          }
          if( !Objects.equals( newTyped, oldValue ) )
          {
            userData.put( field, newTyped );
            dataChanges = true;
          }
        }
      }
      // The account is claimed by this import by setting its import name when it differs.
      Object importNameObject = userAccount.getValue( importNameField );
      if( !importName.equals( importNameObject ) )
      {
        userData.put( importNameField, importName );
        dataChanges = true;
      }

      // With picture import on, handleAvatarImage adds, replaces or removes the stored avatar.
      if( importConfigInfo.isPictureImport() )
      {
        if( handleAvatarImage( userAccount.getID(), bufferedData.getImageData(), true ) )
        {
          dataChanges = true;
        }
      }

      if( dataChanges )
      {
        UserManager.getInstance().updateUserData( accountId, userData );
        changedFlag = true;
      }
      // Membership changes count as an update even when no fields changed.
      changedFlag = applyAdGroupResourceMemberships( bufferedData ) || changedFlag;
      if( changedFlag )
      {
        dataImportJob.incrementUpdatedCount();
        userUpdateCounter++;
      }
      if( supervisorDaten )
      {
        handleSupervisedGroups( dataImportJob, importName, bufferedData );
      }
      // Every processed record is counted as imported and marked treated, so delete() will not
      // deactivate it.
      dataImportJob.incrementImportedCount();
      bufferedData.setState( ImportUserDataStates.ALREADY_TREATED );
      return true;
    }
    catch( AdGroupResourceMembershipException e )
    {
      throw e;
    }
    catch( Exception e )
    {
      // Other failures only set the job error and return false; the data keeps its state.
      logger.error( e );
      dataImportJob.setError( e.getMessage() );
      return false;
    }
  }

  /**
   * Adds value as a system login of the account unless it already is one, comparing in normalized
   * form. An alternative login is also skipped when empty or when it already belongs to an entry
   * in userLogins. Returns true only when a login was added; existing logins are never removed.
   */
  private boolean handleSystemLogin( UserAccount userAccount, String value, boolean isAlternativeLogin )
  {
    if( isAlternativeLogin && (value == null || value.trim().length() == 0) )
    {
      return false;
    }

    GUID accountId = userAccount.getID();
    List<LoginSettings> logins = userAccount.getLoginSettingsFor( "system" );

    for( LoginSettings ls : logins )
    {
      String loginName = ls.getLoginID();
      if( normalizeForMap( value ).equals( normalizeForMap( loginName ) ) )
      {
        return false;
      }
    }

    if( isAlternativeLogin )
    {
      String username = normalizeForMap( value );
      if( userLogins.get( username ) != null )
      {
        return false;
      }
    }

    List<LoginSettings> settingsToAdd = new ArrayList<>();
    settingsToAdd.add( new LoginSettings( "system", value, null ) );
    List<LoginSettings> settingsToRemove = new ArrayList<>();
    UserManager.getInstance().updateLoginSettings( accountId, settingsToAdd, settingsToRemove );
    return true;

  }

  /**
   * Stores a picture as a square 300x300 PNG avatar. With update set, nothing is written if the
   * stored avatar has the same bytes, and a null image removes an existing avatar. Returns true
   * when the avatar was written or removed.
   */
  private boolean handleAvatarImage( GUID userAccountID, byte[] image, boolean update )
  {
    if( image != null )
    {
      try
      {
        ByteArrayInputStream bis = new ByteArrayInputStream( image );
        BufferedImage bImage = ImageIO.read( bis );
        // add subimage if image does not have a square form
        int height = bImage.getHeight();
        int width = bImage.getWidth();
        // Non-square images are cropped to a square first. A 300x400 portrait loses 100 rows, 33
        // of them at the top, keeping rows 33 to 332. A 400x300 landscape loses 50 columns on each
        // side.
        if( height != width )
        {
          if( height > width )
          {
            int diff = height - width;
            bImage = bImage.getSubimage( 0, diff / 3, width, height - diff );
          }
          else
          {
            int diff = width - height;
            bImage = bImage.getSubimage( diff / 2, 0, width - diff, height );
          }
        }
        // The crop is scaled and drawn into an ARGB image, so the PNG always has the same size.
        Image tmp = bImage.getScaledInstance( 300, 300, Image.SCALE_SMOOTH );
        bImage = new BufferedImage( 300, 300, BufferedImage.TYPE_INT_ARGB );

        Graphics2D g2d = bImage.createGraphics();
        g2d.drawImage( tmp, 0, 0, null );
        g2d.dispose();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write( bImage, "png", baos );

        image = baos.toByteArray();
        // Reading or comparing the old avatar may fail; the new one is then stored anyway.
        if( update )
        {
          try( InputStream avatarStream = UserManager.getInstance().getBinaryData( userAccountID,
                                                                                   UserAvatar.BINARYKEY_USERAVATAR ) )
          {
            if( avatarStream != null )
            {
              byte[] tocompare = IOFunctions.readBytes( avatarStream );
              if( Arrays.equals( image, tocompare ) )
              {
                return false;
              }
            }
          }
          catch( Exception e )
          {
            // to be ignored
          }
        }
      }
      catch( Exception e )
      {
        // If decoding fails, for example because ImageIO does not recognise the format, the error
        // is logged and the original bytes are stored as they are.
        logger.error( e );
      }

      logger.debug( "Change avatar image" );
      UserManager.getInstance()
                 .storeBinaryData( userAccountID, UserAvatar.BINARYKEY_USERAVATAR, new ByteArrayInputStream( image ),
                                   image.length );
      return true;
    }
    if( update )
    {
      try
      {
        try( InputStream avatarStream = UserManager.getInstance().getBinaryData( userAccountID,
                                                                                 UserAvatar.BINARYKEY_USERAVATAR ) )
        {
          // There is nothing to remove when no avatar is stored.
          if( avatarStream == null )
          {
            return false;
          }
          logger.debug( "Remove avatar image" );
          UserManager.getInstance().deleteBinaryData( userAccountID, UserAvatar.BINARYKEY_USERAVATAR );
          return true;
        }
      }
      catch( Exception e )
      {
        // to be ignored
      }
    }
    return false;
  }

  /**
   * Turns an imported string into the field's value type, and blank input gives null, meaning no
   * change. If the type's valueOf fails or gives null, the field definition's display value parser
   * is tried, so a value can also be matched by its display text.
   */
  private Object parseImportedStringForUserField( UserField<Object> field, String value )
  {
    if( value == null || value.trim().isEmpty() )
    {
      return null;
    }
    Object valueOf = null;
    try
    {
      valueOf = field.getFieldType().valueOf( value );
    }
    catch( RuntimeException numberformat )
    {
      HDLogger.debug( numberformat );
    }
    if( valueOf == null )
    {
      UserFieldDefinition<Object> def = UsersAndGroups.getUserFieldDefinitionByKey( field.getKey() );
      if( def != null )
      {
        return def.valueFromDisplayValue( value );
      }
    }
    return valueOf;
  }

  /**
   * Applies resource memberships matching the LDAP AD groups of the imported user.
   *
   * @param userData the user import data with AD groups and converted user account.
   * @return <code>true</code>, if a resource membership has been added/updated/removed.
   */
  private boolean applyAdGroupResourceMemberships( UserImportData userData )
  {
    // Only LDAP imports with a converted account and configured mappings change resource
    // memberships.
    if( !importConfigInfo.isLdap() || userData == null || userData.getAccount() == null )
    {
      return false;
    }
    List<UserImportAdGroupMapping> mappings = importConfigInfo.getAdGroupResourceMappings();
    if( mappings == null || mappings.isEmpty() )
    {
      return false;
    }

    // Maps resource GUID strings to "read" or "write" for the groups the user belongs to;
    // resources not listed are planned as unmatched.
    Map<String, String> desiredByGuid = resolveAdGroupResourceMemberships( mappings, userData.getLdapMemberOf() );
    Map<GUID, Set<MembershipType>> add = new LinkedHashMap<>();
    Map<GUID, Set<MembershipType>> remove = new LinkedHashMap<>();
    Set<String> configuredResources = new HashSet<>();
    // Resources are read through the recovery-enabled manager.
    UserGroupManager recovery = UserGroupManager.getRecoveryEnabledInstance();

    // Every resource named in any mapping is considered. That way memberships can also be removed
    // for users who are in none of the mapped groups.
    for( UserImportAdGroupMapping mapping : mappings )
    {
      if( mapping != null && mapping.getResourceMemberships() != null )
      {
        configuredResources.addAll( mapping.getResourceMemberships().keySet() );
      }
    }

    // Each resource is handled on its own. A bad GUID, an unknown, inactive or non-resource group,
    // or an unreadable membership only skips that resource with a warning.
    for( String guidString : configuredResources )
    {
      boolean validConfiguredType = false;
      for( UserImportAdGroupMapping mapping : mappings )
      {
        if( mapping == null || mapping.getResourceMemberships() == null )
        {
          continue;
        }
        for( Map.Entry<String, String> resourceEntry : mapping.getResourceMemberships().entrySet() )
        {
          String membershipType = resourceEntry.getValue();
          // A resource is handled only if at least one mapping gives it "read" or "write",
          // compared ignoring case.
          if( resourceEntry.getKey() != null
              && resourceEntry.getKey().equalsIgnoreCase( guidString )
              && ("read".equalsIgnoreCase( membershipType )
                  || "write".equalsIgnoreCase( membershipType )) )
          {
            validConfiguredType = true;
            break;
          }
        }
        if( validConfiguredType )
        {
          break;
        }
      }
      if( !validConfiguredType )
      {
        logger.warn( "LDAP AD-group mapping has no supported membership type for resource " + guidString + "; skipping" );
        continue;
      }
      GUID resourceID;
      try
      {
        resourceID = GUID.valueOf( guidString );
      }
      catch( RuntimeException ex )
      {
        logger.warn( "LDAP AD-group mapping contains invalid resource GUID " + guidString + "; skipping" );
        continue;
      }
      UserGroupInfo resource;
      try
      {
        resource = recovery.getGroup( resourceID );
      }
      catch( RuntimeException ex )
      {
        logger.warn( "LDAP AD-group mapping resource " + guidString + " could not be read; skipping: " + ex.getMessage() );
        continue;
      }
      // Only active groups of the resource type are changed.
      if( resource == null || !resource.isActive() || !HDUsersAndGroups.RESOURCE.equals( resource.getType() ) )
      {
        logger.warn( "LDAP AD-group mapping resource " + guidString + " is unknown, deactivated, or not a resource; skipping" );
        continue;
      }

      Set<MembershipType> current;
      try
      {
        current = resource.getMembershipTypes( userData.getAccount().getID() );
      }
      catch( RuntimeException ex )
      {
        logger.warn( "LDAP AD-group mapping membership for resource " + guidString + " could not be read; skipping: "
                     + ex.getMessage() );
        continue;
      }
      // Keys keep their configured case, so when the exact key misses, the lookup is retried
      // ignoring case.
      String desiredType = desiredByGuid.get( guidString );
      if( desiredType == null )
      {
        for( Map.Entry<String, String> desired : desiredByGuid.entrySet() )
        {
          if( desired.getKey() != null && desired.getKey().equalsIgnoreCase( guidString ) )
          {
            desiredType = desired.getValue();
            break;
          }
        }
      }
      if( desiredType != null && !"read".equalsIgnoreCase( desiredType )
          && !"write".equalsIgnoreCase( desiredType ) )
      {
        logger.warn( "LDAP AD-group mapping has unsupported membership type " + desiredType + " for resource " + guidString
                     + "; skipping" );
        continue;
      }
      // A null desired type means the user is in no group mapped to this resource; removal then
      // depends on the removeAdGroupResources option.
      ResourceMembershipPlan plan = planResourceMembershipChange( desiredType, current,
                                                                  importConfigInfo.isRemoveAdGroupResources() );
      if( !plan.getMembershipTypesToAdd().isEmpty() )
      {
        add.computeIfAbsent( resourceID, id -> new LinkedHashSet<>() ).addAll( plan.getMembershipTypesToAdd() );
      }
      // Whole-membership removal is recorded with an empty type set; otherwise only the listed
      // types are removed.
      if( plan.isRemoveWholeMembership() )
      {
        remove.put( resourceID, new HashSet<>() );
      }
      else if( !plan.getMembershipTypesToRemove().isEmpty() )
      {
        remove.computeIfAbsent( resourceID, id -> new LinkedHashSet<>() ).addAll( plan.getMembershipTypesToRemove() );
      }
    }

    // No update call is made when nothing needs to change.
    if( add.isEmpty() && remove.isEmpty() )
    {
      return false;
    }
    try
    {
      // All additions and removals for this user are sent in one call.
      UserGroupManager.getInstance().updateUserGroupMembership( userData.getAccount().getID(), add, remove );
      return true;
    }
    catch( RuntimeException ex )
    {
      logger.warn( "Could not update LDAP AD-group resource memberships for " + userData.getAccount().getID() + ": "
                   + ex.getMessage() );
      // The failure is wrapped so that update() rethrows it and the job is marked failed.
      throw new AdGroupResourceMembershipException( "Could not update LDAP AD-group resource memberships for "
                                                    + userData.getAccount().getID(), ex );
    }
  }

  /**
   * Decides the change for one resource. Wanting "write" adds write when there is no membership,
   * or adds write and removes read when only read exists. Wanting "read" adds read only when there
   * is no membership, so write is never downgraded. With no desired type and removeUnmatched set,
   * an existing membership is removed completely; every other case yields an empty plan.
   */
  static ResourceMembershipPlan planResourceMembershipChange( String desiredType, Set<MembershipType> currentTypes,
                                                              boolean removeUnmatched )
  {
    Set<MembershipType> membershipTypesToAdd = new LinkedHashSet<>();
    Set<MembershipType> membershipTypesToRemove = new LinkedHashSet<>();
    // A null or empty current set means the user has no membership.
    boolean hasCurrentMembership = currentTypes != null && !currentTypes.isEmpty();
    if( "write".equalsIgnoreCase( desiredType ) )
    {
      // Membership type keys are compared ignoring case.
      boolean hasWriteMembership = hasCurrentMembership
          && currentTypes.stream()
                         .anyMatch( type -> type != null && "write".equalsIgnoreCase( type.getKey() ) );
      if( !hasCurrentMembership )
      {
        membershipTypesToAdd.add( HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_WRITE );
      }
      else if( !hasWriteMembership )
      {
        // Upgrade read to write: add write and remove read in the same update.
        membershipTypesToAdd.add( HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_WRITE );
        if( currentTypes.stream().anyMatch( type -> type != null && "read".equalsIgnoreCase( type.getKey() ) ) )
        {
          membershipTypesToRemove.add( HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_READ );
        }
      }
    }
    else if( "read".equalsIgnoreCase( desiredType ) )
    {
      if( !hasCurrentMembership )
      {
        membershipTypesToAdd.add( HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_READ );
      }
    }
    else if( desiredType == null && removeUnmatched && hasCurrentMembership )
    {
      return new ResourceMembershipPlan( membershipTypesToAdd, membershipTypesToRemove, true );
    }
    return new ResourceMembershipPlan( membershipTypesToAdd, membershipTypesToRemove, false );
  }

  /**
   * Collects one type per resource key from the mappings whose group the user belongs to. Entries
   * with null keys, or with values other than read or write, are ignored. Returns an empty map
   * when either argument is null.
   */
  static Map<String, String> resolveAdGroupResourceMemberships( List<UserImportAdGroupMapping> mappings, Set<String> memberOf )
  {
    Map<String, String> desired = new LinkedHashMap<>();
    if( mappings == null || memberOf == null )
    {
      return desired;
    }

    for( UserImportAdGroupMapping mapping : mappings )
    {
      if( mapping == null || !matchesAdGroup( mapping.getGroup(), memberOf ) || mapping.getResourceMemberships() == null )
      {
        continue;
      }
      for( Map.Entry<String, String> resource : mapping.getResourceMemberships().entrySet() )
      {
        if( resource.getKey() == null || resource.getValue() == null
            || !"read".equalsIgnoreCase( resource.getValue() )
            && !"write".equalsIgnoreCase( resource.getValue() ) )
        {
          continue;
        }
        // Write is stronger than read, so a write mapping is never downgraded by a later read mapping.
        String old = desired.get( resource.getKey() );
        // Write wins regardless of order. If group A gives resource R "read" and group B gives it
        // "write", R ends as "write"; if write came first, a later read is not stored.
        if( old == null || "write".equalsIgnoreCase( resource.getValue() ) )
        {
          desired.put( resource.getKey(), resource.getValue() );
        }
      }
    }
    return desired;
  }

  /**
   * True when a memberOf value equals the configured group, ignoring case and surrounding spaces.
   * Also true when the configured value is not a full DN and its CN equals the value's CN. For
   * example, "Helpdesk Agents" matches "CN=Helpdesk Agents,OU=Groups,DC=example,DC=com".
   */
  static boolean matchesAdGroup( String configuredGroup, Set<String> memberOf )
  {
    if( configuredGroup == null || configuredGroup.trim().isEmpty() || memberOf == null )
    {
      return false;
    }
    String configured = configuredGroup.trim();
    String configuredLower = configured.toLowerCase( Locale.ROOT );
    String configuredCn = extractCn( configured );
    for( String value : memberOf )
    {
      if( value == null )
      {
        continue;
      }
      String candidate = value.trim();
      if( configuredLower.equals( candidate.toLowerCase( Locale.ROOT ) ) )
      {
        return true;
      }
      // A value needs both '=' and ',' to count as a full DN, and a full DN must match whole.
      // "CN=Agents" has no comma, so it is also compared by CN.
      boolean configuredFullDn = configured.indexOf( '=' ) >= 0 && configured.indexOf( ',' ) >= 0;
      if( configuredCn != null && !configuredFullDn && configuredCn.equalsIgnoreCase( extractCn( candidate ) ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the trimmed value of the first RDN of type cn, in the order LdapName.getRdns returns
   * them. A value that is not a valid DN, such as a plain group name, or a DN without cn is
   * returned whole, trimmed.
   */
  @SuppressFBWarnings(value = "LDAP_INJECTION", justification = "The LDAP name is only parsed for an in-memory comparison and is never used in an LDAP operation")
  private static String extractCn( String distinguishedName )
  {
    if( distinguishedName == null )
    {
      return null;
    }
    String value = distinguishedName.trim();
    try
    {
      LdapName ldapName = new LdapName( value );
      for( Rdn rdn : ldapName.getRdns() )
      {
        if( "cn".equalsIgnoreCase( rdn.getType() ) )
        {
          Object rdnValue = rdn.getValue();
          return rdnValue == null ? null : rdnValue.toString().trim();
        }
      }
    }
    catch( InvalidNameException ignore )
    {
      // not a valid DN; compare only the whole value
    }
    return value;
  }

  /**
   * Enters a new import data set in the list of non-importable data sets.
   *
   */
  private void bufferImportableData( String importName, UserImportData insertableUser, DataImportJob dataImportJob )
  {
    // Keeps a user held back for lack of licenses under its normalized username, so that delete()
    // can insert it later once licenses are free. handleNonImportableUser decides whether it still
    // fits the buffer.
    if( handleNonImportableUser( insertableUser, dataImportJob ) )
    {
      userLogins.put( normalizeForMap( insertableUser.getData( "Username" ) ), insertableUser );
    }
  }

  /**
   * Importable user configures, but can't been imported because of license numbers.
   *
   * @return <code>true</code> if the dataset is inserted in the list of non importable data set.
   */
  private boolean handleNonImportableUser( UserImportData possibleUser, DataImportJob dataImportJob )
  {
    // Each call counts one missing license, whether or not the user is buffered.
    dataImportJob.incrementMissingLicenseCount();
    // Free slots for this import are its active accounts minus the job's entries count. With 5
    // accounts and 3 entries that gives 2, so buffered counts 0, 1 and 2 are accepted, three users
    // in all.
    int currentAvailable = entrysPerImport.get( possibleUser.getImportKey() ) - dataImportJob.getEntriesCount();
    logger.debug( "User: " + possibleUser.getData( "Username" ) + " buffer data! Unknown Licence count "
                  + currentAvailable + " imported " + entrysPerImport.get( possibleUser.getImportKey() ) );
    if( bufferedData <= currentAvailable )
    {
      bufferedData++;
      return true;
    }
    return false;
  }

  /**
   * Gets <code>true</code> the user is also a non domain user.
   */
  protected boolean loginNotOfThisImport( String username )
  {
    // True when a domain is set and the name does not start with that domain in upper case.
    // delete() then only strips the import name from such a single-login user instead of
    // deactivating it.
    String domain = getDomain();
    return domain.length() > 0 && !username.startsWith( domain.toUpperCase() );
  }

  /**
   * Returns the data for a given Windows user name.<br>
   * (<b>Attention:</b> the user name is changed to upper case for compare. Usually, the Windows user names are not case sensitive!)
   */
  private UserImportData getUserDataByName( String name )
  {
    // Looks the name up in normalized form. On a miss with a domain set, it retries once with the
    // domain prefix removed, or added if absent: "DOM\USER1" is retried as "USER1", and "USER1" as
    // "DOM\USER1".
    String username = normalizeForMap( name );
    UserImportData theUser = userLogins.get( username );
    if( theUser == null )
    {
      String currentDomain = getDomain().toUpperCase();
      if( currentDomain.length() > 0 )
      {
        if( username.startsWith( currentDomain ) )
        {
          username = username.substring( currentDomain.length() );
        }
        else
        {
          username = uppercasePlusDomain( username );
        }
        theUser = userLogins.get( username );
      }
    }
    return theUser;
  }

  /**
   * Markiert die Benutzer der gegebenen Importkennung (siehe 'ImportName' in der Benutzerkonfiguration) als inaktiv, die in der Liste der
   * gegebenen Benutzer nicht enthalten sind
   */
  private void delete( DataImportJob dataImportJob, boolean supporterLoeschen, String importName ) throws SQLException
  {
    // Runs after all records. Users of this import that are still VALID were not seen in the
    // source and are deactivated. If deactivations freed licenses, buffered users are then
    // inserted or reactivated until the license maximum is reached.
    for( Map.Entry<String, UserImportData> e : userLogins.entrySet() )
    {
      // Benutzer dieses Imports, die in der Quelle nicht gefunden wurden, deaktivieren
      UserImportData currentUser = e.getValue();
      // Seen users of this import moved from VALID to IN_PROGRESS and possibly ALREADY_TREATED, so
      // only unseen ones are still VALID here.
      if( currentUser.getState() == ImportUserDataStates.VALID && importName.equals( currentUser.getImportKey() ) )
      {
        // Supporters are only deactivated when the supporterLoeschen option is set.
        if( !currentUser.isSupporter() || supporterLoeschen )
        {
          UserAccount userAccount = currentUser.getAccount();
          // An account whose only login lies outside this import's domain stays active; only its
          // import name is cleared.
          if( currentUser.getLoginCount() == 1 && loginNotOfThisImport( e.getKey() ) )
          {
            // remove the import name from the user
            MutableUserData userData = new MutableUserData();
            userData.put( importNameField, "" );
            UserManager.getInstance().updateUserData( userAccount.getID(), userData );
          }
          else
          {
            // The supervisor memberships loaded in fetchStartData are removed before the account
            // is deactivated.
            for( UserClassManager.SupervisorMemberShip sms : currentUser.getSupervisorMemberShips() )
            {
              UserClassManager.getInstance().removeSupervisorMemberShip( sms.getUserID(), sms.getTeamID() );
              dataImportJob.incrementDeletedSupervisorsCount();
            }
            UserManager.getInstance().setUserAccountInactive( userAccount.getID() );
            dataImportJob.incrementDeletedCount();
            userCount--;
            currentUser.setState( ImportUserDataStates.ALREADY_TREATED );
          }
        }
      }
    }
    if( dataImportJob.getEntriesDeleted() > 0 )
    {
      logger.info( "Von " + userCount + " Benutzern wurden " + dataImportJob.getEntriesDeleted() + " gelöscht!" );
      // The retry happens only when records failed, the license maximum is not -1 and the user
      // count is below it.
      if( dataImportJob.getEntriesError() > 0 && userCount < HdLicenseObserver.getMaxUsers()
          && HdLicenseObserver.getMaxUsers() != -1 )
      {
        // import delayed user import data
        for( Map.Entry<String, UserImportData> e : userLogins.entrySet() )
        {
          UserImportData currentUser = e.getValue();
          if( currentUser.getState() == ImportUserDataStates.UNKNOWN || currentUser.getState() == ImportUserDataStates.INACTIVE_FOUND )
          {
            try
            {
              if( currentUser.getState() == ImportUserDataStates.UNKNOWN )
              {
                insert( dataImportJob, importName, currentUser );
                currentUser = userLogins.get( e.getKey() );
              }
              else if( currentUser.getState() == ImportUserDataStates.INACTIVE_FOUND )
              {
                reaktivieren( dataImportJob, importName, currentUser );
              }
            }
            catch( AdGroupResourceMembershipException ex )
            {
              recordAdGroupMembershipFailure( dataImportJob, ex );
            }
            // Each buffered user that was handled gives back one missing license count.
            if( currentUser.getState() == ImportUserDataStates.ALREADY_TREATED )
            {
              dataImportJob.decrementMissingLicenseCount();
            }
            // Stops once the user count reaches the license maximum.
            if( userCount == HdLicenseObserver.getMaxUsers() )
            {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Syncs supervisor memberships with the Supervisor value, a list of user group names split by
   * ';' or ','. Listed groups are added with this import as source, and memberships of this import
   * for groups no longer listed are removed. Unknown group names are skipped. With "Sales;Support"
   * and existing memberships Sales and Admin from this import, Sales is kept, Support added and
   * Admin removed.
   */
  private void handleSupervisedGroups( DataImportJob dataImportJob, String importName, UserImportData currentUser )
  {
    String supervisionGroup = currentUser.getData( "Supervisor" );
    // Runs when hasSupervisorData reports supervisor data or the source value has content. An
    // emptied value can therefore still remove this import's memberships.
    if( currentUser.hasSupervisorData() || FieldImportRules.hasContent( supervisionGroup ) )
    {
      if( supervisionGroup != null && supervisionGroup.length() > 0 )
      {
        StringTokenizer tokens = new StringTokenizer( supervisionGroup, ";," );
        while( tokens.hasMoreTokens() )
        {
          String token = tokens.nextToken();
          int bgrID = benutzergruppen.get( token.trim().toLowerCase() );
          if( bgrID > -1 )
          {
            List<UserClassManager.SupervisorMemberShip> smsList = currentUser.getSupervisorMemberShips();
            Optional<UserClassManager.SupervisorMemberShip> findFirst = smsList.stream()
                                                                               .filter( s -> s.getTeamID() == bgrID
                                                                                             && s.getUserID() == currentUser.getId() )
                                                                               .findFirst();
            if( findFirst.isPresent() )
            {
              UserClassManager.SupervisorMemberShip sms = findFirst.get();
              // An existing membership without a source is taken over by this import.
              if( !importName.equals( sms.getSource() ) && (sms.getSource() == null || sms.getSource().length() == 0) )
              {
                // Source verändern
                UserClassManager.getInstance().addOrUpdateSupervisorMemberShip( currentUser.getId(), bgrID, importName );
              }
              logger.debug( "User " + currentUser.getId() + " is already supervisor from usergroup " + token );
              // The matched membership is dropped from the list the removal loop below walks, so
              // it is kept.
              smsList.remove( sms );
            }
            else
            {
              logger.info( "Add User " + currentUser.getId() + " as supervisor to usergroup " + token );
              UserClassManager.getInstance().addOrUpdateSupervisorMemberShip( currentUser.getId(), bgrID, importName );
              dataImportJob.incrementAddedSuperviorsCount();
            }
          }
        }
      }
      // Only memberships whose source is this import are removed; others stay.
      for( UserClassManager.SupervisorMemberShip sms : currentUser.getSupervisorMemberShips() )
      {
        if( importName.equals( sms.getSource() ) )
        {
          logger.info( "Remove User " + currentUser.getId() + " as supervisor from usergroup " + sms.getTeamID() );
          UserClassManager.getInstance().removeSupervisorMemberShip( sms.getUserID(), sms.getTeamID() );
          dataImportJob.incrementDeletedSupervisorsCount();
        }
      }
    }
  }

  /**
   * Benutzer hinzufügen
   */
  private void insert( DataImportJob dataImportJob, String importName, UserImportData bufferedData )
  {
    // Creates a new account with the default location and group, the mapped fields, the default
    // language, the import name and a system login. It then adds the picture, AD group
    // memberships, supervisor groups and the alternative login. The data is stored under the new
    // login and marked treated.
    MutableUserData userData = new MutableUserData();
    userData.put( UserManager.getInstance().getField( "location" ), standardGeb );
    userData.put( UserManager.getInstance().getField( "groupid" ), standardBenGr );
    String secondLogin = null;
    for( Map.Entry<String, String> entry : bufferedData.getDataEntrySet() )
    {
      String value = entry.getValue();
      String targetKey = entry.getKey();
      // Empty values are skipped. Location and group names become ids, and Username is used only
      // as the login.
      if( value != null && value.length() > 0 )
      {
        if( "location".equals( targetKey ) )
        {
          userData.put( HDUsersAndGroups.FIELD_LOCATION_ID, getGebID( value ) );
        }
        else if( "groupid".equals( targetKey ) )
        {
          userData.put( HDUsersAndGroups.FIELD_CLASS_ID, getBgrID( value ) );
        }
        else if( "SecondUsername".equals( targetKey ) )
        {
          secondLogin = value;
        }
        else if( !"Username".equals( targetKey ) && !"Supervisor".equals( targetKey )
                 && !isCompletelyHiddenUserField( targetKey ) )
        {
          UserField<Object> field = resolveUserFieldForImport( targetKey );
          if( field != null )
          {
            try
            {
              Object typedValue = parseImportedStringForUserField( field, value );
              if( typedValue != null )
              {
                userData.put( field, typedValue );
              }
            }
            catch( Exception ex )
            {
              logger.warn( "User import insert: cannot convert value for field " + targetKey + ": " + ex.getMessage() );
            }
          }
        }
      }
    }
    userData.put( HDFieldLocator.<String>getUserFieldForDBKey( "SprID" ), standardSprache );
    userData.put( HDFieldLocator.<String>getUserFieldForDBKey( "ImpName" ), importName );

    // The login is stored with the domain added and in upper case, so with domain DOM, "user1"
    // becomes "DOM\USER1". userLogins gets the same key, so later records with that name are
    // found.
    String normalizedUsername = plusDomain( bufferedData.getData( "Username" ) ).toUpperCase();
    LoginSettings loginSettings = new LoginSettings( "system", normalizedUsername, null );

    // create user account
    UserAccount userAccount = UserManager.getInstance().createUserAccount( UserAccountType.Standard, userData, loginSettings );

    if( importConfigInfo.isPictureImport() )
    {
      handleAvatarImage( userAccount.getID(), bufferedData.getImageData(), false );
    }

    // The account is set before applyAdGroupResourceMemberships, which needs it.
    bufferedData.setAccount( userAccount );

    applyAdGroupResourceMemberships( bufferedData );
    userCount++;
    dataImportJob.incrementAddedCount();
    if( supervisorDaten )
    {
      handleSupervisedGroups( dataImportJob, importName, bufferedData );
    }
    // The alternative login is added once the account exists; an empty one is skipped.
    handleSystemLogin( userAccount, secondLogin, true );
    bufferedData.setState( ImportUserDataStates.ALREADY_TREATED );
    userLogins.put( normalizedUsername, bufferedData );
    dataImportJob.incrementImportedCount();
  }

  /**
   * Gibt die ID der gebene Lokation zurück. Legt die Lokation an, wenn sie nicht existiert.
   */
  private int getGebID( String name )
  {
    // Names are matched in lower case. An unknown one (-1) is created and cached; if creation
    // fails, the default location is used.
    int id = locations.get( name.toLowerCase() );

    if( id == -1 )
    {
      try
      {
        id = LocationManager.getInstance().add( new LocationVO( -1, name, null, null, null, 0, false ) );
        locations.put( name.toLowerCase(), id );
      }
      catch( SQLException sql )
      {
        logger.error( sql );
        return standardGeb;
      }
      locationInsertCounter++;
      return id;
    }
    return id;
  }

  /**
   * Gibt die ID der gebene Benutzergruppe zurück. Legt die Benutzergruppe an, wenn sie nicht existiert.
   */
  private int getBgrID( String name )
  {
    // Same as getGebID, but for user groups; on failure the default group 0 is used.
    int id = benutzergruppen.get( name.toLowerCase() );
    if( id == -1 )
    {
      try
      {
        id = UserClassManager.getInstance().add( new UserClassVO( -1, name, 0, 0, false ) );
        benutzergruppen.put( name.toLowerCase(), id );
      }
      catch( SQLException sql )
      {
        logger.error( sql );
        return standardBenGr;
      }
      bgrInsertCounter++;
      return id;
    }
    return id;
  }

  /**
   * prüft, ob dieser importierte Benutzer angelegt oder gesperrt werden muss.
   */
  private UserImportData checkAvailability( String importKey, String username )
  {
    // Returns the import data for a username, with a state that decides what happens to it, or
    // null for an empty name.
    if( username == null || username.length() == 0 )
    {
      return null;
    }
    // An unknown name gets new data for this import, marked NOT_RELEVANT unless alle is set.
    UserImportData theUser = getUserDataByName( username );
    if( theUser == null )
    {
      // User fehlt und muß angelegt werden
      theUser = new UserImportData( importKey );
      if( !importConfigInfo.isAlle() )
      {
        theUser.setState( ImportUserDataStates.NOT_RELEVANT );
      }
    }
    else if( !importKey.equals( theUser.getImportKey() ) && FieldImportRules.hasContent( theUser.getImportKey() )
             || theUser.getState() != ImportUserDataStates.VALID )
    {
      // A VALID user owned by another import is left alone.
      if( FieldImportRules.hasContent( theUser.getImportKey() ) && !importKey.equals( theUser.getImportKey() )
          && theUser.getState() == ImportUserDataStates.VALID )
      {
        theUser.setState( ImportUserDataStates.NOT_RELEVANT );
      }
      else if( theUser.getState() != ImportUserDataStates.IN_PROGRESS && theUser.getState() != ImportUserDataStates.ALREADY_TREATED )
      {
        // An inactive user becomes INACTIVE_FOUND, to be reactivated, only when the reaktivieren
        // option is set.
        if( theUser.getState() == ImportUserDataStates.INACTIVE )
        {
          if( importConfigInfo.isReaktivieren() )
          {
            theUser.setState( ImportUserDataStates.INACTIVE_FOUND );
          }
          else
          {
            theUser.setState( ImportUserDataStates.NOT_RELEVANT );
          }
        }
      }
      else
      {
        // A user already IN_PROGRESS or ALREADY_TREATED in this run was seen before, so this
        // record is a DUPLICATE.
        theUser.setState( ImportUserDataStates.DUPLICATE );
      }
    }
    else
    {
      // A VALID user of this import, or one with no import key, becomes IN_PROGRESS and will be
      // updated.
      theUser.setState( ImportUserDataStates.IN_PROGRESS );
    }
    return theUser;
  }

  /**
   * Gets if the import data is processed.
   *
   * @param currentUser the import data of the user
   * @return <code>true</code>, wenn Daten in iNethelp zu bearbeiten sind.
   */
  private boolean neededForImport( UserImportData currentUser )
  {
    // Only the states that lead to an update, insert or reactivation pass.
    return currentUser != null && (currentUser.getState() == ImportUserDataStates.IN_PROGRESS
                                   || currentUser.getState() == ImportUserDataStates.UNKNOWN
                                   || currentUser.getState() == ImportUserDataStates.INACTIVE_FOUND);
  }

  /**
   * Gets if the import user data is used for the import.
   *
   * @return <code>true</code>, wenn er dazugehört
   */
  private boolean relevantForImport( UserImportData currentUser, DataImportJob dataImportJob )
  {
    boolean neededForImport;
    // Every source record is counted, even unmatched ones.
    dataImportJob.incrementDataCount();
    if( currentUser == null )
    {
      logger.debug( "No user data available for the current source record." );
      neededForImport = false;
    }
    else
    {
      logger.debug( currentUser );
      neededForImport = neededForImport( currentUser );
      if( currentUser.getState() == ImportUserDataStates.DUPLICATE )
      {
        dataImportJob.incrementDuplicatesCount();
      }
    }
    return neededForImport;
  }

  /**
   * Read data fields from a external database. The fields in a property item of a UserImportConfigInfo are defined with the field
   * mapping of the user import: Key is the Username, secondUsername or the user field name, the value is the mapped external field
   * name. The values of the current row are added to the import data of the found or new user.
   *
   * @return the bufferData
   */
  private UserImportData readUserData( String importKey, String usernameKey, String alternativeUsernameKey, ResultSet rs )
  throws SQLException
  {
    // Falls back to the alternative login column only when the main one is empty.
    String uName = rs.getString( usernameKey );
    if( (uName == null || uName.length() == 0) && alternativeUsernameKey != null && alternativeUsernameKey.length() > 0 )
    {
      uName = rs.getString( alternativeUsernameKey );
    }
    UserImportData currentUser = checkAvailability( importKey, uName );
    // Duplicates are returned without reading their fields.
    if( currentUser != null && currentUser.getState() != ImportUserDataStates.DUPLICATE )
    {
      for( FieldRead fr : fieldReads )
      {
        try
        {
          currentUser.addData( fr.targetKey, jdbcResultValueToImportString( rs, fr.sourceColumn ) );
        }
        catch( Throwable e )
        {
          // A failing column is logged and skipped, and the other fields of the row are still
          // read.
          logUserDataReadFailure( uName, e );
        }
      }
      // username valid?
      FieldImportRules.areUserNamesValid( importConfigInfo, currentUser );
    }
    return currentUser;
  }

  private String jdbcResultValueToImportString( ResultSet rs, String sourceColumn )
  {
    try
    {
      // Converts one column to text. Null becomes "", a java.util.Date (including its SQL
      // subclasses) or a LocalDateTime becomes epoch milliseconds, and anything else its trimmed
      // string. LocalDateTime is read in the system default zone.
      Object obj = rs.getObject( sourceColumn );
      if( obj == null )
      {
        return "";
      }
      if( obj instanceof Date )
      {
        return String.valueOf( ((Date)obj).getTime() );
      }
      if( obj instanceof LocalDateTime )
      {
        return String.valueOf( ((LocalDateTime)obj).atZone( ZoneId.systemDefault() ).toInstant().toEpochMilli() );
      }
      return obj.toString().trim();
    }
    catch( SQLException sqlEx )
    {
      // If getObject fails, the driver's getString is tried, and the value is "" only when that
      // fails too.
      try
      {
        String s = rs.getString( sourceColumn );
        return s == null ? "" : s;
      }
      catch( SQLException ex2 )
      {
        logger.warn( "User import JDBC: cannot read column " + sourceColumn + ": " + ex2.getMessage() );
        return "";
      }
    }
  }

  /**
   * Read data fields from a LDAP/AD. The fields in a property item of a UserImportConfigInfo are defined with the field mapping of the
   * user import: Key is the Username, secondUsername or the user field name, the value is the mapped external field name.
   * The values of the search result are added to the import data of the found or new user.
   *
   * @return the bufferData
   */
  private UserImportData readUserData( String importKey, String usernameKey, String alternativeUsernameKey, Attributes attrs,
                                       SearchResult sr )
  {
    Attribute attr;
    UserImportData theUser = null;
    String username = null;
    try
    {

      // Builds import data from one LDAP entry, trying the main name first. The alternative name
      // is used when it resolves to an existing account, or when there was no main name. Returns
      // null when no name resolves or on any error, which is logged.
      attr = attrs.get( usernameKey );
      if( attr != null )
      {
        username = attr.get().toString();
        theUser = checkAvailability( importKey, username );
      }
      if( alternativeUsernameKey != null && alternativeUsernameKey.length() > 0
          && (theUser == null || theUser.getAccount() == null) )
      {
        attr = attrs.get( alternativeUsernameKey );
        if( attr != null )
        {
          String alternativeUsername = attr.get().toString();
          UserImportData alternativeUser = checkAvailability( importKey,
                                                              alternativeUsername );
          if( alternativeUser != null && alternativeUser.getAccount() != null )
          {
            theUser = alternativeUser;
            username = alternativeUsername;
          }
          else if( StringFunctions.isEmpty( username ) )
          {
            username = alternativeUsername;
          }
        }
      }
      if( theUser == null )
      {
        return null;
      }
      String str;
      for( FieldRead fr : fieldReads )
      {
        // dnX stands for the entry's name, extended by the base context when spezialDNadd is set.
        if( needSpezialDN && "dnX".equals( fr.sourceColumn ) )
        {
          if( spezialDNadd == null )
          {
            str = sr.getName();
          }
          else
          {
            str = sr.getName() + spezialDNadd;
          }
        }
        else
        {
          attr = attrs.get( fr.sourceColumn );
          if( attr != null )
          {
            str = attr.get().toString();
            // Values are passed through LdapFormatHandler together with the source attribute name,
            // which may turn date values into longs.
            str = LdapFormatHandler.handleLdapFormatWithDateAsLong( fr.sourceColumn, str );
          }
          else
          {
            str = "";
          }
        }
        theUser.addData( fr.targetKey, str );
      }

      // memberOf is read only when mappings are configured; if the entry lacks the attribute,
      // setLdapMemberOf is not called.
      if( importConfigInfo.getAdGroupResourceMappings() != null && !importConfigInfo.getAdGroupResourceMappings().isEmpty() )
      {
        attr = attrs.get( LDAP_MEMBER_OF_ATTRIBUTE );
        if( attr == null )
        {
          attr = attrs.get( LDAP_MEMBER_OF_ATTRIBUTE.toLowerCase( Locale.ROOT ) );
        }
        if( attr != null )
        {
          Set<String> memberOfValues = new LinkedHashSet<>();
          NamingEnumeration<?> values = attr.getAll();
          try
          {
            while( values.hasMore() )
            {
              Object value = values.next();
              if( value != null )
              {
                memberOfValues.add( value.toString() );
              }
            }
          }
          finally
          {
            try
            {
              values.close();
            }
            catch( NamingException ignore )
            {
            }
          }
          theUser.setLdapMemberOf( memberOfValues );
        }
      }

      // username valid?
      FieldImportRules.areUserNamesValid( importConfigInfo, theUser );

      // The picture is only read for records that will be processed.
      if( neededForImport( theUser ) && importConfigInfo.isPictureImport() )
      {
        attr = attrs.get( photoAttribute );
        if( attr != null )
        {
          Object obj = attr.get();
          // The photo attribute is expected to hold binary data.
          byte[] imageData = (byte[])obj;
          theUser.setImageData( imageData );
        }
      }
      return theUser;
    }
    catch( Throwable e )
    {
      logUserDataReadFailure( username, e );
    }
    return null;
  }

  /**
   * Set various class fields for the import. Selects the import attributes for recording user data in memory. Determines the import
   * key and the mapping schema from the user configuration.
   *
   */
  private void setImportOptions( boolean ldap ) throws SQLException, IllegalStateException
  {
    Map<String, String> map;
    String alt;
    String supervisorColumn;
    // The flags are reset, so settings from an earlier run of the same instance do not carry over.
    photoAttribute = null;
    userAccountControlAvailable = false;
    userHideFromListAvailable = false;

    String primaryUsername = importConfigInfo.getUsernameColumn();
    // A username column is required; without it the import fails at once.
    if( primaryUsername == null || primaryUsername.length() == 0 )
    {
      throw new IllegalStateException( MSG.getMsg( "dataImport.userImport.noUserReference" ) );
    }

    effectiveUsernameSource = !StringFunctions.isEmpty( importConfigInfo.getDefaultSnColumn() )
        ? importConfigInfo.getDefaultSnColumn()
        : primaryUsername;
    alt = importConfigInfo.getAlternativeUsernameColumn();
    effectiveAlternativeUsernameSource = alt != null ? alt : "";

    fieldReads.clear();
    fieldReads.add( new FieldRead( "Username", effectiveUsernameSource ) );
    if( effectiveAlternativeUsernameSource.length() > 0 )
    {
      fieldReads.add( new FieldRead( "SecondUsername", effectiveAlternativeUsernameSource ) );
    }

    map = importConfigInfo.getUserFieldMapping();

    // Sorting by target key, ignoring case, gives a fixed read order independent of the map's
    // iteration order.
    ArrayList<Map.Entry<String, String>> ordered = new ArrayList<>( map.entrySet() );
    ordered.sort( Map.Entry.<String, String>comparingByKey( String.CASE_INSENSITIVE_ORDER ) );
    for( Map.Entry<String, String> e : ordered )
    {
      String target = e.getKey();
      String src = e.getValue();
      // Username, SecondUsername and Supervisor are added separately. Completely hidden fields and
      // empty sources are never read.
      if( target == null || src == null || src.isEmpty() || "Username".equals( target ) || "SecondUsername".equals( target )
          || "Supervisor".equals( target ) || isCompletelyHiddenUserField( target ) )
      {
        continue;
      }
      fieldReads.add( new FieldRead( target, src ) );
    }
    // A dedicated supervisor column takes precedence over a "Supervisor" entry in the field
    // mapping.
    supervisorColumn = importConfigInfo.getSupervisorColumn();
    if( supervisorColumn == null || supervisorColumn.isEmpty() )
    {
      String supervisorFromMap = map.get( "Supervisor" );
      if( supervisorFromMap != null && !supervisorFromMap.isEmpty() )
      {
        supervisorColumn = supervisorFromMap;
      }
    }
    supervisorDaten = supervisorColumn != null && supervisorColumn.length() > 0;
    if( supervisorDaten )
    {
      fieldReads.add( new FieldRead( "Supervisor", supervisorColumn ) );
    }

    // dnX is not a real attribute; it is computed from the search result name only.
    needSpezialDN = fieldReads.stream().anyMatch( read -> "dnX".equals( read.sourceColumn ) );

    // A linked set removes duplicate sources while keeping the read order.
    LinkedHashSet<String> attrs = new LinkedHashSet<>();
    for( FieldRead fr : fieldReads )
    {
      if( !"dnX".equals( fr.sourceColumn ) )
      {
        attrs.add( fr.sourceColumn );
      }
    }

    if( ldap )
    {
      if( importConfigInfo.getAdGroupResourceMappings() != null && !importConfigInfo.getAdGroupResourceMappings().isEmpty() )
      {
        attrs.add( LDAP_MEMBER_OF_ATTRIBUTE );
      }
      LdapConnectionInfo ldapConn = getCurrentLdapConnectionInfo();
      Vector<String> data = new Vector<>();
      try
      {
        // The attribute scan, cached for a short time, tells which optional attributes the
        // directory offers. A failed scan is only logged, and the import continues without them.
        getLdapAttributs( data, ldapConn, "organizationalPerson", importConfigInfo.isUseUserSyntax(),
                          importConfigInfo.getUserSyntax() );
        if( data.contains( "userAccountControl" ) )
        {
          attrs.add( "userAccountControl" );
          userAccountControlAvailable = true;
        }
        if( data.contains( "msExchHideFromAddressLists" ) && importConfigInfo.isUseHideFromAddresslists() )
        {
          attrs.add( "msExchHideFromAddressLists" );
          userHideFromListAvailable = true;
        }
        if( importConfigInfo.isPictureImport() )
        {
          // LDAP Attribut für Bildimport verfügbar?
          if( data.contains( "jpegPhoto" ) )
          {
            attrs.add( "jpegPhoto" );
            photoAttribute = "jpegPhoto";
          }
          // thumbnailPhoto wins over jpegPhoto when both exist.
          if( data.contains( "thumbnailPhoto" ) )
          {
            attrs.add( "thumbnailPhoto" );
            photoAttribute = "thumbnailPhoto";
          }
          // Without a photo attribute, picture import is switched off on the configuration object
          // itself.
          if( importConfigInfo.isPictureImport() && photoAttribute == null )
          {
            importConfigInfo.setPictureImport( false );
          }
        }
      }
      catch( NamingException e )
      {
        logger.error( e );
      }
    }
    logger.debug( "LDAP key attributes available: msExchHideFromAddressLists " + userHideFromListAvailable
                  + "  userAccountControl " + userAccountControlAvailable + "  Photo attribute: " + photoAttribute );
    // Array initialisieren
    attrListe = attrs.toArray( new String[attrs.size()] );
    // Fails the setup when no column is left to read.
    if( attrListe.length == 0 )
    {
      throw new IllegalStateException( "Keine Attribute für den Import ausgewählt!" );
    }
  }

  /**
   * True only for fields whose definition is COMPLETELY_HIDDEN; unknown keys give false.
   */
  private boolean isCompletelyHiddenUserField( String targetKey )
  {
    if( targetKey == null )
    {
      return false;
    }

    UserFieldDefinition<Object> definition = UsersAndGroups.getUserFieldDefinitionByKey( targetKey );
    return definition != null && definition.getVisibility() == UF_Visibility.COMPLETELY_HIDDEN;
  }

  /**
   * Tries the database key first, then the user manager's field key. Returns null when neither
   * knows the key.
   */
  private UserField<Object> resolveUserFieldForImport( String targetKey )
  {
    try
    {
      return HDFieldLocator.getUserFieldForDBKey( targetKey );
    }
    catch( IllegalArgumentException ex )
    {
      try
      {
        return UserManager.getInstance().getField( targetKey );
      }
      catch( Exception e2 )
      {
        logger.warn( "No user field for import key " + targetKey + ": " + e2.getMessage() );
        return null;
      }
    }
  }

  /**
   * Loads the per-run lookup tables: all accounts with a system login and the active accounts per
   * import key. When needed, it also loads location names, user group names and supervisor
   * memberships.
   */
  private void fetchStartData( UserManager manager, String currentImpName ) throws SQLException
  {
    List<LocationVO> locationVOs;
    String name;
    entrysPerImport = new StringIntHashMap();

    // Besitzer von Benutzername zu ID
    userLogins = new HashMap<>();

    importNameField = manager.getField( "importname" );
    AndSearchExpression and = new AndSearchExpression();
    SearchCondition condition = new SearchCondition( "loginsettings", SearchCondition.SearchTermOperator.GT, "" );
    and.add( condition );
    // Each account is registered through handleData.
    List<UserIterator.AccountLogins> accountLoginsList = new UserIterator().getUserSystemLogins( manager, and );
    for( UserIterator.AccountLogins accountLogins : accountLoginsList )
    {
      handleData( accountLogins );
    }

    standardSprache = "xx";

    // New users get the location field's default value unless the import maps a location.
    standardGeb = HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue();
    if( !StringFunctions.isEmpty( importConfigInfo.getUserFieldMapping().get( "location" ) ) )
    {
      locations = new StringIntHashMap();
      locationVOs = LocationManager.getInstance().getAll( false );
      for( LocationVO locationVO : locationVOs )
      {
        name = locationVO.getDisplayValue();
        if( name != null )
        {
          locations.put( name.toLowerCase(), locationVO.getId() );
        }
      }
      // "" maps to the default location, so an empty name resolves without creating one.
      locations.put( "", standardGeb );
    }
    else
    {
      locations = null;
    }
    // Group names are needed both for the group mapping and for supervisor groups.
    if( StringFunctions.isEmpty( importConfigInfo.getUserFieldMapping().get( "groupid" ) ) && !supervisorDaten )
    {
      benutzergruppen = null;
    }
    else
    {
      benutzergruppen = new StringIntHashMap();
      List<UserClassVO> usergroupVOs = UserClassManager.getInstance().getAll( false );
      for( UserClassVO usergroupVO : usergroupVOs )
      {
        name = usergroupVO.getDisplayValue();
        if( name != null )
        {
          benutzergruppen.put( name.toLowerCase(), usergroupVO.getId() );
        }
      }
      benutzergruppen.put( "", 0 );
    }
    if( supervisorDaten )
    {
      // Supervisor memberships are reloaded and attached to the import data of the first system
      // login found for each user. handleSupervisedGroups and delete() then compare against them.
      UserClassManager.getInstance().reloadFromDatabase();
      List<UserClassManager.SupervisorMemberShip> memberShips = UserClassManager.getInstance().getAllSupervisorMemberShips();
      for( UserClassManager.SupervisorMemberShip sms : memberShips )
      {
        UserAccount ua = HDUsersAndGroups.getUserAccountSave( sms.getUserID() );
        for( LoginSettings login : ua.getLoginSettings() )
        {
          if( "system".equals( login.getLoginSource() ) )
          {
            UserImportData uds = getUserDataByName( login.getLoginID() );
            if( uds != null )
            {
              uds.addSupervisorDataSet( sms );
              break;
            }
          }
        }
      }
    }
    standardBenGr = 0;
  }

  /**
   * Adds the user data to a map for reading.
   * 
   * @param accountLogins a set of data delivered from database.
   */
  public void handleData( UserIterator.AccountLogins accountLogins )
  {
    // Creates import data for one account and registers it under each of its normalized system
    // logins, all sharing the same data. Active accounts are counted per import key, starting at 1
    // for a new key.
    UserAccount userAccount = accountLogins.getUserAccount();
    List<UserIterator.LoginData> systemLogins = accountLogins.getSystemLogins();
    UserImportData currentUser = new UserImportData( userAccount, userAccount.getValue( importNameField ), systemLogins.size() );
    // aktive Benutzer je Importkennung zählen
    if( userAccount.isActive() && currentUser.getImportKey() != null && currentUser.getImportKey().length() > 0 )
    {
      int count = entrysPerImport.get( currentUser.getImportKey() );
      if( count == -1 )
      {
        count = 1;
      }
      else
      {
        count++;
      }
      entrysPerImport.put( currentUser.getImportKey(), count );
    }
    // The active user count is taken from the license observer, once per account.
    userCount = HdLicenseObserver.getCurrentActiveUserCount();
    if( systemLogins.size() > 0 )
    {
      for( UserIterator.LoginData systemLogin : systemLogins )
      {
        userLogins.put( systemLogin.getNormalizedUserName(), currentUser );
      }
    }
    else
    {
      // Accounts without a system login are kept under "UsrID" plus their id.
      userLogins.put( "UsrID" + currentUser.getId(), currentUser );
    }
  }

  /**
   * Convert the user name to upper case and replaces the '/' to '\'.
   * 
   * @param userName the user name
   * @return upper case windows user name.
   */
  private String normalizeForMap( String userName )
  {
    // For example, "dom/user1" becomes "DOM\USER1".
    return userName.toUpperCase().replace( '/', '\\' );
  }

  /**
   * Returns false if any character is below space other than line feed and carriage return, so a
   * tab also fails.
   */
  private static boolean testStringChars( String data )
  {
    for( int i = 0; i < data.length(); i++ )
    {
      if( data.charAt( i ) < ' ' )
      {
        if( data.charAt( i ) != '\n' && data.charAt( i ) != '\r' )
        {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Ermittelt alle verfügbaren, für einen Import taugliche Attribute von LDAP-Benutzern.
   */
  @SuppressFBWarnings(value = "LDAP_INJECTION", justification = "The LDAP statement is created internally")
  public static void getLdapAttributs( Vector<String> attibutesBuffer, LdapConnectionInfo ldapConnectionInfo,
                                       String objectClass, boolean useUserSyntax, String userSyntax ) throws NamingException
  {
    // puffern
    ArrayList<String> attributes;
    // Finds the attributes suited to an import by reading every entry the search returns with all
    // attributes and gathering statistics per attribute. Non-main attributes are dropped when they
    // contain control characters, hold several values, or when every preview value starts with the
    // same bracket. Picture attributes are dropped when almost no entry has them. The result is
    // cached statically for ten seconds per key and appended to the caller's vector.
    String dataBufferKey = ldapConnectionInfo.getHost() + ldapConnectionInfo.getSearchContext() + objectClass
                           + (useUserSyntax ? userSyntax : "");
    if( bufferdAttributes != null && dataBufferKey.equals( bufferKey )
        && lastRequested > System.currentTimeMillis() - ATTRIBUTE_BUFFER_TIME )
    {
      attributes = bufferdAttributes;
    }
    else
    {
      attributes = new ArrayList<>();
      boolean foundDN = false;
      String[] searchItems;
      if( useUserSyntax && userSyntax != null && !userSyntax.isEmpty() )
      {
        searchItems = getUserDefinedSyntax( userSyntax );
      }
      else
      {
        // Without a user syntax, the filter is objectClass equal to the given class, defaulting to
        // organizationalPerson.
        searchItems = new String[]{ "objectClass="
                                    + (objectClass != null && !objectClass.isEmpty() ? objectClass
                                                                                                             : "organizationalPerson") };
      }
      StringIntHashMap mainAttributes = new StringIntHashMap();
      // Main attributes listed by initLDAPmainAttributes are exempt from the control character,
      // multi-value and bracket filters.
      LdapUtilities.initLDAPmainAttributes( mainAttributes );
      int count = 0;
      String attrValue = null;
      NamingEnumeration<SearchResult> enumeration;
      // A null attribute list asks the server for all attributes of each entry.
      final String[] attrListeull = null; // Null, um alle Attribute des LDAP zu bekommen
      String[] previewVals;
      // Per attribute, the statistics hold: [0] entries having it, [1] total values, [2] entries
      // with several values, [3] total text length, [4] values with control characters and [5]
      // previews collected, at most ten.
      CIHashMap columnStatistik = new CIHashMap();
      int[] statistics;
      Hashtable<String, String[]> columnPreview = new Hashtable<>();
      enumeration = null;
      String additional;
      DirContext ctx = LdapUtilities.getDirContext( ldapConnectionInfo );
      String[] searchContextValues = LdapUtilities.getSearchContext( ctx, ldapConnectionInfo.getSearchContext() );
      for( String searchContext : searchContextValues )
      {
        if( searchContext.length() > 0 )
        {
          additional = "," + searchContext;
        }
        else
        {
          additional = null;
        }
        for( String searchItem : searchItems )
        {
          logger.debug( "Suche: " + searchItem );

          try
          {
            boolean searchSuccess = true;
            try
            {
              enumeration = ctx.search( searchContext, searchItem,
                                        LdapUtilities.getSearchControls( attrListeull ) );
              // A search that throws or finds nothing skips this filter.
              searchSuccess = enumeration.hasMore();
            }
            catch( NamingException ex )
            {
              // kein Eintrag gefunden?
              searchSuccess = false;
            }
            while( searchSuccess )
            {
              count++;
              Attributes attrs = null;
              SearchResult si = enumeration.nextElement();
              attrs = si.getAttributes();
              NamingEnumeration<String> attrNames = attrs.getIDs();
              boolean doAgain = attrNames.hasMore();
              while( doAgain )
              {
                String attrName = attrNames.next();
                // Once any entry has a distinguishedName or dn attribute, no dnX pseudo attribute
                // is built for later entries.
                if( attrName.equalsIgnoreCase( "distinguishedName" ) || attrName.equalsIgnoreCase( "dn" ) )
                {
                  logger.debug( attrs.get( attrName ).get().toString() );
                  foundDN = true;
                }
                if( (previewVals = columnPreview.get( attrName )) == null )
                {
                  previewVals = new String[10];
                  statistics = new int[6];
                  for( int n = 0; n < 10; n++ )
                  {
                    previewVals[n] = null;
                    if( n < 6 )
                    {
                      statistics[n] = 0;
                    }
                  }
                  columnPreview.put( attrName, previewVals );
                  columnStatistik.put( attrName, statistics );
                }
                else
                {
                  statistics = columnStatistik.get( attrName );
                }
                // Once a non-main attribute has had a value with control characters, its later
                // values are not counted and its preview is cleared.
                if( statistics[4] != 0 && mainAttributes.get( attrName ) == -1 )
                {
                  if( previewVals[0] != null )
                  {
                    for( int n = 0; n < 10; n++ )
                    {
                      previewVals[n] = null;
                    }
                  }
                }
                else
                {
                  int attributeCount = attrs.get( attrName ).size();
                  statistics[0]++;
                  statistics[1] += attributeCount;
                  // For a multi-valued main attribute, all values are logged and the last one is
                  // kept as the sample; other attributes use their first value.
                  if( attributeCount > 1 )
                  {
                    if( mainAttributes.get( attrName ) > -1 )
                    {
                      Attribute attrCN = attrs.get( "cn" );
                      logger.debug( "cn: " + (attrCN != null ? attrCN.get().toString() : "null" ) );
                      logger.debug( " Nicht Eindeutiges Attribut " + attrName + ":" );
                      for( int x = 0; x < attributeCount; x++ )
                      {
                        attrValue = attrs.get( attrName ).get( x ).toString();
                        logger.debug( "-" + attrValue );
                      }
                    }
                    else
                    {
                      attrValue = attrs.get( attrName ).get().toString();
                    }
                    statistics[2]++;
                  }
                  else if( attributeCount == 1 )
                  {
                    attrValue = attrs.get( attrName ).get().toString();
                  }
                  else
                  {
                    attrValue = "";
                  }
                  statistics[3] += attrValue.length();
                  // Lengths are summed before truncation, and previews are cut to 50 characters.
                  if( attrValue.length() > 50 )
                  {
                    attrValue = attrValue.substring( 0, 50 );
                  }
                  if( !testStringChars( attrValue ) )
                  {
                    if( mainAttributes.get( attrName ) > -1 )
                    {
                      logger.debug( attrName + " enthält nicht darstellbare Zeichen!" );
                    }
                    statistics[4]++;
                  }
                  // A sample is added only when it is not already among the collected previews.
                  if( statistics[5] < 10 )
                  {
                    int xy = 0;
                    while( xy < statistics[5] && !attrValue.equals( previewVals[xy] ) )
                    {
                      xy++;
                    }
                    if( xy == statistics[5] )
                    {
                      previewVals[statistics[5]++] = attrValue;
                    }
                  }
                }
                try
                {
                  doAgain = attrNames.hasMore();
                }
                catch( NamingException ex )
                {
                  doAgain = false;
                }
              }
              attrNames.close();
              // dnX is the entry's relative name plus the base context, counted as one value per
              // entry; its previews are not deduplicated.
              if( !foundDN )
              {

                String dn;
                if( additional == null )
                {
                  dn = si.getName();
                }
                else
                {
                  dn = si.getName() + additional;
                }
                if( (previewVals = columnPreview.get( "dnX" )) == null )
                {
                  previewVals = new String[10];
                  statistics = new int[6];
                  for( int n = 0; n < 10; n++ )
                  {
                    previewVals[n] = null;
                    if( n < 6 )
                    {
                      statistics[n] = 0;
                    }
                  }
                  columnPreview.put( "dnX", previewVals );
                  columnStatistik.put( "dnX", statistics );
                }
                else
                {
                  statistics = columnStatistik.get( "dnX" );
                }
                statistics[0]++;
                statistics[1]++;
                statistics[3] += dn.length();
                if( statistics[5] < 10 )
                {
                  if( dn.length() > 50 )
                  {
                    dn = dn.substring( 0, 50 );
                  }
                  previewVals[statistics[5]++] = dn;
                }
              }
              try
              {
                // The search result already gave at least one user so we know that the search was successful.
                //If there is one more user, hasMore() will return true. 
                //Otherwise hasMore() will return false or throw an error.
                searchSuccess = enumeration.hasMore();
              }
              catch( NamingException ex )
              {
                searchSuccess = false;
              }
            }
            if( searchSuccess )
            {
              enumeration.close();
            }
          }
          catch( NamingException e )
          {
            logger.error( e );
          }
        }
      }
      try
      {
        ctx.close();
      }
      catch( Throwable e )
      {
      }
      logger.debug( "Untersuchte Objekte: " + count );
      Enumeration<String> enumCols = columnPreview.keys();
      while( enumCols.hasMoreElements() )
      {
        String key = enumCols.nextElement();
        previewVals = columnPreview.get( key );
        statistics = columnStatistik.get( key );
        // Share of scanned entries that have the attribute: 45 of 60 entries give 75.
        int relativeHaeufigkeit = statistics[0] * 100 / count;

        boolean isMainAttr = mainAttributes.get( key ) != -1;
        if( statistics[4] != 0 && !isMainAttr )
        {
          logger.debug( "Attribut: " + key + " enthält nicht darstellbare Sonderzeichen!" );
          continue;
        }
        if( statistics[2] != 0 && !isMainAttr )
        {
          logger.debug( "Attribut: " + key + " ist nicht eindeutig!" );
          continue;
        }

        int differntValueCount = 0;
        int geschweiftKlammer = 0;
        int eckKlammer = 0;
        // Counts the preview values that start with '{' or '[', for the bracket test below.
        for( int i = 0; i < 10; i++ )
        {
          if( previewVals[i] == null )
          {
            break;
          }
          if( previewVals[i].length() > 0 )
          {
            if( previewVals[i].charAt( 0 ) == '{' )
            {
              geschweiftKlammer++;
            }
            if( previewVals[i].charAt( 0 ) == '[' )
            {
              eckKlammer++;
            }
          }
          differntValueCount++;
        }

        if( !isMainAttr && (geschweiftKlammer == differntValueCount || eckKlammer == differntValueCount) )
        {
          logger.debug( "Attribut: " + key + " scheint nicht für Import geeignet!" );
          continue;
        }
        // Integer division makes the share 0 below one percent, so a photo attribute on 1 of 200
        // entries is dropped.
        if( ("jpegPhoto".equals( key ) || "thumbnailPhoto".equals( key )) && relativeHaeufigkeit == 0 )
        {
          logger.debug( "Picture Attribut: " + key + " keine Werte!" );
          continue;
        }
        // Attribut okay
        logger.debug( key + " ist OK Haeufikeit: " + relativeHaeufigkeit + "% mehrfach: " + statistics[2]
                      + " Durchschnitt-Laenge: " + (statistics[3] / statistics[0]) + " Zeichenfehler: " + statistics[4] );

        attributes.add( key );
        Vector<String> pevVals = new Vector<>();
        for( int i = 0; i < 10; i++ )
        {
          if( previewVals[i] == null )
          {
            break;
          }
          pevVals.addElement( previewVals[i] );
        }
      }
      // The cache is refreshed only after a complete scan.
      bufferKey = dataBufferKey;
      bufferdAttributes = attributes;
      lastRequested = System.currentTimeMillis();
    }
    // an den Aufrufer übergeben
    attibutesBuffer.addAll( attributes );
  }

  /**
   * Builds the default filter. An AND syntax of "department=IT" yields
   * (&(objectClass=organizationalPerson)(department=IT)); syntax already starting with "(" is used
   * as it is.
   */
  private String[] getSearchQuery()
  {
    String additionalSyntax = importConfigInfo.getLdapAndSyntax();
    if( additionalSyntax.length() > 0 && additionalSyntax.charAt( 0 ) != '(' )
    {
      additionalSyntax = "(" + additionalSyntax + ")";
    }
    logger.debug( "LDAP search query: " + additionalSyntax );

    String[] result = new String[1];
    if( additionalSyntax.length() > 0 )
    {
      result[0] = "(&(objectClass=organizationalPerson)" + additionalSyntax + ")";
    }
    else
    {
      result[0] = "(objectClass=organizationalPerson)";
    }

    return result;
  }


  /**
   * Splits the user syntax into one filter per line, trimmed, and treats null as empty. Lines
   * starting with "//" and lines that are only "(" are skipped.
   */
  private static String[] getUserDefinedSyntax( String input )
  {
    if( input == null )
    {
      input = "";
    }
    StringTokenizer stok = new StringTokenizer( input, "\n" );
    ArrayList<String> ausdruecke = new ArrayList<>();
    while( stok.hasMoreElements() )
    {
      String line = stok.nextToken().trim();
      if( line.startsWith( "//" ) || line.startsWith( "(" ) && line.length() == 1 )
      {
        continue;
      }
      else
      {
        ausdruecke.add( line );
      }
    }
    return ausdruecke.toArray( new String[ausdruecke.size()] );
  }

  /**
   * Zum Auslesen, wenn ein Server kein "Paged-Search" kann. er sucht dann mühsam die ganze DB nach Anfangsbuchstaben ab und setzt
   * das aber zuverlässig um. Preis sind viele Abfragen und sicher auch Datenverlust
   */
  private static String[] getNonPagedSearchArray( String[] baseSearchQueries )
  {
    // Each base filter yields 51 filters starting at offset 51*n. With two base filters, the
    // second one's filters fill positions 51 to 101.
    String[] result = new String[51 * baseSearchQueries.length];
    for( int n = 0; n < baseSearchQueries.length; n++ )
    {
      String additionalSyntax = baseSearchQueries[n];
      // An outer (& ... ) is unwrapped, so its inner terms can be combined again with each surname
      // condition.
      if( additionalSyntax.startsWith( "(&" ) )
      {
        additionalSyntax = additionalSyntax.substring( 2, additionalSyntax.length() - 1 );
      }
      int offset = 51 * n;
      if( additionalSyntax.length() > 0 && additionalSyntax.charAt( 0 ) != '(' )
      {
        additionalSyntax = "(" + additionalSyntax + ")";
      }

      // Positions 0 to 2 cover surnames starting with a, o and u, together with their umlauts, in
      // both cases.
      result[offset] = "(&(|(sn=a*)(sn=A*)(sn=Ä*)(sn=ä*))" + additionalSyntax + ")";
      result[offset + 1] = "(&(|(sn=o*)(sn=O*)(sn=Ö*)(sn=ö*))" + additionalSyntax + ")";
      result[offset + 2] = "(&(|(sn=u*)(sn=U*)(sn=Ü*)(sn=ü*))" + additionalSyntax + ")";
      // Positions 3 to 24 cover the remaining single letters in both cases, and positions 25 to 46
      // the two-letter starts "s" plus those letters.
      for( int i = 0; i < BUCHSTABEN.length; i++ )
      {
        result[offset + i + 3] = "(&(|(sn=" + BUCHSTABEN[i] + "*)(sn=" + Character.toUpperCase( BUCHSTABEN[i] ) + "*))"
                                 + additionalSyntax + ")";
      }
      for( int i = 0; i < BUCHSTABEN.length; i++ )
      {
        result[offset + i + 3 + BUCHSTABEN.length] = "(&(|(sn=s" + BUCHSTABEN[i] + "*)(sn=S" + BUCHSTABEN[i] + "*))"
                                                     + additionalSyntax + ")";
      }
      // Positions 47 to 49 cover Sa, So and Su with umlauts, and position 50 covers numeric
      // starts.
      result[offset + 47] = "(&(|(sn=Sa*)(sn=Sä*))" + additionalSyntax + ")";
      result[offset + 48] = "(&(|(sn=So*)(sn=Sö*))" + additionalSyntax + ")";
      result[offset + 49] = "(&(|(sn=Su*)(sn=Sü*))" + additionalSyntax + ")";
      result[offset + 50] = "(&(|(sn=0*)(sn=1*)(sn=2*)(sn=3*)(sn=4*)(sn=6*)(sn=7*)(sn=8*)(sn=9*))" + additionalSyntax + ")";
    }

    return result;
  }

  /**
   * Baut eine JDBC-Verbindung zur konfigurierten Datenbank auf.
   */
  public static Connection getConnection( DatabaseConfigInfo dbConn ) throws SQLException
  {
    // The login timeout is a JVM-wide DriverManager setting and applies to every later JDBC
    // connection attempt.
    DriverManager.setLoginTimeout( 10 ); // 10 Sekunden warten

    logger.debug( "DriverManager url: " + dbConn.getUrl() + " user " + dbConn.getUser() );

    // The caller owns the connection and must close it; runForSqlDb does so with
    // try-with-resources.
    return DriverManager.getConnection( dbConn.getUrl(), dbConn.getUser(), dbConn.getDecodedPassword() );
  }


  /**
   * Runs the migration on every stored import configuration, then writes the whole map back to the
   * current configuration as JSON, even when nothing changed.
   */
  public static void migrateConfigIfNeeded()
  {
    UserImportConfigInfoMap map = USER_IMPORT_CONFIGS.get();
    for( UserImportConfigInfo info : map.values() )
    {
      UserImportConfigMigration.migrateIfNeeded( info );
    }
    ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.USER_IMPORT_CONFIGS, new Json().toJson( map ) );
  }

  /**
   * Per-run LDAP state shared between runForLdap and executeLdapSearch.
   */
  private class LdapSearchOptions
  {
    /**
     * Number of search calls that returned; 0 lets runForLdap switch to the non-paged fallback.
     */
    private int searchExecutions;

    /**
     * Cleared by runForLdap before the non-paged retry.
     */
    private boolean pagedSearch = true;

    private String importName;

    private String[] searchContextValues;
  }

  /**
   * Decides what happens to each matched record and when reading may stop. isFinished(true) is
   * asked after each record and isFinished(false) after each pass, and getLastState supplies the
   * result for an early return.
   */
  private interface ReadRecordStateFactory
  {
    ReadRecordState createReadRecordState( DataImportJob dataImportJob, String importName, UserImportData dataBuffer );

    boolean isFinished( boolean inProgress );

    ReadRecordState getLastState();
  }

  /**
   * Normal import: each record gets a new state that writes to the user store. It never finishes
   * early, so the full import and the deletion step run.
   */
  private class ReadAndImportRecordStateFactory implements ReadRecordStateFactory
  {
    private ReadRecordStateImpl lastState;

    @Override
    public ReadRecordState createReadRecordState( DataImportJob dataImportJob, String importName, UserImportData dataBuffer )
    {
      lastState = new ReadRecordStateImpl( dataImportJob, importName, dataBuffer );
      return lastState;
    }

    @Override
    public boolean isFinished( boolean inProgress )
    {
      return false;
    }

    @Override
    public ReadRecordState getLastState()
    {
      return lastState;
    }
  }

  /**
   * Preview mode: all records go into one shared sample collector. It finishes after twenty
   * samples, or at the end of the first SQL pass or LDAP page.
   */
  public static class ReadSampleRecordStateFactory implements ReadRecordStateFactory
  {
    private ReadSampleRecordStateImpl sampleCollectorState = new ReadSampleRecordStateImpl();


    @Override
    public ReadRecordStateWithSamples createReadRecordState( DataImportJob dataImportJob, String importName,
                                                             UserImportData dataBuffer )
    {
      // The collector only remembers the row; the sample is built when invoke() is called.
      sampleCollectorState.receivedNewRow( dataBuffer );
      return sampleCollectorState;
    }

    @Override
    public boolean isFinished( boolean inProgress )
    {
      return !inProgress || sampleCollectorState.isFinished();
    }

    @Override
    public ReadRecordStateWithSamples getLastState()
    {
      return sampleCollectorState;
    }
  }

  /**
   * Processes one record and returns the state to report.
   */
  private interface ReadRecordState
  {
    ReadRecordState invoke();
  }


  public static interface ReadRecordStateWithSamples extends ReadRecordState
  {
    ArrayList<Map<String, String>> getSamples();
  }

  /**
   * Builds preview rows. Each invoke copies the non-empty values of the last row, adds an IMAGE
   * entry and appends the map to the list.
   */
  public static class ReadSampleRecordStateImpl implements ReadRecordStateWithSamples
  {
    private UserImportData latestBufferedData;

    private ArrayList<Map<String, String>> samples = new ArrayList<>();

    public ReadSampleRecordStateImpl()
    {
      samples = new ArrayList<>();
    }

    @Override
    public ReadRecordState invoke()
    {
      HashMap<String, String> values = new HashMap<>();

      latestBufferedData.getDataEntrySet().stream().forEach( e -> {
        if( e.getValue() != null && e.getValue().length() > 0 )
        {
          values.put( e.getKey(), e.getValue() );
        }
      } );
      byte[] imageData = latestBufferedData.getImageData();
      // Without a photo, a generated 300-pixel circle avatar is used, based on the display name
      // built from username, last name and first name.
      if( imageData == null )
      {
        String displayname = UtilityFunctions.getDisplayNameFor( values.get( "Username" ),
                                                                 values.get( UsersAndGroups.FIELD_LASTNAME.getKey() ),
                                                                 values.get( UsersAndGroups.FIELD_FIRSTNAME.getKey() ) );
        imageData = UserAvatar.getGeneratedCircleAvatar( displayname, 300 );
      }
      // The image is embedded as a base64 data URL.
      values.put( "IMAGE", "data:image/png;base64," + Base64.getEncoder().encodeToString( imageData ) );
      samples.add( values );
      return this;
    }

    public boolean isFinished()
    {
      // Exactly twenty samples end the preview; the factory checks this after each record.
      return samples.size() == 20;
    }

    public void receivedNewRow( UserImportData bufferedData )
    {
      this.latestBufferedData = bufferedData;
    }

    @Override
    public ArrayList<Map<String, String>> getSamples()
    {
      return samples;
    }
  }

  /**
   * Applies one matched record to the user store according to its state.
   */
  private class ReadRecordStateImpl implements ReadRecordState
  {

    private final String importName;

    private UserImportData bufferedData;

    private DataImportJob dataImportJob;

    private ReadRecordStateImpl( DataImportJob dataImportJob, String importName, UserImportData bufferedData )
    {
      this.dataImportJob = dataImportJob;
      this.importName = importName;
      this.bufferedData = bufferedData;
    }

    @Override
    public ReadRecordState invoke()
    {
      // IN_PROGRESS means an existing user of this import, which is updated.
      if( bufferedData.getState() == ImportUserDataStates.IN_PROGRESS )
      {
        UserImporter.this.update( dataImportJob, importName, bufferedData, false );
      }
      else if( bufferedData.getState() == ImportUserDataStates.UNKNOWN )
      {
        // A new user is held back when the user count minus this job's deletions has reached the
        // license maximum; -1 means no limit. With a maximum of 100, 100 users and 2 deletions,
        // the result is 98, so the user is inserted.
        if( UserImporter.this.userCount - dataImportJob.getEntriesDeleted() >= HdLicenseObserver.getMaxUsers()
            && HdLicenseObserver.getMaxUsers() != -1 )
        {
          UserImporter.this.bufferImportableData( importName, bufferedData, dataImportJob );
        }
        else
        {
          UserImporter.this.insert( dataImportJob, importName, bufferedData );
        }
      }
      else if( bufferedData.getState() == ImportUserDataStates.INACTIVE_FOUND )
      {
        if( UserImporter.this.userCount - dataImportJob.getEntriesDeleted() >= HdLicenseObserver.getMaxUsers()
            && HdLicenseObserver.getMaxUsers() != -1 )
        {
          // An inactive user that cannot be reactivated for lack of licenses is only counted, not
          // buffered.
          UserImporter.this.handleNonImportableUser( bufferedData, dataImportJob );
        }
        else
        {
          UserImporter.this.reaktivieren( dataImportJob, importName, bufferedData );
        }
      }
      else
      {
        // Any other state that reaches this point is only logged.
        logger.warn( "SYNCHRONISATION TYPE ERROR: " + bufferedData );
      }
      return this;
    }

  }

}
