/*
 * Writes an event log entry to the ticket log when a form is executed on a ticket. Each entry
 * records the form's name and ID and the ticket ID.
 */
package com.inet.helpdesk.plugins.forms.server.internal;

import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Eventlog entries for (HD) Form specific events on tickets
 */
public enum FormTicketEventLog {

  FormExecuted;

  private static final EventLog<FormTicketEventLog> EVENT_LOG = EventLog.register("helpdeskticket");

  /**
   * Log the entry
   * @param form the form
   * @param ticketId the ticket ID
   */
  public void log(HDForm form, int ticketId) {
    // The entry is credited to the account of the current user.
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    // The message text is built in the server's default locale with the form name as parameter.
    String msg = FormsServerPlugin.MSG.getMsg(Locale.getDefault(), "eventlog." + name(),
                                              new Object[]{ form.getName()});

    Map<String, String> data = new HashMap<>();
    data.put("Name", form.getName());
    data.put("ID", form.getId().toString());
    // The ticket ID is stored as a string so that all values in the JSON map share one type.
    data.put("Ticket-ID", String.valueOf(ticketId));
    // Unlike the form log, the parameter array here carries the ticket ID rather than the form
    // name.
    EVENT_LOG.log(this, userAccount, msg, new Json().toJson(data), new Object[]{ ticketId });
  }
}
