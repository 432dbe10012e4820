package com.inet.helpdesk.plugins.ticketprocess.server.api;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.TicketProcessManagerImpl;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * An action defining a transition between two activities of a process
 */
@JsonData
public class ActivityTransitionAction extends ActionVO {

    private ActivityTransition transition;

    private TicketProcess process;

    /**
     * Create an activity transition
     *
     * @param underlyingAction the win action, translated to a process action
     * @param transition the process transition which underlies the action
     * @param process the process this transition is part of
     */
    public ActivityTransitionAction(@Nonnull ActionVO underlyingAction, @Nonnull ActivityTransition transition,
            @Nonnull TicketProcess process) {
        // The label is computed against the start activity of the branch (main or parallel ticket)
        // holding the transition's target, so back-link detection walks that branch's graph. Every
        // other property comes from the underlying action.
        super(underlyingAction.getId(), generateLabelIfEmpty(underlyingAction, transition,
                ProcessTools.startActivityOfBranchHoldingActivity(transition.getNextActivityId(), process)),
                underlyingAction.getStatusID(), underlyingAction.isInternal(), underlyingAction.getBillingType(), underlyingAction.getLumpSumType(),
                underlyingAction.getFixedCharge(), underlyingAction.isDeleted(), underlyingAction.getSpecial(), underlyingAction.isHidden());
        this.transition = transition;
        this.process = process;
    }

    /**
     * Generate a default action label, if none was explicitly specified for the transition.
     *
     * @param underlyingAction the win action, translated to a process action
     * @param transition the process transition which underlies the action
     * @param start the start activity of the branch holding the next activity of the transition
     * @return the generated label or the label of the transition, if it was not empty
     */
    public static String generateLabelIfEmpty(ActionVO underlyingAction, ActivityTransition transition, Activity start) {
        String actionLabel = transition.getActionLabel();
        // Order matters: a closing or deleting status wins over a FinishProcess target, and those
        // two labels never get the original action name appended.
        if (actionLabel == null || actionLabel.isBlank()) {
            if (Status.isClosedStatus(underlyingAction.getStatusID())) {
                actionLabel = TicketProcessManagerImpl.MSG.getMsg("transition.default.label.close",
                        transition.getNextActivity().getName());
            } else if (Status.isDeletedStatus(underlyingAction.getStatusID())) {
                actionLabel = TicketProcessManagerImpl.MSG.getMsg("transition.default.label.delete",
                        transition.getNextActivity().getName());
            } else if (transition.getNextActivity().getType() == Activity.Type.FinishProcess) {
                actionLabel = TicketProcessManagerImpl.MSG.getMsg("transition.default.label.finishProcess",
                        transition.getNextActivity().getName());
                actionLabel = appendOriginalActionIfNeeded(actionLabel, underlyingAction);
            } else if (isBackLink(transition, start)) {
                actionLabel = TicketProcessManagerImpl.MSG.getMsg("transition.default.label.back",
                        transition.getNextActivity().getName());
                actionLabel = appendOriginalActionIfNeeded(actionLabel, underlyingAction);
            } else {
                actionLabel = TicketProcessManagerImpl.MSG.getMsg("transition.default.label",
                        transition.getNextActivity().getName());
                actionLabel = appendOriginalActionIfNeeded(actionLabel, underlyingAction);
            }
        }
        return actionLabel;
    }

    /**
     * Appends the UI action's original label to the title in brackets, if the UI action is non-standard.
     *
     * @param msg The line which will be extended
     * @param underlyingAction The UI action affiliated with this.
     * @return The msg line with the original action displayValue (if the action is non-standard) added on.
     */
    private static String appendOriginalActionIfNeeded(String msg, ActionVO underlyingAction) {
        // Every action except id -36 gets its display value in brackets. For example, a default
        // label "X" becomes "X (Y)" for an action displayed as "Y".
        if (underlyingAction.getId() != TicketProcessManager.ACTION_PROCESS_MOVE_TO_NEXT_ACTIVITY) {
            msg += " (" + underlyingAction.getDisplayValue() + ")";
        }
        return msg;
    }

    /**
     * A transition is a backlink when the next node can reach the node through a transition which is taken after reading the
     * next node.
     *
     * @param transition the transition to be tested
     * @param start the start of the process, to which transition belongs
     * @return true, if the transition is a backlink
     */
    private static boolean isBackLink(ActivityTransition transition, Activity start) {
        // An undecided search (null) counts as not a back link.
        Boolean result = isBackLink(start, new HashSet<>(), transition, null);
        return result != null && result.booleanValue();
    }

    /**
     * Depth-first walk from the branch start. visited holds only the activities on the current
     * path, because each branch gets its own copy. Reaching the target transition decides the
     * result: true if its target is already on the path, which means it closes a loop. Reaching
     * any other visited activity first yields null, and the search moves on to the next sibling.
     */
    private static Boolean isBackLink(Activity a, Set<GUID> visited, ActivityTransition targetTransition,
            ActivityTransition currentTransition) {
        // Identity comparison, so the target must be the very transition object held by the
        // activity graph. On the first call currentTransition is null, so the start never matches.
        if (currentTransition == targetTransition) {
            return visited.contains(a.getId());
        } else if (visited.contains(a.getId())) {
            // we touched some other line before our target so we have no decision
            return null;
        }
        visited.add(a.getId());
        for (ActivityTransition tra : a.getFollowUpActivities()) {
            Boolean result = isBackLink(tra.getNextActivity(), new HashSet<>(visited), targetTransition, tra);
            if(result != null) { return result; }
        }
        return null;
    }

    /**
     * Return the transition which underlies this action
     *
     * @return the transition underlying this action
     */
    public ActivityTransition getTransition() {
        return transition;
    }

    @Override
    public String getUniqueID() {
        // Two transitions with the same action id, label and target activity get the same id; a
        // missing label appears as "null".
        return transition.getActionid() + ":" + transition.getActionLabel() + ":" + transition.getNextActivityId().toString();
    }

    /**
     * Get a copy of this action with changed status and special fields.
     *
     * @param newStatusID the new status id
     * @param special the new special flag
     * @return the new copy as ActivityTransitionAction object.
     */
    @Override
    public ActionVO copyActionWithChangedStatusAndSpecialFlag(int newStatusID, int special) {
        // The copy is rebuilt through the constructor with the same transition and process, so its
        // label is generated again from the copied action.
        return new ActivityTransitionAction(basicCopyActionWithChangedStatusAndSpecialFlag(newStatusID, special), transition, process);
    }
}
