/*
 * Describes the "helpdeskmail" event log for the statistics view. It ties the view to the log by
 * its extension name and gives it a translated title. It also reshapes the inherited column list
 * by dropping the data column and appending an account column and an error message column, both
 * translated through MailErrorEventLog.MSG.
 */
package com.inet.helpdesk.logging;

import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * STATISTIC description for a event log which deals with errors in Email-sending or Email-fetching.
 */
public class MailErrorEventLogDescription extends EventLogDescription {

    @Override
    public @Nonnull String getExtensionName() {
        return "helpdeskmail";
    }

    @Override
    public @Nonnull String getTitle() {
        return TicketEventLog.MSG.getMsg("statistics.entry.eventlog.helpdeskmail");
    }

    @Override
    protected @Nonnull List<EventLogColumnDescription> getColumns() {
        // The list from super is edited in place with remove and add and then returned.
        List<EventLogColumnDescription> list = super.getColumns();

        //removes column "Data"
        for (int i = 0; i < list.size(); i++) {
            EventLogColumnDescription col = list.get(i);
            // Only the first column with the data key is removed, and the loop stops right after,
            // so the indices shifted by the removal are never read.
            if ("statistics.entry.eventlog.data".equals(col.getKey())) {
                list.remove(i);
                break;
            }
        }

        //add Column "Account" and "Error Message"
        list.add(new EventLogColumnDescription(MailErrorEventLog.MSG, "statistics.entry.eventlog.helpdeskmail.colName.account",
                258, 6));
        list.add(new EventLogColumnDescription(MailErrorEventLog.MSG, "statistics.entry.eventlog.helpdeskmail.colName.errorMsg",
                2, 7));
        return list;
    }
}
