/*
 * Tracks helpdesk ticket events for task planner series and triggers, and keeps that state across
 * restarts. Ticket-change callbacks are passed on to registered sub-listeners, and created
 * tickets, tickets hit by action -19 and started workflows are recorded with a timestamp. Each
 * list and the per-task "last asked" map are written as JSON to persistence after every change.
 * Series query the lists through the getNext…After methods, using a per-task lower time bound and
 * a marker, then call cleanUp to move that bound. init() must run first: it registers this object
 * with the task planner and reloads the stored state. Every public method synchronizes on this
 * instance.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.data.WorkflowListener;
import com.inet.helpdesk.core.model.ticket.TicketActionHandler;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.event.TaskEventListener;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class HDTaskPlannerDataListener implements TicketDataChangeListener, TicketActionHandler, TaskEventListener, WorkflowListener {

    /**
     * Sub-listeners, called in the order they were added; each ticket callback is forwarded to
     * every one of them.
     */
    private List<TicketDataChangeListener> listeners = new ArrayList<>();
    /**
     * Per task GUID, the time in milliseconds after which that task's series accept events; a
     * missing entry falls back in getTimeLastAsked.
     */
    private Map<GUID, Long> taskGuidToLastAsked = new HashMap<>();
    /**
     * Events are appended with the current time, so each list is normally in ascending time order
     * and the queries return the earliest match.
     */
    private List<TicketEvent> createdTickets = new ArrayList<>();
    private List<ProcessTicketEvent> processStartedTickets = new ArrayList<>();
    private List<WorkflowEvent> workflowStartedTickets = new ArrayList<>();
    /**
     * Each collection is stored as a JSON string under its own child key of this node.
     */
    private PersistenceEntry taskplannerRoot = Persistence.getInstance().resolve("taskplanner");

    @Override
    public synchronized void notify(TaskEvent taskEvent) {
        GUID guid = taskEvent.getTaskID();
        // Activating, deactivating or modifying a task restarts it from now, so events recorded
        // before the change are not replayed.
        if (taskEvent.getType() == TaskEvent.TaskEventType.DEACTIVATED || taskEvent.getType() == TaskEvent.TaskEventType.ACTIVATED
            || taskEvent.getType() == TaskEvent.TaskEventType.MODIFIED) {
            //set the current time as the last asked time for a new task execution
            taskGuidToLastAsked.put(guid, currentTime());
            // Persisted at once so that a restart keeps the new start point.
            storeLastAskedMap();
            //also this time we have to reset all date triggered events to false
            TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution(guid);
            if (taskExecution != null) {
                // The execution's state properties are changed in place; keys are matched by
                // substring, so every property whose name contains the fragment is reset.
                Map<String, String> stateProperties = taskExecution.getStateProperties();
                stateProperties.keySet() //
                               .stream() //
                               .filter(k -> k.contains("alreadytriggered")) //
                               .forEach(k -> stateProperties.put(k, "false"));
                stateProperties.keySet() //
                               .stream() //
                               .filter(k -> k.contains("lastexecutiontime")) //
                               .forEach(k -> stateProperties.put(k, "0"));
            }
        } else if (taskEvent.getType() == TaskEvent.TaskEventType.REMOVED) {
            // A removed task no longer holds back pruning in cleanUp, because cleanUp takes the
            // minimum over the remaining entries.
            taskGuidToLastAsked.remove(guid);
            storeLastAskedMap();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void workflowStarted(int ticketId, int workflowId) {
        long now = currentTime();
        // The workflow id is stored so getNextWorkflowStartedTicketForTaskAfter can filter on it.
        workflowStartedTickets.add(new WorkflowEvent(now, ticketId, workflowId));
        storeWorkflows();
    }

    @JsonData
    static class TicketEvent {

        protected long time;

        protected Integer ticketId;

        private TicketEvent() {
            // required for json
        }

        TicketEvent(long now, Integer i) {
            this.time = now;
            this.ticketId = i;
        }

        /**
         * A created-ticket event uses its ticket id as its marker, matching the ticketId >
         * lastmarker test in getNextCreatedTicketAfter; the subclasses return their time instead.
         */
        protected long getMarker() {
            return ticketId;
        }
    }

    @JsonData
    private static class ProcessTicketEvent extends TicketEvent {

        private String processName;

        private ProcessTicketEvent() {
            // required for json
        }

        private ProcessTicketEvent(long now, Integer ticketId, String processName) {
            super(now, ticketId);
            this.processName = processName;
        }

        @Override
        protected long getMarker() {
            // The marker is the event time, matching the t.time > lastMarker test in
            // getNextProcessStartedTicketForTaskAfter.
            return time;
        }
    }

    @JsonData
    private static class WorkflowEvent extends TicketEvent {

        private int workflowId;

        private WorkflowEvent() {
            // required for json
        }

        private WorkflowEvent(long now, Integer ticketId, int workflowId) {
            super(now, ticketId);
            this.workflowId = workflowId;
        }

        @Override
        protected long getMarker() {
            return time;
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized void init() {
        TaskPlanner taskPlanner = getTaskPlanner();
        // Registered before the state loads, so task activation, modification and removal events
        // update the map from this point on.
        taskPlanner.registerEventListener(this);
        String taskGuidToLastAskedJson = taskplannerRoot.resolve("taskGuidToLastAsked").getString();
        // A null string means nothing has been stored yet; that case takes the seeding branch
        // below.
        if (taskGuidToLastAskedJson != null) {
            try {
                HashMap<GUID, Long> map;
                map = (HashMap<GUID, Long>)new Json().fromJson(taskGuidToLastAskedJson,
                                                               new JsonParameterizedType(HashMap.class, new Type[]{GUID.class, Long.class}));

                List<GUID> allTaskIDs = taskPlanner.getAllTaskIDs();
                // Entries for task GUIDs the planner no longer knows are dropped, so they cannot
                // keep the minimum in cleanUp low.
                Set<GUID> keysToRemove = map.keySet() //
                                            .stream() //
                                            .filter(k -> !allTaskIDs.contains(k)) //
                                            .collect(Collectors.toSet());
                keysToRemove.stream().forEach(k -> map.remove(k));

                // The field is replaced only when parsing succeeds; after a JsonException the map
                // keeps its previous value, initially empty.
                taskGuidToLastAsked = map;
            } catch (JsonException e) {
                HDLogger.error(e);
            }
        } else {
            // With nothing stored, each task whose series is one of the three event-watching kinds
            // gets 0, so it sees every recorded event; then the map is persisted.
            List<GUID> allTaskIDs = taskPlanner.getAllTaskIDs();
            for (GUID g : allTaskIDs) {
                TaskDefinition taskDefinition = taskPlanner.getTaskDefinition(g);
                SeriesDefinition series = taskDefinition.getSeries();
                Set<String> watchingExtensions = new HashSet<String>() {

                    {
                        add("series.helpdesk.ticketcreated");
                        add("series.helpdesk.process-started");
                        add("series.helpdesk.workflow-started");
                    }
                };
                // A task without a series is skipped by the null check.
                if (series != null && watchingExtensions.contains(series.getExtensionName())) {
                    taskGuidToLastAsked.put(g, 0L);
                }
            }
            storeLastAskedMap();
        }

        String createdTicketsJson = taskplannerRoot.resolve("createdTickets").getString();
        // If the key is missing or the JSON fails to parse, the list keeps its empty initial value
        // and the error is only logged.
        if (createdTicketsJson != null) {
            try {
                createdTickets = (List<TicketEvent>)new Json().fromJson(createdTicketsJson,
                                                                        new JsonParameterizedType(ArrayList.class,
                                                                                                  new Type[]{TicketEvent.class}));
            } catch (JsonException e) {
                HDLogger.error(e);
            }
        }

        String processStartedTicketsJson = taskplannerRoot.resolve("processStartedTickets").getString();
        if (processStartedTicketsJson != null) {
            try {
                processStartedTickets =
                                      (List<ProcessTicketEvent>)new Json().fromJson(processStartedTicketsJson,
                                                                                    new JsonParameterizedType(ArrayList.class,
                                                                                                              new Type[]{ProcessTicketEvent.class}));
            } catch (JsonException e) {
                HDLogger.error(e);
            }
        }

        String workflowStartedTicketsJson = taskplannerRoot.resolve("workflowStartedTickets").getString();
        if (workflowStartedTicketsJson != null) {
            try {
                workflowStartedTickets = (List<WorkflowEvent>)new Json().fromJson(workflowStartedTicketsJson,
                                                                                  new JsonParameterizedType(ArrayList.class,
                                                                                                            new Type[]{WorkflowEvent.class}));
            } catch (JsonException e) {
                HDLogger.error(e);
            }
        }
    }

    private synchronized void storeLastAskedMap() {
        // The whole map is serialized on each call, not just the changed entry.
        String json = new Json().toJson(taskGuidToLastAsked);
        taskplannerRoot.resolve("taskGuidToLastAsked").setString(json);
    }

    private synchronized void storeCreatedTickets() {
        String json = new Json().toJson(createdTickets);
        taskplannerRoot.resolve("createdTickets").setString(json);
    }

    private synchronized void storeProcessStartedTickets() {
        String json = new Json().toJson(processStartedTickets);
        taskplannerRoot.resolve("processStartedTickets").setString(json);
    }

    private synchronized void storeWorkflows() {
        String json = new Json().toJson(workflowStartedTickets);
        taskplannerRoot.resolve("workflowStartedTickets").setString(json);
    }

    public static HDTaskPlannerDataListener getRegisteredInstance() {
        // Looks up the plugin-registered TicketDataChangeListeners, keeps only instances of this
        // class and returns the first one, or null if there is none.
        List<TicketDataChangeListener> ticketDataChangeListeners =
                                                                 ServerPluginManager.getInstance().get(TicketDataChangeListener.class);
        ticketDataChangeListeners.removeIf(f -> !(f instanceof HDTaskPlannerDataListener));
        if (ticketDataChangeListeners.size() > 0) {
            return (HDTaskPlannerDataListener)ticketDataChangeListeners.get(0);
        }
        return null;
    }

    public static void addListener(TicketDataChangeListener listener) {
        // Does nothing when no instance is registered, so the listener is silently not attached.
        HDTaskPlannerDataListener l = getRegisteredInstance();
        if (l != null) {
            l.addSubListener(listener);
        }
    }

    public static void removeListener(TicketDataChangeListener listener) {
        HDTaskPlannerDataListener l = getRegisteredInstance();
        if (l != null) {
            l.removeSubListener(listener);
        }
    }

    public synchronized void addSubListener(TicketDataChangeListener t) {
        listeners.add(t);
    }

    public synchronized void removeSubListener(TicketDataChangeListener t) {
        listeners.remove(t);
    }

    @Override
    public synchronized void ticketsChanged(List<Integer> list) {
        // Each sub-listener call is wrapped so that an exception in one is logged and the rest are
        // still notified.
        listeners.forEach(t -> {
            try {
                t.ticketsChanged(list);
            } catch (Exception exc) {
                HDLogger.error(exc);
            }
        });
    }

    @Override
    public synchronized int actionPerformed(int ticketID, int actionID) throws IOException {
        // Only action id -19 records an event, and only when ProcessStartedTrigger finds a
        // non-blank process name for the ticket; the trimmed name is stored.
        if (actionID == -19) {
            long now = currentTime();
            String processName = ProcessStartedTrigger.findProcessStartedFor(ticketID);
            if (processName != null && !processName.trim().isEmpty()) {
                processStartedTickets.add(new ProcessTicketEvent(now, ticketID, processName.trim()));
            }
        }
        // Stores the list on every action, including when nothing was added, and returns the
        // action id unchanged.
        storeProcessStartedTickets();
        return actionID;
    }

    @Override
    public synchronized void ticketsWillChange(List<Integer> list) {
        listeners.forEach(t -> {
            try {
                t.ticketsWillChange(list);
            } catch (Exception exc) {
                HDLogger.error(exc);
            }
        });
    }

    @Override
    public synchronized void ticketsAdded(List<Integer> list) {
        // Sub-listeners are notified before the tickets are recorded below.
        listeners.forEach(t -> {
            try {
                t.ticketsAdded(list);
            } catch (Exception exc) {
                HDLogger.error(exc);
            }
        });
        long now = currentTime();
        // Every ticket in one batch gets the same timestamp, so their order in the list decides
        // which one is found first.
        list.forEach(i -> createdTickets.add(new TicketEvent(now, i)));
        storeCreatedTickets();
    }

    /**
     * @param taskExecutionGuid
     * @param lastmarker
     * @param filter
     * @return the next created ticket for the given taskExecutionGuid
     */
    public synchronized TicketEvent getNextCreatedTicketAfter(GUID taskExecutionGuid, long lastmarker, Predicate<Integer> filter) {
        // Two bounds apply: the ticket id must exceed lastmarker and the event time must exceed
        // the task's last-asked time, for example last 1000 and marker 42 accept ticket 43
        // recorded at 1500.
        Long last = getTimeLastAsked(taskExecutionGuid);
        return createdTickets.stream()
                             .filter(t -> t.ticketId > lastmarker && t.time > last && filter.test(t.ticketId))
                             .findFirst()
                             .orElse(null);
    }

    /**
     * Falls back to the task execution's last-modified time when the task has no map entry, and to
     * 0 when the planner has no execution either.
     */
    private synchronized Long getTimeLastAsked(GUID taskExecutionGuid) {
        Long last = taskGuidToLastAsked.get(taskExecutionGuid);
        if (last == null) {
            last = 0L;
            TaskExecution taskExecution = getTaskPlanner().getTaskExecution(taskExecutionGuid);
            if (taskExecution != null) {
                last = taskExecution.getLastModified();
            }
        }
        return last;
    }

    /**
     * @param taskExecutionGuid
     * @return the next process started ticket for the given taskExecutionGuid
     */
    public synchronized TicketEvent getNextProcessStartedTicketForTaskAfter(GUID taskExecutionGuid, long lastMarker, Predicate<String> filter) {
        Long last = getTimeLastAsked(taskExecutionGuid);
        // Both bounds are times here; the filter receives the stored process name.
        return processStartedTickets.stream()
                                    .filter(t -> t.time > lastMarker && t.time > last
                                                 && filter.test(((ProcessTicketEvent)t).processName))
                                    .findFirst()
                                    .orElse(null);
    }

    /**
     * @param taskExecutionGuid
     * @return the next workflow started ticket for the given taskExecutionGuid
     */
    public synchronized TicketEvent getNextWorkflowStartedTicketForTaskAfter(GUID taskExecutionGuid, long lastMarker, Predicate<Integer> filter) {
        Long last = getTimeLastAsked(taskExecutionGuid);
        // Both bounds are times here; the filter receives the workflow id.
        return workflowStartedTickets.stream()
                                     .filter(t -> t.time > lastMarker && t.time > last
                                                  && filter.test(((WorkflowEvent)t).workflowId))
                                     .findFirst()
                                     .orElse(null);

    }

    public synchronized void cleanUp(GUID taskExecutionGuid, long timeToSet) {
        // The finish time of this task's iteration becomes its new lower bound before the minimum
        // is computed.
        taskGuidToLastAsked.put(taskExecutionGuid, timeToSet);
        int size = createdTickets.size();
        // The smallest last-asked value over all tasks decides what can be pruned; with an empty
        // map it is 0 and nothing is removed.
        Long minimumTime = taskGuidToLastAsked.values()
                                              .stream()
                                              .sorted()
                                              .findFirst()
                                              .orElse(0L);
        int removeUpTo = -1;
        // Finds the last index whose time is below the minimum; for example times 100, 150, 200,
        // 300 with minimum 180 give removeUpTo 1, and the first two events are cleared.
        for (int i = 0; i < size; i++) {
            long time = createdTickets.get(i).time;
            if (time < minimumTime) {
                removeUpTo = i;
            }
        }
        if (removeUpTo >= 0) {
            createdTickets.subList(0, removeUpTo + 1).clear();
        }
        // Only the map and the created-ticket list are written here.
        storeLastAskedMap();
        storeCreatedTickets();
    }

    /**
     * Protected so that a subclass can supply another clock.
     */
    protected long currentTime() {
        return System.currentTimeMillis();
    }

    protected TaskPlanner getTaskPlanner() {
        return TaskPlanner.getInstance();
    }
}
