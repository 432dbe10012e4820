/*
 * Static helpers that read a ticket's R-E-A steps into TicketValues. loadSteps runs the query and
 * wraps each row as a ReaStep with a filter flag. loadData appends all steps and picks a deadline
 * reference date. refreshData merges a reload into an already filled list, updating the text of
 * known steps and inserting new ones by ReaID. findStep serves the merge as a linear lookup by
 * ReaID.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.util.ArrayList;

public class HistoryDataFetcher
{
    /**
     * Normal R-E-A query name for {@link CommandHandler}.
     */
    final static String NORMAL_REA_QUERY = "AdminEditRea";

    /**
     * Bündelticket R-E-A query name for {@link CommandHandler}.
     */
    final static String BUENDEL_REA_QUERY = "AdminEditReaBun";

    public static void refreshData(TicketValues config)
    {
        ArrayList<StepWrapper> steps = loadSteps(config);

        // check if the same step is loaded
        for (int i = steps.size() - 1; i >= 0; i--)
        {
            ReaStep step = steps.get(i).getStep();
            ReaStep copy = findStep(step.getReaId(), config);
            if (copy != null)
            {
                steps.remove(i);
                // For action 4 the existing step is kept unchanged. Every other matched step takes
                // the reloaded text and html flag.
                if (copy.getAktion().getActionId() != 4)
                {
                    // refresh text and html flag of the existing step
                    copy.setWas(step.getWas());
                    copy.setHtml(step.isHtml());
                }

            }
        }

        // search position to insert step.
        for (int i = 0; i < steps.size(); i++)
        {
            ReaStep step = steps.get(i).getStep();
            // The existing list is treated as descending by ReaID, and each new step goes in
            // before the first step with a smaller ReaID. For example, with 30, 20 and 10 listed,
            // a new 25 is inserted at index 1.
            for (int n = 0; n < config.getStepCount(); n++)
            {
                ReaStep historyStep = config.getStepAt(n).getStep();
                if (historyStep.getReaId() >= step.getReaId())
                    continue;
                config.addStep(n, steps.get(i));
                // New expandable steps are shown expanded.
                if (step.isExpandable())
                    step.setExpand(true);
                break;
            }
        }

    }

    /**
     * Get the {@link ReaStep} by the given id.
     * @param key {@linkplain ReaStep#getReaId()} value needed.
     * @return {@link ReaStep} found
     */
    public static ReaStep findStep(int key, TicketValues config)
    {
        // Linear scan; returns the first step with this ReaID, or null when none matches.
        for (int n = 0; n < config.getStepCount(); n++)
        {
            ReaStep historyStep = config.getStepAt(n).getStep();
            if (historyStep.getReaId() == key)
                return historyStep;
        }
        return null;
    }

    /**
     * Beschaffet die Daten für den Bearbeitungsdialog.
     */

    public static void loadData(TicketValues config)
    {
        ArrayList<StepWrapper> steps = loadSteps(config);
        ReaStep lastStep = null;

        for (StepWrapper internStep : steps)
        {
            ReaStep step = internStep.getStep();
            int actionKey = step.getAktion().getActionId();

            // set references dates for deadlines
            if ((step.getFilterFlag() & 1) == 0)
            {
                // Action 5 always sets the date. With client option 128 set, action -2 does too,
                // and so does action -12 when the previous own step's resulting status id is above
                // 299. A later match overwrites an earlier one.
                if (actionKey == 5 || (config.getClientInstance()
                        .isOptionSet(128) && (actionKey == -2
                                || actionKey == -12 && (lastStep != null
                                        && lastStep.getAktion().getResultingStatus().getStatusId() > 299))))
                {
                    config.setDeadlineReferenzDate(step.getVon());
                }
                lastStep = step;
            }

            config.addStep(internStep);
        }

        // set deadline default value
        if (config.getDeadlineReferenzDate() == null && config.getStepCount() > 0)
            config.setDeadlineReferenzDate(config.getStepAt(0).getStep().getVon());
    }

    /**
     * Load all r-e-a steps of a ticket or bundle ticket.
     * @param config ticket values
     * @return step wrapper list
     */
    private static ArrayList<StepWrapper> loadSteps(TicketValues config)
    {
        ArrayList<StepWrapper> ticketSteps = new ArrayList<StepWrapper>();
        CommandHandler.PreparedStatementWrapper pst = null;
        ResultSet rs = null;
        CachedDataDisposer cache = config.getClientInstance().getDataCache();
        try
        {
            // A master ticket uses AdminEditRea, any other ticket AdminEditReaBun; both take the
            // ticket id as BunID.
            pst = config.getClientInstance().getCommandHandler()
                    .getPreparedStatement("HDS", config.getTicketStateData().isMasterTicket()
                            ? NORMAL_REA_QUERY : BUENDEL_REA_QUERY, 1, false);
            // set value for the bundle or ticket as selector!
            pst.setObject("BunID", config.getTicketId());

            rs = pst.executeQuery();
            // Reading stops as soon as config reports it is no longer usable, and the steps read
            // so far are returned.
            while (config.isUseable() && rs.next())
            {
                int refID = rs.getInt("ReaID");
                String reaText = rs.getString("was");
                boolean html = (rs.getInt("ishtml") != 0);
                boolean attachment = rs.getInt("AttAufID") > 0;
                ActionModel aktion = cache.getAction(rs.getInt("AktID"));
                int orgID = rs.getInt("OrgBunID");

                // skip notes that were made in another ticket
                if (aktion.getActionId() == 4 && orgID != config.getTicketId())
                    continue;

                // A step is expandable unless its action id is listed in NON_EXPANDABLES.
                boolean aktExpandable = UtilFunctions.isOnPosition(aktion.getActionId(),
                        Auftragsbearbeitung.NON_EXPANDABLES) == -1;
                HelpDeskDialog hdDlg = null;
                if (config.getTicketDialog() != null)
                    hdDlg = config.getTicketDialog().getHdDialog();
                String displayname = rs.getString("DisplayName");
                ReaStep step = new ReaStep(config.getClientInstance(), hdDlg, refID, rs.getString("Description"), reaText, html,
                        aktExpandable, false, aktion, null, rs.getTimestamp("StartZeit"), rs.getTimestamp("EndZeit"),
                        displayname, rs.getString("EmailIn"), rs.getString("EmailAn"), rs.getString("EmailCC"),
                        rs.getString("EmailBCC"), rs.getInt("RessID"), null);
                step.setFilterFlag(getFlag(aktion.getActionId(), config.getTicketId(), orgID));
                ticketSteps.add(new StepWrapper(step, attachment));
            }
        }
        catch (Exception er)
        {
            // On an error the exception is logged and the steps collected so far are still
            // returned.
            HelpDeskClient.stacktraceOut(er, "Auftragsbearbeitung", config.getClientInstance());
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (Throwable t)
            {
            }
            try
            {
                pst.close();
            }
            catch (Throwable t)
            {
            }
        }
        return ticketSteps;
    }

    /**
     * Get the filter flag.
     * @param aktid
     * @param bunid
     * @param produceBunID
     * @return bitmask with filter flag
     */
    private static int getFlag(int aktid, int bunid, int produceBunID)
    {
        // Bit value 2 is set when the action is not listed in KEIN_TEXT, and bit value 1 when the
        // producing ticket differs. For example, a listed action produced in ticket 90 and shown
        // in ticket 100 gives 1.
        int retval = (UtilFunctions.isOnPosition(aktid, Auftragsbearbeitung.KEIN_TEXT) != -1) ? 0
                : 2;
        if (bunid != produceBunID)
            retval += 1;
        return retval;
    }
}
