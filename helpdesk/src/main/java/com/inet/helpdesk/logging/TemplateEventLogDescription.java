/*
 * Describes the "helpdesktemplate" event log for the statistics view with a translated title. Its
 * columns are the inherited ones plus one template column, with the data column moved to the far
 * right.
 */
package com.inet.helpdesk.logging;

import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * STATISTIC connection
 */
public class TemplateEventLogDescription extends EventLogDescription {

    @Override
    public String getExtensionName() {
        return "helpdesktemplate";
    }

    @Override
    public String getTitle() {
        return TicketEventLog.MSG.getMsg("statistics.entry.eventlog.templatelog");
    }

    @Override
    protected @Nonnull List<EventLogColumnDescription> getColumns() {
        List<EventLogColumnDescription> list = super.getColumns();

        // The new column is appended before the data column is moved, so the data column ends up
        // after it.
        list.add(new EventLogColumnDescription(TicketEventLog.MSG, "statistics.entry.eventlog.templatelog.colName",
                258, 6));

        // Move the data column to the end of the table
        for (int i = 0; i < list.size(); i++) {
            EventLogColumnDescription col = list.get(i);
            if ("statistics.entry.eventlog.data".equals(col.getKey())) {
                // remove returns the column it takes out, and that column is added back at the
                // end; break stops the loop so the moved column is not visited again at its new
                // last index.
                EventLogColumnDescription dataColumn = list.remove(i);
                list.add(dataColumn);
                break;
            }
        }

        return list;
    }
}
