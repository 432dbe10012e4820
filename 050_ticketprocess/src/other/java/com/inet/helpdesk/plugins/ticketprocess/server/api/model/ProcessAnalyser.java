package com.inet.helpdesk.plugins.ticketprocess.server.api.model;

import com.inet.helpdesk.core.error.IllegalArgumentExceptionWithErrorCode;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.ActivityTransitionAction;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

/**
 * Analyses a process. A process must have certain rules:
 *
 * <br>
 * All branches of a process must not run into a deadlock. <br>
 * A process must always terminate with finishprocess or a closed/deleted status.
 * <br>
 * A process must have at least one activity
 * <br>
 * The first activity must not be finish process.
 * <br>
 * Activities cannot be referenced from multiple paths.
 * <br>
 * The paths from parallel actions must return back to the main path when they
 * finish.
 * <br>
 * No activity can transition to itself. <br>
 * If the dispatch state is unknown, each activity of the main path has to be reachable by actions. <br>
 * For each transition, the action must be allowed.<br>
 * Only the finish activity can start a new process.
 */
public class ProcessAnalyser {

    /**
     * Only equality is used on these values. DISPATCHED_UNKNOWN lets both dispatch states pass and
     * also enables the reachability check in checkForDeadPaths.
     */
    private static final int DISPATCHED_YES = 2;
    private static final int DISPATCHED_NO = 1;
    private static final int DISPATCHED_UNKNOWN = 3;
    /**
     * Sentinel meaning "any status". It must differ from every real status id, because
     * isActionPossibleOnStatus and checkForDeadPaths treat it specially.
     */
    private static final int STATUS_UNDEFINED = -9123;
    private Set<TicketBranch> allPaths = new HashSet<>();
    private TicketBranch mainPath = new TicketBranch();

    private class TicketBranch {
        private List<Activity> activities = new ArrayList<>();
        @Nullable
        private TicketBranch parentPath;

        /**
         * Registers the new branch in allPaths.
         */
        public TicketBranch() {
            // Registration happens before the branch's activities are filled in, so
            // isInParentBranch already iterates this branch (still empty) while it is being built.
            allPaths.add(TicketBranch.this);
        }

        /**
         * True for the branch itself as well as for any branch further up its parentPath chain.
         */
        public boolean isChildBranchOf(TicketBranch t) {
            if (t == TicketBranch.this) {
                return true;
            }
            if (parentPath != null) {
                return parentPath.isChildBranchOf(t);
            }
            return false;
        }
    }

    /**
     * Throws an error if the process is not valid. Doesn't consider the already
     * existing tickets that run through the process and already reached a
     * certain status or activity to that point. <u>Use this method to validate
     * if you modify a ticketprocess, you are not allowed to end up in a dead
     * point with this modification.</u>
     *
     * @param process the process to check
     */
    public static void validate(TicketProcess process) {
        // All the validation happens in the constructor and is reported only by exceptions. The
        // instance itself is discarded.
        new ProcessAnalyser(process, DISPATCHED_UNKNOWN, null);
    }

    /**
     * <u>Use this method to validate if a ticket can run through this process.</u>
     * The dispatch state of the ticket is already known. Throws an error if the process is not valid.
     *
     * @param process the process to check
     * @param ticketIsDispatched true if the ticket has a resource assigned
     */
    public static void validate(TicketProcess process, boolean ticketIsDispatched) {
        new ProcessAnalyser(
                process,
                ticketIsDispatched ? DISPATCHED_YES : DISPATCHED_NO,
                null);
    }

    /**
     * <u>Use this method if a process got changed that might have dead point and you want to see if you can finish your ticket without getting stuck in a dead ticket.</u>
     * Checks if the current status and activity of a ticket can still reach a closed ticket or a finished process.
     * @param process the target process the ticket will run into
     * @param ticketInState the state.
     */
    public static void validateForTicketInStateOnly(TicketProcess process, TicketVO ticketInState) {
        int dispatched = ticketInState.isDispatched() ? DISPATCHED_YES : DISPATCHED_NO;
        var startActivityId = (GUID) ticketInState.getAttribute(TicketProcessManager.ATTRIBUTE_ACTIVITY);
        if (startActivityId == null) {
            throw new IllegalArgumentException("Ticket to check has no activity");
        }
        var startActivity = process.getActivity(startActivityId);
        if (startActivity == null) {
            throw new IllegalArgumentException("Ticket's activity no longer exists.");
        }

        // The simulation starts from the ticket's current activity and status with action -19 as
        // the last action. The structural checks still cover the whole process.
        var startActivityStatus  =  new ActivityStatus(startActivity, ticketInState.getStatusID(), dispatched, (ActionVO) ActionManager.getInstance().get(-19));
        new ProcessAnalyser(
                process,
                dispatched,
                startActivityStatus);
    }


