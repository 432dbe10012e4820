/*
 * Loads a ticket's reactions as ReaStep objects, each wrapped with an attachment flag, and fills
 * the TicketValues history with them. loadData appends every step in query order and derives the
 * deadline reference date. refreshData reloads, updates the text of steps already shown and
 * inserts unknown ones before the first older history step, which depends on the history being
 * ordered by descending ReaID. getFlag gives each step a filter flag: bit 1 marks a step produced
 * by another ticket and value 2 marks an action outside KEIN_TEXT. Loading stops early once the
 * config is no longer useable.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.util.ArrayList;

public class HistoryDataFetcher
{
    /**
     * Used when the ticket is a master ticket; the other statement is used otherwise.
     */
    final static String NORMAL_REA_QUERY = "AdminEditRea";
    final static String BUENDEL_REA_QUERY = "AdminEditReaBun";

    /**
     * reloads the steps and merges new ones into the history
     */
    public static void refreshData( TicketValues config )
    {
        ArrayList<StepWrapper> steps = loadSteps(config);

        // check for new steps
        for (int i=steps.size( )-1; i>=0; i--)
        {
            // The loop runs backwards so removing known steps does not shift the indices still to
            // be visited.
            ReaStep step = steps.get(i).getStep();
            ReaStep copy = findStep(step.getReaId(), config);
            if (copy != null)
            { // step is already in our list
                steps.remove(i);
                // Known steps with action 4 keep their current text; all others take the reloaded
                // text and html flag.
                if (copy.getAktion().getActionId() != 4)
                {   // update static text of steps
                    copy.setWas(step.getWas());
                    copy.setHtml(step.isHtml( ));
                }
            }
        }

        // insert new steps
        for (int i = 0; i < steps.size(); i++)
        {
            ReaStep step = steps.get(i).getStep();
            // A new step goes before the first history step with a smaller ReaID; with history 30,
            // 20, 10, step 25 is inserted at index 1. If no history step is older, the step is not
            // inserted.
            for (int n = 0; n < config.getStepCount(); n++)
            {
                ReaStep historyStep = config.getStepAt(n).getStep();
                if (historyStep.getReaId() >= step.getReaId()) { /* history step is not older, keep searching */ }
                else
                {
                    config.addStep(n, steps.get(i));
                    // Inserted expandable steps are shown expanded.
                    if (step.isExpandable( ) ) step.setExpand(true);
                    break;
                }
            }
        }
    }

    /**
     * Linear search of the history by ReaID; null when absent.
     */
    public static ReaStep findStep( int key, TicketValues config )
    {
        for (int n=0; n<config.getStepCount(); n++)
        {
            ReaStep historyStep = config.getStepAt(n).getStep();
            if (historyStep.getReaId() == key) return historyStep;
        }
        return null;
    }

    public static void loadData(TicketValues config)
    {
        ArrayList<StepWrapper> steps = loadSteps(config);

        ReaStep lastStep = null;
        for( StepWrapper internStep: steps )
        {
            ReaStep step = internStep.getStep();
            int actionKey = step.getAktion().getActionId();

            // Only steps from this ticket (flag bit 1 clear) can set the deadline reference or
            // become lastStep.
            if ((step.getFilterFlag() & 1) == 0)
            {
                // Action 5 always qualifies; with option 128 set, action -2 does too, and -12 does
                // when the previous own step's resulting status ID is above 299. A later match
                // overwrites an earlier one, so the last qualifying step wins.
                if (actionKey == 5
                        || (config.getClientInstance( ).isOptionSet(128)
                            && (actionKey == -2
                                || actionKey==-12 && lastStep != null && lastStep.getAktion().getResultingStatus().getStatusId()>299)))
                { // reference date for the deadline calculation
                    config.setDeadlineReferenzDate( step.getVon( ) );
                }
                lastStep = step;
            }
            // Every step is added, whatever its flag.
            config.addStep(internStep);
        }

        // Without a qualifying step, the start time of the first history step is used.
        if (config.getDeadlineReferenzDate( ) == null
            && config.getStepCount( ) > 0) config.setDeadlineReferenzDate( config.getStepAt(0).getStep().getVon( ) );
    }

    /**
     * loads all reactions into the returned array
     * @param config the current configuration of the current ticket
     */
    private static ArrayList<StepWrapper> loadSteps(TicketValues config)
    {
        // On an exception the error is reported and the steps read so far are returned.
        ArrayList<StepWrapper> ticketSteps = new ArrayList<StepWrapper>();
        CommandHandler.PreparedStatementWrapper pst = null;
        ResultSet rs = null;
        CachedDataDisposer cache = config.getClientInstance().getDataCache();
        try {
            pst = config.getClientInstance().getCommandHandler().getPreparedStatement("HDS", config.getTicketStateData().isMasterTicket() ? NORMAL_REA_QUERY : BUENDEL_REA_QUERY, 1, false);
            // The single parameter is bound by name to the ticket ID.
            pst.setObject("BunID", config.getTicketId());
            rs = pst.executeQuery();

            while (config.isUseable() && rs.next())
            {
                int refID = rs.getInt("ReaID");
                String reaText = rs.getString("was");
                boolean html = rs.getInt("ishtml") != 0;
                // A positive AttAufID marks the step as having an attachment.
                boolean attachment = rs.getInt("AttAufID") > 0;
                ActionModel aktion = cache.getAction(rs.getInt("AktID"));
                int orgID = rs.getInt("OrgBunID");

                // For a master ticket, rows from other tickets whose action is in
                // SLAVE_TICKET_INTERNAL are dropped.
                if( config.getTicketStateData().isMasterTicket() && orgID != config.getTicketId() )
                { // skip internal steps of slave tickets
                    if( UtilFunctions.isOnPosition( aktion.getActionId(), Actions.SLAVE_TICKET_INTERNAL ) != -1 )
                        continue;
                }
                // A step is expandable unless its action is in NON_EXPANDABLES.
                boolean aktExpandable = UtilFunctions.isOnPosition(aktion.getActionId(), Auftragsbearbeitung.NON_EXPANDABLES) == -1;

                // hdDlg stays null when there is no ticket dialog.
                HelpDeskDialog hdDlg = null;
                if( config.getTicketDialog() != null )
                    hdDlg = config.getTicketDialog().getHdDialog();
                ReaStep step = new ReaStep(config.getClientInstance(),
                                           hdDlg,
                                           refID,
                                           rs.getString("Description"),
                                           reaText,
                                           html,
                                           aktExpandable,
                                           false,
                                           aktion,
                                           null,
                                           rs.getTimestamp("StartZeit"),
                                           rs.getTimestamp("EndZeit"),
                                           rs.getString("DisplayName"),
                                           rs.getString("EmailIn"),
                                           rs.getString("EmailAn"),
                                           rs.getString("EmailCC"),
                                           rs.getString("EmailBCC"),
                                           rs.getInt("RessID"));
                step.setFilterFlag(getFlag(aktion.getActionId(), config.getTicketId(), orgID));

                ticketSteps.add(new StepWrapper(step, attachment));
            }
        } catch (Exception er)
        {
            HelpDeskClient.stacktraceOut(er, "Auftragsbearbeitung", config.getClientInstance());
        } finally
        {
            // Errors while closing, including on null objects, are ignored.
            try{ rs.close(); }catch(Throwable th){}
            try{ pst.close(); }catch(Throwable th){}
        }

        return ticketSteps;
    }

    // 0 = default
    // 1 = ausgeblendet
    private static int getFlag( int aktid, int bunid, int produceBunID )
    {
        // An action in KEIN_TEXT from the same ticket gives 0; an action outside it from another
        // ticket gives 2 + 1 = 3.
        int retval = UtilFunctions.isOnPosition(aktid, Auftragsbearbeitung.KEIN_TEXT ) != -1 ? 0: 2;
        if( bunid != produceBunID )
            retval += 1 ;
        return retval;
    }
}
