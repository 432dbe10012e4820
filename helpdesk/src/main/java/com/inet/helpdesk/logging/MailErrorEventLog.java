package com.inet.helpdesk.logging;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.logging.EventLog;

import java.util.Locale;

/**
 * Enum of all events which are connected with the sending or fetching of emails.
 */
public enum MailErrorEventLog {

    /**
     * No emails could be fetched from a mail account
     */
    EmailsCouldNotBeFetched,

    /**
     * No email could be sent
     */
    EmailCouldNotBeSent,

    /**
     * An email bounced, after it was sent
     */
    EmailBouncedAfterSending,

    /**
     * The connection works again after a previous failure.
     */
    ConnectionRestored;

    /**
     * The name "helpdeskmail" must equal MailErrorEventLogDescription.getExtensionName, or the
     * entries are not shown under that description.
     */
    private static final EventLog<MailErrorEventLog> EVENT_LOG = EventLog.register("helpdeskmail");

    /**
     * Translations
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.logging.LanguageResources", MailErrorEventLog.class);

    /**
     * Add a log message to the event log table.
     *
     * @param account   account, which failed
     * @param extraInfo additional information
     */
    public void log(EmailAccount account, String extraInfo) {
        // The key is "eventlog." plus the constant name, e.g. "eventlog.EmailCouldNotBeSent", so
        // renaming a constant needs the resource key renamed. The text is fixed in the default
        // locale when logged.
        String msg = MSG.getMsg(Locale.getDefault(), "eventlog." + name());
        // A null account is stored as an empty string in the first data slot.
        String emailAccount = account == null ? "" : account.getAccount();
        EVENT_LOG.log(this, null, msg, null, new Object[]{emailAccount, extraInfo});
    }

}
