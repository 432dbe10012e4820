package com.inet.helpdesk.logging;

import com.inet.classloader.I18nMessages;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Locale;

/**
 * Enum of all events which are connected with the status of the ticket.
 */
public enum TicketEventLog {

    /**
     * The ticket was first created
     */
    Created,

    /**
     * The status of the ticket was set to finished
     */
    Finished,

    /**
     * The ticket was marked as deleted
     */
    MarkedAsDeleted,

    /**
     * The ticket was reactivated and is no longer in status deleted or finished
     */
    Reactivated,

    /**
     * The ticket was fully deleted from the database
     */
    FullyDeleted;

    /**
     * The name "helpdeskticket" must equal TicketEventLogDescription.getExtensionName.
     */
    private static final EventLog<TicketEventLog> EVENT_LOG = EventLog.register("helpdeskticket");

    /**
     * Translations
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.logging.LanguageResources", TicketEventLog.class);

    /**
     * Add a log message to the event log table.
     *
     * @param responsible user who is responsible for this event log
     * @param ticketId    the ticket id
     */
    public void log(UserAccount responsible, int ticketId) {
        // The ticket id fills {0} of the text, e.g. key "eventlog.Created". The text is fixed in
        // the default locale when logged, and the id is also kept as data.
        String msg = MSG.getMsg(Locale.getDefault(), "eventlog." + name(), new Object[]{ticketId});
        EVENT_LOG.log(this, responsible, msg, null, new Object[]{ticketId});
    }

}
