/*
 * Exposes an activity's follow-up transitions as a nested web resource. Each transition is
 * identified by a fingerprint computed from the source activity id and the transition's contents
 * rather than by a stored id. list and resolve rebuild the current activity's transitions and
 * compare fingerprints. update looks up the transition in the parent process, merges a patch into
 * it, and hands the rewritten process back to the parent for saving or preview. Because the
 * fingerprint is derived from the contents, a changed transition answers to a new id, and update
 * answers an outdated id with a conflict error.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessCondition;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiHttpMethod;
import com.inet.plugin.webapi.api.ApiPreviewMode;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A follow-up reference on an activity, resolved by a fingerprint of the source activity and the
 * transition's contents.
 */
@ApiEndpoint(path = "/helpdesk/processes/{processId}/activities/{activityId}/transitions")
@InternalApi
public final class TransitionEndpoint {

  /**
   * The fingerprint, exposed to clients as the transition's id; it changes whenever the
   * transition's contents change.
   */
  @Get
  private final String transitionId;
  @Get
  private final GUID nextActivityId;
  @Get
  private final int actionid;
  @Get
  @Nullable
  private final String actionLabel;
  /**
   * Copied into a new list so the endpoint's field does not share the delegate's list.
   */
  @Get
  private final List<ProcessCondition<?>> conditionsForAutoTransition;
  @Get
  @Nonnull
  private final ReaStepTextVO autoTransitionText;

  /**
   * The fingerprint uses the source activity's id as read at construction, matching how resolve
   * and findTransition compute it.
   */
  private TransitionEndpoint(@Nonnull ActivityEndpoint source, @Nonnull ActivityTransition delegate) {
    this.transitionId = ProcessGraphSupport.transitionFingerprint(source.currentActivity().getId(), delegate);
    this.nextActivityId = delegate.getNextActivityId();
    this.actionid = delegate.getActionid();
    this.actionLabel = delegate.getActionLabel();
    this.conditionsForAutoTransition = new ArrayList<>(delegate.getConditionsForAutoTransition());
    this.autoTransitionText = delegate.getAutoTransitionStepText();
  }

  @Get
  @Nonnull
  public static List<TransitionEndpoint> list(@Nonnull ActivityEndpoint source) {
    List<TransitionEndpoint> result = new ArrayList<>();
    // Builds one endpoint per follow-up, in the activity's own order.
    for (ActivityTransition transition : source.currentActivity().getFollowUpActivities()) {
      result.add(new TransitionEndpoint(source, transition));
    }
    return result;
  }

  @Resolve
  @Nullable
  public static TransitionEndpoint resolve(@Nonnull ActivityEndpoint source, @Nonnull String transitionId) {
    // Scans the follow-ups, returns the first one whose fingerprint matches, and returns null when
    // none does.
    for (ActivityTransition transition : source.currentActivity().getFollowUpActivities()) {
      if (transitionId.equals(ProcessGraphSupport.transitionFingerprint(source.currentActivity().getId(), transition))) {
        return new TransitionEndpoint(source, transition);
      }
    }
    return null;
  }

  @Action(path = "{transitionId}", method = ApiHttpMethod.PATCH)
  @Nonnull
  public static TransitionEndpoint update(@Nonnull ActivityEndpoint source, @Nonnull String transitionId,
      @Nonnull TransitionPatch patch, @Nonnull ApiPreviewMode preview) {
    TicketProcess process = source.parentProcess().currentProcess();
    ActivityTransition previous = findTransition(process, source.currentActivity().getId(), transitionId);
    // A null patch component keeps the previous value, so the patch can change a value but cannot
    // set one to null; for example, an actionLabel of null leaves the old label in place.
    ActivityTransition replacement = ActivityTransition.of(
        patch.nextActivityId() == null ? previous.getNextActivityId() : patch.nextActivityId(),
        patch.actionLabel() == null ? previous.getActionLabel() : patch.actionLabel(),
        patch.actionid() == null ? previous.getActionid() : patch.actionid(),
        patch.conditionsForAutoTransition() == null
            ? previous.getConditionsForAutoTransition() : patch.conditionsForAutoTransition(),
        patch.autoTransitionText() == null ? previous.getAutoTransitionStepText() : patch.autoTransitionText());
    // replaceTransition builds the changed process, and the parent resource applies it according
    // to the preview mode.
    source.parentProcess().replaceFromNestedResource(
        ProcessGraphSupport.replaceTransition(process, source.currentActivity().getId(), transitionId, replacement), preview);
    // In preview mode the replacement is returned directly, since nothing was stored; otherwise
    // the transition is looked up again under the fingerprint of the replacement, because the old
    // id no longer matches.
    return preview.isEnabled()
        ? new TransitionEndpoint(source, replacement)
        : resolve(source, ProcessGraphSupport.transitionFingerprint(source.currentActivity().getId(), replacement));
  }

  @Nonnull
  private static ActivityTransition findTransition(@Nonnull TicketProcess process, @Nonnull GUID activityId,
      @Nonnull String transitionId) {
    // If the source activity has disappeared from the process, the request fails with a conflict
    // instead of a not-found error.
    Activity activity = process.getActivity(activityId);
    if (activity == null) {
      throw ApiException.conflict("transition_changed",
          "The source activity changed after it was read. Read it again and retry.");
    }
    for (ActivityTransition transition : activity.getFollowUpActivities()) {
      if (transitionId.equals(ProcessGraphSupport.transitionFingerprint(activityId, transition))) {
        return transition;
      }
    }
    // No follow-up matches the fingerprint, so the transition changed after the client read it;
    // the client must re-read it to get the current id.
    throw ApiException.conflict("transition_changed",
        "The transition changed after it was read. Read it again and retry.");
  }

  /**
   * Request body for update; each component that is null leaves the corresponding transition value
   * unchanged.
   */
  @JsonData
  public record TransitionPatch(@Nullable GUID nextActivityId, @Nullable Integer actionid,
      @Nullable String actionLabel, @Nullable List<ProcessCondition<?>> conditionsForAutoTransition,
      @Nullable ReaStepTextVO autoTransitionText) {
  }
}
