package com.inet.helpdesk.util;

import com.inet.helpdesk.Constants;
import com.inet.helpdesk.components.MessageOrCloseBox;
import com.inet.helpdesk.core.control.PluginDataCacheUpdater;
import com.inet.helpdesk.core.control.PluginMessageEvaluater;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.loader.MajorTabPanelConstructor;
import com.inet.helpdesk.loader.ServerSettingsLoader;
import com.inet.helpdesk.plugin.InjectingFactory;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.extensionpoint.UpdateCycleExtension;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.helpdesk.shared.communication.ServerDataAccess;

import inet.HelpDeskClient;
import inet.ServerMessageHandler;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Diese Klasse fragt zyklisch (im zeitlichen Rahmen der gesetzten Updatezeit) beim Server nach Aktualisierungen und Nachrichten
 * und verarbeitet die Antworten.
 */
public class TimeProcess implements Runnable {
  /**
   * Numbers the thread names across all instances. It is incremented each time run begins.
   */
  private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();

  /** Type for all messages contains information about {@link TimeProcess}. */
  protected static final String ERROR_CATEGORY = "Aktualisierung";

  /**
   * Key in the property that contains the next message to deliver to the client. If multiple message must be delivered, they are
   * provided under the key "{@link #MESSAGE_TO_DELIVER} + counter". The counter starts at 0 and counts up, until no message is found.
   */
  public static final String MESSAGE_TO_DELIVER = "MESSAGE_TO_DELIVER";

  /** Intervall in Millisekunden zwischen den Anfragen. */
  private long timeInterval = 5000L;

  /** Starterinformationen und Laufzeitumgebung der HelpDesk-Instanz. */
  private HelpDeskClient startClass;

  /** Endlosschleifenaufhebung. */
  private boolean stopped = true;

  /** Letzte Anfrage war fehlerhaft. */
  private boolean errorCaught = false;

  /** Thread des TimeProcess. */
  private Thread thread;

  /**
   * Number of successful cycles. Together with start and timeInterval it fixes the scheduled time
   * of the next cycle.
   */
  private int counter = 0;

  /**
   * Counts skipped time windows and failed requests. It is reset when an answer arrives and shown
   * by getLoopInformations.
   */
  private int failureCounter = 0;

  /** Startzeit der Endlosschleife. */
  private long start;

  /** Jede zweite nicht erzwungene Anfrage wird ausgesetzt. */
  private boolean aussetzen = true;

  /**
   * Steuerwert; Resourcen-Nachrichten werden nur bei einem Wert kleiner 2 abgefragt.
   */
  private int clear = 1;

  /** Fragen aller Messages. */
  private Properties questions = new Properties();

  /**
   * the user is a resource or has the privilege for resource informations
   */
  private boolean isResourceDispatcher;

  /** Bearbeitung der Nachrichten vom Server. */
  private ServerMessageHandler serverMessageHandler;

  /** Zwischenspeicher der Alg-Zuweisungsinformationen. */
  private CachedDataDisposer dataCache;

  private MajorTabPanelConstructor majorTabPanel;

  private MessageOrCloseBox currentBox;

  private String userID;

  /**
   * All plugins that have an extension regarding the {@link TimeProcess} composed by a key and a implementation of {@link PluginMessageEvaluater}.
   */
  private Map<String, PluginMessageEvaluater> plugins = new HashMap<>();

  /**
   * TimeProze-Konstruktor
   *
   * @param clientInstance Instanz mit Daten
   * @param serverMessageHandler Instanz mit der Verarbeitung der Serverdaten
   */
  public TimeProcess(HelpDeskClient clientInstance, ServerMessageHandler serverMessageHandler) {
    startClass = clientInstance;
    this.serverMessageHandler = serverMessageHandler;
    // Resource dispatchers poll every 5 s, all other users every 10 s.
    isResourceDispatcher = startClass.isUserOfTyp(12) || startClass.hasPrivilege(1572864);
    if (!isResourceDispatcher) {
      timeInterval = 10000L;
    }

    userID = String.valueOf(startClass.getSessionOwner().getUsrId());
    dataCache = startClass.getDataCache();
    majorTabPanel = startClass.getMainTabPanel();

    PluginManager spm = startClass.getPluginManager();
    InjectingFactory factory = startClass.createInjectingFactory();
    List<UpdateCycleExtension> extensions = spm.getExtensionsByPoint(UpdateCycleExtension.class);
    for (UpdateCycleExtension ext : extensions) {
      try {

        String className = ext.getExtensionClass();
        Object instance = factory.createAndInjectInstance(className);
        if (instance instanceof PluginMessageEvaluater) {
          // Keyed by plugin ID; the same key names the plugin's question and answer entry in the
          // server exchange.
          plugins.put(spm.getPluginIDForExtension(ext), (PluginMessageEvaluater)instance);
        } else {
          // Thrown only to be logged below, so one bad extension does not keep the others from
          // registering.
          throw new IllegalArgumentException(className + " is not a " + PluginMessageEvaluater.class.getName());
        }
      } catch (Throwable th) {
        Logging.getStatic().error(th, "TimeProcess");
      }
    }
  }

