/*
 * Exposes one activity of a process as a web API resource nested under its process, and applies
 * partial updates to it. resolve finds the activity by GUID in the process's current snapshot,
 * first among the main activities and then inside each parallel ticket, and copies its values.
 * update merges an ActivityPatch over the current activity and hands the rebuilt process to the
 * parent ProcessEndpoint. In preview mode it then returns the replacement directly; otherwise it
 * resolves the activity again. All lookups go through the parent's currentProcess(), which is the
 * state these methods share.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessTicketData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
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
 * Nested resource for one process activity.
 */
@ApiEndpoint(path = "/helpdesk/processes/{processId}/activities")
@InternalApi
public final class ActivityEndpoint
{

  /**
   * Values are copied once at construction, so they show the activity as it was when this resource
   * was built; currentActivity() reads it again from the process.
   */
  @Get private final GUID id;
  @Get private final String name;
  @Get @Nullable private final String description;
  @Get private final Activity.Type type;
  @Get private final List<String> requiredFieldKeys;
  @Get private final List<Integer> allowedActions;
  @Get private final List<ActivityTransition> followUpActivities;
  @Get @Nullable private final GUID nextProcessToStart;
  @Get private final int weight;
  /**
   * Null for activities of the main process; set to the owning parallel ticket's id when the
   * activity was found inside a parallel ticket.
   */
  @Get @Nullable private final GUID parallelTicketId;
  @Get @Nonnull private final ProcessTicketData processTicketData;
  @Get @Nullable private final ReaStepTextVO ticketText;
  @Get @Nonnull private final Activity.MainTicketTextInParallelMode mainTicketTextInParallelMode;

  private final ProcessEndpoint process;

  private ActivityEndpoint( @Nonnull ProcessEndpoint process, @Nonnull Activity activity, @Nullable GUID parallelTicketId )
  {
    this.process = process;
    this.id = activity.getId();
    this.name = activity.getName();
    this.description = activity.getDescription();
    this.type = activity.getType();
    // The lists are copied into new ArrayLists, so later changes to the activity's own lists do
    // not show up in this resource's values.
    this.requiredFieldKeys = new ArrayList<>( activity.getRequiredFieldKeys() );
    this.allowedActions = new ArrayList<>( activity.getPossibleActions() );
    this.followUpActivities = new ArrayList<>( activity.getFollowUpActivities() );
    this.nextProcessToStart = activity.getNextProcessToStart();
    this.weight = activity.getWeight();
    this.parallelTicketId = parallelTicketId;
    this.processTicketData = activity.getIncomingTicketData();
    this.ticketText = activity.getTicketText();
    this.mainTicketTextInParallelMode = activity.getMainTicketTextInParallelMode();
  }

  @Nonnull ProcessEndpoint parentProcess()
  {
    return process;
  }

  /**
   * Looks the activity up again by id in the current process, so callers get its latest state; if
   * it was removed meanwhile, this throws a not-found ApiException with code activity_not_found
   * instead of returning null.
   */
  @Nonnull Activity currentActivity()
  {
    Activity current = process.currentProcess().getActivity( id );
    if( current == null )
    {
      throw ApiException.notFound( "activity_not_found", "The activity no longer exists." );
    }
    return current;
  }

  @Resolve
  public static @Nullable ActivityEndpoint resolve( @Nonnull ProcessEndpoint process, @Nonnull GUID activityId )
  {
    // The snapshot is read once so both loops search the same state. Main activities are checked
    // before parallel tickets and the first match wins; null means no activity with this id exists
    // anywhere in the process.
    TicketProcess snapshot = process.currentProcess();
    for( Activity activity : snapshot.getActivities() )
    {
      if( activityId.equals( activity.getId() ) )
      {
        return new ActivityEndpoint( process, activity, null );
      }
    }
    for( ParallelTicket ticket : snapshot.getParallelTickets() )
    {
      for( Activity activity : ticket.getActivities() )
      {
        if( activityId.equals( activity.getId() ) )
        {
          return new ActivityEndpoint( process, activity, ticket.getId() );
        }
      }
    }
    return null;
  }

  @Action( path = "{activityId}", method = ApiHttpMethod.PATCH )
  public static @Nonnull ActivityEndpoint update( @Nonnull ProcessEndpoint process, @Nonnull GUID activityId,
                                                  @Nonnull ActivityPatch patch, @Nonnull ApiPreviewMode previewMode )
  {
    return updateInternal( process, activityId, patch, previewMode );
  }

