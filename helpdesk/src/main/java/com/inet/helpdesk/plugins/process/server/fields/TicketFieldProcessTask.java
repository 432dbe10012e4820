/*
 * Defines a ticket field that holds a process task name as a string, stored in the "Task" column
 * of the TBLBUENDEL table and searchable as text under KEY. Its label comes from the process
 * plugin's messages, and its changes are recorded with the task-change action.
 */
package com.inet.helpdesk.plugins.process.server.fields;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.StorageLocationInfo;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.process.server.ProcessServerPlugin;
import com.inet.helpdesk.plugins.process.shared.Constants;
import com.inet.http.servlet.ClientLocale;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.Locale;

/**
 * A {@link TicketField} implementation for tasks of a process.
 */
public class TicketFieldProcessTask extends TicketField<String> {

  public static final String KEY = "processtask";

  private final StorageLocationInfo<String> storageLocationInfo =
      new StorageLocationInfo<>(StorageLocationInfo.DbTable.TBLBUENDEL, "Task");

  public TicketFieldProcessTask() {
    super(createSearchTag(), null);
  }

  private static SearchTag createSearchTag() {
    // The anonymous subclass looks up the display name on every call using the thread's client
    // locale, so it follows the current request's language.
    return new SearchTag(KEY, TextSearchTokenizer.DEFAULT, 100, KEY, true) {
      public String getDisplayName() {
        return ProcessServerPlugin.MSG.getMsg(ClientLocale.getThreadLocale(), "field.processtask");
      }
    };
  }

  @Override
  public StorageLocationInfo<String> getStorageLocationInfo() {
    return storageLocationInfo;
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master,
                                                               TicketVOSingle slave) {
    // The slave ticket is ignored, so an end user's slave ticket shows the master's task.
    return master;
  }

  @Override
  public String valueToString(String fieldValue) {
    // The value is already a string and is returned unchanged, including null.
    return fieldValue;
  }

  @Override
  public String getLabel(Locale locale) {
    return ProcessServerPlugin.MSG.getMsg(locale, "field.processtask");
  }

  @Override
  public int getFieldChangeReaStepActionId() {
    // This action id is -18, which also appears in Constants.ALWAYS_ALLOWED_ACTIONS.
    return Constants.TASK_CHANGE_ACTION;
  }

}
