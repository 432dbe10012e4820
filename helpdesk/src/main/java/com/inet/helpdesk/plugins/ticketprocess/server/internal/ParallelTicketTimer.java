/*
 * Schedules, for each open ticket in a process, one timer task per configured parallel-ticket
 * latest start whose parallel ticket has not been created yet; when a task fires it re-reads the
 * ticket and creates that parallel ticket inside a manipulation. Tasks are kept per ticket ID in a
 * shared map, and startTimersFor first cancels the ticket's previous tasks, so calling it again
 * replaces timers instead of adding more. onServerStart registers a search listener that, on each
 * possible index change, runs startTimersFor for every ticket found on a background thread. Both
 * map-touching methods are synchronized on this object.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActiveProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessTickets;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.SearchResultListener;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParallelTicketTimer {

  private static ParallelTicketTimer INSTANCE = new ParallelTicketTimer();

  public static ParallelTicketTimer getInstance() {
    return INSTANCE;
  }

  /**
   * Maps a ticket ID to the tasks scheduled for it; it is only read and written inside the two
   * synchronized methods.
   */
  private Map<Integer, List<DefaultTimerTask>> activeProcesses = new HashMap<>();

  /**
   * Check for open timers of the ticket and resets them.
   * 
   * @param ticket the ticket
   */
  public synchronized void startTimersFor(TicketVO ticket) {
    // first, cancel all old timers
    cancelTimersFor(ticket.getID());

    // then check if the ticket is closed... if yes, there is nothing more to do :D
    if (Status.isClosedOrDeletedStatus(ticket.getStatusID())) {
      return;
    }

    // Lookup the process and the settings of the ticket
    ActiveProcess process = TicketProcessManager.getActiveProcessOfTicket(ticket);
    // With no process or no latest-start settings nothing is scheduled, and the ticket keeps no
    // entry because its old tasks were already cancelled and removed above.
    if (process == null || process.getSettings().getParallelTicketLatestStarts().isEmpty()) {
      // no process = no settings = nothing to do
      return;
    }

    List<DefaultTimerTask> map = new ArrayList<>();

    for (Map.Entry<GUID, Long> entry : process.getSettings().getParallelTicketLatestStarts().entrySet()) {
      // The child-ticket attribute maps parallel-ticket GUIDs to created ticket IDs; an existing
      // entry means that parallel ticket already exists, so no timer is set for it.
      if (ticket.getAttribute(TicketProcessManager.ATTRIBUTE_CHILD_TICKETS).get(entry.getKey()) != null) {
        // ticket was already started earlier, we don't start it again.
        continue;
      }
      DefaultTimerTask task = new DefaultTimerTask() {

        @Override
        public void runImpl() throws Throwable {
          try (UserAccountScope sc = UserAccountScope.createPrivileged()) {
            // The task runs later, so it reloads the ticket in a privileged scope instead of
            // relying on the ticket passed to startTimersFor, whose state may be outdated by then.
            TicketVO current = TicketManager.getReaderForSystem().getTicket(ticket.getID());
            if (current == null || Status.isClosedOrDeletedStatus(current.getStatusID())) {
              // ticket has been closed or deleted, don't start the parallel ticket
              return;
            }
            // The process is looked up again from the fresh ticket, since the ticket may have left
            // its process after scheduling.
            TicketProcess processOfTicket = TicketProcessManager.getProcessOfTicket(current);
            if (processOfTicket == null) {
              // the ticket is no more in a process
              return;
            }
            Map<GUID, Integer> children = current.getAttribute(TicketProcessManager.ATTRIBUTE_CHILD_TICKETS);
            Integer childId = children.get(entry.getKey());
            // The child map is checked again because the parallel ticket may have been created
            // between scheduling and firing; only a missing entry leads to creation.
            if (childId == null) {
              TicketManager.getManipulator().performManipulation((model) -> {
                // start the parallel ticket in the manipulator.
                ProcessOperations.createParallelTicket(processOfTicket.getParallelTicket(entry.getKey()),
                                                              ProcessTickets.createOldSnapshot(current),
                                                              model);
              });
            }
          }
        }
      };
      map.add(task);
      // The map value is read as milliseconds since the epoch and becomes the run time of the
      // task.
      DefaultTimer.getInstance().schedule(task, new Date(entry.getValue()));
    }
    // Replaces this ticket's entry; an entry is stored even when every parallel ticket was
    // skipped, leaving an empty list.
    activeProcesses.put(ticket.getID(), map);
  }

  /**
   * Removes all timers for a ticket
   * 
   * @param ticketId the id of the ticket
   */
  public synchronized void cancelTimersFor(int ticketId) {
    // Cancels each stored task and drops the entry; an unknown ticket ID does nothing.
    List<DefaultTimerTask> map = activeProcesses.get(ticketId);
    if (map != null) {
      map.forEach(timer -> timer.cancel());
      activeProcesses.remove(ticketId);
    }
  }

  public void onServerStart() {
    // register a index listener for changes
    TicketManager.getReader().getSearchEngine().addSearchResultListener(new SearchResultListener<Integer>(new SearchCommand()) {

      @Override
      protected void onPossibleChange() {
        // Searching and scheduling run on a separate daemon thread, so the listener callback
        // returns at once and the thread does not keep the JVM alive.
        Thread t = new Thread(() -> {
          TicketProcessPlugin.LOGGER.debug("Initialize Timers for latest start of Process-Tickets");
          try (UserAccountScope sc = UserAccountScope.createPrivileged()) {
            // Collects IDs of tickets that satisfy three conditions together: a StartsWith
            // condition on the process attribute, a status ID less than or equal to 300, and a
            // main-ticket attribute equal to null.
            Set<Integer> tickets = TicketManager.getReader().getSearchEngine().simpleSearch(new SearchCommand(
                                                                                                              new SearchCondition(TicketProcessManager.ATTRIBUTE_PROCESS.getKey(),
                                                                                                                                  SearchCondition.SearchTermOperator.StartsWith,
                                                                                                                                  ""),
                                                                                                              new SearchCondition(Tickets.ATTRIBUTE_STATUS_ID.getKey(),
                                                                                                                                  SearchCondition.SearchTermOperator.LE,
                                                                                                                                  300),
                                                                                                              new SearchCondition(TicketProcessManager.ATTRIBUTE_MAIN_TICKET.getKey(),
                                                                                                                                  SearchCondition.SearchTermOperator.Equals,
                                                                                                                                  null)));

            // init all tickets that still match the restrictions.
            for (Integer ticketId : tickets) {
              TicketVO ticket = TicketManager.getReader().getTicket(ticketId);
              // A ticket that can no longer be read is skipped; startTimersFor is synchronized, so
              // this thread and other callers take turns on the map.
              if (ticket != null) {
                startTimersFor(ticket);
              }
            }
          }
        });
        t.setDaemon(true);
        t.setName("Init Process Timers");
        t.start();
      }

    });
  }

}
