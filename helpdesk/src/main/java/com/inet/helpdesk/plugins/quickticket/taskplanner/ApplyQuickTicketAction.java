/*
 * Applies one stored quick-ticket to each ticket ID in a fixed list, as a task-planner result
 * action. For every ID, `handle` loads the ticket, skips it with a recorded error if it no longer
 * exists or is a slave in a bundle, and fetches the quick-ticket again by its GUID. Before
 * applying, the quick-ticket's inquiry text is merged with the ticket's current inquiry text. The
 * task ID is attached as extra REA-step data during the apply call. Errors are collected per
 * ticket so the remaining tickets are still processed, and they are thrown as one combined
 * exception at the end.
 */
package com.inet.helpdesk.plugins.quickticket.taskplanner;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableActionDataVO;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableQuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.api.MutableApplicableActionData;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerUtils;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * This {@link ResultAction} applies {@linkplain QuickTicketVO quick-ticket} with specific data.
 */
public class ApplyQuickTicketAction extends ResultAction {

    /** Property key of the ticket ID. */
    public static final String TICKET_ID = "TICKET_ID";


    /**
     * Tickets the quick-ticket is applied to, handled in list order; an empty list reaches
     * progress 100 without touching any ticket.
     */
    private final List<Integer> ticketIds;

    /**
     * Looked up anew for each ticket, so a quick-ticket removed while the loop runs is reported
     * for each remaining ticket.
     */
    private final GUID quickticketid;

    /**
     * May be null; it is stored in the REA-step field for the task-planner task ID while the
     * quick-ticket is applied.
     */
    private GUID taskID;

