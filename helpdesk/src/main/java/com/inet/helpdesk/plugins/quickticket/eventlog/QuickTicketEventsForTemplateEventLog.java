/*
 * Writes quickticket create, update and delete events to the event log registered as
 * "helpdesktemplate". log stores the quickticket ID and name in a Properties record and serializes
 * it to JSON as the event data. The message comes from the key "eventlog." plus the constant's
 * name, resolved in the default locale.
 */
package com.inet.helpdesk.plugins.quickticket.eventlog;

import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;

import java.util.Locale;
import java.util.Properties;

import javax.annotation.Nonnull;

public enum QuickTicketEventsForTemplateEventLog {
  QuickTicketCreated, QuickTicketUpdated, QuickTicketDeleted;

  private static final EventLog<QuickTicketEventsForTemplateEventLog> TEMPLATE_EVENT_LOG = EventLog.register("helpdesktemplate");

  public void log(@Nonnull GUID qtID, @Nonnull String qtName, Object... extraParams) {
    Properties props = new Properties();
    props.setProperty("id", qtID.toString());
    props.setProperty("name", qtName);
    String msgKey = "eventlog." + name();
    // For an update with extra arguments, the first one is recorded as oldname and the key becomes
    // eventlog.QuickTicketUpdatedWithChangedName.
    if(this == QuickTicketUpdated && extraParams.length > 0) {
      props.setProperty("oldname", extraParams[0].toString());
      msgKey += "WithChangedName";
    }
    // The message parameters are the name followed by the extra arguments shifted one place:
    // extras ["Old"] give [qtName, "Old"].
    Object[] params;
    if(extraParams == null || extraParams.length == 0) {
      params = new Object[1];
    } else {
      params = new Object[extraParams.length + 1];
      System.arraycopy(extraParams, 0, params, 1, extraParams.length);
    }
    params[0] = qtName;
    String msg = QuickTicketServerPlugin.MSG.getMsg(Locale.getDefault(), msgKey, params);
    String data = new Json().toJson(props);
    TEMPLATE_EVENT_LOG.log(this, msg, data, qtName);
  }
}
