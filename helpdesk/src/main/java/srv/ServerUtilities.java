/*
 * Static helper hub for the help desk server: it lazily creates one shared JJServer, registers
 * database connections on it as named user data sources (HDS for the help desk database, SMS, and
 * temporary per-thread ones for connection tests), and adds time, deadline, string, file and
 * logging helpers on top. Ticket operations work through SQL on tblBuendel, tblAuftraege and
 * tblRealisierung. buildAuftrag inserts a bundle, its steps and the ticket in one transaction,
 * entbuendeln splits sub tickets out of a bundle, and addRealisierung is the step writer both use.
 * Mutable statics hold shared state: the database type with its SqlUtilities, the cached server
 * clock offset, cached mail account rows, the currency pattern and the open order controller.
 * getServerTimeDiff and setWiedervorlage need their commands registered on the JJServer first, and
 * getSqlSyntaxString only treats backslashes specially once setDatabaseType has set MYSQL_DB.
 */
package srv;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldSettingList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.TicketIdDefList;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.HelpDeskServerException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.TicketAttachmentsDuplicatorExtension;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.search.Indexer;
import com.inet.helpdesk.shared.util.SqlUtilities;
import com.inet.http.servlet.ClientLocale;
import com.inet.jj.srv.JJServer;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.automatic.AutoProcess;
import srv.automatic.trigger.TriggerHandler;
import srv.controller.MetaController;
import srv.controller.OpenOrderController;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.Priority;
import srv.controller.ticket.timeline.ResourceTimeline;
import srv.jtapi.JTAPIinterface;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import srv.mail.Mail;
import srv.orderlistcache.OrderListCommandFactory;
import com.inet.classloader.I18nMessages;
import java.util.HashMap;
import java.util.Map;


@SuppressWarnings("nls")
public class ServerUtilities
{
  /**
   * Single column name for getFile; the column carries the file's bytes, typed BINARY by
   * TYPEN_FILE.
   */
  private static final String[]       COLUMNS_FILE                  = new String[]
    { "Filename" };

  /**
   * Cache of mail account rows built by loadImapData; null means not built yet or cleared by
   * realizeImapChange, and getMailData and getImapAccounts rebuild it on demand.
   */
  private static ArrayList<Object[]>  imapData                      = null;

  /**
   * Database type codes kept in HD_db_Typ and passed to SqlUtilities; within this class only
   * MYSQL_DB is tested, in getSqlSyntaxString.
   */
  public static final int             DB_UNKNOWN                    = 0, SQL_SERVER_DB = 2, ORACLE_DB = 3,
      MYSQL_DB = 4;

  static String                       SERVER_PROPERTIES_FILENAME    = "ServerProperties";

  /**
   * Bit in the CLIENT_START_OPTION value; when set, buildAuftrag links a ticket created from a
   * source ticket with that ticket. Example: option 0x010003 has the bit set, 0x000003 does not.
   */
  private static final int            CLIENT_OPTION_AUTOLINKING_BEIM_SPLITEN = 0x010000;

  /**
   * Column types and names come in pairs handed to ListResultSet or MultiResultSet; each types
   * array must match its names array in length and order.
   */
  private final static int[]          TYPEN_NAME_VALUE              = new int[]
    { Types.VARCHAR, Types.VARCHAR };

  private final static String[]       COLUMNS_NAME_VALUE            = new String[]
    { "Name", "Value" };

  private final static int[]          EIN_STRING                    = new int[]
    { Types.VARCHAR };

  private final static String[]       EIN_NAME                      = new String[]
    { "Name" };

  private final static int[]          EIN_INTEGER                   = new int[]
    { Types.INTEGER };

  private static final int[]          TYPEN_DEADLINE                = new int[]
    { Types.TIMESTAMP };

  private static final String[]       COLUMNS_DEADLINE              = new String[]
    { "newDeadLine" };

  public final static String          EMPTY_STR                     = "";

  /**
   * Built on the first getClientSettings call from the JVM default locale and not refreshed
   * afterwards.
   */
  private static String               currencyPattern               = null;

  /**
   * Matches the six-element rows built by loadImapData: sorted index, sender address, category id
   * as text, alias, account and the error flag.
   */
  private static final int[]          TYPEN_IMAP                    = new int[]
    { Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER };

  private static final String[]       COLUMNS_IMAP                  = new String[]
    { "counter", "ImapAccount", "ImapKategorie", "ImapAlias", "ImapName", "Valid" };

  public static TriggerHandler        TRIGGERS                      = new TriggerHandler();

  private static final int[]          TYPEN_FILE                    = new int[]
    { Types.BINARY };

  private static final ConfigValue<String>                 MAIL_HOST                     = new ConfigValue<>(HDConfigKeys.MAIL_HOST);

  private static final ConfigValue<TicketIdDefList>        TICKET_ID_DEF_LIST            =  new ConfigValue<>(HDConfigKeys.TICKET_ID_DEF_LIST);

  private static final ConfigValue<Boolean>                GERAETE_VERERBUNG		         =  new ConfigValue<>(HDConfigKeys.GERAETE_VERERBUNG);

  /**
   * Bit field of client start options, sent to clients as clientstartoption and tested in
   * buildAuftrag against CLIENT_OPTION_AUTOLINKING_BEIM_SPLITEN.
   */
  private static final ConfigValue<Integer>                CLIENT_START_OPTION           =  new ConfigValue<>(HDConfigKeys.CLIENT_START_OPTION);

  private static final ConfigValue<String>                 ADDITIONAL_DEVICE_COLUMN		 =  new ConfigValue<>(HDConfigKeys.ADDITIONAL_DEVICE_COLUMN);

  private static final ConfigValue<String>                 SPERRLIST                     =  new ConfigValue<>(HDConfigKeys.SPERRLIST);

  private static final ConfigValue<String>                 CLIENT_MAIL                   =  new ConfigValue<>(HDConfigKeys.CLIENT_MAIL);

  private static final ConfigValue<String>                 CLIENT_TREE_CONFIG            =  new ConfigValue<>(HDConfigKeys.CLIENT_TREE_CONFIG);

  private static final ConfigValue<String>                 MAIL_AUTORISIERUNG_RES        =  new ConfigValue<>(HDConfigKeys.MAIL_AUTORISIERUNG_RES);

  private static final ConfigValue<Boolean>                MAIL_BEENDEN_USER		         =  new ConfigValue<>(HDConfigKeys.MAIL_BEENDEN_USER);

  private static final ConfigValue<Boolean>                MAIL_AUTORISIERUNG_USER		   =  new ConfigValue<>(HDConfigKeys.MAIL_AUTORISIERUNG_USER);

  private static final ConfigValue<Integer>                USER_ACCESS_FILTER            =  new ConfigValue<>(HDConfigKeys.USER_ACCESS_FILTER);

  private static final ConfigValue<Integer>                ESCALATION_WARNING_ACTION     =  new ConfigValue<>(HDConfigKeys.ESCALATION_WARNING_ACTION);

  private static final ConfigValue<String>                 CLIENT_HOSTNAME               =  new ConfigValue<>(HDConfigKeys.CLIENT_HOSTNAME);

  private static final ConfigValue<String>                 CLIENT_CONFIG_FILE            =  new ConfigValue<>(HDConfigKeys.CLIENT_CONFIG_FILE);

  private static final ConfigValue<String>                 REQUEST_CONDITION_FILE        =  new ConfigValue<>(HDConfigKeys.REQUEST_CONDITION_FILE);

  private static final ConfigValue<String>                 MAIL_SENDER                   =  new ConfigValue<>(ConfigKey.MAIL_SENDER);

  private static final ConfigValue<FreifeldSettingList>    FREIFELDER                    =  new ConfigValue<>(HDConfigKeys.FREIFELDER);

  /**
   * Whenever the database list setting is set, each entry with a database name is registered as a
   * JJServer data source under that name, so server connections follow the configuration.
   */
  private static final ConfigValue<DatabaseConfigInfoList> DATABASE_CONFIG_INFO_LIST     = new ConfigValue<DatabaseConfigInfoList>(HDConfigKeys.DB_CONFIGS) {
                                                                                         @Override
                                                                                         protected void setValue(@Nullable String strValue)
                                                                                             throws IllegalArgumentException
                                                                                         {
                                                                                           super.setValue(strValue);
                                                                                           DatabaseConfigInfoList dbList = super.get();
                                                                                           for (DatabaseConfigInfo db : dbList)
                                                                                           {
                                                                                             // Entries without a name have no data source id and
                                                                                             // are skipped.
                                                                                             if (db.getDbName() != null)
                                                                                             {
                                                                                               addAsUserDataSource(db.getDbName());
                                                                                             }
                                                                                           }
                                                                                         }

																																													 };

  /**
   * Switching driver logging also updates an already created JJServer: level 3 when on, 1 when
   * off, the same pair changeLogStream and getJJServer use.
   */
  private static final ConfigValue<Boolean>                DRIVER_LOG				             = new ConfigValue<Boolean>(ConfigKey.LOG_DRIVER) {
                                                                                             @Override
                                                                                             protected void setValue(String strValue)
                                                                                                 throws IllegalArgumentException
                                                                                             {
                                                                                               super.setValue(strValue);
                                                                                               // Before the server exists nothing is done here;
                                                                                               // getJJServer reads this value when it creates the
                                                                                               // server.
                                                                                               if(jjserver != null)
                                                                                                 synchronized (JJServer.class) {
                                                                                                   // Locks on JJServer.class, the monitor getJJServer
                                                                                                   // uses for lazy creation, so this cannot interleave
                                                                                                   // with that creation.
                                                                                                   jjserver.setLogLevel(super.get() ? 3 : 1);
                                                                                                 }
                                                                                             }
                                                                                         };

