/*
 * Validates a ticket process before it is saved or applied, throwing ProcessValidationException at
 * the first rule that fails; a normal return means the process passed. All the work happens in the
 * private constructor. It builds one TicketBranch for the main ticket and one for each active
 * parallel ticket, and after each branch is built it runs checkActivities on that branch's
 * activity list. It then checks the start data and start conditions of each parallel ticket and
 * finally hands the whole analyser to DeadPathCheck. The branch set allPaths and the activity ID
 * set are shared across these steps, so the order of the steps matters.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.validation;

import com.inet.helpdesk.core.model.general.RelativeOrAbsoluteDate;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ActivityTransitionAction;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessTools;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessValidationException;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessValueReference;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ConditionType;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessCondition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessProgressingConditionValue;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessTickets;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.TicketFieldHasValue_Value;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.FieldValidationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Analyse and validates a process.
 * <p>
 * Simple validations will be done directly and the dead path analysis is done by {@link DeadPathCheck}
 */
public class ProcessAnalyser {

    static final int STATUS_UNDEFINED = -9123;

    /**
     * The ticket is not yet dispatched.
     */
    static final int DISPATCHED_NO = 1;

    /**
     * The ticket is already dispatched.
     */
    static final int DISPATCHED_YES = 2;

    /**
     * It is unknown if the ticket is dispatched or not. This is used if tickets are validated when a process is
     * modified.
     */
    static final int DISPATCHED_UNKNOWN = 3;

    /**
     * Every branch built for this analysis. The set is handed to each TicketBranch constructor and
     * is read by isReferenced and findParentOfActivity, so it must be filled before the activities
     * of a branch are checked.
     */
    Set<TicketBranch> allPaths = new HashSet<>();

    /**
     * Branch of the main ticket, which has no parallel ticket attached. It is package-visible like
     * allPaths and process, and the analyser is passed whole to DeadPathCheck.
     */
    TicketBranch mainPath;

    /**
     * The process being analysed. It is also used by createError and validateFieldValue to attach
     * the process to each exception.
     */
    TicketProcess process;

    /**
     * IDs of the activities checked so far, across the main ticket and all active parallel
     * tickets. A reused ID is therefore rejected even when the two copies sit in different
     * tickets, while activity names only need to be unique within one ticket.
     */
    private Set<GUID> allActivityIds = new HashSet<>();

    /**
     * Validates the process. This must be called for a process in which the dispatch status is unknown.
     *
     * @param process
     *            the process to check. Must not be null.
     */
    public static void validate(TicketProcess process) {
        // the status is unknown. Assume the worst case
        new ProcessAnalyser(process, DISPATCHED_UNKNOWN, null);
    }

    /**
     * Validates the complete process including checks for dead paths (i.e. a state which does not end).
     *
     * @param process
     *            the process to check.
     * @param ticketIsDispatched
     *            true if the ticket is already dispatched. False if not
     */
    public static void validate(TicketProcess process, boolean ticketIsDispatched) {
        // Maps the boolean onto the DISPATCHED_* constants that DeadPathCheck receives; no ticket
        // set is given, so only the process itself is analysed.
        new ProcessAnalyser(process, ticketIsDispatched ? DISPATCHED_YES : DISPATCHED_NO, null);
    }