  /**
   * TimeProcess-Start.
   */
  public void start() {
    // A new thread is made when none exists or the loop is stopped; stopped turns false only once
    // run begins.
    if (stopped || thread == null) {
      thread = new Thread(Thread.currentThread().getThreadGroup(), this, getClass().getName());
      thread.start();
    }

  }

  /** {@inheritDoc} */
  @Override
  public void run() {
    stopped = false;
    start = System.currentTimeMillis();
    // Anzahl der fehlenen aufrufe, weil mehrere Aufrufe auf einmal erfolgen muessen
    int additionalOffset = 0;

    try {
      // setName may be refused; the name only helps debugging, so a refusal is ignored.
      Thread.currentThread().setName("TimeProcess #" + THREAD_COUNTER.incrementAndGet());
    } catch (SecurityException e) {
      // no action required here
    }

    while (!stopped) {
      boolean success = true;
      try {
        success = timeProcessCall(false);
      } catch (Throwable ex) {
        // A throwable after shutDown ends the loop without scheduling another cycle.
        if (stopped) {
          return; // no additional reschedule
        } else {
          // this case should never happened, because the inner code is catching all exceptions
          // notify that something went wrong
          // but prevent an loop of exceptions and loops
          ex.printStackTrace();
        }
      }
      // The schedule is anchored to start, not to the end of the last call, so slow calls do not
      // shift later cycles. Example: start 0, interval 5000, counter 3, offset 0 gives 15000.
      long nextStep = (additionalOffset + counter) * timeInterval + start;

      // only need this check if an error happened, else we are on time
      int intervalCounter = 0;
      // If that time has passed, whole windows are skipped. At 17200 one window is skipped, giving
      // 20000, and the offset keeps later cycles on the 5000 grid.
      while (nextStep < System.currentTimeMillis()) {
        // we missed the next for at least one window, increase the missed counter and set the time after the next window an retry
        failureCounter++;
        intervalCounter++;
        nextStep = (intervalCounter + counter + additionalOffset) * timeInterval + start;
      }
      additionalOffset += intervalCounter;
      if (intervalCounter > 0) {
        HelpDeskClient.debugOut(this, intervalCounter + " additional Intervall", true);
      }

      try {
        if (!stopped && success) {
          // counter only advances on success. After a failure the retry comes after 1 s and reuses
          // the same counter.
          counter++;
          Thread.sleep(Math.max(0L, nextStep - System.currentTimeMillis()));
        } else if (!stopped) {
          // reschedule after error
          Thread.sleep(1000);
        }
      } catch (InterruptedException e) {
        // The interrupt from shutDown ends the loop.
        return; // Unterbrechung interpretieren als Abbruch   It's a shutdown, no need to log or report
      }
    }

  }

  /**
   * Gibt bereits ausgefuehrte Versuche zur ueck.
   *
   * @return Rekordzahl der Endlosschleifendurchlaeufe
   */
  public String getLoopInformations() {
    // 42 cycles and 3 failures give "42(3)"; the parentheses are left out when there are no
    // failures.
    return String.valueOf(counter) + (failureCounter > 0 ? "(" + failureCounter + ")" : "");
  }

  /**
   * Beendet den Thread.
   */
  public void shutDown() {
    stopped = true;
    if (thread != null) {
      thread.interrupt();
      thread = null;
    }
  }