  /**
   * The 13 settings copied into client properties by getClientSettings; a value is sent under its
   * config key only when its text is non-empty.
   */
  private static final ConfigValue[] CONFIG_VALUES_TO_SEND_THE_CLIENT = {
          ADDITIONAL_DEVICE_COLUMN,
          SPERRLIST,
          CLIENT_MAIL,
          CLIENT_TREE_CONFIG,
          MAIL_AUTORISIERUNG_RES,
          MAIL_AUTORISIERUNG_USER,
          MAIL_BEENDEN_USER,
          USER_ACCESS_FILTER,
          ESCALATION_WARNING_ACTION,
          CLIENT_HOSTNAME,
          CLIENT_CONFIG_FILE,
          REQUEST_CONDITION_FILE,
          MAIL_SENDER };

  /**
   * Set by initJJServer from the os.name system property, so it stays false until the JJServer has
   * been created.
   */
  public static boolean               linuxServer                   = false;

  /**
   * Change only through setDatabaseType, which rebuilds sqlUtilities to match.
   */
  public static int                   HD_db_Typ                     = DB_UNKNOWN;

  /**
   * Data source id of the help desk database on the JJServer, used by every getConnection call
   * here except testDB's temporary one.
   */
  public final static String          HELPDESK_DB                   = "HDS";
  
  public final static String          SMS_DB                        = "SMS";

  /**
   * Set to true by addAsUserDataSource when the SMS database is registered with a usable URL;
   * nothing in this class resets it. Reported to clients as the SMS property.
   */
  public static boolean               isSMSavailable                = false;

  public static boolean               isImportZeit                  = false;

  public static int                   priID_Standard;

  public static int                   sla_Einstellung;

  public static int                   reaktZeit_Standard;

  public static int                   gebID_Standard;

  public static int                   itiID_Standard;

  /**
   * Selects an entry of feldNamen in getFeldNamen: 0 means none, 1 to 4 pick an entry.
   */
  public static int                   spezFeld_Def;

  public final static String          sprache_Standard              = "xx";

  /**
   * Indexed by spezFeld_Def - 1; for example spezFeld_Def 2 yields Abteilung.
   */
  private static final String[]       feldNamen                     = new String[]
    { "Computername", "Abteilung", "Kostenstelle", "Frei1" };

  /**
   * Set by setLoopCount and sent to clients as LoopCount.
   */
  private static int                  TIMER_COUNTER                 = 0;

  /**
   * Listener port setting; a value that does not parse as an integer falls back to 8002 instead of
   * failing.
   */
  public static final ConfigValue<Integer>       GUI_PORT                      = new ConfigValue<Integer>(ConfigKey.LISTENER_PORT)
                                                                               {
                                                                                 @Override
                                                                                 protected Integer convert(String strValue)
                                                                                     throws IllegalArgumentException
                                                                                 {
                                                                                   try
                                                                                   {
                                                                                     return Integer.valueOf(strValue);
                                                                                   }
                                                                                   catch (Exception e)
                                                                                   {
                                                                                     return new Integer(8002);
                                                                                   }
                                                                                 }
                                                                               };

  /**
   * Created on first use by getJJServer; DRIVER_LOG's override reads it without creating it.
   */
  private static JJServer             jjserver;

  static long jjserverStart;

  public static MetaController        conti                         = new MetaController();

  /**
   * Created lazily by getOpenOrderController or replaced through setOpenOrderController;
   * calculateProcessingTime reads the field directly.
   */
  private static OpenOrderController       testConti;

  public static Indexer               indexer                       = null;

  public static JTAPIinterface        jtapiObs                      = null;

  /**
   * Starts with DB_UNKNOWN and is replaced by setDatabaseType.
   */
  public static SqlUtilities          sqlUtilities                  = new SqlUtilities(DB_UNKNOWN);

  public static ServerInterface       serverInterface;

  static AutoProcess                  autoProc;

  static boolean                      smsDB_Connect;

  /**
   * Milliseconds to add to the local clock to get the database server time; -1 marks it as not
   * fetched yet.
   */
  private static long                 serverTimeDiff                = -1;

  /**
   * Cached by getFileSeparator.
   */
  private static String               fileSeperator                 = null;

  /**
   * Runs during class initialisation, after the fields above and before the locale and resource
   * bundle fields below are set.
   */
  static
  {
    LoaderUtils.getUpdateableClassLoader();
  }

  public static Locale                serverLocale                  = Locale.getDefault();

  /**
   * Loaded once for the server default locale; the cast requires the bundle found for lang.HDSMsg
   * to be a ListResourceBundle, otherwise class initialisation fails with a ClassCastException.
   */
  public static ListResourceBundle     hdsLangRess                   = (ListResourceBundle) ListResourceBundle
                                                                                           .getBundle("lang.HDSMsg",
                                                                                                      serverLocale);

  /**
   * A null user id; addRealisierung writes SQL NULL into UserID for null as well as for -1.
   */
  public final static Integer         NULL_AS_USER_ID               = null;

  /**
   * Looks up msgID in the server bundle; see getLangMsgBundle for the fallback.
   */
  public static String getLangMsg(String msgID, Object... msgParameter)
  {
    return getLangMsgBundle(msgID, hdsLangRess, msgParameter);
  }

  /**
   * Translates msgID through the bundle and fills placeholders with MessageFormat. A missing key
   * leaves the id itself as the pattern, so getLangMsg("Hello {0}", "Bob") gives Hello Bob when no
   * such key exists. MessageFormat treats single quotes as quoting, so a message must double its
   * apostrophes to keep them.
   */
  public static String getLangMsgBundle(String msgID, ResourceBundle resBun, Object... msgParameter)
  {
    String msg = msgID;
    try
    {
      msg = resBun.getString(msg);
    }
    catch (MissingResourceException e)
    {
    }
    msg = MessageFormat.format(msg, msgParameter);
    return msg;
  }

  /**
   * Database release the code expects; testDB rejects a help desk database whose tblOptionen
   * Release differs.
   */
  public static int getCurrentRelease()
  {
    return com.inet.helpdesk.Constants.CURRENT_DB_RELEASE;
  }

  /**
   * Builds a new JJServer on the given port with the updateable class loader, query statistics on
   * and only command mode. Records whether the OS name contains linux as a side effect, so
   * linuxServer is only meaningful after this ran. getJJServer calls this and then adds the log
   * stream and level.
   */
  @Nonnull
  public static JJServer initJJServer(int portNR)
  {
    String test = System.getProperty("os.name", "").toLowerCase();
    linuxServer = test.indexOf("linux") > -1;
    JJServer jjs = new JJServer(portNR, LoaderUtils.getUpdateableClassLoader());
    jjs.setEnableQueryStatistics(true);

    jjs.setOnlyCommandMode(true);
    return jjs;
  }

  /**
   * Sets the same levels DRIVER_LOG uses, 3 when on and 1 when off; creates the server if it does
   * not exist yet.
   */
  public static void changeLogStream(boolean on)
  {
    if (on)
    {
      getJJServer().setLogLevel(3);
    }
    else
    {
      getJJServer().setLogLevel(1);
    }
  }

  /**
   * Registers the configured database dbName as a JJServer data source under that same id. Returns
   * early while the static config field is still unassigned.
   */
  public static void addAsUserDataSource(final String dbName)
  {
    if(ServerUtilities.DATABASE_CONFIG_INFO_LIST == null)
      return;

    DatabaseConfigInfoList list = ServerUtilities.DATABASE_CONFIG_INFO_LIST.get();
    final DatabaseConfigInfo configInfo = list.get(dbName);
    String url = configInfo.getUrl();
    // A missing URL or one of 10 or fewer characters counts as not configured: nothing is
    // registered and isSMSavailable is left as it is.
    if (url != null && url.length() > 10)
    {
      // For the jdbc:inetdae7 driver the lastUpdateCount option is appended; the contains check
      // stops it from being added twice.
      if (url.startsWith("jdbc:inetdae7:") && (!url.contains("lastUpdateCount")))
      {
        url += "&lastUpdateCount=true";
      }
      String user = configInfo.getUser();
      String pw = configInfo.getDecodedPassword();
      String driverClassName = configInfo.getDriverClassName();

      // Re-registration is skipped when URL, user and password are unchanged.
      addUserDataSourceToJJServer(url, pw, user, driverClassName, dbName);

      if (SMS_DB.equals(dbName))
        isSMSavailable = true;
    }
  }