    /**
     * Creates action for specific API.
     * 
     * @param quickticketid
     * @param ticketIds
     * @param taskID ID of task, where the action belongs to.
     *          If it is <code>null</code>, the action has no association to a task.
     */
    public ApplyQuickTicketAction( final List<Integer> ticketIds, GUID quickticketid, @Nullable final GUID taskID ) {
        this.quickticketid = quickticketid;
        this.ticketIds = ticketIds;
        this.taskID = taskID;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void handle( List<JobResultContainer> results ) throws TaskExecutionException {
        setProgress( 0 );

        // Holds one exception per failed ticket instead of throwing at once, so one bad ticket
        // does not stop the others.
        List<Exception> toThrow = new ArrayList<>();
        for( Integer ticketId : ticketIds ) {
            TicketVO ticket = TicketManager.getReaderForSystem().getTicket( ticketId );
            if( ticket == null ) {
                toThrow.add( new TaskExecutionException( -1, //
                                                         QuickTicketServerPlugin.MSG.getMsg( "Error.TicketNoLongerExists", ticketId + "", String.valueOf( quickticketid ) ), //
                                                         new IllegalStateException(),//
                                                         new Object[0] ) );
                continue;
            } else if( ticket.isSlaveInBundle() ) {
                // Tickets that are slaves in a bundle are not modified; they only add an error.
                toThrow.add( new TaskExecutionException( -1, //
                                                         QuickTicketServerPlugin.MSG.getMsg( "Error.TicketIsSlave", ticketId + "", String.valueOf( quickticketid ) ), //
                                                         new IllegalStateException(),//
                                                         new Object[0] ) );
                continue;
            }

            QuickTicketManager qtManager = getQuickTicketManagerInstance();
            QuickTicketVO quickTicket = qtManager.getQuickTicket( quickticketid );
            if( quickTicket == null ) {
                toThrow.add( new TaskExecutionException( -1, //
                                                         QuickTicketServerPlugin.MSG.getMsg( "Error.QTNoLongerExists", String.valueOf( quickticketid ) ), //
                                                         new IllegalStateException(),//
                                                         new Object[0] ) );
                continue;
            }

            // The ticket's initial REA step is where the current inquiry text is read from. For
            // example, with an edit-inquiry-text first action, its text is combined with that
            // step's text.
            ApplicableQuickTicketVO aQTVO = updateQuickTicketInquiryTextIfPresent( quickTicket.toApplicable(), ticket.getInitialReaStepID() );
            // Try-with-resources creates the additional REA-step data carrying the task ID just
            // for the apply call. It closes that data when the block ends, also when
            // `applyQuickTicket` throws.
            try (WithAdditionalReaStepData addReaStepData = WithAdditionalReaStepData.create( ReaStepVO.FIELD_TASKPLANNER_TASKID, taskID );) {
                qtManager.applyQuickTicket( ticketId, aQTVO );
            } catch( Exception e ) {
                // Task execution exceptions are kept unchanged; any other exception is wrapped
                // below with a localized message.
                if( e instanceof TaskExecutionException ) {
                    toThrow.add( (TaskExecutionException)e );
                } else {
                    // wrap other exception
                    Throwable th = e.getCause();
                    if( th == null ) {
                        th = e;
                    }
                    toThrow.add( new TaskExecutionException( -1, //
                                                             QuickTicketServerPlugin.MSG.getMsg( "Error.CannotApplyQT", quickTicket.getQuickTicketName(), th.getMessage() ),//
                                                             th,//
                                                             new Object[0] ) );
                    continue;
                }
            }
        }

        // Thrown only after all tickets were tried; in that case progress stays at 0 and never
        // reaches 100.
        if( toThrow.size() > 0 ) {
            throw HDTaskPlannerUtils.combinedException( toThrow );
        }

        setProgress( 100 );
    }

    /**
     * If the {@linkplain QuickTicketVO#getActionsData() first action} is the action for editing the inquiry text (action ID -22), this method adds original inquiry text
     * to final (updated) REA step text.
     * 
     * @param aQTVO
     * @param ticketInquiryReaStepID
     * @return <code>aQTVO</code> if nothing was changed, new updated instance otherwise
     */
    private ApplicableQuickTicketVO updateQuickTicketInquiryTextIfPresent( ApplicableQuickTicketVO aQTVO, int ticketInquiryReaStepID ) {
        // Only the first entry is checked, matching the order in which the edit-inquiry-text
        // action is placed first when a quick-ticket is built.
        List<ApplicableActionDataVO> actionsData = aQTVO.getActionsData();
        if( !actionsData.isEmpty() ) {
            ApplicableActionDataVO firstAction = actionsData.get( 0 );
            // The edit-REA-step-text action is compared by its unique ID, which is resolved
            // through the action manager on every call.
            String editStepTextUniqueActionID = ActionManager.getInstance().get( Actions.AKTION_EDIT_REASTEP_TEXT ).getUniqueID();
            if( Objects.equals( firstAction.getUniqueActionID(), editStepTextUniqueActionID ) ) {

                ReaStepTextVO originalInquiryText = TicketManager.getReaderForSystem().getReaStepText( ticketInquiryReaStepID );
                // The combined text replaces the quick-ticket's text, so applying keeps the
                // ticket's original inquiry instead of overwriting it.
                ReaStepTextVO updatedQtText = ReaStepTextVO.concatenateOriginalInitialTextWithNewOne( firstAction.getReaStepText(), originalInquiryText );

                MutableApplicableActionData mutableFirstAction = firstAction.toMutable();
                mutableFirstAction.setReaStepText( updatedQtText );

                // Copies the list before replacing entry 0, so the list obtained from `aQTVO` is
                // left unchanged.
                actionsData = new ArrayList<>( actionsData );
                actionsData.set( 0, mutableFirstAction.toImmutable() );
                // ID, ticket data and extension arguments are reused; only the actions list
                // differs from the input.
                return ApplicableQuickTicketVO.create( aQTVO.getID(), aQTVO.getTicketData(), aQTVO.getExtensionArguments(), actionsData );
            }
        }
        return aQTVO;
    }


    /**
     * Gets instance of {@linkplain QuickTicketManager quick-ticket manager} (the query for {@link ServerPluginManager} is done only on demand).
     * 
     * @return
     */
    protected QuickTicketManager getQuickTicketManagerInstance() {
        // Resolved on every call and not cached, so `handle` asks the plugin manager once per
        // ticket.
        return ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );
    }
}
