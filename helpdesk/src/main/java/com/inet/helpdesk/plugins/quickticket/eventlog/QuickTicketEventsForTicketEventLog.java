/*
 * Writes a quickticket-applied event to the event log registered as "helpdeskticket". The JSON
 * data holds the quickticket ID, name and ticket ID. The message comes from
 * eventlog.QuickTicketApplied, filled with the name and ticket ID in the default locale.
 */
package com.inet.helpdesk.plugins.quickticket.eventlog;

import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;

import java.util.Locale;
import java.util.Properties;

import javax.annotation.Nonnull;

public enum QuickTicketEventsForTicketEventLog {
  QuickTicketApplied;

  private static final EventLog<QuickTicketEventsForTicketEventLog> TICKET_EVENT_LOG = EventLog.register("helpdeskticket");

  public void log(@Nonnull GUID qtID, @Nonnull String qtName, int ticketId) {
    Properties props = new Properties();
    props.setProperty("id", qtID.toString());
    props.setProperty("name", qtName);
    String msgKey = "eventlog." + name();
    props.setProperty("ticketid", String.valueOf(ticketId));
    String msg = QuickTicketServerPlugin.MSG.getMsg(Locale.getDefault(), msgKey, qtName, ticketId);
    String data = new Json().toJson(props);
    // Unlike the template log, the last argument here is the ticket ID rather than the quickticket
    // name.
    TICKET_EVENT_LOG.log(this, msg, data, ticketId);
  }
}