  /**
   * Tries a connection with the given settings and returns null on success or a user-facing
   * message on failure. It registers a temporary data source named after the current thread's name
   * and id, so tests on different threads do not clash, and removes it in the finally block. For
   * the HDS database it also demands that tblOptionen's first row carries the release
   * getCurrentRelease returns.
   */
  public static String testDB(String theUrl, String pwd, String theUser, String driverClassName, String name,
                              boolean logOnErrorLevel)
  {
    String threadID = Thread.currentThread().getName() + Thread.currentThread().getId();
    Connection dbCon = null;
    Statement st = null;
    ResultSet rs = null;
    // Picks the database-specific text for authorization failures further down.
    boolean isOracle = driverClassName.equals("com.inet.ora.OraDriver");
    try
    {
      addUserDataSourceToJJServer(theUrl, pwd, theUser, driverClassName, threadID);
      // DriverManager's login timeout is JVM-wide, so the 10 second limit applies to any
      // connection opened in this window; the old value is restored in the inner finally.
      int origTimeout = DriverManager.getLoginTimeout();
      DriverManager.setLoginTimeout(10);
      try
      {
        dbCon = getJJServer().getConnection(threadID);
        if (HELPDESK_DB.equals(name))
        {
          st = dbCon.createStatement();
          rs = st.executeQuery("SELECT * FROM tblOptionen");
          boolean hadNext = rs.next();
          // An empty tblOptionen yields -1, which is then compared like any other release.
          int release = hadNext ? rs.getInt("Release") : -1;
          if (release != getCurrentRelease())
          {
            // Uses the server locale bundle, while the error paths below use the caller's thread
            // locale.
            return hdsLangRess.getString("FalscheDB");
          }
        }
        return null;
      }
      finally
      {
        DriverManager.setLoginTimeout(origTimeout);
      }
    }
    catch (Throwable er)
    {
      String msg;
      msg = er.getMessage();
      // Unknown host, detected through the direct cause only, maps to a localized message in the
      // client's locale.
      if (er.getCause() instanceof UnknownHostException)
      {
        Locale locale = ClientLocale.getThreadLocale();
        msg = ListResourceBundle.getBundle("lang.HDSMsg", locale).getString("UnknownHost");
      }
      else if (er instanceof SQLInvalidAuthorizationSpecException
          || er.getMessage() != null && er.getMessage().contains("Access denied for user"))
      {
        // Authorization failures are recognised by exception type or by the message text Access
        // denied for user.
        Locale locale = ClientLocale.getThreadLocale();
        msg = ListResourceBundle.getBundle("lang.HDSMsg", locale)
                                .getString(isOracle ? "InvalidAuthorizationDb" : "InvalidAuthorization");
      }
      // Falls back to toString so a failure never returns null or an empty string, which callers
      // would read as success.
      if (msg == null || msg.length() == 0)
      {
        msg = er.toString();
      }
      // Logged with code 7011, at error or debug level as the caller chooses; the returned text is
      // what the caller shows.
      HelpDeskServerException exception = new HelpDeskServerException(er, 7011);
      if (logOnErrorLevel)
      {
        HDLogger.error(exception);
      }
      else
      {
        HDLogger.debug(exception);
      }
      return msg;
    }
    finally
    {
      // Each close is guarded separately, so a resource that was never opened or fails to close
      // does not stop the later closes and the data source removal.
      try
      {
        rs.close();
      }
      catch (Throwable th)
      {
      }
      try
      {
        st.close();
      }
      catch (Throwable th)
      {
      }
      try
      {
        dbCon.close();
      }
      catch (Throwable th)
      {
      }
      try
      {
        // Removing the temporary data source keeps repeated tests from piling up registrations on
        // the JJServer.
        getJJServer().removeUDS(threadID);
      }
      catch (Throwable thx)
      {
        HDLogger.error(thx);
      }
    }
  }

  /**
   * Registers or replaces the data source udsId on the JJServer. Loading the driver class by name
   * lets drivers that register in their static initialiser reach DriverManager; a missing class is
   * ignored here. Null user and password become empty strings so they compare equal to the stored
   * properties.
   */
  private static void addUserDataSourceToJJServer(String theUrl, String pwd, String theUser, String driverClassName,
                                                  String udsId)
  {
    if (driverClassName != null)
    {
      try
      {
        Class.forName(driverClassName);
      }
      catch (ClassNotFoundException e)
      {
      }
    }
    if (theUser == null)
    {
      theUser = EMPTY_STR;
    }
    if (pwd == null)
    {
      pwd = EMPTY_STR;
    }
    Properties info = generateConnectionProperties(theUser, pwd, driverClassName);
    // An existing registration with the same URL, password and user is kept; the driver class is
    // not compared, so changing only the driver keeps the old entry.
    Properties existingUds = getJJServer().getUDS(udsId);
    if (existingUds != null)
    {
      if (isSameUDS(existingUds, theUrl, pwd, theUser))
      {
        return;
      }
      try
      {
        // A failed removal is logged and addUDS is still attempted.
        getJJServer().removeUDS(udsId);
      }
      catch (Throwable thx)
      {
        HDLogger.error(thx);
      }
    }
    getJJServer().addUDS(udsId, null, theUrl, info);
  }

  /**
   * Compares against the url, password and user properties of the existing registration;
   * Objects.equals lets null match null.
   */
  private static boolean isSameUDS(Properties existingUds, String theUrl, String pwd, String theUser)
  {
    boolean same = Objects.equals(theUrl, existingUds.getProperty("url"));
    same &= Objects.equals(pwd, existingUds.getProperty("password"));
    same &= Objects.equals(theUser, existingUds.getProperty("user"));
    return same;
  }

  /**
   * Only for the driver class com.mysql.jdbc.Driver is sql_mode set to NO_BACKSLASH_ESCAPES for
   * each session; other drivers get just user and password. The public four-argument variant below
   * checks the com.mysql.cj driver name instead and also sets the collation.
   */
  private static Properties generateConnectionProperties(String user, String pw, String driverClassName)
  {
    Properties info = new Properties();
    info.put("user", user);
    info.put("password", pw);
    if ("com.mysql.jdbc.Driver".equals(driverClassName))
    {
      info.put("sessionVariables", "sql_mode = 'NO_BACKSLASH_ESCAPES'");
    }
    return info;
  }

  public static Locale getServerLocal()
  {
    return ServerUtilities.serverLocale;
  }

  /**
   * Returns database time minus local time in milliseconds, fetched once and cached. Example: the
   * OptionenUtil query returns ServerTime 12:00:05.000 while the local clock reads 12:00:00.000,
   * so the offset is 5000 and now() adds five seconds. If the OptionenUtil command is not
   * registered on the JJServer yet, an IllegalStateException is thrown and nothing is cached.
   */
  public static long getServerTimeDiff()
  {
    if (serverTimeDiff == -1)
    {
      Connection con = null;
      Statement st = null;
      ResultSet rs = null;
      String command = (String) getJJServer().getCommand("OptionenUtil");
      if (command == null)
      {
        throw new IllegalStateException("Command 'OptionenUtil' noch nicht initialisiert");
      }
      try
      {
        con = getJJServer().getConnection(HELPDESK_DB);
        st = con.createStatement();
        rs = st.executeQuery(command);
        rs.next();
        serverTimeDiff = rs.getTimestamp("ServerTime").getTime() - System.currentTimeMillis();
      }
      catch (Throwable er)
      {
        HDLogger.error(er);
        // On any failure the offset becomes 0 and stays cached, so the local clock is used until
        // resetServerTimeDiff clears it.
        serverTimeDiff = 0;
        ServerUtilities.systemOut("CSDateDiff Exc ", er, "");
      }
      finally
      {
        try
        {
          rs.close();
        }
        catch (Throwable th)
        {
        }
        try
        {
          st.close();
        }
        catch (Throwable th)
        {
        }
        try
        {
          con.close();
        }
        catch (Throwable th)
        {
        }
      }
    }
    return serverTimeDiff;
  }

  /**
   * Makes the next getServerTimeDiff call query the database again.
   */
  static void resetServerTimeDiff()
  {
    serverTimeDiff = -1;
  }

  /**
   * Current time shifted by the cached database offset; the first call may open a connection to
   * fetch it.
   */
  public static Timestamp now()
  {
    Timestamp ts;
    if (ServerUtilities.getJJServer() == null)
    {
      ts = new Timestamp(System.currentTimeMillis());
    }
    else
    {
      ts = new Timestamp(System.currentTimeMillis() + getServerTimeDiff());
    }
    return ts;
  }

  /**
   * Same value as now() without the JJServer check; the first call may open a connection to fetch
   * the offset.
   */
  public static Timestamp time()
  {
    long timeT = System.currentTimeMillis() + getServerTimeDiff();
    return new Timestamp(timeT);
  }

  /**
   * Calendar in the JVM default time zone, not shifted by the database offset.
   */
  public static Calendar getCalendar()
  {
    return Calendar.getInstance(TimeZone.getDefault());
  }

