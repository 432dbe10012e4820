/*
 * Loads the preview data of one ticket on a worker thread, first reading its reactions through the
 * "ReaTextPrev" statement and then, when needed, the ticket text through "AuftragsText". The
 * display type picks the mode: "t" keeps one step for the lowest reaction ID, "r" keeps one step
 * that gathers the reaction with content, and other types (including "b") append one StepData per
 * kept reaction to the parent's step list. The volatile valid flag lets another thread cancel the
 * fetch between rows. The result goes back on the Swing event thread through setDisplayStep, or
 * the editors are cleared if the fetch was cancelled.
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

public class PreviewDataFetcher implements Runnable
{
    /**
     * aufNr, bunId and firstStepReaID are the three parameters of the reaction query; aufNr is
     * also compared with OrgBunID, and firstStepReaID picks the step that receives the ticket text
     * in "b" mode.
     */
    private int aufNr, bunId, firstStepReaID;
    private String displayTyp;
    /**
     * Volatile so that a cancel from another thread is seen by the row loops and by the
     * event-thread callback.
     */
    private volatile boolean valid = true;
    /**
     * Filter for isValidAction; it must be set before run for any display type other than "t".
     */
    private ArrayList<ActionModel> actions;
    private AuftragsPreView parent;
    private HelpDeskClient instance;
    private boolean showProcessor = false;
    /**
     * The step handed to the parent through getStep; in "b" mode it stays null unless the ticket
     * text query runs.
     */
    private StepData step = null;

    /**
     * init some neccessary object members
     */
    public PreviewDataFetcher( HelpDeskClient instance, AuftragsPreView parent, int aufNr, int bunId,
                               int firstStepReaID, String displayTyp)
    {
        this.instance = instance;
        this.parent = parent;
        this.aufNr = aufNr;
        this.bunId = bunId;
        this.firstStepReaID = firstStepReaID;
        this.displayTyp = displayTyp;
    }


    @Override
    public void run()
    {
        // "b" rebuilds the parent's step list from empty, while the other types start with one
        // fresh step that copies the processor flag.
        if("b".equals(displayTyp))
            parent.getCurrentAufSteps( ).clear();
        else
        {
            step = new StepData( );
            step.setShowProcessor(showProcessor);
        }
        CommandHandler.PreparedStatementWrapper pst = null;
        JJResultSet rs = null;

        // A fetch cancelled before the query returns without scheduling the callback, so the
        // editors are left untouched.
        if(!valid) return;

        try
        {
            // Set once a kept step has real content; in "r" mode it limits later overwrites, and
            // it decides whether the ticket text query is needed.
            boolean foundText = false;
            // Status
            pst = instance.getCommandHandler().getPreparedStatement("HDS", "ReaTextPrev", 3, false);
            pst.setInt(1, aufNr);
            pst.setInt(2, bunId);
            pst.setInt(3, firstStepReaID);
            rs = pst.executeQuery();

            if( valid )
            {
                if( "t".equals(displayTyp) )// calc status for only one action
                {
                    while(valid && rs.next())
                    {
                        int reaId = rs.getInt("ReaID");
                        // A ReaId below 1 means no row has been taken yet; after that only a
                        // smaller ID replaces it, so rows 12, 7, 9 end with 7.
                        if (step.getReaId() < 1 || reaId < step.getReaId())
                        {
                            step.setProducer( rs.getString("DisplayName") );
                            step.setTime( rs.getTimestamp("EndZeit") );
                            ActionModel aktion = instance.getDataCache().getAction(rs.getInt("AktID")) ;
                            step.setAction( aktion);
                            step.setReaId( rs.getInt("ReaID") );
                        }
                    }
                } else // calc status for more than one action
                {
                    while(valid && rs.next())
                    {
                        int aktid = rs.getInt("AktID");
                        int reaid = rs.getInt("ReaID");
                        // Rows whose action is not in the action list are ignored; action 4 always
                        // passes.
                        if (isValidAction(aktid))
                        {
                            String text = rs.getString("was");
                            text = (text != null ? text : "");
                            boolean html = rs.getInt("ishtml") != 0;
                            ActionModel aktion = instance.getDataCache().getAction(aktid);
                            boolean containsContent = UtilSpellAndEditor.contentAvailable(text, html, true, 4);
                            // A row is kept when the display dialog is an AnfragenListe, or when
                            // its text has content.
                            boolean taken = parent.getDisplayDialog() instanceof AnfragenListe || containsContent;
                            if( taken )
                            {
                                // Outside "r" mode, each kept row gets its own step, added to the
                                // parent's list.
                                if( !"r".equals(displayTyp) )
                                {
                                    step = new StepData( );
                                    step.setShowProcessor(showProcessor);
                                    parent.getCurrentAufSteps().add(step);
                                }
                                // In "r" mode the single step is overwritten only by a newer ReaID
                                // or while no text is found; e.g. kept rows 5 (with text), 3, 8
                                // leave 8.
                                if(reaid > step.getReaId() || !foundText || !"r".equals(displayTyp) )
                                {
                                    step.setAction(aktion);
                                    step.setProducer(rs.getString("DisplayName"));
                                    step.setTime(rs.getTimestamp("EndZeit"));
                                    // A row kept only because of the dialog type shows its
                                    // Description as plain text instead of the empty reaction
                                    // text.
                                    if( !containsContent )
                                    {
                                        text = rs.getString("Description");
                                        text = text != null ? text : "";
                                        html = false;
                                    }
                                    step.setContent( text );
                                    step.setHtml(html);
                                    step.setReaId(reaid);
                                    foundText = foundText || UtilSpellAndEditor.contentAvailable(text, html, true, 4);
                                }
                                // Action 4 ends the scan once its row has been stored.
                                if( aktion.getActionId() == 4)
                                    break;
                            }
                            else if( !foundText && "r".equals(displayTyp) )
                            {
                                // In "r" mode a row without content still fills the step's
                                // metadata until some text has been found.
                                step.setAction(aktion);
                                step.setProducer(rs.getString("DisplayName"));
                                step.setTime(rs.getTimestamp("EndZeit"));
                                step.setReaId(reaid);
                            }
                            // Reactions whose OrgBunID differs from this ticket are marked as
                            // foreign steps.
                            if( rs.getInt("OrgBunID") != aufNr && (taken || "r".equals(displayTyp)) )
                                step.setBelongsToTicket( StepData.BUNDLE_STEP_TYPE.FORIGN_STEP );
                        }
                    }
                }
            }
            // Closed here because both variables are reused for the second query; the finally
            // block closes again, ignoring errors.
            try
            { rs.close(); } catch(Throwable th){}
            try
            { pst.close(); } catch(Throwable th){}

            // Auftragstext
            if( valid && (!foundText || "b".equals(displayTyp) ) )
            {
                // Runs when no reaction gave text, or always in "b" mode.
                pst = instance.getCommandHandler().getPreparedStatement("HDS",
                        "AuftragsText", 1, false);
                pst.setInt(1, aufNr);
                rs = pst.executeQuery();
                rs.next();
                if("b".equals(displayTyp))
                {
                    Vector<StepData> currentAufSteps = parent.getCurrentAufSteps();
                    // Walking backwards means the lowest index with a matching ReaID is the last
                    // assignment and wins.
                    for (int i=currentAufSteps.size()-1; i>=0; i--)
                    {
                        StepData testStep = currentAufSteps.elementAt(i);
                        if (testStep.getReaId() == firstStepReaID) step = testStep;
                    }
                    // If no listed step matches firstStepReaID, the text goes to a new step that
                    // is not in the parent's list.
                    if (step == null)
                    {
                        step = new StepData( );
                        step.setShowProcessor(showProcessor);
                    }
                }
                step.setContent( rs.getString("Auftrag"));
                step.setHtml( rs.getInt("ishtml") != 0 );
            }

            if( valid ) instance.noticeTicketShow(aufNr);
        } catch(Exception e)
        {
            // Errors are only reported; the callback below still runs.
            HelpDeskClient.stacktraceOut( e, "AuftragsPreView", instance);
        } finally
        {
            try
            { rs.close(); } catch(Throwable th){}
            try
            { pst.close(); } catch(Throwable th){}
        }

        // valid is checked again on the event thread because the fetch may have been cancelled
        // after the queries finished.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                if (valid) {
                    parent.setDisplayStep( PreviewDataFetcher.this );
                } else
                    parent.clearEditors();
            }
        });
    }

    public boolean isValid()
    { return valid; }

    /**
     * Passing false cancels the fetch.
     */
    public void setValid( boolean valid )
    { this.valid = valid; }

    public void setActions(ArrayList<ActionModel> actions)
    { this.actions = actions; }

    /**
     * Linear search over the action list, with action 4 accepted without looking.
     */
    private boolean isValidAction(int aktID)
    {
        if (aktID == 4) return true;
        for (int i = 0; i < actions.size(); i++)
            if (actions.get(i).getActionId() == aktID) return true;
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
