/*
 * Re-applies a changed or deleted ticket process to every main ticket that references it. It works
 * synchronously for up to THRESHOLD_MS, then continues on a thread-pool thread. runUpdate searches
 * the affected tickets, cancels any earlier task for the same process id, and drives an UpdateTask
 * that changes tickets in chunks inside ticket manipulations. Running async tasks live in a
 * concurrent map shared with the tasks and mirrored to a persisted JSON map, so init can restart
 * unfinished updates. Registered WebSocket clients receive the set of process ids with a running
 * task on registration and whenever an async task starts or ends.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessTools;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessTickets;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.validation.ProcessAnalyser;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ThreadPool;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Handels the async update of tickets for a ticket process
 *
 */
public class ProcessTicketUpdater {

  /**
   * Values written per process id into the persisted map; init restarts a DELETE entry as a
   * removal and any other value as an update.
   */
  private static final String UPDATE = "update";
  private static final String DELETE = "delete";
  /**
   * Number of search entries consumed per performManipulation call, counting skipped tickets too;
   * for example 25 entries give chunks of 10, 10 and 5.
   */
  private static final int    CHUNK_SIZE = 10;
  //this is the time that an update may run synchronously before it continues in a new thread
  private static int THRESHOLD_MS = 2000;
  /**
   * Marks a CancellationException thrown on timeout before a chunk took any ticket; the catch in
   * run turns it into true (continue async), while any other cancellation yields false.
   */
  private static final String MSG_TIMEOUT = "CancelBecauseOfTimeout";

  private PersistenceEntry     persistence;
  /**
   * Tasks that continue asynchronously, keyed by process id; the keys are what WebSocket clients
   * receive and what gets persisted.
   */
  private Map<GUID, UpdateTask> tasks = new ConcurrentHashMap<>();
  private Set<String>          webSocketClients = ConcurrentHashMap.newKeySet();

  public ProcessTicketUpdater()
  {
    // Backing store for the running tasks, read once by init and rewritten by
    // persistCurrentlyRunningTasks.
    persistence = Persistence.getInstance().resolve("process/runningUpdates.json");
  }

  @SuppressWarnings("unchecked")
  public void init(TicketProcessManager ticketProcessManager)
  {
    String jsonStr = persistence.getString();
    if( !StringFunctions.isEmpty(jsonStr)) {
      // The stored map maps process id to UPDATE or DELETE.
      Map<GUID, String> data = new Json().fromJson(jsonStr, Map.class, new Type[]{GUID.class, String.class});
      for (Map.Entry<GUID,String> entry : data.entrySet()) {
        if(entry.getValue().equals(DELETE)) {
          // A removal needs no process object, so the id alone is enough and the process argument
          // stays null.
          runUpdate(entry.getKey(), false, null);
        } else {
          // For an update the current process is fetched from the manager; if it no longer exists,
          // no update is started for that id.
          TicketProcess process = ticketProcessManager.getProcess(entry.getKey());
          if(process != null) {
            runUpdate(process.getId(), true, process);
          }
        }
      }
    }
  }

