package com.inet.helpdesk.plugins.ticketprocess.server.internal;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;

import java.util.HashSet;
import java.util.Set;

/**
 * An action which is created for a transition of a ticket process
 *
 */
@JsonData
public class ActivityTransitionAction extends ActionVO {

  private ActivityTransition transition;

  private TicketProcess process;

  /**
   * @param underlyingAction the action which the transitions action is based on
   * @param transition the transition which leads to the target state
   * @param process the process the transition belongs to
   */
  public ActivityTransitionAction( ActionVO underlyingAction,
                                   ActivityTransition transition,
                                   TicketProcess process)
  {
    // The label is built by a static helper because it must be ready before the super constructor
    // runs. Every other value is copied from the underlying action, including its id.
    super( underlyingAction.getId(), //set the systemActionID
        //get the custom label, if the user left it empty, take a default label
        //The Msg contains a placeholder for the target activity name
        generateLabelIfEmpty(underlyingAction, transition, process),
        underlyingAction.getStatusID(),
        underlyingAction.isInternal(),
        underlyingAction.getBillingType(),
        underlyingAction.getLumpSumType(),
        underlyingAction.getFixedCharge(),
        underlyingAction.isDeleted(),
        underlyingAction.getSpecial(),
        underlyingAction.isHidden() );
    this.transition = transition;
    this.process = process;
  }

  /**
   * Tries to get the user input label, but if it is null or blank, uses a predefined label
   * @param underlyingAction the <ActionVO> the action should base on 
   * @param transition the <ActivityTransition> with the custom user label
   * @param process the <TicketProcess> the ticket belongs to
   * @return if the users set a custom label, take this one, otherwise return a
   * predefined label with the name of the target activity put into the placeholder
   */
  public static String generateLabelIfEmpty( ActionVO underlyingAction,
                                      ActivityTransition transition,
                                      TicketProcess process)
  {
    String actionLabel = transition.getActionLabel();
    // The branch order sets priority. A custom label always wins, then closed status, then deleted
    // status, then a finishing target, then a back link. Only the last three append the underlying
    // action.
    if( actionLabel != null && !actionLabel.isBlank())
    {
      //a custom label was set, use it as label
      return actionLabel;
    }
    else if( Status.isClosedStatus( underlyingAction.getStatusID() ) )
    {
      //the action closes the ticket
      return TicketProcessManagerImpl.MSG.getMsg("transition.default.label.close", transition.getNextActivity().getName());
    }
    else if( Status.isDeletedStatus( underlyingAction.getStatusID() ) )
    {
      //the action deletes the ticket
      return TicketProcessManagerImpl.MSG.getMsg("transition.default.label.delete", transition.getNextActivity().getName());
    }
    else if( transition.getNextActivity().getType() == Activity.Type.FinishProcess )
    {
      //a process should be finished now, use a different default label for the target activity
      return appendOriginalActionIfNeeded(TicketProcessManagerImpl.MSG.getMsg("transition.default.label.finishProcess", transition.getNextActivity().getName()), underlyingAction);
    }
    else if( isBackLink( transition, process ) )
    {
      //when this transition is a backlink, use a different label
      return appendOriginalActionIfNeeded(TicketProcessManagerImpl.MSG.getMsg("transition.default.label.back", transition.getNextActivity().getName()), underlyingAction);
    }
    else
    {
      //default label with the target activity name in the placeholder
      return appendOriginalActionIfNeeded(TicketProcessManagerImpl.MSG.getMsg("transition.default.label", transition.getNextActivity().getName()), underlyingAction);
    }
  }

  private static String appendOriginalActionIfNeeded(String msg, ActionVO underlyingAction) {
    // Every action id other than -36 gets its display value added in parentheses, so "msg" becomes
    // "msg (display value)".
    if(underlyingAction.getId() != -36) {
      msg +=" ("+underlyingAction.getDisplayValue()+")";
    }
    return msg;
  }

  /**
   * Checks whether the transition leads back to an activity already visited on a path from the start activity
   */
  private static boolean isBackLink(ActivityTransition transition, TicketProcess process) {
    // A null result means the transition cannot be reached from the start activity. That case
    // counts as not a back link.
    Boolean result = isBackLink(process.getStart(), new HashSet<>(), transition, null);
    return result != null &&result;
  }

  /**
   * Returns true or false once the target transition is reached, and null if this branch never
   * reaches it. Each branch gets its own copy of the visited set, so the set only holds the
   * activities on the current path from the start.
   */
  private static Boolean isBackLink(Activity activity, Set<GUID> visited, ActivityTransition targetTransition, ActivityTransition currentTransition) {
    // This compares identity, so only the exact transition object matches. It is checked before
    // the cycle check so that a transition pointing at an activity already on the path returns
    // true.
    if( currentTransition == targetTransition ) {
      return visited.contains(activity.getId());
    }
    // This stops the search at cycles. Without it the recursion would never end.
    if(visited.contains(activity.getId())) {
      return null;
    }
    visited.add(activity.getId());

    for(ActivityTransition followUp : activity.getFollowUpActivities()) {
      Boolean result = isBackLink(followUp.getNextActivity(), new HashSet<>(visited), targetTransition, followUp);
      // The first branch that reaches the target decides the result. A null result moves on to the
      // next follow-up.
      if(result != null) {
        return result;
      }
    }
    return null;
  }

  /**
   * Returns the transition that this action is based on
   * @return the transition that this action is based on
   */
  public ActivityTransition getTransition() {
    return transition;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getUniqueID()
  {
    // The label is part of the id, so two transitions with the same action and target but
    // different labels stay distinct. An unset label appears as "null".
    return String.valueOf(transition.getActionid())+":"+transition.getActionLabel()+":"+transition.getNextActivityId().toString();
  }

  /**
   * {@inheritDoc}
   */
  public ActionVO copyActionWithChangedStatus(int newStatusID) {
    // The copy is wrapped again so it keeps the transition and process. The default label is
    // rebuilt from the new status, so it may become the close or delete label.
    return new ActivityTransitionAction(basicCopyActionWithChangedStatus( newStatusID ), transition, process);
  }

}
