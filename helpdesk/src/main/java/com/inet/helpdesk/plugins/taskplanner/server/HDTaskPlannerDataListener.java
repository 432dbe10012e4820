package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationAfterWriteAction;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeDeadlineLight;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeEscalationLight;
import com.inet.helpdesk.core.ticketmanager.timeline.TicketWarningListener;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;
import com.inet.helpdesk.core.data.WorkflowListener;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.event.TaskEventListener;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Hooks into ticket changes and task planner events. It records created tickets with a timestamp
 * so task series can ask for tickets created since their last check. It forwards ticket events to
 * sub-listeners and reports deadline and escalation light changes.
 */
public class HDTaskPlannerDataListener implements TicketEventListener, TaskEventListener, TicketActionExtensionFactory, WorkflowListener {

  private List<TicketEventListener>                   listeners               = new ArrayList<>();

  /**
   * Per task GUID, the millisecond time of its last check, persisted under "taskGuidToLastAsked".
   * Only events with a later time are returned for that task.
   */
  private Map<GUID, Long>                             taskGuidToLastAsked     = new HashMap<>();

  /**
   * Held in memory only and never persisted or cleared, so it grows with every ticket a task
   * creates.
   */
  private Map<GUID, Set<Integer>>                     taskGuidToCreatedTickets = new HashMap<>();

  /**
   * Appended in arrival order. cleanUp removes a prefix of this list and getNextCreatedTicketAfter
   * returns the first match in list order.
   */
  private List<TicketEvent>                           createdTickets          = new ArrayList<>();

  /**
   * The started workflows in arrival order, persisted under "workflowStartedTickets".
   */
  private List<WorkflowEvent>                         workflowStartedTickets  = new ArrayList<>();

  private PersistenceEntry                            taskplannerRoot         = Persistence.getInstance().resolve("taskplanner");

  /**
   * Time after which the next call to storeCreatedTicketsSometimeSoon writes createdTickets. Null
   * means no write is pending.
   */
  private Long                                        storeCreatedTicketsSometimeSoonTime;

  private List<TaskPlannerTicketActionListener>       ticketActionListeners   = new ArrayList<>();

  private List<TicketWarningListener>                 ticketWarningListeners  = new ArrayList<>();

  /**
   * Per ticket ID, the deadline level last reported to warning listeners. When present, it
   * replaces the old ticket's light as the comparison base, so a level already reported is not
   * fired again.
   */
  private final Map<Integer, TicketWarningListener.WarningLevel> lastDeadlineWarningLevels = new ConcurrentHashMap<>();