  /**
   * Parses a date-time text meant as a near future deadline. Short date and time formats are tried
   * in German, US and UK order, then the deprecated Date(String) constructor. The result is
   * returned only if it lies after the current local time and less than 60 days ahead; otherwise,
   * or if nothing parses, null is returned.
   */
  public static Timestamp getDateFromString(String str)
  {
    Object dt = null;
    try
    {
      dt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.GERMAN).parseObject(str);
    }
    catch (Throwable er)
    {
      try
      {
        dt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US).parseObject(str);
      }
      catch (Throwable er1)
      {
        try
        {
          dt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.UK).parseObject(str);
        }
        catch (Throwable e)
        {
        }
      }
    }
    try
    {
      if (dt == null)
      {
        // Date(String) throws IllegalArgumentException on text it cannot read; that is logged and
        // dt stays null.
        dt = new Date(str);
      }
    }
    catch (Throwable er)
    {
      HDLogger.error(er);
    }
    if (dt != null && dt instanceof Date)
    {
      Date date = (Date) dt;
      // One day in milliseconds, so 60 days are 5,184,000,000 ms.
      long day = 86400000;
      // only dates within the next 60 days are accepted
      if (date.getTime() > System.currentTimeMillis() && date.getTime() < System.currentTimeMillis() + day * 60)
      {
        return new Timestamp(date.getTime());
      }
    }
    return null;
  }

  /**
   * Escapes text for a SQL string literal by doubling single quotes, so it's becomes it''s. With
   * HD_db_Typ set to MYSQL_DB backslashes are doubled too, so a\b becomes a\\b.
   */
  public static String getSqlSyntaxString(String str)
  {
    int index = str.indexOf('\'');
    if (index > -1)
    {
      str = replaceSubString(str, '\'', "''", index);
    }
    if (HD_db_Typ == MYSQL_DB)
    {
      int indexSlash = str.indexOf('\\');
      if (indexSlash > -1)
      {
        str = replaceSubString(str, '\\', "\\\\", indexSlash);
      }
    }
    return str;
  }

  /**
   * Keeps HD_db_Typ and sqlUtilities in step; set them only through here.
   */
  public static void setDatabaseType(int dbType)
  {
    ServerUtilities.HD_db_Typ = dbType;
    ServerUtilities.sqlUtilities = new SqlUtilities(ServerUtilities.HD_db_Typ);
  }

  /**
   * Replaces every occurrence of oldChar with newString, or returns the input unchanged if it has
   * none.
   */
  public static String replaceSubString(String textString, char oldChar, String newString)
  {
    int strIndex;
    if ((strIndex = textString.indexOf(oldChar)) != -1)
    {
      return replaceSubString(textString, oldChar, newString, strIndex);
    }
    else
    {
      return textString;
    }
  }

  /**
   * Replaces oldChar at strIndex and every later occurrence with newString; strIndex must point at
   * the first occurrence, since earlier text is copied unchanged. Trace for a'b'c, quote to two
   * quotes, strIndex 1: the prefix a plus two quotes is written, the rest b'c is scanned, b plus
   * two quotes are appended at j 1, and the tail c after the loop gives a''b''c.
   */
  public static String replaceSubString(String textString, char oldChar, String newString, int strIndex)
  {
    StringBuffer strBuffer = new StringBuffer(textString.substring(0, strIndex));
    strBuffer.append(newString);

    // When oldChar was the last character there is no remainder, so only prefix plus newString is
    // returned.
    if ((strIndex + 1) < textString.length())
    {
      textString = textString.substring(strIndex + 1);
      if (textString.indexOf(oldChar) != -1)
      {
        strIndex = 0;
        for (int j = 0; j < textString.length(); j++)
        {
          if (textString.charAt(j) == oldChar)
          {
            strBuffer.append(textString.substring(strIndex, j));
            strBuffer.append(newString);
            strIndex = j + 1;
          }
        }
        if (strIndex < textString.length())
        {
          strBuffer.append(textString.substring(strIndex));
        }
      }
      else
      {
        strBuffer.append(textString);
      }
      return strBuffer.toString();
    }
    return strBuffer.toString();
  }

  /**
   * Logs through the default help desk logger.
   */
  public static void systemOut(String sqlQueryID, Throwable e, String msg)
  {
    systemOut(sqlQueryID, e, msg, HDLogger.LOG);
  }

  /**
   * Writes the problem label with total and free JVM memory, tab separated, then the message on
   * its own tab-indented line, then the exception. For an SQLException the chain from
   * getNextException is walked and each link's SQL state and error code logged at warn level; a
   * non-SQL exception ends the walk.
   */
  public static void systemOut(String problem, Throwable e, String msg, Logger logger)
  {
    logger.info(problem + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());
    if (msg != null)
    {
      StringBuffer msgBuffer = new StringBuffer();
      msgBuffer.append('\t');
      msgBuffer.append(msg);
      msgBuffer.append('\n');
      logger.info(msgBuffer.toString());
    }
    if (e != null)
    {
      logger.error(e);
      while (e != null)
      {
        if (e instanceof SQLException)
        {
          logger.warn(  "\tSQL State:" + ((SQLException) e).getSQLState() + "\tError Code:"
                      + ((SQLException) e).getErrorCode());
          e = ((SQLException) e).getNextException();
        }
        else
        {
          e = null;
        }
      }
    }
  }

  /**
   * Deletes a file or a directory tree depth first, children before their parent. Stops at the
   * first child that cannot be deleted and returns false, leaving that child, its remaining
   * siblings and the directory in place.
   */
  public static boolean deleteDir(File dir)
  {
    if (dir.isDirectory())
    {
      String[] children = dir.list();
      for (String element : children)
      {
        boolean success = deleteDir(new File(dir, element));
        if (!success)
        {
          return false;
        }
      }
    }
    return dir.delete();
  }

  /**
   * Checks whether the port can be bound by opening and at once closing a ServerSocket. Returns
   * null when binding worked, otherwise the IOException, such as a BindException when the port is
   * in use.
   */
  public static IOException testServerSocket(int port)
  {
    IOException er = null;
    try
    {
      ServerSocket sock = new ServerSocket(port);
      try
      {
        sock.close();
      }
      catch (IOException e)
      {
      }
    }
    catch (IOException e)
    {
      er = e;
    }
    return er;
  }

  /**
   * Wraps calcDeadline in a one-row result set with the TIMESTAMP column newDeadLine. The ids come
   * as decimal text and a non-number throws NumberFormatException; when no deadline applies the
   * single value is null.
   */
  public static ResultSet getDeadline(String resID, String priID, Timestamp ts) throws Exception
  {
    ListResultSet theRS = new ListResultSet();
    Timestamp deadline = calcDeadline(Integer.parseInt(resID), Integer.parseInt(priID), ts);
    theRS.setColumns(COLUMNS_DEADLINE);
    theRS.setColumnTypes(TYPEN_DEADLINE);
    return theRS.setSingleValue(deadline, true);
  }

  /**
   * Adds the priority's deadline hours to ts along the resource's timeline through
   * calculatePeriodUp. Returns null when the priority has no positive hours or the timeline yields
   * no positive time.
   */
  public static Timestamp calcDeadline(int resID, int priID, Timestamp ts) throws SQLException
  {
    Timestamp deadline = null;

    ResourceTimeline rt = getOpenOrderController().getResourceTimeline(resID);
    Priority priority = getOpenOrderController().getPriority(priID);
    double hours = priority.getDeadlineTime();
    if (hours > 0)
    {
      long trgetTime = rt.calculatePeriodUp(ts.getTime(), hours);
      if (trgetTime > 0)
      {
        deadline = new Timestamp(trgetTime);
      }
    }
    return deadline;

  }

  /**
   * Recomputes the deadline of ticket aID from the current server time, but only if it already has
   * one. The id is passed as both bundle and ticket id to setDeadline with force set, so the
   * stored value is overwritten. Returns false when any step threw, including when the ticket is
   * not found.
   */
  public static boolean resetDeadline(int aID) throws SQLException
  {
    boolean retval = true;
    Connection con = null;
    Statement st = null;
    ResultSet rs = null;
    try
    {
      try
      {
        con = getJJServer().getConnection(HELPDESK_DB);
        st = con.createStatement();
        rs = st.executeQuery(  "SELECT ResID, PriID, DeadlineZeit FROM tblAuftraege " + "WHERE AufID = " + aID);
        rs.next();
        if (rs.getTimestamp("DeadlineZeit") != null)
        {
          setDeadline(con, rs.getString("ResID"), String.valueOf(aID), String.valueOf(aID), rs.getString("PriID"), now(), true);
        }
      }
      catch (Throwable er)
      {
        retval = false;
        HDLogger.error(er);
      }
    }
    finally
    {
      try
      {
        rs.close();
      }
      catch (Throwable th)
      {
      }
      try
      {
        st.close();
      }
      catch (Throwable th)
      {
      }
      try
      {
        con.close();
      }
      catch (Throwable th)
      {
      }
    }
    return retval;
  }

  /**
   * Stores the deadline computed for resource and priority from wann on ticket aufID through an
   * updatable result set on that row. Without force an existing DeadLineZeit is kept; when one is
   * written, the bundle's DeadLine column is set to 0. With force and no applicable deadline the
   * stored value is cleared. SQL errors are logged, not thrown, and the caller's connection stays
   * open.
   */
  public static void setDeadline(Connection con,
                                 String resID,
                                 String bunID,
                                 String aufID,
                                 String priID,
                                 Timestamp wann,
                                 boolean force)
  {
    Statement st = null;
    ResultSet rs = null;
    try
    {
      Timestamp deadline = calcDeadline(Integer.parseInt(resID), Integer.parseInt(priID), wann);
      st = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
      if (deadline != null)
      {
        rs = st.executeQuery("SELECT AufID, DeadLineZeit FROM tblAuftraege WHERE AufID = " + Integer.parseInt(aufID));
        rs.next();
        if (force || rs.getObject("DeadLineZeit") == null)
        {
          rs.updateObject("DeadLineZeit", deadline);
          rs.updateRow();
          st.execute("UPDATE tblBuendel SET DeadLine = 0 WHERE BunID = " + Integer.parseInt(bunID));
        }
      }
      else if (force)
      {
        st.execute("UPDATE tblAuftraege SET DeadLineZeit = Null WHERE AufID = " + Integer.parseInt(aufID));
      }
    }
    catch (SQLException sqlex)
    {
      ServerUtilities.systemOut("Protokoll", sqlex, "Konnte Deadline nicht setzen!");
    }
    finally
    {
      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (Throwable th)
        {
        }
      }
      try
      {
        st.close();
      }
      catch (Throwable th)
      {
      }
    }
  }

  /**
   * Reads the file.separator system property once and caches it; the fallback applies only if the
   * property is absent.
   */
  public static String getFileSeparator()
  {
    if (fileSeperator == null)
    {
      fileSeperator = System.getProperty("file.separator", "//");
    }
    return fileSeperator;
  }

  /**
   * Lets every registered attachment duplicator extension copy attachments from the original step
   * to the new ticket step, and returns true if at least one copied something. Later extensions
   * still run after an earlier success; with no extensions the result is false.
   */
  private static boolean duplicateAllAttachments(Connection connection,
                                                 int originalTicketId,
                                                 int originalStepId,
                                                 int duplicateTicketId,
                                                 int duplicateTicketStepId)
  {
    boolean isAtLeastOneAttDuplicated = false;

    ServerPluginManager spm = ServerPluginManager.getInstance();
    Iterable<TicketAttachmentsDuplicatorExtension> allDublicators = spm.get(TicketAttachmentsDuplicatorExtension.class);
    for (TicketAttachmentsDuplicatorExtension extension : allDublicators)
    {
      boolean result = extension.duplicateAttachments(connection, originalTicketId, originalStepId, duplicateTicketId, duplicateTicketStepId).isAtLeastOneAttDuplicated();
      if (result)
      {
        isAtLeastOneAttDuplicated = true;
      }
    }

    return isAtLeastOneAttDuplicated;
  }

  /**
   * Returns the file's contents as one BINARY value in a single-row result set. Relative names are
   * resolved against the application data base directory; a missing file throws from the
   * FileInputStream constructor.
   */
  public static ResultSet getFile(String fileName) throws Throwable
  {
    Path filePath = Paths.get(fileName);
    if (!filePath.isAbsolute())
    {
      filePath = AppDataLocation.getBaseLocationPath().resolve(filePath);
    }
    ListResultSet theRS = new ListResultSet();
    FileInputStream fs = new FileInputStream(filePath.toFile());
    byte[] Inputtext = new byte[fs.available()];
    fs.read(Inputtext);
    fs.close();
    theRS.setColumns(COLUMNS_FILE);
    theRS.setColumnTypes(TYPEN_FILE);
    return theRS.setSingleValue(Inputtext, true);
  }

  /**
   * Builds one row per mail account whose sender address passes Mail.testEmailAddressString:
   * index, sender address, category id as text, alias, account and a flag that is 1 when the
   * account has an error message. The alias is the sender name when it has non-blank text, else
   * the account. Rows are sorted by alias and then numbered from 0, so the index follows sorted
   * order, not the account list order.
   */
  private static ArrayList<Object[]> loadImapData()
  {
    ArrayList<Object[]> daten = new ArrayList<Object[]>();

    EmailAccountList accounts = EmailReader_Main.MAIL_ACCOUNTS.get();
    for (int i = 0; i < accounts.size(); i++)
    {
      EmailAccount account = accounts.get(i);
      Object[] datensatz = new Object[6];
      datensatz[1] = account.getFrom();
      datensatz[2] = String.valueOf( account.getCategoryId() );
      String name = account.getFromName();
      if (name != null && name.trim().length() > 0)
      {
        datensatz[3] = name;
      }
      else
      {
        datensatz[3] = account.getAccount();
      }
      datensatz[4] = account.getAccount();
      String error = account.getErrorMessage();
      datensatz[5] = error != null && error.length() != 0 ? 1 : 0;

      if (account.getFrom() != null && Mail.testEmailAddressString(account.getFrom()))
      {
        daten.add(datensatz);
      }
    }
    Collections.sort(daten, new Comparator<Object[]>()
    {
      @Override
      public int compare(Object[] o1, Object[] o2)
      {
        // Plain String.compareTo, so the order is case-sensitive and upper case letters sort
        // before lower case ones.
        return ((String) o1[3]).compareTo((String) o2[3]);
      }
    });
    for (int i = 0; i < daten.size(); i++)
    {
      daten.get(i)[0] = i;
    }
    return daten;
  }

  /**
   * Drops the cached account rows so the next reader rebuilds them, and reports the change to the
   * meta controller.
   */
  public static void realizeImapChange()
  {
    imapData = null;
    conti.setChanged(4, false);
  }

  /**
   * Returns the cached list itself, so changes a caller makes are seen by later readers.
   */
  public static ArrayList<Object[]> getMailData()
  {
    if (imapData == null)
    {
      imapData = loadImapData();
    }
    return imapData;
  }

  /**
   * Exposes the cached rows as a result set with the COLUMNS_IMAP layout, building the cache first
   * if needed.
   */
  public static ResultSet getImapAccounts() throws Throwable
  {
    ListResultSet theRS = new ListResultSet();
    if (imapData == null)
    {
      imapData = loadImapData();
    }
    theRS.setColumns(COLUMNS_IMAP);
    theRS.setColumnTypes(TYPEN_IMAP);
    theRS.setValues(imapData);
    return theRS;
  }

  /**
   * Name of the special field chosen by spezFeld_Def, or null when it is 0; values outside 0 to 4
   * throw ArrayIndexOutOfBoundsException.
   */
  public static String getFeldNamen()
  {
    if (spezFeld_Def == 0)
    {
      return null;
    }
    return feldNamen[spezFeld_Def - 1];
  }

  /**
   * Splits sub tickets out of bundle bunID so each becomes its own master ticket. aufIDs limits
   * the split to the listed ids, split on any run of non-digits; an empty string splits out all
   * sub tickets. Each split ticket and the original bundle get a step with action -13 and text
   * from the Lang bundle for locale loc, the indexer and listeners are notified, and true is
   * returned when at least one ticket was split.
   */
  public static boolean entbuendeln(String bunID, String aufIDs, int userID, String display, String loc)
  {
    ResourceBundle bundle = ResourceBundle.getBundle("com.inet.helpdesk.i18n.Lang", new Locale(loc));
    Statement st = null, reaSt = null;
    ResultSet rs = null;
    Connection con = null;
    PreparedStatement pst = null;
    Vector<String> ids = new Vector<String>();
    int counter = 0;
    int erfolgsCounter = 0;
    try
    {
      con = getJJServer().getConnection(HELPDESK_DB);
      st = con.createStatement();
      pst = con.prepareStatement(
                                 "Update tblBuendel Set Indiziert = 0, subAuftraege = ?, BearbeitungsDatum = ?, Bearbeiter = ? Where BunID = ?");
      int bunIDNumber = Integer.parseInt(bunID);
      // The bundle's own ticket has AufID equal to BunID and is excluded, so counter ends as the
      // number of sub tickets.
      rs = st.executeQuery("SELECT AufID FROM tblAuftraege WHERE BunID = " + bunIDNumber + " AND AufID <> " + bunIDNumber);
      while (rs.next())
      {
        counter++;
        String idString = rs.getString(1);
        // Example: aufIDs "12, 15" splits into 12 and 15, so only those two sub ticket ids are
        // kept.
        if (aufIDs.length() == 0 || Arrays.asList(aufIDs.split("\\D+")).contains(idString))
        {
          ids.addElement(idString);
        }
      }
      try
      {
        rs.close();
      }
      catch (Throwable th)
      {
      }
      // One timestamp is used for all updates and steps written by this call.
      Timestamp now = time();
      reaSt = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
      // Empty updatable result set used only as the insert target for addRealisierung.
      rs = reaSt.executeQuery("SELECT * FROM tblRealisierung WHERE 1=0");
      // Walks backwards so removing a failed id at i does not shift the ids still to be visited.
      for (int i = ids.size() - 1; i >= 0; i--)
      {
        String idString = ids.elementAt(i).toString();
        int status = entbuendleAuf(con, idString);
        if (status != -1)
        {
          int bid = Integer.parseInt(idString);
          pst.setInt(1, 0);
          pst.setTimestamp(2, now);
          pst.setString(3, display);
          pst.setInt(4, bid);
          pst.execute();
          // The split ticket becomes master of a bundle numbered with its own id, and its steps,
          // found by OrgBunID, move with it.
          st.execute("Update tblAuftraege Set Master = 1, BunID = " + idString + " Where AufID = " + idString);
          st.execute("Update tblRealisierung Set BunID = " + idString + " Where OrgBunID = " + idString);
          ServerUtilities.addRealisierung(null,
                                          rs,
                                          bid,
                                          bid,
                                          -13,
                                          now,
                                          userID,
                                          display,
                                          null,
                                          null,
                                          null,
                                          null,
                                          0,
                                          null,
                                          0,
                                          bundle.getString("BuendelnEntAus") + bunID);
          getOpenOrderController().removeSubReferenz(idString);
          // Only statuses from 100 to 299 are applied to the new bundle.
          if ((status > 99) && (status < 300))
          {
            getOpenOrderController().setBundelStatus(con, Integer.parseInt(idString), status, 0, 0, -1, null);
          }
          erfolgsCounter++;
        }
        else
        {
          // After the loop ids holds only the tickets actually split, which the sub flag and the
          // listener notification rely on.
          ids.removeElementAt(i);
          HDLogger.debug("Autrag " + idString + " kann nicht entb\u00fcndelt werden!");
        }
      }
      if (erfolgsCounter > 0)
      {
        String msg = bundle.getString("BuendelnEnt");
        if (aufIDs.length() > 0)
        {
          msg += ' ' + bundle.getString("AufID") + " " + aufIDs;
        }
        int bunIDInt = Integer.parseInt(bunID);
        int id = bunIDInt;
        ServerUtilities.addRealisierung(null,
                                        rs,
                                        id,
                                        id,
                                        -13,
                                        now,
                                        userID,
                                        display,
                                        null,
                                        null,
                                        null,
                                        null,
                                        0,
                                        null,
                                        0,
                                        msg);
        // subAuftraege becomes 0 only if every sub ticket found was split. Example: 3 sub tickets
        // with 2 split gives counter 3 and ids size 2, so the flag stays 1.
        int sub = counter == ids.size() ? 0 : 1;
        pst.setInt(1, sub);
        pst.setTimestamp(2, now);
        pst.setString(3, display);
        pst.setInt(4, bunIDInt);
        pst.execute();
        getOpenOrderController().changeBundelVersion(bunIDInt);
        indexer.notifyChanges();
        // Each listener gets its own list with the bundle id followed by every split ticket id.
        ServerPluginManager.getInstance().get(TicketDataChangeListener.class).forEach(l -> {
          List<Integer> ticketIDs = new ArrayList<>(Arrays.asList(bunIDInt));
          ids.stream().forEach(idStr -> ticketIDs.add(Integer.valueOf(idStr)));
          l.ticketsChanged(ticketIDs);
        });
      }
    }
    catch (Throwable ex)
    {
      // Any failure, including a non-numeric bunID, is logged; updates made before it are not
      // undone here, and the result is true if a ticket had already been split.
      HDLogger.error("Fehler beim entbuendeln: " + ex);
    }
    finally
    {
      try
      {
        rs.close();
      }
      catch (Throwable th)
      {
      }
      try
      {
        st.close();
      }
      catch (Throwable th)
      {
      }
      try
      {
        reaSt.close();
      }
      catch (Throwable th)
      {
      }
      try
      {
        pst.close();
      }
      catch (Throwable th)
      {
      }
      try
      {
        con.close();
      }
      catch (Throwable th)
      {
      }
    }
    return erfolgsCounter > 0;
  }

  /**
   * Sums the durations of all steps of bundle id that have both start and end time and stores the
   * total in tblBuendel.SummeZeit. Each step is truncated to whole minutes before adding, so two
   * steps of 90 seconds give 2, not 3. If the open order controller holds the ticket, its version
   * is raised and its resource refreshed. Errors are logged, not thrown, and the connection stays
   * open.
   */
  public static void calculateProcessingTime(Connection con, int id)
  {
    PreparedStatement pst = null;
    Statement st = null;
    ResultSet rs = null;
    int summe = 0;
    try
    {
      st = con.createStatement();
      rs = st.executeQuery("SELECT StartZeit, EndZeit FROM tblRealisierung WHERE BunID = " + id);
      while (rs.next())
      {
        Timestamp start = rs.getTimestamp("StartZeit");
        Timestamp ende = rs.getTimestamp("EndZeit");
        if ((start != null) && (ende != null))
        {
          // sum in minutes
          summe += ((ende.getTime() - start.getTime()) / 60000);
        }
      }
      pst = con.prepareStatement("UPDATE tblBuendel Set SummeZeit = ? WHERE BunID = " + id);
      pst.setInt(1, summe);
      pst.execute();
      // Reads testConti directly, so unlike getOpenOrderController it does not create the
      // controller.
      Auftrag auf = testConti.getAuftrag(id);
      if (auf != null)
      {
        testConti.changeBundelVersion(id);
        auf.getResource().realizeChanges(testConti);
      }
    }
    catch (Throwable ex)
    {
      HDLogger.error("Fehler bei calculate processing time: " + ex);
    }
    finally
    {
      try
      {
        rs.close();
      }
      catch (Throwable th)
      {
      }
      try
      {
        st.close();
      }
      catch (Throwable th)
      {
      }
      try
      {
        pst.close();
      }
      catch (Throwable th)
      {
      }
    }
  }

  /**
   * Returns the bundle status of ticket id when it can be split, else -1. A ticket qualifies when
   * it has a tblBuendel row and at least two steps whose OrgBunID is that id; errors also give -1.
   */
  private static int entbuendleAuf(Connection con, String id)
  {
    int successStatus = -1;
    Statement st = null;
    ResultSet rs = null;
    try
    {
      st = con.createStatement();
      rs = st.executeQuery("SELECT Status FROM tblBuendel WHERE BunID = " + id);
      if (rs.next())
      {
        successStatus = rs.getInt(1);
        try
        {
          rs.close();
        }
        catch (Throwable th)
        {
        }
        // Fewer than two steps of its own mean the ticket is not split out.
        rs = st.executeQuery("SELECT count(*) FROM tblRealisierung WHERE OrgBunID = " + id);
        rs.next();
        if (rs.getInt(1) < 2)
        {
          successStatus = -1;
        }
      }
      else
      {
        HDLogger.debug("Kein Buendel f\u00fcr Auftrag: " + id);
      }
    }
    catch (Throwable ex)
    {
      HDLogger.error("Fehler bei entbuendeln: " + ex);
    }
    finally
    {
      try
      {
        rs.close();
      }
      catch (Throwable th)
      {
      }
      try
      {
        st.close();
      }
      catch (Throwable th)
      {
      }
    }
    return successStatus;

  }

  /**
   * Creates a ticket without source step, preset deadline or target time; see the full overload.
   */
  public static int buildAuftrag(Connection con,
                                 int usrID,
                                 int disID,
                                 int resID,
                                 int priID,
                                 int klaID,
                                 int itiID,
                                 int ishtml,
                                 String kategorie,
                                 String betreff,
                                 String auftrag,
                                 String spezFeld,
                                 String bunFeld1,
                                 String bunFeld2,
                                 String bunFeld3,
                                 String bunFeld4,
                                 Timestamp zeitpunkt,
                                 Integer creatorID,
                                 String displayName,
                                 String lastProcessor,
                                 String inTyp,
                                 int status)
  {
    return buildAuftrag(  con, usrID, disID, resID, priID, klaID, itiID, ishtml, kategorie, betreff, auftrag, spezFeld,
                          bunFeld1, bunFeld2, bunFeld3, bunFeld4, zeitpunkt, creatorID, displayName, lastProcessor,
                          inTyp, status, -1, null, null);
  }

  /**
   * Creates a new ticket in one transaction on con: a tblBuendel row whose generated BunID becomes
   * the ticket id, a creation step, optionally a second step, the tblAuftraege row and, when
   * created from a source ticket with the autolink option, two links. Returns the new id, or -1
   * after a rollback when anything fails. Auto-commit is turned off for the work and set to true
   * afterwards in every case, whatever it was before.
   */
  public static int buildAuftrag(Connection con,
                                 int usrID,
                                 int disID,
                                 int resID,
                                 int priID,
                                 int klaID,
                                 int itiID,
                                 int ishtml,
                                 String kategorie,
                                 String betreff,
                                 String auftrag,
                                 String spezFeld,
                                 String bunFeld1,
                                 String bunFeld2,
                                 String bunFeld3,
                                 String bunFeld4,
                                 Timestamp zeitpunkt,
                                 Integer creatorID,
                                 String displayName,
                                 String lastProcessor,
                                 String inTyp,
                                 int status,
                                 int sourceStep,
                                 Object deadline,
                                 Object targettime)
  {
    Statement st = null;
    ResultSet rs = null;
    int id = -1;
    try
    {
      // Without a given deadline one is computed from resID and priID at the local clock time;
      // resID 0 or less leaves it null.
      if (deadline == null && resID > 0)
      {
        deadline = calcDeadline(resID, priID, new Timestamp(System.currentTimeMillis()));
      }
      con.setAutoCommit(false);
      st = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
      rs = st.executeQuery("Select * From tblBuendel Where 1 = 0");
      rs.moveToInsertRow();
      rs.updateInt("Status", status);
      rs.updateInt("DisID", disID);
      rs.updateString("Bearbeiter", lastProcessor);
      rs.updateString("BunFeld1", bunFeld1);
      rs.updateString("BunFeld2", bunFeld2);
      rs.updateString("BunFeld3", bunFeld3);
      rs.updateString("BunFeld4", bunFeld4);
      rs.updateObject("SollZeit", targettime);
      rs.insertRow();
      // After insertRow the new row is read from the last position to get its generated BunID.
      rs.last();
      id = rs.getInt("BunID");
      try
      {
        rs.close();
      }
      catch (Throwable th)
      {
      }
      // Loads the source step; only if it exists are its text, addresses and original ticket
      // copied, and otherwise orgBundle stays -1, which disables attachment copying and linking.
      rs = st.executeQuery("SELECT * FROM tblRealisierung WHERE ReaID = " + sourceStep);
      String description = null;
      String bcc = null, cc = null, an = null, emailAddr = null;
      int orgBundle = -1;
      if (rs.next())
      {
        description = rs.getString("Description");
        emailAddr = rs.getString("EmailIn");
        an = rs.getString("EmailAn");
        cc = rs.getString("EmailCC");
        bcc = rs.getString("EmailBCC");
        orgBundle = rs.getInt("OrgBunID");
      }
      String orgReference = null;
      String newReference = null;
      // Action 4 step on the new ticket carrying the source step's description and addresses; its
      // id becomes AnfReaID below.
      int reaID = addRealisierung(null,
                                  rs,
                                  id,
                                  id,
                                  4,
                                  zeitpunkt,
                                  creatorID,
                                  displayName,
                                  emailAddr,
                                  an,
                                  cc,
                                  bcc,
                                  0,
                                  null,
                                  0,
                                  description);
      // The step row is still current in rs, so AttAufID is set on it in place when attachments
      // were copied.
      if (orgBundle > -1 && duplicateAllAttachments(con, orgBundle, sourceStep, id, reaID))
      {
        rs.updateInt("AttAufID", id);
        rs.updateRow();
        // These prefixes let the HTML body point at the copied attachments. Example: source ticket
        // 12, step 34, new ticket 56, step 78 turns /Attachments/ticket/12/34/ into
        // /Attachments/ticket/56/78/.
        orgReference = " src=\"/Attachments/ticket/" + orgBundle + "/" + sourceStep + "/";
        newReference = " src=\"/Attachments/ticket/" + id + "/" + reaID + "/";
      }
      // Statuses above 99 add a second step with action 5.
      if (status > 99)
      {
        addRealisierung(null,
                        rs,
                        id,
                        id,
                        5,
                        zeitpunkt,
                        creatorID,
                        displayName,
                        null,
                        null,
                        null,
                        null,
                        0,
                        null,
                        0,
                        null);
      }
      try
      {
        rs.close();
      }
      catch (Throwable th)
      {
      }
      rs = st.executeQuery("SELECT * FROM tblAuftraege WHERE 1 = 0");
      rs.moveToInsertRow();
      rs.updateInt("UsrID", usrID);
      rs.updateInt("ResID", resID);
      rs.updateInt("PriID", priID);
      rs.updateInt("ItiID", itiID);
      rs.updateInt("BunID", id);
      rs.updateInt("AufID", id);
      rs.updateInt("ishtml", ishtml);
      rs.updateInt("KlaID", klaID);
      rs.updateInt("Master", 1);
      rs.updateInt("AnfReaID", reaID);
      // Only HTML bodies are rewritten; plain text keeps its references.
      if (ishtml != 0 && orgReference != null)
      {
        auftrag = auftrag.replace(orgReference, newReference);
      }
      rs.updateString("Auftrag", auftrag);
      // Betreff receives the category text and DerBetreff the subject.
      rs.updateString("Betreff", kategorie);
      rs.updateString("DerBetreff", betreff);
      rs.updateString("spezFeld", spezFeld);
      rs.updateObject("DeadlineZeit", deadline);
      rs.updateString("EmailEingang", inTyp);
      rs.insertRow();
      try
      {
        rs.close();
      }
      catch (Throwable th)
      {
      }
      int clientOptions = CLIENT_START_OPTION.get();
      // The bitwise test is against zero, so other bits set in clientOptions do not matter.
      if (orgBundle > -1 && (clientOptions & CLIENT_OPTION_AUTOLINKING_BEIM_SPLITEN) > 0)
      {
        // link the new ticket and the original ticket in both directions
        rs = st.executeQuery("SELECT * FROM tblFreeLinks WHERE 0 = 1");
        rs.moveToInsertRow();
        rs.updateInt("FromAufID", id);
        rs.updateInt("ToAufID", orgBundle);
        rs.insertRow();
        rs.moveToInsertRow();
        rs.updateInt("FromAufID", orgBundle);
        rs.updateInt("ToAufID", id);
        rs.insertRow();
        try
        {
          rs.close();
        }
        catch (Throwable th)
        {
        }

      }
      con.commit();
    }
    catch (Exception ex)
    {
      // Reset so the caller sees failure even though the bundle insert had already produced an id.
      id = -1;
      try
      {
        con.rollback();
      }
      catch (Throwable th)
      {
      }
      HDLogger.debug("Neu: " + inTyp);
      if (ex instanceof SQLException)
      {
        // SQL failures are logged with code 7012, others with 7777.
        HDLogger.error(new HelpDeskServerException(ex, 7012));
      }
      else
      {
        HDLogger.error(new HelpDeskServerException(ex, 7777));
      }
    }
    finally
    {
      try
      {
        con.setAutoCommit(true);
      }
      catch (Throwable th)
      {
      }
      try
      {
        rs.close();
      }
      catch (Throwable th)
      {
      }
      try
      {
        st.close();
      }
      catch (Throwable th)
      {
      }
    }
    return id;
  }

  /**
   * Sets a follow-up date on ticket aufId using the SetWiedervorlage command text registered on
   * the JJServer; the value is sent as a java.sql.Date, a SQL DATE. Errors propagate, so true is
   * returned only after the statement ran. Synchronized on the class, like addRealisierung.
   */
  public static synchronized boolean setWiedervorlage(Connection con, Date date, int aufId) throws SQLException
  {
    PreparedStatement pst = null;
    boolean didSave = false;
    try
    {
      pst = con.prepareStatement((String) ServerUtilities.getJJServer().getCommand("SetWiedervorlage"));
      pst.setObject(1, new java.sql.Date(date.getTime()));
      pst.setInt(2, aufId);
      pst.execute();
      didSave = true;
    }
    finally
    {
      try
      {
        pst.close();
      }
      catch (Throwable th)
      {
      }
    }
    return didSave;
  }

  /**
   * Writes a step whose start and end are both zeitpunkt, with resource 0 and no rate or lump sum;
   * see the full overload for the rules.
   */
  public static synchronized int addRealisierung(Connection con,
                                                 ResultSet rs,
                                                 int bID,
                                                 int auf,
                                                 int aktID,
                                                 Timestamp zeitpunkt,
                                                 @Nullable Integer userID,
                                                 String theName2,
                                                 String emailAddr,
                                                 String an,
                                                 String cc,
                                                 String bcc,
                                                 int attAufID,
                                                 String was,
                                                 int isHtml,
                                                 String description) throws SQLException
  {
    return addRealisierung(con, rs, bID, auf, aktID, 0, zeitpunkt, zeitpunkt, null, userID, theName2, emailAddr, an, cc,
                           bcc, attAufID, was, isHtml, description, null);
  }

  /**
   * Inserts one tblRealisierung row and returns its generated ReaID. A given rs must be an
   * updatable result set on tblRealisierung; the row is inserted through it and it stays open on
   * the last row for the caller's further updates. When rs is null a statement is opened on con
   * and closed here. SQL errors are logged with code 7012 and rethrown.
   */
  public static synchronized int addRealisierung(Connection con,
                                                 ResultSet rs,
                                                 int bID,
                                                 int auf,
                                                 int aktID,
                                                 int resource,
                                                 Timestamp zeitStart,
                                                 Timestamp zeitEnde,
                                                 Object stundensatz,
                                                 @Nullable Integer userID,
                                                 String theName2,
                                                 String emailAddr,
                                                 String an,
                                                 String cc,
                                                 String bcc,
                                                 int attAufID,
                                                 String was,
                                                 int textTyp,
                                                 String description,
                                                 Object pauschale) throws SQLException
  {
    int reaID = -1;
    Statement st = null;
    // -1 is treated like null, so UserID gets SQL NULL for both.
    if (userID != null && userID == -1)
    {
      userID = null;
    }
    try
    {
      if (rs == null)
      {
        st = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        rs = st.executeQuery("SELECT * FROM tblRealisierung WHERE 1=0");
      }
      rs.moveToInsertRow();
      rs.updateInt("BunID", bID);
      rs.updateInt("OrgBunID", auf);
      rs.updateInt("AktID", aktID);
      rs.updateObject("StartZeit", zeitStart);
      rs.updateObject("EndZeit", zeitEnde);
      if (stundensatz != null)
      {
        rs.updateObject("Stundensatz", stundensatz);
      }
      if (pauschale != null)
      {
        rs.updateObject("Pauschale", pauschale);
      }
      // Descriptions over 250 characters are cut to 245 plus three dots, 248 in all.
      if (description != null && description.length() > 250)
      {
        description = description.substring(0, 245) + "...";
      }
      rs.updateString("Description", description);
      rs.updateString("was", was);
      rs.updateInt("ishtml", textTyp);
      if (userID == null)
      {
        rs.updateNull("UserID");
      }
      else
      {
        rs.updateInt("UserID", userID);
      }
      rs.updateString("DisplayName", theName2);
      rs.updateString("EmailIn", emailAddr);
      // Recipient lists are shortened by cutEmails.
      rs.updateString("EmailAn", cutEmails(an));
      rs.updateString("EmailCC", cutEmails(cc));
      rs.updateString("EmailBCC", cutEmails(bcc));
      rs.updateInt("RessID", resource);
      // AttAufID is written only for positive ids and left untouched otherwise.
      if (attAufID > 0)
      {
        rs.updateInt("AttAufID", attAufID);
      }
      rs.insertRow();
      rs.last();
      reaID = rs.getInt("ReaID");
    }
    catch (SQLException sqlex)
    {
      HDLogger.error(new HelpDeskServerException(sqlex, 7012));
      throw sqlex;
    }
    finally
    {
      // only close what was opened here
      if (st != null)
      {
        try
        {
          rs.close();
        }
        catch (Throwable th)
        {
        }
        try
        {
          st.close();
        }
        catch (Throwable th)
        {
        }
      }
    }
    return reaID;
  }

  /**
   * Shortens address lists longer than 1020 characters at the last semicolon at or before index
   * 1023, dropping that semicolon and all after it. Example: 1100 characters with the last such
   * semicolon at 1000 gives the first 1000 characters. Without a semicolon in range the text is
   * cut to 1023 characters; null and shorter values pass unchanged.
   */
  public static String cutEmails(String in)
  {
    if (in != null && in.length() > 1020)
    {
      int last = in.lastIndexOf(';', 1023);
      if (last == -1)
      {
        last = Math.min(1023, in.length());
      }
      in = in.substring(0, last);
    }
    return in;

  }

  /**
   * Assembles the properties sent to clients: license data, feature flags, settings, database
   * state and type, the currency pattern, non-empty values from CONFIG_VALUES_TO_SEND_THE_CLIENT
   * and one entry per free field. Each call builds a new Properties object; only the currency
   * pattern is cached.
   */
  public static Properties getClientSettings()
  {
    if (currencyPattern == null)
    {
      double doub = 1223.33;
      NumberFormat format = NumberFormat.getCurrencyInstance();
      // Example: a default locale with language de and country DE gives de, then DE, then 1223.33
      // in that locale's currency format.
      currencyPattern = Locale.getDefault().getLanguage() + Locale.getDefault().getCountry() + format.format(doub);
    }
    Properties props  = new Properties();

    HdLicenseObserver.addLicenseData(props, null);

    props.setProperty("SMS", ServerUtilities.isSMSavailable ? "true" : "false");
    props.setProperty("SMTP", MAIL_HOST.get() == null ? "" : MAIL_HOST.get());
    TicketIdDefList defList = TICKET_ID_DEF_LIST.get();
    // The first ticket id definition, or the literal TicketID when none is defined.
    props.setProperty("TicketID", defList.size() == 0 ? "TicketID" : defList.get(0));
    props.setProperty("Bestand", GERAETE_VERERBUNG.get().toString());
    props.setProperty("JTAPI", ServerUtilities.jtapiObs != null ? "true" : "false");
    props.setProperty("NEW_TICKET_TRIGGER", TriggerHandler.getTrigger(4) != null ? "true" : "false");
    props.setProperty("clientstartoption", CLIENT_START_OPTION.get().toString());
    props.setProperty("CurrentVersion", com.inet.helpdesk.Constants.VERSION);
    props.setProperty("LoopCount", String.valueOf(TIMER_COUNTER));

    // DBaccess is present only when the connection is not valid and absent otherwise.
    if (!isDatabaseConnectionValid())
    {
      props.setProperty("DBaccess", "notAvailable");
    }
    props.setProperty("EskalationWerte", MetaController.getEscalationStates());
    props.setProperty("DBtyp", String.valueOf(ServerUtilities.HD_db_Typ));
    props.setProperty("curPattern", currencyPattern);

    for(ConfigValue<?> value : CONFIG_VALUES_TO_SEND_THE_CLIENT) {
      Object str = value.get();
      if (str != null && str.toString().length() > 0)
        props.setProperty(value.getConfigKey().getKey(), str.toString());
    }

    // Key is the free field's enum name, value is database;query;type with an empty database part
    // when none is set, such as ;Q;T.
    FREIFELDER.get()
              .stream()
              .forEach(s -> props.setProperty(s.getFreifeld().name(),
                                             (s.getDatabase() == null ? "" : s.getDatabase()) + ";"
                                                                       + s.getQueryName() + ";"
                                                                       + s.getFreifeldType()));

    props.setProperty("license.licensee", HdLicenseObserver.getLicensee());
    return props;
  }

  public static void setLoopCount(int counter)
  {
    TIMER_COUNTER = counter;
  }

  /**
   * Gives mrs the two VARCHAR columns Name and Value and returns the same object.
   */
  public static ResultSet setAuthResultsetTyps(MultiResultSet mrs)
  {
    mrs.setColumns(COLUMNS_NAME_VALUE);
    mrs.setColumnTypes(TYPEN_NAME_VALUE);
    return mrs;
  }

  /**
   * Returns the JTAPI call information for id as one string value; jtapiObs must be set.
   */
  public static ResultSet getTerminalConnections(int id)
  {
    ListResultSet theRS = getSingleStringResultSet();
    return theRS.setSingleValue(ServerUtilities.jtapiObs.getCallInformation(id), true);
  }

  /**
   * New result set with one VARCHAR column Name; callers may change the column type, as
   * getTerminalCount does.
   */
  public static ListResultSet getSingleStringResultSet()
  {
    ListResultSet theRS = new ListResultSet();
    theRS.setColumns(EIN_NAME);
    theRS.setColumnTypes(EIN_STRING);
    return theRS;
  }

  /**
   * Terminal count for id as one INTEGER value, or -1 when no JTAPI interface is present; the
   * column keeps the name Name.
   */
  public static ResultSet getTerminalCount(int id)
  {
    ListResultSet theRS = getSingleStringResultSet();
    theRS.setColumnTypes(EIN_INTEGER);
    if (ServerUtilities.jtapiObs != null)
    {
      return theRS.setSingleValue(new Integer(ServerUtilities.jtapiObs.getTerminalCount(id)), true);
    }
    else
    {
      return theRS.setSingleValue(new Integer(-1), true);
    }
  }

  /**
   * Returns an empty string for null and shortens longer text to maxSubjectLength including three
   * dots. Example: twelve letters with limit 10 give the first 7 letters and ..., 10 characters.
   */
  public static String getCutedString(String str, int maxSubjectLength)
  {
    if (str == null)
    {
      return EMPTY_STR;
    }
    if (str.length() > maxSubjectLength)
    {
      return str.substring(0, maxSubjectLength - 3) + "...";
    }
    else
    {
      return str;
    }
  }

  /**
   * Asks the ConnectionFactory plugin instance whether the help desk database connection works.
   */
  @Deprecated
  public static boolean isDatabaseConnectionValid()
  {
    return ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class).isHelpDeskDatabaseConnectionValid();
  }

  /**
   * Writes every system property at debug level between two marker lines.
   */
  public static void printProperties()
  {
    HDLogger.debug("################################## System Properties ######################################");
    Properties props = System.getProperties();
    Enumeration<?> enumera = props.keys();
    while (enumera.hasMoreElements())
    {
      Object obj = enumera.nextElement();
      HDLogger.debug(obj + " " + props.getProperty(obj.toString()));
    }
    HDLogger.debug("####################################### END ##############################################");
  }

  /**
   * Creates the open order controller on first use and registers its AdminEdit_IO command on the
   * JJServer; setOpenOrderController replaces it without registering anything.
   */
  public static OpenOrderController getOpenOrderController()
  {
    if (testConti == null)
    {
      OrderListCommandFactory inquiryCacheController = new OrderListCommandFactory("AdminEdit_IO",
                                                                                    OpenOrderController.getListOfOpenOrdersQuery());
      getJJServer().addCommand("AdminEdit_IO", inquiryCacheController);
      testConti = new OpenOrderController(inquiryCacheController);
    }
    return testConti;
  }

  public static void setOpenOrderController(OpenOrderController testConti)
  {
    ServerUtilities.testConti = testConti;
  }

  /**
   * Creates the shared JJServer on first use with double-checked locking on JJServer.class. The
   * port comes from KonnektorPort, output goes to System.out and the log level follows DRIVER_LOG,
   * 3 when on and 1 when off.
   */
  @Nonnull
  public static JJServer getJJServer() {
    if(jjserver == null)
      synchronized (JJServer.class) {
        if(jjserver == null) {
          int konnectorPort = KonnektorPort.get();
          HDLogger.info("Konnekter port: "+konnectorPort);
          jjserver = initJJServer(konnectorPort);
          jjserver.setLogStream(System.out);
          jjserver.setLogLevel(DRIVER_LOG.get() ? 3 : 1);
        }
      }
    return jjserver;
  }

  public static final ConfigValue<Boolean> CLIENT_ENDUSER_SHOWBEARBEITER = new ConfigValue<>( HDConfigKeys.CLIENT_ENDUSER_SHOWBEARBEITER );

  /** The translator for the server. */
  public static I18nMessages hdsMessages = new I18nMessages( "com.inet.helpdesk.i18n.HDSMsg", ServerUtilities.class );

  /**
   * Generate connection properties for the given parameters. In the case of mysql DBs, the
   * connectionCollation is set
   *
   * @param theUrl the url of the DB
   * @param user the user to connect with
   * @param pw the password to use
   * @param driverClassName the driver class
   * @return the connection properties ready to use
   */
  public static Properties generateConnectionProperties( String theUrl, String user, String pw, String driverClassName )
  {
    Properties info = new Properties();
    info.put( "user", user );
    info.put( "password", pw );
    //Only MySQL db
    if( "com.mysql.cj.jdbc.Driver".equals( driverClassName ) )
    {
      // Applies to every MySQL session opened with these properties, including the probe
      // connection below.
      info.put( "sessionVariables", "sql_mode = 'NO_BACKSLASH_ESCAPES'" );

      //if ConnectionCollation is not set, this machine specific ConnectionCollation will be initialized
      String collation = urlToConnectionCollation.get( theUrl );
      // The first call per URL opens a probe connection to read the database collation and
      // caches it. If that fails, only a debug entry is written, no connectionCollation is
      // set and nothing is cached, so the next call tries again. Two threads may probe the
      // same URL at once, and the last put wins.
      if( collation == null )
      {
        // The probe connects with user, password and session variables only; connectionCollation
        // is added after it returns.
        try( Connection conn = DriverManager.getConnection( theUrl, info ) )
        {
          collation = getMySQLCollation( conn );
          info.put( "connectionCollation", collation );
          urlToConnectionCollation.put( theUrl, collation );
        }
        catch( Throwable th )
        {
          HDLogger.debug( th );
        }
      }
      else
      {
        info.put( "connectionCollation", collation );
      }
    }
    return info;
  }

  /**
   * Get the collation set in the current mysql database. The connection parameter must be a mysql connection
   *
   * @param conn mysql connection
   * @return the collation
   * @throws SQLException if there is an error with the query
   */
  public static String getMySQLCollation( @Nonnull Connection conn ) throws SQLException
  {
    // SHOW VARIABLES returns Variable_name and Value columns, and Value holds the collation name.
    ResultSet rs = conn.createStatement().executeQuery( "SHOW VARIABLES WHERE Variable_name = 'collation_database'" );
    // Expects one row. If the variable is missing, getString throws an SQLException to the
    // caller.
    rs.next();
    String collation = rs.getString( "Value" );
    rs.close();
    return collation;
  }

  /** A map with a connection url as key and the collation of this connection as value (mysql only). */
  private static final Map<String, String> urlToConnectionCollation = Collections.synchronizedMap( new HashMap<>() );
}
