/*
 * Synchronises help-desk user accounts from an external source, either an LDAP directory or a SQL
 * table, into the local user manager, and offers static helpers that list object classes,
 * attributes, tables and columns for setting up such an import. A run first parses the configured
 * column mapping (setImportOptions), then snapshots existing accounts, buildings and user groups
 * (fetchStartData), then streams each source record through a ReadRecordStateFactory whose states
 * update, insert, reactivate or report duplicates. If the factory does not end the run early,
 * license overruns are reported and accounts not seen in the source can be deactivated (delete).
 * Per-run maps, counters and statements live in instance fields and the counters are not reset
 * between runs. Scheduled and manual runs serialise on one static monitor.
 */
package srv.automatic;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.helpdesk.config.LdapConnectionInfoMap;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.data.UserDataConnectorImpl;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import srv.HdLicenseObserver;
import srv.ServerUtilities;

/**
 * Benutzerimport
 * <p>
 * Alle Benutzer (Entfernen bei den geloschten) in die HD-DB holen
 */
public class UserImporter
{
  /**
   * Lower-case letters used to split a surname search into prefix filters; a, o, u and s are
   * absent because getNonPagedSearchArray builds their filters separately with umlauts and
   * two-letter S prefixes, giving 3 + 22 + 22 + 3 + 1 = 51 filters per query.
   */
  static final char[] BUCHSTABEN = {'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'p', 'q', 'r', 't', 'v', 'w', 'x', 'y', 'z',};

  /**
   * AD spezifisch: Attribut, um deaktivierte Benutzer zu erkennen
   */
  static final String ACCOUNT_CONTROL = "userAccountControl";

  /**
   * Exchange attribute; an entry whose value is exactly the string TRUE is skipped as hidden
   * during the LDAP import.
   */
  static final String HIDE_FROM_ADDRESSLISTS = "msExchHideFromAddressLists";

  /**
   * AD spezifisch: Flag fuer deaktivierte Konten
   */
  static final int ACCOUNT_DISABLED = 2;


  /**
   * Die maximale Groesse fuer die Felder in der DB-Tabelle DB_COLUMNS
   *  -1 = unbegrenzt
   */
  protected static final int[] DB_COLUMN_SIZES =
      {
          100,
          50,
          50,
          50,
          50,
          50,
          50,
          100,
          100,
          50,
          255,
          255,
          255,
          255,
          255,
          -1,
      };

  // Diese Spalten sind in der DB einzufuegen, es gibt deshalb keine Flexibilitaet
  static final String[] DB_COLUMNS =
      {
          "Username",
          "Nachname",
          "Vorname",
          "GebID",
          "BgrID",
          "Telefon",
          "Zimmer",
          "Abteilung",
          "Email",
          "Kostenstelle",
          "Frei1",
          "Frei2",
          "Frei3",
          "Frei4",
          "Frei5",
          "Frei6",
      };


  /**
   * Entries requested per page for paged LDAP searches, both in the first control and in each
   * cookie-carrying follow-up control.
   */
  private final static int PAGE_SIZE = 500;

  // die aktuellen Import Einstellungen
  private UserImportConfigInfo importConfigInfo;

  /**
   * Set by setImportOptions when a source column is mapped to the building (GebID) or user-group
   * (BgrID) slot; fetchStartData loads the matching lookup map only when its flag is true, and
   * getGebID/getBgrID return the default id when it is false.
   */
  private boolean gebauedeDaten;
  private boolean benutzerGruppenDaten;

  /**
   * Static, so shared by every instance: set once setImportOptions finds the attribute among the
   * directory's attributes, and only then does executeLdapSearch check entries for the disabled
   * bit or the hidden flag.
   */
  private static boolean userAccountControlAvailable;
  private static boolean userHideFromListAvailable;

  /**
   * Counts records that were not inserted or reactivated because the license limit was reached; a
   * nonzero value is reported as a job error after the run. The next two count updated and newly
   * created accounts for the final log line.
   */
  private int lizenzCounter;
  private int userUpdateCounter;
  private int newUserCounter;

  /**
   * Static stop flag read by the SQL row loop, by the LDAP search loop and before deleting; every
   * constructor resets it to false, so it acts on all instances at once.
   */
  private static boolean killed;

  /**
   * Rows added to the building and group tables in this run; a nonzero count triggers the matching
   * setChanged notification after the run.
   */
  private int gebInsertCounter;
  private int bgrInsertCounter;

  /**
   * Distinct names actually requested from the source: the mapped columns without duplicates and
   * without the dnX pseudo-column, plus the version, account-control, hidden and fallback surname
   * attributes when they apply.
   */
  private String[] attrListe;


  /**
   * Wird intern ermittelt um ggf. neue Benutzer zu limitieren (Lizenzen)
   */
  private int userCount;

  /**
   * Indexes into DB_COLUMNS, DB_COLUMN_SIZES, readColumns and every data buffer; all of these
   * share the same 16-slot layout.
   */
  protected static final int USERNAME_POSITION = 0;
  protected static final int SURNAME_POSITION = 1;
  protected static final int GIVENNAME_POSITION = 2;

  /**
   * Slots whose source values are names that getGebID and getBgrID turn into building and
   * user-group ids instead of storing them as text.
   */
  protected static final int CUSTOMER_POSITION = 3;
  protected static final int USERGROUP_POSITION = 4;



  /**
   * Die Spalten bzw. Attribute der Quelle, die in DB_COLUMNS gelesen werden
   */
  private String[] readColumns =
      {
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
      };

  /**
   * Slot checked with checkEmailReceivers before storing; an address that fails the check is
   * replaced by an empty string.
   */
  protected static final int EMAIL_POSITION = 8;

  /**
   * Lower-case building and group names mapped to their ids, filled by fetchStartData and extended
   * by getGebID/getBgrID when they insert new rows; both map the empty name to the default id.
   */
  private StringIntHashMap gebauede;
  private StringIntHashMap benutzergruppen;
  /**
   * Keyed by upper-cased login name with slashes turned into backslashes. validUsers holds each
   * active account as [userId, value later compared with the LDAP object version]; slot 0 becomes
   * -2 once the name is matched or created, so later hits count as duplicates and delete leaves it
   * alone. deletedUsers holds every inactive account id under its name.
   */
  private CIHashMap validUsers;
  private CIHashMap deletedUsers;
  /**
   * Ids of dispatchers and resource members; delete leaves them active unless supporter deletion
   * is enabled.
   */
  private Set<Integer> supporters = new HashSet<>();

  /**
   * Defaults set by fetchStartData: the building id from the first tblOptionen row, group id 0 and
   * the language value written to every new account.
   */
  private int standardGeb;
  private int standardBenGr;
  /**
   * Server-wide change number read from the root entry's lastchangenumber when startOption is set,
   * else 0; used as the record version when an entry's own version cannot be read, and a version
   * of 0 always leads to an update.
   */
  private int globaleVersion;
  private String standardSprache;

  // Wenn im LDAP die Object-Version eines Objektes den Wert "Object-Version" oder "uSNChanged"
  // hat, das tolle an dieser Version ist, dass ein Objekt immer eine neue Version bekommt wenn
  // es geaendert wird.
  private String objVersionString;
  /**
   * True when some slot maps to dnX, the pseudo-column that yields the entry's name instead of an
   * attribute; spezialDNadd then holds a comma plus the current search base, appended to that
   * name.
   */
  private boolean needSpezialDN;
  /**
   * Attribute used as the surname when the mapped surname attribute is absent on an entry; empty
   * turns the fallback off.
   */
  private String defaultSnColumn;
  private String spezialDNadd;

  // Statements, ResultSets fuer selects / inserts
  private Statement stUserInsert;
  /**
   * Created by getGebID/getBgrID on the first unknown name and reused for later inserts; doClosing
   * closes them after the run.
   */
  private Statement stGebInsert;
  private Statement stBgrInsert;

  // ResultSets zum Einfuegen neuer Benutzer
  private ResultSet rsUserInsert;
  private ResultSet rsGebInsert;
  private ResultSet rsBgrInsert;

  // Connection zur HelpDesk DB
  private Connection con;

  /**
   * Configuration lookups: import definitions by key, LDAP connections by name and database
   * connections by name.
   */
  private static ConfigValue<UserImportConfigInfoMap> USER_IMPORT_CONFIGS = new ConfigValue<>(HDConfigKeys.USER_IMPORT_CONFIGS);

  private static final ConfigValue<LdapConnectionInfoMap> LDAP_CONNECTION_INFOS = new ConfigValue<>(HDConfigKeys.LDAP_CONNECTION_INFOS);

  private static final ConfigValue<DatabaseConfigInfoList> DB_INFOS = new ConfigValue<>(HDConfigKeys.DB_CONFIGS);

  private final static Logger logger = LogManager.getLogger("Data Import");


  /**
   * Lock shared by all instances so a scheduled import and a manual import never run at the same
   * time.
   */
  private static final Object MONITOR_OBJECT = new Object();

  private static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.data.i18n.LanguageResources", UserImporter.class);

  /**
   * The public constructors only store the config and reset the static stop flag; a caller then
   * drives a run through runForLdap or runForSqlDb.
   */
  public UserImporter()
  {
    killed = false;
  }

  public UserImporter( UserImportConfigInfo userImportConfigInfo )
  {
    importConfigInfo = userImportConfigInfo;
    killed = false;
  }

  /**
   * Runs one complete import as a side effect of construction: when zeitTest is false or the
   * schedule says the job is due, it resolves the named LDAP or database connection and hands off
   * to runForLdap or runForSqlDb with an importing factory. Any failure becomes a user-facing
   * error on the job, and the finally block guarantees start and end times on the job and resets
   * the license observer's count.
   */
  private UserImporter( Connection con, boolean zeitTest, UserImportConfigInfo userImportConfigInfo, String importName, DataImportJob dataImportJob )
  {
    try
    {
      importConfigInfo = userImportConfigInfo;
      DataImportConnector dataImportConnector = (DataImportConnector) ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
      if( !zeitTest || dataImportConnector.isTimeForJob( userImportConfigInfo.getUid(), userImportConfigInfo.getSchedule(), ServerUtilities.getCalendar() ) )
      {
        logger.info( "Start User Import" );

        if( userImportConfigInfo.isLdap() )
        {
          LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
          LdapConnectionInfo ldapConn = ldapConns.get( userImportConfigInfo.getConnectionName() );
          // A connection name that no longer exists throws, so the catch below records it on the
          // job instead of silently skipping.
          if( ldapConn == null )
          {
            throw new IllegalArgumentException( MSG.getMsg( "dataImport.noConnectionFound", userImportConfigInfo.getConnectionName() ) );
          }
          runForLdap( dataImportJob, new ReadAndImportRecordStateFactory(), con, zeitTest, userImportConfigInfo, importName, ldapConn );
        }
        else
        {
          DatabaseConfigInfoList list = DB_INFOS.get();
          DatabaseConfigInfo dbConn = list.get( userImportConfigInfo.getConnectionName() );
          if( dbConn == null )
          {
            throw new IllegalArgumentException( MSG.getMsg( "dataImport.noConnectionFound", userImportConfigInfo.getConnectionName() ) );
          }
          // The SQL path receives the flags as separate arguments, while runForLdap reads them
          // from the config itself.
          boolean inserten = userImportConfigInfo.isAlle();
          boolean reaktivieren = userImportConfigInfo.isReaktivieren();
          boolean loeschen = userImportConfigInfo.isLoeschen();
          runForSqlDb( dataImportJob, new ReadAndImportRecordStateFactory(), con, dbConn, userImportConfigInfo.getTable(), inserten, loeschen, userImportConfigInfo.isSupporterLoeschen(), zeitTest, reaktivieren, importName );
        }
      }
    }
    catch( Throwable t )
    {
      logger.error( t );
      String error = StringFunctions.getUserFriendlyErrorMessage( t );
      // getUserFriendlyErrorMessage can return an empty string, in which case a generic
      // import-failed message is used.
      if( error.isEmpty() )
      {
        error = MSG.getMsg( "dataImport.userImport.importFailed" );
      }
      dataImportJob.setError( error );
    }
    finally
    {
      if( dataImportJob != null )
      {
        // Times are filled in only when the run method never set them, for example when the
        // schedule check skipped the run or the connection lookup threw.
        if( dataImportJob.getStartTime() == 0 )
        {
          dataImportJob.setStartTime( System.currentTimeMillis() );
        }
        if( dataImportJob.getEndTime() == 0 )
        {
          dataImportJob.setEndTime( System.currentTimeMillis() );
        }
      }
      HdLicenseObserver.resetLicenseCount();
    }
  }

  /**
   * Reads every row of one table or view from an external database and hands each plausible row to
   * the factory. setImportOptions must run before fetchStartData, which relies on the building and
   * group flags it sets. A sample factory ends the loop after 20 rows and its state is returned;
   * the importing factory runs to the end, after which license overruns are reported and, with
   * loeschen, unseen accounts are deactivated and null is returned.
   */
  public ReadRecordState runForSqlDb( DataImportJob dataImportJob,
                                      ReadRecordStateFactory readRecordStateFactory,
                                      Connection con, DatabaseConfigInfo dbConn,
                                      String tabelle, boolean inserten,
                                      boolean loeschen, boolean supporterLoeschen,
                                      boolean startOption, boolean reaktivieren, String importName )
  {
    if( dataImportJob == null )
    {
      dataImportJob = new DataImportJob();
    }

    long start = System.currentTimeMillis();
    try
    {
      dataImportJob.setStartTime( start );
      logger.debug( "SQL Import called" );
      Statement stQuelle = null;
      ResultSet rsQuelle = null;
      Connection conQuelle = null;
      String[] dataBuffer = new String[DB_COLUMNS.length];
      try
      {
        this.con = con;
        // Passing null skips the LDAP attribute probing, so attrListe holds only the mapped
        // columns and the fallback surname column.
        setImportOptions( null );

        fetchStartData();


        conQuelle = getConnection( dbConn );
        // Builds a quoted column list from attrListe, e.g. quote character " and attrListe {login,
        // sn} give SELECT "login", "sn" FROM followed by the table. The table name is quoted only
        // for ODBC; other drivers receive it verbatim.
        StringBuffer sql = new StringBuffer( "SELECT " );
        String quotString = conQuelle.getMetaData().getIdentifierQuoteString();
        sql.append( quotString ).append( attrListe[0] ).append( quotString ); // hier wird der Username ausgelesen!

        for( int i = 1; i < attrListe.length; i++ )
        {
          sql.append( ", " ).append( quotString ).append( attrListe[i] ).append( quotString );
        }
        sql.append( " FROM " );

        if( DatabaseConfigInfo.DatabaseType.odbc.equals( dbConn.getDriver() ) )
        {
          sql.append( quotString ).append( tabelle ).append( quotString );
        }
        else
        {
          sql.append( tabelle );
        }
        stQuelle = conQuelle.createStatement();
        rsQuelle = stQuelle.executeQuery( sql.toString() );

        while( rsQuelle.next() && !killed )
        {
          // Values are read by the names in readColumns, not attrListe; rows that fail checkUser
          // are logged and skipped.
          if( fillDataBuffer( rsQuelle, dataBuffer ) )
          {
            ReadRecordState readRecordState = readRecordStateFactory.createReadRecordState( dataImportJob, importName, inserten, reaktivieren, dataBuffer )
                                                                    .invoke();
            // isFinished(true) asks whether to stop in the middle of the stream; isFinished(false)
            // after the loop asks whether to return without the license report and deletion.
            if( readRecordStateFactory.isFinished( true ) )
            {
              return readRecordState;
            }
          }
          else
          {
            logger.debug( "Daten nicht plausibel: " + dataBuffer[0] );
          }
        }
        if( readRecordStateFactory.isFinished( false ) )
        {
          return readRecordStateFactory.getLastState();

        }
        else
        {
          if( lizenzCounter > 0 )
          {
            String errorMessage = MSG.getMsg( "dataImport.userImport.licenseCount", lizenzCounter );
            logger.error( errorMessage );
            dataImportJob.setError( errorMessage );
          }
          // Deletion is skipped when the run was stopped through killed, because validUsers then
          // does not reflect the whole source.
          if( loeschen && !killed )
          {
            delete( dataImportJob, supporterLoeschen, importName );
          }
        }
      }
      catch( Throwable e )
      {
        logger.error( e );
        // Fehlermeldung für UI aufbereiten
        String message = StringFunctions.getUserFriendlyErrorMessage( e );
        dataImportJob.setError( message );
      }
      finally
      {
        // Each close has its own try so a null or failing source resource does not keep the others
        // or the insert statements from being closed.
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
        try
        {
          conQuelle.close();
        }
        catch( Throwable e )
        {
        }

        doClosing();
      }
      if( bgrInsertCounter > 0 )
      {
        // Benutzergruppen geaendert
        ServerUtilities.conti.setChanged( 8, false );
      }
      if( gebInsertCounter > 0 )
      {
        // Gebaeude geaendert
        ServerUtilities.conti.setChanged( 2, false );
      }
    }
    finally
    {
      // Reached on every exit, including an early return of a sample state, so the job always gets
      // an end time.
      long endZeit = System.currentTimeMillis();
      long dauer = endZeit - start;
      dataImportJob.setEndTime( endZeit );
      logger.info( "User-Import fertig: " + dauer + "ms " + userUpdateCounter + " updates  " + newUserCounter + " imports!" );
    }
    return null;
  }

  // Einstieg fuer Timer Aktionen
  public void work()
  {
    // Jobs are created on the calling thread only for configs that are due and have no running
    // job; the imports themselves run on a new thread under MONITOR_OBJECT and share one help-desk
    // connection.
    UserImportConfigInfoMap userImportConfigs = USER_IMPORT_CONFIGS.get();
    DataImportConnector dataImportConnector = (DataImportConnector) ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
    // create jobs
    HashMap<String, DataImportJob> jobs = new HashMap<>();
    for( String userImportConfigKey : userImportConfigs.keySet() )
    {
      UserImportConfigInfo userImportConfigInfo = userImportConfigs.get( userImportConfigKey );
      if( dataImportConnector.getJobs( userImportConfigInfo.getUid() ).stream().filter( DataImportJob::isRunning ).count() <= 0 )
      {
        if( dataImportConnector.isTimeForJob( userImportConfigInfo.getUid(), userImportConfigInfo.getSchedule(), ServerUtilities.getCalendar() ) )
        {
          jobs.put( userImportConfigKey, dataImportConnector.createJob( userImportConfigInfo.getUid() ) );
        }
      }
    }

    // Each config goes through the private constructor with zeitTest true, which checks the
    // schedule again; configs that got no job above receive null. A failing config is logged and
    // the loop moves on to the next.
    new Thread( () -> {
      synchronized( MONITOR_OBJECT )
      {
        ConnectionFactory factory = (ConnectionFactory) ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        try (Connection hdConn = factory.getConnection())
        {
          for( String userImportConfigKey : userImportConfigs.keySet() )
          {
            try
            {
              UserImportConfigInfo userImportConfigInfo = userImportConfigs.get( userImportConfigKey );
              new UserImporter( hdConn, true, userImportConfigInfo, userImportConfigInfo.getUid(), jobs.get( userImportConfigKey ) );
            }
            catch( Throwable e )
            {
              logger.error( e );
            }
          }
        }
        catch( SQLException e )
        {
          logger.error( e );
        }
      }
    }, "UserImport - Scheduled" ).start();
  }

  // Einstieg fuer Manuelle Ausfuehrung in der Konfiguration
  public void runNow( Connection connection, UserImportConfigInfo userImportConfigInfo, String importName, DataImportJob dataImportJob )
  {
    // Uses the same lock as the scheduled thread, so a manual run waits for a running scheduled
    // import and the reverse; zeitTest false runs it regardless of the schedule.
    synchronized( MONITOR_OBJECT )
    {
      logger.info( "Start manual User Import" );
      try
      {
        new UserImporter( connection, false, userImportConfigInfo, importName, dataImportJob );
      }
      catch( Throwable e )
      {
        logger.error( e );
      }
    }
  }

  /**
   * Copies each mapped column of the current row into the same slot of buf, turning SQL NULL into
   * an empty string. Unmapped slots are never written, so they stay null for the whole run because
   * the buffer is allocated once per run.
   */
  private boolean fillDataBuffer( ResultSet rs, String[] buf ) throws SQLException
  {
    for( int i = 0; i < readColumns.length; i++ )
    {
      if( readColumns[i].length() > 0 )
      {
        String value = rs.getString( readColumns[i] );
        if( value == null )
        {
          value = "";
        }
        buf[i] = value;
      }
    }
    return checkUser( buf );
  }


  /**
   * After every call of the importer object a new object should be constructed.
   */
  public ReadRecordState runForLdap( DataImportJob dataImportJob,
                                     ReadRecordStateFactory readRecordStateFactory,
                                     Connection con, boolean startOption, UserImportConfigInfo userImportConfigInfo,
                                     String importName, LdapConnectionInfo ldapConn )
  {
    // Imports every entry matched by the filters below every configured search base.
    // setImportOptions with the config also probes the directory for version, account-control and
    // hidden attributes before fetchStartData snapshots local accounts. Paged search is tried
    // first; if the server rejects paging before any search was issued, the context is reopened
    // and each filter is split by surname prefix. Afterwards license overruns are reported and,
    // when configured, unseen accounts are deactivated.
    InitialLdapContext ctx = null;
    String errorMessage = "";
    long start = System.currentTimeMillis();
    if( dataImportJob == null )
    {
      dataImportJob = new DataImportJob();
    }
    try
    {
      try
      {
        if( ldapConn == null )
        {
          throw new IllegalArgumentException( MSG.getMsg( "dataImport.userImport.nosuchconnection", userImportConfigInfo.getConnectionName() ) );
        }

        dataImportJob.setStartTime( start );
        logger.info( "LDAP Import started" );
        this.con = con;
        setImportOptions( userImportConfigInfo );
        fetchStartData();
        String[] searchItems;
        boolean useUserSyntax = userImportConfigInfo.isUseUserSyntax();
        // An enabled and non-empty user syntax replaces the default organizationalPerson filter;
        // each of its lines becomes one filter.
        if( useUserSyntax && (userImportConfigInfo.getUserSyntax() != null && !userImportConfigInfo.getUserSyntax().isEmpty()) )
        {
          searchItems = getUserDefinedSyntax( userImportConfigInfo.getUserSyntax() );
        }
        else
        {
          searchItems = getSearchQuery();
        }
        logger.debug( "LDAP Connect Host: " + ldapConn.getHost() + " Domaene: " + ldapConn.getDomaene() );

        ctx = LdapUtilities.getDirContext( ldapConn );
        LdapSearchOptions lso = new LdapSearchOptions();

        lso.startOption = startOption;
        lso.importName = importName;
        lso.inserten = userImportConfigInfo.isAlle();
        lso.reaktivieren = userImportConfigInfo.isReaktivieren();
        lso.searchContextValues = LdapUtilities.getSearchContext( ctx, ldapConn.getSearchContext() );
        try
        {
          // Read only with startOption; any failure, including a missing attribute, leaves 0.
          // Version 0 makes every matched account be updated unless the entry carries its own
          // readable version.
          globaleVersion = startOption ? Integer.parseInt( ctx.getAttributes( "" ).get( "lastchangenumber" ).get().toString() ) : 0;
        }
        catch( Throwable pex )
        {
          // Server unterstuetzt keine Object-Version
          globaleVersion = 0;
        }
        logger.debug( "Versionskontrolle: " + objVersionString );

        try
        {
          ReadRecordState recordState = executeLdapSearch( ctx, searchItems, dataImportJob, ldapConn, readRecordStateFactory, lso );
          if( recordState != null )
          {
            return recordState;
          }

        }
        catch( OperationNotSupportedException onse )
        {
          // Anscheinend wird die Pagesize Option nicht unterstuetzt
          logger.error( onse );
          // The fallback runs only when no search call had been issued yet; otherwise the error is
          // only logged and the run goes on to the license report and deletion with what was read.
          if( lso.searchExecutions == 0 )
          {
            try
            {
              ctx.close();
            }
            catch( Throwable e )
            {
            }

            // Each filter becomes 51 surname-prefix filters, which are then run with paging turned
            // off.
            searchItems = getNonPagedSearchArray( searchItems );

            lso.pagedSearch = false;
            ctx = LdapUtilities.getDirContext( ldapConn );

            ReadRecordState recordState = executeLdapSearch( ctx, searchItems, dataImportJob, ldapConn, readRecordStateFactory, lso );
            if( recordState != null )
            {
              return recordState;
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

        // Reached only when the searches ended without returning a state; a thrown error jumps to
        // the catch and skips deletion.
        if( lizenzCounter > 0 )
        {
          errorMessage = MSG.getMsg( "dataImport.userImport.licenseCount", lizenzCounter );
          logger.error( errorMessage );
          dataImportJob.setError( errorMessage );
        }

        if( userImportConfigInfo.isLoeschen() )
        {
          delete( dataImportJob, userImportConfigInfo.isSupporterLoeschen(), importName );
        }
      }
      catch( Throwable e )
      {
        logger.error( e );
        errorMessage = MSG.getMsg( "dataImport.userImport.importFailedMsg", e.getMessage() );
        dataImportJob.setError( errorMessage );
        try
        {
          ctx.close();
        }
        catch( Throwable throwable )
        {
        }
      }
      finally
      {
        doClosing();
      }

      if( bgrInsertCounter > 0 )
      {
        // Benutzergruppen geaendert
        ServerUtilities.conti.setChanged( 8, false );
      }

      if( gebInsertCounter > 0 )
      {
        // Gebaeude geaendert
        ServerUtilities.conti.setChanged( 2, false );
      }
    }
    finally
    {
      long endZeit = System.currentTimeMillis();
      long dauer = endZeit - start;
      dataImportJob.setEndTime( endZeit );
      logger.info( "LDAP fertig: " + dauer + "ms " + userUpdateCounter + " updates " + newUserCounter + " imports!" );
    }
    return null;
  }

  /**
   * Runs every filter below every search base and hands each usable entry to the factory. With
   * paging on, each filter starts with a fresh PAGE_SIZE control and the search is repeated with
   * the returned cookie while that cookie is non-null; with paging off the cookie stays null and
   * the do-while runs once. Returns a state only when the factory reports it is finished,
   * otherwise null.
   */
  private ReadRecordState executeLdapSearch( InitialLdapContext ctx, String[] searchItems,
                                             DataImportJob dataImportJob, LdapConnectionInfo ldapConn,
                                             ReadRecordStateFactory readRecordStateFactory, LdapSearchOptions lso )
      throws NamingException, IOException
  {
    String[] dataBuffer = new String[DB_COLUMNS.length];
    for( String searchContext : lso.searchContextValues )
    {
      // For dnX, entry names come back relative to the search base, so the base is kept here to be
      // appended; an empty base or no dnX mapping leaves it null.
      if( searchContext.length() > 0 && needSpezialDN )
      {
        spezialDNadd = ',' + searchContext;
      }
      else
      {
        spezialDNadd = null;
      }
      for( String searchItem : searchItems )
      {
        // The stop flag is checked once per filter, not per entry.
        if( killed )
        {
          return null;
        }
        logger.debug( "SEARCH: " + searchContext + " - " + searchItem );
        byte[] cookie = null;
        if( lso.pagedSearch )
        {
          ctx.setRequestControls( new Control[] { new PagedResultsControl( PAGE_SIZE, true ) } );
        }

        do
        {
          NamingEnumeration<SearchResult> enumeration = ctx.search( searchContext, searchItem, LdapUtilities.getSearchControls( attrListe ) );
          lso.searchExecutions++;
          while( LdapUtilities.enumerationHasMore( enumeration ) )
          {
            SearchResult sr = enumeration.nextElement();
            Attributes attrs = sr.getAttributes();

            String invalidReason = "";
            // ACCOUNT_DISABLED is tested as a bit, e.g. 514 & 2 = 2 skips the entry while 512 & 2
            // = 0 keeps it. A hidden flag found afterwards only changes the reason text; either
            // way the entry is skipped.
            if( userAccountControlAvailable )
            {
              Attribute attr = attrs.get( ACCOUNT_CONTROL );
              if( attr != null )
              {
                Object uac = attr.get();
                if( uac != null )
                {
                  if( (Integer.parseInt( uac.toString() ) & ACCOUNT_DISABLED) != 0 )
                  {
                    invalidReason = "Disabled";
                  }
                }
              }
            }
            if( userHideFromListAvailable )
            {
              Attribute attr = attrs.get( HIDE_FROM_ADDRESSLISTS );
              if( attr != null )
              {
                Object uhfl = attr.get();
                if( uhfl != null )
                {
                  // Compared with the string TRUE exactly and case-sensitively; any other value
                  // keeps the entry.
                  if( "TRUE".equals( uhfl ) )
                  {
                    invalidReason = "Hidden";
                  }
                }
              }
            }
            if( invalidReason.length() == 0 )
            {
              if( fillDataBuffer( attrs, dataBuffer, sr ) )
              {
                // Adds the connection's domain when the name has none, e.g. jdoe with domain CORP
                // becomes CORP\jdoe, so the stored login name and the lookup both carry the
                // domain.
                dataBuffer[USERNAME_POSITION] = plusDomain( dataBuffer[USERNAME_POSITION] );

                ReadRecordState recordState = readRecordStateFactory.createLdapReadRecordState( dataImportJob, lso.importName, lso.startOption, lso.inserten, lso.reaktivieren, logger, dataBuffer, attrs ).invoke();
                if( readRecordStateFactory.isFinished( true ) )
                {
                  return recordState;
                }
              }
              else
              {
                logger.debug( "Daten nicht plausibel: " + dataBuffer[USERNAME_POSITION] );
              }
            }
            else
            {
              // A skipped entry only has its user name read, for the debug log; a missing
              // attribute logs as Unknown.
              Attribute attr = attrs.get( readColumns[USERNAME_POSITION] );

              if( attr != null )
              {
                dataBuffer[USERNAME_POSITION] = attr.get().toString();
              }
              else
              {
                dataBuffer[USERNAME_POSITION] = "Unknown";
              }
              logger.debug( invalidReason + " Account: " + dataBuffer[USERNAME_POSITION] );
            }
          }
          try
          {
            enumeration.close();
          }
          catch( Exception e )
          {
          }
          // Checked after every page: a finished sample factory ends the whole search here.
          if( readRecordStateFactory.isFinished( false ) )
          {
            return readRecordStateFactory.getLastState();
          }

          if( lso.pagedSearch )
          {
            // Takes the cookie from a page-results response control and sends it with the next
            // request; the do-while repeats while that cookie is non-null.
            Control[] controls = ctx.getResponseControls();
            if( controls != null )
            {
              for( Control control : controls )
              {
                if( control instanceof PagedResultsResponseControl )
                {
                  PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
                  cookie = prrc.getCookie();
                }
              }
            }
            ctx.setRequestControls( new Control[] { new PagedResultsControl( PAGE_SIZE, cookie, true ) } );
          }

        }
        while( cookie != null );
      }
    }
    return null;
  }


  /**
   * Closes the insert statements and their result sets; a null statement means its result set was
   * never opened, so that pair is skipped.
   */
  private void doClosing()
  {
    if( stBgrInsert != null )
    {
      try
      {
        rsBgrInsert.close();
      }
      catch( Throwable e )
      {
      }
      try
      {
        stBgrInsert.close();
      }
      catch( Throwable e )
      {
      }
    }

    if( stGebInsert != null )
    {
      try
      {
        rsGebInsert.close();
      }
      catch( Throwable e )
      {
      }
      try
      {
        stGebInsert.close();
      }
      catch( Throwable e )
      {
      }
    }

    if( stUserInsert != null )
    {
      try
      {
        rsUserInsert.close();
      }
      catch( Throwable e )
      {
      }
      try
      {
        stUserInsert.close();
      }
      catch( Throwable e )
      {
      }
    }
  }

  /**
   * Turns the negative codes from getUserID into readable text for the debug log; non-negative ids
   * print as numbers.
   */
  private String getDisplayableMessage( int id )
  {
    if( id < 0 )
    {
      switch( id )
      {
        case -1:
          return "user does not exist in hd database";
        case -2:
          return "user already updated";
        case -3:
          return "user is deleted";
        case -4:
          return "organisational user";
      }
    }
    return String.valueOf( id );
  }

  /**
   * Resolves a source name to an account id or a negative code: the id of an active account
   * matched for the first time, -2 if the name was already matched or created in this run, -3 if
   * only inactive accounts carry it, -1 if none. On a first match slot 0 of the shared array
   * becomes -2, so the same name later returns -2 and delete leaves that account active.
   */
  private int getUserID( String username )
  {
    int id;

    int[] result = getIntArrayValueFor( username, validUsers );

    if( result != null )
    {
      id = result[0];
      result[0] = -2;  // name kann verwendet werden
      // wenn dieser name nochmal kommt erfolgt keine Aktion
    }
    else
    {
      int[] ids = getIntArrayValueFor( username, deletedUsers );

      if( ids == null )
      {
        id = -1;  // Kein user
      }
      else
      {
        id = -3;
      }
    }

    return id;
  }

  /**
   * Returns null when no key matched or the name was ambiguous.
   */
  private int[] getIntArrayValueFor( String username, CIHashMap toCheck )
  {
    UserEntry entry = getUserEntryFor( username, toCheck );
    return entry.codedArray;
  }

  /**
   * Result of getUserEntryFor: the matched map value or null, and the key form of the matched
   * name.
   */
  private static class UserEntry
  {

    private int[] codedArray;

    private String username;
  }


  /**
   * Ergaenzt den Benutzernamen ggf. um die Domaene der LDAP-Verbindung und wandelt ihn in Grossbuchstaben um.
   */
  private String uppercasePlusDomain( String username )
  {
    username = plusDomain( username );
    return username.toUpperCase();
  }

  /**
   * Turns slashes into backslashes and prefixes the LDAP connection's domain when the name has no
   * domain part; for database imports or an empty domain the name comes back otherwise unchanged.
   */
  private String plusDomain( String username )
  {
    username = username.replace( '/', '\\' );
    if( username.indexOf( '\\' ) == -1 )
    {
      LdapConnectionInfo ldapConn = getCurrentLdapConnectionInfo();
      if( ldapConn != null && ldapConn.getDomaene() != null && ldapConn.getDomaene().length() > 0 )
      {
        username = ldapConn.getDomaene() + '\\' + username;
      }
    }
    return username;
  }

  /**
   * Seeks a valid {@link UserEntry}.
   *
   * @param username To identify the valid user uses the field username. The username has to be a value of field username.
   * @param toCheck  List with all saved valid {@link UserEntry}s.
   * @return Returns a UserEntry that has to be not null. This UserEntry can have a modified or not modified value for field username. If username could
   * not identified, all field are empty.
   */
  @Nonnull
  UserEntry getUserEntryFor( String username, CIHashMap toCheck )
  {
    // Walks the whole map with its cursor. An exact key match returns at once. Otherwise a key
    // ending in a backslash plus the name counts only if it is the single such key, e.g. JDOE
    // against keys A\JDOE and B\JDOE matches nothing, so a new account is created. Failing that, a
    // key equal to the name without its domain matches, e.g. CORP\JDOE against key JDOE.
    String uppercaseUsername = uppercasePlusDomain( username );
    // Marker for more than one suffix match, recognised after the loop by reference.
    int[] TOO_MANY = new int[0];

    int[] result = null;
    String usernameResult = null;

    if( toCheck.moveToFirstEntry() )
    {
      do
      {
        String key = toCheck.getEntryKey();
        if( key.equals( uppercaseUsername ) )
        {
          UserEntry entry = new UserEntry();
          entry.codedArray = toCheck.getEntryValues();
          entry.username = uppercaseUsername;

          return entry;
        }
        if( key.endsWith( '\\' + uppercaseUsername ) )
        {
          if( result == null )
          {
            result = toCheck.getEntryValues();
            usernameResult = key.substring( 0, key.lastIndexOf( '\\' ) + 1 ) + uppercaseUsername;
          }
          else
          {
            logger.error( "Mehr als ein User mit Suffix \\" + username + " gefunden: es wird ein neuer User ohne Domäne angelegt." );
            result = TOO_MANY; // es ist mehr als ein Wert eingetragen, kann nicht uebernommen werden -> neuer Benutzer
            usernameResult = null;
          }
        }
        else if( key.equals( uppercaseUsername.substring( uppercaseUsername.indexOf( "\\" ) + 1 ) ) && result == null )
        {
          result = toCheck.getEntryValues();
          usernameResult = key;
        }
      }
      while( toCheck.nextEntry() );
    }

    UserEntry entry = new UserEntry();

    // Ambiguity leaves both fields null, so callers treat the name as unknown.
    if( result != TOO_MANY )
    {
      entry.codedArray = result;
      entry.username = usernameResult != null ? usernameResult.toUpperCase() : null;
    }

    return entry;
  }

  /**
   * Looks the connection up again on every call and returns null for database imports; plusDomain
   * calls this once per name.
   */
  protected LdapConnectionInfo getCurrentLdapConnectionInfo()
  {
    if( importConfigInfo.isLdap() )
    {
      LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
      return ldapConns.get( importConfigInfo.getConnectionName() );
    }
    return null;
  }

  /**
   * Reactivates the newest deleted account for the name, taking the highest id among inactive
   * accounts sharing it, e.g. ids {12, 40, 7} pick 40. On success the name moves from deletedUsers
   * to validUsers with slot 0 at -2, so a later record with that name counts as a duplicate, and
   * userCount grows by one for the license check.
   */
  private void reaktivieren( DataImportJob dataImportJob, String importName, String[] dataBuff )
  {
    String normalizedUsername = normalizeForMap( dataBuff[USERNAME_POSITION] );

    int[] ids = getIntArrayValueFor( normalizedUsername, deletedUsers );

    int maxID = ids[0];

    for( int i = 1; i < ids.length; i++ )
    {
      if( ids[i] > maxID )
      {
        maxID = ids[i];
      }
    }
    if( !update( dataImportJob, importName, dataBuff, maxID, true ) )
    {
      dataImportJob.incrementErrorsCount();
    }
    else
    {
      deletedUsers.remove( normalizedUsername );
      validUsers.put( normalizedUsername, new int[] { -2, 123 } );
      userCount++;
    }
  }

  /**
   * Writes the differing fields of one record into an existing account and returns false only when
   * an exception occurs, after logging it and recording it on the job. With reaktivieren it
   * refuses locked accounts and activates inactive ones first. Each changed field is written by
   * its own updateUserData call, and the updated counter grows once per account if anything
   * changed.
   */
  private boolean update( DataImportJob dataImportJob, String importName, String[] dataBuff, int userID, boolean reaktivieren ) throws IllegalStateException
  {
    boolean changedFlag = false;
    try
    {
      UserAccount userAccount = HDUsersAndGroups.getUserAccount( userID );
      GUID accountId = userAccount.getID();
      if( reaktivieren )
      {
        // Any non-null lock value blocks reactivation, and reaktivieren counts the refusal as an
        // error.
        Object val = userAccount.getValue( UsersAndGroups.FIELD_USER_LOCKED );
        if( val != null )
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

      // Null slots are unmapped and skipped; an empty string is still processed, so a value
      // cleared in the source clears the account field, while empty against an unset field is
      // treated as unchanged by compareEquals.
      for( int i = 0; i < dataBuff.length; i++ )
      {
        String str = dataBuff[i];
        if( str != null )
        {
          if( str.length() > 0 )
          {
            // Cuts to the column limit, e.g. a 120-character department (slot 7, limit 100) keeps
            // its first 100 characters; -1 means no limit.
            if( DB_COLUMN_SIZES[i] > -1 && str.length() > DB_COLUMN_SIZES[i] )
            {
              str = str.substring( 0, DB_COLUMN_SIZES[i] );
            }
          }
          if( i == EMAIL_POSITION )
          {
            try
            {
              UserDataConnectorImpl.checkEmailReceivers( str );
            }
            catch( Exception ex )
            {
              logger.error( ex );
              str = "";
            }
          }
          if( i == USERNAME_POSITION )
          {
            // The user name is stored as the system login id, not as a field; it is compared
            // ignoring case and slash direction, so jdoe against JDOE or A/x against A\x changes
            // nothing.
            Optional<LoginSettings> stream = userAccount.getLoginSettingsFor( "system" ).stream().findFirst();
            Optional<String> old = stream.map( l -> l.getLoginID() );
            String oldName = old.orElse( "" );

            if( str != null && !normalizeForMap( str ).equalsIgnoreCase( normalizeForMap( oldName ) ) )
            {

              // Adds the new system login with an empty removal list.
              List<LoginSettings> settingsToAdd = new ArrayList<>();
              settingsToAdd.add( new LoginSettings( "system", str, null ) );
              List<LoginSettings> settingsToRemove = new ArrayList<>();
              UserManager.getInstance().updateLoginSettings( accountId, settingsToAdd, settingsToRemove );
              changedFlag = true;
            }
          }
          else if( i == CUSTOMER_POSITION )
          {
            // The name is turned into an id, creating a building or group row if needed; an empty
            // name keeps the current assignment.
            if( str.length() != 0 )
            {
              int neuerWert = getGebID( str );
              UserField<Integer> oldLocation = UserManager.getInstance().getField( "location" );


              if( (Integer) userAccount.getValue( oldLocation ) != neuerWert )
              {
                MutableUserData userData = new MutableUserData();
                userData.put( oldLocation, neuerWert );
                UserManager.getInstance().updateUserData( accountId, userData );
                changedFlag = true;
              }
            }
          }
          else if( i == USERGROUP_POSITION )
          {
            if( str.length() != 0 )
            {
              int neuerWert = getBgrID( str );
              UserField<Integer> oldUsergroup = UserManager.getInstance().getField( "groupid" );

              if( (Integer) userAccount.getValue( oldUsergroup ) != neuerWert )
              {
                MutableUserData userData = new MutableUserData();
                userData.put( oldUsergroup, neuerWert );
                UserManager.getInstance().updateUserData( accountId, userData );
                changedFlag = true;
              }
            }
          }
          else
          {
            // A CRLF becomes two spaces and a lone LF one space, so the length stays the same,
            // e.g. a CRLF b becomes "a  b"; testReplacement then blanks any remaining control
            // character.
            if( str.contains( "\n" ) )
            {
              if( str.contains( "\r\n" ) )
              {
                str = str.replaceAll( "\r\n", "  " );
              }
              else
              {
                str = str.replace( '\n', ' ' );
              }
            }
            str = testReplacement( str );

            UserField<Object> field = HDFieldLocator.getUserFieldForDBKey( DB_COLUMNS[i] );
            Object value = userAccount.getValue( field );
            if( !compareEquals( str, value ) )
            {
              MutableUserData userData = new MutableUserData();
              userData.put( field, str );
              UserManager.getInstance().updateUserData( accountId, userData );
              changedFlag = true;
            }
          }
        }
      }

      // Tags the account with this import's name; delete only deactivates accounts carrying the
      // same name, so an account updated here counts as belonging to this import.
      UserField<Object> field = UserManager.getInstance().getField( "importname" );
      Object importNameObject = userAccount.getValue( field );
      if( importName != null && !importName.equals( importNameObject ) )
      {
        MutableUserData userData = new MutableUserData();
        userData.put( field, importName );
        UserManager.getInstance().updateUserData( accountId, userData );
        changedFlag = true;
      }

      if( changedFlag )
      {
        dataImportJob.incrementUpdatedCount();
        userUpdateCounter++;
      }

      return true;
    }
    catch( Exception e )
    {
      logger.error( e );
      dataImportJob.setError( e.getMessage() );
      return false;
    }
  }

  /**
   * An empty source value equals an unset field, so an import never writes empty strings into
   * unset fields; otherwise plain String.equals, under which a stored value that is not a String
   * never matches.
   */
  private boolean compareEquals( @Nonnull String str, Object compare )
  {
    // an empty string can be representing an empty value (not set) too
    if( str.length() == 0 && compare == null )
    {
      return true;
    }
    return str.equals( compare );
  }

  /**
   * Ersetzt im String alle Steuerzeichen mit Leerzeichen.
   *
   * @param str beliebiger String.
   * @return Gereinigter String oder der Originalstring.
   */
  private static String testReplacement( @Nonnull String str )
  {
    // Copies the string only when a control character is found, then blanks that one and every
    // later one, e.g. a, tab, b, char 1 becomes "a b "; a string without control characters comes
    // back as the same instance.
    for( int i = 0; i < str.length(); i++ )
    {
      if( str.charAt( i ) < ' ' )
      {
        char[] chars = str.toCharArray();
        for( int n = i; n < chars.length; n++ )
        {
          if( str.charAt( n ) < ' ' )
          {
            chars[n] = ' ';
          }
        }
        return new String( chars );
      }
    }
    return str;
  }

  /**
   * Deactivates accounts that this import owns but did not see in the source. Slot 0 of a
   * validUsers entry is still a positive id only for accounts never matched in this run, since
   * getUserID, insert and reaktivieren set it to -2. Supporters stay active unless
   * supporterLoeschen, and only accounts whose importname equals importName are touched. controlle
   * counts matched entries and protected supporters for the log.
   */
  private void delete( DataImportJob dataImportJob, boolean supporterLoeschen, String importName ) throws SQLException
  {
    int controlle = 0;
    UserManager userManager = UserManager.getInstance();
    UserField<Object> importNameField = userManager.getField( "importname" );
    if( validUsers.moveToFirstEntry() )
    {
      do
      {
        int id = validUsers.getEntryValues()[0];

        if( id > 0 && (supporterLoeschen || !supporters.contains( id )) )
        {
          UserAccount userAccount = HDUsersAndGroups.getUserAccount( id );
          if( userAccount != null )
          {
            if( importName.equals( userAccount.getValue( importNameField ) ) )
            {
              UserManager.getInstance().setUserAccountInactive( userAccount.getID() );
              MutableUserData userData = new MutableUserData();
              userData.put( importNameField, importName );
              UserManager.getInstance().updateUserData( userAccount.getID(), userData );

              dataImportJob.incrementDeletedCount();
            }
          }
        }
        else
        {
          controlle++;
        }
      }
      while( validUsers.nextEntry() );
    }


    if( dataImportJob.getEntriesDeleted() > 0 )
    {
      logger.info( "Von " + userCount + " Benutzern wurden " + dataImportJob.getEntriesDeleted() + " gelöscht! Es verbleiben " + controlle + " Benutzer." );
    }
  }

  /**
   * Creates a new standard account from the record. The building defaults to standardGeb before
   * the slots are applied; the user name becomes the system login id rather than a field, and
   * language and import name are set on every new account. The name is then stored in validUsers
   * in its upper-case domain form with slot 0 at -2, so another record with that name in this run
   * is reported as a duplicate instead of inserted again.
   */
  private void insert( DataImportJob dataImportJob, String importName, String[] dataBuff, int version )
  {
    MutableUserData userData = new MutableUserData();
    UserField<Integer> gebId = HDFieldLocator.getUserFieldForDBKey( "GebID" );
    userData.put( gebId, this.standardGeb );
    for( int i = 0; i < dataBuff.length; i++ )
    {
      String str = dataBuff[i];

      // The e-mail check runs before truncation; a failing address becomes empty and is then
      // skipped below like any empty value.
      if( i == EMAIL_POSITION )
      {
        try
        {
          if( str != null )
          {
            UserDataConnectorImpl.checkEmailReceivers( str );
          }
        }
        catch( Exception ex )
        {
          logger.error( ex );
          str = "";
        }
      }
      if( str != null )
      {
        if( str.length() > 0 )
        {
          if( DB_COLUMN_SIZES[i] > -1 && str.length() > DB_COLUMN_SIZES[i] )
          {
            str = str.substring( 0, DB_COLUMN_SIZES[i] );
          }
          if( i == CUSTOMER_POSITION )
          {
            userData.put( HDFieldLocator.getUserFieldForDBKey( DB_COLUMNS[i] ), getGebID( str ) );
          }
          else if( i == USERGROUP_POSITION )
          {
            userData.put( HDFieldLocator.getUserFieldForDBKey( DB_COLUMNS[i] ), getBgrID( str ) );
          }
          else if( i != USERNAME_POSITION )
          {
            userData.put( HDFieldLocator.getUserFieldForDBKey( DB_COLUMNS[i] ), testReplacement( str ) );
          }
        }
      }
    }
    userData.put( HDFieldLocator.getUserFieldForDBKey( "SprID" ), standardSprache );
    userData.put( HDFieldLocator.getUserFieldForDBKey( "ImpName" ), importName );
    String userName = dataBuff[USERNAME_POSITION];
    LoginSettings loginSettings = new LoginSettings( "system", userName, null );
    UserManager.getInstance().createUserAccount( UserAccountType.Standard, userData, loginSettings );

    newUserCounter++;
    userCount++;

    dataImportJob.incrementAddedCount();

    // Damit auf alle Fälle nicht nochmal eingefügt wird:
    int[] intVals = new int[2];
    intVals[0] = -2;
    String normalizedUsername = uppercasePlusDomain( userName );
    validUsers.put( normalizedUsername, intVals );
  }

  /**
   * Maps a building name to its id ignoring case, inserting a new undeleted building row the first
   * time an unknown name appears and caching its id. Returns standardGeb when no building column
   * is mapped, the name is null, or the insert fails.
   */
  private int getGebID( String name )
  {
    if( gebauedeDaten )
    {
      if( name != null )
      {
        int id = gebauede.get( name.toLowerCase() );
        if( id == -1 )
        {
          try
          {
            if( stGebInsert == null )
            {
              // An updatable, scrollable result set over a query that matches no rows serves only
              // as an insert cursor for the table; after insertRow the id is read from the row
              // that last() positions on.
              stGebInsert = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
              rsGebInsert = stGebInsert.executeQuery( "SELECT * FROM tblGebaeude WHERE 1=0" );
            }
            rsGebInsert.moveToInsertRow();
            rsGebInsert.updateString( "GebBezeichnung", testReplacement( name ) );
            rsGebInsert.updateInt( "geloescht", 0 );
            rsGebInsert.insertRow();
            rsGebInsert.last();
            id = rsGebInsert.getInt( "GebID" );
            gebauede.put( name.toLowerCase(), id );
          }
          catch( SQLException sql )
          {
            logger.error( sql );
            return standardGeb;
          }
          gebInsertCounter++;
          return id;
        }
        return id;
      }
    }
    return standardGeb;
  }

  /**
   * Same scheme as getGebID for user groups, also writing ResID 0; the fallback is standardBenGr,
   * which fetchStartData sets to 0.
   */
  private int getBgrID( String name )
  {
    if( benutzerGruppenDaten )
    {
      if( name != null )
      {
        int id = benutzergruppen.get( name.toLowerCase() );
        if( id == -1 )
        {
          try
          {
            if( stBgrInsert == null )
            {
              stBgrInsert = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
              rsBgrInsert = stBgrInsert.executeQuery( "SELECT * FROM tblBenutzerGruppe WHERE 1=0" );
            }
            rsBgrInsert.moveToInsertRow();
            rsBgrInsert.updateString( "GroupName", testReplacement( name ) );
            rsBgrInsert.updateInt( "geloescht", 0 );
            rsBgrInsert.updateInt( "ResID", 0 );
            rsBgrInsert.insertRow();
            rsBgrInsert.last();
            id = rsBgrInsert.getInt( "BgrID" );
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
    }
    return standardBenGr;
  }


  /**
   * Wird aufgerufen bei der Namenssuche im LDAP
   */
  private boolean fillDataBuffer( Attributes attrs, String[] buf, SearchResult sr )
  {
    // For each mapped slot stores the first attribute value passed through LdapFormatHandler, or
    // null when the entry lacks the attribute or reading fails. dnX yields the entry name plus the
    // search base, e.g. cn=user1,ou=staff with base dc=example gives cn=user1,ou=staff,dc=example.
    // Unlike the SQL variant, absent values are null, so update leaves those fields unchanged.
    for( int i = 0; i < DB_COLUMNS.length; i++ )
    {
      if( readColumns[i].length() > 0 )
      {
        try
        {
          String str;
          if( needSpezialDN && "dnX".equals( readColumns[i] ) )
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
            Attribute attr = attrs.get( readColumns[i] );
            if( attr != null )
            {
              // str kann String[] oder String sein -> immer toString()
              str = attr.get().toString();
              str = LdapFormatHandler.handleLdapFormat( readColumns[i], str );
            }
            else
            {
              str = null;
            }
          }
          buf[i] = str;
        }
        catch( Throwable e )
        {
          buf[i] = null;
          logger.error( e );
        }
      }
    }
    // When the mapped surname is missing, the configured fallback attribute fills it.
    if( defaultSnColumn.length() > 0 && buf[SURNAME_POSITION] == null )
    {
      try
      {
        Attribute attr = attrs.get( defaultSnColumn );
        if( attr != null )
        {
          buf[SURNAME_POSITION] = attr.get().toString();
        }
      }
      catch( Exception e )
      {
        logger.error( e );
      }
    }
    return checkUser( buf );
  }

  /**
   * Wird nach dem einlesen jedes Datensatzes aus der Quelle aufgerufen und validiert die gelesenen Daten auf richtigkeit.
   *
   * @param buf Daten die aus der Quelle geladen wurde
   * @return true wenn die Daten ok sind
   */
  private boolean checkUser( String[] buf )
  {
    // Delegates to FieldImportRules with the column mapping, so SQL and LDAP records are judged by
    // the same rule.
    return FieldImportRules.areUserNamesValid( readColumns, buf );
  }

  /**
   * Liest die Optionen aus und speichert sie fuer die weitere Verarbeitung
   */
  private void setImportOptions( UserImportConfigInfo userImportConfigInfo ) throws SQLException, IllegalStateException
  {
    // Parses the selection list, source names separated by <>, into readColumns: each separator
    // ends one name, an empty name leaves its slot unread, and after fifteen separators the
    // remaining text becomes the sixteenth name. E.g. uid<>sn<><>... maps uid to the user name, sn
    // to the surname and nothing to the given name.
    char[] chs = importConfigInfo.getSelektionList().toCharArray();
    int start = 0;
    int index = 0;
    for( int i = 0; i < chs.length - 1; i++ )
    {
      if( chs[i] == '<' && chs[i + 1] == '>' )
      {
        readColumns[index++] = new String( chs, start, i - start );
        start = i + 2;
      }
      if( index == DB_COLUMNS.length - 1 )
      {
        readColumns[index] = new String( chs, start, chs.length - start );
        break;
      }
    }
    Vector<String> vec = new Vector<>();
    gebauedeDaten = readColumns[CUSTOMER_POSITION].length() > 0;
    benutzerGruppenDaten = readColumns[USERGROUP_POSITION].length() > 0;

    // dnX is not a real attribute, so it is kept out of the requested list and only sets
    // needSpezialDN; a name mapped to several slots is requested once.
    for( int i = 0; i < readColumns.length; i++ )
    {
      if( readColumns[i].length() > 0 )
      {
        if( vec.indexOf( readColumns[i] ) == -1 && !readColumns[i].equals( "dnX" ) )
        {
          vec.addElement( readColumns[i] );
        }
        else if( readColumns[i].equals( "dnX" ) )
        {
          needSpezialDN = true;
        }
      }
    }

    // ein ACCOUNT_CONTROL attribute hinzufuegen wenn vorhanden

    if( userImportConfigInfo != null )
    {
      // Probes the directory's organizationalPerson attributes, or those found under the user
      // syntax, via getLdapAttributs; a naming failure is only logged and none of these extra
      // attributes are added.
      LdapConnectionInfo ldapConn = getCurrentLdapConnectionInfo();
      Vector<Object> data = new Vector<>();
      try
      {
        getLdapAttributs( data, ldapConn, "organizationalPerson", userImportConfigInfo.isUseUserSyntax(), userImportConfigInfo.getUserSyntax() );

        // Object-Version is preferred over uSNChanged; the one found is requested so each entry's
        // version can be compared later.
        if( data.contains( "Object-Version" ) )
        {
          objVersionString = "Object-Version";
        }
        else if( data.contains( "uSNChanged" ) )
        {
          objVersionString = "uSNChanged";
        }
        if( objVersionString != null )
        {
          vec.addElement( objVersionString );
        }

        if( data.contains( ACCOUNT_CONTROL ) )
        {
          vec.addElement( ACCOUNT_CONTROL );
          userAccountControlAvailable = true;
        }

        if( data.contains( HIDE_FROM_ADDRESSLISTS ) )
        {
          vec.addElement( HIDE_FROM_ADDRESSLISTS );
          userHideFromListAvailable = true;
        }
      }
      catch( NamingException e )
      {
        logger.error( e );
      }
    }

    // The fallback surname attribute is requested too, unless it is already mapped.
    defaultSnColumn = importConfigInfo.getDefaultSnColumn();
    if( defaultSnColumn.length() > 0 && vec.indexOf( defaultSnColumn ) == -1 )
    {
      vec.addElement( defaultSnColumn );
    }

    // Array
    attrListe = new String[vec.size()];
    for( int i = 0; i < vec.size(); i++ )
    {
      attrListe[i] = vec.elementAt( i );
    }

    // An empty list means nothing would be read, which aborts the run.
    if( attrListe.length == 0 )
    {
      throw new IllegalStateException( "Keine Attribute für den Import ausgewählt!" );
    }
  }

  /**
   * Snapshots local state for the run and must follow setImportOptions, whose building and group
   * flags decide which lookup maps are loaded. Each account with a system login is keyed by
   * normalizeForMap of that login; accounts without one are ignored. Active accounts go into
   * validUsers and raise userCount; inactive ones are appended to the id array under their name in
   * deletedUsers, so several deleted accounts can share one name.
   */
  private void fetchStartData() throws SQLException
  {
    validUsers = new CIHashMap();
    deletedUsers = new CIHashMap();

    Statement st = con.createStatement();
    ResultSet rs;
    UserManager manager = UserManager.getInstance();
    for( Iterator<GUID> it = manager.getIteratorOverUserAccountIDs(); it.hasNext(); )
    {
      GUID next = it.next();
      UserAccount userAccount = manager.getUserAccount( next );
      String userName = userAccount.getLoginSettings().stream().filter( l -> "system".equals( l.getLoginSource() ) ).map(
          l -> l.getLoginID() ).findFirst().orElse( null );

      if( userName != null )
      {
        String normalizedUserName = normalizeForMap( userName );
        if( userAccount.isActive() )
        {
          userCount++;
        }
        int userKey = HDUsersAndGroups.getUserID( userAccount );

        // Supporters are collected whether their accounts are active or not.
        if( HDUsersAndGroups.isDispatcher( userAccount ) || HDUsersAndGroups.isResourceMember( userAccount ) )
        {
          supporters.add( userKey );
        }

        if( userAccount.isActive() )
        {
          int[] intVals = new int[2];
          intVals[0] = userKey;
          intVals[1] = 1234;
          validUsers.put( normalizedUserName, intVals );
        }
        else
        {
          int[] intVals = deletedUsers.get( normalizedUserName );
          if( intVals == null )
          {
            deletedUsers.put( normalizedUserName, new int[] { userKey } );
          }
          else
          {
            int[] newVals = new int[intVals.length + 1];
            System.arraycopy( intVals, 0, newVals, 0, intVals.length );
            newVals[intVals.length] = userKey;
            deletedUsers.put( normalizedUserName, newVals );
          }
        }
      }
    }

    // The default building is the GebID of the first tblOptionen row.
    rs = st.executeQuery( "SELECT GebID FROM tblOptionen" );
    rs.next();

    standardSprache = "xx";

    standardGeb = rs.getInt( "GebID" );
    try
    {
      rs.close();
    }
    catch( Throwable e )
    {
    }
    // Names are lower-cased for lookups that ignore case; the empty name maps to the default so a
    // blank value resolves without an insert.
    if( gebauedeDaten )
    {
      gebauede = new StringIntHashMap();
      rs = st.executeQuery( "SELECT GebID, GebBezeichnung FROM tblGebaeude WHERE geloescht = 0" );
      while( rs.next() )
      {
        String geb = rs.getString( "GebBezeichnung" );
        if( geb != null )
        {
          gebauede.put( geb.toLowerCase(), rs.getInt( "GebID" ) );
        }
      }
      try
      {
        rs.close();
      }
      catch( Throwable e )
      {
      }
      gebauede.put( "", standardGeb );
    }
    else
    {
      gebauede = null;
    }
    if( benutzerGruppenDaten )
    {
      benutzergruppen = new StringIntHashMap();
      rs = st.executeQuery( "SELECT BgrID, GroupName FROM tblBenutzerGruppe WHERE geloescht = 0" );
      while( rs.next() )
      {
        String groupName = rs.getString( "GroupName" );
        if( groupName != null )
        {
          benutzergruppen.put( groupName.toLowerCase(), rs.getInt( "BgrID" ) );
        }
      }
      try
      {
        rs.close();
      }
      catch( Throwable e )
      {
      }
      // Groups default to id 0, the same value standardBenGr gets below.
      benutzergruppen.put( "", 0 );
    }
    else
    {
      benutzergruppen = null;
    }
    standardBenGr = 0;

    try
    {
      st.close();
    }
    catch( Throwable e )
    {
    }
  }


  /**
   * Key form used by fetchStartData and the LDAP version lookups: upper case with slashes as
   * backslashes and no domain added, e.g. corp/jdoe becomes CORP\JDOE.
   */
  private String normalizeForMap( String userName )
  {
    return userName.toUpperCase().replace( '/', '\\' );
  }


  /**
   * Ermittelt alle vorkommenden objectKlassen
   */
  public static void getObjectClasses( Vector<Object> data, LdapConnectionInfo ldapConnectionInfo ) throws NamingException
  {
    // Searches every entry under each configured base for its objectClass values, counts each
    // class other than top and person, and appends the class names to data in alphabetical order
    // ignoring case via sortElements. A failing hasMore ends that base's enumeration; the context
    // is closed even when a search throws.
    DirContext ctx = LdapUtilities.getDirContext( ldapConnectionInfo );
    StringIntHashMap hm = new StringIntHashMap();
    try
    {
    String[] searchContextValues = LdapUtilities.getSearchContext( ctx, ldapConnectionInfo.getSearchContext() );
    Attributes attrs;
    attrs = null;

    for( String context : searchContextValues )
    {
      NamingEnumeration<SearchResult> enumeration = ctx.search( context, "objectClass=*", LdapUtilities.getSearchControls( new String[] { "objectClass" } ) );

      boolean searchSuccess;
      try
      {
        searchSuccess = enumeration.hasMore();
      }
      catch( NamingException ex )
      {
        searchSuccess = false;
      }

      while( searchSuccess )
      {
        SearchResult si = enumeration.nextElement();
        attrs = si.getAttributes();
        Attribute objKlasse = attrs.get( "objectClass" );
        if( objKlasse != null )
        {

          int attributeCount = objKlasse.size();
          for( int i = 0; i < attributeCount; i++ )
          {
            // value kann String[] oder String sein -> immer toString()
            String attrValue = attrs.get( "objectClass" ).get( i ).toString();

            if( !attrValue.equals( "top" ) && !attrValue.equals( "person" ) )
            {
              hm.putCounter( attrValue );
            }
          }
        }
        try
        {
          searchSuccess = enumeration.hasMore();
        }
        catch( NamingException ex )
        {
          searchSuccess = false;
        }
      }

      try
      {
        enumeration.close();
      }
      catch( NamingException e )
      {
        logger.error( e );
      }
    }

    }
    finally
    {
      try
      {
        ctx.close();
      }
      catch( NamingException e )
      {
        logger.error( e );
      }
    }
    Vector<String> counterVec = new Vector<>();

    sortElements( hm, data, counterVec );
  }

  /**
   * Die mainAttributes fuellt man am besten so:
   * ldapsearch -h ldapserver -O 3 -D xxxx -w xxxx -b "xxxx" -s sub cn=Administrator +
   * TODO: Is this really main Attributes or merely interesting Ones?
   */
  private static void insertLDAPmainAttributes( StringIntHashMap mainAttributes )
  {
    // Marks attributes that getLdapAttributs keeps even when multi-valued or containing control
    // characters; the value 0 only flags presence, since lookups treat -1 as absent.
    mainAttributes.put( "uid", 0 );
    mainAttributes.put( "sAMAccountName", 0 );
    mainAttributes.put( "cn", 0 );
    mainAttributes.put( "sn", 0 );
    mainAttributes.put( "givenName", 0 );
    mainAttributes.put( "l", 0 );
    mainAttributes.put( "dn", 0 );
    mainAttributes.put( "distinguishedName", 0 );
    mainAttributes.put( "ou", 0 );
    mainAttributes.put( "personalTitle", 0 );
    mainAttributes.put( "manager", 0 );
    mainAttributes.put( "telephoneNumber", 0 );
    mainAttributes.put( "office", 0 );
    mainAttributes.put( "physicalDeliveryOfficeName", 0 );
    mainAttributes.put( "department", 0 );
    mainAttributes.put( "mail", 0 );
    mainAttributes.put( "userAccountControl", 0 );
    mainAttributes.put( "msExchHideFromAddressLists", 0 );
  }

  /**
   * Returns false for any control character other than LF (10) and CR (13), e.g. a tab between a
   * and b fails while a CRLF passes; the empty string passes.
   */
  public static boolean testStringChars( String data )
  {
    for( int i = 0; i < data.length(); i++ )
    {
      if( data.charAt( i ) < 32 && data.charAt( i ) != 10 && data.charAt( i ) != 13 )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Funktion analysiert alle Attribute und ermittelt ihre Haeufigkeit und entfernt kritische oder Haeufigkeitsschwache Attribute Beispiel fuer die
   * Analyse Einfachen_Namen: (ObjectClass=person)(ALLE_Zeichenfehler=false)
   */
  public static void getLdapAttributs( Vector<Object> vec, LdapConnectionInfo ldapConnectionInfo, String objectClass, boolean useUserSyntax, String userSyntax )
      throws NamingException
  {
    // Samples every entry matched by the filters under every base, keeps per-attribute statistics
    // and up to ten distinct preview values, then appends to vec each attribute judged usable.
    // Statistics slots: 0 entries having the attribute, 1 total value count, 2 entries with
    // several values, 3 summed length of sampled values, 4 values with control characters, 5
    // cached previews. Main attributes bypass the control-character, multi-value and brace
    // filters.
    boolean foundDN = false;
    String[] searchItems;

    // Without a user syntax the single filter is objectClass set to the given class, defaulting to
    // organizationalPerson.
    if( useUserSyntax && (userSyntax != null && !userSyntax.isEmpty()) )
    {
      searchItems = getUserDefinedSyntax( userSyntax );
    }
    else
    {
      searchItems = new String[] { "objectClass=" + (objectClass != null && !objectClass.isEmpty() ? objectClass : "organizationalPerson" ) };
    }

    StringIntHashMap mainAttributes = new StringIntHashMap();
    insertLDAPmainAttributes( mainAttributes );

    int count = 0;
    String attrValue = null;
    String additional = null;

    // Populate the statistics
    CIHashMap columnStatistik = new CIHashMap();
    // Populate the Preview
    Hashtable<String, String[]> columnPreview = new Hashtable<>();

    NamingEnumeration<SearchResult> enumeration = null;
    DirContext ctx = LdapUtilities.getDirContext( ldapConnectionInfo );
    String[] searchContextValues = LdapUtilities.getSearchContext( ctx, ldapConnectionInfo.getSearchContext() );
    for( String searchContext : searchContextValues )
    {
      if( searchContext.length() > 0 )
      {
        // Kept to turn relative entry names into full names for the dnX pseudo-attribute.
        additional = ',' + searchContext;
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
            // A failing search or first hasMore skips this filter without affecting the others.
            enumeration = ctx.search( searchContext, searchItem, LdapUtilities.getSearchControls( null ) );
            searchSuccess = enumeration.hasMore();
          }
          catch( NamingException ex )
          {
            searchSuccess = false;
          }

          while( searchSuccess )
          {
            count++;
            int[] statistics;
            Attributes attrs;
            String[] previewVals;
            attrs = null;
            SearchResult si = enumeration.nextElement();
            attrs = si.getAttributes();

            NamingEnumeration<String> attrIds = attrs.getIDs();
            boolean doAgain = attrIds.hasMore();
            while( doAgain )
            {
              String attrName = attrIds.next();
              if( attrName.equalsIgnoreCase( "distinguishedName" ) || attrName.equalsIgnoreCase( "dn" ) )
              {
                logger.debug( attrs.get( attrName ).get().toString() );
                foundDN = true;
              }
              if( (previewVals = columnPreview.get( attrName )) == null )
              {
                // create preview arrays, if needed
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

              // Once a non-main attribute has shown a control character its later values are not
              // counted, and its previews are cleared so no unreadable sample survives.
              if( statistics[4] != 0 && mainAttributes.get( attrName ) == -1 )
              {
                // Zeichenfehler, es wird nicht in die Statistik eingetragen, nur beim ersten Mal merken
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
                // Multi-valued attributes count in slot 2; for main attributes all values are
                // logged along with the entry's cn, for others only the first value is sampled.
                if( attributeCount > 1 )
                {
                  // Min 2x
                  if( mainAttributes.get( attrName ) > -1 )
                  {
                    Attribute attrCN = attrs.get( "cn" );
                    logger.debug( "cn: " + (attrCN != null ? attrCN.get( ).toString() : "null" ) );
                    logger.debug( " Nicht Eindeutiges Attribut " + attrName + ":" );
                    for( int x = 0; x < attributeCount; x++ )
                    {
                      // value kann String[] oder String sein -> immer toString()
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
                  // value kann String[] oder String sein -> immer toString()
                  attrValue = attrs.get( attrName ).get().toString();
                }
                else
                {
                  attrValue = "";
                }

                // Slot 3 adds the full length before the preview is cut to 50 characters.
                statistics[3] += attrValue.length();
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
                // A value is cached only if it differs from those already held, up to ten.
                if( statistics[5] < 10 )
                {
                  // The smallest Array has 10 entries. We will cache only 10 differnt values.
                  int xy;
                  // check, if value is new in the cache
                  for( xy = 0; xy < statistics[5] && !attrValue.equals( previewVals[xy] ); xy++ )
                  {//Leerrumpf
                  }
                  if( xy == statistics[5] )
                  {
                    // value is new -> store it in cache
                    previewVals[statistics[5]++] = attrValue;
                  }
                }
              }
              try
              {
                doAgain = attrIds.hasMore();
              }
              catch( NamingException ex )
              {
                doAgain = false;
              }
            }
            attrIds.close();
            // While no entry has returned a distinguishedName or dn attribute, a dnX
            // pseudo-attribute is built from the entry name plus the search base; foundDN stays
            // true once set, so later entries add no dnX. Unlike real attributes, dnX previews are
            // not deduplicated.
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
                // create preview arrays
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
                // The smallest Array has 10 entries. We will cache only 10 differnt values.
                if( dn.length() > 50 )
                {
                  dn = dn.substring( 0, 50 );
                }
                previewVals[statistics[5]++] = dn;
              }
            }

            try
            {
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
          // if noSuchObject or if we've reached the size limit, we can
          // safely ignore this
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

    // Hier kommt jetzt die Auswertung der Daten in columnPreview und columnStatistik

    logger.debug( "Untersuchte Objekte: " + count );
    Enumeration<String> enumCols = columnPreview.keys();
    String key;

    while( enumCols.hasMoreElements() )
    {
      key = enumCols.nextElement();
      String[] previewVals = columnPreview.get( key );
      int[] statistics = columnStatistik.get( key );

      // Percentage of sampled entries having the attribute, e.g. 45 of 60 gives 75; count is at
      // least 1 here because a key exists only after an entry was read. Used only in the log.
      int relativeHaeufigkeit = (statistics[0] * 100) / count;
      boolean isMainAttr = mainAttributes.get( key ) != -1;
      if( statistics[4] != 0 && !isMainAttr )
      {
        // Zeichen fehler werden ausgefiltert
        logger.debug( "Attribut: " + key + " enthält nicht darstellbare Sonderzeichen!" );
        continue;
      }
      else if( statistics[2] != 0 && !isMainAttr )
      {
        logger.debug( "Attribut: " + key + " ist nicht eindeutig!" );
        continue;
      }

      // Counts cached previews up to the first null and how many start with { or [; a non-main
      // attribute whose previews all start with the same one of these is dropped, and so is one
      // with no previews at all, since 0 equals 0.
      int differntValueCount = 0;
      int geschweiftKlammer = 0;
      int eckKlammer = 0;
      for( int i = 0; i < 10; i++ )
      {
        // Filtert nicht lesbare Attr. heraus
        if( previewVals[i] != null )
        {
          if( previewVals[i].length() > 0 )
          {
            // bei neueren Servern wird Unicode, kyrillische Zeichen durch
            // {xxx} dargestellt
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
        else
        {
          break;
        }
      }
      // Ausfilterung von Unicode Zeichen
      if( isMainAttr || !(geschweiftKlammer == differntValueCount || eckKlammer == differntValueCount) )
      {
        // The average length in the log is the summed sampled length divided by the number of
        // entries having the attribute.
        logger.debug( key + " ist OK Haeufikeit: " + relativeHaeufigkeit + "% mehrfach: " + statistics[2] + " Durchschnitt" + "-Laenge: " + statistics[3] / statistics[0] + " Zeichenfehler: " + statistics[4] );

        vec.addElement( key );
        Vector<String> pevVals = new Vector<>();
        for( int i = 0; i < 10 && previewVals[i] != null; i++ )
        {
          pevVals.addElement( previewVals[i] );
        }
      }
      else
      {
        logger.debug( "Attribut: " + key + " scheint nicht für Import geeignet!" );
      }
    }
  }

  /**
   * Sortiert elemente und trennt getCounter von Arraylists  -> diese Methode wurde ausgelagert um ueber
   * mehrere Server-Engines genutzt werden zu koennen
   */
  public static void sortElements( StringIntHashMap hm, Vector<Object> names, Vector<String> counts )
  {
    // Copies the map into rows of lower-cased key, original key and count, sorts them by the
    // lower-cased key with a pairwise exchange sort that uses the extra row at index size as swap
    // space, and appends names and counts in that order, e.g. Zeta, alpha, Beta come out as alpha,
    // Beta, Zeta.
    String[][] all;

    int size = hm.size();
    int pos = 0;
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

    for( int i = 0; i < size - 1; i++ )
    {
      for( int n = i + 1; n < size; n++ )
      {
        if( all[i][0].compareTo( all[n][0] ) > 0 )
        {
          for( int z = 0; z < 3; z++ )
          {
            all[size][z] = all[i][z]; // Zwischenspeicher
            all[i][z] = all[n][z];
            all[n][z] = all[size][z];
          }
        }
      }
    }

    for( int i = 0; i < size; i++ )
    {
      names.addElement( all[i][1] );
      counts.addElement( all[i][2] );
    }
  }

  /**
   * Builds the default filter from the configured AND syntax, adding parentheses when needed, e.g.
   * department=IT gives (&(objectClass=organizationalPerson)(department=IT)); an empty syntax
   * gives (objectClass=organizationalPerson).
   */
  public String[] getSearchQuery()
  {
    String additionalSyntax = importConfigInfo.getLdapAndSyntax();

    if( additionalSyntax.length() > 0 && additionalSyntax.charAt( 0 ) != '(' )
    {
      additionalSyntax = '(' + additionalSyntax + ')';
    }

    logger.debug( "ldapAndSyntax: " + additionalSyntax );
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
   * Splits the user syntax into one filter per line, trimming each and dropping lines that start
   * with //; the tokenizer skips empty lines, but a line of spaces becomes an empty filter. null
   * yields no filters.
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
      if( !line.startsWith( "//" ) )
      {
        ausdruecke.add( line );
      }
    }
    String[] output = new String[ausdruecke.size()];
    for( int i = 0; i < ausdruecke.size(); i++ )
    {
      output[i] = ausdruecke.get( i );
    }
    return output;
  }

  /**
   * Create an StringArray with Searchfilter for all Users without paging!
   *
   * @param baseSearchQueries - array of user defined basic query strings - Example: objectClass=organizationalPerson
   * @return - a long String[]
   */
  public static String[] getNonPagedSearchArray( String[] baseSearchQueries )
  {
    // In order to make it run on some stupid servers...

    String[] result = new String[51 * baseSearchQueries.length];
    // Each query becomes 51 filters split by surname prefix: offsets 0 to 2 cover a, o and u with
    // their umlauts, 3 to 24 the BUCHSTABEN letters, 25 to 46 s followed by each of those letters,
    // 47 to 49 Sa, So and Su with umlauts, and 50 leading digits. A leading (& and the last
    // character are stripped so the terms join the new AND, e.g. (&(objectClass=person)(ou=x))
    // becomes (objectClass=person)(ou=x); a bare term gets parentheses.
    for( int n = 0; n < baseSearchQueries.length; n++ )
    {
      String additionalSyntax = baseSearchQueries[n];
      if( additionalSyntax.startsWith( "(&" ) )
      {
        additionalSyntax = additionalSyntax.substring( 2, additionalSyntax.length() - 1 );
      }
      int offset = n * 51;
      if( additionalSyntax.length() > 0 && additionalSyntax.charAt( 0 ) != '(' )
      {
        additionalSyntax = '(' + additionalSyntax + ')';
      }

      result[offset] = "(&(|(sn=a*)(sn=A*)(sn=Ä*)(sn=ä*))" + additionalSyntax + ")";
      result[offset + 1] = "(&(|(sn=o*)(sn=O*)(sn=Ö*)(sn=ö*))" + additionalSyntax + ")";
      result[offset + 2] = "(&(|(sn=u*)(sn=U*)(sn=Ü*)(sn=ü*))" + additionalSyntax + ")";

      for( int i = 0; i < BUCHSTABEN.length; i++ )
      {
        result[offset + i + 3] = "(&(|(sn=" + BUCHSTABEN[i] + "*)(sn=" + Character.toUpperCase( BUCHSTABEN[i] ) + "*))" + additionalSyntax + ")";
      }
      for( int i = 0; i < BUCHSTABEN.length; i++ )
      {
        result[offset + i + 3 + BUCHSTABEN.length] = "(&(|(sn=s" + BUCHSTABEN[i] + "*)(sn=S" + BUCHSTABEN[i] + "*))" + additionalSyntax + ")";
      }

      result[offset + 47] = "(&(|(sn=Sa*)(sn=Sä*))" + additionalSyntax + ")";
      result[offset + 48] = "(&(|(sn=So*)(sn=Sö*))" + additionalSyntax + ")";
      result[offset + 49] = "(&(|(sn=Su*)(sn=Sü*))" + additionalSyntax + ")";

      result[offset + 50] = "(&(|(sn=0*)(sn=1*)(sn=2*)(sn=3*)(sn=4*)(sn=5*)(sn=6*)(sn=7*)(sn=8*)(sn=9*))" + additionalSyntax + ")";
    }
    return result;
  }

  /**
   * Nachtraegliche Ausfallsicherheit wenn AS/400 getCatalog() nicht supportet
   */
  public static void getTables( Connection conlocal, DatabaseConfigInfo dbInfo, Vector<Object> vec ) throws SQLException
  {
    // Lists table and view names of the source database into vec. Oracle (inetora) is restricted
    // to the configured user's schema and MySQL to the current catalog. If the typed query yields
    // no rows it is repeated without a type filter; otherwise the first row, already consumed by
    // next(), is added before the loop. Column 3 is the JDBC table name.
    String schema = null;
    String catalog = null;
    if( dbInfo != null )
    {
      switch( dbInfo.getDriver() )
      {
        // Schema bei Oracle: UserTabellen ohne Schema sind immer nur die des aktuellen Benutzers
        case inetora:
          schema = dbInfo.getUser();
          break;
        case mysql:
          catalog = conlocal.getCatalog();
          break;
      }
    }

    String[] types = { "TABLE", "VIEW" };

    DatabaseMetaData dbmd = conlocal.getMetaData();
    ResultSet tables = dbmd.getTables( catalog, schema, null, types );
    if( !tables.next() )
    {
      // Suchergebnis neu beginngen, getTables() ist nicht standardkonform auf AS400!
      try
      {
        tables.close();
      }
      catch( Throwable e )
      {
      }
      tables = conlocal.getMetaData().getTables( catalog, schema, null, null );
    }
    else
    {
      vec.addElement( tables.getString( 3 ) );
    }

    while( tables.next() )
    {
      vec.addElement( tables.getString( 3 ) );
    }
    try
    {
      tables.close();
    }
    catch( Throwable e )
    {
    }
  }


  /**
   * Reads the column names of a table from the metadata of a SELECT * over it, quoting the table
   * name with the driver's identifier quote, and appends them to vec sorted ignoring case; on a
   * query error the statement is closed and the exception rethrown.
   */
  public static void getColumns( Connection conlocal, Vector<Object> vec, String tabelle ) throws SQLException
  {
    StringIntHashMap hm = new StringIntHashMap();
    String sql = "Select * From " + conlocal.getMetaData().getIdentifierQuoteString() + tabelle + conlocal.getMetaData().getIdentifierQuoteString();

    Statement st = conlocal.createStatement();
    ResultSet rs;
    try
    {
      rs = st.executeQuery( sql );
    }
    catch( SQLException e )
    {
      try
      {
        st.close();
      }
      catch( Throwable t )
      {
      }
      throw e;
    }
    ResultSetMetaData rsMeta = rs.getMetaData();

    int colCount = rsMeta.getColumnCount();

    for( int i = 1; i <= colCount; i++ )
    {
      hm.putCounter( rsMeta.getColumnName( i ) );
    }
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
   * Gibt ein Connection Objekt fuer die gewuenschte Datenbank zurueck
   * @param dbConn die Konfiguration der Datenbankverbindung
   * @return die Connection
   * @throws SQLException wenn keine Verbindung aufgebaut werden kann
   */
  public static Connection getConnection( DatabaseConfigInfo dbConn ) throws SQLException
  {
    // DriverManager's login timeout is global to the JVM, so these 10 seconds also apply to other
    // connections opened through DriverManager.
    DriverManager.setLoginTimeout( 10 );
    return DriverManager.getConnection( dbConn.getUrl(), dbConn.getUser(), dbConn.getDecodedPassword() );
  }

  /**
   * One processed record: invoke acts on the buffer the state was created with and returns a
   * state.
   */
  private interface ReadRecordState
  {

    ReadRecordState invoke();
  }

  /**
   * State that exposes the rows collected for a preview.
   */
  public interface ReadRecordStateWithSamples extends ReadRecordState
  {

    ArrayList<Map<String, String>> getSamples();
  }

  /**
   * Collects preview rows instead of importing: both create methods reuse one state and only hand
   * it the current buffer, which invoke then copies. isFinished(true) stops the read loops after
   * 20 rows, and isFinished(false) is always true, so the runners return this state and skip the
   * license report and deletion.
   */
  public static class ReadSampleRecordStateFactory implements ReadRecordStateFactory
  {

    private ReadSampleRecordStateImpl sampleCollectorState = new ReadSampleRecordStateImpl();

    @Override
    public ReadRecordState createLdapReadRecordState( DataImportJob dataImportJob, String importName, boolean startOption, boolean inserten, boolean reaktivieren,
                                                      Logger logger, String[] dataBuffer, Attributes attrs )
    {
      sampleCollectorState.receivedNewRow( dataBuffer );
      return sampleCollectorState;
    }

    @Override
    public ReadRecordStateWithSamples createReadRecordState( DataImportJob dataImportJob, String importName, boolean inserten, boolean reaktivieren,
                                                             String[] dataBuffer )
    {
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
   * Each invoke stores the non-empty slots of the latest buffer as a map keyed by DB_COLUMNS name;
   * the buffer is shared and overwritten per record, which is why its values are copied.
   */
  public static class ReadSampleRecordStateImpl implements ReadRecordStateWithSamples
  {

    private final String[] columnNames;

    private String[] latestDataBuffer;

    private ArrayList<Map<String, String>> samples = new ArrayList<>();


    public ReadSampleRecordStateImpl()
    {
      columnNames = DB_COLUMNS;
      samples = new ArrayList<>();
    }

    @Override
    public ReadRecordState invoke()
    {
      HashMap<String, String> values = new HashMap<>();

      for( int index = 0; index < columnNames.length; index++ )
      {
        String value = latestDataBuffer[index];
        if( value != null && value.length() > 0 )
        {
          values.put( columnNames[index], value );
        }
      }
      samples.add( values );
      return this;
    }

    public boolean isFinished()
    {
      // Checked after each invoke, so collection stops at exactly 20 samples.
      return samples.size() == 20;
    }

    public void receivedNewRow( String[] dataBuffer )
    {
      latestDataBuffer = dataBuffer;
    }

    @Override
    public ArrayList<Map<String, String>> getSamples()
    {
      return samples;
    }
  }
  /**
   * Lets the read loops drive either importing or sampling with the same code: create a state per
   * record, invoke it, and ask isFinished inside and after the loop.
   */
  private interface ReadRecordStateFactory
  {

    ReadRecordState createLdapReadRecordState( DataImportJob dataImportJob, String importName, boolean startOption, boolean inserten, boolean reaktivieren,
                                               Logger logger, String[] dataBuffer, Attributes attrs );

    ReadRecordState createReadRecordState( DataImportJob dataImportJob, String importName, boolean inserten, boolean reaktivieren, String[] dataBuffer );

    boolean isFinished( boolean inProgress );

    ReadRecordState getLastState();
  }

  /**
   * Importing factory: never finishes early, so every record is processed and the runners go on to
   * the license report and deletion. Only the SQL path records lastState.
   */
  private class ReadAndImportRecordStateFactory implements ReadRecordStateFactory
  {

    private ReadRecordStateImpl lastState;

    @Override
    public ReadRecordState createLdapReadRecordState( DataImportJob dataImportJob, String importName, boolean startOption, boolean inserten, boolean reaktivieren,
                                                      Logger logger, String[] dataBuffer, Attributes attrs )
    {
      return new ReadLdapRecordStateImpl( dataImportJob, importName, startOption, inserten, reaktivieren, logger, dataBuffer, attrs );
    }

    @Override
    public ReadRecordState createReadRecordState( DataImportJob dataImportJob, String importName, boolean inserten, boolean reaktivieren, String[] dataBuffer )
    {
      lastState = new ReadRecordStateImpl( dataImportJob, importName, inserten, reaktivieren, dataBuffer );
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
   * SQL record handling: looks the name up with getUserID and then updates, inserts, reports a
   * duplicate or reactivates. Insert and reactivation need their flag and the license limit:
   * active count minus accounts deactivated so far must stay below the maximum, unless the maximum
   * is -1. E.g. maximum 100, 100 active, 0 deactivated: 100 < 100 fails, so an error is counted
   * and lizenzCounter grows.
   */
  private class ReadRecordStateImpl implements ReadRecordState
  {

    private final String importName;

    private boolean inserten;

    private boolean reaktivieren;

    private String[] dataBuffer;

    private DataImportJob dataImportJob;


    private ReadRecordStateImpl( DataImportJob dataImportJob, String importName, boolean inserten, boolean reaktivieren, String[] dataBuffer )
    {
      this.dataImportJob = dataImportJob;
      this.importName = importName;
      this.inserten = inserten;
      this.reaktivieren = reaktivieren;
      this.dataBuffer = dataBuffer;
    }

    @Override
    public ReadRecordState invoke()
    {
      dataImportJob.incrementDataCount();
      int userID = getUserID( dataBuffer[USERNAME_POSITION].toUpperCase() );

      // Existing accounts are always updated here, unlike the LDAP path, which skips entries whose
      // version is unchanged.
      if( userID > -1 )
      {
        update( dataImportJob, importName, dataBuffer, userID, false );
      }
      else
      {
        if( userID == -1 )
        {
          if( inserten && (userCount - dataImportJob.getEntriesDeleted() < HdLicenseObserver.getMaxUsers() || HdLicenseObserver.getMaxUsers() == -1) )
          {
            insert( dataImportJob, importName, dataBuffer, 0 );
          }
          else if( inserten )
          {
            dataImportJob.incrementErrorsCount();
            lizenzCounter++;
          }
        }
        else if( userID == -2 )
        {
          dataImportJob.incrementDuplicatesCount();
          logger.warn( "SYNCHRONISATION ERROR: " + dataBuffer[USERNAME_POSITION] + " not unique!" );
        }
        else if( userID == -3 )
        {
          if( reaktivieren && (userCount - dataImportJob.getEntriesDeleted() < HdLicenseObserver.getMaxUsers() || HdLicenseObserver.getMaxUsers() == -1) )
          {
            // reaktivieren MUSS vor Updaten geprüft werden
            reaktivieren( dataImportJob, importName, dataBuffer );
          }
          else if( reaktivieren )
          {
            dataImportJob.incrementErrorsCount();
            lizenzCounter++;
          }
        }
      }
      return this;
    }

  }

  /**
   * LDAP record handling with the same decisions as ReadRecordStateImpl plus a version check: an
   * update runs only when the version is 0 or differs from slot 1 stored for the name in
   * validUsers.
   */
  private class ReadLdapRecordStateImpl implements ReadRecordState
  {

    private final String importName;

    private boolean startOption;

    private boolean inserten;

    private boolean reaktivieren;

    private Logger logger;

    private String[] dataBuffer;

    private Attributes attrs;

    private DataImportJob dataImportJob;


    public ReadLdapRecordStateImpl( DataImportJob dataImportJob, String importName, boolean startOption, boolean inserten, boolean reaktivieren,
                                    Logger logger, String[] dataBuffer, Attributes attrs )
    {
      this.dataImportJob = dataImportJob;
      this.importName = importName;
      this.startOption = startOption;
      this.inserten = inserten;
      this.reaktivieren = reaktivieren;
      this.logger = logger;
      this.dataBuffer = dataBuffer;
      this.attrs = attrs;
    }

    @Override
    public ReadLdapRecordStateImpl invoke()
    {
      dataImportJob.incrementDataCount();
      int userID = getUserID( dataBuffer[USERNAME_POSITION].toUpperCase() );
      // The entry's own version attribute is used only with startOption; an unreadable value falls
      // back to the server-wide number.
      int version = globaleVersion;

      if( startOption && objVersionString != null )
      {
        try
        {
          version = Integer.parseInt( attrs.get( objVersionString ).get().toString() );
        }
        catch( Throwable pex )
        {
          // Server macht Zicken
          version = globaleVersion;
        }
      }

      logger.debug( "User: " + dataBuffer[USERNAME_POSITION] + " ID: " + getDisplayableMessage( userID ) + " Version: " + version );
      if( userID > -1 )
      {
        // getIntArrayValueFor resolves the name by the same rules as getUserID, so this is the
        // array whose slot 0 was just set to -2.
        if( version == 0 || getIntArrayValueFor( normalizeForMap( dataBuffer[USERNAME_POSITION] ), validUsers )[1] != version )
        {
          update( dataImportJob, importName, dataBuffer, userID, false );
        }
        else
        {
          // Reads validUsers directly by key, which misses when the name matched only through the
          // domain rules; -1 is logged then.
          int[] data = validUsers.get( normalizeForMap( dataBuffer[USERNAME_POSITION] ) );
          logger.debug( "No Update(Version): " + (data != null ? data[1] : -1) );
        }
      }
      else if( userID == -1 )
      {
        if( inserten && (userCount - dataImportJob.getEntriesDeleted() < HdLicenseObserver.getMaxUsers() || HdLicenseObserver.getMaxUsers() == -1) )
        {
          insert( dataImportJob, importName, dataBuffer, version );
        }
        else if( inserten )
        {
          dataImportJob.incrementErrorsCount();
          lizenzCounter++;
        }
      }
      else if( userID == -2 )
      {
        dataImportJob.incrementDuplicatesCount();
        logger.warn( "LDAP ERROR: " + dataBuffer[USERNAME_POSITION] + " not unique!" );
      }
      else if( userID == -3 )
      {
        if( reaktivieren && (userCount - dataImportJob.getEntriesDeleted() < HdLicenseObserver.getMaxUsers() || HdLicenseObserver.getMaxUsers() == -1) )
        {
          // reaktivieren MUSS vor Updaten geprüft werden
          reaktivieren( dataImportJob, importName, dataBuffer );
        }
        else if( reaktivieren )
        {
          dataImportJob.incrementErrorsCount();
          lizenzCounter++;
        }
      }
      return this;
    }
  }

  /**
   * Per-run LDAP search settings passed from runForLdap to executeLdapSearch; searchExecutions
   * counts issued searches so the non-paged fallback happens only before the first one, and that
   * fallback turns pagedSearch off.
   */
  private class LdapSearchOptions
  {

    private int searchExecutions = 0;
    private boolean inserten;

    private boolean reaktivieren;

    private boolean pagedSearch = true;

    private boolean startOption;

    private String importName;

    private String[] searchContextValues;
  }
}