  /**
   * Constructor - initializes the shutdown hook for storing created tickets.
   */
  public HDTaskPlannerDataListener() {
    // Events added since the last delayed store would otherwise be lost on a normal JVM exit.
    // Nothing is written when no store is pending.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      // Uses the same monitor as the synchronized methods, so the list is not written while one of
      // them changes it.
      synchronized (HDTaskPlannerDataListener.this) {
        if (storeCreatedTicketsSometimeSoonTime != null) {
          String json = new Json().toJson(createdTickets);
          taskplannerRoot.resolve("createdTickets").setString(json);
        }
      }
    }));
  }

  /**
   * add a listener to get notified about timeline Warning states
   *
   * @param ticketWarningTrigger the Warningtrigger listener
   */
  public static void addTicketWarningListener(TicketWarningListener ticketWarningTrigger) {
    // With no registered instance the listener is dropped without notice, as in all the static add
    // and remove helpers.
    HDTaskPlannerDataListener l = getRegisteredInstance();
    if (l != null) {
      l.addSubTicketWarningListener(ticketWarningTrigger);
    }
  }

  /**
   * @param ticketWarningTrigger
   * @see #addTicketWarningListener
   */
  public static void removeTicketWarningListener(TicketWarningListener ticketWarningTrigger) {
    HDTaskPlannerDataListener l = getRegisteredInstance();
    if (l != null) {
      l.removeSubTicketWarningListener(ticketWarningTrigger);
    }
  }

  /**
   * Task changes reset what the task has "seen", so it only reacts to tickets created after the
   * change.
   */
  @Override
  public synchronized void notify(TaskEvent taskEvent) {
    GUID guid = taskEvent.getTaskID();

    // when a task is activated, deactivated or modified, reset its timestamp
    if (taskEvent.getType() == TaskEvent.TaskEventType.DEACTIVATED || taskEvent.getType() == TaskEvent.TaskEventType.ACTIVATED
          || taskEvent.getType() == TaskEvent.TaskEventType.MODIFIED) {
      // Setting last asked to now excludes every ticket created before the activation or
      // modification.
      taskGuidToLastAsked.put(guid, currentTime());
      storeLastAskedMap();
      // reset the state properties of the task execution
      TaskExecution taskExecution = getTaskPlanner().getTaskExecution(guid);
      if (taskExecution != null) {
        Map<String, String> stateProperties = taskExecution.getStateProperties();
        // Any key that merely contains the substring is reset. State values are strings, so
        // "false" and "0" are stored as text.
        stateProperties.keySet().stream().filter(k -> k.contains("alreadytriggered")).forEach(k -> stateProperties.put(k, "false"));
        // set lastexecution to 0 so this time is ignored
        stateProperties.keySet().stream().filter(k -> k.contains("lastexecutiontime")).forEach(k -> stateProperties.put(k, "0"));
      }
    } else if (taskEvent.getType() == TaskEvent.TaskEventType.REMOVED) {
      // completely remove mapping so last state does not linger on
      taskGuidToLastAsked.remove(guid);
      // Without an entry, getTimeLastAsked falls back to the task execution's last modification
      // time.
      storeLastAskedMap();
    }
  }

  @Override
  public @Nullable TicketActionExtension createIfApplicable(@Nonnull OperationChangedTicket operationChangedTicket,
                                                            @Nonnull ActionVO actionVO,
                                                            @Nonnull ExtensionArguments extensionArguments,
                                                            @Nonnull MutableReaStepData mutableReaStepData)
  {
    // The listener runs as an after-write operation, so it sees the ticket once it has been
    // written, not mid-operation. Only listeners present at this moment are queued.
    List<TaskPlannerTicketActionListener> copyOfActionListeners;
    synchronized (this) {
      copyOfActionListeners = new ArrayList<>(ticketActionListeners);
    }
    copyOfActionListeners.forEach(l -> operationChangedTicket.getAfterWriteOperations()
                                                             .add((OperationAfterWriteAction) () -> l.handleTicketAction(operationChangedTicket, actionVO,
                                                                                             mutableReaStepData)));
    return null; // we are not implementing this extension, just using the factory as kind of a hook to the ticket's operation
  }

  /**
   * Event data regarding created tickets
   */
  @SuppressWarnings("CanBeFinal")
  @JsonData
  public static class TicketEvent {
    protected long    time;
    protected Integer ticketId;

    private TicketEvent() {
      // only for internal use by json
    }

    /**
     * Constructor
     *
     * @param now
     * @param ticketID
     */
    public TicketEvent(long now, Integer ticketID) {
      time = now;
      ticketId = ticketID;
    }

    /**
     * Gets a long value used as marker for deciding if the ticket information has already been processed or not
     *
     * @return marker value - default implementation uses ticket ID as a simple marker.
     */
    protected long getMarker() {
      // Unboxes ticketId, so an event with a null ticket ID throws NullPointerException here.
      return ticketId;
    }
  }

  /**
   * Event data regarding started workflows. The marker is the time of the event.
   */
  @JsonData
  private static class WorkflowEvent extends TicketEvent {
    private int workflowId;

    private WorkflowEvent() {
      // only for internal use by json
    }

    private WorkflowEvent(long now, Integer ticketID, int workflowId) {
      super(now, ticketID);
      this.workflowId = workflowId;
    }

    @Override
    protected long getMarker() {
      return time;
    }
  }

  /**
   * Records a started workflow for the workflow-started series.
   *
   * @param ticketId   the ticket
   * @param workflowId the workflow
   */
  @Override
  public synchronized void workflowStarted(int ticketId, int workflowId) {
    workflowStartedTickets.add(new WorkflowEvent(currentTime(), ticketId, workflowId));
    storeWorkflows();
  }

  private synchronized void storeWorkflows() {
    taskplannerRoot.resolve("workflowStartedTickets").setString(new Json().toJson(workflowStartedTickets));
  }

  /**
   * Part of the initialisation process, basically connects with the Task Planner and sets up the "last asked" map
   */
  public synchronized void init() {
    // Registration comes first so task events arriving while the maps load are not missed.
    TaskPlanner taskPlanner = getTaskPlanner();
    taskPlanner.registerEventListener(this);
    String taskGuidToLastAskedJson = taskplannerRoot.resolve("taskGuidToLastAsked").getString();

    if (taskGuidToLastAskedJson != null) {
      try {
        // Raw map with GUID keys and Long values. On a JSON error it is logged and the current,
        // initially empty, map is kept.
        HashMap map = new Json().fromJson(taskGuidToLastAskedJson, new JsonParameterizedType(HashMap.class, GUID.class, Long.class));
        // check for removed tasks and remove from map if necessary
        List<GUID> allTaskIDs = taskPlanner.getAllTaskIDs();
        @SuppressWarnings("unchecked")
        Set<GUID> keysToRemove = (Set<GUID>) map.keySet().stream().filter(k -> !allTaskIDs.contains(k)).collect(Collectors.toSet());
        // The cleaned map is only held in memory here; the persisted copy changes with the next
        // storeLastAskedMap.
        keysToRemove.stream().forEach(map::remove);
        taskGuidToLastAsked = map;

      } catch (JsonException e) {
        HDLogger.error(e);
      }
    } else { // if no map has been stored yet, add all tasks with a watching series to the map
      // First start only: watching tasks get 0, so any ticket created from now on counts for them.
      for (GUID g : taskPlanner.getAllTaskIDs()) {
        TaskDefinition taskDefinition = taskPlanner.getTaskDefinition(g);
        SeriesDefinition series = taskDefinition.getSeries();
        // Process-started series are watched only while the ticketprocess plugin is loaded.
        Set<String> watchingExtensions = new HashSet<String>() {{
          add("series.helpdesk.ticketcreated");
          add("series.helpdesk.workflow-started");
          if (ServerPluginManager.getInstance().isPluginLoaded("ticketprocess")) {
            add("series.helpdesk.process-started");
          }
        }};
        if (series != null && watchingExtensions.contains(series.getExtensionName())) {
          taskGuidToLastAsked.put(g, 0L);
        }
      }
      storeLastAskedMap();
    }

    String workflowStartedTicketsJson = taskplannerRoot.resolve("workflowStartedTickets").getString();
    if (workflowStartedTicketsJson != null) {
      try {
        workflowStartedTickets = new Json().fromJson(workflowStartedTicketsJson, new JsonParameterizedType(ArrayList.class, WorkflowEvent.class));
      } catch (JsonException e) {
        HDLogger.error(e);
      }
    }

    String createdTicketsJson = taskplannerRoot.resolve("createdTickets").getString();
    if (createdTicketsJson != null) {
      try {
        // On a JSON error the list stays as it was, initially empty.
        createdTickets = new Json().fromJson(createdTicketsJson, new JsonParameterizedType(ArrayList.class, TicketEvent.class));
      } catch (JsonException e) {
        HDLogger.error(e);
      }
    }
  }

  private synchronized void storeLastAskedMap() {
    String json = new Json().toJson(taskGuidToLastAsked);
    taskplannerRoot.resolve("taskGuidToLastAsked").setString(json);
  }

  /**
   * Throttled store. The first call only arms a deadline 300000 ms (1000 * 60 * 5) ahead. The
   * write happens on the first call after it passes. If no further call comes, only the shutdown
   * hook writes.
   */
  private synchronized void storeCreatedTicketsSometimeSoon() {
    if (storeCreatedTicketsSometimeSoonTime == null) { // set timestamp for 5 minutes from now if timestamp was not set yet
      storeCreatedTicketsSometimeSoonTime = System.currentTimeMillis() + 1000 * 60 * 5;
    } else if (System.currentTimeMillis() > storeCreatedTicketsSometimeSoonTime) {
      // reset timestamp to null and store now if timestamp has been passed
      storeCreatedTicketsSometimeSoonTime = null;
      String json = new Json().toJson(createdTickets);
      taskplannerRoot.resolve("createdTickets").setString(json);
    }
  }

  /**
   * @return the registered instance of this listener, null if none is registered
   */
  public static HDTaskPlannerDataListener getRegisteredInstance() {
    List<TicketEventListener> ticketDataChangeListeners = DynamicExtensionManager.getInstance().get(TicketEventListener.class);
    // Keeps only instances of this class. When several are registered, the first wins.
    ticketDataChangeListeners.removeIf(f -> !(f instanceof HDTaskPlannerDataListener));
    if (ticketDataChangeListeners.size() > 0) {
      return (HDTaskPlannerDataListener) ticketDataChangeListeners.get(0);
    }
    return null;
  }

  /**
   * add a listener to get notified about all changed and new tickets
   *
   * @param listener the listener
   */
  public static void addListener(TicketEventListener listener) {
    HDTaskPlannerDataListener l = getRegisteredInstance();
    if (l != null) {
      l.addSubListener(listener);
    }
  }

  /**
   * @param listener
   * @see #addListener
   */
  public static void removeListener(TicketEventListener listener) {
    HDTaskPlannerDataListener l = getRegisteredInstance();
    if (l != null) {
      l.removeSubListener(listener);
    }
  }

  /**
   * add a listener to get notified about timeline Warning states
   *
   * @param t the listener
   */
  public synchronized void addSubTicketWarningListener(TicketWarningListener t) {
    ticketWarningListeners.add(t);
  }

  /**
   * @param t
   * @see #addSubTicketWarningListener
   */
  public synchronized void removeSubTicketWarningListener(TicketWarningListener t) {
    ticketWarningListeners.remove(t);
    // With no warning listeners left, stored levels are dropped so stale levels are not used as
    // the base when listeners return.
    if (ticketWarningListeners.isEmpty()) {
      lastDeadlineWarningLevels.clear();
    }
  }

  /**
   * add a listener to get notified about tickets actions
   *
   * @param t the listener
   */
  public synchronized void addSubTicketActionListener(TaskPlannerTicketActionListener t) {
    ticketActionListeners.add(t);
  }

  /**
   * @param t
   * @see #addSubTicketActionListener
   */
  public synchronized void removeSubTicketActionListener(TaskPlannerTicketActionListener t) {
    ticketActionListeners.remove(t);
  }

  /**
   * add a listener to get notified about tickets actions
   *
   * @param listener the listener
   */
  public static void addTicketActionListener(TaskPlannerTicketActionListener listener) {
    HDTaskPlannerDataListener l = getRegisteredInstance();
    if (l != null) {
      l.addSubTicketActionListener(listener);
    }
  }

  /**
   * @param listener
   * @see #addTicketActionListener
   */
  public static void removeTicketActionListener(TaskPlannerTicketActionListener listener) {
    HDTaskPlannerDataListener l = getRegisteredInstance();
    if (l != null) {
      l.removeSubTicketActionListener(listener);
    }
  }

  /**
   * add a listener to get notified about all changed and new tickets
   *
   * @param t the listener
   */
  public synchronized void addSubListener(TicketEventListener t) {
    listeners.add(t);
  }

  /**
   * @param t
   * @see #addSubListener
   */
  public synchronized void removeSubListener(TicketEventListener t) {
    listeners.remove(t);
  }

  /**
   * One pending warningChanged call, collected first and fired after all changed tickets are
   * processed.
   */
  private static class TicketWarningPacket {

    TicketVO ticket;

    TicketWarningListener.WarningType warningType;

    TicketWarningListener.WarningLevel warningLevel;

    TicketWarningPacket(TicketVO ticket, TicketWarningListener.WarningType warningType, TicketWarningListener.WarningLevel warningLevel) {
      this.ticket = ticket;
      this.warningType = warningType;
      this.warningLevel = warningLevel;
    }

    private static @Nonnull TicketWarningPacket createForEscalation(@Nonnull TicketVO newTicket) {
      TicketAttributeEscalationLight.Value newEscaLight = newTicket.getAttribute(Tickets.ATTRIBUTE_ESCALATION_LIGHT);
      // A missing light maps to level none. valueOf by name requires each light value to have a
      // WarningLevel constant of the same name, otherwise IllegalArgumentException.
      if (newEscaLight != null) {
        return new TicketWarningPacket(newTicket,
                                       TicketWarningListener.WarningType.Autoescalation,
                                       TicketWarningListener.WarningLevel.valueOf(newEscaLight.name()));
      } else {
        return new TicketWarningPacket(newTicket,
                                       TicketWarningListener.WarningType.Autoescalation,
                                       TicketWarningListener.WarningLevel.none);
      }
    }

    private static @Nonnull TicketWarningPacket createForDeadline(@Nonnull TicketVO newTicket) {
      TicketAttributeDeadlineLight.Value newDeadLight = newTicket.getAttribute(Tickets.ATTRIBUTE_DEADLINE_LIGHT);
      if (newDeadLight != null) {
        return new TicketWarningPacket(newTicket,
                                       TicketWarningListener.WarningType.Deadline,
                                       TicketWarningListener.WarningLevel.valueOf(newDeadLight.name()));
      } else {
        return new TicketWarningPacket(newTicket,
                                       TicketWarningListener.WarningType.Deadline,
                                       TicketWarningListener.WarningLevel.none);
      }
    }
  }

  /**
   * Order: forward to sub-listeners, then compute light changes, then record created tickets.
   */
  @Override
  public void handleEvent(com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent ticketEvent) {
    // first forward the event to all listeners
    ArrayList<TicketEventListener> localListeners;
    synchronized (this) {
      localListeners = new ArrayList<>(listeners); // copy list
    }
    // Iterates a copy so listeners added or removed meanwhile do not disturb the loop. Each
    // failure is logged so the remaining listeners still run.
    localListeners.forEach(t -> {
      try {
        t.handleEvent(ticketEvent);
      } catch (Exception exc) {
        HDLogger.error(exc);
      }
    });

    // Without warning listeners no levels are tracked, so a later listener starts from the old
    // ticket's light.
    if (ticketWarningListeners.size() > 0) {
      // now check for the lights
      List<TicketWarningPacket> eventsToFire = new ArrayList<>();
      for (ChangedTicketVO v : ticketEvent.getChangedTickets()) {
        TicketVO newTicket = v.getNewTicket();
        if (newTicket == null) {
          // ticket was deleted - clean up deadline state
          lastDeadlineWarningLevels.remove(v.getTicketID());
          continue;
        }

        TicketVO oldVO = v.getOldTicket();
        // Deadline compares against the last reported level, whereas escalation below compares
        // only the old and new snapshot.
        addDeadlineWarningEvent(v, oldVO, newTicket, eventsToFire);

        TicketAttributeEscalationLight.Value oldEscaLight = oldVO == null ? null : oldVO.getAttribute(Tickets.ATTRIBUTE_ESCALATION_LIGHT);
        TicketAttributeEscalationLight.Value newEscaLight = newTicket.getAttribute(Tickets.ATTRIBUTE_ESCALATION_LIGHT);
        if (!Objects.equals(oldEscaLight, newEscaLight)) {
          TicketWarningPacket escaPacket = TicketWarningPacket.createForEscalation(newTicket);
          eventsToFire.add(escaPacket);
        }
        // A closed ticket forgets its deadline level, so on reopening the comparison starts from
        // the old ticket's light again.
        if (!Status.isOpenStatus(newTicket.getStatusID())) {
          lastDeadlineWarningLevels.remove(v.getTicketID());
        }
      }
      List<TicketWarningListener> localWarningListeners;
      synchronized (this) {
        localWarningListeners = new ArrayList<>(ticketWarningListeners);
      }
      eventsToFire.forEach(e -> localWarningListeners.forEach(l -> l.warningChanged(e.ticket, e.warningType, e.warningLevel)));
    } else {
      lastDeadlineWarningLevels.clear();
    }

    long now = currentTime();
    List<ChangedTicketVO> changedTickets = ticketEvent.getChangedTickets();
    // Tickets are only collected while some task is watching. Otherwise the list is emptied. A
    // created ticket is one with a new but no old snapshot.
    synchronized (this) {
      if (taskGuidToLastAsked.size() > 0) {
        changedTickets.stream().filter(vo -> vo.getOldTicket() == null && vo.getNewTicket() != null)
                      .forEach(vo -> createdTickets.add(new TicketEvent(now, vo.getTicketID())));
        // Called even when nothing was added, so a due delayed store still happens.
        storeCreatedTicketsSometimeSoon();
      } else {
        createdTickets.clear();
      }
    }
  }

  /**
   * Fires a deadline packet only when the level differs from the effective old level, then records
   * it. Example: no stored level, old light none, new level A fires A. A following event with
   * level A again fires nothing.
   */
  private void addDeadlineWarningEvent(ChangedTicketVO changedTicket,
                                       @Nullable TicketVO oldTicket,
                                       @Nonnull TicketVO newTicket,
                                       List<TicketWarningPacket> eventsToFire) {
    TicketAttributeDeadlineLight.Value oldDeadLight = oldTicket == null ? null : oldTicket.getAttribute(Tickets.ATTRIBUTE_DEADLINE_LIGHT);
    TicketWarningListener.WarningLevel oldLevel = oldDeadLight == null ?
            TicketWarningListener.WarningLevel.none : TicketWarningListener.WarningLevel.valueOf(oldDeadLight.name());
    TicketWarningPacket newWarning = TicketWarningPacket.createForDeadline(newTicket);
    TicketWarningListener.WarningLevel lastLevel = lastDeadlineWarningLevels.get(changedTicket.getTicketID());
    TicketWarningListener.WarningLevel effectiveOldLevel = lastLevel == null ? oldLevel : lastLevel;
    if (effectiveOldLevel != newWarning.warningLevel) {
      lastDeadlineWarningLevels.put(changedTicket.getTicketID(), newWarning.warningLevel);
      eventsToFire.add(newWarning);
    }
  }

  /**
   * @param guid       the guid - used to determine the time of the last check (not changing this time)
   * @param lastMarker only events with a ticket ID greater than lastMarker will be returned.
   * @param predicate  the predicate checking for candidate events whether they're relevant for the task in question.
   * @return the earliest event recorded after the store time stamp, null if none. Events are not removed.
   */
  public synchronized TicketEvent getNextCreatedTicketAfter(GUID guid, long lastMarker, Predicate<Integer> predicate) {
    Long last = getTimeLastAsked(guid);
    // Time and marker must both be strictly greater. Example: lastMarker 41 and last asked 1000
    // match (time 1500, id 42) but not (time 900, id 50) or (time 1500, id 41).
    return createdTickets.stream().filter(t -> t.ticketId > lastMarker && t.time > last && predicate.test(t.ticketId)).findFirst().orElse(null);
  }

  private synchronized Long getTimeLastAsked(GUID guid) {
    Long lastAsked = taskGuidToLastAsked.get(guid);
    if (lastAsked == null) { // not contained in the map - use the last modification time of the task execution instead
      lastAsked = 0L;
      // With no execution either, 0 is used and every recorded event counts as new.
      TaskExecution taskExecution = getTaskPlanner().getTaskExecution(guid);
      if (taskExecution != null) {
        lastAsked = taskExecution.getLastModified();
      }
    }
    return lastAsked;
  }

  /**
   * @param guid       the guid - used to determine the time of the last check (not changing this time)
   * @param lastMarker the marker defining the received events.
   * @param predicate  the predicate checking for candidate events whether they're relevant for the task in question.
   * @return the next process started event, null if none or if the ticket process plugin is not loaded
   */
  public synchronized TicketEvent getNextProcessStartedTicketForTaskAfter(GUID guid, long lastMarker, Predicate<GUID> predicate) {
    // the process started series is only available with the ticket process plugin, so it is called via reflection
    if (ServerPluginManager.getInstance().isPluginLoaded("ticketprocess")) {
      try {
        Long lastAsked = getTimeLastAsked(guid);
        // The target is a static method taking (GUID, long, long, Predicate) whose result must be
        // a TicketEvent, since the cast throws otherwise.
        Class<?> processStartedSeries = Class.forName("com.inet.helpdesk.plugins.taskplanner.server.series.processstarted.ProcessStartedSeries");
        Method getNextProcessStartedTicketForTaskAfter =
                processStartedSeries.getMethod("getNextProcessStartedTicketForTaskAfter", GUID.class, long.class, long.class, Predicate.class);
        Object result = getNextProcessStartedTicketForTaskAfter.invoke(null, guid, lastMarker, lastAsked, predicate);
        return (TicketEvent) result;
      } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException e) {
        // Exceptions thrown inside the target arrive wrapped as InvocationTargetException and are
        // logged here the same way.
        HDLogger.error(e);
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * @param guid       the guid - used to determine the time of the last check (not changing this time)
   * @param lastMarker only events later than this time are returned
   * @param filter     the filter that receives the workflow id
   * @return the next workflow started event for the task, null if none
   */
  public synchronized TicketEvent getNextWorkflowStartedTicketForTaskAfter(GUID guid, long lastMarker, Predicate<Integer> filter) {
    Long last = getTimeLastAsked(guid);
    return workflowStartedTickets.stream()
                                 .filter(t -> t.time > lastMarker && t.time > last && filter.test(t.workflowId))
                                 .findFirst()
                                 .orElse(null);
  }

  /**
   * Cleans the cached TicketEvents that are no longer needed by any task
   *
   * @param guid  the task whose timestamp is to be set
   * @param timeToSet the time point for the new timestamp
   */
  public synchronized void cleanUp(GUID guid, long timeToSet) {
    // The new time is stored first so the minimum below includes this task and the map is never
    // empty.
    taskGuidToLastAsked.put(guid, timeToSet);

    int size = createdTickets.size();
    // Smallest last-asked time of all tasks.
    Long minimumTime = taskGuidToLastAsked.values().stream().sorted().findFirst().orElse(0L);
    // find the last event that is older than the minimum time of all tasks
    int removeUpTo = -1;
    // Keeps the last older index, so the whole prefix up to it goes. Example: minimum 1000 and
    // times 900, 950, 1200 give removeUpTo 1, and 1200 stays. An event exactly at the minimum is
    // kept.
    for (int i = 0; i < size; i++) {
      long time = createdTickets.get(i).time;
      if (time < minimumTime) {
        removeUpTo = i;
      }
    }

    if (removeUpTo >= 0) {
      createdTickets.subList(0, removeUpTo + 1).clear(); // fromIndex is inclusive, toIndex is exclusive
    }
    if (workflowStartedTickets.removeIf(t -> t.time < minimumTime)) {
      storeWorkflows();
    }

    storeLastAskedMap();
    storeCreatedTicketsSometimeSoon();
  }

  /**
   * For internal use only. Provides access to the current local time - overrideable
   *
   * @return System.currentTimeMillis()
   */
  protected long currentTime() {
    return System.currentTimeMillis();
  }

  /**
   * For internal use only. Provides access to the taskplanner - overrideable
   *
   * @return TaskPlanner.getInstance()
   */
  protected TaskPlanner getTaskPlanner() {
    return TaskPlanner.getInstance();
  }

  /**
   * Registers that the given task has created the given ticket. This helps prevent endless loops caused by a task
   * creating a ticket also triggering itself to create a new ticket.
   *
   * @param taskID
   * @param ticketID
   */
  public void addCreatedTicketForTask(GUID taskID, int ticketID) {
    Set<Integer> integers = taskGuidToCreatedTickets.get(taskID);
    if (integers == null) {
      integers = new HashSet<>();
    }
    integers.add(ticketID);
    // Put back so a newly created set is stored. For an existing set it is a no-op.
    taskGuidToCreatedTickets.put(taskID, integers);
  }

  public boolean wasTicketCreatedByThisTask(int ticketID, GUID taskID) {
    Set<Integer> integers = taskGuidToCreatedTickets.get(taskID);
    boolean result = integers != null && integers.contains(ticketID);
    // Logs on every positive check, so a repeating trigger logs each time.
    if (result) {
      HDLogger.warn("Stopping suspected endless loop in Task Planner trigger for ticket created by task: #" + ticketID);
    }
    return result;
  }

}