  /**
   * Im String asks steht welche Daten gebraucht werden beim String frage wird festgelegt zu welchem UsrID die Frage gehoert reply string
   * ist Antwort Information - muss gespeichert werden.
   *
   * @param forced wenn auf <code>true</code>, erfolgt die Pruefung bedinungslos, sonst wird jede zweite Anfrage ausgesetzt
   * @return <code>true</code> bei Erfolg, sonst <code>false</code>
   */
  public boolean timeProcessCall(boolean forced) {
    // Unless the instance property is "1", users of type 3 or lower get an error and no request is
    // sent. The false return makes run retry after 1 s.
    if (!"1".equals(startClass.getInstanceProperty("ShowStartingVersion")) && startClass.getUserTyp() <= 3) {
      startClass.showMajorError("ShowStartingVersion");
      return false;
    }

    boolean success = true;
    // Locking the handler serializes forced calls from other threads with the cycle and guards the
    // shared questions.
    synchronized (serverMessageHandler) {
      // A forced call sets aussetzen, so the next regular call is skipped and returns true.
      // Regular calls otherwise run each time. The first regular call is skipped because aussetzen
      // starts as true.
      if (forced || !aussetzen) {
        aussetzen = forced;
      } else {
        aussetzen = false;
        return true;
      }
      questions.setProperty("UsrID", userID);
      // The session id is masked as "***" in the failure log below.
      questions.setProperty("hdsession", startClass.getSessionID().toString());

      questions.setProperty("MODIFIED_USERS", startClass.getChangedUsers());

      if (isResourceDispatcher) {
        questions.put("DIALOG101", ""); // hier für einige Infos über eingehende Sichten
      }

      boolean sysTrayMsgs = false;
      // Senden neuer Resourcen Nachrichten;
      if (isResourceDispatcher) {
        // clear is changed from outside through setClear.
        if (clear < 2) {
          String ressources = startClass.getInstanceProperty("UsrResIDs");
          int[] ids = UtilFunctions.konvertKommaSeperatedStringToIntArray(ressources);
          for (int i = 0; i < ids.length; i++) {
            ResourceModel res = (ResourceModel)dataCache.getResource(ids[i]);
            if ((res.getMessagesToDeliver() & 4) != 0) {
              String str = startClass.getUserOption("ETreeSel", "15");
              questions.put("systrayMsgs", str);
              sysTrayMsgs = true;
              // One matching resource is enough. sysTrayMsgs later hands the answers to
              // handleResMsgs.
              break;
            }
          }
        }

        LicenceInfo.getInstance().requestLicenceInformations(questions);

      } // end if Resourcendispatcher
      // Fragen der Tabs fuer den Server ergaenzen
      majorTabPanel.cycleMessagesToServer(questions);

      // Call all plugin questions for the next update cycle
      if (plugins.size() > 0) {
        // Only PluginDataCacheUpdater plugins send their cache version. Every plugin can still
        // receive an answer under its key.
        for (Map.Entry<String, PluginMessageEvaluater> plugin : plugins.entrySet()) {
          try {
            if (plugin.getValue() instanceof PluginDataCacheUpdater) {
              long version = ((PluginDataCacheUpdater)plugin.getValue()).getCachedDataVersion();
              questions.put(plugin.getKey(), Long.toString(version));
            }
          } catch (Throwable th) {
            // A failing plugin must not stop the other plugins or the cycle.
            Logging.getStatic().error(th, "TimeProcess");
          }
        }
      }

      Properties answers = null;
      try {
        answers = timeProcessExecution();
      } catch (Exception e) {
        // Remembered so that the server version is checked again after the next successful answer.
        errorCaught = true;
        HelpDeskClient.stacktraceOut(e, "TimeProcess", null);
        try {
          // One retry after 1 s. Only a second failure marks the cycle as failed.
          Thread.sleep(1000);
          answers = timeProcessExecution();
        } catch (Exception secondEx) {
          success = false;
          String errorText = secondEx.toString();
          if (errorText.startsWith("java.net.")) {
            // "java.net." has 9 characters: "java.net.ConnectException: x" becomes
            // "ConnectException: x".
            errorText = errorText.substring(9);
          }
          StringBuilder builder = new StringBuilder();
          builder.append(errorText).append('\n');
          Enumeration<?> enumera = questions.keys();
          while (enumera.hasMoreElements()) {
            Object obj = enumera.nextElement();
            // the session id must not be written to the log
            String value = "hdsession".equals(obj) ? "***" : questions.getProperty(obj.toString());
            builder.append(obj).append('=').append(value).append('\n');
          }
          Logging.getStatic().warning(builder.toString(), ERROR_CATEGORY);
          failureCounter++;
        }
      }
      // Cleared whether or not the request succeeded, so entries added through getQuestions are
      // sent at most once.
      questions.clear();
      if (answers != null) { // Daten vom Server erhalten
        // Any answer resets the failure count.
        failureCounter = 0;
        if (errorCaught) { // letzter Versuch mit Fehler?
          try {
            if (!Constants.isValidVersion(startClass.getInstanceProperty("CurrentVersion"))) {
              // Server settings are reloaded once before the version error is shown.
              new ServerSettingsLoader(startClass).loadServerPropertySettings();
              // neuer Versuch
              if (!Constants.isValidVersion(startClass.getInstanceProperty("CurrentVersion"))) {
                startClass.showMajorError("FehlerVersion", startClass.getInstanceProperty("CurrentVersion"), "23.10.241");

                return false;
              }
            }
          } catch (Exception ex) {
            ex.printStackTrace();
            // Returning here leaves errorCaught set, so the check repeats with the next answer.
            return false;
          }
        }
        checkPropertiesForChanges(answers);
        majorTabPanel.getUserDataAccess().checkUserChanges(answers.getProperty("MODIFIED_USERS"));
        if (sysTrayMsgs) {
          startClass.handleResMsgs(answers);
        }
        majorTabPanel.cycleMessagesFromServer(answers);
        // beantworte Pluginfragen
        if (plugins.size() > 0) {
          for (Map.Entry<String, PluginMessageEvaluater> plugin : plugins.entrySet()) {
            try {
              String key = plugin.getKey();
              if (answers.containsKey(key)) {
                plugin.getValue().notifyServerResponse(answers.getProperty(key), startClass);
              }
            } catch (Throwable th) {
              Logging.getStatic().error(th, "TimeProcess");
            }
          }
        }
        // Cleared only after the whole answer has been processed.
        errorCaught = false;
      }
    } // synchron
    return success;
  }

