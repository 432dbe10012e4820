/*
 * Brings the ticket-process plugin's database structure up to date as an automatic setup-wizard
 * step and, on a first installation, seeds a folder of sample ticket processes. hasPendingTasks
 * decides whether the step must run by checking the plugin's structure-change flag, the stored
 * database configuration and whether the process table exists. execute runs the update through the
 * DBUpdateBackdoor singleton and marks the plugin's structure. When no migrated version of the
 * plugin is recorded, it then calls createSampleProcesses. That method resolves three resources,
 * finds or creates the sample folder, builds five process graphs of Activity and
 * ActivityTransition objects linked by pre-generated GUIDs, and hands each graph to
 * addProcessToManager, which wraps it in a TicketProcess and stores it.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.plugin.setup;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.utils.DatabaseVersionChecker;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.database.HdDatabaseCheck;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessTicketData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ConditionType;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessCondition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessProgressingConditionValue;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Updates the process database and creates the sample processes
 */
public class UpdateProcessDatabaseStep extends AutoSetupStep
{

  @Override
  public StepKey stepKey()
  {
    // Fixed key that identifies this step within the setup wizard.
    return new StepKey("TicketProcessDatabase");
  }

  @Override
  public String getStepDisplayName()
  {
    // The display name and the execution info message below both come from the same message key in
    // TicketProcessManager.MSG.
    return TicketProcessManager.MSG.getMsg("setup.updatedatabase.displayname");
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    // Returned as a lambda, so the message lookup is deferred until the wizard calls the getter
    // rather than done when this method runs.
    return () -> TicketProcessManager.MSG.getMsg("setup.updatedatabase.displayname");
  }


  /**
   * Reports pending work in every case except one: the structure flag is false, a stored database
   * configuration has an "HDS" entry, and the table tblTicketProcesses is found. Every other
   * outcome, including any exception during the check, returns true so that the step runs.
   */
  @Override
  public boolean hasPendingTasks()
  {
    // A true result from the checker for this plugin class means an update is needed, so the
    // configuration and table checks are skipped.
    boolean databaseStructureChanged = new DatabaseVersionChecker().isDatabaseStructureChanged(TicketProcessPlugin.class);
    if (databaseStructureChanged)
      return true;

    // The DB_CONFIGS value is a JSON string that is parsed into a DatabaseConfigInfoList below; a
    // null or empty string falls through to the final return true.
    String dbConfigs = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.DB_CONFIGS.getKey());
    if (dbConfigs != null && !dbConfigs.isEmpty())
    {
      DatabaseConfigInfoList list = new Json().fromJson(dbConfigs, DatabaseConfigInfoList.class);
      // Only the entry named "HDS" is looked at; if it is absent, the step counts as pending.
      DatabaseConfigInfo dbInfo = list.get("HDS");
      if (dbInfo == null)
        return true;

      try
      {
        // The table check runs through the DatabaseConnectionFactory singleton; the step is done
        // only when the table is present.
        boolean hasTable = HdDatabaseCheck.tableExists( ServerPluginManager.getInstance().getSingleInstance( DatabaseConnectionFactory.class ), "tblTicketProcesses" );
        if (!hasTable)
          return true;
        return false;
      }
      catch( SQLException t )
      {
        // An SQLException is logged only at debug level and any other Throwable at error level,
        // but both are treated as "work pending" rather than rethrown.
        SetupLogger.LOGGER.debug(t);
        return true;
      }
      catch( Throwable t )
      {
        SetupLogger.LOGGER.error(t);
        return true;
      }
    }