  /**
   * Synchronized on this updater so replacing a task and persisting the map cannot interleave with
   * another call or with a task's finally block, which locks the same monitor. Returns true when
   * no ticket matches, a result with the ticket count and the task's future when the work moved to
   * async, otherwise whether all tickets were compatible.
   */
  public synchronized TicketProcessManager.UpdateProcessResult runUpdate(GUID processId, boolean updateElseDelete, TicketProcess process)
  {
    TicketProcessPlugin.LOGGER.debug(String.format("Start Update of process %s", processId));
    // Privileged scope so the search and later changes are not limited by the current user's
    // rights.
    try(UserAccountScope uas = UserAccountScope.createPrivileged()) {
      // search the main tickets that use this process
      SearchCommand searchCommand = new SearchCommand( new SearchExpression[] {
          new SearchCondition("processid", SearchCondition.SearchTermOperator.Equals, processId),
          new SearchCondition(TicketProcessManager.ATTRIBUTE_MAIN_TICKET.getKey(), SearchCondition.SearchTermOperator.Equals, null)
      } );
      // Only tickets with no main ticket are found; their sub tickets are reached later through
      // the child ticket map.
      SearchResult<Integer> tickets = TicketManager.getReader().getSearchEngine().search(searchCommand);
      TicketProcessPlugin.LOGGER.debug("Update process in " + tickets.getEntries().size() + " tickets");
      if(tickets.getEntries().size() == 0) {
        return new TicketProcessManager.UpdateProcessResult(true);
      }
      UpdateTask currentTask = tasks.get(processId);
      // Setting interrupt makes the old task stop at its next check. Its entry is removed here
      // because the old task's finally skips removal once interrupted, which keeps it from
      // deleting the replacement stored under the same id.
      if(currentTask != null) {
        //delete current task
        currentTask.interrupt = true;
        tasks.remove(processId);
        persistCurrentlyRunningTasks();
      }
      // The task keeps the search iterator, so the async pass resumes exactly where the
      // synchronous pass stopped.
      UpdateTask updateProcessTask = updateElseDelete ? new UpdateTask(tickets.getEntries().iterator(), process) :
                                                        new UpdateTask(tickets.getEntries().iterator(), processId);
      //first try to fast update, so that it looks synchronous, if it takes to long move to async
      //in the first run we allow to return after a timeout
      updateProcessTask.sync = true;
      // A true result means the threshold passed with tickets left; the task is registered and
      // persisted before the thread starts, so its own finally later removes it.
      if(updateProcessTask.run(true)) {
        //run again async
        updateProcessTask.sync = false;
        tasks.put(processId, updateProcessTask);
        persistCurrentlyRunningTasks();
        // The thread session carries the caller's account id, while run itself again opens a
        // privileged scope.
        ThreadPool.DEFAULT.startMainThread(updateProcessTask, new BaseRunnableSession(UserManager.getInstance().getCurrentUserAccountID()));
        return new TicketProcessManager.UpdateProcessResult(tickets.getEntries().size(), updateProcessTask.future);
      }
      // Reached when the synchronous pass finished or was interrupted; foundIncompatible is only
      // reported on this path.
      return new TicketProcessManager.UpdateProcessResult(!updateProcessTask.foundIncompatible);
    }
  }

  private void persistCurrentlyRunningTasks()
  {
    // Built under the updater's monitor from a snapshot of the concurrent map, one entry per
    // running task.
    Map<GUID, String> persistMap = new HashMap<>();
    for(Map.Entry<GUID, UpdateTask> entry : this.tasks.entrySet()) {
      persistMap.put(entry.getKey(), entry.getValue().isUpdating ? UPDATE : DELETE);
    }
    persistence.setString(new Json().toJson(persistMap));
  }

  /**
   * The process may have been changed since the activity was set from the user, in this case the process has to
   * be checked if this ticket is still valid for this process
   */
  @SuppressWarnings("unchecked")
  private boolean checkProcessIsStillValidForTicket(TicketProcess process, OperationChangedTicket ticket)
  {
    try {
      // Validation runs against a snapshot of the ticket's state before this change;
      // ProcessAnalyser signals an invalid combination with IllegalArgumentException.
      ProcessAnalyser.validateForTicketInStateOnly(process, ProcessTickets.createOldSnapshot(ticket.getOldTicket().get()));
    } catch (IllegalArgumentException e) {
      //not valid
      TicketProcessPlugin.LOGGER.debug("Process is no longer valid for ticket " + ticket.getTicketId());
      TicketProcessPlugin.LOGGER.debug(e);
      return false;
    }
    return true;
  }

  /**
   * Does the per-ticket work for one process and is run first synchronously with a time limit and
   * then, if needed, as a Runnable without limit.
   */
  private class UpdateTask implements Runnable
  {

    private boolean      sync; // true while running synchronously in the calling thread

