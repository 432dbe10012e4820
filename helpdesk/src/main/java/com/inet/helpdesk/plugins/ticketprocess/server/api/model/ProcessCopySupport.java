/*
 * Builds a copy of a ticket process definition under a caller-supplied process id and name, giving
 * every activity and parallel ticket a freshly generated GUID. It first walks the main activities
 * and each parallel ticket's activities to fill two old-to-new id maps, then rebuilds activities,
 * transitions, conditions and incoming ticket data, rewriting every stored activity or
 * parallel-ticket id through those maps. Both maps must be complete before any copying starts,
 * because a transition or condition may point at an item listed later. An id with no map entry
 * aborts the whole copy with IllegalArgumentException.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.api.model;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ConditionType;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessCondition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessProgressingConditionValue;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.TicketFieldHasValue_Value;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Creates copies of {@link TicketProcess} objects.
 *
 * <p>Every copied process definition is assigned new identifiers; references between activities and
 * parallel tickets are mapped to the new identifiers.</p>
 */
public final class ProcessCopySupport {

  private ProcessCopySupport() {
    // utility class
  }

  /**
   * Description, auto resource access and the change-while-active flag come straight from the
   * source; each parallel ticket keeps its name, deactivated flag and latest start. The configured
   * action getter is used so an unset action stays null instead of becoming the default 2.
   */
  @Nonnull
  public static TicketProcess copyWithNewIdentity(@Nonnull TicketProcess source, @Nonnull GUID processId, @Nonnull String processName) {
    // One map holds the activity ids of the main process and of all parallel tickets, so a
    // transition or condition in any list can be mapped to an activity from another list.
    Map<GUID, GUID> activityIds = new HashMap<>();
    collectActivityIds(source.getActivities(), activityIds);
    Map<GUID, GUID> parallelIds = new HashMap<>();
    for (ParallelTicket parallelTicket : source.getParallelTickets()) {
      // Parallel ticket ids are assigned up front because conditions and ticket data in the main
      // activities may reference them.
      parallelIds.put(parallelTicket.getId(), GUID.generateNew());
      collectActivityIds(parallelTicket.getActivities(), activityIds);
    }

    List<Activity> activities = copyActivities(source.getActivities(), activityIds, parallelIds);
    List<ParallelTicket> parallelTickets = new ArrayList<>();
    for (ParallelTicket parallelTicket : source.getParallelTickets()) {
      // The ParallelTicket constructor re-runs its checks, and mapped throws if the start activity
      // id is not among the collected activities.
      parallelTickets.add(new ParallelTicket(parallelIds.get(parallelTicket.getId()), parallelTicket.getName(),
                                             copyActivities(parallelTicket.getActivities(), activityIds, parallelIds),
                                             mapped(activityIds, parallelTicket.getStartActivityId()),
                                             copyConditions(parallelTicket.getStartCondition(), activityIds, parallelIds),
                                             parallelTicket.isDeactivated(), parallelTicket.getRelativeLatestStart(),
                                             parallelTicket.getConfiguredActionOnMainTicketEnd()));
    }

    return new TicketProcess(processId, processName, source.getDescription(), activities, mapped(activityIds, source.getStart().getId()),
                             parallelTickets, source.getAutoResourceAccess(), source.canBeChangedWhenActive());
  }

  /**
   * Duplicate ids overwrite their entry, so every occurrence of one id ends up with the last GUID
   * generated for it.
   */
  private static void collectActivityIds(List<Activity> activities, Map<GUID, GUID> activityIds) {
    for (Activity activity : activities) {
      activityIds.put(activity.getId(), GUID.generateNew());
    }
  }

