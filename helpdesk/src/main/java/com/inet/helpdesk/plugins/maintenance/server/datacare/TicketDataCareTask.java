/*
 * Previews and deletes helpdesk tickets chosen in one of three ways, read from the
 * "activeSelection" parameter: an ID range, a date cutoff, or all tickets already marked as
 * deleted. getPreview and executeDelete parse the same request parameters in the same way, and
 * both hand the actual search or deletion to the MaintenanceConnector plugin instance. The preview
 * runs at once and reports bad input as a ClientMessageException. The deletion runs on
 * EXECUTOR_SERVICE and returns a task id straight away. Its progress and errors are written to a
 * DataCareStatusResponseData object stored in TASK_STATUSES under that id.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare;

import com.inet.helpdesk.core.data.MaintenanceConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareDateFormat;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCarePreview;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.previewentries.TicketPreviewEntry;
import com.inet.helpdesk.plugins.maintenance.server.datacare.data.DataCareStatusResponseData;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data care for tickets.
 */
public class TicketDataCareTask implements DataCareTask
{

    @SuppressWarnings({"javadoc"})
    @Override
    public @Nonnull String getExtensionName()
    {
        // Unlike the other data care tasks, this key is returned as a literal rather than from a
        // KEY constant.
        return "datacare.ticket";
    }

    @Override
    public String getTitle()
    {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.ticket.title");
    }

    @Override
    public String getDescription()
    {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.ticket.description");
    }

    @Override
    public int getPriority()
    {
        return 0;
    }