    private ProcessAnalyser(TicketProcess process, int dispatched, @Nullable ActivityStatus startActivityStatus) {

        // Order matters. The branches must exist before checkActivities (isReferenced),
        // checkParallelBranchesReturnToMainBranch and checkForDeadPaths
        // (mainPath.activities.get(0)) read them. The first add puts process.getStart() at index 0
        // of the main path.
        addAll(mainPath.activities, process.getStart(), null, true);
        parallelPaths(mainPath);
        checkActivities(process);
        checkParallelBranchesReturnToMainBranch();
        checkForDeadPaths(dispatched, startActivityStatus);

    }

    private void checkActivities(TicketProcess process) {
        List<ActionVO> possibleActionsForTransition = TicketProcessManager.getPossibleActionsForTransition();
        if (process.getActivities().isEmpty()) {
            throw new IllegalArgumentException(
                    "No activities in process " + process.getName());
        }
        if (process.getStart().getType() == Activity.Type.FinishProcess) {
            throw new IllegalArgumentException(TicketProcessManager.MSG.getMsg("validation.activity.firstActCannotBeFinish"));
        }
        Set<String> activitynames = new HashSet<>();
        for (Activity a : process.getActivities()) {
            if (a.getName().isBlank()) {
                throw new IllegalArgumentException(
                        TicketProcessManager.MSG.getMsg("validation.activity.nameIsEmpty"));
            }
            if (activitynames.contains(a.getName())) {
                throw new IllegalArgumentException(TicketProcessManager.MSG.getMsg("validation.activity.uniquename", a.getName()));
            }
            activitynames.add(a.getName());
            // Name rules apply to every activity. The remaining checks apply only to activities
            // reached from the start through transitions or parallel links.
            if (!isReferenced(a)) {
                continue;
            }

            if (a.getNextProcessToStart() != null && a.getType() != Activity.Type.FinishProcess) {
                throw new IllegalArgumentException(
                        TicketProcessManager.MSG.getMsg("validation.activity.onlyNextProcess", a.getName()));
            }

            if (a.getType() == Activity.Type.FinishProcess) {
                if (!a.getFollowUpActivities().isEmpty() || !a.getParallelActivities().isEmpty()) {
                    throw new IllegalArgumentException(
                            TicketProcessManager.MSG.getMsg("validation.activity.nextprocessNoFollowing", a.getName()));
                }
                if (Objects.equals(process.getId(), a.getNextProcessToStart())) {
                    throw new IllegalArgumentException(
                            TicketProcessManager.MSG.getMsg("validation.activity.nextprocessIsNotSelf", a.getName()));
                }
                if (a.getNextProcessToStart() != null) {
                    TicketProcessManager manager = ServerPluginManager.getInstance()
                            .getSingleInstance(TicketProcessManager.class);
                    if (manager.getProcess(a.getNextProcessToStart()) == null) {
                        throw new IllegalArgumentException(
                                TicketProcessManager.MSG.getMsg("validation.activity.nextprocessDoesNotExist", a.getName()));
                    }
                }
            } else if (a.getType() == Activity.Type.Standard) {
                // A standard activity without follow-ups is allowed only if one of its own actions
                // closes the ticket, or if it has at least one incoming transition and none of
                // them leaves an open status.
                if (a.getFollowUpActivities().isEmpty()
                        && !(anyActionClosesTicket(a) || allTransitionToActivityAreClosingTicket(a, process))) {
                    throw new IllegalArgumentException(
                            TicketProcessManager.MSG.getMsg("validation.activity.mustHaveFollowing", a.getName()));
                }
            }

            // A disallowed id is only rejected if ActionManager knows the action.
            for (Integer disallowed : TicketProcessManager.ALWAYS_DISALLOWED_ACTIONS) {
                if (a.getPossibleActions().contains(disallowed)) {
                    ActionVO actionVO = ActionManager.getInstance().get(disallowed);
                    if (actionVO != null) {
                        throw new IllegalArgumentException(
                                TicketProcessManager.MSG.getMsg("validation.activity.ForbiddenPossibleAction",
                                        actionVO.getDisplayValue(),
                                        a.getName()));
                    }
                }
            }
            List<String> requiredKeys = a.getRequiredFieldKeys();
            for (TicketField<?> f : a.getIncomingTicketData().getIncludedFields()) {
                if (requiredKeys.contains(f.getKey())) {
                    throw new IllegalArgumentException(
                            TicketProcessManager.MSG.getMsg("validation.activity.cannotRequireAndSetField",
                                    a.getName(), f.getLabel()));
                }
                // An activity that sets the resource on entry must set it to a non-null value.
                if (f == Tickets.FIELD_RESOURCE_GUID) {
                    if (a.getIncomingTicketData().get(f) == null) {
                        throw new IllegalArgumentException(
                                TicketProcessManager.MSG.getMsg("validation.activity.cannotSetFieldToNull",
                                        a.getName(), f.getLabel()));
                    }
                }
            }
            Set<String> transitions = new HashSet<>();
            Set<GUID> escalationTargetResources = new HashSet<>();
            for (ActivityTransition tra : a.getFollowUpActivities()) {
                ActionVO actionVO = ActionManager.getInstance().get(tra.getActionid());
                if (actionVO == null) {
                    throw new IllegalArgumentException(
                            TicketProcessManager.MSG.getMsg("validation.activity.transition.actionNotFound",
                                    tra.getActionid(),
                                    a.getName()));
                }
                String actionLabel = tra.getActionLabel();
                if (StringFunctions.isEmpty(actionLabel)) {
                    actionLabel = ActivityTransitionAction.generateLabelIfEmpty(actionVO, tra, process);
                }
                if (transitions.contains(actionLabel)) {
                    throw new IllegalArgumentException(
                            TicketProcessManager.MSG.getMsg("validation.activity.transitionUniqueName", a.getName(),
                                    actionLabel));
                }
                transitions.add(actionLabel);

                if (TicketProcessManager.getPossibleActionsForTransition().stream().noneMatch(action -> action.getId() == tra.getActionid())) {
                    throw new IllegalArgumentException(
                            TicketProcessManager.MSG.getMsg("validation.activity.transition.actionNotAllowed",
                                    actionVO.getDisplayValue(),
                                    a.getName()));
                }
                if (!possibleActionsForTransition.contains(actionVO)) {
                    throw new IllegalArgumentException(
                            TicketProcessManager.MSG.getMsg("validation.activity.transitionForbiddenAction",
                                    actionVO.getDisplayValue(),
                                    a.getName()));
                }
                // Every transition with action 8 needs a target that sets a resource. Two such
                // transitions from one activity may not use the same resource.
                if (tra.getActionid() == 8) {
                    GUID targetResource = tra.getNextActivity().getIncomingTicketData().get(Tickets.FIELD_RESOURCE_GUID);
                    if (targetResource == null) {
                        throw new IllegalArgumentException(
                                TicketProcessManager.MSG.getMsg("validation.activity.escalateMusSpecifyResource",
                                        tra.getNextActivity().getName(),
                                        actionVO.getDisplayValue()));
                    }
                    if (escalationTargetResources.contains(targetResource)) {
                        throw new IllegalArgumentException(
                                TicketProcessManager.MSG.getMsg("validation.activity.escalateResourceMustBeUnique",
                                        a.getName(),
                                        actionVO.getDisplayValue()));
                    }
                    escalationTargetResources.add(targetResource);
                }

                // A transition whose action closes or deletes the ticket must not lead into an
                // activity that starts another process.
                if (Status.isClosedOrDeletedStatus(actionVO.getStatusID())
                        && tra.getNextActivity().getNextProcessToStart() != null) {
                    throw new IllegalArgumentException(
                            TicketProcessManager.MSG.getMsg("validation.activity.FinishWithClosingTicketCannotStartNewProcess",
                                    tra.getNextActivity().getName()));
                }
                // Transitions back to the start activity skip all required-field checks.
                if (tra.getNextActivity() != process.getStart()) {
                    // if the activity requires fields to be present, we also need to allow the action
                    // that can add these fields
                    if (!tra.getNextActivity().getRequiredFieldKeys().isEmpty()) {
                        for (ActionVO currentAction : TicketProcessManager.getPossibleActionsForTransition()) {
                            if (currentAction.isInternal() && actionVO.getId() == currentAction.getId()) {
                                // we are doing a transition on an internal action that cannot set an required field
                                throw new IllegalArgumentException(
                                        TicketProcessManager.MSG
                                                .getMsg("validation.activity.transition.actionCannotRequireFields",
                                                        a.getName(),
                                                        tra.getNextActivity().getName(),
                                                        actionVO.getDisplayValue()));
                            }
                        }
                    }
                    for (String requiredKey : tra.getNextActivity().getRequiredFieldKeys()) {
                        TicketField<?> field = Tickets.getFieldByKey(requiredKey);
                        if (field == null) {
                            throw new IllegalArgumentException(
                                    TicketProcessManager.MSG.getMsg("validation.activity.unknownticketfield",
                                            requiredKey,
                                            tra.getNextActivity().getName()));
                        }
                        // Each field the target requires must be changeable in the source
                        // activity, so the field's change action has to be among the source's
                        // possible actions.
                        int fieldChangeReaStepActionId = field.getFieldChangeReaStepActionId();
                        if (!a.getPossibleActions().contains(fieldChangeReaStepActionId)) {
                            ActionVO action = ActionManager.getInstance().get(fieldChangeReaStepActionId);
                            throw new IllegalArgumentException(
                                    TicketProcessManager.MSG
                                            .getMsg("validation.activity.activityMustAllowFieldChange",
                                                    field.getLabel(),
                                                    tra.getNextActivity().getName(),
                                                    a.getName(),
                                                    action.getDisplayValue()));
                        }
                    }
                }
            }
        }
    }