    /**
     * Validates that all activities the given set of tickets are inside are still valid in this process.
     *
     * @param process
     *            to check
     * @param tickets
     *            to check
     */
    public static void validateForTicketInStateOnly(TicketProcess process, ProcessTickets tickets) {
        // Only the main ticket must carry an activity. The loop below reads the attribute of every
        // ticket in the set, both main and parallel.
        GUID attribute = tickets.getMainTicket().getAttribute(TicketProcessManager.ATTRIBUTE_ACTIVITY);
        if (attribute == null) {
            throw new IllegalArgumentException("Ticket to check has no activity");
        }
        // Each ticket's activity ID is looked up in the new process; its name for error messages
        // comes from the old process returned by tickets.getProcess(), because the activity may no
        // longer exist in the new one.
        for (TicketVO vo : tickets.allTickets()) {
            Activity activity = process.getActivity(vo.getAttribute(TicketProcessManager.ATTRIBUTE_ACTIVITY));

            // check that this activity still exists in the process (or at all)
            if (activity == null) {
                // The activity is missing from the new process, so its name can only be taken from
                // the process the tickets currently run in.
                Activity oldActivity =
                        tickets.getProcess().getActivity(vo.getAttribute(TicketProcessManager.ATTRIBUTE_ACTIVITY));
                throw new ProcessValidationException(
                        TicketProcessManager.MSG.getMsg("validation.update.activityDoesNotExists",
                                                        oldActivity.getName(),
                                                        vo.getID()),
                        process);
            }

            // check that it exists in the same parallel ticket
            ParallelTicket newParent = ProcessTools.parallelTicketHoldingActivity(activity.getId(), process);
            // A null parent means the activity belongs to the main ticket. Example: an activity
            // that moved from the main ticket into parallel ticket X gives old null and new X, the
            // IDs differ, and the update is rejected with the same "does not exist" message.
            ParallelTicket oldParent =
                    ProcessTools.parallelTicketHoldingActivity(activity.getId(), tickets.getProcess());
            if (!Objects.equals(oldParent == null ? null : oldParent.getId(),
                                newParent == null ? null : newParent.getId())) {
                // The activity is reported by its old name even though it exists in the new
                // process, because it now belongs to a different ticket.
                Activity oldActivity =
                        tickets.getProcess().getActivity(vo.getAttribute(TicketProcessManager.ATTRIBUTE_ACTIVITY));
                throw new ProcessValidationException(
                        TicketProcessManager.MSG.getMsg("validation.update.activityDoesNotExists",
                                                        oldActivity.getName(),
                                                        vo.getID()),
                        process);
            }

            // the new activity must not be a finishprocess
            if (activity.getType() == Activity.Type.FinishProcess) {

                // A ticket already in an activity cannot be moved onto a FinishProcess activity by
                // changing the process.
                throw new ProcessValidationException(
                        TicketProcessManager.MSG.getMsg("validation.update.activityCannotChangeToFinish", vo.getID()),
                        process,
                        activity);
            }

        }

        // The per-ticket checks passed, so the full analysis runs. The dispatch state is unknown
        // and the ticket set is passed on for the dead path check.
        new ProcessAnalyser(process, DISPATCHED_UNKNOWN, tickets);
    }

    /**
     * Runs every structural check, then the dead path check. Nothing is returned; the object
     * exists only for the duration of the analysis, and all failures surface as
     * ProcessValidationException.
     */
    private ProcessAnalyser(TicketProcess process, int dispatched, ProcessTickets tickets) {
        this.process = process;

        // The main branch must exist before checkActivities, because its isReferenced test skips
        // any activity that no branch contains.
        mainPath = new TicketBranch(allPaths, null, process);
        checkActivities(process, process.getActivities(), process.getStart(), true);

        // Parallel tickets are checked one at a time, each after the main ticket, so by then
        // allActivityIds already holds the main ticket's IDs.
        for (ParallelTicket pt : process.getParallelTickets()) {

            // A deactivated parallel ticket gets no branch and none of its activities, start data
            // or conditions are checked.
            if (pt.isDeactivated()) {
                continue;
            }

            // The reference is discarded; any effect of building the branch goes through the
            // allPaths set handed in. This must happen before the checkActivities call below, or
            // every activity of this ticket would count as unreferenced.
            new TicketBranch(allPaths, pt, process);
            checkActivities(process, pt.getActivities(), pt.getStart(), false);

            // The start activity of a parallel ticket creates the ticket, so it needs text or a
            // subject to do so.
            ReaStepTextVO ticketText = pt.getStart().getTicketText();
            if (ticketText == null) {
                throw new ProcessValidationException("Must specify non null text for parallel ticket " + pt.getName(),
                                                     process,
                                                     pt);
            }

            // The subject counts as present if it is taken from a reference, or if it has a
            // non-empty concrete value. An absent entry, or a non-reference entry with an empty
            // value, means no subject.
            ProcessValueReference<String, String> subjectValueReference =
                    pt.getStart().getIncomingTicketData().get(Tickets.FIELD_SUBJECT);
            // Rejected only when both are missing. Example: empty text with a referenced subject
            // passes, and empty text with subject "" fails.
            if (ticketText.isEmpty() && (subjectValueReference == null || (!subjectValueReference.hasReferenceValue()
                    && StringFunctions.isEmpty(subjectValueReference.getValue())))) {
                throw new ProcessValidationException(
                        TicketProcessManager.MSG.getMsg("validation.parallel.noSubjectOrText"),
                        process,
                        pt);
            }

            // The start condition of a parallel ticket is checked with rules similar to those for
            // auto-transition conditions in checkActivities, then with the shared general rules.
            for (ProcessCondition<?> pc : pt.getStartCondition()) {
                // Waiting for all tickets to finish is not allowed in a parallel ticket's start
                // condition.
                if (pc.getType().equals(ConditionType.ALL_TICKETS_FINISHED.getTypeIdentifier())) {
                    throw new ProcessValidationException(
                            TicketProcessManager.MSG.getMsg("validation.condition.cannotUseConditionInParallelTicket",
                                                            pc.getDisplayString(process),
                                                            pt.getName()),
                            process,
                            pt);
                }

                // The condition value is cast without a check and the target activity is used
                // without a null test, so this assumes the referenced activity exists in the
                // process.
                if (pc.getType().equals(ConditionType.ACTIVITY_VISITED.getTypeIdentifier())
                        || pc.getType().equals(ConditionType.ACTIVITY_FINISHED.getTypeIdentifier())) {
                    GUID activity = ((ProcessProgressingConditionValue)pc.getValue()).getItemId();
                    Activity target = process.getActivity(activity);
                    // A condition that waits for a FinishProcess activity to be visited or
                    // finished is rejected.
                    if (target.getType() == Activity.Type.FinishProcess) {
                        throw new ProcessValidationException(
                                TicketProcessManager.MSG.getMsg("validation.condition.cannotWaitForFinish",
                                                                target.getName()),
                                process,
                                pt);
                    }
                }

                // TICKET_HAS_VALUE may name a ticket whose field is tested; it must not be the
                // parallel ticket that this condition starts.
                if (pc.getType().equals(ConditionType.TICKET_HAS_VALUE.getTypeIdentifier())) {
                    TicketFieldHasValue_Value tfhv = ConditionType.TICKET_HAS_VALUE.convert(pc.getConditionData());
                    // A condition that cannot be converted, or that names no ticket, skips the
                    // self-reference test; validateGeneralCondition still rejects missing field
                    // data.
                    if (tfhv != null && tfhv.getReferencedTicket() != null
                            && tfhv.getReferencedTicket().equals(pt.getId())) {
                        // a parallel ticket cannot reference itself in its start condition
                        throw new ProcessValidationException(
                                TicketProcessManager.MSG.getMsg("validation.condition.ticketHasValue.parallelSelfReference"),
                                process,
                                pt);
                    }
                }

                // Shared checks for field key and operator, reported against the parallel ticket.
                validateGeneralCondition(pc, pt);
            }
        }

        // Runs last, once all branches exist and every structural rule has passed.
        DeadPathCheck deadPathChecker = new DeadPathCheck(this);
        deadPathChecker.checkForDeadPathsAndThrow(dispatched, tickets);
    }

