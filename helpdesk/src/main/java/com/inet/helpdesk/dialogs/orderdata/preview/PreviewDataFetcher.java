/*
 * Loads the ticket steps that a preview panel shows, on a worker thread. run executes the
 * ReaTextPrev query for the ticket, bundle and first step, and turns the rows into StepData
 * according to displayTyp; when needed it then adds the ticket text from the AuftragsText query.
 * Mode "t" keeps one step with the metadata of the lowest ReaID, "r" refines a single step row by
 * row, and any other mode, "b" included, appends a new StepData to the panel's step list for each
 * taken row. setActions and setShowProcessor must be called before run. The result goes back to
 * the panel through setDisplayStep on the Swing event thread.
 */
package com.inet.helpdesk.dialogs.orderdata.preview;

import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.dialogs.AnfragenListe;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Preview Datenbeschaffer
 */
public class PreviewDataFetcher implements Runnable
{
    private int aufNr, bunId, firstStepReaID;
    private String displayTyp;
    /**
     * Volatile so that a setValid(false) from another thread is seen by run, which checks it
     * before each query and between rows to stop early.
     */
    private volatile boolean valid = true;
    private ArrayList<ActionModel> actions;
    private AuftragsPreView parent;
    private HelpDeskClient instance;
    /**
     * Copied into every StepData that run creates, so it only takes effect if set before run
     * starts.
     */
    private boolean showProcessor = false;
    /**
     * The single step for "t" and "r", or the most recently built or text-carrying step for the
     * list modes; getStep hands it to the panel.
     */
    private StepData step = null;

    /**
     * Creates the fetcher.
     * @param client the client
     * @param panel the panel
     * @param aufNr the ticket id
     * @param bunID the bundle id
     * @param firstStepReaID the first REA id
     * @param displayTyp the display type
     */
    public PreviewDataFetcher(HelpDeskClient client, AuftragsPreView panel, int aufNr, int bunID, int firstStepReaID,
            String displayTyp)
    {
        instance = client;
        parent = panel;
        this.aufNr = aufNr;
        bunId = bunID;
        this.firstStepReaID = firstStepReaID;
        this.displayTyp = displayTyp;
    }