    private boolean allTransitionToActivityAreClosingTicket(Activity a, TicketProcess process) {
        boolean gotOne = false;
        for (Activity act : process.getActivities()) {
            for (ActivityTransition tra : act.getFollowUpActivities()) {
                if (tra.getNextActivity() == a) {
                    ActionVO actionVO = ActionManager.getInstance().get(tra.getActionid());
                    // An incoming transition whose action is not found does not count as open.
                    if (actionVO != null && Status.isOpenStatus(actionVO.getStatusID())) {
                        return false;
                    }
                    gotOne = true;
                }
            }
        }
        return gotOne;
    }

    public static boolean anyActionClosesTicket(Activity a) {
        for (Integer actionId : a.getPossibleActions()) {
            ActionVO actionVO = ActionManager.getInstance().get(actionId);
            if (actionVO != null && Status.isClosedOrDeletedStatus(actionVO.getStatusID())) {
                return true;
            }
        }
        return false;
    }

    private void checkParallelBranchesReturnToMainBranch() {
        // each parallel branch must return to main
        for (TicketBranch path : allPaths) {
            if (path == mainPath) {
                continue;
            }
            // start with the first activity of the branch
            Map<Activity, CompletableFuture<Boolean>> futureMap = new HashMap<>();
            // Each parallel branch is followed from its first activity. Every activity reached
            // from there must lead back to the main path.
            findReturnToMain(path.activities.get(0), futureMap);

            for (Map.Entry<Activity, CompletableFuture<Boolean>> entry : futureMap.entrySet()) {

                if (!entry.getValue().isDone()) {
                    throw new IllegalArgumentException(
                            TicketProcessManager.MSG.getMsg("validation.activity.parallelDoesNotReturnToMain",
                                    entry.getKey().getName()));
                }
            }
        }

    }