    /**
     * Checks one ticket's activity list, either the main ticket's or a single parallel ticket's.
     * start is that list's start activity, which is the only place a parallel ticket may clear the
     * resource. The first checks cover every activity; the rest apply only to activities that some
     * branch contains.
     */
    private void checkActivities(TicketProcess process,
                                 List<Activity> activities,
                                 Activity start,
                                 boolean isMainTicket) {
        // Fetched once and compared against each transition's action below.
        List<ActionVO> possibleActionsForTransition = TicketProcessManager.getPossibleActionsForTransition();

        // it must have an activity
        if (isMainTicket) {
            // The process-level checks run only on the main ticket's call, so an empty parallel
            // ticket list is not rejected here.
            if (process.getActivities().isEmpty()) {
                throw new ProcessValidationException("No activities in process " + process.getName(), process);
            }

            // the main ticket must not start with a finishprocess
            if (process.getStart().getType() == Activity.Type.FinishProcess) {

                throw new ProcessValidationException(
                        TicketProcessManager.MSG.getMsg("validation.activity.firstActCannotBeFinish"),
                        process);
            }
        }

        // Only local to this list, so two tickets may each have an activity with the same name.
        Set<String> activitynames = new HashSet<>();
        for (Activity a : activities) {

            // Checked before the reachability skip, so even unreferenced activities must have
            // unique IDs, non-blank names and names unique within the list.
            if (allActivityIds.contains(a.getId())) {
                throw new ProcessValidationException("ID " + a.getId() + " in activity " + a.getName()
                        + " is already used!", process, a);
            }
            // The ID is recorded before the later checks, so every later list sees it.
            allActivityIds.add(a.getId());

            // there is no activity without a name
            if (a.getName().isBlank()) {
                throw new ProcessValidationException(
                        TicketProcessManager.MSG.getMsg("validation.activity.nameIsEmpty"),
                        process,
                        a);
            }

            // names are unique
            if (activitynames.contains(a.getName())) {
                throw new ProcessValidationException(
                        TicketProcessManager.MSG.getMsg("validation.activity.uniquename"),
                        process,
                        a);
            }
            activitynames.add(a.getName());

            // The check below only applies to reachable activities
            if (!isReferenced(a)) {
                // Activities that no branch contains are skipped from here on.
                continue;
            }

            // only the main ticket can finish the whole process, so a parallel ticket isn't allowed to be there
            if (!isMainTicket) {
                // A FinishProcess activity ends the whole process, so it is only allowed in the
                // main ticket.
                if (a.getType() == Activity.Type.FinishProcess) {
                    throw new ProcessValidationException(
                            TicketProcessManager.MSG.getMsg("validation.activity.onlyMainTicketCanFinishProcess"),
                            process,
                            a);
                }
            }

            // a next process can only be set on a FinishProcess activity
            if (a.getNextProcessToStart() != null) {
                // A next process makes sense only when the process ends, so it is rejected on any
                // other activity type.
                if (a.getType() != Activity.Type.FinishProcess) {
                    throw new ProcessValidationException(
                            TicketProcessManager.MSG.getMsg("validation.activity.onlyNextProcess"),
                            process,
                            a);
                }
            }

            // must have following activities, except for
            // - FinishProcess
            // - an activity with at least one possible action, which closes a ticket
            // - an activity which is only reached by transitions closing the ticket
            if (a.getType() == Activity.Type.FinishProcess) {
                // A FinishProcess activity is terminal, so any outgoing transition is rejected.
                if (!a.getFollowUpActivities().isEmpty()) {
                    throw new ProcessValidationException(
                            TicketProcessManager.MSG.getMsg("validation.activity.nextprocessNoFollowing"),
                            process,
                            a);
                }

                // A process may not name itself as the process to start next.
                if (Objects.equals(process.getId(), a.getNextProcessToStart())) {
                    throw new ProcessValidationException(
                            TicketProcessManager.MSG.getMsg("validation.activity.nextprocessIsNotSelf"),
                            process,
                            a);
                }

                // check that the next process really exists if it was set!
                if (a.getNextProcessToStart() != null) {
                    // The named next process is looked up through the registered
                    // TicketProcessManager; if no process is found, the reference is invalid.
                    if (ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class)
                            .getProcess(a.getNextProcessToStart()) == null) {
                        throw new ProcessValidationException(
                                TicketProcessManager.MSG.getMsg("validation.activity.nextprocessDoesNotExist"),
                                process,
                                a);
                    }
                }

            } else if (a.getType() == Activity.Type.Standard
                    && a.getFollowUpActivities().isEmpty()
                    && !anyActionClosesTicket(a)
                    && !allTransitionToActivityAreClosingTicket(a, process)) {
                // Only Standard activities need an outgoing transition. Example: a Standard
                // activity with no transitions passes if any of its possible actions leads to a
                // closed or deleted status, or if every transition into it uses a closing action;
                // otherwise it is rejected.
                throw new ProcessValidationException(
                        TicketProcessManager.MSG.getMsg("validation.activity.mustHaveFollowing"),
                        process,
                        a);
            }

            // The possible action checks apply only to Standard activities.
            if (a.getType() == Activity.Type.Standard) {
                // now check global disallowed actions
                for (Integer disallowed : TicketProcessManager.ALWAYS_DISALLOWED_ACTIONS) {
                    // A forbidden action ID is reported only if the ActionManager knows it,
                    // because its display name is needed for the message; an unknown forbidden ID
                    // is then caught by the existence loop below.
                    if (a.getPossibleActions().contains(disallowed)) {
                        // get action for name
                        ActionVO actionVO = ActionManager.getInstance().get(disallowed);
                        if (actionVO != null) {
                            // only reported if the action exists
                            throw new ProcessValidationException(
                                    TicketProcessManager.MSG.getMsg("validation.activity.ForbiddenPossibleAction",
                                                                    actionVO.getDisplayValue()),
                                    process,
                                    a);
                        }
                    }
                }

                // check if the actions in this activity exist
                for (Integer actionid : a.getPossibleActions()) {
                    // Every possible action must exist and must not be deleted.
                    ActionVO actionVO = ActionManager.getInstance().get(actionid);
                    if (actionVO == null) {
                        throw new ProcessValidationException(
                                TicketProcessManager.MSG.getMsg("validation.activity.transition.actionNotFound",
                                                                actionid),
                                process,
                                a);
                    } else if (actionVO.isDeleted()) {
                        throw new ProcessValidationException(
                                TicketProcessManager.MSG.getMsg("validation.activity.transition.actionIsDeleted",
                                                                actionVO.getDisplayValue()),
                                process,
                                a);
                    }
                }

                // Parallel tickets have a second, extra list of forbidden actions on top of the
                // general one.
                if (!isMainTicket) {
                    // now check global disallowed actions for parallel tickets
                    for (Integer disallowed : TicketProcessManager.ALWAYS_DISALLOWED_ACTIONS_FOR_PARALLEL) {
                        if (a.getPossibleActions().contains(disallowed)) {
                            // get action for name
                            ActionVO actionVO = ActionManager.getInstance().get(disallowed);
                            if (actionVO != null) {
                                throw new ProcessValidationException(
                                        TicketProcessManager.MSG.getMsg("validation.activity.ForbiddenPossibleAction",
                                                                        actionVO.getDisplayValue(),
                                                                        a.getName()),
                                        process,
                                        a);
                            }
                        }
                    }
                }
            }

            // if a field is required to enter it cannot be overwritten in the incoming fields
            List<String> requiredKeys = a.getRequiredFieldKeys();
            // Checks each field that this activity sets on entry.
            for (TicketField<?> f : a.getIncomingTicketData().getIncludedFields()) {
                // A field that must be entered by the user at this activity cannot also be set by
                // the process on entry.
                if (requiredKeys.contains(f.getKey())) {
                    throw new ProcessValidationException(
                            TicketProcessManager.MSG.getMsg("validation.activity.cannotRequireAndSetField",
                                                            f.getLabel()),
                            process,
                            a);
                }

                // The resource can only be set to null on the start activity of a parallel ticket
                ProcessValueReference<?, ?> processValueReference = a.getIncomingTicketData().get(f);
                // A concrete null resource is rejected unless this is a parallel ticket and a is
                // that ticket's start activity. Example: a parallel start activity clearing the
                // resource passes, while the same setting on its second activity, or on any main
                // ticket activity, fails.
                if (f == Tickets.FIELD_RESOURCE_GUID && processValueReference.hasConcreteValue()
                        && processValueReference.getValue() == null
                        && (isMainTicket || !start.getId().equals(a.getId()))) {
                    throw new ProcessValidationException(
                            TicketProcessManager.MSG.getMsg("validation.activity.cannotSetFieldToNull",
                                                            f.getLabel()),
                            process,
                            a);
                }

                // validate if value is ok
                validateFieldValue(f, processValueReference, a);

                // Reference values take a field's value from another ticket; a null parallel
                // ticket ID means the main ticket is the source.
                if (processValueReference.hasReferenceValue()) {
                    GUID source = processValueReference.getParallelTicketId();
                    // The source ticket must exist among the process's parallel tickets.
                    // Deactivated parallel tickets are included in this list.
                    if (source != null
                            && !process.getParallelTickets().stream().anyMatch(pt -> pt.getId().equals(source))) {
                        throw new ProcessValidationException(TicketProcessManager.MSG.getMsg("validation.activity.valueReference.missingTicket",
                                                                                             f.getLabel()),
                                                             process,
                                                             a);
                    }

                    // A ticket cannot take a value from itself. A parallel source matches when its
                    // start activity is this list's start, compared by identity; a main-ticket
                    // source matches when the main ticket is being checked.
                    if ((source != null && process.getParallelTicket(source).getStart() == start)
                            || (source == null && isMainTicket)) {
                        throw new ProcessValidationException(TicketProcessManager.MSG.getMsg("validation.activity.valueReference.cannotTakeFromSelf",
                                                                                             f.getLabel()),
                                                             process,
                                                             a);
                    }

                }
            }

            // Both sets are reset for each activity, so label and escalation uniqueness apply only
            // among one activity's outgoing transitions.
            Set<String> transitions = new HashSet<>();
            Set<GUID> escalationTargetResources = new HashSet<>();
            for (ActivityTransition tra : a.getFollowUpActivities()) {
                // An unknown transition action is reported before its label is generated, because
                // generating the label needs the ActionVO.
                ActionVO actionVO = ActionManager.getInstance().get(tra.getActionid());
                if (actionVO == null) {
                    throw new ProcessValidationException(
                            TicketProcessManager.MSG.getMsg("validation.activity.transition.actionNotFound",
                                                            tra.getActionid(),
                                                            a.getName()),
                            process,
                            a);
                }

                // Uniqueness is tested on the label users see; an empty label is replaced by a
                // generated one, so two unlabeled transitions whose generated labels match are
                // also rejected.
                String actionLabel = tra.getActionLabel();
                if (StringFunctions.isEmpty(actionLabel)) {
                    // no label set, so it is generated on the fly
                    actionLabel = ActivityTransitionAction.generateLabelIfEmpty(actionVO, tra, start);
                }

                if (transitions.contains(actionLabel)) {
                    throw new ProcessValidationException(
                            TicketProcessManager.MSG.getMsg("validation.activity.transitionUniqueName",
                                                            a.getName(),
                                                            actionLabel),
                            process,
                            a);
                }
                transitions.add(actionLabel);

                // is the transition-action generally allowed (for process-transition)
                if (!TicketProcessManager.getPossibleActionsForTransition().stream().anyMatch(action -> action.getId() == tra
                        .getActionid())) {
                    throw new ProcessValidationException(
                            TicketProcessManager.MSG.getMsg("validation.activity.transition.actionNotAllowed",
                                                            actionVO.getDisplayValue(),
                                                            tra.getNextActivity().getName()),
                            process,
                            a);
                }

                // Second test against the list fetched at the start of the method, this time by
                // ActionVO equality rather than by ID.
                if (!possibleActionsForTransition.contains(actionVO)) {
                    throw new ProcessValidationException(
                            TicketProcessManager.MSG.getMsg("validation.activity.transitionForbiddenAction",
                                                            actionVO.getDisplayValue()),
                            process,
                            a);
                }

                // escalation transitions must target different resources
                if (tra.getActionid() == Actions.AKTION_MANUELL_ESKALIEREN) {
                    // Only a concrete target resource is tracked; a missing entry or a referenced
                    // value is not compared. Example: two escalations into activities that both
                    // set resource R fail on the second.
                    ProcessValueReference<GUID, GUID> targetResource =
                            tra.getNextActivity().getIncomingTicketData().get(Tickets.FIELD_RESOURCE_GUID);
                    if (targetResource != null && targetResource.hasConcreteValue()) {
                        if (escalationTargetResources.contains(targetResource.getValue())) {
                            throw new ProcessValidationException(TicketProcessManager.MSG.getMsg("validation.activity.escalateResourceMustBeUnique",
                                                                                                 actionVO.getDisplayValue()),
                                                                 process,
                                                                 a);
                        }
                        escalationTargetResources.add(targetResource.getValue());
                    }
                }

                // A transition whose action closes or deletes the ticket cannot lead to an
                // activity that starts a next process.
                if (Status.isClosedOrDeletedStatus(actionVO.getStatusID()) && tra.getNextActivity()
                        .getNextProcessToStart() != null) {
                    throw new ProcessValidationException(
                            TicketProcessManager.MSG.getMsg("validation.activity.FinishWithClosingTicketCannotStartNewProcess",
                                                            tra.getNextActivity().getName()),
                            process,
                            a);
                }

                // The start activity is exempt; for any other target with required fields, the
                // transition action must not be internal.
                if (tra.getNextActivity() != start && !tra.getNextActivity().getRequiredFieldKeys().isEmpty()) {
                    for (ActionVO currentAction : TicketProcessManager.getPossibleActionsForTransition()) {
                        if (currentAction.isInternal() && actionVO.getId() == currentAction.getId()) {
                            // we can never require fields with an internal action (except the transition is the one,
                            // creating the activity - this is checked above). This action does not show fields
                            throw new ProcessValidationException(
                                    TicketProcessManager.MSG.getMsg("validation.activity.transition.actionCannotRequireFields",
                                                                    a.getName(),
                                                                    actionVO.getDisplayValue()),
                                    process,
                                    tra.getNextActivity());
                        }
                    }
                }

                // the activity must allow the field change actions for the required fields of the next activity
                for (String requiredKey : tra.getNextActivity().getRequiredFieldKeys()) {
                    // A required key must name a known ticket field, checked against the target
                    // activity.
                    TicketField<?> field = Tickets.getFieldByKey(requiredKey);
                    if (field == null) {
                        throw new ProcessValidationException(
                                TicketProcessManager.MSG.getMsg("validation.activity.unknownticketfield", requiredKey),
                                process,
                                tra.getNextActivity());
                    }
                    // The source activity must offer the action that changes this field, so that
                    // the user can fill the required field before the transition.
                    int fieldChangeReaStepActionId = field.getFieldChangeReaStepActionId();
                    if (!a.getPossibleActions().contains(fieldChangeReaStepActionId)) {
                        // The action is used without a null test to build the message.
                        ActionVO action = ActionManager.getInstance().get(fieldChangeReaStepActionId);

                        throw new ProcessValidationException(
                                TicketProcessManager.MSG.getMsg("validation.activity.activityMustAllowFieldChange",
                                                                field.getLabel(),
                                                                tra.getNextActivity().getName(),
                                                                action.getDisplayValue()),
                                process,
                                a);
                    }

                }

                // Auto transitions run without a user, which brings three more rules: an allowed
                // action, no required fields on the target, and restricted conditions.
                if (tra.isAutoTransition()) {

                    // is the action allowed for automatic transition
                    if (!TicketProcessManager.getActionsWhichCanBeAllowedForAutoTransition()
                            .contains(tra.getActionid())) {
                        // The action is used without a null test to build the message.
                        ActionVO action = ActionManager.getInstance().get(tra.getActionid());

                        throw new ProcessValidationException(
                                TicketProcessManager.MSG.getMsg("validation.activity.auto.actionCannotBeUsedForAutomatic",
                                                                usedInAutoTransition(a, tra.getNextActivity()),
                                                                action.getDisplayValue()),
                                process,
                                a);
                    }

                    // No user is present to fill required fields, so the target activity must not
                    // require any.
                    if (!tra.getNextActivity().getRequiredFieldKeys().isEmpty()) {
                        throw new ProcessValidationException(
                                TicketProcessManager.MSG.getMsg("validation.activity.auto.cannotRequireTicketField",
                                                                usedInAutoTransition(a, tra.getNextActivity()),
                                                                a.getName()),
                                process,
                                a);
                    }

                    // check condition in auto transition
                    for (ProcessCondition<?> pc : tra.getConditionsForAutoTransition()) {
                        if (pc.getType().equals(ConditionType.TICKET_FINISHED.getTypeIdentifier())) {
                            // check that it doesn't wait for its own ticket in auto-transition
                            ProcessProgressingConditionValue value =
                                    ConditionType.TICKET_FINISHED.convert(pc.getConditionData());
                            // a passed isReferenced above, so some branch contains it. The main
                            // branch has no parallel ticket, so this test can only fail inside a
                            // parallel ticket that waits for its own finish.
                            TicketBranch parentBranch = findParentOfActivity(a.getId());
                            if (parentBranch.getPt() != null && parentBranch.getPt().getId().equals(value.getItemId())) {
                                throw new ProcessValidationException(
                                        TicketProcessManager.MSG.getMsg("validation.condition.cannotWaitForOwnTicket", usedInAutoTransition(a, tra.getNextActivity())),
                                        process,
                                        a);

                            }
                        }

                        // Waiting for all parallel tickets is only allowed in the main ticket, and
                        // only when the process has at least one parallel ticket, counting
                        // deactivated ones.
                        if (pc.getType().equals(ConditionType.ALL_TICKETS_FINISHED.getTypeIdentifier())) {
                            if (!isMainTicket) {
                                throw new ProcessValidationException(
                                        TicketProcessManager.MSG.getMsg("validation.condition.cannotUseConditionInParallelTicket",
                                                                        pc.getDisplayString(process),
                                                                        usedInAutoTransition(a, tra.getNextActivity())),
                                        process,
                                        a);
                            } else if (process.getParallelTickets().isEmpty()) {
                                throw new ProcessValidationException(
                                        TicketProcessManager.MSG.getMsg("validation.condition.cannotWaitForNotExistingParallelTickets",
                                                                        usedInAutoTransition(a, tra.getNextActivity())),
                                        process,
                                        a);
                            }
                        }
                        // As with parallel start conditions, a visited or finished condition must
                        // not point at a FinishProcess activity.
                        if (pc.getType().equals(ConditionType.ACTIVITY_VISITED.getTypeIdentifier())
                                || pc.getType().equals(ConditionType.ACTIVITY_FINISHED.getTypeIdentifier())) {
                            GUID activity = ((ProcessProgressingConditionValue)pc.getValue()).getItemId();
                            Activity target = process.getActivity(activity);
                            if (target.getType() == Activity.Type.FinishProcess) {
                                throw new ProcessValidationException(
                                        TicketProcessManager.MSG.getMsg("validation.condition.cannotWaitForFinish",
                                                                        target.getName()),
                                        process,
                                        a);
                            }
                        }

                        // The general field and operator checks are reported against the source
                        // activity.
                        validateGeneralCondition(pc, a);
                    }
                }
            }
        }
    }

    /**
     * Validates a condition which may exists in several context. In contrast to the auto-transition-condition check
     * these have no restrictions to what can be used (except some references)
     *
     * @param pc
     *            to validate
     * @param activityOrParallelTicket
     *            the parent object for an error to report
     */
    private void validateGeneralCondition(ProcessCondition<?> pc, Object activityOrParallelTicket) {
        // Only TICKET_HAS_VALUE conditions are checked here; any other type passes without a
        // check.
        if (pc.getType().equals(ConditionType.TICKET_HAS_VALUE.getTypeIdentifier())) {
            TicketFieldHasValue_Value tfhv = ConditionType.TICKET_HAS_VALUE.convert(pc.getConditionData());
            // The field key and the operator are both required; a condition that converts to null
            // is rejected with the same message.
            if (tfhv == null || tfhv.getTicketFieldKey() == null || tfhv.getOperator() == null) {
                throw createError(TicketProcessManager.MSG.getMsg("validation.condition.ticketHasValue.fieldOrOperatorMissing"),
                                  activityOrParallelTicket);
            }

            TicketField<?> ticketField = Tickets.getFieldByKey(tfhv.getTicketFieldKey());
            if (ticketField == null) {
                throw createError(TicketProcessManager.MSG.getMsg("validation.condition.ticketHasValue.unknownField",
                                                                  tfhv.getTicketFieldKey()),
                                  activityOrParallelTicket);
            } else if (!ticketField.getFieldType().getSupportedOperators().contains(tfhv.getOperator())) {
                throw createError(TicketProcessManager.MSG.getMsg("validation.condition.ticketHasValue.invalidOperator",
                                                                  tfhv.getOperator().getOperatorDisplayName(),
                                                                  ticketField.getLabel()),
                                  activityOrParallelTicket);
            }
        }
    }

    /**
     * Anything that is not an Activity is cast to ParallelTicket, so callers must pass one of
     * those two types.
     */
    private ProcessValidationException createError(String message, Object activityOrParallelTicket) {
        if (activityOrParallelTicket instanceof Activity) {
            return new ProcessValidationException(message, process, (Activity)activityOrParallelTicket);
        } else {
            return new ProcessValidationException(message, process, (ParallelTicket)activityOrParallelTicket);
        }
    }

    /**
     * Validate a concrete value for a field.
     *
     * @param f
     *            field
     * @param processValueReference
     *            the value reference to validate
     * @param a
     *            activity to use for error messages
     * @param <T>
     *            the field type
     *
     */
    private <T> void validateFieldValue(TicketField<T> f, ProcessValueReference<?, ?> processValueReference, Activity a) {
        // Only concrete values are checked; reference values are resolved elsewhere and are
        // skipped here.
        if (processValueReference.hasConcreteValue()) {
            Object value = processValueReference.getValue();
            // A relative date is turned into an absolute date first, so the field's own validation
            // sees the value type it checks.
            if (value instanceof RelativeOrAbsoluteDate) {
                value = ((RelativeOrAbsoluteDate)value).toAbsoluteDate();
            }

            // The raw cast lets the untyped value be passed to the field's typed validation
            // method.
            try {
                ((TicketField)f).validateIsValidValue(value);
            } catch (FieldValidationException e) {
                // The field's message is kept and the activity name is added in parentheses to
                // show where it failed.
                throw new ProcessValidationException(e.getMessage() + " (" + a.getName() + ")", process, a);
            }
        }
    }

    /**
     * Builds the message fragment naming a transition by its source and target activities, for the
     * auto-transition errors.
     */
    private static String usedInAutoTransition(Activity parentActivity, Activity nextActivity) {
        return TicketProcessManager.MSG.getMsg("validation.condition.usedInTransition", parentActivity.getName(), nextActivity.getName());
    }

    /**
     * Detects if all transitions to an activity close the ticket. In this case it is allowed that the activity does not
     * have any following activity.
     *
     * @param a
     *            the activity to check
     * @param process
     *            the process owning the activity
     * @return true if there is at least one transition to this activity and none of them leads to an open status,
     *         false otherwise
     */
    private boolean allTransitionToActivityAreClosingTicket(Activity a, TicketProcess process) {
        // find all follow-up-transitions to this activity and check their actions
        boolean foundOneOrMoreTransitionsClosingTicket = false;


        // Covers the main ticket and every parallel ticket, including deactivated ones, since a
        // transition into a may come from any of them.
        List<List<Activity>> allLists = new ArrayList<>();
        allLists.add(process.getActivities());
        process.getParallelTickets().forEach(pt -> allLists.add(pt.getActivities()));

        for (List<Activity> l : allLists) {
            for (Activity act : l) {
                for (ActivityTransition tra : act.getFollowUpActivities()) {
                    // Compared by identity, so only transitions holding this same Activity
                    // instance count.
                    if (tra.getNextActivity() == a) {
                        ActionVO actionVO = ActionManager.getInstance().get(tra.getActionid());
                        // One transition with an open-status action decides the result at once. A
                        // transition whose action is not found is not treated as open and counts
                        // as closing. Example: two closing transitions into a give true, one
                        // closing and one open give false, and none at all give false.
                        if (actionVO != null && Status.isOpenStatus(actionVO.getStatusID())) {
                            return false;
                        }
                        foundOneOrMoreTransitionsClosingTicket = true;
                    }

                }
            }
        }

        return foundOneOrMoreTransitionsClosingTicket;
    }

    /**
     * True as soon as one possible action leads to a closed or deleted status. Actions that are
     * not found are skipped, so an activity with no known actions gives false.
     */
    public static boolean anyActionClosesTicket(Activity a) {
        for (Integer actionId : a.getPossibleActions()) {
            ActionVO actionVO = ActionManager.getInstance().get(actionId);
            if (actionVO != null && Status.isClosedOrDeletedStatus(actionVO.getStatusID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An activity counts as referenced if any branch holds this same object; checkActivities uses
     * this to skip the later checks for activities no branch contains.
     */
    boolean isReferenced(Activity a) {
        for (TicketBranch p : allPaths) {
            if (p.getActivities().contains(a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike isReferenced, this matches by GUID. It returns the first branch holding the activity,
     * or null if no branch does.
     */
    public TicketBranch findParentOfActivity(GUID activity) {
        for (TicketBranch b : allPaths) {
            if (b.getActivities().stream().anyMatch(a -> a.getId().equals(activity))) {
                return b;
            }
        }
        return null;
    }

}