    private final boolean isUpdating; //false if the process is deleted
    /**
     * Volatile because runUpdate sets it from another thread while the loops read it.
     */
    private volatile boolean    interrupt;
    /**
     * Advanced only inside manipulations, shared between the synchronous and asynchronous passes.
     */
    private final Iterator<SearchResultEntry<Integer>> tickets;
    @Nullable
    private TicketProcess             process;
    private final GUID      processId;
    private boolean      foundIncompatible = false;
    /**
     * Completed with the process id when an asynchronous pass ends, whether finished, interrupted
     * or failed.
     */
    private final CompletableFuture<GUID> future = new CompletableFuture<>();

    private UpdateTask(Iterator<SearchResultEntry<Integer>> tickets, TicketProcess process)
    {
      this.tickets = tickets;
      this.process = process;
      this.processId = process.getId();
      this.isUpdating = true;
    }

    private UpdateTask(Iterator<SearchResultEntry<Integer>> tickets, GUID processId)
    {
      this.tickets = tickets;
      this.processId = processId;
      this.isUpdating = false;
    }

    @Override
    public void run()
    {
      run(false);
    }

    /**
     * Runs the update of the tickets
     * @param stopTooLong true to stop once THRESHOLD_MS has passed
     * @return true if the update stopped because of the timeout and has to be continued async
     */
    public boolean run(boolean stopTooLong)
    {
      // The deadline is set on every call but only checked when stopTooLong is true, so the async
      // pass never times out.
      long stopTime = System.currentTimeMillis() + THRESHOLD_MS;

      try(UserAccountScope uas = UserAccountScope.createPrivileged()) {
        // Event log and WebSocket broadcast only happen in the async pass, so a quick synchronous
        // update produces no start or finish events.
        if(!sync) {
          if(process != null) {
            ProcessEventLog.ProcessUpdateStarted.log(process);
          } else {
            ProcessEventLog.ProcessUpdateStarted.log(processId);
          }
          sendWebSocketEventToAll();
        }
        // One manipulation per iteration; interrupt and timeout are checked between chunks as well
        // as inside them.
        while(tickets.hasNext()) {
          if(interrupt) {
            TicketProcessPlugin.LOGGER.debug("Stop Update of process " + processId);
            return false;
          }
          if(stopTooLong && System.currentTimeMillis() > stopTime) {
            // We abort the check since it would take too long for a time based update.
            TicketProcessPlugin.LOGGER.debug("Update of process takes too long, continue async: " + processId);
            return true;
          }
          TicketManager.getManipulator().performManipulation(model -> {
            int count = 0;
            while(tickets.hasNext() && count < CHUNK_SIZE) {
              if(interrupt) {
                //the task was deleted
                TicketProcessPlugin.LOGGER.debug("Stop Update of process " + processId);
                throw new CancellationException("Update was interrupted");
              }
              // If this chunk has taken nothing yet, the timeout exception ends the manipulation
              // and is caught below; otherwise returning normally ends the chunk and the outer
              // loop then returns true.
              if(stopTooLong && System.currentTimeMillis() > stopTime) {
                // We abort the check since it would take too long for a time based update.
                if(count == 0) {
                  throw new CancellationException(MSG_TIMEOUT);
                } else {
                  //do stop but we processed something new
                  return;
                }
              }
              SearchResultEntry<Integer> searchResultEntry = tickets.next();
              // Counted before the skip checks, so slaves and non-matching tickets also use up the
              // chunk.
              count++;
              OperationChangedTicket ticket = model.changeExistingTicket(searchResultEntry.getId());
              if(ticket.getOldTicket().get().isSlaveInBundle()) {
                continue;
              } //bundle slaves are ignored
              if(isUpdating) {
                // Only tickets still following the process as defined, with
                // ATTRIBUTE_ORIGINAL_PROCESS true, receive the new version.
                if(!Boolean.TRUE.equals(ticket.getAttributeValue(TicketProcessManager.ATTRIBUTE_ORIGINAL_PROCESS))) {
                  // the ticket does not use the original process
                  continue;
                }
                TicketProcessPlugin.LOGGER.debug("Update process in ticket#" + searchResultEntry.getId());
                //is the new process compatible?
                if(checkProcessIsStillValidForTicket(process, ticket)) {
                  //we have to update the process
                  ticket.getNewTicketAttributes().put(TicketProcessManager.ATTRIBUTE_PROCESS, process);
                  //calculate visited activities for the sub branches
                  ticket.getNewTicketAttributes()
                      .put(TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES, ProcessTools.findPathToCurrentActivity(process.getStart(), ticket.<GUID>getAttributeValue(TicketProcessManager.ATTRIBUTE_ACTIVITY)));
                  // Keys are parallel ticket ids inside the process, values are sub ticket
                  // numbers; each sub ticket gets the path from its branch start to its current
                  // activity.
                  Map<GUID, Integer> subTicketMap = ticket.<Map<GUID, Integer>>getAttributeValue(TicketProcessManager.ATTRIBUTE_CHILD_TICKETS);
                  for(Map.Entry<GUID, Integer> subTicketRef : subTicketMap.entrySet()) {
                    OperationChangedTicket subTicket = model.changeExistingTicket(subTicketRef.getValue());
                    GUID subActivity = subTicket.<GUID>getAttributeValue(TicketProcessManager.ATTRIBUTE_ACTIVITY);
                    subTicket.getNewTicketAttributes().put(TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES, ProcessTools.findPathToCurrentActivity(process.getParallelTicket(subTicketRef.getKey()).getStart(), subActivity));
                    subTicket.getNewTicketAttributes().put(TicketProcessManager.ATTRIBUTE_PROCESS, process);
                  }
                  // Conditions are checked after the process and visited paths are set so they see
                  // the new process.
                  ProcessOperations.checkConditions(ticket);
                } else {
                  //the process is not compatible, remove the process
                  ticket.getNewTicketAttributes().put(TicketProcessManager.ATTRIBUTE_ORIGINAL_PROCESS, Boolean.FALSE);
                  foundIncompatible = true;
                }
              } else {
                //we have to remove the process
                if(Boolean.TRUE.equals(ticket.getAttributeValue(TicketProcessManager.ATTRIBUTE_ORIGINAL_PROCESS))) {
                  // Removal only detaches tickets still marked as following the process; others
                  // are left unchanged.
                  ticket.getNewTicketAttributes().put(TicketProcessManager.ATTRIBUTE_ORIGINAL_PROCESS, Boolean.FALSE);
                }
              }
            }
          });
        }
        if(!sync) {
          if(process != null) {
            ProcessEventLog.ProcessUpdateFinished.log(process);
          } else {
            ProcessEventLog.ProcessUpdateFinished.log(processId);
          }
        }
        return false;
      } catch(CancellationException e) {
        // Timeout before any ticket in a chunk means continue async; an interrupt means stop.
        return Objects.equals(e.getMessage(), MSG_TIMEOUT);
      } finally {
        synchronized(ProcessTicketUpdater.this) {
          // When interrupted, runUpdate has already removed this task and may have stored a
          // replacement under the same id, so removal is skipped.
          if(!interrupt) {
            tasks.remove(processId);
            persistCurrentlyRunningTasks();
          }
        }
        // Only the async pass completes the future and broadcasts, since the synchronous caller
        // receives its result directly.
        if(!sync) {
          future.complete(processId);
          sendWebSocketEventToAll();
        }
      }
    }

  }

  private void sendWebSocketEventToAll() {
    webSocketClients.forEach((clientId) -> sendWebSocketEventTo(clientId));
  }

  private void sendWebSocketEventTo(String clientId) {
    // The supplier reads the current task keys when the event is built, so clients receive the set
    // as it is at that moment.
    WebSocketEventHandler.getInstance().sendEvent(clientId, () -> {
      return new WebSocketEventData("ticketprocess.asyncstates", tasks.keySet());
    });
  }

  public void addWebSocketClient(String clientId) {
    webSocketClients.add(clientId);
    // A new client immediately receives the current set of running updates.
    sendWebSocketEventTo(clientId);
  }

  public void removeWebSocketClient(String clientId) {
    webSocketClients.remove(clientId);
  }
}