    private CompletableFuture<Boolean> findReturnToMain(Activity activity,
            Map<Activity, CompletableFuture<Boolean>> evaluatedActivities) {
        CompletableFuture<Boolean> composableFuture = evaluatedActivities.get(activity);
        if (composableFuture != null) {
            return composableFuture;
        }
        composableFuture = new CompletableFuture<>();
        // The pending future is stored before recursing, so a cycle gets back this same unfinished
        // future instead of recursing forever.
        evaluatedActivities.put(activity, composableFuture);

        if (mainPath.activities.contains(activity)) {
            // we found a path that leads back to the main branch
            composableFuture.complete(true);
            return composableFuture;
        }
        CompletableFuture<Boolean> finalComposableFuture = composableFuture;
        for (ActivityTransition tra : activity.getFollowUpActivities()) {
            // find all continuing paths and complete the state if the next continues to the main path.
            CompletableFuture<Boolean> f1 = findReturnToMain(tra.getNextActivity(), evaluatedActivities);
            // Futures here are only ever completed with true, so completion means "reaches the
            // main path". A follow-up that reaches the main path completes this activity too, and
            // that spreads back through cycles once any member finds a way out.
            f1.whenComplete((bool, ex) -> finalComposableFuture.complete(true));
        }

        return composableFuture;
    }

