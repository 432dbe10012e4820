/*
 * Extends ServerInitializer with the full server start sequence. After the base parts,
 * startAdditionalParts starts JTAPI when a peer is configured, reads triggers, creates the Timer
 * and probes the SMS connection. It then starts the JJServer, runs a background user search and
 * starts the indexer. The shared flag ServerInitializer.serverInterrupted is checked between
 * stages, so an interrupt stops the sequence at the next check; interruptExecution stops the timer
 * before delegating. The JTAPI observer lives in the static ServerUtilities.jtapiObs, which
 * closeJTAPI clears and initJTAPI replaces.
 */
package srv;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.jj.srv.JJServer;
import com.inet.search.command.SearchID;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ForkJoinPool;

import srv.automatic.Timer;
import srv.jtapi.JTAPIinterface;

public class ServerInitializerFullHD extends ServerInitializer {

  private static final ConfigValue<HashMap<String, String>> TRIGGER_FILES = new ConfigValue<>(HDConfigKeys.TRIGGER_FILES);

  private static final ConfigValue<DatabaseConfigInfoList> DB_LIST = new ConfigValue<>(HDConfigKeys.DB_CONFIGS);

  private static final ConfigValue<String> JTAPI_PEER = new ConfigValue<>(HDConfigKeys.JTAPI_PEER);

  private static final ConfigValue<String> JTAPI_PROVIDER = new ConfigValue<>(HDConfigKeys.JTAPI_PROVIDER);

  /**
   * Created in startServerComponents and null before that, which is why interruptExecution checks
   * it.
   */
  private Timer timer;

  protected ServerInitializerFullHD() {
    super();
  }

  /**
   * Does nothing if any ServerInitializer instance already exists, so the first one created wins.
   */
  public static void createFullInstance() {
    if (ServerInitializer.instance == null) {
      ServerInitializer.instance = new ServerInitializerFullHD();
    }
  }

  @Override
  public void interruptExecution() {
    if (timer != null) {
      timer.stopTimer();
    }
    super.interruptExecution();
  }

  @Override
  protected void startAdditionalParts() {
    if (ServerInitializer.serverInterrupted) {
      return;
    }
    super.startAdditionalParts();
    startServerComponents();

    try {
      // The flag is checked again inside the lock, so an interrupt set while this thread waited
      // for the lock still prevents the start.
      synchronized (JJServer.class) {
        if (ServerInitializer.serverInterrupted) {
          return;
        }
        ServerUtilities.getJJServer().start();
        ServerUtilities.jjserverStart = System.currentTimeMillis();
      }
    } catch (Exception e) {
      HDLogger.error(e);
      ServerUtilities.systemOut("Fehler bei JJServer.start ", e, "");
      // If the server can't start, the process exits with status 616 through errorExit rather than
      // continuing without it.
      ServerUtilities.serverInterface.errorExit(616, "No Client Socket");
      return;
    }

    if (ServerInitializer.serverInterrupted) {
      return;
    }
    // Runs an empty search capped at 100 results on the common pool; its result is not used here
    // and startup does not wait for it.
    ForkJoinPool.commonPool().execute(() -> HelpDeskUserManager.getRecoveryEnabledInstance().search("", new ArrayList<>(), new ArrayList<>(), 100, new SearchID(this)));

    ServerUtilities.indexer.start();
  }

  /**
   * Startet JTAPI, liest die Trigger ein, erzeugt den Timer und prueft die SMS-Verbindung.
   */
  private void startServerComponents() {
    // Trimming makes a whitespace-only peer count as no peer, so JTAPI is skipped.
    String jtapiPeer = JTAPI_PEER.get().trim();
    if (jtapiPeer.length() > 0) {
      // if no peer defined do nothing
      initJTAPI(jtapiPeer);
    }

    // Startmeldung ins LogFile
    HDLogger.warn(ServerUtilities.hdsLangRess.getString("HDSgestartet"));

    // Trigger einlesen
    try {
      // A trigger read failure is only reported; startup continues without the triggers.
      ServerUtilities.TRIGGERS.readTriggers(TRIGGER_FILES.get());
    } catch (Exception ex) {
      ServerUtilities.systemOut("Initialisieren Trigger", ex, "Trigger Initialisierung fehlgeschlagen");
    }

    // Timer
    this.timer = new Timer();

    // The connection is only probed and then closed by try-with-resources. isSMSavailable becomes
    // true when metadata is present. Any failure, including a missing "SMS" connection, leaves the
    // flag unchanged.
    try (Connection conSmS = ServerUtilities.getJJServer().getConnection("SMS");) {
      if (null != conSmS.getMetaData()) {
        ServerUtilities.isSMSavailable = true;
      }
    } catch (Throwable tSms) {
      //  keine SMS
    }
  }

  /**
   * Errors while closing are logged and swallowed, so initJTAPI can still go on to create a new
   * observer.
   */
  private static void closeJTAPI() {
    if (ServerUtilities.jtapiObs != null) {
      try {
        HDLogger.debug("close JTAPI");
        ServerUtilities.jtapiObs.closeObservation();
        ServerUtilities.jtapiObs = null;
        System.gc();
      } catch (Throwable thr) {
        HDLogger.error(thr);
      }
    }
  }

  /**
   * The observer is loaded by name through the updateable class loader and created reflectively,
   * so it must implement JTAPIinterface and have a public no-arg constructor. Any failure leaves
   * jtapiObs null and the command unregistered.
   */
  private void initJTAPI(final String peer) {
    closeJTAPI();
    try {
      Class<?> cls = LoaderUtils.getUpdateableClassLoader().loadClass("com.inet.helpdesk.jtapi.JTAPIObserver");
      ServerUtilities.jtapiObs = (JTAPIinterface)cls.newInstance();
      ServerUtilities.jtapiObs.init(peer, JTAPI_PROVIDER.get());
      // The command name matches the "Jtapi_Connnection" name that ResultSetCommand.executeQuery
      // tests, character for character.
      ServerUtilities.getJJServer().addCommand("Jtapi_Connnection", new ResultSetCommandFactory("Jtapi_Connnection"));
    } catch (Throwable t) {
      ServerUtilities.jtapiObs = null;
      HDLogger.error(t);
    }
  }
}