  private static @Nonnull ActivityEndpoint updateInternal( @Nonnull ProcessEndpoint process, @Nonnull GUID activityId,
                                                           @Nonnull ActivityPatch patch, @Nonnull ApiPreviewMode previewMode )
  {
    TicketProcess snapshot = process.currentProcess();
    Activity current = snapshot.getActivity( activityId );
    if( current == null )
    {
      throw ApiException.notFound( "activity_not_found", "The activity no longer exists." );
    }

    // A null patch field keeps the current value, so a clear flag is the only way to set a
    // nullable property to null, and a true flag wins over any value sent with it. Example:
    // nextProcessToStart=G with clearNextProcessToStart=true yields null; nextProcessToStart=G
    // alone yields G.
    GUID nextProcess = Boolean.TRUE.equals( patch.clearNextProcessToStart() )
                       ? null
                       : valueOr( patch.nextProcessToStart(), current.getNextProcessToStart() );
    String description = Boolean.TRUE.equals( patch.clearDescription() )
                         ? null
                         : valueOr( patch.description(), current.getDescription() );
    ReaStepTextVO replacementText = replacementText( current, patch );
    // The boxed weight lets null keep the current int weight, while any sent number, including 0,
    // replaces it.
    Integer weight = patch.weight();
    // Only the id always comes from the current activity; each other property comes from the patch
    // when it is non-null. A patch carrying only name "Review" keeps the type, lists, ticket data
    // and text unchanged.
    Activity replacement = new Activity( current.getId(), nextProcess,
                                         valueOr( patch.type(), current.getType() ),
                                         valueOr( patch.requiredFieldKeys(), current.getRequiredFieldKeys() ),
                                         valueOr( patch.followUpActivities(), current.getFollowUpActivities() ),
                                         valueOr( patch.name(), current.getName() ),
                                         description,
                                         valueOr( patch.allowedActions(), current.getPossibleActions() ),
                                         valueOr( patch.processTicketData(), current.getIncomingTicketData() ),
                                         weight == null ? current.getWeight() : weight,
                                         replacementText,
                                         patch.mainTicketTextInParallelMode() == null ? current.getMainTicketTextInParallelMode() : patch.mainTicketTextInParallelMode() );

    process.replaceFromNestedResource( ProcessGraphSupport.replaceActivity( snapshot, activityId, replacement ), previewMode );
    // In preview mode the result is built from the replacement and the parallel ticket id found in
    // the pre-update snapshot; otherwise resolve reads the process again, so the result reflects
    // what it holds after the replacement call.
    return previewMode.isEnabled()
           ? new ActivityEndpoint( process, replacement, parallelTicketIdOf( snapshot, activityId ) )
           : resolve( process, activityId );
  }

  /**
   * Gives the id of the first parallel ticket whose activities include the given id, or null when
   * the activity belongs to the main process.
   */
  private static @Nullable GUID parallelTicketIdOf( @Nonnull TicketProcess process, @Nonnull GUID activityId )
  {
    return process.getParallelTickets().stream()
            .filter( ticket -> ticket.getActivities().stream().anyMatch( activity -> activityId.equals( activity.getId() ) ) )
            .findFirst().map( ParallelTicket::getId ).orElse( null );
  }

  /**
   * Partial activity update payload.
   */
  @JsonData
  public record ActivityPatch( @Nullable String name, @Nullable String description,
                               Activity.Type type, @Nullable List<String> requiredFieldKeys,
                               @Nullable List<Integer> allowedActions,
                               @Nullable GUID nextProcessToStart, @Nullable Integer weight,
                               @Nullable ProcessTicketData processTicketData,
                               @Nullable List<ActivityTransition> followUpActivities,
                               @Nullable Boolean clearDescription,
                               @Nullable Boolean clearNextProcessToStart,
                               @Nullable Boolean clearTicketText, @Nullable ReaStepTextVO ticketText,
                               Activity.MainTicketTextInParallelMode mainTicketTextInParallelMode)
  {
  }

  /**
   * A true clearTicketText removes the text even if ticketText is also sent; otherwise a sent text
   * replaces the current one and a missing one keeps it.
   */
  private static @Nullable ReaStepTextVO replacementText( @Nonnull Activity current, @Nonnull ActivityPatch patch )
  {
    if( Boolean.TRUE.equals( patch.clearTicketText() ) )
    {
      return null;
    }
    return patch.ticketText() == null ? current.getTicketText() : patch.ticketText();
  }

  /**
   * Returns value unless it is null, which is how each missing patch field falls back to the
   * current value.
   */
  private static <T> @Nonnull T valueOr( @Nullable T value, @Nonnull T fallback )
  {
    return value == null ? fallback : value;
  }
}
