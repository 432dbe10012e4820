package com.inet.helpdesk.plugins.ticketprocess.server.internal;

import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Handles the logging of process events of tickets
 */
public enum ProcessTicketEventLog {

  /**
   * A ticket was started in process.
   */
  ProcessStarted,

  /**
   * The ticket left the process.
   */
  ProcessLeft;

  /**
   * Uses the ticket event log, separate from the process log. The last argument of each entry is
   * the ticket id.
   */
  private static final EventLog<ProcessTicketEventLog> EVENT_LOG = EventLog.register("helpdeskticket");

  /**
   * Log a process as ProcessLogs.
   * 
   * @param process The process of the ticket
   * @param ticketId the id of the ticket
   */
  public void log(TicketProcess process, int ticketId) {
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    // The key is "eventlog." plus the constant name, e.g. "eventlog.ProcessStarted". The ticket id
    // comes first, then the process name.
    String msg = TicketProcessManager.MSG.getMsg(Locale.getDefault(), "eventlog." + this.name(), ticketId,
                                                 process.getName());
    Map<String, String> data = new HashMap<>();
    data.put("Name", process.getName());
    data.put("ID", process.getId().toString());
    // Stored as a string because the data map holds only strings.
    data.put("Ticket-ID", String.valueOf(ticketId));
    EVENT_LOG.log(this, userAccount, msg, new Json().toJson(data), ticketId);
  }

}