    @SuppressWarnings({"javadoc", "null"})
    @Override
    public DataCarePreview getPreview(HashMap<String, String> parameters) throws ServerDataException, ClientMessageException
    {
        MaintenanceConnector connector = ServerPluginManager.getInstance().getSingleInstance(MaintenanceConnector.class);
        MaintenanceConnector.TicketsToDelete matchingTickets = null;
        // A missing or unknown selection matches no case, so matchingTickets stays null and the
        // preview reports that nothing was found.
        String activeSelection = parameters.getOrDefault("activeSelection", "");
        // Filled only by the date branch and used only by the two date messages, so it stays empty
        // for the other selections.
        String ticketsBydate = "";
        switch (activeSelection)
        {
            case "TICKETS_BY_ID" ->
            {
                int fromId = -1;
                try
                {
                    // requireNonNull makes a missing start value fail the same way as an
                    // unparsable one. Integer.parseInt also rejects values outside the int range,
                    // which the end value handles differently.
                    fromId = Integer.parseInt(Objects.requireNonNull(parameters.get("delTicketsByIDStart")));
                }
                catch (Throwable t)
                {
                    throw new ClientMessageException(HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.ticket.error.delTicketsByIDStart"));
                }

                // The end defaults to the start, so a blank end field selects just the one ticket
                // with that ID.
                int toId = fromId;
                String idEnd = parameters.get("delTicketsByIDEnd");
                if (idEnd != null && !idEnd.isEmpty())
                {
                    try
                    {
                        // The end is parsed as a long and capped, so "99999999999" becomes
                        // 2147483647 instead of causing an error.
                        toId = (int)Math.min(Integer.MAX_VALUE, Long.parseLong(idEnd));
                    }
                    catch (Throwable t)
                    {
                        HelpDeskMaintenanceServerPlugin.LOGGER.error(t);
                        throw new ClientMessageException(HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.ticket.error.delTicketsByIDEnd"));
                    }
                }
                // Taking min and max lets the range be entered in either order: start 50 with end
                // 10 searches 10..50.
                matchingTickets = connector.findTicketsById(Math.min(fromId, toId), Math.max(fromId, toId));
            }
            case "TICKETS_BY_DATE" ->
            {
                try
                {
                    // The same locale-dependent format both parses the input and formats the
                    // cutoff for the message, so the user sees the date in the form they typed it.
                    DateFormat formatter = DataCareDateFormat.getDateFormat(ClientLocale.getThreadLocale());
                    Calendar instance = Calendar.getInstance();
                    instance.setTime(formatter.parse(parameters.get("delTicketsByDate")));
                    // The hour, minute and second fields are set after parsing, and that one
                    // adjusted instant is used both for the message text and for the query.
                    instance.set(Calendar.HOUR, 23);
                    instance.set(Calendar.MINUTE, 59);
                    instance.set(Calendar.SECOND, 59);
                    ticketsBydate = formatter.format(instance.getTime());
                    matchingTickets = connector.findTicketsByDate(instance.getTime());
                }
                catch (Throwable t)
                {
                    HelpDeskMaintenanceServerPlugin.LOGGER.error(t);
                    throw new ClientMessageException(HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.ticket.error.delTicketsByDate"));
                }
            }
            case "DELETEDTICKETS" -> matchingTickets = connector.findAllTicketsMarkedAsDeleted();
        }
        ArrayList<TicketPreviewEntry> list = new ArrayList<>();
        if (matchingTickets != null)
        {
            // Only the connector's sample tickets become preview entries; the totals come
            // separately from the counts below.
            for (Ticket ticket : matchingTickets.getExemplaryTickets())
            {
                list.add(new TicketPreviewEntry().from(ticket));
            }
        }

        DataCarePreview preview = new DataCarePreview();
        // The count includes bundled tickets: 8 found tickets plus 3 bundled gives 11. A null
        // result counts as 0.
        int entriesCount = matchingTickets == null ? 0 : matchingTickets.getFoundTicketsCount() + matchingTickets.getFoundBundledTicketsCount();
        String previewMsg = null;
        // The message is chosen in this order: nothing found, then bundled tickets present (with a
        // date variant), then by date, then the plain count.
        if (entriesCount == 0)
        {
            previewMsg = HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.ticket.nopreview");
        }
        else if (matchingTickets != null && matchingTickets.getFoundBundledTicketsCount() > 0)
        {
            if (activeSelection.equals("TICKETS_BY_DATE"))
            {
                previewMsg = HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.ticket.preview.date.bundled",
                                                                        Integer.valueOf(matchingTickets.getFoundTicketsCount()),
                                                                        Integer.valueOf(matchingTickets.getFoundBundledTicketsCount()), ticketsBydate);
            }
            else
            {
                previewMsg = HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.ticket.preview.bundled",
                                                                        Integer.valueOf(matchingTickets.getFoundTicketsCount()),
                                                                        Integer.valueOf(matchingTickets.getFoundBundledTicketsCount()));
            }
        }
        else if (activeSelection.equals("TICKETS_BY_DATE"))
        {
            previewMsg = HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.ticket.preview.date", Integer.valueOf(entriesCount), ticketsBydate);
        }
        else
        {
            previewMsg = HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.ticket.preview", Integer.valueOf(entriesCount));
        }
        preview.setPreviewMsg(previewMsg);
        preview.setExamples(list);
        return preview;
    }

    @Override
    public @Nullable GUID executeDelete(HashMap<String, String> parameters) throws ServerDataException
    {
        // The status is registered under a new id before the job is submitted, so the id can be
        // looked up even before the background work starts.
        final GUID taskId = GUID.generateNew();
        DataCareStatusResponseData status = new DataCareStatusResponseData();
        TASK_STATUSES.put(taskId, status);

        // The account is read on the calling thread and reapplied inside the worker through
        // UserAccountScope, so the deletion runs for the same user.
        GUID account = UserManager.getRecoveryEnabledInstance().getCurrentUserAccountID();
        EXECUTOR_SERVICE.submit(() ->
        {
            try (UserAccountScope scope = UserAccountScope.create(account))
            {
                MaintenanceConnector connector = ServerPluginManager.getInstance().getSingleInstance(MaintenanceConnector.class);
                String activeSelection = parameters.getOrDefault("activeSelection", "");
                // Parsing is repeated here because the request is checked again on the worker
                // thread. Input errors are stored in the status instead of thrown, since the
                // caller already holds the task id.
                switch (activeSelection)
                {
                    case "TICKETS_BY_ID" ->
                    {
                        int fromId = -1;
                        try
                        {
                            fromId = Integer.parseInt(Objects.requireNonNull(parameters.get("delTicketsByIDStart")));
                        }
                        catch (Throwable t)
                        {
                            status.setError(HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.ticket.error.delTicketsByIDStart"));
                            // Returning early skips the ID generator reset and setCompleted, so
                            // the status keeps only the error.
                            return;
                        }

                        int toId = fromId;
                        String idEnd = parameters.get("delTicketsByIDEnd");
                        if (idEnd != null && !idEnd.isEmpty())
                        {
                            try
                            {
                                toId = (int)Math.min(Integer.MAX_VALUE, Long.parseLong(idEnd));
                            }
                            catch (Throwable t)
                            {
                                HelpDeskMaintenanceServerPlugin.LOGGER.error(t);
                                status.setError(HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.ticket.error.delTicketsByIDEnd"));
                                return;
                            }
                        }

                        connector.deleteTicketsById(Math.min(fromId, toId), Math.max(fromId, toId));
                    }
                    case "TICKETS_BY_DATE" ->
                    {
                        try
                        {
                            DateFormat formatter = DataCareDateFormat.getDateFormat(ClientLocale.getThreadLocale());
                            Calendar instance = Calendar.getInstance();
                            instance.setTime(formatter.parse(parameters.get("delTicketsByDate")));
                            instance.set(Calendar.HOUR, 23);
                            instance.set(Calendar.MINUTE, 59);
                            instance.set(Calendar.SECOND, 59);
                            connector.deleteTicketsByDate(instance.getTime());
                        }
                        catch (Throwable t)
                        {
                            HelpDeskMaintenanceServerPlugin.LOGGER.error(t);
                            status.setError(HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.ticket.error.delTicketsByDate"));
                            return;
                        }
                    }
                    case "DELETEDTICKETS" -> connector.deleteAllTicketsMarkedAsDeleted();
                }

                // The reset runs after every branch, including an unknown selection that deleted
                // nothing. A failure in it is ignored and does not stop the task from being marked
                // completed.
                try
                {
                    TicketManager.getMaintenance().resetTicketIDGenerator();
                }
                catch (Throwable e)
                {
                    // ignore
                }
                status.setCompleted();

            }
            catch (Throwable e)
            {
                // Any other failure, including one from the connector, is logged and its message
                // stored as the task error.
                HelpDeskMaintenanceServerPlugin.LOGGER.error(e);
                status.setError(e.getMessage());
            }
        });
        // Returned before the deletion has finished; the outcome can only be read from the stored
        // status.
        return taskId;
    }

}
