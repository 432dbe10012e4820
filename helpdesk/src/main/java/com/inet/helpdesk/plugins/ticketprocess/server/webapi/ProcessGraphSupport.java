/*
 * Rebuilds immutable TicketProcess values with one activity, transition or parallel ticket swapped
 * out, copying every other constructor argument from the original. replaceTransition finds the
 * transition by a SHA-256 fingerprint of its contents and builds a copy of the source activity
 * with the new transition list. It then hands that copy to replaceActivity, which substitutes it
 * in the top-level activities and inside each parallel ticket. A missing activity, transition or
 * parallel ticket is reported as IllegalArgumentException, and no new process is built.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.webapi;

import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.id.GUID;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Helpers that replace activities, transitions and parallel tickets in a process while keeping its other fields.
 */
final class ProcessGraphSupport {

  private ProcessGraphSupport() {
  }

  /**
   * The activity is replaced by id both in the main list and in each parallel ticket's list. The
   * error is raised only if the id appears in none of them.
   */
  static @Nonnull TicketProcess replaceActivity(
          final @Nonnull TicketProcess process,
          final @Nonnull GUID activityId,
          final @Nonnull Activity replacement
  ) {
    final List<Activity> activities = replaceActivityIn(process.getActivities(), activityId, replacement);
    final List<ParallelTicket> parallelTickets = new ArrayList<>();
    boolean found = activities.size() != process.getActivities().size()
            || containsIdentity(process.getActivities(), activityId);
    for (final ParallelTicket pt : process.getParallelTickets()) {
      final List<Activity> replaced = replaceActivityIn(pt.getActivities(), activityId, replacement);
      if (containsIdentity(pt.getActivities(), activityId)) {
        found = true;
      }
      // Each parallel ticket is rebuilt even when nothing in it matched, carrying over all of its
      // other settings.
      parallelTickets.add(new ParallelTicket(pt.getId(), pt.getName(), replaced, pt.getStartActivityId(),
              pt.getStartCondition(), pt.isDeactivated(), pt.getRelativeLatestStart(),
              pt.getConfiguredActionOnMainTicketEnd()));
    }
    if (!found) {
      throw new IllegalArgumentException("Activity not found: " + activityId);
    }
    // The start is passed by id, so a replaced start activity stays the start.
    final GUID startActivityId = process.getStart().getId();
    return new TicketProcess(process.getId(), process.getName(), process.getDescription(), activities,
            startActivityId, parallelTickets, process.getAutoResourceAccess(), process.canBeChangedWhenActive());
  }

  static @Nonnull TicketProcess replaceTransition(
          final @Nonnull TicketProcess process,
          final @Nonnull GUID sourceActivityId,
          final @Nonnull String transitionId,
          final @Nonnull ActivityTransition replacement
  ) {
    final Activity source = process.getActivity(sourceActivityId);
    if (source == null) {
      throw new IllegalArgumentException("Activity not found: " + sourceActivityId);
    }
    final List<ActivityTransition> transitions = new ArrayList<>(source.getFollowUpActivities());
    boolean replaced = false;
    for (int i = 0; i < transitions.size(); i++) {
      final ActivityTransition current = transitions.get(i);
      // The transition id a client sends is the value transitionFingerprint produces, so each
      // candidate is hashed and compared. Only the first match is replaced.
      if (transitionId.equals(transitionFingerprint(sourceActivityId, current))) {
        transitions.set(i, replacement);
        replaced = true;
        break;
      }
    }
    if (!replaced) {
      throw new IllegalArgumentException("Transition not found: " + transitionId);
    }
    // The rebuilt source goes through replaceActivity, so copies of it inside parallel tickets
    // also receive the new transition list.
    return replaceActivity(process, sourceActivityId, copyActivity(source, transitions));
  }

  static @Nonnull TicketProcess replaceParallelTicket(
          final @Nonnull TicketProcess process,
          final @Nonnull GUID parallelTicketId,
          final @Nonnull ParallelTicket replacement
  ) {
    final List<ParallelTicket> parallelTickets = new ArrayList<>();
    boolean found = false;
    // List order is kept, and every ticket whose id matches is swapped.
    for (final ParallelTicket current : process.getParallelTickets()) {
      if (parallelTicketId.equals(current.getId())) {
        parallelTickets.add(replacement);
        found = true;
      } else {
        parallelTickets.add(current);
      }
    }
    if (!found) {
      throw new IllegalArgumentException("Parallel ticket not found: " + parallelTicketId);
    }
    return new TicketProcess(process.getId(), process.getName(), process.getDescription(), process.getActivities(),
            process.getStart().getId(), parallelTickets, process.getAutoResourceAccess(), process.canBeChangedWhenActive());
  }

  static @Nonnull String transitionFingerprint(
          final @Nonnull GUID sourceActivityId,
          final @Nonnull ActivityTransition transition
  ) {
    // Fields are joined with NUL separators so neighbouring values cannot merge, which makes
    // labels "ab"+"c" and "a"+"bc" hash differently. Any change to a field changes the
    // fingerprint, so an edited transition gets a new id.
    final StringBuilder canonical = new StringBuilder()
            .append(sourceActivityId).append('\0')
            .append(transition.getNextActivityId()).append('\0')
            .append(transition.getActionid()).append('\0')
            .append(transition.getActionLabel()).append('\0')
            .append(transition.getAutoTransitionText()).append('\0');
    // Conditions are hashed in list order, so reordering them gives a different fingerprint.
    transition.getConditionsForAutoTransition().forEach(condition ->
            canonical.append(condition.getType()).append(':').append(condition.getConditionData()).append('\0'));
    try {
      final byte[] digest = MessageDigest.getInstance("SHA-256")
              .digest(canonical.toString().getBytes(StandardCharsets.UTF_8));
      final StringBuilder hex = new StringBuilder(digest.length * 2);
      for (final byte value : digest) {
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string.
        hex.append(String.format("%02x", value));
      }
      return hex.toString();
    } catch (final NoSuchAlgorithmException exception) {
      throw new IllegalStateException("SHA-256 is unavailable", exception);
    }
  }

  /**
   * Copies every activity field except the follow-up transitions, which come from the caller.
   */
  static @Nonnull Activity copyActivity(
          final @Nonnull Activity source,
          final @Nonnull List<ActivityTransition> transitions
  ) {
    return new Activity(source.getId(), source.getNextProcessToStart(), source.getType(), source.getRequiredFieldKeys(),
            transitions, source.getName(), source.getDescription(), source.getPossibleActions(),
            source.getIncomingTicketData(), source.getWeight(), source.getTicketText(),
            source.getMainTicketTextInParallelMode());
  }

  private static @Nonnull List<Activity> replaceActivityIn(
          final @Nonnull List<Activity> activities,
          final @Nonnull GUID activityId,
          final @Nonnull Activity replacement
  ) {
    // Works on a copy, so the caller's list is left as it was. Every entry with the id is
    // replaced, and the length never changes.
    final List<Activity> result = new ArrayList<>(activities);
    for (int i = 0; i < result.size(); i++) {
      if (activityId.equals(result.get(i).getId())) {
        result.set(i, replacement);
      }
    }
    return result;
  }

  private static boolean containsIdentity(
          final @Nonnull List<Activity> activities,
          final @Nonnull GUID activityId
  ) {
    return activities.stream().anyMatch(activity -> activityId.equals(activity.getId()));
  }
}
