/*
 * Describes the "helpdeskticket" event log, the one TicketEventLog.log writes to, for the
 * statistics view. It supplies the extension name, a translated title, and the inherited columns
 * with the data column replaced by a ticket ID column.
 */
package com.inet.helpdesk.logging;

import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * STATISTIC description for a event log which deals with a the status of the ticket.
 */
public class TicketEventLogDescription extends EventLogDescription {


    @Override
    public @Nonnull String getExtensionName() {
        return "helpdeskticket";
    }

    @Override
    public @Nonnull String getTitle() {
        return TicketEventLog.MSG.getMsg("statistics.entry.eventlog.ticketlog");
    }

    @Override
    protected @Nonnull List<EventLogColumnDescription> getColumns() {
        // The inherited list is edited in place: only the first data column is removed, and then
        // the ticket ID column is appended at the end.
        List<EventLogColumnDescription> list = super.getColumns();

        //removes column "Data"
        for (int i = 0; i < list.size(); i++) {
            EventLogColumnDescription col = list.get(i);
            if ("statistics.entry.eventlog.data".equals(col.getKey())) {
                list.remove(i);
                break;
            }
        }

        //add Column "Ticket ID"
        list.add(new EventLogColumnDescription(TicketEventLog.MSG, "statistics.entry.eventlog.ticketlog.colName",
                260, 6));
        return list;
    }

}
