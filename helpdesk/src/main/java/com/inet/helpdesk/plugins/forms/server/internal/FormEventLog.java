/*
 * Writes event log entries when a form is added, changed or deleted. Each constant names its event
 * and selects the message key "eventlog." plus its name.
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
 * Eventlog entries for HD forms
 */
public enum FormEventLog {

  FormAdded,
  FormChanged,
  FormDeleted;

  private static final EventLog<FormEventLog> EVENT_LOG = EventLog.register("helpdesktemplate");

  /**
   * Log the entry
   * @param form the form
   */
  public void log(HDForm form) {
    // The entry is credited to the account of the current user.
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    // The message uses the server's default locale, not the user's, and gets the form name as its
    // only parameter.
    String msg = FormsServerPlugin.MSG.getMsg(Locale.getDefault(), "eventlog." + name(),
                                              new Object[]{ form.getName()});

    // Name and ID are stored as a JSON object alongside the message.
    Map<String, String> data = new HashMap<>();
    data.put("Name", form.getName());
    data.put("ID", form.getId().toString());
    EVENT_LOG.log(this, userAccount, msg, new Json().toJson(data), new Object[]{ form.getName() });
  }
}