    private boolean isReferenced(Activity a) {
        for (TicketBranch path : allPaths) {
            if (path.activities.contains(a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds links to parallel activities, adds them as new branches to allPaths
     * and recurses into them.
     *
     * @param parent the branch to search for parallel activities
     */
    private void parallelPaths(TicketBranch parent) {
        for (Activity a : parent.activities) {
            for (Activity parallelAct : a.getParallelActivities()) {
                TicketBranch parallelPath = new TicketBranch();
                parallelPath.parentPath = parent;
                addAll(parallelPath.activities, parallelAct, parent, true);
                parallelPaths(parallelPath);
            }
        }
    }

    private void addAll(List<Activity> collection,
                        Activity a,
                        TicketBranch parent,
                        boolean isFirstOfPath) {
        // it might come here from another parallel branch when we believe it is this first activity.
        // in that case we stop here and continue with the other paths from another call.
        // but only stop if "parent" is a child of the branch the activity is alread in.
        if (collection.contains(a)) {
            return;
        }
        // Because isFirstOfPath is true for a branch's first activity, this call either returns
        // false or throws. A successful call therefore always leaves at least one activity in a
        // new branch, which later get(0) calls rely on.
        if (isInParentBranch(a, parent, isFirstOfPath)) {
            return;
        }
        collection.add(a);

        for (ActivityTransition tra : a.getFollowUpActivities()) {
            Activity nextActivity = tra.getNextActivity();
            // Only direct self-transitions are rejected. Longer loops end at the contains check
            // above.
            if (nextActivity == a) {
                throw new IllegalArgumentException(
                        TicketProcessManager.MSG.getMsg("validation.activity.cannotTransitToSelf",
                                a.getName()));
            }
            addAll(collection,
                    nextActivity,
                    parent, false);
        }
    }

    private boolean isInParentBranch(Activity a, TicketBranch parent, boolean isFirstOfPath) {
        for (TicketBranch t : allPaths) {
            if (t.activities.contains(a)) {
                // The activity is already in some branch. This is fine only when it is reached by
                // following transitions (not as a branch's first activity) and that branch is the
                // parent or one of its ancestors, which means the parallel branch rejoins an
                // enclosing path. Any other overlap, including a parallel link pointing at an
                // already-used activity, is rejected.
                if (parent != null && parent.isChildBranchOf(t) && !isFirstOfPath) {
                    return true;
                } else {
                    throw new IllegalArgumentException(
                            TicketProcessManager.MSG.getMsg("validation.activity.usedByMultiplePaths",
                                    a.getName()));
                }
            }
        }

        return false;
    }

    /**
     * The state of a ticket in an activity: its status, dispatch state and the last executed action.
     */
    private static class ActivityStatus {
        private Activity a;
        int status;
        int isDispatched;
        private ActionVO lastExecutedAction;

        public ActivityStatus(Activity a, int status, int isDispatched, ActionVO lastExecutedAction) {
            this.a = a;
            this.status = status;
            this.isDispatched = isDispatched;
            this.lastExecutedAction = lastExecutedAction;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((a == null) ? 0 : a.hashCode());
            result = prime * result + isDispatched;
            result = prime * result + ((lastExecutedAction == null) ? 0 : lastExecutedAction.hashCode());
            result = prime * result + status;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ActivityStatus other = (ActivityStatus) obj;
            if (a == null) {
                if (other.a != null) {
                    return false;
                }
            } else if (!a.equals(other.a)) {
                return false;
            }
            if (isDispatched != other.isDispatched) {
                return false;
            }
            if (lastExecutedAction == null) {
                if (other.lastExecutedAction != null) {
                    return false;
                }
            } else if (!lastExecutedAction.equals(other.lastExecutedAction)) {
                return false;
            }
            if (status != other.status) {
                return false;
            }
            return true;
        }
    }

    private void checkForDeadPaths(int dispatched, @Nullable ActivityStatus startActivityStatus) {
        TicketBranch path = mainPath;
        if (startActivityStatus == null) {
            // Without a ticket state, the simulation starts at the process start with any status,
            // the given dispatch state and action -19 as the last action.
            startActivityStatus = new ActivityStatus(path.activities.get(0), STATUS_UNDEFINED, dispatched, ActionManager.getInstance().get(-19));
        }


        Map<ActivityStatus, CompletableFuture<Boolean>> futureMap = new HashMap<>();
        deadTicketCheck(startActivityStatus, futureMap);

        // If not a single state reached an end, a general error is raised. Otherwise the first
        // unfinished state in HashMap iteration order is reported, so which one is named is not
        // fixed.
        if (futureMap.values().stream().allMatch(f -> !f.isDone())) {
            throw new IllegalArgumentExceptionWithErrorCode(
                    TicketProcessManager.MSG.getMsg("validation.activity.noEndExists"),
                    TicketProcessErrorCodes.DEAD_PATH);
        }
        for (Map.Entry<ActivityStatus, CompletableFuture<Boolean>> entry : futureMap.entrySet()) {
            if (!entry.getValue().isDone()) {
                StatusVO statusVO = StatusManager.getInstance().get(entry.getKey().status);
                // The sentinel status has no real display value, so a placeholder text is shown
                // instead.
                String displayValue = entry.getKey().status == STATUS_UNDEFINED ? "<any open status>" : statusVO.getDisplayValue();
                throw new IllegalArgumentExceptionWithErrorCode(
                        TicketProcessManager.MSG
                                .getMsg("validation.activity.noWaytoEndTicketOrProcess",
                                        entry.getKey().a.getName(),
                                        displayValue), TicketProcessErrorCodes.DEAD_PATH);
            }
        }

        // Only a structural check with an unknown dispatch state requires that every main-path
        // activity appears in some simulated state. Parallel-branch activities are not checked
        // here.
        if (dispatched == DISPATCHED_UNKNOWN) {
            // make sure all activities are reached when we can check for any ticket.
            for (Activity act : path.activities) {
                if (!futureMap.keySet().stream().anyMatch(as -> as.a == act)) {
                    throw new IllegalArgumentException(
                            TicketProcessManager.MSG.getMsg("validation.activity.notreachable.byallowedActions",
                                    act.getName()));
                }
            }
        }
    }

    /**
     * Simulates all possible actions and completes the future if the ticket can reach
     * a finish process activity or a closed status.
     * @param a the activity status to check
     * @param alreadyVisited all already visited states (activitystatus) and there future
     * @return a future that is completed if the activity status leads to a closed ticket or finished process.
     */
    private CompletableFuture<Boolean> deadTicketCheck(ActivityStatus a, Map<ActivityStatus, CompletableFuture<Boolean>> alreadyVisited) {
        if (alreadyVisited.containsKey(a)) {
            return alreadyVisited.get(a);
        }
        CompletableFuture<Boolean> hasWayToFinishTicketOrProcess = new CompletableFuture<>();
        // The future is registered before exploring successors, so a state reached again through a
        // loop returns the pending future instead of recursing endlessly.
        alreadyVisited.put(a, hasWayToFinishTicketOrProcess);
        boolean foundWay = false;

        // A closed or deleted status only marks this state as finished. Its successors are still
        // explored, so states reached from it, for example by reactivation, also get checked.
        if (Status.isClosedOrDeletedStatus(a.status) || a.a.getType() == Activity.Type.FinishProcess) {
            hasWayToFinishTicketOrProcess.complete(true);
        }

        if (a.a.getType() == Activity.Type.FinishProcess) {
            // the process is finished here
            return hasWayToFinishTicketOrProcess;
        }
        Activity reactivationActivity = null;
        // This loop must finish before the possible-actions loop below, because action -12 there
        // needs reactivationActivity. If several -2 transitions exist, the last one wins.
        for (ActivityTransition tra : a.a.getFollowUpActivities()) {
            int targetAction = tra.getActionid();
            if (isActionPossibleOnStatus(targetAction, a)) {
                foundWay = true;
                ActionVO actionVO = ActionManager.getInstance().get(tra.getActionid());
                CompletableFuture<Boolean> hasWayToFinish = deadTicketCheck(statusAfterAction(a, actionVO, tra.getNextActivity()), alreadyVisited);
                // Completion spreads backwards from successor states. A cycle of states with no
                // exit never completes, and checkForDeadPaths then reports it.
                hasWayToFinish.whenComplete((b, th) -> {
                    hasWayToFinishTicketOrProcess.complete(b);
                });
            }
            // remember the target of the reactivation transition
            if (targetAction == -2) {
                reactivationActivity = tra.getNextActivity();
            }
        }
        // Apart from -12, a possible action leaves the ticket in the current activity and only
        // changes its status, dispatch state and last action.
        for (int action : a.a.getPossibleActions()) {
            if (isActionPossibleOnStatus(action, a)) {
                ActionVO actionVO = ActionManager.getInstance().get(action);
                // These two actions are never simulated.
                if (action == -34 || action == -19) {
                    // these actions are not simulated
                    continue;
                }
                Activity targetActivity = a.a;
                if (action == -12 && reactivationActivity != null) {
                    // this action continues at the target of the reactivation transition
                    targetActivity = reactivationActivity;
                }
                foundWay = true;
                CompletableFuture<Boolean> hasWayToFinish = deadTicketCheck(statusAfterAction(a, actionVO, targetActivity), alreadyVisited);
                hasWayToFinish.whenComplete((b, th) -> {
                    hasWayToFinishTicketOrProcess.complete(b);
                });
            }
        }

        // Without any simulated action, an open status is a dead point and fails at once. A closed
        // or undefined status without actions just returns its future.
        if (!foundWay && Status.isOpenStatus(a.status)) {
            // no action is possible on an open status
            throw new IllegalArgumentExceptionWithErrorCode(
                    TicketProcessManager.MSG.getMsg("validation.activity.deadpoint",
                            a.a.getName(),
                            a.lastExecutedAction.getDisplayValue()),
                    TicketProcessErrorCodes.DEAD_PATH);
        }

        return hasWayToFinishTicketOrProcess;
    }

    private ActivityStatus statusAfterAction(ActivityStatus currentStatus, ActionVO actionVO, Activity targetActivity) {
        int isDispatched = currentStatus.isDispatched;

        switch (actionVO.getId()) {
            case -3:
            case 1:
            case 5:
            case 8:
            case 9:
            case 10:
                isDispatched = DISPATCHED_YES;
                break;
            default:
                break;
        }

        // status -100 keeps the current status
        return new ActivityStatus(
                targetActivity,
                actionVO.getStatusID() == -100 ? currentStatus.status : actionVO.getStatusID(),
                isDispatched,
                actionVO);
    }

    private boolean isActionPossibleOnStatus(int targetAction, ActivityStatus a) {
        ActionVO action = ActionManager.getInstance().get(targetAction);
        if (action == null) {
            // action does not exist
            return false;
        }

        // action 5 depends only on the dispatch state
        if (targetAction == 5) {
            return a.isDispatched != DISPATCHED_YES;
        }

        // Only a known undispatched state is checked against the action checker. DISPATCHED_YES
        // and DISPATCHED_UNKNOWN skip it. Any returned error means the action is not possible.
        if (a.isDispatched == DISPATCHED_NO) {
            // check the action against an artificial undispatched ticket as a privileged dispatcher
            MutableTicketAttributes attributes = new MutableTicketAttributes();
            attributes.put(Tickets.ATTRIBUTE_BUNDLE_ID, 2333444);
            attributes.put(Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID, 1234567);
            attributes.put(Tickets.ATTRIBUTE_STATUS_ID, 0);
            // A new artificial ticket with status 0 is built on every call. It is checked inside a
            // privileged scope, and the result is read after the scope is closed.
            MutableTicketData t = new MutableTicketData();
            TicketVOSingle ticket = TicketVOSingle.create(2333444, attributes, t);

            AtomicBoolean result = new AtomicBoolean();
            try (UserAccountScope p = UserAccountScope.createPrivileged()) {
                ActionCheckError checkAction = TicketManager.getTicketActionChecker().checkAction(action, ticket, TicketPermissionContext.artificialDispatcherForInquiry());
                if (checkAction != null) {
                    result.set(true);
                }
            }
            if (result.get()) {
                return false;
            }
        }

        // The undefined status allows every action, including -2, which otherwise needs a closed
        // status.
        if (a.status == STATUS_UNDEFINED) {
            // any status is possible
            return true;
        }
        boolean isOpenElseClosed = Status.isOpenStatus(a.status);

        if (targetAction == -2) {
            // only possible on a closed ticket
            return !isOpenElseClosed;
        }
        if (targetAction == -12) {
            // possible in any status
            return true;
        }

        return isOpenElseClosed;
    }

}