  /**
   * Output order matches input order; each transition's target and conditions are remapped, while
   * its label, action id and step text are reused.
   */
  private static List<Activity> copyActivities(List<Activity> activities, Map<GUID, GUID> activityIds, Map<GUID, GUID> parallelIds) {
    List<Activity> result = new ArrayList<>();
    for (Activity activity : activities) {
      List<ActivityTransition> transitions = new ArrayList<>();
      for (ActivityTransition transition : activity.getFollowUpActivities()) {
        transitions.add(ActivityTransition.of(mapped(activityIds, transition.getNextActivityId()), transition.getActionLabel(),
                                              transition.getActionid(),
                                              copyConditions(transition.getConditionsForAutoTransition(), activityIds, parallelIds),
                                              transition.getAutoTransitionStepText()));
      }
      ProcessTicketData ticketData = copyTicketData(activity.getIncomingTicketData(), parallelIds);
      GUID id = mapped(activityIds, activity.getId());
      // Activities without ticket text are rebuilt with next process, type, required field keys
      // and weight and a null step text; those with text use the constructor taking the text and
      // its main-ticket mode.
      if (activity.getTicketText() == null) {
        result.add(new Activity(id, activity.getNextProcessToStart(), activity.getType(), activity.getRequiredFieldKeys(),
                                transitions, activity.getName(), activity.getDescription(), activity.getPossibleActions(),
                                ticketData, activity.getWeight(), (ReaStepTextVO) null));
      } else {
        Activity.MainTicketTextInParallelMode mainTicketTextInParallelMode = activity.getMainTicketTextInParallelMode();
        result.add(new Activity(id, transitions, activity.getName(), activity.getDescription(), activity.getPossibleActions(),
                                ticketData, activity.getTicketText(), mainTicketTextInParallelMode));
      }
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static ProcessTicketData copyTicketData(ProcessTicketData data, Map<GUID, GUID> parallelIds) {
    ProcessTicketData result = new ProcessTicketData();
    for (TicketField<?> field : data.getIncludedFields()) {
      ProcessValueReference<?, ?> value = data.get(field);
      // A suffix reference counts as both concrete and reference, so it lands in the else branch
      // and its suffix string can still be read with getValue.
      if (!value.hasReferenceValue()) {
        result.putRef(field, ProcessValueReference.createConcrete((TicketField) field, value.getValue()));
      } else {
        GUID ticketId = value.getParallelTicketId();
        // A reference without a parallel ticket id keeps null rather than going through mapped,
        // which would throw.
        if (ticketId != null) {
          ticketId = mapped(parallelIds, ticketId);
        }
        if (value.getReferenceType() == ProcessValueReference.TYPE_REFERENCE_WITH_SUFFIX) {
          result.putRef(field, ProcessValueReference.createReferencingWithSuffix(ticketId, (TicketField) field,
                                                                                 (String) value.getValue()));
        } else {
          result.putRef(field, ProcessValueReference.createReferencing(ticketId));
        }
      }
    }
    return result;
  }

  private static List<ProcessCondition<?>> copyConditions(List<ProcessCondition<?>> conditions, Map<GUID, GUID> activityIds,
                                                          Map<GUID, GUID> parallelIds) {
    List<ProcessCondition<?>> result = new ArrayList<>();
    for (ProcessCondition<?> condition : conditions) {
      result.add(copyCondition(condition, activityIds, parallelIds));
    }
    return result;
  }

  private static ProcessCondition<?> copyCondition(ProcessCondition<?> condition, Map<GUID, GUID> activityIds,
                                                   Map<GUID, GUID> parallelIds) {
    String type = condition.getType();
    Object value = condition.getValue();
    if (ConditionType.ACTIVITY_FINISHED.getTypeIdentifier().equals(type) ||
        ConditionType.ACTIVITY_VISITED.getTypeIdentifier().equals(type)) {
      ProcessProgressingConditionValue old = (ProcessProgressingConditionValue) value;
      ProcessProgressingConditionValue copy = new ProcessProgressingConditionValue(mapped(activityIds, old.getItemId()),
                                                                                  old.isIgnoreIfNoLongerReachable());
      // Rebuilding with the matching enum keeps a visited condition from turning into a finished
      // one.
      ConditionType conditionType = ConditionType.ACTIVITY_FINISHED.getTypeIdentifier().equals(type)
          ? ConditionType.ACTIVITY_FINISHED
          : ConditionType.ACTIVITY_VISITED;
      return new ProcessCondition<>(copy, conditionType);
    }
    if (ConditionType.TICKET_FINISHED.getTypeIdentifier().equals(type)) {
      ProcessProgressingConditionValue old = (ProcessProgressingConditionValue) value;
      ProcessProgressingConditionValue copy = new ProcessProgressingConditionValue(mapped(parallelIds, old.getItemId()),
                                                                                  old.isIgnoreIfNoLongerReachable());
      return new ProcessCondition<>(copy, ConditionType.TICKET_FINISHED);
    }
    if (ConditionType.TICKET_HAS_VALUE.getTypeIdentifier().equals(type)) {
      TicketFieldHasValue_Value old = (TicketFieldHasValue_Value) value;
      GUID referencedTicket = old.getReferencedTicket();
      // A null referenced ticket stays null; field key, operator and value are reused as they are.
      TicketFieldHasValue_Value copy = new TicketFieldHasValue_Value(referencedTicket == null ? null
          : mapped(parallelIds, referencedTicket), old.getTicketFieldKey(), old.getOperator(), old.getValue());
      return new ProcessCondition<>(copy, ConditionType.TICKET_HAS_VALUE);
    }
    // Conditions of any other type are returned as the same instance, so source and copy share
    // them.
    return condition;
  }

  /**
   * Example: with ids {A→A2}, mapped(ids, A) returns A2, while mapped(ids, B) or a null id finds
   * no entry and throws.
   */
  private static GUID mapped(Map<GUID, GUID> ids, GUID id) {
    GUID mapped = ids.get(id);
    if (mapped == null) {
      throw new IllegalArgumentException("Process copy references unknown identifier: " + id);
    }
    return mapped;
  }

}