  private Properties timeProcessExecution() throws Exception {
    // Handed to the data cache before the request goes out.
    if (questions.getProperty("ALG_EINSTELLUNGEN") != null) {
      dataCache.setInternChanges(questions.getProperty("ALG_EINSTELLUNGEN"));
    }
    JsonRpcClient rpc = startClass.getJsonRpcClient();
    ServerDataAccess info = rpc.createRPCProxy(ServerDataAccess.class);
    Properties answers = info.checkUpdateState(questions);
    LicenceInfo.getInstance().updateLicenceInformations(answers);
    serverMessageHandler.checkInformations(startClass, answers);
    return answers;
  }

  private void checkPropertiesForChanges(Properties props) {
    int msgCounter = 0;
    int errorCount = 0;
    String msgDat;
    // Messages are read as MESSAGE_TO_DELIVER0, 1, ... up to the first gap. If 0 and 1 exist and 2
    // is missing, 3 is never read.
    while ((msgDat = props.getProperty(MESSAGE_TO_DELIVER + msgCounter)) != null) {
      // These go to ERROR0, ERROR1, ..., numbered separately from the message index.
      if (msgDat.startsWith("[")) { // error
        // swap message to ERROR{n}-field for processing of application errors
        props.setProperty("ERROR" + errorCount, msgDat);
        errorCount++;
      } else {
        MessageOrCloseBox mcb = new MessageOrCloseBox(msgDat);
        // Only one dialog is open at a time; further messages are appended to it.
        if (currentBox == null || currentBox.isClosed()) {
          currentBox = mcb;
          currentBox.initMessageDlg(startClass);
        }

        else {
          currentBox.addMessage(mcb);
        }
      }
      msgCounter++;
    }

    // opt_PriID, opt_PrioSelection, opt_GebID per property direkt im Hauptfenster ablegen
    startClass.setSystemProperty("opt_PriID", props.getProperty("opt_PriID"));
    startClass.setSystemProperty("opt_PrioSelection", props.getProperty("opt_PrioSelection"));
    String standardLocation = props.getProperty("opt_GebID");
    // opt_GebID is set only when present, while the two values above are passed on even when
    // absent.
    if (standardLocation != null) {
      startClass.setSystemProperty("opt_GebID", standardLocation);
    }
    questions.put("DIALOG101", ""); // hier für einige Infos über eingehende Sichten

    // The dataChanged checks below depend on this call and decide which views are refreshed.
    dataCache.checkForChanges(props);
    if (dataCache.dataChanged(CachedDataDisposer.RESOURCE)) {
      startClass.refreshResourceRootNode();
    }
    if (dataCache.dataChanged(CachedDataDisposer.KATEGORIE)) {
      startClass.refreshKategorieRootNode();
    }
    if (dataCache.dataChanged(CachedDataDisposer.AKTIONEN)) {
      majorTabPanel.actionsChanged();
    }

    if (dataCache.dataChanged(CachedDataDisposer.ITIL)) {
      startClass.itilValuesChanged();
    }

  }

  /**
   * This field is used to control the messages send from the time process.
   *
   * @return The properties send to the next call of timeProcessCall
   */
  public Properties getQuestions() {
    // This is the live object. Entries put here go out with the next cycle and are cleared after
    // it.
    return questions;
  }

  /**
   * Sets the control value {@link #clear}.
   *
   * @param clear the new value
   */
  public void setClear(int clear) {
    // At 2 or more, resource messages are no longer requested.
    this.clear = clear;
  }
}