    // Reached when no database configuration is stored at all.
    return true;
  }

  /**
   * Runs the plugin's database update first and stops with a StepExecutionException if it fails.
   * Only after a successful update does it go on to create the sample processes, and only on an
   * installation with no recorded plugin version.
   */
  @Override
  public void execute( EmptyStepConfig stepConfig, Map metaData ) throws StepExecutionException
  {
    // Reads the "HDS" configuration the same way hasPendingTasks does, but this path has no
    // empty-string or missing-entry branch.
    String dbConfigs = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.DB_CONFIGS.getKey());
    DatabaseConfigInfoList list = new Json().fromJson(dbConfigs, DatabaseConfigInfoList.class);
    DatabaseConfigInfo dbInfo = list.get("HDS");

    try
    {
      DBUpdateBackdoor dbUpdater = ServerPluginManager.getInstance().getSingleInstance(DBUpdateBackdoor.class);
      // Each update event is passed to the step's progress listener. The listener's message
      // supplier resolves the event's current job name in the thread's client locale at the moment
      // the message is read, not when the event arrives.
      dbUpdater.updateDB(dbInfo, TicketProcessPlugin.class, null, null, event -> getStepExecutionProgressListener()
              .progressInfoUpdated(new StepExecutionProgressInfo(5, () -> event.getCurrentJobName(ClientLocale.getThreadLocale()))));
      // Runs only if updateDB returned normally. Any Throwable from either call is wrapped in a
      // StepExecutionException, so a failed update never reaches the sample creation below.
      new DatabaseVersionChecker().markDatabaseStructureChanged(TicketProcessPlugin.class);
    }
    catch (Throwable t)
    {
      throw new StepExecutionException( t );
    }

    // A null result leads to sample creation, and any non-null version skips it. A run that finds
    // a recorded version therefore adds no further sample processes.
    Version lastMigratedVersionOfThisPlugin = getLastMigratedVersionOfThisPlugin();
    if (lastMigratedVersionOfThisPlugin == null)
    {
      // This call is outside the try block above, so an unchecked exception that escapes
      // createSampleProcesses propagates out of execute unwrapped.
      createSampleProcesses();
    }
  }

  /**
   * Builds and stores five sample processes in one folder. It returns early with only a warning if
   * a resource cannot be resolved or the folder can neither be created nor found. After that, each
   * process is stored independently, so one rejected process does not stop the others.
   */
  private void createSampleProcesses() {
    // Resource ids are passed to HDUsersAndGroups.getResource through res; the variable names are
    // the only labels the code gives them.
    int RESOURCE_NETZADMINISTRATOR_ID = 1;
    int RESOURCE_FIRST_LEVEL_SUPPORT_ID = 2;
    int RESOURCE_SECOND_LEVEL_SUPPORT_ID = 3;
    try
    {
      // All three resources are resolved before anything is created, so a missing one aborts the
      // method before any folder or process exists. The later res calls repeat these lookups.
      res( RESOURCE_SECOND_LEVEL_SUPPORT_ID );
      res( RESOURCE_FIRST_LEVEL_SUPPORT_ID );
      res( RESOURCE_NETZADMINISTRATOR_ID );
    }
    catch( Exception ex )
    {
      // Any Exception from the pre-check lands here; only its message is logged, and no sample is
      // created.
      SetupLogger.LOGGER.warn( "Cannot create samples because resource seems to be missing: " + ex.getMessage() );
      return;
    }

    TicketProcessManager manager = ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
    String folderName = "Beispiele";
    GUID folderId;
    try
    {
      // A null parent is passed here. On a RuntimeException, the fallback looks among the root
      // folder's direct subfolders for one whose name equals "Beispiele" exactly and reuses its
      // id. If none matches, sample creation is abandoned with a warning.
      folderId = manager.createFolder(null, folderName);
    }
    catch (RuntimeException ex)
    {
      // Ordner schon vorhanden?
      Optional<TicketProcessFolder> folder = manager.getRootFolder().getSubFolders().stream().filter(f -> f.getName().equals(folderName)).findFirst();
      if (!folder.isPresent())
      {
        SetupLogger.LOGGER.warn("Cannot create sample folder: " + ex.getMessage());
        return;
      }
      folderId = folder.get().getId();
    }

    // Beispiel: Bestellung aufnehmen
    GUID aufnehmen = GUID.generateNew();
    GUID freigabe = GUID.generateNew();
    GUID userInfo = GUID.generateNew();
    GUID technKl = GUID.generateNew();
    GUID ausloesen = GUID.generateNew();
    GUID warenannahme = GUID.generateNew();
    // finish is the shared target of two transitions: the rejection path (userInfo) and the normal
    // path (warenannahme).
    GUID finish = GUID.generateNew();
    // The anonymous ArrayList subclass fills itself in an instance initializer, so the add calls
    // run in source order while followActs, actions, descr and incomingTicketData are reassigned
    // between activities. List order does not decide the start activity; that is passed separately
    // to addProcessToManager.
    List<Activity> asList = new ArrayList<>() {{
      List<ActivityTransition> followActs = Collections.singletonList(new ActivityTransition(freigabe, "Weiter zum Freigabe prüfen", 1));
      List<Integer> actions = Arrays.asList(
              1, 10, 9, -3, -7, -15, 3, -26, -27, -29, 5
      );
      String descr = "Der First Level Support soll in diesem Prozess-Schritt eine Bestellung aufnehmen und auf Vollständigkeit prüfen. Alle normalen Aktionen sind zugelassen mit Ausnahme, das Ticket zu beenden.";
      ProcessTicketData incomingTicketData = new ProcessTicketData();
      // Each standard activity in this sample gets a resource GUID under FIELD_RESOURCE_GUID in
      // its incoming ticket data; res performs a fresh lookup on every call.
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_FIRST_LEVEL_SUPPORT_ID));
      add(new Activity(aufnehmen, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Bestellung aufnehmen", descr, actions, incomingTicketData));
      // freigabe is the only branching activity here, with two transitions using the same action
      // value. Rejection leads to userInfo and then finish; acceptance leads to technKl, then
      // ausloesen, then warenannahme, then finish.
      followActs = Arrays.asList(new ActivityTransition(userInfo, "Bestellung ablehnen", -36), new ActivityTransition(technKl, "Bestellung akzeptieren", -36));
      actions = Arrays.asList(
              -7
      );
      descr = "Nun soll der Second Level die Freigabe der Bestellung prüfen, zum Beispiel per E-Mail an den IT-Leiter. Andere Aktionen sind hier nicht zugelassen. Bei einer Zustimmung geht es weiter mit \"Technische Klärung\" durch den Netzadministrator, bei einer Ablehnung weiter mit \"User informieren und Ticket beenden\" durch den First Level.";
      incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_SECOND_LEVEL_SUPPORT_ID));
      add(new Activity(freigabe, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Freigabe prüfen", descr, actions, incomingTicketData));
      followActs = Arrays.asList(new ActivityTransition(finish, "Prozess erledigt", 2));
      actions = Arrays.asList(
              -7
      );
      descr = "Hier soll der First Level Support den User über die Ablehnung seiner Bestellung informieren, z.B. per E-Mail, und anschließend das Ticket und somit den Prozess beenden.";
      incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_FIRST_LEVEL_SUPPORT_ID));
      add(new Activity(userInfo, null, Activity.Type.Standard, Collections.emptyList(), followActs, "User informieren und Ticket beenden", descr, actions, incomingTicketData));
      followActs = Arrays.asList(new ActivityTransition(ausloesen, "Technische Prüfung erledigt", -36));
      actions = Arrays.asList(
              1, 10, 9, -3, -7, -15, 3, -17
      );
      descr = "Hier soll der Netzadministrator eventuelle technische Fragen klären. Er kann alle Aktionen ausführen, aber das Ticket nicht beenden. ";
      incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_NETZADMINISTRATOR_ID));
      add(new Activity(technKl, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Technische Klärung", descr, actions, incomingTicketData));
      followActs = Arrays.asList(new ActivityTransition(warenannahme, "Bestellung ausgelöst", -36));
      actions = Arrays.asList(
              1, 10, 9, -3, -7, -15, 3, -17
      );
      descr = "Der First Level Support löst hier die Bestellung aus und leitet an den letzten Prozesschritt durch den Netzadministrator weiter.";
      incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_FIRST_LEVEL_SUPPORT_ID));
      add(new Activity(ausloesen, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Bestellung auslösen", descr, actions, incomingTicketData));
      followActs = Arrays.asList(new ActivityTransition(finish, "Bestellung abgeschlossen", 2));
      actions = Arrays.asList(
              1, 10, 9, -3, -7, -15, 3, -17
      );
      descr = "Der Netzadministrator nimmt die Ware an, liefert sie aus und kann hiernach das Ticket (und somit den durchlaufenen Prozess) beenden.";
      incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_NETZADMINISTRATOR_ID));
      add(new Activity(warenannahme, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Warenannahme und Auslieferung", descr, actions, incomingTicketData));
      followActs = Arrays.asList();
      actions = Arrays.asList();
      descr = "Dies entfernt den Prozess vom Ticket";
      incomingTicketData = new ProcessTicketData();
      // The end activity is of type FinishProcess, with no transitions, no actions and empty
      // incoming data.
      add(new Activity(finish, null, Activity.Type.FinishProcess, Collections.emptyList(), followActs, "Prozess beenden", descr, actions, incomingTicketData));
    }};

    // aufnehmen is the start activity; the process gets a new GUID inside addProcessToManager.
    addProcessToManager( manager, folderId, asList, aufnehmen, "Beispiel: Bestellung aufnehmen", "Aufnahme und Bearbeitung einer Bestellung über mehrere Ressourcen.");


    // Beispiel: Zuweisungssteuerung
    GUID analyse = GUID.generateNew();
    GUID first = GUID.generateNew();
    GUID netz = GUID.generateNew();
    GUID second = GUID.generateNew();
    GUID changes = GUID.generateNew();
    asList = new ArrayList<>() {{
      // The classification ids set on entry are 3 for first, 2 for netz and 1 for second, taken
      // from these constants.
      final int CLASS_PRODUKTANPASSUNG = 1;
      final int CLASS_PRODUKTWEITERENTWICKLUNG = 2;
      final int CLASS_PRODUKTFEHLER = 3;

      // All three outgoing transitions of analyse use the same action value, 5, and differ only in
      // target and label.
      List<ActivityTransition> followActs = Arrays.asList(
              new ActivityTransition(first, "Fehler - direkt beheben", 5),
              new ActivityTransition(netz, "Weiterentwicklung - einplanen", 5),
              new ActivityTransition(second, "Anpassung - Workaround ermitteln ", 5)
      );
      List<Integer> actions = Arrays.asList(
              -7, -6, -21, -10, -31, -17, -22, -15, -26, -27, -28, 3, -30, -29, -35
      );
      String descr = "Der Dispatcher prüft, um was genau es sich handelt und wer für hierfür zuständig ist. Er kann mit dem Kunden per Mail Rücksprache halten, sonst keine Aktionen ausführen außer das Ticket an den Verantwortlichen zu autorisieren. Dieser Prozess kann nur auf Anfragen angewendet werden.";
      ProcessTicketData incomingTicketData = new ProcessTicketData();
      add(new Activity(analyse, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Zuständigkeit prüfen", descr, actions, incomingTicketData));
      followActs = Arrays.asList(new ActivityTransition(changes, "Fehler behoben", -36));
      // This actions list is not reassigned until the finish activity, so first, netz, second and
      // changes all receive the same list object.
      actions = Arrays.asList(
              1, 10, 9, -3, -7, -6, -21, -10, -31, -17, -22, -15, -26, -27, -28, 3, -30, -29, -35
      );
      descr = "Direkt Fehler im First level beheben. Die Klassifizierung wird automatisch gesetzt";
      incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_FIRST_LEVEL_SUPPORT_ID));
      incomingTicketData.put(Tickets.FIELD_CLASSIFICATION_ID, CLASS_PRODUKTFEHLER);
      add(new Activity(first, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Fehlerbehebung", descr, actions, incomingTicketData));
      followActs = Arrays.asList(new ActivityTransition(changes, "Funktion eingeplant", -36));
      descr = "Weiterentwicklung soll eingeplant werden. Die Klassifizierung wird automatisch gesetzt";
      incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_NETZADMINISTRATOR_ID));
      incomingTicketData.put(Tickets.FIELD_CLASSIFICATION_ID, CLASS_PRODUKTWEITERENTWICKLUNG);
      add(new Activity(netz, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Planung Weiterentwicklung", descr, actions, incomingTicketData));
      followActs = Arrays.asList(new ActivityTransition(changes, "Anpassung vorgenommen", -36));
      descr = "Anpassung soll vorgenommen werden. Die Klassifizierung wird automatisch gesetzt";
      incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_SECOND_LEVEL_SUPPORT_ID));
      incomingTicketData.put(Tickets.FIELD_CLASSIFICATION_ID, CLASS_PRODUKTANPASSUNG);
      add(new Activity(second, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Anpassung vornehmen", descr, actions, incomingTicketData));
      followActs = Arrays.asList(new ActivityTransition(finish, "Vorgang beenden", 2));
      descr = "Die Ressource, die auch vorher verantworlich war, muss jetzt die gemachten Änderungen protokollieren, bevor das Ticket beendet wird.";
      incomingTicketData = new ProcessTicketData();
      // changes sets no resource in its incoming data, unlike the three handler activities that
      // lead into it.
      add(new Activity(changes, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Änderungen protokollieren", descr, actions, incomingTicketData));
      followActs = Arrays.asList();
      actions = Arrays.asList();
      descr = "Dies entfernt den Prozess vom Ticket";
      incomingTicketData = new ProcessTicketData();
      add(new Activity(finish, null, Activity.Type.FinishProcess, Collections.emptyList(), followActs, "Prozess beenden", descr, actions, incomingTicketData));
    }};

    // The description is built by concatenating two string literals; the process starts at
    // analyse.
    addProcessToManager(manager, folderId, asList, analyse, "Beispiel: Zuweisungssteuerung (nur für Anfragen)", "Dieser Prozess ermittelt, wer für das Ticket verantwortlich ist und setzt automatisch die entsprechende Klassifizierung. " +
            "Er kann nicht auf autorisierte Tickets angewendet werden, weil ausschließlich 'Autorisieren' zum Voranschreiten in der ersten Aktivität konfiguriert ist.");

    // Beispiel: Komplett-Ablauf
    GUID dispatcher = GUID.generateNew();
    GUID analysing = GUID.generateNew();
    GUID umsetzung = GUID.generateNew();
    GUID waiting = GUID.generateNew();
    GUID testing = GUID.generateNew();
    GUID closed = GUID.generateNew();
    GUID feedback = GUID.generateNew();
    // The parallel ticket's id is generated here, before p1 is built further down, because
    // waiting's automatic condition must refer to it while the main activity list is being built.
    GUID parallelTicketGuid = GUID.generateNew();
    asList = new ArrayList<>() {{
      List<ActivityTransition> followActs = Arrays.asList(new ActivityTransition(analysing, "Analyse starten", 1));
      List<Integer> actions = Arrays.asList(
              5, -7, -12, -6, -21, -10, -31, -17, -22, -15, -26, -27, -28, 3, -30, -29, -35
      );
      String descr = "Erster Schritt ist die Autorisierung. Wenn das Ticket noch nicht autorisiert ist, kann der Verantwortliche hier die Anfrage autorisieren. Die Weiterschaltung erfolgt dann im Anschluss. Falls das Ticket bereits autorisiert ist kann direkt weitergeschaltet werden.";
      ProcessTicketData incomingTicketData = new ProcessTicketData();
      add(new Activity(dispatcher, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Dispatching", descr, actions, incomingTicketData));
      followActs = Arrays.asList(new ActivityTransition(umsetzung, "Weiter zur Umsetzung", 8));
      // This list stays in use for analysing, umsetzung, waiting and testing; it is replaced only
      // for closed and feedback.
      actions = Arrays.asList(
              1, 10, 9, -3, -7, -12, -6, -21, -10, -31, -17, -22, -15, -26, -27, -28, 3, -30, -29, -35
      );
      descr = "Analyse des Problems mit möglicher Kundenrücksprache.";
      incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_FIRST_LEVEL_SUPPORT_ID));
      add(new Activity(analysing, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Analyse", descr, actions, incomingTicketData));
      followActs = Arrays.asList(new ActivityTransition(waiting, "Umsetzung erledigt", -3));
      descr = "Änderungen umsetzen.";
      incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_NETZADMINISTRATOR_ID));
      add(new Activity(umsetzung, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Umsetzung", descr, actions, incomingTicketData));
      // The only transition out of waiting carries a TICKET_FINISHED condition on the parallel
      // ticket, passed with a null last constructor argument.
      List<ProcessCondition<?>> autoCondition = Collections.singletonList(new ProcessCondition<>(new ProcessProgressingConditionValue( parallelTicketGuid, false ), ConditionType.TICKET_FINISHED));
      followActs = Arrays.asList(new ActivityTransition(testing, "Zum Testen übergeben", -36, autoCondition, null ));
      descr = "Hier ist nichts zu tun. Das Ticket wird auf Wiedervorlage gesetzt, damit es ausgeblendet wird. Es wird automatisch weitergeschaltet, wenn alle Teile der Umsetzung fertig sind.";
      incomingTicketData = new ProcessTicketData();
      add(new Activity(waiting, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Warte auf Fertigstellung", descr, actions, incomingTicketData));
      // testing has two exits: one to closed and one back to umsetzung, which uses the same action
      // value as the analysing-to-umsetzung transition.
      followActs = Arrays.asList(new ActivityTransition(closed, "Test bestanden", 2), new ActivityTransition(umsetzung, "Test nicht bestanden", 8));
      descr = "Änderungen nachtesten. Je nachdem ob die Tests erfolgreich sind, wird das Ticket beendet oder geht zurück zum vorherigen Schritt.";
      incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_FIRST_LEVEL_SUPPORT_ID));
      add(new Activity(testing, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Testing", descr, actions, incomingTicketData));
      followActs = Arrays.asList(new ActivityTransition(feedback, "Feedback geben", -12));
      // closed offers no actions, and its single transition leads to feedback; feedback in turn
      // may return to closed.
      actions = Arrays.asList();
      descr = "Das Ticket ist beendet, der Prozess bleibt aber aktiv. Den einzigen Wechsel kann der Kunde durch einen Kommentar vollziehen, woraufhin dieses Feedback nochmal evaluiert wird.";
      incomingTicketData = new ProcessTicketData();
      add(new Activity(closed, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Erledigt", descr, actions, incomingTicketData));
      followActs = Arrays.asList(new ActivityTransition(closed, "Alles in Ordnung", 2), new ActivityTransition(analysing, "Meldet: funktioniert nicht, nochmal analysieren", -36));
      actions = Arrays.asList(
          -12
      );
      descr = "Prüfung ob laut Kundenfeedback das Problem behoben ist. Je nachdem dann das Ticket beenden, sonst nochmal zurück zum Analysieren.";
      incomingTicketData = new ProcessTicketData();
      add(new Activity(feedback, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Reaktion vom Kunden", descr, actions, incomingTicketData));
    }};

    // The parallel ticket's single activity uses the shorter Activity constructor, which takes no
    // type or required-field list, and sets a subject as well as a resource in its incoming data.
    List<Activity> parallelActivities = new ArrayList<>() {{
      List<Integer> actions = Arrays.asList(
              1, 2, 10, 9, -3, -7, -12, -6, -21, -10, -31, -17, -22, -15, -26, -27, -28, 3, -30, -29, -35
      );
      String descr = "Umsetzung auf der Website vornehmen.";
      ProcessTicketData incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_SECOND_LEVEL_SUPPORT_ID));
      incomingTicketData.put(Tickets.FIELD_SUBJECT, "Website-Anpassung");
      add(new Activity(GUID.generateNew(), Collections.emptyList(), "Unterstützung Website", descr, actions, incomingTicketData, ReaStepTextVO.empty(), Activity.MainTicketTextInParallelMode.NONE));
    }};

    // p1 is tied to umsetzung through an ACTIVITY_VISITED condition, and its start activity is the
    // first and only element of parallelActivities.
    List<ProcessCondition<?>> conditions = Collections.singletonList(new ProcessCondition<>(new ProcessProgressingConditionValue( umsetzung, false ), ConditionType.ACTIVITY_VISITED));
    ParallelTicket p1 = new ParallelTicket(parallelTicketGuid, "Externe Unterstützung", parallelActivities, parallelActivities.get(0).getId(), conditions, false, null, null);
    // p1 is passed through the varargs parameter and becomes the process's list of parallel
    // tickets.
    addProcessToManager(manager, folderId, asList, dispatcher, "Beispiel: Komplett-Ablauf", "Dieser Prozess steuert den kompletten Ablauf vom Autorisieren über die Verarbeitung und Beendigung bis zum möglichen Reaktivieren durch den Endanwender.", p1);

    // Beispiel: Erforderliche Ticket-Felder und Reaktivierung blockieren
    GUID prepare = GUID.generateNew();
    GUID progress = GUID.generateNew();
    GUID checkup = GUID.generateNew();
    GUID done = GUID.generateNew();
    // Unlike the other samples, one ProcessTicketData instance and one actions list are declared
    // outside the initializer and passed to all four activities.
    ProcessTicketData incomingTicketData = new ProcessTicketData();
    List<Integer> actions = Arrays.asList(
        5, 1, -3, 9, 10, -7, -12, -6, -21, -10, -31, -17, -22, -15, -26, -27, -28, 3, -30, -29, -35
    );
    asList = new ArrayList<>() {{
      List<ActivityTransition> followActs = Arrays.asList(new ActivityTransition(progress, "Bearbeitung starten", 1));
      String descr = "Zur Vorbereitung muss die Deadline bestimmt werden: Die Foleaktivität erfordert das Feld Deadline.";
      add(new Activity(prepare, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Vorgang vorbereiten", descr, actions, incomingTicketData));
      List<ActivityTransition> followActs1 = Arrays.asList(new ActivityTransition(checkup, "Bearbeitung erledigt", 1));
      String descr1 = "Die Bearbeitung macht den Großteil des Aufwandes aus.";
      // Required fields are given as the string keys of the Tickets field constants, not as the
      // field objects.
      List<String> requiredFieldKeys = Collections.singletonList(Tickets.FIELD_DEADLINE.getKey());
      add(new Activity(progress, null, Activity.Type.Standard, requiredFieldKeys, followActs1, "Vorgang bearbeiten", descr1, actions, incomingTicketData));
      List<ActivityTransition> followActs2 = Arrays.asList(new ActivityTransition(done, "Beenden", 2));
      String descr2 = "Nach der Bearbeitung muss noch ein kleiner Check-up durchgeführt werden, spätestens hier müssen Klassifizierung und Kategorie festgelegt werden.";
      add(new Activity(checkup, null, Activity.Type.Standard, Collections.emptyList(), followActs2, "Check-Up", descr2, actions, incomingTicketData));

      List<Integer> actions1 = Arrays.asList();
      List<String> requiredFieldKeys1 = Arrays.asList(Tickets.FIELD_CLASSIFICATION_ID.getKey(), Tickets.FIELD_CATEGORY_ID.getKey());
      String descr3 = "In dieser Aktivität ist das Ticket beendet, weil der Übergang mit der Aktion 'Beenden' ausgeführt wird. Diese Aktivität erlaubt keine Reaktivierung oder Kommentierung. Das Ticket bleibt im Prozess.";
      add(new Activity(done, null, Activity.Type.Standard, requiredFieldKeys1, Collections.emptyList(), "Erledigt", descr3, actions1, incomingTicketData));
    }};
    addProcessToManager( manager, folderId, asList, prepare, "Beispiel: Erforderliche Ticket-Felder und Reaktivierung blockieren",
            "Dieser Prozess fordert an unterschiedlichen Stellen, dass bestimmte Ticketfelder gesetzt wurden. Außerdem bleibt der Prozess beim Beenden des Tickets aktiv, um eine Reaktivierung zu unterbinden.");

    // Beispiel: Meeting organisieren
    GUID M1 = GUID.generateNew();
    GUID M2 = GUID.generateNew();
    GUID M3 = GUID.generateNew();
    GUID M4 = GUID.generateNew();
    GUID M5 = GUID.generateNew();
    GUID E1 = GUID.generateNew();
    GUID E2 = GUID.generateNew();
    GUID T1 = GUID.generateNew();
    GUID U1 = GUID.generateNew();
    GUID R1 = GUID.generateNew();

    // The two action lists differ only in that the first contains the value 2; the rest of the
    // elements are the same.
    List<Integer> actionsMitBeenden = Arrays.asList(
            5, 2, 1, -7, -12, -6, -21, -10, -31, -17, -22, -15, -26, -27, -28, 3, -30, -29, -35
    );

    List<Integer> actionNoBeenden = Arrays.asList(
            5, 1, -7, -12, -6, -21, -10, -31, -17, -22, -15, -26, -27, -28, 3, -30, -29, -35
    );
    asList = new ArrayList<>() {{
      List<ActivityTransition> followActs = Arrays.asList(new ActivityTransition(M2, "Meeting geplant", 1));
      String descr = "Wer? Wann? Was?";
      ProcessTicketData incomingTicketData = new ProcessTicketData();
      add(new Activity(M1, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Datum, Thema und Teilnehmer bestimmen", descr, actionNoBeenden, incomingTicketData));
      // The transition from M2 to M3 has a null label and an ALL_TICKETS_FINISHED condition with a
      // null condition value.
      followActs = Arrays.asList(new ActivityTransition(M3, null , -36, Arrays.asList(new ProcessCondition<>(null, ConditionType.ALL_TICKETS_FINISHED)), null));
      descr = "Meeting steht im Kalender und muss organisiert werden.";
      incomingTicketData = new ProcessTicketData();
      add(new Activity(M2, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Meeting geplant", descr, actionNoBeenden, incomingTicketData));
      followActs = Arrays.asList(new ActivityTransition(M4, "Meeting beendet", -36));
      descr = "Alles ist organisiert und es kann losgehen!";
      incomingTicketData = new ProcessTicketData();
      add(new Activity(M3, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Meeting durchführen", descr, actionNoBeenden, incomingTicketData));
      List<ProcessCondition<?>> autoCondition = Collections.singletonList(new ProcessCondition<>( null, ConditionType.ALL_TICKETS_FINISHED));
      // The transition from M4 to M5 has an empty-string label and the same ALL_TICKETS_FINISHED
      // condition, but with a different action value than the transition from M2.
      followActs = Arrays.asList(new ActivityTransition(M5, "", 2, autoCondition, null ));
      descr = "Meeting wurde beendet. Ergebnisse werden festgehalten.";
      incomingTicketData = new ProcessTicketData();
      add(new Activity(M4, null, Activity.Type.Standard, Collections.emptyList(), followActs, "Meeting durchgeführt", descr, actionNoBeenden, incomingTicketData));
      descr = "Alles ist erledigt, nichts kann mehr geändert werden.";
      incomingTicketData = new ProcessTicketData();
      // M5 has no transitions, no actions and empty incoming data, so it ends the chain.
      add(new Activity(M5, null, Activity.Type.Standard, Collections.emptyList(), Collections.emptyList(), "Beendet", descr, Collections.emptyList(), incomingTicketData));
    }};

    // pt1 is the only parallel ticket with two activities: E1, assigned a resource, moves on to
    // E2, which sets only a subject. E2 uses the long constructor with Type.Standard.
    parallelActivities = new ArrayList<>() {{
      List<ActivityTransition> followActs = Arrays.asList(new ActivityTransition(E2, "", -36));
      String descr = "Meetingraum für Anzahl der Teilnehmer organisieren.";
      ProcessTicketData incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_NETZADMINISTRATOR_ID));
      incomingTicketData.put(Tickets.FIELD_SUBJECT, "Meetingraum organisieren");
      add(new Activity(E1, followActs, "Meetingraum organisieren", descr, actionNoBeenden, incomingTicketData, ReaStepTextVO.empty(), Activity.MainTicketTextInParallelMode.NONE));
      descr = "Catering für organisierten Raum bestellen.";
      incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_SUBJECT, "Catering organisieren");
      add(new Activity(E2, null, Activity.Type.Standard, Collections.emptyList(), Collections.emptyList(), "Catering organisieren", descr, actionsMitBeenden, incomingTicketData));
    }};
    // pt1 and pt2 both use an ACTIVITY_FINISHED condition on M1. pt3 depends on E1, an activity
    // inside pt1, and pt4 depends on M3.
    conditions = Collections.singletonList(new ProcessCondition<>(new ProcessProgressingConditionValue( M1, false ), ConditionType.ACTIVITY_FINISHED));
    // These parallel ticket ids are generated inline because, unlike parallelTicketGuid in the
    // third sample, no condition refers to them.
    ParallelTicket pt1 = new ParallelTicket(GUID.generateNew(), "Externe Organisation", parallelActivities, parallelActivities.get(0).getId(), conditions, false, null, null);

    parallelActivities = new ArrayList<>() {{
      String descr = "Besprechungsthemen vorbereiten.";
      ProcessTicketData incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_SECOND_LEVEL_SUPPORT_ID));
      incomingTicketData.put(Tickets.FIELD_SUBJECT, "Themen zusammenstellen");
      add(new Activity(T1, Collections.emptyList(), "Themen zusammenstellen", descr, actionsMitBeenden, incomingTicketData, ReaStepTextVO.empty(), Activity.MainTicketTextInParallelMode.NONE));
    }};
    conditions = Collections.singletonList(new ProcessCondition<>(new ProcessProgressingConditionValue( M1, false ), ConditionType.ACTIVITY_FINISHED));
    ParallelTicket pt2 = new ParallelTicket(GUID.generateNew(), "Themen", parallelActivities, parallelActivities.get(0).getId(), conditions, false, null, null);


    parallelActivities = new ArrayList<>() {{
      String descr = "Teilnehmer per Email einladen.";
      ProcessTicketData incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_SECOND_LEVEL_SUPPORT_ID));
      incomingTicketData.put(Tickets.FIELD_SUBJECT, "Teilnehmer einladen");
      add(new Activity(U1, Collections.emptyList(), "Teilnehmer einladen", descr, actionsMitBeenden, incomingTicketData, ReaStepTextVO.empty(), Activity.MainTicketTextInParallelMode.NONE));
    }};
    conditions = Collections.singletonList(new ProcessCondition<>(new ProcessProgressingConditionValue( E1, false ), ConditionType.ACTIVITY_FINISHED));
    ParallelTicket pt3 = new ParallelTicket(GUID.generateNew(), "Teilnehmer", parallelActivities, parallelActivities.get(0).getId(), conditions, false, null, null);

    parallelActivities = new ArrayList<>() {{
      String descr = "für Catering und Meeting-Raum";
      ProcessTicketData incomingTicketData = new ProcessTicketData();
      incomingTicketData.put(Tickets.FIELD_RESOURCE_GUID, res(RESOURCE_NETZADMINISTRATOR_ID));
      incomingTicketData.put(Tickets.FIELD_SUBJECT, "Rechnungen begleichen");
      add(new Activity(R1, Collections.emptyList(), "Rechnungen begleichen", descr, actionsMitBeenden, incomingTicketData, ReaStepTextVO.empty(), Activity.MainTicketTextInParallelMode.NONE));
    }};
    conditions = Collections.singletonList(new ProcessCondition<>(new ProcessProgressingConditionValue( M3, false ), ConditionType.ACTIVITY_FINISHED));
    ParallelTicket pt4 = new ParallelTicket(GUID.generateNew(), "Rechnungen", parallelActivities, parallelActivities.get(0).getId(), conditions, false, null, null);

    // The four parallel tickets are passed in the order pt1 to pt4 through the varargs parameter.
    addProcessToManager(manager, folderId, asList, M1, "Beispiel: Meeting organisieren", "Organisation eines Firmen-Meetings, wo verschiedene Akteure parallel und nacheinander nötige Aufgaben erledigen.",
            pt1, pt2, pt3, pt4);
  }

  /**
   * Wraps one activity graph in a new TicketProcess with a fresh GUID and stores it in the given
   * folder. Without parallel tickets, the empty varargs array becomes an empty list. Only
   * ClientMessageException is caught and logged as a warning; any other exception propagates to
   * createSampleProcesses and from there out of execute.
   */
  private void addProcessToManager( TicketProcessManager manager, GUID folderId, List<Activity> asList, GUID initialActivity, String name, String description, ParallelTicket ... parallelTickets )
  {
    try
    {
      TicketProcess process = new TicketProcess(GUID.generateNew(), name, description, asList, initialActivity, Arrays.asList(parallelTickets), TicketProcess.AdditionalResourceAccess.NONE, false);
      manager.createProcess(process, folderId);
      SetupLogger.LOGGER.info("Added sample process \"" + process.getName() + "\"");
    }
    catch (ClientMessageException ex)
    {
      SetupLogger.LOGGER.warn("Cannot add sample process: " + ex.getMessage());
    }
  }
  private GUID res( int resID )
  {
    // Any exception from the lookup or from getID propagates to the caller. Only the up-front
    // checks in createSampleProcesses catch it; later calls inside the list initializers do not.
    return HDUsersAndGroups.getResource(resID).getID();
  }

  @Override
  public SetupStepPriority getPriority()
  {
    // The step's priority is a fixed SetupStepPriority value of 5970.
    return new SetupStepPriority(5970);
  }
}