    @Override
    public void run()
    {
        // "b" clears the panel's list because the loop appends to it; the other modes start with
        // one fresh step, which the loop replaces for modes other than "t" and "r".
        if ("b".equals(displayTyp))
            parent.getCurrentAufSteps().clear();
        else
        {
            step = new StepData();
            step.setShowProcessor(showProcessor);
        }
        CommandHandler.PreparedStatementWrapper pst = null;
        JJResultSet rs = null;
        // Cancelling here returns before the event-thread callback is scheduled, so neither
        // setDisplayStep nor clearEditors runs.
        if (!valid)
            return;
        try
        {
            boolean foundText = false;
            pst = instance.getCommandHandler().getPreparedStatement("HDS", "ReaTextPrev", 4, false);
            pst.setInt(1, aufNr);
            pst.setInt(2, bunId);
            // The third parameter is 0 when the panel's dialog is an AnfragenListe and -1
            // otherwise.
            pst.setInt(3, (parent.getDisplayDialog() instanceof AnfragenListe) ? 0 : -1);
            pst.setInt(4, firstStepReaID);
            rs = pst.executeQuery();
            if (valid)
                if ("t".equals(displayTyp))
                {
                    while (valid && rs.next())
                    {
                        int reaId = rs.getInt("ReaID");
                        // The step's ReaID starts at -1, so the first row is always taken, and
                        // after that only a smaller ReaID replaces it. For example, rows 12, 15
                        // and 9 end with 9. No content is set here, so foundText stays false and
                        // the ticket text query below fills it.
                        if (step.getReaId() >= 1 && reaId >= step.getReaId())
                            continue;
                        step.setProducer(rs.getString("DisplayName"));
                        step.setTime(rs.getTimestamp("EndZeit"));
                        ActionModel aktion = instance.getDataCache().getAction(rs.getInt("AktID"));
                        step.setAction(aktion);
                        step.setReaId(rs.getInt("ReaID"));
                    }
                }
                else
                {
                    // Schritt durchgehen (Schrittnummer oder Text)
                    while (valid && rs.next())
                    {
                        int aktid = rs.getInt("AktID");
                        int reaid = rs.getInt("ReaID");
                        // Only rows whose action is 4 or appears in the list from setActions are
                        // considered at all.
                        if (isValidAction(aktid))
                        {
                            String text = rs.getString("was");
                            text = (text != null) ? text : "";
                            boolean html = (rs.getInt("ishtml") != 0);
                            ActionModel aktion = instance.getDataCache().getAction(aktid);
                            // This one check decides both whether the row is taken and whether
                            // Description replaces the text.
                            boolean containsContent = UtilSpellAndEditor.contentAvailable(text, html, true,
                                    1);
                            // In an AnfragenListe a row is taken even without content, and its
                            // Description is used as text instead. For "b" the first step is taken
                            // too, since it gets the ticket text below.
                            boolean taken = (parent.getDisplayDialog() instanceof AnfragenListe) || containsContent
                                    || ("b".equals(displayTyp) && reaid == firstStepReaID);
                            if (taken)
                            {
                                if (!"r".equals(displayTyp))
                                {
                                    step = new StepData();
                                    step.setShowProcessor(showProcessor);
                                    parent.getCurrentAufSteps().add(step);
                                }
                                // In "r" mode, once a text has been found, only a row with a
                                // higher ReaID than the kept one overwrites it. In the other modes
                                // the step was just created, so it is always filled.
                                if (reaid > step.getReaId() || !foundText || !"r".equals(displayTyp))
                                {
                                    step.setAction(aktion);
                                    step.setProducer(rs.getString("DisplayName"));
                                    step.setTime(rs.getTimestamp("EndZeit"));
                                    if (!containsContent)
                                    {
                                        text = rs.getString("Description");
                                        text = (text != null) ? text : "";
                                        html = false;
                                    }
                                    step.setContent(text);
                                    step.setHtml(html);
                                    step.setReaId(reaid);
                                    // The check runs on the final text, so a Description that has
                                    // content also counts as found text.
                                    foundText = foundText
                                            || UtilSpellAndEditor.contentAvailable(text, html, true,
                                                    1);
                                }
                                // A taken row with action 4 ends the scan, and rows after it are
                                // never read.
                                if (aktion.getActionId() == 4)
                                    break;
                            }
                            else if (!foundText && "r".equals(displayTyp))
                            {
                                step.setAction(aktion);
                                step.setProducer(rs.getString("DisplayName"));
                                step.setTime(rs.getTimestamp("EndZeit"));
                                step.setReaId(reaid);
                            }
                            // A row produced in another ticket marks the current step as a bundle
                            // step, which toString shows with a suffix. For "r" this is the shared step.
                            if (rs.getInt("OrgBunID") != aufNr && (taken || "r".equals(displayTyp)))
                            {
                                step.setBelongsToTicket(
                                        StepData.BUNDLE_STEP_TYPE.FORIGN_STEP);
                            }
                        }
                    }
                }
            // The first query's objects are closed here because the same variables are reused for
            // the second query.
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
            // The ticket text is loaded when no row produced text, and always in "b" mode, where
            // it belongs to the first step.
            if (valid)
                if (!foundText || "b".equals(displayTyp))
                {
                    pst = instance.getCommandHandler().getPreparedStatement("HDS", "AuftragsText", 1, false);
                    pst.setInt(1, aufNr);
                    rs = pst.executeQuery();
                    rs.next();
                    if ("b".equals(displayTyp))
                    {
                        Vector<StepData> currentAufSteps = parent.getCurrentAufSteps();
                        // Scanning backwards without a break leaves step on the lowest-index
                        // match. If nothing matches, step keeps the last step built in the loop,
                        // and a new step outside the list is created only when the loop built
                        // none.
                        for (int i = currentAufSteps.size() - 1; i >= 0; i--)
                        {
                            StepData testStep = currentAufSteps.elementAt(i);
                            if (testStep.getReaId() == firstStepReaID)
                            {
                                step = testStep;
                            }
                        }
                        if (step == null)
                        {
                            step = new StepData();
                            step.setShowProcessor(showProcessor);
                        }
                    }
                    // The ticket text overwrites any content the chosen step already had.
                    step.setContent(rs.getString("Auftrag"));
                    step.setHtml((rs.getInt("ishtml") != 0));
                }
            if (valid)
                instance.noticeTicketShow(aufNr);
        }
        catch (Exception e)
        {
            HelpDeskClient.stacktraceOut(e, "AuftragsPreView", instance);
        }
        finally
        {
            // This closes whichever query is current at this point; failures on close, including
            // on a null reference, are ignored.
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
        // Panel updates happen on the event thread. A fetch that was cancelled after the query
        // clears the editors instead of showing its step.
        javax.swing.SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (valid)
                    parent.setDisplayStep(PreviewDataFetcher.this);
                else
                    parent.clearEditors();
            }
        });
    }

    /**
     * @return true, if this step is still valid
     */
    public boolean isValid()
    {
        return valid;
    }

    /**
     * Set the valid state.
     * @param valid the valid state
     */
    public void setValid(boolean valid)
    {
        this.valid = valid;
    }

    /**
     * Set the actions.
     * @param data the actions
     */
    public void setActions(ArrayList<ActionModel> data)
    {
        actions = data;
    }

    /**
     * Check if an action is valid.
     * @param aktID the action id
     * @return true, if the action id is valid
     */
    private boolean isValidAction(int aktID)
    {
        // Action 4 is always accepted; any other id is looked up linearly in the list from
        // setActions, which must be set before run reaches this point.
        if (aktID == 4)
            return true;
        for (int i = 0; i < actions.size(); i++)
        {
            if (actions.get(i).getActionId() == aktID)
                return true;
        }
        return false;
    }

    public StepData getStep()
    {
        return step;
    }

    public void setShowProcessor(boolean showProcessor)
    {
        this.showProcessor = showProcessor;
    }
}
