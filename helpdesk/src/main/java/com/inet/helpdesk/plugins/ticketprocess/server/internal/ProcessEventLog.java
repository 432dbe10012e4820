package com.inet.helpdesk.plugins.ticketprocess.server.internal;

import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Handles the logging of process changes
 */
public enum ProcessEventLog {

  /**
   * A process was added.
   */
  ProcessAdded,

  /**
   * A process was changed
   */
  ProcessChanged,

  /**
   * A process got deleted.
   */
  ProcessDeleted,

  /**
   * The update of the selected process started.
   */
  ProcessUpdateStarted,

  /**
   * The update of the selected process finished.
   */
  ProcessUpdateFinished;

  /**
   * One event log, registered under this key, is shared by all constants.
   */
  private static final EventLog<ProcessEventLog> EVENT_LOG = EventLog.register("helpdesktemplate");

  /**
   * Log a process as ProcessLogs.
   * 
   * @param process The process that was changed
   * 
   */
  public void log(TicketProcess process) {
    log(process, null);
  }

  /**
   * Log a process with its name. This is sort of the same as the previous method but also includes the old name in
   * the log.
   * 
   * @param process The process that was changed
   * @param oldName the old name of the process. The detail of the log contains this old name.
   */
  public void log(TicketProcess process, @Nullable String oldName) {
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    // The message key is "eventlog." plus the constant name, e.g. "eventlog.ProcessChanged". It
    // uses the server's default locale.
    String msg = TicketProcessManager.MSG.getMsg(Locale.getDefault(), "eventlog." + this.name(), process.getName());
    Map<String, String> data = new HashMap<>();
    data.put("Name", process.getName());
    // A rename counts only when an old name is given and differs. The key then gets ".rename",
    // e.g. "eventlog.ProcessChanged.rename", with the new name first and the old name second.
    if (oldName != null && !Objects.equals(oldName, process.getName())) {
      data.put("Old name", oldName);
      msg = TicketProcessManager.MSG.getMsg(Locale.getDefault(), "eventlog." + this.name() + ".rename",
                                            process.getName(), oldName);
    }
    data.put("ID", process.getId().toString());
    EVENT_LOG.log(this, userAccount, msg, new Json().toJson(data), process.getName());
  }

  /**
   * Log a deleted process as ProcessLogs. This is needed, since the process does not exist anymore.
   * 
   * @param processId The id of the deleted process
   */
  public void log(GUID processId) {
    // The process no longer exists, so its id stands in for the name and "unknown" is passed where
    // the other overload passes the name.
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    String msg = TicketProcessManager.MSG.getMsg(Locale.getDefault(), "eventlog." + this.name(), processId.toString());
    Map<String, String> data = new HashMap<>();
    data.put("Name", processId.toString());
    data.put("ID", processId.toString());
    EVENT_LOG.log(this, userAccount, msg, new Json().toJson(data), "unknown");
  }

}
