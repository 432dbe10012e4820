/*
 * Records additions, changes and deletions of text templates in the "helpdesktemplate" event log.
 * Each constant logs itself with the current user account, a message localized in the default
 * locale, and a JSON map holding the template's name and ID.
 */
package com.inet.helpdesk.core.ticketmanager.model;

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
 * All EventLog entries for {@link AutoTextVO} (text snippets).
 *
 */
public enum AutoTextEventLog {
    AutoTextAdded,
    AutoTextChanged,
    AutoTextDeleted,
    ;

    private final static EventLog<AutoTextEventLog> EVENT_LOG = EventLog.register("helpdesktemplate");

    /**
     * Log this event to eventlog
     */
    public void log(AutoTextVO autotext){
        // A null old name skips the rename branch, so only the plain message is logged.
        log(autotext, null);
    }
    
    /**
     * Log this event to eventlog with an optional old name
     */
    public void log(AutoTextVO autotext, @Nullable String oldName) {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        String msg = Tickets.MSG.getMsg(Locale.getDefault(), "eventlog." + name(), autotext.getLabel());
        Map<String, String> data = new HashMap<>();
        data.put("Name", autotext.getLabel());
        // An old name equal to the current label counts as no rename.
        if(oldName != null && !Objects.equals(oldName, autotext.getLabel())) {
            data.put("Old name", oldName);
            // The key gains a suffix, e.g. AutoTextChanged reads "eventlog.AutoTextChanged.rename"
            // with the new and old names.
            msg = Tickets.MSG.getMsg(Locale.getDefault(), "eventlog." + name() + ".rename", autotext.getLabel(), oldName);
        }
        data.put("ID", String.valueOf(autotext.getId()));
        EVENT_LOG.log(this, userAccount, msg, new Json().toJson(data), autotext.getLabel());
    }

}
